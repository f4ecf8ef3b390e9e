/*
 * Gathers the Folder children of a parsed element into an array of FolderElement, registered as
 * one child and exposed as mFolder. Other child tags are skipped, and with no Folder children the
 * array is empty rather than null. Only createInstance can build it.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class FoldersElement
extends TopLevelElement
implements
	TargetNamespace {

	private FoldersElement(
			final FolderElement[] folders) {
		this.mFolder = folders;
		this.addChild(this.mFolder);
	}

	public static FoldersElement createInstance(
			final Element element) {
		final Vector<FolderElement>		folders	= new Vector<FolderElement>();

		final int		childCount	= element.getChildCount();
		int				idx;
		Element			child;
		String			child_tag;
		
		// Folders keep their document order in the array.
		for (idx = 0; idx < childCount; idx++) {
			child = (Element) element.getChild(idx);
			child_tag = child.getName();
			if (child_tag.equals(FolderElement.ELEMENT_TAG)) {
				folders.add(FolderElement.createInstance(child));
			}
		}
		return new FoldersElement(
				folders.toArray(new FolderElement[0]));
	}
	
	public final FolderElement	mFolder[];
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "Folders";
}
