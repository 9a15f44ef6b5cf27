// Stand-in for the system folder picker's documents provider: it serves a folder on this machine as
// a document tree (documents under a tree Uri), the way the picker hands one to the app. Used by the
// import tests and by the start's file: step for the folder picker.
package stubs.documents

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric

class TreeDocumentsProvider : DocumentsProvider() {
    companion object {
        const val AUTHORITY = "com.dorralin.moji.test.tree"
        lateinit var root: File

        /** Serves [folder] and returns its tree Uri, as the folder picker returns it. */
        fun serve(folder: File): Uri {
            root = folder
            Robolectric.buildContentProvider(TreeDocumentsProvider::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY; exported = true; grantUriPermissions = true; readPermission = android.Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
            })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }
    }

    private fun file(id: String) = if (id == "root") root else File(root, id.removePrefix("root/"))
    private fun id(file: File) = "root/" + file.relativeTo(root).invariantSeparatorsPath
    private val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
    private fun MatrixCursor.add(file: File) = addRow(arrayOf(id(file), file.name, if (file.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "application/octet-stream"))

    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = MatrixCursor(columns).apply { add(file(documentId)) }
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(columns).apply { file(parentDocumentId).listFiles()!!.sortedBy { it.name }.forEach { add(it) } }
    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")
    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.MODE_READ_ONLY)
}
