/*
 * Parses the Properties element of one search result into typed children. The store name picks the
 * parser: GAL, Mailbox or DocumentLibrary. createInstance delegates to GALProperties,
 * EmailProperties or DocLibProperties. The private constructor then registers each field of the
 * chosen holder as a direct child of this container. Through createInstance only one holder is
 * non-null; for Mailbox results, attachments, body and native body type are also kept as separate
 * fields.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.DocumentLibrary.DocLibProperties;
import com.rentebex.eas.engine.protocol.namespace.GAL.AliasElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.CompanyElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.DisplayNameElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.EmailAddressElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.FirstNameElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.HomePhoneElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.LastNameElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.MobilePhoneElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.OfficeElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.PhoneElement;
import com.rentebex.eas.engine.protocol.namespace.GAL.TitleElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The Properties element contains a set of properties to be returned for the store.
 * <p>
 * Depending on the searched store it holds GAL, mailbox or document library properties.
 */
public final class PropertiesElement extends ContainerElement implements TargetNamespace {
    // Children element
    public final GALProperties mGALProperties;
    public final ApplicationDataElement.EmailProperties mEmailProperties;
    public final DocLibProperties mDocLibProperties;
    /**
     * Set only on the Mailbox path, from the parsed email properties' new attachments; null for
     * GAL and document library results.
     */
    public final AttachmentsElement mAttachments;
    public final BodyElement  mBody;
    public final NativeBodyTypeElement mNativeBodyType;

    /**
     * Every holder is checked for null before its fields are read, because createInstance passes
     * null for two of the three holders.
     */
    private PropertiesElement(GALProperties gp, ApplicationDataElement.EmailProperties ep, AttachmentsElement attachments, BodyElement body, NativeBodyTypeElement nativeBodyType, DocLibProperties dp) {
        super();
        mGALProperties = gp;
        // GAL fields are registered one by one in this fixed order, whatever order they had in the
        // response. For example, Title arriving before Alias still ends up with Alias registered
        // first. Fields absent from the response remain null and are still handed to addChild.
        if (mGALProperties != null) {
            addChild(gp.mAlias);
            addChild(gp.mCompany);
            addChild(gp.mDisplayName);
            addChild(gp.mEmailAddress);
            addChild(gp.mFirstName);
            addChild(gp.mHomePhone);
            addChild(gp.mLastName);
            addChild(gp.mMobilePhone);
            addChild(gp.mOffice);
            addChild(gp.mPhone);
            addChild(gp.mTitle);
            addChild(gp.mPicture);
        }

        mEmailProperties = ep;
        // The email holder's own attachments and body fields are registered here. The separately
        // passed attachments and body come from its new-attachments and new-body fields instead.
        if (mEmailProperties != null) {
            addChild(ep.mTo);
            addChild(ep.mFrom);
            addChild(ep.mCc);
            addChild(ep.mReplyTo);
            addChild(ep.mSubject);
            addChild(ep.mDateReceived);
            addChild(ep.mDisplayTo);
            addChild(ep.mThreadTopic);
            addChild(ep.mImportance);
            addChild(ep.mRead);
            addChild(ep.mAttachments);
            addChild(ep.mBodyTruncated);
            addChild(ep.mBody);
            addChild(ep.mMessageClass);
            addChild(ep.mInternetCPID);      
            addChild(ep.mFlag); 
        }

        mDocLibProperties = dp;
        // Document library fields are registered in the same fixed-order way as the GAL fields.
        if (mDocLibProperties != null) {
            addChild(mDocLibProperties.mLinkId);
            addChild(mDocLibProperties.mDisplayName);
            addChild(mDocLibProperties.mIsFolder);
            addChild(mDocLibProperties.mCreationDate);
            addChild(mDocLibProperties.mLastModifiedDate);
            addChild(mDocLibProperties.mIsHidden);
            addChild(mDocLibProperties.mContentLength);
            addChild(mDocLibProperties.mContentType);
        }
        
        // These three are registered after the holder fields for every store type; on the GAL and
        // DocumentLibrary paths they are null.
        mAttachments = attachments;
        addChild(mAttachments);
        mBody = body;
        addChild(mBody);
        mNativeBodyType = nativeBodyType;
        addChild(mNativeBodyType);
    }

