/*
 * Shows a short, fading denial notice on the client HUD. mostrar stores the text and its time
 * window in shared static fields, and desenhar reads them every frame, computes opacity with
 * opacidade, fits the text, asks ChampionsOverlayFrame for a slot and draws the chip with
 * desenharChip. Setup installs mostrar as the RegrasAvisoS2C receiver during client setup, so
 * server denials land here instead of the action bar. saiu clears the state on logout.
 */
package com.dragonminez.champions.regras.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.regras.rede.RegrasAvisoS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.FadeAlpha;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Aviso curto no HUD com o motivo de uma negativa de uso, posicionado via
 * {@link ChampionsOverlayFrame}; entra e sai com fade.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class RegrasAvisoHud {

    /**
     * A null texto means nothing is showing; desde is when the fade-in began and ate is the
     * wall-clock millisecond when the notice expires.
     */
    private static Component texto;
    private static long desde;
    private static long ate;

    /**
     * The notice lives 1600 ms, fading in over the first 120 ms and out over the last 280 ms.
     */
    static final long DURACAO_MS = 1600L;
    static final long ENTRA_MS = 120L;
    static final long SAI_MS = 280L;

    static final int ACENTO = -1473444;
    static final int ALTURA = 15;
    static final int BORDA = 12;
    static final int FOLGA = 22;

    private RegrasAvisoHud() {}

    /** Mensagem de motivo vinda da negativa de uso (chave de idioma + arg. opcional). */
    public static void mostrar(String chave, String arg) {
        if (chave == null || chave.isEmpty()) return;
        // Without an argument the key is translated alone; otherwise the argument is its single
        // format parameter.
        Component componente = (arg == null || arg.isEmpty())
                ? Component.m_237115_(chave) : Component.m_237110_(chave, new Object[]{arg});
        long agora = System.currentTimeMillis();

        // Mesmo texto ainda visível: mantém o início para não reiniciar o fade de entrada
        boolean mesmo = texto != null
                && agora < ate
                && texto.getString().equals(componente.getString());
        texto = componente;
        // A different text, or one that had already expired, restarts the fade-in.
        if (!mesmo) {
            desde = agora;
        }
        // The expiry is always pushed forward, so repeating the same denial keeps it on screen for
        // 1600 ms after the latest call.
        ate = agora + DURACAO_MS;
    }

    /**
     * Opacity is the lower of the fade-in and fade-out ramps, each clamped to 0..1. With desde=0
     * and ate=1600, agora=60 gives min(0.5, 1)=0.5, and agora=1460 gives min(1, 140/280)=0.5.
     */
    static float opacidade(long agora, long desde, long ate) {
        if (agora >= ate) return 0f;
        float entra = Math.min(1.0F, Math.max(0.0F, (agora - desde) / (float) ENTRA_MS));
        float sai = Math.min(1.0F, Math.max(0.0F, (ate - agora) / (float) SAI_MS));
        return Math.min(entra, sai);
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post evento) {
        if (texto == null) return;
        long agora = System.currentTimeMillis();
        // Expiry clears texto here, so later frames stop at the first check.
        if (agora >= ate) {
            texto = null;
            return;
        }
        if (TabListGate.hidesHud()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (mc.f_91080_ != null) return;
        if (ChampionsCinematicClientState.isLocalHudHidden()) return;

        float a = opacidade(agora, desde, ate);
        // Nearly transparent frames are skipped.
        if (a < 0.05f) return;

        Font fonte = mc.f_91062_;
        int w = evento.getWindow().m_85445_();
        int h = evento.getWindow().m_85446_();

        Component t = ChampionsMenuTheme.clean(texto);
        // The chip width is capped at window width minus 32, clamped to 60..360; a 200-wide window
        // gives 168. FOLGA is the horizontal padding added around the text.
        int max = Math.max(60, Math.min(360, w - 32));
        if (fonte.m_92852_(t) + FOLGA > max) {
            t = ChampionsMenuTheme.fit(fonte, t, max - FOLGA);
        }
        int cw = fonte.m_92852_(t) + FOLGA;
        // Requests a horizontally centered slot 77 px above the bottom; the frame may refuse it
        // with null.
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate(
                "regras_aviso",
                cw,
                ALTURA,
                (w - cw) / 2,
                h - 77 - ALTURA);
        if (box == null) return;

        desenharChip(evento.getGuiGraphics(), fonte, t, box.x(), box.y(), cw, a);
    }

    static void desenharChip(GuiGraphics g,
                             Font fonte,
                             Component t,
                             int x,
                             int y,
                             int cw,
                             float alfa) {
        ChampionsMenuTheme.plate(g, x, y, cw, ALTURA, 3,
                ChampionsMenuTheme.alpha(1055527, 0.92f * alfa));

        int cx = x;
        // A faint accent line runs along the top edge, and a stronger bar sits at the left.
        g.m_280509_(cx + 6, y, x + cw - 4, y + 1,
                ChampionsMenuTheme.alpha(ACENTO, 0.30f * alfa));
        g.m_280509_(cx + 3, y + 3, cx + 5, y + ALTURA - 3,
                ChampionsMenuTheme.alpha(ACENTO, 0.95f * alfa));

        g.m_280614_(fonte, t, cx + 12, y + 3,
                FadeAlpha.text(-1774093, alfa), false);
    }

    /** Sai do servidor → limpa o estado para não vazar entre sessões. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Zeroing ate also makes the same-text check in mostrar fail in the next session.
        texto = null;
        ate = 0L;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void aoSetup(FMLClientSetupEvent event) {
            // Runs on the main client thread; once set, the packet handler calls mostrar instead
            // of falling back to the action bar.
            event.enqueueWork(() -> RegrasAvisoS2C.receptor = RegrasAvisoHud::mostrar);
        }
    }
}
