/*
 * Turns a parsed ItemOperations Properties node into typed values and a container that carries
 * them as children. createInstance walks the direct children once, picks a factory by tag name,
 * and stores each result either in a local variable or in a fresh EmailProperties holder. It then
 * hands everything to the private constructor. The constructor keeps each value in a public final
 * field and adds it as a child in a fixed order: ContentType, Total, Data, Part, Version, the
 * Email values, then Attachments, Body and NativeBodyType, whatever order the input had. Tags that
 * match no branch are dropped, and a repeated tag keeps only its last occurrence.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.ContentTypeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Email.CcElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ContentClassElement;
import com.rentebex.eas.engine.protocol.namespace.Email.DateReceivedElement;
import com.rentebex.eas.engine.protocol.namespace.Email.DisplayToElement;
import com.rentebex.eas.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.eas.engine.protocol.namespace.Email.FromElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement;
import com.rentebex.eas.engine.protocol.namespace.Email.InternetCPIDElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MIMEDataElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MIMESizeElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MIMETruncatedElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MessageClassElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ReadElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ReplyToElement;
import com.rentebex.eas.engine.protocol.namespace.Email.SubjectElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ThreadTopicElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ToElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * This element specifies the properties of a given document.
 * Following attributes specifies different properties or metadata of a document.
 *
 * <p> PropertiesElement:</p>
 *      <ol>
 *          <li>DTD definition:
 *              {@code ItemOperations:Properties =
 *                  element Properties {
 *                      ItemOperations_Properties.ContentType, ItemOperations_Properties.Total?,
 *                      ItemOperations_Properties.Data, ItemOperations_Properties.Part?,
 *                      ItemOperations_Properties.Version?, Email:To?,
 *                      Email:From?, Email:Cc?, Email:ReplyTo?, Email:Subject?,
 *                      Email:DateReceived?, Email:DisplayTo?, Email:ThreadTopic?,
 *                      Email:Importance?, Email:Read?, AirSync:Attachments?,
 *                      Email:BodyTruncated?, Email:Body?, Email:MessageClass?,
 *                      Email:InternetCPID?, Email:Flag?, AirSyncBase:Attachments?,
 *                      AirSyncBase:Body?, AirSyncBase:NativeBodyType?
 *                  }
 *              }
 *          <li/>This element does not have attributes.
 *          <li/>There are several element that can have this element as parent:
 *          <ol>
 *              <li>{@link FetchElement}
 *          </ol>
 *      </ol>
 */
public final class PropertiesElement extends ContainerElement implements TargetNamespace {

    // The content type of the file data.
    public final ContentTypeElement mContentType;

    // The total number of parts in the response
    public final TotalElement mTotal;

    // The actual message data from the store
    public final DataElement mData;

    // The number of the part being returned.
    public final PartElement mPart;

    // The version of the item that is returned.
    public final VersionElement mVersion;

    /**
     * Email namespace values read from the same Properties node. When built through createInstance
     * this is never null, even if the node had no Email children, because the holder is created
     * before the loop.
     */
    public final ApplicationDataElement.EmailProperties mEmailProperties;

    // The AirSyncBase namespace's Attachments element
    public final AttachmentsElement mAttachments;

    // The AirSyncBase namespace's Body element
    public final BodyElement mBody;

    /**
     * Stays null when the input has no NativeBodyType child; the same holds for the other
     * single-valued fields above, whose locals start as null in createInstance.
     */
    public final NativeBodyTypeElement mNativeBodyType;


    /**
     * Each field assignment is paired with an addChild call, so the child order follows this
     * sequence and not the order in which the parser met the tags. Any argument may be null here;
     * what addChild does with a null is up to ContainerElement.
     */
    private PropertiesElement(
            ContentTypeElement contentType, DataElement data, PartElement part,
            VersionElement version, TotalElement total,
            ApplicationDataElement.EmailProperties emailProperties, AttachmentsElement attachments,
            BodyElement body, NativeBodyTypeElement nativeBodyType) {

        this.mContentType = contentType;
        this.addChild(contentType);

        this.mTotal = total;
        this.addChild(total);

        this.mData = data;
        this.addChild(data);

        this.mPart = part;
        this.addChild(part);

        this.mVersion = version;
        this.addChild(version);

        this.mEmailProperties = emailProperties;
        // Only some EmailProperties fields are added as children. ContentClass, MeetingRequest,
        // MIMEData, MIMESize and MIMETruncated are filled by createInstance but reach callers only
        // through mEmailProperties.
        if (emailProperties != null) {
            this.addChild(emailProperties.mTo);
            this.addChild(emailProperties.mFrom);
            this.addChild(emailProperties.mCc);
            this.addChild(emailProperties.mReplyTo);
            this.addChild(emailProperties.mSubject);
            this.addChild(emailProperties.mDateReceived);
            this.addChild(emailProperties.mDisplayTo);
            this.addChild(emailProperties.mThreadTopic);
            this.addChild(emailProperties.mImportance);
            this.addChild(emailProperties.mRead);
            this.addChild(emailProperties.mAttachments);
            this.addChild(emailProperties.mBodyTruncated);
            this.addChild(emailProperties.mBody);
            this.addChild(emailProperties.mMessageClass);
            this.addChild(emailProperties.mInternetCPID);
            this.addChild(emailProperties.mFlag);
        }

        this.mAttachments = attachments;
        this.addChild(attachments);

        this.mBody = body;
        this.addChild(body);

        this.mNativeBodyType = nativeBodyType;
        this.addChild(nativeBodyType);

    }


