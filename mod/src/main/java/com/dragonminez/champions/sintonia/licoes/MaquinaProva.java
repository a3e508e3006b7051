/*
 * Runs the three-movement trial with the same pure pattern as a lesson: sinal and tique take
 * events and return Saida lists. After p.preparoMs it starts movement 0 (perfect defenses), then
 * movement 1 (posture breaks from side 1 while ki is contained), then movement 2 (holding the race
 * state for m3SustentarS seconds). Each win seals one open crack, if there is one, and moves on.
 * Cracks open for strong hits outside the grace period after a defense, for releasing ki in
 * movement 1, for a collapse in movement 2, and each time a movement's time limit passes; more
 * than rachadurasToleradas open cracks fails the trial.
 */
package com.dragonminez.champions.sintonia.licoes;

import com.dragonminez.champions.sintonia.logica.SintoniaConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A prova de três movimentos em sequência. Pura: entram os sinais (e o tique) e saem as Saídas. Cada movimento
 * vencido sela uma rachadura aberta; rachaduras além das toleradas derrubam a prova.
 */
public final class MaquinaProva {

    public enum Fase { PREPARO, LUTA, SUCESSO, FALHA }

    /**
     * A moment far in the past, so that a strong hit taken before any defense always falls outside
     * the grace period.
     */
    private static final long NUNCA = -1_000_000_000_000L;

    private final SintoniaConfig.Prova p;

    private final long inicio;
    private Fase fase = Fase.PREPARO;
    private int movimento;
    private int cont;        // defesas no M1, quebras no M2
    private int abertas;     // rachaduras abertas
    private int seladas;     // rachaduras seladas
    private long serieMs;    // sustentar no M3
    private long movDesde;
    private int nivelPressao;
    private long ultimoTique;
    private long ultimaDefesa = NUNCA;
    private boolean contido = true;
    private Leitura.EstadoRaca ultimaRaca = Leitura.EstadoRaca.SEM_REGRA;
    private String motivo = "";
    /**
     * Records every crack cause in order, including cracks that were sealed later.
     */
    private final List<String> causas = new ArrayList<>();

    public MaquinaProva(SintoniaConfig config, long inicio) {
        this.p = config.prova;
        this.inicio = inicio;
        this.ultimoTique = inicio;
    }

    public Fase fase() { return fase; }
    public boolean acabou() { return fase == Fase.SUCESSO || fase == Fase.FALHA; }
    public int movimento() { return movimento; }
    public int abertas() { return abertas; }
    public int seladas() { return seladas; }
    public String motivo() { return motivo; }
    public List<String> causas() { return causas; }

    /** a prova não tem ajuste de lentidão */
    public double lentidao() { return 0; }

    /** meta do movimento em curso (defesas no M1, quebras no M2, segundos de barra no M3) */
    public int meta() {
        return switch (movimento) {
            case 0 -> p.m1Defesas;
            case 1 -> p.m2Quebras;
            default -> p.m3SustentarS;
        };
    }

    /** enchimento da barra de 0 a 1 */
    public double enchimento() {
        if (fase == Fase.SUCESSO) return 1.0;
        // Movement 2 fills by held time, while the others fill by count over meta.
        if (movimento == 2) return Math.min(1.0, serieMs / (p.m3SustentarS * 1000.0));
        return Math.min(1.0, (double) cont / meta());
    }

    /** {cont, meta, serieS, sustentarS, abertas, toleradas, seladas, restoFmt} */
    public Object[] hud(long agora) {
        // The clock counts down only during LUTA; otherwise the full limit of the current movement
        // is shown.
        long totMs = (movimento == 0 ? p.m1TempoMaxS : movimento == 1 ? p.m2TempoMaxS : p.m3TempoMaxS) * 1000L;
        long restoMs = fase == Fase.LUTA ? Math.max(0, movDesde + totMs - agora) : totMs;
        return new Object[]{cont, meta(), (int) (serieMs / 1000), p.m3SustentarS,
                abertas, p.rachadurasToleradas, seladas,
                String.format("%d:%02d", restoMs / 60000, (restoMs / 1000) % 60)};
    }

    public String chaveHud() { return "sintonia.hud.prova." + movimento; }

    /** um sinal do mundo chegou */
    public List<Saida> sinal(Sinal sinal, int lado, long agora) {
        List<Saida> s = new ArrayList<>();
        if (fase != Fase.LUTA) return s;

        if (sinal == Sinal.KI_SOLTO) { mudouKi(false, s); return s; }
        if (sinal == Sinal.KI_FECHADO) { mudouKi(true, s); return s; }

        if (sinal == Sinal.DEFESA_PERFEITA) {
            // A perfect defense in any movement starts the grace period, but only movement 0
            // counts it.
            ultimaDefesa = agora;
            if (movimento == 0) {
                cont++;
                s.add(Saida.de(Saida.Tipo.PROGRESSO));
                if (cont >= p.m1Defesas) vencerMovimento(agora, s);
            }
        } else if (sinal == Sinal.GOLPE_FORTE_TOMADO) {
            // With graciaPosDefesaMs 500, a strong hit taken 300 ms after a defense opens no
            // crack.
            if (agora - ultimaDefesa > p.graciaPosDefesaMs) rachar("forte", s);
        } else if (sinal == Sinal.QUEBRA_POSTURA_WHIS && movimento == 1 && lado == 1 && contido) {
            cont++;
            s.add(Saida.de(Saida.Tipo.PROGRESSO));
            if (cont >= p.m2Quebras) vencerMovimento(agora, s);
        }
        return s;
    }

