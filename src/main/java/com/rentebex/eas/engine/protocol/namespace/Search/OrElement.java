package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

/**
 * The Or element specifies a logical OR search operation.
 * <p>
 * OrElement ::= [ AndElement | OrElement ], [ ClassElement ], [ CollectionIdElement ], FreeTextElement | LessThanElement,
 * GreaterThanElement, [ EqualToElement ].
 */
public final class OrElement extends ContainerElement implements TargetNamespace {

	/**
	 * Takes no arguments and keeps no typed operand fields, unlike AndElement. The grammar above
	 * is not enforced by this class.
	 */
	public OrElement() {
		super();
	}

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return "Or";
    }
}
