/*
 * Models the Settings Oof element for reading or changing out-of-office settings. The public
 * constructors build a request carrying either a Get or a Set child. createInstance builds a
 * response from its Get and Status children, so a parsed response never carries a Set. The nested
 * StatusElement maps numeric status codes to shared constants.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class OofElement extends ContainerElement implements TargetNamespace {
	public final StatusElement mStatus;
	public final GetElement mGet;
	public final SetElement mSet;

	public static final String ELEMENT_TAG = "Oof";
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	public OofElement(GetElement getOofInfo) {
		this(getOofInfo, null, null); 
	}
	
	public OofElement(SetElement setOofInfo) {
		this(null, setOofInfo, null);
	}
	
	private OofElement(GetElement getOofInfo, StatusElement status) {
		this(getOofInfo, null, status);
	}
	
	/**
	 * Status, Get and Set are registered as children in that order; fields not supplied stay null.
	 */
	private OofElement(GetElement getOofInfo, SetElement setOofInfo, StatusElement status) {
		mStatus = status;
		addChild(mStatus);
		
		mGet = getOofInfo;
		addChild(mGet);
		
		mSet = setOofInfo;
		addChild(mSet);
	}
	
	public StatusElement getOofStatus() {
		return mStatus;
	}
	
	public GetElement getOofGetInfo() {
		return mGet;
	}
	
	public static OofElement createInstance(Element e) {
		GetElement getOofInfo = null;
		StatusElement status = null;
		
		// Children other than Get and Status are skipped, and a repeated one keeps its last
		// occurrence.
		for (int childIndex = 0, childCount = e.getChildCount(); childIndex < childCount; childIndex++) {
			Element child = (Element)e.getChild(childIndex);
			String childName = child.getName();
			if (childName.equals(GetElement.ELEMENT_TAG)) {
				getOofInfo = GetElement.createInstance(child);
			} else if (childName.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(child);
			}
		}

		return new OofElement(getOofInfo, status);
	}
	
	/**
	 * Status codes 1 through 6 for an Oof operation, each held as one shared instance built from
	 * its code and description.
	 */
	public static final class StatusElement extends EnumerationElement implements TargetNamespace {
		public static final String ELEMENT_TAG = "Status";	

		@Override
		public String tagName() {
			return ELEMENT_TAG;
		}
		@Override
		public Namespace targetNamespace() {
			return TARGET_NAMESPACE;
		}

		private StatusElement(int index, String comment) {
			super(index, comment);
		}

		private StatusElement(String index, String comment) {
			this(Integer.parseInt(index), comment);
		}

		/**
		 * Returns the shared constant for a code, so parsed statuses can be compared with the
		 * constants by reference; e.g. 4 gives SERVICE_UNAVAILABLE, while 7 is written to standard
		 * error and gives null.
		 */
		private static StatusElement getInstance(int index) {
			StatusElement instance;
			switch (index) {
			case 1:
				instance = SUCCESS;
				break;
			case 2:
				instance = PROTOCOL_ERROR;
				break;
			case 3:
				instance = ACCESS_DENIED;
				break;
			case 4:
				instance = SERVICE_UNAVAILABLE;
				break;
			case 5:
				instance = INVALID_ARGUMENTS;
				break;
			case 6:
				instance = CONFLICTING_ARGUMENTS;
				break;
			default:
				instance = null;
				System.err.println("Unknown Status: " + index);
			}
			return instance;
		}
		private static StatusElement getInstance(String s) {
			return getInstance(Integer.parseInt(s));
		}
		public static StatusElement createInstance(Element e) {
			// An element with no content passes an empty string, which makes Integer.parseInt
			// throw NumberFormatException.
			return getInstance((e.getChildCount() > 0) ? (String)e.getChild(0) : "");
		}

		public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
		public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol Error.");
		public static final StatusElement ACCESS_DENIED = new StatusElement(3, "Access denied. The user's access to Exchange ActiveSync is disabled.");
		public static final StatusElement SERVICE_UNAVAILABLE = new StatusElement(4, "Service/storage unavailable.");
		public static final StatusElement INVALID_ARGUMENTS = new StatusElement(5, "Invalid arguments. An unsupported property is specified.");
		public static final StatusElement CONFLICTING_ARGUMENTS = new StatusElement(6, "Conflicting arguments. There are multiple property nodes (Oof, DeviceInformation, DevicePassword, UserInformation) with the same name.");
	}
}
