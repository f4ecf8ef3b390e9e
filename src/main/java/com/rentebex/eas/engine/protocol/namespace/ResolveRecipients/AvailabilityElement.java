/*
 * Models the Availability container of a ResolveRecipients exchange, which holds start time, end
 * time, status and merged free/busy children. Requests build it from two time strings through the
 * public factory. Responses build it from a parsed kXML element through the package-private
 * factory, which maps each known child tag to its own element class. When serialised, the
 * container and its children are written only for protocol version 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AvailabilityElement extends ContainerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "Availability";
	/**
	 * The four child fields are fixed at construction and registered as children in the same
	 * order: start, end, status, merged free/busy. Each may hold null when its source lacked that
	 * value.
	 */
	public final StartTimeElement mStartTime;
	public final EndTimeElement mEndTime;
	public final StatusElement mStatus;
	public final MergedFreeBusyElement mMergedFreeBusy;

	/**
	 * Private, so instances come only from the two factories below; the order of the addChild
	 * calls here is the order the container keeps its children.
	 */
	private AvailabilityElement(final StartTimeElement startTime, final EndTimeElement endTime,
            final StatusElement status, final MergedFreeBusyElement mergedFreeBusy) {
		mStartTime = startTime;
		addChild(startTime);

		mEndTime = endTime;
		addChild(endTime);

		mStatus = status;
		addChild(status);

		mMergedFreeBusy = mergedFreeBusy;
		addChild(mergedFreeBusy);
	}

	/**
	 * Returns null only when both strings are null. Passing just a start time, for example, still
	 * yields an element whose end time is null. This factory never sets status or merged
	 * free/busy.
	 */
	public static AvailabilityElement createInstance(final String startTime_, final String endTime_) {
		AvailabilityElement availability = null;
		StartTimeElement startTime = StartTimeElement.createInstance(startTime_);
		EndTimeElement endTime = EndTimeElement.createInstance(endTime_);

		if (startTime != null || endTime != null) {
		    availability = new AvailabilityElement(startTime, endTime, null, null);
		}

		return availability;
	}

	static AvailabilityElement createInstance(final Element element) {
		StartTimeElement startTime = null;
		EndTimeElement endTime = null;
		StatusElement status = null;
		MergedFreeBusyElement mergedFreeBusy = null;
		int childCount = element.getChildCount();
		// Children with other tags are skipped, and a repeated tag replaces the earlier child of
		// that name. The element is returned even when no known child is found, with every field
		// null.
		for (int i = 0; i < childCount; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("StartTime")) {
				startTime = StartTimeElement.createInstance(child);
			} else if (child_tag.equals(EndTimeElement.ELEMENT_TAG)) {
				endTime = EndTimeElement.createInstance(child);
			} else if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals(MergedFreeBusyElement.ELEMENT_TAG)) {
				mergedFreeBusy = MergedFreeBusyElement.createInstance(child);
			}
		}
		return new AvailabilityElement(startTime, endTime, status, mergedFreeBusy);
	}

	// OVERRIDE Element
	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace defaultNamespace_, final Namespace[] declaredNamespace, final EASVersion version, final BaseElement parent) {
		StringBuffer xml_ = xml;
		// Below 14.0 the buffer comes back untouched, so neither this tag nor any of its children
		// appears in the request.
		if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
			xml_ = super.makeupRequestXML(xml, defaultNamespace_, declaredNamespace, version, parent);
		}
		return xml_;
	}

    // OVERRIDE Element
    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    // OVERRIDE TargetNamepsace
    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

}
