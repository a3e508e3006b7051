package com.dragonminez.champions.trilhasaga;

import com.dragonminez.champions.transformation.TransformacaoCinematicService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stops each form-change sound a fixed number of ticks after it starts, unless a newer play of it
 * is nearby.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SomTroca {

    /** Tiques até o som de troca ser parado. */
    public static final int TIQUES = 16;

    /**
     * Distance limit for both checks: whether a newer play of the same sound keeps a stop from
     * firing, and which players receive the stop.
     */
    private static final double ALCANCE = 64.0;

    private SomTroca() { }

    /** Uma troca ainda em andamento: onde, o quê e quando avisar que parou. */
    record Parada(Object mundo, String som, Vec3 onde, int tique) { }

    /**
     * Pending stops in insertion order. Cleared on server stop so entries never carry into a new
     * session.
     */
    private static final List<Parada> PARADAS = new ArrayList<>();

    /** Som de subir (por raça, se houver um próprio) ou de descer de forma. */
    static String som(String forma, boolean sobe) {
        if (!sobe) return "rof.troca.desce";
        // Only these two forms have their own rising sound. Any other form, null included, uses
        // the shared one.
        return ("saiyan".equals(forma) || "frostdemon".equals(forma))
                ? "rof.troca.sobe." + forma : "rof.troca.sobe";
    }

    /** Toca o som da troca na posição do jogador e agenda sua parada. */
    public static void tocar(ServerPlayer player, String forma, boolean sobe, boolean deixa) {
        // A muted form plays nothing and schedules no stop.
        if (player == null || TransformacaoCinematicService.somDaFormaCalado(player)) return;
        ServerLevel level = player.m_284548_();
        String som = som(forma, sobe);
        toca(level, player.m_20182_(), som);
        // The extra sound is played but never scheduled for a stop. Only the main sound's stop is
        // registered.
        if (deixa) toca(level, player.m_20182_(), "rof.troca.deixa");
        // Due TIQUES ticks after the current server tick, at the position captured now. For
        // example, played at tick 1000, it is due at 1016.
        PARADAS.add(new Parada(level.m_46472_(), som, player.m_20182_(),
                level.m_7654_().m_129921_() + TIQUES));
    }

    private static void toca(ServerLevel level, Vec3 onde, String som) {
        level.m_6263_(null, onde.f_82479_, onde.f_82480_, onde.f_82481_,
                SoundEvent.m_262824_(id(som)), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static ResourceLocation id(String som) {
        return new ResourceLocation("dragonminez", som);
    }

    /** Tira da lista as paradas vencidas e devolve as que devem de fato
     *  parar: uma troca mais nova do mesmo som por perto mantém o som. */
    static List<Parada> vencidas(List<Parada> paradas, int agora) {
        List<Parada> vencidas = new ArrayList<>();
        for (Parada parada : paradas) {
            if (parada.tique() > agora) continue;
            boolean renovada = false;
            for (Parada outra : paradas) {
                if (outra.tique() > agora && outra.som().equals(parada.som())
                        && outra.mundo().equals(parada.mundo())
                        && outra.onde().m_82554_(parada.onde()) <= ALCANCE) {
                    renovada = true;
                    break;
                }
            }
            if (!renovada) vencidas.add(parada);
        }
        // Removal happens only after the scan, so the renewal check sees every entry. Held-back
        // entries are dropped too, and the newer entry carries the stop.
        paradas.removeIf(q -> q.tique() <= agora);
        return vencidas;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PARADAS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        for (Parada venceu : vencidas(PARADAS, server.m_129921_())) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // The packet stops every matching sound in that category on the client, not just
                // the one played here.
                if (player.m_284548_().m_46472_().equals(venceu.mundo())
                        && player.m_20182_().m_82554_(venceu.onde()) <= ALCANCE) {
                    player.f_8906_.m_9829_(new ClientboundStopSoundPacket(
                            id(venceu.som()), SoundSource.PLAYERS));
                }
            }
        }
    }

    /** Fim do mundo: a lista não pode atravessar uma sessão nova. */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        PARADAS.clear();
    }
}
