/*
 * Computes, once per frame, the shared values that other client classes read from these public
 * static fields. calcular first eases the blend factor k toward NatalCliente's target and aims the
 * sun from the world time, blending it toward NatalNoite's clock at night. It then fills the
 * fields in one of two ways: during the transforming phase they are derived from S, and otherwise
 * they come from the current step's factors. When there is no state, or the phase is off or
 * waiting, zerar resets the fields. The arrays are reused in place, so readers should only see
 * them after calcular has run for the frame.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalCalc;
import com.dragonminez.champions.ambiente.comum.NatalDegrausCalc;
import com.dragonminez.champions.ambiente.comum.NatalEstado;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Os valores do frame natal: escala, intensidades, degrau e posição do sol. */
public final class NatalQuadro {
    /**
     * A value of -1 marks that nothing is running, and 100_000 marks the settled, non-transforming
     * state set in the else branch.
     */
    public static double S = -1.0;
    public static double s = -1.0;
    public static double ceu, aurora, neve, labio, altura, pingente, lago, frente, velFrente;
    public static double nuvens, flocos, frio, longe = 320, auroraGelo, k;
    public static final float[] veios = {0, -10000, 0, 0};
    public static final float[] calafrio = {0, 0, 1};
    public static double flocosVis, frioVis;
    public static double nivel, noite;
    public static NatalDegrausCalc.Degrau degrau;
    public static double degrauDesde = 1e9;
    public static boolean comecou, transformando;
    public static double tod, dia, tw;
    /** Relógio do servidor em segundos. */
    public static double relogio;
    public static final float[] sol = {0, 1, 0};
    private static long ultimoNs;
    /** nanoTime do último cálculo. */
    static long calculadoNs() { return ultimoNs; }

    private NatalQuadro() {}

