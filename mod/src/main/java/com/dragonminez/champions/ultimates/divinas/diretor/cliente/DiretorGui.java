package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import net.minecraft.client.gui.GuiGraphics;

/** A entrada da GUI do diretor; falhas no desenho são registradas e não passam adiante. */
public final class DiretorGui {

    private DiretorGui() {}

    /** o resultado de DiretorTela.gui, ou false se o desenho falhou */
    public static boolean desenhar(GuiGraphics g, int mx, int my, float parcial) {
        // Only a RuntimeException is turned into false. Other errors still propagate.
        try {
            return DiretorTela.gui(g, mx, my, parcial);
        } catch (RuntimeException e) {
            DiretorCliente.falha("a GUI", e);
            return false;
        }
    }
}
