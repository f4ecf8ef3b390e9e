/*
 * URL link span placed in the BLOCK group rather than STYLE; two links match only when their URLs
 * are equal.
 */
package com.motorola.email.view.richtext.format;

import android.text.TextUtils;
import android.text.style.URLSpan;

public class FormatLink extends URLSpan implements FormatBlock {
   public FormatLink(String url) {
      super(url);
   }

   public FormatLink duplicate() {
      return new FormatLink(this.getURL());
   }

   public FORMAT_TYPE getType() {
      return FORMAT_TYPE.format_link;
   }

   public FORMAT_GROUP getGroup() {
      return FORMAT_GROUP.BLOCK;
   }

   public boolean match(Format span) {
      // TextUtils.equals treats two null URLs as equal.
      return span instanceof FormatLink?TextUtils.equals(((FormatLink)span).getURL(), this.getURL()):false;
   }

   public boolean isDefault() {
      return false;
   }
}
