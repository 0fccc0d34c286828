/*
 * Mutable holder pairing a JSON string with a key; both start as null.
 */
package com.oblevan.app.model

class ReqResponse {
    var json: String? = null
    var key: String? = null
}
