/*
 * Groups the HTML, search term and base URL for one reader document.
 */
package com.dorralin.moji.ui

data class ReaderDocumentState(val html: String, val searchTerm: String, val baseUrl: String)
