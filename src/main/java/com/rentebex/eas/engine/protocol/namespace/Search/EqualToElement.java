package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The EqualTo element specifies search operation where a property value must equal the specified values.
 * <p>
 * EqualToElement ::= LinkIdElement, ValueElement.
 */
public final class EqualToElement  extends ContainerElement implements TargetNamespace {
	// Children element
	public final LinkIdElement mLinkId;
	public final ValueElement mValue;
	
	/**
	 * Children are added LinkId first, then Value, as in the grammar above. Neither argument is
	 * checked for null.
	 */
	public EqualToElement(LinkIdElement linkId, ValueElement v) {
		super();
		mLinkId = linkId; addChild(mLinkId);
		mValue = v; addChild(mValue);
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "EqualTo";
	}
}
