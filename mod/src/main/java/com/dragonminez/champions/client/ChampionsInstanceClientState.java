/*
 * Holds the client's copy of its instance membership, replaced by membership packets and reset on
 * logout. accept applies a packet only when its epoch is newer and always releases lock-on. When
 * an already joined client moves to a different generation, it also clears cosmos explosions. All
 * reads and writes are synchronized on the class.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.instance.ChampionsInstanceMode;
import com.dragonminez.champions.network.ChampionsInstanceMembershipS2C;
import com.dragonminez.client.events.LockOnEvent;

import java.util.UUID;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client view of the server-owned Champions instance. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsInstanceClientState {
    private static String instanceId = "";
    private static UUID generation;
    private static ChampionsInstanceMode mode = ChampionsInstanceMode.GLOBAL;
    /**
     * -1 means not joined, so the first packet with epoch 0 or more is accepted.
     */
    private static long epoch = -1L;

    private ChampionsInstanceClientState() {
    }

    public static synchronized void accept(ChampionsInstanceMembershipS2C packet) {
        // Equal or older epochs are dropped; after epoch 5, another epoch 5 changes nothing.
        if (packet == null || packet.epoch() <= epoch) {
            return;
        }
        boolean previouslyJoined = epoch >= 0L;
        // Null-safe comparison, so going from no generation to one counts as a change.
        boolean generationChanged = generation == null
                ? packet.generation() != null
                : !generation.equals(packet.generation());
        if (previouslyJoined && generationChanged) {
            ChampionsCosmosClientState.clearExplosions();
        }
        // Any newer membership drops the current lock-on target.
        LockOnEvent.unlock();
        epoch = packet.epoch();
        instanceId = packet.instanceId();
        generation = packet.generation();
        mode = packet.mode();
    }

    public static synchronized String instanceId() {
        return instanceId;
    }

    public static synchronized UUID generation() {
        return generation;
    }

    public static synchronized ChampionsInstanceMode mode() {
        return mode;
    }

    public static synchronized long epoch() {
        return epoch;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Resetting to the initial values lets a new session's packets, even epoch 0, be accepted.
     */
    private static synchronized void clear() {
        instanceId = "";
        generation = null;
        mode = ChampionsInstanceMode.GLOBAL;
        epoch = -1L;
    }
}
