/*
 * Implements the Pincel drawing contract for the in-game HUD by forwarding calls to one PincelGui
 * built at scale 1 around the given GuiGraphics and time. Only the title methods add logic: both
 * adjust the requested title scale so that, under the client's GUI scale and the active font, it
 * maps to a whole number of screen texels. larguraTitulo measures with the same adjusted scale
 * that titulo draws at, so layout and drawing agree.
 */
package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Adapta o {@link PincelGui} do cliente ao contrato de {@link Pincel}, com títulos numa escala
 * alinhada aos pixels físicos.
 */
@OnlyIn(Dist.CLIENT)
final class BossHudPincelJogo implements Pincel {
    /**
     * Wrapped painter; agoraMs() reports the time passed in at construction.
     */
    final PincelGui p;
    BossHudPincelJogo(GuiGraphics g, long agoraMs) { this.p = new PincelGui(g, 1f, agoraMs); }

    /** Ajusta a escala pedida para que o título caia num número inteiro de texels na tela,
     *  preferindo o inteiro mais próximo dentro de 8% acima. */
    static float escalaTitulo(float esc, double guiScale, boolean fonteMenu) {
        // A non-positive scale from either source skips the adjustment and returns the request
        // unchanged.
        if (guiScale <= 0d || esc <= 0f) return esc;
        double texel = fonteMenu ? 1d : 0.5d;
        double physical = esc * guiScale * texel;
        double perto = Math.max(1L, Math.round(physical));
        double baixo = Math.max(1d, Math.floor(physical + 0.001d));
        double cima = Math.max(1d, Math.ceil(physical - 0.001d));
        // Example: esc 1, guiScale 3, default font gives physical 1.5; rounding gives 2, which
        // exceeds 1.62, so floor 1 is chosen, but 1 is under 1.125, so ceil 2 wins, giving 2 / 1.5
        // = 1.333.
        double k = perto <= physical * 1.08d ? perto : baixo;
        if (k < physical * 0.75d) k = cima;
        return (float) (k / (guiScale * texel));
    }

    /**
     * Feeds the client's current GUI scale, and whether the active menu font is
     * ChampionsMenuTheme.FONT, into the adjustment.
     */
    private static float escalaTitulo(float esc) {
        return escalaTitulo(esc, Minecraft.m_91087_().m_91268_().m_85449_(),
                ChampionsMenuTheme.font() == ChampionsMenuTheme.FONT);
    }

    @Override public int larguraTitulo(String s, float esc) {
        // Unscaled text width times the adjusted scale; null or empty text measures 0.
        return s == null || s.isEmpty() ? 0 : Math.round(p.largura(s) * escalaTitulo(esc));
    }

    @Override public void titulo(String s, float x, float y, float esc,
                                 int cor, float a, int borda) {
        if (s == null || s.isEmpty()) return;
        // desenha na escala 2.0 e compensa com uma escala externa até a escala ajustada
        float pedida = 2f;
        // k is the adjusted scale divided by the snapped base, and p.escala applies it around (x,
        // y) while the inner call draws at 2.
        float base = ChampionsTitleText.snap(pedida);
        float k = escalaTitulo(esc) / base;
        p.escala(x, y, k, () -> p.titulo(s, x, y, pedida, cor, a, borda));
    }

    // os demais métodos delegam ao PincelGui.
    @Override public void fill(int x0, int y0, int x1, int y1, int c) { p.fill(x0, y0, x1, y1, c); }
    @Override public void plate(int x, int y, int w, int h, int cut, int c) { p.plate(x, y, w, h, cut, c); }
    @Override public void gradV(int x0, int y0, int x1, int y1, int t, int b) { p.gradV(x0, y0, x1, y1, t, b); }
    @Override public void gradH(int x0, int y0, int x1, int y1, int l, int r) { p.gradH(x0, y0, x1, y1, l, r); }
    @Override public void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int c) { p.quad(ax, ay, bx, by, cx, cy, dx, dy, c); }
    @Override public void luz(int x0, int y0, int x1, int y1, int c) { p.luz(x0, y0, x1, y1, c); }
    @Override public void halo(float cx, float cy, float rx, float ry, int cor, float pot) { p.halo(cx, cy, rx, ry, cor, pot); }
    @Override public void imagem(String r, float x, float y, float w, float h, int c) { p.imagem(r, x, y, w, h, c); }
    @Override public int largura(String s) { return p.largura(s); }
    @Override public void texto(String s, float x, float y, int c, boolean sc, int a) { p.texto(s, x, y, c, sc, a); }
    @Override public void textoEscala(String s, float x, float y, float es, int c, boolean sc, int a) { p.textoEscala(s, x, y, es, c, sc, a); }
    @Override public void comAlfa(float a, Runnable d) { p.comAlfa(a, d); }
    @Override public void desloca(float dx, float dy, Runnable d) { p.desloca(dx, dy, d); }
    @Override public void escala(float cx, float cy, float e, Runnable d) { p.escala(cx, cy, e, d); }
    @Override public void gira(float cx, float cy, float rad, Runnable d) { p.gira(cx, cy, rad, d); }
    @Override public void recorte(int x, int y, int w, int h, Runnable d) { p.recorte(x, y, w, h, d); }
    @Override public float alfa() { return p.alfa(); }
    @Override public long agoraMs() { return p.agoraMs(); }
}
