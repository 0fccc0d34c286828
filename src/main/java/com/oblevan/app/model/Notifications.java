/*
 * Holds a parsed reply of status, message and notification entries. RouteTrack.OnTripData reuses
 * NotificationsData.
 */
package com.oblevan.app.model;

public class Notifications {
    private String status;
    private String message;
    private NotificationsData[] data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public NotificationsData[] getData() { return data; }

    public static class NotificationsData {
        private String id;
        private String msg;
        private String time;
        /**
         * A primitive, so an entry without it reads as false, never null.
         */
        private boolean read;

        public String getId() { return id; }
        public String getMsg() { return msg; }
        public String getTime() { return time; }
        public boolean getRead() { return read; }
    }
}
