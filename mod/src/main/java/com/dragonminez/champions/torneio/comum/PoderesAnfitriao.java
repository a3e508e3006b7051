/*
 * Holds a tournament host's five permission flags (pausar, expulsar, adiar, aviso,
 * cancelarAposInicio) and four numeric caps, which the compact constructor clamps at zero; NENHUM
 * grants nothing. ler and escrever move the five flags, then the four caps, in one fixed order.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

public record PoderesAnfitriao(boolean pausar, boolean expulsar, boolean adiar, boolean aviso, boolean cancelarAposInicio,
        int maxPausaMinutos, int maxPausas, int maxExpulsoes, int maxAdiarMinutos) {
    public static final PoderesAnfitriao NENHUM = new PoderesAnfitriao(false, false, false, false, false, 0, 0, 0, 0);

    public PoderesAnfitriao {
        maxPausaMinutos = Math.max(0, maxPausaMinutos);
        maxPausas = Math.max(0, maxPausas);
        maxExpulsoes = Math.max(0, maxExpulsoes);
        maxAdiarMinutos = Math.max(0, maxAdiarMinutos);
    }

    /**
     * True when any of the five flags is set; the caps play no part, so caps with all flags false
     * still count as no powers.
     */
    public boolean algum() {
        return pausar || expulsar || adiar || aviso || cancelarAposInicio;
    }

    public static PoderesAnfitriao ler(FriendlyByteBuf b) {
        boolean pausar = b.readBoolean();
        boolean expulsar = b.readBoolean();
        boolean adiar = b.readBoolean();
        boolean aviso = b.readBoolean();
        boolean cancelar = b.readBoolean();
        return new PoderesAnfitriao(pausar, expulsar, adiar, aviso, cancelar, b.m_130242_(),
                b.m_130242_(), b.m_130242_(), b.m_130242_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.writeBoolean(pausar);
        b.writeBoolean(expulsar);
        b.writeBoolean(adiar);
        b.writeBoolean(aviso);
        b.writeBoolean(cancelarAposInicio);
        b.m_130130_(maxPausaMinutos);
        b.m_130130_(maxPausas);
        b.m_130130_(maxExpulsoes);
        b.m_130130_(maxAdiarMinutos);
    }
}
