/*
 * Tracks one entity held during a grab. capture takes the CINEMATIC_SKILL lock in
 * ChampionsCombatCoordinator under a fresh random token, or falls back to a token-less rooted
 * victim. While pinned, hold keeps the victim at a set position with motion zeroed; release gives
 * the lock back and restores the flag saved at construction, then marks the victim released so
 * further calls do nothing.
 */
package com.dragonminez.common.init.entities.sagas.daima;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Vittima tenuta durante una presa: alla cattura viene acquisito il lock `CINEMATIC_SKILL`;
 * se non riesce, la vittima è soltanto "rooted", senza lock.
 */
public final class DaimaHeldVictim {
    private final LivingEntity entity;
    private final UUID token;
    private final boolean oldGravity;
    private boolean released;

    private DaimaHeldVictim(LivingEntity entity, UUID token) {
        this.entity = entity;
        this.token = token;
        // Saved before hold sets this flag to true, so release can put it back.
        this.oldGravity = entity.m_20068_();
    }

    public static boolean canTarget(LivingEntity self, LivingEntity target) {
        // Rejects null, the holder itself, entities failing m_6084_ or passing m_213877_, ones in
        // another level, and players for whom m_7500_ or m_5833_ holds.
        return target != null && target != self && target.m_6084_() && !target.m_213877_()
                && self.m_9236_() == target.m_9236_()
                && !(target instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }

    public static boolean canHold(LivingEntity self, LivingEntity target) {
        // Also refuses targets the coordinator reports busy and saga entities that have hitbox
        // parts.
        return canTarget(self, target)
                && !ChampionsCombatCoordinator.isBusy(target.m_20148_())
                && !(target instanceof DBSagasEntity s && s.hasHitboxParts());
    }

    public static DaimaHeldVictim capture(LivingEntity target, int duration) {
        UUID newToken = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(target.m_20148_(), ChampionsCombatCoordinator.State.CINEMATIC_SKILL, newToken))
            return root(target);
        return new DaimaHeldVictim(target, newToken);
    }

    /** Vittima senza lock: isPinned() resta falso, quindi hold() non la sposta. */
    public static DaimaHeldVictim root(LivingEntity target) {
        return new DaimaHeldVictim(target, null);
    }

    public LivingEntity entity() { return entity; }

    public boolean isPinned() {
        // Being pinned ends if the coordinator no longer matches this token to the entity, even
        // without release.
        return token != null && !released
                && ChampionsCombatCoordinator.owns(entity.m_20148_(), token);
    }

    public boolean isValid(LivingEntity self, double range) {
        // Compares squared distances, so range 4 allows up to 16; a victim with a token must still
        // be pinned, a rooted one need not.
        return canTarget(self, entity) && self.m_20280_(entity) <= range * range
                && (token == null || isPinned());
    }

    public void hold(Vec3 position, float yaw) {
        if (!isPinned()) return;
        entity.m_20242_(true);
        entity.f_19789_ = 0;
        entity.m_20256_(Vec3.f_82478_);
        // A failed move drops the hold through release, so later ticks no longer pin the entity.
        if (!CombatTeleport.move(entity, position.f_82479_, position.f_82480_, position.f_82481_)) {
            release();
            return;
        }
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.f_20883_ = yaw;
        entity.f_19812_ = true;
    }

    /**
     * All four reactions set the same field to 10.
     */
    public void flinch()     { entity.f_20916_ = 10; }
    public void launched()   { entity.f_20916_ = 10; }
    public void knockOut()   { entity.f_20916_ = 10; }
    public void knockDown()  { entity.f_20916_ = 10; }

    public void release() {
        if (released) return;
        // Gravity and lock are handed back only while this token owns the entity or no one holds
        // it, leaving another owner's lock alone.
        if (token != null && (isPinned() || !ChampionsCombatCoordinator.isBusy(entity.m_20148_()))) {
            entity.m_20242_(oldGravity);
            ChampionsCombatCoordinator.release(entity.m_20148_(), token);
        }
        released = true;
    }
}
