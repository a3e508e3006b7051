/*
 * Tracks on the client whether the local player is in the interrupted follow-through tail. A
 * handler registered at setup on fight channel 2 feeds packets aimed at the local player into one
 * shared state, stamped with the player's tick count. ownsMotion then asks that state whether it
 * is active at the player's current tick.
 */
package com.dragonminez.champions.fight.pursuit.client;

import com.dragonminez.champions.fight.client.FightClientNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Single local motion owner for the interrupted follow-through tail. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VanishFollowThroughClient {
    private static final VanishFollowThroughState STATE = new VanishFollowThroughState();
    private static LocalPlayer owner;
    private static Level level;
    private VanishFollowThroughClient() {}

    public static boolean ownsMotion(LocalPlayer player) {
        Level current = Minecraft.m_91087_().f_91073_;
        // Any change of local player or client level first wipes the stored tail, so a session
        // started in one world or by one player object never carries over.
        if (player != owner || current != level) { STATE.clear(); owner = player; level = current; }
        return player != null && player.m_6084_() && current != null && STATE.active(player.f_19797_);
    }

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> FightClientNet.register(2, packet -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // Called before accepting, so a player or level change clears stale state before the
            // new event is stored.
            ownsMotion(player);
            if (player != null && packet.a() == player.m_19879_()) {
                STATE.accept(packet.session(), packet.event(), packet.value(), packet.extra(), player.f_19797_);
            }
        }));
    }
}
