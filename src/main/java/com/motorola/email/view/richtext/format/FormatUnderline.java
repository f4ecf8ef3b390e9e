/*
 * Underline span in the STYLE group; it matches any Format whose type is format_underline and
 * never counts as default.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.UnderlineSpan;

public class FormatUnderline extends UnderlineSpan implements FormatStyle {
   public FormatUnderline duplicate() {
      return new FormatUnderline();
   }

   public FORMAT_TYPE getType() {
      return FORMAT_TYPE.format_underline;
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
