package com.rentebex.eas.engine.provider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The free/busy data of each recipient, or the error type and code of the lookup.
 */
public class FreeBusyResult {
    public int errorType;
    public int errorCode;
    public final ArrayList<FreeBusyData> freeBusyData = new ArrayList<FreeBusyData>();

    public FreeBusyResult() {
    }

    public FreeBusyResult(int errorType, int errorCode) {
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public void addFreeBusyData(FreeBusyData data) {
        freeBusyData.add(data);
    }

    /** One recipient: "to", "status", "displayName", "emailAddress", "mergedFreeBusy". */
    public static class FreeBusyData extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;
    }
}
