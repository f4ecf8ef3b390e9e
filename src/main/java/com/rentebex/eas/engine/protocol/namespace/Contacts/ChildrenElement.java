/*
 * Groups the Child entries of a Contacts record into one container element, keeping the array in a
 * public final field and registering it with the container's children.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

public final class ChildrenElement extends ContainerElement implements TargetNamespace {
	public final ChildElement[] mChild;
	
	private ChildrenElement(ChildElement[] $child) {
		mChild = $child;
		addChild(mChild);
	}
	
	public static ChildrenElement createInstance(ChildElement[] $child) {
		// A null array gives null, but the parsing path below always passes an array, which is
		// empty when no child is named Child.
		return $child != null ? new ChildrenElement($child) : null;
	}
	
	public static ChildrenElement createInstance(org.kxml2.kdom.Element $element) {
		Vector<ChildElement> vector = new Vector<ChildElement>();
		for(int i = 0, j = $element.getChildCount(); i < j; i++) {
			org.kxml2.kdom.Element child = (org.kxml2.kdom.Element)$element.getChild(i);
			// Children with other names are dropped, and matching ones keep their document order.
			if (child.getName().equals("Child")) {
				vector.add(ChildElement.createInstance(child));
			}
		}
		return createInstance(vector.toArray(new ChildElement[0]));
	}
	
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	public String tagName() { return "Children"; }
}
