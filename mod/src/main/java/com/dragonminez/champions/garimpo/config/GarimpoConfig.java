/*
 * Loads and holds the runtime settings of the collection event from a config folder: one general
 * JSON file becomes the immutable Geral, and each JSON file in the levels folder becomes a
 * GarimpoNivel. carregar must run first. It fixes the folder, writes default files only where they
 * are absent, and then calls recarregar. recarregar builds a new Geral and a new level map off to
 * the side and replaces the volatile references only after the general file has parsed. Callers
 * read whichever snapshot the static getters hold at that moment. registrar adds or replaces one
 * level in memory, and the next reload from disk drops that change.
 */
package com.dragonminez.champions.garimpo.config;

import com.dragonminez.champions.garimpo.config.GarimpoNivel.Leitor;
import com.dragonminez.champions.garimpo.regras.BonusFim;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config runtime da Coleta Universal: geral.json + niveis/*.json em dragonminez/garimpo/.
 * Falha isolada por arquivo; troca da config substitui a referência volátil inteira.
 */
public final class GarimpoConfig {

    /**
     * Private constructor: all state and access are static, so the class is never instantiated.
     */
    private GarimpoConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");

    /**
     * Built from an empty JSON object so a usable Geral exists before carregar runs. The warnings
     * list passed here is never stored.
     */
    private static volatile Geral geral = new Geral(new JsonObject(), new ArrayList<>());
    /**
     * Starts with the four built-in levels so lookups work before any file has been read. A
     * successful recarregar replaces them with whatever the levels folder holds.
     */
    private static volatile Map<String, GarimpoNivel> niveis = padraoNiveis();
    /**
     * Holds the warnings from the last successful recarregar as an immutable copy. registrar does
     * not add to it.
     */
    private static volatile List<String> avisos = List.of();
    /**
     * Null until carregar sets it. While it is null, recarregar returns "sem pasta" without
     * touching any state.
     */
    private static volatile Path pasta;

    public static Geral geral() { return geral; }

    /**
     * Copies the current map's values on every call and sorts the copy by ordem, so callers get a
     * fresh list they may change. List.sort is stable, so levels with equal ordem keep map
     * insertion order. After a reload that is the sorted file-name order.
     */
    public static List<GarimpoNivel> niveis() {
        List<GarimpoNivel> lista = new ArrayList<>(niveis.values());
        lista.sort(Comparator.comparingInt(n -> n.ordem));
        return lista;
    }

    /**
     * A null id returns null instead of reaching the map, and an unknown id also returns null, so
     * callers must check the result.
     */
    public static GarimpoNivel nivel(String id) {
        return id == null ? null : niveis.get(id);
    }

    public static List<String> avisos() { return avisos; }

    /* ───────── Geral ───────── */

