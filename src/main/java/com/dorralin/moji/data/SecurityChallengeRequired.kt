/*
 * Asks the user to complete a web security check at pageUrl.
 */
package com.dorralin.moji.data

internal class SecurityChallengeRequired(
    val pageUrl: String
) : IllegalStateException("需要完成网页安全验证")
