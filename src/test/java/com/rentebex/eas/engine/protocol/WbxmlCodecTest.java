/*
 * Checks the request side of the protocol layer. Namespace element objects render themselves as
 * XML text, which is parsed into a kxml DOM and compared through a compact tree string. One test
 * also writes that DOM through the WBXML serializer and reads it back with the WBXML parser,
 * requiring an identical tree; the other checks the body preference a Sync request asks for.
 */
package com.rentebex.eas.engine.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentebex.eas.engine.protocol.namespace.AirSync.*;
import com.rentebex.eas.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.AppliesToInternalElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.EnabledElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.EndTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofMessageElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.OofStateElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.ReplyMessageElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SetElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.StartTimeElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/** Requests as the elements write them; one encoded to WBXML and decoded again keeps its element tree. */
public class WbxmlCodecTest {

    /**
     * Parses XML text into a kxml Document using the project's parser settings.
     */
    private static Document parseXml(String xml) throws Exception {
        XmlPullParser p = XmlHelper.createParser(true);
        p.setInput(new StringReader(xml));
        Document d = new Document();
        d.parse(p);
        return d;
    }

    /**
     * Renders an element as namespace and name followed by its children in brackets, with text in
     * quotes, so an OofState holding 2 prints as Settings:OofState("2"). Comparing two such
     * strings compares names, namespaces, child order and text, but not attributes.
     */
    private static String tree(Element e) {
        // Adjacent text nodes (the XML parser splits text at entities) count as one.
        StringBuilder sb = new StringBuilder(e.getNamespace()).append(e.getName()).append('(');
        String text = "";
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) sb.append(tree(e.getElement(i)));
            else text += e.getText(i);
        }
        // An element without text prints as Name() only, as AppliesToInternal does.
        if (text.length() > 0) sb.append('"').append(text).append('"');
        return sb.append(')').toString();
    }

    /**
     * Builds an OOF Set whose reply text needs escaping, renders it for version 12.1, then encodes
     * it to WBXML and decodes it again.
     */
    @Test
    public void oofSetRequestSurvivesWbxml() throws Exception {
        // The two nulls leave out optional children, so the tree goes straight from
        // AppliesToInternal to Enabled.
        OofMessageElement internal = new OofMessageElement(new AppliesToInternalElement(), null, null,
                EnabledElement.TRUE, new ReplyMessageElement("Away <until> Monday & later"), BodyTypeElement.TEXT);
        TopLevelElement top = new SettingsElement(new OofElement(new SetElement(OofStateElement.getInstance(2),
                new StartTimeElement("2026-12-16T00:00:00.000Z"), new EndTimeElement("2026-12-20T00:00:00.000Z"),
                new OofMessageElement[] { internal })));
        Document xml = parseXml(top.makeupRequestXML(new StringBuffer(), EASVersion.EAS_12_1).toString());

        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        XmlSerializer s = WbxmlHelper.createSerializer();
        s.setOutput(wbxml, null);
        xml.write(s);
        XmlPullParser p = WbxmlHelper.createParser(false);
        p.setInput(new ByteArrayInputStream(wbxml.toByteArray()), null);
        Document decoded = new Document();
        decoded.parse(p);

        // First pins the rendered tree: state 2 is written as "2", TRUE as "1" and TEXT as "Text",
        // and the reply's < and & come back as plain characters.
        assertEquals("Settings:Settings(Settings:Oof(Settings:Set(Settings:OofState(\"2\")"
                + "Settings:StartTime(\"2026-12-16T00:00:00.000Z\")Settings:EndTime(\"2026-12-20T00:00:00.000Z\")"
                + "Settings:OofMessage(Settings:AppliesToInternal()Settings:Enabled(\"1\")"
                + "Settings:ReplyMessage(\"Away <until> Monday & later\")Settings:BodyType(\"Text\")))))",
                tree(xml.getRootElement()));
        // Then requires the WBXML round trip to yield the same tree.
        assertEquals(tree(xml.getRootElement()), tree(decoded.getRootElement()));
    }

    /**
     * createInstance(1, 200, null, 100) must write Type 1, TruncationSize 200 and Preview 100 with
     * nothing between them, so the null argument adds no element.
     */
    @Test
    public void bodyPreferenceAsksForThePreviewGiven() throws Exception {
        SyncElement sync = SyncElement.createInstance(new CollectionElement[] { CollectionElement.createInstance(
                ClassElement.EMAIL, SyncKeyElement.createInstance("1"), null, CollectionIdElement.createInstance("1"),
                null, null, null, null, OptionsElement.createInstance(null, null, new BodyPreferenceElement[] {
                        BodyPreferenceElement.createInstance(1, 200, null, 100) }), null) });
        String xml = tree(parseXml(sync.makeupRequestXML(new StringBuffer(), EASVersion.EAS_14_0).toString()).getRootElement());
        assertTrue(xml, xml.contains("AirSyncBase:BodyPreference(AirSyncBase:Type(\"1\")"
                + "AirSyncBase:TruncationSize(\"200\")AirSyncBase:Preview(\"100\"))"));
    }
}
