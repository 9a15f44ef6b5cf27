/*
 * Pairs a jsoup text node with a from–to offset range.
 */
package com.dorralin.moji.data

import org.jsoup.nodes.TextNode

private data class TextSpan(val node: TextNode, val from: Int, val to: Int)
