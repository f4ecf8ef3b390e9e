/*
 * Relative font-size span that maps size ratios to and from five CSS size keywords through the
 * parallel tables FONTSIZE_RATIO_TABLE and FONTSIZE_STYLE_TABLE, with a ratio of 1.0 as the
 * default.
 */
package com.motorola.email.view.richtext.format;

import android.text.style.RelativeSizeSpan;

public class FormatFontSize extends RelativeSizeSpan implements FormatStyle {
   public static final float[] FONTSIZE_RATIO_TABLE = new float[]{0.75F, 0.875F, 1.0F, 1.125F, 1.25F};
   public static final String[] FONTSIZE_STYLE_TABLE = new String[]{"font-size:x-small", "font-size:small", "font-size:medium", "font-size:large", "font-size:x-large"};

   public FormatFontSize(float scale) {
      super(scale);
   }

   public FormatFontSize duplicate() {
      return new FormatFontSize(this.getSizeChange());
   }

   public FORMAT_TYPE getType() {
      return FORMAT_TYPE.format_fontsize;
   }

   public FORMAT_GROUP getGroup() {
      return FORMAT_GROUP.STYLE;
   }

   public boolean match(Format span) {
      // Uses exact float equality, so 1.1 and 1.125 do not match.
      return span instanceof FormatFontSize?((FormatFontSize)span).getSizeChange() == this.getSizeChange():false;
   }

   public boolean isDefault() {
      return this.getSizeChange() == 1.0F;
   }

   public String getHtmlSize() {
      float size = this.getSizeChange();

      // Picks the first ratio at or above size: 1.1 maps to 1.125, giving "font-size:large", and
      // anything below 0.75 maps to x-small.
      for(int i = 0; i < FONTSIZE_RATIO_TABLE.length; ++i) {
         if(size <= FONTSIZE_RATIO_TABLE[i]) {
            return FONTSIZE_STYLE_TABLE[i];
         }
      }

      // Ratios above 1.25 clamp to x-large.
      return FONTSIZE_STYLE_TABLE[FONTSIZE_STYLE_TABLE.length - 1];
   }

   public static float getRatio(String sizeStr) {
      for(int i = 0; i < FONTSIZE_STYLE_TABLE.length; ++i) {
         if(FONTSIZE_STYLE_TABLE[i].equalsIgnoreCase(sizeStr)) {
            return FONTSIZE_RATIO_TABLE[i];
         }
      }

      // Keywords that are not in the table fall back to normal size.
      return 1.0F;
   }
}
