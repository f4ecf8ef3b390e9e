/*
 * Italic style span in the STYLE group; it matches any Format whose getType is format_italic and
 * is never reported as default.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.StyleSpan;

public class FormatItalic extends StyleSpan implements FormatStyle {
   public FormatItalic() {
      // Style 2 is Typeface.ITALIC.
      super(2);
   }

   public FormatItalic duplicate() {
      return new FormatItalic();
   }

   public FORMAT_TYPE getType() {
      return FORMAT_TYPE.format_italic;
   }

   public FORMAT_GROUP getGroup() {
      return FORMAT_GROUP.STYLE;
   }

   public boolean match(Format span) {
      return span.getType() == this.getType();
   }

   public boolean isDefault() {
      return false;
   }
}
