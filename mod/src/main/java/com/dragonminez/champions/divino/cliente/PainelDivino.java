package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Desenha o painel especifico de uma raca a partir do estado recebido do servidor. */
public interface PainelDivino {

    /**
     * Receives the panel rectangle and the latest state; parcial is passed on to the colour and
     * text helpers.
     */
    void desenhar(GuiGraphics g, Font f, int x, int y, int w, int h, PacoteEstado estado, float parcial);
}
