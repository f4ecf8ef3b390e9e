package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Specifies a plain text preview that is sent to the client.<br/>
 * <br/>
 * This version of the Preview element holds a text value; see {@link PreviewIntElement}
 * for the integer variant.
 */
public final class PreviewStrElement extends StringElement implements TargetNamespace
{
  // -- Constructor & Builders --

  private PreviewStrElement(String value)
  {
    // The constructor is private, so every instance comes through createInstance.
    super(value);
  }

  /**
   * Note, this method doesn't throw exception.
   * @param elemValue String representation of the element's value.
   * @return <code>PreviewStrElement</code> instance if the value is validated. <code>null</code> otherwise.
   */
  public static PreviewStrElement createInstance(String elemValue)
  {
    if(elemValue!=null) {
      // Any non-null text is accepted as it is, including an empty string.
      return new PreviewStrElement(elemValue);
    }
    return null;
  }

  public static PreviewStrElement createInstance(Element reader)
  {
    // An element without children yields an instance holding an empty string, not null.
    return createInstance(reader.getChildCount()>0?(String)reader.getChild(0):"");
  }

  // -- Public methods --

  public StringBuffer makeupRequestXML(StringBuffer buffer, final Namespace defaultNS,
    final Namespace[] additionalNS, final EASVersion version, final BaseElement parent)
  {
    // Preview element is supported since EAS 14.0
    if(version.compareTo(EASVersion.EAS_14_0)>=0) {
      // Written only for EAS 14.0 and later; older versions get the buffer back unchanged. The tag
      // is the same as PreviewIntElement's, so only the Java type tells the two apart.
      return super.makeupRequestXML(buffer,defaultNS,additionalNS,version,parent);
    }
    return buffer;
  }

  public Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }

  public String tagName()
  {
    return ELEMENT_TAG;
  }

  // --- MUST-DEFINED PROPERTIES --- //

  public static final String ELEMENT_TAG="Preview";
}
