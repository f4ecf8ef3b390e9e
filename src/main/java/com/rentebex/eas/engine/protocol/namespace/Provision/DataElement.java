/*
 * Holds the content of a Data node either as plain text in mValue or as a parsed EASProvisionDoc
 * child, with the other field left null. The factory picks the form. value() and toString() use
 * the container behaviour for the document form and the stored text otherwise.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code>Data</code> element.
 */
public class DataElement extends ContainerElement
    implements TargetNamespace {
    public final String mValue;
    public final EASProvisionDocElement mEASProvisionDoc;

    private DataElement(EASProvisionDocElement doc) {
        super();
        mValue = null;
        mEASProvisionDoc = doc;
        addChild(doc);
    }

    private DataElement(String value) {
        mValue = value;
        mEASProvisionDoc = null;
    }

    /**
     * A text first child gives the text form, and an EASProvisionDoc element as the first child
     * gives the document form. No children, or a first child element with any other name, gives
     * empty text.
     */
    public static DataElement createInstance(Element e) {
        if (e.getChildCount() > 0) {
            if (e.getType(0) != Element.ELEMENT) {
                return new DataElement((String)e.getChild(0));
            }
            else {
                Element ce = (Element)e.getChild(0);
                if (ce.getName().equals("EASProvisionDoc")) {
                    return new DataElement
                        (EASProvisionDocElement.createInstance(ce));
                }
            }
        }
        return new DataElement("");
    }

    protected String value() {
        return (mEASProvisionDoc != null) ? super.value() : mValue;
    }

    public String toString() {
        String ret;
        if (mEASProvisionDoc != null) {
            ret = super.toString();
        }
        else {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            // Indents three spaces per level of mDepth, so at depth 2 with text abc the result is
            // six spaces followed by "Data: abc".
            while (i < mDepth) {
                sb.append("   ");
                i++;
            }
            sb.append(tagName() + ": " + mValue);
            ret = sb.toString();
        }
        return ret;
    }

    //
    // interface Element
    //
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Data";
    }

}
