/*
 * Top-level ResolveRecipients element used in both directions. The public constructors build a
 * request from To entries and Options, and createInstance parses a reply, reading only its Status
 * and Response children.
 */
package com.rentebex.eas.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ResolveRecipientsElement
extends TopLevelElement
implements TargetNamespace {

	public final StatusElement mStatus;
	public final ResponseElement[] mResponse;
	public final ToElement[] mTo;
	public final OptionsElement mOptions;

	/**
	 * Both paths share this constructor and pass null for the parts they lack.
	 */
	public ResolveRecipientsElement(
		StatusElement status,
		ResponseElement[] response,
		ToElement[] to,
		OptionsElement options) {
		mStatus = status; addChild(status);
		mResponse = response; addChild(response);
		mTo = to; addChild(to);
		mOptions = options; addChild(options);
	}

	public ResolveRecipientsElement(
		ToElement[] to,
		OptionsElement options) {
		this(null, null, to, options);
	}

	/**
	 * Form used for parsing: mTo and mOptions stay null.
	 */
	private ResolveRecipientsElement(
		StatusElement status,
		ResponseElement[] response) {
		this(status, response, null, null);
	}

	public static ResolveRecipientsElement createInstance(Element element) {
		StatusElement status = null;
		Vector<ResponseElement> responses = new Vector<ResponseElement>();
		int j = element.getChildCount();
		for (int i = 0; i < j; i++) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			// To and Options children in parsed input are ignored. A repeated Status keeps the
			// last one, and Response children are gathered in order, giving an empty array when
			// there are none.
			if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals("Response")) {
				responses.add(ResponseElement.createInstance(child));
			}
		}
		return new ResolveRecipientsElement(status, responses.toArray(new ResponseElement[0]));
	}

	public Namespace targetNamespace() { return(TARGET_NAMESPACE); }

	/**
	 * Returns null, so this element declares no extra namespaces.
	 */
	public Namespace[] declaredNamespaces() { return((Namespace[])null); }

	public String tagName() { return("ResolveRecipients"); }
}
