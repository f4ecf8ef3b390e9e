package com.rentebex.eas.engine.protocol.namespace.ValidateCert;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 *  Status code of a ValidateCert response; codes without a known meaning map to "Unknown status". */
public final class StatusElement extends EnumerationElement implements TargetNamespace {

    /**
     * Invalid entry. */
    public static final StatusElement INVALID_ENTRY = new StatusElement(0, "Invalid entry.");

    /**
     *  Successful validation. */
    public static final StatusElement SUCCESS = new StatusElement(1, "Successful validation.");

    /**
     *  Protocol error. */
    public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol error.");

    /**
     *  The signature in the digital ID can't be validated. */
    public static final StatusElement INVALID_SIGNATURE = new StatusElement(3, "The signature in the digital ID can't be validated.");

    /**
     *  The digital ID was issued by an untrusted source. */
    public static final StatusElement UNTRUSTED_SOURCE = new StatusElement(4, "The digital ID was issued by an untrusted source.");

    /**
     *  The certificate chain that contains the digital ID was not created properly. */
    public static final StatusElement IMPROPER_CERTIFICATE_CHAIN = new StatusElement(5, "The certificate chain that contains the digital ID was not created properly.");

    /**
     *  The digital ID is not valid for signing e-mail messages. */
    public static final StatusElement INVALID_ID = new StatusElement(6, "The digital ID is not valid for signing e-mail messages.");

    /**
     *  The digital ID used to sign the message has expired or is not yet valid. */
    public static final StatusElement EXPIRED_ID = new StatusElement(7, "The digital ID used to sign the message has expired or is not yet valid.");

    /**
     *  The time periods during which the digital IDs in the certificate chain are not consistent. */
    public static final StatusElement INCONSISTENT_PERIOD = new StatusElement(8, "The time periods during which the digital IDs in the certificate chain are not consistent.");

    /**
     *  A certificate is being used for a purpose other than what it was specified for. */
    public static final StatusElement IMPROPER_USAGE = new StatusElement(9, "A certificate is being used for a purpose other than what it was specified for.");

    /**
     *  Information associated with the digital ID is missing or incorrect. */
    public static final StatusElement INCORRECT_INFO = new StatusElement(10, "Information associated with the digital ID is missing or incorrect.");

    /**
     *  A certificate that can only be used as an end-entity is being used as a certification authority (CA), or a CA that can only be used as an end-entity is being used as a certificate. */
    public static final StatusElement NOT_ENOUGH_AUTHORITY = new StatusElement(11, "A certificate that can only be used as an end-entity is being used as a certification authority (CA), or a CA that can only be used as an end-entity is being used as a certificate.");

    /**
     *  The digital ID doesn't match the recipient's e-mail address.*/
    public static final StatusElement UNMATCHED_ID = new StatusElement(12, "The digital ID doesn't match the recipient's e-mail address.");

    /**
     *  The digital ID used to sign this message has been revoked. This can indicate that the issuer of the digital ID no longer trusts the sender, the digital ID was reported stolen, or the digital ID was compromised. */
    public static final StatusElement UNTRUSTED_ID = new StatusElement(13, "The digital ID used to sign this message has been revoked. This can indicate that the issuer of the digital ID no longer trusts the sender, the digital ID was reported stolen, or the digital ID was compromised.");

    /**
     *  The validity of the digital ID can't be determined because the server that provides this information can't be contacted. */
    public static final StatusElement NOT_CONTACTED = new StatusElement(14, "The validity of the digital ID can't be determined because the server that provides this information can't be contacted.");

    /**
     *  A digital ID in the chain has been revoked by the authority that issued it. */
    public static final StatusElement REVOKED_ID = new StatusElement(15, "A digital ID in the chain has been revoked by the authority that issued it.");

    /**
     *  The digital ID can't be validated because its revocation status can't be determined. */
    public static final StatusElement NOT_DETERMINED = new StatusElement(16, "The digital ID can't be validated because its revocation status can't be determined.");

    /**
     *  An unknown server error has occurred. */
    public static final StatusElement SERVER_ERROR = new StatusElement(17, "An unknown server error has occurred.");

    private StatusElement(int value, String description) {
        super(value, description);
    }

    /**
     * Codes 0..17 return the shared constants, so identity comparison works for them. Any other
     * code, for example 18, builds a new "Unknown status" instance on each call. Such an instance
     * never equals a constant by identity, so compare by value when codes outside this range can
     * arrive.
     */
    static private StatusElement getInstance(int status){

        StatusElement status_element;
        switch (status) {
            case 0: status_element = INVALID_ENTRY; break;
            case 1: status_element = SUCCESS; break;
            case 2: status_element = PROTOCOL_ERROR; break;
            case 3: status_element = INVALID_SIGNATURE; break;
            case 4: status_element = UNTRUSTED_SOURCE; break;
            case 5: status_element = IMPROPER_CERTIFICATE_CHAIN; break;
            case 6: status_element = INVALID_ID; break;
            case 7: status_element = EXPIRED_ID; break;
            case 8: status_element = INCONSISTENT_PERIOD; break;
            case 9: status_element = IMPROPER_USAGE; break;
            case 10: status_element = INCORRECT_INFO; break;
            case 11: status_element = NOT_ENOUGH_AUTHORITY; break;
            case 12: status_element = UNMATCHED_ID; break;
            case 13: status_element = UNTRUSTED_ID; break;
            case 14: status_element = NOT_CONTACTED; break;
            case 15: status_element = REVOKED_ID; break;
            case 16: status_element = NOT_DETERMINED; break;
            case 17: status_element = SERVER_ERROR; break;
            default: status_element = new StatusElement(status, "Unknown status"); break;
        }

        return status_element;
    }

    /**
     * Non-numeric text is not caught here. The NumberFormatException from Integer.parseInt reaches
     * the caller, unlike the Tasks parsers, which return null.
     */
    static StatusElement getInstance(String value){
        int status = Integer.parseInt(value);

        return getInstance(status);
    }

    public static StatusElement createInstance(Element element) {
        // Only the first child is read, and it must be text or the cast fails.
        return getInstance(element.getChildCount() > 0? (String) element.getChild(0) : "");
    }

    public String tagName() {
        return "Status";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
