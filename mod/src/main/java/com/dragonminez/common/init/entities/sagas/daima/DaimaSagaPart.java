/*
 * A hitbox part of a ChampionsDaimaSagaEntity whose size follows the owner's hitbox scale.
 */
package com.dragonminez.common.init.entities.sagas.daima;

import com.dragonminez.common.init.entities.sagas.ChampionsDaimaSagaEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

public final class DaimaSagaPart extends DBSagasPart {
    public DaimaSagaPart(ChampionsDaimaSagaEntity owner, String name,
                         float width, float height,
                         float forward, float side, float y) {
        super(owner, name, width, height, forward, side, y);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        EntityDimensions base = super.m_6972_(pose);
        // With no base dimensions it falls back to 1 by 1; otherwise the base is scaled by the
        // owner's getHitboxScale, so 2 by 3 at 1.5 becomes 3 by 4.5.
        return base == null ? EntityDimensions.m_20395_(1.0f, 1.0f)
                : base.m_20388_(((ChampionsDaimaSagaEntity) owner).getHitboxScale());
    }
}
