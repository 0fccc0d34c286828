/*
 * Pairs seven country codes with their telephone calling codes, read through value.
 */
package com.oblevan.app.model

enum class CountryCode(val value: Int) {
    IN(91),
    QA(974),
    MY(60),
    SG(65),
    US(1),
    DE(49),
    PH(63)
}
