package com.dragonminez.champions.bosses.coro;

import com.dragonminez.champions.bosses.comum.anim.MolaCritica;

/**
 * O balanço do Coro em Java puro: molas e ondas que dão, a cada passo, o desvio dos
 * tubos, das costelas, da cauda, do sino e do badalo.
 */
public final class CoroVida {

    /**
     * Two rows of seven: passo relies on k % 7 for the position in a row and on k < 7 for the row,
     * so this must stay a multiple of seven.
     */
    public static final int TUBOS = 14;
    public static final int COSTELAS = 12;
    public static final int CAUDA = 7;

    // Os três modos do coro
    public static final int REZA = 0;
    public static final int CANTO = 1;
    public static final int SILENCIO = 2;

    private static final double RAD = Math.PI / 180.0;
    /** Atraso de fase entre um tubo e o próximo da fileira, em radianos */
    public static final double ATRASO_TUBO = 0.55;

    /** Duração do tranco do unísono, em segundos */
    public static final double UNISSONO_S = 2.4;
    /** Amplitude do tranco do unísono, em graus */
    public static final double UNISSONO_GRAUS = 2.6;

    // A saída, lida todo quadro
    public final double[] tuboX = new double[TUBOS]; // desvio do bocal, esquerda-direita, em rad
    public final double[] tuboZ = new double[TUBOS]; // desvio do bocal, frente-trás, em rad
    public final double[] fecha = new double[TUBOS]; // 0 aberto ... 1 fechado (tampado)
    public final double[] giro = new double[TUBOS]; // cada tubo gira em torno do próprio eixo
    public final double[] costela = new double[COSTELAS]; // giro das costelas, em rad
    public final double[] cauda = new double[CAUDA]; // curvatura de cada gomo, em rad
    public double sino; // giro do sino
    public double badalo; // e o do badalo

    private final MolaCritica amplitude = new MolaCritica(); // quanto o órgão anda
    private final MolaCritica ritmo = new MolaCritica(); // quão depressa ele anda
    // Molas de amortecimento crítico por tubo: fechamento e giro
    private final MolaCritica[] molaFecha = new MolaCritica[TUBOS];
    private final MolaCritica[] molaGiro = new MolaCritica[TUBOS];
    private double fase;
    private double relogio;
    /**
     * Starts far in the past, so tranco gets a huge t and returns 0 until the first unison, and
     * desdeUnissono is huge at first.
     */
    private double unissonoEm = -1e9;
    /** Falso até a próxima chamada de {@link #girar}, que então reinicia as molas de giro */
    private boolean ouvindo;

    /** Período da fase: ao passar dele, a fase volta */
    static final double VOLTA = 2 * Math.PI * 10.0;

    public CoroVida() {
        for (int i = 0; i < TUBOS; i++) {
            molaFecha[i] = new MolaCritica(0.0);
            molaGiro[i] = new MolaCritica();
            // Every tube starts at 1.0 and holds it until girar writes it.
            giro[i] = 1.0;
        }
    }

    /** Dispara o tranco do unísono agora e cancela o agendado */
    public void unissono() {
        // Stamped with the current clock, so the pulse starts from t = 0 on the next passo.
        unissonoEm = relogio;
        agendado = Double.NaN;
    }

    /** Relógio em que o unísono agendado dispara (NaN se nenhum) */
    private double agendado = Double.NaN;

    /** Agenda o unísono para daqui a [segundos] */
    public void agendarUnissono(double segundos) {
        // Negative delays are clamped to zero, so they fire on the next passo.
        agendado = relogio + Math.max(0.0, segundos);
    }

    /** Quantos segundos passaram desde o último unísono */
    public double desdeUnissono() {
        return relogio - unissonoEm;
    }

    /**
     * Any mode other than CANTO or SILENCIO swings like REZA.
     */
    static double amplitudeDe(int modo) {
        return modo == CANTO ? 1.0 : modo == SILENCIO ? 0.1 : 0.45;
    }

    static double ritmoDe(int modo) {
        return modo == CANTO ? 1.6 : modo == SILENCIO ? 0.5 : 0.9;
    }

