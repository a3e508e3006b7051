/*
 * Draws and drives a hold-to-confirm leave button on the pause screen while a mental-training
 * session is entering, revealing, fighting or transitioning. apertou starts a hold on a left press
 * inside the box, and soltou cancels it on a left release. desenhar runs each frame: it eases the
 * hover glow, fills a progress bar and, once the one-second hold completes, asks to wake from
 * training and closes the screen. All state is static, so the hold timer and hover level are
 * shared across every pause screen instance.
 */
package com.dragonminez.champions.treinamentomental.menu;

import com.dragonminez.champions.almas.prova.AlmaProvaRegras;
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

/** Botao de abandonar o treino dentro da tela de pausa (estilo Champions, segurar 1 s para confirmar). */
@OnlyIn(Dist.CLIENT)
public final class BotaoSairPausa {
    private BotaoSairPausa() {
    }

    private static final int LARGURA = 168;
    private static final int ALTURA = 18;
    /**
     * One hold timer shared by press, release and draw; 1000 ms is how long the left button must
     * stay down before the exit fires.
     */
    private static final TmSegurar SEGURAR = new TmSegurar(1000L);
    /**
     * Smoothed highlight level between 0 and 1 passed to the button theme; it eases toward its
     * target each frame instead of jumping.
     */
    private static float hover;

    /**
     * Only the pause screen qualifies, and only in the four listed phases; any other phase hides
     * the button.
     */
    public static boolean visivel(Screen tela) {
        if (!(tela instanceof PauseScreen)) return false;
        TmFase fase = TreinoMentalCliente.estado().fase();
        return fase == TmFase.ENTRANDO || fase == TmFase.REVELACAO
                || fase == TmFase.LUTA || fase == TmFase.TRANSICAO;
    }

    private static int posX() {
        // Right edge of the button sits 12 pixels in from the value read here, since the 168 width
        // and the margin are both subtracted.
        return Minecraft.m_91087_().m_91268_().m_85445_() - LARGURA - 12; // canto inferior direito
    }

    private static int posY() {
        return Minecraft.m_91087_().m_91268_().m_85446_() - ALTURA - 6;
    }

    /**
     * Half-open bounds: a cursor exactly at x + 168 or y + 18 already counts as outside.
     */
    private static boolean dentro(double mx, double my) {
        int x = posX();
        int y = posY();
        return mx >= x && mx < x + LARGURA && my >= y && my < y + ALTURA;
    }

    public static void desenhar(Screen tela, GuiGraphics g, int mx, int my) {
        // Releasing here drops any hold left over when the phase changes or the screen is
        // replaced, so a later press starts from zero.
        if (!visivel(tela)) {
            SEGURAR.soltar();
            return;
        }
        long agora = Util.m_137550_();
        boolean sobre = dentro(mx, my);
        // Each frame closes 30% of the gap, so from 0 toward 1 it reads 0.3, 0.51, 0.657; the glow
        // stays on while held even if the cursor drifts off.
        hover += (((sobre || SEGURAR.segurando()) ? 1.0F : 0.0F) - hover) * 0.3F;
        int x = posX();
        int y = posY();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F); // por cima do painel da tela de pausa
        ChampionsMenuTheme.button(g, x, y, LARGURA, ALTURA, hover, false, true, -2072486);
        float p = SEGURAR.progresso(agora);
        // The fill spans up to 162 pixels from x + 3; at half progress it ends at x + 84.
        if (p > 0.0F) {
            // Barra de progresso de segurar, na borda inferior.
            g.m_280509_(x + 3, y + ALTURA - 3, x + 3 + Math.round((LARGURA - 6) * p), y + ALTURA - 1, -2072486);
        }
        // Soul-trial fights use their own label keys, chosen from the current villain.
        boolean prova = AlmaProvaRegras.ehProva(TreinoMentalCliente.estado().vilao());
        Component rotulo = TmTexto.t(SEGURAR.segurando() ? "treinamento_mental.pausa.saindo"
                : (prova ? "almas.prova.pausa.sair" : "treinamento_mental.pausa.sair"));
        TmTexto.centro(g, ChampionsMenuTheme.fit(TmTexto.fonte(), rotulo, LARGURA - 8), x + LARGURA / 2, y + 5,
                -1774093, false);
        // The hint is right-aligned 11 pixels above the button and only shown before pressing, so
        // it never sits beside the leaving label.
        if (sobre && !SEGURAR.segurando()) {
            Component dica = TmTexto.t(prova ? "almas.prova.pausa.segure" : "treinamento_mental.pausa.segure");
            int larguraDica = TmTexto.largura(dica);
            TmTexto.escrever(g, dica, x + LARGURA - larguraDica, y - 11, -7561812, true);
        }
        g.m_280168_().m_85849_();

        // Completion is detected while drawing, so the exit fires on the first frame after the
        // second has elapsed.
        if (SEGURAR.completou(agora)) {
            SEGURAR.soltar(); // 1 disparo por segurada
            TreinoMentalCliente.pedirDespertar(); // pede a saida do treino
            Minecraft.m_91087_().m_91152_(null); // fecha a pausa
        }
    }

    public static boolean apertou(Screen tela, double mx, double my, int botao) {
        // Only the left button (0) inside the visible box starts a hold; returning true marks the
        // click as consumed.
        if (botao != 0 || !visivel(tela) || !dentro(mx, my)) return false;
        SEGURAR.apertar(Util.m_137550_());
        return true;
    }

    public static boolean soltou(Screen tela, int botao) {
        // Any left release while holding cancels, even with the cursor off the button.
        if (botao != 0 || !SEGURAR.segurando()) return false;
        SEGURAR.soltar(); // soltar antes de completar cancela
        // Reports the release as consumed only while the button is still showing.
        return visivel(tela);
    }
}
