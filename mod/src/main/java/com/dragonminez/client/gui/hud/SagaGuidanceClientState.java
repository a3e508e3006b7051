/*
 * Keeps the latest saga guidance packet on the client for HUD code to read. accept keeps a packet
 * only if its generation is not older than the current one, and logout resets the state to an
 * empty NONE entry with generation 0.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.common.network.S2C.SagaGuidanceS2C;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SagaGuidanceClientState {
    /**
     * The empty NONE placeholder with generation 0, so get never returns null.
     */
    private static SagaGuidanceS2C value = new SagaGuidanceS2C("", "", "", null, "", SagaGuidanceS2C.State.NONE, 0L);

    private SagaGuidanceClientState() {
    }

    public static void accept(SagaGuidanceS2C next) {
        // Equal generations replace the stored packet, so the latest arrival wins; null and older
        // generations are ignored.
        if (next != null && next.generation() >= value.generation()) value = next;
    }

    public static SagaGuidanceS2C get() {
        return value;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting the generation to 0 lets the next session's packets be accepted, even ones
        // numbered lower than the last session's.
        value = new SagaGuidanceS2C("", "", "", null, "", SagaGuidanceS2C.State.NONE, 0L);
    }
}
