package com.dorralin.moji

import androidx.core.content.FileProvider

/**
 * FileProvider keeps each authority's roots in a static map, but every Robolectric test has its
 * own data folder: tests that share files through it forget the roots of the tests before.
 */
fun forgetFileProviderRoots() {
    val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
    synchronized(roots) { roots.clear() }
}
