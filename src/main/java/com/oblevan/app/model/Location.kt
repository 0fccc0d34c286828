/*
 * Mutable location sample; returnBackKey defaults to -1, the other numeric fields to zero and type
 * to OFF_TRIP.
 */
package com.oblevan.app.model

data class Location(var ti: Long = 0, var lat: Double = 0.0, var lon: Double = 0.0, var sp: Int = 0,var di:Float=0f, var co: Int = 0, var type: Type = Type.OFF_TRIP, var returnBackKey:Long= -1)
