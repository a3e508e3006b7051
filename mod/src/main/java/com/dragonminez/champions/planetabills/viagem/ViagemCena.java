package com.dragonminez.champions.planetabills.viagem;

import java.util.ArrayList;
import java.util.List;

/**
 * A cena da viagem, só lógica, só números e textos (zero Minecraft). Avança a vinte tiques por
 * segundo pelas fases PARTIDA, CORRENTE e CHEGADA até o FIM, e a cada tique deixa em {@link #avisos()}
 * os eventos (sons, falas, trocas de fase) que quem roda a cena deve tratar.
 *
 * - Na partida, o shift apertado nos primeiros segundos desiste da viagem.
 * - Na corrente, o shift apertado antes de 90% do trajeto encurta a viagem (se permitido).
 * - Na corrente do dia, ficar dentro da mancha dá impulso (o ganho) e acelera o trajeto.
 * - Ao fim do trajeto a cena segura até ser liberada; segurando tempo demais, é cancelada.
 */
public final class ViagemCena {

    /**
     * Scenery distance per second at full ramp, before the brake, the boost and the shortening
     * factor.
     */
    public static final double VELOCIDADE = 170.0;

    /** O que a cena avisa em cada tique. */
    public enum Tipo { SOM, DESISTIR, ENCURTAR, PRONTO, ENTROU_CORRENTE, CHEGOU, PEGOU_CORRENTE, FALA, FIM }

    /** Um evento que a cena avisa por tique: o som, a fala, ou que a fase mudou. */
    public record Aviso(Tipo tipo, ViagemRoteiro.Som som, ViagemRoteiro.Fala fala) {
        static Aviso de(Tipo tipo) { return new Aviso(tipo, null, null); }
    }

    public final boolean volta;
    public final boolean primeira;
    public final boolean podeEncurtar;
    public final double correnteS;
    public final double curtaS;
    public final double ganho;
    public final int semente;
    public final List<ViagemRoteiro.Fala> falasCorrente;
    public final ViagemRoteiro.Fala falaPartida;

    private ViagemRoteiro.Fase fase = ViagemRoteiro.Fase.PARTIDA;
    private int ticks;
    private int ticksFase;

    private double s;
    private double sAntes;
    private double dist;
    private double distAntes;
    private double impulso;
    private double impulsoAntes;
    private double seguraS;
    private double taxa;

    // 0/1 a posição lateral (D e C), 2/3 a velocidade de cada eixo (2 também dá o rolo da curva).
    private final double[] lat = new double[4];
    /**
     * Only the two position axes are interpolated. The velocities in lat[2] and lat[3] have no
     * previous value.
     */
    private final double[] latAntes = new double[2];

    private boolean encurtou;
    /**
     * Starting as true means a shift already held when the scene begins is not seen as a fresh
     * press.
     */
    private boolean shiftAntes = true; // a borda do shift não conta logo no tique zero
    private double sEncurtou;
    private int proxFala;
    private int proxPassagem;
    private boolean desistiu;
    private ViagemRoteiro.Fala falaAtual;
    private ViagemRoteiro.Fala falaChegada; // escolhida ao entrar na chegada
    private int falaDesde = -1;
    private boolean dentro;

    private final List<Aviso> avisos = new ArrayList<>();
    private boolean cancelada;

    public ViagemCena(boolean volta, boolean primeira, boolean podeEncurtar,
                      double duracaoS, double curtaDuracaoS, double ganhoEntrada, int semente) {
        this.volta = volta;
        this.primeira = primeira;
        this.podeEncurtar = podeEncurtar;
        this.correnteS = Math.max(1.5, duracaoS);
        // This keeps curtaS between 1.0 and correnteS. For example, a duration of 10 and a short
        // duration of 20 give curtaS = 10.
        this.curtaS = Math.max(1.0, Math.min(curtaDuracaoS, this.correnteS));
        this.ganho = Math.max(0.0, ganhoEntrada);
        this.semente = semente;
        this.falaPartida = ViagemRoteiro.falaPartida(volta, primeira, semente);
        this.falasCorrente = ViagemRoteiro.falasCorrente(volta, primeira, ganhoEntrada > 0, semente);
    }

    // MARK: Números pra quem desenha
    public ViagemRoteiro.Fase fase() { return fase; }
    public int ticks() { return ticks; }
    public boolean acabou() { return fase == ViagemRoteiro.Fase.FIM; }
    public boolean encurtou() { return encurtou; }
    public boolean desistiu() { return desistiu; }
    public boolean cancelada() { return cancelada; }
    public boolean dentroDaCorrente() { return dentro; }

