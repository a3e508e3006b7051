/*
 * Shows a centred progress bar for a timed channel, with a label naming its outcome. canal()
 * receives state changes. INICIOU starts the timer, and any other state is recorded only while a
 * bar is showing, which also stamps the end time. desenhar runs after each GUI render while the
 * overlay frame is visible. It drops the bar 900 ms after an ending, or 1.5 s past the duration if
 * it never ended. It draws the fill from progresso(), red for cancellations and amber otherwise,
 * and picks the label by state.
 */
package com.dragonminez.champions.esferas;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez")
public final class EsferasCanalHud {

    private EsferasCanalHud() {}



    /**
     * State codes for the bar; -1, the starting value of estado, means nothing is shown.
     */
    static final int INICIOU = 1;
    static final int CANCELADO = 0;
    static final int CONCLUIDO = 2;
    static final int CANCELADO_DANO = 3;

    private static long inicio;
    private static long duracao;
    private static int estado = -1;
    private static long fimEm;

    static void canal(long duracaoMs, int novo) {
        long agora = Util.m_137550_();
        if (novo == INICIOU) {
            inicio = agora;
            // The duration is at least 1 ms, so progresso never divides by zero.
            duracao = Math.max(1, duracaoMs);
            estado = INICIOU;
            fimEm = 0;
        } else if (estado != -1) {
            estado = novo;
            fimEm = agora;
        }
    }

    public static float progresso() {
        if (estado == -1) return -1;
        // For example, 1200 ms elapsed of 3000 gives 0.4. The result is capped at 1, and it is -1
        // when idle.
        return Math.min(1F, (float) (Util.m_137550_() - inicio) / duracao);
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || estado == -1 || !ChampionsOverlayFrame.visible()) return;
        long agora = Util.m_137550_();
        // Ended bars are cleared 900 ms after fimEm, which matches the fade length used for alfa.
        if (estado != INICIOU && agora - fimEm > 900) { estado = -1; return; }
        if (estado == INICIOU && agora - inicio > duracao + 1500) { estado = -1; return; }

        GuiGraphics g = e.getGuiGraphics();
        int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
        // The bar is 200 px wide, narrowed on small screens to keep 12 px margins on each side.
        int bw = Math.min(200, w - 24), bh = 22;
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate(
                "esferas_canal", bw, bh, (w - bw) / 2, h - 86);
        // If the overlay frame finds no room, this frame is skipped, but the timeouts above still
        // advance.
        if (box == null) return;
        int x = box.x(), y = box.y();
        // Ended bars fade linearly; for example, 450 ms after the end gives alpha 0.5.
        float alfa = estado == INICIOU ? 1F : Math.max(0F, 1F - (agora - fimEm) / 900F);
        // A completed channel forces a full bar, while every other state draws progresso().
        float frac = estado == INICIOU ? progresso() : (estado == CONCLUIDO ? 1F : progresso());
        int cor = estado == CANCELADO || estado == CANCELADO_DANO ? 0xE0564A : 0xF0A23C;

        ChampionsMenuTheme.plate(g, x, y, bw, bh, 5, ChampionsMenuTheme.alpha(0x0A1018, 0.82F * alfa));
        // The fill uses the inner width bw-6. For example, bw 200 at 0.4 gives 78 px.
        int fw = Math.round((bw - 6) * frac);
        if (fw > 0) g.m_280509_(x + 3, y + 3, x + 3 + fw, y + bh - 3, ChampionsMenuTheme.alpha(0xFF000000 | cor, 0.42F * alfa));
        // A 1 px opaque strip runs along the bottom of the translucent fill.
        if (fw > 0) g.m_280509_(x + 3, y + bh - 4, x + 3 + fw, y + bh - 3, ChampionsMenuTheme.alpha(0xFF000000 | cor, alfa));
        g.m_280509_(x + 8, y, x + 40, y + 1, ChampionsMenuTheme.alpha(0xFF000000 | cor, alfa));
        g.m_280509_(x + bw - 40, y + bh - 1, x + bw - 8, y + bh, ChampionsMenuTheme.alpha(0xFF000000 | cor, alfa));
        if (estado == CONCLUIDO) g.m_280509_(x + 3, y + 3, x + bw - 3, y + bh - 3, ChampionsMenuTheme.alpha(0xFFFFE6A8, 0.35F * alfa));

        g.m_280262_();
        String chave = switch (estado) {
            case CONCLUIDO -> "gui.dragonminez.esferas.canal_ok";
            case CANCELADO -> "gui.dragonminez.esferas.canal_cancelado";
            case CANCELADO_DANO -> "gui.dragonminez.esferas.canal_dano";
            default -> "gui.dragonminez.esferas.canal_roubando";
        };
        Component rot = ChampionsMenuTheme.clean(Component.m_237115_(chave));
        float esc = 1f;
        // Shrink the label until it fits inside the bar.
        while (esc > 0.6f && ChampionsTitleText.width(mc.f_91062_, rot, esc) > bw - 16) esc -= 0.05f;
        // The label is centred vertically using the 8 px text height scaled by esc.
        ChampionsTitleText.titleCentered(g, rot, x + bw / 2f,
                y + (bh - 8.0F * esc) / 2f, 0xFFF7EC, alfa, esc, cor);
    }
}
