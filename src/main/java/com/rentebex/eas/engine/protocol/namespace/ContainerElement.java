package com.rentebex.eas.engine.protocol.namespace;

import com.rentebex.eas.engine.protocol.EASVersion;

import java.util.ArrayList;

/**
 * An element whose content is child elements, kept in the order they were added.
 */
public abstract class ContainerElement extends BaseElement {
    private final ArrayList<BaseElement> mChildren = new ArrayList<BaseElement>();

    public ContainerElement() {
    }

    /** A null child is skipped. */
    protected void addChild(BaseElement child) {
        if (child != null) {
            mChildren.add(child);
            child.setDepth(mDepth + 1);
        }
    }

    protected void addChild(BaseElement[] children) {
        if (children != null) {
            for (BaseElement child : children) addChild(child);
        }
    }

    @Override
    void setDepth(int depth) {
        super.setDepth(depth);
        for (BaseElement child : mChildren) child.setDepth(depth + 1);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        startTag(sb, defaultNamespace, declaredNamespaces);
        writeChildren(sb, defaultNamespace, declaredNamespaces, version);
        return endTag(sb, defaultNamespace);
    }

    protected void writeChildren(StringBuffer sb, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version) {
        for (BaseElement child : mChildren) {
            sb = child.makeupRequestXML(sb, defaultNamespace, declaredNamespaces, version, this);
        }
    }

    /**
     * The children, one per line. Shared constant children (enumerations) may sit in several
     * trees, so each child's depth is set again before it prints.
     */
    @Override
    protected String value() {
        StringBuilder sb = new StringBuilder();
        for (BaseElement child : mChildren) {
            child.setDepth(mDepth + 1);
            sb.append('\n').append(child.toString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return indent().append(tagName()).append(value()).toString();
    }
}
