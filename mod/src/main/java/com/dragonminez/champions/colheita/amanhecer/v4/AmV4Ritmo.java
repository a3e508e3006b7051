package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.amanhecer.AmCorridaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaDados;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.servidor.AmCorridaPonte;
import com.dragonminez.champions.colheita.servidor.AmV4Ponte;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A corrida no servidor: recebe os relatórios de ritmo de cada jogador, conta a plateia e, durante
 * a aurora, emite a pontuação ("pct") com a força da multidão e o histograma de níveis.
 */
public final class AmV4Ritmo {

    private AmV4Ritmo() {}

    /** Configuração padrão, usada quando a v4 não traz a da corrida. */
    static final AmV4CorridaConfig PADRAO = new AmV4CorridaConfig().normalizar();

    public static AmV4CorridaConfig cfg() {
        AmV4CorridaConfig c = AmV4Servidor.cfg().corrida;
        return c != null ? c : PADRAO;
    }

    /** A corrida está de pé (separada do ligado geral — dá pra desligar só o jogo). */
    public static boolean ligado() { return AmV4Servidor.ligado() && cfg().ligado(AmV4Servidor.cfg()); }

    /** O que o servidor sabe sobre a corrida de cada jogador. */
    static final class Estado {
        long aceitoMs;                          // último relatório aceito
        long carimbo;                           // carimbo do último relatório
        String id = "";                         // id da corrida dele
        int acertos;
        int perfeitos;
        int notas;
        int carga;
        final long[] hT = new long[8];          // histórico recente
        final int[] hAc = new int[8];
        final int[] hNo = new int[8];
        int hN;
        int hI;
    }

    /**
     * Keyed by player UUID; entries leave only through the cleanup in passo and through limpar.
     */
    static final Map<UUID, Estado> POR = new HashMap<>();

    /** Diagnóstico (status). */
    public static long recebidos, aceitos, recusados, recomecos, ativos, pcts;
    static long ultimoPct;

    /**
     * Aceita (ou recusa) um relatório. Retorna true se entrou na contagem.
     * {@code servidorMs}: agora no servidor; {@code carimbo}: o carimbo do relatório.
     */
    public static boolean receber(ServerPlayer p, String bloco, long carimbo, long servidorMs) {
        recebidos++;
        if (p == null || !ligado()) return false;
        AmV4CorridaConfig k = cfg();
        // só na aurora ou no amanhecer, e só para quem está na plateia
        String ato = AmCorridaPonte.bloco();
        if (!"aurora".equals(ato) && !"amanhecer".equals(ato)) { recusados++; return false; }
        AmCorridaCalc.Relatorio r = AmCorridaCalc.lerRelatorio(bloco);
        if (r == null) { recusados++; return false; }
        if (!AmCorridaPonte.daPlateia(p)) { recusados++; return false; }

        // The entry is created before the verdict, so a refused player keeps one with aceitoMs 0.
        // Readers treat that as no rhythm, and the cleanup in passo drops it.
        Estado e = POR.computeIfAbsent(p.m_20148_(), x -> new Estado());
        AmCorridaCalc.Veredito v = AmCorridaCalc.conferir(
                new AmCorridaCalc.Anterior(e.id, e.acertos, e.perfeitos, e.notas, e.carimbo, e.aceitoMs),
                r, carimbo, servidorMs,
                AmV4Servidor.cfg().janelas.latMaxMs, k.relatorioMinMs);
        if (v != AmCorridaCalc.Veredito.ACEITO && v != AmCorridaCalc.Veredito.RECOMECO) { recusados++; return false; }
        if (v == AmCorridaCalc.Veredito.RECOMECO) recomecos++;
        // fora da mesma corrida já aceita, o histórico é de outra: zera para o delta não somar acertos antigos
        boolean mesmo = v == AmCorridaCalc.Veredito.ACEITO && e.aceitoMs > 0 && r.id().equals(e.id);
        if (!mesmo) { e.hN = 0; e.hI = 0; }

        e.id = r.id();
        e.acertos = r.acertos(); e.perfeitos = r.perfeitos();
        e.notas = r.notas(); e.carga = r.carga();
        e.aceitoMs = servidorMs; e.carimbo = carimbo;
        // Ring of 8: hI is the next slot to write and hN is the count of valid slots, capped at 8.
        // After nine reports hI is 1 and slot 1 holds the oldest sample.
        e.hT[e.hI] = servidorMs;
        e.hAc[e.hI] = r.acertos();
        e.hNo[e.hI] = r.notas();
        e.hI = (e.hI + 1) % e.hT.length;
        e.hN = Math.min(e.hN + 1, e.hT.length);
        aceitos++;
        // ativos counts accepted reports, not distinct players.
        if (k.antiAfk) { AmCorridaPonte.marcarAtivo(p); ativos++; }
        AmV4Servidor.obs("ritmo", p.m_20148_(), r.id(), r.acertos(), r.notas(), r.carga());
        return true;
    }

