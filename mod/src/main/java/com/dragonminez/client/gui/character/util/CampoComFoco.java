package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/** Foco de EditBox numa tela com ContainerEventHandler: decide para onde vai a tecla, acha o campo focado e solta o foco. */
@OnlyIn(Dist.CLIENT)
public final class CampoComFoco {
    private CampoComFoco() {}

    /** Com foco vivo a tecla vai SÓ pro campo (tela não vê atalho); ESC solta o foco sem fechar; sem
     *  foco a tela trata a tecla normal. */
    public enum Destino { TELA, CAMPO, SOLTAR_FOCO }

    public static Destino destino(boolean focoAtivo, int keyCode) {
        // Without focus even ESC goes to the screen, so ESC closes the screen only when no field
        // holds focus.
        if (!focoAtivo) return Destino.TELA;
        return keyCode == GLFW.GLFW_KEY_ESCAPE ? Destino.SOLTAR_FOCO : Destino.CAMPO;
    }

    /** EditBox focada NESTE handler. Nulo se o foco não for uma EditBox ativa ou se o campo estiver fora da lista de filhos. */
    public static EditBox de(ContainerEventHandler handler) {
        if (handler == null) return null;
        // The box must also be in this handler's child list, so a focused box that is not one of
        // its children yields null.
        return handler.m_7222_() instanceof EditBox eb && eb.m_94204_() && handler.m_6702_().contains(eb) ? eb : null;
    }

    /** Limpa o foco do handler, se houver handler. */
    public static void soltar(ContainerEventHandler handler) {
        if (handler != null) handler.m_7522_(null);
    }
}
