/*
 * Runs what follows a player's win in a staff session: venceu dispatches on the session type, and
 * exercises and exams each compute a grade, show it, record it in CajadoProgresso, pay rewards and
 * post events to Avisos and the Forge bus. Points go through pagar to the divine tree with a
 * receipt, while milestones and star receipts go through gravar into the player's RewardChoiceData
 * under OPCAO. A progression sync is sent only when at least one receipt was new. Both ceremonies
 * read the stored progress before calling CajadoProgresso.venceu, so first-time flags and the old
 * level reflect the state before this win.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.api.cajado.CajadoEvent;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaPortas;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.champions.sintonia.cajado.medida.NotaCalculo;
import com.dragonminez.champions.sintonia.cajado.medida.NotaExercicio;
import com.dragonminez.champions.sintonia.cajado.medida.PremiosCajado;
import com.dragonminez.champions.sintonia.cajado.medida.SemanaCajado;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Cerimônia após a vitória no cajado: som, nota, prêmio, fala, marcos de progresso
 * e os eventos públicos (Avisos e o barramento do Forge).
 */
final class CajadoPremios {

    /**
     * Option tag written with every milestone and star receipt, so all receipts from this class
     * share the same choice value.
     */
    static final String OPCAO = "champions:cajado";

    private CajadoPremios() {}

    /** Despacha a cerimônia conforme o tipo da sessão vencida. */
    static void venceu(ServerPlayer player, SessaoCajado sessao, long tempoFim) {
        // Types not listed fall through to the empty default, so they get no sound, message or
        // event.
        switch (sessao.tipo) {
            case EXERCICIO, DEMONSTRACAO -> exercicio(player, sessao);
            case EXAME -> exame(player, sessao, tempoFim);
            case RODADA -> {
                // rodada de treino: sem nota e sem PD.
                CajadoServico.som(player, "rof.cajado.exercicio_ok");
                player.m_213846_(Component.m_237115_("cajado.treino_rodada.ok")
                        .m_130940_(ChatFormatting.GREEN));
            }
            default -> {
            }
        }
    }

    private static void exercicio(ServerPlayer player, SessaoCajado sessao) {
        CajadoConfig config = CajadoConfig.servidor();
        StatsData data = CajadoServico.dados(player);
        SintoniaEstado progresso = SintoniaServico.estado(data);
        // The exercise grade uses the machine's total time; the tempoFim argument of venceu is not
        // passed down here.
        long tempoFim = sessao.maquina.tempoTotalMs();
        NotaExercicio nota = nota(config, sessao, tempoFim);
        boolean demo = sessao.tipo == MaquinaCajado.Tipo.DEMONSTRACAO;
        // Computed before CajadoProgresso.venceu records the win, since afterwards exercicioFeito
        // would always be true; demonstrations and a missing progress state never count as a first
        // completion.
        boolean primeira = !demo && progresso != null
                && !CajadoProgresso.exercicioFeito(progresso, sessao.raca, sessao.id);
        // Milliseconds become seconds for the best-time record, e.g. 12345 ms gives 12.345 s,
        // which venceu stores rounded to 12.3.
        if (!demo && progresso != null) {
            CajadoProgresso.venceu(progresso, sessao.chave, nota.valor(), tempoFim / 1000.0);
        }
        CajadoServico.som(player, "rof.cajado.exercicio_ok");
        player.m_213846_(Component.m_237110_("cajado.exercicio.ok",
                CajadoTela.titulo(sessao), nota.id(), CajadoTela.segundos(tempoFim))
                .m_130940_(ChatFormatting.GREEN));
        if (!demo) {
            // A null payment means this exercise pays nothing; otherwise it is paid on every win,
            // and the chat notice appears only on the first completion.
            PremiosCajado.Pagamento pagamento = PremiosCajado.exercicio(sessao.raca, sessao.id);
            if (pagamento != null) {
                pagar(player, pagamento, primeira);
            }
            // "rastro" = todos os exercicios base com nota S.
            if (progresso != null
                    && CajadoProgresso.notasS(progresso, sessao.raca) >= CajadoIds.exerciciosBase().size()) {
                // marco records a receipt and returns quietly if it already existed, so later S
                // grades do not announce the milestone again.
                marco(player, data, "rastro");
            }
        }
        // eventos: Avisos e API para suplementos.
        Avisos.emitir("cajado.exercicio.concluido", player.m_20149_(),
                player.m_36316_().getName(), "raca", sessao.raca.id,
                "nivel", String.valueOf(CajadoIds.nivelDe(sessao.id)),
                "exercicio", sessao.id, "nota", nota.id());
        MinecraftForge.EVENT_BUS.post(new CajadoEvent.ExercicioConcluido(
                player, sessao.raca.id, sessao.id, nota.id(), primeira));
    }

