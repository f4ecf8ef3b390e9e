/*
 * Holds a contact picture as Base64 text bytes: raw image bytes are encoded on the way in,
 * already-encoded strings are stored as they are, and bytes() decodes back to the raw form.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import android.util.Base64;

import com.rentebex.eas.engine.protocol.namespace.BLOBElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the Picture element. */
public final class PictureElement extends BLOBElement implements TargetNamespace {
    private PictureElement(byte[] value) {
        super(value);
    }

    /**
     * Example: raw bytes {1, 2, 3} are stored as the four ASCII bytes of "AQID"; NO_WRAP keeps the
     * stored form free of line breaks.
     */
    public static PictureElement createInstance(byte[] raw) {
        // Stays null when raw is null, or when encoding throws OutOfMemoryError, which is caught
        // here.
        PictureElement instance = null;
        if (raw != null) {
            try {
                byte[] encoded = Base64.encode(raw, Base64.NO_WRAP);
                instance = new PictureElement(encoded);
            } catch (OutOfMemoryError e) {}
        }
        return instance;
    }

    public static PictureElement createInstance(String raw) {
        PictureElement instance = null;
        if (raw != null) {
            try {
                // raw is already Base64 encoded,
                // so its bytes are stored as they are
                byte[] encoded = raw.getBytes();
                instance = new PictureElement(encoded);
            } catch (OutOfMemoryError e) {}
        }
        return instance;
    }

    public static PictureElement createInstance(Element element) {
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public byte[] bytes() {
        // Decoding with DEFAULT accepts both the unwrapped form made above and wrapped text passed
        // to the String factory.
        return Base64.decode(mValue, Base64.DEFAULT);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "Picture";
    }
}
