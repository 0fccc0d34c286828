/*
 * Pairs two-letter codes with time zone ID strings; zone is mutable on each shared constant.
 */
package com.oblevan.app.model

enum class Timezone(var zone: String) {
    IN("Asia/Kolkata"),
    US("US/Alaska"),
    SG("Asia/Singapore"),
    QA("Asia/Qatar"),
    MY("Asia/Kuala_Lumpur"),
    DE("Europe/Berlin"),
    PH("Asia/Manila")
}
