/*
 * Turns a parsed license element from a kXML DOM tree into fifteen typed child elements and writes
 * it back out as request XML, but only for protocol version 14.1 and later. createInstance walks
 * the DOM children once and matches each tag name to a child type. That child type's own
 * createInstance parses the value. All fifteen results, null wherever a tag was absent, then go to
 * the private constructor. The constructor stores each one in a public final field and hands it to
 * addChild on the ContainerElement base. Serialisation is delegated to the base class after a
 * version check.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RightsManagementLicenseElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RightsManagementLicense";

    /**
     * Each of these fields is null when its tag did not appear in the parsed element, so read them
     * only after a null check.
     */
    public final TemplateIDElement mTemplateID;
    public final TemplateNameElement mTemplateName;
    public final TemplateDescriptionElement mTemplateDescription;
    public final EditAllowedElement mEditAllowed;
    public final ReplyAllowedElement mReplyAllowed;
    public final ReplyAllAllowedElement mReplyAllAllowed;
    public final ForwardAllowedElement mForwardAllowed;
    public final ModifyRecipientsAllowedElement mModifyRecipientsAllowed;
    public final ExtractAllowedElement mExtractAllowed;
    public final PrintAllowedElement mPrintAllowed;
    public final ExportAllowedElement mExportAllowed;
    public final ProgrammaticAccessAllowedElement mProgrammaticAccessAllowed;
    public final OwnerElement mOwner;
    public final ContentExpiryDateElement mContentExpiryDate;
    public final ContentOwnerElement mContentOwner;

    /**
     * Each argument is stored and then passed to addChild in parameter order, so the base class
     * receives the children in the same sequence in which the fields are declared.
     */
    private RightsManagementLicenseElement(
            TemplateIDElement templateID,
            TemplateNameElement templateName,
            TemplateDescriptionElement templateDescription,
            EditAllowedElement editAllowed,
            ReplyAllowedElement replyAllowed,
            ReplyAllAllowedElement replyAllAllowed,
            ForwardAllowedElement forwardAllowed,
            ModifyRecipientsAllowedElement modifyRecipientsAllowed,
            ExtractAllowedElement extractAllowed,
            PrintAllowedElement printAllowed,
            ExportAllowedElement exportAllowed,
            ProgrammaticAccessAllowedElement programmaticAccessAllowed,
            OwnerElement owner,
            ContentExpiryDateElement contentExpiryDate,
            ContentOwnerElement contentOwner) {
        mTemplateID = templateID;
        addChild(templateID);
        mTemplateName = templateName;
        addChild(templateName);
        mTemplateDescription = templateDescription;
        addChild(templateDescription);
        mEditAllowed = editAllowed;
        addChild(editAllowed);
        mReplyAllowed = replyAllowed;
        addChild(replyAllowed);
        mReplyAllAllowed = replyAllAllowed;
        addChild(replyAllAllowed);
        mForwardAllowed = forwardAllowed;
        addChild(forwardAllowed);
        mModifyRecipientsAllowed = modifyRecipientsAllowed;
        addChild(modifyRecipientsAllowed);
        mExtractAllowed = extractAllowed;
        addChild(extractAllowed);
        mPrintAllowed = printAllowed;
        addChild(printAllowed);
        mExportAllowed = exportAllowed;
        addChild(exportAllowed);
        mProgrammaticAccessAllowed = programmaticAccessAllowed;
        addChild(programmaticAccessAllowed);
        mOwner = owner;
        addChild(owner);
        mContentExpiryDate = contentExpiryDate;
        addChild(contentExpiryDate);
        mContentOwner = contentOwner;
        addChild(contentOwner);
    }

    /**
     * The element must not be null, because its child count is read at once. Each match overwrites
     * its local variable, so a tag that appears twice keeps the value parsed last, and unknown
     * tags fall through every branch and are ignored.
     */
    public static RightsManagementLicenseElement createInstance(
            Element element
    ) {
        // Every local starts as null so that any tag missing from the input reaches the
        // constructor as null.
        TemplateIDElement templateID = null;
        TemplateNameElement templateName = null;
        TemplateDescriptionElement templateDescription = null;
        EditAllowedElement editAllowed = null;
        ReplyAllowedElement replyAllowed = null;
        ReplyAllAllowedElement replyAllAllowed = null;
        ForwardAllowedElement forwardAllowed = null;
        ModifyRecipientsAllowedElement
                modifyRecipientsAllowed = null;
        ExtractAllowedElement extractAllowed = null;
        PrintAllowedElement printAllowed = null;
        ExportAllowedElement exportAllowed = null;
        ProgrammaticAccessAllowedElement programmaticAccessAllowed = null;
        OwnerElement owner = null;
        ContentExpiryDateElement contentExpiryDate = null;
        ContentOwnerElement contentOwner = null;

        int size = element.getChildCount();

        for (int i = 0; i < size; i++) {
            // Every child node is cast straight to Element, so this loop expects the license
            // element to hold element children only.
            Element child = (Element) element.getChild(i);

            String child_tag = child.getName();

            // Matching is exact and case-sensitive. Example: children TemplateName, Owner,
            // TemplateName leave templateName holding the second value and owner set, while the
            // other thirteen stay null.
            if (child_tag.equals(TemplateIDElement.ELEMENT_TAG)) {
                templateID = TemplateIDElement.createInstance(child);
            } else if (child_tag.equals(TemplateNameElement.ELEMENT_TAG)) {
                templateName = TemplateNameElement.createInstance(child);
            } else if (child_tag.equals(TemplateDescriptionElement.ELEMENT_TAG)) {
                templateDescription = TemplateDescriptionElement.createInstance(child);
            } else if (child_tag.equals("EditAllowed")) {
                editAllowed = EditAllowedElement.createInstance(child);
            } else if (child_tag.equals("ReplyAllowed")) {
                replyAllowed = ReplyAllowedElement.createInstance(child);
            } else if (child_tag.equals("ReplyAllAllowed")) {
                replyAllAllowed = ReplyAllAllowedElement.createInstance(child);
            } else if (child_tag.equals("ForwardAllowed")) {
                forwardAllowed = ForwardAllowedElement.createInstance(child);
            } else if (child_tag.equals("ModifyRecipientsAllowed")) {
                modifyRecipientsAllowed = ModifyRecipientsAllowedElement.createInstance(child);
            } else if (child_tag.equals("ExtractAllowed")) {
                extractAllowed = ExtractAllowedElement.createInstance(child);
            } else if (child_tag.equals("PrintAllowed")) {
                printAllowed = PrintAllowedElement.createInstance(child);
            } else if (child_tag.equals("ExportAllowed")) {
                exportAllowed = ExportAllowedElement.createInstance(child);
            } else if (child_tag.equals("ProgrammaticAccessAllowed")) {
                programmaticAccessAllowed = ProgrammaticAccessAllowedElement.createInstance(child);
            } else if (child_tag.equals("Owner")) {
                owner = OwnerElement.createInstance(child);
            } else if (child_tag.equals("ContentExpiryDate")) {
                contentExpiryDate = ContentExpiryDateElement.createInstance(child);
            } else if (child_tag.equals("ContentOwner")) {
                contentOwner = ContentOwnerElement.createInstance(child);
            }
        }

        // The constructor is always reached, so an empty license element still yields an instance
        // with all fields null.
        return new RightsManagementLicenseElement(
                templateID,
                templateName,
                templateDescription,
                editAllowed,
                replyAllowed,
                replyAllAllowed,
                forwardAllowed,
                modifyRecipientsAllowed,
                extractAllowed,
                printAllowed,
                exportAllowed,
                programmaticAccessAllowed,
                owner,
                contentExpiryDate,
                contentOwner
        );
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer sb,
            Namespace global,
            Namespace[] local_namespaces,
            EASVersion version,
            BaseElement prev_element
    ) {
        // For any version that compares below EAS_14_1 the buffer comes back untouched, so the
        // license and all its children are left out of the request. Example: with a version below
        // 14.1, sb gains no characters.
        if (version.compareTo(EASVersion.EAS_14_1) < 0) {
            return sb;
        }
        return super.makeupRequestXML(sb,
                global,
                local_namespaces,
                version,
                prev_element
        );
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
