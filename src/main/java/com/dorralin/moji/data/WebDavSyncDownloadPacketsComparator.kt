/*
 * Orders DAV children ascending by url via compareValues, which sorts nulls first.
 */
package com.dorralin.moji.data

internal class WebDavSyncDownloadPacketsComparator : Comparator<DavChild> {
    override fun compare(left: DavChild, right: DavChild): Int = compareValues(left.url, right.url)
}
