package com.motorola.email.datasaver;

/**
 * This class contains the data saver settings
 */
public class DataSaverSettings {
    /**
     * Mutable holder filled by DataSaverHelper. Any string that is not set stays null, so callers
     * must handle a null title, message or consent text.
     */
    private String mDataSaverTitle;
    private String mDataSaverMessage;
    private String mDataSaverConsentMsg;
    private String mDataSaverNotConsentMsg;
    private int mDataSaverPolicy;
    private boolean mDataSaverEnabled;

    /**
     * Constructor to initialise the DataSaverSettings object.
     *
     * @param enabled Status of the DataSaver.
     * @param level Active policy.
     * @param title prompt dialog title
     * @param msg prompt dialog message
     * @param consent consent message
     * @param notConsent not consent message
     */
    public DataSaverSettings(boolean enabled, int level, String title, String msg,
            String consent, String notConsent) {
        mDataSaverEnabled = enabled;
        mDataSaverPolicy = level;
        mDataSaverTitle = title;
        mDataSaverMessage = msg;
        mDataSaverConsentMsg = consent;
        mDataSaverNotConsentMsg = notConsent;
    }

    public int getActivePolicy() {
        return mDataSaverPolicy;
    }

    public String getTitle() {
        return mDataSaverTitle;
    }

    public String getMessage() {
        return mDataSaverMessage;
    }

    public void setMessage(String message) {
        mDataSaverMessage = message;
    }

    public void setTitle(String title) {
        mDataSaverTitle = title;
    }

    /**
     * No range check is made; DataSaverHelper treats 0 as no active policy and sets 1 to 5 here.
     */
    public void setActivePolicy(int activePolicy) {
        mDataSaverPolicy = activePolicy;
    }

    public void setStatus(boolean status) {
        mDataSaverEnabled = status;
    }

    public String getConsentMessage() {
        return mDataSaverConsentMsg;
    }

    public void setConsentMessage(String consent) {
        mDataSaverConsentMsg = consent;
    }

    public String getNotConsentMessage() {
        return mDataSaverNotConsentMsg;
    }

    public void setNotConsentMessage(String notConsent) {
        mDataSaverNotConsentMsg = notConsent;
    }
}
