package com.rentebex.eas.engine.protocol;

import java.math.BigDecimal;

/**
 * An absolute float number(first part as integer, second as fraction) class
 * for EAS protocol version field
 */
@SuppressWarnings("serial")
public final class EASVersion extends BigDecimal {
    /**
     * Where a version has both a string and a double form, the two are kept in pairs and must
     * change together.
     */
    public static final String SUPPORTED_PROTOCOL_EX2003 = "2.5";
    public static final double SUPPORTED_PROTOCOL_EX2003_DOUBLE = 2.5;
    public static final String SUPPORTED_PROTOCOL_EX2007 = "12.0";
    public static final double SUPPORTED_PROTOCOL_EX2007_DOUBLE = 12.0;
    public static final double SUPPORTED_PROTOCOL_EX2010_DOUBLE = 14.0;
    public static final String DEFAULT_PROTOCOL_VERSION = "2.5";
    private static final long serialVersionUID = 8250738209549244318L;
    /**
     * Extending BigDecimal makes versions compare numerically: EAS_12_0.compareTo(EAS_2_5) is
     * positive, while as strings "12.0" sorts before "2.5".
     */
    public static final EASVersion EAS_2_0 = new EASVersion("2.0");
    public static final EASVersion EAS_2_1 = new EASVersion("2.1");
    public static final EASVersion EAS_2_5 = new EASVersion("2.5");
    public static final EASVersion EAS_12_0 = new EASVersion("12.0");
    public static final EASVersion EAS_12_1 = new EASVersion("12.1");
    public static final EASVersion EAS_14_0 = new EASVersion("14.0");
    public static final EASVersion EAS_14_1 = new EASVersion("14.1");

    /**
     * Singleton EAS_2_0, EAS_2_1, ... 
     * @param val the version string
     */
    private EASVersion(String val) {
        super(val);
    }

    /**
     * Any instance that is not one of the constants, such as a deserialized copy, prints as "2.5".
     */
    @Override
    public String toString() {
        // Remember to keep this in sync with the set of VERSIONS static final
        // singletons.
        return this == EAS_2_0? "2.0":
            this == EAS_2_1? "2.1":
            this == EAS_2_5? "2.5":
            this == EAS_12_0? "12.0":
            this == EAS_12_1 ?  "12.1" : 
                this==EAS_14_0? "14.0":
                    this == EAS_14_1? "14.1":
                        "2.5";
    }

    /**
     * Get the EASVersion singleton that corresponds to a given string. 
     * This helps keep the set of static final singletons in sync with
     * the toString() implementation.
     * @param versionStr
     * @return An object form of the string version
     * @throws EASVersionException 
     */
    public static EASVersion getInstance(String versionStr)
    throws EASVersionException {
        // Only exact strings match: "12" or " 12.0" is rejected even though numerically equal. A
        // new version needs a constant, a toString branch and a branch here.
        if (null == versionStr)
            throw new EASVersionException("Null EAS protocol version...");

        // Remember to keep this in sync with the set of VERSIONS static final
        // singletons.
        EASVersion v =
            versionStr.compareTo("2.0") == 0? EAS_2_0:
                versionStr.compareTo("2.1") == 0? EAS_2_1:
                    versionStr.compareTo("2.5") == 0? EAS_2_5:
                        versionStr.compareTo("12.0") == 0? EAS_12_0:
                            versionStr.compareTo("12.1") == 0? EAS_12_1:
                                versionStr.compareTo("14.0") == 0? EAS_14_0:
                                    versionStr.compareTo("14.1") == 0? EAS_14_1:
                                        null;
        if (null == v)
            throw new EASVersionException("Unknown EAS protocol version...");
        return v;
    }

}