    /**
     * Package-private factory that requires each direct child to be an Element, since a text child
     * such as whitespace would fail the cast with ClassCastException. Later assignments overwrite
     * earlier ones, so a node holding Data, then Part, then Data yields mData from the second
     * Data.
     */
    static PropertiesElement createInstance(Element properties) {
        ContentTypeElement contentType = null;
        TotalElement total = null;
        DataElement data = null;
        PartElement part = null;
        VersionElement version = null;
        // Allocated before the loop so every Email branch can assign a field directly; as a
        // result, an instance built here never has a null mEmailProperties.
        ApplicationDataElement.EmailProperties emailProperties = new ApplicationDataElement.EmailProperties();
        AttachmentsElement attachments = null;
        BodyElement body = null;
        NativeBodyTypeElement nativeBodyType = null;

        // Runs once over direct children only; anything nested deeper is left to the individual
        // factories.
        for (int i=0, n=properties.getChildCount(); i<n; ++i) {
            Element element = (Element) properties.getChild(i);
            // Matching below uses String.equals, so it is exact and case-sensitive; a child named
            // Cc does not reach the CC branch.
            String tagname = element.getName();

            // Attachments and Body are recognised by their own matches tests rather than by name.
            // They are tried before every name comparison, so an element those tests accept never
            // reaches the Email branches.
            if (AttachmentsElement.matches(element)) {
                attachments = AttachmentsElement.createInstance(element);
            } else if (BodyElement.matches(element)) {
                body = BodyElement.createInstance(element);
            } else if (tagname.equals("NativeBodyType")) {
                nativeBodyType = NativeBodyTypeElement.createInstance(element);
            } else if (tagname.equals("ContentClass")) {
                emailProperties.mContentClass = ContentClassElement.createInstance(element);
            } else if (tagname.equals("CC")) {
                emailProperties.mCc = CcElement.createInstance(element);
            } else if (tagname.equals("DateReceived")) {
                emailProperties.mDateReceived = DateReceivedElement.createInstance(element);
            } else if (tagname.equals("DisplayTo")) {
                emailProperties.mDisplayTo = DisplayToElement.createInstance(element);
            } else if (tagname.equals("Flag")) {
                emailProperties.mFlag = FlagElement.createInstance(element);
            } else if (tagname.equals("From")) {
                emailProperties.mFrom = FromElement.createInstance(element);
            } else if (tagname.equals("Importance")) {
                emailProperties.mImportance = ImportanceElement.createInstance(element);
            } else if (tagname.equals("InternetCPID")) {
                emailProperties.mInternetCPID = InternetCPIDElement.createInstance(element);
            } else if (tagname.equals("MeetingRequest")) {
                emailProperties.mMeetingRequest = MeetingRequestElement.createInstance(element);
            } else if (tagname.equals("MessageClass")) {
                emailProperties.mMessageClass = MessageClassElement.createInstance(element);
            } else if (tagname.equals("MIMEData")) {
                emailProperties.mMimeData = MIMEDataElement.createInstance(element);
            } else if (tagname.equals("MIMESize")) {
                emailProperties.mMimeSize = MIMESizeElement.createInstance(element);
            } else if (tagname.equals("MIMETruncated")) {
                emailProperties.mMimeTruncated = MIMETruncatedElement.createInstance(element);
            } else if (tagname.equals("Read")) {
                emailProperties.mRead = ReadElement.createInstance(element);
            } else if (tagname.equals("ReplyTo")) {
                emailProperties.mReplyTo = ReplyToElement.createInstance(element);
            } else if (tagname.equals("Subject")) {
                emailProperties.mSubject = SubjectElement.createInstance(element);
            } else if (tagname.equals("ThreadTopic")) {
                emailProperties.mThreadTopic = ThreadTopicElement.createInstance(element);
            } else if (tagname.equals("To")) {
                emailProperties.mTo = ToElement.createInstance(element);
            } else if (tagname.equals("ContentType")) {
                contentType = ContentTypeElement.createInstance(element);
            } else if (tagname.equals("Data")) {
                data = DataElement.createInstance(element);
            } else if (tagname.equals("Part")) {
                part = PartElement.createInstance(element);
            } else if (tagname.equals("Version")) {
                version = VersionElement.createInstance(element);
            } else if (tagname.equals("Total")) {
                total = TotalElement.createInstance(element);
            }
        }

        // Arguments are matched by position, with total passed fifth although the constructor adds
        // it second, so any reordering of parameters must change this call and the constructor
        // together.
        return new PropertiesElement(contentType, data, part, version, total, emailProperties, attachments, body, nativeBodyType);
    }


    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Properties";}
}