    public static final class Geral {
        // agenda
        public final boolean ativo;
        /**
         * Each field is final and set once in the constructor below, so a Geral never changes
         * after it is built. A reload swaps in a whole new object instead.
         */
        public final List<String> horarios;
        public final String fuso;
        public final boolean agendaAutomatica;
        public final int quorumMin;
        // tempos da rodada
        public final GarimpoRegras.Tempos tempos;
        // portal
        public final double raioAnel;
        public final double raioZona;
        public final boolean anelSemKi;
        // veios
        public final boolean exigirBalanco;
        public final long golpeMinMs;
        public final int kiGolpes;
        public final long kiRecargaMs;
        public final int fraturaMult;
        public final int fraturaTrocaGolpes;
        public final int abertoSeguidas;
        public final int abertoBonus;
        public final long avisoVeioMs;
        public final double reservaFrente;
        public final double alcance;
        public final double fraturaAngulo;
        public final double pesoRaroMeio;
        public final double pesoRaroExterno;
        public final double multInstavel;
        public final double instavelChance;
        // extratoras
        public final double velBase;
        public final double velPorAliado;
        public final double velMax;
        public final double kiBonus;
        public final double capturaSeg;
        public final double presencaJanelaSeg;
        public final double bonusPortador;
        public final double superaquecimento;
        public final int lotacaoRef;
        // cápsulas
        public final double lentidao;
        public final double chaoSeg;
        public final double pegarRaio;
        // katchin
        public final double chuvaSeg;
        public final int chuvaPedras;
        public final int katchinVidaMin;
        public final int katchinVidaPorJogador;
        public final double katchinAvisoSeg;   // lido da seção "tempos"
        // desabamento
        public final double[] desRaios;
        public final double[] desMarcosSeg;
        public final double danoPctSeg;
        public final double multCentro;
        public final double desligaC;
        public final double desligaB;
        public final double desligaA;
        // queda
        public final double[] esperasSeg;
        public final double resetSeg;
        public final double cascaSeg;
        public final double saqueadorGraca;
        public final double saqueadorSeg;
        public final double mesmoAlvoJanelaSeg;
        public final double[] mesmoAlvo;
        // doca
        public final long guardarMs;
        public final double raioAnti;
        public final double empurrarSeg;
        public final double afkSeg;
        // antiabuso
        public final int acoesMin;
        public final double movimentoMinSeg;
        public final double contaMinDias;
        public final double contaMinHoras;
        public final int maxPorIp;
        public final List<String> ipsIgnorados;
        // reduzido
        public final double tpsEntra;
        public final double tpsSai;
        public final double janelaSeg;
        public final double veiosMult;
        public final double pedrasMult;
        /* rede (Hz) + TP opt-in */
        public final double mundoHz;
        public final double cargaHz;
        public final double estadoHz;
        public final boolean tpParticipacao;
        /* tremor + sons por momento (cliente; som = id@volume@tom) */
        public final boolean tremorLigado;
        public final double tremorIntensidade;
        public final Map<String, String> tremorSons;   // chaves = TREMOR_MOMENTOS; "" = sem som
        /**
         * TREMOR_MOMENTOS and TREMOR_SONS_PADRAO are parallel arrays read by the same index in the
         * constructor and in padraoJson. They must keep the same length and order, or a moment
         * gets the wrong default sound or the loop runs past the end of the shorter array.
         */
        public static final String[] TREMOR_MOMENTOS =
                {"katchin", "erupcao", "erupcao_pulso", "desabamento", "desabamento_pulso", "veio_raro"};
        public static final String[] TREMOR_SONS_PADRAO =
                {"minecraft:block.respawn_anchor.deplete@1.0@0.5",      // katchin
                 "minecraft:block.end_portal.spawn@0.8@0.6",            // erupção
                 "minecraft:entity.generic.explode@0.45@0.6",           // pulso da erupção
                 "minecraft:entity.lightning_bolt.thunder@1.0@0.45",    // desabamento
                 "minecraft:block.deepslate.break@1.0@0.4",             // pulso do desabamento
                 ""};                                                   // veio raro: sem som
        // bônus do fim
        public final boolean bonusFimAtivo;
        public final int bonusFimPct;
        /* desabamento: modo do dano + danoPctEtapas */
        public final boolean desVidaExata;         // true = "vida", false = "golpe"
        public final double[] danoPctEtapas;       // valores cortados em [0,1]
        /* doca + saída */
        public final boolean docaBarreira;
        public final double combateSeg;
        public final int docaTravaTicks;
        public final boolean docaDica;
        public final boolean saidaSegurar;
        public final double saidaSegurarSeg;
        public final boolean saidaBarra;
        public final boolean punhoAmigoNaColeta;   // default false

