package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Holds the value of the Status element (airsyncbase:Status).
 */
public final class StatusElement extends IntegerElement implements TargetNamespace
{
  // --- DEFINE FIELDS --- //

  public static final String ELEMENT_TAG="Status";

  // -- Constructors --

  public StatusElement(int value)
  {
    // Any int is accepted; no status code is checked.
    super(value);
  }

  /**
   * Note, this method doesn't throw exception.
   * @param elemValue String representation of the element's value.
   * @return <code>StatusElement</code> instance if the value is validated. <code>null</code> otherwise.
   */
  private static StatusElement
    createInstance(String elemValue)
  {
    // This overload is private, so parsing from text is reachable only through the Element
    // overload below. Null yields null without logging.
    if(elemValue!=null) {
      try {
        return new StatusElement(Integer.parseInt(elemValue));
      }
      catch(NumberFormatException nfe) {
        // will hit below
      }
      System.err.println("Invalid value: "+elemValue);
    }
    return null;
  }

  /**
   * The value is encapsulated in a single child. It is used to pull out the
   * value and construct a <code>StatusElement</code>.
   */
  public static StatusElement createInstance(Element reader)
  {
    // With no children, the empty string fails to parse and the result is null after a log line.
    return createInstance(reader.getChildCount()>0?(String)reader.getChild(0):"");
  }

  // -- Public methods --

  public StringBuffer makeupRequestXML(StringBuffer buffer, final Namespace defaultNS,
    final Namespace[] additionalNS, final EASVersion version, final BaseElement parent)
  {
    // Status element is supported since EAS 14.1
    if(version.compareTo(EASVersion.EAS_14_1)>=0) {
      // Status is written only for EAS 14.1 and later; older versions get the buffer unchanged.
      return super.makeupRequestXML(buffer,defaultNS,additionalNS,version,parent);
    }
    return buffer;
  }

  public String tagName()
  {
    return ELEMENT_TAG;
  }

  public Namespace targetNamespace()
  {
    return TARGET_NAMESPACE;
  }

}
