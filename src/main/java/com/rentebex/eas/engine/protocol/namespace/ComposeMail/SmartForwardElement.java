/*
 * Models the SmartForward top-level command. A request carries ClientId, Source, SaveInSentItems,
 * ReplaceMime and MIME, with AccountId and TemplateID as options, while a response carries only a
 * Status. Every part is held in a public final field and also added as a child, in a fixed order
 * set by the private constructor, with the public constructors passing null for unused parts.
 * createInstance reads a parsed kxml2 element back into this shape, and request output is produced
 * only for version 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.RightsManagement.TemplateIDElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class SmartForwardElement extends TopLevelElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "SmartForward";
	
	/* Element members */
	public final ClientIdElement mClientId;
	public final SourceElement mSource;
	public final AccountIdElement mAccountId;
	public final SaveInSentItemsElement mSaveInSentItems; 
	public final ReplaceMimeElement mReplaceMime;
	public final MIMEElement mMIME;
	public final TemplateIDElement mTemplateID;
	public final StatusElement mStatus;
	
	
	/**
	 * Eight slots are assigned and added as children in this order: ClientId, Source, AccountId,
	 * SaveInSentItems, ReplaceMime, MIME, TemplateID, Status. That order, not the order of the
	 * constructor arguments, decides child order. A null part still reaches addChild.
	 */
	private SmartForwardElement(ClientIdElement clientId, SourceElement source, AccountIdElement accountId,
			SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime,
			MIMEElement mime, TemplateIDElement templateId, StatusElement status){
		super();
		mClientId = clientId;
		addChild(clientId);
		mSource = source;
		addChild(source);
		mAccountId = accountId;
		addChild(accountId);
		mSaveInSentItems = saveInSentItems;
		addChild(saveInSentItems);
		mReplaceMime = replaceMime;
		addChild(replaceMime);
		mMIME = mime;
		addChild(mime);
		mTemplateID = templateId;
		addChild(templateId);
		mStatus = status;
		addChild(status);
	}
	
	/**
	 * Plain request form, with AccountId, TemplateID and Status left null. Either flag can be
	 * null, for instance from createInstance(false).
	 */
	public SmartForwardElement(ClientIdElement clientId, SourceElement source, SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime, MIMEElement mime){
		this(clientId, source, null, saveInSentItems, replaceMime, mime, null, null);
	}
	
	/**
	 * accountId and templateId are the last two arguments here but sit third and seventh in the
	 * private constructor, so the delegation reorders them.
	 */
	public SmartForwardElement(ClientIdElement clientId, SourceElement source, SaveInSentItemsElement saveInSentItems,
			ReplaceMimeElement replaceMime, MIMEElement mime,
			AccountIdElement accountId, TemplateIDElement templateId){
		this(clientId, source, accountId, saveInSentItems, replaceMime, mime, templateId, null);
	}
	
	/**
	 * Response form: only the status is set and the seven request parts are null.
	 */
	public SmartForwardElement(StatusElement status){
		this(null, null, null, null, null, null, null, status);
	}
	
	
	/**
	 * Each part starts as null and is filled only if its tag appears among the children.
	 */
	public static SmartForwardElement createInstance(Element xmlElement){
		ClientIdElement clientId = null;
		SourceElement source = null;
		AccountIdElement accountId = null;
		SaveInSentItemsElement saveInSentItems = null;
		ReplaceMimeElement replaceMime = null;
		MIMEElement mime = null;
		TemplateIDElement templateId = null;
		StatusElement status = null;
		
		String child_tag;
		Element child_xml;
		int child_count = xmlElement.getChildCount();
		
		// Each child is cast to Element, so text nodes among the children would break the cast.
		// Tags that match nothing are ignored, and a repeated tag overwrites the earlier one. For
		// example, children Source, ClientId and Status set those three fields and leave the other
		// five null.
		for(int i = 0; i < child_count; i++){
			child_xml = (Element) xmlElement.getChild(i);
			child_tag = child_xml.getName();
			if(child_tag.equals(ClientIdElement.ELEMENT_TAG)){
				clientId = ClientIdElement.createInstance(child_xml);
			} else if(child_tag.equals("Source")){
				source = SourceElement.createInstance(child_xml);
			} else if(child_tag.equals(AccountIdElement.ELEMENT_TAG)){
				accountId = AccountIdElement.createInstance(child_xml);
			} else if(child_tag.equals(SaveInSentItemsElement.ELEMENT_TAG)){
				// Both flags are created from their presence alone, and any content inside them is
				// not examined.
				saveInSentItems = SaveInSentItemsElement.createInstance();
			} else if(child_tag.equals(ReplaceMimeElement.ELEMENT_TAG)){
				replaceMime = ReplaceMimeElement.createInstance();
			} else if(child_tag.equals(MIMEElement.ELEMENT_TAG)){
				mime = MIMEElement.createInstance(child_xml);
			} else if(child_tag.equals("TemplateID")){
				templateId = TemplateIDElement.createInstance(child_xml);
			} else if(child_tag.equals("Status")){
				status = StatusElement.createInstance(child_xml);
			}
		}
		
		// Building through the private constructor re-adds the parsed parts in the constructor's
		// fixed order, whatever order they had in the XML.
		return new SmartForwardElement(clientId, source, accountId, saveInSentItems, replaceMime, mime, templateId, status); 
	}
	
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlDoc, Namespace defNamespace, Namespace[] declareNamespaces, EASVersion easVersion, BaseElement easParent){
		// Below 14.0 the whole command is skipped and the buffer is returned as given. From 14.0,
		// writing goes to the superclass. AccountIdElement applies its own 14.1 check and hands
		// the buffer back unchanged at 14.0.
		return (easVersion.compareTo(EASVersion.EAS_14_0) >= 0)?
				super.makeupRequestXML(xmlDoc, defNamespace, declareNamespaces, easVersion, easParent):xmlDoc;
	}//end makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}//end class SmartForwardElement
