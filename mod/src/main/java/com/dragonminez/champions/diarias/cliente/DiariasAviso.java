package com.dragonminez.champions.diarias.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * aviso temporario de diarias (novo dia/missao/tempo/PRONTO): um cartao no canto superior direito,
 * mesmo layout pra todo tipo. toca um som na primeira frame pintada e some sozinho depois de VIDA.
 * so aparece sem tela aberta e com o quadro do champions visivel.
 */
public final class DiariasAviso {

    private DiariasAviso() {}

    /**
     * nanoseconds: 5.5 s on screen, 0.22 s fade-in, 0.32 s fade-out, 30 s max wait to be shown.
     */
    private static final long VIDA = 5_500_000_000L;
    private static final long ENTRA = 220_000_000L;
    private static final long SAI = 320_000_000L;
    private static final long VELHO = 30_000_000_000L;

    /**
     * 1 novo dia, 2 missao, 3 tempo, 4 PRONTO; anything else renders as novo.
     */
    private static int tipo;
    private static String arg = "";
    private static long pedidoEm, mostradoEm;
    private static boolean ativo;

    static void mostrar(int t, String a) {
        // "novo dia" (1) nao derruba um aviso ativo; PRONTO (4) so e trocado por outro PRONTO
        if (t == 1 && ativo) return;
        if (ativo && tipo == 4 && t != 4) return;
        tipo = t;
        arg = a == null ? "" : a;
        pedidoEm = System.nanoTime();
        // 0 means not painted yet; a replacement restarts the life timer and plays the sound
        // again.
        mostradoEm = 0L;
        ativo = true;
    }

    public static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        if (!ativo) return;
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        // no player (title screen, logged out): the aviso is dropped.
        if (mc.f_91074_ == null) {
            ativo = false;
            return;
        }
        // nunca mostrado? some sozinho depois de um tempo (nao fica zumbi)
        if (mostradoEm == 0L && now - pedidoEm > VELHO) {
            ativo = false;
            return;
        }
        // com tela aberta ou quadro escondido: espera, sem desenhar
        if (mc.f_91080_ != null) return;
        if (!ChampionsOverlayFrame.visible()) return;
        LinhagemPincel p = new LinhagemPincel(g, 1f);
        String chaveAviso = switch (tipo) {
            case 2 -> "gui.dragonminez.diarias.aviso.missao";
            case 3 -> "gui.dragonminez.diarias.aviso.tempo";
            case 4 -> "gui.dragonminez.diarias.aviso.pronto";
            default -> "gui.dragonminez.diarias.aviso.novo";
        };
        String titulo = Component.m_237115_(chaveAviso).getString();
        String dica = Component.m_237110_("gui.dragonminez.diarias.aviso.dica",
                KeyBinds.STATS_MENU.m_90863_().getString()).getString();
        boolean pronto = tipo == 4;
        int cor = pronto ? 0xFFEBC568 : 0xFFF0A23C; // PRONTO: dourado; demais: laranja
        // largura pelo maior texto, limitada a tela
        int w = Math.min(sw - 16, 30 + Math.max(p.largura(titulo), p.largura(dica)) + 12);
        int h = 32;
        // reserva o espaco no canto superior direito; null = sem espaco neste frame
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate("diarias_aviso", w, h,
                sw - w - 8, 8);
        // mantem o aviso vivo sem desenhar ate o espaco voltar
        if (box == null) return;
        if (mostradoEm == 0L) { // primeira frame pintada: toca o som
            mostradoEm = now;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    MainSounds.PIP_MENU.get(), pronto ? 1.35f : 1.15f, 0.55f));
        }
        long idade = now - mostradoEm;
        // life counts from the first painted frame, not from the request.
        if (idade > VIDA) {
            ativo = false;
            return;
        }
        boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // e.g. idade 110 ms gives in 0.5; 160 ms before VIDA gives out 0.5; alpha is the smaller
        // one.
        float in = reduzido ? 1f : Math.min(1f, idade / (float) ENTRA);
        float out = Math.min(1f, Math.max(0f, (VIDA - idade) / (float) SAI));
        float a = Math.min(in, out);
        // nearly transparent frames are skipped.
        if (a < 0.03f) return;
        // cubic ease-out; in 0.5 gives ease 0.875 and an offset of round(0.125*14) = 2 px. with
        // reduced motion in is 1, so there is no slide.
        float ease = 1f - (1f - in) * (1f - in) * (1f - in);
        int x = box.x() + Math.round((1f - ease) * 14f); // deslizada curta
        int y = box.y();
        p.ga = a;
        p.plate(x, y, box.width(), h, 4, 0xF0101B27);
        p.fill(x + 8, y, x + box.width() - 4, y + 1, LinhagemPincel.alpha(cor, 0.30f)); // beirada so de cima
        p.fill(x, y + 6, x + 1, y + h - 6, LinhagemPincel.alpha(cor, 0.85f));
        float pulse = reduzido ? 0.5f
                : 0.5f + 0.5f * (float) Math.sin(idade / 1_000_000_000.0 * Math.PI * 1.6);
        p.halo(x + 13, y + 16, 13f, 13f, 0xFFFFB347, 0.22f + 0.20f * pulse);
        DiariasMenuBotao.miniEsfera(g, p, x + 8, y + 11, true, pronto ? pulse : 0f);
        p.texto(titulo, x + 26, y + 6, pronto ? 0xFFFFE7A6 : cor, true, 0);
        p.texto(dica, x + 26, y + 18, 0xFF8C9DAC, false, 0);
        p.ga = 1f;
    }
}
