/*
 * Holds the four optional identifiers of a ComposeMail Source element. The public constructors
 * allow three forms: FolderId with ItemId, that pair plus InstanceId, or LongId alone.
 * createInstance parses a kXML node into any mix of the four through the private constructor,
 * which keeps each in a field and passes it to addChild. Output goes through the superclass only
 * for EAS 14.0 and newer, and SmartReplyElement both parses and embeds this class.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Source container.
 *
 */
public final class SourceElement extends ContainerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Source";
    public final FolderIdElement mFolderId;
    public final ItemIdElement mItemId;
    public final LongIdElement mLongId;
    public final InstanceIdElement mInstanceId;

    /**
     * addChild receives all four arguments, nulls included, always in the order FolderId, ItemId,
     * LongId, InstanceId.
     */
    private SourceElement(FolderIdElement folderId, ItemIdElement itemId,
                          LongIdElement longId, InstanceIdElement instanceId) {
        mFolderId = folderId;
        addChild(folderId);
        mItemId = itemId;
        addChild(itemId);
        mLongId = longId;
        addChild(longId);
        mInstanceId = instanceId;
        addChild(instanceId);
    }

    public SourceElement(FolderIdElement folderId, ItemIdElement itemId) {
        this(folderId, itemId, null, null);
    }

    /**
     * The LongId form leaves FolderId, ItemId and InstanceId null.
     */
    public SourceElement(LongIdElement longId) {
        this(null, null, longId, null);
    }

    public SourceElement(FolderIdElement folderId, ItemIdElement itemId,
                         InstanceIdElement instanceId) {
        this(folderId, itemId, null, instanceId);
    }

    public static SourceElement createInstance(Element element) {
        FolderIdElement folderId = null;
        ItemIdElement itemId = null;
        LongIdElement longId = null;
        InstanceIdElement instanceId = null;

        // Unknown tags are ignored and a repeated tag keeps its last value. The parser does not
        // enforce the pairings the public constructors offer, so a node holding both LongId and
        // ItemId sets both fields.
        int node_count = element.getChildCount();
        for (int node_index = 0; node_index < node_count; node_index++) {
            Element child_element = (Element) element.getChild(node_index);
            String child_tag = child_element.getName();

            if (child_tag.equals("FolderId")) {
                folderId = FolderIdElement.createInstance(child_element);
            } else if (child_tag.equals("ItemId")) {
                itemId = ItemIdElement.createInstance(child_element);
            } else if (child_tag.equals("LongId")) {
                longId = LongIdElement.createInstance(child_element);
            } else if (child_tag.equals("InstanceId")) {
                instanceId = InstanceIdElement.createInstance(child_element);
            }
        }
        return new SourceElement(folderId, itemId, longId, instanceId);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace ns_default,
                                         Namespace[] ns_declared, EASVersion version, BaseElement parent) {
        // Written only for EAS 14.0 and later.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            return super.makeupRequestXML(buffer, ns_default, ns_declared, version, parent);
        } else {
            // For a version before 14.0 the buffer comes back as passed, and none of the
            // identifiers is written.
            return buffer;
        }
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
