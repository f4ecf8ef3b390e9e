/*
 * Paragraph format whose duplicate narrows its return type to FormatParagraph.
 */
package com.motorola.email.view.richtext.format;

public interface FormatParagraph extends Format {
   FormatParagraph duplicate();
}
