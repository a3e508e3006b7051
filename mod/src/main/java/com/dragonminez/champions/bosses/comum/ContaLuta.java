/*
 * Runs one boss fight. It turns player hits into counted hits and bar damage, sizes the bar and a
 * posture gauge to the fighters who currently count, and decides medals and payouts when the fight
 * closes. A hit enters through golpe, which picks a reference potential (optionally against a
 * windowed peak) and applies a ceiling for the hit type. It then credits the shared ContaGolpes
 * tally, moves the bar through a rate limiter and wears down posture. passo must run periodically
 * to drop idle fighters, end the open state and regenerate posture, while presenca accrues active
 * time. An optional journal records bar moves so they can later be replayed as echoes or rewound,
 * and fechar ranks the tally and applies the medal, daily cap and one-per-IP rules.
 */
package com.dragonminez.champions.bosses.comum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Motor de uma luta: contagem, fator de poder, peso, postura, abertura, medalhas e rebobinar. */
public final class ContaLuta {

    /**
     * Tunable numbers for a fight. ler uses the initial values here whenever a key is missing or
     * null.
     */
    public static final class Regras {
        public double golpesPorLutador = 300.0;
        public double unidadesPorGolpe = 1000.0;
        /**
         * Bar fraction above which a newcomer still enlarges the bar. At or below it a newcomer
         * joins only when nobody counts yet.
         */
        public double sobeAcimaDe = 0.3;
        /**
         * Fraction of vidaMax that hits can never push the bar below; see baixarBarra.
         */
        public double pisoBarra = 0.05;
        public double fracaoPico = 0.5;
        /**
         * Idle time after a fighter's last action before passo stops counting that fighter in the
         * bar size.
         */
        public long desceAposMs = 60000L;
        /**
         * Width of the sliding window used by every peak deque.
         */
        public long janelaPicoMs = 60000L;
        /**
         * Gap after which an ultimate session's spent budget starts again from zero.
         */
        public long sessaoUltimateMs = 5000L;
        public long afkMs = 30000L;
        public long presencaMaxMs = 5000L;
        /**
         * Ceilings passed to BossesRegras.golpe for each hit type. The passive budget refills per
         * second up to passivaAcumulo.
         */
        public double tetoNormal = 3.0, tetoUltimate = 12.0, tetoPassivaPorSeg = 0.25, passivaAcumulo = 1.0;
        public double baldePorSeg = 5.0, baldeRajada = 20.0;
        public double alfa = 0.03, pesoMin = 0.33, pesoMax = 3.0;
        public double posturaGolpesPorLutador = 60.0;
        public double fatorAberto = 1.5;
        public double posturaVoltaPorSeg = 0.02;
        public long abertoMs = 6000L;
        public long posturaEsperaMs = 4000L;
        public long levantarParMs = 120000L;
        public double papelQuebrar = 2.0, papelLevantar = 3.0;
        /**
         * Fixed medal thresholds used when no PesoRegras.Luta is set. ler requires bronze <= prata
         * <= ouro.
         */
        public double bronze = 15.0, prata = 60.0, ouro = 144.0;
        public double minimoNoBoss = 15.0;
        public double tetoPapeis = 0.2;
        public long minimoAtivoMs = 45000L;
        public double fatorEnfurecido = 1.25, fatorGuardaBaixa = 0.7;
        public double fatorVidaMundial = 1.0, fatorVidaUniversal = 1.0;
        public final Map<String, Double> fatorVidaBoss = new HashMap<>();
        public int tetoDiario = 2;
        public String fuso = "America/Sao_Paulo";
        public long barraMs = 100L;
        public long parteMs = 1000L;
        public String referencia = "atual";
        public boolean almaPeloPotencial = true;
        public String regua = "por_tipo";

        /**
         * True only for the exact value por_tipo. The other accepted value, maior, makes regua
         * compare against a fighter's largest channel.
         */
        public boolean porTipo() { return "por_tipo".equals(regua); }

