/*
 * Gathers every Policy child of a Policies element into an array, building each through
 * PolicyElement.createInstance, and registers that array as the container's children.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class PoliciesElement extends ContainerElement implements TargetNamespace {

    /**
     * The same array that was passed to addChild, in the order the Policy children appeared.
     */
    public final PolicyElement[] mPolicy;

    public PoliciesElement(PolicyElement[] pPolicy) {
        super();
        mPolicy = pPolicy;
        addChild(pPolicy);
    }

    static PoliciesElement createInstance(Element pElement) {
        Vector<PolicyElement> policyVector = new Vector<PolicyElement>();
        for (int i = 0, j = pElement.getChildCount(); i < j; i++) {
            Element child = (Element)(pElement.getChild(i));
            String child_tag = child.getName();
            // Children with any other tag are skipped; for children Policy, Other, Policy the
            // result holds two policies, and an element with none gives a zero-length array.
            if (child_tag.equals("Policy")) {
                policyVector.add(PolicyElement.createInstance(child));
            }
        }
        return new PoliciesElement(policyVector.toArray(new PolicyElement[0]));
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Policies";
    }

}
