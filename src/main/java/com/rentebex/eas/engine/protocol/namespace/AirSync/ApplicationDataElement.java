/*
 * Models the AirSync ApplicationData element: a container whose children carry one synchronized
 * item's properties. It is built either from values a caller supplies or from a parsed kxml2
 * response node. Holder classes for calendar, contacts, email, tasks, notes and SMS gather typed
 * child elements. Their string factories wrap raw values, and their Element factories walk a
 * response node's children and sort them by tag name. The private constructor takes the single
 * holder each public factory passes, plus shared AirSyncBase attachments, body and native body
 * type, and appends them as children in a fixed order. Factories print to standard error and
 * return null when a required holder or value is missing, and getAttachmentInfos later reads
 * attachment data back from either attachments source.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.AllDayEventElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.AppointmentReplyTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.AttendeesElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.BusyStatusElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.DisallowNewTimeProposalElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.DtStampElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.EndTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.ExceptionsElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.LocationElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.MeetingStatusElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.OnlineMeetingConfLinkElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.OnlineMeetingExternalLinkElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.OrganizerEmailElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.OrganizerNameElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.ReminderElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.ResponseRequestedElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.ResponseTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.StartTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.TimeZoneElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.UidElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.AliasElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.AnniversaryElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.AssistantNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.AssistantPhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BirthdayElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.Business2PhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BusinessAddressCityElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BusinessAddressCountryElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BusinessAddressPostalCodeElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BusinessAddressStateElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BusinessAddressStreetElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BusinessFaxNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.BusinessPhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.CarPhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.ChildrenElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.CompanyNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.DepartmentElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.Email1AddressElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.Email2AddressElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.Email3AddressElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.FileAsElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.FirstNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.Home2PhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.HomeAddressCityElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.HomeAddressCountryElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.HomeAddressPostalCodeElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.HomeAddressStateElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.HomeAddressStreetElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.HomeFaxNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.HomePhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.JobTitleElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.LastNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.MiddleNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.MobilePhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.OfficeLocationElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.OtherAddressCityElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.OtherAddressCountryElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.OtherAddressPostalCodeElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.OtherAddressStateElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.OtherAddressStreetElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.PagerNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.PictureElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.RadioPhoneNumberElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.SpouseElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.SuffixElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.TitleElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.WebPageElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.WeightedRankElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.YomiCompanyNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.YomiFirstNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts.YomiLastNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.AccountNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.CompanyMainPhoneElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.CustomerIdElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.GovernmentIdElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.IMAddress2Element;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.IMAddress3Element;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.IMAddressElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.MMSElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.ManagerNameElement;
import com.rentebex.eas.engine.protocol.namespace.Contacts2.NickNameElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.eas.engine.protocol.namespace.Email.CcElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ContentClassElement;
import com.rentebex.eas.engine.protocol.namespace.Email.DateReceivedElement;
import com.rentebex.eas.engine.protocol.namespace.Email.DisplayToElement;
import com.rentebex.eas.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.eas.engine.protocol.namespace.Email.FromElement;
import com.rentebex.eas.engine.protocol.namespace.Email.InternetCPIDElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MIMEDataElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MIMESizeElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MIMETruncatedElement;
import com.rentebex.eas.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ReadElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ReplyToElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ThreadTopicElement;
import com.rentebex.eas.engine.protocol.namespace.Email.ToElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.ConversationIdElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.ConversationIndexElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.LastVerbExecutedElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.LastVerbExecutionTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.ReceivedAsBccElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.SenderElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.UmCallerIDElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.UmUserNotesElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.Notes.CategoriesElement;
import com.rentebex.eas.engine.protocol.namespace.Notes.LastModifiedDateElement;
import com.rentebex.eas.engine.protocol.namespace.Notes.MessageClassElement;
import com.rentebex.eas.engine.protocol.namespace.Notes.SubjectElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.BodySizeElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.BodyTruncatedElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.CompleteElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.DateCompletedElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.DueDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.ImportanceElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.IsRecurringElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.RTFElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.RecurrenceElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.ReminderSetElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.ReminderTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.SensitivityElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.StartDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.UtcDueDateElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.UtcStartDateElement;

import org.kxml2.kdom.Element;

/**
 * Container for one item's data. Instances come only from the static createInstance factories
 * because the constructor is private. The public final fields keep the holder and the shared
 * AirSyncBase parts, so callers can read typed values without walking the children. Each factory
 * passes exactly one holder and nulls for the others. So on any instance made here, at most one of
 * mCalendar, mContacts, mEmail, mTasks and mNotes is non-null, and an SMS-built instance has all
 * five null.
 */
