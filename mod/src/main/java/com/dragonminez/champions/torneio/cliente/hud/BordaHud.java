package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.comum.CaixaVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * A borda do ringue como HUD: faixas nas beiradas da tela, do lado em que fica a saida mais
 * proxima do piso, que acendem a partir de tres blocos da borda e sobem linearmente ate ela.
 *
 * <p>O piso chega do servidor como lista de caixas; a distancia vem do {@link BordaRingue}.
 */
@OnlyIn(Dist.CLIENT)
public final class BordaHud {

    /**
     * The cache is keyed by list identity. A new list object rebuilds it, but a list changed in
     * place is not noticed.
     */
    private static List<CaixaVista> cacheFonte;
    private static double topoPiso;
    private static double[][] cacheCaixas = new double[0][];

    private BordaHud() {
    }

    public static void desenhar(ForgeGui gui, GuiGraphics g, float parcial, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        PartidaVista p = TorneioClienteEstado.partida();
        // So em combate com ring-out, para quem luta, e com piso conhecido.
        if (p == null || !p.ringOut() || p.meuLado() == 0 || p.fase() != 3
                || p.piso().isEmpty()) {
            return;
        }
        // Nothing is drawn while the HUD is hidden or any screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;

        // Nao desenha quando outra HUD ou cena ocupa a tela.
        try {
            if (TabListGate.hidesHud() || ChampionsPlayerBarsEvent.sceneOwnsScreen()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // sem essas classes, segue desenhando
        }

        // Also fills topoPiso, which the height check below reads, so this call must come first.
        double[][] caixas = caixas(p.piso());

        Player pl = mc.f_91074_;
        // Interpolated by parcial between the previous and current tick positions, so the bands do
        // not step once per tick.
        double x = pl.f_19854_ + (pl.m_20185_() - pl.f_19854_) * parcial;
        double z = pl.f_19856_ + (pl.m_20189_() - pl.f_19856_) * parcial;
        double y = pl.f_19855_ + (pl.m_20186_() - pl.f_19855_) * parcial;

        double[] s = BordaRingue.saida(caixas, x, z);
        // Bem acima do topo do piso e no ar, a borda pesa menos.
        boolean alto = y > topoPiso + 3D && !pl.m_20096_();
        PincelGui pincel = new PincelGui(g, 1F, System.currentTimeMillis());
        // saida returns 0 whenever the player is not over any box.
        if (s[0] <= 0D) {
            // Fora do piso: so pulsa enquanto o jogador estiver no ar.
            if (!pl.m_20096_()) desenharPulso(pincel, w, h);
            return;
        }
        float[] lados = BordaRingue.lados(s[0], s[1], s[2], pl.m_5675_(parcial));
        if (alto) {
            // Damps every band to 40% while well above the floor.
            for (int i = 0; i < 4; i++) lados[i] *= 0.4F;
        }
        BordaHud.desenhar(pincel, TextosMc.INSTANCIA, w, h, lados);
    }

    /** As caixas do servidor em (min x, min z, max x, max z), com o topo do piso — cacheadas
     *  por identidade da lista. */
    private static double[][] caixas(List<CaixaVista> piso) {
        if (piso != cacheFonte) {
            double[][] c = new double[piso.size()][];
            // Starts at negative infinity so that any box sets the top. piso is known to be
            // non-empty here.
            double topo = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < c.length; i++) {
                CaixaVista b = piso.get(i);
                // Min and max are normalised, so boxes sent with swapped corners still work.
                c[i] = new double[]{Math.min(b.x0(), b.x1()), Math.min(b.z0(), b.z1()),
                        Math.max(b.x0(), b.x1()), Math.max(b.z0(), b.z1())};
                topo = Math.max(topo, Math.max(b.y0(), b.y1()));
            }
            cacheCaixas = c;
            topoPiso = topo;
            cacheFonte = piso;
        }
        return cacheCaixas;
    }

