/*
 * Models the top-level Provision element with optional status, policies and remote-wipe parts.
 * createInstance scans the children by tag name, delegating each to its type's factory, and passes
 * the results to the private constructor, which records each part and registers it as a child. The
 * public constructors always set status to null and take policies with or without a remote-wipe
 * part.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/*
 * Provision XML layout.
 */
public final class ProvisionElement extends TopLevelElement implements TargetNamespace {

    public final StatusElement mStatus;

    public final PoliciesElement mPolicies;

    public final RemoteWipeElement mRemoteWipe;

    private ProvisionElement(StatusElement pStatus, PoliciesElement pPolicies,
            RemoteWipeElement pRemoteWipe) {
        super();
        // Children are registered in status, policies, remote-wipe order, matching the field
        // order.
        mStatus = pStatus;
        addChild(pStatus);
        mPolicies = pPolicies;
        addChild(pPolicies);
        mRemoteWipe = pRemoteWipe;
        addChild(pRemoteWipe);
    }

    public ProvisionElement(PoliciesElement pPolicies, RemoteWipeElement pRemoteWipe) {
        this(null, pPolicies, pRemoteWipe);
    }

    public ProvisionElement(PoliciesElement pPolicies) {
        this(null, pPolicies, null);
    }

    public static ProvisionElement createInstance(Element pElement) {
        StatusElement status = null;
        PoliciesElement policies = null;
        RemoteWipeElement remoteWipe = null;
        // Unknown tags are skipped and a repeated tag replaces the earlier one, so any part
        // missing from the input stays null.
        for (int i = 0, j = pElement.getChildCount(); i < j; i++) {
            Element child = (Element)(pElement.getChild(i));
            String child_tag = child.getName();
            if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else
            if (child_tag.equals("Policies")) {
                policies = PoliciesElement.createInstance(child);
            } else
            if (child_tag.equals("RemoteWipe")) {
                remoteWipe = RemoteWipeElement.createInstance(child);
            }
        }
        return new ProvisionElement(status, policies, remoteWipe);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public Namespace[] declaredNamespaces() {
        return null;
    }

    public String tagName() {
        return "Provision";
    }

}
