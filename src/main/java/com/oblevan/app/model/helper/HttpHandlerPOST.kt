/*
 * Sends a JSON request with a caller-chosen HTTP method and returns the response body as text. The
 * connection is opened, at most two headers are copied, the body is written, and then the stream
 * matching the status code is read; any exception is printed and gives an empty string.
 */
package com.oblevan.app.model.helper

import java.net.HttpURLConnection
import java.net.URL

object HttpHandlerPOST {
    fun makeServiceCall(reqUrl: String, body: String?, header: HashMap<String, String>?, type: String): String {
        var response: String? = null
        try {
            val url = URL(reqUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = type
            conn.connectTimeout = 10000  // 10 Sec
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Only the Authorization and Cookie entries are sent; other keys in the map are
            // ignored.
            if (header != null && header.containsKey("Authorization"))
                conn.setRequestProperty("Authorization", header["Authorization"])
            if (header != null && header.containsKey("Cookie"))
                conn.setRequestProperty("Cookie", header["Cookie"])
            conn.connect()
            val os = conn.outputStream
            os.write(body?.toByteArray(charset("UTF-8")))
            os.close()
            val responseCode = conn.responseCode
            // A 302 body is returned like a 200, while a 404 is read from the error stream.
            response = if (responseCode in 200..399) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.errorStream.bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response ?: ""
    }
}
