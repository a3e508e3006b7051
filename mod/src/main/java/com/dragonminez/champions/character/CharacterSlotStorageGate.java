/*
 * Tracks players whose data is still loading from storage other than NBT, so callers can check
 * isPending before touching their slot data. The highest-priority login handler records the server
 * tick at login. An entry is cleared by the data-load event, by logout or by server stop.
 * isPending also drops an entry once TIMEOUT_TICKS have passed since login.
 */
package com.dragonminez.champions.character;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.events.DMZEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CharacterSlotStorageGate {

    /**
     * Example: a login at tick 1000 stays pending through tick 1599 and expires at tick 1600.
     */
    static final int TIMEOUT_TICKS = 600;

    /** Players whose data is still loading from async storage, keyed to the server tick of login. */
    private static final Map<UUID, Integer> PENDING = new ConcurrentHashMap<>();

    private CharacterSlotStorageGate() {
    }

    public static boolean isPending(ServerPlayer player) {
        if (player == null) return false;
        Integer since = PENDING.get(player.m_20148_());
        if (since == null) return false;
        // remove with the stored tick deletes the entry only if it still holds that login tick, so
        // a newer entry put in meanwhile is kept.
        if (player.f_8924_.m_129921_() - since >= TIMEOUT_TICKS) {
            PENDING.remove(player.m_20148_(), since);
            return false;
        }
        return true;
    }

    /**
     * A missing config or storage section counts as not async, so no player is marked pending.
     */
    private static boolean asyncStorage() {
        GeneralServerConfig config = ConfigManager.getServerConfig();
        return config != null && config.getStorage() != null
                && config.getStorage().getStorageType() != GeneralServerConfig.StorageConfig.StorageType.NBT;
    }

    /**
     * Highest priority records the pending state before other login handlers run and check it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && asyncStorage()) {
            PENDING.put(sp.m_20148_(), sp.f_8924_.m_129921_());
        }
    }

    @SubscribeEvent
    public static void loaded(DMZEvent.PlayerDataLoadEvent event) {
        if (event.getPlayer() != null) PENDING.remove(event.getPlayer().m_20148_());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PENDING.clear();
    }
}
