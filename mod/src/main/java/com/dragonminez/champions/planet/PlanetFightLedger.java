package com.dragonminez.champions.planet;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * How much damage each player has dealt to each tracked creature.
 * <p>
 * Amounts are taken from {@link ChampionsDamageCommittedEvent} as committed by Core, and
 * are forgotten when the creature leaves the level or the server stops.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PlanetFightLedger {

    /**
     * Target UUID to attacker UUID to summed damage. Guarded by the class monitor, which stopped()
     * also locks.
     */
    private static final Map<UUID, Map<UUID, BigDecimal>> DEALT = new HashMap<>();

    /** Bounded: once this many targets are tracked, a new target clears the ledger. */
    private static final int MAX_TRACKED = 4096;

    private PlanetFightLedger() {}

    /**
     * LOWEST priority runs after every higher-priority listener on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void committed(ChampionsDamageCommittedEvent event) {
        LivingEntity target = event.getTarget();
        // Only server-side player attackers hitting tracked, non-player targets are recorded.
        if (!(event.getAttacker() instanceof ServerPlayer player) || target == null
                || target instanceof Player || target.m_9236_().m_5776_()
                || !tracked(target)) {
            return;
        }
        BigDecimal amount = event.getAmount();
        // Null, zero and negative amounts are dropped, so every stored total is positive and
        // known() means real damage.
        if (amount == null || amount.signum() <= 0) return;
        record(target.m_20148_(), player.m_20148_(), amount);
    }

    /** Only planet-scaled creatures or ones carrying reward data are watched. */
    static boolean tracked(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        return PlanetPower.scaled(target)
                || data.m_128441_("dmz_reward_tags")
                || data.m_128441_("dmz_reward_rule");
    }

    static synchronized void record(UUID target, UUID player, BigDecimal amount) {
        // Only a new target can trigger the wipe, and it drops every other fight's totals with it.
        // Hits on an already tracked target never clear anything.
        if (!DEALT.containsKey(target) && DEALT.size() >= MAX_TRACKED) DEALT.clear();
        // Repeated hits sum exactly. Example: 2.5 then 1.25 gives 3.75.
        DEALT.computeIfAbsent(target, id -> new HashMap<>())
                .merge(player, amount, BigDecimal::add);
    }

    /** Whether anyone's damage was recorded on this target. */
    public static synchronized boolean known(UUID target) {
        Map<UUID, BigDecimal> dealt = DEALT.get(target);
        return dealt != null && !dealt.isEmpty();
    }

    /** What one player put into this target, as an exact decimal. */
    public static synchronized BigDecimal dealt(UUID target, UUID player) {
        Map<UUID, BigDecimal> dealt = DEALT.get(target);
        BigDecimal value = dealt == null ? null : dealt.get(player);
        // An unknown target or player reads as zero, never null.
        return value == null ? BigDecimal.ZERO : value;
    }

    static synchronized void forget(UUID target) {
        DEALT.remove(target);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Any non-player living entity leaving a server level drops its totals, whether it was
        // tracked or not.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity entity)
                || entity instanceof Player) {
            return;
        }
        forget(entity.m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        synchronized (PlanetFightLedger.class) {
            DEALT.clear();
        }
    }
}
