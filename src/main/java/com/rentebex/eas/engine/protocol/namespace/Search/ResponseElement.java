/*
 * Parses a Search Response element by scanning its children for Store. It passes the search name
 * through, so StoreElement can choose the matching property parser. The result wraps whichever
 * store was found.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The Response element holds all elements with the results of a search request.
 * <p>
 * ResponseElement ::= StoreElement.
 */
public final class ResponseElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Response";

	// Children element
	public final StoreElement mStore;

    private ResponseElement(StoreElement store) {
        super();
        mStore = store;
        addChild(mStore);
    }

    public static ResponseElement createInstance(NameElement searchName, Element element) {
    	StoreElement store = null;

        int cc = element.getChildCount();
        // If several Store children occur, the last one wins. If none occurs, store stays null and
        // the response is still built.
        for (int ci = 0; ci < cc; ci ++) {
            Element subElement = (Element)element.getChild(ci);
            if (subElement.getName().equals("Store")) {
            	store = StoreElement.createInstance(searchName, subElement);
            }
        }

        // The store is registered as the only child, in the same way the field is set.
        return new ResponseElement(store);
    }
    
    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "Response";
    }
}
