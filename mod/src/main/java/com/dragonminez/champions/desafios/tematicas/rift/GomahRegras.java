package com.dragonminez.champions.desafios.tematicas.rift;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** As regras do Gomah, sem tocar no mundo: o ciclo do olho, o crescimento a cada olho aberto sem
 *  acertos suficientes e a queda de degrau quando a meta de acertos é atingida. */
public final class GomahRegras {

    /** Fechado conta o ciclo; abrindo é o aviso; aberto aceita acertos; tonto é a pausa depois de fechar. */
    public enum Olho { FECHADO, ABRINDO, ABERTO, TONTO }

    /** O que aconteceu neste passo, para o combate aplicar. */
    public enum Evento { NADA, ABRINDO, ABRIU, CRESCEU, FECHOU, DESPERTOU, ACALMOU, ACERTO, TONTO_FIM }

    private final RiftConfig.Gomah cfg;

    private Olho olho = Olho.FECHADO;
    private int degrau;            // 0 .. cfg.ultimo()
    private double t;              // tempo acumulado
    private double ate;
    private int acertos;
    private final Map<UUID, Double> ultimoAcerto = new HashMap<>();
    private int cresceu, fechou;

    public GomahRegras(RiftConfig.Gomah cfg) {
        this.cfg = cfg;
        // The starting step is clamped into 0..ultimo.
        this.degrau = Math.max(0, Math.min(cfg.ultimo(), cfg.inicio()));
        this.ate = cfg.cicloSegundos();
    }

    public Olho olho() { return olho; }
    /** 0..degraus()-1; desperto() quando chega ao último. */
    public int degrau() { return degrau; }
    public int degraus() { return cfg.degraus().length; }
    public double escala() { return cfg.escala(degrau); }
    public double fatorDano() { return cfg.fatorDano(degrau); }
    public double fatorAlcance() { return cfg.fatorAlcance(degrau); }
    public boolean desperto() { return degrau >= cfg.ultimo(); }

    public int acertos() { return acertos; }
    public int meta() { return cfg.acertos(); }
    public int vezesCresceu() { return cresceu; }
    public int vezesFechou() { return fechou; }
    /** Tempo até a próxima mudança do olho. */
    public double resta() { return Math.max(0, ate - t); }
    public double agora() { return t; }

    public boolean alvo() { return olho == Olho.ABERTO; }

    /** Avança o olho. Parado, ou sem tempo positivo, nada muda. */
    public Evento tick(double dt, boolean parado) {
        // Writing the check as !(dt > 0) also rejects NaN.
        if (parado || !(dt > 0)) return Evento.NADA;
        t += dt;
        // Only one change happens per tick. The next deadline counts from the current t, so
        // overshoot is dropped. For example, ate 10 reached at 10.3 with aviso 2 gives 12.3.
        if (t < ate) return Evento.NADA;
        switch (olho) {
            case FECHADO -> { olho = Olho.ABRINDO; ate = t + cfg.avisoSegundos(); return Evento.ABRINDO; }
            // The count and the per-player intervals start fresh on every opening.
            case ABRINDO -> { olho = Olho.ABERTO; acertos = 0; ultimoAcerto.clear();
                ate = t + cfg.abertoSegundos(); return Evento.ABRIU; }
            case ABERTO -> {
                olho = Olho.FECHADO; ate = t + cfg.cicloSegundos(); acertos = 0;
                // Closing without reaching the meta at the last step changes nothing else.
                if (degrau >= cfg.ultimo()) return Evento.NADA;   // já no último degrau
                degrau++; cresceu++;
                return degrau >= cfg.ultimo() ? Evento.DESPERTOU : Evento.CRESCEU;
            }
            case TONTO -> { olho = Olho.FECHADO; ate = t + cfg.cicloSegundos(); return Evento.TONTO_FIM; }
        }
        return Evento.NADA;
    }

    /** Um golpe de jogador no olho aberto. Atingida a meta de acertos, o Gomah desce um degrau. */
    public Evento acerto(UUID quem) {
        if (olho != Olho.ABERTO || quem == null) return Evento.NADA;
        Double ult = ultimoAcerto.get(quem);
        // A rejected hit does not move the player's timestamp. With an interval of 0.5 and a hit
        // at 3.0, a hit at 3.4 is ignored and one at 3.5 counts.
        if (ult != null && t - ult < cfg.acertoIntervalo()) return Evento.NADA;   // intervalo mínimo por jogador
        ultimoAcerto.put(quem, t);
        acertos++;
        if (acertos < cfg.acertos()) return Evento.ACERTO;
        boolean era = desperto();
        // Reaching the meta stuns the eye. After tontoSegundos it closes for a full cycle.
        olho = Olho.TONTO; ate = t + cfg.tontoSegundos(); acertos = 0; ultimoAcerto.clear();
        if (degrau > 0) degrau--;
        fechou++;
        // ACALMOU only when this drop leaves the last step. With ultimo 0 the step stays at 0 and
        // the result is FECHOU.
        return era && !desperto() ? Evento.ACALMOU : Evento.FECHOU;
    }
}
