/*
 * Adjusts where players the local player is fighting are placed on the client, using a ChaseLead
 * per remote player keyed by entity id. At the end of each client-side tick of a remote player,
 * fights decides whether that player qualifies. If so, the handler reads interpolation data
 * through ChaseRemoteLerpAccessor and either records a new server position as a sample or tells
 * the lead to hold. It then steps the lead with half the ping and the configured caps, and writes
 * the three output coordinates to the player. A player that stops qualifying is released to its
 * last recorded position, stale entries are pruned every 40 ticks, and logout clears everything.
 */
package com.dragonminez.champions.fight.chase.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCorpseRender;
import com.dragonminez.champions.client.DashClashAnimationClient;
import com.dragonminez.champions.client.FlowAnimationClient;
import com.dragonminez.champions.fight.chase.ChaseLead;
import com.dragonminez.champions.fight.engage.client.EngageClient;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.PvpChaseConfig;
import com.dragonminez.mixin.client.ChaseRemoteLerpAccessor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChaseView {

    private ChaseView() {}

    /**
     * Duration passed to ChaseLead.hold on ticks with no new position.
     */
    private static final long PARADO_MS = 330L;

    private static final class Vista {
        final ChaseLead lead = new ChaseLead();
        /**
         * NaN in lx means no server position has been recorded yet.
         */
        double lx = Double.NaN, ly, lz;
        /**
         * Last ticker value at which this player qualified; pruning compares against it.
         */
        int ultimoTick;
    }

    private static final Map<Integer, Vista> VISTAS = new HashMap<>();
    /**
     * Scratch buffer for step output, read right after each call and not kept.
     */
    private static final double[] OUT = new double[3];
    private static int tick;

    private static PvpChaseConfig cfg() {
        try { return ConfigManager.getCombatConfig().getPvpChase(); } catch (RuntimeException e) { return null; }
    }

    static boolean fights(LocalPlayer me, Player other) {
        if (me == null || other == null || other == me || !other.m_6084_()) return false;
        if (other.m_5833_() || other.m_20159_()) return false;
        // 48 blocks, compared squared against 2304.
        if (other.m_9236_() != me.m_9236_() || other.m_20280_(me) > 48.0 * 48.0) return false;
        try {
            // Any RuntimeException from these checks counts as not fighting.
            if (ChampionsCinematicClientState.ownsPose(other) || ChampionsCinematicClientState.isLocalMotionLocked()
                    || FlowAnimationClient.ownsPose(other) || DashClashAnimationClient.ownsPose(other)
                    || ChampionsCorpseRender.isMannequin(other)) return false;
        } catch (RuntimeException e) { return false; }
        // A player qualifies only as ChaseClient's opponent, the engage target or the lock-on
        // target.
        if (ChaseClient.opponent(me) == other) return true;
        try {
            if (EngageClient.currentTarget() == other) return true;
            if (LockOnEvent.validLockedTarget() == other) return true;
        } catch (RuntimeException e) { return false; }
        return false;
    }

    /**
     * LOWEST priority makes this run after handlers at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.CLIENT) return;
        Player player = event.player;
        if (!(player instanceof RemotePlayer rp)) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        PvpChaseConfig c = cfg();
        Vista v = VISTAS.get(rp.m_19879_());

        if (c == null || !c.viewLeadActive() || !fights(me, rp)) {
            // soltar runs only for players that still have an entry.
            if (v != null) soltar(rp);
            return;
        }
        if (v == null) VISTAS.put(rp.m_19879_(), v = new Vista());
        v.ultimoTick = tick;

        var lerp = (ChaseRemoteLerpAccessor) rp;
        double lx = lerp.dragonminez$chaseLerpX(), ly = lerp.dragonminez$chaseLerpY(), lz = lerp.dragonminez$chaseLerpZ();
        long agora = System.nanoTime() / 1_000_000L;
        int passos = lerp.dragonminez$chaseLerpSteps();
        // Detect whether a fresh position update arrived from the server
        boolean mudou = lx != v.lx || ly != v.ly || lz != v.lz;
        // A new position is assumed when steps are pending and it is the first sample, the target
        // changed, or exactly 2 steps remain.
        boolean novo = passos > 0 && (Double.isNaN(v.lx) || mudou || passos == 2);
        // With no steps left, a changed target also counts once the player already sits exactly on
        // it.
        if (!novo && passos == 0 && mudou && !Double.isNaN(v.lx) && rp.m_20185_() == lx && rp.m_20186_() == ly && rp.m_20189_() == lz) {
            novo = true;
        }
        // On first sight with nothing new, the current position seeds the lead.
        if (Double.isNaN(v.lx) && !novo) {
            lx = rp.m_20185_(); ly = rp.m_20186_(); lz = rp.m_20189_();
            novo = true;
        }
        if (novo) {
            // Samples are stamped 25 ms before now.
            v.lead.sample(agora - 25L, lx, ly, lz);
            v.lx = lx; v.ly = ly; v.lz = lz;
        } else {
            v.lead.hold(agora, PARADO_MS);
        }

        v.lead.step(agora, umaVia(mc, me), c.viewLeadMaxMs(), c.viewLeadMaxBlocks(), OUT);
        rp.m_6034_(OUT[0], OUT[1], OUT[2]);
    }

    // Estimated one-way latency in milliseconds (half the ping, capped)
    private static double umaVia(Minecraft mc, LocalPlayer me) {
        try {
            PlayerInfo info = mc.m_91403_() == null ? null
                    : mc.m_91403_().m_104949_(me.m_20148_());
            // Ping is clamped to 0..400 ms and halved; 500 ms becomes 200 ms and a negative value
            // becomes 0.
            return info == null ? 0.0 : Math.max(0, Math.min(400, info.m_105330_())) / 2.0;
        } catch (RuntimeException e) { return 0.0; }
    }

    private static void soltar(RemotePlayer rp) {
        Vista v = VISTAS.remove(rp.m_19879_());
        if (v == null || Double.isNaN(v.lx)) return;
        // Passes the last recorded position with the player's current rotations and 3 to m_6453_.
        rp.m_6453_(v.lx, v.ly, v.lz, rp.m_146908_(), rp.m_146909_(), 3, false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        tick++;
        // Removing entries idle for more than 40 ticks only on every 40th tick lets a stale entry
        // linger up to about 80 ticks, and pruning does not call soltar.
        if ((tick % 40) == 0) VISTAS.entrySet().removeIf(e -> tick - e.getValue().ultimoTick > 40);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        VISTAS.clear();
    }
}
