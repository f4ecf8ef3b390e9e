/*
 * Represents the top-level MoveItems tag. Callers build an outgoing request from Move elements,
 * and createInstance builds an incoming reply holding Response elements. Only one of the two
 * arrays is set per instance; the other is null.
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class MoveItemsElement extends TopLevelElement implements
		TargetNamespace {
	public final MoveElement[] mMove;
	public final ResponseElement[] mResponse;

	private MoveItemsElement(MoveElement[] moves,
			ResponseElement[] response) {
		mMove = moves;
		this.addChild(mMove);
		mResponse = response;
		this.addChild(mResponse);
	}

	public MoveItemsElement(MoveElement[] moves) {
		this(moves, null);
	}

	private MoveItemsElement(ResponseElement[] response) {
		this(null, response);
	}

	/**
	 * Collects every direct child named Response in document order and skips other tags, so a
	 * reply without any yields an empty array.
	 */
	static public MoveItemsElement createInstance(Element root) {
		Vector<ResponseElement> responses = new Vector<ResponseElement>();

		int j = root.getChildCount();
		for (int i = 0; i < j; ++i) {
			Element child = (Element) root.getChild(i);

			if (child.getName().equals("Response")) {
				responses.add(ResponseElement.createInstance(child));
			}
		}

		return new MoveItemsElement(responses.toArray(new ResponseElement[0]));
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
		return "MoveItems";
	}
}
