/*
 * Draws a header button whose badge merges the count of pending reward choices with the account
 * reward total, and the button toggles the reward-choice screen. Both numbers are read once when
 * the button is sized and again on every draw. The tooltip is rebuilt only when either number
 * changes.
 */
package com.dragonminez.champions.rewards.client;

import com.dragonminez.champions.rewards.RecompensasConta;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class RewardChoiceMenuButton extends Button {
    public static final int LARGURA = 34, ALTURA = 18;

    public RewardChoiceMenuButton(int x, int y, int larguraMinima, Screen parent) {
        super(x, y, largura(larguraMinima), ALTURA, Component.m_237115_("gui.dragonminez.rewards.pending"), button -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // When the reward screen is already open, the screen is closed unless
            // CantoCabecalho.voltar() returns true. Otherwise the current screen is remembered
            // before the reward screen opens.
            if (minecraft.f_91080_ instanceof RewardChoiceScreen) {
                if (!CantoCabecalho.voltar()) minecraft.f_91080_.m_7379_();
                return;
            }
            CantoCabecalho.lembrar(minecraft.f_91080_);
            RewardChoiceClient.open(parent);
        }, f_252438_);
        // This is the starting tooltip; dica replaces it on the first draw.
        m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dragonminez.rewards.pending").m_130946_("\n").m_7220_(Component.m_237115_("gui.dragonminez.rewards.pending_hint"))));
    }

    /**
     * Replaces the default click sound with the menu-switch sound at pitch 1.0.
     */
    @Override public void m_7435_(SoundManager manager) { manager.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F)); }
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A missing account summary counts as 0 for the badge, but dica sees it as -1 and then
        // shows only the hint line.
        int pending = RewardChoiceClient.pendingCount(); RecompensasConta.Resumo conta = RecompensasContaCliente.resumo();
        int selo = RecompensasUnidas.selo(pending, conta == null ? 0 : conta.total());
        dica(pending, conta);
        boolean presentScreen = Minecraft.m_91087_().f_91080_ instanceof RewardChoiceScreen;
        RecompensasPintor.chipPresente(new PincelGui(
                graphics, 1.0F, System.currentTimeMillis()), this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                this.m_198029_(), presentScreen, this.f_93623_, selo);
    }
    /**
     * The badge label is measured in the font, or at 6 pixels per character when no font is loaded
     * yet. RecompensasPintor.larguraPresente then sets the final width from that measure and the
     * minimum.
     */
    private static int largura(int minimo) {
        RecompensasConta.Resumo conta = RecompensasContaCliente.resumo();
        String rotulo = RecompensasUnidas.numero(RecompensasUnidas.selo(RewardChoiceClient.pendingCount(), conta == null ? 0 : conta.total()));
        Font fonte = Minecraft.m_91087_().f_91062_;
        return RecompensasPintor.larguraPresente(fonte == null ? rotulo.length() * 6
                : fonte.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(rotulo))), minimo);
    }
    /**
     * No real state produces these values: pending is never negative and a missing summary maps to
     * -1. The first draw therefore always builds the tooltip.
     */
    private int dicaPessoal = -1, dicaConta = -2;
    private void dica(int pessoal, RecompensasConta.Resumo conta) { int total = conta == null ? -1 : conta.total(); if (pessoal == dicaPessoal && total == dicaConta) return; dicaPessoal = pessoal; dicaConta = total; MutableComponent tooltip = Component.m_237115_("gui.dragonminez.rewards.pending").m_130946_("\n"); if (conta == null) tooltip.m_7220_(Component.m_237115_("gui.dragonminez.rewards.pending_hint")); else tooltip.m_7220_(Component.m_237110_("recompensas.presente.linha", pessoal, total)).m_130946_("\n").m_7220_(Component.m_237115_("recompensas.presente.dica")); m_257544_(Tooltip.m_257550_(tooltip)); }
    /**
     * Fills a shape 9 pixels wide and 8 tall at (x, y): a 2-pixel band in cor, a body under it in
     * cor mixed with opaque black at 0.25, and a vertical strip plus two 2 by 2 squares above the
     * band in detalhe.
     */
    static void presente(GuiGraphics graphics, int x, int y, int cor, int detalhe) {
        graphics.m_280509_(x, y + 3, x + 9, y + 5, cor); graphics.m_280509_(x + 1, y + 5, x + 8, y + 9, ChampionsMenuTheme.mix(cor, 0xFF000000, 0.25F));
        graphics.m_280509_(x + 4, y + 3, x + 5, y + 9, detalhe); graphics.m_280509_(x + 2, y + 1, x + 4, y + 3, detalhe); graphics.m_280509_(x + 5, y + 1, x + 7, y + 3, detalhe);
    }
}
