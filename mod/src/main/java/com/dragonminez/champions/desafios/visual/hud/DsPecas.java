package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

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
 * Peças compartilhadas: estilo com a fonte do tema, cores da família e
 * desenho de placa/barra/anel.
 */
@OnlyIn(Dist.CLIENT)
public final class DsPecas {

    private DsPecas() {
    }

    // Paleta: dourado · ciano · texto claro · texto apagado · fundo · trilho.
    public static final int GOLD = 0xFFEBC568;
    public static final int CYAN = 0xFF94CFE2;
    public static final int TEXT = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;
    /**
     * These two colours have no alpha byte, unlike the palette above. They are always passed
     * through a() with a factor here.
     */
    public static final int FUNDO = 0x101B27;
    public static final int TRILHO = 0x22323F;

    /** Estilo com a fonte do tema. */
    public static Style estilo() {
        return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    /** Traduz uma chave com argumentos, no estilo do tema. */
    public static MutableComponent t(String chave, Object... args) {
        return Component.m_237110_(chave, args).m_130948_(estilo());
    }

    /** Texto literal (nomes próprios, números já formatados) com o estilo do tema. */
    public static MutableComponent lit(String texto) {
        return Component.m_237113_(texto).m_130948_(estilo());
    }

    public static Font fonte() {
        return Minecraft.m_91087_().f_91062_;
    }

    /** Aplica o fator de alfa a uma cor. */
    public static int a(int argb, float k) {
        return ChampionsMenuTheme.alpha(argb, k);
    }

    /** Placa com bordas acesas na cor dada. */
    public static void placa(GuiGraphics g, int x, int y, int w, int h, int raio, int cor, float a) {
        // Near-zero alpha or an empty size draws nothing at all.
        if (a <= 0.01f || w <= 0 || h <= 0) {
            return;
        }
        ChampionsMenuTheme.plate(g, x, y, w, h, raio, a(FUNDO, 0.94f * a));
        g.m_280509_(x + raio + 2, y, x + w - 4, y + 1, a(cor, 0.24f * a));
        // The accent lengths are clamped by Math.min so narrow or short plates keep them inside
        // the plate.
        g.m_280509_(x + raio, y, x + Math.min(w - 5, raio + 34), y + 1, a(cor, 0.85f * a));
        g.m_280509_(x, y + raio + 1, x + 1, y + Math.min(h - 2, raio + 16), a(cor, 0.65f * a));
        g.m_280509_(x + w - Math.min(w - 5, 26), y + h - 1, x + w - raio, y + h, a(cor, 0.5f * a));
    }

    /** Barra com trilho, preenchimento em cor, brilho de topo e pulso opcional. */
    public static void barra(GuiGraphics g, int x, int y, int w, int h, float fracao, int cor, float a, boolean pulso) {
        // Corners are rounded by 1 px only when the bar is at least 4 px tall.
        ChampionsMenuTheme.plate(g, x, y, w, h, h >= 4 ? 1 : 0, a(TRILHO, a));
        // The fraction is clamped to [0, 1]. For w = 100 and 0.375, 37.5 rounds to 38 px. Negative
        // or NaN-free zero fills draw only the track.
        int wf = Math.round(w * Math.max(0f, Math.min(1f, fracao)));
        if (wf <= 0) {
            return;
        }
        // The pulse swings the fill alpha between 0.5 and 1.0, with a period of about 0.57 s.
        float p = pulso ? 0.75f + 0.25f * (float) Math.sin(System.nanoTime() / 9.0e7) : 1f;
        ChampionsMenuTheme.plate(g, x, y, wf, h, h >= 4 ? 1 : 0, a(cor, a * p));
        // The top highlight line appears only when the bar is at least 3 px tall.
        if (h >= 3) {
            g.m_280509_(x, y, x + wf, y + 1, a(0xFFFFFF, 0.22f * a));
        }
    }

    /** Losango (Manhattan), cheio ou só contorno. */
    public static void losango(GuiGraphics g, int cx, int cy, int r, int cor, boolean cheio) {
        // Row half-width is r - |dy|. An outline draws only the two end pixels of each row, and r
        // = 0 draws a single pixel.
        for (int dy = -r; dy <= r; dy++) {
            int dx = r - Math.abs(dy);
            if (cheio) {
                g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, cor);
            } else {
                g.m_280509_(cx - dx, cy + dy, cx - dx + 1, cy + dy + 1, cor);
                g.m_280509_(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, cor);
            }
        }
    }

