/*
 * Models the Settings top-level element. A response tree is parsed into it by createInstance,
 * which routes each child by tag name to the matching nested factory. A request is built through
 * one of three public constructors, each filling only one property group. All five child slots are
 * final and are set once in the private constructor, which also registers every slot as a child.
 * Serialization depends on the protocol version, so before EAS 12.0 nothing is written at all.
 * Status here is the nested enumeration class, which shadows the package-level StatusElement
 * inside this file.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class SettingsElement extends TopLevelElement implements TargetNamespace {

	public final StatusElement mStatus;
	public final OofElement mOof;
	public final DevicePasswordElement mDevicePassword;
	public final DeviceInformationElement mDeviceInformation;
	public final UserInformationElement mUserInformation;

	
	/**
	 * Children are registered in the order Status, Oof, DevicePassword, DeviceInformation,
	 * UserInformation, which does not follow the parameter order; a null slot is passed to
	 * addChild just like a present one.
	 */
	private SettingsElement(OofElement oof, DevicePasswordElement devicePassword, DeviceInformationElement deviceInformation, UserInformationElement userInformation, StatusElement status) {

		mStatus = status;
		addChild(status);

		mOof = oof;
		addChild(oof);

		mDevicePassword = devicePassword;
		addChild(devicePassword);

		mDeviceInformation = deviceInformation;
		addChild(deviceInformation);

		mUserInformation = userInformation;
		addChild(userInformation);

	}

	
	/**
	 * This request form carries only an Oof group; Status stays null because only createInstance
	 * fills it.
	 */
	public SettingsElement(OofElement oof) {
		this(oof, null, null, null, null);
	}

	
	public SettingsElement(DevicePasswordElement devicePassword) {
		this(null, devicePassword, null, null, null);
	}

	
	/**
	 * Device and user information travel together in one request, while the other groups and
	 * Status stay null.
	 */
	public SettingsElement(DeviceInformationElement deviceInformation, UserInformationElement userInformation) {
		this(null, null, deviceInformation, userInformation, null);
	}

	
	/**
	 * Tags other than the five known ones are skipped, a tag that appears twice leaves the later
	 * parse in its slot, and a missing tag leaves that slot null.
	 */
	public static SettingsElement createInstance(Element element) {

		StatusElement status = null;
		OofElement oof = null;
		DevicePasswordElement devicePassword = null;
		DeviceInformationElement deviceInformation = null;
		UserInformationElement userInformation = null;

		final int childCount = element.getChildCount();

		for (int index=0; index<childCount; index++) {

			final Element child = (Element) element.getChild(index);

			final String child_tag = child.getName();

			if (child_tag.equals("Status"))
				status = StatusElement.createInstance(child);
			else if (child_tag.equals("Oof"))
				oof = OofElement.createInstance(child);
			else if (child_tag.equals("DevicePassword"))
				devicePassword = DevicePasswordElement.createInstance(child);
			else if (child_tag.equals("DeviceInformation"))
				deviceInformation = DeviceInformationElement.createInstance(child);
			else if (child_tag.equals("UserInformation"))
				userInformation = UserInformationElement.createInstance(child);

		}
		
		return new SettingsElement(oof, devicePassword, deviceInformation, userInformation, status);

	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	/* Only serialized from EAS 12.0 on. */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace, Namespace[] declaredNamespace, EASVersion version, BaseElement parent) {
		// Returning the untouched buffer drops this element and all its children from requests
		// below EAS 12.0; for EAS 12.0 and later the base class writes it.
		return ( (version.compareTo(EASVersion.EAS_12_0) >= 0) ? super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent) : buffer );
	}

	@Override
	public String tagName() {
		return "Settings";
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
		public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol Error.");

		/* AccessDenied */
		/** <b>Settings.Status</b>
		 * <p>
		 * The user's access to Exchange ActiveSync is disabled.
		 * </p> */
		public static final StatusElement ACCESS_DENIED = new StatusElement(3, "Access denied. The user's access to Exchange ActiveSync is disabled.");

		/* ServiceUnavailable */
		/** <b>Settings.Status</b>
		 * <p>
		 * The service or storage is currently unavailable.
		 * </p> */
		public static final StatusElement SERVICE_UNAVAILABLE = new StatusElement(4, "Service/storage unavailable.");

		/* InvalidArguments */
		/** <b>Settings.Status</b>
		 * <p>
		 * An invalid argument was specified.
		 * </p> */
		public static final StatusElement INVALID_ARGUMENTS = new StatusElement(5, "Invalid arguments. An unsupported property is specified.");

		/* ConflictingArguments */
		/** <b>Settings.Status</b>
		 * <p>
		 * There are conflicting arguments.
		 * </p> */
		public static final StatusElement CONFLICTING_ARGUMENTS = new StatusElement(6, "Conflicting arguments. There are multiple property nodes (Oof, DeviceInformation, DevicePassword, UserInformation) with the same name.");


		private StatusElement(int value, String description) {
			super(value, description);
		}


		/**
		 * Maps the wire value to one of the shared constants, so equal codes yield the same
		 * instance. For example, 3 gives ACCESS_DENIED, while 7 prints a message to System.err and
		 * returns null.
		 */
		private static StatusElement getInstance(int value) {

			final StatusElement element;

			switch (value) {

			case 1:
				element = SUCCESS;
				break;

			case 2:
				element = PROTOCOL_ERROR;
				break;

			case 3:
				element = ACCESS_DENIED;
				break;

			case 4:
				element = SERVICE_UNAVAILABLE;
				break;

			case 5:
				element = INVALID_ARGUMENTS;
				break;

			case 6:
				element = CONFLICTING_ARGUMENTS;
				break;

			default:
				System.err.println("Unknown Status: "+value);
				element = null;

			}

			return element;

		}


		private static StatusElement getInstance(String value) {
			// Integer.parseInt throws NumberFormatException for non-numeric text, and nothing here
			// catches it, so it reaches whoever called createInstance.
			return getInstance(Integer.parseInt(value));
		}


		public static StatusElement createInstance(Element element) {
			// The element's first child is read as its text, and with no children an empty string
			// is passed on.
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
