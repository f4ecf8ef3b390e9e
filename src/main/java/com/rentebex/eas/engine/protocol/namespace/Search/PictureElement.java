/*
 * Models the Search Picture element, a container with a MaxSize child and a MaxPictures child.
 * Three factories build it: one from raw strings, one from ints for requests, and one that walks a
 * parsed kxml Element. All three end in the public constructor, which stores both children in
 * fields and registers them with addChild. When request XML is written, the element is emitted
 * only for protocol versions at or above EAS_14_1.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class PictureElement extends ContainerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "Picture";

    public final MaxSizeElement mMaxSize;
    public final MaxPicturesElement mMaxPictures;

    /**
     * Children are registered in MaxSize then MaxPictures order, and the fields hold the same
     * objects given to addChild.
     */
    public PictureElement(MaxSizeElement maxSize, MaxPicturesElement maxPictures) {
        mMaxSize = maxSize;
        addChild(maxSize);
        mMaxPictures = maxPictures;
        addChild(maxPictures);
    }

    static PictureElement createInstance(String sizeStr, String picturesStr) {
        MaxSizeElement maxSize = MaxSizeElement.createInstance(sizeStr);
        MaxPicturesElement maxPictures =
            MaxPicturesElement.createInstance(picturesStr);
        return new PictureElement(maxSize, maxPictures);
    }

    public static PictureElement createInstance(int maxSize, int maxPictures) {
        return new PictureElement(new MaxSizeElement(maxSize),
                new MaxPicturesElement(maxPictures));
    }

    static PictureElement createInstance(Element properties) {
        MaxSizeElement maxSize = null;
        MaxPicturesElement maxPictures = null;

        int count = properties.getChildCount();
        // Each child is cast to Element without checking its node type, so the node must contain
        // only element children. Tags other than MaxSize and MaxPictures are skipped. If a tag
        // repeats, the last one parsed wins. If a tag is missing, its constructor argument stays
        // null.
        for (int i = 0; i < count; ++i) {
            Element child = (Element) properties.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals("MaxSize")) {
                maxSize = MaxSizeElement.createInstance(child);
            } else if (child_tag.equals("MaxPictures")) {
                maxPictures = MaxPicturesElement.createInstance(child);
            }
        }

        return new PictureElement(maxSize, maxPictures);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer xml,
            Namespace defaultNS, Namespace[] declaredNS, EASVersion version,
            BaseElement parent) {
        // For versions below EAS_14_1 the buffer comes back unchanged, so neither this element nor
        // its children appear in the request.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
            return super.makeupRequestXML(xml, defaultNS, declaredNS, version,
                    parent);
        } else {
            return xml;
        }
    }

    @Override
    public String tagName() {return ELEMENT_TAG;}

    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}

}
