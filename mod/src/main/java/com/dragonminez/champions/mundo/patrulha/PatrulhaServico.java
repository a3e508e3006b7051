/*
 * Runs the player-facing side of the patrol on the server: segundo is called once per second and,
 * while the patrol is on, advances the director and PatrulhaIr, then refreshes trackers and
 * markers, fenda effects and the page journal, with pending payments and saves once a minute. Page
 * callbacks registered in iniciar (abrir, acao, fechar, renovar) and the shop purchases in comprar
 * and comprarServico end by rebuilding the journal in estado and handing it to enviar, which skips
 * a copy identical to the last one sent. Per-player state lives in static maps keyed by the
 * player's id; saiu clears much of it on logout and limparClientes clears it wholesale when the
 * patrol is switched off. Charging works only after configurar stores a callback; without one,
 * paid items are refused.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.api.mundo.ChampionsPatrulhaApi;
import com.dragonminez.champions.api.visual.ChampionsObjectiveTrackerApi;
import com.dragonminez.champions.api.visual.ChampionsWorldMarkerApi;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.FendaCiclo;
import com.dragonminez.champions.mundo.rede.MundoAvisoS2C;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Ponte entre o diretor da Patrulha e os jogadores: manda o diário da página
 * ao cliente, mostra o rastreio no tracker e no marcador do mundo, envia os
 * efeitos das fendas e atende a loja. A lógica das fendas é o PatrulhaDiretor.
 */
public final class PatrulhaServico {

    /** A tela de pontos quentes é uma peça opcional. */
    static {
        // Runs once when the class loads, so MundoConfig knows the optional piece "tela_pontos"
        // before estado asks pecaLigada whether to add the pqTela block.
        MundoConfig.registrarPeca("tela_pontos");
    }

    private PatrulhaServico() {}

    /**
     * While null, saldo returns an empty string, creditar and debitar return "sem_skript", paid
     * purchases are refused as unavailable and the journal sends lojaPronta false.
     */
    private static ChampionsPatrulhaApi.Callback callback;
    /**
     * On/off value from the previous pass of segundo, or from iniciar; comparing it with
     * MundoConfig.ligado is how segundo spots the moment the patrol is switched off or back on and
     * runs the one-time cleanup or restart.
     */
    private static boolean eraLigado;
    /**
     * Counts only passes made while the patrol is on; its parity paces effects and journal sends,
     * and its multiples of 60 pace payments and saves.
     */
    private static int segundos;
    /**
     * Set by estadoMudou to push effects and journal out on the next pass instead of waiting for
     * an even second; enviarEstados clears it.
     */
    private static boolean mudou;

    /** Quem está com a página aberta, e até quando. */
    private static final Map<UUID, Long> VENDO = new HashMap<>();

    /** Último diário mandado a cada um: o mesmo diário não desce de novo. */
    private static final Map<UUID, String> ULTIMO_ESTADO = new HashMap<>();

    /** O que cada um está rastreando, e a seta que já acendeu (não repete). */
    private static final Map<UUID, String> RASTREIO = new HashMap<>();
    /**
     * Holds the fenda id each player's world marker was last sent for; rastreadores sends a marker
     * only when this differs from the tracked id, so removing the entry forces the marker out
     * again.
     */
    private static final Map<UUID, String> MARCADOR = new HashMap<>();

    /**
     * A última chave de efeitos mandada a cada um. Sem ela, quando as fendas
     * somem não haveria a quem mandar o aviso vazio que apaga os efeitos.
     */
    private static final Map<UUID, String> FX_ENVIADO = new HashMap<>();
    /** Quando os efeitos foram mandados: o que não mudou só é reenviado após 8s. */
    private static final Map<UUID, Long> FX_EM = new HashMap<>();

    /**
     * A resposta do servidor para quem está olhando a página. Vai dentro do
     * estado, então uma mensagem nova muda o diário e passa pela comparação
     * com o último enviado.
     */
    private static final Map<UUID, JsonObject> RESPOSTA = new HashMap<>();

    /** Por que o IR recusou, em qual fenda, e até quando vale. */
    private static final Map<UUID, String[]> IR_RECUSA = new HashMap<>();

    /**
     * Replaces any earlier callback and reports true; passing null turns charging off again.
     */
    public static boolean configurar(ChampionsPatrulhaApi.Callback c) { callback = c; return true; }
    public static boolean configurado() { return callback != null; }

    /** Delegação ao Skript. */
    static String creditar(ServerPlayer p, int qtd, String chave) {
        // Without a callback nothing is credited and the caller gets "sem_skript"; an exception is
        // logged and returned as "erro", a null reply as "falhou".
        if (callback == null) return "sem_skript";
        try {
            String r = callback.creditar(p.m_36316_().getName(), p.m_20149_(), qtd, chave);
            // Drops the cached balance after the call, so the next saldo asks the callback instead
            // of showing the value from before the credit.
            SALDO.remove(p.m_20148_()); return r == null ? "falhou" : r;
        } catch (RuntimeException e) { MundoServico.LOG.error("[Patrulha] Skript creditar falhou", e); return "erro"; }
    }

    /**
     * Same contract as creditar; comprar and comprarServico treat only "ok" as paid and "saldo" as
     * not enough funds.
     */
    static String debitar(ServerPlayer p, int qtd, String chave) {
        if (callback == null) return "sem_skript";
        try {
            String r = callback.debitar(p.m_36316_().getName(), p.m_20149_(), qtd, chave);
            SALDO.remove(p.m_20148_());
            return r == null ? "falhou" : r;
        } catch (RuntimeException e) { MundoServico.LOG.error("[Patrulha] Skript debitar falhou", e); return "erro"; }
    }

    /** Saldo em cache por cinco segundos: valor e momento da consulta. */
    private static final Map<UUID, String[]> SALDO = new HashMap<>();

    /** Sequência que diferencia chaves de compra feitas no mesmo segundo. */
    private static int compraSeq;

    /** Ids dos serviços vendidos na loja. */
    static final String SV_CONTRATO = "contrato_elite";
    static final String SV_IR = "ir_livre";

    /**
     * Balance with a 5000 ms cache: read at 1000, a call at 5999 reuses it and one at 6000 asks
     * the callback again. An exception or null becomes an empty string, which is cached like any
     * value; callers needing a number parse it and treat failure as unavailable.
     */
    static String saldo(ServerPlayer p) {
        if (callback == null) return "";
        String[] c = SALDO.get(p.m_20148_());
        long agora = System.currentTimeMillis();
        if (c != null && agora - Long.parseLong(c[1]) < 5000) return c[0];
        String v;
        try { v = callback.saldo(p.m_36316_().getName(), p.m_20149_()); }
        catch (RuntimeException e) { v = ""; }
        v = v == null ? "" : v;
        SALDO.put(p.m_20148_(), new String[]{v, String.valueOf(agora)});
        return v;
    }

