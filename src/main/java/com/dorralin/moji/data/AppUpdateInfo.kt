/*
 * Carries the result of an update check: both versions, release notes and download links.
 */
package com.dorralin.moji.data

data class AppUpdateInfo(
    val currentVersion: String,
    val latestVersion: String,
    val updateAvailable: Boolean,
    val releaseNotes: String,
    val releaseUrl: String,
    val apkUrl: String?,
    val apkSha256Url: String? = null,
    val publishedAt: String?,
)