        /**
         * Every section gets its own Leitor with a dotted prefix such as "agenda.", so warnings
         * name the full path of the bad key. Each read passes a default and bounds. Problems are
         * appended to the caller's avisos list, which this constructor writes to directly.
         */
        Geral(JsonObject j, List<String> avisos) {
            Leitor r = new Leitor(j, avisos);
            this.ativo = r.logico("ativo", false);

            Leitor a = new Leitor(r.secao("agenda"), avisos, "agenda.");
            this.horarios = a.lista("horarios", List.of("14:00", "21:00"));
            this.fuso = a.texto("fuso", "America/Sao_Paulo");
            this.agendaAutomatica = a.logico("automatica", true);
            this.quorumMin = a.inteiro("quorumMin", 6, 1, 200);

            Leitor t = new Leitor(r.secao("tempos"), avisos, "tempos.");
            GarimpoRegras.Tempos dt = GarimpoRegras.Tempos.padrao();
            // The lower bound passed for each phase time is the value just read for the previous
            // phase. This chains chegada, tregua, extratoras, katchin, erupcao, desabamento,
            // ultimaRemessa and fim. For example, if chegadaSeg reads as 20, then 20 is the
            // minimum passed for treguaSeg.
            int sinal = t.inteiro("sinalSeg", dt.sinalSeg(), 0, 3600);
            int portais = t.inteiro("portaisSeg", dt.portaisSeg(), 30, 3600);
            int chegada = t.inteiro("chegadaSeg", dt.chegadaSeg(), 1, 60);
            int tregua = t.inteiro("treguaSeg", dt.treguaSeg(), chegada, 3600);
            int extratoras = t.inteiro("extratorasSeg", dt.extratorasSeg(), tregua, 7200);
            int katchin = t.inteiro("katchinSeg", dt.katchinSeg(), extratoras, 7200);
            int katchinAberto = t.inteiro("katchinAbertoSeg", dt.katchinAbertoSeg(), 30, 1800);
            int erupcao = t.inteiro("erupcaoSeg", dt.erupcaoSeg(), katchin, 7200);
            int desabamento = t.inteiro("desabamentoSeg", dt.desabamentoSeg(), erupcao, 7200);
            int ultimaRemessa = t.inteiro("ultimaRemessaSeg", dt.ultimaRemessaSeg(), desabamento, 7200);
            int fim = t.inteiro("fimSeg", dt.fimSeg(), ultimaRemessa, 7200);
            // The closing time for entry is bounded by fim, so it is passed from 0 up to the end
            // of the round.
            int entradaFecha = t.inteiro("entradaFechaSeg", dt.entradaFechaSeg(), 0, fim);
            int dobra = t.inteiro("dobraSeg", dt.dobraSeg(), 5, 600);
            // The Tempos constructor takes entradaFecha between erupcao and desabamento, not in
            // the order the values were read. Keep this argument order in step with the record
            // when adding fields.
            this.tempos = new GarimpoRegras.Tempos(sinal, portais, chegada, tregua, extratoras, katchin,
                    katchinAberto, erupcao, entradaFecha, desabamento, ultimaRemessa, fim, dobra);

            Leitor p = new Leitor(r.secao("portal"), avisos, "portal.");
            this.raioAnel = p.numero("raioAnel", 9, 3, 40);
            this.raioZona = p.numero("raioZona", 64, 8, 256);
            this.anelSemKi = p.logico("anelSemKi", true);

            Leitor v = new Leitor(r.secao("veios"), avisos, "veios.");
            this.exigirBalanco = v.logico("exigirBalanco", true);
            // The reader returns a double, and the cast to long drops any fraction: 220.9 becomes
            // 220 ms. The same applies to kiRecargaMs, avisoMs and guardarMs.
            this.golpeMinMs = (long) v.numero("golpeMinMs", 220, 50, 5000);
            this.kiGolpes = v.inteiro("kiGolpes", 3, 0, 20);
            this.kiRecargaMs = (long) v.numero("kiRecargaMs", 1500, 0, 60000);
            this.fraturaMult = v.inteiro("fraturaMult", 2, 1, 10);
            this.fraturaTrocaGolpes = v.inteiro("fraturaTrocaGolpes", 3, 1, 50);
            this.abertoSeguidas = v.inteiro("abertoSeguidas", 3, 1, 50);
            this.abertoBonus = v.inteiro("abertoBonus", 1, 0, 100);
            this.avisoVeioMs = (long) v.numero("avisoMs", 10000, 0, 60000);
            this.reservaFrente = v.numero("reservaFrente", 0.75, 0.05, 10.0);
            this.alcance = v.numero("alcance", 6.0, 2.0, 16.0);
            this.fraturaAngulo = v.numero("fraturaAngulo", 40, 5, 90);
            this.pesoRaroMeio = v.numero("pesoRaroMeio", 3.0, 0, 100);
            this.pesoRaroExterno = v.numero("pesoRaroExterno", 0.25, 0, 100);
            this.multInstavel = v.numero("multInstavel", 1.5, 1, 5);
            this.instavelChance = v.numero("instavelChance", 0.25, 0, 1);

            Leitor x = new Leitor(r.secao("extratoras"), avisos, "extratoras.");
            this.velBase = x.numero("velBase", 1.0, 0.1, 10);
            this.velPorAliado = x.numero("velPorAliado", 0.5, 0, 5);
            this.velMax = x.numero("velMax", 2.0, 0.1, 10);
            this.kiBonus = x.numero("kiBonus", 0.5, 0, 5);
            this.capturaSeg = x.numero("capturaSeg", 20, 1, 600);
            this.presencaJanelaSeg = x.numero("presencaJanelaSeg", 60, 5, 600);
            this.bonusPortador = x.numero("bonusPortador", 0.1, 0, 1);
            this.superaquecimento = x.numero("superaquecimento", 0.5, 0, 1);
            this.lotacaoRef = x.inteiro("lotacaoRef", 12, 0, 60);

            Leitor c = new Leitor(r.secao("capsulas"), avisos, "capsulas.");
            this.lentidao = c.numero("lentidao", 0.35, 0, 0.9);
            this.chaoSeg = c.numero("chaoSeg", 30, 3, 600);
            this.pegarRaio = c.numero("pegarRaio", 2.0, 0.5, 8);

            Leitor k = new Leitor(r.secao("katchin"), avisos, "katchin.");
            this.chuvaSeg = k.numero("chuvaSeg", 40, 5, 600);
            this.chuvaPedras = k.inteiro("chuvaPedras", 24, 1, 200);
            this.katchinVidaMin = k.inteiro("vidaMin", 240, 1, 100000);
            this.katchinVidaPorJogador = k.inteiro("vidaPorJogador", 80, 1, 10000);
            // Read through the tempos reader t, not the katchin reader k, so the key lives under
            // "tempos" in geral.json. padraoJson writes it there for the same reason.
            this.katchinAvisoSeg = t.numero("katchinAvisoSeg", 60, 0, 600);

            Leitor d = new Leitor(r.secao("desabamento"), avisos, "desabamento.");
            double[] dr = d.numeros("raios", new double[]{140, 110, 85, 60});
            double[] dm = d.numeros("etapasSeg", new double[]{1500, 1560, 1650, 1740});
            // raios and etapasSeg are paired by index, so only their lengths must match, and any
            // shared length is accepted. If one has 3 entries and the other has 4, both fall back
            // to the 4-entry defaults and a warning is recorded.
            if (dr.length != dm.length) {
                avisos.add("desabamento.raios e etapasSeg com tamanhos diferentes: usei o padrão");
                dr = new double[]{140, 110, 85, 60};
                dm = new double[]{1500, 1560, 1650, 1740};
            }
            this.desRaios = dr;
            this.desMarcosSeg = dm;
            this.danoPctSeg = d.numero("danoPctSeg", 0.08, 0, 1);
            this.multCentro = d.numero("multCentro", 1.5, 1, 5);
            // The nested section is taken from the desabamento reader d, so its keys sit at
            // desabamento.extratorasDesligam.C, B and A.
            Leitor e = new Leitor(d.secao("extratorasDesligam"), avisos, "desabamento.extratorasDesligam.");
            this.desligaC = e.numero("C", 1500, 0, 7200);
            this.desligaB = e.numero("B", 1590, 0, 7200);
            this.desligaA = e.numero("A", 1680, 0, 7200);

            Leitor q = new Leitor(r.secao("queda"), avisos, "queda.");
            // Neither esperasSeg nor mesmoAlvo is checked for length or range here. Whatever array
            // the reader returns is stored as is.
            this.esperasSeg = q.numeros("esperasSeg", new double[]{5, 8, 12});
            this.resetSeg = q.numero("resetSeg", 120, 0, 3600);
            this.cascaSeg = q.numero("cascaSeg", 3, 0, 30);
            this.saqueadorGraca = q.numero("saqueadorGraca", 8, 0, 120);
            this.saqueadorSeg = q.numero("saqueadorSeg", 30, 0, 600);
            this.mesmoAlvo = q.numeros("mesmoAlvo", new double[]{1.0, 0.5, 0.0});
            this.mesmoAlvoJanelaSeg = q.numero("mesmoAlvoJanelaSeg", 300, 0, 7200);

            Leitor o = new Leitor(r.secao("doca"), avisos, "doca.");
            this.guardarMs = (long) o.numero("guardarMs", 1000, 0, 10000);
            this.raioAnti = o.numero("raioAnti", 40, 0, 200);
            this.empurrarSeg = o.numero("empurrarSeg", 10, 0, 120);
            this.afkSeg = o.numero("afkSeg", 90, 10, 3600);

            Leitor ab = new Leitor(r.secao("antiabuso"), avisos, "antiabuso.");
            this.acoesMin = ab.inteiro("acoesMin", 40, 0, 10000);
            this.movimentoMinSeg = ab.numero("movimentoMinSeg", 480, 0, 3600);
            this.contaMinDias = ab.numero("contaMinDias", 3, 0, 365);
            this.contaMinHoras = ab.numero("contaMinHoras", 2, 0, 10000);
            this.maxPorIp = ab.inteiro("maxPorIp", 2, 1, 100);
            this.ipsIgnorados = ab.lista("ipsIgnorados", List.of("127.0.0.1"));

            Leitor rd = new Leitor(r.secao("reduzido"), avisos, "reduzido.");
            this.tpsEntra = rd.numero("tpsEntra", 10, 1, 20);
            // The lower bound for tpsSai is the tpsEntra value just read. With tpsEntra 12, tpsSai
            // is passed the bounds 12 to 20, so the exit threshold is never offered a range below
            // the entry threshold.
            this.tpsSai = rd.numero("tpsSai", 14, this.tpsEntra, 20);
            this.janelaSeg = rd.numero("janelaSeg", 30, 1, 600);
            this.veiosMult = rd.numero("veiosMult", 0.7, 0.1, 1);
            this.pedrasMult = rd.numero("pedrasMult", 0.5, 0.1, 1);

            Leitor rede = new Leitor(r.secao("rede"), avisos, "rede.");
            this.mundoHz = rede.numero("mundoHz", 4, 0.5, 20);
            this.cargaHz = rede.numero("cargaHz", 2, 0.5, 20);
            this.estadoHz = rede.numero("estadoHz", 1, 0.2, 10);
            // Read from the root reader r, not the rede section, matching padraoJson, which writes
            // tpParticipacao at the top level.
            this.tpParticipacao = r.logico("tpParticipacao", false);

            Leitor tr = new Leitor(r.secao("tremor"), avisos, "tremor.");
            this.tremorLigado = tr.logico("ligado", true);
            this.tremorIntensidade = tr.numero("intensidade", 1.0, 0, 1);
            Leitor sn = new Leitor(tr.secao("sons"), avisos, "tremor.sons.");
            Map<String, String> sons = new LinkedHashMap<>();
            // For each moment, the value is trimmed and rejected if it is longer than 120
            // characters or contains ';' or '='; a rejected value gets a warning and the default.
            // For example, "minecraft:a;b" is replaced by that moment's default. An empty string
            // passes and is stored as no sound.
            for (int i = 0; i < TREMOR_MOMENTOS.length; i++) {
                String valor = sn.texto(TREMOR_MOMENTOS[i], TREMOR_SONS_PADRAO[i]).trim();
                if (valor.length() > 120 || valor.contains(";") || valor.contains("=")) {
                    avisos.add("tremor.sons." + TREMOR_MOMENTOS[i] + ": valor inválido, usei o padrão");
                    valor = TREMOR_SONS_PADRAO[i];
                }
                sons.put(TREMOR_MOMENTOS[i], valor);
            }
            // A LinkedHashMap keeps the TREMOR_MOMENTOS order. The unmodifiable wrapper stops
            // callers from changing the sounds of a live config.
            this.tremorSons = Collections.unmodifiableMap(sons);

            Leitor bf = new Leitor(r.secao("bonusFim"), avisos, "bonusFim.");
            this.bonusFimAtivo = bf.logico("ativo", true);
            this.bonusFimPct = bf.inteiro("pct", 100, 0, 500);

            // The mode is trimmed and lowercased with Locale.ROOT, so "Vida" or " GOLPE " are
            // accepted whatever the server locale. Any other text records a warning and falls back
            // to "vida", which sets desVidaExata to true.
            String danoModo = d.texto("danoModo", "vida").trim().toLowerCase(Locale.ROOT);
            if (!danoModo.equals("vida") && !danoModo.equals("golpe")) {
                avisos.add("desabamento.danoModo=\"" + danoModo + "\": use \"vida\" ou \"golpe\"; usei \"vida\"");
                danoModo = "vida";
            }
            this.desVidaExata = danoModo.equals("vida");
            // The default is an empty array. Each entry outside [0,1] is clamped in place with a
            // warning, so 1.3 becomes 1 and -0.2 becomes 0.
            double[] etapas = d.numeros("danoPctEtapas", new double[0]);
            for (int i = 0; i < etapas.length; i++) {
                if (etapas[i] < 0 || etapas[i] > 1) {
                    avisos.add("desabamento.danoPctEtapas[" + i + "]=" + etapas[i] + " fora de [0,1]: cortei");
                    etapas[i] = Math.max(0, Math.min(1, etapas[i]));
                }
            }
            this.danoPctEtapas = etapas;

            // These doca keys are read here, after the other sections, through the doca reader o
            // created earlier. Their warnings therefore come later in the list than the rest of
            // doca's.
            this.docaBarreira = o.logico("barreiraCombate", true);
            this.combateSeg = o.numero("combateSeg", 10, 0, 120);
            this.docaTravaTicks = o.inteiro("travaAtaqueTicks", 12, 0, 100);
            this.docaDica = o.logico("dicaSaida", true);

            Leitor sa = new Leitor(r.secao("saida"), avisos, "saida.");
            this.saidaSegurar = sa.logico("segurarShift", true);
            this.saidaSegurarSeg = sa.numero("segurarSeg", 3.0, 0.5, 30);
            this.saidaBarra = sa.logico("barraDeAcao", false);

            // Reads pvp.punhoAmigo with a throwaway reader. It stays false unless the file sets
            // it.
            this.punhoAmigoNaColeta = new Leitor(r.secao("pvp"), avisos, "pvp.").logico("punhoAmigo", false);
        }