    /** Segundos da fase (20 tiques por segundo). */
    public double t() { return ticksFase / 20.0; }
    /**
     * pa is the fraction of the tick (0..1). It is clamped at 0 so the tick right after a phase
     * change does not give negative time.
     */
    public double t(float pa) { return Math.max(0, ticksFase - 1 + pa) / 20.0; }
    public double s() { return s; }
    public double s(float pa) { return sAntes + (s - sAntes) * pa; }
    public double dist(float pa) { return distAntes + (dist - distAntes) * pa; }
    public double latD(float pa) { return latAntes[0] + (lat[0] - latAntes[0]) * pa; }
    public double latC(float pa) { return latAntes[1] + (lat[1] - latAntes[1]) * pa; }
    public double impulso(float pa) { return impulsoAntes + (impulso - impulsoAntes) * pa; }
    public double taxa() { return taxa; }
    public boolean palco() { return fase == ViagemRoteiro.Fase.CORRENTE; }
    // Trajeto completo, esperando ser liberado para a chegada.
    public boolean segurando() { return fase == ViagemRoteiro.Fase.CORRENTE && s >= 1; }
    public boolean podeDesistir() { return fase == ViagemRoteiro.Fase.PARTIDA && t() < 3.8 && !desistiu; }
    public boolean podeEncurtarAgora() { return fase == ViagemRoteiro.Fase.CORRENTE && podeEncurtar && !encurtou && s < 0.9; }
    public ViagemRoteiro.Fala fala() { return falaAtual; }
    public double falaHa(float pa) { return falaAtual == null ? 0 : Math.max(0, ticks - 1 + pa - falaDesde) / 20.0; }
    /** O rolo da curva (0 fora da corrente). */
    public double rolo(float pa) { return fase == ViagemRoteiro.Fase.CORRENTE ? lat[2] * 2.4 : 0; }
    public List<Aviso> avisos() { return avisos; }

    // MARK: O tique

