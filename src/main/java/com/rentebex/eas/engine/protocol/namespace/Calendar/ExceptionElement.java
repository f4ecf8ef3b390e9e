package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The Exception element specifies changes to a recurring series of meetings.
 */
public final class ExceptionElement extends ContainerElement implements TargetNamespace
{
	/**
	 * The Exception_IsDeleted element signifies whether an exception to a recurring
	 * meeting is deleted or edited.
	 */
	public final DeletedElement mDeleted;
	/**
	 * The DTStamp element holds the date and time that the change persisted.
	 */
	public final DtStampElement mDtStamp;
	/**
	 * The StartTime element specifies the beginning of a meeting event.
	 */
	public final StartTimeElement mStartTime;
	/**
	 * The Subject element of the event.
	 */
	public final SubjectElement mSubject;
	/**
	 * The Location element specifies the location of a meeting.
	 */
	public final LocationElement mLocation;
	/**
	 * The EndTime element specifies the event ending time.
	 */
	public final EndTimeElement mEndTime;
	/**
	 * Indicates whether an event's description (or body field) is truncated.
	 *
	 * Not sent in 12.0 or later.
	 */
	public final BodyTruncatedElement mBodyTruncated;
	/**
	 * The Body element of the event.
	 */
	public final BodyElement mBody;
	/**
	 * The Body element in the AirSyncBase namespace.
	 */
	public final com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement mNewBody;
	/**
	 * The Categories element specifies any number of user-specified categories
	 * for an event.
	 */
	public final CategoriesElement mCategories;
	/**
	 * The Sensitivity element specifies the sensitivity of an event.
	 */
	public final SensitivityElement mSensitivity;
	/**
	 * The Exception_StartTime element specifies the start time on the original date
	 * of the recurrence.
	 */
	public final ExceptionStartTimeElement mExceptionStartTime;
	/**
	 * The BusyStatus element indicates the user's status for a meeting response.
	 */
	public final BusyStatusElement mBusyStatus;
	/**
	 * The AllDayEvent element indicates whether the event takes up the entire time
	 * slot between the start time and end time.
	 */
	public final AllDayEventElement mAllDayEvent;
	/**
	 * The Reminder element specifies how many minutes before an event a reminder is set.
	 */
	public final ReminderElement mReminder;
	/**
	 * The MeetingStatus element indicates whether the event is a meeting and, if it
	 * is a meeting, whether it is a received meeting.
	 */
	public final MeetingStatusElement mMeetingStatus;


	/**
	 * Children are added in a fixed order that differs from the parameter order. Null arguments
	 * are passed to addChild as they come.
	 */
	private ExceptionElement( final DeletedElement deleted, final AllDayEventElement allDayEvent,
			final BodyElement body, final BodyTruncatedElement bodyTruncated,
			final com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement newBody,
			final BusyStatusElement busyStatus, final CategoriesElement categories,
			final DtStampElement dtStamp, final EndTimeElement endTime,
			final ExceptionStartTimeElement exceptionStartTime, final LocationElement location,
			final SensitivityElement sensitivity, final ReminderElement reminder,
			final StartTimeElement startTime, final SubjectElement subject,
			final MeetingStatusElement meetingStatus )
	{
		super();

		mDeleted = deleted;
		addChild( deleted );
		mDtStamp = dtStamp;
		addChild( dtStamp );
		mStartTime = startTime;
		addChild( startTime );
		mSubject = subject;
		addChild( subject );
		mLocation = location;
		addChild( location );
		mEndTime = endTime;
		addChild( endTime );
		mBodyTruncated = bodyTruncated;
		addChild( bodyTruncated );
		mBody = body;
		addChild( body );
		mNewBody = newBody;
		addChild( newBody );
		mCategories = categories;
		addChild( categories );
		mSensitivity = sensitivity;
		addChild( sensitivity );
		mExceptionStartTime = exceptionStartTime;
		addChild( exceptionStartTime );
		mBusyStatus = busyStatus;
		addChild( busyStatus );
		mAllDayEvent = allDayEvent;
		addChild( allDayEvent );
		mReminder = reminder;
		addChild( reminder );
		mMeetingStatus = meetingStatus;
		addChild( meetingStatus );
	}


