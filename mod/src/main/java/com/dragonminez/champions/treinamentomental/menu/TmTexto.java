/*
 * Client-side text helpers for the menus in this package. t and l build components carrying
 * estilo(), which uses ChampionsMenuTheme.font(), so text drawn through centro or escrever keeps
 * the theme font. largura, centro and escrever all measure and draw with the running client's font
 * from fonte(). tempo and num turn raw tick counts and integer strings into short labels.
 */
package com.dragonminez.champions.treinamentomental.menu;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Forge keeps this class out of the dedicated server, so only client-side code may refer to it.
 */
@OnlyIn(Dist.CLIENT)
public final class TmTexto {

    private TmTexto() {}

    public static Style estilo() {
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    public static MutableComponent t(String chave, Object... args) {
        return Component.m_237110_(chave, args).m_130948_(estilo());
    }

    public static MutableComponent l(String texto) {
        // A null texto renders as an empty line instead of failing.
        return Component.m_237113_(texto == null ? "" : texto).m_130948_(estilo());
    }

    public static Font fonte() {
        return Minecraft.m_91087_().f_91062_;
    }

    public static int largura(Component c) {
        return fonte().m_92852_(c);
    }

    public static void centro(GuiGraphics g, Component c, int x, int y, int cor, boolean sombra) {
        // Centres on x by subtracting half the measured width, using integer division: a width of
        // 41 drawn at x 100 starts at 80.
        g.m_280614_(fonte(), c, x - largura(c) / 2, y, cor, sombra);
    }

    public static void escrever(GuiGraphics g, Component c, int x, int y, int cor, boolean sombra) {
        g.m_280614_(fonte(), c, x, y, cor, sombra);
    }

    public static String tempo(long ticks) {
        // Negative ticks are clamped to zero, then divided by 20 per second. For example, 1250
        // ticks is 62 s, shown as "1:02". Minutes are never folded into hours.
        long s = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }


    public static String num(String inteiro) {
        BigInteger v;
        try {
            // Null or blank input counts as zero, and unparsable text returns "0". Below 10000 the
            // exact digits are kept, negatives included.
            v = new BigInteger(inteiro == null || inteiro.isBlank() ? "0" : inteiro.trim());
        } catch (NumberFormatException e) {
            return "0";
        }
        if (v.compareTo(BigInteger.valueOf(10_000)) < 0) return v.toString();
        String[] suf = {"K", "M", "B", "T"};
        double d = v.doubleValue();
        int i = -1;
        // Each division by 1000 moves up one suffix, stopping at T. For example, 12345 becomes
        // 12.345 with K and prints "12.3K", while 250000 prints "250K" because values of 100 or
        // more drop the decimal.
        while (d >= 1000.0 && i < suf.length - 1) {
            d /= 1000.0;
            i++;
        }
        // Only values still at 1000 or more after the T step fall back to scientific notation. For
        // example, 10^15 prints "1.00e+15".
        if (d >= 1000.0) return String.format(Locale.ROOT, "%.2e", v.doubleValue());
        return String.format(Locale.ROOT, d >= 100.0 ? "%.0f%s" : "%.1f%s", d, suf[i]);
    }

    public static int alfa(int cor, float fator) {
        return ChampionsMenuTheme.alpha(cor, fator);
    }
}
