/*
 * Collects rights templates into a list element, built either from an array or from a kXML DOM
 * element. The DOM path gathers each RightsManagementTemplate child into a Vector and converts it
 * to an array. It then routes that array through the array factory, so both paths share the same
 * null and size checks. The private constructor keeps the array in mCategory and passes it to
 * addChild.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class RightsManagementTemplatesElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RightsManagementTemplates";

    /**
     * Holds the parsed templates in document order.
     */
    public final RightsManagementTemplateElement[] mCategory;

    private RightsManagementTemplatesElement(RightsManagementTemplateElement[] rightsManagementTemplate) {
        mCategory = rightsManagementTemplate;
        addChild(rightsManagementTemplate);
    }

    public static RightsManagementTemplatesElement createInstance(RightsManagementTemplateElement[] rightsManagementTemplate) {
        if (rightsManagementTemplate == null) {
            return null;
        }

        // More than 20 entries gives null instead of an element, while exactly 20 is accepted.
        // Example: 21 templates return null, and a zero-length array returns an instance with an
        // empty list.
        if (rightsManagementTemplate.length > 20) {
            return null;
        }

        return new RightsManagementTemplatesElement(rightsManagementTemplate);
    }

    public static RightsManagementTemplatesElement createInstance(Element element) {
        Vector<RightsManagementTemplateElement> categories = new Vector<>();

        int size = element.getChildCount();

        for (int i = 0; i < size; i++) {
            // Only element nodes are examined; other node types have no case and are skipped, and
            // child elements with any other tag are ignored.
            switch (element.getType(i)) {
                case Element.ELEMENT:
                    Element child = (Element) element.getChild(i);

                    String child_tag = child.getName();

                    if (child_tag.equals(RightsManagementTemplateElement.ELEMENT_TAG)) {
                        RightsManagementTemplateElement category_e
                                = RightsManagementTemplateElement.createInstance(child);
                        categories.add(category_e);
                    }
                    break;
            }
        }

        // Because this goes through the array factory, a DOM element holding 21 or more templates
        // yields null, while one holding none yields an element with an empty array.
        return createInstance(categories.toArray(new RightsManagementTemplateElement[0]));
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer sb,
            Namespace global,
            Namespace[] local_namespaces,
            EASVersion version,
            BaseElement prev_element
    ) {
        // Below 14.1 nothing is appended, so the whole template list is omitted.
        if (version.compareTo(EASVersion.EAS_14_1) < 0) {
            return sb;
        }
        return super.makeupRequestXML(sb,
                global,
                local_namespaces,
                version,
                prev_element
        );
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