    /** O desenho em si, num {@link Pincel}. */
    public static void desenhar(Pincel p, Textos tx, int w, int h, float[] lados) {
        // Band thickness is 12% of the width with a minimum of 24, so w=480 gives 58. The top and
        // bottom bands use 14% of the height with a minimum of 18.
        int lw = Math.max(24, Math.round(w * 0.12F));
        int lh = Math.max(18, Math.round(h * 0.14F));
        float max = 0F;
        for (int i = 0; i < 4; i++) max = Math.max(max, lados[i]);
        // Below 0.01 on every side nothing would be visible.
        if (max <= 0.01F) return;

        int c = 0xFFE9845C;
        if (lados[0] > 0.01F) {
            // Side bands peak at 0.38 alpha at the screen edge, and top and bottom at 0.30. Each
            // fades to zero toward the centre.
            p.gradH(0, 0, lw, h, Cores.alfa(c, 0.38F * lados[0]), Cores.alfa(c, 0F));
        }
        if (lados[1] > 0.01F) {
            p.gradH(w - lw, 0, w, h, Cores.alfa(c, 0F), Cores.alfa(c, 0.38F * lados[1]));
        }
        if (lados[2] > 0.01F) {
            p.gradV(0, 0, w, lh, Cores.alfa(c, 0.30F * lados[2]), Cores.alfa(c, 0F));
        }
        if (lados[3] > 0.01F) {
            p.gradV(0, h - lh, w, h, Cores.alfa(c, 0F), Cores.alfa(c, 0.30F * lados[3]));
        }

        // O aviso escrito, girado no lado mais forte, com fade-in.
        if (max < 0.45F) return;
        final String s = tx.t("torneio.hud.borda");
        // The text fades in from 0 at 0.45 to 1 at 0.75. For example, max 0.6 gives 0.5.
        float a = Math.min(1F, (max - 0.45F) / 0.30F);
        int tw = p.largura(s);
        p.comAlfa(a, () -> {
            // Only the left and right sides get text. It is turned a quarter turn about a point 10
            // px from that edge and centred on it.
            switch (forte(lados)) {
                case 0 -> p.gira(10F, h / 2F, (float) -Math.PI / 2F,
                        () -> p.texto(s, 10F - tw / 2F, h / 2F - 4F, 0xFFF3B595, true, 0));
                case 1 -> p.gira(w - 10, h / 2F, (float) Math.PI / 2F,
                        () -> p.texto(s, (w - 10) - tw / 2F, h / 2F - 4F, 0xFFF3B595, true, 0));
                default -> { /* topo/base: so o degrade */ }
            }
        });
    }

    private static int forte(float[] lados) {
        int f = 0;
        // Ties keep the lower index, so left wins over right.
        for (int i = 1; i < 4; i++) if (lados[i] > lados[f]) f = i;
        return f;
    }

    /** Pulso nas quatro bordas da tela, no ritmo do relogio. */
    private static void desenharPulso(Pincel p, int w, int h) {
        // Alpha swings between 0.06 and 0.30, with a period of 2π·300 ms, about 1.9 s.
        float a = 0.18F + 0.12F * (float) Math.sin(p.agoraMs() / 300D);
        int lw = Math.max(18, Math.round(w * 0.08F));
        int lh = Math.max(14, Math.round(h * 0.10F));
        // Mesmo tom da borda.
        int c = 0xFFE9845C;
        p.gradH(0, 0, lw, h, Cores.alfa(c, a), Cores.alfa(c, 0F));
        p.gradH(w - lw, 0, w, h, Cores.alfa(c, 0F), Cores.alfa(c, a));
        p.gradV(0, 0, w, lh, Cores.alfa(c, a * 0.7F), Cores.alfa(c, 0F));
        p.gradV(0, h - lh, w, h, Cores.alfa(c, 0F), Cores.alfa(c, a * 0.7F));
    }
}
