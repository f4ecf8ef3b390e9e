/*
 * Represents the Class element of the ItemEstimate namespace through five shared string-valued
 * instances. When parsing, createInstance reads the element's first child as text and hands it to
 * getInstance, which returns the matching constant. Any other text, including the empty string
 * from a childless element, is logged and gives null. When a request is written, makeupRequestXML
 * leaves the element out under the conditions below and otherwise defers to StringElement.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * <code><b>Class</b></code> element.
 */
public final class ClassElement
extends StringElement
implements TargetNamespace
{

	private ClassElement(
		String klass)
	{
		super(klass);
	}

	/**
	 * Matching is exact and case-sensitive, so "email" gives null rather than EMAIL. Known names
	 * always return the same shared object, so results can be compared with ==.
	 */
	static ClassElement getInstance(
		String klass)
	{
		if(klass.equals("Email"))
		{
			return EMAIL;
		}
		else if(klass.equals("Contacts"))
		{
			return CONTACTS;
		}
		else if(klass.equals("Calendar"))
		{
			return CALENDAR;
		}
		else if(klass.equals("Tasks"))
		{
			return TASKS;
		}
		else if(klass.equals("Notes"))
		{
			return NOTES;
		}
		else
		{
			System.err.println("Unknown Class: " + klass);
			return null;
		}
	}

	@Override
	public StringBuffer makeupRequestXML(
		StringBuffer xml,
		Namespace defaultNamespace,
		Namespace[] declaredNamespaces,
		EASVersion easVersion,
		BaseElement parent)
	{
		// With ItemEstimate as the default namespace and a protocol version of 12.1 or later,
		// nothing is appended and the buffer comes back unchanged, so Class is dropped from the
		// request.
		if(
			defaultNamespace == Namespace.ITEM_ESTIMATE
			&& easVersion.compareTo(EASVersion.EAS_12_1) >= 0
		)
		{
			return xml;
		}
		else
		{
			return super.makeupRequestXML(
				xml, defaultNamespace, declaredNamespaces, easVersion, parent);
		}
	}

	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}


	public static ClassElement createInstance(
		Element element)
	{
		return getInstance(element.getChildCount() > 0 ?
			(String)element.getChild(0) : "");
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "Class";

	public static final ClassElement TASKS = new ClassElement("Tasks");
	public static final ClassElement EMAIL = new ClassElement("Email");
	public static final ClassElement CALENDAR = new ClassElement("Calendar");
	public static final ClassElement CONTACTS = new ClassElement("Contacts");
	public static final ClassElement NOTES = new ClassElement("Notes");

}
