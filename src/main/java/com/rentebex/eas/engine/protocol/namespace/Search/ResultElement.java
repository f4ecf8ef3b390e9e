/*
 * Parses one Search Result from a server response into typed children: Class, LongId, CollectionId
 * and Properties. The static createInstance scans the Result node's children and hands Properties
 * the requested NameElement, so it is read in terms of that request. The private constructor then
 * fixes the fields and the child order.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResultElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Result";

    public final PropertiesElement mProperties;
    public final ClassElement mClass;
    public final LongIdElement mLongId;
    public final CollectionIdElement mCollectionId;

    /**
     * Children are added in Class, LongId, CollectionId, Properties order, whatever order the
     * server sent them in. Any that were absent from the response are passed as null.
     */
    private ResultElement(PropertiesElement properties, ClassElement cls,
            LongIdElement longId, CollectionIdElement collectionId) {
        mClass = cls;
        addChild(mClass);
        mLongId = longId;
        addChild(mLongId);
        mCollectionId = collectionId;
        addChild(mCollectionId);
        mProperties = properties;
        addChild(mProperties);
    }

    public static ResultElement createInstance(NameElement reqName,
            Element result) {
        PropertiesElement properties = null;
        ClassElement cls = null;
        LongIdElement longId = null;
        CollectionIdElement collectionId = null;

        int count = result.getChildCount();
        for (int i = 0; i < count; ++i) {
            // Only element nodes are examined, so text or whitespace between tags is skipped
            // before the cast to Element.
            int type = result.getType(i);
            if (type != Element.ELEMENT) continue;
            Element child = (Element) result.getChild(i);
            String child_tag = child.getName();
            // Unknown tags are ignored, and if a tag repeats, the last occurrence replaces the
            // earlier one.
            if (child_tag.equals("Properties")) {
                properties = PropertiesElement.createInstance(reqName, child);
            } else if (child_tag.equals("Class")) {
                cls = ClassElement.createInstance(child);
            } else if (child_tag.equals("LongId")) {
                longId = LongIdElement.createInstance(child);
            } else if (child_tag.equals("CollectionId")) {
                collectionId = CollectionIdElement.createInstance(child);
            }
        }

        return new ResultElement(properties, cls, longId, collectionId);
    }

    /**
     * Builds the qualified name by joining the target namespace value and the local name Result
     * with a colon.
     */
    public static String fullName() {
        return TARGET_NAMESPACE.value() + ":Result";
    }

    @Override
    public String tagName() {return ELEMENT_TAG;}

    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}

}
