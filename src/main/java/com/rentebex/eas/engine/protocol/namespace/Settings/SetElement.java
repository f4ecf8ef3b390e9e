/*
 * Builds the Set block of a Settings request in one of three shapes: a password, the device
 * properties, or the out-of-office state with its times and messages. Each public constructor
 * passes its arguments to the private one, with null for every field of the other shapes. The
 * class has no factory that reads an Element, so instances come only from these constructors.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Set block of a Settings request: the device password, the device information, or the
 * out-of-office settings, depending on the constructor.
 */
public final class SetElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Set";

	public final PasswordElement mPassword;
	public final ModelElement mModel;
	public final IMEIElement mIMEI;
	public final FriendlyNameElement mFriendlyName;
	public final OSElement mOS;
	public final OSLanguageElement mOSLanguage;
	public final PhoneNumberElement mPhoneNumber;
	public final OofStateElement mOofState;
	public final StartTimeElement mStartTime;
	public final EndTimeElement mEndTime;
	/**
	 * Null unless built by the out-of-office constructor; the array is stored as passed.
	 */
	public final OofMessageElement[] mOofMessage;

	/**
	 * The password shape: only mPassword is set.
	 */
	public SetElement(PasswordElement password) {
		this(password, null, null, null, null, null, null, null, null, null, null);
	}

	public SetElement(ModelElement model, IMEIElement imei, FriendlyNameElement friendlyName, OSElement os,
			OSLanguageElement osLanguage, PhoneNumberElement phoneNumber) {
		this(null, model, imei, friendlyName, os, osLanguage, phoneNumber, null, null, null, null);
	}

	public SetElement(OofStateElement oofState, StartTimeElement startTime, EndTimeElement endTime,
			OofMessageElement[] oofMessage) {
		this(null, null, null, null, null, null, null, oofState, startTime, endTime, oofMessage);
	}

	/**
	 * Every field is assigned and added as a child in this order, password first and out-of-office
	 * messages last; fields of the other shapes stay null.
	 */
	private SetElement(PasswordElement password, ModelElement model, IMEIElement imei,
			FriendlyNameElement friendlyName, OSElement os, OSLanguageElement osLanguage,
			PhoneNumberElement phoneNumber, OofStateElement oofState, StartTimeElement startTime,
			EndTimeElement endTime, OofMessageElement[] oofMessage) {
		mPassword = password; addChild(password);
		mModel = model; addChild(model);
		mIMEI = imei; addChild(imei);
		mFriendlyName = friendlyName; addChild(friendlyName);
		mOS = os; addChild(os);
		mOSLanguage = osLanguage; addChild(osLanguage);
		mPhoneNumber = phoneNumber; addChild(phoneNumber);
		mOofState = oofState; addChild(oofState);
		mStartTime = startTime; addChild(startTime);
		mEndTime = endTime; addChild(endTime);
		mOofMessage = oofMessage; addChild(oofMessage);
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	/**
	 * Status of a Set operation; each property block defines its own codes.
	 */
	public static abstract class StatusElement extends EnumerationElement {
		/**
		 * Protected in an abstract class, so only subclasses, one per property block, create
		 * status values with their own codes and descriptions.
		 */
		protected StatusElement(int value, String description) {
			super(value, description);
		}
	}
}
