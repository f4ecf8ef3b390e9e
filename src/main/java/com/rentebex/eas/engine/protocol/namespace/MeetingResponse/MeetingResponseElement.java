/*
 * Represents the top-level MeetingResponse tag in both directions. Callers build an outgoing one
 * from Request elements, and createInstance turns a parsed server reply into one holding Result
 * elements. Each instance fills only one of its two arrays, and the other stays null.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class MeetingResponseElement extends TopLevelElement implements
		TargetNamespace {
	public final RequestElement[] mRequest;
	public final ResultElement[] mResult;

	private MeetingResponseElement(RequestElement[] requests,
			ResultElement[] results) {
		mRequest = requests;
		this.addChild(mRequest);
		mResult = results;
		this.addChild(mResult);
	}

	public MeetingResponseElement(RequestElement[] requests) {
		this(requests, null);
	}

	private MeetingResponseElement(ResultElement[] results) {
		this(null, results);
	}

	/**
	 * Only direct children named Result are read and other tags are skipped, so a reply without
	 * any gives an empty array rather than null.
	 */
	static public MeetingResponseElement createInstance(Element root) {
		Vector<ResultElement> results = new Vector<ResultElement>();

		int j = root.getChildCount();
		for (int i = 0; i < j; ++i) {
			Element child = (Element) root.getChild(i);

			if (child.getName().equals("Result")) {
				results.add(ResultElement.createInstance(child));
			}
		}

		return new MeetingResponseElement(results.toArray(new ResultElement[0]));
	}

	@Override
	public Namespace[] declaredNamespaces() {
		// No declared namespace
		return null;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "MeetingResponse";
	}
}
