/*
 * Contract for the survey service. checkUserInvitation starts the invitation check,
 * sendMeasurePoint reports one event of the nested type, and clear wipes the stored library data.
 */
package de.peltezo.owa.lib.service;

public interface OWAService{
    void checkUserInvitation();
    void sendMeasurePoint(MeasurePointType what, String timestamp, String role, String sampleId,String an);

    void clear();

    enum MeasurePointType{
        INVITATION, SHOW, DOES_NOT_PARTICIPATE, PARTICIPATE;

        /**
         * Builds the text sent as a measure point. INVITATION keeps the default "Deliver : 1",
         * while SHOW, DOES_NOT_PARTICIPATE and PARTICIPATE give "Show : 3", "Close : 4" and
         * "Participate : 5". For example, SHOW with ts "t1" yields "{Show : 3, ts : t1, id :
         * ...}". Values are concatenated as they are, without quotes.
         */
        public String toString(String timestamp, String deviceID, String libVersion, String site, String role, String sampleId, String an) {
            String delivery = "Deliver";
            String deliveryProtocol = "1";
            switch (this){
                case SHOW:
                    delivery = "Show";
                    deliveryProtocol = "3";
                    break;
                case DOES_NOT_PARTICIPATE:
                    delivery = "Close";
                    deliveryProtocol = "4";
                    break;
                case PARTICIPATE:
                    delivery = "Participate";
                    deliveryProtocol = "5";
                    break;
            }
            return "{" + delivery + " : " + deliveryProtocol + ", ts : " + timestamp + ", id : " + deviceID + ", lib : " + libVersion + ", site : " + site + ", role : " + role + ", sample_id : " + sampleId + ", an : " + an + "}";
        }
    }
}
