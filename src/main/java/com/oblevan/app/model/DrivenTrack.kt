/*
 * Mutable record of a start time, end time and integer status, all defaulting to zero.
 */
package com.oblevan.app.model

data class DrivenTrack(var startTime: Long = 0, var endTime: Long = 0, var status: Int = 0)
