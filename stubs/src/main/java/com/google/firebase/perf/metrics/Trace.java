// Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring): logs its duration.
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private final String name;
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = System.currentTimeMillis();
    }

    /**
     * Unlike Firebase, logs even unstarted or repeated stops.
     */
    public void stop() {
        Log.d("FirebasePerformance", "trace " + name + ": " + (System.currentTimeMillis() - startedAt) + " ms");
    }
}
