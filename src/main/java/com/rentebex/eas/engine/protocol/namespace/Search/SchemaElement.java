/*
 * Builds a Search Schema container that pairs a Class child with an optional Properties child.
 * Both are kept in fields and added through addChild in that order. The one-argument constructor
 * passes null for Properties.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class SchemaElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Schema";

    public final ClassElement mClass;
    public final PropertiesElement mProperties;

    public SchemaElement(ClassElement cls, PropertiesElement properties) {
        mClass = cls;
        addChild(mClass);
        mProperties = properties;
        addChild(properties);
    }

    public SchemaElement(ClassElement cls) {
        this(cls, null);
    }

    @Override
    public String tagName() {return ELEMENT_TAG;}

    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}

}
