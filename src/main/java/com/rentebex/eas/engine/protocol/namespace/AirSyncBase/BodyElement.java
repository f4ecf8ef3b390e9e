/*
 * Represents a message body with type, estimated size, truncation flag and data, built either from
 * caller values for an outgoing request or from a received XML element. The string factories
 * require both type and data and return null otherwise, while the XML factory accepts any subset
 * of the four child tags. The whole body is only written for protocol versions from EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public class BodyElement extends ContainerElement implements TargetNamespace {
	
	public final TypeElement mType;
	public final EstimatedDataSizeElement mEstimatedDataSize;
	public final TruncatedElement mTruncated;
	public final DataElement mData;
	
	/**
	 * Children are registered in the order type, size, truncated flag, data, which is also the
	 * parameter order.
	 */
	private BodyElement(TypeElement type, EstimatedDataSizeElement estimated_data_size, TruncatedElement truncated, DataElement data) {
		this.mType = type;
		this.addChild(type);
		this.mEstimatedDataSize = estimated_data_size;
		this.addChild(estimated_data_size);
		this.mTruncated = truncated;
		this.addChild(truncated);
		this.mData = data;
		this.addChild(data);
	}
	
	public static BodyElement createInstance(String type, String data) {
		
		// A null type or data returns null without logging; only a failed conversion of non-null
		// input reaches the error message below.
		if(type != null && data != null) {
			
			TypeElement typeElement = TypeElement.createInstance(type);
			DataElement dataElement = DataElement.createInstance(data);
			
			if(typeElement != null && dataElement != null) {
				// Outgoing bodies built here carry no size or truncation flag; those two fields
				// stay null.
				return new BodyElement(typeElement, null, null, dataElement);
				
			} else {
				System.err.println(String.format("Required: Type[%s], Data[%s]", type, data));
			}
		}
		
		return null;
	}
	
	/** A body as received: type, data, its size and whether it was truncated. */
	public static BodyElement createInstance(String type, String data, int estimatedDataSize, boolean truncated) {
		TypeElement typeElement = TypeElement.createInstance(type);
		DataElement dataElement = DataElement.createInstance(data);
		// Unlike the two-argument form, null input is not screened first, and the method relies on
		// the element factories returning null.
		if (typeElement == null || dataElement == null) {
			System.err.println(String.format("Required: Type[%s], Data[%s]", type, data));
			return null;
		}
		// The size round-trips through text: 2048 becomes "2048" and parses back to 2048.
		return new BodyElement(typeElement, EstimatedDataSizeElement.createInstance(Integer.toString(estimatedDataSize)),
				TruncatedElement.createInstance(truncated), dataElement);
	}

	public static BodyElement createInstance(Element elem) {
		
		TypeElement type = null;
		EstimatedDataSizeElement estimated_data_size = null;
		TruncatedElement truncated = null;
		DataElement data = null;
		
		for(int i=0, num=elem.getChildCount(); i<num; i++) {
			
			Element sub_elem = (Element)elem.getChild(i);
			String sub_tag = sub_elem.getName();
			
			if(sub_tag.equals("Type")) {
				type = TypeElement.createInstance(sub_elem);
			} else if(sub_tag.equals("EstimatedDataSize")) {
				estimated_data_size = EstimatedDataSizeElement.createInstance(sub_elem);
			} else if(sub_tag.equals("Truncated")) {
				truncated = TruncatedElement.createInstance(sub_elem);
			} else if(sub_tag.equals("Data")) {
				data = DataElement.createInstance(sub_elem);
			}
		}
		
		// Absent tags stay null and a repeated tag keeps its last occurrence. No child is
		// required, so this factory never returns null.
		return new BodyElement(type, estimated_data_size, truncated, data);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer b, 
			Namespace default_ns, Namespace[] declared_ns, 
			EASVersion ver, BaseElement parent) {
	
		return (ver.compareTo(EASVersion.EAS_12_0) >= 0 ?
				super.makeupRequestXML(b, default_ns, declared_ns, ver, parent) : b);
	}

	public static boolean matches(Element elem) {
		
		if(elem.getName().equals("Body") == true) {
			// The namespace string must be the target namespace value plus a colon, as in the
			// attachments check.
			if(elem.getNamespace().equals(TARGET_NAMESPACE.value()+":")) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Body";
	}
}