        /**
         * Converts seconds to milliseconds and truncates the fraction: 10 gives 10000, and 2.5
         * gives 2500.
         */
        public long combateMs() { return (long) (combateSeg * 1000); }

        /**
         * The enabled flag and the configured percentage are combined through BonusFim, so callers
         * get one effective value instead of checking both fields.
         */
        public int bonusFimEfetivo() {
            return BonusFim.pctEfetivo(bonusFimAtivo, bonusFimPct);
        }

        /**
         * Builds the default contents of geral.json that carregar writes when the file is absent.
         * The literals repeat the defaults passed in the constructor, so a freshly written file
         * reads back as the defaults. Changing a default means changing both places.
         */
        public static JsonObject padraoJson() {
            JsonObject root = new JsonObject();
            root.addProperty("ativo", false);
            // The constructor shown never reads "nota". It is only a note for whoever edits the
            // file.
            root.addProperty("nota", "Coleta Universal 1.5.1. ativo=false até o mapa ser colado e ancorado"
                    + " (/admcoleta mapa ancorar). Recarregar: /admcoleta recarregar.");
            JsonObject agenda = new JsonObject();
            JsonArray hs = new JsonArray();
            hs.add("14:00");
            hs.add("21:00");
            agenda.add("horarios", hs);
            agenda.addProperty("fuso", "America/Sao_Paulo");
            agenda.addProperty("automatica", true);
            agenda.addProperty("quorumMin", 6);
            root.add("agenda", agenda);
            GarimpoRegras.Tempos dt = GarimpoRegras.Tempos.padrao();
            JsonObject tempos = new JsonObject();
            tempos.addProperty("sinalSeg", dt.sinalSeg());
            tempos.addProperty("portaisSeg", dt.portaisSeg());
            tempos.addProperty("chegadaSeg", dt.chegadaSeg());
            tempos.addProperty("treguaSeg", dt.treguaSeg());
            tempos.addProperty("extratorasSeg", dt.extratorasSeg());
            tempos.addProperty("katchinSeg", dt.katchinSeg());
            tempos.addProperty("katchinAbertoSeg", dt.katchinAbertoSeg());
            tempos.addProperty("erupcaoSeg", dt.erupcaoSeg());
            tempos.addProperty("entradaFechaSeg", dt.entradaFechaSeg());
            // katchinAvisoSeg is not part of Tempos.padrao, so its default of 60 is written as a
            // literal here. It matches the default used when the constructor reads it from tempos.
            tempos.addProperty("katchinAvisoSeg", 60);
            tempos.addProperty("desabamentoSeg", dt.desabamentoSeg());
            tempos.addProperty("ultimaRemessaSeg", dt.ultimaRemessaSeg());
            tempos.addProperty("fimSeg", dt.fimSeg());
            tempos.addProperty("dobraSeg", dt.dobraSeg());
            root.add("tempos", tempos);
            root.add("portal", obj("raioAnel", 9, "raioZona", 64, "anelSemKi", true));
            root.add("veios", obj("exigirBalanco", true, "golpeMinMs", 220, "kiGolpes", 3, "kiRecargaMs", 1500,
                    "fraturaMult", 2, "fraturaTrocaGolpes", 3, "abertoSeguidas", 3, "abertoBonus", 1,
                    "avisoMs", 10000, "reservaFrente", 0.75, "alcance", 6.0, "fraturaAngulo", 40,
                    "pesoRaroMeio", 3.0, "pesoRaroExterno", 0.25, "multInstavel", 1.5, "instavelChance", 0.25));
            root.add("extratoras", obj("velBase", 1.0, "velPorAliado", 0.5, "velMax", 2.0, "kiBonus", 0.5,
                    "capturaSeg", 20, "presencaJanelaSeg", 60, "bonusPortador", 0.1, "superaquecimento", 0.5,
                    "lotacaoRef", 12));
            root.add("capsulas", obj("lentidao", 0.35, "chaoSeg", 30, "pegarRaio", 2.0));
            root.add("katchin", obj("chuvaSeg", 40, "chuvaPedras", 24, "vidaMin", 240, "vidaPorJogador", 80));
            JsonObject des = obj("danoPctSeg", 0.08, "multCentro", 1.5);
            des.addProperty("danoModo", "vida");
            des.add("danoPctEtapas", new JsonArray());
            des.add("raios", arr(140, 110, 85, 60));
            des.add("etapasSeg", arr(1500, 1560, 1650, 1740));
            des.add("extratorasDesligam", obj("C", 1500, "B", 1590, "A", 1680));
            root.add("desabamento", des);
            JsonObject queda = obj("resetSeg", 120, "cascaSeg", 3, "saqueadorGraca", 8, "saqueadorSeg", 30,
                    "mesmoAlvoJanelaSeg", 300);
            queda.add("esperasSeg", arr(5, 8, 12));
            queda.add("mesmoAlvo", arr(1.0, 0.5, 0.0));
            root.add("queda", queda);
            root.add("doca", obj("guardarMs", 1000, "raioAnti", 40, "empurrarSeg", 10, "afkSeg", 90,
                    "barreiraCombate", true, "combateSeg", 10, "travaAtaqueTicks", 12, "dicaSaida", true));
            root.add("saida", obj("segurarShift", true, "segurarSeg", 3, "barraDeAcao", false));
            root.add("pvp", obj("punhoAmigo", false));
            JsonObject ab = obj("acoesMin", 40, "movimentoMinSeg", 480, "contaMinDias", 3, "contaMinHoras", 2,
                    "maxPorIp", 2);
            JsonArray ips = new JsonArray();
            ips.add("127.0.0.1");
            ab.add("ipsIgnorados", ips);
            root.add("antiabuso", ab);
            root.add("reduzido", obj("tpsEntra", 10, "tpsSai", 14, "janelaSeg", 30, "veiosMult", 0.7, "pedrasMult", 0.5));
            root.add("rede", obj("mundoHz", 4, "cargaHz", 2, "estadoHz", 1));
            root.addProperty("tpParticipacao", false);
            JsonObject tremor = obj("ligado", true, "intensidade", 1.0);
            tremor.addProperty("nota", "Tremor de tela + som nos momentos da Coleta (cliente; Movimento reduzido"
                    + " = sem tremor). Som: id@volume@tom de um som que JÁ existe (\"\" = sem som).");
            JsonObject sons = new JsonObject();
            // Uses the same parallel arrays as the constructor, so the written sounds are exactly
            // the per-moment defaults.
            for (int i = 0; i < TREMOR_MOMENTOS.length; i++) sons.addProperty(TREMOR_MOMENTOS[i], TREMOR_SONS_PADRAO[i]);
            tremor.add("sons", sons);
            root.add("tremor", tremor);
            root.add("bonusFim", obj("ativo", true, "pct", 100));
            return root;
        }

