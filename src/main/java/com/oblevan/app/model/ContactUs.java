/*
 * Holds a parsed contact reply: status and message plus a single Data object, not an array. All
 * six of its contact fields are Strings and read null when absent.
 */
package com.oblevan.app.model;

public class ContactUs {
    private String status;
    private String message;
    private Data data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private String phoneNumber;
        private String email;
        private String website;
        private String description;
        private String address;
        private String whatsApp;

        public String getPhoneNumber() { return phoneNumber; }
        public String getEmail() { return email; }
        public String getWebsite() { return website; }
        public String getDescription() { return description; }
        public String getAddress() { return address; }
        public String getWhatsApp() { return whatsApp; }
    }
}
