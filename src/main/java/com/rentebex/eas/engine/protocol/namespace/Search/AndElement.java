/*
 * Models the Search And condition as a container of optional child conditions. The constructor
 * stores each argument in a public final field and then registers the same reference with
 * addChild, so a field and its child always match. Registration follows the field order, not the
 * parameter order: collection ids come before classes, and comparisons come before free text.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The And element to specify a logical AND search operation.
 * <p>
 *   AndElement ::= [ AndElement | OrElement ], [ ClassElement ], [ CollectionIdElement ], FreeTextElement | LessThanElement,
 * GreaterThanElement, [ EqualToElement ].
 */
public final class AndElement extends ContainerElement implements TargetNamespace {
	// Children element
	public final AndElement mAnd;
	public final OrElement mOr;
	public final CollectionIdElement[] mCollectionIds;
	public final ClassElement[] mClasses;
	public final GreaterThanElement mGreaterThan;
	public final LessThanElement mLessThan;
	public final EqualToElement mEqualTo;
	public final FreeTextElement mFreeText;

	/**
	 * The parameters take classes before collectionIds, but the body registers them in the
	 * opposite order, so the sequence of addChild calls fixes the child order.
	 */
	public AndElement(AndElement and, OrElement or, ClassElement[] classes, CollectionIdElement[] collectionIds, FreeTextElement freeText, EqualToElement equalTo, GreaterThanElement greaterThan, LessThanElement lessThan) {
		super();
		mAnd = and; addChild(mAnd);
		mOr = or; addChild(mOr);
		mCollectionIds = collectionIds; addChild(mCollectionIds);
		mClasses = classes; addChild(mClasses);
		mGreaterThan = greaterThan; addChild(mGreaterThan);
		mLessThan = lessThan; addChild(mLessThan);
		mEqualTo = equalTo; addChild(mEqualTo);
		mFreeText = freeText; addChild(mFreeText);

	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		// This literal is the XML tag written for this node inside the Search target namespace.
		return "And";
	}
}
