/*
 * Models one EmptyFolderContents entry of an ItemOperations exchange: a request is built from a
 * collection id and optional Options, while createInstance rebuilds a response from the parsed
 * node's CollectionId and Status children. Its status type comes from the AirSync namespace,
 * unlike the ItemOperations StatusElement used by Fetch and Move.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * EmptyFolderContents asks the server to empty a collection; the response carries the collection id and a status.
 */

public final class EmptyFolderContentsElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "EmptyFolderContents";
	
	public final CollectionIdElement mCollectionId;		// (Request/Response) defined in AirSync
	public final OptionsElement mOptions;				// (Request) optional
	/**
	 * Fully qualified because the ItemOperations package has its own class with the same simple
	 * name.
	 */
	public final com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement mStatus;// (Response)
	
	public EmptyFolderContentsElement(
		final CollectionIdElement collection_id,
		final OptionsElement options,
		final com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement status)
	{
		mCollectionId = collection_id; addChild(mCollectionId);
		mOptions = options; addChild(mOptions);
		mStatus = status; addChild(mStatus);
	}
	
	/**
	 * Children other than CollectionId and Status are ignored, a repeated tag overwrites the
	 * earlier value, and every child must be an Element or the cast throws.
	 */
	public static EmptyFolderContentsElement createInstance(Element element) {
		CollectionIdElement collection_id = null;
		com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement status = null;
		for (int i = 0, n = element.getChildCount(); i < n; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("CollectionId"))
				collection_id = CollectionIdElement.createInstance(child);
			else
			if (child_tag.equals("Status"))
				status = com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement.createInstance(child);
		}
		// Options is never read back from a response, so a parsed instance always has mOptions
		// null.
		return new EmptyFolderContentsElement(collection_id, null, status);
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
