/*
 * Marker type with no methods of its own; the encoder writes spans of it as link anchors.
 */
package com.motorola.email.view.richtext.format;

public interface FormatBlock extends Format {
}
