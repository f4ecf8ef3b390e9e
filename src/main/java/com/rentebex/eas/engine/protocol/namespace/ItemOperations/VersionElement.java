package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The version of the item that is returned.
 *
 * <p> VersionElement:</p>
 *      <ol>
 *          <li>DTD definition: {@code ItemOperations:Version = element Version? { datetime_type }}
 *          <li/>Fetch response
 *          <li/>This element MUST appear with {@link DataElement}.
 *      </ol>
 */
public final class VersionElement extends DateTimeElement implements TargetNamespace {

    public VersionElement(String datetime) {
        super(datetime);
    }

    /**
     * Never returns null, unlike Part and Total. The text goes to DateTimeElement unchanged, and
     * an element with no children passes an empty string.
     */
    public static VersionElement createInstance(Element datetime) {
        return new VersionElement((datetime.getChildCount() > 0) ? (String) datetime.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Version";}
}
