/*
 * Assembles the BodyPreference request element from plain integers, converting each to its typed
 * child element and registering them in a fixed order under the container. Construction succeeds
 * as long as the type converts, and the element is written only for protocol versions from
 * EAS_12_0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * BodyPreference request element. Type is required, while TruncationSize, AllOrNone and Preview
 * are optional.
 */
public final class BodyPreferenceElement extends ContainerElement implements TargetNamespace {

	public final TypeElement mType;
	public final TruncationSizeElement mTruncationSize;
	public final AllOrNoneElement mAllOrNone;
	public final PreviewIntElement mPreview;
	
	private BodyPreferenceElement(TypeElement type, TruncationSizeElement truncation_size,
			AllOrNoneElement all_or_none, PreviewIntElement preview) {
		this.mType = type;
		this.addChild(type);
		this.mTruncationSize = truncation_size;
		this.addChild(truncation_size);
		this.mAllOrNone = all_or_none;
		this.addChild(all_or_none);
		this.mPreview = preview;
		this.addChild(preview);
	}
	
	/**
	 * Each integer is converted by its own element factory; for example, a non-null all_or_none of
	 * 0 becomes false and any other value becomes true.
	 */
	public static BodyPreferenceElement createInstance(Integer type, Integer truncation_size, Integer all_or_none, Integer preview) {
		
		TypeElement t = TypeElement.createInstance(type);
		TruncationSizeElement ts = TruncationSizeElement.createInstance(truncation_size);
		AllOrNoneElement ao = AllOrNoneElement.createInstance(all_or_none);
		PreviewIntElement pv = PreviewIntElement.createInstance(preview);
		
		// Only Type decides success. A null truncation size, AllOrNone or preview is passed
		// through and simply stays null.
		if(t != null) {
			return new BodyPreferenceElement(t, ts, ao, pv);
		}
		
		// A null type, or one the type factory rejects, is logged with its raw value and gives
		// null.
		System.err.println(String.format("Required: Type[%s]", type));
		return null;
	}
	
	public static BodyPreferenceElement createInstance(Integer type, Integer truncation_size, Integer all_or_none) {
		// Convenience form for callers that send no preview; passing null leaves mPreview null.
		return createInstance(type, truncation_size, all_or_none, null);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer b, 
			Namespace default_ns, Namespace[] declared_ns, 
			EASVersion ver, BaseElement parent) {
	
		// Below EAS_12_0 the buffer is returned as is, so none of the four children are written
		// either.
		return (ver.compareTo(EASVersion.EAS_12_0) >= 0?
				super.makeupRequestXML(b, default_ns, declared_ns, ver, parent) : b);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "BodyPreference";
	}
}
