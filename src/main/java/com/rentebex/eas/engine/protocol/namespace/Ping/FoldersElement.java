/*
 * Holds the list of Ping folders and lets callers walk it once through Enumeration. createInstance
 * keeps only the Folder children of a parsed Folders element, wraps each one as the nested
 * string-valued FolderElement, and keeps them in document order. Inside this class the name
 * FolderElement refers to that nested type, not the container of the same name in this package.
 * The enumeration cursor is the only mutable state: it starts at zero, advances with each
 * nextElement call and is never reset.
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import java.util.Enumeration;
import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Ping folders.
 */
public final class FoldersElement extends ContainerElement implements TargetNamespace,
        Enumeration<FoldersElement.FolderElement> {
    /**
     * Ping folder.
     */
    public static final class FolderElement extends StringElement implements TargetNamespace {
        /**
         * Casts the first child to String and uses it as the text; an element with no children
         * gives an empty value.
         */
        public static FolderElement createInstance(final Element element) {
            return new FolderElement((element.getChildCount() > 0) ? ((String) element.getChild(0)) : "");
        }

        private FolderElement(final String value) {
            super(value);
        }

        /**
         * TargetNamespace.
         */
        public Namespace targetNamespace() {
            return TARGET_NAMESPACE;
        }

        /**
         * @see com.rentebex.eas.engine.protocol.namespace.BaseElement.
         */
        public String tagName() {
            return ELEMENT_TAG;
        }

        public static final String ELEMENT_TAG = "Folder";
    }

    /**
     * Children with any other tag are skipped, so a Folders element without Folder children gives
     * size 0, and hasMoreElements is false from the start.
     */
    static FoldersElement createInstance(final Element element) {
        Vector<FolderElement> folders;
        String child_tag;

        folders = new Vector<FolderElement>();

        for (int i = 0, j = element.getChildCount(); i < j; i++) {
            FolderElement folder;
            Element child;

            // Each child is cast to Element, so a non-element node among the children raises
            // ClassCastException.
            child = (Element) element.getChild(i);
            child_tag = child.getName();

            if (child_tag.equals(FolderElement.ELEMENT_TAG)) {
                folder = FolderElement.createInstance(child);
                folders.add(folder);
            }
        }

        return new FoldersElement(folders.toArray(new FolderElement[0]));
    }

    public FoldersElement(final BaseElement[] folder) {
        mFolder = folder;
        addChild(folder);
        mNextFolderIndex = 0;
    }

    /**
     * TargetNamespace.
     */
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * @see com.rentebex.eas.engine.protocol.namespace.BaseElement.
     */
    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * Reports the whole array length, however far the enumeration has advanced.
     */
    public int size() {
        return mFolder.length;
    }

    /**
     * Implementation of java.util.Enumeration<FolderElement>.
     */
    public boolean hasMoreElements() {
        return mNextFolderIndex < mFolder.length;
    }

    /**
     * Implementation of java.util.Enumeration<FolderElement>.
     */
    public FolderElement nextElement() {
        // Works only when every entry is the nested FolderElement, otherwise the cast throws; a
        // call after hasMoreElements turns false throws ArrayIndexOutOfBoundsException.
        return (FolderElement) mFolder[mNextFolderIndex++];
    }

    public static final String ELEMENT_TAG = "Folders";

    public final BaseElement[] mFolder;
    private int mNextFolderIndex;
}