        /**
         * Builds a fresh Regras from JSON and checks each key against an inclusive range. A
         * missing or null key takes the built-in default from padrao. A key of the wrong type or
         * outside its range takes the value from base (or the default when base is null) and adds
         * its name to avisos. Fields this method never sets keep their initializers, and a null
         * json yields pure defaults.
         */
        public static Regras ler(JsonObject json, Regras base, List<String> avisos) {
            Regras padrao = new Regras();
            Regras seguro = base == null ? padrao : base;
            Regras saida = new Regras();
            // A null avisos still gets a scratch list, so the helpers can append without null
            // checks; those warnings are then dropped.
            List<String> suspeitas = avisos == null ? new ArrayList<>() : avisos;
            saida.golpesPorLutador = lerDouble(json, "golpes_por_lutador", padrao.golpesPorLutador, seguro.golpesPorLutador, 1.0, 1_000_000.0, suspeitas);
            saida.tetoNormal = lerDouble(json, "teto_normal", padrao.tetoNormal, seguro.tetoNormal, 0.001, 1_000_000.0, suspeitas);
            saida.tetoUltimate = lerDouble(json, "teto_ultimate", padrao.tetoUltimate, seguro.tetoUltimate, 0.001, 1_000_000.0, suspeitas);
            saida.tetoPassivaPorSeg = lerDouble(json, "teto_passiva_por_seg", padrao.tetoPassivaPorSeg, seguro.tetoPassivaPorSeg, 0.0, 1_000_000.0, suspeitas);
            saida.passivaAcumulo = lerDouble(json, "passiva_acumulo", padrao.passivaAcumulo, seguro.passivaAcumulo, 0.0, 1_000_000.0, suspeitas);
            saida.baldePorSeg = lerDouble(json, "balde_por_seg", padrao.baldePorSeg, seguro.baldePorSeg, 0.001, 1_000_000.0, suspeitas);
            saida.baldeRajada = lerDouble(json, "balde_rajada", padrao.baldeRajada, seguro.baldeRajada, 0.001, 1_000_000.0, suspeitas);
            saida.alfa = lerDouble(json, "peso_alfa", padrao.alfa, seguro.alfa, 0.0, 10.0, suspeitas);
            saida.pesoMin = lerDouble(json, "peso_min", padrao.pesoMin, seguro.pesoMin, 0.001, 1000.0, suspeitas);
            saida.pesoMax = lerDouble(json, "peso_max", padrao.pesoMax, seguro.pesoMax, 0.001, 1000.0, suspeitas);
            // Cross-field check after each bound passed on its own. For example, peso_min 2.0 with
            // peso_max 1.5 restores both from base instead of keeping one half.
            if (saida.pesoMin > saida.pesoMax) {
                suspeitas.add("peso_min/peso_max");
                saida.pesoMin = seguro.pesoMin;
                saida.pesoMax = seguro.pesoMax;
            }
            saida.sobeAcimaDe = lerDouble(json, "sobe_acima_de", padrao.sobeAcimaDe, seguro.sobeAcimaDe, 0.0, 1.0, suspeitas);
            saida.pisoBarra = lerDouble(json, "piso_barra", padrao.pisoBarra, seguro.pisoBarra, 0.001, 0.99, suspeitas);
            saida.fracaoPico = lerDouble(json, "fracao_pico", padrao.fracaoPico, seguro.fracaoPico, 0.0, 10.0, suspeitas);
            saida.desceAposMs = lerLong(json, "desce_apos_ms", padrao.desceAposMs, seguro.desceAposMs, 0L, 86_400_000L, suspeitas);
            saida.janelaPicoMs = lerLong(json, "janela_pico_ms", padrao.janelaPicoMs, seguro.janelaPicoMs, 0L, 86_400_000L, suspeitas);
            saida.sessaoUltimateMs = lerLong(json, "sessao_ultimate_ms", padrao.sessaoUltimateMs, seguro.sessaoUltimateMs, 0L, 86_400_000L, suspeitas);
            saida.afkMs = lerLong(json, "afk_ms", padrao.afkMs, seguro.afkMs, 1000L, 86_400_000L, suspeitas);
            saida.presencaMaxMs = lerLong(json, "presenca_max_ms", padrao.presencaMaxMs, seguro.presencaMaxMs, 1000L, 86_400_000L, suspeitas);
            saida.posturaGolpesPorLutador = lerDouble(json, "postura_golpes_por_lutador", padrao.posturaGolpesPorLutador, seguro.posturaGolpesPorLutador, 0.001, 1_000_000.0, suspeitas);
            saida.fatorAberto = lerDouble(json, "fator_aberto", padrao.fatorAberto, seguro.fatorAberto, 0.0, 100.0, suspeitas);
            saida.posturaVoltaPorSeg = lerDouble(json, "postura_volta_por_seg", padrao.posturaVoltaPorSeg, seguro.posturaVoltaPorSeg, 0.0, 1.0, suspeitas);
            saida.abertoMs = lerLong(json, "aberto_ms", padrao.abertoMs, seguro.abertoMs, 0L, 3_600_000L, suspeitas);
            saida.posturaEsperaMs = lerLong(json, "postura_espera_ms", padrao.posturaEsperaMs, seguro.posturaEsperaMs, 0L, 3_600_000L, suspeitas);
            saida.levantarParMs = lerLong(json, "levantar_par_ms", padrao.levantarParMs, seguro.levantarParMs, 0L, 86_400_000L, suspeitas);
            saida.papelQuebrar = lerDouble(json, "papel_quebrar", padrao.papelQuebrar, seguro.papelQuebrar, 0.0, 1_000_000.0, suspeitas);
            saida.papelLevantar = lerDouble(json, "papel_levantar", padrao.papelLevantar, seguro.papelLevantar, 0.0, 1_000_000.0, suspeitas);
            saida.bronze = lerDouble(json, "regua_bronze", padrao.bronze, seguro.bronze, 0.0, 1_000_000_000.0, suspeitas);
            saida.prata = lerDouble(json, "regua_prata", padrao.prata, seguro.prata, 0.0, 1_000_000_000.0, suspeitas);
            saida.ouro = lerDouble(json, "regua_ouro", padrao.ouro, seguro.ouro, 0.0, 1_000_000_000.0, suspeitas);
            // Same idea for the tiers: any inversion restores all three from base together.
            if (!(saida.bronze <= saida.prata && saida.prata <= saida.ouro)) {
                suspeitas.add("regua_bronze/prata/ouro");
                saida.bronze = seguro.bronze;
                saida.prata = seguro.prata;
                saida.ouro = seguro.ouro;
            }
            saida.minimoNoBoss = lerDouble(json, "minimo_no_boss", padrao.minimoNoBoss, seguro.minimoNoBoss, 0.0, 1_000_000_000.0, suspeitas);
            saida.minimoAtivoMs = lerLong(json, "minimo_ativo_ms", padrao.minimoAtivoMs, seguro.minimoAtivoMs, 0L, 86_400_000L, suspeitas);
            saida.tetoPapeis = lerDouble(json, "teto_papeis", padrao.tetoPapeis, seguro.tetoPapeis, 0.0, 0.9, suspeitas);
            saida.fatorEnfurecido = lerDouble(json, "fator_enfurecido", padrao.fatorEnfurecido, seguro.fatorEnfurecido, 0.01, 100.0, suspeitas);
            saida.fatorGuardaBaixa = lerDouble(json, "fator_guarda_baixa", padrao.fatorGuardaBaixa, seguro.fatorGuardaBaixa, 0.01, 1.0, suspeitas);
            saida.fatorVidaMundial = lerDouble(json, "fator_vida_mundial", padrao.fatorVidaMundial, seguro.fatorVidaMundial, 0.01, 100.0, suspeitas);
            saida.fatorVidaUniversal = lerDouble(json, "fator_vida_universal", padrao.fatorVidaUniversal, seguro.fatorVidaUniversal, 0.01, 100.0, suspeitas);
            // Each per-boss entry is range checked on its own and falls back to base's value for
            // that boss, or 1.0. Its warning is prefixed with fator_vida_boss. When the key is
            // missing or null the map stays empty. When it is present but not an object, the whole
            // base map is copied.
            JsonElement porChefe = json == null ? null : json.get("fator_vida_boss");
            if (porChefe != null && porChefe.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : porChefe.getAsJsonObject().entrySet()) {
                    double antes = seguro.fatorVidaBoss.getOrDefault(e.getKey(), 1.0);
                    List<String> duvidas = new ArrayList<>();
                    saida.fatorVidaBoss.put(e.getKey(), lerDouble(porChefe.getAsJsonObject(), e.getKey(), 1.0, antes, 0.01, 100.0, duvidas));
                    for (String duvida : duvidas) suspeitas.add("fator_vida_boss." + duvida);
                }
            } else if (porChefe != null && !porChefe.isJsonNull()) {
                suspeitas.add("fator_vida_boss");
                saida.fatorVidaBoss.putAll(seguro.fatorVidaBoss);
            }
            // The cast to int cannot overflow because the accepted range stops at 1000.
            saida.tetoDiario = (int) lerLong(json, "teto_diario", padrao.tetoDiario, seguro.tetoDiario, 0L, 1000L, suspeitas);
            saida.barraMs = lerLong(json, "barra_ms", padrao.barraMs, seguro.barraMs, 100L, 5000L, suspeitas);
            JsonElement sacrificio = json == null ? null : json.get("alma_pelo_maximo");
            if (sacrificio != null && !sacrificio.isJsonNull()) {
                // Only a JSON boolean is accepted; a string such as "true" is treated as invalid.
                if (sacrificio.isJsonPrimitive() && sacrificio.getAsJsonPrimitive().isBoolean()) saida.almaPeloPotencial = sacrificio.getAsBoolean();
                else { suspeitas.add("alma_pelo_maximo"); saida.almaPeloPotencial = seguro.almaPeloPotencial; }
            }
            JsonElement jsonRegua = json == null ? null : json.get("regua");
            if (jsonRegua != null && !jsonRegua.isJsonNull()) {
                // A non-primitive value becomes the empty string, so it fails the check below and
                // falls back to base.
                String valor = jsonRegua.isJsonPrimitive() ? jsonRegua.getAsString() : "";
                if (!"maior".equals(valor) && !"por_tipo".equals(valor)) { suspeitas.add("regua"); saida.regua = seguro.regua; } else saida.regua = valor;
            }
            JsonElement jsonReferencia = json == null ? null : json.get("referencia");
            if (jsonReferencia != null && !jsonReferencia.isJsonNull()) {
                String valor = jsonReferencia.isJsonPrimitive() ? jsonReferencia.getAsString() : "";
                if (!"atual".equals(valor) && !"maxima".equals(valor)) { suspeitas.add("referencia"); saida.referencia = seguro.referencia; } else saida.referencia = valor;
            }
            saida.parteMs = lerLong(json, "parte_ms", padrao.parteMs, seguro.parteMs, 1000L, 60_000L, suspeitas);
            JsonElement fuso = json == null ? null : json.get("fuso");
            if (fuso != null && !fuso.isJsonNull()) {
                // ZoneId.of rejects unknown zones and getId stores the normalized identifier. Both
                // that failure and getAsString on an unsuitable element throw RuntimeException
                // subclasses, which are caught here as an invalid value.
                try { saida.fuso = ZoneId.of(fuso.getAsString()).getId(); } catch (RuntimeException ignored) { suspeitas.add("fuso"); saida.fuso = seguro.fuso; }
            }
            return saida;
        }

