/*
 * Caches the server's TP limit on the client. The server sends a state byte and an optional cap
 * through accept, and request asks for them at most once a second. Logging out clears everything.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.TpLimitRequestC2S;
import com.dragonminez.champions.network.TpLimitS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.math.BigInteger;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TpLimitClientState {
    private static final long MIN_REQUEST_NANOS = 1_000_000_000L;

    /**
     * Zero means unknown, 1 means unlimited and 2 means capped.
     */
    private static byte state = 0;
    private static BigInteger cap;
    private static long lastRequest = Long.MIN_VALUE;

    private TpLimitClientState() {
    }

    public static void accept(TpLimitS2C message) {
        if (message == null) {
            return;
        }
        state = message.state();
        cap = message.cap();
    }

    public static void request() {
        long now = System.nanoTime();
        // Long.MIN_VALUE means no request yet. Otherwise a call within one second of the last sent
        // request is dropped, so calls at 0 s and 0.4 s send only once.
        if (lastRequest != Long.MIN_VALUE && now - lastRequest < MIN_REQUEST_NANOS) {
            return;
        }
        lastRequest = now;
        NetworkHandler.sendToServer(new TpLimitRequestC2S());
    }

    public static BigInteger cap() {
        // The cap is exposed only in the capped state, so a stale value left from another state
        // reads as null.
        return state == 2 ? cap : null;
    }

    public static boolean unlimited() {
        return state == 1;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        state = 0;
        cap = null;
        lastRequest = Long.MIN_VALUE;
    }
}
