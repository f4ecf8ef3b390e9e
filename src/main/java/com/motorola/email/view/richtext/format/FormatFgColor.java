/*
 * Foreground text color span for rich-text email whose stored color is always fully opaque,
 * because every constructor path forces the alpha byte to 0xFF; an HTML "#rrggbb" string can be
 * parsed into it, and opaque black counts as the default color.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.ForegroundColorSpan;

public class FormatFgColor extends ForegroundColorSpan implements FormatStyle {
   public FormatFgColor(int color) {
      // ORing 0xFF000000 sets full alpha, so "#ff0000" parsed to 0xFF0000 is stored as 0xFFFF0000.
      super(-16777216 | color);
   }

   public FormatFgColor(String htmlColor) {
      this(getHtmlColor(htmlColor));
   }

   public FormatFgColor duplicate() {
      return new FormatFgColor(this.getForegroundColor());
   }

   public FORMAT_TYPE getType() {
      return FORMAT_TYPE.format_fgColor;
   }

   public FORMAT_GROUP getGroup() {
      return FORMAT_GROUP.STYLE;
   }

   public boolean match(Format span) {
      // Compares the full ARGB values.
      return span instanceof FormatFgColor?((FormatFgColor)span).getForegroundColor() == this.getForegroundColor():false;
   }

   public boolean isDefault() {
      return this.getForegroundColor() == -16777216;
   }

   public static int getHtmlColor(String color) {
      int ret = -16777216;

      try {
         // Strings without a leading '#', or just "#", fall through to opaque black; a parse
         // failure also yields black.
         if(color.length() > 1 && color.charAt(0) == '#') {
            ret = Integer.parseInt(color.substring(1), 16);
         }
      } catch (NumberFormatException e) {
         ret = -16777216;
      }

      return ret;
   }
}
