/*
 * Models the Settings Get element, used both as an outgoing request and as the parsed
 * out-of-office reply. Requests are built through the public constructors, which can set only the
 * body type. createInstance fills the other fields from a response and leaves the body type null.
 * Every constructor funnels into the eight-argument one, which stores each field and registers it
 * as a child.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.RightsManagement.RightsManagementTemplatesElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class GetElement extends ContainerElement implements TargetNamespace {
	public final OofStateElement mOofState;
	public final StartTimeElement mStartTime;
	public final EndTimeElement mEndTime;
	/**
	 * Holds every OofMessage child in document order; createInstance never leaves it null.
	 */
	public final OofMessageElement[] mOofMessage;
	public final AccountsElement mAccounts;
	public final BodyTypeElement mBodyType;
	public final EmailAddressesElement mEmailAddresses;
	public final RightsManagementTemplatesElement mRMTemplates;

	public static final String ELEMENT_TAG = "Get";

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	/**
	 * Request for out-of-office settings in the given body type; all response fields stay null.
	 */
	public GetElement(BodyTypeElement bodyType) {
		this(bodyType, null, null, null, null, null, null, null);
	}

	public GetElement() {
		this(null, null, null, null, null, null, null, null);
	}

	private GetElement(OofStateElement oofState, StartTimeElement startTime, EndTimeElement endTime, OofMessageElement[] oofMessage, 
			EmailAddressesElement emailAddrs, AccountsElement accounts, RightsManagementTemplatesElement rmTemplates) {
		this(null, oofState, startTime, endTime, oofMessage, emailAddrs, accounts, rmTemplates);
	}
	
	/**
	 * Children are registered in this fixed order: body type, OOF state, start time, end time,
	 * messages, accounts, email addresses, templates.
	 */
	private GetElement(
			BodyTypeElement bodyType,
			OofStateElement oofState, StartTimeElement startTime, EndTimeElement endTime, OofMessageElement[] oofMessage, 
			EmailAddressesElement emailAddrs, AccountsElement accounts, RightsManagementTemplatesElement rmTemplates) {
		mBodyType = bodyType;
		addChild(mBodyType);
		
		mOofState = oofState;
		addChild(mOofState);
		
		mStartTime = startTime;
		addChild(mStartTime);

		mEndTime = endTime;
		addChild(mEndTime);

		mOofMessage = oofMessage;
		addChild(mOofMessage);
		
		mAccounts = accounts;
		addChild(mAccounts);
		
		mEmailAddresses = emailAddrs;
		addChild(mEmailAddresses);
		
		mRMTemplates = rmTemplates;
		addChild(mRMTemplates);
	}
	
	public static GetElement createInstance(Element e) {
		OofStateElement oofState = null;
		StartTimeElement startTime = null;
		EndTimeElement endTime = null;
		Vector<OofMessageElement> oofMessageList = new Vector<OofMessageElement>();
		EmailAddressesElement emailAddrs = null;
		AccountsElement accounts = null;
		RightsManagementTemplatesElement rmTemplates = null;
		
		// Each recognized tag overwrites its variable, so a repeated single-valued child keeps the
		// last occurrence; only OofMessage accumulates, and unknown tags are ignored.
		for (int childIndex = 0, childCount = e.getChildCount(); childIndex < childCount; childIndex++) {
			Element child = (Element)e.getChild(childIndex);
			String childName = child.getName();
			if (childName.equals("OofState")) {
				oofState = OofStateElement.createInstance(child);
			} else if (childName.equals("StartTime")) {
				startTime = StartTimeElement.createInstance(child);
			} else if (childName.equals(EndTimeElement.ELEMENT_TAG)) {
				endTime = EndTimeElement.createInstance(child);
			} else if (childName.equals("OofMessage")) {
				oofMessageList.add(OofMessageElement.createInstance(child));
			} else if (childName.equals(EmailAddressesElement.ELEMENT_TAG)) {
				emailAddrs = EmailAddressesElement.createInstance(child);
			} else if (childName.equals("Accounts")) {
				accounts = AccountsElement.createInstance(child);
			} else if (childName.equals("RightsManagementTemplates")) {
				rmTemplates = RightsManagementTemplatesElement.createInstance(child);
			}
		}

		// The seven-argument constructor is used here, which passes null for the body type.
		return new GetElement(oofState, startTime, endTime, oofMessageList.toArray(new OofMessageElement[0]), 
				emailAddrs, accounts, rmTemplates);
	}

	public OofStateElement getOofState() {
		return mOofState;
	}

	public StartTimeElement getStartTime() {
		return mStartTime;
	}

	public EndTimeElement getEndTime() {
		return mEndTime;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to it are visible through this
	 * element.
	 */
	public OofMessageElement[] getOofMessageList() {
		return mOofMessage;
	}

	public AccountsElement getAccounts() {
		return mAccounts;
	}
	
	public RightsManagementTemplatesElement getRightsManagementTemplates() {
		return mRMTemplates;
	}
}
