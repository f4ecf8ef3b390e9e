/*
 * Serves as the top-level GetItemEstimate element, the root of outgoing requests, which hold a
 * Collections child, and of parsed responses, which hold a Response child. Both paths meet in one
 * constructor that stores each part and adds it as a child, with the absent part passed as null.
 * Only the response side is parsed here. The AirSync namespace is declared alongside the
 * ItemEstimate target because the collections can carry AirSync elements such as SyncKey and
 * Options.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * <code><b>GetItemEstimate</b></code> top-level element.
 */
public final class GetItemEstimateElement
extends TopLevelElement
implements TargetNamespace
{

	public GetItemEstimateElement(
		CollectionsElement collections)
	{
		this(collections, null);
	}

	private GetItemEstimateElement(
		ResponseElement response)
	{
		this(null, response);
	}

	private GetItemEstimateElement(
		CollectionsElement collections,
		ResponseElement response)
	{
		mCollections = collections;
		addChild(collections);
		mResponse = response;
		addChild(response);
	}

	public final CollectionsElement mCollections;

	public final ResponseElement mResponse;

	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}

	public Namespace[] declaredNamespaces()
	{
		// A fresh array is built on every call, so callers may modify it.
		return new Namespace[] {Namespace.AIR_SYNC};
	}


	public static GetItemEstimateElement createInstance(
		Element element)
	{
		// Only the first child is examined. If its name is anything but Response, including
		// Collections, the result is null.
		Element childElement = (Element)element.getChild(0);
		String childName = childElement.getName();
		if(childName.equals(ResponseElement.ELEMENT_TAG))
		{
			return new GetItemEstimateElement(
				ResponseElement.createInstance(childElement));
		}
		else
		{
			return null;
		}
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "GetItemEstimate";

}
