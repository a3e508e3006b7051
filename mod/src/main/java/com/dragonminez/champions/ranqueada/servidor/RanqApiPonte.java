package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.Ids;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A ponte entre a API e a ranqueada: retratos em JSON ou texto pronto pro painel, e as ações
 * que a API pode pedir, delegadas ao {@link RanqServico}.
 */
public final class RanqApiPonte {
    private RanqApiPonte() {
    }

    /** Encerramentos pedidos pela API, por número da partida, com o motivo de quem pediu. */
    static final Map<Long, String> ANULANDO = new ConcurrentHashMap<>();

    public static MinecraftServer servidor() {
        return RanqServico.servidor;
    }

    // --- quem está onde ---------------------------------------------------------------

    /** Onde o jogador está agora: na fila (e qual), em cartão, em partida, ou lá fora. */
    public static String filaDe(UUID uuid) {
        // The checks run in order queue, card, fight, so a player found in the queue reports the
        // queue even if the other maps also hold them.
        if (uuid == null) {
            return "";
        }
        var nf = RanqServico.NA_FILA.get(uuid);
        if (nf != null) {
            return Ids.filaId(nf.fila);
        }
        if (RanqServico.ENCONTRADA_DE.containsKey(uuid)) {
            return "cartao";
        }
        if (RanqServico.JOGADOR_EM_JOGO.containsKey(uuid)) {
            return "luta";
        }
        return "";
    }

    /** Quantos jogadores esperam na fila agora, somando os membros de cada entrada. */
    public static int tamanhoFila(int fila) {
        int total = 0;
        // A group entry counts once per member. Two entries of 1 and 3 members give 4.
        for (var nf : RanqServico.FILA) {
            if (nf.fila == fila) {
                total += nf.membros.size();
            }
        }
        return total;
    }

    public static int cartoes() {
        return RanqServico.ENCONTRADAS.size();
    }

    /** A partida (n) no ar em que o jogador luta; 0 se não está em nenhuma. */
    public static long partidaDe(UUID uuid) {
        RanqServico.EmJogo partida = uuid == null ? null : RanqServico.JOGADOR_EM_JOGO.get(uuid);
        return partida == null ? 0L : partida.n;
    }

    // --- partidas ---------------------------------------------------------------------

    /** Os números das partidas no ar, em ordem crescente. */
    public static List<Long> partidasNoAr() {
        List<Long> ns = new ArrayList<>();
        for (RanqServico.EmJogo partida : RanqServico.EM_JOGO.values()) {
            ns.add(partida.n);
        }
        // Null sorts in the natural Long order.
        ns.sort(null);
        return ns;
    }

