/*
 * Holds only an array of offers, with no status or message. The nested class shares the lowercase
 * name offers with the field, and each entry has five String fields.
 */
package com.oblevan.app.model;

public class Offers {
    private offers[] offers;

    public offers[] getOffers() { return offers; }

    public static class offers {
        private String title;
        private String desc;
        private String code;
        private String terms;
        private String image_url;

        public String getTitle() { return title; }
        public String getDesc() { return desc; }
        public String getCode() { return code; }
        public String getTerms() { return terms; }
        public String getImage_url() { return image_url; }
    }
}
