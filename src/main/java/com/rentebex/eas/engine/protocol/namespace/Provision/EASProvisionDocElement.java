/*
 * Turns a parsed policy-document element into an object with one typed field per known policy
 * setting. createInstance starts with an empty document and walks the children in input order. For
 * each element child whose tag names a known setting, it calls that setting's own factory, stores
 * the result in the matching field and adds the same object as a child of this container. The
 * children therefore follow the order the server sent them, not the order of the fields, and only
 * settings present in the input are added. The fields are public and non-final because they are
 * filled in one at a time after construction.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The policy document of a Provision response (MS-EAS-Provisioning-WBXML): one field per policy
 * setting the server sent; a setting it left out stays null.
 */
public final class EASProvisionDocElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "EASProvisionDoc";

    /**
     * Each field is assigned only inside createInstance, in the same expression that adds the
     * value as a child, so at that point the field and the child list hold the same object. The
     * fields are public and mutable, so assigning one later does not update the child list.
     */
    public AllowBluetoothElement mAllowBluetooth;
    public AllowBrowserElement mAllowBrowser;
    public AllowCameraElement mAllowCamera;
    public AllowConsumerEmailElement mAllowConsumerEmail;
    public AllowDesktopSyncElement mAllowDesktopSync;
    public AllowHTMLEmailElement mAllowHTMLEmail;
    public AllowInternetSharingElement mAllowInternetSharing;
    public AllowIrDAElement mAllowIrDA;
    public AllowPOPIMAPEmailElement mAllowPOPIMAPEmail;
    public AllowRemoteDesktopElement mAllowRemoteDesktop;
    public AllowSMIMEEncryptionAlgorithmNegotiationElement mAllowSMIMEEncryptionAlgorithmNegotiation;
    public AllowSMIMESoftCertsElement mAllowSMIMESoftCerts;
    public AllowSimpleDevicePasswordElement mAllowSimpleDevicePassword;
    public AllowStorageCardElement mAllowStorageCard;
    public AllowTextMessagingElement mAllowTextMessaging;
    public AllowUnsignedApplicationsElement mAllowUnsignedApplications;
    public AllowUnsignedInstallationPackagesElement mAllowUnsignedInstallationPackages;
    public AllowWiFiElement mAllowWiFi;
    public AlphanumericDevicePasswordRequiredElement mAlphanumericDevicePasswordRequired;
    /**
     * ApprovedApplicationList and UnapprovedInROMApplicationList are parsed by their own factories
     * like every other setting; this class does nothing further with their contents.
     */
    public ApprovedApplicationListElement mApprovedApplicationList;
    public AttachmentsEnabledElement mAttachmentsEnabled;
    public DeviceEncryptionEnabledElement mDeviceEncryptionEnabled;
    public DevicePasswordEnabledElement mDevicePasswordEnabled;
    public DevicePasswordExpirationElement mDevicePasswordExpiration;
    public DevicePasswordHistoryElement mDevicePasswordHistory;
    public MaxAttachmentSizeElement mMaxAttachmentSize;
    public MaxCalendarAgeFilterElement mMaxCalendarAgeFilter;
    public MaxDevicePasswordFailedAttemptsElement mMaxDevicePasswordFailedAttempts;
    public MaxEmailAgeFilterElement mMaxEmailAgeFilter;
    public MaxEmailBodyTruncationSizeElement mMaxEmailBodyTruncationSize;
    public MaxEmailHTMLBodyTruncationSizeElement mMaxEmailHTMLBodyTruncationSize;
    public MaxInactivityTimeDeviceLockElement mMaxInactivityTimeDeviceLock;
    public MinDevicePasswordComplexCharactersElement mMinDevicePasswordComplexCharacters;
    public MinDevicePasswordLengthElement mMinDevicePasswordLength;
    public PasswordRecoveryEnabledElement mPasswordRecoveryEnabled;
    public RequireDeviceEncryptionElement mRequireDeviceEncryption;
    public RequireEncryptedSMIMEMessagesElement mRequireEncryptedSMIMEMessages;
    public RequireEncryptionSMIMEAlgorithmElement mRequireEncryptionSMIMEAlgorithm;
    public RequireManualSyncWhenRoamingElement mRequireManualSyncWhenRoaming;
    public RequireSignedSMIMEAlgorithmElement mRequireSignedSMIMEAlgorithm;
    public RequireSignedSMIMEMessagesElement mRequireSignedSMIMEMessages;
    public RequireStorageCardEncryptionElement mRequireStorageCardEncryption;
    public UnapprovedInROMApplicationListElement mUnapprovedInROMApplicationList;

    /**
     * The constructor is private and leaves every field null, so createInstance is the only way to
     * get a document, and each setting stays null until its tag is seen.
     */
    private EASProvisionDocElement() {
    }

    /** Unknown settings are skipped. */
    public static EASProvisionDocElement createInstance(Element element) {
        // Starts empty; settings are attached as the branches below match them.
        EASProvisionDocElement d = new EASProvisionDocElement();
        // The index-based walk keeps document order, and that becomes the order of this
        // container's children.
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            // Text nodes, such as whitespace between tags, and any other non-element nodes are
            // skipped here, before the cast below, which would throw ClassCastException on them.
            if (element.getType(i) != Element.ELEMENT) continue;
            Element c = (Element) element.getChild(i);
            // Tags are compared case-sensitively with string literals rather than with each
            // setting's ELEMENT_TAG constant.
            String tag = c.getName();
            // Each branch assigns the field and passes the same object to addChild in one
            // expression. A tag that no branch lists is ignored, so a new setting needs both a
            // field and a branch. If a tag occurs twice, the field keeps the later object while
            // addChild is called for both, so the container ends up with two children for that
            // setting. Whatever the factory returns is stored and added unchanged. For example,
            // children AllowWiFi, Foo, AllowCamera set mAllowWiFi and mAllowCamera, skip Foo, and
            // add two children in that order.
            if (tag.equals("AllowBluetooth")) d.addChild(d.mAllowBluetooth = AllowBluetoothElement.createInstance(c));
            else if (tag.equals("AllowBrowser")) d.addChild(d.mAllowBrowser = AllowBrowserElement.createInstance(c));
            else if (tag.equals("AllowCamera")) d.addChild(d.mAllowCamera = AllowCameraElement.createInstance(c));
            else if (tag.equals("AllowConsumerEmail")) d.addChild(d.mAllowConsumerEmail = AllowConsumerEmailElement.createInstance(c));
            else if (tag.equals("AllowDesktopSync")) d.addChild(d.mAllowDesktopSync = AllowDesktopSyncElement.createInstance(c));
            else if (tag.equals("AllowHTMLEmail")) d.addChild(d.mAllowHTMLEmail = AllowHTMLEmailElement.createInstance(c));
            else if (tag.equals("AllowInternetSharing")) d.addChild(d.mAllowInternetSharing = AllowInternetSharingElement.createInstance(c));
            else if (tag.equals("AllowIrDA")) d.addChild(d.mAllowIrDA = AllowIrDAElement.createInstance(c));
            else if (tag.equals("AllowPOPIMAPEmail")) d.addChild(d.mAllowPOPIMAPEmail = AllowPOPIMAPEmailElement.createInstance(c));
            else if (tag.equals("AllowRemoteDesktop")) d.addChild(d.mAllowRemoteDesktop = AllowRemoteDesktopElement.createInstance(c));
            else if (tag.equals("AllowSMIMEEncryptionAlgorithmNegotiation")) d.addChild(d.mAllowSMIMEEncryptionAlgorithmNegotiation = AllowSMIMEEncryptionAlgorithmNegotiationElement.createInstance(c));
            else if (tag.equals("AllowSMIMESoftCerts")) d.addChild(d.mAllowSMIMESoftCerts = AllowSMIMESoftCertsElement.createInstance(c));
            else if (tag.equals("AllowSimpleDevicePassword")) d.addChild(d.mAllowSimpleDevicePassword = AllowSimpleDevicePasswordElement.createInstance(c));
            else if (tag.equals("AllowStorageCard")) d.addChild(d.mAllowStorageCard = AllowStorageCardElement.createInstance(c));
            else if (tag.equals("AllowTextMessaging")) d.addChild(d.mAllowTextMessaging = AllowTextMessagingElement.createInstance(c));
            else if (tag.equals("AllowUnsignedApplications")) d.addChild(d.mAllowUnsignedApplications = AllowUnsignedApplicationsElement.createInstance(c));
            else if (tag.equals("AllowUnsignedInstallationPackages")) d.addChild(d.mAllowUnsignedInstallationPackages = AllowUnsignedInstallationPackagesElement.createInstance(c));
            else if (tag.equals("AllowWiFi")) d.addChild(d.mAllowWiFi = AllowWiFiElement.createInstance(c));
            else if (tag.equals("AlphanumericDevicePasswordRequired")) d.addChild(d.mAlphanumericDevicePasswordRequired = AlphanumericDevicePasswordRequiredElement.createInstance(c));
            else if (tag.equals("ApprovedApplicationList")) d.addChild(d.mApprovedApplicationList = ApprovedApplicationListElement.createInstance(c));
            else if (tag.equals("AttachmentsEnabled")) d.addChild(d.mAttachmentsEnabled = AttachmentsEnabledElement.createInstance(c));
            else if (tag.equals("DeviceEncryptionEnabled")) d.addChild(d.mDeviceEncryptionEnabled = DeviceEncryptionEnabledElement.createInstance(c));
            else if (tag.equals("DevicePasswordEnabled")) d.addChild(d.mDevicePasswordEnabled = DevicePasswordEnabledElement.createInstance(c));
            else if (tag.equals("DevicePasswordExpiration")) d.addChild(d.mDevicePasswordExpiration = DevicePasswordExpirationElement.createInstance(c));
            else if (tag.equals("DevicePasswordHistory")) d.addChild(d.mDevicePasswordHistory = DevicePasswordHistoryElement.createInstance(c));
            else if (tag.equals("MaxAttachmentSize")) d.addChild(d.mMaxAttachmentSize = MaxAttachmentSizeElement.createInstance(c));
            else if (tag.equals("MaxCalendarAgeFilter")) d.addChild(d.mMaxCalendarAgeFilter = MaxCalendarAgeFilterElement.createInstance(c));
            else if (tag.equals("MaxDevicePasswordFailedAttempts")) d.addChild(d.mMaxDevicePasswordFailedAttempts = MaxDevicePasswordFailedAttemptsElement.createInstance(c));
            else if (tag.equals("MaxEmailAgeFilter")) d.addChild(d.mMaxEmailAgeFilter = MaxEmailAgeFilterElement.createInstance(c));
            else if (tag.equals("MaxEmailBodyTruncationSize")) d.addChild(d.mMaxEmailBodyTruncationSize = MaxEmailBodyTruncationSizeElement.createInstance(c));
            else if (tag.equals("MaxEmailHTMLBodyTruncationSize")) d.addChild(d.mMaxEmailHTMLBodyTruncationSize = MaxEmailHTMLBodyTruncationSizeElement.createInstance(c));
            else if (tag.equals("MaxInactivityTimeDeviceLock")) d.addChild(d.mMaxInactivityTimeDeviceLock = MaxInactivityTimeDeviceLockElement.createInstance(c));
            else if (tag.equals("MinDevicePasswordComplexCharacters")) d.addChild(d.mMinDevicePasswordComplexCharacters = MinDevicePasswordComplexCharactersElement.createInstance(c));
            else if (tag.equals("MinDevicePasswordLength")) d.addChild(d.mMinDevicePasswordLength = MinDevicePasswordLengthElement.createInstance(c));
            else if (tag.equals("PasswordRecoveryEnabled")) d.addChild(d.mPasswordRecoveryEnabled = PasswordRecoveryEnabledElement.createInstance(c));
            else if (tag.equals("RequireDeviceEncryption")) d.addChild(d.mRequireDeviceEncryption = RequireDeviceEncryptionElement.createInstance(c));
            else if (tag.equals("RequireEncryptedSMIMEMessages")) d.addChild(d.mRequireEncryptedSMIMEMessages = RequireEncryptedSMIMEMessagesElement.createInstance(c));
            else if (tag.equals("RequireEncryptionSMIMEAlgorithm")) d.addChild(d.mRequireEncryptionSMIMEAlgorithm = RequireEncryptionSMIMEAlgorithmElement.createInstance(c));
            else if (tag.equals("RequireManualSyncWhenRoaming")) d.addChild(d.mRequireManualSyncWhenRoaming = RequireManualSyncWhenRoamingElement.createInstance(c));
            else if (tag.equals("RequireSignedSMIMEAlgorithm")) d.addChild(d.mRequireSignedSMIMEAlgorithm = RequireSignedSMIMEAlgorithmElement.createInstance(c));
            else if (tag.equals("RequireSignedSMIMEMessages")) d.addChild(d.mRequireSignedSMIMEMessages = RequireSignedSMIMEMessagesElement.createInstance(c));
            else if (tag.equals("RequireStorageCardEncryption")) d.addChild(d.mRequireStorageCardEncryption = RequireStorageCardEncryptionElement.createInstance(c));
            else if (tag.equals("UnapprovedInROMApplicationList")) d.addChild(d.mUnapprovedInROMApplicationList = UnapprovedInROMApplicationListElement.createInstance(c));
        }
        // The result is never null; an input with no recognised settings gives a document with
        // every field null and no children added here.
        return d;
    }

    /**
     * Returns the TARGET_NAMESPACE constant from the package-level TargetNamespace interface that
     * this class implements.
     */
    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        // Returns ELEMENT_TAG, the same literal a parent parser would compare against to find this
        // element.
        return ELEMENT_TAG;
    }
}