    static void iniciar(MinecraftServer s) {
        // Loads config, accounts and director state before registering the page, so the page
        // callbacks find data ready; carregar returns an error text or null, used only in the log
        // line.
        String e = PatrulhaConfig.carregar(FMLPaths.CONFIGDIR.get());
        PatrulhaContas.carregar();
        PatrulhaDiretor.carregar();
        MundoServico.registrarPagina("patrulha", new MundoServico.Pagina() {
            public void acao(ServerPlayer p, String a, String arg) { PatrulhaServico.acao(p, a, arg); }
            public void abrir(ServerPlayer p) { PatrulhaServico.abrir(p); }
            // Closing the page stops the periodic journal and forgets the last sent copy, so
            // reopening sends a full journal.
            public void fechar(ServerPlayer p) { VENDO.remove(p.m_20148_()); ULTIMO_ESTADO.remove(p.m_20148_()); }
            // Pushes the viewing deadline 300000 ms (five minutes) ahead; enviarEstados drops
            // viewers whose deadline has passed.
            public void renovar(ServerPlayer p) { VENDO.put(p.m_20148_(), System.currentTimeMillis() + 300_000L); }
        });
        eraLigado = MundoConfig.ligado("patrulha");
        // segundo only calls desligou on an on-to-off change it sees itself, so a patrol that
        // starts switched off must be reported to the director here.
        if (!eraLigado) PatrulhaDiretor.desligou(System.currentTimeMillis());
        MundoServico.LOG.info("[Patrulha] carregada: {} | {} pontos | {} fendas restauradas{}",
                eraLigado ? "LIGADA" : "desligada", PatrulhaConfig.get().pontos.size(),
                PatrulhaDiretor.FENDAS.size(), e == null ? "" : " | " + e);
        // Warns in the log at startup when the patrol is on but has no points.
        if (eraLigado && !avisoPontos().isEmpty()) MundoServico.LOG.warn("[Patrulha] {}", avisoPontos());
    }

    /**
     * Sem ponto cadastrado a Patrulha fica ligada e nunca abre nada: o
     * diretor só acende fenda em ponto que existe. O aviso vai ao log e ao
     * status.
     */
    public static String avisoPontos() {
        // Returns an empty string when at least one point exists; callers test isEmpty to decide
        // whether to log or show the warning.
        return PatrulhaConfig.get().pontos.isEmpty() ? "AVISO: a Patrulha não tem nenhum ponto de fenda e o Diretor não vai abrir nada. Use /admmundo patrulha ponto padrao (os pontos de fábrica) ou vá até o lugar e use /admmundo patrulha ponto adicionar <id> <nome>" : "";
    }

    static void parar(MinecraftServer s) {
        // The director's live state is cleared before the forced saves of director and accounts at
        // shutdown.
        PatrulhaDiretor.limparTudo(s);
        PatrulhaDiretor.salvar(true);
        PatrulhaContas.salvar(true);
    }

    static void segundo(MinecraftServer s) {
        long agora = System.currentTimeMillis();
        boolean ligado = MundoConfig.ligado("patrulha");
        // While off, only the first pass after switching off does work: director notified, fendas
        // cleared, client trackers, markers and effects wiped, state saved; later passes return at
        // once.
        if (!ligado) {
            if (eraLigado) {
                PatrulhaDiretor.desligou(agora);
                PatrulhaDiretor.limparTudo(s);
                limparClientes(s);
                PatrulhaDiretor.salvar(true);
            }
            eraLigado = false;
            return;
        }
        // On the first pass after being switched back on, the director is told and the
        // missing-points warning is logged once.
        if (!eraLigado) PatrulhaDiretor.religou(agora);
        if (!eraLigado && !avisoPontos().isEmpty()) MundoServico.LOG.warn("[Patrulha] {}", avisoPontos());
        eraLigado = true;
        segundos++;
        // Primeiro o diretor, depois o IR, e só então o rastreio e os envios,
        // que olham as fendas como ficaram neste passo.
        PatrulhaDiretor.segundo(s, agora);
        PatrulhaIr.segundo(s, agora);
        rastreadores(s, agora);
        // fx runs before enviarEstados because enviarEstados resets mudou; in the other order a
        // forced change on an odd second would reach the journal but not the effects. With mudou
        // false both run on even seconds only, e.g. 2, 4, 6.
        if (segundos % 2 == 0 || mudou) fx(s, agora);
        if (segundos % 2 == 0 || mudou) enviarEstados(s, agora);
        // Uma vez por minuto: tenta pagar as pendências de quem está online e
        // salva o que mudou.
        if (segundos % 60 == 0) {
            // Only online players with pending payments trigger tentarPagar; others are left for a
            // later minute or their next join.
            for (ServerPlayer p : s.m_6846_().m_11314_()) {
                if (!PatrulhaContas.conta(p.m_20148_()).pendentes.isEmpty())
                    PatrulhaPagamentos.tentarPagar(s, p.m_20148_());
            }
            // The director save is forced only while fendas exist; accounts are saved with false,
            // unlike the forced save at shutdown.
            PatrulhaDiretor.salvar(!PatrulhaDiretor.FENDAS.isEmpty());
            PatrulhaContas.salvar(false);
        }
    }

    static void entrou(ServerPlayer p) {
        // Does nothing while the patrol is off, so pending payments wait for a later join or
        // minute pass with it on.
        if (!MundoConfig.ligado("patrulha")) return;
        PatrulhaPagamentos.tentarPagar(p.m_20194_(), p.m_20148_());
        PatrulhaPagamentos.titulos(p);
        PatrulhaPagamentos.aplicarAdiados(p);
        // Forgets the effects key so the next fx pass that finds a nearby fenda sends it at once
        // instead of treating it as already sent.
        FX_ENVIADO.remove(p.m_20148_());
    }

    static void saiu(ServerPlayer p) {
        // RASTREIO is kept: rastreadores skips offline players without removing them, so tracking
        // resumes on rejoin, and dropping MARCADOR here makes the marker be sent again then.
        VENDO.remove(p.m_20148_());
        ULTIMO_ESTADO.remove(p.m_20148_());
        FX_ENVIADO.remove(p.m_20148_());
        MARCADOR.remove(p.m_20148_());
        SALDO.remove(p.m_20148_());
        LOJA_ABERTA.remove(p.m_20148_());
    }

    static void estadoMudou() {
        // Only raises the flag; the sends happen on the next pass of segundo.
        mudou = true;
    }

    // --------------------------------------------------------------
    //  O fio
    // --------------------------------------------------------------

    static void abrir(ServerPlayer p) {
        // Opens a five-minute viewing window and drops the last sent copy, so enviar cannot skip
        // the first journal as a duplicate.
        VENDO.put(p.m_20148_(), System.currentTimeMillis() + 300_000L);
        ULTIMO_ESTADO.remove(p.m_20148_());
        enviar(p, System.currentTimeMillis());
    }

