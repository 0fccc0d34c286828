/*
 * Starts named Firebase performance traces and stops them later by the key each start returns.
 * Live traces wait in one shared map between the two calls. Any failure is swallowed, so a start
 * returns null.
 */
package com.oblevan.app.service

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

object FirebasePerformanceImpl {
    private val traceMap = HashMap<String, Trace?>()
    var firebasePerformance: FirebasePerformance? = FirebasePerformance.getInstance()
    fun startTrace(name: String): String? {
        try {
            // Adding the clock time lets one name run several traces at once: "sync" started at
            // 5000 ms gets the key "sync_5000".
            val reference = name + "_" + System.currentTimeMillis()
            traceMap[reference] = firebasePerformance?.newTrace(name)
            traceMap[reference]?.start()
            return reference
        } catch (e: Exception) {

        }
        return null;
    }

    fun stopTrace(key: String?) {
        try {
            val trace = traceMap[key]
            if (trace != null) {
                trace.stop()
                traceMap.remove(key)
            }
        } catch (e: Exception) {

        }
    }
}
