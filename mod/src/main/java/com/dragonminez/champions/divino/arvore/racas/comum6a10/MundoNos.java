/*
 * Gives node mechanics two world checks: whether a target is charging a technique, and paying a
 * fraction of the player's maximum ki. A replaceable Mundo does the work, with SERVIDOR as the
 * default that reads player stats and entity state. The static wrappers reject null input and turn
 * any RuntimeException or LinkageError from the installed Mundo into false.
 */
package com.dragonminez.champions.divino.arvore.racas.comum6a10;

import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MundoNos {

    public interface Mundo {

        boolean carregando(ContextoDivino k, UUID alvo);

        boolean pagarKi(ContextoDivino k, double fracao);
    }

    /**
     * Default implementation, acting on the context's server player and its stats capability.
     */
    static final Mundo SERVIDOR = new Mundo() {

        @Override
        public boolean carregando(ContextoDivino k, UUID alvo) {
            ServerPlayer eu = k.jogador();
            // The target is resolved through the player's own level; with no player or no target
            // id, the entity is null and the result is false.
            Entity outro = eu == null || alvo == null ? null : eu.m_284548_().m_8791_(alvo);
            if (outro instanceof ServerPlayer sp) {
                StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null);
                // A player counts as charging while a technique is charging or a charge is being
                // held.
                return sd != null && (sd.getTechniques().isTechniqueCharging() || sd.getTechniques().isChargeHolding());
            }
            if (outro instanceof CorpoDivinoEntity corpo) {
                // A divine body counts while casting, except when its skill type is 62.
                return corpo.isCasting() && corpo.getSkillType() != 62;
            }
            if (outro instanceof DBSagasEntity saga) {
                return saga.isCasting();
            }
            return false;
        }

        @Override
        public boolean pagarKi(ContextoDivino k, double fracao) {
            ServerPlayer eu = k.jogador();
            StatsData sd = eu == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, eu).orElse(null);
            if (sd == null || fracao <= 0.0) {
                return false;
            }
            // The cost is max energy times the fraction, capped at 1, in DECIMAL128: with max 1000
            // and fracao 0.25 the cost is 250.
            BigDecimal custoKi = sd.getMaxEnergyExact().multiply(
                    BigDecimal.valueOf(Math.min(1.0, fracao)), MathContext.DECIMAL128);
            // Fails unless current energy is strictly above the cost, so with the cost at 250, 250
            // fails and 251 pays and leaves 1.
            if (sd.getResources().getCurrentEnergyExact().compareTo(custoKi) <= 0) {
                return false;
            }
            sd.getResources().removeEnergyExact(custoKi);
            try {
                // Energy is already removed, so a failed client sync is ignored and the payment
                // still counts as made.
                NetworkHandler.sendToPlayer(new ResourceSyncS2C(eu), eu);
            } catch (RuntimeException | LinkageError ignora) {
            }
            return true;
        }
    };

    /**
     * volatile so a Mundo installed on one thread is seen by the others.
     */
    private static volatile Mundo mundo = SERVIDOR;

    private MundoNos() {
    }

    /**
     * Passing null restores SERVIDOR.
     */
    public static void instalar(Mundo m) {
        mundo = m == null ? SERVIDOR : m;
    }

    public static boolean carregando(ContextoDivino k, UUID alvo) {
        try {
            return k != null && alvo != null && mundo.carregando(k, alvo);
        } catch (RuntimeException | LinkageError ignora) {
            return false;
        }
    }

    public static boolean pagarKi(ContextoDivino k, double fracao) {
        try {
            return k != null && mundo.pagarKi(k, fracao);
        } catch (RuntimeException | LinkageError ignora) {
            return false;
        }
    }
}