	/**
	 * Builds an exception from raw strings. Each string goes through its element's own factory, so
	 * a null or invalid value gives a null field rather than an error. The same body string feeds
	 * both the Calendar Body and the AirSyncBase Body, and bodyType selects the latter's type.
	 */
	static public ExceptionElement createInstance( final String deleted, final String allDayEvent,
			final String body, final String bodyType, final String busyStatus,
			final CategoriesElement categories, final String dtStamp, final String endTime,
			final String exceptionStartTime, final String location, final String sensitivity,
			final String reminder, final String startTime, final String subject,
			final String meetingStatus )
	{
		final DeletedElement xmlDeleted = DeletedElement.createInstance( deleted );
		final AllDayEventElement xmlAllDayEvent = AllDayEventElement.createInstance( allDayEvent );
		final BodyElement xmlBody = BodyElement.createInstance( body );
		final com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement xmlNewBody =
			com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement.createInstance( bodyType, body );
		final BusyStatusElement xmlBusyStatus = BusyStatusElement.createInstance( busyStatus );
		final DtStampElement xmlDtStamp = DtStampElement.createInstance( dtStamp );
		final EndTimeElement xmlEndTime = EndTimeElement.createInstance( endTime );
		final ExceptionStartTimeElement xmlExceptionStartTime =
			ExceptionStartTimeElement.createInstance( exceptionStartTime );
		final LocationElement xmlLocation = LocationElement.createInstance( location );
		final SensitivityElement xmlSensitivity = SensitivityElement.createInstance( sensitivity );
		final ReminderElement xmlReminder = ReminderElement.createInstance( reminder );
		final StartTimeElement xmlStartTime = StartTimeElement.createInstance( startTime );
		final SubjectElement xmlSubject = SubjectElement.createInstance( subject );
		final MeetingStatusElement xmlMeetingStatus = MeetingStatusElement.createInstance( meetingStatus );

		ExceptionElement result = null;
		// On this path Exception_StartTime is required: without it, the result is null.
		// BodyTruncated is always passed as null here.
		if ( xmlExceptionStartTime != null ) {
			result = new ExceptionElement(
					xmlDeleted, xmlAllDayEvent, xmlBody, null, xmlNewBody, xmlBusyStatus, categories,
					xmlDtStamp, xmlEndTime, xmlExceptionStartTime, xmlLocation, xmlSensitivity,
					xmlReminder, xmlStartTime, xmlSubject, xmlMeetingStatus );
		} else {
			System.err.println( String.format( "Required: ExceptionStartTime[%s]", xmlExceptionStartTime ) );
		}
		return result;
	}


	/**
	 * Unlike the string factory, this always returns an exception, even when Exception_StartTime
	 * is missing. Unknown tags are ignored, and a repeated tag keeps the last occurrence.
	 */
	static public ExceptionElement createInstance( final Element element )
	{
		DeletedElement xmlDeleted = null;
		AllDayEventElement xmlAllDayEvent = null;
		com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement xmlNewBody = null;
		BodyElement xmlBody = null;
		BodyTruncatedElement xmlBodyTruncated = null;
		BusyStatusElement xmlBusyStatus = null;
		CategoriesElement xmlCategories = null;
		DtStampElement xmlDtStamp = null;
		EndTimeElement xmlEndTime = null;
		ExceptionStartTimeElement xmlExceptionStartTime = null;
		LocationElement xmlLocation = null;
		SensitivityElement xmlSensitivity = null;
		ReminderElement xmlReminder = null;
		StartTimeElement xmlStartTime = null;
		SubjectElement xmlSubject = null;
		MeetingStatusElement xmlMeetingStatus = null;

		for ( int i = 0, j = element.getChildCount(); i < j; i++ ) {
			// Every child is cast to Element, with no node-type check.
			final Element child = (Element) element.getChild( i );
			final String childTag = child.getName();
			if ( childTag.equals( "Exception_IsDeleted" ) ) {
				xmlDeleted = DeletedElement.createInstance( child );
			} else if ( childTag.equals( "AllDayEvent" ) ) {
				xmlAllDayEvent = AllDayEventElement.createInstance( child );
			} else if ( com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement.matches( child ) ) {
				xmlNewBody = com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyElement.createInstance( child );
			} else if ( childTag.equals( "Body" ) ) {
				xmlBody = BodyElement.createInstance( child );
			} else if ( childTag.equals( "BodyTruncated" ) ) {
				xmlBodyTruncated = BodyTruncatedElement.createInstance( child );
			} else if ( childTag.equals( "BusyStatus" ) ) {
				xmlBusyStatus = BusyStatusElement.createInstance( child );
			} else if ( childTag.equals( "Categories" ) ) {
				xmlCategories = CategoriesElement.createInstance( child );
			} else if ( childTag.equals( "DTStamp" ) ) {
				xmlDtStamp = DtStampElement.createInstance( child );
			} else if ( childTag.equals( "EndTime" ) ) {
				xmlEndTime = EndTimeElement.createInstance( child );
			} else if ( childTag.equals( "Exception_StartTime" ) ) {
				xmlExceptionStartTime = ExceptionStartTimeElement.createInstance( child );
			} else if ( childTag.equals( "Location" ) ) {
				xmlLocation = LocationElement.createInstance( child );
			} else if ( childTag.equals( "Sensitivity" ) ) {
				xmlSensitivity = SensitivityElement.createInstance( child );
			} else if ( childTag.equals( "Reminder_MinsBefore" ) ) {
				xmlReminder = ReminderElement.createInstance( child );
			} else if ( childTag.equals( "StartTime" ) ) {
				xmlStartTime = StartTimeElement.createInstance( child );
			} else if ( childTag.equals( "Subject" ) ) {
				xmlSubject = SubjectElement.createInstance( child );
			} else if ( childTag.equals( "MeetingStatus" ) ) {
				xmlMeetingStatus = MeetingStatusElement.createInstance( child );
			}
		}

		return new ExceptionElement( xmlDeleted, xmlAllDayEvent, xmlBody, xmlBodyTruncated, xmlNewBody,
				xmlBusyStatus, xmlCategories, xmlDtStamp, xmlEndTime, xmlExceptionStartTime, xmlLocation,
				xmlSensitivity, xmlReminder, xmlStartTime, xmlSubject, xmlMeetingStatus );
	}


	@Override
	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName()
	{
		return "Exception";
	}
}
