/*
 * Runnable that passes each id in messageIds, in order, to Controller.deleteMessageSync.
 */
package com.android.email;

/*package*/ class MessageDeleteTask implements Runnable {
    Controller controller;
    long[] messageIds;

    @Override
    public void run() {
        for (long messageId : messageIds) {
            controller.deleteMessageSync(messageId);
        }
    }
}
