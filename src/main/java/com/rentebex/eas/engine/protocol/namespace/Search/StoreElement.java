/*
 * Models a search Store in two shapes. createInstance(name, query, options) builds the request
 * side and leaves the response fields null. createInstance(reqName, element) reads a parsed
 * response and leaves Name, Query and Options null. Both shapes go through the one private
 * constructor, which stores every part in its public field and adds it as a child in a fixed
 * order.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The store searched: in a request its Name, Query and Options; in a response its Status, the
 * Results, the Range they cover and the Total found.
 */
public final class StoreElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Store";

	public final NameElement mName;
	public final QueryElement mQuery;
	public final OptionsElement mOptions;
	public final StatusElement mStatus;
	/**
	 * Null in a request store; in a parsed one, the Results in document order, or an empty array
	 * when none came.
	 */
	public final ResultElement[] mResult;
	public final RangeElement mRange;
	public final TotalElement mTotal;

	private StoreElement(NameElement name, QueryElement query, OptionsElement options, StatusElement status,
			ResultElement[] result, RangeElement range, TotalElement total) {
		mName = name; addChild(name);
		mQuery = query; addChild(query);
		mOptions = options; addChild(options);
		mStatus = status; addChild(status);
		mResult = result; addChild(result);
		mRange = range; addChild(range);
		mTotal = total; addChild(total);
	}

	/** Name and Query are required; null when either is missing. */
	public static StoreElement createInstance(NameElement name, QueryElement query, OptionsElement options) {
		// Options is optional, so only Name and Query are checked; the missing parts are written
		// to standard error before null is returned.
		if (name == null || query == null) {
			System.err.println(String.format("Required: Name[%s] Query[%s]", name, query));
			return null;
		}
		return new StoreElement(name, query, options, null, null, null, null);
	}

	/** Parses a response store; the request's Name tells how to read each Result. */
	public static StoreElement createInstance(NameElement reqName, Element element) {
		StatusElement status = null;
		Vector<ResultElement> results = new Vector<ResultElement>();
		RangeElement range = null;
		TotalElement total = null;
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			// Text and other non-element nodes between the children are skipped, so only tags are
			// matched.
			if (element.getType(i) != Element.ELEMENT) continue;
			Element child = (Element) element.getChild(i);
			String tag = child.getName();
			// A repeated Status, Range or Total replaces the earlier one, while each Result is
			// appended; tags not listed here are ignored.
			if (tag.equals(StatusElement.ELEMENT_TAG)) status = StatusElement.createInstance(child);
			else if (tag.equals(ResultElement.ELEMENT_TAG)) results.add(ResultElement.createInstance(reqName, child));
			else if (tag.equals("Range")) range = RangeElement.createInstance(child);
			else if (tag.equals(TotalElement.ELEMENT_TAG)) total = TotalElement.createInstance(child);
		}
		return new StoreElement(null, null, null, status, results.toArray(new ResultElement[0]), range, total);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
