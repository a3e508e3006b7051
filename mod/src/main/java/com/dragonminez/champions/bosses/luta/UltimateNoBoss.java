/*
 * Decides whether a hit between a boss scene and the outside passes, from which side is in the
 * scene and which side is a boss body as reported by BossesGancho.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.servidor.BossesGancho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class UltimateNoBoss {

    private UltimateNoBoss() {}

    /**
     * A target in the scene is hit only if it is a body and the source is outside; a target
     * outside is hit only by a body source inside the scene.
     */
    static boolean terceiroPassa(boolean alvoEmCena, boolean fonteEmCena, boolean alvoEhCorpo, boolean fonteEhCorpo) {
        return alvoEmCena ? (alvoEhCorpo && !fonteEmCena) : (fonteEmCena && fonteEhCorpo);
    }

    public static boolean passa(LivingEntity alvo, Entity fonte, boolean alvoEmCena, boolean fonteEmCena) {
        return terceiroPassa(alvoEmCena, fonteEmCena,
                BossesGancho.corpo(alvo), ehCorpo(fonte));
    }

    /**
     * A source that is not a LivingEntity never counts as a body.
     */
    public static boolean ehCorpo(Entity e) {
        return e instanceof LivingEntity l && BossesGancho.corpo(l);
    }
}
