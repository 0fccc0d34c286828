/*
 * Performs a blocking GET and returns the body as text. It reads the normal stream for codes 200
 * to 399 and the error stream otherwise. A 10-second connect or read timeout returns "Request
 * Timeout", and any other failure returns "".
 */
package com.oblevan.app.model.helper

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

object HttpHandlerGET {
    fun makeServiceCall(reqUrl: String, header: HashMap<String, String>?): String {
        var response: String? = null
        try {
            val url = URL(reqUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000  // 10 Sec
            conn.readTimeout = 10000
            // Only Authorization and Cookie are copied from the map; other keys are ignored.
            if (header != null && header.containsKey("Authorization"))
                conn.setRequestProperty("Authorization", header["Authorization"])
            if (header != null && header.containsKey("Cookie"))
                conn.setRequestProperty("Cookie", header["Cookie"])
            val responseCode = conn.responseCode
            response = if (responseCode in 200..399) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // errorStream is null when there is no error body; the resulting exception is
                // caught below and the call returns "".
                conn.errorStream.bufferedReader().use { it.readText() }
            }
        } catch (e: SocketTimeoutException) {
            response = "Request Timeout"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response ?: ""
    }
}
