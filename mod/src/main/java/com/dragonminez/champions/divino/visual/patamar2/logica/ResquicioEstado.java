package com.dragonminez.champions.divino.visual.patamar2.logica;

/**
 * O resquício de um jogador: a fração que se desenha.
 *
 * <p>Definida de fora, a fração vista se aproxima suavemente do alvo; começada pelo relógio, ela
 * segue {@link ResquicioTempo#fracao} desde o início.
 */
public final class ResquicioEstado {
    /** Constante de tempo da aproximação ao alvo. */
    private static final float SUAVE_MS = 110F;

    /**
     * Once false, fracao returns 0 without touching any other state.
     */
    private boolean ativo;
    /**
     * True follows ResquicioTempo; false eases vista toward alvo.
     */
    private boolean relogio;
    private boolean limpo;
    private int cheioMs;
    private int deslizeMs;
    private long inicioMs;
    private long vistoMs;
    private float alvo;
    private float vista;

    /**
     * Define a fração alvo (limitada a 1); zero ou menos acaba o resquício. Sai do relógio.
     */
    public void definir(float fracao, boolean limpo, long agora) {
        float f = fracao > 0F ? Math.min(1F, fracao) : 0F;
        if (!(f > 0F)) {
            acabar();
            return;
        }
        // Restarts from full only when inactive or fading out. A live resquício keeps its start
        // time and current vista.
        if (!this.ativo || this.alvo <= 0F) {
            nascer(agora);
        }
        this.relogio = false;
        this.alvo = f;
        this.limpo = limpo;
    }

    /**
     * Começa o resquício pelo relógio: cheio por {@code cheioMs}, depois desliza até zero em
     * {@code deslizeMs}.
     */
    public void comecar(int cheioMs, int deslizeMs, boolean limpo, long agora) {
        // Always restarts, even if one is already running.
        nascer(agora);
        this.relogio = true;
        this.cheioMs = Math.max(0, cheioMs);
        this.deslizeMs = Math.max(0, deslizeMs);
        this.limpo = limpo;
        this.alvo = 1F;
    }

    private void nascer(long agora) {
        this.ativo = true;
        this.inicioMs = agora;
        this.vistoMs = agora;
        this.vista = 1F;
        this.alvo = 1F;
    }

    /** Leva o alvo a zero; a fração vista some suavemente. */
    public void acabar() {
        this.relogio = false;
        this.alvo = 0F;
    }

    /** Fração pra desenhar neste instante. */
    public float fracao(long agora) {
        if (!this.ativo) {
            return 0F;
        }
        if (this.relogio) {
            this.alvo = ResquicioTempo.fracao(agora - this.inicioMs, this.cheioMs, this.deslizeMs);
            // Clock mode skips smoothing, so vista jumps straight to the computed value.
            this.vista = this.alvo;
        } else {
            /* decaimento exponencial rumo ao alvo, com o passo limitado a 250 ms */
            float passo = Math.max(0F, Math.min(250F, agora - this.vistoMs));
            this.vista += (this.alvo - this.vista) * (1F - (float) Math.exp(-passo / SUAVE_MS));
        }
        this.vistoMs = agora;
        // acabar alone never deactivates. Only this check does, once vista drops below 0.02.
        if (this.alvo <= 0F && this.vista < 0.02F) {
            this.ativo = false;
            this.vista = 0F;
        }
        return this.vista;
    }

    /** Tempo desde que o resquício nasceu. */
    public long desdeMs(long agora) {
        return Math.max(0L, agora - this.inicioMs);
    }

    public boolean ativo() {
        return this.ativo;
    }

    public boolean limpo() {
        return this.limpo;
    }
}
