package com.rentebex.eas.engine.provider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The entries a GAL search found, or the error type and code of the search.
 */
public class GalResult {
    public int errorType;
    public int errorCode;
    public int total;
    public final ArrayList<GalData> galData = new ArrayList<GalData>();

    public GalResult() {
    }

    public GalResult(int errorType, int errorCode) {
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public void addGalData(GalData data) {
        galData.add(data);
    }

    /** One directory entry: its properties by name. */
    public static class GalData extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;
        public String displayName;
        public String emailAddress;

        @Override
        public String put(String key, String value) {
            if ("displayName".equals(key)) displayName = value;
            else if ("emailAddress".equals(key)) emailAddress = value;
            return super.put(key, value);
        }
    }
}
