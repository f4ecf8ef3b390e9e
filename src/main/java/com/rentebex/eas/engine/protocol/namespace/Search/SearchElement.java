/*
 * Represents the top-level Search command in both directions. A request carries only a Store
 * child, while a parsed response carries Status and Response. Both public paths go through the
 * private three-argument constructor, which adds Store, Status and Response as children in that
 * order and passes null for the unused ones. The response parser hands the requested NameElement
 * down to ResponseElement. declaredNamespaces lists the namespaces declared on this top-level
 * element.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class SearchElement extends TopLevelElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Search";

    public final StoreElement mStore;
    public final StatusElement mStatus;
    public final ResponseElement mResponse;

    private SearchElement(StoreElement store, StatusElement status,
            ResponseElement response) {
        mStore = store;
        addChild(mStore);
        mStatus = status;
        addChild(mStatus);
        mResponse = response;
        addChild(mResponse);
    }

    public SearchElement(StoreElement store) {
        this(store, null, null);
    }

    private SearchElement(StatusElement status, ResponseElement response) {
        this(null, status, response);
    }

    public static SearchElement createInstance(NameElement reqName, Element msg) {
        StatusElement status = null;
        ResponseElement response = null;

        int count = msg.getChildCount();
        for (int i = 0; i < count; ++i) {
            // Every child is cast to Element without a type check. Unknown tags are skipped, and a
            // repeated Status or Response keeps the last one.
            Element child = (Element) msg.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals(ResponseElement.ELEMENT_TAG)) {
                response = ResponseElement.createInstance(reqName, child);
            }
        }

        return new SearchElement(status, response);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public Namespace[] declaredNamespaces() {
        // A new array is built on each call, so a caller that modifies it does not affect later
        // calls.
        Namespace[] all = {
                Namespace.AIR_SYNC, Namespace.AIR_SYNC_BASE,
                Namespace.CONTACTS, Namespace.CONTACTS2,
                Namespace.CAL,
                Namespace.DOCUMENT_LIBRARY,
                Namespace.EMAIL,
                Namespace.TASKS };
        return all;
    }

    @Override
    public String tagName() {return ELEMENT_TAG;}

}
