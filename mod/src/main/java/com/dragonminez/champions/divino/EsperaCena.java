/*
 * Latches a one-way hold on a scene. passo keeps the hold while the animation is valid, the player
 * is present and the current time is before a positive start time; once any of these fails, the
 * hold stays released. soltar forces the release and counts each call in acoes.
 */
package com.dragonminez.champions.divino;

public final class EsperaCena {

    private boolean solta;
    private boolean segura;
    private int acoes;

    public boolean passo(boolean animaValida, boolean jogadorPresente, long agora, long inicio) {
        if (!solta) {
            if (!animaValida
                    || !jogadorPresente
                    || inicio <= 0L
                    || agora < 0L
                    || agora >= inicio) {
                solta = true;
            }
        }
        segura = !solta;
        return segura;
    }

    public void soltar() {
        solta = true;
        segura = false;
        acoes++;
    }

    public int acoes() {
        return acoes;
    }

    public boolean segura() {
        return segura;
    }

    public boolean solta() {
        return solta;
    }
}
