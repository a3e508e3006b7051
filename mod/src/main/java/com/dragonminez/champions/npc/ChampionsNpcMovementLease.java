/*
 * A goal that takes the move, look and jump flags while ChampionsHybridNpcService.ownsMovement
 * reports true, so that other goals needing those flags stay out, and it stops navigation when it
 * starts. ensure can be called repeatedly. It reads the mob's goal selector by reflection and
 * reuses a cached wrapper still present in the selector. Otherwise it finds an existing wrapper or
 * adds the goal at priority -1.
 */
package com.dragonminez.champions.npc;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Goal that holds the move, look and jump flags of an NPC while the hybrid NPC service owns its movement. */
final class ChampionsNpcMovementLease extends Goal {
    private static final Field SELECTOR = ObfuscationReflectionHelper.findField(Mob.class, "f_21345_");
    /**
     * Weak keys and weak wrapper references keep this cache from holding mobs or goals alive. It
     * is synchronized for callers on different threads.
     */
    private static final Map<Mob, WeakReference<WrappedGoal>> INSTALLED = Collections.synchronizedMap(new WeakHashMap<>());
    private final Mob host;

    private ChampionsNpcMovementLease(Mob host) { this.host = host; this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }

    static void ensure(Mob host) {
        try {
            GoalSelector goals = (GoalSelector) SELECTOR.get(host);
            Set<WrappedGoal> available = goals.m_148105_();
            WeakReference<WrappedGoal> knownRef = INSTALLED.get(host);
            WrappedGoal known = knownRef == null ? null : knownRef.get();
            if (known != null && available.contains(known)) return;
            WrappedGoal present = find(available);
            // The set is searched again after adding so that the cache holds the wrapper the
            // selector created.
            if (present == null) { goals.m_25352_(-1, new ChampionsNpcMovementLease(host)); present = find(available); }
            if (present != null) INSTALLED.put(host, new WeakReference<>(present));
            else INSTALLED.remove(host);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Cannot access NPC goal selector", exception);
        }
    }

    private static WrappedGoal find(Set<WrappedGoal> available) {
        for (WrappedGoal wrapped : available)
            if (wrapped.m_26015_() instanceof ChampionsNpcMovementLease) return wrapped;
        return null;
    }

    @Override public boolean m_8036_() { return ChampionsHybridNpcService.ownsMovement(host); }
    /**
     * Keeps running exactly as long as it could start, ending when the service releases movement.
     */
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public boolean m_6767_() { return false; }
    @Override public void m_8056_() { host.m_21573_().m_26573_(); }
}
