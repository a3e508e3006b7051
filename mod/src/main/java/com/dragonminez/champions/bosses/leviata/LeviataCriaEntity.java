/*
 * A small flying mob that shares the boss model, loops one swim animation and never despawns.
 */
package com.dragonminez.champions.bosses.leviata;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public class LeviataCriaEntity extends DBSagasEntity {
    private static final RawAnimation NADAR =
            RawAnimation.begin().thenLoop("animation.leviata.nadar");

    /**
     * Flies without gravity, is kept persistent and grants no experience.
     */
    public LeviataCriaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setCanFly(true);
        this.m_20242_(true);
        this.m_21530_();
        this.f_21364_ = 0;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // A transition of 0 ticks means the loop starts with no blending, and `setAndContinue`
        // keeps it running on every evaluation.
        registrar.add(new AnimationController<LeviataCriaEntity>(this, "leviata_cria", 0,
                state -> state.setAndContinue(NADAR)));
    }

    @Override
    public boolean m_6785_(double distance) { return false; }

    @Override
    public void m_6043_() {}

    @Override
    public String getGeckolibModelName() { return "leviata"; }
}
