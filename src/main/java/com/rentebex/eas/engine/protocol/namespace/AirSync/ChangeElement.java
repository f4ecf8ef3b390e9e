/*
 * Models the AirSync Change entry for an existing server item, either built for a request from a
 * ServerId value and ApplicationData or parsed from a kxml2 node together with its optional Status
 * and Class children. The children are exposed as public final fields and registered with
 * addChild, and getStatus reports success when no Status was received.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ChangeElement extends ContainerElement
implements TargetNamespace {

    public static ChangeElement createInstance(
            String serverIdValue,
            ApplicationDataElement applicationData) {
        ServerIdElement serverId = ServerIdElement.createInstance(serverIdValue);
        ChangeElement element = null;
        // A ServerId value and ApplicationData are both required; if either is missing the values
        // go to standard error and null is returned. Request-built changes carry no Status or
        // Class.
        if (serverId != null && applicationData != null) {
            element = new ChangeElement(serverId, applicationData, null, null);
        } else {
            System.err.println(String.format("Required: ServerId[%s], ApplicationData[%s]", serverIdValue, applicationData));
        }
        return element;
    }

    private ChangeElement(ServerIdElement serverId,
            ApplicationDataElement applicationData, StatusElement status, ClassElement klass) {
        mClass = klass; addChild(klass);
        mServerId = serverId; addChild(serverId);
        mApplicationData = applicationData; addChild(applicationData);
        mStatus = status; addChild(status);
    }

    public static ChangeElement createInstance(Element element, ClassElement reqKlass) {
        ServerIdElement serverId = null;
        ApplicationDataElement applicationData = null;
        StatusElement status = null;
        ClassElement klass = null;
        // Unknown tags are ignored and a repeated tag keeps its last value; reqKlass is passed on
        // so ApplicationData is parsed for the requested class.
        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            Element child = (Element) element.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals("ServerId")) {
                serverId = ServerIdElement.createInstance(child);
            } else if (child_tag.equals("ApplicationData")) {
                applicationData = ApplicationDataElement.createInstance(child, reqKlass);
            } else if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals(ClassElement.ELEMENT_TAG)) {
                klass = ClassElement.createInstance(child);
            }
        }
        return new ChangeElement(serverId, applicationData, status, klass);
    }

    public StatusElement getStatus() {
        return mStatus != null ? mStatus : StatusElement.SUCCESS;
    }

    public final ClassElement mClass;
    public final ServerIdElement mServerId;
    public final ApplicationDataElement mApplicationData;
    public final StatusElement mStatus;

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * Package-private; CommandsElement uses it to recognise Change children.
     */
    static final String ELEMENT_TAG = "Change";

}
