/*
 * Represents one Result entry of a parsed MeetingResponse reply, holding its status, request id
 * and calendar id. It is created only by createInstance, which the enclosing
 * MeetingResponseElement calls for each Result child.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResultElement extends ContainerElement implements
		TargetNamespace {
	public final StatusElement mStatus;
	public final RequestIdElement mRequestId;
	public final CalendarIdElement mCalendarId;

	private ResultElement(StatusElement status, RequestIdElement requestId,
			CalendarIdElement calendarId) {
		mStatus = status;
		addChild(mStatus);
		mRequestId = requestId;
		addChild(mRequestId);
		mCalendarId = calendarId;
		addChild(mCalendarId);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Result";
	}

	/**
	 * Scans direct children by tag name (ReqId, Status, CalId). Unknown tags are ignored, a
	 * missing tag leaves its field null, and a repeated tag keeps the last one seen.
	 */
	static ResultElement createInstance(Element root) {
		RequestIdElement requestId = null;
		StatusElement status = null;
		CalendarIdElement calendarId = null;

		int j = root.getChildCount();
		for (int i = 0; i < j; ++i) {
			Element child = (Element) root.getChild(i);
			String child_tag = child.getName();

			if (child_tag.equals("ReqId")) {
				requestId = RequestIdElement.createInstance(child);
			} else if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals("CalId")) {
				calendarId = CalendarIdElement.createInstance(child);
			}
		}

		return new ResultElement(status, requestId, calendarId);
	}
}
