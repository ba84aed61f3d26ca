/*
 * Mutable holder for one survey invitation. OWAServiceImpl gets it from
 * JSONParser.parseSamplePayload and sets an from storage. It then replaces surveyUrl with the full
 * built URL and passes the instance to the dialog builder and to each measure point.
 */
package de.peltezo.owa.lib.model;

/**
 * Wrapper class for all properties of the sample
 */
public class SampleConfiguration {
    /**
     * The string fields start as empty strings, but sampleId and timestamp start as null.
     * sendMeasurePoint turns a null timestamp into "" but passes a null sampleId through, where it
     * prints as "null".
     */
    private String surveyUrl = "";
    private String sampleId;
    private String invitationTitle = "";
    private String invitationText = "";
    private String participateButtonText = "";
    private String doNotParticipateButtonText = "";
    /**
     * Next-check value that OWAServiceImpl hands to qsiClient.setNextCheck once an invitation is
     * accepted for display. It stays 0 unless the parser sets it.
     */
    private long nc = 0;
    private String timestamp;
    private String role = "";
    private String an = "";

    /**
     * The private constructor forces callers through createInstance.
     */
    private SampleConfiguration(){ }

    /**
     * Static Factory to create a new instance
     * @return Sample Configuration Object
     */
    public static SampleConfiguration createInstance(){
        return new SampleConfiguration();
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    /**
     * This field holds the parsed base URL until buildSurveyURL reads it as the base. The built
     * URL then overwrites it, so a second build would use the already built URL as its base.
     */
    public void setSurveyUrl(String surveyUrl) {
        this.surveyUrl = surveyUrl;
    }

    public String getInvitationTitle() {
        return invitationTitle;
    }

    public void setInvitationTitle(String invitationTitle) {
        this.invitationTitle = invitationTitle;
    }

    public String getInvitationText() {
        return invitationText;
    }

    public void setInvitationText(String invitationText) {
        this.invitationText = invitationText;
    }

    public String getParticipateButtonText() {
        return participateButtonText;
    }

    public void setParticipateButtonText(String participateButtonText) {
        this.participateButtonText = participateButtonText;
    }

    public String getDoNotParticipateButtonText() {
        return doNotParticipateButtonText;
    }

    public void setDoNotParticipateButtonText(String doNotParticipateButtonText) {
        this.doNotParticipateButtonText = doNotParticipateButtonText;
    }

    public long getNc() {
        return nc;
    }

    public void setNc(long nc) {
        this.nc = nc;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSampleId(String sampleId){
        this.sampleId = sampleId;
    }
    public String getSampleId(){
        return this.sampleId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getAn() {
        return an;
    }
}
