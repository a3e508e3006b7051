package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.amanhecer.AmParticipaCalc;
import com.dragonminez.champions.colheita.servidor.AmV4ParticipaPonte;
import com.dragonminez.champions.colheita.servidor.AmanhecerDados;
import com.dragonminez.champions.colheita.servidor.AmanhecerServico;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Participação da plateia no braço v4: o estado na ficha, o nível sobreposto no amanhecer e as
 * reações do rei às janelas de ataque e aos salva-pd.
 */
public final class AmV4Participa {

    /**
     * System property checked by ativo(). It is read on every call, so it can be changed while the
     * server is running.
     */
    static final String P = "dragonminez.champions.amanhecer.v4.participa";

    private AmV4Participa() {}

    /** O bloco participa da config v4, criado se faltar. */
    public static AmV4ParticipaConfig cfg() {
        AmV4Config c = AmV4Servidor.cfg();
        // The block is created on the shared v4 config, so every later call sees and edits this
        // same instance.
        if (c.participa == null) c.participa = new AmV4ParticipaConfig();
        return c.participa;
    }

    /** Vigora quando a v4 está ligada, a chave ativo liga e a propriedade de sistema não diz false. */
    public static boolean ativo() {
        // A missing property counts as "true". Only "false", in any letter case, switches the arm
        // off, whatever the ativo key says.
        return AmV4Servidor.ligado()
                && cfg().ativo
                && !"false".equalsIgnoreCase(System.getProperty(P, "true"));
    }

    /** Escreve o bloco participa na ficha de estado. */
    public static void estado(JsonObject x, JsonObject pecas) {
        // x must not be null. Any failure in here is logged at debug level, and x is left without
        // a participa field.
        try {
            AmV4ParticipaConfig c = cfg();
            // pecas is optional and may be null.
            if (pecas != null) pecas.addProperty("participa", ativo());
            JsonObject o = new JsonObject();
            o.addProperty("solte", c.solte);
            o.addProperty("disp", c.disparo);
            o.addProperty("dVaga", c.disparoDaVaga);
            o.addProperty("chama", c.chama);
            // Every double goes out rounded to three decimals by r3.
            o.addProperty("chOp", r3(c.chamaOpacidade));
            o.addProperty("chTam", r3(c.chamaTamanho));
            o.addProperty("ch1p", r3(c.chamaPrimeiraPessoa));
            o.addProperty("chTeto", r3(c.chamaTetoTela));
            o.addProperty("chPalco", c.chamaPalcos);
            o.addProperty("chPalTam", r3(c.chamaPalcoTamanho));
            o.addProperty("marca", c.marcador);
            o.addProperty("pess", c.pessoais);
            o.addProperty("linha", c.linhaPortador);
            o.addProperty("seg", c.segura);
            o.addProperty("chipS", r3(c.solteChipDepois));
            o.addProperty("nivEm", r3(c.nivelEm));
            o.addProperty("nivCanto", c.nivelCartaoCanto);
            o.addProperty("reiCala", c.reiCalaComPrimario);
            o.addProperty("reiEsp", r3(c.reiFalaEspera));
            x.add("participa", o);
        } catch (RuntimeException | LinkageError erro) {
            AmV4Servidor.LOG.debug("[Amanhecer/v4/participa] state field failed: {}", erro.toString());
        }
    }

    /**
     * Rounds to three decimals, e.g. 0.3336 gives 0.334.
     */
    static double r3(double v) { return Math.round(v * 1000.0) / 1000.0; }

    /** Uma linha com a config e os contadores do braço. */
    public static String status() {
        AmV4ParticipaConfig c = cfg();
        // Locale.ROOT keeps a dot as the decimal mark on any server locale. nivelPadrao goes
        // through Math.round because it is printed with %d.
        return String.format(Locale.ROOT,
                "participa %s: solte=%s disparo=%s%s chama=%s (op %.2f, tam %.2f, 1p %.2f, teto %.2f, palcos %s %.2f) marcador=%s pessoais=%s linha=%s segura=%s chip=%.2fs | nivel=%s (em %.2f, espera %.1f, padrao %d; cartao %.2f%s; disparados %d) | rei=%s [%s]%s%s (atraso %.2f, intervalo %.1f, cala=%s espera %.1f; reacoes %d)",
                ativo() ? "on" : "off",
                c.solte, c.disparo, c.disparoDaVaga ? " (da vaga)" : "", c.chama,
                c.chamaOpacidade, c.chamaTamanho, c.chamaPrimeiraPessoa, c.chamaTetoTela,
                c.chamaPalcos, c.chamaPalcoTamanho,
                c.marcador, c.pessoais, c.linhaPortador, c.segura, c.solteChipDepois,
                c.nivelSobreposto, c.nivelEm, c.nivelEspera, Math.round(c.nivelPadrao),
                c.nivelCartaoEm, c.nivelCartaoCanto ? " canto" : "", nivelDisparos,
                c.rei, c.reiJanelas, c.reiLutas ? " +lutas" : "", c.reiAurora ? " +aurora" : "",
                c.reiAtraso, c.reiIntervalo, c.reiCalaComPrimario, c.reiFalaEspera, reacoes);
    }

