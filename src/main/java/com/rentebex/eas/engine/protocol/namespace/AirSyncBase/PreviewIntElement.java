package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 *
 * <p>Specifies a plain text preview that is sent to the client.
 * <p>This version of the Preview element holds an integer value; see {@link PreviewStrElement}
 * for the text variant.
 */
public final class PreviewIntElement extends IntegerElement implements TargetNamespace
{
  // -- Constructor & Builders --

  /**
   * @param value Maximum length of the preview text.
   */
  public PreviewIntElement(int value)
  {
    super(value);
  }


  /**
   * Note, this method doesn't throw exception.
   * @param elemValue String representation of the element's value.
   * @return <code>PreviewIntElement</code> instance if the value is validated. <code>null</code> otherwise.
   */
  public static PreviewIntElement createInstance(String elemValue)
  {
    if(elemValue!=null) {
      try {
        // No range check here: "300" gives 300 and "-5" gives -5, unlike the Integer overload.
        return new PreviewIntElement(Integer.parseInt(elemValue));
      }
      catch(NumberFormatException nfe) {
        // will hit below
      }
      System.err.println("Invalid value: "+elemValue);
    }
    return null;
  }

  /** Negative values are rejected, larger ones are capped at 255. */
  public static PreviewIntElement createInstance(Integer elemValue)
  {
    // For example, 100 stays 100 and 1000 becomes 255. -1 and null both give null without logging.
    if(elemValue!=null && elemValue>=0) {
      return new PreviewIntElement(Math.min(elemValue,255));
    }
    return null;
  }

  public static PreviewIntElement createInstance(Element reader)
  {
    // A childless element gives an empty string, which fails to parse, so null is returned after a
    // log line.
    return createInstance(reader.getChildCount()>0?(String)reader.getChild(0):"");
  }

  // -- Public methods --

  public StringBuffer makeupRequestXML(StringBuffer buffer, final Namespace defaultNS,
    final Namespace[] additionalNS, final EASVersion version, final BaseElement parent)
  {
    // Preview element is supported since EAS 14.0
    if(version.compareTo(EASVersion.EAS_14_0)>=0) {
      // Below EAS 14.0 the element is omitted and the buffer is returned unchanged.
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
