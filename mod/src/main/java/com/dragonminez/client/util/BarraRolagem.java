package com.dragonminez.client.util;

/**
 * Geometria e arrasto de uma barra de rolagem vertical. Guarda a zona de acerto e o polegar
 * entre um frame e o seguinte; o host so encaminha o mouse e pinta o polegar onde a geometria
 * indica.
 * <p>
 * {@link #press} e {@link #drag} devolvem o novo valor de rolagem ({@code >= 0}) ou {@code NaN}
 * quando o evento nao e da barra.
 */
public final class BarraRolagem {
    /** Largura minima da zona de acerto. */
    public static final double MIN_HIT = 10;

    private double hit0, hit1, top, bottom, thumb, max;
    private boolean live, dragging;
    private double grab;

    /**
     * Guarda a geometria da trilha. A zona de acerto e alargada para os dois lados, com pelo
     * menos tres de folga, ate cobrir no minimo {@link #MIN_HIT}.
     */
    public BarraRolagem track(double x, double w, double top, double bottom, double thumb, double max) {
        // Arredonda pra cima para a folga nunca ficar abaixo do minimo.
        double pad = Math.max(3.0, Math.ceil((MIN_HIT - Math.max(0.0, w)) / 2.0));
        // The pad grows when the track is narrow. With w=2, pad is ceil(8/2)=4, so the zone spans
        // x-4..x+6, exactly MIN_HIT wide. Wide tracks still get 3 on each side.
        this.hit0 = x - pad;
        this.hit1 = x + Math.max(0.0, w) + pad;
        this.top = top;
        // A bottom above top collapses to top, so the track height is never negative.
        this.bottom = Math.max(top, bottom);
        // The thumb is kept between 1 and the track height, so travel in thumbStart and valueAt
        // never goes below zero.
        this.thumb = Math.max(1.0, Math.min(this.bottom - this.top, thumb));
        this.max = Math.max(0.0, max);
        // If the bar stops being live, an ongoing drag is cancelled, so drag() stops following a
        // bar with nothing to scroll.
        this.live = this.max > 0 && this.bottom - this.top > 1;
        if (!this.live) this.dragging = false;
        return this;
    }

    /**
     * Substitui a faixa lateral da zona de acerto.
     */
    public BarraRolagem hit(double from, double to) {
        // The endpoints may come in either order. Live state and the vertical range are left
        // unchanged.
        this.hit0 = Math.min(from, to);
        this.hit1 = Math.max(from, to);
        return this;
    }

    /** Guarda a geometria de barra nenhuma: nada segura nem arrasta. */
    public void none() {
        this.live = false;
        this.dragging = false;
    }

    /** Se a barra tem o que rolar. */
    public boolean live() {
        return this.live;
    }

    public boolean dragging() {
        return this.dragging;
    }

    /** Centro da zona de acerto. */
    public double meio() {
        return (this.hit0 + this.hit1) / 2.0;
    }

    /**
     * Altura do polegar.
     */
    public double polegar() {
        return this.thumb;
    }

    public boolean over(double mx, double my) {
        // The bounds are inclusive, and a bar that isn't live never counts as hit.
        return this.live && mx >= this.hit0 && mx <= this.hit1 && my >= this.top && my <= this.bottom;
    }

    public double thumbStart(double current) {
        double travel = Math.max(0.0, this.bottom - this.top - this.thumb);
        // Example: top 0, bottom 100, thumb 20, max 200, current 100 gives 0 + 80*0.5 = 40.
        return this.top + (this.max <= 0 ? 0 : travel * clamp(current / this.max));
    }

    /**
     * Agarra o polegar embaixo do mouse ou pula ate o clique. Clique fora da barra devolve
     * {@code NaN}.
     */
    public double press(double mx, double my, double current) {
        if (!over(mx, my)) return Double.NaN;
        double t = thumbStart(current);
        // over() already proved live, so max > 0 and the division below is defined. A click on the
        // thumb keeps its offset, so the thumb does not jump.
        if (my >= t && my <= t + this.thumb) {
            this.grab = my - t;
            this.dragging = true;
            return clamp(current / this.max) * this.max;
        }
        // A click on the track centres the thumb on the mouse and jumps there.
        this.grab = this.thumb / 2.0;
        this.dragging = true;
        return valueAt(my);
    }

    /** Segue a posicao do mouse, ou {@code NaN} quando ninguem arrastava. */
    public double drag(double my) {
        if (!this.dragging) return Double.NaN;
        if (!this.live) {
            this.dragging = false;
            return Double.NaN;
        }
        return valueAt(my);
    }

    /** Solta o arrasto e diz se havia um. */
    public boolean release() {
        boolean was = this.dragging;
        this.dragging = false;
        return was;
    }

    private double valueAt(double my) {
        double travel = this.bottom - this.top - this.thumb;
        if (travel <= 0 || this.max <= 0) return 0;
        // Subtracting grab keeps the mouse at the same point on the thumb for the whole drag.
        return clamp((my - this.grab - this.top) / travel) * this.max;
    }

    private static double clamp(double f) {
        // NaN maps to 0, so a 0/0 ratio lands at the top.
        return f < 0 || Double.isNaN(f) ? 0 : Math.min(1.0, f);
    }
}
