package com.dragonminez.champions.fight.pursuit.client;

import com.dragonminez.champions.fight.client.FightClientNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Lado do CLIENTE do acompanhamento do SOME/REAPARECE: repassa ao
 * {@link VanishFollowThroughState} as cenas da perseguição em que o jogador local é o
 * atacante e diz se a cena controla o movimento desse jogador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VanishFollowThroughClient {

    private static final VanishFollowThroughState STATE = new VanishFollowThroughState();

    /** Último jogador e mundo vistos; trocar qualquer um dos dois zera o estado. */
    private static LocalPlayer owner;
    private static Level level;

    private VanishFollowThroughClient() {}

    /** True enquanto a cena controla o movimento do jogador vivo no mundo atual. */
    public static boolean ownsMotion(LocalPlayer player) {
        var current = Minecraft.m_91087_().f_91073_;
        // Compared by reference. A new player object or a new world drops any scene state left
        // over from the old one.
        if (player != owner || current != level) {
            STATE.clear();
            owner = player;
            level = current;
        }
        // The state is checked against the player's own f_19797_, the same clock used when packets
        // are stored.
        return player != null && player.m_6084_() && current != null
                && STATE.active(player.f_19797_);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> FightClientNet.register(2, packet -> {
            var me = Minecraft.m_91087_().f_91074_;
            // Called first so that a player or world change clears the state before this packet is
            // recorded.
            ownsMotion(me);
            // Só as cenas em que o jogador local é o atacante.
            if (me != null && packet.a() == me.m_19879_()) {
                STATE.accept(packet.session(), packet.event(), packet.value(), packet.extra(),
                        me.f_19797_);
            }
        }));
    }
}
