/*
 * Tracks ki-beam hitstun per victim player and applies or removes the STUN effect as
 * ChampionsKiBeamHitstunPolicy decides, both on beam contact and on every server tick. Each
 * tracked victim has an Entry that holds the policy state and a random token. When the service
 * applies a stun, it writes that token into the victim's persistent data. It removes a stun only
 * while the token still matches and the entry still claims ownership, so a stun that came from
 * elsewhere stays. A thread-local flag marks the service's own effect applications, so
 * onEffectAdded can give up ownership when another source stuns the victim. Death, logout,
 * dimension change and server stop clear a player's entry and release its stun, and login removes
 * a leftover marked stun that has no entry.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsKiBeamHitstunService {

    // Persistent-data key holding the token of the entry that applied the current stun
    public static final String OWNED_EFFECT_MARKER = "ChampionsKiBeamHitstunOwner";
    /**
     * Keyed by victim UUID. tick drops an entry once its state is inactive and its immunity has
     * run out, or as soon as the player can no longer be found or fails its checks.
     */
    private static final Map<UUID, Entry> BY_VICTIM = new HashMap<>();
    // True while this service applies its own stun, so onEffectAdded ignores it
    private static final ThreadLocal<Boolean> APPLYING_OWN_EFFECT = ThreadLocal.withInitial(() -> false);

    private ChampionsKiBeamHitstunService() {}

    /**
     * Returns false for a null wave, when the m_5776_ check holds, when the wave is not firing,
     * when it is not of type WAVE, or for the "teleport_kamehameha" technique. Otherwise it
     * returns true only if the wave's m_19749_ owner is a Player.
     */
    public static boolean isEligible(KiWaveEntity wave) {
        if (wave == null || wave.m_9236_().m_5776_() || !wave.isFiring() || wave.getKiType() != AbstractKiProjectile.KiType.WAVE
                || "teleport_kamehameha".equals(wave.getTechniqueId())) return false;
        return wave.m_19749_() instanceof Player;
    }

    public static void onBeamContact(KiWaveEntity wave, LivingEntity target, boolean damageConfirmed) {
        if (!isEligible(wave) || !(target instanceof ServerPlayer victim) || !victim.m_6084_()) return;
        UUID id = victim.m_20148_();
        Entry entry = BY_VICTIM.get(id);
        // With no entry, any stale marker is dropped first. A contact without confirmed damage
        // then stops here, so only a damaging hit starts tracking; once an entry exists,
        // unconfirmed contacts still reach the policy.
        if (entry == null) {
            victim.getPersistentData().m_128473_(OWNED_EFFECT_MARKER);
            if (!damageConfirmed) return;
            entry = new Entry();
            BY_VICTIM.put(id, entry);
        }
        long now = victim.m_9236_().m_46467_();
        ChampionsKiBeamHitstunPolicy.Decision decision = ChampionsKiBeamHitstunPolicy.contact(
            entry.state, now, damageConfirmed);
        entry.state = decision.state();
        // STARTED and RENEWED ask for 5 ticks of stun and CAP_REACHED asks for 1.
        // refreshOwnedEffect clamps the request to the range 1..5.
        switch (decision.event()) {
            case STARTED, RENEWED -> refreshOwnedEffect(victim, entry, 5);
            case CAP_REACHED -> refreshOwnedEffect(victim, entry, 1);
            case RELEASED -> releaseEffect(victim, entry);
            default -> { }
        }
    }

    private static void refreshOwnedEffect(ServerPlayer victim, Entry entry, int duration) {
        // Does nothing unless the policy state is active, so a decision that leaves the state
        // inactive never applies a stun.
        if (victim == null || entry == null || !entry.state.active()) return;
        MobEffectInstance current = victim.m_21124_(MainEffects.STUN.get());
        String marker = victim.getPersistentData().m_128461_(OWNED_EFFECT_MARKER);
        // With no stun present, the marker is written before the effect is added. The flag makes
        // onEffectAdded skip this application, and remove() in finally resets the flag even if
        // adding throws.
        if (current == null) {
            entry.ownsEffect = true;
            victim.getPersistentData().m_128359_(OWNED_EFFECT_MARKER, entry.token);
            APPLYING_OWN_EFFECT.set(true);
            try {
                victim.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), Math.max(1, Math.min(5, duration)),
                    0, false, false, true));
            } finally {
                APPLYING_OWN_EFFECT.remove();
            }
            return;
        }
        // A stun from another source is left untouched
        if (!entry.token.equals(marker)) return;
        entry.ownsEffect = true;
        int wanted = Math.max(1, Math.min(5, duration));
        // Only lengthens the stun and keeps the current m_19564_ value as the amplifier. For
        // example, a remaining value of 3 with wanted 5 reapplies at 5, while 5 with wanted 1
        // leaves the stun untouched.
        if (current.m_19557_() < wanted) {
            APPLYING_OWN_EFFECT.set(true);
            try {
                victim.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), wanted,
                    current.m_19564_(), false, false, true));
            } finally {
                APPLYING_OWN_EFFECT.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        // Ignores the service's own applications and reacts only to STUN on a ServerPlayer that
        // has an active entry.
        if (event == null || Boolean.TRUE.equals(APPLYING_OWN_EFFECT.get())) return;
        if (!(event.getEntity() instanceof ServerPlayer victim)
            || (event.getEffectInstance() == null || event.getEffectInstance().m_19544_() != MainEffects.STUN.get())) return;
        Entry entry = BY_VICTIM.get(victim.m_20148_());
        if (entry == null || !entry.state.active()) return;
        // Another source applied a stun: give up ownership so release does not remove it
        if (entry.ownsEffect && entry.token.equals(victim.getPersistentData().m_128461_(OWNED_EFFECT_MARKER))) {
            entry.ownsEffect = false;
            victim.getPersistentData().m_128473_(OWNED_EFFECT_MARKER);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        // The marker lives in persistent data, so a marked stun can outlast the map. On login
        // without an entry, both the stun and the marker are removed.
        if (!BY_VICTIM.containsKey(player.m_20148_()) && !player.getPersistentData().m_128461_(OWNED_EFFECT_MARKER).isEmpty()) {
            player.m_21195_(MainEffects.STUN.get());
            player.getPersistentData().m_128473_(OWNED_EFFECT_MARKER);
        }
    }

    private static void releaseEffect(ServerPlayer victim, Entry entry) {
        if (entry == null) return;
        // Removes the stun only when the entry owns it and the marker still matches. ownsEffect is
        // cleared either way, so a second release does nothing.
        if (victim != null && entry.ownsEffect && entry.token.equals(victim.getPersistentData().m_128461_(OWNED_EFFECT_MARKER))) {
            victim.m_21195_(MainEffects.STUN.get());
            victim.getPersistentData().m_128473_(OWNED_EFFECT_MARKER);
        }
        entry.ownsEffect = false;
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Entry>> iterator = BY_VICTIM.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Entry> mapEntry = iterator.next();
            ServerPlayer victim = server.m_6846_().m_11259_(mapEntry.getKey());
            // A victim that is missing, fails m_6084_ or passes m_213877_ is dropped here without
            // calling releaseEffect.
            if (victim == null || !victim.m_6084_() || victim.m_213877_()) {
                iterator.remove();
                continue;
            }
            Entry entry = mapEntry.getValue();
            long now = victim.m_9236_().m_46467_();
            ChampionsKiBeamHitstunPolicy.Decision decision = ChampionsKiBeamHitstunPolicy.tick(
                entry.state, now);
            entry.state = decision.state();
            if (decision.event() == ChampionsKiBeamHitstunPolicy.Event.RELEASED) releaseEffect(victim, entry);
            // The entry stays until the immunity ends. For example, with immuneUntilTick 200, an
            // inactive entry is kept at tick 199 and removed at tick 200.
            if (!entry.state.active() && now >= entry.state.immuneUntilTick()) iterator.remove();
        }
    }

    private static void clearPlayer(ServerPlayer player) {
        if (player == null) return;
        // With an entry, ownership decides release. Without one, any nonempty marker is handled
        // the same way as on login.
        Entry entry = BY_VICTIM.remove(player.m_20148_());
        if (entry != null) releaseEffect(player, entry);
        else if (!player.getPersistentData().m_128461_(OWNED_EFFECT_MARKER).isEmpty()) {
            player.m_21195_(MainEffects.STUN.get());
            player.getPersistentData().m_128473_(OWNED_EFFECT_MARKER);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so the policy ticks once per server tick.
        if (event.phase == TickEvent.Phase.END) tick(event.getServer());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event != null && event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event != null && event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event != null && event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (event != null) {
            // Releases every online player's stun before the map is emptied, since clear() alone
            // would leave marked stuns in place.
            for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) clearPlayer(player);
        }
        BY_VICTIM.clear();
    }

    /**
     * Drops all entries without touching any effects or markers.
     */
    public static void clear() {
        BY_VICTIM.clear();
    }

    private static final class Entry {
        /**
         * Each entry gets a fresh random token, so a marker left by an earlier entry never matches
         * a new one.
         */
        private final String token = java.util.UUID.randomUUID().toString();
        private ChampionsKiBeamHitstunPolicy.State state = ChampionsKiBeamHitstunPolicy.State.idle();
        private boolean ownsEffect;
    }
}