    /**
     * Uma partida, pronta pro painel: se está no ar, os dados dela mais fase, round e placar via
     * {@link PartidaServico}; senão, o registro do histórico. Vazio se a partida não está no ar
     * nem no histórico.
     */
    public static String partidaJson(long n) {
        var partida = RanqAssistir.porNumero(n);
        JsonObject p = new JsonObject();
        if (partida != null) {
            p.addProperty("n", partida.n);
            p.addProperty("noAr", true);
            p.addProperty("fila", Ids.filaId(partida.fila));
            p.addProperty("formato", partida.formato);
            p.addProperty("arena", partida.arena);
            p.addProperty("semValor", partida.semValor);
            p.addProperty("inicioMs", partida.inicioMs);
            p.addProperty("partidaId", partida.partidaId == null ? "" : partida.partidaId.toString());
            p.add("ladoA", lado(partida, partida.a));
            p.add("ladoB", lado(partida, partida.b));
            if (partida.partidaId != null) {
                try {
                    // p is filled inside the lambda. The match then goes out without fase, round
                    // or placar if the summary is empty.
                    PartidaServico.resumo(partida.partidaId)
                            .ifPresent(r -> {
                                p.addProperty("fase", r.fase());
                                p.addProperty("round", r.round());
                                p.addProperty("melhorDe", r.melhorDe());
                                p.addProperty("placarA", r.placarA());
                                p.addProperty("placarB", r.placarB());
                                p.addProperty("fimRoundMs", r.fimMs());
                            });
                } catch (RuntimeException | LinkageError morreu) {
                    // PartidaServico em apuro: a partida sai sem fase e placar, sem derrubar o retrato.
                }
            }
            p.addProperty("espectadores", RanqAssistir.espectadores(partida));
            p.addProperty("limitePlateia", RanqAssistir.limite(partida));
            return p.toString();
        }
        var hist = RanqServico.PARTIDAS;
        // The history is scanned from the end, so if n repeats, the newest record wins.
        for (int i = hist.size() - 1; i >= 0; i--) {
            RanqDados.Registro r = hist.get(i);
            if (r.n != n) {
                continue;
            }
            p.addProperty("n", r.n);
            p.addProperty("noAr", false);
            p.addProperty("t", r.t);
            p.addProperty("fila", Ids.filaId(r.fila));
            p.addProperty("formato", r.formato);
            p.addProperty("arena", r.arena);
            p.addProperty("motivo", r.motivo);
            p.addProperty("vencedor", r.vencedor);
            p.addProperty("anulada", r.anulada);
            p.addProperty("nota", r.nota);
            p.addProperty("semValor", r.semValor);
            JsonArray js = new JsonArray();
            for (RanqDados.Lado l : r.jogadores) {
                var j = new JsonObject();
                j.addProperty("uuid", l.u);
                j.addProperty("nome", l.nome);
                j.addProperty("lado", l.lado);
                j.addProperty("venceu", l.venceu);
                j.addProperty("contou", l.contou);
                j.addProperty("degrauAntes", l.degrauAntes);
                j.addProperty("degrauDepois", l.degrauDepois);
                j.addProperty("pdlAntes", l.pdlAntes);
                j.addProperty("pdlDepois", l.pdlDepois);
                j.addProperty("louros", l.louros);
                js.add(j);
            }
            p.add("jogadores", js);
            return p.toString();
        }
        return "";
    }

    /** Os jogadores de um lado da partida no ar, com nome. */
    private static JsonArray lado(RanqServico.EmJogo partida,
            List<UUID> membros) {
        JsonArray a = new JsonArray();
        for (UUID u : membros) {
            var j = new JsonObject();
            j.addProperty("uuid", u.toString());
            j.addProperty("nome", partida.nomes.getOrDefault(u, "?"));
            a.add(j);
        }
        return a;
    }

    // --- o retrato do jogador ---------------------------------------------------------

    /** O retrato pro painel: conta + as duas filas. Vazio se não há conta. */
    public static String contaJson(String uuid) {
        // CONTAS is keyed by the uuid string.
        ContaRanq conta = uuid == null ? null : RanqServico.CONTAS.get(uuid);
        if (conta == null) {
            return "";
        }
        JsonObject c = new JsonObject();
        c.addProperty("uuid", conta.uuid);
        c.addProperty("nome", conta.nome);
        c.addProperty("liberada", conta.liberada);
        c.addProperty("semFilaAte", conta.semFilaAte);
        c.addProperty("cla", conta.cla);
        c.add("solo", fila(conta, 0));
        c.add("times", fila(conta, 1));
        return c.toString();
    }

