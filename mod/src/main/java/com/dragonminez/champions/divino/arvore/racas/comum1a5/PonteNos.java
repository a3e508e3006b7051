package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.patamar2.servidor.GanchosServidor;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * O que a base precisa ler do jogo sobre o jogador: guarda, lado do golpe e direcao do olhar.
 * {@link #JOGO} le do servidor; {@link #NADA} nao le nada.
 */
public interface PonteNos {

    /** O jogador deste contexto esta bloqueando. */
    boolean emGuarda(ContextoDivino c);

    /**
     * De que lado do alvo o golpe chega, pela posicao de destino; {@code null} quando nao se sabe.
     */
    LadoGolpe lado(ContextoDivino c, UUID alvo, ContextoDivino.Posicao destino);

    /**
     * A direcao do olhar do jogador ({@code x, y, z}), ou {@code null} quando nao ha leitura.
     */
    double[] olhar(ContextoDivino c);

    /**
     * By default the ceiling check is left to Primitivas.
     */
    default boolean tetoDuplos(ContextoDivino c, int m, long ttlMs) {
        return Primitivas.tetoDuplos(c, m, ttlMs);
    }

    /**
     * Ate quando vale o duplo do no para o jogador; 0 quando nao ha.
     */
    default long duploAte(ContextoDivino c, String no) {
        var g = GanchosServidor.duplo(c.jogadorId(), no);
        // 0 when there is no duplo for this player and node.
        return g == null ? 0L : g.ate();
    }

    /** Sem leitura alguma. */
    PonteNos NADA = new PonteNos() {
        @Override
        public boolean emGuarda(ContextoDivino c) {
            return false;
        }

        @Override
        public LadoGolpe lado(ContextoDivino c, UUID alvo, ContextoDivino.Posicao destino) {
            return null;
        }

        @Override
        public double[] olhar(ContextoDivino c) {
            return null;
        }
    };

    /**
     * Le o jogador no servidor do jogo; qualquer falha de leitura vira resposta neutra.
     */
    PonteNos JOGO = new PonteNos() {
        @Override
        public boolean emGuarda(ContextoDivino gated) {
            // LinkageError is caught too, so a missing or mismatched class also yields false.
            try {
                var dono = gated == null ? null : gated.jogador();
                // A player without the stats capability is not guarding.
                return dono != null
                        && StatsProvider
                        .get(StatsCapability.INSTANCE, dono)
                        .map(st -> st.getStatus().isBlocking()).orElse(false);
            } catch (RuntimeException | LinkageError e) {
                return false;
            }
        }

        @Override
        public LadoGolpe lado(ContextoDivino gated, UUID alvo, ContextoDivino.Posicao destino) {
            try {
                var dono = gated == null ? null : gated.jogador();
                // Any missing input gives an unknown side.
                if (dono == null || alvo == null || destino == null) return null;
                // The target can be looked up only on a server level.
                if (!(dono.m_9236_() instanceof ServerLevel server)) return null;
                var foco = server.m_8791_(alvo);
                // alvo que nao esta no mundo: lado desconhecido
                if (foco == null) return null;
                // Only x and z of the destination are used.
                return LadoGolpe.de(foco.m_146908_(), foco.m_20185_(), foco.m_20189_(),
                        destino.x(), destino.z());
            } catch (RuntimeException | LinkageError e) {
                return null;
            }
        }

        @Override
        public double[] olhar(ContextoDivino c) {
            try {
                var dono = c == null ? null : c.jogador();
                if (dono == null) return null;
                var olhar = dono.m_20154_(); // vetor da direcao do olhar
                // A new array on every call.
                return new double[]{olhar.f_82479_, olhar.f_82480_, olhar.f_82481_};
            } catch (RuntimeException | LinkageError e) {
                return null;
            }
        }
    };
}
