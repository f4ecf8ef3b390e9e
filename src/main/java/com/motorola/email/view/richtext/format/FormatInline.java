/*
 * Marker interface for inline formats that adds no members to Format.
 */
package com.motorola.email.view.richtext.format;

public interface FormatInline extends Format {
}
