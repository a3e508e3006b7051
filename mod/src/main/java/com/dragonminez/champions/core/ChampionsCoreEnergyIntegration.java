/*
 * Registers a handler with an optional external block API by reflection once a server is running,
 * and unregisters it when the server stops. The static registered flag ties the three event
 * handlers together: server start tries once, each tick end retries while the flag is false, and
 * stopping clears it. The handler reads an interact event on a core block through reflection and
 * turns a dragonminez item's registry path into an energy amount. It caps that amount by the
 * core's free capacity, asks the core API to refill, and only on a SUCCESS result changes the item
 * stack and flags the event.
 */
package com.dragonminez.champions.core;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Consumes champions energy crystals through ChampionsCore's optional block hook. DragonMinez resolves
 * the base through public ChampionsCore APIs only; this class never imports ChampionsCore implementation classes.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChampionsCoreEnergyIntegration {
    private static final String BLOCK_API = "com.dbchampions.core.api.ChampionsBlockApi";
    private static final String CORE_API = "com.dbchampions.core.api.ChampionsBaseCoreApi";
    private static final String HOOK_ID = "dragonminez:core_energy_crystals";
    /**
     * Keys are registry paths inside the dragonminez namespace, and values are the energy offered
     * per item before capping; a path not in this map returns null and handle ignores the item.
     */
    private static final Map<String, Long> VALUES = Map.of(
            "champions_cristalde_energia1", 15L,
            "champions_cristalde_energia2", 30L,
            "champions_cristalde_eneriga3", 60L,
            "champions_cristalde_energia4", 120L,
            "champions_cristalde_eneriga5", 240L,
            "champions_cristalde_energia6", 480L,
            "champions_cristalde_eneriga7", 1440L
    );
    /**
     * True only after register was invoked without throwing; it blocks a second registration and
     * gates the unregister call.
     */
    private static boolean registered;

    private ChampionsCoreEnergyIntegration() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        registerIfAvailable();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Keeps retrying at every tick end while unregistered, so registration can still succeed
        // after a failed attempt at server start.
        if (event.phase == TickEvent.Phase.END && !registered) {
            registerIfAvailable();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (!registered) {
            return;
        }
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> api = Class.forName(BLOCK_API, false, ChampionsCoreEnergyIntegration.class.getClassLoader());
            api.getMethod("unregister", String.class).invoke(null, HOOK_ID);
        } catch (Throwable ignored) {
        } finally {
            // Cleared in finally even when unregister fails, so a later server start in the same
            // process registers again.
            registered = false;
        }
    }

    private static void registerIfAvailable() {
        if (registered || !ModList.get().isLoaded("championscore") || ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }
        try {
            Class<?> api = Class.forName(BLOCK_API, false, ChampionsCoreEnergyIntegration.class.getClassLoader());
            Method register = api.getMethod("register", String.class, Consumer.class);
            // A null receiver only works for a static method; a non-static register leaves the
            // flag false, so the tick handler tries again every tick.
            if (!Modifier.isStatic(register.getModifiers())) return;
            Consumer<Object> hook = ChampionsCoreEnergyIntegration::handle;
            register.invoke(null, HOOK_ID, hook);
            registered = true;
        } catch (ClassNotFoundException ignored) {
            // The optional block API is not present.
        } catch (Throwable failure) {
            // Any other failure is logged at debug and leaves the flag false, which keeps the
            // per-tick retries going.
            LogUtils.getLogger().debug("ChampionsCore energy hook unavailable", failure);
        }
    }

    private static void handle(Object event) {
        if (event == null) {
            return;
        }
        try {
            // Both values are compared by their string form, so an enum or a string return matches
            // alike; a null return becomes "null" and is rejected.
            if (!"INTERACT".equals(String.valueOf(event.getClass().getMethod("getAction").invoke(event)))
                    || !"CORE".equals(String.valueOf(event.getClass().getMethod("getKind").invoke(event)))) {
                return;
            }

            ServerPlayer player = (ServerPlayer) event.getClass().getMethod("getPlayer").invoke(event);
            BlockPos position = (BlockPos) event.getClass().getMethod("getPosition").invoke(event);
            if (player == null || position == null) {
                return;
            }

            ItemStack held = player.m_21205_();
            if (held.m_41619_()) {
                return;
            }
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_());
            // Items from any other namespace are ignored even when their path matches a key in
            // VALUES.
            if (key == null || !"dragonminez".equals(key.m_135827_())) {
                return;
            }
            Long value = VALUES.get(key.m_135815_());
            if (value == null) {
                return;
            }

            Class<?> coreApi = Class.forName(CORE_API, false, ChampionsCoreEnergyIntegration.class.getClassLoader());
            // The core is looked up by the string form of the level's dimension key plus the
            // clicked position.
            Object snapshot = coreApi.getMethod("at", String.class, BlockPos.class)
                    .invoke(null, player.m_9236_().m_46472_().m_135782_().toString(), position);
            if (snapshot == null) {
                return;
            }
            UUID coreId = (UUID) snapshot.getClass().getMethod("id").invoke(snapshot);
            Object details = coreApi.getMethod("details", UUID.class).invoke(null, coreId);
            if (details == null) {
                return;
            }
            long stored = (Long) details.getClass().getMethod("energy").invoke(details);
            long capacity = (Long) details.getClass().getMethod("maxEnergy").invoke(details);
            // Example: a 240 crystal on a core storing 900 of 1000 gives min(240, 100) = 100; when
            // stored is at or above capacity the result is 0 and the item is kept.
            long accepted = Math.min(value, Math.max(0L, capacity - stored));
            if (accepted == 0L) {
                return;
            }

            Object result = coreApi.getMethod("refill", UUID.class, UUID.class, long.class)
                    .invoke(null, player.m_20148_(), coreId, accepted);
            // The refill result is checked by its string form, so any outcome other than SUCCESS
            // leaves the stack and the event untouched.
            if (!"SUCCESS".equals(String.valueOf(result))) {
                return;
            }

            held.m_41774_(1);
            player.m_150109_().m_6596_();
            player.m_5661_(Component.m_237110_("message.dragonminez.core_energy_refilled", accepted), true);
            // These setters run last, so an exception in any earlier step leaves the event
            // unflagged.
            event.getClass().getMethod("setConsumeItem", boolean.class).invoke(event, false);
            event.getClass().getMethod("setHandled", boolean.class).invoke(event, true);
        } catch (Throwable failure) {
            // Reflection, cast and unboxing failures all land here, including a null energy or
            // maxEnergy value, and are logged only at debug.
            LogUtils.getLogger().debug("Core energy crystal interaction failed", failure);
        }
    }
}
