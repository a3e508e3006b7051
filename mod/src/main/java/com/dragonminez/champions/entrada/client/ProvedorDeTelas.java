package com.dragonminez.champions.entrada.client;

import net.minecraft.client.gui.screens.Screen;

/**
 * Fornece as telas das fases da entrada: seleção, idioma e criação.
 */
public interface ProvedorDeTelas {

    /** Tela de seleção de personagem, com o slot dado. */
    Screen selecao(int slotSelecionado);

    /** Tela de escolha do idioma. */
    Screen idioma();

    /** Tela de criação de personagem. */
    Screen criacao();
}
