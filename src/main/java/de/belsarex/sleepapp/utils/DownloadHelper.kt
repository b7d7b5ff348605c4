/*
 * Downloads a file from an HTTPS address into App.appPath on an IO coroutine and reports the
 * result on the main thread through a callback. A second function checks whether a relative path
 * already exists under App.appPath. downloadSound gets its connection from getPostURLConnection
 * and streams the response body into the local file. On any exception it closes whatever it
 * opened, deletes the file and reports failure.
 */
package de.belsarex.sleepapp.utils

import android.content.Context
import de.belsarex.sleepapp.App
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DownloadHelper {

    /**
     * The call returns at once, before any network work. Later, completion runs on
     * Dispatchers.Main with true and the saved file's absolute path, or with false and null.
     */
    fun downloadSound(context: Context, urlString: String, filename: String, completion: (success: Boolean, fileUrl: String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // These are nullable vars declared outside try so the catch block can close,
            // disconnect or delete whatever was created before the failure.
            var file: File? = null
            var outputStream: FileOutputStream? = null
            var urlConnection: HttpsURLConnection? = null
            try {
                val url = URL(urlString)
                urlConnection = getPostURLConnection(url)

                // we just open a outputStream to save it locally
                outputStream = FileOutputStream(File(App.appPath, filename).apply { file = this })

                var bytesRead: Int
                val buffer = ByteArray(1024)
                val inputStream = urlConnection.inputStream

                // Copies the stream in chunks of up to 1024 bytes until read returns -1. Only
                // bytesRead bytes are written each time, so a short final chunk writes no leftover
                // buffer bytes.
                while ((inputStream.read(buffer, 0, buffer.size).also { bytesRead = it }) != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }

                outputStream.close()
                urlConnection.disconnect()
                CoroutineScope(Dispatchers.Main).launch {
                    completion.invoke(true, file!!.absolutePath)
                }

            } catch (ex: Exception) {
                App.log(ex.localizedMessage)
                outputStream?.close()
                urlConnection?.disconnect()
                // file is assigned as soon as the File is built, so a failed transfer leaves no
                // partial file that isFileDownloaded would count as present.
                file?.delete()
                CoroutineScope(Dispatchers.Main).launch {
                    completion.invoke(false, null)
                }
            }
        }
    }

    fun isFileDownloaded(path: String) : Boolean {
        // Without this early return, an empty path would make the check test App.appPath followed
        // by a slash.
        if(path.isEmpty()) return false
        val file = File(App.appPath + "/" + path)
        return file.exists()
    }

    /**
     * Create a POST HTTP-Connection
     * @param url HTTP Url
     * @return HTTP Connection
     */
    internal fun getPostURLConnection(url: URL): HttpsURLConnection {
        // openConnection does not connect yet; the request is sent when downloadSound reads
        // inputStream. The cast throws for a plain http URL, and downloadSound reports that as
        // failure.
        val urlConnection = url.openConnection() as HttpsURLConnection
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("Content-Type", "application/json")
        urlConnection.setRequestProperty("Accept", "application/json")
        urlConnection.doOutput = true
        urlConnection.doInput = true
        return urlConnection
    }
}
