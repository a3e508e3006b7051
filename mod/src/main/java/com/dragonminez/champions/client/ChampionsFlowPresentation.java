/*
 * Checks Flow teleport packets from the server and writes their pose onto the matching client
 * entity. It records the last applied beat for each session, so only a rising beat from 1 to 6 is
 * applied, and it clears that record whenever the client's level object changes. The beat is
 * recorded before the entity lookup, so it still counts if no entity matches.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.ChampionsFlowTeleportS2C;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Applies Flow teleport poses sent by the server. */
public final class ChampionsFlowPresentation {
    /**
     * Compared by identity with the client's current level; beats belong to this level only.
     */
    private static ClientLevel level;
    /**
     * Kept in insertion order, so the first key is the session seen earliest; updating an existing
     * session does not move it.
     */
    private static final LinkedHashMap<UUID, Integer> beats = new LinkedHashMap<UUID, Integer>();

    private ChampionsFlowPresentation() {}

    public static void accept(ChampionsFlowTeleportS2C packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != level) {
            level = mc.f_91073_;
            beats.clear();
        }
        // Example: a session last applied at beat 3 drops beats 2 and 3 and accepts 4. The
        // coordinates are summed, so one NaN or infinite component makes the whole sum non-finite
        // and rejects the packet.
        if (level == null || packet.beat() < 1 || packet.beat() > 6 || packet.beat() <= beats.getOrDefault(packet.session(), 0)
                || !Double.isFinite(packet.position().f_82479_ + packet.position().f_82480_ + packet.position().f_82481_) || !Float.isFinite(packet.yaw())
                || !Float.isFinite(packet.pitch()) || packet.pitch() < -90.0F || packet.pitch() > 90.0F) return;
        beats.put(packet.session(), packet.beat());
        // Evict the oldest sessions once the tracking map grows too large.
        while (beats.size() > 128) beats.remove(beats.keySet().iterator().next());

        Entity entity = level.m_6815_(packet.entityId());
        // Both the numeric id and the UUID must match, so a reused id cannot move a different
        // entity.
        if (entity == null || !entity.m_20148_().equals(packet.entityUuid())) return;
        // For the entity in f_91074_ only rotation fields are written; its position is left
        // unchanged.
        if (entity == mc.f_91074_) {
            entity.m_146922_(packet.yaw());
            entity.m_5616_(packet.yaw());
            entity.f_19859_ = packet.yaw();
            entity.m_146926_(packet.pitch());
            entity.f_19860_ = packet.pitch();
            return;
        }

        Vec3 p = packet.position();
        entity.m_6453_(p.f_82479_, p.f_82480_, p.f_82481_, packet.yaw(), packet.pitch(), 0, true);
        entity.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        // Both coordinate field sets are given the same value, together with the calls above, so
        // every position field written here agrees.
        entity.f_19854_ = entity.f_19790_ = p.f_82479_;
        entity.f_19855_ = entity.f_19791_ = p.f_82480_;
        entity.f_19856_ = entity.f_19792_ = p.f_82481_;
        entity.m_146922_(packet.yaw());
        entity.f_19859_ = packet.yaw();
        entity.m_146926_(packet.pitch());
        entity.f_19860_ = packet.pitch();
        entity.m_20256_(Vec3.f_82478_);
    }
}
