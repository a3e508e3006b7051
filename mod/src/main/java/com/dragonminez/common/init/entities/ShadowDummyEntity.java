package com.dragonminez.common.init.entities;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A shadow of a player: a sparring fighter made with a share of the player's own health,
 * strength and speed.
 */
public class ShadowDummyEntity extends DBSagasEntity {
    public ShadowDummyEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setAllowedCombos(40, ComboType.BASIC, ComboType.AIR);
    }

    /** Takes the given percent of the player's health, melee damage and speed. */
    public void copyStatsFromPlayerWithPercent(ServerPlayer player, int percent) {
        double share = Math.max(0, percent) / 100.0D;
        double health = Math.max(1.0D, player.m_21233_() * share);
        if (this.m_21051_(Attributes.f_22276_) != null) this.m_21051_(Attributes.f_22276_).m_22100_(health);
        if (this.m_21051_(Attributes.f_22281_) != null) {
            this.m_21051_(Attributes.f_22281_).m_22100_(Math.max(1.0D, player.m_21133_(Attributes.f_22281_) * share));
        }
        this.m_21153_((float) health);
        setBattlePower((int) Math.max(1, Math.round(player.m_21233_() * share * 10.0D)));
        setCanFly(true);
    }
}
