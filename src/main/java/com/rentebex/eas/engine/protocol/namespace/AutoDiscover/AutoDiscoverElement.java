/*
 * Top-level Autodiscover element used in both directions. The public constructor wraps outgoing
 * requests. createInstance builds the response side from a parsed DOM, collecting every Response
 * child in document order. Each instance sets only one of the two arrays and leaves the other
 * null.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class AutoDiscoverElement extends TopLevelElement implements
		TargetNamespace {

	public final RequestElement[] mRequest;

	public final ResponseElement[] mResponse;

	/**
	 * Responses are registered as children before requests.
	 */
	private AutoDiscoverElement(ResponseElement[] responses,
			RequestElement[] requests) {
		mResponse = responses;
		addChild(mResponse);
		mRequest = requests;
		addChild(mRequest);
	}

	private AutoDiscoverElement(ResponseElement[] responses) {
		this(responses, null);
	}

	public AutoDiscoverElement(RequestElement[] requests) {
		this(null, requests);
	}

	public static AutoDiscoverElement createInstance(Element element) {
		Vector<ResponseElement> responseBuilder = new Vector<ResponseElement>();
		// Non-element nodes and tags other than Response are skipped. With no Response children
		// the result is an empty array, not null.
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			if (element.getType(i) == Element.ELEMENT) {
				Element child = (Element) element.getChild(i);
				if (child.getName().equals("Response")) {
					responseBuilder.add(ResponseElement.createInstance(child));
				}
			}
		}
		ResponseElement[] responses = responseBuilder
				.toArray(new ResponseElement[0]);
		return new AutoDiscoverElement(responses);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public Namespace[] declaredNamespaces() {
		return null;
	}

	public String tagName() {
		return "Autodiscover";
	}
}
