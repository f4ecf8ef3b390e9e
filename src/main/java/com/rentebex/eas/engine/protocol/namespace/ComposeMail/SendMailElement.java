/*
 * Models the SendMail top-level command. A request holds ClientId, SaveInSentItems and MIME, with
 * AccountId and TemplateID as options, while a response holds just a Status. The private
 * constructor stores each part in a public final field and registers it with addChild in a fixed
 * order. The public constructors fill the unused slots with null. createInstance rebuilds the
 * object from a parsed kxml2 element, and makeupRequestXML writes it only from version 14.0 on.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.RightsManagement.TemplateIDElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class SendMailElement extends TopLevelElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "SendMail";
	
	/* Element members */
	public final ClientIdElement mClientId;
	public final AccountIdElement mAccountId;
	public final SaveInSentItemsElement mSaveInSentItems; 
	public final MIMEElement mMIME;
	public final TemplateIDElement mTemplateID;
	public final StatusElement mStatus;
	
	
	/**
	 * The addChild calls fix the order in which children are held: ClientId, AccountId,
	 * SaveInSentItems, MIME, TemplateID, then Status. Null arguments are handed to addChild as
	 * they are.
	 */
	private SendMailElement(ClientIdElement clientId, AccountIdElement accountId, SaveInSentItemsElement saveInSentItems,
			MIMEElement mime, TemplateIDElement templateId, StatusElement status){
		super();
		mClientId = clientId;
		addChild(clientId);
		mAccountId = accountId;
		addChild(accountId);
		mSaveInSentItems = saveInSentItems;
		addChild(saveInSentItems);
		mMIME = mime;
		addChild(mime);
		mTemplateID = templateId;
		addChild(templateId);
		mStatus = status;
		addChild(status);
	}
	
	/**
	 * Basic request form, which leaves AccountId, TemplateID and Status null.
	 */
	public SendMailElement(ClientIdElement clientId, SaveInSentItemsElement saveInSentItems, MIMEElement mime){
		this(clientId, null, saveInSentItems, mime, null, null);
	}
	
	/**
	 * The argument order differs from the private constructor: accountId and templateId come last
	 * here and are moved into place by the delegation.
	 */
	public SendMailElement(ClientIdElement clientId, SaveInSentItemsElement saveInSentItems, MIMEElement mime,
			AccountIdElement accountId, TemplateIDElement templateId){
		this(clientId, accountId, saveInSentItems, mime, templateId, null);
	}
	
	/**
	 * Response form, which holds only the status and nulls every request part.
	 */
	public SendMailElement(StatusElement status){
		this(null, null, null, null, null, status);
	}
	
	
	/**
	 * Starts every part as null, so a tag that never appears stays absent in the result.
	 */
	public static SendMailElement createInstance(Element xmlElement){
		ClientIdElement clientId = null;
		AccountIdElement accountId = null;
		SaveInSentItemsElement saveInSentItems = null;
		MIMEElement mime = null;
		TemplateIDElement templateId = null;
		StatusElement status = null;
		
		String child_tag;
		Element child_xml;
		int child_count = xmlElement.getChildCount();
		
		// Every child is cast to Element, so all children must be elements. Unknown tags are
		// skipped, and a repeated tag keeps the last one read. For example, children ClientId,
		// MIME and Status give an element with those three fields set and the other three null.
		for(int i = 0; i < child_count; i++){
			child_xml = (Element) xmlElement.getChild(i);
			child_tag = child_xml.getName();
			if(child_tag.equals(ClientIdElement.ELEMENT_TAG)){
				clientId = ClientIdElement.createInstance(child_xml);
			} else if(child_tag.equals(AccountIdElement.ELEMENT_TAG)){
				accountId = AccountIdElement.createInstance(child_xml);
			} else if(child_tag.equals(SaveInSentItemsElement.ELEMENT_TAG)){
				// Presence alone sets the flag, and the child's content is not read.
				saveInSentItems = SaveInSentItemsElement.createInstance();
			} else if(child_tag.equals(MIMEElement.ELEMENT_TAG)){
				mime = MIMEElement.createInstance(child_xml);
			} else if(child_tag.equals("TemplateID")){
				templateId = TemplateIDElement.createInstance(child_xml);
			} else if(child_tag.equals("Status")){
				status = StatusElement.createInstance(child_xml);
			}
		}
		
		// The result passes through the private constructor, so parsed parts are added as children
		// in the same fixed order whatever order the XML used.
		return new SendMailElement(clientId, accountId, saveInSentItems, mime, templateId, status); 
	}
	
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xmlDoc, Namespace defNamespace, Namespace[] declareNamespaces, EASVersion easVersion, BaseElement easParent){
		// Below 14.0 nothing is written. At 14.0, writing goes to the superclass while
		// AccountIdElement's own check returns the buffer unchanged below 14.1.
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

}//end class SendMailElement
