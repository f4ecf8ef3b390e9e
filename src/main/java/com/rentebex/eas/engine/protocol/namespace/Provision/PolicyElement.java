/*
 * Parses and builds a Policy container holding up to four parts: policy type, policy key, status
 * and policy data. Parsing walks the children once, picks each known tag by name and hands it to
 * that type's factory; the nested StatusElement turns the status code into one of its shared
 * constants. The two constructors differ only in whether a Data part is set, and the public one
 * leaves it null.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PolicyElement extends ContainerElement implements TargetNamespace {

    /**
     * Each part field may be null when its tag was absent from the parsed element or, for mData,
     * when the public constructor is used.
     */
    public final PolicyTypeElement mPolicyType;

    public final PolicyKeyElement mPolicyKey;

    public final StatusElement mStatus;

    public final DataElement mData;

    private PolicyElement(StatusElement pStatus, PolicyTypeElement pPolicyType,
            PolicyKeyElement pPolicyKey, DataElement pData) {
        // Parts are passed to addChild in type, key, status, data order, which differs from the
        // parameter order.
        super();
        mPolicyType = pPolicyType;
        addChild(pPolicyType);
        mPolicyKey = pPolicyKey;
        addChild(pPolicyKey);
        mStatus = pStatus;
        addChild(pStatus);
        mData = pData;
        addChild(pData);
    }

    public PolicyElement(StatusElement pStatus, PolicyTypeElement pPolicyType,
            PolicyKeyElement pPolicyKey) {
        this(pStatus, pPolicyType, pPolicyKey, null);
    }

    public static PolicyElement createInstance(Element pElement) {
        StatusElement status = null;
        PolicyTypeElement policyType = null;
        PolicyKeyElement policyKey = null;
        DataElement data = null;
        // If a tag repeats, the last occurrence wins because each match overwrites the local
        // variable; unknown tags are ignored.
        for (int i = 0, j = pElement.getChildCount(); i < j; i++) {
            Element child = (Element)(pElement.getChild(i));
            String child_tag = child.getName();
            if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else
            if (child_tag.equals("PolicyType")) {
                policyType = PolicyTypeElement.createInstance(child);
            } else
            if (child_tag.equals("PolicyKey")) {
                policyKey = PolicyKeyElement.createInstance(child);
            } else
            if (child_tag.equals("Data")) {
                data = DataElement.createInstance(child);
            }
        }
        return new PolicyElement(status, policyType, policyKey, data);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Policy";
    }

    public static final class StatusElement extends EnumerationElement
            implements TargetNamespace {

        /**
         * Values 1 to 5 form the group that parsing returns; the three constants below reuse
         * values 2 to 4 with other descriptions.
         */
        public static final StatusElement SUCCESS =
                new StatusElement(1, "Success");
        public static final StatusElement NO_POLICY =
                new StatusElement(2, "There is no policy for this client.");
        public static final StatusElement UNKNOWN_POLICY_TYPE =
                new StatusElement(3, "Unknown <PolicyType> value.");
        public static final StatusElement POLICY_DATA_CORRUPTED =
                new StatusElement(4, "The policy data on the server is " +
                        "corrupted (possibly tampered with).");
        public static final StatusElement WRONG_POLICY_KEY =
                new StatusElement(5, "The client is acknowledging the wrong policy key.");

        /**
         * getInstance never returns these three, so a parsed 2 maps to NO_POLICY, not
         * PARTIAL_SUCCESS; they are reached only by referencing them directly.
         */
        public static final StatusElement PARTIAL_SUCCESS =
                new StatusElement(2, "Partial success (at least the PIN was enabled).");
        public static final StatusElement NOT_APPLIED =
                new StatusElement(3, "The client did not apply the policy at all.");
        public static final StatusElement PROVISION_CLAIMED =
                new StatusElement(4, "The client claims to have been provisioned by a third party.");

        private StatusElement(int pValue, String pDescription) {
            super(pValue, pDescription);
        }

        /**
         * Codes outside 1 to 5, such as 0 or 6, are logged to standard error and give null.
         */
        private static StatusElement getInstance(int pValue) {
            StatusElement e;
            switch (pValue) {
            case 1:
                e = SUCCESS;
                break;
            case 2:
                e = NO_POLICY;
                break;
            case 3:
                e = UNKNOWN_POLICY_TYPE;
                break;
            case 4:
                e = POLICY_DATA_CORRUPTED;
                break;
            case 5:
                e = WRONG_POLICY_KEY;
                break;
            default:
                System.err.println("Unknown Status: " + pValue);
                e = null;
                break;
            }
            return e;
        }

        private static StatusElement getInstance(String pValue) {
            // Unlike the other parsers here, a NumberFormatException is not caught, so non-numeric
            // text or an empty element's "" propagates to the caller of createInstance.
            return getInstance(Integer.parseInt(pValue));
        }

        public static StatusElement createInstance(Element pElement) {
            return getInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
        }

        public Namespace targetNamespace() {
            return TARGET_NAMESPACE;
        }

        public String tagName() {
            return "Status";
        }

    }

}
