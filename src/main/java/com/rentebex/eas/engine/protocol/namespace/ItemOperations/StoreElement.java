package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

/**
 * The target location from which the items are fetched.
 *
 * <p> StoreElement:</p>
 *      <ol>
 *          <li>DTD definition;
 *              {@code ItemOperations:Store = element Store { EnumString( DocumentLibrary | Mailbox ) }}
 *          <li>"DocumentLibrary" and "Mailbox" are the valid values for this element.
 *      </ol>
 */
public final class StoreElement extends StringElement implements TargetNamespace {

    /**
     * The constructor is private, so these two are the only instances. The class has no parser
     * from an Element.
     */
    public final static StoreElement DOCUMENT_LIBRARY = new StoreElement("DocumentLibrary");
    public final static StoreElement MAILBOX = new StoreElement("Mailbox");

    private StoreElement(String name) {
        super(name);
    }


    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Store";}
}
