/*
 * Keeps one ChampionsHybridNpcProfile and reloads it only when the NBT tag's contents or the
 * entity's attribute snapshot change. get compares health, attack, speed, width and height (or
 * fixed defaults when the entity or its attribute map is missing) with the values from the last
 * load. Within one game tick it also skips the tag comparison for the same tag instance or an
 * empty tag. Every call that gets past that fast path reapplies native attributes, and all methods
 * lock on the cache instance.
 */
package com.dragonminez.champions.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class HybridNpcProfileCache {
    private CompoundTag snapshot;
    private ChampionsHybridNpcProfile profile;
    private boolean ready;
    private boolean hasAttack;
    private boolean hasSpeed;
    private double health;
    private double melee;
    private double speed;
    private float width;
    private float height;
    private CompoundTag validatedTag;
    private boolean validatedEmpty;
    private long validatedTick = Long.MIN_VALUE;
    private double observedNative = Double.NaN;
    private String observedString;

    synchronized ChampionsHybridNpcProfile get(CompoundTag tag, LivingEntity entity) {
        boolean nextReady = entity != null && entity.m_21204_() != null;
        boolean nextSpeed = nextReady && entity.m_21051_(Attributes.f_22279_) != null;
        boolean nextAttack = nextReady && entity.m_21051_(Attributes.f_22281_) != null;
        // Defaults of 300 health, 15 melee, 0.25 speed and a 0.6 by 1.8 size are used when there
        // is no entity or attribute map.
        double nextHealth = nextReady ? entity.m_21233_() : 300.0;
        double nextMelee = nextAttack ? entity.m_21133_(Attributes.f_22281_) : 15.0;
        double nextMovement = nextSpeed ? entity.m_21133_(Attributes.f_22279_) : 0.25;
        float nextWidth = nextReady ? entity.m_20205_() : 0.6F;
        float nextHeight = nextReady ? entity.m_20206_() : 1.8F;
        // Double.compare and Float.compare treat NaN as equal to itself and 0.0 as different from
        // -0.0, unlike ==.
        boolean sameAttributes = ready == nextReady && hasAttack == nextAttack && hasSpeed == nextSpeed
                && Double.compare(health, nextHealth) == 0 && Double.compare(melee, nextMelee) == 0
                && Double.compare(speed, nextMovement) == 0 && Float.compare(width, nextWidth) == 0
                && Float.compare(height, nextHeight) == 0;
        // Long.MIN_VALUE means there is no level, which turns off the fast path.
        long tick = gameTick(entity);
        // Within the same game tick, the same tag instance (or any empty tag) reuses the validated profile.
        if (profile != null && sameAttributes && tick != Long.MIN_VALUE && tick == validatedTick
                && (tag == validatedTag || (validatedEmpty && tag != null && tag.m_128456_()))) {
            return profile;
        }
        // Tags are compared with equals, so a different instance with equal contents keeps the
        // profile and only refreshes native attributes.
        if (snapshot == null || !snapshot.equals(tag) || !sameAttributes) {
            profile = ChampionsHybridNpcProfile.load(tag, entity);
            snapshot = tag.m_6426_();
            ready = nextReady;
            hasAttack = nextAttack;
            hasSpeed = nextSpeed;
            health = nextHealth;
            melee = nextMelee;
            speed = nextMovement;
            width = nextWidth;
            height = nextHeight;
        }
        profile = profile.withNativeAttributes(entity);
        validatedTag = tag;
        validatedEmpty = tag != null && tag.m_128456_();
        validatedTick = tick;
        return profile;
    }

    /**
     * Clears only the per-tick fast path; the profile and snapshot stay, so the next get still
     * falls back to comparing contents.
     */
    synchronized void invalidate() {
        validatedTag = null;
        validatedEmpty = false;
        validatedTick = Long.MIN_VALUE;
    }

    synchronized boolean observedUnchanged(double nativeValue, String persisted) {
        // Matches the string by reference, so only the exact instance given to rememberObserved
        // counts; null never matches.
        return persisted != null && persisted == observedString
                && Double.compare(nativeValue, observedNative) == 0;
    }

    synchronized void rememberObserved(double nativeValue, String persisted) {
        observedNative = nativeValue;
        observedString = persisted;
    }

    private static long gameTick(LivingEntity entity) {
        return entity != null && entity.m_9236_() != null ? entity.m_9236_().m_46467_() : Long.MIN_VALUE;
    }
}
