/*
 * Models a Picture container whose children are a Status and a Data element, in that order, and
 * which is written into requests only for protocol 14.1 or later. createInstance(Element) parses
 * the DOM children by tag name; the package-private string factory builds both children from raw
 * text.
 */
package com.rentebex.eas.engine.protocol.namespace.GAL;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PictureElement extends ContainerElement
    implements TargetNamespace 
{
    public final static String ELEMENT_TAG = "Picture";
    
    /**
     * Either field can be null when the source lacked that child or its text could not be parsed.
     */
    public final StatusElement mStatus;
    public final DataElement mData;
    
    
    /*
     * The children are added in this sequence: Status, then Data.
     */
    public PictureElement(StatusElement mStatus, DataElement data) {
        super();
        this.mStatus = mStatus;	addChild(mStatus);
        this.mData = data;	addChild(data);
    }

    static PictureElement createInstance(
        String status, String data) 
    {
        StatusElement mStatus = StatusElement.createInstance(status);
        DataElement data0 = DataElement.createInstance(data);
        return new PictureElement(mStatus, data0);
    }
           
    public static PictureElement createInstance(Element element) 
    {
        StatusElement mStatus = null;
        DataElement data = null;
        
        String tag;
        int n = element.getChildCount();
        for (int i = 0; i < n; ++i) {
            // Every child is cast to Element, so the node must contain only element children;
            // unknown tags are skipped, and if a tag repeats the last one wins.
            Element child = (Element)(element.getChild(i));
            tag = child.getName();
            if (tag.equals(StatusElement.ELEMENT_TAG)) {
                mStatus = StatusElement.createInstance(child);
            } else if (tag.equals(DataElement.ELEMENT_TAG)) {
            	data = DataElement.createInstance(child);
            }
        }

        return new PictureElement(mStatus, data);
    }
    
    public String tagName() 
    {
        return ELEMENT_TAG;
    }

    public StringBuffer makeupRequestXML(StringBuffer buf, Namespace defaultLabel, Namespace[] labels, EASVersion version, BaseElement parent) 
    {
        // Older versions append nothing and return the buffer as is.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
            return super.makeupRequestXML(buf, defaultLabel, labels, version, parent);
        }
        return buf; // not written before EAS 14.1
    }

    public Namespace targetNamespace() 
    {
        return TARGET_NAMESPACE;
    }

}
