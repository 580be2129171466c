/*
 * Waits for the reply to one request. handle compares each incoming message's request id with the
 * stored request, hands a match to the callback and flags the handler for removal. It also flags
 * removal once 3 seconds have passed since construction. removePending exposes that flag to
 * whoever holds the handler.
 */
package com.garlevan.android.mikrotikhome.api.message;

public class MessageHandler {

    private static final long HANDLER_TIMEOUT = 3000;

    private OnMessageReceived onMessageReceived = null;

    private long timeout = 0;
    private boolean remove = false;

    private Message message;

    public MessageHandler(Message reqMsg) {
        this.message = reqMsg;
        // The deadline is fixed here and is never extended by handle.
        timeout = System.currentTimeMillis() + HANDLER_TIMEOUT;
    }

    public MessageHandler(Message reqMsg, OnMessageReceived onMsg) {
        this(reqMsg);
        setOnMessageReceived(onMsg);
    }

    public boolean handle(Message fromMsg) {

        if(message.getRequestId() == fromMsg.getRequestId()) {

            if (onMessageReceived != null) {
                onMessageReceived.processMessage(fromMsg);
            }

            remove = true;
            return true;
        }

        // The timeout is checked only for messages that do not match, so a matching reply is still
        // delivered after the deadline.
        if (timedOut()) {
            remove = true;
        }

        return false;
    }

    public boolean timedOut () {
        return (System.currentTimeMillis() > timeout);
    }

    public void setOnMessageReceived(OnMessageReceived onMessageReceived) {
        this.onMessageReceived = onMessageReceived;
    }

    public Message getMessage() {
        return message;
    }

    public boolean removePending() {
        return remove;
    }

    public OnMessageReceived getHandler() {
        return onMessageReceived;
    }

    public void setRemove() {
        remove = true;
    }

    public interface OnMessageReceived {
        void processMessage(Message message);
    }
}
