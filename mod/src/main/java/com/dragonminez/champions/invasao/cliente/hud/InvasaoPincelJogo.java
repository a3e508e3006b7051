package com.dragonminez.champions.invasao.cliente.hud;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pincel de JOGO da HUD da Invasão: delega tudo a um {@link PincelGui} com escala 1 e redefine apenas a
 * medição e o desenho do título, que usam a escala de {@link InvasaoHudPecas#escalaTitulo}.
 */
@OnlyIn(Dist.CLIENT)
final class InvasaoPincelJogo implements Pincel {

    /** Pincel por dentro: um {@link PincelGui} com escala 1. */
    final PincelGui p;

    /**
     * The inner pincel is fixed at scale 1; only the title gets its own scale.
     */
    InvasaoPincelJogo(GuiGraphics g, long agoraMs) { this.p = new PincelGui(g, 1f, agoraMs); }

    /** Escala real do título para o corpo {@code esc} — ver {@link InvasaoHudPecas#escalaTitulo}. */
    private static float escalaTitulo(float esc) {
        // The value depends on state read from the running client and on which font is active, so
        // it is recomputed on every call rather than stored.
        return InvasaoHudPecas.escalaTitulo(esc, Minecraft.m_91087_().m_91268_().m_85449_(),
                ChampionsMenuTheme.font() == ChampionsMenuTheme.FONT);
    }

    /** Largura do título: a largura do texto vezes a escala real do título. */
    @Override
    public int larguraTitulo(String s, float esc) {
        // This uses the same escalaTitulo as titulo, so the measured width matches the drawn
        // width. Null or empty text gives 0.
        return s == null || s.isEmpty() ? 0 : Math.round(p.largura(s) * escalaTitulo(esc));
    }

    /** Desenha o título no tamanho 2 e aplica por {@code escala()} o que falta até a escala real. */
    @Override
    public void titulo(String s, float x, float y, float esc, int cor, float alfa, int sombra) {
        if (s == null || s.isEmpty()) return;
        // The inner pincel always draws at a requested size of 2. snap gives the size it really
        // uses, and resto scales that up to the real scale. Example: a real scale of 3 over a base
        // of 2 gives resto 1.5.
        float pedida = 2f;
        float base = ChampionsTitleText.snap(pedida);
        float resto = escalaTitulo(esc) / base;
        // Scaling around (x, y) keeps the title's anchor point in place.
        p.escala(x, y, resto, () -> p.titulo(s, x, y, pedida, cor, alfa, sombra));
    }

    /* ===== geometria ===== */
    @Override public void fill(int x0, int y0, int x1, int y1, int c) { p.fill(x0, y0, x1, y1, c); }
    @Override public void plate(int x, int y, int w, int h, int cut, int c) { p.plate(x, y, w, h, cut, c); }
    @Override public void gradV(int x0, int y0, int x1, int y1, int t, int b) { p.gradV(x0, y0, x1, y1, t, b); }
    @Override public void gradH(int x0, int y0, int x1, int y1, int a, int b) { p.gradH(x0, y0, x1, y1, a, b); }
    @Override public void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy,
                               int c) { p.quad(ax, ay, bx, by, cx, cy, dx, dy, c); }
    @Override public void luz(int x0, int y0, int x1, int y1, int c) { p.luz(x0, y0, x1, y1, c); }
    @Override public void halo(float cx, float cy, float r, float r2, int c, float pulso) {
        p.halo(cx, cy, r, r2, c, pulso);
    }
    @Override public void imagem(String rl, float x, float y, float w, float h, int argb) {
        p.imagem(rl, x, y, w, h, argb);
    }

    /* ===== texto (título é o override acima) ===== */
    @Override public int largura(String s) { return p.largura(s); }
    @Override public void texto(String s, float x, float y, int cor, boolean sombra, int cap) {
        p.texto(s, x, y, cor, sombra, cap);
    }
    @Override public void textoEscala(String s, float x, float y, float esc, int cor, boolean sombra, int cap) {
        p.textoEscala(s, x, y, esc, cor, sombra, cap);
    }

    /* ===== escopos ===== */
    @Override public void comAlfa(float alfa, Runnable f) { p.comAlfa(alfa, f); }
    @Override public void desloca(float dx, float dy, Runnable f) { p.desloca(dx, dy, f); }
    @Override public void escala(float cx, float cy, float e, Runnable f) { p.escala(cx, cy, e, f); }
    @Override public void gira(float cx, float cy, float rad, Runnable f) { p.gira(cx, cy, rad, f); }
    @Override public void recorte(int x, int y, int w, int h, Runnable f) { p.recorte(x, y, w, h, f); }

    /* ===== estado ===== */
    @Override public float alfa() { return p.alfa(); }
    @Override public long agoraMs() { return p.agoraMs(); }
}
