/*
 * Holds a parsed attendance reply: a status and, for each named entry, a list of dated statuses,
 * exposed through getters only.
 */
package com.oblevan.app.model;

public class Attendance {
    private String status;
    private Data[] data;

    public String getStatus() { return status; }
    public Data[] getData() { return data; }

    public static class Data {
        private String name;
        private AttendanceData[] attendance;

        public String getName() { return name; }
        public AttendanceData[] getAttendance() { return attendance; }

        public static class AttendanceData {
            /**
             * A boxed Long, so a missing date reads as null, and unboxing it to long then throws.
             */
            private Long date;
            private String status;

            public Long getDate() { return date; }
            public String getStatus() { return status; }
        }
    }
}