    /** Quem abriu a loja e quando. */
    private static final Map<UUID, Long> LOJA_ABERTA = new HashMap<>();

    static void acao(ServerPlayer p, String acao, String arg) {
        long agora = System.currentTimeMillis();
        // Any action renews the viewing window the same way renovar does.
        VENDO.put(p.m_20148_(), agora + 300_000L);
        // A null action becomes "", which matches no case and only resends the journal.
        switch (acao == null ? "" : acao) {
            case "loja" -> LOJA_ABERTA.put(p.m_20148_(), agora);
            case "ir" -> {
                // PatrulhaIr.ir returns an empty string on success and the refusal reason
                // otherwise. A stored refusal is the fenda id from arg, the reason and agora +
                // 6000 as text; estado discards it once that time passes and fenda shows it only
                // on the matching fenda.
                String m = PatrulhaIr.ir(p, arg, agora);
                // A recusa guarda a fenda, o motivo e até quando vale na tela.
                if (m.isEmpty()) { IR_RECUSA.remove(p.m_20148_()); resposta(p, "mundo.patrulha.msg.ir", true); }
                else IR_RECUSA.put(p.m_20148_(), new String[]{arg, m, String.valueOf(agora + 6000L)});
            }
            case "comprar" -> comprar(p, arg, agora);
        }
        // Cada ação regera o diário na hora.
        ULTIMO_ESTADO.remove(p.m_20148_());
        enviar(p, agora);
    }

    /** A fala do servidor vira linha do diário, válida por seis segundos. */
    private static void resposta(ServerPlayer p, String chave, boolean ok, Object... args) {
        // Keeps one message per player, a newer one replacing the older; arguments are stored as
        // strings. Since estado attaches it as "msg" until "ate", enviar's comparison sees the
        // message appear and, six seconds later, vanish.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("k", chave);
        o.addProperty("ok", ok);
        o.addProperty("ate", System.currentTimeMillis() + 6000L);
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        for (Object x : args) a.add(String.valueOf(x));
        o.add("a", a);
        RESPOSTA.put(p.m_20148_(), o);
    }

    /** Os serviços ligados na configuração, vendidos como itens da loja. */
    private static List<PatrulhaConfig.Item> servicos(PatrulhaConfig c) {
        // Builds fresh items on each call from contratoElite and irLivre, so a service exists only
        // while its switch is on; comprar looks here before the regular shop, so a shop item with
        // a service's id is not reached.
        List<PatrulhaConfig.Item> l = new ArrayList<>();
        if (c.contratoElite.ligado) {
            PatrulhaConfig.Item i = new PatrulhaConfig.Item();
            i.id = SV_CONTRATO; i.item = c.contratoElite.icone;
            i.preco = c.contratoElite.preco; i.patente = c.contratoElite.patente;
            l.add(i);
        }
        if (c.irLivre.ligado) {
            PatrulhaConfig.Item i = new PatrulhaConfig.Item();
            i.id = SV_IR; i.item = c.irLivre.icone;
            i.preco = c.irLivre.preco; i.patente = "cadete"; // aberto a todas as patentes
            l.add(i);
        }
        return l;
    }

    /** O que impede o serviço para este jogador: nunca se cobra o que não se entrega. */
    private static String motivoServico(ServerPlayer p, String id, long agora) {
        // Returns a translation key, or "" when the service can be delivered. For ir_livre the
        // only check is the cooldown: with none left (recargaRestante at most 0) there is nothing
        // to clear, so the purchase is refused.
        PatrulhaConfig c = PatrulhaConfig.get();
        if (SV_IR.equals(id)) return PatrulhaIr.recargaRestante(p.m_20148_(), agora) <= 0
                ? "mundo.patrulha.loja.msg.semRecarga" : "";
        PatrulhaContas.Conta conta = PatrulhaContas.conta(p.m_20148_());
        // A negative porSemana counts as 0, which blocks every contract; porSemana 2 with
        // elitesSemana 2 is also refused.
        if (conta.elitesSemana >= Math.max(0, c.contratoElite.porSemana))
            return "mundo.patrulha.loja.msg.semana";
        // Director reasons "sem_ponto" and "agenda" get their own keys; any other non-empty reason
        // is shown as busy.
        String m = PatrulhaDiretor.motivoContrato(agora);
        return m.isEmpty() ? "" : "mundo.patrulha.loja.msg."
                + switch (m) { case "sem_ponto" -> "semPonto"; case "agenda" -> "agenda"; default -> "ocupado"; };
    }

    private static void comprarServico(ServerPlayer p, PatrulhaConfig.Item it, long agora) {
        // Checks run in order rank, service reason, callback, balance, debit; each failure answers
        // and returns before any money moves.
        if (!PatrulhaContas.patenteMinima(p.m_20148_(), it.patente)) {
            resposta(p, "mundo.patrulha.loja.msg.patente", false); return;
        }
        String m = motivoServico(p, it.id, agora);
        if (!m.isEmpty()) { resposta(p, m, false); return; }
        // Se o saldo não pode ser lido ou debitado, nada é entregue.
        String chave = "";
        if (it.preco > 0) {
            if (callback == null) { resposta(p, "mundo.patrulha.loja.msg.indisponivel", false); return; }
            long saldo;
            // The balance must parse as a whole number; an empty or non-numeric reply makes the
            // shop unavailable rather than free.
            try { saldo = Long.parseLong(saldo(p).trim()); }
            catch (NumberFormatException e) { resposta(p, "mundo.patrulha.loja.msg.indisponivel", false); return; }
            if (saldo < it.preco) { resposta(p, "mundo.patrulha.loja.msg.saldo", false); return; }
            // Debit key: prefix, current second in base 36, a sequence mod 100 and "_", with the
            // id cut to 12 characters and the player's id given to PatrulhaPagamentos.chave.
            // Second 36 with compraSeq becoming 7 gives "mundo_pat_sv_107_"; when compraSeq
            // reaches 100 the suffix goes back to 0.
            chave = PatrulhaPagamentos.chave("mundo_pat_sv_"
                    + Long.toString(agora / 1000, 36) + (++compraSeq % 100)
                    + "_", it.id.length() > 12 ? it.id.substring(0, 12) : it.id, p.m_20148_());
            // Only "ok" counts as paid; "saldo" maps to not enough funds, any other reply to
            // unavailable.
            String r = debitar(p, it.preco, chave);
            if (!"ok".equals(r)) {
                resposta(p, "saldo".equals(r) ? "mundo.patrulha.loja.msg.saldo"
                        : "mundo.patrulha.loja.msg.indisponivel", false);
                return;
            }
        }
        String detalhe = "";
        boolean feito;
        if (SV_IR.equals(it.id)) {
            // Buying free IR clears the cooldown; nothing here can fail, so feito is true.
            PatrulhaIr.zerarRecarga(p.m_20148_());
            feito = true;
        } else {
            // abrirContrato reports success as "ok " followed by the fenda id, which substring(3)
            // extracts; any other text counts as failure and is kept as detalhe for the audit.
            String r = PatrulhaDiretor.abrirContrato(p.m_20194_(), p, agora);
            feito = r.startsWith("ok ");
            detalhe = r;
            if (feito) {
                // O contrato gasta o direito semanal só quando a fenda abre.
                PatrulhaContas.Conta conta = PatrulhaContas.conta(p.m_20148_());
                conta.elitesSemana++;
                // Quem pagou já passa a rastrear a fenda que comprou.
                PatrulhaFenda f = PatrulhaDiretor.FENDAS.get(r.substring(3));
                if (f != null) rastrear(p, f.id);
            } else if (it.preco > 0) {
                // Sem contrato cabível, o valor volta.
                PatrulhaPagamentos.creditar(p.m_20194_(), p.m_20148_(), it.preco,
                        PatrulhaPagamentos.chave("mundo_pat_est_",
                        chave.length() > 20 ? chave.substring(chave.length() - 20) : chave,
                        p.m_20148_()), "mundo.patrulha.motivo.estorno");
            }
        }
        // A compra só conta quando o serviço saiu; a auditoria registra sempre.
        PatrulhaContas.conta(p.m_20148_()).compras += feito ? 1 : 0; PatrulhaContas.marcar();
        // The audit keeps price, outcome and the director's reply even when nothing was delivered.
        com.google.gson.JsonObject a = new com.google.gson.JsonObject();
        a.addProperty("conta", p.m_20149_()); a.addProperty("servico", it.id);
        a.addProperty("preco", it.preco); a.addProperty("feito", feito);
        a.addProperty("detalhe", detalhe);
        MundoArquivos.auditar("patrulha", "servico", a);
        if (feito) resposta(p, SV_IR.equals(it.id) ? "mundo.patrulha.loja.msg.irLivre"
                : "mundo.patrulha.loja.msg.contrato", true);
        else resposta(p, "mundo.patrulha.loja.msg.ocupadoEstorno", false);
    }

