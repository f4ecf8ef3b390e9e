/*
 * Holds the integer count carried by an Estimate element. The public createInstance passes the
 * first child's text, or "" when there is none, to a private overload that parses it. Bad text is
 * logged and yields null instead of an exception.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code><b>Estimate</b></code> element.
 */
public final class EstimateElement
extends IntegerElement
implements TargetNamespace
{

	private EstimateElement(
		int estimate)
	{
		super(estimate);
	}

	private static EstimateElement createInstance(
		String estimate)
	{
		if(estimate != null)
		{
			try
			{
				// Decimal text only: "12" gives 12 and "-3" gives -3. "", "12 " and "1.5" throw
				// and end in the null return.
				int value = Integer.parseInt(estimate);
				return new EstimateElement(value);
			}
			catch(NumberFormatException ex)
			{
				System.err.println("Invalid Estimate: " + estimate);
			}
		}
		return null;
	}

	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public static EstimateElement createInstance(
		Element element)
	{
		return createInstance(element.getChildCount() > 0 ?
			(String)element.getChild(0) : "");
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "Estimate";

}
