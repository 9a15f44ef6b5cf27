/*
 * Holds one message's content, targeting and display flags as immutable data, deriving isRelease
 * from kind.
 */
package com.dorralin.moji.data

data class MojiMessage(
  val id: String,
  val kind: String,
  val level: String,
  val title: String,
  val summary: String,
  val body: String,
  val cover: String?,
  val platforms: List<String>,
  val minVersion: String?,
  val maxVersion: String?,
  val publishedAt: String,
  val expireAt: String?,
  val pinned: Boolean,
  val silent: Boolean,
  val dismissible: Boolean,
  val cta: MessageAction?,
  val revision: Int,
) {
  /**
   * Case-sensitive: only a kind of exactly "release" yields true.
   */
  val isRelease: Boolean
    get() = kind == "release"
}
