/*
 * Turns an XHTML string into an Editable with format spans by acting as a SAX ContentHandler. An
 * opening tag leaves an empty marker span at the current end of the text. The matching closing tag
 * finds the newest marker of that kind, removes it and sets the real format over the text appended
 * since. Closing div and li elements append '\n', a div style can set the message background, and
 * a recognised img alt becomes a smiley. After parsing, convert trims the outer '\n', resets span
 * flags in fixFormat and returns text, color and flag; a parse error returns the raw source as
 * text.
 */
package com.motorola.email.view.richtext.edit;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;

import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatBgColor;
import com.motorola.email.view.richtext.format.FormatBold;
import com.motorola.email.view.richtext.format.FormatBullet;
import com.motorola.email.view.richtext.format.FormatFgColor;
import com.motorola.email.view.richtext.format.FormatFontKind;
import com.motorola.email.view.richtext.format.FormatFontSize;
import com.motorola.email.view.richtext.format.FormatItalic;
import com.motorola.email.view.richtext.format.FormatParagraph;
import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.email.view.richtext.format.FormatUnderline;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

class XhtmlDecoder implements ContentHandler, LexicalHandler {
    /**
     * Raw markup, and also the fallback text when parsing fails.
     */
    private final String mSource;
    /**
     * Accumulates text and spans across callbacks; convert does not clear it before parsing.
     */
    private final Editable mBuilder;
    private final Context mContext;

    private final XMLReader mReader;
    /**
     * Reset by convert and overwritten by any div background-color.
     */
    private int mBgColor;