    /** Sem faixa de tempo que case, a nota e B; com ajuda, fica limitada pelo teto da config. */
    private static NotaExercicio nota(CajadoConfig config, SessaoCajado sessao, long tempoFim) {
        NotaExercicio nota = NotaExercicio.de(tempoFim,
                CajadoConfig.tempos(config.exercicio(sessao.raca.id, sessao.id)));
        // No time band matched, so the default grade is B.
        if (nota == null) {
            nota = NotaExercicio.B;
        }
        // Help only caps the grade through limitar with the configured ceiling; it never raises
        // it.
        return sessao.ajuda ? nota.limitar(config.ajudaNotaExercicio) : nota;
    }

    private static void exame(ServerPlayer player, SessaoCajado sessao, long tempoFim) {
        CajadoConfig config = CajadoConfig.servidor();
        StatsData data = CajadoServico.dados(player);
        SintoniaEstado progresso = SintoniaServico.estado(data);
        // Without a progress state the exam ends with no sound, message, reward or event.
        if (progresso == null) {
            return;
        }
        long tempoTotal = sessao.maquina.tempoTotalMs();
        double segundos = tempoTotal / 1000.0;
        NotaExame nota = NotaCalculo.calcular(sessao.nivel, sessao.ajuda, sessao.checkpoint,
                sessao.maquina.fortes(), segundos, config.notas);
        // com ajuda, a nota nao passa do teto configurado.
        if (sessao.ajuda && nota.ordinal() > config.ajudaNotaMax.ordinal()) {
            // The cap compares ordinals, so a higher ordinal is a better grade here, matching the
            // stored value of ordinal plus one that venceu keeps only when larger.
            nota = config.ajudaNotaMax;
        }
        CajadoServico.som(player, "rof.cajado.nota");
        Component etiqueta = Component.m_237115_("cajado.nota." + nota.id);
        // a nota tambem aparece como titulo na tela.
        CajadoServico.titular(player, etiqueta.m_6881_().m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237110_("cajado.exame.ok",
                CajadoTela.titulo(sessao), etiqueta, CajadoTela.segundos(tempoTotal),
                sessao.maquina.fortes()).m_130940_(ChatFormatting.GREEN));
        // explica o que faltou para uma nota melhor.
        String faltou = NotaCalculo.faltou(nota, sessao.nivel, sessao.ajuda, sessao.checkpoint,
                sessao.maquina.fortes(), segundos, config.notas);
        // An empty explanation means there is nothing to add, and no gray line is sent.
        if (!faltou.isEmpty()) {
            player.m_213846_(CajadoTela.faltou(faltou).m_130940_(ChatFormatting.GRAY));
        }
        // fala de reacao a nota, guardada na sessao.
        String chaveFala = "cajado.fala.nota." + nota.id;
        // The reaction key is kept on the session as well as sent to chat.
        sessao.fala = chaveFala;
        player.m_213846_(Component.m_237115_(chaveFala));
        boolean primeira;
        // A caprice run is graded against its own progress key, earns stars instead of exam
        // rewards, and never advances the race level.
        if (sessao.capricho != null) {
            // Read before venceu overwrites it; a stored 0 or a missing key means this key was
            // never graded.
            primeira = notaDaChave(progresso, sessao.chave) == null;
            CajadoProgresso.venceu(progresso, sessao.chave, nota.ordinal() + 1, segundos);
            // The star receipts come from the week of tempoFim, the level and the star count for
            // this grade; only receipts not recorded before are counted.
            int soltas = gravarEstrelas(player, data,
                    PremiosCajado.recibosEstrela(SemanaCajado.id(tempoFim), sessao.nivel,
                            PremiosCajado.estrelasCapricho(nota, config.premioEstrelas)));
            if (soltas > 0) {
                player.m_213846_(Component.m_237110_("cajado.estrelas", soltas)
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
        } else {
            // First means this grade beats the one stored for this race and level; a missing grade
            // is passed as null to melhorQue.
            primeira = nota.melhorQue(CajadoProgresso.notaExame(progresso, sessao.raca, sessao.nivel));
            // The level before the win lets premiarExame announce every level this grade opened.
            int antes = CajadoProgresso.nivel(progresso, sessao.raca);
            CajadoProgresso.venceu(progresso, sessao.chave, nota.ordinal() + 1, segundos);
            premiarExame(player, data, progresso, sessao.raca, sessao.nivel, nota, antes, primeira);
        }
        // eventos publicos: Avisos e API.
        Avisos.emitir("cajado.exame.nota", player.m_20149_(), player.m_36316_().getName(),
                "raca", sessao.raca.id, "nivel", String.valueOf(sessao.nivel),
                "nota", nota.id, "ms", String.valueOf(tempoTotal),
                "capricho", sessao.capricho == null ? "" : sessao.capricho.id(),
                "primeira", String.valueOf(primeira));
        MinecraftForge.EVENT_BUS.post(new CajadoEvent.ExameNota(player, sessao.raca.id, sessao.nivel,
                nota.id, tempoTotal, sessao.capricho != null, primeira));
    }

    /** Nota guardada numa chave so - null se nunca foi tirada. */
    private static NotaExame notaDaChave(SintoniaEstado progresso, String chave) {
        // A stored value k from 1 to the number of grades maps to values()[k - 1], e.g. 2 gives
        // the second grade; 0, a missing count or an out-of-range value gives null.
        SintoniaEstado.Contagem c = CajadoProgresso.ler(progresso, chave);
        int valor = c == null ? 0 : c.motivos.getOrDefault(CajadoProgresso.NOTA, 0);
        return valor < 1 || valor > NotaExame.values().length ? null : NotaExame.values()[valor - 1];
    }

    /**
     * Premios do exame: PD, lapidacao, marcos e o aviso de cada nivel novo que a nota
     * desbloqueou.
     */
    static void premiarExame(ServerPlayer player, StatsData data, SintoniaEstado progresso, RacaDivina raca,
                             int nivel, NotaExame nota, int nivelAntes, boolean primeira) {
        // Every exam win is paid again through its receipts, and the chat notice appears only when
        // the grade counts as first.
        for (PremiosCajado.Pagamento pagamento : PremiosCajado.exame(raca, nivel, nota)) {
            pagar(player, pagamento, primeira);
        }
        // lapidacao: nos niveis 1 e 2 sempre; no nivel 3 so com nota que lapida.
        if (nivel < 3 || nota.lapida()) {
            // Errors from the second-tier service are logged and swallowed, so the milestones and
            // level announcements below still run.
            try { Patamar2Servico.definirLapidacao(player, nivel, "cajado:exame" + nivel + ":" + raca.id); }
            catch (RuntimeException | LinkageError e) {
                LogUtils.getLogger().warn("[sf10 cajado] lapidação: {}", e.toString());
            }
        }
        if (nivel == 1) {
            marco(player, data, "aluno");
        }
        if (nivel == 3 && nota.lapida()) {
            marco(player, data, "lapidado");
        }
        // This reads progress after venceu, so the grade just earned counts toward all three
        // levels being PUDIM.
        boolean tudoPudim = true;
        for (int n = 1; n <= 3; n++) {
            tudoPudim &= CajadoProgresso.notaExame(progresso, raca, n) == NotaExame.PUDIM;
        }
        if (tudoPudim) {
            marco(player, data, "pudim");
        }
        // anuncia cada nivel que a nota abriu.
        for (int n = nivelAntes + 1; n <= CajadoProgresso.nivel(progresso, raca); n++) {
            // nivel counts consecutive graded levels from 1; with levels 1 and 3 graded, antes is
            // 1, and passing level 2 makes it 3, so this loop announces both 2 and 3.
            CajadoServico.som(player, "rof.cajado.nivel_subiu");
            player.m_213846_(Component.m_237110_("cajado.nivel.subiu", n)
                    .m_130940_(ChatFormatting.GOLD));
            Avisos.emitir("cajado.nivel.subiu", player.m_20149_(), player.m_36316_().getName(),
                    "raca", raca.id, "nivel", String.valueOf(n));
            MinecraftForge.EVENT_BUS.post(new CajadoEvent.NivelSubiu(player, raca.id, n));
        }
        // A level-3 grade that does not lapidate gets a note naming the prato_cheio grade.
        if (nivel == 3 && !nota.lapida()) {
            player.m_213846_(Component.m_237110_("cajado.exame.nao_lapida",
                    Component.m_237115_("cajado.nota.prato_cheio")));
        }
    }

    /**
     * Paga os PD pelo recibo; avisa no chat quando pedido e darPontos devolve motivo vazio.
     */
    static void pagar(ServerPlayer player, PremiosCajado.Pagamento pagamento, boolean avisar) {
        try {
            // darPontos returns a reason string; an empty one is taken as the points having been
            // granted, and only then may the notice be shown.
            String motivo = ArvoreDivinaPortas.arvore().darPontos(player, pagamento.pd(),
                    pagamento.fonte(), pagamento.recibo());
            if (avisar && motivo.isEmpty()) {
                player.m_213846_(Component.m_237110_("cajado.pd", pagamento.pd())
                        .m_130940_(ChatFormatting.AQUA));
            }
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn("[sf10 cajado] PD {}: {}", pagamento.recibo(), e.toString());
        }
    }

    /**
     * Repassa pelo darPontos, sem aviso no chat, todos os pagamentos ja conquistados
     * em cada raca.
     */
    static void repetir(ServerPlayer player) {
        StatsData data = CajadoServico.dados(player);
        SintoniaEstado progresso = SintoniaServico.estado(data);
        // Nothing is replayed without a progress state or while the divine tree is inactive.
        if (progresso == null || !ArvoreDivinaPortas.arvore().ativo()) {
            return;
        }
        for (RacaDivina raca : RacaDivina.values()) {
            // The predicates let PremiosCajado pick, for each race, the payments already earned
            // from completed exercises and stored exam grades; they are re-sent without chat
            // notices.
            for (PremiosCajado.Pagamento pago : PremiosCajado.todos(raca,
                    ex -> CajadoProgresso.exercicioFeito(progresso, raca, ex),
                    n -> CajadoProgresso.notaExame(progresso, raca, n))) {
                pagar(player, pago, false);
            }
        }
    }

    private static void marco(ServerPlayer player, StatsData data, String id) {
        // A result of 0 means the milestone receipt already existed, so there is no message and no
        // sync.
        if (gravar(data.getPlayerQuestData().getRewardChoices(),
                List.of(CajadoIds.reciboMarco(id))) == 0) {
            return;
        }
        player.m_213846_(Component.m_237115_("cajado.marco." + id).m_130940_(ChatFormatting.GOLD));
        sincronizar(player);
    }

    /**
     * Grava recibos e sincroniza se algum era novo; devolve quantos eram novos.
     */
    static int gravarEstrelas(ServerPlayer player, StatsData data, List<String> recibos) {
        // The sync goes out once for the whole batch, and only if at least one receipt was new.
        int gravados = gravar(data.getPlayerQuestData().getRewardChoices(), recibos);
        if (gravados > 0) {
            sincronizar(player);
        }
        return gravados;
    }

    /** Recibo -> RewardChoiceData com a opcao do cajado. Devolve quantos eram novos. */
    static int gravar(RewardChoiceData data, List<String> recibos) {
        int gravados = 0;
        for (String recibo : recibos) {
            // gravarRecibo returning true counts the receipt as new; duplicates add nothing to the
            // total.
            if (DivinoFormas.gravarRecibo(data, recibo, OPCAO)) {
                gravados++;
            }
        }
        return gravados;
    }

    private static void sincronizar(ServerPlayer player) {
        // The progression packet goes to the player and to everyone tracking them; send failures
        // are ignored because the receipts are already recorded.
        try { NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player); }
        catch (RuntimeException | LinkageError ignorado) {}
    }
}
