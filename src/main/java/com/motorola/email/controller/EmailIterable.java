package com.motorola.email.controller;

/**
 * The count can exceed what the iterator yields when ids match no row.
 */
public interface EmailIterable<T extends AbstractEmailCmd.MessageInfo> extends Iterable<T> {

    /**
     * @return The number of items to be iterated by the iterator.
     */
    int getNumberOfItems();

    /**
     * @return True if Conversations are being handled; false if messages.
     */
    boolean isHandlingConversations();
}