    /** o relógio bateu; {@code leitura} é o fato do combate agora (nula vale como neutra) */
    public List<Saida> tique(long agora, Leitura leitura) {
        List<Saida> s = new ArrayList<>();
        if (acabou()) return s;
        // Clamped to 0..1000 ms, so a long pause adds at most one second.
        long dt = Math.max(0, Math.min(1000, agora - ultimoTique));
        ultimoTique = agora;

        if (fase == Fase.PREPARO) {
            if (agora - inicio < p.preparoMs) return s;
            fase = Fase.LUTA;
            // A null reading counts as contained ki.
            contido = (leitura == null) || leitura.kiContido();
            iniciarMovimento(0, agora, s);
            return s;
        }

        if (leitura == null) leitura = Leitura.NEUTRA;
        // Syncs ki from the reading; in movement 1 this can crack and fail the trial.
        if (leitura.kiContido() != contido) mudouKi(leitura.kiContido(), s);
        if (acabou()) return s;

        if (movimento == 2) {
            Leitura.EstadoRaca r = leitura.raca() != null ? leitura.raca() : Leitura.EstadoRaca.SEM_REGRA;
            if (r == Leitura.EstadoRaca.SUSTENTANDO) serieMs += dt;
            else if (r == Leitura.EstadoRaca.DESABOU && ultimaRaca != Leitura.EstadoRaca.DESABOU)
                rachar("desabou", s);
            ultimaRaca = r;
            // The level counts from the movement's start: m3PressaoACadaS 10 at 25 s gives level
            // 3. iniciarMovimento resets nivelPressao to 0, so level 1 is emitted on the first
            // tick.
            int lvl = 1 + (int) ((agora - movDesde) / (p.m3PressaoACadaS * 1000L));
            if (lvl != nivelPressao) { nivelPressao = lvl; s.add(new Saida(Saida.Tipo.PRESSAO, "", lvl, 0)); }
            if (!acabou() && serieMs >= p.m3SustentarS * 1000L) vencerMovimento(agora, s);
        }
        if (acabou()) return s;

        int tempoMaxS = movimento == 0 ? p.m1TempoMaxS : movimento == 1 ? p.m2TempoMaxS : p.m3TempoMaxS;
        // Running out of time does not end the movement: it opens a crack and restarts the same
        // movement's clock, so each further lapse costs another crack.
        if (agora - movDesde >= tempoMaxS * 1000L) {
            rachar("tempo", s);
            movDesde = agora;
        }
        return s;
    }

    private void mudouKi(boolean kiContido, List<Saida> s) {
        if (kiContido == contido) return;
        contido = kiContido;
        // Only releasing ki during movement 1 is punished; the client is also told to undo the
        // posture.
        if (kiContido || movimento != 1 || fase != Fase.LUTA) return;
        s.add(Saida.de(Saida.Tipo.FALA, "ah_ah"));
        s.add(Saida.de(Saida.Tipo.DESFAZ_POSTURA));
        rachar("ki", s);
    }

    /**
     * Resets only the per-movement progress; abertas, seladas and causas carry over.
     */
    private void iniciarMovimento(int m, long agora, List<Saida> s) {
        movimento = m;
        cont = 0;
        serieMs = 0;
        nivelPressao = 0;
        movDesde = agora;
        s.add(new Saida(Saida.Tipo.MOVIMENTO, "", m, 0));
        s.add(Saida.de(Saida.Tipo.FALA, "mov" + (m + 1)));
    }

    private void vencerMovimento(long agora, List<Saida> s) {
        s.add(Saida.de(Saida.Tipo.FALA, "mov" + (movimento + 1) + "_vitoria"));
        // A win with 2 open cracks leaves 1 open and raises seladas by 1. A win with none open
        // seals nothing.
        if (abertas > 0) { abertas--; seladas++; }
        s.add(new Saida(Saida.Tipo.SELOU, "", movimento, seladas));
        // The third win succeeds even if cracks are still open.
        if (movimento >= 2) {
            fase = Fase.SUCESSO;
            s.add(Saida.de(Saida.Tipo.FALA, "vitoria"));
            s.add(Saida.de(Saida.Tipo.SUCESSO));
        } else {
            iniciarMovimento(movimento + 1, agora, s);
        }
    }

    private void rachar(String causa, List<Saida> s) {
        if (acabou()) return;
        abertas++;
        causas.add(causa);
        s.add(new Saida(Saida.Tipo.RACHOU, causa, abertas, seladas));
        // With 2 tolerated, a third crack open at the same time fails the trial; sealing lowers
        // abertas and gives room again.
        if (abertas > p.rachadurasToleradas) {
            fase = Fase.FALHA;
            motivo = causa;
            s.add(Saida.de(Saida.Tipo.FALA, "rachou"));
            s.add(Saida.de(Saida.Tipo.FALHA, causa));
        }
    }

    /** encerra em falha com o motivo dado, sem gerar Saídas */
    public void abortar(String motivo) {
        // Only sets fase and motivo; the caller must give any feedback itself.
        if (acabou()) return;
        fase = Fase.FALHA;
        this.motivo = motivo;
    }
}