    /** A corrida dele segue de pé: houve relatório aceito há pouco. */
    public static boolean recente(ServerPlayer p, long agora) {
        if (p == null || POR.isEmpty() || !ligado()) return false;
        Estado e = POR.get(p.m_20148_());
        return e != null && e.aceitoMs > 0
                && agora - e.aceitoMs <= Math.round(cfg().ritmoValidadeSegundos * 1000.0);
    }

    /** Sem ritmo recente: conta se o jogador está segurando (ou carregando ki, se configurado). */
    static boolean segurandoSemRitmo(ServerPlayer p, long agora) {
        long[] x = AmV4Servidor.SEGURA.get(p.m_20148_());
        // A fresh holding record decides on its own. Only a stale or absent record falls back to
        // ki charging, and only when that is configured.
        if (x != null && agora - x[2] <= AmV4Servidor.ms(AmV4Servidor.cfg().choque.validadeSegundos)) {
            return x[0] == 1L;
        }
        return AmV4Servidor.cfg().choque.contaCarregandoKi && AmCorridaPonte.carregando(p);
    }

    /** Delta de acertos/notas desde {@code desde}, pelo histórico recente; sem referência, os totais. */
    static int[] delta(Estado e, long desde) {
        int ref = -1;
        // Walks from the newest sample to the oldest; with hI at 0 the first slot read is 7. The
        // first sample at or before desde is the reference, so 30 hits now and 22 there give a
        // delta of 8. If every kept sample is newer, the whole run's totals are returned.
        for (int k = 0; k < e.hN; k++) {
            int i = Math.floorMod(e.hI - 1 - k, e.hT.length);
            if (e.hT[i] <= desde) { ref = i; break; }
        }
        if (ref < 0) return new int[] { e.acertos, e.notas };
        return new int[] { e.acertos - e.hAc[ref], e.notas - e.hNo[ref] };
    }

    /**
     * Conta a plateia agora. Preenche {@code histOut[nível]} e devolve {ativos, força da multidão}.
     */
    static double[] contar(List<ServerPlayer> plateia, long agora, int[] histOut) {
        AmV4CorridaConfig k = cfg();
        int n = plateia.size(), ativosAgora = 0;
        int[] ac = new int[n], no = new int[n];
        boolean[] sg = new boolean[n];
        long validade = Math.round(k.ritmoValidadeSegundos * 1000.0);
        for (int i = 0; i < n; i++) {
            ServerPlayer p = plateia.get(i);
            Estado e = POR.get(p.m_20148_());
            boolean rit = e != null && e.aceitoMs > 0 && agora - e.aceitoMs <= validade;
            boolean seg = !rit && segurandoSemRitmo(p, agora);
            if (rit) {
                int[] d = delta(e, agora - k.forcaJanelaMs);
                ac[i] = d[0]; no[i] = d[1];
                // histOut needs a slot for every level nivelDe can return; anexar passes 5.
                histOut[AmCorridaCalc.nivelDe(e.carga)]++;
            } else if (seg) {
                // Holding without rhythm counts at level 0 and adds no hits or notes, since ac and
                // no stay 0.
                histOut[0]++;
            }
            sg[i] = seg;
            if (rit || seg) ativosAgora++;
        }
        return new double[] { ativosAgora, AmCorridaCalc.forcaMultidao(
                ac, no, sg, n, n, k.pesoSegura) };
    }

