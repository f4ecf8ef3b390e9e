/*
 * Models the DevicePassword element of the Settings namespace, which holds either a Set child when
 * building a request or a Status child read from a response. The public constructor builds the
 * request form. createInstance builds the response form by mapping the first child's Status code
 * onto one of the shared StatusElement constants.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DevicePasswordElement extends ContainerElement implements TargetNamespace {
	public final SetElement mSet;
	public final StatusElement mStatus;

	public static final String ELEMENT_TAG = "DevicePassword";
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	/**
	 * Request form: only the Set child is stored, and mStatus stays null.
	 */
	public DevicePasswordElement(SetElement set) {
		this(set, null);
	}

	private DevicePasswordElement(StatusElement status) {
		this(null, status);
	}

	private DevicePasswordElement(SetElement set, StatusElement status) {
		mSet = set;
		addChild(mSet);
		
		mStatus = status;
		addChild(mStatus);
	}
	
	/**
	 * Looks only at the first child; if its tag is not Status, the method returns null rather than
	 * an element.
	 */
	public static DevicePasswordElement createInstance(Element e) {
		Element child = (Element)e.getChild(0);
		if (child.getName().equals(StatusElement.ELEMENT_TAG)) {
			return new DevicePasswordElement(StatusElement.createInstance(child));
		}

		return null;
	}
	
	public static final class StatusElement extends SetElement.StatusElement {
		public static final String ELEMENT_TAG = "Status";	

		private StatusElement(int val, String comment) {
			super(val, comment);
		}

		/**
		 * Maps a numeric code to its shared constant, so parsed statuses are the very objects
		 * SUCCESS, PROTOCOL_ERROR and so on; e.g. 5 gives INVALID_ARGUMENTS, while 3 is written to
		 * standard error and yields null.
		 */
		protected static StatusElement getInstance(int val) {
			StatusElement instance;
			switch (val) {
			case 1:
				instance = SUCCESS;
				break;
			case 2:
				instance = PROTOCOL_ERROR;
				break;
			case 5:
				instance = INVALID_ARGUMENTS;
				break;
			case 7:
				instance = DENIED_BY_POLICY;
				break;
			default:
				instance = null;
				System.err.println("Unknown Status: " + val);
			}
			return instance;
		}
		protected static StatusElement getInstance(String s) {
			return getInstance(Integer.parseInt(s));
		}
		public static StatusElement createInstance(Element e) {
			// An element with no text content passes an empty string, which Integer.parseInt
			// rejects with NumberFormatException instead of the method returning null.
			return getInstance((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
		}

		@Override
		public String tagName() {
			return ELEMENT_TAG;
		}
		@Override
		public Namespace targetNamespace() {
			return TARGET_NAMESPACE;
		}

		public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
		public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol error. The XML code is formatted incorrectly.");
		public static final StatusElement INVALID_ARGUMENTS = new StatusElement(5, "Invalid arguments. The specified password is too long.");
		public static final StatusElement DENIED_BY_POLICY = new StatusElement(7, "Denied by policy. The administrator has disabled password recovery in this deployment.");
	}
}
