/*
 * Decodes the numeric Ping Status into shared constants, each stored with a human-readable
 * description, so callers can compare against INTERVAL_EXPIRED, CHANGES_OCCURRED and the rest by
 * reference. Parsing runs from the element's first child text through Integer.parseInt to the int
 * lookup. Codes 1 to 8 return the fixed instances built in the static block, and any other code
 * gets a fresh instance labelled "Unknown status".
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Ping status.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
    /**
     * For example, 2 returns CHANGES_OCCURRED itself, while 9 returns a new StatusElement holding
     * 9 with the generic description. That object is a new one on each call and is never the same
     * object as any constant.
     */
    private static StatusElement getInstance(final int value) {
        StatusElement element;

        switch (value) {
        case 1:
            element = INTERVAL_EXPIRED;
            break;
        case 2:
            element = CHANGES_OCCURRED;
            break;
        case 3:
            element = NOT_ENOUGH_PARAMETER;
            break;
        case 4:
            element = REQUEST_ERROR;
            break;
        case 5:
            element = INTERVAL_OUT_OF_RANGE;
            break;
        case 6:
            element = TOO_MANY_FOLDERS;
            break;
        case 7:
            element = FOLDER_SYNC_REQUIRED;
            break;
        case 8:
            element = ERROR_OCCURRED;
            break;
        default:
            element = new StatusElement(value, "Unknown status");
            break;
        }

        return element;
    }

    /**
     * Unlike the integer elements, parse errors are not caught here: a non-numeric or empty string
     * throws NumberFormatException to the caller.
     */
    static StatusElement getInstance(final String value) {
        return getInstance(Integer.parseInt(value));
    }

    /**
     * An element with no children passes on the empty string, so it ends in that
     * NumberFormatException rather than in a null result.
     */
    public static StatusElement createInstance(final Element element) {
        return getInstance((element.getChildCount() > 0) ? ((String) element.getChild(0)) : "");
    }

    /**
     * Private, so new instances come from the static block and the unknown-code branch above.
     */
    private StatusElement(final int value, final String description) {
        super(value, description);
    }

    private StatusElement(final String value, final String description) {
        this(Integer.parseInt(value), description);
    }

    /**
     * TargetNamespace.
     */
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * @see com.rentebex.eas.engine.protocol.namespace.BaseElement.
     */
    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final String ELEMENT_TAG = "Status";

    /**
     * One constant per known code, 1 through 8, in code order, each assigned in the static block
     * below.
     */
    public static final StatusElement INTERVAL_EXPIRED;
    public static final StatusElement CHANGES_OCCURRED;
    public static final StatusElement NOT_ENOUGH_PARAMETER;
    public static final StatusElement REQUEST_ERROR;
    public static final StatusElement INTERVAL_OUT_OF_RANGE;
    public static final StatusElement TOO_MANY_FOLDERS;
    public static final StatusElement FOLDER_SYNC_REQUIRED;
    public static final StatusElement ERROR_OCCURRED;

    static {
        // The constants are assigned here rather than at their declarations. The TOO_MANY_FOLDERS
        // text refers to the MaxFolders tag through its ELEMENT_TAG constant, so the text keeps
        // that tag's name.
        INTERVAL_EXPIRED = new StatusElement(1,
                "The heartbeat interval expired before any changes occurred in the folders that are being monitored. "
                        + "The client should reissue the Ping command request.");
        CHANGES_OCCURRED = new StatusElement(2,
                "Changes occurred in at least one of the folders that were being monitored. The response includes the "
                        + "folders in which these changes have occurred.");
        NOT_ENOUGH_PARAMETER = new StatusElement(3,
                "The client Ping command request did not specify all the necessary parameters. The client is expected "
                        + "to issue a Ping request that includes both the heartbeat interval and the folder list.");
        REQUEST_ERROR = new StatusElement(4,
                "There is a general error in the Ping request that was issued by the client, which can be caused by "
                        + "poorly formatted WAP Binary XML (WBXML).");
        INTERVAL_OUT_OF_RANGE = new StatusElement(5,
                "The heartbeat interval that was specified by the client is outside the range that was set by the server "
                        + "administrator. If the specified interval was too great, the returned interval will be the maximum "
                        + "allowed value. If the specified interval was too low, the returned interval will be the minimum "
                        + "allowed value.");
        TOO_MANY_FOLDERS = new StatusElement(6,
                "The Ping command request specified more folders to monitor for changes than is allowed by the limit "
                        + "that was configured by the server administrator. The response specifies the limit in the "
                        + MaxFoldersElement.ELEMENT_TAG + " element.");
        FOLDER_SYNC_REQUIRED = new StatusElement(7,
                "The client specified a folder that has been moved or deleted or the server that the client has been "
                        + "accessing has been upgraded from Microsoft Exchange Server 2003 Service Pack 1 (SP1) to Exchange "
                        + "2003 SP2. The client should issue a FolderSync request.");
        ERROR_OCCURRED = new StatusElement(8, "An error has occurred. The client should reissue the Ping request.");
    }
}
