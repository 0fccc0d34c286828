/*
 * Holds a parsed vehicle list reply: status, code, message and one VehicleData per vehicle. Each
 * VehicleData has its Location and an OnTripDataAdmin wrapping a single RouteTrack.Eta.
 */
package com.oblevan.app.model;

public class Vehicle {
    private String status;
    private String code;
    private String message;
    private VehicleData[] data;

    public String getStatus() { return status; }
    public String getCode() { return code; }
    public String getMessage() { return message; }
    public VehicleData[] getData() { return data; }

    public static class VehicleData {
        private String clientId;
        private String name;
        private String status;
        private String distance;
        /**
         * distance, offline and stationary are Strings here, while RouteTracking keeps offline as
         * a boolean.
         */
        private String offline;
        private String stationary;
        private String driverNumber;
        /**
         * Boxed, so it may be null.
         */
        private Integer badgeCount;
        /**
         * A primitive read through isDoRefresh, so absent means false; RouteTracking keeps
         * doRefresh as a String.
         */
        private boolean doRefresh;
        private Location location;
        private OnTripDataAdmin onTripData;

        public String getClientId() { return clientId; }
        public String getName() { return name; }
        public String getStatus() { return status; }
        public String getDistance() { return distance; }
        public String getOffline() { return offline; }
        public String getStationary() { return stationary; }
        public String getDriverNumber() { return driverNumber; }
        public Integer getBadgeCount() { return badgeCount; }
        public boolean isDoRefresh() { return doRefresh; }
        public Location getLocation() { return location; }
        public OnTripDataAdmin getOnTripData() { return onTripData; }
    }

    public static class OnTripDataAdmin {
        /**
         * A single Eta, where RouteTrack.OnTripData holds an array.
         */
        private RouteTrack.Eta eta;

        public RouteTrack.Eta getEta() { return eta; }
    }
}
