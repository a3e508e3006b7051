/*
 * Stops cosmos travel, mental training and exits while a player carries managed-cycle dragon
 * balls, by asking ChampionsDragonApi whether the player can travel. The dragonAtmosphereHold
 * property gates the atmosphere hold and every cosmos travel check. The dragonCarrierRoutes
 * property additionally gates non-ORBIT travel, mental training and the exit API. When the bridge
 * is inactive or the API throws, the checks return false and nothing is cancelled. Refusals send
 * the player a message at most once every 2.5 seconds, using a concurrent map of the last warning
 * times.
 */
package com.dragonminez.champions.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Trava de viagens e teleportes enquanto o jogador carrega Esferas do ciclo gerenciado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DragonCarrierGuard {
    /**
     * Maps a player UUID to the millisecond time of the last warning sent to that player.
     */
    private static final Map<UUID, Long> AVISO = new ConcurrentHashMap<>();
    public static final String MOTIVO = "championscore.dragon.teleport_refused";

    private DragonCarrierGuard() {}

    static boolean ligado() {
        // Any value other than "false", ignoring case and surrounding spaces, leaves the hold on,
        // and an unset property means on.
        return !"false".equalsIgnoreCase(System.getProperty(
                "dragonminez.champions.dragonAtmosphereHold", "true").trim());
    }

    /** Rotas têm chave própria, independente da trava de atmosfera. */
    static boolean rotasLigadas() {
        return !"false".equalsIgnoreCase(System.getProperty(
                "dragonminez.champions.dragonCarrierRoutes", "true").trim());
    }

    /** API de saída desativada por kill switch: não há chamada nem rejeição falsa. */
    public static boolean recusarSaida(ServerPlayer player) {
        // With routes switched off, this returns false without calling the API at all.
        return rotasLigadas() && recusarTeleporte(player);
    }

    public static String motivoSaida(ServerPlayer player) {
        // Returns the refusal key only while the player is carrying; null means the exit is
        // allowed.
        return rotasLigadas() && carregando(player) ? MOTIVO : null;
    }

    public static boolean carregando(ServerPlayer player) {
        if (player == null || !ManagedDragonBridge.active()) return false;
        // canTravel is negated, so a player who cannot travel counts as carrying; runtime and
        // linkage errors count as not carrying.
        try { return !ChampionsDragonApi.canTravel(player); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    public static boolean recusarTeleporte(ServerPlayer player) {
        if (player == null || !ManagedDragonBridge.active()) return false;
        // Errors from refuseTravel are swallowed and treated as no refusal.
        try { return ChampionsDragonApi.refuseTravel(player); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    /** Mantém o jogador abaixo do limite da atmosfera e impede que ele suba. */
    public static boolean segurarNaAtmosfera(ServerPlayer player, double altitude) {
        if (!ligado() || !carregando(player)) return false;
        // The cap is 3 blocks below the given altitude, so an altitude of 256 gives 253. A player
        // above the cap is moved down to it at the same x and z.
        double limit = altitude - 3.0D;
        Vec3 motion = player.m_20184_();
        if (player.m_20186_() > limit) CombatTeleport.move(player, player.m_20185_(), limit, player.m_20189_());
        // Vertical speed becomes at most zero minus 0.08, so an upward 0.5 becomes -0.08 and a
        // falling -0.2 becomes -0.28; horizontal motion is kept.
        player.m_20334_(motion.f_82479_, Math.min(0.0D, motion.f_82480_) - 0.08D, motion.f_82481_);
        player.f_19864_ = true;
        avisar(player);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void viagem(CosmosBodyTravelEvent event) {
        // The isCanceled check skips events that another handler already cancelled. ORBIT travel
        // is blocked whenever the hold is on, while other actions also need routes to be on.
        if (!ligado() || event.isCanceled()) return;
        if (event.action() != CosmosBodyTravelEvent.Action.ORBIT && !rotasLigadas()) return;
        if (!carregando(event.player())) return;
        event.setCanceled(true);
        avisar(event.player());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void treinoMental(TreinoMentalEvento.Iniciando event) {
        // Besides cancelling the event, this records MOTIVO as the reason.
        if (event.isCanceled() || !rotasLigadas() || !carregando(event.jogador())) return;
        event.setCanceled(true);
        event.setMotivo(MOTIVO);
    }

    private static void avisar(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long last = AVISO.get(player.m_20148_());
        // A warning within 2500 ms of the last one is dropped. For example, after a warning at
        // 1000 ms, one at 3000 ms is skipped and one at 3600 ms is sent.
        if (last != null && now - last < 2500L) return;
        AVISO.put(player.m_20148_(), now);
        try {
            // Only the dragonminez:namek dimension selects the namek key, and every other
            // dimension uses earth.
            String planet = "dragonminez:namek".equals(player.m_9236_().m_46472_().m_135782_().toString()) ? "namek" : "earth";
            player.m_5661_(ChampionsDragonApi.message(player,
                    ChampionsDragonApi.setKey(planet, "championscore.dragon.atmosphere_hold")), true);
        } catch (RuntimeException | LinkageError ignored) { /* aviso é opcional; a trava já agiu */ }
    }
}
