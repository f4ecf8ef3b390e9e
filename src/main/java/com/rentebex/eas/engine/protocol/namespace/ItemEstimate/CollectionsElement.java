/*
 * Groups the Collection elements of a GetItemEstimate request under one Collections element. It
 * keeps the given array as a public field and adds it as its children.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * <code><b>Collections</b></code> composite-element.
 */
public final class CollectionsElement
extends ContainerElement
implements TargetNamespace
{

	public CollectionsElement(
		CollectionElement[] collection)
	{
		// The array reference is kept, so later writes into the caller's array show through
		// mCollection.
		mCollection = collection;
		addChild(collection);
	}

	public final CollectionElement[] mCollection;


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "Collections";

}
