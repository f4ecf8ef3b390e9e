package com.rentebex.eas.engine.protocol.namespace;

/**
 * Marks the attachment elements of the AirSyncBase and Email namespaces.
 */
public interface EASAttachmentInfo {
}
