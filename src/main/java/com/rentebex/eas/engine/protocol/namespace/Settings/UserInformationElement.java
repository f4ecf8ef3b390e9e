/*
 * Models the Settings UserInformation element, which is either parsed from a response by
 * createInstance or built for a request around a Get child only. createInstance dispatches each
 * child by tag to the factory for Status, Get or EmailAddresses, and the private constructor
 * stores and registers all three. Status refers to the nested enumeration, which accepts only the
 * codes 1 and 2.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class UserInformationElement extends ContainerElement implements TargetNamespace {

	public final StatusElement mStatus;
	/** Email addresses */
	public final EmailAddressesElement mEmailAddresses;
	public final GetElement mGet;


	/**
	 * Children are registered as Status, EmailAddresses, Get, which differs from the parameter
	 * order.
	 */
	private UserInformationElement(StatusElement status, GetElement get, EmailAddressesElement email_addresses) {

		mStatus = status;
		addChild(status);

		mEmailAddresses = email_addresses;
		addChild(email_addresses);

		mGet = get;
		addChild(get);

	}


	/**
	 * A request carries only Get; Status and EmailAddresses stay null here and are filled only by
	 * createInstance.
	 */
	public UserInformationElement(GetElement get) {
		this(null, get, null);
	}


	/**
	 * Unknown tags are ignored, a repeated tag keeps the last one parsed, and a missing tag leaves
	 * its field null.
	 */
	public static UserInformationElement createInstance(Element element) {

		StatusElement status = null;
		GetElement get = null;
		EmailAddressesElement email_addresses = null;

		final int childCount = element.getChildCount();

		for (int index=0; index<childCount; index++) {

			final Element child = (Element) element.getChild(index);

			final String child_tag = child.getName();

			if (child_tag.equals("Status"))
				status = StatusElement.createInstance(child);
			else if (child_tag.equals("Get"))
				get = GetElement.createInstance(child);
			else if (child_tag.equals("EmailAddresses"))
				email_addresses = EmailAddressesElement.createInstance(child);

		}

		return new UserInformationElement(status, get, email_addresses);

	}


	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}


	@Override
	public String tagName() {
		return "UserInformation";
	}



	/** <b>Settings.Status</b>
	 * <p>
	 * Status
	 * </p>
	 * <p>
	 * This node defines how to create a <b>Status</b> element.
	 */
	public static final class StatusElement extends EnumerationElement implements TargetNamespace {

		/* Success */
		/** <b>Settings.Status</b>
		 * <p>
		 * The request was completed successfully.
		 * </p> */
		public static final StatusElement SUCCESS = new StatusElement(1, "Success.");

		/* ProtocolError */
		/** <b>Settings.Status</b>
		 * <p>
		 * A protocol error occurred.
		 * </p> */
		public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol error. The XML code is formatted incorrectly.");


		private StatusElement(int value, String description) {
			super(value, description);
		}


		/**
		 * Unlike the string overload, this one is public. 1 gives SUCCESS, 2 gives PROTOCOL_ERROR,
		 * and any other code, such as 3, prints to System.err and returns null.
		 */
		public static StatusElement getInstance(int value) {

			final StatusElement element;

			switch (value) {

			case 1:
				element = SUCCESS;
				break;

			case 2:
				element = PROTOCOL_ERROR;
				break;

			default:
				System.err.println("Unknown Status: "+value);
				element = null;

			}

			return element;

		}


		private static StatusElement getInstance(String value) {
			return getInstance(Integer.parseInt(value));
		}


		public static StatusElement createInstance(Element element) {
			// Takes the first child as text, or an empty string when there is none, and parses it
			// through the string overload.
			return getInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
		}


		@Override
		public Namespace targetNamespace() {
			return TARGET_NAMESPACE;
		}


		@Override
		public String tagName() {
			return "Status";
		}

	}

}
