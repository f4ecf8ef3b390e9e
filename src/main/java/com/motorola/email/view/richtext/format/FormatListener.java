/*
 * Callback interface whose three methods receive sets of format types on entering or leaving
 * formatting, plus focus changes.
 */
package com.motorola.email.view.richtext.format;

import java.util.Set;

public interface FormatListener {
   void onEnterFormat(Set<Format.FORMAT_TYPE> types);

   void onLeaveFormat(Set<Format.FORMAT_TYPE> types);

   void onFocusChange(boolean hasFocus);
}
