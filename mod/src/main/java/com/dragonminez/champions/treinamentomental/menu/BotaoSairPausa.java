/*
 * Draws and drives a hold-to-confirm exit button in the bottom-right of the pause screen while a
 * journey is active. The screen hooks call desenhar every frame and apertou or soltou on mouse
 * press and release. apertou starts the shared TmSegurar timer and soltou cancels it. desenhar
 * eases the hover highlight, draws the progress bar, and on completion asks TreinoMentalCliente to
 * wake and closes the screen.
 */
package com.dragonminez.champions.treinamentomental.menu;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.champions.treinamentomental.comum.TmSegurar;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Botão de sair desenhado no menu de pausa enquanto o jogador está dentro de uma jornada.
 * É preciso segurar para confirmar; ao completar, pede o despertar e fecha a tela.
 */
@OnlyIn(Dist.CLIENT)
public final class BotaoSairPausa {

    private static final int LARGURA = 168;
    private static final int ALTURA = 18;

    private BotaoSairPausa() {}

    /**
     * One-second hold. The timer is shared by every call, so it is released whenever the button
     * stops being visible.
     */
    private static final TmSegurar SEGURAR = new TmSegurar(1000L);
    /**
     * Hover highlight from 0 to 1, eased toward its target each frame.
     */
    private static float hover;

    public static boolean visivel(Screen tela) {
        if (!(tela instanceof PauseScreen)) return false;
        TmFase fase = TreinoMentalCliente.estado().fase();
        // Only these four phases count as being inside a journey.
        return fase == TmFase.ENTRANDO
                || fase == TmFase.REVELACAO
                || fase == TmFase.LUTA
                || fase == TmFase.TRANSICAO;
    }

    /**
     * Anchored 12 px from the right and 6 px from the bottom of the window size read here.
     */
    private static int posX() {
        return Minecraft.m_91087_().m_91268_().m_85445_() - LARGURA - 12;
    }

    private static int posY() {
        return Minecraft.m_91087_().m_91268_().m_85446_() - ALTURA - 6;
    }

    /**
     * Half-open bounds, so a point exactly on the right or bottom edge falls outside.
     */
    private static boolean dentro(double mx, double my) {
        int x = posX();
        int y = posY();
        return mx >= x && mx < x + LARGURA && my >= y && my < y + ALTURA;
    }

    public static void desenhar(Screen tela, GuiGraphics g, int mx, int my) {
        if (!visivel(tela)) {
            // Leaving the pause screen or the journey phases cancels a hold in progress.
            SEGURAR.soltar();
            return;
        }
        long agora = Util.m_137550_();
        boolean sobre = dentro(mx, my);
        float alvo = (sobre || SEGURAR.segurando()) ? 1F : 0F;
        // Moves 30% of the remaining gap per frame, so from 0 toward 1 it reads 0.3, 0.51, 0.657.
        hover += (alvo - hover) * 0.3F;

        int x = posX();
        int y = posY();
        g.m_280168_().m_85836_();
        // A z offset of 400 draws the button in front of content drawn at lower depth.
        g.m_280168_().m_252880_(0F, 0F, 400F);
        ChampionsMenuTheme.button(g, x, y, LARGURA, ALTURA, hover, false, true, -2072486);
        float progresso = SEGURAR.progresso(agora);
        if (progresso > 0F) {
            // The bar grows across the inner width; at progress 0.5 it spans 81 of 162 px.
            g.m_280509_(x + 3, y + ALTURA - 3, x + 3 + Math.round((LARGURA - 6) * progresso), y + ALTURA - 1,
                    -2072486);
        }
        Component rotulo = TmTexto.t(SEGURAR.segurando()
                ? "treinamento_mental.pausa.saindo" : "treinamento_mental.pausa.sair");
        TmTexto.centro(g, ChampionsMenuTheme.fit(TmTexto.fonte(), rotulo, LARGURA - 8), x + LARGURA / 2,
                y + 5, -1774093, false);
        if (sobre && !SEGURAR.segurando()) {
            Component dica = TmTexto.t("treinamento_mental.pausa.segure");
            int dw = TmTexto.largura(dica);
            TmTexto.escrever(g, dica, x + LARGURA - dw, y - 11, -7561812, true);
        }
        g.m_280168_().m_85849_();
        // Releasing first makes completion fire only once; then the wake request is sent and the
        // screen closes.
        if (SEGURAR.completou(agora)) {
            SEGURAR.soltar();
            TreinoMentalCliente.pedirDespertar();
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    /**
     * Only a left click inside the box starts the hold, and returning true marks the press as
     * consumed.
     */
    public static boolean apertou(Screen tela, double mx, double my, int botao) {
        if (botao != 0 || !visivel(tela) || !dentro(mx, my)) return false;
        SEGURAR.apertar(Util.m_137550_());
        return true;
    }

    public static boolean soltou(Screen tela, int botao) {
        // Releasing anywhere ends the hold; the release counts as consumed only if the button is
        // still shown.
        if (botao != 0 || !SEGURAR.segurando()) return false;
        SEGURAR.soltar();
        return visivel(tela);
    }
}
