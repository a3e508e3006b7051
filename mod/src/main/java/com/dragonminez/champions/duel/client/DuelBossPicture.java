/*
 * Snapshots a living boss's type, UUID and saved tag so that a separate body can later be built
 * for display under a caller-chosen entity id. capture returns null for a host that is not living,
 * is dead or is removed. create loads renderData, which strips UUID and Passengers and zeroes
 * DeathTime and HurtTime. It then also zeroes the body's two counters and sets the two flags, and
 * returns null for a non-living type.
 */
package com.dragonminez.champions.duel.client;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

final class DuelBossPicture {

    private final EntityType<?> type;
    private final CompoundTag appearance;
    private final UUID uuid;

    private DuelBossPicture(Entity host) {
        type = host.m_6095_();
        uuid = host.m_20148_();
        // The tag is filled at capture time, so the host's later death or removal does not alter
        // the snapshot.
        appearance = host.m_20240_(new CompoundTag());
    }

    static DuelBossPicture capture(Entity host) {
        return host instanceof LivingEntity body && body.m_6084_() && !body.m_213877_()
            ? new DuelBossPicture(host) : null;
    }

    /**
     * Only the UUID is compared, so the entity's type plays no part.
     */
    boolean matches(Entity host) {
        return host != null && uuid.equals(host.m_20148_());
    }

    Entity create(Level level, int id) {
        Entity actor = type.m_20615_(level);
        if (actor instanceof LivingEntity body) {
            CompoundTag data = renderData(appearance);
            actor.m_20258_(data);
            actor.m_20234_(id);
            body.f_20916_ = 0;
            body.f_20919_ = 0;
            actor.m_20242_(true);
            actor.m_20331_(true);
            return actor;
        }
        return null;
    }

    static CompoundTag renderData(CompoundTag appearance) {
        CompoundTag data = appearance.m_6426_();
        data.m_128473_("UUID");
        data.m_128473_("Passengers");
        data.m_128376_("DeathTime", (short) 0);
        data.m_128376_("HurtTime", (short) 0);
        return data;
    }

}
