/*
 * Holds the parsed tracking replies. RouteTrack's data is an array of RouteTrackData, one per
 * userid, while RouteTrackAdminResponse carries a single RouteTrackData. Either way each
 * RouteTrackData holds RouteTracking entries keyed by clientId. A RouteTracking carries status
 * texts and two Panel messages. Its trip data comes as OnTripData (points, notifications, ETAs,
 * boarding point) and OffTripData (points and clearRouteData). Location is the same point type
 * that DatabaseHelper stores.
 */
package com.oblevan.app.model;

public class RouteTrack {
    private String status;
    private String message;
    private RouteTrackData[] data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public RouteTrackData[] getData() { return data; }

    /**
     * Same envelope as RouteTrack, except that data is a single RouteTrackData rather than an
     * array.
     */
    public static class RouteTrackAdminResponse {
        private String status;
        private String message;
        private RouteTrackData data;

        public String getStatus() { return status; }
        public String getMessage() { return message; }
        public RouteTrackData getData() { return data; }
    }

    public static class RouteTrackData {
        private String userid;
        private RouteTracking[] routeTrackings;

        public String getUserid() { return userid; }
        public RouteTracking[] getRouteTrackings() { return routeTrackings; }
    }

    /**
     * Boxed Long and Integer fields read null when absent, and unboxing one then throws, for
     * example passing returnBackKey to the Kotlin Long parameter of
     * DatabaseHelper.addLocationDataToDb. offline and hasOnTrip are primitives and read false
     * instead.
     */
    public static class RouteTracking {
        private String clientId;
        private String status;
        private Long returnBackKey;
        /**
         * A String here, whereas Vehicle.VehicleData keeps doRefresh as a boolean.
         */
        private String doRefresh;
        private Long lastContactTime;
        private boolean offline;
        private boolean hasOnTrip;
        private String userMessage;
        private String vehicleStatusMsg;
        private String nextTripMessage;
        private String etaMessage;
        private Integer badgeCount;
        /**
         * Both panels use Panel, which holds only a message.
         */
        private Panel bannerPanel;
        private Panel etaPanel;
        private OnTripData onTripData;
        private OffTripData offTripData;

        public String getClientId() { return clientId; }
        public String getStatus() { return status; }
        public Long getReturnBackKey() { return returnBackKey; }
        public String getDoRefresh() { return doRefresh; }
        public Long getLastContactTime() { return lastContactTime; }
        public boolean getOffline() { return offline; }
        public boolean getHasOnTrip() { return hasOnTrip; }
        public String getUserMessage() { return userMessage; }
        public String getVehicleStatusMsg() { return vehicleStatusMsg; }
        public String getNextTripMessage() { return nextTripMessage; }
        public String getEtaMessage() { return etaMessage; }
        public Integer getBadgeCount() { return badgeCount; }
        public Panel getBannerPanel() { return bannerPanel; }
        public Panel getEtaPanel() { return etaPanel; }
        public OnTripData getOnTripData() { return onTripData; }
        public OffTripData getOffTripData() { return offTripData; }
    }

    // Declared by AdminMapViewFragment's (unused) list; the admin answer carries RouteTracking
    public static class OffRouteTracking {
    }

    public static class Panel {
        private String message;

        public String getMessage() { return message; }
    }

    public static class OnTripData {
        /**
         * A primitive int, so a reply without type reads as 0.
         */
        private int type;
        private String clearRouteData;
        private String refRouteId;
        private String startTime;
        private Location[] locations;
        /**
         * Reuses Notifications.NotificationsData, so its read flag likewise defaults to false.
         */
        private Notifications.NotificationsData[] notifications;
        /**
         * An array here, whereas Vehicle.OnTripDataAdmin holds a single Eta.
         */
        private Eta[] eta;
        private BoardingPoint boardingPoint;

        public int getType() { return type; }
        public String getClearRouteData() { return clearRouteData; }
        public String getRefRouteId() { return refRouteId; }
        public String getStartTime() { return startTime; }
        public Location[] getLocations() { return locations; }
        public Notifications.NotificationsData[] getNotifications() { return notifications; }
        public Eta[] getEta() { return eta; }
        public BoardingPoint getBoardingPoint() { return boardingPoint; }
    }

    /**
     * Holds only two of OnTripData's fields: clearRouteData and locations.
     */
    public static class OffTripData {
        private String clearRouteData;
        private Location[] locations;

        public String getClearRouteData() { return clearRouteData; }
        public Location[] getLocations() { return locations; }
    }

    public static class BoardingPoint {
        private Location loc;

        public Location getLoc() { return loc; }
    }

    public static class Eta {
        /**
         * Both values are kept as Strings, not numbers.
         */
        private String covered;
        private String time;

        public String getCovered() { return covered; }
        public String getTime() { return time; }
    }
}
