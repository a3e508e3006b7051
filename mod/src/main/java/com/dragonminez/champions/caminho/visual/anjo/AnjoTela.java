/*
 * Paints Angel overlays as a FightScreen painter, driven by client events with ids 2, 3 and 8 from
 * AnjoVisualCliente. Event 2 draws a sky-blue vignette, event 3 draws scrolling bands with a
 * shrinking ring, and event 8 draws a seal with two titles. paint turns each event's t0 into an
 * age in seconds and passes it to AnjoTelaRegras, whose curves give the opacity. Each drawing
 * returns early once that opacity falls to about 0.004 or below. The first two overlays are
 * skipped when FightScreen.effects() is off; the promotion is always drawn.
 */
package com.dragonminez.champions.caminho.visual.anjo;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class AnjoTela implements FightScreen.Painter {

    static final Object DONO = new Object();

    private static final ResourceLocation SELO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/mundo/tab/caminho_anjo_candidato.png");
    private static final int CEU = 0x9FD8FF;
    private static final int PEROLA = 0xE8F4FF;
    private static final int BRANCO = 0xFFFFFF;

    @Override
    public boolean active(float now) {
        // The config switch "tela" overrides any live event.
        if (!AnjoVisualConfig.liga("tela")) return false;
        return AnjoVisualCliente.temVivo(2, true) || AnjoVisualCliente.temVivo(3, true)
                || AnjoVisualCliente.temVivo(8, true);
    }

    @Override
    public void paint(GuiGraphics g, float now, int w, int h) {
        long ag = AnjoVisualCliente.agora();
        boolean efeitos = FightScreen.effects();
        AnjoVisualCliente.Ev v = AnjoVisualCliente.vivo(2, true);
        if (v != null && efeitos) {
            // The instinto curve's opacity becomes the vignette alpha directly.
            bordas(g, w, h, (float) AnjoTelaRegras.instinto((ag - v.t0) / 1000.0), CEU);
        }
        v = AnjoVisualCliente.vivo(3, true);
        if (v != null && efeitos) {
            rebobinar(g, w, h, (ag - v.t0) / 1000.0);
        }
        v = AnjoVisualCliente.vivo(8, true);
        if (v != null) {
            promocao(g, w, h, (ag - v.t0) / 1000.0);
        }
    }

    // Vignette ring: transparent inside, colored towards the screen edges.
    static void bordas(GuiGraphics g, int w, int h, float a, int cor) {
        // Skips nearly invisible frames.
        if (a <= 0.004f) return;
        int borda = FightScreen.argb(a, cor);
        int claro = 0x00000000;
        int n = 40;
        float cx = w / 2f, cy = h / 2f;
        float r0 = Math.min(w, h) * 0.38f;
        float r1 = (float) Math.hypot(w, h) * 0.6f;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            FightScreen.quad(g,
                    cx + c0 * r0, cy + s0 * r0, claro,
                    cx + c0 * r1, cy + s0 * r1, borda,
                    cx + c1 * r1, cy + s1 * r1, borda,
                    cx + c1 * r0, cy + s1 * r0, claro);
        }
    }

    static void rebobinar(GuiGraphics g, int w, int h, double t) {
        double k = AnjoTelaRegras.rebobinar(t);
        if (k <= 0.004) return;
        bordas(g, w, h, (float) (0.55 * k), CEU);
        for (int i = 0; i < AnjoTelaRegras.FAIXAS; i++) {
            float y = (float) AnjoTelaRegras.faixaY(i, t, h);
            float alt = (float) AnjoTelaRegras.faixaAlt(i, h);
            float dx = (float) AnjoTelaRegras.faixaDx(i, t, w);
            // Base band alpha cycles 0.10, 0.16, 0.22 with i % 3, scaled by k.
            float a = (float) (k * (0.10 + 0.06 * (i % 3)));
            FightScreen.rect(g, dx, y, w + dx, y + alt, FightScreen.argb(a, PEROLA));
            // Accent strips: a blue one at the band's left and top, at least 1 px tall, and a
            // white one at its lower right.
            FightScreen.rect(g, dx - 3, y, dx + w * 0.18f, y + Math.max(1, alt * 0.30f),
                    FightScreen.argb(a * 1.6f, CEU));
            FightScreen.rect(g, dx + w * 0.70f, y + alt * 0.70f, w + dx + 3, y + alt,
                    FightScreen.argb(a * 1.4f, BRANCO));
        }
        float cx = w / 2f, cy = h / 2f;
        float r = Math.min(w, h) * 0.09f;
        int c = FightScreen.argb((float) (0.60 * k), PEROLA);
        FightScreen.ring(g, cx, cy, r, 1.2f, c);
        // The arc's end value drops from 1 toward 0 and wraps every 0.625 s (1 / 1.6).
        float vol = (float) (1.0 - (t * 1.6) % 1.0);
        FightScreen.arc(g, cx, cy, r, 2.4f, 0f, vol, FightScreen.argb((float) (0.75 * k), CEU));
    }

    static void promocao(GuiGraphics g, int w, int h, double t) {
        double k = AnjoTelaRegras.promocao(t);
        if (k <= 0.004) return;
        float a = (float) k;
        float cx = w / 2f, cy = h * 0.30f;
        // The scale starts at 1.25 and settles to 1 as entra rises toward 1.
        float s = (float) (1.0 + 0.25 * (1.0 - AnjoTelaRegras.entra(t)));
        float r = 26 * s;
        bordas(g, w, h, 0.25f * a, CEU);
        FightScreen.ring(g, cx, cy, r + 6, 1.5f, FightScreen.argb(0.45f * a, CEU));
        FightScreen.ring(g, cx, cy, r, 3.0f, FightScreen.argb(0.90f * a, PEROLA));
        // Two arcs of length 0.35, offset by 0.5, rotate at 0.15 per second.
        FightScreen.arc(g, cx, cy, r + 10, 1.2f, (float) (t * 0.15), (float) (t * 0.15 + 0.35),
                FightScreen.argb(0.60f * a, CEU));
        FightScreen.arc(g, cx, cy, r + 10, 1.2f, (float) (t * 0.15 + 0.50), (float) (t * 0.15 + 0.85),
                FightScreen.argb(0.60f * a, CEU));
        g.m_280262_();
        int lado = Math.round(32 * s);
        RenderSystem.enableBlend();
        // Tints the seal with alpha a; the reset two lines below restores opaque white so later
        // drawing is not faded.
        g.m_280246_(1f, 1f, 1f, a);
        // The 16×16 texture is drawn at lado pixels: 32 at scale 1, 40 at scale 1.25.
        g.m_280411_(SELO, Math.round(cx - lado / 2f), Math.round(cy - lado / 2f),
                lado, lado, 0, 0, 16, 16, 16, 16);
        g.m_280246_(1f, 1f, 1f, 1f);
        // Both titles sit below the ring at offsets that grow with r, so they follow the seal's
        // scale.
        ChampionsTitleText.titleCentered(g, FightScreen.text("caminho.visual.anjo.candidato"),
                cx, cy + r + 14, BRANCO, a, 3f, CEU);
        ChampionsTitleText.titleCentered(g, FightScreen.text("caminho.visual.anjo.caminho"),
                cx, cy + r + 46, PEROLA, a * 0.9f, 1.5f, CEU);
    }
}
