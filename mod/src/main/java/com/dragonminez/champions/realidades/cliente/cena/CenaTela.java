package com.dragonminez.champions.realidades.cliente.cena;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * A tela aberta enquanto uma cena roda: esconde o cursor, não pausa o jogo e repassa as teclas para
 * {@link CenasRl}.
 */
@OnlyIn(Dist.CLIENT)
public final class CenaTela extends Screen {

    CenaTela() {
        super(Component.m_237115_("realidades.cena.titulo_tela"));
    }

    @Override
    protected void m_7856_() {
        // esconde o cursor enquanto a cena roda
        try {
            // Failures from GLFW are ignored, so opening the screen never fails over the cursor.
            GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                    GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Override
    public void m_7861_() {
        try {
            // The normal cursor is restored when the screen is removed, whether the scene ended or
            // was skipped.
            GLFW.glfwSetInputMode(Minecraft.m_91087_().m_91268_().m_85439_(),
                    GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Override
    public boolean m_7043_() {
        // não pausa o jogo
        return false;
    }

    public boolean m_6913_() {
        return false; // ESC não fecha esta tela
    }

    @Override
    public boolean m_7933_(int codigo, int scan, int mods) {
        Minecraft mc = Minecraft.m_91087_();
        // ESC durante a entrada: desistência
        if (codigo == GLFW.GLFW_KEY_ESCAPE && CenasRl.naEntrada()) {
            CenasRl.escDesistir();
            return true;
        }
        // 256 is the GLFW code for ESC. Keys that are neither bound in f_92090_ nor ESC only close
        // the warning.
        if (!mc.f_91066_.f_92090_.m_90832_(codigo, scan) && codigo != 256) {
            // qualquer outra tecla só fecha o aviso de desistência
            CenasRl.desistirFechar();
            return true;
        }
        // a tecla mapeada ou ESC pula a cena localmente
        CenasRl.desistirFechar();
        // The bound key, or ESC outside the entry, lands here.
        CenasRl.pularLocal();
        return true;
    }

    @Override
    public boolean m_7920_(int codigo, int scan, int mods) {
        // marca que o ESC foi solto
        if (codigo == GLFW.GLFW_KEY_ESCAPE) CenasRl.escSolto = true;
        // Every key release is consumed, not just ESC.
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float parcial) {
        CenasRl.desenharTela(g, true);
        CenasRl.desenharDesistir(g);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    /** A cena acabou: se ainda for esta tela, fecha. Se outra tela já abriu, não a atropela. */
    static void fechar() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof CenaTela) mc.m_91152_(null);
    }

    /** Abre esta tela, se ainda não estiver aberta e a tela atual puder ser trocada. */
    static void abrir() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof CenaTela) return;
        // podeTrocar decides whether the current screen may be replaced. If it refuses, no scene
        // screen opens.
        if (!CenasRl.podeTrocar(mc.f_91080_)) return;
        mc.m_91152_(new CenaTela());
    }
}
