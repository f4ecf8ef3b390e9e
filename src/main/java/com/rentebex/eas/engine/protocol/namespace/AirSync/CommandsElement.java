/*
 * Holds the Add, Delete, SoftDelete, Change and Fetch entries of a Commands block as five public
 * final arrays, each registered with addChild. Request code builds it through a general factory or
 * one of five single-kind factories, while the parser sorts every recognised child of a kxml2 node
 * into per-kind lists before turning them into arrays.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CommandsElement extends ContainerElement
implements TargetNamespace {

    /**
     * Create a commands element.
     */
    public static CommandsElement createInstance(
            AddElement[] add, DeleteElement[] delete,
            SoftDeleteElement[] softDelete,
            ChangeElement[] change, FetchElement[] fetch) {
        // Returns null only when all five arrays are null; empty arrays still produce an element.
        return add == null && delete == null && softDelete == null && change == null && fetch == null ? null
                :  new CommandsElement(add, delete, softDelete, change, fetch);
    }

    public static CommandsElement createInstance(AddElement[] add) {
        // Each single-kind factory returns null for a null or empty array, so a request without
        // entries of that kind gets no Commands element; the other four kinds are left null.
        return add != null && add.length > 0 ? new CommandsElement(add, null, null, null, null) : null;
    }

    public static CommandsElement createInstance(DeleteElement[] delete) {
        return delete != null && delete.length > 0 ? new CommandsElement(null, delete, null, null, null) : null;
    }

    public static CommandsElement createInstance(SoftDeleteElement[] softDelete) {
        return softDelete != null && softDelete.length > 0 ? new CommandsElement(null, null, softDelete, null, null) : null;
    }

    public static CommandsElement createInstance(ChangeElement[] change) {
        return change != null && change.length > 0 ? new CommandsElement(null, null, null, change, null) : null;
    }

    public static CommandsElement createInstance(FetchElement[] fetch) {
        return fetch != null && fetch.length > 0 ? new CommandsElement(null, null, null, null, fetch) : null;
    }

    public static CommandsElement createInstance(Element element, ClassElement reqKlass) {
        Vector<AddElement> addVector = new Vector<AddElement>();
        Vector<DeleteElement> deleteVector = new Vector<DeleteElement>();
        Vector<SoftDeleteElement> softDeleteVector = new Vector<SoftDeleteElement>();
        Vector<ChangeElement> changeVector = new Vector<ChangeElement>();
        Vector<FetchElement> fetchVector = new Vector<FetchElement>();

        // Children are sorted by tag into separate lists, so order between kinds is lost while
        // order within a kind is kept. reqKlass reaches the Add, Change and Fetch parsers but not
        // Delete or SoftDelete.
        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            Element child = (Element) element.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals(AddElement.ELEMENT_TAG)) {
                addVector.add(AddElement.createInstance(child, reqKlass));
            } else if (child_tag.equals("Delete")) {
                deleteVector.add(DeleteElement.createInstance(child));
            } else if (child_tag.equals("SoftDelete")) {
                softDeleteVector.add(SoftDeleteElement.createInstance(child));
            } else if (child_tag.equals(ChangeElement.ELEMENT_TAG)) {
                changeVector.add(ChangeElement.createInstance(child, reqKlass));
            } else if (child_tag.equals("Fetch")) {
                fetchVector.add(FetchElement.createInstance(child, reqKlass));
            }
        }

        // Every array is built even when its list is empty, so on a parsed instance no field is
        // null; a Commands node with no known children gives five empty arrays.
        return new CommandsElement(
                addVector.toArray(new AddElement[0]),
                deleteVector.toArray(new DeleteElement[0]),
                softDeleteVector.toArray(new SoftDeleteElement[0]),
                changeVector.toArray(new ChangeElement[0]),
                fetchVector.toArray(new FetchElement[0]));
    }

    private CommandsElement(AddElement[] add, DeleteElement[] delete, SoftDeleteElement[] softDelete,
            ChangeElement[] change, FetchElement[] fetch) {
        mAdd = add; addChild(add);
        mDelete = delete; addChild(delete);
        mSoftDelete = softDelete; addChild(softDelete);
        mChange = change; addChild(change);
        mFetch = fetch; addChild(fetch);
    }

    public final AddElement[] mAdd;
    public final DeleteElement[] mDelete;
    public final SoftDeleteElement[] mSoftDelete;
    public final ChangeElement[] mChange;
    public final FetchElement[] mFetch;


    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * CollectionElement uses this tag to recognise the Commands child.
     */
    public static final String ELEMENT_TAG = "Commands";

}