        /** Monta um objeto a partir de pares chave/valor (Boolean ou Number). */
        private static JsonObject obj(Object... kv) {
            JsonObject o = new JsonObject();
            // Walks the arguments two at a time as key then value. A trailing key without a value
            // is skipped because of the i + 1 bound. For example, obj("a", 1, "b", true) gives
            // {"a":1,"b":true}. Keys must be Strings and values must be Boolean or Number, or the
            // casts throw.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] instanceof Boolean b) o.addProperty((String) kv[i], b);
                else o.addProperty((String) kv[i], (Number) kv[i + 1]);
            }
            return o;
        }

        /**
         * Each value is stored as a double, so Gson writes whole numbers with a decimal point: 140
         * appears as 140.0 in the file.
         */
        private static JsonArray arr(double... ns) {
            JsonArray a = new JsonArray();
            for (double n : ns) a.add(n);
            return a;
        }
    }

    /* ───────── carregamento ───────── */

    /** Carga inicial: cria a estrutura padrão (idempotente), depois recarregar(). */
    public static synchronized String carregar(Path configRoot) {
        // pasta is set before any file work, so recarregar still has a folder even if creating the
        // defaults fails.
        pasta = configRoot.resolve("dragonminez").resolve("garimpo");
        try {
            Files.createDirectories(pasta);
            Path arquivoGeral = pasta.resolve("geral.json");
            // Only a missing geral.json is written, so an existing file, even a broken one, is
            // never overwritten.
            if (!Files.exists(arquivoGeral)) {
                Files.writeString(arquivoGeral, GSON.toJson(Geral.padraoJson()), StandardCharsets.UTF_8);
            }
            Path pastaNiveis = pasta.resolve("niveis");
            // The default level files are written only when the levels folder itself is missing.
            // An existing but empty folder stays empty, and after the reload the level map is
            // empty too.
            if (!Files.exists(pastaNiveis)) {
                Files.createDirectories(pastaNiveis);
                for (int i = 1; i <= 4; i++) {
                    Files.writeString(pastaNiveis.resolve("nivel_" + i + ".json"),
                            GSON.toJson(GarimpoNivel.padrao(i)), StandardCharsets.UTF_8);
                }
            }
            Files.createDirectories(pasta.resolve("mapa"));
        } catch (IOException e) {
            LOG.warn("Coleta: não consegui criar a config padrão: {}", e.toString());
        }
        return recarregar();
    }

    /** Relê tudo; geral.json inválido = mantém a config anterior. Retorna "" se ok, ou o motivo. */
    public static synchronized String recarregar() {
        // Guards against recarregar being called before carregar has set the folder.
        if (pasta == null) return "sem pasta";
        List<String> av = new ArrayList<>();
        Geral novoGeral;
        try {
            Path arquivoGeral = pasta.resolve("geral.json");
            // A missing geral.json reads as an empty object and builds a Geral from the defaults.
            // A parse error, or JSON that is not an object, throws and reaches the catch below.
            JsonObject raiz = Files.exists(arquivoGeral)
                    ? JsonParser.parseString(Files.readString(arquivoGeral, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            novoGeral = new Geral(raiz, av);
        } catch (IOException | RuntimeException e) {
            // This return happens before the level files are touched, so a bad geral.json leaves
            // the previous Geral, levels and warnings all in place. The message goes to the
            // caller, and "" means success.
            String msg = "geral.json inválido (" + e.getMessage() + "): mantive a config anterior";
            LOG.warn("Coleta: {}", msg);
            return msg;
        }
        Map<String, GarimpoNivel> novos = new LinkedHashMap<>();
        Path pastaNiveis = pasta.resolve("niveis");
        if (Files.isDirectory(pastaNiveis)) {
            try (Stream<Path> arquivos = Files.list(pastaNiveis)) {
                // Only names ending in .json are read, in sorted path order, so the same files
                // always load in the same order. The stem passed to GarimpoNivel.de is the file
                // name without ".json".
                for (Path arq : arquivos.filter(a -> a.toString().endsWith(".json")).sorted().toList()) {
                    String stem = arq.getFileName().toString().replace(".json", "");
                    try {
                        JsonObject json = JsonParser.parseString(
                                Files.readString(arq, StandardCharsets.UTF_8)).getAsJsonObject();
                        GarimpoNivel nivel = GarimpoNivel.de(json, stem);
                        // A level's own warnings are added with its file name before the duplicate
                        // check, so a file skipped as a duplicate still reports them.
                        for (String a : nivel.avisos) av.add(arq.getFileName() + ": " + a);
                        // When two files give the same id, the first in sorted order is kept and
                        // the later one is skipped with a warning.
                        if (novos.containsKey(nivel.id)) {
                            av.add(arq.getFileName() + ": id repetido '" + nivel.id + "' (ignorado)");
                            continue;
                        }
                        novos.put(nivel.id, nivel);
                    } catch (IOException | RuntimeException e) {
                        // A file that fails to read or parse drops only that level. The other
                        // files are still loaded.
                        av.add(arq.getFileName() + ": JSON inválido (" + e.getMessage() + "): nível ignorado");
                    }
                }
            } catch (IOException e) {
                // If the folder cannot be listed, this warning is recorded and the reload finishes
                // with whatever levels were added before the failure.
                av.add("niveis/: " + e);
            }
        }
        // The three references are assigned only after every file has been processed, so readers
        // never see a half-built map or Geral.
        geral = novoGeral;
        niveis = Collections.unmodifiableMap(novos);
        avisos = List.copyOf(av);
        // Every warning is logged once per reload, in addition to being kept for avisos().
        for (String aviso : av) LOG.warn("Coleta config: {}", aviso);
        return "";
    }

    /** Registro de nível pela API; substitui um nível de mesmo id. */
    public static synchronized String registrar(JsonObject json) {
        // The stem "api" is passed to GarimpoNivel.de in place of a file name. This level's own
        // warnings are not added to avisos.
        GarimpoNivel nivel = GarimpoNivel.de(json, "api");
        // Copies the current map so the published map is never changed in place. put keeps an
        // existing id at its old position, and a new id goes at the end. The next recarregar
        // rebuilds from disk and drops this level unless a file also defines it.
        Map<String, GarimpoNivel> novos = new LinkedHashMap<>(niveis);
        novos.put(nivel.id, nivel);
        niveis = Collections.unmodifiableMap(novos);
        return "";
    }

    /** Faixas dos níveis ativos, na ordem dos níveis. */
    public static List<GarimpoRegras.Faixa> faixasAtivas() {
        List<GarimpoRegras.Faixa> faixas = new ArrayList<>();
        // Goes through niveis(), so the ranges come out sorted by ordem and inactive levels are
        // skipped.
        for (GarimpoNivel n : niveis()) if (n.ativo) faixas.add(n.faixa());
        return faixas;
    }

    private static Map<String, GarimpoNivel> padraoNiveis() {
        Map<String, GarimpoNivel> m = new LinkedHashMap<>();
        for (int i = 1; i <= 4; i++) {
            // Each default is passed through GarimpoNivel.de with the same stem its file would
            // have, so built-in levels are keyed like levels loaded from disk.
            GarimpoNivel n = GarimpoNivel.de(GarimpoNivel.padrao(i), "nivel_" + i);
            m.put(n.id, n);
        }
        return Collections.unmodifiableMap(m);
    }

    /**
     * Returns null until carregar has run.
     */
    public static Path pasta() { return pasta; }
}
