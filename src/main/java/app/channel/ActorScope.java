/*
 * Joins L_2 with SendChannel; asSendChannel exposes the send side.
 */
package app.channel;

import Q2.L_2;

public interface ActorScope extends L_2, SendChannel {
    SendChannel asSendChannel();
}