    private static JsonObject fila(ContaRanq conta, int fila) {
        ContaRanq.EstadoFila f = conta.fila(fila);
        var j = new JsonObject();
        j.addProperty("colocado", f.colocado);
        // "elo:divisão" — quem não se colocou volta vazio
        j.addProperty("elo", !f.colocado ? "" : f.celestial ? "celestial" : f.elo().id() + ":" + f.divisao());
        j.addProperty("degrau", f.degrau);
        j.addProperty("pdl", f.pdl);
        j.addProperty("nota", f.nota);
        j.addProperty("celestial", f.celestial);
        j.addProperty("colocacao", f.colocacao);
        j.addProperty("partidas", f.partidas);
        j.addProperty("vitorias", f.vitorias);
        j.addProperty("derrotas", f.derrotas);
        j.addProperty("sequencia", f.sequencia);
        j.addProperty("maiorSequencia", f.maiorSequencia);
        j.addProperty("provaAtiva", f.provaAtiva);
        j.addProperty("posicao", RanqServico.posicaoTexto(conta.uuid, Ids.filaId(fila)));
        return j;
    }

    // --- a temporada e o cronômetro ---------------------------------------------------

    public static int temporada() {
        return RanqServico.global.temporada;
    }

    public static String temporadaFim() {
        return RanqServico.global.temporadaFim;
    }

    // --- ações delegadas aos serviços ---------------------------------------------------

    public static String entrar(ServerPlayer jogador, int fila) {
        if (!RanqServico.ativa()) {
            return "desligada";
        }
        String erro = RanqServico.entrar(jogador, fila);
        // On failure the player gets the refusal before the fresh state. The state is sent either
        // way.
        if (!erro.isEmpty()) {
            RanqSync.recusa(jogador, erro);
        }
        RanqSync.estado(jogador);
        if (erro.isEmpty()) {
            RanqServico.registrar("fila: " + jogador.m_36316_().getName() + " posto na fila pela API");
        }
        return erro;
    }

    public static String sair(ServerPlayer jogador) {
        if (!RanqServico.ativa()) {
            return "desligada";
        }
        String erro = RanqServico.sair(jogador);
        if (!erro.isEmpty()) {
            RanqSync.recusa(jogador, erro);
        }
        RanqSync.estado(jogador);
        return erro;
    }

    /** Tira um jogador qualquer da fila e registra quem pediu. */
    public static String tirar(UUID quem, String por) {
        String erro = RanqServico.tirar(quem);
        if (erro.isEmpty()) {
            // Logged only on success, with the name looked up by RanqServico.nomes.
            RanqServico.registrar("tirado da fila pela API (" + por + "): " + RanqServico.nomes(List.of(quem)));
        }
        return erro;
    }

    /** Anula uma partida já encerrada, pelo número. */
    public static String anularRetroativa(long n, String motivo) {
        return RanqServico.anular(n, motivo);
    }

    /**
     * Encerra sem resultado uma partida no ar. Marca-se o pedido antes de tocar no torneio, pra
     * que o fim pedido seja reconhecido no caminho de volta ({@link #anuladaPor}).
     */
    public static String encerrar(long n, String motivo) {
        var partida = RanqAssistir.porNumero(n);
        if (partida == null) {
            return "partida_fora_do_ar";
        }
        if (partida.partidaId == null) {
            return "partida_sem_id";
        }
        // The mark has to exist before anular, because the match end can come back through
        // anuladaPor while anular is still running. A blank or null motivo is stored as "API".
        ANULANDO.put(n, motivo == null || motivo.isBlank() ? "API" : motivo);
        boolean ok;
        try {
            // LinkageError is caught as well, so a broken tournament module only gives a false
            // result here.
            ok = PartidaServico.anular(
                    partida.partidaId, "staff (" + motivo + ")");
        } catch (RuntimeException | LinkageError morreu) {
            ok = false;
        }
        if (!ok) {
            ANULANDO.remove(n); // o torneio não encerrou a partida: o pedido não vale nada
            return "partida_nao_respondeu";
        }
        RanqServico.registrar("partida #" + n + " encerrada sem resultado pela API (" + motivo + ")");
        return "";
    }

