/*
 * Holds the parsed user reply. Data carries tokens and two Boolean flags, then one UserMetaDetails
 * per entry, each with a UserProfile, SchoolDetails, tracker details and boarding points. Boxed
 * Boolean fields read null when absent, so unboxing one in a condition throws.
 */
package com.oblevan.app.model;

public class UserMeta {
    private String status;
    private String message;
    private Data data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public Data getData() { return data; }

    public static class Data {
        private String token;
        private String oAuthToken;
        private String oAuthRefreshToken;
        /**
         * revert and retry are boxed and may be null.
         */
        private Boolean revert;
        private Boolean retry;
        private UserMetaDetails[] userMetaDetails;

        public String getToken() { return token; }
        public String getOAuthToken() { return oAuthToken; }
        public String getOAuthRefreshToken() { return oAuthRefreshToken; }
        public Boolean getRevert() { return revert; }
        public Boolean getRetry() { return retry; }
        public UserMetaDetails[] getUserMetaDetails() { return userMetaDetails; }
    }

    public static class UserMetaDetails {
        private UserProfile userProfile;
        private SchoolDetails schoolDetails;
        private TrackerDetails[] trackerDetails;
        /**
         * Boarding points use the shared Location type, as RouteTrack and History do.
         */
        private Location[] boardingPoints;

        public UserProfile getUserProfile() { return userProfile; }
        public SchoolDetails getSchoolDetails() { return schoolDetails; }
        public TrackerDetails[] getTrackerDetails() { return trackerDetails; }
        public Location[] getBoardingPoints() { return boardingPoints; }
    }

    public static class UserProfile {
        private String userid;
        private String name;
        private String parentName;
        private String classStd;
        private String phone;
        private String address;
        private String countryCode;
        private String type;

        public String getUserid() { return userid; }
        public String getName() { return name; }
        /**
         * name and classStd are the only UserProfile fields with setters, so only they can be
         * changed in memory after parsing.
         */
        public void setName(String name) { this.name = name; }
        public String getParentName() { return parentName; }
        public String getClassStd() { return classStd; }
        public void setClassStd(String classStd) { this.classStd = classStd; }
        public String getPhone() { return phone; }
        public String getAddress() { return address; }
        public String getCountryCode() { return countryCode; }
        public String getType() { return type; }
    }

    public static class SchoolDetails {
        private String name;
        /**
         * Each flag here is boxed and may be null; using getShowTracking() in a Java if or as a
         * Kotlin Boolean throws when it is.
         */
        private Boolean showTracking;
        private Boolean showAttendance;
        private Boolean showTerms;
        private Boolean forceAppUpdate;
        private Boolean showBP;
        private Boolean showPinBP;
        private Boolean showPlayback;
        private Boolean showCallDriver;
        /**
         * These three show fields are Strings rather than Booleans.
         */
        private String showOffTrip;
        private String show24x7;
        private String showRefRoute;

        public String getName() { return name; }
        public Boolean getShowTracking() { return showTracking; }
        public Boolean getShowAttendance() { return showAttendance; }
        public Boolean getShowTerms() { return showTerms; }
        public Boolean getForceAppUpdate() { return forceAppUpdate; }
        public Boolean getShowBP() { return showBP; }
        public Boolean getShowPinBP() { return showPinBP; }
        public Boolean getShowPlayback() { return showPlayback; }
        public Boolean getShowCallDriver() { return showCallDriver; }
        public String getShowOffTrip() { return showOffTrip; }
        public String getShow24x7() { return show24x7; }
        public String getShowRefRoute() { return showRefRoute; }
    }

    public static class TrackerDetails {
        private String clientId;
        private String name;

        public String getClientId() { return clientId; }
        public String getName() { return name; }
    }
}
