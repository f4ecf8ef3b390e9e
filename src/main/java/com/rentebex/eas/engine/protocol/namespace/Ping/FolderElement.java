/*
 * Pairs one folder Id with its Class as the two children of a Ping Folder container, added Id
 * first, and also keeps both in public final fields for direct reads.
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * Ping folder.
 */
public final class FolderElement extends ContainerElement implements TargetNamespace {
    public FolderElement(final IdElement Id, final ClassElement Class) {
        mId = Id;
        addChild(Id);
        mClass = Class;
        addChild(Class);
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

    public final IdElement mId;
    public final ClassElement mClass;
}
