/*
 * Collects the changes of a folder sync: an optional count plus any number of Add, Delete and
 * Update entries, each kept as an array. The parser walks the children of a kXML element once,
 * dispatches on tag name, and hands each child to the matching type's createInstance. It then
 * builds the element through the private array constructor. The public Vector constructor copies
 * its lists into arrays and takes the same route.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ChangesElement
extends ContainerElement
implements
	TargetNamespace {

	/**
	 * Each array is registered through a single addChild call, after the count.
	 */
	private ChangesElement(
			final CountElement			countElement,
			final AddElement[]			addElements,
			final DeleteElement[]		deleteElements,
			final UpdateElement[]		updateElements) {
		this.mCount 	= countElement;
		this.addChild(this.mCount);
		this.mAdd 		= addElements;
		this.addChild(this.mAdd);
		this.mDelete 	= deleteElements;
		this.addChild(this.mDelete);
		this.mUpdate 	= updateElements;
		this.addChild(this.mUpdate);
	}
	
	public ChangesElement(
			final CountElement			countElement,
			final Vector<AddElement>	addElements,
			final Vector<DeleteElement>	deleteElements,
			final Vector<UpdateElement>	updateElements) {
		// toArray with a zero-length prototype allocates an array of the vector's exact size. A
		// null vector throws NullPointerException here.
		this(
				countElement,
				addElements.toArray(new AddElement[0]),
				deleteElements.toArray(new DeleteElement[0]),
				updateElements.toArray(new UpdateElement[0]));
	}
	
	public static ChangesElement createInstance(
			final Element element) {
		final Vector<AddElement>		addElements		= new Vector<AddElement>();
		final Vector<DeleteElement>		deleteElements	= new Vector<DeleteElement>();
		final Vector<UpdateElement>		updateElements	= new Vector<UpdateElement>();
		
		CountElement	count	= null;
		Element			child;
		String			child_tag;
		
		final int		childCount	= element.getChildCount();
		int 			idx;
		
		// Entries of each kind keep their document order, and unknown tags are ignored. With
		// several Count children the last one wins. For example, children Add, Delete, Add give an
		// mAdd of length 2 and an mDelete of length 1.
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(CountElement.ELEMENT_TAG)) {
				count = CountElement.createInstance(child);
				
			} else if (child_tag.equals(AddElement.ELEMENT_TAG)) {
				addElements.add(AddElement.createInstance(child));
				
			} else if (child_tag.equals(DeleteElement.ELEMENT_TAG)) {
				deleteElements.add(DeleteElement.createInstance(child));
				
			} else if (child_tag.equals(UpdateElement.ELEMENT_TAG)) {
				updateElements.add(UpdateElement.createInstance(child));
			}
		}
		// A kind with no entries gets an empty array, not null. The count stays null when no Count
		// child appears.
		return new ChangesElement(
				count,
				addElements.toArray(new AddElement[0]),
				deleteElements.toArray(new DeleteElement[0]),
				updateElements.toArray(new UpdateElement[0]));
	}
	
	public final CountElement		mCount;
	public final AddElement[]		mAdd;
	public final DeleteElement[]	mDelete;
	public final UpdateElement[]	mUpdate;

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "Changes";
}
