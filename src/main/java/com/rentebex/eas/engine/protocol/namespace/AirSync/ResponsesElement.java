/*
 * Parses a Responses element into five typed arrays by tag name. The constructor then registers
 * them as children in the order Add, Fetch, Change, Delete, SoftDelete.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Container for the per-item results (Add, Fetch, Change, Delete, SoftDelete)
 * returned in a Sync response.
 */
public final class ResponsesElement extends ContainerElement implements
		TargetNamespace {
	public final AddElement[] mAdd;
	public final FetchElement[] mFetch;
	public final ChangeElement[] mChange;
	public final DeleteElement[] mDelete;
	public final SoftDeleteElement[] mSoftDelete;
	
	/**
	 * When built through createInstance, each array is non-null and may have length zero.
	 */
	private ResponsesElement(AddElement[] addArray,
			FetchElement[] fetchArray,
			ChangeElement[] changeArray,
			DeleteElement[] deleteArray,
			SoftDeleteElement[] softDeleteArray			
			) {
		super();
		
		mAdd = addArray;
		addChild(mAdd);
		
		mFetch = fetchArray;
		addChild(mFetch);
		
		mChange = changeArray;
		addChild(mChange);
		
		mDelete = deleteArray;
		addChild(mDelete);
		
		mSoftDelete = softDeleteArray;
		addChild(mSoftDelete);
	}
	
	/**
	 * Children are sorted into per-kind vectors, keeping document order within each kind. Unknown
	 * tags are ignored. Add, Fetch and Change receive the class element so their application data
	 * can be parsed. Delete and SoftDelete do not need it.
	 */
	public static ResponsesElement createInstance(Element xmlResponses, final ClassElement klass) {
		Vector<AddElement> addArray = new Vector<AddElement>();
		Vector<FetchElement> fetchArray = new Vector<FetchElement>();
		Vector<ChangeElement> changeArray = new Vector<ChangeElement>();
		Vector<DeleteElement> deleteArray = new Vector<DeleteElement>();
		Vector<SoftDeleteElement> softDeleteArray = new Vector<SoftDeleteElement>();
		
		for (int i = 0, cnt = xmlResponses.getChildCount(); i < cnt; i++) {
			final Element subItem = (Element)xmlResponses.getChild(i);
			final String itemName = subItem.getName();
			if (itemName.equals("Add")) {
				addArray.add(AddElement.createInstance(subItem, klass));
			} else if (itemName.equals("Fetch")) {
				fetchArray.add(FetchElement.createInstance(subItem, klass)); 
			} else if (itemName.equals("Change")) {
				changeArray.add(ChangeElement.createInstance(subItem, klass)); 
			} else if (itemName.equals("Delete")) {
				deleteArray.add(DeleteElement.createInstance(subItem));
			}else if (itemName.equals("SoftDelete")) {
				softDeleteArray.add(SoftDeleteElement.createInstance(subItem));
			}
		}		
		
		// toArray with a zero-length array returns arrays sized to their contents. For example,
		// children Add, Delete, Add give mAdd length 2, mDelete length 1, and empty arrays for the
		// other three.
		return new ResponsesElement(
				addArray.toArray(new AddElement[0]), 
				fetchArray.toArray(new FetchElement[0]), 
				changeArray.toArray(new ChangeElement[0]),
				deleteArray.toArray(new DeleteElement[0]),
				softDeleteArray.toArray(new SoftDeleteElement[0])
				);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Responses";
	}
}