    /** Passo da corrida: faxina, pausa do combate na aurora fixa e emissão do "pct" a cada intervalo. */
    public static void passo(MinecraftServer s, AmanhecerDados d,
                      AmanhecerServico.Etapa e, List<ServerPlayer> part, long agora) {
        if (!ligado()) return;
        // faxina: corrida abandonada por muito tempo some (memória)
        if (POR.size() > 512 || agora % 60_000 < 260) {
            // Entries idle for more than two minutes are dropped, including those that were never
            // accepted.
            POR.values().removeIf(x -> agora - x.aceitoMs > 120_000L);
        }
        // na aurora fixa, perto da corrida, o combate fica pausado até o fim da aurora (+2 s)
        if (e == AmanhecerServico.Etapa.AURORA && semGolpesV3(d, agora)) {
            var cd = dados();
            if (cd != null) {
                // The pause ends at the aurora start plus its duration plus 2 s; start 10 000 with
                // 90.5 s gives 102 500. Each step repeats the call with the same end.
                AmV4Ponte.pausarCombate(
                        d.etapaInicioMs + Math.round(cd.auroraDur * 1000.0) + 2000L);
            }
        }
        if (e != AmanhecerServico.Etapa.AURORA) return;
        if (agora - ultimoPct < cfg().pctIntervaloMs) return;
        // The stamp is set before the empty-crowd check, so an empty crowd still uses up the
        // interval. After limpar, ultimoPct is 0 and the first pct goes out at once.
        ultimoPct = agora;
        List<ServerPlayer> pl = AmV4Servidor.plateia(part);
        if (pl.isEmpty()) return;
        JsonObject o = new JsonObject();
        o.addProperty("k", "pct");
        o.addProperty("id", "corrida");
        anexar(o, pl, agora, true);
        AmV4Servidor.enviar(part, o);
        pcts++;
    }

    /** Anexa a contagem da plateia ao pacote do choque. */
    public static void anexarChoque(JsonObject o, String id, List<ServerPlayer> pl, long agora) {
        if (!"choque".equals(id) || pl == null || pl.isEmpty() || !ligado()) return;
        // A failure while counting is swallowed, so the choque packet still goes out, possibly
        // without f and h.
        try {
            anexar(o, pl, agora, false);
        } catch (RuntimeException ignorar) { }
    }

    /**
     * Na aurora fixa, a partir de 2 s antes do início da corrida, os golpes da v3 ficam de fora.
     */
    public static boolean semGolpesV3(AmanhecerDados d, long agora) {
        try {
            if (!auroraFixa()) return false;
            double rel = (agora - d.etapaInicioMs) / 1000.0;
            // Seconds since the stage start; with inicioCorrida 30, the v3 golpes are off from 28
            // s. When show data is missing, the call throws and the catch returns false.
            return rel >= dados().inicioCorrida - 2.0;
        } catch (RuntimeException | LinkageError err) { return false; }
    }

    /** Dados da corrida do show atual; null se não der para ler. */
    static AmCorridaDados dados() {
        try { return AmCorridaDados.de(AmShow.get()); }
        catch (RuntimeException | LinkageError f) { return null; }
    }

    /** Aurora fixa: a corrida segue o show e o show traz uma curva fixa. */
    public static boolean auroraFixa() {
        if (!ligado() || !cfg().fixaSegueShow) return false;
        AmCorridaDados d = dados();
        return d != null && d.fixa;
    }

    /** No modo fixo, põe os lumes da aurora no ponto da curva publicada pelo show. */
    public static void auroraPct(AmanhecerDados d, long agora) {
        try {
            if (!auroraFixa() || d.metaLumes <= 0) return;
            // Lumes become metaLumes times the curve fraction at the elapsed seconds. When show
            // data is missing, the call throws and lumes stay unchanged.
            d.lumes = d.metaLumes * AmCorridaCalc.pctNaCurva(dados().pctFixa,
                    (agora - d.etapaInicioMs) / 1000.0);
        } catch (RuntimeException | LinkageError ignorar) { }
    }

    /** No modo fixo, o fim da aurora é o fim da curva do show; fora dele, agora. */
    public static long fimDaAurora(AmanhecerDados d, long agora) {
        try {
            if (!auroraFixa()) return agora;
            // Capped at now: start 10 000 with auroraDur 60 gives 70 000, but at now 50 000 it
            // returns 50 000.
            return Math.min(agora, d.etapaInicioMs + Math.round(dados().auroraDur * 1000.0));
        } catch (RuntimeException | LinkageError f) { return agora; }
    }

