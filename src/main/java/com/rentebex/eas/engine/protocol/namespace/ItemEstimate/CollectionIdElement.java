/*
 * Wraps a collection ID string as the CollectionId element, built either from a string or from a
 * parsed element whose first child is its text. A childless element gives an empty ID.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * <code><b>CollectionId</b></code> element.
 */
public final class CollectionIdElement
extends StringElement
implements TargetNamespace
{

	public CollectionIdElement(
		String collectionId)
	{
		super(collectionId);
	}

	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public static CollectionIdElement createInstance(
		Element element)
	{
		// The first child is cast to String, so a non-text first child throws ClassCastException.
		return new CollectionIdElement(element.getChildCount() > 0 ?
			(String)element.getChild(0) : "");
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "CollectionId";

}
