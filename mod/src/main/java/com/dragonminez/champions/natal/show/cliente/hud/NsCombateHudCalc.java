package com.dragonminez.champions.natal.show.cliente.hud;

import java.util.Locale;

/** Matemática PURA da HUD de combate do show: envelopes do aviso e dos retornos, cores e textos curtos.
 *  Tempos em segundos, salvo onde diz ms. Sem Minecraft. */
public final class NsCombateHudCalc {

    private NsCombateHudCalc() {}

    /** O jogador (delta dx, dy, dz até o golpe) está na área de raio {@code raio}? Raio não positivo é a cena toda. */
    public static boolean naArea(double dx, double dy, double dz, double raio) {
        if (raio <= 0) return true;
        // Na horizontal vale o raio; na vertical, o raio com 3 blocos de folga.
        return dx * dx + dz * dz <= raio * raio && Math.abs(dy) <= raio + 3;
    }

    /** Perigo (0..1) da borda: sobe ao longo do aviso, pulsa, e some em 0.3 s depois do impacto. */
    public static double perigo(double melhor, double aviso, double t) {
        double sobe = melhor < 0 ? 1 - NsHudCalc.ss(-melhor / 0.30) : NsHudCalc.ss((aviso - melhor) / Math.max(0.05, aviso));
        return sobe * (0.75 + 0.25 * Math.sin(t * 14.0));
    }

    /** O anel que fecha sobre a tecla: 0 no início do aviso, 1 no impacto e depois. */
    public static double anel(double melhor, double aviso) {
        return NsHudCalc.clamp(1 - melhor / Math.max(0.05, aviso), 0, 1);
    }

    /** Dentro da janela perfeita: até {@code antes} s antes do impacto e até {@code depois} s após. */
    public static boolean agora(double melhor, double antes, double depois) {
        return melhor <= antes && melhor >= -depois;
    }

    /** A cor {@code cor} escurecida pela fração {@code k} (0..1). */
    public static int escura(int cor, double k) {
        double f = 1 - NsHudCalc.clamp(k, 0, 1);
        int r = (int) Math.round(((cor >> 16) & 0xFF) * f);
        int g = (int) Math.round(((cor >> 8) & 0xFF) * f);
        int b = (int) Math.round((cor & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Envelope de um retorno de {@code dur} s em {@code tnu} s: [0] opacidade (entra em 0.12 s, sai nos
     * últimos 0.35 s), [1] escala do "pop" (de 1.35 a 1 em 0.18 s).
     */
    public static double[] placa(double tnu, double dur) {
        double op = NsHudCalc.ss(tnu / 0.12) * (1 - NsHudCalc.ss((tnu - (dur - 0.35)) / 0.35));
        double esc = 1 + 0.35 * (1 - NsHudCalc.eout(tnu / 0.18));
        return new double[]{op, esc};
    }

    /** Quantos px o retorno já subiu: até 14 px ao longo da vida. */
    public static double sobe(double tnu, double dur) {
        return 14.0 * NsHudCalc.eout(tnu / Math.max(0.1, dur));
    }

    /** Cor do resultado de um golpe. */
    public static int cor(String resultado) {
        if (resultado == null) return 0xFFFFFF;
        return switch (resultado) {
            case "perfeito", "aparou" -> NsCombateHud.OURO;
            case "desviou" -> NsCombateHud.GELO;
            case "bloqueou" -> NsCombateHud.AZUL;
            case "atingido", "derrubado", "caiu" -> NsCombateHud.PERIGO;
            default -> 0xFFFFFF;
        };
    }

    /** Dano como "-N"; sem dano, "". */
    public static String menos(double dano) {
        long n = Math.round(dano);
        return n <= 0 ? "" : "-" + n;
    }

    /** Fração como porcentagem inteira: 0.87 → "87%". */
    public static String pct(double fracao) {
        return Math.round(fracao * 100) + "%";
    }

    /**
     * Progresso (0..1) da carga deste jogador: os segundos segurados sobre a parte {@code fc} do tempo
     * já passado desde a abertura.
     */
    public static double cargaLocal(double segurou, double passou, double fc) {
        if (segurou <= 0) return 0;
        return NsHudCalc.clamp(segurou / Math.max(0.1, passou * fc), 0, 1);
    }

    /** Opacidade do marcador de mira: cheia mirando, senão meia e respirando. */
    public static double mira(boolean naMira, double t) {
        return naMira ? 1.0 : 0.55 + 0.15 * Math.sin(t * 3.0);
    }

    /** Prazo em ms como texto: "12s", ou "1:05" de um minuto para cima. */
    public static String prazo(long ms) {
        long s = Math.max(0, (ms + 999) / 1000);
        return s < 60 ? s + "s" : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