    /**
     * Anda um tique. O direcional chega como modulação (ver {@link ViagemCorrentes#passo}); o shift
     * recém-apertado desiste na partida ou encurta na corrente; {@code liberado} deixa a partida seguir
     * antes da hora e a chegada começar quando o trajeto acabou.
     */
    public void tique(double entradaX, double entradaY, boolean shiftAindaApertado, boolean liberado,
                      boolean chegadaFacil) {
        // Warnings last one tick only, so the caller must read avisos() after every call. After
        // FIM the next call clears them, so FIM is reported exactly once.
        avisos.clear();
        if (fase == ViagemRoteiro.Fase.FIM) return;
        ticks++;
        ticksFase++;
        // These values are kept as the previous snapshot for the interpolated getters before
        // anything moves.
        sAntes = s;
        distAntes = dist;
        impulsoAntes = impulso;
        latAntes[0] = lat[0];
        latAntes[1] = lat[1];

        // This is edge detection. ticks counts the whole scene, not the phase, so the 6-tick guard
        // applies only at the start.
        boolean encurtarAgora = shiftAindaApertado && !shiftAntes && ticks > 6; // ignora os primeiros 6 tiques (~0.3s)
        shiftAntes = shiftAindaApertado;

        double t = t();
        // Sounds and lines fire in the half-open window [tAntes, t), so each one fires once per
        // phase. A time of 0 falls in the first window, [0, 0.05).
        double tAntes = (ticksFase - 1) / 20.0;

        switch (fase) {
            case PARTIDA -> {
                sons(ViagemRoteiro.SONS_PARTIDA, tAntes, t);
                fala(falaPartida, tAntes, t);
                // Giving up only sets a flag and reports it. The scene keeps running, and the
                // phase may still change on this same tick.
                if (encurtarAgora && podeDesistir()) {
                    desistiu = true;
                    avisos.add(Aviso.de(Tipo.DESISTIR));
                }
                // A corrente começa sozinha aos 4.6s, ou antes se liberada.
                if (t >= 4.6 || liberado) {
                    trocar(ViagemRoteiro.Fase.CORRENTE);
                    avisos.add(Aviso.de(Tipo.ENTROU_CORRENTE));
                }
            }
            case CORRENTE -> {
                sons(ViagemRoteiro.SONS_CORRENTE, tAntes, t);

                // sEncurtou stays fixed, so the rest of the path takes exactly curtaS. For
                // example, shortening at s=0.4 with curtaS=2 gives a rate of 0.3/s, which takes 2
                // s.
                if (encurtarAgora && podeEncurtarAgora()) {
                    encurtou = true;
                    sEncurtou = s;
                    avisos.add(Aviso.de(Tipo.ENCURTAR));
                    avisos.add(new Aviso(Tipo.SOM, ViagemRoteiro.SOM_ENCURTA, null));
                }

                // O direcional só modula dentro de um trecho de vento, sem encurtar e com ganho;
                // fora disso a posição volta ao centro.
                boolean modula = ViagemRoteiro.vento(s) >= 0 && !encurtou && ganho > 0;
                // The step runs on every tick of this phase. Without modulation it pulls the
                // position back to the center.
                ViagemCorrentes.passo(lat, entradaX, entradaY, modula);
                boolean dentroAgora = modula && ViagemCorrentes.dentro(semente, s, lat[0], lat[1]);
                if (dentroAgora && !dentro) avisos.add(Aviso.de(Tipo.PEGOU_CORRENTE)); // só na entrada
                dentro = dentroAgora;

                impulso = ViagemCorrentes.impulso(impulso, dentro);
                // Encurtada, o resto do trajeto sai em curtaS; senão em correnteS, acelerado pelo impulso.
                taxa = encurtou ? (1.0 - sEncurtou) / curtaS
                               : (1.0 + ganho * impulso) / correnteS;

                // O trajeto, as falas e as passagens
                if (s < 1.0) {
                    // The clamp lets s reach exactly 1.0, which is what segurando() and the
                    // release check test for.
                    s = Math.min(1.0, s + taxa / 20.0);
                    // A while loop lets several lines be passed in one fast tick. After shortening
                    // they are still consumed, so they never show later.
                    while (proxFala < falasCorrente.size() && falasCorrente.get(proxFala).s0() <= s) {
                        ViagemRoteiro.Fala f = falasCorrente.get(proxFala++);
                        if (!encurtou) mostrar(f);
                    }
                    while (proxPassagem < ViagemRoteiro.PASSAGENS.length
                            && ViagemRoteiro.PASSAGENS[proxPassagem] <= s) {
                        proxPassagem++;
                        if (!encurtou) avisos.add(new Aviso(Tipo.SOM, ViagemRoteiro.SOM_PASSA, null));
                    }
                }

                // O cenário (a "distância"): arranca no começo e freia no fim do trajeto.
                double freio = 1.0 - 0.8 * ViagemRoteiro.ss(0.88, 1.0, s);
                dist += VELOCIDADE * ViagemRoteiro.ss(0.0, 0.04, s + 0.004) * freio
                        * (1.0 + ganho * impulso) * (encurtou ? 2.4 : 1.0) / 20.0;

                if (s >= 1.0) {
                    // An easy arrival leaves as soon as it is released. Otherwise the release only
                    // counts after 8 s of holding, and with no release the scene is cancelled at
                    // 12 s (240 ticks).
                    if (liberado && (chegadaFacil || seguraS >= 8.0)) {
                        trocar(ViagemRoteiro.Fase.CHEGADA);
                        avisos.add(Aviso.de(Tipo.CHEGOU));
                    } else {
                        seguraS += 0.05;
                        if (seguraS >= 12.0) { cancelada = true; fim(); } // segurou tempo demais: cancela
                    }
                }
            }
            case CHEGADA -> {
                sons(encurtou ? ViagemRoteiro.SONS_CHEGADA_CURTA : ViagemRoteiro.SONS_CHEGADA, tAntes, t);
                // The line is picked on the first arrival tick, after encurtou can no longer
                // change.
                if (falaChegada == null) falaChegada = ViagemRoteiro.falaChegada(volta, encurtou);
                fala(falaChegada, tAntes, t);
                // The position shrinks to 60% each tick toward the center. Only the position
                // decays, not the velocities.
                lat[0] *= 0.6;
                lat[1] *= 0.6;
                impulso = Math.max(0, impulso - 0.1);
                if (t >= ViagemRoteiro.chegadaFim(encurtou)) {
                    avisos.add(Aviso.de(Tipo.PRONTO));
                    fim();
                }
            }
            default -> { }
        }

        // a fala perde a validade depois da duração dela
        if (falaAtual != null && (ticks - falaDesde) / 20.0 > falaAtual.dur()) falaAtual = null;
    }

    /** Fecha a cena de fora. */
    public void encerrar(boolean comoCancelada) {
        if (fase == ViagemRoteiro.Fase.FIM) return;
        cancelada = comoCancelada;
        avisos.clear(); // descarta os avisos do tique; só fica o FIM
        fim();
    }

    /**
     * When called from tique, FIM is appended after the warnings already added on that tick.
     */
    private void fim() {
        fase = ViagemRoteiro.Fase.FIM;
        falaAtual = null;
        avisos.add(Aviso.de(Tipo.FIM));
    }

    private void trocar(ViagemRoteiro.Fase nova) {
        fase = nova;
        // The next tick raises ticksFase to 1, so the new phase's first window is [0, 0.05).
        ticksFase = 0;
    }

    private void sons(ViagemRoteiro.Som[] lista, double a, double b) {
        for (ViagemRoteiro.Som som : lista) {
            if (som.t() >= a && som.t() < b) avisos.add(new Aviso(Tipo.SOM, som, null));
        }
    }

    private void fala(ViagemRoteiro.Fala f, double a, double b) {
        if (f != null && f.t0() >= a && f.t0() < b) mostrar(f);
    }

    private void mostrar(ViagemRoteiro.Fala f) {
        falaAtual = f;
        falaDesde = ticks;
        avisos.add(new Aviso(Tipo.FALA, null, f));
    }
}
