/*
 * Holds a parsed reply whose data is an array of the shared Location points, beside status and
 * message.
 */
package com.oblevan.app.model;

public class History {
    private String status;
    private String message;
    private Location[] data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public Location[] getData() { return data; }
}