    public static void calcular(float partialTick) {
        long agora = System.nanoTime();
        // The first call yields dt = 0, and a long stall is capped at 0.25 s, so k moves at most
        // 0.083 in one frame.
        double dt = ultimoNs == 0 ? 0 : Math.min(0.25, (agora - ultimoNs) / 1e9);
        ultimoNs = agora;

        NatalEstado estado = NatalCliente.estado();
        double alvo = NatalCliente.assumiu() ? NatalCliente.borda() : 0.0;
        // k moves toward alvo at 1/3 per second and never overshoots it, so going from 0 to 1
        // takes about 3 s.
        k = alvo > k ? Math.min(alvo, k + dt / 3.0) : Math.max(alvo, k - dt / 3.0);
        long agoraServidorMs = NatalCliente.agoraServidorMs();
        relogio = agoraServidorMs / 1000.0;

        Minecraft mc = Minecraft.m_91087_();
        // Falls back to 0.75 when the client has no level.
        tod = mc.f_91073_ == null ? 0.75 : mc.f_91073_.m_46942_(partialTick);
        double angulo = tod * Math.PI * 2;
        // The sun turns in the x/y plane: tod 0 gives (0,1,0), pointing up, and tod 0.25 gives
        // (-1,0,0).
        sol[0] = (float) -Math.sin(angulo);
        sol[1] = (float) Math.cos(angulo);
        sol[2] = 0;
        // The sun is set before this return, so it stays valid with no state, and zerar recomputes
        // dia from it.
        if (estado == null) { zerar(); return; }
        NatalEstado.Fase fase = NatalCliente.fase();
        S = NatalCliente.S();
        s = NatalCliente.s();
        transformando = fase == NatalEstado.Fase.TRANSFORMANDO
                && Double.isFinite(S) && S < 100_000;
        noite = NatalNoite.k();
        if (noite > .0005) {
            double interna = NatalNoite.tod(NatalNoite.diaNatal()) * Math.PI * 2;
            double ix = -Math.sin(interna), iy = Math.cos(interna);
            if (transformando && S >= 4.8 && S < 7.6) {
                // Inverte gradualmente o eixo horizontal do sol entre 4.8 e 7.6.
                double coroa = NatalCalc.ss(4.8, 7.6, S);
                ix *= coroa * 2 - 1;
            }
            // A plain lerp by weight, then normalised; for example, sol (0,1) and an internal sun
            // at (0,-1) with weight 0.5 meet at (0,0).
            double peso = Math.min(1, noite);
            double mx = sol[0] + (ix - sol[0]) * peso;
            double my = sol[1] + (iy - sol[1]) * peso;
            double fm = Math.hypot(mx, my);
            // When the two directions nearly cancel, the length falls under 1e-4 and the game's
            // sun is kept, which avoids a divide by zero.
            if (fm > 1.0e-4) { sol[0] = (float) (mx / fm); sol[1] = (float) (my / fm); }
        }
        dia = NatalCalc.ss(-0.12, 0.32, sol[1]);
        // A Gaussian on the sun's elevation in degrees, peaking at 1.5°: 1.5° gives 1, and 10.5°
        // gives exp(-1) ≈ 0.37.
        tw = Math.exp(-Math.pow((Math.toDegrees(Math.asin(NatalCalc.clamp(sol[1], -1, 1))) - 1.5) / 9, 2));
        nivel = NatalCliente.nivel();
        degrau = NatalCliente.degrau();

        boolean tocando = AmbienteCliente.showTocando();
        if (fase == NatalEstado.Fase.DESLIGADO || fase == NatalEstado.Fase.AGUARDANDO
                || !Double.isFinite(S) || S < 0) {
            zerar();
            return;
        }
        comecou = true;
        // Defaults are restored every frame, so the transforming branch, which does not touch
        // these arrays, keeps them neutral.
        veios[0] = 0; veios[1] = -10000; veios[2] = 0; veios[3] = 0;
        calafrio[0] = 0; calafrio[1] = 0; calafrio[2] = 1;
        auroraGelo = 0;
        if (transformando) {
            ceu = NatalCalc.ceu(S);
            aurora = NatalCalc.aurora(S);
            neve = NatalCalc.neveCom(S, s, estado.neveNoShow, null);
            labio = NatalCalc.labio(S);
            altura = NatalCalc.alturaGeada(S);
            pingente = NatalCalc.pingente(S);
            lago = NatalCalc.lago(S);
            NatalGl.lerMundo();
            // Distância da frente: diâmetro da área mais uma margem.
            double ks = NatalGl.raioArea * 2.0f + 32;
            frente = NatalCalc.frente(S, NatalCalc.ONDAS_PADRAO, ks, 30);
            velFrente = NatalCalc.velocidadeFrente(S, NatalCalc.ONDAS_PADRAO, ks, 30);
            nuvens = NatalCalc.nuvens(S);
            flocos = NatalCalc.flocos(S, Double.NaN);
            frio = NatalCalc.frio(S, tocando);
            longe = 320;
            double[] cobertura = {neve, altura, labio, pingente, lago, aurora};
            // The values are read back from the array afterwards, so any changes comTeto makes to
            // it replace the raw curves.
            NatalDegrausCalc.comTeto(cobertura, nivel, estado.curvas);
            neve = cobertura[0]; altura = cobertura[1]; labio = cobertura[2];
            pingente = cobertura[3]; lago = cobertura[4]; aurora = cobertura[5];
            degrauDesde = 1e9;
        } else {
            NatalDegrausCalc.Fatores degrauVis = NatalDegrausCalc.fatores(nivel, estado.vilao, estado.curvas);
            neve = degrauVis.neve; altura = degrauVis.altura; labio = degrauVis.labio;
            pingente = degrauVis.pingente; lago = degrauVis.lago; flocos = degrauVis.flocos;
            nuvens = degrauVis.nuvens; aurora = degrauVis.aurora;
            frio = degrauVis.frio; longe = degrauVis.longe; auroraGelo = degrauVis.auroraGelo;
            for (int i = 0; i < 4; i++) veios[i] = (float) degrauVis.veios[i];
            // S is forced to 100_000 so that transformando stays false and readers see the settled
            // sentinel.
            ceu = 1; frente = 1000; velFrente = 0; S = 100_000;
            if (estado.vilao && degrau != null) {
                double[] onda = NatalDegrausCalc.ondaFria(agoraServidorMs,
                        estado.eventoMs, degrau.id(),
                        estado.ondaDegrau5Minutos, estado.ondaDegrau6Minutos, estado.ondaUltimoMinuto);
                calafrio[0] = (float) onda[0];
                calafrio[1] = (float) onda[1];
                calafrio[2] = (float) onda[2];
            }
            degrauDesde = 1e9;
            if (degrau != null && Double.isFinite(degrau.antesH()) && estado.degrauForcado <= 0) {
                // Gives the seconds since the step began, where the start is eventoMs minus antesH
                // hours. For example, eventoMs 10,000,000 with antesH 2 starts at 2,800,000 ms, so
                // at 3,400,000 ms this is 600 s. A forced step keeps the 1e9 sentinel.
                degrauDesde = (agoraServidorMs - (estado.eventoMs - degrau.antesH() * 3_600_000.0)) / 1000.0;
            }
        }
        // Reduced mode halves the snowflake intensity, and frioVis drops to 0 while tocando is
        // true.
        double intensidade = k * (AmbienteCliente.reduzido() ? 0.5 : 1.0);
        flocosVis = flocos * intensidade;
        frioVis = tocando ? 0.0 : frio * k;
    }

    /** Zera todos os valores do frame. */
    static void zerar() {
        comecou = false;
        transformando = false;
        ceu = aurora = neve = labio = altura = pingente = lago = frente = velFrente = 0;
        nuvens = flocos = frio = auroraGelo = 0;
        flocosVis = frioVis = 0;
        longe = 320;
        S = -1;
        degrauDesde = 1e9;
        veios[0] = 0; veios[1] = -10000; veios[2] = 0; veios[3] = 0;
        calafrio[0] = 0; calafrio[1] = 0; calafrio[2] = 1;
        dia = NatalCalc.ss(-0.12, 0.32, sol[1]);
    }

    /**
     * Needs both a started run and a k above 0.002, so effects remain active during the fade-out
     * after the phase ends until k decays.
     */
    public static boolean ativo() { return comecou && k > 0.002; }

    /** Linha única com o estado do frame. */
    public static String auditInfo() {
        // Reports the visible flocos and frio values, scaled by k, rather than the raw curves.
        return String.format(Locale.ROOT,
                "natal k=%.2f S=%.1f nivel=%.3f degrau=%s neve=%.2f flocos=%.2f aurora=%.2f"
                        + " frio=%.2f veios=%.2f desde=%.0f",
                k, S, nivel, degrau == null ? "-" : degrau.id(), neve, flocosVis,
                aurora, frioVis, veios[0], degrauDesde)
                + String.format(Locale.ROOT, " noite=%.2f", noite);
    }
}
