/*
 * Builds the Options container from optional settings. Integers are converted through each child
 * element's own factory, so a null or unmapped code simply becomes a null child. Several factories
 * cover plain, MIME, body-preference and class-with-filter option sets, and each leaves the
 * settings it does not accept null. Every factory goes through the private constructor.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Container for the sync options: filter type, truncation, conflict handling,
 * MIME settings and body preferences.
 */
public final class OptionsElement extends ContainerElement implements
		TargetNamespace {

	public final ClassElement mClass;
	public final FilterTypeElement mFilterType;
	public final TruncationElement mTruncation;
	public final ConflictElement mConflict;
	public final MIMETruncationElement mMIMETruncation;
	public final MIMESupportElement mMIMESupport;
	public final BodyPreferenceElement[] mBodyPreference;
	/**
	 * Children are registered in the order Class, FilterType, Truncation, Conflict,
	 * MIMETruncation, MIMESupport, BodyPreference. The body preferences are added as one array.
	 */
	private OptionsElement(
			ClassElement cls,
			FilterTypeElement filterType,
			TruncationElement truncation,
			ConflictElement conflict,
			MIMETruncationElement mimeTruncation,
			MIMESupportElement mimeSupport,
			BodyPreferenceElement[] bodyTruncation) {
		super();
		
		mClass = cls;
		addChild(mClass);

		mFilterType = filterType;
		addChild(mFilterType);
		
		mTruncation = truncation;
		addChild(mTruncation);
		
		mConflict = conflict;
		addChild(mConflict);
		
		mMIMETruncation = mimeTruncation;
		addChild(mMIMETruncation);
		
		mMIMESupport = mimeSupport;
		addChild(mMIMESupport);
		
		mBodyPreference = bodyTruncation;
		addChild(mBodyPreference);
	}
	
	/**
	 * Each Integer goes through its element's createInstance. For example, filterType 9 logs an
	 * error and leaves FilterType null, while the other options are still set.
	 */
	public static OptionsElement createInstance(final Integer filterType
			, final Integer truncationSize
			, final Integer conflict
			, final Integer mimeTruncationSize
			, final Integer mimeSupport
			, final BodyPreferenceElement[] bodyTruncationSize) {
		return new OptionsElement(null,
				FilterTypeElement.createInstance(filterType),
				TruncationElement.createInstance(truncationSize),
				ConflictElement.createInstance(conflict),
				MIMETruncationElement.createInstance(mimeTruncationSize),
				MIMESupportElement.createInstance(mimeSupport),
				bodyTruncationSize
				);
	}

	/**
	 * Builds MIME options. truncationSize is unboxed to int for the conversion below, so it must
	 * not be null. MIME support is fixed to all messages. The plain Truncation child and the body
	 * preferences are left null, even when bodyTruncationSize is passed.
	 */
	public static OptionsElement createMimeInstance(final Integer filterType
			, final Integer truncationSize
			, final Integer conflict
			, final BodyPreferenceElement[] bodyTruncationSize) {
		return new OptionsElement(null,
				FilterTypeElement.createInstance(filterType),
				null,
				ConflictElement.createInstance(conflict),
				
				convertBodyTruncationToMimeTruncation(truncationSize),
				MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES ,
				null
				);
	}


	/**
	 * Full-MIME options with no truncation limit, filter or conflict setting.
	 */
	public static OptionsElement createMimeInstance() {
		return new OptionsElement(null,
				null,
				null,
				null,
				MIMETruncationElement.NONE,
				MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES ,
				null
				);
	}

	/**
	 * Maps a body truncation code to the nearest MIME truncation level. 0 becomes ALL, and 1 to 3
	 * all become OVER_4096. 4 becomes OVER_5120, 5 becomes OVER_10240, 6 becomes OVER_20480, 7
	 * becomes OVER_51200 and 8 becomes OVER_102400. 9 becomes NONE. Any other value, such as 12 or
	 * -1, falls back to OVER_10240. OVER_7168 is never produced here.
	 */
	private static MIMETruncationElement convertBodyTruncationToMimeTruncation(int truncationSize) {
		MIMETruncationElement truncationElement;
		switch (truncationSize) {
		case 0:
			truncationElement = MIMETruncationElement.ALL;
			break;
		case 1:
		case 2:
		case 3:
			truncationElement = MIMETruncationElement.OVER_4096;
			break;
		case 4:
			truncationElement = MIMETruncationElement.OVER_5120;
			break;
		case 5:
			truncationElement = MIMETruncationElement.OVER_10240;
			break;
		case 6:
			truncationElement = MIMETruncationElement.OVER_20480;
			break;
		case 7:
			truncationElement = MIMETruncationElement.OVER_51200;
			break;
		case 8:
			truncationElement = MIMETruncationElement.OVER_102400;
			break;
		case 9:
			truncationElement = MIMETruncationElement.NONE;
			break;
		default:
			truncationElement = MIMETruncationElement.OVER_10240;
			break;
		}
		return truncationElement;
	}

	/** Options of a 14.0+ GetItemEstimate collection: the class and its filter. */
	public static OptionsElement createInstance(final String cls, final Integer filterType) {
		return new OptionsElement(ClassElement.createInstance(cls), FilterTypeElement.createInstance(filterType),
				null, null, null, null, null);
	}

	/**
	 * Options with only body truncation and body preferences. Filter, conflict and MIME settings
	 * are left null.
	 */
	public static OptionsElement createInstance(final Integer truncationSize
			, final BodyPreferenceElement[] bodyTruncationSize) {
		return new OptionsElement(null,
				null,
				TruncationElement.createInstance(truncationSize),
				null,
				null,
				null,
				bodyTruncationSize
				);
	}

	/**
	 * Like the two-argument form, but also sets the filter type. Conflict and MIME settings stay
	 * null.
	 */
	public static OptionsElement createInstance(final Integer filterType
			, final Integer truncationSize
			, final BodyPreferenceElement[] bodyTruncationSize) {
		return new OptionsElement(null,
				FilterTypeElement.createInstance(filterType),
				TruncationElement.createInstance(truncationSize),
				null,
				null,
				null,
				bodyTruncationSize
				);
	}
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Options";
	}

}
