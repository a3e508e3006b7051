/*
 * Holds the super-arc boss entities as nested DBSagasEntity subclasses. Each constructor sets its
 * whole combat kit: flight, aura colour, ki blast speed, evade, combos, ki skills, wild sense and
 * zanzoken. Yamoshi declares a transformation whose next type is read from
 * SuperEntidades.YAMOSHI_DEUS, so that field must be registered before the transformation is asked
 * for. The two aura constants double as colours for the ki skills.
 */
package com.dragonminez.champions.sagasuper;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Entidades-chefe dos arcos super, na base DBSagas ({@link DBSagasEntity}).
 *
 * Yamoshi se transforma em Yamoshi Deus, que surge com vida cheia.
 */
public final class SagaSuperEntity {

    /** Aura vermelha típica do Saiyajin Deus; amarela para o SSJ. */
    public static final int AURA_DEUS = 0xFF3B52;
    public static final int AURA_SSJ = 0xFFE657;

    private SagaSuperEntity() {}

    /** Yamoshi — 1ª forma; transforma-se em {@link YamoshiDeus}. */
    public static class Yamoshi extends DBSagasEntity {
        /**
         * Every setter runs after super(type, level), so the base entity exists before this kit is
         * applied.
         */
        public Yamoshi(EntityType<? extends Monster> type, Level level) {
            super(type, level);
            this.setCanFly(true);
            // 1ª forma — veloz, recua às vezes (esquiva).
            this.setAuraColor(AURA_SSJ);
            this.setKiBlastSpeed(1.4f);
            this.setDBZStyle(0);
            this.setEvade(true, 60);
            this.setAllowedCombos(200, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.KI_CHARGE_ATTACK});
            // The wave gets the aura yellow as its first colour and a separate paler second
            // colour, while the small blast below uses AURA_SSJ for both.
            this.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 260, 1.5f, AURA_SSJ, 0xFFF6C8);
            this.addKiSkill(KiSkillType.KI_SMALL, 80, 1.5f, AURA_SSJ, AURA_SSJ);
            this.setWildSense(true, 150);
            this.setZanzoken(true, 300);
        }

        @Override protected boolean hasTransformation() { return true; }

        /**
         * Returns the static field at call time, so the result is null until
         * SuperEntidades.registrar has run.
         */
        @Override public EntityType<? extends DBSagasEntity> getNextTransform() { return SuperEntidades.YAMOSHI_DEUS; }

        /**
         * Answering true asks the base class to give the next form full health instead of carrying
         * over the current one.
         */
        @Override protected boolean spawnsNewFormFullHealth() { return true; }
    }

    /** Yamoshi Deus — 2ª forma (vida cheia): mais agressivo, esquiva menos. */
    public static class YamoshiDeus extends DBSagasEntity {
        /**
         * Compared with Yamoshi, this form has evade 30 instead of 60, combo value 180 instead of
         * 200, wild sense 70 instead of 150 and zanzoken 160 instead of 300. It also adds a
         * METEOR_COMBINATION combo and a KI_VOLLEY skill.
         */
        public YamoshiDeus(EntityType<? extends Monster> type, Level level) {
            super(type, level);
            this.setCanFly(true);
            this.setAuraColor(AURA_DEUS);
            this.setKiBlastSpeed(1.6f);
            this.setDBZStyle(0);
            this.setEvade(true, 30);
            this.setAllowedCombos(180, new ComboType[]{ComboType.BASIC, ComboType.AIR, ComboType.KI_CHARGE_ATTACK, ComboType.METEOR_COMBINATION});
            this.addKiSkill(KiSkillType.GENERIC_KI_WAVE, 220, 2.0f, AURA_DEUS, 0xFFD0D6);
            this.addKiSkill(KiSkillType.KI_SMALL, 60, 1.5f, AURA_DEUS, AURA_DEUS);
            this.addKiSkill(KiSkillType.KI_VOLLEY, 200, 1.5f, AURA_DEUS, AURA_DEUS);
            this.setWildSense(true, 70);
            this.setZanzoken(true, 160);
        }
    }

    /** Goku Deus Super. */
    public static class GokuDeus extends DBSagasEntity {
        /**
         * Uses the same numeric kit as YamoshiDeus, but with KAMEHAMEHA in place of the generic
         * wave and a fixed first colour of 0xFF5A6E instead of AURA_DEUS; the combo array lists
         * the same four types in a different order.
         */
        public GokuDeus(EntityType<? extends Monster> type, Level level) {
            super(type, level);
            this.setCanFly(true);
            this.setAuraColor(AURA_DEUS);
            this.setKiBlastSpeed(1.6f);
            this.setDBZStyle(0);
            this.setEvade(true, 30);
            this.setAllowedCombos(180, new ComboType[]{ComboType.KI_CHARGE_ATTACK, ComboType.AIR, ComboType.METEOR_COMBINATION, ComboType.BASIC});
            this.addKiSkill(KiSkillType.KAMEHAMEHA, 200, 2.5f, 0xFF5A6E, 0xFFD0D6);
            this.addKiSkill(KiSkillType.KI_SMALL, 60, 1.5f, AURA_DEUS, AURA_DEUS);
            this.addKiSkill(KiSkillType.KI_VOLLEY, 200, 1.5f, AURA_DEUS, AURA_DEUS);
            this.setWildSense(true, 70);
            this.setZanzoken(true, 160);
        }
    }
}
