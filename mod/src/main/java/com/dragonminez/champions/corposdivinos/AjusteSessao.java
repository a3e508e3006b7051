package com.dragonminez.champions.corposdivinos;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/**
 * Bloco de ajuste POR SESSAO lido do JSON de comportamento, mais o
 * contrato de cerimonia ({@link Ouvinte}). E COPIAVEL via {@link #copia()}.
 */
public final class AjusteSessao {

    /** Multiplicador de velocidade (0.25-3.0). */
    public double velocidade = 1.0;
    /** Janela de aviso do golpe forte, em ms (0-3000). */
    public long avisoForteMs = 600;
    /** Quantos golpes fortes EXTRAS (0-10). */
    public int fortesExtra = 0;
    /** Espera o aluno estar na postura. */
    public boolean esperaPostura = false;
    /** Janela (segundos) entre golpes fortes, como par lo/hi. */
    public double[] forteCadaS = {0, 0};
    /** Intervalo (segundos) entre os fortes extras (0.1-5.0). */
    public double extraIntervaloS = 0.45;
    /** Aluno em foco na sessao. */
    public UUID aluno;
    /** Gancho de eventos da sessao. */
    public Ouvinte ouvinte = Ouvinte.NADA;

    /** Eventos da sessao; todos os metodos tem default vazio. */
    public interface Ouvinte {

        default void avisoForte(CorpoDivinoEntity boss, LivingEntity alvo, String tecnica, long avisoMs) {}

        default void golpeForte(CorpoDivinoEntity boss, LivingEntity alvo, String tecnica, boolean zerarCombo) {}

        /** Se o aluno esta na postura. */
        default boolean alunoEmPostura(LivingEntity alvo) { return false; }

        /**
         * Interface fields are static final. NADA keeps every default, so events are ignored and
         * alunoEmPostura is false.
         */
        static final Ouvinte NADA = new Ouvinte() {};
    }

    public AjusteSessao copia() {
        AjusteSessao novo = new AjusteSessao();
        novo.velocidade = velocidade;
        novo.avisoForteMs = avisoForteMs;
        novo.fortesExtra = fortesExtra;
        novo.esperaPostura = esperaPostura;
        // The array is cloned so each copy can change it alone. aluno and ouvinte are shared by
        // reference, and a null ouvinte becomes NADA.
        novo.forteCadaS = forteCadaS == null ? new double[]{0, 0} : forteCadaS.clone();
        novo.extraIntervaloS = extraIntervaloS;
        novo.aluno = aluno;
        novo.ouvinte = ouvinte == null ? Ouvinte.NADA : ouvinte;
        return novo;
    }

    /** Le do JSON de comportamento com defaults; numeros sao limitados
     * a faixa de cada campo (nao finitos viram o minimo). */
    public static AjusteSessao ler(JsonObject ia) {
        AjusteSessao s = new AjusteSessao();
        // Null JSON gives all defaults.
        if (ia == null) return s;
        // A key that is missing, not a primitive or unreadable keeps the default. The value is
        // then clamped; NaN or infinity gives the low bound, so a NaN velocidade becomes 0.25.
        s.velocidade = lim(d(ia, "velocidade", s.velocidade), 0.25, 3.0);
        s.avisoForteMs = (long) lim(d(ia, "avisoForteMs", s.avisoForteMs), 0, 3000);
        // The cast after clamping truncates: 2.9 becomes 2.
        s.fortesExtra = (int) lim(d(ia, "fortesExtra", s.fortesExtra), 0, 10);
        s.esperaPostura = b(ia, "esperaPostura", s.esperaPostura);
        s.extraIntervaloS = lim(d(ia, "extraIntervaloS", s.extraIntervaloS), 0.1, 5.0);
        if (ia.has("forteCadaS") && ia.get("forteCadaS").isJsonArray()
                && ia.getAsJsonArray("forteCadaS").size() == 2) {
            try {
                double lo = ia.getAsJsonArray("forteCadaS").get(0).getAsDouble();
                double lim = ia.getAsJsonArray("forteCadaS").get(1).getAsDouble();
                // The pair is taken whole or not at all. It needs 0 <= lo <= hi <= 120, and NaN
                // fails. Any unreadable element leaves {0, 0}.
                if (lo >= 0 && lim >= lo && lim <= 120) s.forteCadaS = new double[]{lo, lim};
            } catch (RuntimeException ignorado) {}
        }
        return s;
    }

    private static double d(JsonObject o, String k, double def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def; }
        catch (RuntimeException e) { return def; }
    }

    private static boolean b(JsonObject o, String k, boolean def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def; }
        catch (RuntimeException e) { return def; }
    }

    private static double lim(double v, double lo, double hi) {
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
    }
}
