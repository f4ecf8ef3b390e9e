/*
 * Models a Collection element, built by the client for a GetItemEstimate request or rebuilt by the
 * parser from a response. Every constructor ends in the eight-argument one, which stores each part
 * in its public field and adds it as a child. Parts that a caller does not supply are passed as
 * null. It has two child orders that differ only in where SyncKey goes: the legacy order puts it
 * after FilterType, and newStyle puts it first.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemEstimate;

import com.rentebex.eas.engine.protocol.namespace.AirSync.ConversationModeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.FilterTypeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code><b>Collection</b></code> composite-element.
 */
public final class CollectionElement
extends ContainerElement
implements TargetNamespace
{

	private CollectionElement(
		ClassElement klass,
		SyncKeyElement syncKey,
		CollectionIdElement collectionId,
		FilterTypeElement filterType,
		EstimateElement estimate,
		ConversationModeElement conversationMode,
		OptionsElement[] options)
	{
		// Delegates with newStyle false, so every path except the SyncKey-first public constructor
		// uses the legacy order.
		this(klass, syncKey, collectionId, filterType, estimate,
			conversationMode, options, false);
	}

	private CollectionElement(
		ClassElement klass,
		SyncKeyElement syncKey,
		CollectionIdElement collectionId,
		FilterTypeElement filterType,
		EstimateElement estimate,
		ConversationModeElement conversationMode,
		OptionsElement[] options,
		boolean newStyle)
	{
		// newStyle order: SyncKey, Class, CollectionId, Estimate, FilterType, ConversationMode,
		// Options. The else branch is identical except that SyncKey sits between FilterType and
		// ConversationMode.
		if(newStyle)
		{
			mSyncKey = syncKey;
			addChild(syncKey);
			mClass = klass;
			addChild(klass);
			mCollectionId = collectionId;
			addChild(collectionId);
			mEstimate = estimate;
			addChild(estimate);
			mFilterType = filterType;
			addChild(filterType);
			mConversationMode = conversationMode;
			addChild(conversationMode);
			mOptions = options;
			addChild(options);
		}
		else
		{
			mClass = klass;
			addChild(klass);
			mCollectionId = collectionId;
			addChild(collectionId);
			mEstimate = estimate;
			addChild(estimate);
			mFilterType = filterType;
			addChild(filterType);
			mSyncKey = syncKey;
			addChild(syncKey);
			mConversationMode = conversationMode;
			addChild(conversationMode);
			mOptions = options;
			addChild(options);
		}
	}

	/**
	 * Request form with Class and FilterType and no Estimate, ConversationMode or Options, in
	 * legacy order.
	 */
	public CollectionElement(
		ClassElement klass,
		SyncKeyElement syncKey,
		CollectionIdElement collectionId,
		FilterTypeElement filterType)
	{
		this(klass, syncKey, collectionId, filterType, null, null, null);
	}

	/**
	 * Request form with ConversationMode and Options but no Class, FilterType or Estimate. It is
	 * the only caller that selects the SyncKey-first order.
	 */
	public CollectionElement(
		SyncKeyElement syncKey,
		CollectionIdElement collectionId,
		ConversationModeElement conversationMode,
		OptionsElement[] options)
	{
		this(null, syncKey, collectionId, null, null, conversationMode, options, true);
	}

	/**
	 * Used only by createInstance to hold what a response carries: Class, CollectionId and
	 * Estimate, in legacy order.
	 */
	private CollectionElement(
		ClassElement klass,
		CollectionIdElement collectionId,
		EstimateElement estimate)
	{
		this(klass, null, collectionId, null, estimate, null, null);
	}

	public final ClassElement mClass;

	public final CollectionIdElement mCollectionId;

	public final FilterTypeElement mFilterType;

	public final EstimateElement mEstimate;

	public final SyncKeyElement mSyncKey;

	public final ConversationModeElement mConversationMode;

	public final OptionsElement[] mOptions;


	/**
	 * Only Class, CollectionId and Estimate children are read, and any other tag is skipped. A
	 * repeated tag keeps its last value, and a missing one stays null. A Class or Estimate with
	 * unrecognised text also arrives as null from its own factory.
	 */
	static CollectionElement createInstance(
		Element element)
	{
		ClassElement klass = null;
		CollectionIdElement collectionId = null;
		EstimateElement estimate = null;
		int num = element.getChildCount();
		for(int i = 0; i < num; i++)
		{
			Element childElement = (Element)element.getChild(i);
			String childName = childElement.getName();
			if(childName.equals(ClassElement.ELEMENT_TAG))
			{
				klass = ClassElement.createInstance(childElement);
			}
			else if(childName.equals(CollectionIdElement.ELEMENT_TAG))
			{
				collectionId = CollectionIdElement.createInstance(childElement);
			}
			else if(childName.equals(EstimateElement.ELEMENT_TAG))
			{
				estimate = EstimateElement.createInstance(childElement);
			}
		}
		return new CollectionElement(klass, collectionId, estimate);
	}


	public Namespace targetNamespace()
	{
		return TARGET_NAMESPACE;
	}

	public String tagName()
	{
		return ELEMENT_TAG;
	}


	public static final String ELEMENT_TAG = "Collection";

}