    /** Anexa a contagem da plateia: p/n/de/em (se pedido), a força e o histograma. */
    static void anexar(JsonObject o, List<ServerPlayer> pl, long agora, boolean comP) {
        int[] h = new int[5];
        double[] c = contar(pl, agora, h);
        if (comP) {
            // Rounded to three decimals, as f is below.
            o.addProperty("p", Math.round(AmV4Calc.pct((int) c[0], pl.size()) * 1000.0) / 1000.0);
            o.addProperty("n", (int) c[0]);
            o.addProperty("de", pl.size());
            o.addProperty("em", agora);
        }
        o.addProperty("f", Math.round(c[1] * 1000) / 1000.0);
        JsonArray a = new JsonArray();
        for (int x : h) a.add(x);
        o.add("h", a);
    }

    /** Publica a configuração da corrida no estado da v4. */
    public static void estado(JsonObject v4) {
        JsonObject c = new JsonObject();
        boolean on = ligado();
        c.addProperty("ativo", on);
        if (on) {
            AmV4CorridaConfig k = cfg();
            c.addProperty("v", 1);
            c.addProperty("dif", k.dificuldade);
            c.addProperty("perf", k.perfeitoMs);
            c.addProperty("bom", k.bomMs);
            c.addProperty("xq", k.extraQuadro);
            c.addProperty("corre", k.marchaCorre);
            c.addProperty("calAuto", k.calibragemAuto);
            c.addProperty("calPasso", k.calibragemPasso);
            c.addProperty("calTeto", k.calibragemTetoMs);
            c.addProperty("calGuarda", k.calibragemGuarda);
            c.addProperty("lat", k.latenciaMs);
            c.addProperty("carga", k.cargaContinua);
            c.addProperty("cargaC", k.cargaCompassos);
            c.addProperty("rel", k.relatorioIntervaloMs);
            c.addProperty("f1", k.farol1);
            c.addProperty("f2", k.farol2);
            c.addProperty("f3", k.farol3);
            c.addProperty("fa", k.farolAnima);
            c.addProperty("fx", k.feixes);
            c.addProperty("red", k.feixesReduzido);
            c.addProperty("sm", k.somaMacia);
            c.addProperty("hdr", k.hdr);
            c.addProperty("lz", k.luzes);
            c.addProperty("lzg", k.luzGanho);
            c.addProperty("lzt", k.luzTeto);
            c.addProperty("fm", k.feixesMinimo);
        }
        v4.add("corrida", c);
    }

    /**
     * The diagnostic counters are kept; only per-player state and the pct clock are reset.
     */
    public static void limpar() { POR.clear(); ultimoPct = 0L; }

    /** Zera os contadores de diagnóstico. */
    public static void zerarContadores() {
        recebidos = aceitos = recusados = recomecos = ativos = pcts = 0L;
    }

    public static String status() {
        AmV4CorridaConfig k = cfg();
        // Locale.ROOT keeps the decimal point the same whatever the server locale.
        return String.format(Locale.ROOT,
                "corrida %s (%s, perfeito %.0f / bom %.0f ms, cal %s, lat %.0f ms, carga %s, "
                        + "anti-AFK %s, feixes %s%s, %s, soma macia %.2f, luzes %s ×%.2f teto %.1f, "
                        + "mínimo %d feixes) | "
                        + "reports %d in / %d ok / %d refused / %d restarts | %d in the rhythm now | pct %d",
                ligado() ? "ON" : "OFF", k.dificuldade, k.perfeitoMs, k.bomMs,
                k.calibragemAuto ? "auto" : "fixa", k.latenciaMs,
                k.cargaContinua ? "contínua" : "DMZ",
                k.antiAfk ? "sim" : "não", k.feixes ? "on" : "off",
                k.feixesReduzido ? " reduzido" : "",
                k.hdr ? "composição HDR" : "sem HDR",
                k.somaMacia, k.luzes ? "on" : "off", k.luzGanho, k.luzTeto, k.feixesMinimo,
                recebidos, aceitos, recusados, recomecos, POR.size(), pcts);
    }
}
