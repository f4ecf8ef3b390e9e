/*
 * Writes its value inside a CDATA section, so markup characters pass through without entity
 * escaping. A null value writes only the start and end tags.
 */
package com.rentebex.eas.engine.protocol.namespace;

import com.rentebex.eas.engine.protocol.EASVersion;

/**
 * An element whose text is written as a CDATA section.
 */
public abstract class CDATAElement extends BaseElement {
    protected final String mValue;

    protected CDATAElement(String value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue;
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        startTag(sb, defaultNamespace, declaredNamespaces);
        // A literal "]]>" would end the section early, so it is split. For example, a]]>b is
        // written as <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as a]]>b.
        if (mValue != null) sb.append("<![CDATA[").append(mValue.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        return endTag(sb, defaultNamespace);
    }
}
