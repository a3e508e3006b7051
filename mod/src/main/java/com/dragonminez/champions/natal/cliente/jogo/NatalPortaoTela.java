/*
 * Shows a gate prompt and sends the player's accept or decline answer through NatalRede.pedir(3,
 * ...). Each frame, the opening animation eases in over 200 ms and the hover values are smoothed
 * before all drawing is handed to NatalPintor.portao. Clicks, keys and closing all lead to a
 * single answer guarded by respondeu, so one screen sends at most one request. Button and checkbox
 * rectangles are rebuilt from NatalPintor.caixaPortao on every use, so they follow window resizes.
 */
package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.champions.natal.cliente.menu.NatalPintor;
import com.dragonminez.champions.natal.rede.NatalRede;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Tela do portão: 2 botões (Entrar / Ficar) + checkbox "não mostrar mais". A resposta vai pro servidor;
 * fechar sem responder conta como recusa.
 */
public final class NatalPortaoTela extends Screen {

    private final double perda;
    /**
     * Opening time in milliseconds; render measures the 200 ms open animation from it.
     */
    private final long abriu = Util.m_137550_();

    /** 0 = "Entrar", 1 = "Ficar" com o foco. */
    private int foco = 1;
    /**
     * The checkbox only has an effect when the player accepts.
     */
    private boolean naoMostrar;
    private boolean respondeu;
    private float hEntrar;
    private float hVoltar;

    public NatalPortaoTela(double perda) {
        super(Component.m_237115_("natal.portao.titulo"));
        this.perda = perda;
    }

    @Override
    public boolean m_7043_() {
        // não pausa o jogo
        return false;
    }

    private void responder(boolean adiante) {
        if (this.respondeu) {
            return;
        }
        // Set before closing the screen, so the close hook below sees it and does not send a
        // second "recusar".
        this.respondeu = true;
        // Declining with the box ticked does not suppress future prompts.
        if (adiante && this.naoMostrar) {
            NatalClienteMenu.portaoSemAviso = true;
        }
        NatalRede.pedir(3, adiante ? "aceitar" : "recusar");
        NatalSom.tocar(NatalSom.Gancho.SELECIONAR);
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_7861_() {
        if (!this.respondeu) {
            this.respondeu = true;
            // fechou sem responder → recusa
            NatalRede.pedir(3, "recusar");
        }
        super.m_7861_();
    }

    /** Retângulo (x0,y0,w,h) do botão: {@code direita} = Entrar, senão Ficar (à esquerda). */
    private int[] botao(boolean direita) {
        int[] c = NatalPintor.caixaPortao(this.f_96543_, this.f_96544_);
        int meio = 18;
        // Two equal buttons with an 18 px margin on each side and a 10 px gap. For a 300-wide box,
        // bw = (300 - 36 - 10) / 2 = 127, and Entrar starts at x0 + 155.
        int bw = (c[2] - 2 * meio - 10) / 2;
        int by = c[1] + c[3] - 40;
        int bx = direita ? c[0] + meio + bw + 10 : c[0] + meio;
        return new int[]{bx, by, bw, 26};
    }

    private static boolean dentro(int[] r, double mx, double my) {
        // Half-open bounds, so a point on the right or bottom edge is outside.
        return mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        long ms = Util.m_137550_();
        float abertura = Math.min(1.0F, (ms - this.abriu) / 200.0F);
        // Smoothstep gives the eased value, so the motion starts and ends slowly.
        abertura = abertura * abertura * (3.0F - 2.0F * abertura);
        // Moves 30% toward 1 (hovered) or 0 each frame, so the fade speed depends on frame rate.
        this.hEntrar += ((dentro(botao(true), mx, my) ? 1 : 0) - this.hEntrar) * 0.3F;
        this.hVoltar += ((dentro(botao(false), mx, my) ? 1 : 0) - this.hVoltar) * 0.3F;
        PincelGui pincel = new PincelGui(g, 1.0F, ms);
        NatalPintor.portao(pincel, NatalClienteMenu.TEXTOS, this.f_96543_, this.f_96544_, this.perda,
                this.hEntrar, this.hVoltar, this.foco, this.naoMostrar, abertura);
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        if (botao != 0) {
            return false;
        }
        if (dentro(botao(true), mx, my)) {
            responder(true);
            return true;
        }
        if (dentro(botao(false), mx, my)) {
            responder(false);
            return true;
        }
        // alterna o checkbox
        int[] c = NatalPintor.caixaPortao(this.f_96543_, this.f_96544_);
        // Tested after both buttons, so a click where a button overlaps this band counts as the
        // button.
        if (mx >= c[0] + 14 && mx < c[0] + c[2] - 14 && my >= c[1] + 70 && my < c[1] + c[3] - 46) {
            this.naoMostrar = !this.naoMostrar;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int tecla, int varrer, int mods) {
        if (tecla == 256) { // ESC = ficar
            responder(false);
            return true;
        }
        if (tecla == 262 || tecla == 263 || tecla == 258) { // setas / tab alternam o foco
            this.foco = 1 - this.foco;
            return true;
        }
        if (tecla == 257 || tecla == 335 || tecla == 32) { // enter / space ativam o foco
            responder(this.foco == 0);
            return true;
        }
        return super.m_7933_(tecla, varrer, mods);
    }
}