    // === o passo ===

    /** Chaves já tratadas no bloco atual; zeradas quando o bloco muda. */
    static final Set<String> REAGIDAS = new HashSet<>();
    /** O bloco dono das reagidas (bloco@início da etapa). */
    static String chaveBloco = "";
    /** Época da última reação do rei, para o intervalo mínimo. */
    static long ultimaReacao = Long.MIN_VALUE / 2;
    /** Alternância das reações fracas entre as variantes 1 e 2. */
    static int alternaFraca = 0;
    /** Falhas do passo: só uma em cada 200 vai ao log. */
    static int falhas = 0;
    public static long reacoes = 0;
    public static long nivelDisparos = 0;

    /** Zera o estado do passo e os contadores. */
    public static void limpar() {
        REAGIDAS.clear();
        chaveBloco = "";
        // Half of Long.MIN_VALUE, so that epoca minus it in reagir cannot overflow and the first
        // reaction always clears the interval.
        ultimaReacao = Long.MIN_VALUE / 2;
        alternaFraca = 0;
        reacoes = 0;
        nivelDisparos = 0;
    }

    /** Um passo do servidor: troca de bloco, nível sobreposto e reações do rei. */
    public static void passo(MinecraftServer s, AmanhecerDados d, AmV4Dados v,
                             AmanhecerServico.Etapa e, long agora) {
        try {
            // A null argument, or the arm being off (see ativo), makes the whole step do nothing.
            if (s == null || d == null || v == null || e == null || !ativo()) return;
            AmV4ParticipaConfig c = cfg();
            // The stage start time is part of the key, so re-entering the same stage makes a new
            // block whose windows can react again.
            String k = e.bloco() + "@" + d.etapaInicioMs;
            // REAGIDAS only ever holds keys of the current block.
            if (!k.equals(chaveBloco)) { chaveBloco = k; REAGIDAS.clear(); }
            if (c.nivelSobreposto && e == AmanhecerServico.Etapa.AMANHECER) nivel(s, d, v, c, agora);
            if (c.rei) {
                reiJanelas(s, e, c, agora);
                reiSalvaPd(s, c, agora);
            }
        } catch (RuntimeException | LinkageError erro) {
            // Logs the 1st, 201st, 401st failure and so on. The others are counted but not logged.
            if (falhas++ % 200 == 0)
                AmV4Servidor.LOG.warn("[Amanhecer/v4/participa] step failed: {}", erro.toString());
        }
    }

    // === o nível sobreposto ===

    static void nivel(MinecraftServer s, AmanhecerDados d, AmV4Dados v,
                      AmV4ParticipaConfig c, long agora) {
        // A level overlay stamped from 1 s before this block's start onward belongs to this block
        // and ends the method. Older ones are removed.
        for (int n = 1; n <= 3; n++) {
            Long ep = d.sobrepostos.get("nivel_" + n);
            if (ep == null) continue;
            if (ep >= d.etapaInicioMs - 1000) return; // já há um nível deste bloco
            d.sobrepostos.remove("nivel_" + n); // sobra de um bloco anterior
            d.m_77762_();
        }
        double t = (agora - d.etapaInicioMs) / 1000.0;
        // With nivelEm 30 the level can fire only while t is between 29.5 and 60 s into the block.
        if (t < c.nivelEm - 0.5 || t > c.nivelEm + 30.0) return; // fora da janela do nível
        int n = v.nivel;
        boolean padrao = false;
        if (n <= 0) {
            // With nivelEspera 2 the default waits until t reaches 32 s. A nivelPadrao that rounds
            // to 0 disables it.
            int p = (int) Math.round(c.nivelPadrao);
            // Sem nível conhecido: o padrão só entra depois da espera (0 desliga).
            if (p <= 0 || t < c.nivelEm + c.nivelEspera) return;
            n = p;
            padrao = true;
        }
        // The level is clamped to 1..3, so a nivel of 5 fires nivel_3.
        n = Math.max(1, Math.min(3, n));
        String id = "nivel_" + n;
        // The epoch is anchored to the block start rather than to agora. A start of 10000 ms with
        // nivelEm 30 gives 40000, whichever step fires it.
        long epoca = d.etapaInicioMs + Math.round(c.nivelEm * 1000.0);
        if (AmV4ParticipaPonte.disparar(s, id, epoca)) {
            // The counter and the log only move when the bridge reports a fire.
            nivelDisparos++;
            AmV4Servidor.LOG.info("[Amanhecer/v4/participa] overlay {} at {} (block t {}{})",
                    id, epoca, String.format(Locale.ROOT, "%.2f", c.nivelEm),
                    padrao ? ", the level was late: the default" : "");
            AmV4Servidor.obs("nivel_sobreposto", id, epoca, padrao);
        }
    }

