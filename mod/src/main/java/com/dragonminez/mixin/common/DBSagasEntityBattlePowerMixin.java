package com.dragonminez.mixin.common;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import org.spongepowered.asm.mixin.Mixin;

/** A saga fighter's own battle power, through the getter and setter it already has. */
@Mixin(DBSagasEntity.class)
public abstract class DBSagasEntityBattlePowerMixin implements IBattlePower {
}
