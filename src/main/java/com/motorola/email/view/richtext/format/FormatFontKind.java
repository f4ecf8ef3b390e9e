/*
 * Typeface font-family span whose family matching ignores case, with "sans-serif" as the default;
 * FONT_NAMES and FONT_PRETTYNAMES are parallel arrays, so index i in one pairs with index i in the
 * other.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.TypefaceSpan;

public class FormatFontKind extends TypefaceSpan implements FormatStyle {
   public static final String[] FONT_NAMES = new String[]{"sans-serif", "serif", "monospace"};
   public static final String[] FONT_PRETTYNAMES = new String[]{"Sans Serif", "Serif", "Monospace"};

   public FormatFontKind(String family) {
      super(family);
   }

   public FormatFontKind duplicate() {
      return new FormatFontKind(this.getFamily());
   }

   public FORMAT_TYPE getType() {
      return FORMAT_TYPE.format_fontkind;
   }

   public FORMAT_GROUP getGroup() {
      return FORMAT_GROUP.STYLE;
   }

   public boolean match(Format span) {
      boolean ret = false;
      if(span instanceof FormatFontKind) {
         String fontName = ((FormatFontKind)span).getFamily();
         String thisName = this.getFamily();
         // A null family on either side never matches, even when both are null.
         if(fontName != null && thisName != null && thisName.equalsIgnoreCase(fontName)) {
            ret = true;
         }
      }

      return ret;
   }

   public boolean isDefault() {
      String font = this.getFamily();
      return font != null && font.equalsIgnoreCase("sans-serif");
   }

   public String getHtmlKind() {
      // Yields a CSS declaration without a trailing semicolon, such as "font-family:serif".
      return "font-family:" + this.getFamily();
   }
}
