/*
 * Models the ComposeMail SmartReply element as a tree of child elements, built either by its
 * public constructors or by parsing a kXML DOM node. createInstance walks the node's direct
 * children and hands each recognised tag to that child class's own factory. It then passes the
 * results to the private constructor, which keeps each one in a public final field and registers
 * it with addChild. Serialising goes through the superclass only when the protocol version is EAS
 * 14.0 or newer.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.RightsManagement.TemplateIDElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Smart reply container.
 *
 */
public final class SmartReplyElement extends TopLevelElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SmartReply";
    public final ClientIdElement mClientId;
    public final SourceElement mSource;
    public final AccountIdElement mAccountId;
    public final SaveInSentItemsElement mSaveInSentItems;
    public final ReplaceMimeElement mReplaceMime;
    public final MIMEElement mMIME;
    public final TemplateIDElement mTemplateID;
    public final StatusElement mStatus;

    /**
     * Every constructor funnels through here. Any argument may be null, and addChild is called for
     * all eight in this fixed order whatever order createInstance met the tags in, so each field
     * and its registered child are the same object.
     */
    private SmartReplyElement(ClientIdElement clientId,
                              SourceElement source, AccountIdElement accountId,
                              SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime,
                              MIMEElement mime, TemplateIDElement templateID, StatusElement status) {
        mClientId = clientId;
        addChild(clientId);
        mSource = source;
        addChild(source);
        mAccountId = accountId;
        addChild(accountId);
        mSaveInSentItems = saveInSentItems;
        addChild(saveInSentItems);
        mReplaceMime = replaceMime;
        addChild(replaceMime);
        mMIME = mime;
        addChild(mime);
        mTemplateID = templateID;
        addChild(templateID);
        mStatus = status;
        addChild(status);
    }

    /**
     * Leaves AccountId, TemplateID and Status null.
     */
    public SmartReplyElement(ClientIdElement clientId, SourceElement source,
                             SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime,
                             MIMEElement mime) {
        this(clientId, source, null, saveInSentItems, replaceMime, mime, null, null);
    }

    /**
     * Also takes AccountId and TemplateID, but in a different argument order from the private
     * constructor: accountId comes after mime here.
     */
    public SmartReplyElement(ClientIdElement clientId, SourceElement source,
                             SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime,
                             MIMEElement mime, AccountIdElement accountId, TemplateIDElement templateID) {
        this(clientId, source, accountId, saveInSentItems, replaceMime, mime, templateID, null);
    }

    /**
     * Carries only a status, with the other seven fields null, just as createInstance produces for
     * a node whose only recognised child is Status.
     */
    public SmartReplyElement(StatusElement status) {
        this(null, null, null, null, null, null, null, status);
    }

    public static SmartReplyElement createInstance(Element element) {
        ClientIdElement clientId = null;
        SourceElement source = null;
        AccountIdElement accountId = null;
        SaveInSentItemsElement saveInSentItems = null;
        ReplaceMimeElement replaceMime = null;
        MIMEElement mime = null;
        TemplateIDElement templateID = null;
        StatusElement status = null;

        // Only direct children are scanned. A tag matching no branch is skipped, and a repeated
        // tag overwrites the earlier result, so two MIME children leave mMIME holding the second.
        int node_count = element.getChildCount();
        for (int node_index = 0; node_index < node_count; node_index++) {
            Element child_element = (Element) element.getChild(node_index);
            String child_tag = child_element.getName();

            if (child_tag.equals("ClientId")) {
                clientId = ClientIdElement.createInstance(child_element);
            } else if (child_tag.equals(SourceElement.ELEMENT_TAG)) {
                source = SourceElement.createInstance(child_element);
            } else if (child_tag.equals("AccountId")) {
                accountId = AccountIdElement.createInstance(child_element);
            } else if (child_tag.equals("SaveInSentItems")) {
                // SaveInSentItems and ReplaceMime are read by presence alone: their factories take
                // no argument, so the child's content is never looked at.
                saveInSentItems = SaveInSentItemsElement.createInstance();
            } else if (child_tag.equals("ReplaceMime")) {
                replaceMime = ReplaceMimeElement.createInstance();
            } else if (child_tag.equals("MIME")) {
                mime = MIMEElement.createInstance(child_element);
            } else if (child_tag.equals("TemplateID")) {
                templateID = TemplateIDElement.createInstance(child_element);
            } else if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child_element);
            }
        }
        // Tags that never appeared reach the constructor as null, so a node with just ClientId and
        // Source yields an element whose other six fields are null.
        return new SmartReplyElement(clientId, source, accountId,
                saveInSentItems, replaceMime, mime, templateID, status);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace ns_default,
                                         Namespace[] ns_declared, EASVersion version, BaseElement parent) {
        // Written only for EAS 14.0 and later.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            return super.makeupRequestXML(buffer, ns_default, ns_declared, version, parent);
        } else {
            // Below 14.0 the buffer is returned untouched, so neither this element nor any of its
            // children is written by this call.
            return buffer;
        }
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * Only this class among these files overrides declaredNamespaces, and it returns null rather
     * than an array.
     */
    @Override
    public Namespace[] declaredNamespaces() {
        return null;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