    public XhtmlDecoder(Context context, String source, SAXParser parser) {
        mContext = context;
        mSource = source;

        mBuilder = Editable.Factory.getInstance().newEditable("");
        try {
            mReader = parser.getXMLReader();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    public Xhtml.Data convert() {

        boolean hasNewLine = false;

        // This is the same value RichText starts with and treats as having no custom background.
        mBgColor = 0xffededed;

        mReader.setContentHandler(this);

        // A null source skips parsing and yields empty text with hasNewLine false.
        if (mSource != null) {
            try {
                mReader.parse(new InputSource(new StringReader(mSource)));
                int length = mBuilder.length();
                // Each closing div or li appends '\n'. The wrapping div's '\n', which no paragraph
                // span covers, ends no line and is removed, so the last paragraph's '\n' stays as
                // the editor's trailing '\n'; with no paragraph the result is empty.
                if (length > 0 && (mBuilder.charAt(length - 1) == '\n')
                        && (mBuilder.getSpans(length - 1, length, FormatParagraph.class).length == 0)) {
                    mBuilder.delete(length - 1, length);
                    length--;
                }

                fixFormat(mBuilder);

                // Reports whether the text ends in that trailing '\n'.
                hasNewLine = length > 0 && mBuilder.charAt(length - 1) == '\n';
            } catch (IOException e) {
                // On an I/O or XML error the partial text is dropped and the unparsed source,
                // markup included, becomes the text, with hasNewLine left false.
                mBuilder.clear();
                mBuilder.append(mSource);
            } catch (SAXException e) {
                mBuilder.clear();
                mBuilder.append(mSource);
            }
        }

        Xhtml.Data data = new Xhtml.Data();
        data.text = mBuilder;
        data.bgColor = mBgColor;
        data.hasNewLine = hasNewLine;

        return data;
    }

    /**
     * Drops zero-length formats left by empty elements and resets flags by group. Style spans
     * become end-inclusive so text typed at their end takes the style, and at offset 0 they are
     * start-inclusive too. Paragraph spans get SPAN_PARAGRAPH, which Android accepts only on
     * paragraph boundaries.
     */
    private void fixFormat(Editable editable) {
        for (Format format : editable.getSpans(0, editable.length(), Format.class)) {
            int spanStart = editable.getSpanStart(format);
            int spanEnd = editable.getSpanEnd(format);
            if (spanEnd == spanStart) {
                editable.removeSpan(format);
            } else {
                switch (format.getGroup()) {
                    case STYLE:
                        editable.setSpan(format, spanStart, spanEnd, spanStart == 0 ?
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE :
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        break;
                    case PARAGRAPH:
                        editable.setSpan(format, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                | Spanned.SPAN_PARAGRAPH);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Matches tags by local name, ignoring case. li opens nothing, and an unknown tag adds no
     * span, though its text is still appended.
     */
    private void handleStartTag(String tag, Attributes attributes) {
        if (tag.equalsIgnoreCase("div")) {
            startDiv(mBuilder, attributes);
        } else if (tag.equalsIgnoreCase("ul")) {
            start(mBuilder, new Bullet());
        } else if (tag.equalsIgnoreCase("b")) {
            start(mBuilder, new Bold());
        } else if (tag.equalsIgnoreCase("i")) {
            start(mBuilder, new Italic());
        } else if (tag.equalsIgnoreCase("font")) {
            startFont(mBuilder, attributes);
        } else if (tag.equalsIgnoreCase("u")) {
            start(mBuilder, new Underline());
        } else if (tag.equalsIgnoreCase("img")) {
            startImg(mContext, mBuilder, attributes);
        }
    }

    /**
     * div and li only end a line; ul turns its marker into a bullet span, b, i and u become style
     * formats, and font is handled by endFont.
     */
    private void handleEndTag(String tag) {
        if (tag.equalsIgnoreCase("div")) {
            handleP(mBuilder);
        } else if (tag.equalsIgnoreCase("li")) {
            handleP(mBuilder);
        } else if (tag.equalsIgnoreCase("ul")) {
            endParagraph(mBuilder, Bullet.class, new FormatBullet());
        } else if (tag.equalsIgnoreCase("b")) {
            end(mBuilder, Bold.class, new FormatBold());
        } else if (tag.equalsIgnoreCase("i")) {
            end(mBuilder, Italic.class, new FormatItalic());
        } else if (tag.equalsIgnoreCase("font")) {
            endFont(mBuilder);
        } else if (tag.equalsIgnoreCase("u")) {
            end(mBuilder, Underline.class, new FormatUnderline());
        }
    }

    private void handleP(Editable text) {
        text.append("\n");
    }

    /**
     * Returns null when no span of the requested kind exists.
     */
    private <T> Object getLast(Spanned text, Class<T> kind) {
        /*
         * This knows that the last returned object from getSpans() will be the
         * most recently added.
         */
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        } else {
            return objs[objs.length - 1];
        }
    }

    /**
     * SPAN_MARK_MARK keeps the zero-length marker before text appended at its position, so its
     * start still records where the element opened.
     */
    private void start(Editable text, Object mark) {
        int len = text.length();
        text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Unlike end, this sets the span from the marker to the current end with no merging or line
     * adjustment. For example, after "x\n", a ul with items a and b yields a bullet over "a\nb\n"
     * at 2..6.
     */
    private <T> void endParagraph(Editable text, Class<T> kind, Format repl) {
        Object mark = getLast(text, kind);
        int where = text.getSpanStart(mark);

        text.removeSpan(mark);
        text.setSpan(repl, where, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Swaps the newest marker of this kind for the real format over the text since it, placed
     * through setFormat.
     */
    private <T> void end(Editable text, Class<T> kind, Format repl) {
        Object mark = getLast(text, kind);
        int where = text.getSpanStart(mark);

        text.removeSpan(mark);
        setFormat(text, repl, where, text.length());
    }

    /**
     * Only an img whose alt text FormatSmiley recognises adds anything: its smiley text is
     * appended and covered by a FormatSmiley span.
     */
    private void startImg(Context context, Editable text, Attributes attributes) {
        String alt = attributes.getValue("", "alt");
        int position = FormatSmiley.getSmileyPosition(alt);

        if (position >= 0) {
            int where = text.length();
            text.append(FormatSmiley.getSmileyText(position));
            text.setSpan(new FormatSmiley(context, position), where, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The style is kept on the marker because only endFont, once the covered range is known, can
     * turn it into a format.
     */
    private void startFont(Editable text, Attributes attributes) {
        String style = attributes.getValue("", "style");
        int len = text.length();

        text.setSpan(new Font(style), len, len, Spanned.SPAN_MARK_MARK);
    }

    /**
     * Splits the saved style at its first ':' into key and value, for example "color:#ff0000"
     * gives "color" and "#ff0000". It then applies a color, size or family format from the marker
     * to the end. A color FormatFgColor reports as default is skipped, font-size passes the whole
     * style to getRatio, and other keys add nothing.
     */
    private void endFont(Editable editable) {
        int length = editable.length();
        Object last = getLast(editable, Font.class);
        int spanStart = editable.getSpanStart(last);

        editable.removeSpan(last);
        Font font = (Font) last;
        if (!TextUtils.isEmpty(font.mStyle)) {
            int indexOf = font.mStyle.indexOf(':');
            String key = font.mStyle.substring(0, indexOf);
            String value = font.mStyle.substring(indexOf + 1, font.mStyle.length());

            if ("color".equalsIgnoreCase(key)) {
                if (!new FormatFgColor(value).isDefault()) {
                    setFormat(editable, new FormatFgColor(value), spanStart, length);
                }
            } else if ("font-size".equalsIgnoreCase(key)) {
                setFormat(editable, new FormatFontSize(FormatFontSize.getRatio(font.mStyle)),
                        spanStart, length);
            } else if ("font-family".equalsIgnoreCase(key)) {
                setFormat(editable, new FormatFontKind(value), spanStart, length);
            }
        }
    }

    /**
     * A div adds no span when it opens; its only effect here is reading a background color.
     */
    private void startDiv(Editable text, Attributes attributes) {
        String styleContent = attributes.getValue("", "style");

        if (!TextUtils.isEmpty(styleContent)) {
            // Only the first background-color is read, taking the text from '#' up to the next
            // ';' or the end of the style. For example, "background-color:#ffffff;" gives
            // "#ffffff". It sets the whole message background, not a span.
            int colorStart = styleContent.indexOf("background-color");
            if (colorStart >= 0) {
                colorStart = styleContent.indexOf('#', colorStart);
                if (colorStart >= 0) {
                    int colorEnd = styleContent.indexOf(';', colorStart);
                    if (colorEnd < 0) {
                        colorEnd = styleContent.length();
                    }
                    String color = styleContent.substring(colorStart, colorEnd);
                    FormatBgColor format = new FormatBgColor(color);
                    mBgColor = format.getBackgroundColor();
                }
            }
        }
    }

    /**
     * A start just after a '\n' moves back onto it. An equal format of the same class ending
     * exactly there is then merged in. For example, in "ab\ncd" a bold over 0..2 and a new bold
     * for "cd" starting at 3 become one span 0..5. An empty range adds nothing.
     */
    private void setFormat(Editable text, Format format, int start, int end) {
        if (start > 0 && text.charAt(start - 1) == '\n') {
            start--;
        }

        if (start == end) {
            return;
        }


        // The lookup begins one character left of start so a span ending exactly at start is
        // found.
        Format[] objs = text.getSpans((start > 0) ? start - 1 : start, end, format.getClass());

        for (Format obj : objs) {
            int objStart = text.getSpanStart(obj);
            int objEnd = text.getSpanEnd(obj);

            if (objEnd == start && format.match(obj)) {
                text.removeSpan(obj);
                start = objStart;
                break;
            }
        }

        text.setSpan(format, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Comments, CDATA bounds, DTD and entity events carry nothing the editor uses, so these
     * handlers are empty.
     */
    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void endCDATA() throws SAXException {
    }

    @Override
    public void endDTD() throws SAXException {
    }

    @Override
    public void endEntity(String name) throws SAXException {
    }

    @Override
    public void startCDATA() throws SAXException {
    }

    @Override
    public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
    }

    @Override
    public void startEntity(String name) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Dispatches by local name; the namespace URI and qualified name are not used.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        handleStartTag(localName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        handleEndTag(localName);
    }

    /**
     * Appends each text chunk as it arrives. A parser may split one run of text over several
     * calls, which simply append in order.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            sb.append(ch[i + start]);
        }

        mBuilder.append(sb);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Marker types that exist only as zero-length spans until the matching closing tag, where
     * getLast finds them by class.
     */
    private static class Bold {}

    private static class Italic {}

    private static class Underline {}

    private static class Bullet {}

    /**
     * Marker that also carries the element's style attribute, which is null when the attribute is
     * absent.
     */
    private static class Font {
        public String mStyle;

        public Font(String style) {
            mStyle = style;
        }
    }
}
