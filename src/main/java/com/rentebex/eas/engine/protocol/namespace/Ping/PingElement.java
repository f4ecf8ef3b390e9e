/*
 * Models the top-level Ping element in both directions. createInstance reads a parsed element into
 * status, folder limit, heartbeat interval and folder list, while the public constructor builds
 * one from just an interval and folders. Each part stays null when absent. All four are stored in
 * public final fields and added as children in the order status, limit, interval, folders.
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Ping element.
 */
public final class PingElement extends TopLevelElement implements TargetNamespace {
    public static PingElement createInstance(final Element element) {
        PingElement result;

        StatusElement status;
        MaxFoldersElement maxFolders;
        HeartbeatIntervalElement heartbeatInterval;
        FoldersElement folders;

        status = null;
        maxFolders = null;
        heartbeatInterval = null;
        folders = null;

        // Children are matched by tag name, and unknown tags are skipped. A repeated tag
        // overwrites the earlier value, so the last Status seen wins. Parse errors from
        // StatusElement are not caught here.
        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            Element child;
            String child_tag;

            child = (Element) element.getChild(i);
            child_tag = child.getName();

            if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals(MaxFoldersElement.ELEMENT_TAG)) {
                maxFolders = MaxFoldersElement.createInstance(child);
            } else if (child_tag.equals(HeartbeatIntervalElement.ELEMENT_TAG)) {
                heartbeatInterval = HeartbeatIntervalElement.createInstance(child);
            } else if (child_tag.equals(FoldersElement.ELEMENT_TAG)) {
                folders = FoldersElement.createInstance(child);
            }
        }

        result = new PingElement(status, maxFolders, heartbeatInterval, folders);

        return result;
    }

    /**
     * Status and MaxFolders are left null; only createInstance fills them.
     */
    public PingElement(final HeartbeatIntervalElement heartbeatInterval, final FoldersElement folders) {
        this(null, null, heartbeatInterval, folders);
    }

    /**
     * Arguments are stored and passed to addChild as given, without any null check.
     */
    private PingElement(final StatusElement status, final MaxFoldersElement maxFolders,
            final HeartbeatIntervalElement heartbeatInterval, final FoldersElement folders) {
        mStatus = status;
        addChild(status);
        mMaxFolders = maxFolders;
        addChild(maxFolders);
        mHeartbeatInterval = heartbeatInterval;
        addChild(heartbeatInterval);
        mFolders = folders;
        addChild(folders);
    }

    /**
     * TargetNamespace for BaseElement.
     */
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * Declared namespaces for TopLevelElement.
     */
    public Namespace[] declaredNamespaces() {
        return null;
    }

    /**
     * @see com.rentebex.eas.engine.protocol.namespace.BaseElement.
     */
    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final String ELEMENT_TAG = "Ping";

    public final StatusElement mStatus;
    public final MaxFoldersElement mMaxFolders;
    public final HeartbeatIntervalElement mHeartbeatInterval;
    public final FoldersElement mFolders;
}
