/*
 * Parses the Response element of a GetItemEstimate reply into its Status and the Collection
 * elements it reports. createInstance walks the children once, keeping the last Status seen and
 * every Collection in document order. It then hands both to the private constructor, which stores
 * them and adds them as children.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * <code><b>Response</b></code> composite-element.
 */
public final class ResponseElement
extends ContainerElement
implements TargetNamespace
{

	private ResponseElement(
		StatusElement status,
		CollectionElement[] collection)
	{
		mStatus = status;
		addChild(status);
		mCollection = collection;
		addChild(collection);
	}

	public final StatusElement mStatus;

	public final CollectionElement[] mCollection;


	static ResponseElement createInstance(
		Element element)
	{
		// A raw Vector gathers the parsed collections. toArray with a zero-length
		// CollectionElement array yields a correctly typed array, which is empty rather than null
		// when no Collection child exists.
		Vector collections = new Vector();
		StatusElement status = null;
		int num = element.getChildCount();
		for(int i = 0; i < num; i++)
		{
			Element childElement = (Element)element.getChild(i);
			String childName = childElement.getName();
			// A second Status replaces the first, and no Status leaves mStatus null. Tags other
			// than Status and Collection are ignored.
			if(childName.equals(StatusElement.ELEMENT_TAG))
			{
				status = StatusElement.createInstance(childElement);
			}
			else if(childName.equals(CollectionElement.ELEMENT_TAG))
			{
				collections.add(CollectionElement.createInstance(childElement));
			}
		}
		return new ResponseElement(status,
			(CollectionElement[])collections.toArray(new CollectionElement[0]));
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "Response";

}
