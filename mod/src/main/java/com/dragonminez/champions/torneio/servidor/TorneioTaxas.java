/*
 * Tracks tournament entry fees. cobrar charges a player through the CaixaLumens backend and
 * records a TaxaPaga on the tournament, sair and noSorteio move fees into the pot, and devolver
 * refunds a fee or queues a DevolucaoPendente when the refund call fails. The queue in PENDENTES
 * is shared state: carregar loads and rebuilds it, salvar writes it through TorneioArquivos, and
 * tique and tentar drain it by retrying for online players and for players who just logged in
 * (scheduled in TENTAR_EM by aoEntrar). pagar splits the pot once per tournament and hands the
 * prizes to TorneioPremios. vista and linhasDoPote build read-only pot summaries for display.
 * Until carregar has supplied arquivos, queue changes live only in memory.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.torneio.comum.LimitesTaxa;
import com.dragonminez.champions.torneio.comum.TaxaRegras;
import com.dragonminez.champions.torneio.comum.TaxaVista;
import com.dragonminez.champions.torneio.servidor.dados.ConfigTaxa;
import com.dragonminez.champions.torneio.servidor.dados.TorneioArquivos;
import com.dragonminez.champions.torneio.servidor.dominio.DevolucaoPendente;
import com.dragonminez.champions.torneio.servidor.dominio.Pote;
import com.dragonminez.champions.torneio.servidor.dominio.PremioPendente;
import com.dragonminez.champions.torneio.servidor.dominio.TaxaPaga;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public final class TorneioTaxas {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Backend that performs charges and refunds; usarCaixa falls back to CaixaCore on null, so
     * this field is never null.
     */
    private static CaixaLumens caixa = new CaixaCore();

    /**
     * Refunds whose backend call failed and that must be retried. Both insertion points check
     * pendente(transacao) first, so a transaction is queued at most once.
     */
    private static final List<DevolucaoPendente> PENDENTES = new ArrayList<>();
    /**
     * Per-player time in ms when tique makes one early retry after login; an entry is removed as
     * soon as it fires.
     */
    private static final Map<UUID, Long> TENTAR_EM = new HashMap<>();

    private static TorneioArquivos arquivos;
    /**
     * Earliest time of the next sweep over online players in tique; carregar resets it to 0 so the
     * first tick after loading sweeps at once.
     */
    private static long proximaRodadaMs;

    private TorneioTaxas() {
    }

    public static void usarCaixa(CaixaLumens nova) {
        caixa = nova == null ? new CaixaCore() : nova;
    }

    /**
     * Replaces the queue with the saved one. It then queues every fee in a loaded tournament that
     * is marked DEVOLUCAO_PENDENTE but has no queue entry, so tournament state and queue agree.
     * Such an entry keeps the fee's mudouMs and starts at zero retries. The queue is written back
     * only if something was added.
     */
    static void carregar(TorneioArquivos arq) {
        arquivos = arq;
        PENDENTES.clear();
        TENTAR_EM.clear();
        if (arq != null) {
            PENDENTES.addAll(arq.lerDevolucoes());
        }
        proximaRodadaMs = 0L;
        boolean mudou = false;
        for (Torneio t : TorneioServico.torneios()) {
            for (TaxaPaga p : t.taxas) {
                if (p.estado == TaxaPaga.Estado.DEVOLUCAO_PENDENTE && pendente(p.transacao) == null) {
                    PENDENTES.add(new DevolucaoPendente(t.id, t.nome, p.uuid, p.nome,
                            p.valor, p.transacao, t.taxaRecurso, p.motivo, p.mudouMs, 0));
                    mudou = true;
                }
            }
        }
        if (mudou) salvar();
    }

    static void parar() {
        PENDENTES.clear();
        TENTAR_EM.clear();
        arquivos = null;
    }

    /**
     * A negative id returns every queued refund, otherwise only those of that tournament. The
     * result is always a new list, so a caller can change it without touching the queue.
     */
    public static List<DevolucaoPendente> pendentes(int torneioId) {
        List<DevolucaoPendente> r = new ArrayList<>();
        for (DevolucaoPendente d : PENDENTES) {
            if (torneioId < 0 || d.torneioId() == torneioId) r.add(d);
        }
        return r;
    }

    private static DevolucaoPendente pendente(UUID transacao) {
        for (DevolucaoPendente d : PENDENTES) if (d.transacao().equals(transacao)) return d;
        return null;
    }

    /**
     * Operation key sent with a charge, e.g. "torneio:5:<uuid>:2". The generation is part of the
     * key, so charges of one player in one tournament get distinct keys across generations.
     */
    public static String operacao(Torneio t, UUID jogador, int geracao) {
        return "torneio:" + t.id + ":" + jogador + ":" + geracao;
    }

    /**
     * Overload for an online player. It returns "" (no block) when the tournament charges no fee
     * or the player already has one recorded; otherwise it delegates with the player's id and
     * name.
     */
    static String cobrar(ServerPlayer p, Torneio t, long agora) {
        if (p == null || t == null || !t.cobraTaxa()) return "";
        if (t.taxaDe(p.m_20148_()) != null) return "";
        return cobrar(t, p.m_20148_(), p.m_36316_().getName(), agora);
    }

    /**
     * Returns "" on success or when no charge applies, otherwise a language key for why entry is
     * blocked. A null result or SALDO means the balance was too low; any other non-ok result is
     * treated as the backend being unavailable. Only a successful charge adds a TaxaPaga, so a
     * failed one leaves nothing to refund.
     */
    public static String cobrar(Torneio t, UUID jogador, String nome, long agora) {
        if (t == null || jogador == null || !t.cobraTaxa() || t.taxaDe(jogador) != null) return "";
        int geracao = t.proximaGeracao(jogador);
        CaixaLumens.Cobranca cobranca = caixa.cobrar(jogador, t.taxaRecurso, t.taxa,
                "torneio:" + t.id + ":inscricao", operacao(t, jogador, geracao));
        if (cobranca == null || cobranca.resultado() == CaixaLumens.Resultado.SALDO) {
            t.registrar(agora, nome + " não tinha Lúmens para a taxa (" + t.taxa + ")");
            return "torneio.bloqueio.taxa_saldo";
        }
        if (!cobranca.ok()) {
            t.registrar(agora, "a cobrança da taxa de " + nome + " não deu (sistema de Lúmens indisponível); nada cobrado");
            return "torneio.bloqueio.taxa_indisponivel";
        }
        t.taxas.add(new TaxaPaga(jogador, nome, t.taxa, cobranca.transacao(), geracao, agora));
        t.registrar(agora, nome + " pagou a taxa: " + t.taxa + " Lúmens (transação " + cobranca.transacao() + ")");
        return "";
    }

    /**
     * Handles a player leaving. If the exit kind refunds, devolver takes over. Otherwise a fee
     * still in PAGA moves to NO_POTE with the exit id as reason, and the player is told it stays
     * in the pot. Fees in any other state are left unchanged.
     */
    public static void sair(Torneio t, UUID jogador, Pote.Saida saida, long agora) {
        if (t == null || saida == null) return;
        TaxaPaga p = t.taxaDe(jogador);
        if (p == null) return;
        if (saida.devolve()) {
            devolver(t, p, saida.id(), agora);
            return;
        }
        if (p.estado == TaxaPaga.Estado.PAGA) {
            p.estado = TaxaPaga.Estado.NO_POTE;
            p.motivo = saida.id();
            p.mudouMs = agora;
            t.registrar(agora, "a taxa de " + p.nome + " ficou no pote (" + saida.id() + ")");
            avisar(p.uuid, Component.m_237110_("torneio.taxa.ficou_no_pote",
                    new Object[]{p.valor, t.nome}));
        }
    }

    /**
     * Refunds every fee whose state reports noPote. The reason is the cancel id plus ":" and the
     * motive when one is given, e.g. motive "sem_ganhador" gives "<cancel id>:sem_ganhador". The
     * count includes fees that only got queued, hence the log wording.
     */
    public static void devolverTodos(Torneio t, String motivo, long agora) {
        if (t == null) return;
        int n = 0;
        for (TaxaPaga p : new ArrayList<>(t.taxas)) {
            if (!p.estado.noPote()) continue;
            devolver(t, p, Pote.Saida.CANCELADO.id() + (motivo == null || motivo.isBlank() ? "" : ":" + motivo), agora);
            n++;
        }
        if (n > 0) t.registrar(agora, n + " taxa(s) devolvida(s) ou esperando o jogador (cancelado)");
    }

    /**
     * At the draw, every fee still in PAGA is locked into the pot as NO_POTE with reason
     * "sorteio". The summary log line is written even when no fee changed.
     */
    public static void noSorteio(Torneio t, long agora) {
        if (t == null || !t.cobraTaxa()) return;
        for (TaxaPaga p : t.taxas) {
            if (p.estado != TaxaPaga.Estado.PAGA) continue;
            p.estado = TaxaPaga.Estado.NO_POTE;
            p.motivo = "sorteio";
            p.mudouMs = agora;
        }
        t.registrar(agora, "pote travado no sorteio: " + t.pote() + " Lúmens de " + t.pagantes() + " jogador(es)");
    }

    /**
     * Only fees whose state reports noPote are handled. The backend refund is tried first, and
     * success marks the fee DEVOLVIDA. On failure the fee becomes DEVOLUCAO_PENDENTE and, unless
     * its transaction is already queued, a zero-retry entry is added and saved. The player is
     * notified in both cases.
     */
    static void devolver(Torneio t, TaxaPaga p, String motivo, long agora) {
        if (p == null || !p.estado.noPote()) return;
        p.motivo = motivo == null ? "" : motivo;
        p.mudouMs = agora;
        if (caixa.devolver(p.transacao, t.taxaRecurso)) {
            p.estado = TaxaPaga.Estado.DEVOLVIDA;
            t.registrar(agora, "taxa devolvida a " + p.nome + ": " + p.valor + " Lúmens (" + p.motivo + ")");
            avisar(p.uuid, Component.m_237110_("torneio.taxa.devolvida",
                    new Object[]{p.valor, t.nome}));
            return;
        }
        p.estado = TaxaPaga.Estado.DEVOLUCAO_PENDENTE;
        if (pendente(p.transacao) == null) {
            PENDENTES.add(new DevolucaoPendente(t.id, t.nome, p.uuid, p.nome, p.valor,
                    p.transacao, t.taxaRecurso, p.motivo, agora, 0));
            salvar();
        }
        t.registrar(agora, "a taxa de " + p.nome + " (" + p.valor + " Lúmens) volta quando der ("
                + p.motivo + "): jogador offline ou sistema fora");
        avisar(p.uuid, Component.m_237110_("torneio.taxa.devolucao_pendente",
                new Object[]{p.valor, t.nome}));
    }

    /**
     * If the joining player has any queued refund, schedules one retry entregaAposLoginSegundos
     * later, e.g. 10 s after login gives agora + 10000. A later join overwrites the earlier
     * schedule.
     */
    static void aoEntrar(ServerPlayer p, long agora) {
        if (p == null) return;
        for (DevolucaoPendente d : PENDENTES) {
            if (d.uuid().equals(p.m_20148_())) {
                TENTAR_EM.put(p.m_20148_(), agora + TorneioServico.geral().entregaAposLoginSegundos * 1000L);
                return;
            }
        }
    }

    /**
     * Retries refunds two ways. First it handles login-scheduled players whose time has come,
     * removing each entry before retrying so it fires once. Then, at most every 60 s, it retries
     * every online player who has a queued refund. Nothing runs while the queue is empty, so
     * scheduled entries simply wait.
     */
    static void tique(MinecraftServer servidor, long agora) {
        if (servidor == null || PENDENTES.isEmpty()) return;
        java.util.Iterator<Map.Entry<UUID, Long>> it = TENTAR_EM.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            if (agora < e.getValue()) continue;
            it.remove();
            tentar(e.getKey(), agora);
        }
        if (agora < proximaRodadaMs) return;
        proximaRodadaMs = agora + 60_000L;
        List<UUID> online = new ArrayList<>();
        for (DevolucaoPendente d : PENDENTES) {
            // A player counts as online when the server's lookup by UUID returns non-null; the
            // list holds each player once.
            if (!online.contains(d.uuid()) && servidor.m_6846_().m_11259_(d.uuid()) != null) online.add(d.uuid());
        }
        for (UUID u : online) tentar(u, agora);
    }

    /**
     * Retries every queued refund of one player, iterating over a copy because entries are removed
     * or replaced. On success the entry is removed; if the tournament is still loaded, the
     * matching fee becomes DEVOLVIDA and the tournament is marked for saving. The player is then
     * notified. On failure the entry is replaced by d.tentou(). The queue is saved after any
     * change, and the count refunded is returned.
     */
    public static int tentar(UUID jogador, long agora) {
        int n = 0;
        boolean mudou = false;
        for (DevolucaoPendente d : new ArrayList<>(PENDENTES)) {
            if (!d.uuid().equals(jogador)) continue;
            if (caixa.devolver(d.transacao(), d.recurso())) {
                PENDENTES.remove(d);
                mudou = true;
                n++;
                Torneio t = TorneioServico.torneio(d.torneioId());
                if (t != null) {
                    for (TaxaPaga p : t.taxas) {
                        if (p.transacao.equals(d.transacao()) && p.estado == TaxaPaga.Estado.DEVOLUCAO_PENDENTE) {
                            p.estado = TaxaPaga.Estado.DEVOLVIDA;
                            p.mudouMs = agora;
                        }
                    }
                    t.registrar(agora, "taxa devolvida a " + d.nome() + " depois: " + d.valor()
                            + " Lúmens (" + d.motivo() + ")");
                    TorneioServico.marcarSujo(t, false);
                }
                avisar(jogador, Component.m_237110_("torneio.taxa.devolvida",
                        new Object[]{d.valor(), d.torneioNome()}));
            } else {
                // Replaces the entry in place, so it keeps its position in the queue.
                PENDENTES.set(PENDENTES.indexOf(d), d.tentou());
                mudou = true;
            }
        }
        if (mudou) salvar();
        return n;
    }

    private static void salvar() {
        // Saves a copy of the queue, not the live list; with no arquivos nothing is persisted.
        if (arquivos != null) arquivos.salvarDevolucoes(new ArrayList<>(PENDENTES));
    }

    /**
     * Messages the player only when TorneioServico is ready and finds them online. Runtime and
     * linkage errors are swallowed, so a failed message never interrupts fee handling.
     */
    private static void avisar(UUID u, Component texto) {
        try {
            ServerPlayer p = TorneioServico.pronto() ? TorneioServico.jogadorOnline(u) : null;
            if (p != null) TorneioTextos.para(p, texto);
        } catch (RuntimeException | LinkageError ignora) {
        }
    }

    /**
     * Key for one pot prize, distinct per tournament, place and player, e.g.
     * "torneio-5-pote1-<uuid>"; place 0 is the host.
     */
    public static String chavePote(int torneioId, int lugar, UUID uuid) {
        return "torneio-" + torneioId + "-pote" + lugar + "-" + uuid;
    }

    /**
     * Pays the pot at most once: poteEntregue is set before the calculation, so an empty or
     * refunded pot is never paid later. A pot of 0 or less returns the result as is, and a pot
     * with no eligible winner refunds all fees instead. Otherwise the payouts become Lumens prizes
     * delivered by TorneioPremios, and each payee is notified, with place 0 getting the host
     * message.
     */
    public static Pote.Resultado pagar(Torneio t, MinecraftServer s, long agora) {
        if (t == null || !t.cobraTaxa() || t.poteEntregue) return Pote.Resultado.VAZIO;
        t.poteEntregue = true;
        Pote.Resultado r = Pote.calcular(t, t.lugares());
        if (r.pote() <= 0) return r;
        if (r.semGanhador()) {
            t.registrar(agora, "pote sem ninguém que possa receber: as taxas voltam");
            devolverTodos(t, "sem_ganhador", agora);
            return r;
        }
        t.poteCampeao = r.campeao();
        List<PremioPendente> lista = premios(t, r, agora);
        t.registrar(agora, "pote: " + r.pote() + " Lúmens (casa " + r.casa() + ", anfitrião "
                + r.anfitriao() + ", prêmio " + r.premio() + ")");
        for (Pote.Pagamento pg : r.pagamentos()) {
            t.registrar(agora, "pote: " + (pg.lugar() == 0 ? "anfitrião" : pg.lugar() + "º lugar")
                    + " " + pg.nome() + " leva " + pg.valor() + " Lúmens");
        }
        TorneioPremios.entregarComandos(s, lista, agora);
        for (Pote.Pagamento pg : r.pagamentos()) {
            avisar(pg.uuid(), Component.m_237110_(pg.lugar() == 0
                    ? "torneio.taxa.ganhou_anfitriao" : "torneio.taxa.ganhou",
                    new Object[]{pg.valor(), t.nome}));
        }
        return r;
    }

    /**
     * Skips payouts of zero or less. Each prize is of type LUMENS, carries the amount as text with
     * count 1, and has "pote" as its origin.
     */
    static List<PremioPendente> premios(Torneio t, Pote.Resultado r, long agora) {
        List<PremioPendente> lista = new ArrayList<>();
        for (Pote.Pagamento pg : r.pagamentos()) {
            if (pg.valor() <= 0) continue;
            lista.add(new PremioPendente(
                    chavePote(t.id, pg.lugar(), pg.uuid()), pg.uuid(), pg.nome(),
                    new com.dragonminez.champions.torneio.servidor.dominio.Premio(
                            com.dragonminez.champions.torneio.servidor.dominio.Premio.Tipo.LUMENS,
                            String.valueOf(pg.valor()), 1, "pote"),
                    t.id, "pote", agora));
        }
        return lista;
    }

    /**
     * The prize is the pot minus the house share, and minus the host share only for a community
     * tournament that has a host. It is then split by divisao, or given 100% to one place when
     * divisao is empty.
     */
    public static TaxaVista vista(Torneio t, UUID quem) {
        if (t == null || !t.cobraTaxa()) return TaxaVista.NENHUMA;
        long pote = t.pote();
        boolean temAnfitriao = t.comunidade() && t.anfitriaoUuid != null;
        long premio = TaxaRegras.premio(pote, t.taxaCasaPercent, temAnfitriao ? t.taxaAnfitriaoPercent : 0);
        List<Long> valores = TaxaRegras.valores(premio, t.divisao.isEmpty() ? List.of(100) : t.divisao);
        return new TaxaVista(t.taxa, pote, premio, t.divisaoId, t.divisaoNome, t.divisao,
                valores, minha(t, quem), t.pagantes(), t.taxaMinimoReais);
    }

    /**
     * Encodes the player's latest fee state for display: 0 none, 1 paid, 2 refunded, 3 refund
     * pending, 4 in the pot.
     */
    static byte minha(Torneio t, UUID quem) {
        TaxaPaga p = t.ultimaTaxaDe(quem);
        if (p == null) return 0;
        return switch (p.estado) {
            case PAGA -> (byte) 1;
            case NO_POTE -> (byte) 4;
            case DEVOLVIDA -> (byte) 2;
            case DEVOLUCAO_PENDENTE -> (byte) 3;
        };
    }

    /**
     * One line per place taken from the summary's values. The place key is capped at 8, so places
     * 9 and beyond share "torneio.taxa.lugar.8".
     */
    public static List<com.dragonminez.champions.torneio.comum.PremioLinha> linhasDoPote(Torneio t) {
        List<com.dragonminez.champions.torneio.comum.PremioLinha> r = new ArrayList<>();
        TaxaVista v = vista(t, null);
        if (!v.temTaxa()) return r;
        for (int k = 0; k < v.valores().size(); k++) {
            r.add(new com.dragonminez.champions.torneio.comum.PremioLinha(
                    "torneio.taxa.lugar." + Math.min(k + 1, 8), "torneio.taxa.premio_pote",
                    String.valueOf(v.valores().get(k))));
        }
        return r;
    }

    /**
     * Returns {count, total amount} of queued refunds for the tournament, or {0, 0} for null.
     */
    public static long[] pendentesDo(Torneio t) {
        long n = 0;
        long soma = 0;
        if (t != null) {
            for (DevolucaoPendente d : PENDENTES) {
                if (d.torneioId() == t.id) {
                    n++;
                    soma += d.valor();
                }
            }
        }
        return new long[]{n, soma};
    }

    public static String travar(Torneio t, long valor, String divisao, List<Integer> livre,
                                ConfigTaxa config, boolean anfitriao) {
        // A positive fee is refused when the config is missing or inactive. Otherwise Pote.travar
        // validates it, using disabled limits and resource "lumens" when there is no config.
        if (valor > 0 && (config == null || !config.ativo())) {
            return "a taxa está desligada na config (taxa.ativo)";
        }
        return Pote.travar(t, valor, divisao, livre,
                config == null ? LimitesTaxa.DESLIGADO : config.limites(),
                config == null ? "lumens" : config.recurso(), anfitriao);
    }

    /**
     * Lists divisions as "id p1/p2/..." separated by commas, e.g. "top3 70/20/10, top2 80/20",
     * adding the free-list hint when divisaoLivre allows it. The config must not be null.
     */
    public static String tabelas(ConfigTaxa config) {
        StringBuilder b = new StringBuilder();
        for (ConfigTaxa.Divisao d : config.divisoes()) {
            b.append(b.length() == 0 ? "" : ", ").append(d.id()).append(" ");
            for (int k = 0; k < d.percentuais().size(); k++) {
                b.append(k == 0 ? "" : "/").append(d.percentuais().get(k));
            }
        }
        return b + (config.divisaoLivre() ? "; ou uma lista, ex.: 70,20,10" : "");
    }
}