        /**
         * Returns padrao for an absent or null key. Returns seguro and records chave for a
         * non-number, NaN, infinity or a value outside [min, max].
         */
        private static double lerDouble(JsonObject o, String chave, double padrao, double seguro, double min, double max, List<String> avisos) {
            JsonElement e = o == null ? null : o.get(chave);
            if (e == null || e.isJsonNull()) return padrao;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) { avisos.add(chave); return seguro; }
            double v = e.getAsDouble();
            if (!Double.isFinite(v) || v < min || v > max) { avisos.add(chave); return seguro; }
            return v;
        }
        /**
         * Reads through a double, so 1500.0 is accepted as 1500 while 1500.5 fails the rint test
         * and falls back to seguro with a warning.
         */
        private static long lerLong(JsonObject o, String chave, long padrao, long seguro, long min, long max, List<String> avisos) {
            JsonElement e = o == null ? null : o.get(chave);
            if (e == null || e.isJsonNull()) return padrao;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) { avisos.add(chave); return seguro; }
            double v = e.getAsDouble();
            if (!Double.isFinite(v) || v != Math.rint(v) || v < min || v > max) { avisos.add(chave); return seguro; }
            return (long) v;
        }
    }

    /** Marca o ultimo instante em que o jogador se mexeu ou agiu de forma perceptivel. */
    public static final class Atividade {
        /**
         * Last accepted pose; later samples are compared against it.
         */
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;
        /**
         * False until the first sample, which always counts as activity.
         */
        private boolean tem;
        long ultimoMs;

        /**
         * Uses max so that a call with an older timestamp never moves the mark backwards.
         */
        public void marcar(long agoraMs) {
            ultimoMs = Math.max(ultimoMs, agoraMs);
        }

        /**
         * A later sample counts only if the squared distance exceeds 1, the yaw turn exceeds 8
         * degrees or the pitch change exceeds 6. A sample below all three returns early without
         * replacing the stored pose, so slow drift keeps being measured from the last accepted
         * pose and eventually counts.
         */
        public void amostra(double x, double y, double z, float yaw, float pitch, long agoraMs) {
            if (!tem) {
                marcar(agoraMs);
            } else {
                // Yaw wraps before comparing: from 350 to 10, ((-340 % 360) + 540) % 360 - 180 =
                // 20, so the turn is 20 degrees rather than 340.
                double dx = x - this.x;
                double dy = y - this.y;
                double dz = z - this.z;
                // diferenca angular do yaw normalizada para [-180, 180]
                float giro = Math.abs(((yaw - this.yaw) % 360.0F + 540.0F) % 360.0F - 180.0F);
                float inclinacao = Math.abs(pitch - this.pitch);
                // movimento pequeno demais nao conta como atividade
                if (dx * dx + dy * dy + dz * dz <= 1.0 && giro <= 8.0F && inclinacao <= 6.0F) return;
                marcar(agoraMs);
            }
            tem = true;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        /**
         * The comparison is strict, so a mark exactly janelaMs ago is already inactive. Before any
         * mark ultimoMs is 0, so with real clock times this returns false.
         */
        public boolean ativo(long agoraMs, long janelaMs) {
            return agoraMs - ultimoMs < janelaMs;
        }
    }

    /**
     * Per-account state. It is created on first contact through lutador() and never removed, so it
     * outlives the fighter's counting period.
     */
    public static final class Lutador {
        public final String conta;
        public String ip = "";
        public int slot = -1;
        /**
         * log10 of the fighter's latest own potential, refreshed on each hit. It feeds both the
         * average weight and the power factor.
         */
        public double log10Ref;
        /**
         * Whether this fighter currently enlarges the bar and posture. contar sets it on a
         * qualifying boss hit and passo clears it after idleness.
         */
        public boolean contaNaVida;
        public final Atividade atividade = new Atividade();
        /**
         * ultimaAcaoMs drives the idle drop in passo. ultimaPresencaMs and passivaMs are previous
         * call times used to measure elapsed time. ativoPendenteMs holds presence time not yet
         * moved into the ContaGolpes part.
         */
        long ultimaAcaoMs, ultimaPresencaMs, passivaMs, ativoPendenteMs;
        double passivaDisponivel;
        /**
         * Monotonic deque of {Long time, BigDecimal value} with values strictly decreasing from
         * front to back, so the front is the largest potential seen within janelaPicoMs.
         */
        private final ArrayDeque<Object[]> pico = new ArrayDeque<>();
        /**
         * One deque per single channel. SOCO_KI has no deque of its own and is derived from SOCO
         * and KI.
         */
        private final Map<Canal, ArrayDeque<Object[]>> picos = new EnumMap<>(Canal.class);
        /**
         * Ultimate sessions by key, each {valid hits spent, last use time stored as a double}.
         */
        private final Map<String, double[]> sessoes = new HashMap<>();
        /**
         * Highest log10Ref reached so far. It stays at negative infinity until fatorDe first runs,
         * which is what temFator tests.
         */
        double log10Pico = Double.NEGATIVE_INFINITY;
        /**
         * Power factor from PesoRegras. It is recomputed only when log10Ref beats the peak, so it
         * never follows a drop in potential.
         */
        double fator = 1.0;
        long fracoAteMs;
        /**
         * Set once by eco() and never cleared. Eco fighters skip the idle drop, fighter-time and
         * presence accrual, and are scaled by ecoPesoVida in somaPartes.
         */
        boolean eco;
        /**
         * Best medal recorded by eco(); medalha never returns less for this fighter.
         */
        Medalha garantida = Medalha.NENHUMA;

        Lutador(String conta) { this.conta = conta; }

        public long ultimaAcaoMs() { return ultimaAcaoMs; }
        public double fator() { return fator; }
        public boolean temFator() { return log10Pico > Double.NEGATIVE_INFINITY; }
        public long fracoAteMs() { return fracoAteMs; }
        public boolean eco() { return eco; }
    }

    /**
     * Outcome of one hit: golpes before ContaGolpes limits, validos after them, the weight
     * applied, bar units actually removed and whether posture broke.
     */
    public static final class Efeito {
        public double golpes, validos;
        public double peso = 1.0;
        public double movido;
        public boolean quebrouPostura;
    }

    /**
     * One row of fechar. motivo stays empty when pagar is true; otherwise it names the first rule
     * that blocked payment.
     */
    public static final class Resultado {
        public String conta = "", nome = "", motivo = "";
        public Medalha medalha = Medalha.NENHUMA;
        public int golpes, posicao, quedas, levantou;
        public String papel = "";
        public boolean pagar, sobrevivente, eco, semPresenca;
    }

    /**
     * SOCO_KI is a combined channel read as the larger of SOCO and KI.
     */
    public enum Canal { SOCO, FORTE, KI, SOCO_KI }

    /**
     * Per-channel potentials, each clamped to at least 1 (null becomes 1). potencial stays null
     * when absent so callers can fall back to maior().
     */
    public static final class Reguas {
        public final BigDecimal soco, forte, ki;
        public final BigDecimal potencial;
        public Reguas(BigDecimal soco, BigDecimal forte, BigDecimal ki, BigDecimal potencial) {
            this.soco = umOuMais(soco);
            this.forte = umOuMais(forte);
            this.ki = umOuMais(ki);
            this.potencial = potencial == null ? null : potencial.max(BigDecimal.ONE);
        }
        private static BigDecimal umOuMais(BigDecimal valor) { return valor == null ? BigDecimal.ONE : valor.max(BigDecimal.ONE); }
        public BigDecimal maior() { return soco.max(forte).max(ki); }
        public BigDecimal doCanal(Canal canal) {
            return switch (canal == null ? Canal.SOCO : canal) {
                case SOCO -> soco; case FORTE -> forte; case KI -> ki; case SOCO_KI -> soco.max(ki);
            };
        }
    }

    /**
     * Shared hit tally. Every boss hit, role and presence time lands in its parts.
     */
    public final ContaGolpes conta;
    public final Regras regras;
    /**
     * Bar amounts in units, where one valid hit at weight 1 is worth unidadesPorGolpe.
     */
    public double vida, vidaMax;
    public double postura, posturaMax;
    /**
     * While aberto is true, hits skip posture and move the bar fatorAberto times harder, until
     * abertoFimMs.
     */
    public boolean aberto;
    public long abertoFimMs;
    private double fatorVida = 1.0, fatorPostura = 1.0;
    /**
     * Number of fighters with contaNaVida true, kept in step by contar and passo; eco fighters
     * stay included.
     */
    private int contam;
    private long ultimoPosturaMs, ultimoPassoMs;
    private double log10Media;
    /**
     * Marks log10Media stale whenever a reference or the set of counting fighters changes; peso()
     * recomputes it lazily.
     */
    private boolean mediaSuja = true;
    private final Map<String, Lutador> lutadores = new LinkedHashMap<>();
    /**
     * Last lift time per ordered "conta>alvo" pair.
     */
    private final Map<String, Long> levantadas = new HashMap<>();
    private PesoRegras.Luta peso;
    /**
     * Rate bucket measured in fractions of the bar, refilled from ritmoMs.
     */
    private double ritmoDisponivel;
    private long ritmoMs;
    /**
     * Fight start, latest time seen, and frozen end, where 0 means not frozen.
     */
    private long inicioMs, vistoMs, fimMs;
    /**
     * Measured valid hits (boosted while open) and fighter-milliseconds, both accrued only in
     * weighted mode.
     */
    private double golpesMedidos, lutadorMs;
    /**
     * Null means no survivor list has been set, so no survivor bonus applies.
     */
    private Set<String> sobreviventes;

    /**
     * Null arguments get fresh defaults. The rules' bucket, minimum and role-cap values are
     * written into the ContaGolpes, overwriting what it held.
     */
    public ContaLuta(ContaGolpes conta, Regras regras) {
        this.conta = conta == null ? new ContaGolpes() : conta;
        this.regras = regras == null ? new Regras() : regras;
        this.conta.baldePorSeg = this.regras.baldePorSeg;
        this.conta.baldeRajada = this.regras.baldeRajada;
        this.conta.minimoNoBoss = this.regras.minimoNoBoss;
        this.conta.minimoAtivoMs = this.regras.minimoAtivoMs;
        this.conta.tetoPapeis = this.regras.tetoPapeis;
    }

    /**
     * Turns weighted mode on (non-null) or off (null) and pushes the flag and role scale into the
     * ContaGolpes and every part it already holds. iniciar reads peso for the bar size and the
     * starting rate bucket, so this must run before it for those to be weighted.
     */
    public void pesar(PesoRegras.Luta peso) {
        this.peso = peso;
        conta.ponderada = peso != null;
        conta.escalaPapeis = peso == null ? 1.0 : peso.escalaPapeis();
        for (ContaGolpes.Parte parte : conta.todas()) {
            parte.ponderada = conta.ponderada;
            parte.escalaPapeis = conta.escalaPapeis;
        }
    }

    public PesoRegras.Luta peso() { return peso; }

    /**
     * Resets bar and posture for a new fight; non-positive or non-finite factors become 1.0. With
     * contam at 0 the unweighted bar starts at one fighter's size, e.g. 300 * 1000 * fatorVida.
     * lutadores is not cleared, so in weighted mode vidaAgora still sums fighters flagged
     * contaNaVida.
     */
    public void iniciar(double fatorVida, double fatorPostura, long agoraMs) {
        this.fatorVida = fatorVida > 0 && Double.isFinite(fatorVida) ? fatorVida : 1.0;
        this.fatorPostura = fatorPostura > 0 && Double.isFinite(fatorPostura) ? fatorPostura : 1.0;
        aberto = false;
        contam = 0;
        vidaMax = vidaAgora();
        vida = vidaMax;
        posturaMax = posturaDe(1);
        postura = posturaMax;
        ultimoPosturaMs = agoraMs;
        ultimoPassoMs = agoraMs;
        // The rate bucket starts full, so the first hits are not throttled.
        ritmoDisponivel = peso == null ? 0.0 : peso.a.rajadaBarra;
        ritmoMs = agoraMs;
        inicioMs = agoraMs;
        vistoMs = agoraMs;
        fimMs = 0L;
        golpesMedidos = 0.0;
        lutadorMs = 0.0;
    }

    /**
     * Unweighted bar size. With the defaults and fatorVida 1.5, three fighters give 300 * 1000 *
     * 1.5 * 3 = 1,350,000 units, and zero fighters count as one.
     */
    private double vidaDe(int contagem) {
        return regras.golpesPorLutador * regras.unidadesPorGolpe * fatorVida * Math.max(1, contagem);
    }

    /**
     * With the defaults and fatorPostura 1, two fighters give 60 * 2 = 120 posture.
     */
    private double posturaDe(int contagem) {
        return regras.posturaGolpesPorLutador * fatorPostura * Math.max(1, contagem);
    }

    /**
     * In weighted mode the size follows the summed fighter parts, never less than one part.
     */
    private double vidaAgora() {
        if (peso == null) return vidaDe(contam);
        return peso.golpesDeVida() * regras.unidadesPorGolpe * fatorVida * Math.max(1.0, somaPartes());
    }

    /**
     * Unweighted this is simply contam. Weighted, each counting fighter adds peso.parteVida of its
     * power factor, scaled by ecoPesoVida once it is an eco.
     */
    public double somaPartes() {
        if (peso == null) return contam;
        double total = 0.0;
        for (Lutador lutador : lutadores.values()) if (lutador.contaNaVida) total += peso.parteVida(lutador.fator) * (lutador.eco ? peso.a.ecoPesoVida : 1.0);
        return total;
    }

    /**
     * Only a reference above the recorded peak triggers a new factor. If the factor changes for a
     * fighter already counting, the bar and posture are resized with their fractions kept. peso
     * must be non-null here.
     */
    private double fatorDe(Lutador lutador) {
        if (lutador.log10Ref > lutador.log10Pico) {
            lutador.log10Pico = lutador.log10Ref;
            double novo = peso.fatorPoder(lutador.log10Pico);
            if (novo != lutador.fator) {
                lutador.fator = novo;
                if (lutador.contaNaVida) reescalar();
            }
        }
        return lutador.fator;
    }

    /**
     * Returns 1.0 unweighted. Otherwise it returns the power factor, multiplied by fraquezaFator
     * while agoraMs is strictly before fracoAteMs.
     */
    private double valorDoGolpe(Lutador lutador, long agoraMs) {
        if (peso == null) return 1.0;
        return fatorDe(lutador) * (agoraMs < lutador.fracoAteMs ? peso.a.fraquezaFator : 1.0);
    }

    /**
     * Token bucket in bar fractions, capped at rajadaBarra. For example, with ritmo 0.01/s, 2 s
     * since the last call and 0.01 left, the bucket holds 0.03, so on a 300,000 unit bar at most
     * 9,000 units pass and the rest is dropped. With no rate or no bar, nothing is limited.
     */
    private double limitarRitmo(double unidades, long agoraMs) {
        double ritmo = peso == null ? 0.0 : peso.ritmoMaxBarra();
        if (!(ritmo > 0) || !(vidaMax > 0)) return unidades;
        ritmoDisponivel = Math.min(peso.a.rajadaBarra, ritmoDisponivel + Math.max(0L, agoraMs - ritmoMs) / 1000.0 * ritmo);
        ritmoMs = agoraMs;
        double permitido = Math.max(0.0, Math.min(unidades, ritmoDisponivel * vidaMax));
        ritmoDisponivel -= permitido / vidaMax;
        return permitido;
    }

    /**
     * Creates the fighter on demand; lutadorExistente never creates one.
     */
    public Lutador lutador(String conta) { return lutadores.computeIfAbsent(conta, Lutador::new); }
    public Lutador lutadorExistente(String conta) { return lutadores.get(conta); }
    public Iterable<Lutador> lutadores() { return lutadores.values(); }
    public int contam() { return contam; }
    /**
     * Clamped to [0, 1], and 0 when the bar has no size.
     */
    public double fracao() { return vidaMax > 0 ? Math.max(0.0, Math.min(1.0, vida / vidaMax)) : 0.0; }
    public double fracaoPostura() { return posturaMax > 0 ? Math.max(0.0, Math.min(1.0, postura / posturaMax)) : 0.0; }
    public double log10Media() { return log10Media; }

    /**
     * Convenience form with no own potential and the peak-based reference.
     */
    public Efeito golpe(String conta, TipoGolpe tipo, String chave, BigDecimal dano, BigDecimal potencialMonstros, double pontos, long agoraMs) {
        return golpe(conta, tipo, chave, dano, potencialMonstros, null, true, pontos, agoraMs);
    }

    /**
     * Invalid points or damage return an empty Efeito without creating a fighter. A soul hit with
     * its own potential measures against that potential and does not feed the peak deque. Other
     * hits use the windowed reference when referenciaAcumulada is true, or the current monster
     * potential (at least 1) when it is false.
     */
    public Efeito golpe(String conta, TipoGolpe tipo, String chave, BigDecimal dano, BigDecimal potencialMonstros, BigDecimal potencialPropria, boolean referenciaAcumulada, double pontos, long agoraMs) {
        if (pontos <= 0 || !Double.isFinite(pontos) || dano == null || dano.signum() <= 0) return new Efeito();
        Lutador lutador = lutador(conta);
        boolean alma = tipo == TipoGolpe.ALMA && potencialPropria != null;
        BigDecimal potencialAtual = alma ? null : referencia(lutador, potencialMonstros, agoraMs);
        BigDecimal referencia = (alma ? potencialPropria.max(BigDecimal.ONE) : referenciaAcumulada ? potencialAtual : agora(potencialMonstros));
        double log10Atual = BossesRegras.log10(potencialPropria != null ? potencialPropria.max(BigDecimal.ONE) : potencialAtual);
        return contar(lutador, conta, tipo, chave, dano, referencia, log10Atual, pontos, agoraMs);
    }

    /**
     * Channel-aware form. The reference comes from regua, and the fighter's own log10 uses
     * potencial when given, else the largest channel.
     */
    public Efeito golpe(String conta, TipoGolpe tipo, Canal canal, String chave, BigDecimal dano, Reguas potenciais, boolean comPico, double pontos, long agoraMs) {
        if (pontos <= 0 || !Double.isFinite(pontos) || dano == null || dano.signum() <= 0 || potenciais == null) return new Efeito();
        Lutador lutador = lutador(conta);
        BigDecimal referencia = regua(lutador, tipo, canal, potenciais, comPico, agoraMs);
        double log10Atual = BossesRegras.log10(potenciais.potencial != null ? potenciais.potencial : potenciais.maior());
        return contar(lutador, conta, tipo, chave, dano, referencia, log10Atual, pontos, agoraMs);
    }

    /**
     * A soul hit with potencial returns it directly, without touching the deques. Otherwise every
     * deque is fed first. The current value is the hit's channel under por_tipo, or the largest
     * channel otherwise, and with referenciaAcumulada it is combined with the matching windowed
     * peak using fracaoPico.
     */
    private BigDecimal regua(Lutador lutador, TipoGolpe tipo, Canal canal, Reguas potenciais, boolean referenciaAcumulada, long agoraMs) {
        if (tipo == TipoGolpe.ALMA && potenciais.potencial != null) return potenciais.potencial;
        alimentar(lutador, potenciais, agoraMs);
        boolean porTipo = regras.porTipo();
        BigDecimal atual = porTipo ? potenciais.doCanal(canal) : potenciais.maior();
        if (!referenciaAcumulada) return atual;
        return BossesRegras.referencia(atual, porTipo ? picoDoCanal(lutador, canal, agoraMs) : primeiro(lutador.pico, agoraMs), regras.fracaoPico);
    }

    /**
     * The combined deque takes maior(), so it tracks the largest channel over the window.
     */
    private void alimentar(Lutador lutador, Reguas potenciais, long agoraMs) {
        empurrar(lutador.pico, potenciais.maior(), agoraMs);
        empurrar(lutador.picos.computeIfAbsent(Canal.SOCO, k -> new ArrayDeque<>()), potenciais.soco, agoraMs);
        empurrar(lutador.picos.computeIfAbsent(Canal.FORTE, k -> new ArrayDeque<>()), potenciais.forte, agoraMs);
        empurrar(lutador.picos.computeIfAbsent(Canal.KI, k -> new ArrayDeque<>()), potenciais.ki, agoraMs);
    }

    /**
     * SOCO_KI takes the larger of the SOCO and KI peaks. A channel never fed yields zero.
     */
    private BigDecimal picoDoCanal(Lutador lutador, Canal canal, long agoraMs) {
        if (canal == Canal.SOCO_KI) return primeiro(lutador.picos.get(Canal.SOCO), agoraMs).max(primeiro(lutador.picos.get(Canal.KI), agoraMs));
        return primeiro(lutador.picos.get(canal == null ? Canal.SOCO : canal), agoraMs);
    }

    /**
     * Drops expired entries from the front, then every entry at or below the new value from the
     * back. For example, with 5@0, 3@10 and a new 4@20, the 3 goes and the deque is [5@0, 4@20].
     * At 60001 with a 60000 window, 5@0 expires (0 < 1) and 4 becomes the peak.
     */
    private void empurrar(ArrayDeque<Object[]> fila, BigDecimal valor, long agoraMs) {
        while (!fila.isEmpty() && ((Long) fila.peekFirst()[0]) < agoraMs - regras.janelaPicoMs) fila.pollFirst();
        while (!fila.isEmpty() && ((BigDecimal) fila.peekLast()[1]).compareTo(valor) <= 0) fila.pollLast();
        fila.addLast(new Object[]{agoraMs, valor});
    }

    /**
     * Prunes expired entries before reading, so a stale peak is never returned. A null or empty
     * deque gives zero.
     */
    private BigDecimal primeiro(ArrayDeque<Object[]> fila, long agoraMs) {
        if (fila == null) return BigDecimal.ZERO;
        while (!fila.isEmpty() && ((Long) fila.peekFirst()[0]) < agoraMs - regras.janelaPicoMs) fila.pollFirst();
        return fila.isEmpty() ? BigDecimal.ZERO : (BigDecimal) fila.peekFirst()[1];
    }

    /**
     * Core of a boss hit: refresh the reference and activity, pick a ceiling, credit the tally,
     * maybe join the bar, then move the bar and wear posture.
     */
    private Efeito contar(Lutador lutador, String conta, TipoGolpe tipo, String chave, BigDecimal dano, BigDecimal potencialAtual, double log10Atual, double pontos, long agoraMs) {
        Efeito efeito = new Efeito();
        visto(agoraMs);
        if (log10Atual != lutador.log10Ref) { lutador.log10Ref = log10Atual; mediaSuja = true; }
        lutador.atividade.marcar(agoraMs);
        // An ultimate gets what is left of its session budget. A passive gets its refilled budget.
        // Any other type, including null, gets tetoNormal.
        double teto = switch (tipo == null ? TipoGolpe.NORMAL : tipo) {
            case ULTIMATE -> tetoUltimate(lutador, chave, agoraMs);
            case PASSIVA -> tetoPassiva(lutador, agoraMs);
            default -> regras.tetoNormal;
        };
        efeito.golpes = BossesRegras.golpe(dano, potencialAtual, teto) * pontos;
        // ContaGolpes may credit less than offered. Only the credited amount spends budgets and
        // moves the bar.
        efeito.validos = this.conta.golpe(conta, "boss", efeito.golpes, agoraMs);
        // Runs after the tally call so that pending presence lands in a part that may only now
        // exist.
        puxarAtivo(lutador);
        if (tipo == TipoGolpe.ULTIMATE) sessao(lutador, chave, agoraMs)[0] += efeito.validos;
        else if (tipo == TipoGolpe.PASSIVA) lutador.passivaDisponivel = Math.max(0.0, lutador.passivaDisponivel - efeito.validos);
        acao(lutador, agoraMs);
        // Evaluated before joining, so a factor change for a fighter already counting resizes the
        // bar first.
        double fraco = valorDoGolpe(lutador, agoraMs);
        // A newcomer enlarges the bar only when nobody counts yet or the bar is still above
        // sobeAcimaDe. For example, at 25% with the default 0.3 the newcomer adds nothing to the
        // size. reescalar keeps the current fraction.
        if (!lutador.contaNaVida && (contam == 0 || fracao() > regras.sobeAcimaDe)) {
            lutador.contaNaVida = true;
            contam++;
            reescalar();
            mediaSuja = true;
        }
        // Unweighted mode weights by log10 distance from the mean; weighted mode uses the power
        // factor.
        efeito.peso = peso == null ? peso(lutador) : fraco;
        if (efeito.validos > 0) {
            double pond = peso == null ? 0.0 : efeito.validos * fraco;
            if (peso != null) { this.conta.parte(conta).ponderado += pond; golpesMedidos += efeito.validos * (aberto ? regras.fatorAberto : 1.0); }
            // Bar units: for example, 2 valid hits at weight 1 while open give 2 * 1 * 1.5 * 1000
            // = 3000 units before rate limiting.
            efeito.movido = limitarRitmo(efeito.validos * efeito.peso * (aberto ? regras.fatorAberto : 1.0) * regras.unidadesPorGolpe, agoraMs);
            double antes = fracao();
            baixarBarra(efeito.movido);
            // Journals the fraction actually removed, which can be less than movido near the
            // floor.
            anotar(conta, efeito.validos, efeito.validos, pond, antes - fracao(), false, agoraMs);
            // Posture wears by raw valid hits only outside the open state. Breaking it opens the
            // boss and credits the breaker the "guarda" role.
            if (!aberto) {
                postura -= efeito.validos;
                ultimoPosturaMs = agoraMs;
                if (postura <= 0) {
                    quebrar(agoraMs);
                    this.conta.papel(conta, "guarda", regras.papelQuebrar);
                    efeito.quebrouPostura = true;
                }
            }
        }
        return efeito;
    }

    /**
     * Convenience form for hits on targets other than the boss.
     */
    public double golpeOutro(String conta, String chave, BigDecimal dano, BigDecimal potencialMonstros, long agoraMs) {
        return golpeOutro(conta, chave, dano, potencialMonstros, null, true, agoraMs);
    }

    /**
     * Credits a non-boss key ("outro" when chave is null or "boss") under tetoNormal. It never
     * moves the bar or posture and never makes the fighter count. Weighted mode also adds the
     * credit times the hit value to outrosPond.
     */
    public double golpeOutro(String conta, String chave, Canal canal, BigDecimal dano, Reguas potenciais, boolean comPico, long agoraMs) {
        if (potenciais == null) return 0.0;
        Lutador lutador = lutador(conta);
        BigDecimal referencia = regua(lutador, TipoGolpe.NORMAL, canal, potenciais, comPico, agoraMs);
        double log10Atual = BossesRegras.log10(potenciais.potencial != null ? potenciais.potencial : potenciais.maior());
        if (log10Atual != lutador.log10Ref) { lutador.log10Ref = log10Atual; mediaSuja = true; }
        lutador.atividade.marcar(agoraMs);
        double resultado = this.conta.golpe(conta, chave != null && !"boss".equals(chave) ? chave : "outro", BossesRegras.golpe(dano, referencia, regras.tetoNormal), agoraMs);
        if (peso != null && resultado > 0) this.conta.parte(conta).outrosPond += resultado * valorDoGolpe(lutador, agoraMs);
        puxarAtivo(lutador);
        acao(lutador, agoraMs);
        return resultado;
    }

    /**
     * Same as above with a BigDecimal monster potential. The reference deque is always fed, even
     * when referenciaAcumulada is false.
     */
    public double golpeOutro(String conta, String chave, BigDecimal dano, BigDecimal potencialMonstros, BigDecimal potencialPropria, boolean referenciaAcumulada, long agoraMs) {
        Lutador lutador = lutador(conta);
        BigDecimal referenciaMonstros = referencia(lutador, potencialMonstros, agoraMs);
        BigDecimal referencia = referenciaAcumulada ? referenciaMonstros : agora(potencialMonstros);
        double log10Atual = BossesRegras.log10(potencialPropria != null ? potencialPropria.max(BigDecimal.ONE) : referenciaMonstros);
        if (log10Atual != lutador.log10Ref) { lutador.log10Ref = log10Atual; mediaSuja = true; }
        lutador.atividade.marcar(agoraMs);
        double resultado = this.conta.golpe(conta, chave != null && !"boss".equals(chave) ? chave : "outro", BossesRegras.golpe(dano, referencia, regras.tetoNormal), agoraMs);
        if (peso != null && resultado > 0) this.conta.parte(conta).outrosPond += resultado * valorDoGolpe(lutador, agoraMs);
        puxarAtivo(lutador);
        acao(lutador, agoraMs);
        return resultado;
    }

    /**
     * The floor sits a hair under pisoBarra * vidaMax, so a bar driven to the floor passes the
     * vida <= pisoBarra * vidaMax test in devolverPorQueda despite rounding. A bar already at or
     * below the floor is left as is.
     */
    private void baixarBarra(double unidades) {
        double minimo = regras.pisoBarra * vidaMax * 0.999999999;
        if (vida > minimo) vida = Math.max(minimo, vida - unidades);
    }

    private void acao(Lutador lutador, long agoraMs) {
        // max keeps the last action from moving backwards when calls arrive out of order.
        lutador.ultimaAcaoMs = Math.max(lutador.ultimaAcaoMs, agoraMs);
    }

    /**
     * Null becomes 1 and smaller values are raised to 1, so references are never zero.
     */
    private static BigDecimal agora(BigDecimal dano) { return dano == null ? BigDecimal.ONE : dano.max(BigDecimal.ONE); }

    /**
     * Same monotonic deque step as empurrar on the combined deque. It then combines the current
     * value with the window peak at the front, which always exists because an entry was just
     * added.
     */
    private BigDecimal referencia(Lutador lutador, BigDecimal dano, long agoraMs) {
        BigDecimal atual = agora(dano);
        ArrayDeque<Object[]> pico = lutador.pico;
        while (!pico.isEmpty() && (long) pico.peekFirst()[0] < agoraMs - regras.janelaPicoMs) pico.pollFirst();
        while (!pico.isEmpty() && ((BigDecimal) pico.peekLast()[1]).compareTo(atual) <= 0) pico.pollLast();
        pico.addLast(new Object[]{agoraMs, atual});
        return BossesRegras.referencia(atual, (BigDecimal) pico.peekFirst()[1], regras.fracaoPico);
    }

    /**
     * Null keys share the "" session. A session restarts when unused for more than
     * sessaoUltimateMs, and every call refreshes its time, so steady use keeps it alive.
     */
    private double[] sessao(Lutador lutador, String chave, long agoraMs) {
        String id = chave == null ? "" : chave;
        double[] sessao = lutador.sessoes.get(id);
        if (sessao == null || agoraMs - (long) sessao[1] > regras.sessaoUltimateMs) {
            sessao = new double[]{0.0, agoraMs};
            lutador.sessoes.put(id, sessao);
        }
        sessao[1] = agoraMs;
        return sessao;
    }

    /**
     * With tetoUltimate 12 and 9 already spent, the ceiling is 3. Once spent reaches 12 the
     * ceiling is 0 until the session lapses.
     */
    private double tetoUltimate(Lutador lutador, String chave, long agoraMs) {
        return Math.max(0.0, regras.tetoUltimate - sessao(lutador, chave, agoraMs)[0]);
    }

    /**
     * The first call counts as 1 s elapsed. With the defaults (0.25/s, cap 1.0), a call 2 s later
     * with 0.5 left refills to min(1.0, 0.5 + 0.5) = 1.0.
     */
    private double tetoPassiva(Lutador lutador, long agoraMs) {
        long passado = lutador.passivaMs == 0 ? 1000L : Math.max(0L, agoraMs - lutador.passivaMs);
        lutador.passivaMs = agoraMs;
        lutador.passivaDisponivel = Math.min(regras.passivaAcumulo, lutador.passivaDisponivel + passado / 1000.0 * regras.tetoPassivaPorSeg);
        return lutador.passivaDisponivel;
    }

    /**
     * Weight in unweighted mode, from the fighter's log10 reference against the mean of counting
     * fighters.
     */
    public double peso(Lutador lutador) {
        if (mediaSuja) recalcularMedia();
        return BossesRegras.peso(lutador.log10Ref, log10Media, regras.alfa, regras.pesoMin, regras.pesoMax);
    }

    /**
     * The mean covers only fighters with contaNaVida and is 0 when none count.
     */
    private void recalcularMedia() {
        double soma = 0.0;
        int qtd = 0;
        for (Lutador lutador : lutadores.values()) if (lutador.contaNaVida) { soma += lutador.log10Ref; qtd++; }
        log10Media = qtd == 0 ? 0.0 : soma / qtd;
        mediaSuja = false;
    }

    /**
     * Resizes while keeping fractions. For example, a bar at 150,000 of 300,000 becomes 300,000 of
     * 600,000 when a second fighter joins. Posture always follows contam, not the weighted parts.
     */
    private void reescalar() {
        double fracaoVida = fracao();
        double fracaoPostura = fracaoPostura();
        vidaMax = vidaAgora();
        vida = fracaoVida * vidaMax;
        posturaMax = posturaDe(contam);
        postura = fracaoPostura * posturaMax;
    }

    /**
     * Must be called regularly. It accrues fighter-time, drops counting fighters idle longer than
     * desceAposMs (eco excepted), ends the open state with posture refilled, and otherwise
     * regenerates posture once posturaEsperaMs has passed since it was last hit.
     */
    public void passo(long agoraMs) {
        long dt = Math.max(0L, agoraMs - ultimoPassoMs);
        ultimoPassoMs = agoraMs;
        visto(agoraMs);
        if (peso != null && dt > 0) {
            int lutando = 0;
            for (Lutador lutador : lutadores.values()) if (lutador.contaNaVida && !lutador.eco) lutando++;
            lutadorMs += (double) dt * lutando;
        }
        boolean mudou = false;
        for (Lutador lutador : lutadores.values()) if (lutador.contaNaVida && !lutador.eco && agoraMs - lutador.ultimaAcaoMs > regras.desceAposMs) { lutador.contaNaVida = false; contam--; mudou = true; }
        if (mudou) { reescalar(); mediaSuja = true; }
        // Regeneration is a fraction of posturaMax per second. For example, 0.02 * 120 over a 1000
        // ms step adds 2.4, capped at posturaMax.
        if (aberto) { if (agoraMs >= abertoFimMs) { aberto = false; postura = posturaMax; ultimoPosturaMs = agoraMs; } }
        else if (agoraMs - ultimoPosturaMs > regras.posturaEsperaMs) postura = Math.min(posturaMax, postura + regras.posturaVoltaPorSeg * posturaMax * dt / 1000.0);
    }

    /**
     * The first call only records the time. Later pulses add the elapsed gap to pending active
     * time, but only when it is positive and at most presencaMaxMs, so a 6 s gap with the 5 s
     * default earns nothing.
     */
    public void presenca(String conta, boolean pulsando, BigDecimal potencialMonstros, long agoraMs) {
        Lutador lutador = lutador(conta);
        long dt = lutador.ultimaPresencaMs == 0 ? 0L : agoraMs - lutador.ultimaPresencaMs;
        lutador.ultimaPresencaMs = agoraMs;
        visto(agoraMs);
        if (pulsando && !lutador.eco && dt > 0 && dt <= regras.presencaMaxMs) lutador.ativoPendenteMs += dt;
        puxarAtivo(lutador);
        if (potencialMonstros != null) referencia(lutador, potencialMonstros, agoraMs);
    }

    /**
     * The null is cast so the BigDecimal overload runs without feeding the combined deque; all
     * channel deques are then fed here.
     */
    public void presenca(String conta, boolean pulsando, Reguas potenciais, long agoraMs) {
        presenca(conta, pulsando, (BigDecimal) null, agoraMs);
        if (potenciais != null) alimentar(lutador(conta), potenciais, agoraMs);
    }

    /**
     * Pending time stays with the fighter until a ContaGolpes part exists for the account, then
     * moves there in one step.
     */
    private void puxarAtivo(Lutador lutador) {
        if (lutador.ativoPendenteMs == 0) return;
        ContaGolpes.Parte existente = conta.existente(lutador.conta);
        if (existente == null) return;
        existente.ativoMs += lutador.ativoPendenteMs;
        lutador.ativoPendenteMs = 0;
    }

    /**
     * Includes time still pending, so it can exceed what the part alone shows.
     */
    public long ativoMs(String conta) {
        Lutador lutador = lutadores.get(conta);
        ContaGolpes.Parte parte = this.conta.existente(conta);
        return (parte == null ? 0L : parte.ativoMs) + (lutador == null ? 0L : lutador.ativoPendenteMs);
    }

    private void quebrar(long agoraMs) {
        postura = 0.0;
        aberto = true;
        abertoFimMs = agoraMs + regras.abertoMs;
    }

    /**
     * Removes a fraction of posturaMax (capped at 1). It returns true only when this call broke
     * posture, and credits no role. Ignored while open or for non-positive or non-finite input.
     */
    public boolean ferirPostura(double fracao, long agoraMs) {
        if (aberto || fracao <= 0 || !Double.isFinite(fracao)) return false;
        postura -= Math.min(1.0, fracao) * posturaMax;
        ultimoPosturaMs = agoraMs;
        if (postura > 0) return false;
        quebrar(agoraMs);
        return true;
    }

    /**
     * Opens the boss directly. The end time is only ever extended, so a shorter call cannot cut an
     * existing opening.
     */
    public void abrir(long ms, long agoraMs) {
        postura = 0.0;
        aberto = true;
        abertoFimMs = Math.max(abertoFimMs, agoraMs + Math.max(0L, ms));
    }

    /**
     * Besides crediting the role, this counts as activity and an action, so the fighter is not
     * dropped as idle by passo.
     */
    public void papel(String conta, String papel, double amount, long agoraMs) {
        this.conta.papel(conta, papel, amount);
        Lutador lutador = lutador(conta);
        puxarAtivo(lutador);
        lutador.atividade.marcar(agoraMs);
        acao(lutador, agoraMs);
    }

    /**
     * Rate-limits lifts per ordered pair: A lifting B again within levantarParMs returns false,
     * while B lifting A is a separate pair.
     */
    public boolean levantou(String conta, String alvo, long agoraMs) {
        String par = conta + ">" + alvo;
        Long ultimo = levantadas.get(par);
        if (ultimo != null && agoraMs - ultimo < regras.levantarParMs) return false;
        levantadas.put(par, agoraMs);
        this.conta.parte(conta).levantou++;
        papel(conta, "levantar", regras.papelLevantar, agoraMs);
        return true;
    }

    /**
     * Only applies in weighted mode and only moves fracoAteMs forward.
     */
    public void fraco(String conta, long agoraMs) {
        if (peso == null) return;
        Lutador lutador = lutador(conta);
        lutador.fracoAteMs = Math.max(lutador.fracoAteMs, agoraMs);
    }

    /**
     * 1.0 when unweighted or for an unknown account.
     */
    public double fatorPoder(String conta) {
        Lutador lutador = lutadores.get(conta);
        return peso == null || lutador == null ? 1.0 : lutador.fator;
    }

    public boolean fracoAgora(String conta, long agoraMs) {
        Lutador lutador = lutadores.get(conta);
        return peso != null && lutador != null && agoraMs < lutador.fracoAteMs;
    }

    /**
     * Unweighted, it just returns the current medal. Weighted, it locks in the best medal so far
     * as garantida, marks the fighter as an eco once (resizing the bar if it counts) and returns
     * the locked medal.
     */
    public Medalha eco(String conta) {
        Medalha recebida = medalha(conta);
        if (peso == null) return recebida;
        Lutador lutador = lutador(conta);
        if (recebida.ordinal() > lutador.garantida.ordinal()) lutador.garantida = recebida;
        if (!lutador.eco) {
            lutador.eco = true;
            if (lutador.contaNaVida) reescalar();
        }
        return lutador.garantida;
    }

    public boolean ecoDe(String conta) {
        Lutador lutador = lutadores.get(conta);
        return lutador != null && lutador.eco;
    }

    /**
     * Raises the bar by peso.devolve of the fallen fighter's part, using fatorMin when the fighter
     * is unknown or has no factor yet. Nothing is returned at or below the floor. The result is
     * the fraction gained.
     */
    public double devolverPorQueda(String conta) {
        if (peso == null || vidaMax <= 0) return 0.0;
        if (vida <= regras.pisoBarra * vidaMax) return 0.0;
        Lutador lutador = conta == null ? null : lutadores.get(conta);
        double perdido = peso.parteVida(lutador != null && lutador.temFator() ? lutador.fator : peso.a.fatorMin);
        double antes = fracao();
        moverBarra(peso.devolve(perdido, somaPartes()));
        return Math.max(0.0, fracao() - antes);
    }

    private void visto(long agoraMs) {
        if (agoraMs > vistoMs) vistoMs = agoraMs;
    }

    /**
     * Only the first call sets the end. It is at least inicioMs + 1, so fimMs is non-zero and the
     * duration at least 1 ms.
     */
    public void congelar(long agoraMs) {
        if (fimMs != 0) return;
        fimMs = Math.max(inicioMs + 1L, agoraMs);
    }

    /**
     * Before freezing, the duration runs to the latest time seen.
     */
    public long duracaoMs() { return Math.max(0L, (fimMs > 0 ? fimMs : vistoMs) - inicioMs); }
    /**
     * Valid hits per fighter-second. For example, 300 hits over two fighters for 60 s (120,000
     * fighter-ms) give 300 / 120 = 2.5.
     */
    public double ritmoMedido() { return peso == null || lutadorMs <= 0 ? 0.0 : golpesMedidos / (lutadorMs / 1000.0); }
    public double lutadorSegundos() { return lutadorMs / 1000.0; }

    /**
     * Unweighted fights never require presence for gold.
     */
    public boolean presenteParaOuro(String conta) { return peso == null || ativoMs(conta) >= peso.presencaOuroMs(duracaoMs()); }

    /**
     * The accounts are copied into a new set; null clears the survivor list.
     */
    public void sobreviventes(Collection<String> contas) {
        sobreviventes = contas == null ? null : new HashSet<>(contas);
    }

    /**
     * Shifts the bar by a fraction of vidaMax, clamped to [0, vidaMax]. Unlike baixarBarra it
     * ignores the floor.
     */
    public void moverBarra(double fracao) {
        if (!Double.isFinite(fracao)) return;
        vida = Math.max(0.0, Math.min(vidaMax, vida + fracao * vidaMax));
    }

    public void zerar() { vida = 0; }

    /**
     * Result of rebobinar: total bar fraction restored and the credit removed per account.
     */
    public static final class Rebobinada {
        public double fracaoMovida;
        public final Map<String, Double> golpes = new LinkedHashMap<>();
    }

    /**
     * One journaled bar move. seq increases per entry, eco marks entries made by golpeEco, credito
     * is what went into golpesNoBoss, fracao is the bar fraction removed, and ecoado marks a real
     * entry already replayed.
     */
    public static final class Entrada {
        public final long seq, t;
        public final String conta;
        public final boolean eco;
        public double validos, credito, fracao, pond;
        public boolean ecoado;
        Entrada(long seq, long t, String conta, boolean eco, double validos, double credito, double fracao) { this.seq = seq; this.t = t; this.conta = conta; this.eco = eco; this.validos = validos; this.credito = credito; this.fracao = fracao; }
    }

    private ArrayDeque<Entrada> diario;
    private long diarioJanelaMs;
    private long proximoSeq;
    private double diarioFracaoMax;
    /**
     * Running total of fracao over entries still in the journal.
     */
    private double diarioSoma;

    /** Liga o diario de golpes que moveram a barra, limitado por janela de tempo e fracao acumulada. */
    public void ligarDiario(long janelaMs, double fracaoMax) {
        // Can be called again to change limits; existing entries are kept.
        if (diario == null) diario = new ArrayDeque<>();
        diarioJanelaMs = Math.max(0L, janelaMs);
        diarioFracaoMax = Double.isFinite(fracaoMax) ? Math.max(0.0, fracaoMax) : 0.0;
    }

    private void anotar(String conta, double validos, double credito, double pond, double fracao, boolean eco, long agoraMs) {
        // Moves of zero or NaN fraction are not journaled.
        if (diario == null || !(fracao > 0)) return;
        Entrada entrada = new Entrada(++proximoSeq, agoraMs, conta, eco, validos, credito, fracao);
        entrada.pond = pond;
        diario.addLast(entrada);
        diarioSoma += fracao;
        Entrada antiga;
        // Drops entries older than the window, or the oldest while the rest would still reach
        // fracaoMax. For example, with fracaoMax 0.1 and entries 0.04, 0.04, 0.04, dropping the
        // first would leave 0.08, so all three stay.
        while ((antiga = diario.peekFirst()) != null && (antiga.t < agoraMs - diarioJanelaMs || diarioSoma - antiga.fracao >= diarioFracaoMax)) {
            diario.pollFirst();
            diarioSoma -= antiga.fracao;
        }
    }

    /** Golpes reais ainda nao ecoados a partir de um instante. */
    public List<Entrada> golpesDesde(long ms) {
        List<Entrada> saida = new ArrayList<>();
        if (diario == null) return saida;
        // Eco entries and entries already replayed are excluded, so each real hit is echoed at
        // most once.
        for (Entrada entrada : diario) if (!entrada.eco && !entrada.ecoado && entrada.t >= ms) saida.add(entrada);
        return saida;
    }

    /** Reaplica um golpe do diario como eco na barra, sem mexer na postura. */
    public Efeito golpeEco(Entrada entrada, double fator, long agoraMs) {
        Efeito efeito = new Efeito();
        // The entry is marked before checking validos, so even a zero entry is not offered again.
        if (diario == null || entrada == null || entrada.eco || entrada.ecoado) return efeito;
        entrada.ecoado = true;
        if (!(entrada.validos > 0)) return efeito;
        Lutador lutador = lutador(entrada.conta);
        efeito.golpes = entrada.validos;
        // The credit added to golpesNoBoss is scaled by fator (negative or non-finite becomes 0).
        // The bar move below uses the entry's original validos and the current weight, and does
        // not pass through ContaGolpes.golpe.
        efeito.validos = entrada.validos * (Double.isFinite(fator) ? Math.max(0.0, fator) : 0.0);
        double fraco = valorDoGolpe(lutador, agoraMs);
        efeito.peso = peso == null ? peso(lutador) : fraco;
        visto(agoraMs);
        if (peso != null) golpesMedidos += entrada.validos * (aberto ? regras.fatorAberto : 1.0);
        efeito.movido = limitarRitmo(entrada.validos * efeito.peso * (aberto ? regras.fatorAberto : 1.0) * regras.unidadesPorGolpe, agoraMs);
        double antes = fracao();
        baixarBarra(efeito.movido);
        ContaGolpes.Parte parte = conta.parte(entrada.conta);
        parte.golpesNoBoss += efeito.validos;
        double pond = peso == null ? 0.0 : efeito.validos * fraco;
        parte.ponderado += pond;
        // Journaled as an eco, so golpesDesde never returns it.
        anotar(entrada.conta, entrada.validos, efeito.validos, pond, antes - fracao(), true, agoraMs);
        return efeito;
    }

    /**
     * Long.MAX_VALUE makes every journaled entry eligible.
     */
    public Rebobinada rebobinar(double fracao, double fracaoAlvo) { return rebobinar(fracao, fracaoAlvo, Long.MAX_VALUE); }

    /** Desfaz golpes do diario anteriores ao marco, do mais recente para o mais antigo. */
    public Rebobinada rebobinar(double fracao, double fracaoAlvo, long desdeMs) {
        Rebobinada saida = new Rebobinada();
        // The bar may rise only up to fracaoAlvo (capped at 1). For example, asking for 0.1 with
        // fracaoAlvo 0.6 and the bar at 0.55 restores at most 0.05.
        if (diario == null || fracao <= 0 || !Double.isFinite(fracao) || !Double.isFinite(fracaoAlvo)) return saida;
        double limite = Math.max(0.0, Math.min(1.0, fracaoAlvo) - fracao());
        double restante = Math.min(fracao, limite);
        Iterator<Entrada> ida = diario.descendingIterator();
        while (restante > 1e-12 && ida.hasNext()) {
            Entrada entrada = ida.next();
            // Entries at or after desdeMs are skipped, not stopped at, so older entries behind
            // them still rewind.
            if (entrada.t >= desdeMs) continue;
            double parte = Math.min(restante, entrada.fracao);
            // A partial rewind scales credit and weight. For example, taking 0.05 from an entry of
            // fracao 0.08 and credito 4 gives fatia 0.625, removes 2.5 credit and leaves 0.03 and
            // 1.5 in the entry.
            boolean tudo = parte >= entrada.fracao - 1e-12;
            double fatia = tudo ? 1.0 : parte / entrada.fracao;
            double credito = tudo ? entrada.credito : entrada.credito * fatia;
            ContaGolpes.Parte parteConta = conta.parte(entrada.conta);
            // Removed credit never exceeds the account's current golpesNoBoss, so the tally cannot
            // go negative; the Rebobinada reports what was actually removed.
            double desfeito = Math.min(Math.max(0.0, parteConta.golpesNoBoss), credito);
            parteConta.golpesNoBoss -= desfeito;
            double pondDesfeito = tudo ? entrada.pond : entrada.pond * fatia;
            parteConta.ponderado = Math.max(0.0, parteConta.ponderado - pondDesfeito);
            saida.golpes.merge(entrada.conta, desfeito, Double::sum);
            vida = Math.min(vidaMax, vida + parte * vidaMax);
            saida.fracaoMovida += parte;
            restante -= parte;
            diarioSoma -= parte;
            if (tudo) { ida.remove(); }
            else {
                entrada.credito -= credito;
                entrada.pond -= pondDesfeito;
                entrada.validos -= entrada.validos * fatia;
                entrada.fracao -= parte;
            }
        }
        return saida;
    }

    /**
     * Pending presence is moved first so it counts. Unweighted, the fixed thresholds apply.
     * Weighted, the medal needs presence for gold and is never below the fighter's locked eco
     * medal.
     */
    public Medalha medalha(String conta) {
        Lutador lutador = lutadores.get(conta);
        if (lutador != null) puxarAtivo(lutador);
        if (peso == null) return this.conta.medalha(conta, regras.bronze, regras.prata, regras.ouro);
        Medalha atual = medalhaPonderada(conta, presenteParaOuro(conta));
        return lutador != null && lutador.garantida.ordinal() > atual.ordinal() ? lutador.garantida : atual;
    }

    /**
     * No part means no medal. Survivors in the list get the bonus from peso.
     */
    private Medalha medalhaPonderada(String conta, boolean ouroPorPresenca) {
        ContaGolpes.Parte parte = this.conta.existente(conta);
        if (parte == null) return Medalha.NENHUMA;
        double bonus = sobreviventes != null && sobreviventes.contains(conta) ? peso.bonusSobrevivente() : 0.0;
        return PesoRegras.medalha(parte.golpesNoBoss, parte.golpesDePapel(), parte.ativoMs,
                regras.minimoNoBoss, regras.minimoAtivoMs, regras.tetoPapeis, regras.bronze,
                parte.ponderado, parte.papeisPonderados(), peso.a.tetoPapeis, bonus, peso.reguaPrata(), peso.reguaOuro(), ouroPorPresenca);
    }

    /**
     * True when gold is missed only for lack of presence: it is not gold now but would be without
     * the presence rule.
     */
    public boolean ouroSemPresenca(String conta) {
        if (peso == null) return false;
        Lutador lutador = lutadores.get(conta);
        if (lutador != null) puxarAtivo(lutador);
        return medalha(conta) != Medalha.OURO && medalhaPonderada(conta, true) == Medalha.OURO;
    }
    /**
     * In weighted mode bronze is capped at the silver threshold so the returned tiers stay
     * ordered.
     */
    public double[] reguas() { return peso == null ? new double[]{regras.bronze, regras.prata, regras.ouro} : new double[]{Math.min(regras.bronze, peso.reguaPrata()), peso.reguaPrata(), peso.reguaOuro()}; }

    /**
     * First builds one row per part in the order of conta.top, with 1-based positions and the
     * total floored. Then, in that same order, each row is checked for a medal, the daily cap and
     * its network.
     */
    public List<Resultado> fechar(TetoDiario teto, String grupo, long diaAgora, int chavesVivas) {
        List<ContaGolpes.Parte> ranking = conta.top(Integer.MAX_VALUE);
        List<Resultado> saida = new ArrayList<>(ranking.size());
        int posicao = 0;
        for (ContaGolpes.Parte parte : ranking) {
            Resultado resultado = new Resultado();
            resultado.conta = parte.conta;
            resultado.nome = parte.nome;
            resultado.posicao = ++posicao;
            resultado.golpes = (int) Math.floor(parte.total());
            resultado.quedas = parte.quedas;
            resultado.levantou = parte.levantou;
            resultado.papel = papelPrincipal(parte);
            resultado.medalha = medalha(parte.conta);
            Lutador lutador = lutadores.get(parte.conta);
            resultado.eco = lutador != null && lutador.eco;
            resultado.sobrevivente = peso != null && sobreviventes != null && sobreviventes.contains(parte.conta);
            resultado.semPresenca = ouroSemPresenca(parte.conta);
            saida.add(resultado);
        }
        Map<String, Boolean> ips = new HashMap<>();
        for (Resultado r : saida) {
            if (r.medalha == Medalha.NENHUMA) { r.motivo = "sem_medalha"; continue; }
            // The cap is checked before the IP rule, so a row refused by the cap does not take its
            // network slot.
            if (teto != null && !teto.cabe(r.conta, grupo, diaAgora, chavesVivas)) { r.motivo = "teto_diario"; continue; }
            Lutador lutador = lutadores.get(r.conta);
            // Fighters without an IP get a key of their own from their account, so they never
            // block each other.
            String rede = lutador != null && lutador.ip != null && !lutador.ip.isBlank() ? lutador.ip : "?" + r.conta;
            // The first paying row per network wins. Because rows follow ranking order, the
            // higher-placed account is paid.
            if (ips.putIfAbsent(rede, true) != null) { r.motivo = "ip"; continue; }
            r.pagar = true;
            if (teto != null) teto.registrar(r.conta, grupo, diaAgora);
        }
        return saida;
    }

    /**
     * Picks the role with the largest positive amount; on a tie the key later in string order
     * wins. Returns "" when no role is positive.
     */
    private static String papelPrincipal(ContaGolpes.Parte parte) {
        return parte.papeis.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .max(Comparator.<Map.Entry<String, Double>>comparingDouble(Map.Entry::getValue).thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey).orElse("");
    }
}
