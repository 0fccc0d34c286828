/*
 * Process-wide singleton holding two nullable strings; its setters take non-null values only, so
 * they cannot reset either field to null.
 */
package com.oblevan.app.model

object InfoWindow {
    internal var eta: String? = null
    internal var etaTxt: String? = null

    fun getEta(): String? = eta

    fun setEta(eta: String) {
        this.eta = eta
    }

    fun getEtaTxt(): String? = etaTxt

    fun setEtaTxt(eta: String) {
        etaTxt = eta
    }
}
