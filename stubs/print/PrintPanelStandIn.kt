// Stand-in for the device's print panel (the print spooler's dialog), which Robolectric does not
// have: a Robolectric shadow of android.print.PrintManager. print() lays out the document as the
// panel would, to learn its name, and records the request (job name, document name, paper size) in
// [PrintPanelStandIn.requests] instead of opening a panel; it answers null, as there is no print
// job. The start registers it; tests register it with @Config(shadows = [PrintPanelStandIn::class]).
package stubs.print

import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class PrintPanelStandIn {
    data class Request(val jobName: String?, val documentName: String?, val paperSize: String?)

    @Implementation
    fun print(printJobName: String?, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        var documentName: String? = null
        val layout = attributes ?: PrintAttributes.Builder().build()
        documentAdapter.onLayout(null, layout, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                documentName = info.name
            }
        }, null)
        requests += Request(printJobName, documentName, attributes?.mediaSize?.id)
        return null
    }

    companion object {
        /** Every print request, oldest first. */
        val requests = mutableListOf<Request>()
    }
}