    /**
     * Faz um lado desistir e dá a vitória ao outro — {@code vencedor} 1 (lado A) ou 2 (lado B).
     * O torneio processa cada desistência pelo caminho normal.
     */
    public static String encerrarComVencedor(long n, int vencedor, String motivo) {
        // Unlike encerrar, this needs no partidaId. It acts on each losing player directly.
        var partida = RanqAssistir.porNumero(n);
        if (partida == null) {
            return "partida_fora_do_ar";
        }
        if (vencedor != 1 && vencedor != 2) {
            return "lado_invalido";
        }
        List<UUID> perdem = vencedor == 1 ? partida.b : partida.a;
        int feitas = 0;
        for (UUID u : perdem) {
            try {
                // Each desistance is tried on its own. One that throws doesn't stop the rest.
                if (PartidaServico.desistir(u)) {
                    feitas++;
                }
            } catch (RuntimeException | LinkageError morreu) {
                // motor em apuro: conta só as desistências que deram certo
            }
        }
        // One successful desistance is enough to report success. A partial one is logged the same
        // way.
        if (feitas == 0) {
            return "ninguem_desistiu";
        }
        // The log names the losing side, which is the side opposite the winner.
        RanqServico.registrar("partida #" + n + ": o lado " + (vencedor == 1 ? 2 : 1)
                + " desistiu pela API (" + motivo + "); vence o lado " + vencedor);
        return "";
    }

    /** Quem pediu o encerramento desta partida, se foi a API; consome a marca. */
    static String anuladaPor(long n) {
        // Returns null when the API didn't ask. Removing the entry means a later end of the same n
        // isn't credited to the API.
        return ANULANDO.remove(n);
    }

    public static int historicoPartidas() {
        return RanqServico.historicoPartidas;
    }

    public static void definirHistoricoPartidas(int retencao) {
        RanqServico.historicoPartidas = retencao;
    }

    /** Pede o corte agora, registrando quem pediu. */
    public static String corte(String por) {
        // The request is logged before the cut, so it is recorded even if corteAgora fails.
        RanqServico.registrar("corte pedido pela API (" + por + ")");
        return RanqServico.corteAgora();
    }

    /** Vira a temporada agora, registrando quem pediu. */
    public static String encerrarTemporada(String por) {
        RanqServico.registrar("temporada encerrada pela API: " + por);
        return RanqServico.encerrarTemporada();
    }

    /** Recarrega o módulo pelo {@code RanqServico.recarregar()} e registra quem pediu. */
    public static String recarregar(String por) {
        // The log line comes after the reload and is written whether or not erro is empty.
        String erro = RanqServico.recarregar();
        RanqServico.registrar("recarregar pela API (" + por + ")");
        return erro;
    }

    /** Ajusta uma conta e, se o jogador estiver online, manda o estado novo a ele. */
    public static String ajustar(UUID quem, String fila, int qtd, String valor, String por) {
        // Without a fila, an unknown player is refused here. With a fila, the decision is left to
        // RanqServico.ajustar.
        if (fila == null && !RanqServico.CONTAS.containsKey(quem.toString())) {
            return "sem_conta";
        }
        String erro = RanqServico.ajustar(quem, fila, qtd, valor);
        if (erro.isEmpty()) {
            // The new state is pushed only on success, and only if the player is online.
            var online = RanqMundo.jogador(RanqServico.servidor, quem);
            if (online != null) {
                RanqSync.estado(online);
            }
            RanqServico.registrar("ajuste feito pela API (" + por + ")");
        }
        return erro;
    }

    /** (Des)libera o portão da conta. */
    public static String liberar(UUID quem, String nome, boolean liberado, String por) {
        // Without a nome, the account must already exist. With a nome, it is handed to
        // RanqServico.conta as is.
        if (nome == null && !RanqServico.CONTAS.containsKey(quem.toString())) {
            return "sem_conta";
        }
        var conta = RanqServico.conta(quem, nome);
        conta.liberada = liberado;
        RanqServico.suja(conta);
        RanqServico.registrar((liberado ? "portão liberado para " : "portão de volta para ")
                + conta.nome + " pela API (" + por + ")");
        return "";
    }
}
