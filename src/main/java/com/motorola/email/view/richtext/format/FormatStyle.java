/*
 * Style format whose duplicate narrows its return type to FormatStyle, so copies keep that type.
 */
package com.motorola.email.view.richtext.format;

public interface FormatStyle extends Format {
   FormatStyle duplicate();
}
