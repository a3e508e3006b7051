/*
 * Snowflake button at the top right of a screen that opens NatalCofreTela, handing it the screen
 * that was open. The factory para decides whether the button exists, and NatalPintor and NatalSom
 * handle its painting and sounds.
 */
package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.champions.natal.cliente.menu.NatalPintor;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Botao do floco de Natal que abre o cofre.
 */
public final class NatalMenuBotao extends Button {

    private float hover;

    NatalMenuBotao(int x, int y, int w) {
        super(x, y, w, 18, Component.m_237115_("natal.menu.botao"), b -> {
            var mc = Minecraft.m_91087_();
            mc.m_91152_(new NatalCofreTela(mc.f_91080_));
        }, Button.f_252438_);
        // The tooltip is picked once from paraAbrir(), so it stays the same while the button
        // exists.
        m_257544_(Tooltip.m_257550_(Component.m_237115_(
                NatalClienteMenu.DADOS.paraAbrir() > 0 ? "natal.menu.botao.novo" : "natal.menu.botao")));
    }

    /** Cria o botao so quando o floco deve aparecer e ha espaco a direita do titulo; senao devolve null. */
    public static Button para(Screen s, int largura, Font f, Component titulo) {
        if (!NatalClienteMenu.mostraFloco()) {
            return null;
        }
        int w = 58;
        // Needs room for a 22-pixel left offset, the title and a 12-pixel gap, and counts the
        // title as 80 wide with no font. Example: largura 300 and a 150-wide title give 242
        // against 184, so it fits.
        if (largura - w < 22 + (f == null ? 80 : f.m_92852_(titulo)) + 12) {
            return null;
        }
        return new NatalMenuBotao(largura - w, 22, w);
    }

    @Override
    public void m_7435_(SoundManager h) {
        NatalSom.tocar(NatalSom.Gancho.ENTRAR);
        NatalSom.tocar(NatalSom.Gancho.ABA, 1f, 1f);
    }

    @Override
    protected void m_87963_(GuiGraphics gg, int mx, int my, float pt) {
        hover += ((m_198029_() ? 1f : 0f) - hover) * 0.3f;
        PincelGui p = new PincelGui(gg, 1f, Util.m_137550_());
        NatalPintor.botaoFloco(p, m_252754_(), m_252907_(), f_93618_, hover, false, NatalClienteMenu.DADOS, NatalClienteMenu.agora());
    }
}
