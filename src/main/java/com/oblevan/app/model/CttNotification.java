/*
 * Holds a parsed notification reply in which each NotificationData has an id and an array of
 * users. User is declared beside NotificationData rather than inside it and keeps its class under
 * the field name cls.
 */
package com.oblevan.app.model;

public class CttNotification {
    private String status;
    private NotificationData[] data;

    public String getStatus() { return status; }
    public NotificationData[] getData() { return data; }

    public static class NotificationData {
        private String notification_id;
        private User[] users;

        public String getNotification_id() { return notification_id; }
        public User[] getUsers() { return users; }
    }

    public static class User {
        private String userid;
        private String name;
        private String cls;

        public String getUserid() { return userid; }
        public String getName() { return name; }
        public String getCls() { return cls; }
    }
}
