package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import com.dragonminez.champions.divino.arvore.MecanicaNo;

import net.minecraft.server.level.ServerPlayer;

/** A mecanica de um unico no: repassa as chamadas do catalogo a {@link MecanicaNos} da raca com o id do no. */
public final class NoDaRaca implements MecanicaNo {

    private final MecanicaNos<?, ?, ?> mecanica;
    private final String no;

    public NoDaRaca(MecanicaNos<?, ?, ?> mecanica, String no) {
        this.mecanica = mecanica;
        this.no = no;
    }

    /** O id do no que esta mecanica representa. */
    public String no() {
        return no;
    }

    /** A mecanica de nos da raca dona deste no. */
    public MecanicaNos<?, ?, ?> mecanica() {
        return mecanica;
    }

    @Override
    public String usar(ServerPlayer p, int estado, int nivel) {
        // Only the node id and level go through; estado is not used.
        return mecanica.usar(p.m_20148_(), no, nivel);
    }

    @Override
    public long recargaMs(ServerPlayer p) {
        return mecanica.recargaMs(p.m_20148_(), no);
    }

    @Override
    public void ligar(ServerPlayer p) {
        mecanica.ligar(p.m_20148_(), no);
    }

    @Override
    public void desligar(ServerPlayer p) {
        // This never creates player state for a player without it.
        mecanica.desligar(p.m_20148_(), no);
    }
}
