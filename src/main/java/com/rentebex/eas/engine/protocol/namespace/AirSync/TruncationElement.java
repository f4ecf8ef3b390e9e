/*
 * Maps the integer codes 0 to 9 onto ten shared constant instances, each paired with a
 * human-readable description. String input is parsed and then looked up, so two lookups of the
 * same code return the same object. Out-of-range or non-numeric input is logged to stderr and
 * yields null. When a request is written, the element appears only for protocol versions below
 * 12.0; for later versions the buffer comes back unchanged.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class TruncationElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Truncation";

    /**
     * The codes rise with the character limit: 0 truncates everything, 1 to 8 set growing limits,
     * and 9 never truncates.
     */
    public static final TruncationElement ALL = new TruncationElement(0, "Always truncate all body text.");
    public static final TruncationElement OVER_512 = new TruncationElement(1, "Truncate text that is more than 512 characters.");
    public static final TruncationElement OVER_1024 = new TruncationElement(2, "Truncate text that is more than 1,024 characters.");
    public static final TruncationElement OVER_2048 = new TruncationElement(3, "Truncate text that is more than 2,048 characters.");
    public static final TruncationElement OVER_5120 = new TruncationElement(4, "Truncate text that is more than 5,120 characters.");
    public static final TruncationElement OVER_10240 = new TruncationElement(5, "Truncate text that is more than 10,240 characters.");
    public static final TruncationElement OVER_20480 = new TruncationElement(6, "Truncate text that is more than 20,480 characters.");
    public static final TruncationElement OVER_51200 = new TruncationElement(7, "Truncate text that is more than 51,200 characters.");
    public static final TruncationElement OVER_102400 = new TruncationElement(8, "Truncate text that is more than 102,400 characters.");
    public static final TruncationElement NONE = new TruncationElement(9, "Never truncate body text.");

    /**
     * For example, "3" parses to 3 and returns OVER_2048. "abc" is logged and returns null. Null
     * returns null without logging.
     */
    public static TruncationElement createInstance(String value) {
        TruncationElement ret = null;
        if (value != null)
            try {
                ret = createInstance(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid Truncation: " + value);
            }
        return ret;
    }

    /**
     * Takes an Integer so that null can be passed; the null check guards the unboxing done by the
     * switch.
     */
    public static TruncationElement createInstance(Integer value) {
        TruncationElement ret = null;
        if (value != null)
            switch (value) {
                case 0 :
                    ret = ALL;
                    break;
                case 1 :
                    ret = OVER_512;
                    break;
                case 2 :
                    ret = OVER_1024;
                    break;
                case 3 :
                    ret = OVER_2048;
                    break;
                case 4 :
                    ret = OVER_5120;
                    break;
                case 5 :
                    ret = OVER_10240;
                    break;
                case 6 :
                    ret = OVER_20480;
                    break;
                case 7 :
                    ret = OVER_51200;
                    break;
                case 8 :
                    ret = OVER_102400;
                    break;
                case 9 :
                    ret = NONE;
                    break;
                // Reached for any code outside 0 to 9, such as 10 or -1; ret stays null.
                default :
                    System.err.println("Invalid Truncation: " + value);
                    break;
            }

        return ret;
    }

    /**
     * Private, so the ten constants are the only instances that exist.
     */
    private TruncationElement(final int value, final String description) {
        super(value, description);
    }

    /**
     * A version that compares below EAS_12_0 is written through the superclass. EAS_12_0 compares
     * equal, not below, so it is skipped, as is every later version.
     */
    @Override public StringBuffer makeupRequestXML(
        final StringBuffer out, final Namespace defaultNamespace,
        final Namespace[] declaredNamespace, final EASVersion protocolVersion,
        final BaseElement parent
    ) {
        // 12.0 and later: Not supported
        if (protocolVersion.compareTo(EASVersion.EAS_12_0) < 0)
            return super.makeupRequestXML(out, defaultNamespace, declaredNamespace, protocolVersion, parent);
        else
            return out;
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return ELEMENT_TAG;
    }
}
