/*
 * Static entry points that convert between editor text and XHTML. Decoding builds a
 * namespace-aware SAX parser and runs a new XhtmlDecoder on it; encoding passes a Data holder of
 * text, background color and trailing-line flag to XhtmlEncoder. It also collects smiley spans
 * into attachment records.
 */
package com.motorola.email.view.richtext.edit;

import android.content.Context;
import android.text.Editable;

import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.view.richtext.format.FormatSmiley;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class Xhtml {

    private Xhtml() {
    }

    /**
     * Unlike fromHtml, this returns only the text and drops the decoder's trailing '\n'; for
     * example decoded "hi\n" becomes "hi". The background color is discarded.
     */
    public static Editable toSpanned(Context context, String source) {

        Data data = fromHtml(context, source);

        Editable spanned;
        if (data.hasNewLine) {
            spanned = data.text.delete(data.text.length() - 1, data.text.length());
        } else {
            spanned = data.text;
        }

        return spanned;
    }

    public static Data fromHtml(Context context, String source) {

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // XhtmlDecoder matches tags and attributes by local name, which only this mode gives.
        factory.setNamespaceAware(true);

        // Do not resolve external entities from the parsed content.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // The parser does not support these features; keep its defaults.
        } catch (ParserConfigurationException e) {
            // The parser does not support these features; keep its defaults.
        }

        SAXParser parser;

        // A failure to create the parser is rethrown unchecked, so callers deal with no checked
        // exception.
        try {
            parser = factory.newSAXParser();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        // A new decoder is used for each call because it accumulates text in its own builder.
        XhtmlDecoder converter = new XhtmlDecoder(context, source, parser);

        return converter.convert();
    }

    public static String toHtml(Data data) {
        XhtmlEncoder converter = new XhtmlEncoder();

        return converter.convert(data);
    }

    /**
     * Yields one attachment per distinct smiley source; the inner loop skips a source whose
     * content id is already in the list. For example, spans with sources A, B, A give two
     * attachments.
     */
    public static ArrayList<EmailContent.Attachment> getAttachments(Context context, Editable editable) {
        ArrayList<EmailContent.Attachment> list = new ArrayList<EmailContent.Attachment>();

        FormatSmiley[] spans = editable.getSpans(0, editable.length(), FormatSmiley.class);
        if (spans.length > 0) {
            for (FormatSmiley smiley : spans) {
                String source = smiley.getSource();
                for (EmailContent.Attachment attachment : list) {
                    if (attachment.mContentId.equals(source)) {
                        source = null;
                        break;
                    }
                }

                if (source != null) {
                    EmailContent.Attachment attachment = new EmailContent.Attachment();
                    attachment.mFileName = smiley.getFileName();
                    attachment.mContentId = smiley.getSource();
                    attachment.mContentUri = smiley.getUri(context);
                    attachment.mMimeType = smiley.getMimeType();

                    list.add(attachment);
                }
            }
        }

        return list;
    }

    /**
     * Mutable holder passed in both directions; hasNewLine tells whether the text's final '\n' is
     * the editor's trailing one.
     */
    public static class Data {
        public Editable text;
        public int bgColor;
        public boolean hasNewLine;
    }
}
