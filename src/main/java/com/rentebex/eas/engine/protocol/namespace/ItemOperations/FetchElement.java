/*
 * Represents one Fetch item of an ItemOperations command, for both request and response. The
 * public constructors cover each way of naming the item on a request: collection id plus server
 * id, long id, link id or file reference, some also with rights-management protection removal, and
 * each one picks the store. createInstance fills the response side from a parsed node through a
 * separate private constructor, and getStatus and getBodyType supply defaults when the server left
 * Status or a body out. Every path ends in one eleven-argument constructor that sets all fields
 * and registers them as children.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ServerIdElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.FileReferenceElement;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.RightsManagement.RemoveRightsManagementProtectionElement;
import com.rentebex.eas.engine.protocol.namespace.Search.LongIdElement;

import org.kxml2.kdom.Element;

/**
 * Fetch, in the ItemOperations command request, contains an item on which the operation will be performed.
 * The item is identified by LinkId, LongId, CollectionId and ServerId, or FileReference.
 *
 * Status is included when the fetch operation fails.
 * If no Status element is sent in the Fetch element, the operation is treated as successful.
 *
 * Requests built here use the Mailbox store, except for LinkId requests, which use the DocumentLibrary store.
 */

public final class FetchElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Fetch";
	
	/**
	 * Null on any instance built by createInstance, since the store is not parsed.
	 */
	public final StoreElement mStore;							// (Request)
	public final CollectionIdElement mCollectionId;				// (Request) defined in AirSync
	public final ServerIdElement mServerId;						// (Request) defined in AirSync
	public final LinkIdElement mLinkId;							// (Request) defined in DocumentLibrary
	public final LongIdElement mLongId;							// (Request) defined in Search
	public final ClassElement mClass;							// (Response) defined in AirSync
	public final PropertiesElement mProperties;					// (Response)
	public final FileReferenceElement mFileReference;			// (Request) defined in AirSyncBase
	public final OptionsElement mOptions;						// (Request) optional
	public final RemoveRightsManagementProtectionElement mRemoveRMProtection;// (Request) optional
	public final StatusElement mStatus;							// (Response)
	
	/**
	 * The parameter order here differs from both the field order and the order children are added,
	 * so the positional arguments in every delegating constructor must be checked against this
	 * list.
	 */
	private FetchElement(
		final StoreElement store,
		final LinkIdElement link_id,
		final LongIdElement long_id,
		final CollectionIdElement collection_id,
		final ServerIdElement server_id,
		final OptionsElement options,
		final StatusElement status,
		final ClassElement _class,
		final PropertiesElement properties,
		final FileReferenceElement file_ref,
		final RemoveRightsManagementProtectionElement remove_rm_protection)
	{
		mStatus = status; addChild(mStatus);
		
		// Passes the parameter rather than mStore; both hold the same reference at this point.
		mStore = store; addChild(store);
		
		mCollectionId = collection_id; addChild(mCollectionId);
		mServerId = server_id; addChild(mServerId);
		
		mLinkId = link_id; addChild(mLinkId);
		mLongId = long_id; addChild(mLongId);
		
		mClass = _class; addChild(mClass);
		mProperties = properties; addChild(mProperties);
		mFileReference = file_ref; addChild(mFileReference);
		
		mOptions = options; addChild(mOptions);
		mRemoveRMProtection = remove_rm_protection; addChild(mRemoveRMProtection);
	}
	
	public FetchElement(
		final CollectionIdElement collection_id,
		final ServerIdElement server_id,
		final OptionsElement options)
	{ this(StoreElement.MAILBOX, null, null, collection_id, server_id, options, null, null, null, null, null); }
	
	public FetchElement(
		final LongIdElement long_id,
		final OptionsElement options)
	{ this(StoreElement.MAILBOX, null, long_id, null, null, options, null, null, null, null, null); }
	
	/**
	 * The only public constructor that selects the DocumentLibrary store; all the others use
	 * Mailbox.
	 */
	public FetchElement(
		final LinkIdElement link_id,
		final OptionsElement options)
	{ this(StoreElement.DOCUMENT_LIBRARY, link_id, null, null, null, options, null, null, null, null, null); }
	
	/**
	 * Options comes before the file reference here, unlike the other overloads.
	 */
	public FetchElement(
		final OptionsElement options,
		final FileReferenceElement file_ref)
	{ this(StoreElement.MAILBOX, null, null, null, null, options, null, null, null, file_ref, null); }
	
	/**
	 * Each rights-management overload repeats an earlier overload and adds the protection flag in
	 * the last slot of the master call.
	 */
	public FetchElement(
		final LongIdElement long_id,
		final OptionsElement options,
		final RemoveRightsManagementProtectionElement remove_rm_protection)
	{ this(StoreElement.MAILBOX, null, long_id, null, null, options, null, null, null, null, remove_rm_protection); }
	
	public FetchElement(
		final CollectionIdElement collection_id,
		final ServerIdElement server_id,
		final OptionsElement options,
		final RemoveRightsManagementProtectionElement remove_rm_protection)
	{ this(StoreElement.MAILBOX, null, null, collection_id, server_id, options, null, null, null, null, remove_rm_protection); }
	
	/** reserved for <code>createInstance()</code> */
	private FetchElement(
		final StatusElement status,
		final CollectionIdElement collection_id,
		final ServerIdElement server_id,
		final LinkIdElement link_id,
		final LongIdElement long_id,
		final ClassElement _class,
		final PropertiesElement properties)
	{ this(null, link_id, long_id, collection_id, server_id, null, status, _class, properties, null, null); }
	
	/**
	 * Each recognised child tag fills one local, unknown tags are skipped, a repeated tag keeps
	 * the last value, and a non-Element child makes the cast throw; store, options, file reference
	 * and the protection flag are not read, so they stay null.
	 */
	static FetchElement createInstance(Element element) {
		LinkIdElement link_id = null;
		LongIdElement long_id = null;
		CollectionIdElement collection_id = null;
		ServerIdElement server_id = null;
		StatusElement status = null;
		ClassElement _class = null;
		PropertiesElement properties = null;
		for (int i = 0, n = element.getChildCount(); i < n; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("LinkId"))
				link_id = LinkIdElement.createInstance(child);
			else
			if (child_tag.equals("LongId"))
				long_id = LongIdElement.createInstance(child);
			else
			if (child_tag.equals("CollectionId"))
				collection_id = CollectionIdElement.createInstance(child);
			else
			if (child_tag.equals("ServerId"))
				server_id = ServerIdElement.createInstance(child);
			else
			if (child_tag.equals("Status"))
				status = StatusElement.createInstance(child);
			else
			if (child_tag.equals("Class"))
				_class = ClassElement.createInstance(child);
			else
			if (child_tag.equals("Properties"))
				properties = PropertiesElement.createInstance(child);
		}
		// Goes through the reserved constructor, whose argument order (status, collection, server,
		// link, long, class, properties) differs from the master constructor's.
		return new FetchElement(status, collection_id, server_id, link_id, long_id, _class, properties);
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
	
	/**
	 * A missing Status counts as success, so this method does not return null.
	 */
	public StatusElement getStatus() {
		return (mStatus != null) ? mStatus : StatusElement.SUCCESS;
	}
	
	/**
	 * Falls back to PLAIN_TEXT when Properties or its Body is absent; if a Body is present but its
	 * type is null, null is returned.
	 */
	public TypeElement getBodyType() {
		return (mProperties != null) && (mProperties.mBody != null) ?
			mProperties.mBody.mType :
			TypeElement.PLAIN_TEXT;
	}
}
