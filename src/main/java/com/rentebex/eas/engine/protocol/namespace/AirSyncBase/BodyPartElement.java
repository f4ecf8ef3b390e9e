/*
 * Models an AirSyncBase BodyPart container parsed from a kXML DOM element. The package-private
 * parser walks the children and builds typed child elements for six known tags. It passes them to
 * a private constructor, which stores each one in a public final field and also registers it as a
 * container child. Request XML is gated on protocol version, so nothing is written for versions
 * before 14.1.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyPartElement extends ContainerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "BodyPart";
	
	
	// Child elements
	//
	public final StatusElement mStatus;
	public final TypeElement mType;
	public final EstimatedDataSizeElement mEstimatedDataSize;
	public final TruncatedElement mTruncated;
	public final DataElement mData;
	public final PreviewStrElement mPreview;
	
	
	/**
	 * Private, so instances come only from createInstance; addChild runs in the fixed order
	 * Status, Type, EstimatedDataSize, Truncated, Data, Preview with whatever each parameter
	 * holds, null included.
	 */
	private BodyPartElement(StatusElement status, 
			TypeElement type, EstimatedDataSizeElement estimatedDataSize,
			TruncatedElement truncated, DataElement data, 
			PreviewStrElement preview) {
		mStatus = status;
		addChild(status);
		mType = type;
		addChild(mType);
		mEstimatedDataSize = estimatedDataSize;
		addChild(mEstimatedDataSize);
		mTruncated = truncated;
		addChild(mTruncated);
		mData = data;
		addChild(mData);
		mPreview = preview;
		addChild(mPreview);
	}
	
	/**
	 * Package-private parser with no required-field check, so absent children stay null. Unknown
	 * tags are skipped, and a repeated tag keeps the last one. Truncated is set from its value,
	 * as in Body. Every child is cast to Element.
	 */
	static BodyPartElement createInstance(Element bodyPart) {
		StatusElement status = null;
		TypeElement type = null;
		EstimatedDataSizeElement estimatedDataSize = null;
		TruncatedElement truncated = null;
		DataElement data = null;
		PreviewStrElement preview = null;
		String child_tag = null;
		Element child = null;
		// The child count is read once before the loop; a kXML child that is not an Element, such
		// as a text node, fails the cast below with ClassCastException.
		int j = bodyPart.getChildCount(), i = 0;
		while (i < j) {
			child = (Element) bodyPart.getChild(i++);
			child_tag = child.getName();
			// Tag matching uses case-sensitive equals in an if-else chain, so each child sets at
			// most one local.
			if (child_tag.equals("Status"))
				status = StatusElement.createInstance(child);
			else if (child_tag.equals("Type"))
				type = TypeElement.createInstance(child);
			else if (child_tag.equals(EstimatedDataSizeElement.ELEMENT_TAG))
				estimatedDataSize = EstimatedDataSizeElement.createInstance(child);
			else if (child_tag.equals("Truncated"))
				truncated = TruncatedElement.createInstance(child);
			else if (child_tag.equals(DataElement.ELEMENT_TAG))
				data = DataElement.createInstance(child);
			else if (child_tag.equals("Preview"))
				preview = PreviewStrElement.createInstance(child);
		}
		return new BodyPartElement(status, type, estimatedDataSize, 
				truncated, data, preview);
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
		// A version older than 14.1, for example 12.1, compares below zero and returns buf
		// untouched; 14.1 and later delegate to the container's serializer.
		if (version.compareTo(EASVersion.EAS_14_1) < 0)
			return buf;
		return super.makeupRequestXML(buf, parent_namespace, 
				applied_namespace, version, parent);
	}
}
