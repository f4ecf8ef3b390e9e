/*
 * Parses the meeting details of a meeting request message from a kdom element into public fields,
 * one per known child tag. It then adds the non-null fields to the container in a fixed order.
 * Most parts come from this package, while the message type comes from the Email2 namespace.
 * Instances are made only through createInstance, because the constructor is private.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Email2.MeetingMessageTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The meeting carried by a meeting request message (response side only).
 */
public final class MeetingRequestElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MeetingRequest";

    /**
     * These fields are public and writable, but the child list is filled once in createInstance.
     * Assigning a field later therefore does not change what toString or makeupRequestXML output.
     */
    public AllDayEventElement mAllDayEvent;
    public StartTimeElement mStartTime;
    public DtStampElement mDtStamp;
    public EndTimeElement mEndTime;
    public InstanceTypeElement mInstanceType;
    public LocationElement mLocation;
    public OrganizerElement mOrganizer;
    public RecurrenceIdElement mRecurrenceId;
    public ReminderElement mReminder;
    public ResponseRequestedElement mResponseRequested;
    public RecurrencesElement mRecurrences;
    public SensitivityElement mSensitivity;
    public BusyStatusElement mBusyStatus;
    public TimeZoneElement mTimeZone;
    public GlobalObjIdElement mGlobalObjId;
    public DisallowNewTimeProposalElement mDisallowNewTimeProposal;
    public MeetingMessageTypeElement mMeetingMessageType;

    private MeetingRequestElement() {
    }

    /** Unknown tags are skipped; a missing child leaves its field null. */
    public static MeetingRequestElement createInstance(Element element) {
        // Every field starts null. A child whose parse returns null leaves its field null, just as
        // if the tag were absent.
        MeetingRequestElement m = new MeetingRequestElement();
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            if (element.getType(i) != Element.ELEMENT) continue;
            Element c = (Element) element.getChild(i);
            String tag = c.getName();
            // Each known tag is matched by name and parsed by its own class. A repeated tag
            // overwrites the earlier value, and text nodes are skipped by the type check above.
            if (tag.equals("AllDayEvent")) m.mAllDayEvent = AllDayEventElement.createInstance(c);
            else if (tag.equals("StartTime")) m.mStartTime = StartTimeElement.createInstance(c);
            else if (tag.equals("DTStamp")) m.mDtStamp = DtStampElement.createInstance(c);
            else if (tag.equals("EndTime")) m.mEndTime = EndTimeElement.createInstance(c);
            else if (tag.equals("InstanceType")) m.mInstanceType = InstanceTypeElement.createInstance(c);
            else if (tag.equals(LocationElement.ELEMENT_TAG)) m.mLocation = LocationElement.createInstance(c);
            else if (tag.equals(OrganizerElement.ELEMENT_TAG)) m.mOrganizer = OrganizerElement.createInstance(c);
            else if (tag.equals(RecurrenceIdElement.ELEMENT_TAG)) m.mRecurrenceId = RecurrenceIdElement.createInstance(c);
            else if (tag.equals(ReminderElement.ELEMENT_TAG)) m.mReminder = ReminderElement.createInstance(c);
            else if (tag.equals("ResponseRequested")) m.mResponseRequested = ResponseRequestedElement.createInstance(c);
            else if (tag.equals(RecurrencesElement.ELEMENT_TAG)) m.mRecurrences = RecurrencesElement.createInstance(c);
            else if (tag.equals("Sensitivity")) m.mSensitivity = SensitivityElement.createInstance(c);
            else if (tag.equals("IntDBusyStatus")) m.mBusyStatus = BusyStatusElement.createInstance(c);
            else if (tag.equals("TimeZone")) m.mTimeZone = TimeZoneElement.createInstance(c);
            else if (tag.equals("GlobalObjId")) m.mGlobalObjId = GlobalObjIdElement.createInstance(c);
            else if (tag.equals(DisallowNewTimeProposalElement.ELEMENT_TAG)) m.mDisallowNewTimeProposal = DisallowNewTimeProposalElement.createInstance(c);
            else if (tag.equals(MeetingMessageTypeElement.ELEMENT_TAG)) m.mMeetingMessageType = MeetingMessageTypeElement.createInstance(c);
        }
        // Children are added after the loop, so their order follows this list rather than the
        // order in the XML. Fields left null are skipped by addChild.
        m.addChild(m.mAllDayEvent); m.addChild(m.mStartTime); m.addChild(m.mDtStamp); m.addChild(m.mEndTime);
        m.addChild(m.mInstanceType); m.addChild(m.mLocation); m.addChild(m.mOrganizer); m.addChild(m.mRecurrenceId);
        m.addChild(m.mReminder); m.addChild(m.mResponseRequested); m.addChild(m.mRecurrences); m.addChild(m.mSensitivity);
        m.addChild(m.mBusyStatus); m.addChild(m.mTimeZone); m.addChild(m.mGlobalObjId);
        m.addChild(m.mDisallowNewTimeProposal); m.addChild(m.mMeetingMessageType);
        return m;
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
