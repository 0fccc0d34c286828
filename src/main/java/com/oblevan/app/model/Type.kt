/*
 * DatabaseHelper stores these names as text, so renaming one hides rows already stored.
 */
package com.oblevan.app.model

enum class Type {
    OFF_TRIP,
    ON_TRIP,
    REFERENCE,
    HISTORY
}
