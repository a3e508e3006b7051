/*
 * Holds the mutable settings and live state of a timed seasonal event, such as its phase, event
 * instant, step table, show placement, sound and night options, with a default on each public
 * field. normalizar repairs a loaded instance by replacing nulls, non-finite or out-of-range
 * values with defaults or clamped values, so the other methods can read fields without their own
 * checks. tabela turns the configured steps into NatalDegrausCalc entries, falling back to
 * NatalDegrausCalc.PADRAO. nivel, degrau and nivelDoRelogio combine that table with eventoMs,
 * nivelMaximo and degrauForcado. noiteCurva and relogioNatal map elapsed seconds or hours to a
 * night blend and a clock value.
 */
package com.dragonminez.champions.ambiente.comum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NatalEstado {

    public enum Fase { DESLIGADO, AGUARDANDO, TRANSFORMANDO, PRE_EVENTO, ZERADO }

    public boolean ativo = true;
    /**
     * Kept as text rather than the enum; faseEnum parses it and normalizar rewrites it to the
     * canonical constant name.
     */
    public String fase = Fase.AGUARDANDO.name();
    public long inicioTransformacaoMs = 0L;
    public double duracaoSegundos = 75.0;
    public long eventoMs = 1_795_899_600_000L;
    public String fuso = "America/Sao_Paulo";
    public long dataReservaMs = 0L;
    /**
     * Null or empty means tabela uses NatalDegrausCalc.PADRAO instead.
     */
    public List<DegrauCfg> degraus = null;
    public double rampaMinutos = 40.0;
    /**
     * normalizar clamps this to [0, 1]; degrau uses it to promote past the clock's step, and nivel
     * receives it as well.
     */
    public double nivelMaximo = 0.0;
    /**
     * Zero means no forced step; a positive id is honoured by degrau and passed to nivel, and
     * normalizar turns negatives into 0.
     */
    public int degrauForcado = 0;
    public boolean vilao = true;
    public double ondaDegrau5Minutos = 10.0;
    public double ondaDegrau6Minutos = 2.0;
    public boolean ondaUltimoMinuto = true;
    public boolean contadorMostrar = true;
    /**
     * normalizar raises anything below 5 to 5.
     */
    public int zeradoSegundos = 2_592_000;
    public Map<String, Map<String, String>> textos = new LinkedHashMap<>();
    /**
     * May stay null; normalizar drops entries with a null key, an empty array or points rejected
     * by curvaValida.
     */
    public Map<String, double[][]> curvas = null;
    public String neveNoShow = "frente";
    public boolean arvoreTablado = false;
    public String dimensao = "minecraft:overworld";
    /**
     * Needs at least three components, in x, y, z order; normalizar restores the default when it
     * is null or shorter.
     */
    public double[] origemSpawn = {235.0, 108.0, -6145.0};
    public double yaw = 0.0;
    public double raioRegiao = 300.0;
    public boolean repetirNoShow = false;
    public boolean prepararNoShow = true;
    public String origemTransformacao = "";

    public Som som = new Som();
    public Map<String, Double> showDecora = new LinkedHashMap<>();
    public Map<String, Double> showAcende = new LinkedHashMap<>();
    public static final class Som {
        public boolean ligado = true;
        public double volume = 0.6;
        public double[] pausaEntreVoltas = {0.0, 0.0};
        public double fadeSegundos = 3.0;
        public boolean naTransformacao = true;
    }

    public static final class Noite {
        public boolean ligada = true;
        public double entradaSegundos = 3.0;
        public double segurarSegundos = 7.0;
        public double saidaSegundos = 30.0;
    }
    public Noite noite = new Noite();

    /**
     * antesHoras may be null, which tabela turns into positive infinity; the full constructor
     * copies the group list so later edits to g do not reach the step.
     */
    public static final class DegrauCfg {
        public int id;
        public String nome = "";
        public Double antesHoras;
        public double nivel;
        public List<String> grupos = new ArrayList<>();
        public boolean climax;

        public DegrauCfg() {}
        public DegrauCfg(int id, String nome, Double antesHoras, double nivel, List<String> g, boolean climax) {
            this.id = id; this.nome = nome; this.antesHoras = antesHoras; this.nivel = nivel;
            this.grupos = new ArrayList<>(g); this.climax = climax;
        }
    }

    public Fase faseEnum() {
        // Trimming and upper-casing accept input like " pre_evento ", which gives PRE_EVENTO. Null
        // becomes "", valueOf rejects it, and the result falls back to AGUARDANDO, as any unknown
        // name does.
        try { return Fase.valueOf((fase == null ? "" : fase.trim().toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException e) { return Fase.AGUARDANDO; }
    }

    /**
     * Rebuilt on every call: null entries are skipped, a null name becomes "", and the raw list is
     * then passed through NatalDegrausCalc.tabela.
     */
    public List<NatalDegrausCalc.Degrau> tabela() {
        if (degraus == null || degraus.isEmpty()) return NatalDegrausCalc.PADRAO;
        List<NatalDegrausCalc.Degrau> bruta = new ArrayList<>();
        for (DegrauCfg d : degraus) {
            if (d == null) continue;
            bruta.add(new NatalDegrausCalc.Degrau(d.id, d.nome == null ? "" : d.nome,
                    d.antesHoras == null ? Double.POSITIVE_INFINITY : d.antesHoras,
                    d.nivel, d.grupos, d.climax));
        }
        return NatalDegrausCalc.tabela(bruta);
    }

    public double nivel(long instante) {
        // The forced step is passed only when positive, otherwise null.
        return NatalDegrausCalc.nivel(instante, eventoMs, tabela(), nivelMaximo, rampaMinutos,
                degrauForcado > 0 ? degrauForcado : null);
    }

    public NatalDegrausCalc.Degrau degrau(long instante) {
        List<NatalDegrausCalc.Degrau> t = tabela();
        // A forced id that matches no step falls through to the clock-based choice below.
        if (degrauForcado > 0) {
            for (NatalDegrausCalc.Degrau d : t) if (d.id() == degrauForcado) return d;
        }
        // Hours left until the event; for example, 2.5 hours before eventoMs gives 2.5, and the
        // value is negative after it.
        NatalDegrausCalc.Degrau base = NatalDegrausCalc.degrauDe((eventoMs - instante) / 3_600_000.0, t);
        // o nível máximo manual pode promover para um degrau mais alto que o do relógio
        for (NatalDegrausCalc.Degrau d : t) {
            // Since base moves upward inside the loop, the result is the highest step whose level
            // is within nivelMaximo. For example, a clock step at 0.3 with nivelMaximo 0.7 and
            // steps at 0.5, 0.7 and 0.9 ends at 0.7, and ties keep the earlier step.
            if (d.nivel() <= nivelMaximo + 1e-6 && d.nivel() > base.nivel()) base = d;
        }
        return base;
    }

    public double nivelDoRelogio(long instante) {
        // Passes 0.0 as the maximum and no forced step, so only the clock drives this level.
        return NatalDegrausCalc.nivel(instante, eventoMs, tabela(), 0.0, rampaMinutos, null);
    }

    public String texto(String categoria, String chave) {
        if (textos == null || categoria == null) return "";
        // The category is matched in lower case but the key is case-sensitive; any missing map or
        // value gives "".
        Map<String, String> c = textos.get(categoria.toLowerCase(Locale.ROOT));
        String v = c == null ? null : c.get(chave);
        return v == null ? "" : v;
    }

    public void normalizar() {
        if (showDecora == null) showDecora = new LinkedHashMap<>();
        if (showAcende == null) showAcende = new LinkedHashMap<>();
        showDecora.values().removeIf(v -> v == null || !Double.isFinite(v));
        showAcende  .values().removeIf(v -> v == null || !Double.isFinite(v));
        // A blank phase is set first, then faseEnum canonicalises any other value, so an unknown
        // name also ends as AGUARDANDO.
        if (fase == null || fase.isBlank()) fase = Fase.AGUARDANDO.name();
        fase = faseEnum().name();
        if (!Double.isFinite(duracaoSegundos)) duracaoSegundos = 75.0;
        // Non-finite values are replaced before clamping, because clamp is not relied on to handle
        // NaN.
        duracaoSegundos = NatalCalc.clamp(duracaoSegundos, 30.0, 120.0);
        if (eventoMs <= 0) eventoMs = 1_795_899_600_000L;
        if (fuso == null || fuso.isBlank()) fuso = "America/Sao_Paulo";
        if (dataReservaMs < 0) dataReservaMs = 0L;
        if (!Double.isFinite(rampaMinutos)) rampaMinutos = 40.0;
        rampaMinutos = NatalCalc.clamp(rampaMinutos, 0.1, 24.0 * 60.0);
        if (!Double.isFinite(nivelMaximo)) nivelMaximo = 0.0;
        nivelMaximo = NatalCalc.clamp(nivelMaximo, 0.0, 1.0);
        if (degrauForcado < 0) degrauForcado = 0;
        if (!Double.isFinite(ondaDegrau5Minutos) || ondaDegrau5Minutos < 0.0) ondaDegrau5Minutos = 10.0;
        if (!Double.isFinite(ondaDegrau6Minutos) || ondaDegrau6Minutos < 0.0) ondaDegrau6Minutos = 2.0;
        if (zeradoSegundos < 5) zeradoSegundos = 5;
        if (textos == null) textos = new LinkedHashMap<>();
        if (curvas != null) curvas.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null
                || e.getValue().length == 0 || !curvaValida(e.getValue()));
        if (neveNoShow == null || !(neveNoShow.equals("frente") || neveNoShow.equals("coberta"))) neveNoShow = "frente";
        if (dimensao == null || dimensao.isBlank()) dimensao = "minecraft:overworld";
        if (origemSpawn == null || origemSpawn.length < 3) origemSpawn = new double[]{235.0, 108.0, -6145.0};
        if (!Double.isFinite(yaw)) yaw = 0.0;
        if (!Double.isFinite(raioRegiao) || raioRegiao < 16.0) raioRegiao = 300.0;
        if (som == null) som = new Som();
        som.volume = Double.isFinite(som.volume) ? NatalCalc.clamp(som.volume, 0.0, 1.0) : 0.6;
        if (som.pausaEntreVoltas == null || som.pausaEntreVoltas.length < 2) som.pausaEntreVoltas = new double[]{0.0, 0.0};
        // The order matters: the minimum is floored at 0 first and the maximum is then raised to
        // it. For example, {5, 2} becomes {5, 5} and {-3, 2} becomes {0, 2}.
        som.pausaEntreVoltas[0] = Math.max(0.0, som.pausaEntreVoltas[0]);
        som.pausaEntreVoltas[1] = Math.max(som.pausaEntreVoltas[0], som.pausaEntreVoltas[1]);
        som.fadeSegundos = Double.isFinite(som.fadeSegundos) ? NatalCalc.clamp(som.fadeSegundos, 0.0, 20.0) : 3.0;
        if (noite == null) noite = new Noite();
        noite.entradaSegundos = Double.isFinite(noite.entradaSegundos) ? NatalCalc.clamp(noite.entradaSegundos, 0.5, 60.0) : 3.0;
        noite.segurarSegundos = Double.isFinite(noite.segurarSegundos) ? NatalCalc.clamp(noite.segurarSegundos, 0.0, 600.0) : 7.0;
        noite.saidaSegundos = Double.isFinite(noite.saidaSegundos) ? NatalCalc.clamp(noite.saidaSegundos, 1.0, 600.0) : 30.0;
    }

    public static double relogioNatal(double horas) {
        // The formula splits at 4.8 hours. For example, 1 hour gives 23720 and 6 hours gives 12204
        // + 24 = 12228; just below 4.8 the value is about 23796.
        return horas < 4.8 ? 23_700.0 + 20.0 * horas : 12_204.0 + 20.0 * (horas - 4.8);
    }

    /**
     * Returns 0 when the night is off or when the time since the event is negative or non-finite.
     */
    public double noiteCurva(double agsEvento) {
        if (noite == null || !noite.ligada || !Double.isFinite(agsEvento) || agsEvento < 0.0) return 0.0;
        // With defaults, the exit starts at 75 + 7 = 82 s. The value is ss over [0, 3] times one
        // minus ss over [82, 112].
        double saidaEm = duracaoSegundos + noite.segurarSegundos;
        return NatalCalc.ss(0.0, noite.entradaSegundos, agsEvento)
                * (1.0 - NatalCalc.ss(saidaEm, saidaEm + noite.saidaSegundos, agsEvento));
    }

    /**
     * Each point needs finite x and y, and x must not decrease, though repeated x is allowed; an
     * empty array passes here, which is why normalizar checks length separately.
     */
    static boolean curvaValida(double[][] curva) {
        double ultimo = Double.NEGATIVE_INFINITY;
        for (double[] ponto : curva) {
            if (ponto == null || ponto.length < 2
                    || !Double.isFinite(ponto[0]) || !Double.isFinite(ponto[1])
                    || ponto[0] < ultimo) return false;
            ultimo = ponto[0];
        }
        return true;
    }
}
