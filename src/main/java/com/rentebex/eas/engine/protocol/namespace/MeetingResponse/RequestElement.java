/*
 * Bundles one meeting reply for an outgoing request: the user's answer, the collection and request
 * ids, and an optional long id from the Search namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.Search.LongIdElement;

public final class RequestElement extends ContainerElement implements
		TargetNamespace {
	public final UserResponseElement mUserResponse;
	public final CollectionIdElement mCollectionId;
	public final RequestIdElement mRequestId;
	public final LongIdElement mLongId;

	/**
	 * Children are registered in the fixed order user response, collection id, request id, long
	 * id.
	 */
	public RequestElement(UserResponseElement userResponse,
			CollectionIdElement collectionId, RequestIdElement requestId,
			LongIdElement longId) {
		mUserResponse = userResponse;
		addChild(mUserResponse);
		mCollectionId = collectionId;
		addChild(mCollectionId);
		mRequestId = requestId;
		addChild(mRequestId);
		mLongId = longId;
		addChild(mLongId);
	}

	/**
	 * Use this form when the item is addressed by collection and request id alone; the long id is
	 * then null.
	 */
	public RequestElement(UserResponseElement userResponse,
			CollectionIdElement collectionId, RequestIdElement requestId) {
		this(userResponse, collectionId, requestId, null);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Request";
	}
}
