/*
 * Carries the free text of a search condition as a plain string element under the Search FreeText
 * tag.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

/**
 * The FreeText element specifies the free text.
 * <p>
 * FreeTextElement ::= StringElement. 
 */
public final class FreeTextElement extends StringElement implements TargetNamespace {
    /**
     * The string goes directly to StringElement; unlike LongIdElement there is no factory that
     * turns null into a null element.
     */
    public FreeTextElement(String s) {
        super(s);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "FreeText";
    }
}
