/*
 * Temporarily gives a player-versus-player kill to the killing player and can put back the
 * target's earlier attacker state afterwards. antesDaMorte captures three prior values into an
 * instance before overwriting them. The caller later passes the same target to that instance's
 * restaurar. A null return means nothing was changed, so there is nothing to restore.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.galactic.GalacticHf14;
import com.dragonminez.mixin.common.LivingEntityAccessor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;

final class ExactKillCredit {
    private final Player antes;
    private final int tempoAntes;
    private final String ultimoAntes;

    private ExactKillCredit(Player antes, int tempoAntes, String ultimoAntes) {
        this.antes = antes;
        this.tempoAntes = tempoAntes;
        this.ultimoAntes = ultimoAntes;
    }

    // Credits the killing player on the target and remembers the previous state for restaurar.
    static ExactKillCredit antesDaMorte(LivingEntity attacker, LivingEntity target) {
        // Only a kill by a real ServerPlayer on a different ServerPlayer qualifies; FakePlayer
        // attackers are excluded.
        if (!(target instanceof ServerPlayer vitima)
                || !(attacker instanceof ServerPlayer killer)
                || killer == vitima
                || attacker instanceof FakePlayer) return null;
        if (!GalacticHf14.ligado("saque")) return null;
        // The old values must be read before the writes below, or restaurar would write back the
        // killer.
        ExactKillCredit credito = new ExactKillCredit(
                target.m_21232_() instanceof Player jogador ? jogador : null,
                ((LivingEntityAccessor) target).getLastHurtByPlayerTime(),
                ChampionsPostureService.lastAttackerRaw(target)
        );
        target.m_6598_(killer);
        ChampionsPostureService.setLastAttackerRaw(target, killer.m_20148_().toString());
        return credito;
    }

    void restaurar(LivingEntity target) {
        // All three captured values are written back, including a null player when none was
        // recorded.
        target.m_6598_(antes);
        ((LivingEntityAccessor) target).setLastHurtByPlayerTime(tempoAntes);
        ChampionsPostureService.setLastAttackerRaw(target, ultimoAntes);
    }
}
