/*
 * Models the AirSync Add entry, built either by a request factory or by parsing a kxml2 DOM node,
 * and holds its ServerId, Class, ClientId, ApplicationData and Status children as public final
 * fields that are also registered with addChild. Request factories require a ClientId and
 * ApplicationData and leave ServerId and Status null, while the parser fills whichever of the five
 * children appear. Callers then read the result through getStatus and getAttachmentInfos.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AddElement extends ContainerElement
implements TargetNamespace {

    /**
     * Each field is assigned and registered in one step, so the fields and the child list refer to
     * the same objects.
     */
    private AddElement(ServerIdElement serverId, ClientIdElement clientId, ApplicationDataElement applicationData, StatusElement status, ClassElement klass) {
        mServerId = serverId; addChild(serverId);
        mClass = klass; addChild(klass);
        mClientId = clientId; addChild(clientId);
        mApplicationData = applicationData; addChild(applicationData);
        mStatus = status; addChild(status);
    }

    /**
     * Create an Add element.
     */
    public static AddElement createInstance(String clientIdValue, ApplicationDataElement applicationData) {
        // A null class value makes ClassElement.createInstance return null, so the built element
        // carries no Class child.
        return createInstance(null, clientIdValue, applicationData);
    }

    /**
     * Create an Add element.
     */
    public static AddElement createInstance(String klassValue, String clientIdValue, ApplicationDataElement applicationData) {
        ClassElement klass = ClassElement.createInstance(klassValue);
        ClientIdElement clientId = ClientIdElement.createInstance(clientIdValue);
        AddElement element = null;
        // Both required parts must exist; otherwise the values go to standard error and null is
        // returned instead of throwing, so callers must check the result. An unknown class value
        // only leaves klass null and does not stop creation.
        if (clientId != null && applicationData != null) {
            element = new AddElement(null, clientId, applicationData, null, klass);
        } else {
            System.err.println(String.format("Required: ClientId[%s], ApplicationData[%s]", clientIdValue, applicationData));
        }
        return element;
    }

    /**
     * Create an Add element from a XML node.
     */
    public static AddElement createInstance(Element element, ClassElement reqKlass) {
        ServerIdElement serverId = null;
        ClientIdElement clientId = null;
        ApplicationDataElement applicationData = null;
        StatusElement status = null;
        ClassElement klass = null;
        // Children are matched by tag name; unknown tags are skipped and a repeated tag keeps its
        // last occurrence. No child is required, so any field may end up null.
        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            Element child = (Element) element.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals("ServerId")) {
                serverId = ServerIdElement.createInstance(child);
            } else if (child_tag.equals(ClientIdElement.ELEMENT_TAG)) {
                clientId = ClientIdElement.createInstance(child);
            } else if (child_tag.equals("ApplicationData")) {
                applicationData = ApplicationDataElement.createInstance(child, reqKlass);
            } else if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals(ClassElement.ELEMENT_TAG)) {
                klass = ClassElement.createInstance(child);
            }
        }
        return new AddElement(serverId, clientId, applicationData, status, klass);
    }

    /**
     * Get EAS Attachments from a parsed response.
     */
    public EASAttachmentInfo[] getAttachmentInfos() {
        // Attachments directly under ApplicationData win; the Email attachments are used only when
        // those are null, and null is returned when neither exists.
        if (mApplicationData != null) {
            if (mApplicationData.mAttachments != null) {
                return mApplicationData.mAttachments.getAttachmentInfos();
            } else if (mApplicationData.mEmail != null) {
                if (mApplicationData.mEmail.mAttachments != null) {
                    return mApplicationData.mEmail.mAttachments.getAttachmentInfos();
                }
            }
        }
        return null;
    }

    public StatusElement getStatus() {
        // A missing Status child is read as success.
        return mStatus != null ? mStatus : StatusElement.SUCCESS;
    }

    public final ServerIdElement mServerId;
    public final ClassElement mClass;
    public final ClientIdElement mClientId;
    public final ApplicationDataElement mApplicationData;
    public final StatusElement mStatus;

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final String ELEMENT_TAG = "Add";

}
