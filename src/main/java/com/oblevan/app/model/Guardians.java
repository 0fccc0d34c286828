/*
 * Holds a parsed reply made of a status and an array of String id and name pairs.
 */
package com.oblevan.app.model;

public class Guardians {
    private String status;
    private GuardiansData[] data;

    public String getStatus() { return status; }
    public GuardiansData[] getData() { return data; }

    public static class GuardiansData {
        private String id;
        private String name;

        public String getId() { return id; }
        public String getName() { return name; }
    }
}
