/*
 * Draws the custom chat. It builds pixel-art icons from character grids, pixel-snapped channel
 * emblem glyphs, and full message rows with a background accent, time, wrapped text and a trailing
 * badge. visuais turns a ChatLinha into wrapped lines and caches them on the line object, keyed by
 * width and a bit mask of options. linha and larguraUsada both go through visuais, so drawn layout
 * and measured width agree. Entry animations depend on the time since recebidaMs and are skipped
 * for old lines or when the caller passes reduced motion.
 */
package com.dragonminez.champions.chat.cliente;

import com.dbchampions.core.client.ui.UiMotionStyle;
import com.dragonminez.champions.chat.comum.ChatCanal;
import com.dragonminez.champions.chat.comum.ChatTipo;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class ChatDesenho {

    private ChatDesenho() {
    }

    /**
     * Row height in GUI units; linha and visuais use the same literal 10 per wrapped line.
     */
    public static final int ROW = 10;
    /**
     * Colors are ARGB with a full alpha byte. icone multiplies a color's own alpha into the fade,
     * so these opaque values draw at exactly the alfa passed.
     */
    public static final int GOLD  = 0xFFEBC568;
    public static final int GOLD_HI = 0xFFFFE7A6;
    public static final int CYAN  = 0xFF94CFE2;
    public static final int TEXT  = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;
    public static final int DIM   = 0xFF5E6E7C;
    public static final int PINK  = 0xFFF09AD8;
    public static final int PANEL = 0xFF0B131C;
    public static final int TIME  = 0xFF6C7D8B;

    /** Ícones em pixel art: '1' cor base, '2' sombra, '3' brilho, '.' vazio. */
    static final String[] IC_TODOS = {
            "3333333", "1111111", ".......", "3333333", "1111111", ".......", "3331111"};

    static final String[] IC_GLOBAL = {
            "..333..", ".31311.", "3113112", "1222221", "1121121", ".21212.", "..222.."};

    static final String[] IC_LOCAL = {
            "..131..", ".13311.", ".13111.", ".11112.", "..112..", "..121..", "...2..."};

    static final String[] IC_CLA = {
            "3333331", "3311112", "3111112", "1111112", ".11112.", "..112..", "...2..."};

    static final String[] IC_PRIV = {
            "3333333", "2311132", "1231321", "1123211", "1111111", "2222222", "......."};

    static final String[] IC_SIS = {
            "...3...", "..313..", ".11311.", "1112111", ".11311.", "..121..", "...2..."};

    static final String[] IC_COMERCIO = {
            "..3.1..", "...1...", "..313..", ".31112.", "3111112", "1111112", ".22222."};

    static final String[] IC_STAFF = {
            "...3...", "..131..", "3111112", ".11112.", "..112..", ".12.12.", ".2...2."};

    static final String[] IC_EVT = {
            "..3....", ".31....", "3111...", ".11113.", "...111.", "...12..", "...2..."};

    static final String[] IC_CONQ = {
            "...3...", "...1...", "3311122", ".11112.", "..212..", ".2...2.", "......."};

    static final String[] IC_LUPA = {
            ".333...", "3...1..", "3...1..", "3...1..", ".111...", "....22.", ".....22"};

    static final String[] IC_ENG = {
            "...3...", ".33113.", ".31112.", "311.112", ".11112.", ".21122.", "...2..."};

    /**
     * Grids need not be square or 7 wide, because icone walks each row's own length; this one is 6
     * wide and IC_SETA is 5×3.
     */
    static final String[] IC_AT = {
            ".3331.", "3...12", "3.3.12", "3.3112", "3.....", ".1111."};

    static final String[] IC_SETA = {"11111", ".111.", "..1.."};

    static final String[] IC_CANTO = {
            "....1", "...11", "..1.1", ".1..1", "11111"};

    /** Caracteres dos emblemas dos canais GLOBAL e LOCAL. */
    public static final String GLYPH_GLOBAL = "\uE111";
    public static final String GLYPH_LOCAL  = "\uE110";
    /** Texels por lado do emblema e lado do caractere na fonte, em unidades. */
    static final int TEXELS = 12;
    static final float LADO_FONTE = 8.0f;

    /**
     * Each grid cell becomes a 1×1 fill at (x+i, y+j). '1' uses base, '2' uses base mixed with
     * black at 0.38, and '3' uses base mixed with white at 0.45. Any other character draws
     * nothing. Effective alpha is alfa times the color's own alpha, e.g. an opaque color at alfa
     * 0.5 draws at 0.5.
     */
    public static void icone(GuiGraphics grafico, String[] desenho, int x, int y, int base, float alfa) {
        // Near-invisible fades at or below 0.02 skip the loop entirely rather than issuing up to
        // 49 invisible fills.
        if (alfa <= 0.02f) return;
        int hi = ChampionsMenuTheme.mix(base, 0xFFFFFFFF, 0.45f);
        int sh = ChampionsMenuTheme.mix(base, 0xFF000000, 0.38f);
        for (int j = 0; j < desenho.length; j++) {
            for (int i = 0; i < desenho[j].length(); i++) {
                char ch = desenho[j].charAt(i);
                int col = ch == '1' ? base : ch == '2' ? sh : ch == '3' ? hi : 0;
                if (col == 0) continue;
                grafico.m_280509_(x + i, y + j, x + i + 1, y + j + 1, ChampionsMenuTheme.alpha(col, alfa * ((col >>> 24) / 255f)));
            }
        }
    }

    /**
     * The switch lists every channel with no default. A channel missing from it would fail to
     * compile rather than fall through silently.
     */
    public static String[] iconeDaAba(ChatCanal canal) {
        return switch (canal) {
            case TODOS    -> IC_TODOS;
            case GLOBAL   -> IC_GLOBAL;
            case LOCAL    -> IC_LOCAL;
            case COMERCIO -> IC_COMERCIO;
            case CLA      -> IC_CLA;
            case PRIVADO  -> IC_PRIV;
            case SISTEMA  -> IC_SIS;
            case STAFF    -> IC_STAFF;
        };
    }

    /** Recuo do texto quando a linha tem ícone. */
    static final int RECUO_TODOS = 10;

    /**
     * Player lines use their channel's tab icon. System lines pick by type: DROP and CONQUISTA
     * share one icon, and every unlisted type falls back to IC_SIS.
     */
    static String[] iconeDaLinha(ChatLinha linhaChat) {
        if (linhaChat.deJogador()) return iconeDaAba(linhaChat.canal);
        return switch (linhaChat.tipo) {
            case EVENTO -> IC_EVT;
            case DROP, CONQUISTA -> IC_CONQ;
            case VENDA -> IC_COMERCIO;
            case AVISO_CLA -> IC_CLA;
            default -> IC_SIS;
        };
    }

    /**
     * Follows the same split as iconeDaLinha. ERRO and SUCESSO get fixed colors here, and unlisted
     * types take the SISTEMA channel color.
     */
    static int corDaLinha(ChatLinha linhaChat) {
        if (linhaChat.deJogador()) return linhaChat.canal.cor;
        return switch (linhaChat.tipo) {
            case EVENTO, ANUNCIO, CONQUISTA -> GOLD;
            case DROP -> PINK;
            case AVISO_CLA -> ChatCanal.CLA.cor;
            case VENDA -> ChatCanal.COMERCIO.cor;
            case ERRO -> 0xFFE0675A;
            case SUCESSO -> 0xFF8EDB8C;
            default -> ChatCanal.SISTEMA.cor;
        };
    }

    /**
     * Only GLOBAL and LOCAL have emblem glyphs. Null tells linha to draw the pixel icon instead.
     */
    public static String glyphDoCanal(ChatCanal canal) {
        return canal == ChatCanal.GLOBAL ? GLYPH_GLOBAL : canal == ChatCanal.LOCAL ? GLYPH_LOCAL : null;
    }

    /**
     * Each glyph draw is recorded as {screen x px, screen y px, side in px, code point, color}.
     * Once 64 entries are stored, further draws are not recorded, and nothing in this class clears
     * the list.
     */
    public static final List<int[]> GLYPHS_DESENHADOS = new ArrayList<>();

    /** Lado mais perto do alvo em que cada texel cai num número inteiro de px, sem passar de max. */
    static float ladoNitido(double pxPorUnidade, float alvo, float max) {
        int n = Math.round((float) (pxPorUnidade * alvo / TEXELS));
        while (n > 0 && TEXELS * n / pxPorUnidade > max + 0.001d) n--;
        return n <= 0 ? Math.min(alvo, max) : (float) (TEXELS * n / pxPorUnidade);
    }

    /** Lado nítido usando só a escala da GUI. */
    public static float ladoGlyphGui(float alvo, float max) {
        // Uses only the window scale factor, so the result matches glyph's sizing only when the
        // pose matrix adds no scale of its own.
        return ladoNitido(mc().m_91268_().m_85449_(), alvo, max);
    }

    /** Desenha um glyph de emblema alinhado aos px da tela e devolve o lado usado. */
    public static float glyph(GuiGraphics grafico, Font fonte, String glyph,
                              float x, float yCentro, float alvo, float max, int cor) {
        // Only the pose's x/y scale (m00, m11) and translation (m30, m31) are used to map GUI
        // units to physical pixels.
        Matrix4f m = grafico.m_280168_().m_85850_().m_252922_();
        double gs = mc().m_91268_().m_85449_();
        double px = m.m00() * gs;                           // px físicos por unidade da matriz
        float lado = ladoNitido(px, alvo, max);
        // Alinha topo e esquerda a px inteiros da tela.
        double rx = Math.rint((m.m00() * x + m.m30()) * gs);
        double ry = Math.rint((m.m11() * (yCentro - lado / 2f) + m.m31()) * gs);
        float xa = (float) ((rx / gs - m.m30()) / m.m00());
        float ya = (float) ((ry / gs - m.m31()) / m.m11());
        // The push/pop pair keeps the translate and scale from leaking into later drawing.
        grafico.m_280168_().m_85836_();
        grafico.m_280168_().m_252880_(xa, ya, 0f);
        // k resizes the 8-unit font character to lado; for example, a side of 6 gives k = 0.75.
        float k = lado / LADO_FONTE;                        // o caractere tem LADO_FONTE de lado
        grafico.m_280168_().m_85841_(k, k, 1f);
        grafico.m_280056_(fonte, glyph, 0, 0, cor, false);
        grafico.m_280168_().m_85849_();
        if (GLYPHS_DESENHADOS.size() < 64)
            GLYPHS_DESENHADOS.add(new int[]{(int) rx, (int) ry, Math.round((float) (lado * px)),
                    glyph.codePointAt(0), cor});
        return lado;
    }

    /** Texto de UI com a fonte do tema. */
    public static Component ui(String texto) {
        return Component.m_237113_(texto).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /**
     * The translation is resolved to a plain string and rewrapped as one literal, so the theme
     * font style sits on a single component holding the whole text, arguments included.
     */
    public static Component uiT(String chave, Object... args) {
        return Component.m_237113_(Component.m_237110_(chave, args).getString())
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /** Recuo do texto: ícone (se houver) + hora (se houver). */
    static int recuo(Font fonte, ChatLinha linhaChat, boolean icone, boolean hora) {
        // Must match linha's layout: RECUO_TODOS for the icon, then the time string plus a space,
        // measured in the same font.
        int r = icone ? RECUO_TODOS : 0;
        if (hora) r += fonte.m_92895_(hora(linhaChat) + " ");
        return r;
    }

    /**
     * Formats recebidaMs as 24-hour time in the JVM default time zone, so the same message can
     * show different times on different clients.
     */
    static String hora(ChatLinha linhaChat) {
        return new SimpleDateFormat("HH:mm").format(new Date(linhaChat.recebidaMs));
    }

    /** Linhas de COMERCIO fora da aba COMERCIO ficam numa linha só, cortadas com reticências. */
    static boolean compacta(ChatLinha linha, boolean icone) {
        // Depends on the active tab, so visuais folds the result into its cache key as bit 32;
        // switching tabs therefore re-wraps these lines.
        return icone && linha.canal == ChatCanal.COMERCIO
                && ChatCliente.abaAtiva() != ChatCanal.COMERCIO;
    }

    static List<FormattedCharSequence> visuais(Font fonte, ChatLinha linhaChat,
                                               int larguraDisponivel, boolean icone, boolean hora,
                                               boolean corCla) {
        int recuo = recuo(fonte, linhaChat, icone, hora);
        Component selo = linhaChat.seloVisivel();
        // Reserva o espaço do selo na quebra, senão o split empurra o último token pra fora.
        int reserva = selo == null ? 0 : Math.min(48, fonte.m_92852_(selo)) + 6;
        boolean comp = compacta(linhaChat, icone);
        // Cache no objeto: largura + o que muda a composição.
        int chave = (icone ? 1 : 0) | (hora ? 2 : 0) | (corCla ? 4 : 0)
                | (linhaChat.mostrarOriginal ? 8 : 0) | (selo == null ? 0 : 16) | (comp ? 32 : 0);
        if (linhaChat.visuais != null && linhaChat.cacheLargura == larguraDisponivel
                && linhaChat.cacheChave == chave) return linhaChat.visuais;
        MutableComponent tudo = Component.m_237119_();
        // Only player lines get the prefix, recolored per clan when corCla is set. Player lines
        // show corpoVisivel(), while system lines show corpo.
        if (linhaChat.deJogador()) tudo.m_7220_(corCla ? comCorDoCla(linhaChat.prefixo) : linhaChat.prefixo);
        tudo.m_7220_(linhaChat.deJogador() ? linhaChat.corpoVisivel() : linhaChat.corpo);
        // The wrap width never drops below 40. For example, 100 available minus a 40 indent and a
        // 36 reserve gives 24, which is raised to 40.
        int largura = Math.max(40, larguraDisponivel - recuo - reserva);
        linhaChat.visuais = fonte.m_92923_(tudo, largura);
        // An empty wrap becomes one empty sequence, so callers always get at least one row, i.e. a
        // height of 10.
        if (linhaChat.visuais.isEmpty()) linhaChat.visuais = List.of(FormattedCharSequence.f_13691_);
        linhaChat.truncada = false;
        // A compact line that wrapped is cut to one row. The text is clipped to the width minus
        // the ellipsis (at least 10), and a muted ellipsis is appended. truncada records that the
        // cut happened.
        if (comp && linhaChat.visuais.size() > 1) {
            FormattedText corte = fonte.m_92854_(tudo, Math.max(10,
                    largura - fonte.m_92895_("…")));
            linhaChat.visuais = List.of(FormattedCharSequence.m_13696_(
                    Language.m_128107_().m_5536_(corte),
                    FormattedCharSequence.m_13714_("…", Style.f_131099_
                            .m_178520_(0x8A96A3))));
            linhaChat.truncada = true;
        }
        // The cache stores the width it was asked for, not the reduced wrap width, because that is
        // what the next call compares against.
        linhaChat.cacheLargura = larguraDisponivel;
        linhaChat.cacheChave = chave;
        // The reserve is kept so larguraUsada can add the same badge space without measuring
        // again.
        linhaChat.larguraSelo = reserva;
        return linhaChat.visuais;
    }

    /**
     * Colore o "[Tag]" do prefixo com uma cor estável por clã, recompondo o estilo de cada
     * parte em vez de envelopar o prefixo inteiro.
     */
    static Component comCorDoCla(Component prefixo) {
        // Walks each styled segment of the prefix. The dentro flag lives in an array so the lambda
        // can change it, and it carries across segments, tracking whether the text so far ends
        // inside an open '['. A segment is recolored only if it ends inside brackets and its color
        // is exactly 0x55FFFF. Its whole text then takes corDoCla of that segment's own text.
        // Returning Optional.empty() keeps the visitor going through every segment.
        MutableComponent out = Component.m_237119_();
        final boolean[] dentro = {false};
        prefixo.m_7451_((estilo, texto) -> {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < texto.length(); i++) {
                char ch = texto.charAt(i);
                if (ch == '[') { dentro[0] = true; buf.append(ch); }
                else { if (ch == ']') dentro[0] = false; buf.append(ch); }
            }
            Style s = estilo;
            if (dentro[0] && estilo.m_131135_() != null && estilo.m_131135_().m_131265_() == 0x55FFFF) {
                s = estilo.m_178520_(corDoCla(texto));
            }
            out.m_7220_(Component.m_237113_(buf.toString()).m_6270_(s));
            return Optional.empty();
        }, Style.f_131099_);
        return out;
    }

    /** Paleta das tags de clã. */
    static final int[] PALETA_CLA = {
            0xE87B6A, 0xEBC568, 0x8EDB8C, 0x6FC6F2, 0xC39CF2,
            0xF09AD8, 0xF0A23C, 0x7FE0D0, 0xB9C4CF, 0xE9845C,
            0xA7D86A, 0x9DB0FF};

    static int corDoCla(String tag) {
        // floorMod keeps the index within 0..11 even for negative hash codes. Trimming makes "
        // Tag" and "Tag" share a color.
        return PALETA_CLA[Math.floorMod(tag.trim().hashCode(), PALETA_CLA.length)];
    }

    /** Desenha uma mensagem (fundo, ícone, hora, texto e selo) e devolve a altura usada. */
    static int linha(GuiGraphics grafico, Font fonte, ChatLinha linhaChat,
                     int x, int y, int w, float alfa, boolean icone, boolean hora, long agora,
                     boolean reduzido) {
        // Clan coloring comes from option bit 16; larguraUsada reads the same bit, so both hit the
        // same cached wrap.
        boolean corCla = ChatCliente.extra(16);
        List<FormattedCharSequence> vis = visuais(fonte, linhaChat, w, icone, hora, corCla);
        // The height is computed before any fade check and returned even when nothing is drawn, so
        // callers can lay rows out consistently.
        int h = vis.size() * 10;
        // Old lines are dimmed to 45% and skip the slide and fade-in.
        if (linhaChat.antiga) alfa *= 0.45f;
        long idade = agora - linhaChat.recebidaMs;
        float entra = (reduzido || linhaChat.antiga) ? 1f : Mth.m_14036_(idade / 120f, 0f, 1f);
        alfa *= entra;
        if (alfa <= 0.02f) return h;
        // Slides in from 6 units right over 180 ms with a cubic ease. At 90 ms, easeOut(0.5) =
        // 0.875 and round(6 × 0.125) = 1.
        int dx = (reduzido || linhaChat.antiga) ? 0
                : Math.round(6f * (1f - easeOut(Mth.m_14036_(idade / 180f, 0f, 1f))));
        int cor = corDaLinha(linhaChat);
        // The background is the first match in order: divider, mention, achievement or drop,
        // private, event/announcement/sale, then a plain accent bar only when icons are on. The
        // divider is a faint 1-px rule at y+4.
        if (linhaChat.id == ChatCliente.idDivisoria()) {
            grafico.m_280509_(x, y + 4, x + w, y + 5, ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.10f * alfa));
        } else if (linhaChat.mencao) {
            // Pulso único nos primeiros 600ms.
            float pulso = reduzido ? 0f : (float) Math.max(0,
                    Math.sin(Mth.m_14036_(idade / 600f, 0f, 1f) * Math.PI * 2)) * 0.18f;
            grafico.m_280509_(x - 2, y - 1, x + w, y + h - 1,
                    ChampionsMenuTheme.alpha(GOLD, (0.17f + pulso) * alfa));
            // 1-px accent bar on the left edge, drawn over the tinted background.
            grafico.m_280509_(x - 2, y - 1, x - 1, y + h - 1, ChampionsMenuTheme.alpha(GOLD, 0.95f * alfa));
        } else if (linhaChat.tipo == ChatTipo.CONQUISTA || linhaChat.tipo == ChatTipo.DROP) {
            grafico.m_280024_(x - 2, y - 1, x + w, y + h - 1,
                    ChampionsMenuTheme.alpha(cor, 0.16f * alfa),
                    ChampionsMenuTheme.alpha(cor, 0.04f * alfa));
            grafico.m_280509_(x - 2, y - 1, x - 1, y + h - 1, ChampionsMenuTheme.alpha(cor, 0.9f * alfa));
            // Faixa de brilho que atravessa a linha nos primeiros 1400ms.
            if (ChatCliente.extra(8) && !(reduzido) && !(linhaChat.antiga)
                    && idade < 1400) {
                float t = idade / 1400f;
                int bx = x + Math.round((w + 40) * t) - 20;
                for (int k = 0; k < 18; k++) {
                    int px = bx + k;
                    if (px < x || px >= x + w) continue;
                    float tri = 1f - Math.abs(k - 9) / 9f;
                    grafico.m_280509_(px, y - 1, px + 1, y + h - 1,
                            ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.22f * tri * alfa));
                }
            }
        } else if (linhaChat.canal == ChatCanal.PRIVADO) {
            grafico.m_280509_(x - 2, y - 1, x + w, y + h - 1, ChampionsMenuTheme.alpha(ChatCanal.PRIVADO.cor, 0.08f * alfa));
            grafico.m_280509_(x - 2, y - 1, x - 1, y + h - 1, ChampionsMenuTheme.alpha(ChatCanal.PRIVADO.cor, 0.80f * alfa));
        } else if (linhaChat.tipo == ChatTipo.EVENTO || linhaChat.tipo == ChatTipo.ANUNCIO
                || linhaChat.tipo == ChatTipo.VENDA) {
            grafico.m_280024_(x - 2, y - 1, x + w, y + h - 1,
                    ChampionsMenuTheme.alpha(cor, 0.12f * alfa), ChampionsMenuTheme.alpha(cor, 0.03f * alfa));
            grafico.m_280509_(x - 2, y - 1, x - 1, y + h - 1, ChampionsMenuTheme.alpha(cor, 0.80f * alfa));
        } else if (icone) {
            grafico.m_280509_(x - 2, y - 1, x - 1, y + h - 1, ChampionsMenuTheme.alpha(cor, 0.55f * alfa));
        }
        int tx = x + dx;
        // Dividers get no icon. GLOBAL and LOCAL player lines get an emblem glyph centered at
        // y+3.5 (target 8, max 9); everything else gets the pixel icon in the line color.
        if (icone && linhaChat.id != ChatCliente.idDivisoria()) {
            String gl = linhaChat.deJogador() ? glyphDoCanal(linhaChat.canal) : null;
            if (gl != null) {
                // Branco, sem tingir o glyph.
                glyph(grafico, fonte, gl, tx, y + 3.5f, 8f, 9f, ChampionsMenuTheme.alpha(0xFFFFFF, alfa));
            } else {
                icone(grafico, iconeDaLinha(linhaChat), tx, y, cor, alfa);
            }
        }
        // The text start must follow the same steps as recuo, or the cached wrap width and the
        // drawn position drift apart.
        int texto = tx + (icone ? RECUO_TODOS : 0);
        if (hora) {
            String hs = hora(linhaChat) + " ";
            grafico.m_280056_(fonte, hs, texto, y, ChampionsMenuTheme.alpha(TIME, alfa), false);
            texto += fonte.m_92895_(hs);
        }
        // Text is drawn white with a shadow; colors set in the component's own styles take over
        // where present.
        int corTexto = ChampionsMenuTheme.alpha(0xFFFFFF, alfa);
        int yy = y;
        for (int i = 0; i < vis.size(); i++) {
            grafico.m_280649_(fonte, vis.get(i), texto, yy, corTexto, true);
            // The badge follows the last row, 4 units past its text. The plate is the badge width
            // capped at 48 plus 4, matching the reserve made in visuais.
            if (i == vis.size() - 1 && linhaChat.seloVisivel() != null) {
                int sx = texto + fonte.m_92724_(vis.get(i)) + 4;
                ChampionsMenuTheme.plate(grafico, sx - 2, yy - 1,
                        Math.min(48, fonte.m_92852_(linhaChat.seloVisivel())) + 4, 9, 2,
                        ChampionsMenuTheme.alpha(0x16384A, 0.95f * alfa));
                grafico.m_280614_(fonte, linhaChat.seloVisivel(), sx, yy,
                        ChampionsMenuTheme.alpha(0x8FD6F2, alfa), false);
            }
            yy += 10;
        }
        return h;
    }

    /**
     * Cubic ease-out: t=0 → 0, t=0.5 → 0.875, t=1 → 1.
     */
    static float easeOut(float t) {
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /** Largura realmente ocupada pela linha. */
    static int larguraUsada(Font fonte, ChatLinha linhaChat, int w,
                            boolean icone, boolean hora) {
        // Reuses the cached wrap, so it should be called with the same icon and hour flags as
        // linha; otherwise the cache is rebuilt. Example: widest row 100, indent 10 and badge
        // reserve 36 give 148, capped at w.
        List<FormattedCharSequence> vis = visuais(fonte, linhaChat, w, icone, hora,
                ChatCliente.extra(16));
        int max = 0;
        for (FormattedCharSequence seq : vis) max = Math.max(max, fonte.m_92724_(seq));
        return Math.min(w, max + recuo(fonte, linhaChat, icone, hora)
                + (linhaChat.seloVisivel() != null ? linhaChat.larguraSelo : 0) + 2);
    }

    /**
     * Motion is reduced if either the chat option or the shared UI setting asks for it.
     */
    static boolean reduzido() {
        return ChatOpcoes.get().animacoesReduzidas
                || UiMotionStyle.reducedMotion();
    }

    static Minecraft mc() {
        return Minecraft.m_91087_();
    }
}
