package com.rentebex.eas.engine.protocol;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A holder of helper static finals, methods, etc. related to xml parsing/serialization.
 */
public abstract class XmlHelper {

    // These tables, PREFIX_TABLE and NAMESPACE_TABLE, contain mappings from the tag tables to
    // readable strings.
    public static final String PREFIX_TABLE[] = { "air_sync", "contacts", "email", "cal", "tasks",
        "contacts2", "search", "gal", "air_sync_base", "document_library" };

    /**
     * Parallel to PREFIX_TABLE: entries at the same index belong together. These indexes are not
     * WBXML code pages. Index 3 here is Calendar, while WbxmlSerializer registers page 0x03 with
     * TAGS_FOR_AIR_NOTIFY.
     */
    public static final String NAMESPACE_TABLE[] = { "AirSync:", "Contacts:", "Email:", "Calendar:",
        "Tasks:", "Contacts2:", "Search:", "Gal:", "AirSyncBase:", "DocumentLibrary:" };

    /**
     * Returns a new instance of KXmlParser.
     *
     * @param namespaceAware true if namespace should be processed, false otherwise.
     */
    public static KXmlParser createParser(final boolean namespaceAware) {
        final KXmlParser xp = new KXmlParser();
        // If the parser rejects the feature, the exception is swallowed and the parser is returned
        // with its default namespace handling.
        try {
            xp.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, namespaceAware);
        } catch (XmlPullParserException e) {
            // ignore
        }
        return xp;
    }

    /**
     * Returns a new instance of KXmlSerializer.
     *
     * @param indent true if indentation is to be used.
     */
    public static KXmlSerializer createSerializer(final boolean indent) {
        final KXmlSerializer s = new KXmlSerializer();
        // Indentation is switched through the standard XmlPull feature URI rather than a setter.
        s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", indent);
        return s;
    }
}