    // === o rei na arena ===

    static String lugar(AmanhecerServico.Etapa e) {
        // Only these three stages count as ground. Every other stage gives the air variant.
        return (e == AmanhecerServico.Etapa.GUARDIAO1 || e == AmanhecerServico.Etapa.GUARDIAO2
                || e == AmanhecerServico.Etapa.BATIDA1) ? "chao" : "ar";
    }

    /**
     * Splits on commas and trims. Blank pieces are dropped, and null gives an empty set.
     */
    static Set<String> ids(String lista) {
        Set<String> r = new HashSet<>();
        if (lista == null) return r;
        for (String p : lista.split(",")) if (!p.isBlank()) r.add(p.trim());
        return r;
    }

    static void reiJanelas(MinecraftServer s, AmanhecerServico.Etapa e, AmV4ParticipaConfig c, long agora) {
        if (c.reiJanelas == null || c.reiJanelas.isBlank() || AmV4Servidor.JANELAS.isEmpty()) return;
        Set<String> ids = ids(c.reiJanelas);
        // Seconds to ms: reiAtraso 0.25 gives 250.
        long atraso = Math.round(c.reiAtraso * 1000.0);
        for (AmV4Servidor.Janela j : AmV4Servidor.JANELAS.values()) {
            if (!"ataque".equals(j.verbo) || !j.aberta) continue;
            // Only open attack windows whose id is listed, and whose key is not yet handled in
            // this block, qualify.
            if (!ids.contains(j.id) || REAGIDAS.contains(j.chave)) continue;
            long alvo = j.impacto + atraso;
            // A reaction may start up to 120 ms before the delayed impact.
            if (agora < alvo - 120) continue; // o impacto (com o atraso) ainda não chegou
            // The key is marked before the age check. Each window key is therefore considered once
            // per block, even when it is too old or reagir declines it.
            REAGIDAS.add(j.chave);
            if (agora - alvo > 3000) continue; // passou há mais de 3 s: marca sem reagir
            // The reaction is never scheduled less than 100 ms ahead. plateia is floored at 1
            // before it reaches pct.
            reagir(s, lugar(e), AmV4Calc.pct(j.part.size(), Math.max(1, j.plateia)), Math.max(alvo, agora + 100), j.id);
        }
    }

    static void reiSalvaPd(MinecraftServer s, AmV4ParticipaConfig c, long agora) {
        AmV4ParticipaPonte.SalvaPd j = AmV4ParticipaPonte.salvaPd();
        if (j == null || REAGIDAS.contains(j.chave())) return;
        // The key is marked before the filters, so turning on reiLutas or reiAurora later does not
        // replay the same salva-pd.
        REAGIDAS.add(j.chave());
        if (j.luta() ? !c.reiLutas : !c.reiAurora) return; // a chave recusada já fica marcada
        // Only salva-pds that counted and are no older than 3 s draw a reaction.
        if (!j.valeu() || agora - j.impacto() > 3000) return;
        // Fights react on the ground, auroras in the air.
        reagir(s, j.luta() ? "chao" : "ar", j.frac(), Math.max(j.impacto(), agora + 100), j.id());
    }

    /** Uma reação do rei, respeitando o intervalo mínimo entre reações. */
    static void reagir(MinecraftServer s, String lugar, double frac, long epoca, String de) {
        // The interval is measured between scheduled epochs, not step times. reiIntervalo 4 means
        // 4000 ms, and 0 lets every reaction through.
        if (epoca - ultimaReacao < Math.round(cfg().reiIntervalo * 1000.0)) return;
        String b = AmParticipaCalc.balde(frac);
        // Weak reactions alternate between variants 1 and 2. Other buckets always use 1.
        int i = "fraca".equals(b) ? 1 + (alternaFraca % 2) : 1;
        String id = "pt_rei_" + lugar + "_" + b + "_" + i;
        // If the bridge refuses, no state changes, so the alternation and the interval stay as
        // they were. The caller has already marked the key, so the same window is not retried.
        if (!AmV4ParticipaPonte.vivo(s, id, epoca)) return;
        if ("fraca".equals(b)) alternaFraca++;
        ultimaReacao = epoca;
        reacoes++;
        AmV4Servidor.LOG.info("[Amanhecer/v4/participa] the King reacts: {} ({} at {}%)", id, de, Math.round(frac * 100));
        AmV4Servidor.obs("pt_rei", id, de, frac, epoca);
    }
}
