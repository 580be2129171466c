/*
 * Matches incoming messages by their sender path instead of by request id. handle first strips a
 * two-element relay prefix [2, relayId] when a relay id is set, then compares the rest with from.
 * On a match it runs its own callback, then each added handler's callback once, and clears that
 * list. Unlike the base class, handle never checks the timeout or marks the handler for removal.
 * strict only sets a flag that isStrict reports.
 */
package com.garlevan.android.mikrotikhome.api.message;

import java.util.ArrayList;
import java.util.Arrays;

public class MessagePathHandler extends MessageHandler {

    private ArrayList<MessageHandler> extraHandlers=new ArrayList<>();
    private boolean strict=false;

    private int[] from = null;
    private int relayId = -1;

    public MessagePathHandler(int[] from) {
        // The base request is an empty Message; this class's handle never reads it.
        super(new Message());
        this.from = from;
    }

    @Override
    public boolean handle(Message message) {

        int[] from2Match=message.getFromPath();

        // strip the relay prefix from the path
        if (relayId != -1) {
            // The path must be longer than 2: with relayId 7, [2, 7, 1, 4] becomes [1, 4], while
            // [2, 7] alone stays unchanged.
            boolean check = (from2Match.length > 2 && from2Match[0] == 2 && from2Match[1] == relayId);
            if (check) {
                int[] newFrom = new int[from2Match.length - 2];
                for (int i = 0; i < newFrom.length; i++) {
                    newFrom[i] = from2Match[i + 2];
                }
                from2Match = newFrom;
            }
        }

        if (pathMatches(from2Match)) {

            if (getHandler() != null) {
                getHandler().processMessage(message);
            }

            for (MessageHandler extraH : extraHandlers) {
                // Each added handler needs a non-null callback, since it is called directly.
                extraH.getHandler().processMessage(message);
            }

            // Added handlers fire only on the next match, while this handler's own callback fires
            // on every match.
            extraHandlers.clear();

            return true;

        } else {
            return false;
        }
    }

    public boolean  pathMatches(int... path) {
        // Arrays.equals is order-sensitive, and a null from matches only a null path.
        return Arrays.equals(path, from);
    }

    public void addHandler(MessageHandler extra) {
        extraHandlers.add(extra);
    }

    public int[] getPath() {
        return from;
    }

    public MessagePathHandler strict() {
        strict = true;
        return this;
    }

    public boolean isStrict(){

        return strict;
    }

    public void setRelayId(int id) {
        relayId = id;
    }
}
