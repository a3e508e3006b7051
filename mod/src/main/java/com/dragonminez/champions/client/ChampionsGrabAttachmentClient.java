/*
 * Each client tick, places every grabbed victim at an anchor chosen by GrabAttachmentPolicy next
 * to its holder, using holds from ChampionsGrabPoseState. The last tick's anchor per victim is fed
 * back into both anchor resolution and interpolation, so a victim pinned on consecutive ticks
 * moves from its old anchor to the new one. The two maps form a double buffer: an entry survives
 * only while its victim keeps being pinned, and both are dropped when no level is loaded.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.GrabAttachmentPolicy;
import com.dragonminez.common.combat.util.CombatGeometry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Pins grabbed victims to their holder's anchor on the client each tick. */
public final class ChampionsGrabAttachmentClient {
    /**
     * Anchors from the previous tick and anchors built during the current tick, both keyed by
     * victim entity id.
     */
    private static final Map<Integer, Vec3> LAST_ANCHORS = new HashMap<>();
    private static final Map<Integer, Vec3> NEXT_ANCHORS = new HashMap<>();

    private ChampionsGrabAttachmentClient() {
    }

    static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft == null ? null : minecraft.f_91073_;
        // With no level, stored anchors are dropped so a later level does not start from old
        // positions.
        if (level == null) {
            clear();
            return;
        }
        NEXT_ANCHORS.clear();
        ChampionsGrabPoseState.INSTANCE.forEachHeld((holderId, victimId) -> {
            // A spinning holder's victim is not pinned and, being absent from NEXT_ANCHORS, loses
            // its stored anchor for the next tick.
            if (GrabAnimationClient.isSpinning(holderId)) return;
            Entity holderEntity = level.m_6815_(holderId);
            Entity victimEntity = level.m_6815_(victimId);
            if (!(holderEntity instanceof LivingEntity holder)
                    || !(victimEntity instanceof LivingEntity victim)
                    || holder == victim || !holder.m_6084_() || !victim.m_6084_()
                    || holder.m_213877_() || victim.m_213877_() || victim.m_20159_()) return;
            Vec3 anchor = GrabAttachmentPolicy.resolveSafeAnchor(level, holder, victim, LAST_ANCHORS.get(victimId));
            // A null anchor skips pinning and likewise forgets the victim's previous anchor.
            if (anchor == null) return;
            pin(minecraft, holder, victim, anchor, LAST_ANCHORS.get(victimId));
            NEXT_ANCHORS.put(victimId, anchor);
        });
        // Replacing rather than merging means only victims pinned this tick carry an anchor into
        // the next one.
        LAST_ANCHORS.clear();
        LAST_ANCHORS.putAll(NEXT_ANCHORS);
    }

    static void clear() {
        LAST_ANCHORS.clear();
        NEXT_ANCHORS.clear();
    }

    private static void pin(Minecraft minecraft, LivingEntity holder, LivingEntity victim,
            Vec3 anchor, Vec3 previousAnchor) {
        // On the first pinned tick the anchor also serves as the previous point, so the victim
        // does not interpolate from where it stood before the grab.
        Vec3 previous = previousAnchor == null
                ? anchor
                : CombatGeometry.point(holder, anchor, previousAnchor);
        // Set both the current and the previous position so interpolated frames stay attached to the holder.
        victim.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        victim.f_19854_ = victim.f_19790_ = previous.f_82479_;
        victim.f_19855_ = victim.f_19791_ = previous.f_82480_;
        victim.f_19856_ = victim.f_19792_ = previous.f_82481_;
        victim.m_20256_(Vec3.f_82478_);
        victim.f_19789_ = 0f;
        holder.m_5618_(holder.m_146908_());
        holder.f_20884_ = holder.f_19859_;
        // The current yaw comes from the holder's position and the anchor, and the previous yaw
        // from the previous anchor and a holder point built from m_20318_(0.0F), so both frames
        // face consistently.
        float yaw = GrabAttachmentPolicy.victimYaw(holder.m_20182_(), anchor);
        Vec3 previousHolder = CombatGeometry.point(holder, previous,
                holder.m_20318_(0.0F));
        float previousYaw = GrabAttachmentPolicy.victimYaw(previousHolder, previous);
        victim.m_5618_(yaw);
        victim.f_20884_ = previousYaw;
        // The local player's head rotation is left to the camera.
        if (victim != minecraft.f_91074_) {
            victim.m_5616_(yaw);
            victim.f_20886_ = previousYaw;
        }
    }
}