public final class ApplicationDataElement extends ContainerElement
    implements TargetNamespace
{
    /**
     * Local tag name. tagName returns it as is, and fullName prefixes it with the namespace value
     * and a colon.
     */
    public static final String ELEMENT_TAG = "ApplicationData";

    /**
     * Calendar holder passed at construction, or null when the item is of another class. It is
     * final, but the holder's own public fields stay mutable after construction.
     */
    public final CalendarProperties mCalendar;
    /**
     * Contacts holder. It is non-null only when the contacts string factory or the CONTACTS branch
     * of the response factory built this element.
     */
    public final ContactsProperties mContacts;
    /**
     * Email holder. Besides supplying children, it is read again by getAttachmentInfos, which
     * falls back to its Email-namespace attachments when mAttachments is null.
     */
    public final EmailProperties mEmail;
    /**
     * Tasks holder. It is non-null only for elements built by the tasks factories.
     */
    public final TasksProperties mTasks;
    /**
     * Notes holder. Its body is not added from here; the factories pass a separate body argument
     * instead.
     */
    public final NotesProperties mNotes;
    /**
     * AirSyncBase attachments, which getAttachmentInfos consults first. Only the email factories
     * supply a value here: the email string factory forwards newAttachments, and the EMAIL
     * response branch forwards the parsed mNewAttachments. Every other factory passes null.
     */
    public final com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement mAttachments;
    /**
     * Shared AirSyncBase body. The string factories build it from a type and text, while the
     * response factory takes the holder's parsed AirSyncBase body, which for notes lives in mBody
     * rather than mNewBody.
     */
    public final BodyElement mBody;
    /**
     * Native body type. Only the response factory sets it, from the holder's parsed value; every
     * string factory passes null.
     */
    public final NativeBodyTypeElement mNativeBodyType;

    /**
     * Stores the holders and appends their elements as children in a fixed sequence. First come
     * the legacy body-related fields for email, contacts, calendar and tasks. Next come the shared
     * attachments and body, then the remaining per-class fields, then the SMS fields, and the
     * native body type last. Changing the order of these addChild calls changes the order the
     * children are added. The sms holder is used only to add children; no field keeps it.
     */
    private ApplicationDataElement(
            CalendarProperties calendar,
            ContactsProperties contacts,
            EmailProperties email,
            TasksProperties tasks,
            NotesProperties notes,
            SMSProperties sms,
            AttachmentsElement attachments,
            BodyElement body,
            NativeBodyTypeElement nativeBodyType) {
        // Holder fields are assigned up front. mAttachments, mBody and mNativeBodyType are
        // assigned further down, each just before its own addChild call, so the final fields are
        // all set by the end of the constructor.
        mCalendar = calendar;
        mContacts = contacts;
        mEmail = email;
        mTasks = tasks;
        mNotes = notes;

        // First email group: recipients, sender, subject, reply-to, received date, display-to,
        // thread topic, importance, read state, then the Email-namespace attachments and body
        // fields. Each field is handed to addChild whether or not it was set, so absent properties
        // are passed as null.
        if (email != null) {
            addChild(email.mTo);
            addChild(email.mCc);
            addChild(email.mFrom);
            addChild(email.mSubject);
            addChild(email.mReplyTo);
            addChild(email.mDateReceived);
            addChild(email.mDisplayTo);
            addChild(email.mThreadTopic);
            addChild(email.mImportance);
            addChild(email.mRead);
            // Email-namespace attachments, distinct from the AirSyncBase attachments added after
            // the per-class groups. getAttachmentInfos falls back to these only when mAttachments
            // is null.
            addChild(email.mAttachments);
            addChild(email.mBodyTruncated);
            // Email-namespace body, placed between its truncation flag and its size. It is
            // separate from the shared AirSyncBase body added after all the legacy groups.
            addChild(email.mBody);
            addChild(email.mBodySize);
        }
        // Contacts contribute only their legacy body, truncation flag and size at this point. All
        // their other fields follow the shared attachments and body below.
        if (contacts != null) {
            addChild(contacts.mBodyTruncated);
            addChild(contacts.mBody);
            addChild(contacts.mBodySize);
        }
        // Calendar group up to its legacy body: time zone, DTStamp, start time, subject, UID,
        // organizer, attendees, location, end time and recurrence. Categories, sensitivity,
        // reminders and meeting-response fields come in the later calendar group.
        if (calendar != null) {
            addChild(calendar.mTimezone);
            addChild(calendar.mDtStamp);
            addChild(calendar.mStartTime);
            addChild(calendar.mSubject);
            addChild(calendar.mUid);
            addChild(calendar.mOrganizerName);
            addChild(calendar.mOrganizerEmail);
            addChild(calendar.mAttendees);
            addChild(calendar.mLocation);
            addChild(calendar.mEndTime);
            // Calendar recurrence sits in the first calendar group, ahead of the legacy body. Task
            // recurrence, by contrast, is added in the later tasks group.
            addChild(calendar.mRecurrence);
            // The calendar truncation flag is set only by the response parser; the calendar string
            // factory passes null for it.
            addChild(calendar.mBodyTruncated);
            addChild(calendar.mBody);
        }
        // Tasks add their legacy body, truncation flag and size first, mirroring the contacts
        // group. Subject, dates and the rest follow after the shared body.
        if (tasks != null) {
            addChild(tasks.mBodyTruncated);
            addChild(tasks.mBody);
            addChild(tasks.mBodySize);
        }
        // The shared AirSyncBase attachments and body sit between the two halves of every class's
        // fields. So they come after the legacy body fields and before the remaining ones,
        // whichever holder is present.
        mAttachments = attachments;
        addChild(attachments);
        // For the string factories this body was just built from the type and text arguments. For
        // the response factory it is the parsed AirSyncBase body of the holder.
        mBody = body;
        addChild(body);
        // Second email group: message class, meeting request, InternetCPID, flag, content class,
        // MIME fields, categories, and then the unified-messaging, conversation, verb-tracking,
        // BCC and sender fields. These last eight are filled only by the response parser or the
        // 31-argument constructor; the shorter email constructors pass null for them.
        if (email != null) {
            addChild(email.mMessageClass);
            addChild(email.mMeetingRequest);
            addChild(email.mInternetCPID);
            addChild(email.mFlag);
            addChild(email.mContentClass);
            // MIME data, size and truncation are added together. The string-based email
            // constructor fills all three, while the 14-argument constructor and the read/flag
            // factory leave them null.
            addChild(email.mMimeData);
            addChild(email.mMimeSize);
            addChild(email.mMimeTruncated);
            // Email categories are added late in the second group, unlike calendar and task
            // categories, which start or sit near the top of their later groups.
            addChild(email.mCategories);
            addChild(email.mUmCallerID);
            addChild(email.mUmUserNotes);
            addChild(email.mConversationId);
            addChild(email.mConversationIndex);
            addChild(email.mLastVerbExecuted);
            addChild(email.mLastVerbExecutionTime);
            addChild(email.mReceivedAsBcc);
            addChild(email.mSender);
        }
        // Remaining contact fields. The Contacts2 ones (account name, company main phone, customer
        // and government ids, IM addresses, manager name, MMS, nickname) are interleaved with the
        // Contacts fields rather than grouped, so their position depends only on where each call
        // sits in this list.
        if (contacts != null) {
            addChild(contacts.mAccountName);
            addChild(contacts.mAnniversary);
            addChild(contacts.mAssistantName);
            addChild(contacts.mAssistantPhoneNumber);
            addChild(contacts.mBirthday);
            addChild(contacts.mBusinessAddressCity);
            addChild(contacts.mBusinessAddressCountry);
            addChild(contacts.mBusinessAddressPostalCode);
            addChild(contacts.mBusinessAddressState);
            addChild(contacts.mBusinessAddressStreet);
            addChild(contacts.mBusinessFaxNumber);
            addChild(contacts.mBusinessPhoneNumber);
            addChild(contacts.mBusiness2PhoneNumber);
            addChild(contacts.mCarPhoneNumber);
            addChild(contacts.mCategories);
            addChild(contacts.mChildren);
            addChild(contacts.mCompanyMainPhone);
            addChild(contacts.mCompanyName);
            addChild(contacts.mCustomerId);
            addChild(contacts.mDepartment);
            addChild(contacts.mEmail1Address);
            addChild(contacts.mEmail2Address);
            addChild(contacts.mEmail3Address);
            addChild(contacts.mFileAs);
            // Alias and weighted rank follow FileAs. The 61-argument contacts factory passes null
            // strings for both, so what arrives here depends on what their element factories
            // return for null.
            addChild(contacts.mAlias);
            addChild(contacts.mWeightedRank);
            addChild(contacts.mFirstName);
            addChild(contacts.mGovernmentId);
            addChild(contacts.mHomeAddressCity);
            addChild(contacts.mHomeAddressCountry);
            addChild(contacts.mHomeAddressPostalCode);
            addChild(contacts.mHomeAddressState);
            addChild(contacts.mHomeAddressStreet);
            addChild(contacts.mHomeFaxNumber);
            addChild(contacts.mHomePhoneNumber);
            addChild(contacts.mHome2PhoneNumber);
            addChild(contacts.mIMAddress);
            addChild(contacts.mIMAddress2);
            addChild(contacts.mIMAddress3);
            addChild(contacts.mJobTitle);
            addChild(contacts.mLastName);
            addChild(contacts.mManagerName);
            addChild(contacts.mMiddleName);
            addChild(contacts.mMMS);
            addChild(contacts.mMobilePhoneNumber);
            addChild(contacts.mNickName);
            addChild(contacts.mOfficeLocation);
            addChild(contacts.mOtherAddressCity);
            addChild(contacts.mOtherAddressCountry);
            addChild(contacts.mOtherAddressPostalCode);
            addChild(contacts.mOtherAddressState);
            addChild(contacts.mOtherAddressStreet);
            addChild(contacts.mPagerNumber);
            // The picture element is built from a byte array in the string factory and from the
            // response element in the parser. Either way it is added between pager and radio
            // numbers.
            addChild(contacts.mPicture);
            addChild(contacts.mRadioPhoneNumber);
            addChild(contacts.mSpouse);
            addChild(contacts.mSuffix);
            addChild(contacts.mTitle);
            addChild(contacts.mWebPage);
            addChild(contacts.mYomiCompanyName);
            addChild(contacts.mYomiFirstName);
            addChild(contacts.mYomiLastName);
        }
        // Remaining calendar fields. The 19-argument calendar factory passes null strings for the
        // six meeting-response and online-meeting values, so what lands in the last six calls
        // depends on what those element factories return for null.
        if (calendar != null) {
            addChild(calendar.mCategories);
            addChild(calendar.mSensitivity);
            addChild(calendar.mBusyStatus);
            addChild(calendar.mAllDayEvent);
            addChild(calendar.mReminder);
            // Calendar exceptions are passed through as a ready-made element by the string
            // factories, unlike the string-wrapped values around it.
            addChild(calendar.mExceptions);
            addChild(calendar.mMeetingStatus);
            addChild(calendar.mDisallowNewTimeProposal);
            addChild(calendar.mResponseRequested);
            addChild(calendar.mAppointmentReplyTime);
            addChild(calendar.mResponseType);
            addChild(calendar.mOnlineMeetingConfLink);
            addChild(calendar.mOnlineMeetingExternalLink);
        }
        // Remaining task fields, with the dates added in pairs: UTC start, local start, UTC due,
        // local due. Completion, sensitivity and reminder fields follow.
        if (tasks != null) {
            addChild(tasks.mSubject);
            addChild(tasks.mImportance);
            addChild(tasks.mCategories);
            addChild(tasks.mUtcStartDate);
            addChild(tasks.mStartDate);
            addChild(tasks.mUtcDueDate);
            addChild(tasks.mDueDate);
            // Task recurrence is an element passed through unchanged by the task string factory,
            // like calendar recurrence.
            addChild(tasks.mRecurrence);
            addChild(tasks.mComplete);
            addChild(tasks.mDateCompleted);
            addChild(tasks.mSensitivity);
            addChild(tasks.mReminderTime);
            addChild(tasks.mReminderSet);
        }
        // Notes add only subject, message class, last-modified date and categories here. Their
        // body reaches the container through the body argument, which the NOTES response branch
        // fills from the holder's mBody.
        if (notes != null) {
            addChild(notes.mSubject);
            // For notes built by the notes string factory this holds the fixed IPM.StickyNote
            // class.
            addChild(notes.mMessageClass);
            addChild(notes.mLastModifiedDate);
            addChild(notes.mCategories);
        }
        // SMS children reuse Email-namespace element types. This group runs after all the other
        // class groups, so SMS fields come after the shared body and just before the native body
        // type.
        if (sms != null) {
            addChild(sms.mTo);
            addChild(sms.mFrom);
            addChild(sms.mDateReceived);
            addChild(sms.mImportance);
            addChild(sms.mRead);
            // sms.mBody is added inside this group. The separate body argument was already added
            // earlier with the other shared parts.
            addChild(sms.mBody);
            addChild(sms.mInternetCPID);
            addChild(sms.mFlag);
        }
        // Native body type is the last child added, after every per-class group.
        mNativeBodyType = nativeBodyType;
        addChild(nativeBodyType);
    }

    /*
     * Factory methods and properties.
     */
    public static ApplicationDataElement createInstance(
            CalendarProperties calendar,
            String newBody,
            String newBodyType) {
        // Wraps a calendar holder with a body built from newBodyType and newBody.
        // BodyElement.createInstance takes the type first, the reverse of this method's parameter
        // order. No attachments or native body type are passed. A null holder returns null after a
        // message on standard error instead of throwing, so callers must check the result.
        ApplicationDataElement applicationData;

        // The body element is built only on this branch, after the holder check has passed.
        if (calendar != null)
            applicationData = new ApplicationDataElement(
                    calendar, null, null, null, null, null, null,
                    BodyElement.createInstance(newBodyType, newBody), null);
        else {
            // In this branch calendar is always null, and String.format renders a null %s argument
            // as the text null. The message therefore reads Required: CalendarProperties[null].
            System.err.println(String.format("Required: CalendarProperties[%s]", calendar));
            applicationData = null;
        }

        // Single return point; the value is null only on the error branch above.
        return applicationData;
    }

    /**
     * Same pattern as the calendar factory, but for a contacts holder: the contacts slot is
     * filled, the body comes from type and text, and attachments and native body type are null. A
     * null holder yields null plus a standard-error message.
     */
    public static ApplicationDataElement createInstance(
            ContactsProperties contacts,
            String newBody,
            String newBodyType) {
        ApplicationDataElement applicationData;

        if (contacts != null)
            applicationData = new ApplicationDataElement(
                    null, contacts, null, null, null, null, null,
                    BodyElement.createInstance(newBodyType, newBody), null);
        else {
            // As in the other factories, the bracketed value in this message is always the word
            // null, because the branch runs only for a null holder.
            System.err.println(String.format("Required: ContactsProperties[%s]", contacts));
            applicationData = null;
        }

        return applicationData;
    }

    /**
     * The only string-based factory that accepts AirSyncBase attachments. newAttachments may be
     * null, which leaves mAttachments null so getAttachmentInfos falls back to the holder's
     * Email-namespace attachments. A null email holder yields null plus a message on standard
     * error.
     */
    public static ApplicationDataElement createInstance(
            EmailProperties email,
            String newBody,
            String newBodyType,
            AttachmentsElement newAttachments) {
        ApplicationDataElement applicationData;

        if (email != null)
            applicationData = new ApplicationDataElement(
                    null, null, email, null, null, null, newAttachments,
                    BodyElement.createInstance(newBodyType, newBody), null);
        else {
            // For a null holder the printed line is Required: EmailProperties[null];
            // newAttachments and the body strings are ignored on this branch.
            System.err.println(String.format("Required: EmailProperties[%s]", email));
            applicationData = null;
        }

        return applicationData;
    }

    /**
     * Wraps a tasks holder with a body built from newBodyType and newBody, passed in that order to
     * BodyElement. A null holder prints a message and returns null.
     */
    public static ApplicationDataElement createInstance(
            TasksProperties tasks,
            String newBody,
            String newBodyType) {
        ApplicationDataElement applicationData;

        if (tasks != null)
            applicationData = new ApplicationDataElement(
                    null, null, null, tasks, null, null, null,
                    BodyElement.createInstance(newBodyType, newBody), null);
        else {
            // Error branch, reached only when tasks is null; no exception is thrown.
            System.err.println(String.format("Required: TasksProperties[%s]", tasks));
            applicationData = null;
        }

        return applicationData;
    }

    /**
     * Wraps a notes holder. The body comes from newBody and newBodyType, not from the holder's own
     * mBody, because the constructor never adds notes.mBody itself. A null holder prints a message
     * and returns null.
     */
    public static ApplicationDataElement createInstance(
            NotesProperties notes,
            String newBody,
            String newBodyType) {
        ApplicationDataElement applicationData;

        if (notes != null)
            applicationData = new ApplicationDataElement(
                    null, null, null, null, notes, null, null,
                    BodyElement.createInstance(newBodyType, newBody), null);
        else {
            // Printed only for a null holder; the caller receives null and must handle it.
            System.err.println(String.format("Required: NotesProperties[%s]", notes));
            applicationData = null;
        }

        return applicationData;
    }

    /**
     * Passes the holder in the SMS slot. The resulting element keeps no reference to it, since all
     * five holder fields end up null; only the children carry the SMS values. A null holder prints
     * a message and returns null.
     */
    public static ApplicationDataElement createInstance(
            SMSProperties sms,
            String newBody,
            String newBodyType) {
        ApplicationDataElement applicationData;

        if (sms != null)
            applicationData = new ApplicationDataElement(
                    null, null, null, null, null, sms, null,
                    BodyElement.createInstance(newBodyType, newBody), null);
        else {
            // Reached only when sms is null; the returned element is then null as well.
            System.err.println(String.format("Required: SMSProperties[%s]", sms));
            applicationData = null;
        }

        return applicationData;
    }

    /**
     * Builds an element from a parsed response node. The holder class is chosen by reference
     * comparison against the ClassElement constants. In each branch the holder's parser runs
     * first, then its parsed AirSyncBase body and native body type become the shared children. The
     * holder parsers call methods on responseElement, so it must be non-null for any matching
     * class.
     */
    public static ApplicationDataElement createInstance(
            Element responseElement,
            ClassElement associatedClass) {
        // Assigned in every branch, so the single return below always has a definite value.
        ApplicationDataElement dataElement;

            // Comparison is by identity, so associatedClass must be the shared constant itself; an
            // equal but distinct object would match no branch.
            if (associatedClass == ClassElement.CALENDAR) {
                // The holder parsers never return null, so the properties are dereferenced
                // directly for the body and native body type.
                CalendarProperties properties = CalendarProperties.createInstance(responseElement);
                dataElement = new ApplicationDataElement(properties, null, null, null, null, null, null,
                        properties.mNewBody, properties.mNativeBodyType);
            }
            else if (associatedClass == ClassElement.CONTACTS) {
                ContactsProperties properties = ContactsProperties.createInstance(responseElement);
                dataElement = new ApplicationDataElement(null, properties, null, null, null, null, null,
                        properties.mNewBody, properties.mNativeBodyType);
            }
            else if (associatedClass == ClassElement.EMAIL) {
                EmailProperties properties = EmailProperties.createInstance(responseElement);
                // Email is the only branch that forwards parsed AirSyncBase attachments, so
                // mAttachments can be non-null after parsing only for email items.
                dataElement = new ApplicationDataElement(null, null, properties, null, null, null,
                        properties.mNewAttachments, properties.mNewBody, properties.mNativeBodyType);
            }
            else if (associatedClass == ClassElement.TASKS) {
                TasksProperties properties = TasksProperties.createInstance(responseElement);
                dataElement = new ApplicationDataElement(null, null, null, properties, null, null, null,
                        properties.mNewBody, properties.mNativeBodyType);
            }
            else if (associatedClass == ClassElement.NOTES) {
                // Notes holders store their AirSyncBase body in mBody rather than mNewBody, so
                // that field is passed here as the shared body.
                NotesProperties properties = NotesProperties.createInstance(responseElement);
                dataElement = new ApplicationDataElement(null, null, null, null, properties, null, null,
                        properties.mBody, properties.mNativeBodyType);
            }
            else {
                // Any other value, including null, yields null without printing anything, unlike
                // the string factories.
                dataElement = null;
            }

        return dataElement;
    }

    /**
     * Prefers the AirSyncBase attachments and falls back to the email holder's Email-namespace
     * attachments only when mAttachments is null; the two sources are never merged. It returns
     * null when neither exists, for example for a calendar item made by the calendar string
     * factory, where both mAttachments and mEmail are null.
     */
    public EASAttachmentInfo[] getAttachmentInfos() {
        EASAttachmentInfo[] easAttachmentInfos = null;
        if (mAttachments != null) {
           // When mAttachments is set its result is returned even if the email holder also has
           // attachments.
           easAttachmentInfos =  mAttachments.getAttachmentInfos();
        } else if (mEmail != null && mEmail.mAttachments != null) {
           // Both checks are needed: mEmail is null for non-email items, and its attachments are
           // null when the message had none.
           easAttachmentInfos = mEmail.mAttachments.getAttachmentInfos();
        }

        return easAttachmentInfos;
    }

    /**
     * Joins the namespace value, a colon and the tag. A namespace whose value is V gives
     * V:ApplicationData. The method is static, so the name is available without an instance.
     */
    public static String fullName() {
        return TARGET_NAMESPACE.value() + ":" + ELEMENT_TAG;
    }

    /**
     * Returns the TARGET_NAMESPACE constant from the TargetNamespace interface, the same one
     * fullName uses, so the two stay consistent.
     */
    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * Returns the bare tag without the namespace prefix that fullName adds.
     */
    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    /*
     * Inner classes for type-safe and easy access.
     */
    public static class CalendarProperties {
        /**
         * Holder for one calendar item's typed elements, filled either by the string factories or
         * by parsing a response; every field is public and mutable. The first three fields hold
         * AirSyncBase parts and are set only by the response parser, since the private
         * field-by-field constructor does not assign them.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement mNativeBodyType;

        /**
         * Parsed AirSyncBase attachments. Neither the string factories nor the private argument
         * constructor set this field.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement mNewAttachments;
        /**
         * Parsed AirSyncBase body. The CALENDAR response branch passes it to the container as the
         * shared body.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement mNewBody;

        public AllDayEventElement mAllDayEvent;
        /**
         * Attendees arrive as a ready-made element from the string factories and are parsed from
         * the Attendees tag.
         */
        public AttendeesElement mAttendees;
        /**
         * Calendar-namespace body, separate from mNewBody. The container adds it at the end of the
         * first calendar group.
         */
        public com.rentebex.eas.engine.protocol.namespace.Calendar.BodyElement mBody;
        /**
         * Set only by the response parser; the string factory passes null for this slot.
         */
        public com.rentebex.eas.engine.protocol.namespace.Calendar.BodyTruncatedElement mBodyTruncated;
        public BusyStatusElement mBusyStatus;
        public com.rentebex.eas.engine.protocol.namespace.Calendar.CategoriesElement mCategories;
        /**
         * Filled from the DTStamp tag, with capital T and S. It is one of the six values the
         * string factory requires.
         */
        public DtStampElement mDtStamp;
        public EndTimeElement mEndTime;
        /**
         * Exceptions and recurrence are passed through unchanged by the string factories rather
         * than built from strings.
         */
        public ExceptionsElement mExceptions;
        public LocationElement mLocation;
        public MeetingStatusElement mMeetingStatus;
        /**
         * Filled from the Organizer_Email tag, whose underscore must match exactly.
         */
        public OrganizerEmailElement mOrganizerEmail;
        /**
         * Filled from the Organizer_Name tag, again with an underscore.
         */
        public OrganizerNameElement mOrganizerName;
        public com.rentebex.eas.engine.protocol.namespace.Calendar.RecurrenceElement mRecurrence;
        /**
         * Filled from the Reminder_MinsBefore tag, not a tag named Reminder.
         */
        public ReminderElement mReminder;
        /**
         * One of the six values the string factory requires before it builds a holder.
         */
        public com.rentebex.eas.engine.protocol.namespace.Calendar.SensitivityElement mSensitivity;
        public StartTimeElement mStartTime;
        public com.rentebex.eas.engine.protocol.namespace.Calendar.SubjectElement mSubject;
        /**
         * Filled from the TimeZone tag. It is required by the string factory along with busy
         * status, DTStamp, end time, sensitivity and start time.
         */
        public TimeZoneElement mTimezone;
        /**
         * Filled from the UID tag in capitals.
         */
        public UidElement mUid;
        /**
         * The six meeting-response and online-meeting fields. The 19-argument factory supplies
         * null strings for all of them.
         */
        public ResponseRequestedElement mResponseRequested;
        public AppointmentReplyTimeElement mAppointmentReplyTime;
        public ResponseTypeElement mResponseType;
        public DisallowNewTimeProposalElement mDisallowNewTimeProposal;
        public OnlineMeetingConfLinkElement mOnlineMeetingConfLink;
        public OnlineMeetingExternalLinkElement mOnlineMeetingExternalLink;

        /**
         * Empty constructor used only by the response parser, which fills fields one by one as
         * tags are found.
         */
        private CalendarProperties() {
            // leave empty
        }

        /**
         * Assigns every field except the three AirSyncBase ones, which stay null on this path.
         * Because each parameter has its own element type, most misplaced arguments fail to
         * compile instead of filling the wrong field.
         */
        private CalendarProperties(
                AllDayEventElement allDayEvent,
                AttendeesElement attendees,
                com.rentebex.eas.engine.protocol.namespace.Calendar.BodyElement body,
                com.rentebex.eas.engine.protocol.namespace.Calendar.BodyTruncatedElement bodyTruncated,
                BusyStatusElement busyStatus,
                com.rentebex.eas.engine.protocol.namespace.Calendar.CategoriesElement categories,
                DtStampElement dtStamp,
                EndTimeElement endTime,
                ExceptionsElement exceptions,
                LocationElement location,
                MeetingStatusElement meetingStatus,
                OrganizerEmailElement organizerEmail,
                OrganizerNameElement organizerName,
                com.rentebex.eas.engine.protocol.namespace.Calendar.RecurrenceElement recurrence,
                ReminderElement reminder,
                com.rentebex.eas.engine.protocol.namespace.Calendar.SensitivityElement sensitivity,
                StartTimeElement startTime,
                com.rentebex.eas.engine.protocol.namespace.Calendar.SubjectElement subject,
                TimeZoneElement timezone,
                UidElement uid,
                ResponseRequestedElement responseRequested,
                AppointmentReplyTimeElement appointmentReplyTime,
                ResponseTypeElement responseType,
                DisallowNewTimeProposalElement disallowNewTimeProposal,
                OnlineMeetingConfLinkElement onlineMeetingConfLink,
                OnlineMeetingExternalLinkElement onlineMeetingExternalLink) {
            mAllDayEvent = allDayEvent;
            mAttendees = attendees;
            mBody = body;
            mBodyTruncated = bodyTruncated;
            mBusyStatus = busyStatus;
            mCategories = categories;
            mDtStamp = dtStamp;
            mEndTime = endTime;
            mExceptions = exceptions;
            mLocation = location;
            mMeetingStatus = meetingStatus;
            mOrganizerEmail = organizerEmail;
            mOrganizerName = organizerName;
            mRecurrence = recurrence;
            mReminder = reminder;
            mSensitivity = sensitivity;
            mStartTime = startTime;
            mSubject = subject;
            mTimezone = timezone;
            mUid = uid;
            mResponseRequested = responseRequested;
            mAppointmentReplyTime = appointmentReplyTime;
            mResponseType = responseType;
            mDisallowNewTimeProposal = disallowNewTimeProposal;
            mOnlineMeetingConfLink = onlineMeetingConfLink;
            mOnlineMeetingExternalLink = onlineMeetingExternalLink;
        }

        /**
         * Shorter factory for callers without meeting-response or online-meeting values. It
         * forwards everything in the same order with null for those six strings, so the same
         * required-value check and null-on-failure result apply.
         */
        public static CalendarProperties createInstance(
                String allDayEvent_,
                AttendeesElement attendees,
                String body_,
                String busyStatus_,
                com.rentebex.eas.engine.protocol.namespace.Calendar.CategoriesElement categories,
                String dtStamp_,
                String endTime_,
                ExceptionsElement exceptions,
                String location_,
                String meetingStatus_,
                String organizerEmail_,
                String organizerName_,
                com.rentebex.eas.engine.protocol.namespace.Calendar.RecurrenceElement recurrence,
                String reminder_,
                String sensitivity_,
                String startTime_,
                String subject_,
                String timezone_,
                String uid_) {
            return createInstance(
                    allDayEvent_, attendees, body_, busyStatus_,
                    categories, dtStamp_, endTime_, exceptions, location_, meetingStatus_,
                    organizerEmail_, organizerName_, recurrence, reminder_, sensitivity_,
                    startTime_, subject_, timezone_, uid_, null, null, null, null, null, null);
        }

        /**
         * Wraps each string with its element's createInstance and passes attendees, categories,
         * exceptions and recurrence through unchanged. It returns null unless busy status,
         * DTStamp, end time, sensitivity, start time and time zone all produced non-null elements.
         * Which strings make an element factory return null is decided by those element classes; a
         * null from any of the six fails the whole call.
         */
        public static CalendarProperties createInstance(
                String allDayEvent_,
                AttendeesElement attendees,
                String body_,
                String busyStatus_,
                com.rentebex.eas.engine.protocol.namespace.Calendar.CategoriesElement categories,
                String dtStamp_,
                String endTime_,
                ExceptionsElement exceptions,
                String location_,
                String meetingStatus_,
                String organizerEmail_,
                String organizerName_,
                com.rentebex.eas.engine.protocol.namespace.Calendar.RecurrenceElement recurrence,
                String reminder_,
                String sensitivity_,
                String startTime_,
                String subject_,
                String timezone_,
                String uid_,
                String responseRequested_,
                String appointmentReplyTime_,
                String responseType_,
                String disallowNewTimeProposal_,
                String onlineMeetingConfLink_,
                String onlineMeetingExternalLink_
                ) {
            CalendarProperties calendarProperties;

            // All elements are built before the check, even those discarded when the check below
            // fails.
            AllDayEventElement allDayEventElement = AllDayEventElement.createInstance(allDayEvent_);
            com.rentebex.eas.engine.protocol.namespace.Calendar.BodyElement bodyElement = com.rentebex.eas.engine.protocol.namespace.Calendar.BodyElement.createInstance(body_);
            BusyStatusElement busyStatusElement = BusyStatusElement.createInstance(busyStatus_);
            DtStampElement dtStampElement = DtStampElement.createInstance(dtStamp_);
            EndTimeElement endTimeElement = EndTimeElement.createInstance(endTime_);
            LocationElement locationElement = LocationElement.createInstance(location_);
            MeetingStatusElement meetingStatusElement = MeetingStatusElement.createInstance(meetingStatus_);
            OrganizerEmailElement organizerEmailElement = OrganizerEmailElement.createInstance(organizerEmail_);
            OrganizerNameElement organizerNameElement = OrganizerNameElement.createInstance(organizerName_);
            ReminderElement reminderElement = ReminderElement.createInstance(reminder_);
            com.rentebex.eas.engine.protocol.namespace.Calendar.SensitivityElement sensitivityElement = com.rentebex.eas.engine.protocol.namespace.Calendar.SensitivityElement.createInstance(sensitivity_);
            StartTimeElement startTimeElement = StartTimeElement.createInstance(startTime_);
            com.rentebex.eas.engine.protocol.namespace.Calendar.SubjectElement subjectElement = com.rentebex.eas.engine.protocol.namespace.Calendar.SubjectElement.createInstance(subject_);
            TimeZoneElement timezoneElement = TimeZoneElement.createInstance(timezone_);
            UidElement uidElement = UidElement.createInstance(uid_);
            ResponseRequestedElement responseRequestedElement = ResponseRequestedElement.createInstance(responseRequested_);
            AppointmentReplyTimeElement appointmentReplyTimeElement = AppointmentReplyTimeElement.createInstance(appointmentReplyTime_);
            ResponseTypeElement responseTypeElement = ResponseTypeElement.createInstance(responseType_);
            DisallowNewTimeProposalElement disallowNewTimeProposalElement = DisallowNewTimeProposalElement.createInstance(disallowNewTimeProposal_);
            OnlineMeetingConfLinkElement onlineMeetingConfLinkElement = OnlineMeetingConfLinkElement.createInstance(onlineMeetingConfLink_);
            OnlineMeetingExternalLinkElement onlineMeetingExternalLinkElement = OnlineMeetingExternalLinkElement.createInstance(onlineMeetingExternalLink_);

            // Only these six are checked. Subject, location, UID, organizer and the
            // meeting-response fields may come back null and are still stored.
            if (busyStatusElement != null &&
                    dtStampElement != null &&
                    endTimeElement != null &&
                    sensitivityElement != null &&
                    startTimeElement != null &&
                    timezoneElement != null)
                calendarProperties = new CalendarProperties(
                        allDayEventElement, attendees, bodyElement, null, busyStatusElement,
                        categories, dtStampElement, endTimeElement, exceptions,
                        locationElement, meetingStatusElement, organizerEmailElement,
                        organizerNameElement, recurrence, reminderElement, sensitivityElement,
                        startTimeElement, subjectElement, timezoneElement, uidElement,
                        responseRequestedElement, appointmentReplyTimeElement, responseTypeElement,
                        disallowNewTimeProposalElement, onlineMeetingConfLinkElement,
                        onlineMeetingExternalLinkElement);
            else {
                // Prints the raw input strings, not the elements. A missing start time therefore
                // shows as StartTime[null], while a value its element factory refused shows its
                // original text.
                System.err.println(String.format(
                        "Required: BusyStatus[%s], DtStamp[%s], EndTime[%s], Sensitivity[%s], StartTime[%s], Timezone[%s]",
                        busyStatus_, dtStamp_, endTime_, sensitivity_, startTime_, timezone_));
                // The caller gets null and no exception; any partially built elements are dropped.
                calendarProperties = null;
            }

            return calendarProperties;
        }

        /**
         * Parses a calendar response node into a fresh holder. Children are visited in document
         * order, a repeated tag overwrites the earlier value, and a child matching no branch is
         * skipped silently. Unlike the string factory, nothing is required here, so the result is
         * never null even for a node with no children.
         */
        public static CalendarProperties createInstance(Element responseElement) {
            CalendarProperties properties = new CalendarProperties();

            // The child count is read once; the loop never changes the node, so the count stays
            // valid.
            int end = responseElement.getChildCount();
            for (int i = 0; i < end; i++) {
                // Every child is cast to Element. kxml2 keeps text content as String children, so
                // a text child such as whitespace between tags would throw ClassCastException
                // here.
                Element element = (Element)responseElement.getChild(i);

                // Names are compared with String.equals, so matching is exact and case-sensitive.
                // Tags such as DTStamp, UID, Organizer_Email and Reminder_MinsBefore must appear
                // with exactly this spelling; a child named Dtstamp would be ignored.
                String tag = element.getName();
                // AirSyncBase attachments and body are tested first with matches. Any child those
                // checks accept is routed to mNewAttachments or mNewBody and never reaches the
                // plain Body branch, which fills the Calendar-namespace mBody.
                if (AttachmentsElement.matches(element))
                    properties.mNewAttachments = AttachmentsElement.createInstance(element);
                else if (BodyElement.matches(element))
                    properties.mNewBody = BodyElement.createInstance(element);
                else if (tag.equals("NativeBodyType"))
                    properties.mNativeBodyType = NativeBodyTypeElement.createInstance(element);
                else if (tag.equals("AllDayEvent"))
                    properties.mAllDayEvent = AllDayEventElement.createInstance(element);
                else if (tag.equals("Attendees"))
                    properties.mAttendees = AttendeesElement.createInstance(element);
                else if (tag.equals("Body"))
                    properties.mBody = com.rentebex.eas.engine.protocol.namespace.Calendar.BodyElement.createInstance(element);
                else if (tag.equals("BodyTruncated"))
                    properties.mBodyTruncated = com.rentebex.eas.engine.protocol.namespace.Calendar.BodyTruncatedElement.createInstance(element);
                else if (tag.equals("BusyStatus"))
                    properties.mBusyStatus = BusyStatusElement.createInstance(element);
                else if (tag.equals("Categories"))
                    properties.mCategories = com.rentebex.eas.engine.protocol.namespace.Calendar.CategoriesElement.createInstance(element);
                else if (tag.equals("DTStamp"))
                    properties.mDtStamp = DtStampElement.createInstance(element);
                else if (tag.equals("EndTime"))
                    properties.mEndTime = EndTimeElement.createInstance(element);
                else if (tag.equals("Exceptions"))
                    properties.mExceptions = ExceptionsElement.createInstance(element);
                else if (tag.equals("Location"))
                    properties.mLocation = LocationElement.createInstance(element);
                else if (tag.equals("MeetingStatus"))
                    properties.mMeetingStatus = MeetingStatusElement.createInstance(element);
                else if (tag.equals("Organizer_Email"))
                    properties.mOrganizerEmail = OrganizerEmailElement.createInstance(element);
                else if (tag.equals("Organizer_Name"))
                    properties.mOrganizerName = OrganizerNameElement.createInstance(element);
                else if (tag.equals("Recurrence"))
                    properties.mRecurrence = com.rentebex.eas.engine.protocol.namespace.Calendar.RecurrenceElement.createInstance(element);
                else if (tag.equals("Reminder_MinsBefore"))
                    properties.mReminder = ReminderElement.createInstance(element);
                else if (tag.equals("Sensitivity"))
                    properties.mSensitivity = com.rentebex.eas.engine.protocol.namespace.Calendar.SensitivityElement.createInstance(element);
                else if (tag.equals("StartTime"))
                    properties.mStartTime = StartTimeElement.createInstance(element);
                else if (tag.equals("Subject"))
                    properties.mSubject = com.rentebex.eas.engine.protocol.namespace.Calendar.SubjectElement.createInstance(element);
                else if (tag.equals("TimeZone"))
                    properties.mTimezone = TimeZoneElement.createInstance(element);
                else if (tag.equals("UID"))
                    properties.mUid = UidElement.createInstance(element);
                else if (tag.equals("ResponseRequested"))
                    properties.mResponseRequested =  ResponseRequestedElement.createInstance(element);
                else if (tag.equals("AppointmentReplyTime"))
                    properties.mAppointmentReplyTime = AppointmentReplyTimeElement.createInstance(element);
                else if (tag.equals("ResponseType"))
                    properties.mResponseType = ResponseTypeElement.createInstance(element);
                else if (tag.equals("DisallowNewTimeProposal"))
                    properties.mDisallowNewTimeProposal = DisallowNewTimeProposalElement.createInstance(element);
                else if (tag.equals("OnlineMeetingConfLink"))
                    properties.mOnlineMeetingConfLink =  OnlineMeetingConfLinkElement.createInstance(element);
                else if (tag.equals("OnlineMeetingExternalLink"))
                    properties.mOnlineMeetingExternalLink = OnlineMeetingExternalLinkElement.createInstance(element);
            }

            // Returned even when some or all fields are still null.
            return properties;
        }
    }

    /**
     * Holder for one contact's typed elements, mixing Contacts and Contacts2 types in one flat set
     * of public fields. The string factories wrap every value without checking any. The response
     * parser fills fields by tag name, and its tags differ from several field names.
     */
    public static class ContactsProperties {
        /**
         * AirSyncBase native body type, attachments and body; only the response parser sets these
         * three.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement mNativeBodyType;

        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement mNewAttachments;
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement mNewBody;

        public AccountNameElement mAccountName;
        public AnniversaryElement mAnniversary;
        public AssistantNameElement mAssistantName;
        public AssistantPhoneNumberElement mAssistantPhoneNumber;
        public BirthdayElement mBirthday;
        public BusinessAddressCityElement mBusinessAddressCity;
        public BusinessAddressCountryElement mBusinessAddressCountry;
        public BusinessAddressPostalCodeElement mBusinessAddressPostalCode;
        public BusinessAddressStateElement mBusinessAddressState;
        public BusinessAddressStreetElement mBusinessAddressStreet;
        /**
         * Contacts-namespace body fields. Body size and truncation come only from the response
         * parser, since the 63-argument factory passes null for both.
         */
        public com.rentebex.eas.engine.protocol.namespace.Contacts.BodyElement mBody;
        public com.rentebex.eas.engine.protocol.namespace.Contacts.BodySizeElement mBodySize;
        public com.rentebex.eas.engine.protocol.namespace.Contacts.BodyTruncatedElement mBodyTruncated;
        public BusinessFaxNumberElement mBusinessFaxNumber;
        public BusinessPhoneNumberElement mBusinessPhoneNumber;
        public Business2PhoneNumberElement mBusiness2PhoneNumber;
        public CarPhoneNumberElement mCarPhoneNumber;
        /**
         * Categories and children are passed through as ready-made elements by the string
         * factories.
         */
        public com.rentebex.eas.engine.protocol.namespace.Contacts.CategoriesElement mCategories;
        public ChildrenElement mChildren;
        public CustomerIdElement mCustomerId;
        public CompanyMainPhoneElement mCompanyMainPhone;
        public CompanyNameElement mCompanyName;
        public DepartmentElement mDepartment;
        public Email1AddressElement mEmail1Address;
        public Email2AddressElement mEmail2Address;
        public Email3AddressElement mEmail3Address;
        public FileAsElement mFileAs;
        /**
         * Alias and weighted rank are strings in the 63-argument factory and null strings in the
         * 61-argument one.
         */
        public AliasElement mAlias;
        public WeightedRankElement mWeightedRank;
        public FirstNameElement mFirstName;
        public GovernmentIdElement mGovernmentId;
        public HomeAddressCityElement mHomeAddressCity;
        public HomeAddressCountryElement mHomeAddressCountry;
        public HomeAddressPostalCodeElement mHomeAddressPostalCode;
        public HomeAddressStateElement mHomeAddressState;
        public HomeAddressStreetElement mHomeAddressStreet;
        public HomeFaxNumberElement mHomeFaxNumber;
        /**
         * Filled from HomeTelephoneNumber, not a tag spelled with Phone.
         */
        public HomePhoneNumberElement mHomePhoneNumber;
        public Home2PhoneNumberElement mHome2PhoneNumber;
        public IMAddressElement mIMAddress;
        public IMAddress2Element mIMAddress2;
        public IMAddress3Element mIMAddress3;
        public JobTitleElement mJobTitle;
        public LastNameElement mLastName;
        public ManagerNameElement mManagerName;
        public MiddleNameElement mMiddleName;
        public MMSElement mMMS;
        public MobilePhoneNumberElement mMobilePhoneNumber;
        public NickNameElement mNickName;
        public OfficeLocationElement mOfficeLocation;
        public OtherAddressCityElement mOtherAddressCity;
        public OtherAddressCountryElement mOtherAddressCountry;
        public OtherAddressPostalCodeElement mOtherAddressPostalCode;
        public OtherAddressStateElement mOtherAddressState;
        public OtherAddressStreetElement mOtherAddressStreet;
        /**
         * Built from a byte array in the string factory, unlike the text fields around it.
         */
        public PictureElement mPicture;
        public PagerNumberElement mPagerNumber;
        public RadioPhoneNumberElement mRadioPhoneNumber;
        public SpouseElement mSpouse;
        public SuffixElement mSuffix;
        public TitleElement mTitle;
        /**
         * Filled from the Webpage tag, with a lower-case p.
         */
        public WebPageElement mWebPage;
        public YomiCompanyNameElement mYomiCompanyName;
        public YomiFirstNameElement mYomiFirstName;
        public YomiLastNameElement mYomiLastName;

        /**
         * Empty constructor for the response parser, which then assigns fields as matching tags
         * appear.
         */
        private ContactsProperties() {
            // leave empty
        }

        /**
         * Assigns every contact field in parameter order, leaving the three AirSyncBase fields
         * null. The first parameter's type is written with its full package name but is the
         * imported AccountNameElement. Since nearly every parameter has a distinct element type, a
         * shifted argument usually fails to compile here.
         */
        private ContactsProperties(
                com.rentebex.eas.engine.protocol.namespace.Contacts2.AccountNameElement accountName,
                AnniversaryElement anniversary,
                AssistantNameElement assistantName,
                AssistantPhoneNumberElement assistantPhoneNumber,
                BirthdayElement birthday,
                BusinessAddressCityElement businessAddressCity,
                BusinessAddressCountryElement businessAddressCountry,
                BusinessAddressPostalCodeElement businessAddressPostalCode,
                BusinessAddressStateElement businessAddressState,
                BusinessAddressStreetElement businessAddressStreet,
                com.rentebex.eas.engine.protocol.namespace.Contacts.BodyElement body,
                com.rentebex.eas.engine.protocol.namespace.Contacts.BodySizeElement bodySize,
                com.rentebex.eas.engine.protocol.namespace.Contacts.BodyTruncatedElement bodyTruncated,
                BusinessFaxNumberElement businessFaxNumber,
                BusinessPhoneNumberElement businessPhoneNumber,
                Business2PhoneNumberElement business2PhoneNumber,
                CarPhoneNumberElement carPhoneNumber,
                com.rentebex.eas.engine.protocol.namespace.Contacts.CategoriesElement categories,
                ChildrenElement children,
                CompanyMainPhoneElement companyMainPhone,
                CompanyNameElement companyName,
                CustomerIdElement customerId,
                DepartmentElement department,
                Email1AddressElement email1Address,
                Email2AddressElement email2Address,
                Email3AddressElement email3Address,
                FileAsElement fileAs,
                AliasElement alias,
                WeightedRankElement weightedRank,
                FirstNameElement firstName,
                GovernmentIdElement governmentId,
                HomeAddressCityElement homeAddressCity,
                HomeAddressCountryElement homeAddressCountry,
                HomeAddressPostalCodeElement homeAddressPostalCode,
                HomeAddressStateElement homeAddressState,
                HomeAddressStreetElement homeAddressStreet,
                HomeFaxNumberElement homeFaxNumber,
                HomePhoneNumberElement homePhoneNumber,
                Home2PhoneNumberElement home2PhoneNumber,
                IMAddressElement imAddress,
                IMAddress2Element imAddress2,
                IMAddress3Element imAddress3,
                JobTitleElement jobTitle,
                LastNameElement lastName,
                ManagerNameElement managerName,
                MiddleNameElement middleName,
                MMSElement mms,
                MobilePhoneNumberElement mobilePhoneNumber,
                NickNameElement nickName,
                OfficeLocationElement officeLocation,
                OtherAddressCityElement otherAddressCity,
                OtherAddressCountryElement otherAddressCountry,
                OtherAddressPostalCodeElement otherAddressPostalCode,
                OtherAddressStateElement otherAddressState,
                OtherAddressStreetElement otherAddressStreet,
                PagerNumberElement pagerNumber,
                PictureElement picture,
                RadioPhoneNumberElement radioPhoneNumber,
                SpouseElement spouse,
                SuffixElement suffix,
                TitleElement title,
                WebPageElement webPage,
                YomiCompanyNameElement yomiCompanyName,
                YomiFirstNameElement yomiFirstName,
                YomiLastNameElement yomiLastName) {
            mAccountName = accountName;
            mAnniversary = anniversary;
            mAssistantName = assistantName;
            mAssistantPhoneNumber = assistantPhoneNumber;
            mBirthday = birthday;
            mBusinessAddressCity = businessAddressCity;
            mBusinessAddressCountry = businessAddressCountry;
            mBusinessAddressPostalCode = businessAddressPostalCode;
            mBusinessAddressState = businessAddressState;
            mBusinessAddressStreet = businessAddressStreet;
            mBody = body;
            mBodySize = bodySize;
            mBodyTruncated = bodyTruncated;
            mBusinessFaxNumber = businessFaxNumber;
            mBusinessPhoneNumber = businessPhoneNumber;
            mBusiness2PhoneNumber = business2PhoneNumber;
            mCarPhoneNumber = carPhoneNumber;
            mCategories = categories;
            mChildren = children;
            mCustomerId = customerId;
            mCompanyMainPhone = companyMainPhone;
            mCompanyName = companyName;
            mDepartment = department;
            mEmail1Address = email1Address;
            mEmail2Address = email2Address;
            mEmail3Address = email3Address;
            mFileAs = fileAs;
            mAlias = alias;
            mWeightedRank = weightedRank;
            mFirstName = firstName;
            mGovernmentId = governmentId;
            mHomeAddressCity = homeAddressCity;
            mHomeAddressCountry = homeAddressCountry;
            mHomeAddressPostalCode = homeAddressPostalCode;
            mHomeAddressState = homeAddressState;
            mHomeAddressStreet = homeAddressStreet;
            mHomeFaxNumber = homeFaxNumber;
            mHomePhoneNumber = homePhoneNumber;
            mHome2PhoneNumber = home2PhoneNumber;
            mIMAddress = imAddress;
            mIMAddress2 = imAddress2;
            mIMAddress3 = imAddress3;
            mJobTitle = jobTitle;
            mLastName = lastName;
            mManagerName = managerName;
            mMiddleName = middleName;
            mMMS = mms;
            mMobilePhoneNumber = mobilePhoneNumber;
            mNickName = nickName;
            mOfficeLocation = officeLocation;
            mOtherAddressCity = otherAddressCity;
            mOtherAddressCountry = otherAddressCountry;
            mOtherAddressPostalCode = otherAddressPostalCode;
            mOtherAddressState = otherAddressState;
            mOtherAddressStreet = otherAddressStreet;
            mPicture = picture;
            mPagerNumber = pagerNumber;
            mRadioPhoneNumber = radioPhoneNumber;
            mSpouse = spouse;
            mSuffix = suffix;
            mTitle = title;
            mWebPage = webPage;
            mYomiCompanyName = yomiCompanyName;
            mYomiFirstName = yomiFirstName;
            mYomiLastName = yomiLastName;
        }

        /**
         * 61-argument factory without alias and weighted rank. It forwards every value in order
         * with two nulls inserted after fileAs. Almost all parameters are plain strings, so a
         * shifted argument compiles and lands in the wrong field; keep this list and its
         * forwarding call in step with the 63-argument form.
         */
        public static ContactsProperties createInstance(
                String accountName,
                String anniversary,
                String assistantName,
                String assistantPhoneNumber,
                String birthday,
                String businessAddressCity,
                String businessAddressCountry,
                String businessAddressPostalCode,
                String businessAddressState,
                String businessAddressStreet,
                String body,
                String businessFaxNumber,
                String businessPhoneNumber,
                String business2PhoneNumber,
                String carPhoneNumber,
                com.rentebex.eas.engine.protocol.namespace.Contacts.CategoriesElement categories,
                ChildrenElement children,
                String companyMainPhone,
                String companyName,
                String customerId,
                String department,
                String email1Address,
                String email2Address,
                String email3Address,
                String fileAs,
                String firstName,
                String governmentId,
                String homeAddressCity,
                String homeAddressCountry,
                String homeAddressPostalCode,
                String homeAddressState,
                String homeAddressStreet,
                String homeFaxNumber,
                String homePhoneNumber,
                String home2PhoneNumber,
                String imAddress,
                String imAddress2,
                String imAddress3,
                String jobTitle,
                String lastName,
                String managerName,
                String middleName,
                String mms,
                String mobilePhoneNumber,
                String nickName,
                String officeLocation,
                String otherAddressCity,
                String otherAddressCountry,
                String otherAddressPostalCode,
                String otherAddressState,
                String otherAddressStreet,
                String pagerNumber,
                byte[] picture,
                String radioPhoneNumber,
                String spouse,
                String suffix,
                String title,
                String webPage,
                String yomiCompanyName,
                String yomiFirstName,
                String yomiLastName) {
           // The two nulls sit exactly between fileAs and firstName, the alias and weightedRank
           // slots of the longer overload.
           return createInstance(accountName, anniversary, assistantName, assistantPhoneNumber,
                    birthday, businessAddressCity, businessAddressCountry, businessAddressPostalCode,
                    businessAddressState, businessAddressStreet, body, businessFaxNumber, businessPhoneNumber,
                    business2PhoneNumber, carPhoneNumber, categories, children, companyMainPhone, companyName,
                    customerId, department, email1Address, email2Address, email3Address, fileAs, null,
                    null, firstName, governmentId, homeAddressCity, homeAddressCountry,
                    homeAddressPostalCode, homeAddressState, homeAddressStreet, homeFaxNumber,
                    homePhoneNumber, home2PhoneNumber, imAddress, imAddress2, imAddress3, jobTitle,
                    lastName, managerName, middleName, mms, mobilePhoneNumber, nickName,
                    officeLocation, otherAddressCity, otherAddressCountry, otherAddressPostalCode,
                    otherAddressState, otherAddressStreet, pagerNumber, picture, radioPhoneNumber,
                    spouse, suffix, title, webPage, yomiCompanyName, yomiFirstName, yomiLastName);
        }

        /**
         * Wraps each string with its element's createInstance and always returns a new holder; no
         * contact value is required. Body size and truncation are passed as null, categories and
         * children pass through unchanged, and the picture is wrapped from bytes.
         */
        public static ContactsProperties createInstance(
                String accountName,
                String anniversary,
                String assistantName,
                String assistantPhoneNumber,
                String birthday,
                String businessAddressCity,
                String businessAddressCountry,
                String businessAddressPostalCode,
                String businessAddressState,
                String businessAddressStreet,
                String body,
                String businessFaxNumber,
                String businessPhoneNumber,
                String business2PhoneNumber,
                String carPhoneNumber,
                com.rentebex.eas.engine.protocol.namespace.Contacts.CategoriesElement categories,
                ChildrenElement children,
                String companyMainPhone,
                String companyName,
                String customerId,
                String department,
                String email1Address,
                String email2Address,
                String email3Address,
                String fileAs,
                String alias,
                String weightedRank,
                String firstName,
                String governmentId,
                String homeAddressCity,
                String homeAddressCountry,
                String homeAddressPostalCode,
                String homeAddressState,
                String homeAddressStreet,
                String homeFaxNumber,
                String homePhoneNumber,
                String home2PhoneNumber,
                String imAddress,
                String imAddress2,
                String imAddress3,
                String jobTitle,
                String lastName,
                String managerName,
                String middleName,
                String mms,
                String mobilePhoneNumber,
                String nickName,
                String officeLocation,
                String otherAddressCity,
                String otherAddressCountry,
                String otherAddressPostalCode,
                String otherAddressState,
                String otherAddressStreet,
                String pagerNumber,
                byte[] picture,
                String radioPhoneNumber,
                String spouse,
                String suffix,
                String title,
                String webPage,
                String yomiCompanyName,
                String yomiFirstName,
                String yomiLastName) {
            // Argument order matches the private constructor. The two nulls after the body are the
            // body-size and truncation slots.
            return new ContactsProperties(
                    AccountNameElement.createInstance(accountName),
                    AnniversaryElement.createInstance(anniversary),
                    AssistantNameElement.createInstance(assistantName),
                    AssistantPhoneNumberElement.createInstance(assistantPhoneNumber),
                    BirthdayElement.createInstance(birthday),
                    BusinessAddressCityElement.createInstance(businessAddressCity),
                    BusinessAddressCountryElement.createInstance(businessAddressCountry),
                    BusinessAddressPostalCodeElement.createInstance(businessAddressPostalCode),
                    BusinessAddressStateElement.createInstance(businessAddressState),
                    BusinessAddressStreetElement.createInstance(businessAddressStreet),
                    com.rentebex.eas.engine.protocol.namespace.Contacts.BodyElement.createInstance(body),
                    null, null,
                    BusinessFaxNumberElement.createInstance(businessFaxNumber),
                    BusinessPhoneNumberElement.createInstance(businessPhoneNumber),
                    Business2PhoneNumberElement.createInstance(business2PhoneNumber),
                    CarPhoneNumberElement.createInstance(carPhoneNumber),
                    categories, children,
                    CompanyMainPhoneElement.createInstance(companyMainPhone),
                    CompanyNameElement.createInstance(companyName),
                    CustomerIdElement.createInstance(customerId),
                    DepartmentElement.createInstance(department),
                    Email1AddressElement.createInstance(email1Address),
                    Email2AddressElement.createInstance(email2Address),
                    Email3AddressElement.createInstance(email3Address),
                    FileAsElement.createInstance(fileAs),
                    AliasElement.createInstance(alias),
                    WeightedRankElement.createInstance(weightedRank),
                    FirstNameElement.createInstance(firstName),
                    GovernmentIdElement.createInstance(governmentId),
                    HomeAddressCityElement.createInstance(homeAddressCity),
                    HomeAddressCountryElement.createInstance(homeAddressCountry),
                    HomeAddressPostalCodeElement.createInstance(homeAddressPostalCode),
                    HomeAddressStateElement.createInstance(homeAddressState),
                    HomeAddressStreetElement.createInstance(homeAddressStreet),
                    HomeFaxNumberElement.createInstance(homeFaxNumber),
                    HomePhoneNumberElement.createInstance(homePhoneNumber),
                    Home2PhoneNumberElement.createInstance(home2PhoneNumber),
                    IMAddressElement.createInstance(imAddress),
                    IMAddress2Element.createInstance(imAddress2),
                    IMAddress3Element.createInstance(imAddress3),
                    JobTitleElement.createInstance(jobTitle),
                    LastNameElement.createInstance(lastName),
                    ManagerNameElement.createInstance(managerName),
                    MiddleNameElement.createInstance(middleName),
                    MMSElement.createInstance(mms),
                    MobilePhoneNumberElement.createInstance(mobilePhoneNumber),
                    NickNameElement.createInstance(nickName),
                    OfficeLocationElement.createInstance(officeLocation),
                    OtherAddressCityElement.createInstance(otherAddressCity),
                    OtherAddressCountryElement.createInstance(otherAddressCountry),
                    OtherAddressPostalCodeElement.createInstance(otherAddressPostalCode),
                    OtherAddressStateElement.createInstance(otherAddressState),
                    OtherAddressStreetElement.createInstance(otherAddressStreet),
                    PagerNumberElement.createInstance(pagerNumber),
                    PictureElement.createInstance(picture),
                    RadioPhoneNumberElement.createInstance(radioPhoneNumber),
                    SpouseElement.createInstance(spouse),
                    SuffixElement.createInstance(suffix),
                    TitleElement.createInstance(title),
                    WebPageElement.createInstance(webPage),
                    YomiCompanyNameElement.createInstance(yomiCompanyName),
                    YomiFirstNameElement.createInstance(yomiFirstName),
                    YomiLastNameElement.createInstance(yomiLastName));
        }

        /**
         * Parses a contacts response node the same way as the calendar parser: document order,
         * later duplicates win, unknown tags are skipped, and the result is never null. Each tag
         * is compared by exact, case-sensitive name.
         */
        public static ContactsProperties createInstance(Element responseElement) {
            ContactsProperties properties = new ContactsProperties();

            int end = responseElement.getChildCount();
            for (int i = 0; i < end; i++) {
                // As in the other parsers, a non-Element child such as a text node would make this
                // cast throw.
                Element element = (Element)responseElement.getChild(i);

                // Phone fields are filled from tags spelled with Telephone:
                // AssistantTelephoneNumber, BusinessTelephoneNumber, Business2TelephoneNumber,
                // CarTelephoneNumber, HomeTelephoneNumber, Home2TelephoneNumber,
                // MobileTelephoneNumber and RadioTelephoneNumber. A tag spelled with Phone would
                // fall through unmatched.
                String tag = element.getName();
                // AirSyncBase attachments and body are checked first, so a child they accept never
                // reaches the plain Body branch that fills the Contacts-namespace mBody.
                if (AttachmentsElement.matches(element))
                    properties.mNewAttachments = AttachmentsElement.createInstance(element);
                else if (BodyElement.matches(element))
                    properties.mNewBody = BodyElement.createInstance(element);
                else if (tag.equals("NativeBodyType"))
                    properties.mNativeBodyType = NativeBodyTypeElement.createInstance(element);
                else if (tag.equals("AccountName"))
                    properties.mAccountName = AccountNameElement.createInstance(element);
                else if (tag.equals("Anniversary"))
                    properties.mAnniversary = AnniversaryElement.createInstance(element);
                else if (tag.equals("AssistantName"))
                    properties.mAssistantName = AssistantNameElement.createInstance(element);
                else if (tag.equals("AssistantTelephoneNumber"))
                    properties.mAssistantPhoneNumber = AssistantPhoneNumberElement.createInstance(element);
                else if (tag.equals("Birthday"))
                    properties.mBirthday = BirthdayElement.createInstance(element);
                else if (tag.equals("BusinessAddressCity"))
                    properties.mBusinessAddressCity = BusinessAddressCityElement.createInstance(element);
                else if (tag.equals("BusinessAddressCountry"))
                    properties.mBusinessAddressCountry = BusinessAddressCountryElement.createInstance(element);
                else if (tag.equals("BusinessAddressPostalCode"))
                    properties.mBusinessAddressPostalCode = BusinessAddressPostalCodeElement.createInstance(element);
                else if (tag.equals("BusinessAddressState"))
                    properties.mBusinessAddressState = BusinessAddressStateElement.createInstance(element);
                else if (tag.equals("BusinessAddressStreet"))
                    properties.mBusinessAddressStreet = BusinessAddressStreetElement.createInstance(element);
                else if (tag.equals("Body"))
                    properties.mBody = com.rentebex.eas.engine.protocol.namespace.Contacts.BodyElement.createInstance(element);
                else if (tag.equals("BodySize"))
                    properties.mBodySize = com.rentebex.eas.engine.protocol.namespace.Contacts.BodySizeElement.createInstance(element);
                else if (tag.equals("BodyTruncated"))
                    properties.mBodyTruncated = com.rentebex.eas.engine.protocol.namespace.Contacts.BodyTruncatedElement.createInstance(element);
                else if (tag.equals("BusinessFaxNumber"))
                    properties.mBusinessFaxNumber = BusinessFaxNumberElement.createInstance(element);
                else if (tag.equals("BusinessTelephoneNumber"))
                    properties.mBusinessPhoneNumber = BusinessPhoneNumberElement.createInstance(element);
                else if (tag.equals("Business2TelephoneNumber"))
                    properties.mBusiness2PhoneNumber = Business2PhoneNumberElement.createInstance(element);
                else if (tag.equals("CarTelephoneNumber"))
                    properties.mCarPhoneNumber = CarPhoneNumberElement.createInstance(element);
                else if (tag.equals("Categories"))
                    properties.mCategories = com.rentebex.eas.engine.protocol.namespace.Contacts.CategoriesElement.createInstance(element);
                else if (tag.equals("Children"))
                    properties.mChildren = ChildrenElement.createInstance(element);
               else if (tag.equals("CompanyMainPhone"))
                    properties.mCompanyMainPhone = CompanyMainPhoneElement.createInstance(element);
               else if (tag.equals("CompanyName"))
                    properties.mCompanyName = CompanyNameElement.createInstance(element);
               else if (tag.equals("CustomerId"))
                    properties.mCustomerId = CustomerIdElement.createInstance(element);
               else if (tag.equals("Department"))
                    properties.mDepartment = DepartmentElement.createInstance(element);
                else if (tag.equals("Email1Address"))
                    properties.mEmail1Address = Email1AddressElement.createInstance(element);
                else if (tag.equals("Email2Address"))
                    properties.mEmail2Address = Email2AddressElement.createInstance(element);
                else if (tag.equals("Email3Address"))
                    properties.mEmail3Address = Email3AddressElement.createInstance(element);
                else if (tag.equals("FileAs"))
                    properties.mFileAs = FileAsElement.createInstance(element);
                else if (tag.equals("Alias"))
                    properties.mAlias = AliasElement.createInstance(element);
                else if (tag.equals("WeightedRank"))
                    properties.mWeightedRank = WeightedRankElement.createInstance(element);
                else if (tag.equals("FirstName"))
                    properties.mFirstName = FirstNameElement.createInstance(element);
               else if (tag.equals("GovernmentId"))
                    properties.mGovernmentId = GovernmentIdElement.createInstance(element);
                else if (tag.equals("HomeAddressCity"))
                    properties.mHomeAddressCity = HomeAddressCityElement.createInstance(element);
                else if (tag.equals("HomeAddressCountry"))
                    properties.mHomeAddressCountry = HomeAddressCountryElement.createInstance(element);
                else if (tag.equals("HomeAddressPostalCode"))
                    properties.mHomeAddressPostalCode = HomeAddressPostalCodeElement.createInstance(element);
                else if (tag.equals("HomeAddressState"))
                    properties.mHomeAddressState = HomeAddressStateElement.createInstance(element);
                else if (tag.equals("HomeAddressStreet"))
                    properties.mHomeAddressStreet = HomeAddressStreetElement.createInstance(element);
                else if (tag.equals("HomeFaxNumber"))
                    properties.mHomeFaxNumber = HomeFaxNumberElement.createInstance(element);
                else if (tag.equals("HomeTelephoneNumber"))
                    properties.mHomePhoneNumber = HomePhoneNumberElement.createInstance(element);
                else if (tag.equals("Home2TelephoneNumber"))
                    properties.mHome2PhoneNumber = Home2PhoneNumberElement.createInstance(element);
                else if (tag.equals("IMAddress"))
                    properties.mIMAddress = IMAddressElement.createInstance(element);
               else if (tag.equals("IMAddress2"))
                    properties.mIMAddress2 = IMAddress2Element.createInstance(element);
               else if (tag.equals("IMAddress3"))
                    properties.mIMAddress3 = IMAddress3Element.createInstance(element);
                else if (tag.equals("JobTitle"))
                    properties.mJobTitle = JobTitleElement.createInstance(element);
                else if (tag.equals("LastName"))
                    properties.mLastName = LastNameElement.createInstance(element);
                else if (tag.equals("ManagerName"))
                    properties.mManagerName = ManagerNameElement.createInstance(element);
                else if (tag.equals("MiddleName"))
                    properties.mMiddleName = MiddleNameElement.createInstance(element);
                else if (tag.equals("MMS"))
                    properties.mMMS = MMSElement.createInstance(element);
                else if (tag.equals("MobileTelephoneNumber"))
                    properties.mMobilePhoneNumber = MobilePhoneNumberElement.createInstance(element);
                else if (tag.equals("NickName"))
                    properties.mNickName = NickNameElement.createInstance(element);
                else if (tag.equals("OfficeLocation"))
                    properties.mOfficeLocation = OfficeLocationElement.createInstance(element);
                else if (tag.equals("OtherAddressCity"))
                    properties.mOtherAddressCity = OtherAddressCityElement.createInstance(element);
                else if (tag.equals("OtherAddressCountry"))
                    properties.mOtherAddressCountry = OtherAddressCountryElement.createInstance(element);
                else if (tag.equals("OtherAddressPostalCode"))
                    properties.mOtherAddressPostalCode = OtherAddressPostalCodeElement.createInstance(element);
                else if (tag.equals("OtherAddressState"))
                    properties.mOtherAddressState = OtherAddressStateElement.createInstance(element);
                else if (tag.equals("OtherAddressStreet"))
                    properties.mOtherAddressStreet = OtherAddressStreetElement.createInstance(element);
                else if (tag.equals("PagerNumber"))
                    properties.mPagerNumber = PagerNumberElement.createInstance(element);
                else if (tag.equals("Picture")) {
                    properties.mPicture = PictureElement.createInstance(element);
                }
                else if (tag.equals("RadioTelephoneNumber"))
                    properties.mRadioPhoneNumber = RadioPhoneNumberElement.createInstance(element);
                else if (tag.equals("Spouse"))
                    properties.mSpouse = SpouseElement.createInstance(element);
                else if (tag.equals("Suffix"))
                    properties.mSuffix = SuffixElement.createInstance(element);
                else if (tag.equals("Title"))
                    properties.mTitle = TitleElement.createInstance(element);
                else if (tag.equals("Webpage"))
                    properties.mWebPage = WebPageElement.createInstance(element);
                else if (tag.equals("YomiCompanyName"))
                    properties.mYomiCompanyName = YomiCompanyNameElement.createInstance(element);
                else if (tag.equals("YomiFirstName"))
                    properties.mYomiFirstName = YomiFirstNameElement.createInstance(element);
                else if (tag.equals("YomiLastName"))
                    properties.mYomiLastName = YomiLastNameElement.createInstance(element);
            }

            // Returned as is; fields for tags that never appeared stay null.
            return properties;
        }
    }

    /**
     * Holder for one email's typed elements. Its no-argument and main constructors are public, so
     * callers may also fill it directly. The other constructors chain from narrower argument lists
     * down to the 31-argument one, the only constructor that assigns fields.
     */
    public static class EmailProperties {
        /**
         * AirSyncBase parts; only the response parser sets them, and only the email response
         * branch hands mNewAttachments to the container.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement mNativeBodyType;

        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement mNewAttachments;
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement mNewBody;

        /**
         * Email-namespace attachments, used by getAttachmentInfos when the container has no
         * AirSyncBase attachments.
         */
        public com.rentebex.eas.engine.protocol.namespace.Email.AttachmentsElement mAttachments;
        /**
         * Email-namespace body and its size and truncation flag. The container adds all three in
         * the first email group.
         */
        public com.rentebex.eas.engine.protocol.namespace.Email.BodyElement mBody;
        public com.rentebex.eas.engine.protocol.namespace.Email.BodySizeElement mBodySize;
        public com.rentebex.eas.engine.protocol.namespace.Email.BodyTruncatedElement mBodyTruncated;
        public com.rentebex.eas.engine.protocol.namespace.Email.CategoriesElement mCategories;
        public ContentClassElement mContentClass;
        /**
         * Filled from the CC tag, in capitals, although the field is spelled mCc.
         */
        public CcElement mCc;
        public DateReceivedElement mDateReceived;
        public DisplayToElement mDisplayTo;
        public FlagElement mFlag;
        public FromElement mFrom;
        /**
         * Email-namespace importance; the Tasks holder uses a different ImportanceElement type.
         */
        public com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement mImportance;
        public InternetCPIDElement mInternetCPID;
        public MeetingRequestElement mMeetingRequest;
        public com.rentebex.eas.engine.protocol.namespace.Email.MessageClassElement mMessageClass;
        public MIMEDataElement mMimeData;
        public MIMESizeElement mMimeSize;
        public MIMETruncatedElement mMimeTruncated;
        public ReadElement mRead;
        public ReplyToElement mReplyTo;
        public com.rentebex.eas.engine.protocol.namespace.Email.SubjectElement mSubject;
        public ThreadTopicElement mThreadTopic;
        public ToElement mTo;
        /**
         * The eight fields from here down are set only by the response parser or the 31-argument
         * constructor.
         */
        public UmCallerIDElement mUmCallerID;
        public UmUserNotesElement mUmUserNotes;
        public ConversationIdElement mConversationId;
        public ConversationIndexElement mConversationIndex;
        public LastVerbExecutedElement mLastVerbExecuted;
        public LastVerbExecutionTimeElement mLastVerbExecutionTime;
        public ReceivedAsBccElement mReceivedAsBcc;
        public SenderElement mSender;

        /**
         * Leaves every field null; the response parser starts from this state.
         */
        public EmailProperties() {
        }

        /**
         * 23-argument form. It forwards to the full constructor with null for the eight trailing
         * fields: UmCallerID, UmUserNotes, conversation id and index, last verb and its time,
         * received-as-BCC and sender.
         */
        public EmailProperties(
                com.rentebex.eas.engine.protocol.namespace.Email.AttachmentsElement attachments,
                com.rentebex.eas.engine.protocol.namespace.Email.BodyElement body,
                com.rentebex.eas.engine.protocol.namespace.Email.BodySizeElement bodySize,
                com.rentebex.eas.engine.protocol.namespace.Email.BodyTruncatedElement bodyTruncated,
                com.rentebex.eas.engine.protocol.namespace.Email.CategoriesElement categoires,
                ContentClassElement contentClass,
                CcElement cc,
                DateReceivedElement dateReceived,
                DisplayToElement displayTo,
                FlagElement flag,
                FromElement from,
                com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement importance,
                InternetCPIDElement internetCPID,
                MeetingRequestElement meetingRequest,
                com.rentebex.eas.engine.protocol.namespace.Email.MessageClassElement messageClass,
                MIMEDataElement mimeData,
                MIMESizeElement mimeSize,
                MIMETruncatedElement mimeTruncated,
                ReadElement read,
                ReplyToElement replyTo,
                com.rentebex.eas.engine.protocol.namespace.Email.SubjectElement subject,
                ThreadTopicElement threadTopic,
                ToElement to) {
            this(attachments,body, bodySize,bodyTruncated,categoires, contentClass, cc,dateReceived,
                    displayTo, flag, from, importance, internetCPID, meetingRequest, messageClass, mimeData, mimeSize,
                    mimeTruncated, read, replyTo, subject, threadTopic, to,null, null, null, null, null, null, null, null);
        }

        /**
         * Full constructor, assigning each argument to its field one to one. The categoires
         * parameter feeds mCategories; the AirSyncBase fields are left untouched.
         */
        public EmailProperties(
                com.rentebex.eas.engine.protocol.namespace.Email.AttachmentsElement attachments,
                com.rentebex.eas.engine.protocol.namespace.Email.BodyElement body,
                com.rentebex.eas.engine.protocol.namespace.Email.BodySizeElement bodySize,
                com.rentebex.eas.engine.protocol.namespace.Email.BodyTruncatedElement bodyTruncated,
                com.rentebex.eas.engine.protocol.namespace.Email.CategoriesElement categoires,
                ContentClassElement contentClass,
                CcElement cc,
                DateReceivedElement dateReceived,
                DisplayToElement displayTo,
                FlagElement flag,
                FromElement from,
                com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement importance,
                InternetCPIDElement internetCPID,
                MeetingRequestElement meetingRequest,
                com.rentebex.eas.engine.protocol.namespace.Email.MessageClassElement messageClass,
                MIMEDataElement mimeData,
                MIMESizeElement mimeSize,
                MIMETruncatedElement mimeTruncated,
                ReadElement read,
                ReplyToElement replyTo,
                com.rentebex.eas.engine.protocol.namespace.Email.SubjectElement subject,
                ThreadTopicElement threadTopic,
                ToElement to,
                UmCallerIDElement umCallerID,
                UmUserNotesElement umUserNotes,
                ConversationIdElement conversationId,
                ConversationIndexElement conversationIndex,
                LastVerbExecutedElement lastVerbExecuted,
                LastVerbExecutionTimeElement lastVerbExecutionTime,
                ReceivedAsBccElement receivedAsBcc,
                SenderElement sender) {
            mAttachments = attachments;
            mBody = body;
            mBodySize = bodySize;
            mBodyTruncated = bodyTruncated;
            mCategories = categoires;
            mContentClass = contentClass;
            mCc = cc;
            mDateReceived = dateReceived;
            mDisplayTo = displayTo;
            mFlag = flag;
            mFrom = from;
            mImportance = importance;
            mInternetCPID = internetCPID;
            mMeetingRequest = meetingRequest;
            mMessageClass = messageClass;
            mMimeData = mimeData;
            mMimeSize = mimeSize;
            mMimeTruncated = mimeTruncated;
            mRead = read;
            mReplyTo = replyTo;
            mSubject = subject;
            mThreadTopic = threadTopic;
            mTo = to;
            mUmCallerID = umCallerID;
            mUmUserNotes = umUserNotes;
            mConversationId = conversationId;
            mConversationIndex = conversationIndex;
            mLastVerbExecuted = lastVerbExecuted;
            mLastVerbExecutionTime = lastVerbExecutionTime;
            mReceivedAsBcc = receivedAsBcc;
            mSender = sender;
        }

        /**
         * Package-private 14-argument form for the common header fields. It passes null for
         * content class, display-to, flag, InternetCPID, meeting request, MIME data, size and
         * truncation, and thread topic, then the 23-argument form adds the eight trailing nulls.
         */
        EmailProperties(
                com.rentebex.eas.engine.protocol.namespace.Email.AttachmentsElement attachments,
                com.rentebex.eas.engine.protocol.namespace.Email.BodyElement body,
                com.rentebex.eas.engine.protocol.namespace.Email.BodySizeElement bodySize,
                com.rentebex.eas.engine.protocol.namespace.Email.BodyTruncatedElement bodyTruncated,
                com.rentebex.eas.engine.protocol.namespace.Email.CategoriesElement categories,
                CcElement cc,
                DateReceivedElement dateReceived,
                FromElement from,
                com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement importance,
                com.rentebex.eas.engine.protocol.namespace.Email.MessageClassElement messageClass,
                ReadElement read,
                ReplyToElement replyTo,
                com.rentebex.eas.engine.protocol.namespace.Email.SubjectElement subject,
                ToElement to) {
            // Positions follow the 23-argument constructor. Each null sits in the slot of a field
            // this form does not take.
            this(attachments, body, bodySize, bodyTruncated, categories, null, cc, dateReceived, null, null, from,
                    importance, null, null, messageClass, null, null, null, read, replyTo, subject, null, to);
        }

        /**
         * Package-private string form. Most values are wrapped with new, so those slots hold an
         * element object even when the string is null. MIME size, MIME truncated and read go
         * through createInstance, and importance through getInstance, so their null handling is
         * decided by those classes. Body size and truncation are null; attachments, categories,
         * flag and meeting request pass through.
         */
        EmailProperties(
                com.rentebex.eas.engine.protocol.namespace.Email.AttachmentsElement attachments,
                String body_,
                com.rentebex.eas.engine.protocol.namespace.Email.CategoriesElement categories,
                String contentClass_,
                String cc_,
                String dateReceived_,
                String displayTo_,
                FlagElement flag,
                String from_,
                String importance_,
                String internetCPID_,
                MeetingRequestElement meetingRequest,
                String messageClass_,
                String mimeData_,
                String mimeSize_,
                String mimeTruncated_,
                String read_,
                String replyTo_,
                String subject_,
                String threadTopic_,
                String to_) {
            // Argument order follows the 23-argument constructor, which then appends the eight
            // trailing nulls.
            this(attachments,
                    new com.rentebex.eas.engine.protocol.namespace.Email.BodyElement(body_),
                    null, null, categories,
                    new ContentClassElement(contentClass_),
                    new CcElement(cc_),
                    new DateReceivedElement(dateReceived_),
                    new DisplayToElement(displayTo_),
                    flag,
                    new FromElement(from_),
                    com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement.getInstance(importance_),
                    new InternetCPIDElement(internetCPID_),
                    meetingRequest,
                    new com.rentebex.eas.engine.protocol.namespace.Email.MessageClassElement(messageClass_),
                    new MIMEDataElement(mimeData_),
                    MIMESizeElement.createInstance(mimeSize_),
                    MIMETruncatedElement.createInstance(mimeTruncated_),
                    ReadElement.createInstance(read_),
                    new ReplyToElement(replyTo_),
                    new com.rentebex.eas.engine.protocol.namespace.Email.SubjectElement(subject_),
                    new ThreadTopicElement(threadTopic_),
                    new ToElement(to_));
        }

        /**
         * Builds a holder for a read-state or flag change. It returns null with a message unless
         * read or flagItem is non-null, so categories alone are not enough. For example, read set
         * and flagItem null gives a holder where only mRead and mCategories are set.
         */
        public static EmailProperties createInstance(
                ReadElement read,
                FlagElement flagItem,
                com.rentebex.eas.engine.protocol.namespace.Email.CategoriesElement message) {
            EmailProperties email;

            // Either value suffices and both may be given; the categories argument, named message,
            // is not part of the check.
            if (read != null || flagItem != null)
                email = new EmailProperties(
                        null, null, null, null, message, null, null, null, null, flagItem, null,
                        null, null, null, null, null, null, null, read, null, null, null, null);
            else {
                // The message shows both inputs, which are both null whenever this branch runs.
                System.err.println(String.format("Required: Read[%s], Flag[%s]", read, flagItem));
                email = null;
            }

            return email;
        }

        /**
         * Parses an email response node into a fresh holder with the same loop rules as the other
         * parsers: document order, later duplicates win, unknown tags are ignored, and the result
         * is never null.
         */
        public static EmailProperties createInstance(Element responseElement) {
            EmailProperties properties = new EmailProperties();

            int end = responseElement.getChildCount();
            for (int i = 0; i < end; i++) {
                // Text children are not expected; the cast requires every child to be an Element.
                Element element = (Element)responseElement.getChild(i);

                // Exact names are required, including CC in capitals, MIMEData, MIMESize and
                // MIMETruncated.
                String tag = element.getName();
                // AirSyncBase matches are tried before the plain Attachments and Body tags, so
                // only children they reject fill the Email-namespace mAttachments and mBody.
                if (AttachmentsElement.matches(element))
                    properties.mNewAttachments = AttachmentsElement.createInstance(element);
                else if (BodyElement.matches(element))
                    properties.mNewBody = BodyElement.createInstance(element);
                else if (tag.equals("NativeBodyType"))
                    properties.mNativeBodyType = NativeBodyTypeElement.createInstance(element);
                else if (tag.equals("Attachments"))
                    properties.mAttachments = com.rentebex.eas.engine.protocol.namespace.Email.AttachmentsElement.createInstance(element);
                else if (tag.equals("Body"))
                    properties.mBody = com.rentebex.eas.engine.protocol.namespace.Email.BodyElement.createInstance(element);
                else if (tag.equals("BodySize"))
                    properties.mBodySize = com.rentebex.eas.engine.protocol.namespace.Email.BodySizeElement.createInstance(element);
                else if (tag.equals("BodyTruncated"))
                    properties.mBodyTruncated = com.rentebex.eas.engine.protocol.namespace.Email.BodyTruncatedElement.createInstance(element);
                else if (tag.equals("Categories"))
                    properties.mCategories = com.rentebex.eas.engine.protocol.namespace.Email.CategoriesElement.createInstance(element);
                else if (tag.equals("ContentClass"))
                    properties.mContentClass = ContentClassElement.createInstance(element);
                else if (tag.equals("CC"))
                    properties.mCc = CcElement.createInstance(element);
                else if (tag.equals("DateReceived"))
                    properties.mDateReceived = DateReceivedElement.createInstance(element);
                else if (tag.equals("DisplayTo"))
                    properties.mDisplayTo = DisplayToElement.createInstance(element);
                else if (tag.equals("Flag"))
                    properties.mFlag = FlagElement.createInstance(element);
                else if (tag.equals("From"))
                    properties.mFrom = FromElement.createInstance(element);
                else if (tag.equals("Importance"))
                    properties.mImportance = com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement.createInstance(element);
                else if (tag.equals("InternetCPID"))
                    properties.mInternetCPID = InternetCPIDElement.createInstance(element);
                else if (tag.equals("MeetingRequest"))
                    properties.mMeetingRequest = MeetingRequestElement.createInstance(element);
                else if (tag.equals("MessageClass"))
                    properties.mMessageClass = com.rentebex.eas.engine.protocol.namespace.Email.MessageClassElement.createInstance(element);
                else if (tag.equals("MIMEData"))
                    properties.mMimeData = MIMEDataElement.createInstance(element);
                else if (tag.equals("MIMESize"))
                    properties.mMimeSize = MIMESizeElement.createInstance(element);
                else if (tag.equals("MIMETruncated"))
                    properties.mMimeTruncated = MIMETruncatedElement.createInstance(element);
                else if (tag.equals("Read"))
                    properties.mRead = ReadElement.createInstance(element);
                else if (tag.equals("ReplyTo"))
                    properties.mReplyTo = ReplyToElement.createInstance(element);
                else if (tag.equals("Subject"))
                    properties.mSubject = com.rentebex.eas.engine.protocol.namespace.Email.SubjectElement.createInstance(element);
                else if (tag.equals("ThreadTopic"))
                    properties.mThreadTopic = ThreadTopicElement.createInstance(element);
                else if (tag.equals("To"))
                    properties.mTo = ToElement.createInstance(element);
                else if (tag.equals("UmCallerID"))
                    properties.mUmCallerID = UmCallerIDElement.createInstance(element);
                else if (tag.equals("UmUserNotes"))
                    properties.mUmUserNotes = UmUserNotesElement.createInstance(element);
                else if (tag.equals("ConversationId"))
                    properties.mConversationId = ConversationIdElement.createInstance(element);
                else if (tag.equals("ConversationIndex"))
                    properties.mConversationIndex = ConversationIndexElement.createInstance(element);
                else if (tag.equals("LastVerbExecuted"))
                    properties.mLastVerbExecuted = LastVerbExecutedElement.createInstance(element);
                else if (tag.equals("LastVerbExecutionTime"))
                    properties.mLastVerbExecutionTime = LastVerbExecutionTimeElement.createInstance(element);
                else if (tag.equals("ReceivedAsBcc"))
                    properties.mReceivedAsBcc = ReceivedAsBccElement.createInstance(element);
                else if (tag.equals("Sender"))
                    properties.mSender = SenderElement.createInstance(element);
            }

            // Returned even when empty; the caller decides which fields it needs.
            return properties;
        }
    }

    /**
     * Holder for one task's typed elements. The string factory wraps values without checking any,
     * and the response parser fills fields by exact tag name. Its unqualified element types come
     * from the Tasks package imports.
     */
    public static class TasksProperties {
        /**
         * AirSyncBase parts, set only by the response parser.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement mNativeBodyType;

        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement mNewAttachments;
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement mNewBody;

        /**
         * Tasks-namespace body with its size and truncation; the string factory leaves size and
         * truncation null.
         */
        public com.rentebex.eas.engine.protocol.namespace.Tasks.BodyElement mBody;
        public BodySizeElement mBodySize;
        public BodyTruncatedElement mBodyTruncated;
        public com.rentebex.eas.engine.protocol.namespace.Tasks.CategoriesElement mCategories;
        public CompleteElement mComplete;
        public DateCompletedElement mDateCompleted;
        public DueDateElement mDueDate;
        /**
         * The Tasks-package ImportanceElement, not the Email one used by the email and SMS
         * holders.
         */
        public ImportanceElement mImportance;
        /**
         * Filled from the IsRecurring tag; the string factory wraps it from a string.
         */
        public IsRecurringElement mIsRecurring;
        public RecurrenceElement mRecurrence;
        public ReminderSetElement mReminderSet;
        public ReminderTimeElement mReminderTime;
        /**
         * Filled from the CompressedRTF tag; the string factory builds it from a byte array.
         */
        public RTFElement mRTF;
        public SensitivityElement mSensitivity;
        public StartDateElement mStartDate;
        public com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement mSubject;
        /**
         * Filled from UTCDueDate and UTCStartDate, with UTC in capitals in the tags.
         */
        public UtcDueDateElement mUtcDueDate;
        public UtcStartDateElement mUtcStartDate;

        /**
         * Empty constructor for the response parser.
         */
        private TasksProperties() {
            // leave empty
        }

        /**
         * Assigns every task field, leaving the three AirSyncBase fields null.
         */
        private TasksProperties(
                com.rentebex.eas.engine.protocol.namespace.Tasks.BodyElement body,
                BodySizeElement bodySize,
                BodyTruncatedElement bodyTruncated,
                com.rentebex.eas.engine.protocol.namespace.Tasks.CategoriesElement categories,
                CompleteElement complete,
                DateCompletedElement dateCompleted,
                DueDateElement dueDate,
                ImportanceElement importance,
                IsRecurringElement isRecurring,
                RecurrenceElement recurrence,
                ReminderSetElement reminderSet,
                ReminderTimeElement reminderTime,
                RTFElement rtf,
                SensitivityElement sensitivity,
                StartDateElement startDate,
                com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement subject,
                UtcDueDateElement utcDueDate,
                UtcStartDateElement utcStartDate) {
            mBody = body;
            mBodySize = bodySize;
            mBodyTruncated = bodyTruncated;
            mCategories = categories;
            mComplete = complete;
            mDateCompleted = dateCompleted;
            mDueDate = dueDate;
            mImportance = importance;
            mIsRecurring = isRecurring;
            mRecurrence = recurrence;
            mReminderSet = reminderSet;
            mReminderTime = reminderTime;
            mRTF = rtf;
            mSensitivity = sensitivity;
            mStartDate = startDate;
            mSubject = subject;
            mUtcDueDate = utcDueDate;
            mUtcStartDate = utcStartDate;
        }

        /**
         * Wraps each value with its element factory and always returns a new holder; no task value
         * is required. Body size and truncation are null, categories and recurrence pass through
         * unchanged, and rtf_ is a byte array rather than text.
         */
        public static TasksProperties createInstance(
                String body_,
                com.rentebex.eas.engine.protocol.namespace.Tasks.CategoriesElement categories,
                String complete_,
                String dateCompleted_,
                String dueDate_,
                String importance_,
                String isRecurring_,
                RecurrenceElement recurrence,
                String reminderSet_,
                String reminderTime_,
                byte[] rtf_,
                String sensitivity_,
                String startDate_,
                String subject_,
                String utcDueDate_,
                String utcStartDate_) {
            // Argument order matches the private constructor; the two nulls after the body fill
            // the size and truncation slots.
            return new TasksProperties(
                    com.rentebex.eas.engine.protocol.namespace.Tasks.BodyElement.createInstance(body_),
                    null, null, categories,
                    CompleteElement.createInstance(complete_),
                    DateCompletedElement.createInstance(dateCompleted_),
                    DueDateElement.createInstance(dueDate_),
                    ImportanceElement.createInstance(importance_),
                    IsRecurringElement.createInstance(isRecurring_),
                    recurrence,
                    ReminderSetElement.createInstance(reminderSet_),
                    ReminderTimeElement.createInstance(reminderTime_),
                    RTFElement.createInstance(rtf_),
                    SensitivityElement.createInstance(sensitivity_),
                    StartDateElement.createInstance(startDate_),
                    com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement.createInstance(subject_),
                    UtcDueDateElement.createInstance(utcDueDate_),
                    UtcStartDateElement.createInstance(utcStartDate_));
        }

        /**
         * Parses a task response node with the shared loop rules: document order, later duplicates
         * win, unknown tags are skipped, and the result is never null.
         */
        public static TasksProperties createInstance(Element responseElement) {
            TasksProperties properties = new TasksProperties();

            int end = responseElement.getChildCount();
            for (int i = 0; i < end; i++) {
                // Each child must be an Element; a text child would throw ClassCastException at
                // this cast.
                Element element = (Element)responseElement.getChild(i);

                // Tags such as CompressedRTF, UTCDueDate and UTCStartDate differ from the field
                // names and must match exactly.
                String tag = element.getName();
                // AirSyncBase attachments and body are checked before the plain Body tag, so a
                // child they accept never fills the Tasks-namespace mBody.
                if (AttachmentsElement.matches(element))
                    properties.mNewAttachments = AttachmentsElement.createInstance(element);
                else if (BodyElement.matches(element))
                    properties.mNewBody = BodyElement.createInstance(element);
                else if (tag.equals("NativeBodyType"))
                    properties.mNativeBodyType = NativeBodyTypeElement.createInstance(element);
                else if (tag.equals("Body"))
                    properties.mBody = com.rentebex.eas.engine.protocol.namespace.Tasks.BodyElement.createInstance(element);
                else if (tag.equals("BodySize"))
                    properties.mBodySize = BodySizeElement.createInstance(element);
                else if (tag.equals("BodyTruncated"))
                    properties.mBodyTruncated = BodyTruncatedElement.createInstance(element);
                else if (tag.equals("Categories"))
                    properties.mCategories = com.rentebex.eas.engine.protocol.namespace.Tasks.CategoriesElement.createInstance(element);
                else if (tag.equals("Complete"))
                    properties.mComplete = CompleteElement.createInstance(element);
                else if (tag.equals("DateCompleted"))
                    properties.mDateCompleted = DateCompletedElement.createInstance(element);
                else if (tag.equals("DueDate"))
                    properties.mDueDate = DueDateElement.createInstance(element);
                else if (tag.equals("Importance"))
                    properties.mImportance = ImportanceElement.createInstance(element);
                else if (tag.equals("IsRecurring"))
                    properties.mIsRecurring = IsRecurringElement.createInstance(element);
                else if (tag.equals("Recurrence"))
                    properties.mRecurrence = RecurrenceElement.createInstance(element);
                else if (tag.equals("ReminderSet"))
                    properties.mReminderSet = ReminderSetElement.createInstance(element);
                else if (tag.equals("ReminderTime"))
                    properties.mReminderTime = ReminderTimeElement.createInstance(element);
                else if (tag.equals("CompressedRTF"))
                    properties.mRTF = RTFElement.createInstance(element);
                else if (tag.equals("Sensitivity"))
                    properties.mSensitivity = SensitivityElement.createInstance(element);
                else if (tag.equals("StartDate"))
                    properties.mStartDate = StartDateElement.createInstance(element);
                else if (tag.equals("Subject"))
                    properties.mSubject = com.rentebex.eas.engine.protocol.namespace.Tasks.SubjectElement.createInstance(element);
                else if (tag.equals("UTCDueDate"))
                    properties.mUtcDueDate = UtcDueDateElement.createInstance(element);
                else if (tag.equals("UTCStartDate"))
                    properties.mUtcStartDate = UtcStartDateElement.createInstance(element);
            }

            // Fields for absent tags remain null.
            return properties;
        }
    }

    /**
     * Holder for a note. Unlike the other holders, it keeps AirSyncBase attachments and body in
     * mAttachments and mBody and has no namespace-specific body. Its subject, message class and
     * last-modified date types come from the Notes package.
     */
    public static class  NotesProperties {
        /**
         * AirSyncBase attachments, set only by the response parser.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.AttachmentsElement mAttachments;
        /**
         * AirSyncBase body. The NOTES response branch passes it to the container as the shared
         * body.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement mBody;
        /**
         * Set only by the response parser; the string factory passes null.
         */
        public com.rentebex.eas.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement mNativeBodyType;

        public SubjectElement mSubject;
        public MessageClassElement mMessageClass;
        public LastModifiedDateElement mLastModifiedDate;
        public com.rentebex.eas.engine.protocol.namespace.Notes.CategoriesElement mCategories;

        /**
         * Empty constructor for the response parser.
         */
        private NotesProperties() {
            // leave empty
        }

        /**
         * The categoires parameter feeds mCategories. Attachments are not a parameter, so this
         * path leaves mAttachments null.
         */
        private NotesProperties(
                com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement body,
                NativeBodyTypeElement nativeBodyType,
                SubjectElement subject,
                MessageClassElement messageClass,
                LastModifiedDateElement lastModifiedDate,
                com.rentebex.eas.engine.protocol.namespace.Notes.CategoriesElement categoires) {
            mBody = body;
            mNativeBodyType = nativeBodyType;
            mSubject = subject;
            mMessageClass = messageClass;
            mLastModifiedDate = lastModifiedDate;
            mCategories = categoires;
        }

        /**
         * Builds a note from text values. The message class is always the fixed string
         * IPM.StickyNote, and last-modified date and native body type are null.
         * BodyElement.createInstance receives bodyType_ first, the reverse of this method's
         * parameter order.
         */
        public static NotesProperties createInstance(
                String body_,
                String bodyType_,
                String subject_,
                com.rentebex.eas.engine.protocol.namespace.Notes.CategoriesElement categories) {
            return new NotesProperties(
                        BodyElement.createInstance(bodyType_, body_),
                        null,
                        SubjectElement.createInstance(subject_),
                        MessageClassElement.createInstance("IPM.StickyNote"),
                        null,
                        categories);
        }

        /**
         * Parses a note response node. AirSyncBase attachments and body go straight into
         * mAttachments and mBody, followed by exact-name checks for NativeBodyType, Subject,
         * MessageClass, LastModifiedDate and Categories. Later duplicates win, unknown tags are
         * ignored, and the result is never null.
         */
        public static NotesProperties createInstance(Element responseElement) {
            NotesProperties properties = new NotesProperties();

            int end = responseElement.getChildCount();
            for (int i = 0; i < end; i++) {
                // The cast requires every child to be an Element, as in the other parsers.
                Element element = (Element)responseElement.getChild(i);

                String tag = element.getName();
                // The matches checks come first, so a Body child accepted by BodyElement is stored
                // as the note's AirSyncBase body.
                if (AttachmentsElement.matches(element))
                    properties.mAttachments = AttachmentsElement.createInstance(element);
                else if (BodyElement.matches(element))
                    properties.mBody = BodyElement.createInstance(element);
                else if (tag.equals("NativeBodyType"))
                    properties.mNativeBodyType = NativeBodyTypeElement.createInstance(element);
                else if (tag.equals("Subject"))
                    properties.mSubject = SubjectElement.createInstance(element);
                else if (tag.equals("MessageClass"))
                    properties.mMessageClass = MessageClassElement.createInstance(element);
                else if (tag.equals("LastModifiedDate"))
                    properties.mLastModifiedDate = LastModifiedDateElement.createInstance(element);
                else if (tag.equals("Categories"))
                    properties.mCategories = com.rentebex.eas.engine.protocol.namespace.Notes.CategoriesElement.createInstance(element);
            }

            // Returned whether or not a message class or subject was found.
            return properties;
        }
    }

    /**
     * Holder for a text message. It reuses Email-namespace types for recipient, sender, read
     * state, importance, date received, InternetCPID and flag, and an AirSyncBase body. The
     * container adds all eight as children but keeps no reference to the holder.
     */
    public static class  SMSProperties {
        /**
         * AirSyncBase body, built as plain text by the factory; the container adds it in the SMS
         * group.
         */
        public BodyElement mBody;
        public ToElement mTo;
        public FromElement mFrom;
        public ReadElement mRead;
        public com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement mImportance;
        public DateReceivedElement mDateReceived;
        public InternetCPIDElement mInternetCPID;
        public FlagElement mFlag;

        private SMSProperties() {
        }

        /**
         * Assigns all eight fields in order; the intrenalCPID parameter feeds mInternetCPID.
         */
        private SMSProperties(BodyElement body,
                               ToElement to,
                               FromElement from,
                               ReadElement read,
                               com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement importance,
                               DateReceivedElement dateReceived,
                               InternetCPIDElement intrenalCPID,
                               FlagElement flag) {
            mBody = body;
            mTo = to;
            mFrom = from;
            mRead = read;
            mImportance = importance;
            mDateReceived = dateReceived;
            mInternetCPID = intrenalCPID;
            mFlag = flag;
        }

        /**
         * Builds an SMS holder. nativeBody must be non-null because its length is read. To, from,
         * date and InternetCPID are wrapped with new, so those fields hold element objects even
         * for null strings. Read and importance go through their factories from a boolean and an
         * int, and the flag is a fresh element from FlagElement's no-argument factory.
         */
        public static SMSProperties createInstance(
                String nativeBody,
                String to,
                String from,
                boolean read,
                int importance,
                String dateReceived,
                String internalCpid
                ) {
            // The body type is passed as the decimal text of PLAIN_TEXT's enum value. The size
            // argument is nativeBody.length() in UTF-16 chars, so hello gives 5. False is passed
            // as the last argument.
            return new SMSProperties(
                    BodyElement.createInstance(
                            Integer.toString(TypeElement.PLAIN_TEXT.enumValue()),
                            nativeBody,
                            nativeBody.length(),
                            false),
                            new ToElement(to),
                            new FromElement(from),
                            ReadElement.createInstance(read),
                            com.rentebex.eas.engine.protocol.namespace.Email.ImportanceElement.getInstance(importance),
                            new DateReceivedElement(dateReceived),
                            new InternetCPIDElement(internalCpid),
                            FlagElement.createInstance());
        }
    }
}