    private static void comprar(ServerPlayer p, String id, long agora) {
        // Services are matched first; otherwise the id, with null taken as "", is looked up in the
        // configured shop.
        PatrulhaConfig c = PatrulhaConfig.get();
        for (PatrulhaConfig.Item sv : servicos(c))
            if (sv.id.equals(id)) { comprarServico(p, sv, agora); return; }
        PatrulhaConfig.Item it = c.item(id == null ? "" : id);
        if (it == null) { resposta(p, "mundo.patrulha.loja.msg.invalido", false); return; }
        if (!PatrulhaContas.patenteMinima(p.m_20148_(), it.patente)) {
            resposta(p, "mundo.patrulha.loja.msg.patente", false); return;
        }
        // Se o Skript não responde, o item não sai de graça.
        String chave = "";
        // Free items skip the callback entirely; paid ones pass the same balance and debit checks
        // as the services.
        if (it.preco > 0) {
            if (callback == null) { resposta(p, "mundo.patrulha.loja.msg.indisponivel", false); return; }
            String s = saldo(p);
            long saldo;
            try { saldo = Long.parseLong(s.trim()); }
            catch (NumberFormatException e) { resposta(p, "mundo.patrulha.loja.msg.indisponivel", false); return; }
            if (saldo < it.preco) { resposta(p, "mundo.patrulha.loja.msg.saldo", false); return; }
            // The "mundo_pat_loja_" prefix keeps shop debit keys apart from service ones, which
            // use "mundo_pat_sv_".
            chave = PatrulhaPagamentos.chave("mundo_pat_loja_"
                    + Long.toString(agora / 1000, 36) + (++compraSeq % 100)
                    + "_", it.id.length() > 12 ? it.id.substring(0, 12) : it.id, p.m_20148_());
            String r = debitar(p, it.preco, chave);
            if (!"ok".equals(r)) {
                resposta(p, "saldo".equals(r) ? "mundo.patrulha.loja.msg.saldo"
                        : "mundo.patrulha.loja.msg.indisponivel", false);
                return;
            }
        }
        // darItem reports whether the item reached the player; only then is the price kept.
        boolean deu = PatrulhaPagamentos.darItem(p, it.item, it.qtd);
        // Sem entrega, o valor volta.
        if (!deu && it.preco > 0)
            PatrulhaPagamentos.creditar(p.m_20194_(), p.m_20148_(), it.preco,
                    PatrulhaPagamentos.chave("mundo_pat_est_",
                    chave.length() > 20 ? chave.substring(chave.length() - 20) : chave,
                    p.m_20148_()), "mundo.patrulha.motivo.estorno");
        PatrulhaContas.conta(p.m_20148_()).compras++; PatrulhaContas.marcar();
        com.google.gson.JsonObject a = new com.google.gson.JsonObject();
        a.addProperty("conta", p.m_20149_()); a.addProperty("item", it.id);
        a.addProperty("preco", it.preco); a.addProperty("entregue", deu);
        MundoArquivos.auditar("patrulha", "compra", a);
        // The player sees success only when the item was delivered.
        resposta(p, deu ? "mundo.patrulha.loja.msg.ok" : "mundo.patrulha.loja.msg.falhou", deu);
    }

    // --------------------------------------------------------------
    //  O diário
    // --------------------------------------------------------------

    private static void enviarEstados(MinecraftServer s, long agora) {
        // Clears mudou first, then drops viewers whose deadline has passed and those no longer
        // online, and sends each remaining viewer's journal; enviar skips unchanged ones.
        mudou = false;
        VENDO.values().removeIf(t -> t < agora);
        // Iterates over a copy of the keys because offline players are removed from VENDO inside
        // the loop.
        for (UUID u : new ArrayList<>(VENDO.keySet())) {
            ServerPlayer p = s.m_6846_().m_11259_(u);
            if (p == null) { VENDO.remove(u); continue; }
            enviar(p, agora);
        }
    }

