package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

/**
 * The Name element specifies the scope of search request.
 * "GAL": Only the Global Address List will be searched.
 * "Mailbox": Only the mailbox (or subfolder) will be searched.
 * "DocumentLibrary": Only the document library will be searched.
 * <p>
 * NameElement ::= StringElement. 
 */
public final class NameElement extends StringElement implements TargetNamespace {
	/**
	 * The constructor is private, so these three are the only instances. PropertiesElement
	 * compares search names against them by identity with ==.
	 */
	public static final NameElement GAL = new NameElement("GAL");
	public static final NameElement MAILBOX = new NameElement("Mailbox");
	public static final NameElement DOCUMENT_LIBRARY = new NameElement("DocumentLibrary");

    private NameElement(String s) {
        super(s);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "Name";
    }
}
