/*
 * Holds a reply shaped like Attendance, except that each dated entry has a String date rather than
 * a Long. In place of a single status it carries four String fields for onward and return pickup
 * and drop.
 */
package com.oblevan.app.model;

public class AttendanceTrans {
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
            private String date;
            private String onwardPickup;
            private String onwardDrop;
            private String returnPickup;
            private String returnDrop;

            public String getDate() { return date; }
            public String getOnwardPickup() { return onwardPickup; }
            public String getOnwardDrop() { return onwardDrop; }
            public String getReturnPickup() { return returnPickup; }
            public String getReturnDrop() { return returnDrop; }
        }
    }
}
