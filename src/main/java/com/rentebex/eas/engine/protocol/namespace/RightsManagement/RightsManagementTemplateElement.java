/*
 * Holds one rights template as three string children (ID, name, description) and builds it from a
 * kXML DOM element. createInstance scans the element's children and parses each recognised tag
 * with its child type. It then hands the three results to the private constructor, which keeps
 * each one in a public final field and registers it with the ContainerElement base. Serialisation
 * goes through the base class, and only for version 14.1 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.RightsManagement;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RightsManagementTemplateElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "RightsManagementTemplate";

    public final TemplateIDElement mTemplateID;
    public final TemplateNameElement mTemplateName;
    public final TemplateDescriptionElement mTemplateDescription;

    private RightsManagementTemplateElement(
            TemplateIDElement templateID,
            TemplateNameElement templateName,
            TemplateDescriptionElement templateDescription
    ) {
        // Each field stays null when its tag was absent from the parsed input.
        mTemplateID = templateID;
        addChild(templateID);

        mTemplateName = templateName;
        addChild(templateName);

        mTemplateDescription = templateDescription;
        addChild(templateDescription);
    }

    /**
     * Package-private, so it is reached only from this package. Unknown child tags are ignored, a
     * repeated tag keeps its last value, and child nodes that are not elements are skipped.
     */
    static RightsManagementTemplateElement createInstance(
            Element element
    ) {
        TemplateIDElement templateID = null;
        TemplateNameElement templateName = null;
        TemplateDescriptionElement templateDescription = null;

        int size = element.getChildCount();

        for (int i = 0; i < size; i ++)
        {
            // Nodes that are not elements, such as text between tags, are skipped before the cast,
            // so the cast below only ever sees Element instances.
            Object node = element.getChild(i);
            if (!(node instanceof Element))
            {
                continue;
            }
            Element child = (Element) node;

            String child_tag = child.getName();

            // Example: children TemplateID "a", a text node and TemplateName "b" give templateID
            // "a" and templateName "b", and templateDescription stays null.
            if (child_tag.equals(TemplateIDElement.ELEMENT_TAG))
            {
                templateID = TemplateIDElement.createInstance(child);
            }
            else if (child_tag.equals(TemplateNameElement.ELEMENT_TAG))
            {
                templateName = TemplateNameElement.createInstance(child);
            }
            else if (child_tag.equals(TemplateDescriptionElement.ELEMENT_TAG))
            {
                templateDescription = TemplateDescriptionElement.createInstance(child);
            }
        }

        // An instance is returned even when no tag matched, with all three fields null.
        return new RightsManagementTemplateElement(
                templateID,
                templateName,
                templateDescription
        );
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer sb,
            Namespace global,
            Namespace[] local_namespaces,
            EASVersion version,
            BaseElement prev_element
    ) {
        // Under 14.1 the buffer is returned unchanged, so neither the template nor its children
        // are written.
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
