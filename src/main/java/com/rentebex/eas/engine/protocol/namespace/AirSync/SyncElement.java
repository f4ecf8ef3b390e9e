/*
 * Builds the AirSync Sync element in one of two ways: from collections and option strings supplied
 * by a caller, or by reading a parsed kXML element. Both ways end in the seven-argument
 * constructor. It stores each child in a public final field and hands it to addChild in a fixed
 * order: Collections, Status, Limit, Wait, HeartbeatInterval, WindowSize, Partial. The request way
 * leaves Status and Limit null. The parse way leaves Partial, WindowSize and HeartbeatInterval
 * null.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Implements the Sync element.
 */
public final class SyncElement extends TopLevelElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Sync";

    // Required: Collections
    public final CollectionsElement mCollections;
    public final StatusElement mStatus;
    public final LimitElement mLimit;
    public final WaitElement mWait;
    public final HeartbeatIntervalElement mHeartbeatInterval;
    public final WindowSizeElement mWindowSize;
    public final PartialElement mPartial;		// Present whenever a partial value is given

    /**
     * Same as the five-argument factory with no heartbeat interval.
     */
    public static SyncElement createInstance(CollectionElement[] colls, String partialStr, String waitStr, String windowSizeStr) {
        return createInstance(colls, partialStr, waitStr, windowSizeStr, null);
    }

    /**
     * Passes null for every option, so each option factory below receives null.
     */
    public static SyncElement createInstance(CollectionElement[] req) {
        return createInstance(req, null, null, null, null);
    }

    public static SyncElement createInstance(
        CollectionElement[] colls,
        String partialStr, String waitStr,
        String windowSizeStr, String heartbeatIntervalStr
    ) {
        CollectionsElement colls_instance = CollectionsElement.createInstance(colls);

        // Only whether partialStr is present matters, not its text: "0" and "1" both give true,
        // and null gives false.
        PartialElement partialBoolean_instance = PartialElement.createInstance(partialStr != null);
        // WaitElement and WindowSizeElement return null for null or non-numeric text, so a bad
        // option string simply drops that child instead of failing the whole request.
        WaitElement wait_instance = WaitElement.createInstance(waitStr);
        WindowSizeElement ws_instance = WindowSizeElement.createInstance(windowSizeStr);
        HeartbeatIntervalElement hi_instance = HeartbeatIntervalElement.createInstance(heartbeatIntervalStr);

        SyncElement ret = null;
        // Without a Collections child no SyncElement is built; the method logs to stderr and
        // returns null, so callers must check for null.
        if (colls_instance != null)
            ret = new SyncElement(colls_instance, null, null, partialBoolean_instance, wait_instance, ws_instance, hi_instance);
        else
            System.err.println(String.format("Required: Collections[%s]", colls_instance));

        return ret;
    }

    /**
     * Children are added in exactly this order; reordering these pairs changes the order in which
     * the children are held.
     */
    private SyncElement(CollectionsElement colls, StatusElement status, LimitElement limit, PartialElement partial, WaitElement wait, WindowSizeElement ws, HeartbeatIntervalElement hi) {
        mCollections = colls;
        this.addChild(mCollections);
        mStatus = status;
        this.addChild(mStatus);
        mLimit = limit;
        this.addChild(mLimit);
        mWait = wait;
        this.addChild(mWait);
        mHeartbeatInterval = hi;
        this.addChild(mHeartbeatInterval);
        mWindowSize = ws;
        this.addChild(mWindowSize);
        mPartial = partial;
        this.addChild(mPartial);
    }

    /**
     * Used only by the parse factory, which never reads Partial, WindowSize or HeartbeatInterval.
     */
    private SyncElement(CollectionsElement colls, StatusElement status, LimitElement limit, WaitElement wait) {
        this(colls, status, limit, null, wait, null, null);
    }

    /**
     * Matches direct children by tag name and skips any name it does not know. A repeated tag
     * overwrites the earlier value, because each match simply reassigns the variable. classElement
     * is passed only to the Collections parser.
     */
    public static SyncElement createInstance(Element e, ClassElement classElement) {
        CollectionsElement colls = null;
        StatusElement status = null;
        LimitElement limit = null;
        WaitElement wait = null;

        int count = e.getChildCount();
        for (int i = 0; i < count; i++) {
            Element tmp = (Element) e.getChild(i);
            String name = tmp.getName();

            if (name.equals("Collections"))
                colls = CollectionsElement.createInstance(tmp, classElement);
            else if (name.equals("Status"))
                status = StatusElement.createInstance(tmp);
            else if (name.equals("Limit"))
                limit = LimitElement.createInstance(tmp);
            else if (name.equals(WaitElement.ELEMENT_TAG))
                wait = WaitElement.createInstance(tmp);
        }

        // Unlike the request factory, this path builds the element even when no Collections child
        // was found, leaving mCollections null.
        return new SyncElement(colls, status, limit, wait);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * Returns a new array on each call: AirSyncBase plus the namespaces of the content classes
     * that a Sync body can carry.
     */
    @Override
    public Namespace[] declaredNamespaces() {
        return new Namespace[] {
            Namespace.AIR_SYNC_BASE,
            Namespace.CONTACTS,
            Namespace.CONTACTS2,
            Namespace.CAL,
            Namespace.EMAIL,
            Namespace.TASKS,
            Namespace.NOTES,
            Namespace.RIGHTS_MANAGEMENT
        };
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
