package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.api.instance.ChampionsFallGuardApi;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Saída e volta dos membros de uma corrida: quem sai fica "fora" com um prazo de reconexão;
 * quem não volta no prazo, ou fica tempo demais fora da instância, sai da sala.
 */
final class DsReconexao {

    /** Tolerância fora da instância, em ticks de corrida. */
    static final int FORA_DA_INSTANCIA = 200;

    private DsReconexao() {
    }

    /** Tirou o membro da instância. */
    static void saiu(DsCorrida corrida, ServerPlayer jogador) {
        DsMembro membro = corrida.membro(jogador);
        if (membro == null || membro.estado() == DsEstadoMembro.FORA) return;

        // A downed member who leaves counts as a fall: they lose a life, the fall counter goes up
        // and the score records it.
        boolean caiu = membro.estado() == DsEstadoMembro.DERRUBADO;
        if (caiu) {
            membro.perderVida();
            membro.quedas++;
            corrida.pontuacao().queda(jogador.m_20148_());
        }
        // quem estava derrubado perde a vida ao sair e volta no estado seguinte à queda
        membro.antesDeSair = caiu ? (membro.vidas() > 0 ? DsEstadoMembro.OK : DsEstadoMembro.ESPIRITO) : membro.estado();
        membro.estado(DsEstadoMembro.FORA);
        // The deadline is in run ticks. For example, real 1000 with reconexao 600 gives a deadline
        // of 1600.
        membro.reconexaoAte(corrida.real() + corrida.retrato().geral().reconexao());
        DsService.enviarEstado(corrida);
    }

    /** O membro voltou dentro do prazo: devolve-o à instância no estado em que saiu. */
    static void voltou(DsCorrida corrida, ServerPlayer jogador) {
        DsMembro membro = corrida.membro(jogador);
        if (membro == null || membro.estado() != DsEstadoMembro.FORA) return;
        // A negative deadline means there is none. Past the deadline the return is ignored and
        // passo removes the member. A return exactly at the deadline is still accepted.
        if (membro.reconexaoAte() >= 0 && corrida.real() > membro.reconexaoAte()) return;
        membro.reconexaoAte(-1);
        ServerLevel nivel = corrida.nivel();
        if (nivel == null) return;

        // Players already in the instance are not moved. Players in another dimension are first
        // teleported back, then joined, passing whether they return as a spirit.
        if (!corrida.instancia().equals(ChampionsInstanceService.instanceId(jogador))) {
            if (jogador.m_9236_() != nivel) {
                DsVidas.teleportar(corrida, jogador, DsVidas.pontoDeVolta(corrida, jogador));
            }
            ChampionsInstanceService.join(jogador, corrida.instancia(),
                    membro.antesDeSair == DsEstadoMembro.ESPIRITO);
        }

        if (membro.antesDeSair == DsEstadoMembro.ESPIRITO) DsVidas.espirito(corrida, jogador, membro);
        else {
            DsVidas.voltar(corrida, jogador, membro, false);
            DsService.cue(corrida, DsCue.de("sala", "chegada").entidade(jogador).em(jogador.m_20182_()).criar());
        }
        ChampionsFallGuardApi.guardByName(jogador.m_36316_().getName(), corrida.instancia());
        DsService.enviarEstado(corrida);
        DsService.enviarEstadoPara(corrida, jogador);
    }

    /** Dá baixa em quem não voltou no prazo e em quem ficou fora da instância além da tolerância. */
    static void passo(DsCorrida corrida) {
        // This iterates over a copy because removerMembro changes the member list during the loop.
        for (DsMembro membro : List.copyOf(corrida.membros())) {
            if (membro.estado() == DsEstadoMembro.FORA) {
                if (membro.reconexaoAte() >= 0 && corrida.real() > membro.reconexaoAte()) {
                    DsLog.info("[Desafios] {}: {} não voltou no prazo, sai da sala", corrida.run(), membro.nome());
                    DsService.removerMembro(corrida, membro.uuid(), "desconectou", true);
                }
                // Members who are FORA follow only the reconnect deadline, never the
                // out-of-instance tolerance.
                continue;
            }

            ServerPlayer jogador = corrida.nivel() == null ? null
                    : corrida.nivel().m_7654_().m_6846_().m_11259_(membro.uuid());
            // Offline players are skipped.
            if (jogador == null) continue;

            boolean dentro = corrida.instancia().equals(ChampionsInstanceService.instanceId(jogador));
            // nas fases de transição o jogador pode estar de passagem fora da instância
            boolean transicao = corrida.fluxo == null
                    || corrida.fluxo.fase() == DsFase.ENTRADA
                    || corrida.fluxo.fase() == DsFase.PASSAGEM
                    || corrida.fluxo.fase() == DsFase.SAIDA;
            // Being back inside, or in a transition phase, resets the timer, so the tolerance only
            // counts an uninterrupted stretch outside.
            if (dentro || transicao) {
                FORA_DESDE.remove(membro.uuid());
                continue;
            }

            // The first tick outside is recorded as the start. With a start at 500, removal
            // happens once real reaches 700.
            int desde = FORA_DESDE.computeIfAbsent(membro.uuid(), u -> corrida.real());
            if (corrida.real() - desde >= FORA_DA_INSTANCIA) {
                FORA_DESDE.remove(membro.uuid());
                DsLog.info("[Desafios] {}: {} saiu da instância (agora em '{}'), sai da sala",
                        corrida.run(), membro.nome(), ChampionsInstanceService.instanceId(jogador));
                DsService.removerMembro(corrida, membro.uuid(), "challenge_closed", true);
            }
        }
    }

    /** Desde quando (em ticks de corrida) cada membro está fora da instância. */
    private static final Map<UUID, Integer> FORA_DESDE = new HashMap<>();

    /**
     * Drops the member's start tick so a stale value is not reused against another run's clock.
     */
    static void esquecer(UUID uuid) {
        FORA_DESDE.remove(uuid);
    }
}