    /** Bolinha (disco) cheia. */
    public static void bola(GuiGraphics g, int cx, int cy, int r, int cor) {
        for (int dy = -r; dy <= r; dy++) {
            // The root argument is never negative because |dy| <= r. With r = 2 the half-widths
            // per row are 0, 2, 2, 2, 0.
            int dx = (int) Math.round(Math.sqrt(r * r - dy * dy));
            g.m_280509_(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, cor);
        }
    }

    /** Anel com trilho e arco de progresso. */
    public static void anel(GuiGraphics g, float cx, float cy, float raio, float gros, float pct, int cor, int trilho) {
        FightScreen.ring(g, cx, cy, raio, gros, trilho);
        // The track is always drawn. The arc is drawn only for pct > 0, capped at 1.
        if (pct > 0f) {
            FightScreen.arc(g, cx, cy, raio, gros, 0f, Math.min(1f, pct), cor);
        }
    }

    /** Texto a partir de (x,y), com alfa; não desenha se o alfa for quase nulo. */
    public static void texto(GuiGraphics g, Component texto, int x, int y, int cor, float a) {
        // The factor is clamped to [0, 1] and scaled to 0..255. Below 5 (about 0.02) nothing is
        // drawn. The alpha byte of cor is replaced.
        int al = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        if (al < 5) {
            return;
        }
        g.m_280614_(fonte(), texto, x, y, (al << 24) | (cor & 0xFFFFFF), false);
    }

    public static void textoCentro(GuiGraphics g, Component texto, int cx, int y, int cor, float a) {
        // Integer halving, so odd widths sit half a pixel left.
        texto(g, texto, cx - fonte().m_92852_(texto) / 2, y, cor, a);
    }

    public static void textoDireita(GuiGraphics g, Component texto, int dx, int y, int cor, float a) {
        texto(g, texto, dx - fonte().m_92852_(texto), y, cor, a);
    }

    /** Ajusta o componente para caber em {@code largura}. */
    public static Component caber(Component texto, int largura) {
        return ChampionsMenuTheme.fit(fonte(), texto, largura);
    }

    /** Cronômetro no formato "m:ss" a partir de ticks. */
    public static String relogio(int ticks) {
        // Partial seconds are truncated and negative ticks show 0:00. 1250 ticks is 62 s, shown as
        // "1:02".
        int segundos = Math.max(0, ticks / 20);
        // Locale.ROOT keeps plain ASCII digits.
        return String.format(Locale.ROOT, "%d:%02d", segundos / 60, segundos % 60);
    }

    /** Número romano curto (1 a 8; os demais em algarismos). */
    public static String romano(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            // Zero, negatives and values above 8 come back as decimal digits.
            default -> Integer.toString(n);
        };
    }

    /** Número com separador de milhar do locale padrão. */
    public static String numero(long n) {
        // Grouping follows the default locale. In English, 1234567 becomes "1,234,567".
        return String.format(Locale.getDefault(), "%,d", n);
    }

    /** Número formatado pelo núcleo; cai em {@code String.valueOf} se vier vazio. */
    public static String moeda(Object numero) {
        String formatado = ChampionsNumberFormatApi.numFormat(numero);
        return formatado == null || formatado.isEmpty() ? String.valueOf(numero) : formatado;
    }

    /** smoothstep suave. */
    public static float suave(float v) {
        float t = Math.max(0f, Math.min(1f, v));
        // Examples: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    /** Ease-out cúbico. */
    public static float sai(float v) {
        float t = Math.max(0f, Math.min(1f, v));
        // Example: 0.5 gives 0.875. It rises fast and settles slowly.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
