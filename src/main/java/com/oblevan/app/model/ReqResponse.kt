package com.oblevan.app.model

object ReqResponse {
    var json: String? = null
    var key: String? = null
}