    private static void enviar(ServerPlayer p, long agora) {
        com.google.gson.JsonObject e = estado(p, agora);
        // Os segundos restantes mudam sempre: compara sem eles e repõe depois
        // para o cliente seguir contando.
        com.google.gson.JsonArray fs = e.getAsJsonArray("fendas");
        long[] ss = new long[fs.size()];
        // Each fenda's "s" (seconds left) is pulled out before the comparison, so a journal
        // differing only in countdown is not resent; fs keeps its order, so index i puts each
        // value back before sending.
        for (int i = 0; i < ss.length; i++) ss[i] = fs.get(i).getAsJsonObject().remove("s").getAsLong();
        String chave = e.toString();
        // On a match nothing is sent; acao and abrir remove the stored copy to force a send.
        if (chave.equals(ULTIMO_ESTADO.get(p.m_20148_()))) return;
        ULTIMO_ESTADO.put(p.m_20148_(), chave);
        for (int i = 0; i < ss.length; i++) fs.get(i).getAsJsonObject().addProperty("s", ss[i]);
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("patrulha", e.toString()), p);
    }

    static com.google.gson.JsonObject estado(ServerPlayer p, long agora) {
        // Builds the whole journal for one player; as side effects it drops that player's expired
        // refusal and expired message.
        PatrulhaConfig c = PatrulhaConfig.get();
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("ligado", MundoConfig.ligado("patrulha"));
        o.addProperty("membro", PatrulhaDiretor.membro(p));
        o.addProperty("requisito", "dmz.saga." + c.carreira.requisitoSaga);

        com.google.gson.JsonArray fs = new com.google.gson.JsonArray();
        // Works on a copy of the director's fendas, sorted by ordem.
        List<PatrulhaFenda> lista = new ArrayList<>(PatrulhaDiretor.FENDAS.values());
        lista.sort(Comparator.comparingInt(PatrulhaServico::ordem));
        String[] recusa = IR_RECUSA.get(p.m_20148_());
        // A refusal whose expiry has passed is removed here, so fenda falls back to PatrulhaIr's
        // own reason.
        if (recusa != null && Long.parseLong(recusa[2]) < agora) {
            IR_RECUSA.remove(p.m_20148_()); recusa = null;
        }
        FendaCiclo nucleo = PatrulhaDiretor.ciclo();
        for (PatrulhaFenda f : lista) fs.add(fenda(p, f, nucleo, c, agora, recusa));
        o.add("fendas", fs);
        o.addProperty("rastreio", rastreio(p));

        PatrulhaContas.Conta conta = PatrulhaContas.conta(p.m_20148_());
        o.add("contratos", PatrulhaContratos.json(conta));
        // A carreira vai só como números; o cliente monta a tela.
        com.google.gson.JsonObject car = new com.google.gson.JsonObject();
        // Rank comes from merit alone; at the last rank proxima is "" and meritoProx equals the
        // current merit.
        String pat = PatrulhaContas.patentePorMerito(conta.merito);
        int idx = c.indicePatente(pat);
        car.addProperty("patente", pat);
        car.addProperty("proxima", idx + 1 < c.carreira.patentes.size() ? c.carreira.patentes.get(idx + 1).id : "");
        car.addProperty("merito", conta.merito);
        car.addProperty("meritoBase", c.carreira.patentes.get(idx).merito);
        car.addProperty("meritoProx", idx + 1 < c.carreira.patentes.size() ? c.carreira.patentes.get(idx + 1).merito : conta.merito);
        car.addProperty("prontidao", PatrulhaContratos.prontidao(conta));
        // Bonus as a whole percent: prontidaoBonus 0.15 gives 15.
        car.addProperty("bonus", Math.round(c.recompensas.prontidaoBonus * 100.0));
        o.add("carreira", car);

        String sd = saldo(p);
        int frag = -1;
        // fragmentos stays -1 when the balance is not a whole number, e.g. "" with no callback.
        try { frag = Integer.parseInt(sd.trim()); } catch (NumberFormatException ignored) {}
        o.addProperty("fragmentos", frag);
        o.addProperty("semana", conta.fragSemana);
        o.addProperty("teto", c.recompensas.tetoSemanal);
        // pendentes sums the quantities of all pending payments.
        o.addProperty("pendentes", conta.pendentes.stream().mapToInt(x -> x.qtd).sum());

        com.google.gson.JsonArray loja = new com.google.gson.JsonArray();
        for (PatrulhaConfig.Item it : c.loja) {
            com.google.gson.JsonObject i = new com.google.gson.JsonObject();
            i.addProperty("id", it.id);
            i.addProperty("item", it.item);
            i.addProperty("qtd", it.qtd);
            i.addProperty("preco", it.preco);
            i.addProperty("patente", it.patente);
            // ok tells whether the player's rank meets the item's minimum.
            i.addProperty("ok", PatrulhaContas.patenteMinima(p.m_20148_(), it.patente));
            loja.add(i);
        }
        // Os serviços entram como itens: nascem da configuração, então
        // acompanham sempre o que está nela.
        for (PatrulhaConfig.Item it : servicos(c)) {
            com.google.gson.JsonObject i = new com.google.gson.JsonObject();
            i.addProperty("id", it.id); i.addProperty("item", it.item);
            i.addProperty("qtd", 1); i.addProperty("preco", it.preco);
            i.addProperty("patente", it.patente);
            i.addProperty("ok", PatrulhaContas.patenteMinima(p.m_20148_(), it.patente));
            i.addProperty("nome", "mundo.patrulha.loja.sv." + it.id);
            i.addProperty("servico", true);
            // motivo is present only when the service is blocked, with the same key a purchase
            // would answer.
            String mo = motivoServico(p, it.id, agora);
            if (!mo.isEmpty()) i.addProperty("motivo", mo);
            loja.add(i);
        }
        o.add("loja", loja);
        com.google.gson.JsonArray pq = new com.google.gson.JsonArray();
        for (String id : PatrulhaPontosQuentes.hoje()) {
            PatrulhaConfig.Ponto pt = c.ponto(id);
            // A hot spot shows its id when no point matches or the point's name is blank.
            pq.add(pt == null || pt.nome.isBlank() ? id : PatrulhaTextos.nomePonto(p, pt.nome));
        }
        o.add("pontosQuentes", pq);

        // Com a peça ligada, o diário manda os pontos quentes de hoje com a
        // direção (rx/rz, dx/dz ÷ 400, limitada ao círculo) e a distância.
        if (MundoConfig.pecaLigada("tela_pontos")) {
            com.google.gson.JsonArray pqt = new com.google.gson.JsonArray();
            for (String id : PatrulhaPontosQuentes.hoje()) {
                PatrulhaConfig.Ponto pt = c.ponto(id);
                com.google.gson.JsonObject x = new com.google.gson.JsonObject();
                x.addProperty("id", id);
                x.addProperty("nome", pt == null || pt.nome.isBlank() ? id : PatrulhaTextos.nomePonto(p, pt.nome));
                // Only in the point's own level: offset per 400 units, scaled to length 1 when
                // longer. +800 on x and +600 on z gives (2, 1.5), length 2.5, sent as (0.8, 0.6);
                // +200 on x gives (0.5, 0). dist is the square root of m_20275_ cut to an int.
                if (pt != null && PatrulhaMundo.mesmoNivel(p.m_9236_(), pt.dim)) {
                    final double R = 400.0;
                    double dx = (pt.x - p.m_20185_()) / R, dz = (pt.z - p.m_20189_()) / R;
                    double len = Math.sqrt(dx * dx + dz * dz);
                    if (len > 1.0) { dx /= len; dz /= len; }
                    x.addProperty("rx", (float) dx);
                    x.addProperty("rz", (float) dz);
                    x.addProperty("dist", (int) Math.sqrt(p.m_20275_(pt.x, pt.y, pt.z)));
                }
                pqt.add(x);
            }
            com.google.gson.JsonObject tela = new com.google.gson.JsonObject();
            tela.add("pontos", pqt);
            tela.addProperty("frag", c.pontosQuentes.fragmentosPct);
            tela.addProperty("gloria", c.pontosQuentes.gloriaPct);
            o.add("pqTela", tela);
        }
        // These three carreira fields come from the perks of the player's rank; sinais takes the
        // larger of the global and the perk radius.
        PatrulhaConfig.Vantagem va = c.vantagem(pat);
        car.addProperty("irSeg", va.irSeg);
        car.addProperty("bonusFrag", va.fragmentosPct);
        car.addProperty("sinais", Math.max(c.avisos.raioSinais, va.raioSinais));

        o.addProperty("lojaPronta", callback != null);
        com.google.gson.JsonObject r = RESPOSTA.get(p.m_20148_());
        // msg goes out only while its "ate" is in the future; after that the stored message is
        // removed.
        if (r != null && r.get("ate").getAsLong() > agora) o.add("msg", r);
        else RESPOSTA.remove(p.m_20148_());
        return o;
    }

    /** Fendas em luta primeiro (as maiores na frente), depois sinais, ecos e o resto. */
    private static int ordem(PatrulhaFenda f) {
        // An eco gets 3 whatever its phase; a major fenda in CHEFE, ESCALADA or ABERTA gets 0,
        // other classes in those phases 1, SINAIS 2 and any other phase 4, so a fenda in
        // CONSEQUENCIA sorts last. List.sort is stable, so equal ranks keep the map's order.
        if (f.ehEco()) return 3;
        return switch (f.faseEnum()) {
            case CHEFE, ESCALADA, ABERTA -> "maior".equals(f.classe) ? 0 : 1;
            case SINAIS -> 2;
            default -> 4;
        };
    }

    private static com.google.gson.JsonObject fenda(ServerPlayer p, PatrulhaFenda f, FendaCiclo nucleo,
                                                    PatrulhaConfig c, long agora, String[] recusa) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("tipo", f.ehEco() ? "eco" : f.classe);
        o.addProperty("modo", f.tipo);
        if (f.quente && c.pontosQuentes.ligado) o.addProperty("quente", true);
        // An eco's ponto carries "#eco", which is stripped to find the config point; the raw ponto
        // is shown when none matches.
        PatrulhaConfig.Ponto pt = c.ponto(f.ponto.replace("#eco", ""));
        o.addProperty("local", pt == null || pt.nome.isBlank() ? f.ponto : PatrulhaTextos.nomePonto(p, pt.nome));

        String fase = f.faseCliente();
        o.addProperty("fase", fase);
        // Seconds left in the current phase, never below 0.
        o.addProperty("s", Math.max(0, (f.fimFase(c) - agora) / 1000));
        if (!f.ehEco() && f.faseEnum() == FendaCiclo.Fase.CONSEQUENCIA) o.addProperty("res", f.vitoria ? "vitoria" : "derrota");

        // A blank planet never shows a bonus; otherwise the bonus shows while the planet's
        // BONUS_COLETA time is still ahead.
        Long bonusAte = f.planeta.isBlank() ? null : PatrulhaDiretor.BONUS_COLETA.get(f.planeta);
        if (bonusAte != null && bonusAte > agora) o.addProperty("bonus", c.recompensas.bonusColetaPct);

        PatrulhaConfig.Modelo m = c.modelo(f.modelo);
        // The wrong and historical texts are sent only for substituicao fendas whose model has a
        // non-blank errado.
        if (m != null && "substituicao".equals(f.tipo) && !m.errado.isBlank()) {
            o.addProperty("errado", m.errado);
            o.addProperty("historico", m.historico);
        }

        // A parte do jogador é a fatia dele na pontuação do núcleo.
        List<FendaCiclo.Participante> ps = new ArrayList<>();
        for (var e : f.partes.entrySet()) {
            PatrulhaFenda.Parte x = e.getValue();
            // Active time is floored at minAtivoSeg before scoring, e.g. 30 gives at least 30000
            // ms; participants are keyed by the map key, matched against m_20149_ below.
            ps.add(new FendaCiclo.Participante(e.getKey(), x.objetivos, x.dano, x.suporte,
                    Math.max(x.ativoMs, c.recompensas.minAtivoSeg * 1000L), x.patrulha));
        }
        double soma = 0, minha = 0;
        for (var e : nucleo.pontuar(ps).entrySet()) {
            soma += e.getValue();
            if (e.getKey().equals(p.m_20149_())) minha = e.getValue();
        }
        // Share of the total score: this player at 30 and another at 10 gives 0.75; 0 when the
        // total is 0 or the player has no part.
        o.addProperty("parte", (float) (soma > 0 ? minha / soma : 0));

        com.google.gson.JsonArray obj = new com.google.gson.JsonArray();
        int ordem = f.ordemAtual();
        for (PatrulhaFenda.Objetivo ob : f.objetivos) {
            com.google.gson.JsonObject x = new com.google.gson.JsonObject();
            x.addProperty("k", ob.chave);
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            a.add(ob.feito); a.add(ob.alvo);
            x.add("a", a);
            x.addProperty("ok", ob.ok());
            // Só vale o que casa com a fase: o chefe só na fase do chefe, o
            // resto só na ordem atual.
            x.addProperty("vale", !ob.ok() && ("chefe".equals(ob.tipo)
                    ? f.faseEnum() == FendaCiclo.Fase.CHEFE : ob.ordem == ordem));
            if ("chefe".equals(ob.tipo)) x.addProperty("chefe", ob.entidade);
            if ("foco".equals(ob.tipo) && !f.focoTrava.isEmpty()) x.addProperty("trava", f.focoTrava);
            obj.add(x);
        }
        o.add("objetivos", obj);

        // Direção e distância da fenda, no mesmo formato dos pontos quentes.
        if (PatrulhaMundo.mesmoNivel(p.m_9236_(), f.dim)) {
            final double R = 400.0;
            double dx = (f.x - p.m_20185_()) / R, dz = (f.z - p.m_20189_()) / R;
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 1.0) { dx /= len; dz /= len; }
            o.addProperty("rx", (float) dx);
            o.addProperty("rz", (float) dz);
            o.addProperty("dist", (int) Math.sqrt(p.m_20275_(f.x, f.y, f.z)));
        }

        com.google.gson.JsonObject ir = new com.google.gson.JsonObject();
        // Quem decide se pode ir é o PatrulhaIr; uma recusa recente desta
        // fenda tem prioridade.
        String mo = PatrulhaIr.motivo(p, f, false, agora);
        // A recent refusal overrides the reason only for the fenda it was stored for.
        if (recusa != null && f.id.equals(recusa[0])) mo = recusa[1];
        // pode is true for an empty reason and also for "desligado".
        ir.addProperty("pode", mo.isEmpty() || "desligado".equals(mo));
        ir.addProperty("teleporte", c.ir.teleporte);
        ir.addProperty("motivo", mo);
        // Remaining cooldown in whole seconds, sent only when the reason is "cooldown".
        if ("cooldown".equals(mo)) ir.addProperty("seg", PatrulhaIr.recargaRestante(p.m_20148_(), agora) / 1000);
        o.add("ir", ir);

        return o;
    }

    // --------------------------------------------------------------
    //  O rastreio (tracker + seta no mundo)
    // --------------------------------------------------------------

    static String rastreio(ServerPlayer p) {
        // "" when the player tracks nothing.
        return RASTREIO.getOrDefault(p.m_20148_(), "");
    }

    static void rastrear(ServerPlayer p, String id) {
        // One target per player: a new one replaces the old, and dropping MARCADOR makes
        // rastreadores send the new marker.
        RASTREIO.put(p.m_20148_(), id);
        MARCADOR.remove(p.m_20148_()); // a seta acende no próximo passo
    }

    /** A fenda resolveu: o rastreio não pode continuar apontando para o nada. */
    static void esquecerRastreio(ServerPlayer p, String fendaId) {
        // Acts only when the player tracks exactly this fenda, so a newer target is left alone;
        // fendaId must not be null.
        if (!fendaId.equals(RASTREIO.get(p.m_20148_()))) return;
        RASTREIO.remove(p.m_20148_());
        String nome = p.m_36316_().getName();
        ChampionsObjectiveTrackerApi.removeByName(nome, "pat_trk");
        ChampionsWorldMarkerApi.removeByName(nome, "pat_mrk");
        MARCADOR.remove(p.m_20148_());
    }

    private static void rastreadores(MinecraftServer s, long agora) {
        PatrulhaConfig c = PatrulhaConfig.get();
        // Walks RASTREIO with an explicit iterator so finished entries can be removed during the
        // loop.
        Iterator<Map.Entry<UUID, String>> it = RASTREIO.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = s.m_6846_().m_11259_(e.getKey());
            if (p == null) continue; // volta e o rastreio reaparece
            String nome = p.m_36316_().getName();
            PatrulhaFenda f = PatrulhaDiretor.FENDAS.get(e.getValue());
            // Tracking ends when the fenda is gone, ended, or a non-eco in CONSEQUENCIA: tracker
            // and marker are removed and the entry dropped through the iterator.
            if (f == null || f.encerrada || (!f.ehEco() && f.faseEnum() == FendaCiclo.Fase.CONSEQUENCIA)) {
                ChampionsObjectiveTrackerApi.removeByName(nome, "pat_trk");
                ChampionsWorldMarkerApi.removeByName(nome, "pat_mrk");
                MARCADOR.remove(e.getKey());
                it.remove();
                continue;
            }
            if (c.rastreio.tracker) {
                // Title is class, phase and the time left in the phase as a clock.
                long seg = Math.max(0, (f.fimFase(c) - agora) / 1000);
                // A trava do foco aparece na linha do alvo, não no título.
                String titulo = PatrulhaTextos.t(p, "mundo.patrulha.classe." + (f.ehEco() ? "eco" : f.classe))
                        + " — " + PatrulhaTextos.t(p, "mundo.patrulha.fase." + f.faseCliente())
                        + "  " + relogio(seg);
                int feitos = 0, total = 0; String linha = "";
                int ordem = f.ordemAtual();
                for (PatrulhaFenda.Objetivo o : f.objetivos) {
                    total++;
                    if (o.ok()) feitos++;
                    boolean vale = !o.ok() && ("chefe".equals(o.tipo)
                            ? f.faseEnum() == FendaCiclo.Fase.CHEFE : o.ordem == ordem);
                    // The line shows the first objective that counts now, by the same rule as
                    // "vale" in the journal.
                    if (vale && linha.isEmpty()) {
                        linha = "chefe".equals(o.tipo) ? PatrulhaTextos.t(p, "mundo.patrulha.trk.chefe")
                                : PatrulhaTextos.t(p, o.chave, o.feito, o.alvo);
                        if ("foco".equals(o.tipo) && !f.focoTrava.isEmpty())
                            linha += " · " + PatrulhaTextos.t(p, "mundo.patrulha.foco.curto." + f.focoTrava);
                    }
                }
                // During SINAIS a fixed text replaces the objective line.
                if (f.faseEnum() == FendaCiclo.Fase.SINAIS) linha = PatrulhaTextos.t(p, "mundo.patrulha.trk.sinais");
                // Progress is done over total: 1 of 3 done shows 1/3; with no objectives the total
                // becomes 1, showing 0/1.
                ChampionsObjectiveTrackerApi.showByName(nome, "pat_trk", titulo, linha, feitos, Math.max(1, total));
            }
            // The marker is sent once per target, not every second, and stays until tracking ends
            // or changes.
            if (c.rastreio.marcador && !f.id.equals(MARCADOR.get(e.getKey()))) {
                // Uma seta por vez, mandada só quando a fenda rastreada muda.
                ChampionsWorldMarkerApi.showFixedByName(nome, "pat_mrk", f.dim,
                        f.x, f.y + 1.5, f.z, 0xFF6FC3FF, "", false, 12.0);
                MARCADOR.put(e.getKey(), f.id);
            }
        }
    }

    /** Duração em formato de relógio: "12:05" ou "1:02:03". */
    static String relogio(long s) {
        // 725 seconds gives h 0, m 12, ss 5, shown "12:05"; 3723 gives "1:02:03".
        long h = s / 3600, m = s % 3600 / 60, ss = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, ss) : String.format("%d:%02d", m, ss);
    }

    // --------------------------------------------------------------------
    //  Efeitos das fendas no cliente
    // --------------------------------------------------------------------

    private static void fx(MinecraftServer s, long agora) {
        // Returns early when there is no fenda to show and no client still holding effects to
        // erase.
        if (PatrulhaDiretor.FENDAS.isEmpty() && FX_ENVIADO.isEmpty()) return;
        PatrulhaConfig c = PatrulhaConfig.get();
        // Monta o JSON de cada fenda visível uma vez e reusa para todos.
        List<PatrulhaFenda> visiveis = new ArrayList<>();
        Map<String, com.google.gson.JsonObject> jsons = new HashMap<>();
        Map<String, String> chaves = new HashMap<>();
        for (PatrulhaFenda f : PatrulhaDiretor.FENDAS.values()) {
            FendaCiclo.Fase fase = f.faseEnum();
            // A non-eco in CONSEQUENCIA is hidden after a defeat but stays visible after a
            // victory.
            if (!f.ehEco() && fase == FendaCiclo.Fase.CONSEQUENCIA && !f.vitoria) continue;
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("id", f.id); o.addProperty("x", f.x); o.addProperty("y", f.y); o.addProperty("z", f.z);
            o.addProperty("fase", f.faseCliente());
            o.addProperty("classe", f.classe); o.addProperty("vit", f.vitoria);
            // The beacon is on only when the config allows it and the phase is SINAIS or ABERTA.
            o.addProperty("farol", c.rastreio.farol && (fase == FendaCiclo.Fase.SINAIS
                    || fase == FendaCiclo.Fase.ABERTA));
            com.google.gson.JsonArray fo = new com.google.gson.JsonArray();
            // Cada foco ainda aberto: posição e progresso de 0 a 1.
            for (PatrulhaFenda.Foco x : f.focos) {
                if (x.feito) continue;
                com.google.gson.JsonArray q = new com.google.gson.JsonArray();
                q.add(x.x); q.add(x.y); q.add(x.z);
                // Progress over focoSegundos, floored at 2 and capped at 1: focoSegundos 10 with
                // progresso 5 gives 0.5; focoSegundos 0 uses 2.
                q.add(Math.min(1f, x.progresso / (float) Math.max(2, c.diretor.focoSegundos)));
                fo.add(q);
            }
            o.add("focos", fo);
            // A chave de comparação fica sem o "t", que muda a cada envio.
            chaves.put(f.id, o.toString());
            // "t" is milliseconds since the phase began, added after the key was taken.
            o.addProperty("t", agora - f.inicioFase);
            jsons.put(f.id, o); visiveis.add(f);
        }
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            StringBuilder chave = new StringBuilder();
            // A player gets a fenda when in its level, with m_20275_ at most 65,536 and not in
            // naSala; the player's key joins those fendas' keys in map order.
            for (PatrulhaFenda f : visiveis)
                if (PatrulhaMundo.mesmoNivel(p.m_9236_(), f.dim)
                        && !(p.m_20275_(f.x, f.y, f.z) > 65_536.0) && !f.naSala.contains(p.m_20148_())) {
                    a.add(jsons.get(f.id));
                    chave.append(chaves.get(f.id));
                }
            String antes = FX_ENVIADO.get(p.m_20148_());
            // Nothing visible and nothing sent before: no message.
            if (a.isEmpty() && antes == null) continue;
            String k = chave.toString();
            Long em = FX_EM.get(p.m_20148_());
            // An unchanged set is resent only after 8000 ms, e.g. sent at 0 it goes again from
            // 8000 on, which refreshes "t".
            if (k.equals(antes) && em != null && agora - em < 8000) continue;
            // On an empty list the entry is dropped, so the clearing message goes once; the next
            // pass with nothing visible hits the skip above.
            if (a.isEmpty()) FX_ENVIADO.remove(p.m_20148_());
            else FX_ENVIADO.put(p.m_20148_(), k);
            FX_EM.put(p.m_20148_(), agora);
            com.google.gson.JsonObject env = new com.google.gson.JsonObject();
            env.add("f", a);
            // A dimensão do jogador, para o cliente casar com a das fendas.
            env.addProperty("dim", p.m_284548_().m_46472_().m_135782_().toString());
            NetworkHandler.sendToPlayer(new MundoAvisoS2C("pat_fx", env.toString()), p);
        }
    }

    private static void limparClientes(MinecraftServer s) {
        // Each online player loses tracker and marker and gets an empty effects list, then the
        // tracking, marker, effects and viewing maps are cleared.
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            String nome = p.m_36316_().getName();
            ChampionsObjectiveTrackerApi.removeByName(nome, "pat_trk");
            ChampionsWorldMarkerApi.removeByName(nome, "pat_mrk");
            NetworkHandler.sendToPlayer(new MundoAvisoS2C("pat_fx", "{\"f\":[]}"), p);
        }
        RASTREIO.clear(); MARCADOR.clear(); FX_ENVIADO.clear();
        VENDO.clear(); ULTIMO_ESTADO.clear();
    }

    // --------------------------------------------------------------
    //  Admin e auditoria
    // --------------------------------------------------------------

    static String status() {
        // Admin summary: switch, callback, point count, director mode, warning, viewers, then one
        // line per fenda.
        PatrulhaConfig c = PatrulhaConfig.get();
        StringBuilder sb = new StringBuilder("[Patrulha] ")
                .append(MundoConfig.ligado("patrulha") ? "LIGADA" : "desligada")
                .append(" | Skript ").append(callback != null ? "ok" : "AUSENTE (89_champions_patrulha.sk)")
                .append(" | pontos ").append(c.pontos.size())
                .append(" | diretor ").append(c.diretor.automatico ? "automático" : "manual");
        if (!avisoPontos().isEmpty()) sb.append("\n").append(avisoPontos());
        sb.append(" | vendo a página ").append(VENDO.size());
        // Minutes until the director's next attempt, floored and shown as 0 once due; printed only
        // in automatic mode with proxima above 0.
        long falta = PatrulhaDiretor.proxima - System.currentTimeMillis();
        if (c.diretor.automatico && PatrulhaDiretor.proxima > 0)
            sb.append(" (próxima tentativa em ").append(Math.max(0, falta / 60000)).append(" min)");
        for (PatrulhaFenda f : PatrulhaDiretor.FENDAS.values()) {
            sb.append("\n ").append(f.id).append(' ').append(f.ehEco() ? "eco" : f.classe)
                    .append('/').append(f.tipo).append(" @").append(f.ponto).append(' ')
                    .append(f.faseCliente()).append(' ')
                    .append(relogio(Math.max(0, (f.fimFase(c) - System.currentTimeMillis()) / 1000)))
                    .append(" vivos=").append(f.vivos.size()).append(" partes=").append(f.partes.size());
            for (PatrulhaFenda.Objetivo o : f.objetivos)
                sb.append(" [").append(o.id).append(' ').append(o.feito).append('/').append(o.alvo).append(']');
            // The room count is printed only for fendas with an instance.
            if (f.instancia != null) sb.append(" sala=").append(f.naSala.size());
        }
        return sb.toString();
    }

    /** Quantas entidades vivas a Patrulha está segurando. */
    static int contarEntidades(MinecraftServer s) {
        // Counts ids in each fenda's vivos whose entity is found in that fenda's level and passes
        // m_6084_; a fenda whose level is not found adds nothing.
        int n = 0;
        for (PatrulhaFenda f : PatrulhaDiretor.FENDAS.values()) {
            ServerLevel l = PatrulhaMundo.nivel(s, f.dim);
            if (l == null) continue;
            for (UUID u : f.vivos) {
                Entity e = l.m_8791_(u);
                if (e != null && e.m_6084_()) n++;
            }
        }
        return n;
    }
}
