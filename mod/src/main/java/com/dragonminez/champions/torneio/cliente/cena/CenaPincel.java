/*
 * Shared text and drawing helpers for the tournament scenes. Strings become styled components with
 * formatting removed, and translations fall back to a readable form of the key. Text is drawn
 * scaled around its own origin, and panels, titles and quads are delegated to FightScreen and
 * ChampionsMenuTheme. Colours are passed around as RGB, and alpha is applied separately by each
 * drawing call.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/** Utilitarios de texto e desenho das cenas do torneio. */
final class CenaPincel {

    /**
     * The constants carry a full 0xFF alpha byte; texto, tituloCentro and placa mask it off and
     * apply their own alpha.
     */
    static final int TEXTO = 0xFFE4EDF3;
    static final int MUDO = 0xFF8C9DAC;
    static final int OURO = 0xFFEBC568;
    static final int TINTA = 0xFF101B27;
    static final int NOITE = 0xFF020306;

    private CenaPincel() {}

    static Font fonte() {
        return Minecraft.m_91087_().f_91062_;
    }

    /** Texto literal sem formatacao, no estilo das lutas. */
    static MutableComponent lit(String s) {
        // The string passes through limpo first, so null becomes empty and formatting codes are
        // dropped.
        return Component.m_237113_(limpo(s)).m_130948_(FightScreen.style());
    }

    static MutableComponent tr(String chave, Object... args) {
        return Component.m_237110_(chave, args).m_130948_(FightScreen.style());
    }

    /**
     * Traducao da chave sem formatacao, ou vazio se ela nao existir.
     */
    static String traduzido(String chave) {
        if (chave == null || chave.isEmpty()) return "";
        // A missing translation gives an empty string rather than the raw key.
        return I18n.m_118936_(chave) ? limpo(I18n.m_118938_(chave)) : "";
    }

    /**
     * Traducao da chave ou, sem ela, o ultimo trecho da chave com a inicial maiuscula.
     */
    static String forma(String chave) {
        String t = traduzido(chave);
        if (!t.isEmpty() || chave == null || chave.isEmpty()) return t;
        // Without a translation, the text after the last dot is used with underscores turned into
        // spaces. For example, an untranslated "torneio.titulo.grande_campeao" gives "Grande
        // campeao", a key without dots is used whole, and a key ending in a dot gives "".
        String id = chave.substring(chave.lastIndexOf('.') + 1).replace('_', ' ');
        return id.isEmpty() ? "" : id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1);
    }

    /** Remove os codigos de formatacao; null vira vazio. */
    static String limpo(String s) {
        if (s == null) return "";
        String v = ChatFormatting.m_126649_(s);
        // A null result from the stripping call also becomes empty.
        return v == null ? "" : v;
    }

    static String maiusculo(String s) {
        return limpo(s).toUpperCase(Locale.ROOT);
    }

    static int largura(Component c) {
        return fonte().m_92852_(c);
    }

    static CenaLayout.Medida medida() {
        // Widths are measured through lit, so CenaLayout sizes boxes for the same styled,
        // format-free text that lit draws.
        return s -> fonte().m_92852_(lit(s));
    }

    static int argb(float a, int rgb) {
        return FightScreen.argb(a, rgb);
    }

    static void texto(GuiGraphics g, Component c, float x, float y, float k, int rgb, float alpha,
            boolean sombra) {
        // Alpha is clamped to [0,1] and scaled to 0-255. Values under 5 skip drawing, for example
        // alpha 0.01 gives 3 and nothing is drawn.
        int a = Math.round(Mth.m_14036_(alpha, 0F, 1F) * 255F);
        if (a < 5 || c == null) return;
        // The pose stack is moved to (x, y) and scaled by k, so the text is drawn at the origin;
        // the closing call restores the stack so the transform does not leak into later draws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0F);
        g.m_280168_().m_85841_(k, k, 1F);
        g.m_280614_(fonte(), c, 0, 0, (a << 24) | (rgb & 0xffffff), sombra);
        g.m_280168_().m_85849_();
    }

    static void textoCentro(GuiGraphics g, Component c, float cx, float y, float k, int rgb,
            float alpha, boolean sombra) {
        // Shifts left by half the scaled width, for example width 40 at k 2 starts 40 pixels left
        // of cx.
        texto(g, c, cx - largura(c) * k / 2F, y, k, rgb, alpha, sombra);
    }

    /** Corta o componente para caber em max pixels de tela quando desenhado na escala k. */
    static Component caber(Component c, float k, int max) {
        // The screen budget is divided by k to get the unscaled width; max 100 at k 2 allows 50. k
        // is floored at 0.01 and the result at 1.
        return ChampionsMenuTheme.fit(fonte(), c, Math.max(1, Math.round(max / Math.max(0.01F, k))));
    }

    static void titulo(GuiGraphics g, Component c, float x, float y, float k, int acento,
            float alpha) {
        // Draws nothing below alpha 0.03 or for a null component, and forces the accent opaque.
        if (alpha < 0.03F || c == null) return;
        ChampionsTitleText.title(g, c, x, y, -1, alpha, k, 0xff000000 | acento);
    }

    static void tituloCentro(GuiGraphics g, Component c, float cx, float cy, float k, float soco,
            int rgb, float alpha, float espaco) {
        if (alpha < 0.03F || c == null) return;
        FightScreen.title(g, c, cx, cy, k, soco, rgb & 0xffffff, 0x05080C, alpha, espaco);
    }

    static void placa(GuiGraphics g, int x, int y, int w, int h, int acento, float alpha) {
        // The accent's alpha byte is dropped; transparency comes only from the alpha argument.
        ChampionsMenuTheme.panel(g, x, y, w, h, acento & 0xffffff, alpha);
    }

    static void quad(GuiGraphics g, float ax, float ay, float bx, float by, float cx, float cy,
            float dx, float dy, int argb) {
        // All four corners get the same colour, so the quad is filled flat.
        FightScreen.quad(g, ax, ay, argb, bx, by, argb, cx, cy, argb, dx, dy, argb);
    }

    static float suave(double x) {
        return FightScreen.smooth((float) x);
    }

    /** Ease-out cubico, com x limitado a [0,1]. */
    static float sai(double x) {
        float v = (float) Mth.m_14008_(x, 0.0, 1.0);
        // Cubic ease-out, for example x 0.5 gives 1 - 0.125 = 0.875.
        return 1F - (1F - v) * (1F - v) * (1F - v);
    }
}
