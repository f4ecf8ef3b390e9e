/*
 * Models the AirSyncBase BodyPartPreference container, which holds a Type child plus
 * TruncationSize, AllOrNone and Preview children. A public factory builds it from strings and
 * refuses to build without a Type, while a package-private factory parses a kXML DOM element
 * without that check. Both end in a private constructor that stores the children in public final
 * fields and registers them with the container. Request XML is written only for protocol version
 * 14.1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyPartPreferenceElement extends ContainerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "BodyPartPreference";
	
	
	// Child elements
	//
	public final TypeElement mType;
	public final TruncationSizeElement mTruncationSize;
	public final AllOrNoneElement mAllOrNone;
	public final PreviewIntElement mPreview;
	
	
	private BodyPartPreferenceElement(TypeElement type, 
			TruncationSizeElement truncationSize,
			AllOrNoneElement allOrNone, 
			PreviewIntElement preview) {
		mType = type;
		addChild(mType);
		mTruncationSize = truncationSize;
		addChild(mTruncationSize);
		mAllOrNone = allOrNone;
		addChild(mAllOrNone);
		mPreview = preview;
		addChild(mPreview);
	}
	
	/**
	 * Each string is converted by its child type's own factory before the check. When Type comes
	 * back null, the raw input is printed to standard error and null is returned, so callers must
	 * handle a null result. The other three children are passed on as returned, null or not.
	 */
	public static BodyPartPreferenceElement createInstance(String type_, 
			String truncationSize_, 
			String allOrNone_, 
			String preview_) {
		BodyPartPreferenceElement element = null;
		
		TypeElement type = TypeElement.createInstance(type_);
		TruncationSizeElement truncationSize = 
				TruncationSizeElement.createInstance(truncationSize_);
		AllOrNoneElement allOrNone = AllOrNoneElement.createInstance(allOrNone_);
		PreviewIntElement preview = PreviewIntElement.createInstance(preview_);
		if (type == null) {
			System.err.println(String.format("Required: Type[%s]", 
					type_));
		} else {
			element = new BodyPartPreferenceElement(type, 
					truncationSize, allOrNone, preview);
		}
		return element;
	}
	
	/**
	 * Unlike the string factory, this parser never returns null: a missing Type leaves mType null,
	 * unknown tags are skipped and a repeated tag keeps the last occurrence.
	 */
	static BodyPartPreferenceElement createInstance(Element bodyPartPreference) {
		TypeElement type = null;
		TruncationSizeElement truncationSize = null;
		AllOrNoneElement allOrNone = null;
		PreviewIntElement preview = null;
		String child_tag = null;
		Element child = null;
		int j = bodyPartPreference.getChildCount(), i = 0;
		while (i < j) {
			child = (Element) bodyPartPreference.getChild(i++);
			child_tag = child.getName();
			if (child_tag.equals("Type"))
				type = TypeElement.createInstance(child);
			else if (child_tag.equals("TruncationSize"))
				truncationSize = TruncationSizeElement.createInstance(child);
			else if (child_tag.equals("AllOrNone"))
				allOrNone = AllOrNoneElement.createInstance(child);
			else if (child_tag.equals("Preview"))
				preview = PreviewIntElement.createInstance(child);
		}
		return new BodyPartPreferenceElement(type, 
				truncationSize, allOrNone, preview);
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, 
			Namespace parent_namespace, 
			Namespace applied_namespace[], 
			EASVersion version,
			BaseElement parent) {
		// Versions below 14.1 leave buf unchanged, so the element and its children are left out of
		// the request.
		if (version.compareTo(EASVersion.EAS_14_1) < 0)
			return buf;
		return super.makeupRequestXML(buf, parent_namespace, 
				applied_namespace, version, parent);
	}
}