    /**
     * Pulso amortecido do unísono: oscila a 1,15 Hz e some em {@link #UNISSONO_S} segundos.
     */
    static double tranco(double t) {
        // Outside the 2.4 s window the pulse is exactly zero.
        if (t < 0 || t >= UNISSONO_S) {
            return 0.0;
        }
        // Squaring this makes the pulse reach zero at 2.4 s, so the cutoff causes no jump. At t =
        // 1.2 the factor is 0.25 and exp(-1.2/0.55) ≈ 0.11.
        double restante = 1.0 - t / UNISSONO_S;
        return Math.sin(t * 2 * Math.PI * 1.15) * Math.exp(-t / 0.55) * restante * restante;
    }

    public void passo(int modo, int tuboFechado, double dt) {
        // Written as !(dt > 0) so that NaN, zero and negative dt all become 0.
        if (!(dt > 0)) {
            dt = 0;
        }
        // A long stall moves the springs and the phase by at most 0.25 s in one step.
        if (dt > 0.25) {
            dt = 0.25;
        }
        relogio += dt;
        double amp = amplitude.passo(amplitudeDe(modo), 0.45, dt);
        double ritmoAtual = ritmo.passo(ritmoDe(modo), 0.6, dt);
        fase += ritmoAtual * dt;
        // VOLTA is 20π, and 20π times 0.5, 0.6, 0.7 and 0.8 is always a multiple of 2π, so the
        // wrap causes no jump in any wave.
        if (fase > VOLTA) {
            fase -= VOLTA;
        }
        if (!Double.isNaN(agendado) && relogio >= agendado) {
            // Uses the scheduled instant instead of relogio, so the pulse stays in phase even if
            // this step overshot it by up to dt.
            unissonoEm = agendado;
            agendado = Double.NaN;
        }
        // Uma onda percorre cada fileira de sete tubos; a segunda fileira inverte o
        // balanço em Z.
        double desvio = tranco(relogio - unissonoEm) * UNISSONO_GRAUS * RAD;
        // The mode amplitude is in degrees: CANTO swings ±1°, REZA ±0.45°.
        double arco = amp * RAD;

        for (int k = 0; k < TUBOS; k++) {
            int idx = k % 7;
            // The second row flips the sign of the Z swing only.
            double lado = k < 7 ? 1.0 : -1.0;
            tuboX[k] = arco * Math.sin(fase - idx * ATRASO_TUBO) + desvio;
            tuboZ[k] = lado * 0.5 * arco * Math.sin(fase * 0.5 - idx * ATRASO_TUBO + 1.3);
            // Any tuboFechado outside 0..13, such as -1, closes no tube.
            boolean fechado = (k == tuboFechado);
            // Closing and opening use different spring parameters; sat keeps the result within
            // 0..1.
            fecha[k] = sat(molaFecha[k].passo(fechado ? 1.0 : 0.0, fechado ? 0.028 : 0.14, dt));
        }
        for (int k = 0; k < COSTELAS; k++) {
            // k % 6 repeats the same phase pattern for ribs 0-5 and 6-11.
            costela[k] = 0.6 * arco * Math.sin(fase * 0.8 - (k % 6) * 0.5) + 0.35 * desvio;
        }
        for (int k = 0; k < CAUDA; k++) {
            // The gain grows along the tail, from 0.25 at segment 0 to 0.85 at segment 6.
            cauda[k] = (0.25 + 0.1 * k) * arco * Math.sin(fase * 0.6 - k * 0.6);
        }

        sino = 0.3 * arco * Math.sin(fase * 0.7 + 0.4);
        badalo = 0.8 * arco * Math.sin(fase * 0.7 - 0.5);
    }

    /**
     * Gira um tubo por mola até o alvo; os tubos mais adiante na fileira respondem mais
     * devagar.
     */
    public double girar(int tubo, double alvo, double dt) {
        // After semOuvir, the first sample resets every tube's spring, not only this one.
        if (!ouvindo) {
            // A primeira amostra depois de semOuvir: esquece o estado das molas
            for (MolaCritica critica : molaGiro) {
                critica.esquecer();
            }
            ouvindo = true;
        }
        // The spring parameter grows along the row, from 0.09 at position 0 to 0.222 at position
        // 6. tubo must be 0..13.
        return giro[tubo] = molaGiro[tubo].passo(alvo, 0.09 + 0.022 * (tubo % 7), dt);
    }

    /** Parou de rastrear: as molas de giro são esquecidas na próxima amostra */
    public void semOuvir() {
        ouvindo = false;
    }

    private static double sat(double valor) {
        return valor < 0 ? 0 : valor > 1 ? 1 : valor;
    }
}
