package com.dragonminez.champions.fight.chase;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.common.config.PvpChaseConfig;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks who each player is currently engaged with in a chase and tells that player's client.
 *
 * <p>A pair is engaged when one hits the other within the engage radius (plus fade) while retreat
 * is active; the link lasts {@code engageSeconds} past the last hit. PvP only unless
 * {@code pveEngage} opts PvE in. Repeat announcements of the same opponent are throttled, and a
 * {@code -1} opponent is the release signal. Nothing is persisted.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChaseEngagement {

    /** {@code avisadoEm} starts far in the past, so the first engage always announces. */
    private static final class Elo {
        /**
         * -1 means no opponent; opponentOf and the release packet use the same value.
         */
        int oponente = -1;
        /**
         * Absolute combat-clock time in ms. The link counts until now passes it, and the entry is
         * not removed when it lapses.
         */
        long ate;
        /**
         * Halved so that agora - avisadoEm cannot overflow on the first check, while the gap still
         * far exceeds REAVISO_MS.
         */
        long avisadoEm = Long.MIN_VALUE / 2;
        int avisadoOponente = -1;
    }

    /**
     * Keyed by player UUID. Entries leave on release (death, dimension change), logout and server
     * stop.
     */
    private static final Map<UUID, Elo> ELOS = new HashMap<>();

    /** Minimum gap between repeated announcements of the same opponent. */
    private static final long REAVISO_MS = 1000L;

    // One session id per player, so a new target replaces the last announcement instead of adding one.
    private static final UUID RODADA = UUID.randomUUID();
    /**
     * Per-player packet counter. It only ever rises and is kept across logout, so serials stay
     * increasing until the server stops.
     */
    private static final Map<UUID, Integer> SERIAIS = new HashMap<>();

    private ChaseEngagement() {
    }

    // -------------------------------------------------------------------------------------
    // Marking the engagement
    // -------------------------------------------------------------------------------------

    /** Every committed hit that dealt something. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCommitted(ChampionsDamageCommittedEvent event) {
        // Events with no amount, or a zero or negative amount, never engage.
        if (event.getAmount() == null || event.getAmount().signum() <= 0) return;
        // Falls back to the source's entity when the event names no attacker. If both are missing,
        // hit gets null and returns.
        Entity attacker = event.getAttacker() != null ? event.getAttacker() :
                event.getSource() == null ? null : event.getSource().m_7639_();
        hit(attacker, event.getTarget());
    }

    /** Damage that reaches the living damage event and was not cancelled. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // One hit may reach both handlers. The second call only refreshes the expiry, and the
        // throttle suppresses a second announcement.
        if (event.isCanceled() || event.getAmount() <= 0) return;
        hit(event.getSource().m_7639_(), event.getEntity());
    }

    /**
     * Marks the pair engaged when a hit lands within the engage radius plus fade - PvP always, PvE
     * only when {@code engage_pve} opts in.
     */
    public static void hit(Entity attacker, LivingEntity victim) {
        // Non-living attackers, a null victim and self-hits return before the config is read.
        if (!(attacker instanceof LivingEntity livingAttacker) || victim == null
                || livingAttacker == victim || victim.m_9236_().m_5776_()) return;

        PvpChaseConfig c = ChaseRewind.cfg();
        if (!c.retreatActive()) return;

        boolean pvp = livingAttacker instanceof ServerPlayer && victim instanceof ServerPlayer;
        if (!pvp) {
            if (!c.pveEngage()) return;
            // PvE still needs a ServerPlayer on one side; mob-on-mob hits never engage.
            if (!(livingAttacker instanceof ServerPlayer) && !(victim instanceof ServerPlayer)) return;
            // Two players that did not count as PvP are not treated as PvE either.
            if (livingAttacker instanceof Player && victim instanceof Player) return;
        }
        // Different levels never engage, and this check comes before the distance test.
        if (livingAttacker.m_9236_() != victim.m_9236_()) return;
        // Compared squared to avoid a sqrt.
        double reach = c.engageRadius() + c.engageFade();
        if (livingAttacker.m_20280_(victim) > reach * reach) return;

        // Widened to long before multiplying, so a large second count cannot overflow int; 8 s
        // gives 8000 ms.
        long ms = c.engageSeconds() * 1000L;
        // Each ServerPlayer side gets its own entry pointing at the other side. A mob side gets
        // none.
        if (livingAttacker instanceof ServerPlayer a) engage(a, victim, ms);
        if (victim instanceof ServerPlayer b) engage(b, livingAttacker, ms);
    }

    private static void engage(ServerPlayer player, LivingEntity opponent, long ms) {
        long agora = ChampionsCombatClock.nowMs();
        Elo e = ELOS.computeIfAbsent(player.m_20148_(), k -> new Elo());
        e.oponente = opponent.m_19879_();
        e.ate = agora + ms;

        // Only a repeat of the same opponent is throttled; a new opponent is announced at once.
        // The expiry above is refreshed either way. Hits on one foe at 0, 400 and 1200 ms announce
        // at 0 and 1200.
        if (e.avisadoOponente == e.oponente && agora - e.avisadoEm < REAVISO_MS) return;
        e.avisadoOponente = e.oponente;
        e.avisadoEm = agora;
        // Clamped so a very long engage time still fits the packet's int field.
        enviar(player, e.oponente, (int) Math.min(Integer.MAX_VALUE, ms));
    }

    // -------------------------------------------------------------------------------------
    // Reading it back
    // -------------------------------------------------------------------------------------

    /** Who {@code player} is engaged with, or {@code -1} if none or the engagement has lapsed. */
    public static int opponentOf(ServerPlayer player) {
        Elo e = player == null ? null : ELOS.get(player.m_20148_());
        // Strictly greater: at exactly ate the link still holds.
        return e == null || ChampionsCombatClock.nowMs() > e.ate ? -1 : e.oponente;
    }

    /** Breaks the link and, if the client was told of one, tells it the link ended. */
    public static void release(ServerPlayer player) {
        if (player == null) return;

        Elo e = ELOS.remove(player.m_20148_());
        // A player whose link was never announced gets no release packet.
        if (e == null || e.avisadoOponente < 0) return;
        enviar(player, -1, 0);
    }

    private static void enviar(ServerPlayer player, int oponente, int ms) {
        UUID u = player.m_20148_();
        // XOR with the per-run RODADA keeps the id stable for one player through this server run
        // and distinct between players.
        UUID sessao = new UUID(RODADA.getMostSignificantBits() ^ u.getMostSignificantBits(),
                ~(RODADA.getLeastSignificantBits() ^ u.getLeastSignificantBits()));
        NetworkHandler.sendToPlayer(new FightSceneS2C(
                22, sessao, oponente < 0 ? 1 : 0,
                player.m_19879_(), oponente,
                ms, 0, SERIAIS.merge(u, 1, Integer::sum),
                Vec3.f_82478_, 0f), player);
    }

    // -------------------------------------------------------------------------------------
    // Ending it
    // -------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death and dimension change both notify the client through release.
        if (event.getEntity() instanceof ServerPlayer p) release(p);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) release(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the link without sending anything and leaves the player's serial counter in
        // place.
        ELOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        ELOS.clear();
        SERIAIS.clear();
    }
}
