/*
 * Sends each file in the report outbox as one POST body and deletes it only after a 2xx reply;
 * drain reports whether any file is left for a retry.
 */
package reports

import android.content.Context
import com.melvonix.mangareader.data.apiUrl
import java.io.File
import java.net.HttpURLConnection

class ReportRelay(private val context: Context) {
    private val outbox = File(context.filesDir, "report-outbox")

    /** True while some reports remain. */
    fun drain(): Boolean {
        // A missing outbox folder gives null here, which is read as no reports.
        for (report in outbox.listFiles().orEmpty()) {
            val connection = apiUrl(context, "reports").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(report.readBytes()) }
            if (connection.responseCode in 200..299) report.delete()
        }
        return !outbox.list().isNullOrEmpty()
    }
}
