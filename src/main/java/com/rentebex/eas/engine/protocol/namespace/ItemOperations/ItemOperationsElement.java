/*
 * Top-level ItemOperations element, built either as a request holding one array of Fetch,
 * EmptyFolderContents or Move entries, or as a parsed response holding Status and Response. All
 * constructors feed one private constructor that stores the fields and registers them as children.
 * On output it writes nothing for versions below EAS_12_0, and declaredNamespaces lists nine other
 * namespaces.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * ItemOperations is the top-level element of the ItemOperations command. It is used to:
 * - fetch items.
 * - move a conversation to another folder.
 * - empty the contents of a folder.
 *
 * The response carries a Status and a Response element.
 * The request is written only for protocol version 12.0 and later.
 */

public final class ItemOperationsElement extends TopLevelElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "ItemOperations";
	
	public final StatusElement mStatus;								// (Response)
	public final ResponseElement mResponse;							// (Response)
	public final FetchElement[] mFetch;								// (Request)
	public final EmptyFolderContentsElement[] mEmptyFolderContents;	// (Request)
	public final MoveElement[] mMove;								// (Request)
	
	/**
	 * Takes request arrays and response parts together; each public constructor fills exactly one
	 * request array, so a request built through them never mixes operation kinds.
	 */
	private ItemOperationsElement(
		final FetchElement[] fetch,
		final EmptyFolderContentsElement[] empty_folder_contents,
		final ResponseElement response,
		final StatusElement status,
		final MoveElement[] move)
	{
		mStatus = status; addChild(mStatus);
		mResponse = response; addChild(mResponse);
		mEmptyFolderContents = empty_folder_contents; addChild(mEmptyFolderContents);
		mFetch = fetch; addChild(mFetch);
		mMove = move; addChild(mMove);
	}
	
	/**
	 * The field keeps the caller's array reference, so later changes to that array are visible
	 * through mFetch.
	 */
	public ItemOperationsElement(final FetchElement[] fetch) {
		this(fetch, null, null, null, null);
	}
	
	public ItemOperationsElement(final EmptyFolderContentsElement[] empty_folder_contents) {
		this(null, empty_folder_contents, null, null, null);
	}
	
	public ItemOperationsElement(final MoveElement[] move) {
		this(null, null, null, null, move);
	}
	
	/** reserved for <code>createInstance()</code> */
	private ItemOperationsElement(
		final ResponseElement response,
		final StatusElement status)
	{
		this(null, null, response, status, null);
	}
	
	/**
	 * Only Response and Status children are read, so the request arrays stay null on a parsed
	 * instance; a repeated tag keeps the last value and a non-Element child makes the cast throw.
	 */
	public static ItemOperationsElement createInstance(Element element) {
		ResponseElement response = null;
		StatusElement status = null;
		for (int i = 0, n = element.getChildCount(); i < n; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("Response"))
				response = ResponseElement.createInstance(child);
			else
			if (child_tag.equals("Status"))
				status = StatusElement.createInstance(child);
		}
		return new ItemOperationsElement(response, status);
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace default_ns, Namespace[] ns_declaration, EASVersion eas_version, BaseElement parent) {
		// For versions ordered below EAS_12_0 the buffer is returned untouched, so no part of the
		// command is written.
		return (eas_version.compareTo(EASVersion.EAS_12_0) >= 0) ?
			super.makeupRequestXML(buf, default_ns, ns_declaration, eas_version, parent) :
			buf;
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public Namespace[] declaredNamespaces() {
		// A new array is built on each call, so a caller that changes the returned array cannot
		// affect later calls.
		return new Namespace[] {
			Namespace.AIR_SYNC, Namespace.AIR_SYNC_BASE,
			Namespace.CONTACTS, Namespace.CONTACTS2,
			Namespace.CAL, Namespace.DOCUMENT_LIBRARY, Namespace.EMAIL, Namespace.TASKS,
			Namespace.SEARCH };
	}
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
