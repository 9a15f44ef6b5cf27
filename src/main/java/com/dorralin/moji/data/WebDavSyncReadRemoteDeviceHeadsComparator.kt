/*
 * Orders remote device sync heads ascending by deviceId via compareValues, nulls first.
 */
package com.dorralin.moji.data

private class WebDavSyncReadRemoteDeviceHeadsComparator : Comparator<RemoteDeviceSyncHead> {
    override fun compare(left: RemoteDeviceSyncHead, right: RemoteDeviceSyncHead): Int =
        compareValues(left.deviceId, right.deviceId)
}