    /**
     * NameElement's constructor is private, so its three constants are its only instances and
     * reference comparison is enough. A null searchName matches none of the branches and yields
     * null.
     */
    public static PropertiesElement createInstance(NameElement searchName, Element element) {
        PropertiesElement instance = null;

        if (searchName == NameElement.GAL) {
            GALProperties gp = GALProperties.createInstance(element);
            instance = new PropertiesElement(gp, null, null, null, null, null);
        } else if (searchName == NameElement.MAILBOX) {
            ApplicationDataElement.EmailProperties ep = ApplicationDataElement.EmailProperties.createInstance(element);
            // The new attachments, new body and native body type of the parsed email properties
            // become the trailing arguments, so they are registered after all the email fields.
            instance = new PropertiesElement(null, ep, ep.mNewAttachments, ep.mNewBody, ep.mNativeBodyType, null);
        } else if (searchName == NameElement.DOCUMENT_LIBRARY) {
            DocLibProperties dp = DocLibProperties.createInstance(element);
            instance = new PropertiesElement(null, null, null, null, null, dp);
        }
        
        return instance;
    }
    
    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "Properties";
    }

    /**
     * A mutable holder for the GAL fields of one result. Its private constructor means instances
     * come only from createInstance.
     */
    public static class GALProperties {
        public AliasElement mAlias;
        public CompanyElement mCompany;
        public DisplayNameElement mDisplayName;
        public EmailAddressElement mEmailAddress;
        public FirstNameElement mFirstName;
        public HomePhoneElement mHomePhone;
        public LastNameElement mLastName;
        public MobilePhoneElement mMobilePhone;
        public OfficeElement mOffice;
        public PhoneElement mPhone;
        public TitleElement mTitle;
        public com.rentebex.eas.engine.protocol.namespace.GAL.PictureElement mPicture;
        
        private GALProperties() {
            super();
        }

        /**
         * Every child must be an Element, because each one is cast without a check. Children are
         * matched by exact name; unknown names are ignored. A repeated name overwrites the earlier
         * value, so two Phone children leave mPhone holding the second.
         */
        static GALProperties createInstance(Element element) {
            GALProperties instance = new GALProperties();

            int cc = element.getChildCount();
            for (int ci = 0; ci < cc; ci++) {
                Element subElement = (Element)element.getChild(ci);
                String subElementName = subElement.getName();
                if (subElementName.equals("Alias")) {
                    instance.mAlias = AliasElement.createInstance(subElement);
                } else if (subElementName.equals("Company")) {
                    instance.mCompany = CompanyElement.createInstance(subElement);
                } else if (subElementName.equals("DisplayName")) {
                    instance.mDisplayName = DisplayNameElement.createInstance(subElement);
                } else if (subElementName.equals("EmailAddress")) {
                    instance.mEmailAddress = EmailAddressElement.createInstance(subElement);
                } else if (subElementName.equals("FirstName")) {
                    instance.mFirstName = FirstNameElement.createInstance(subElement);
                } else if (subElementName.equals("HomePhone")) {
                    instance.mHomePhone = HomePhoneElement.createInstance(subElement);
                } else if (subElementName.equals("LastName")) {
                    instance.mLastName = LastNameElement.createInstance(subElement);
                } else if (subElementName.equals("MobilePhone")) {
                    instance.mMobilePhone = MobilePhoneElement.createInstance(subElement);
                } else if (subElementName.equals("Office")) {
                    instance.mOffice = OfficeElement.createInstance(subElement);
                } else if (subElementName.equals("Phone")) {
                    instance.mPhone = PhoneElement.createInstance(subElement);
                } else if (subElementName.equals("Title")) {
                    instance.mTitle = TitleElement.createInstance(subElement);
                } else if (subElementName.equals("Picture")) {
                    // The fully qualified name is needed because the Search package has its own
                    // PictureElement, which OptionsElement uses.
                    instance.mPicture = com.rentebex.eas.engine.protocol.namespace.GAL.PictureElement
                            .createInstance(subElement);
                }
            }

            // The holder is returned even when no child name matched, in which case all its fields
            // are null.
            return instance;
        }
    }
}
