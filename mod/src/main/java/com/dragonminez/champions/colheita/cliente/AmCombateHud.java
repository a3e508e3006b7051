/*
 * Draws the Amanhecer combat HUD each frame: a centred plate for the collective SALVA attack and a
 * dodge prompt that turns into a dodge confirmation. desenhar is the entry point. It returns early
 * when the mode is inactive, the GUI is hidden, a tab list or cinematic hides the HUD, or there is
 * neither a salva in range nor a threat on screen. Otherwise it computes letterbox bar height and
 * a dimming factor and hands both to salva and desvie. Timing curves come from AmCombateHudCalc
 * and AmHudCalc, shapes from AmDesenho, and texts from language keys with the PADRAO fallbacks;
 * both panels report their boxes to the overlay frame.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.colheita.amanhecer.AmCombateHudCalc;
import com.dragonminez.champions.colheita.amanhecer.AmHudCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * HUD de combate do Amanhecer: a placa da <b>SALVA</b> (ataque coletivo com
 * contagem até quebrar a guarda ou fazer o Rei recuar) e o prompt de esquiva
 * <b>DESVIE!</b> / <b>ESQUIVOU!</b>.
 */
public final class AmCombateHud {

    /**
     * Static helpers only; never instantiated.
     */
    private AmCombateHud() {}

    // Paleta do HUD de combate.
    static final int GOLD     = 0xEBC568;
    static final int CYAN     = 0x94CFE2;
    static final int TEXT     = 0xE4EDF3;
    static final int MUTED    = 0x8C9DAC;
    /**
     * VIOLETA, OURO and KI choose the SALVA halo and rail colour: violet while the guard breaks,
     * gold once n reaches meta, KI otherwise.
     */
    static final int VIOLETA  = 0xB47CFF;
    static final int KI       = 0x7FE8FF;
    static final int OURO     = 0xFFD36A;

    // Textos padrão quando a chave de idioma não existe.
    static final Map<String, String> PADRAO = new HashMap<>();
    /**
     * Counts HUD failures; desenhar logs only when the count is a multiple of 400, so the first
     * failure and every 400th after it are reported.
     */
    static int avisos;
    static {
        // Keys are stored with their short "am." form, which is what texto falls back to after the
        // translated key is missing.
        PADRAO.put("am.cb.salva", "SALVA!");
        PADRAO.put("am.cb.salva.agora", "AGORA! SALVA!");
        PADRAO.put("am.cb.salva.rei", "SALVA NO REI!"); PADRAO.put("am.cb.tecla.ataque", "ATAQUE");
        PADRAO.put("am.cb.voce", "VOCÊ ENTROU!");
        PADRAO.put("am.cb.faltam", "mais %s quebram a guarda");
        PADRAO.put("am.cb.faltam.rei", "mais %s fazem o Rei recuar");
        PADRAO.put("am.cb.vai", "A GUARDA VAI QUEBRAR!"); PADRAO.put("am.cb.vai.rei", "O REI VAI SENTIR!");
        PADRAO.put("am.cb.resultado", "SALVA ×%s!"); PADRAO.put("am.cb.quebrou", "GUARDA QUEBRADA!");
        PADRAO.put("am.cb.recuou", "O REI RECUOU!");
        PADRAO.put("am.cb.lumes", "+%s de luz para a Aurora"); PADRAO.put("am.cb.falhou", "a salva não saiu");
        PADRAO.put("am.qte.desvie", "DESVIE!"); PADRAO.put("am.qte.esquivou", "ESQUIVOU!");
        PADRAO.put("am.tecla.espaco", "ESPAÇO");
    }
    /**
     * Starts from the empty style and sets the theme font, so every measured and drawn component
     * uses the same metrics; comp wraps a literal string in that style.
     */
    static Style estilo() { return Style.f_131099_.m_131150_(ChampionsMenuTheme.font()); }
    static MutableComponent comp(String s) { return Component.m_237113_(s).m_130948_(estilo()); }
    static String texto(String chave) {
        if (chave == null || chave.isEmpty()) return "";
        // "am.cb.salva" is looked up as "colheita.amanhecer.show.cb.salva"; if no translation
        // exists the short key is tried in PADRAO, and failing that the key itself is shown. Null
        // or empty gives "".
        String k = chave.startsWith("am.") ? "colheita.amanhecer.show." + chave.substring(3) : chave;
        if (I18n.m_118936_(k)) return Language.m_128107_().m_6834_(k);
        return PADRAO.getOrDefault(chave, chave);
    }
    static String textoF(String chave, Object... a) {
        String s = texto(chave);
        // Locale.ROOT keeps number formatting locale-neutral; a translation whose format spec does
        // not fit the arguments is returned unformatted instead of throwing.
        try { return String.format(Locale.ROOT, s, a); } catch (IllegalFormatException e) { return s; }
    }
    static String up(String s) { return s.toUpperCase(Locale.ROOT); }

    static Font font() { return Minecraft.m_91087_().f_91062_; }
    /**
     * Width in unscaled GUI pixels, measured with the same styled component txt draws.
     */
    static float larg(String s) { return font().m_92852_(comp(s)); }
    /**
     * Skips near-invisible or empty text, translates to (x,y) and scales by k around that point,
     * so scaled text grows right and down from x,y; drawn without shadow and the pose is restored.
     */
    static void txt(GuiGraphics g, String s, float x, float y, int rgb, double a, float k) {
        if (a < 0.02 || s.isEmpty()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        if (k != 1f) g.m_280168_().m_85841_(k, k, 1f);
        g.m_280614_(font(), comp(s), 0, 0, AmDesenho.argb(rgb, a), false);
        g.m_280168_().m_85849_();
    }

    /**
     * Placa hexagonal de cantos cortados em {@code corte} px: trilhos do
     * {@code acento} em cima e embaixo (largura por {@code trilho}, sem trilho se
     * {@code acento==0}), fundo que abre a partir do centro ({@code abre}, 0..1),
     * borda opcional e, com {@code brilho} dentro da faixa, uma faixa de brilho
     * deslizante na cor {@code corBrilho} (0 = creme padrão).
     */
    static void placa(GuiGraphics g, float x, float y, float w, float h, float corte,
                      int fundo, int borda, int acento, double abre, double trilho,
                      double brilho, int corBrilho, double alfa) {
        // Nothing is drawn for a non-positive size or near-zero alpha.
        if (w <= 0 || h <= 0 || alfa < 0.003) return;
        // Caps the cut at half the shorter side so opposite cuts never cross; e.g. w=40, h=10,
        // corte=7 gives 5.
        corte = Math.min(corte, Math.min(w, h) / 2f);
        if (acento != 0 && trilho > 0.001) {
            // Rails are lw = (w - corte) * trilho long; the top one is shifted right by corte and
            // the bottom one is not. Example w=100, corte=7, trilho=0.5: lw=46.5, top starts at
            // x+30.25, bottom at x+23.25.
            float lw = (float) ((w - corte) * trilho);
            int c = AmDesenho.argb(acento, alfa);
            AmDesenho.retangulo(g, x + corte + (w - corte - lw) / 2f, y, lw, 1.5f, c);
            AmDesenho.retangulo(g, x + (w - corte - lw) / 2f, y + h - 1.5f, lw, 1.5f, c);
        }
        // Rails are drawn even before the background starts opening; the fill needs abre above
        // 0.001.
        if (abre <= 0.001) return;
        // The fill grows from the centre: w=100, abre=0.4 gives ww=40 at xx=x+30, and the cut
        // shrinks to ww/2 while it is that narrow.
        float ww = (float) (w * abre), xx = x + (w - ww) / 2f;
        float c = Math.min(corte, ww / 2f);
        float[] hx = AmDesenho.hexagono(xx, y, ww, h, c);
        AmDesenho.poligono(g, hx, AmDesenho.alfa(fundo, alfa));
        if (borda != 0) AmDesenho.contorno(g, hx, 1f, AmDesenho.alfa(borda, alfa));
        // bx runs from xx-h at brilho 0 to xx+ww+h at brilho 1, so the band enters and leaves
        // fully outside the fill; values outside -0.25..1.25 skip it. (dx²+dy²)/l equals l, the
        // band's diagonal length.
        if (brilho > -0.25 && brilho < 1.25) {
            float bx = (float) (xx - h + brilho * (ww + h * 2));
            float dx = h * 1.2f, dy = h;
            float l = (float) Math.hypot(dx, dy);
            // Zero selects the default cream; otherwise corBrilho is taken as ARGB, and its top
            // byte becomes its alpha, multiplied by the plate alpha.
            int cb = corBrilho == 0 ? AmDesenho.argb(0xFFECC8, 0.14) : corBrilho;
            AmDesenho.faixa(g, hx, bx, y, dx, dy, 0f, (dx * dx + dy * dy) / l,
                    cb & 0xFFFFFF, (cb >>> 24) / 255.0 * alfa);
        }
    }

    // ── Título com revelação por glifo e brilho deslizante ──

    /** Altura do título na escala quantizada. */
    static float alturaTitulo(float esc) { return 9f * ChampionsTitleText.snap(esc); }
    /** Largura do título na escala dada. */
    static float larguraTitulo(String s, float esc) {
        // Uses the same quantized scale as alturaTitulo, so layouts that add the two stay
        // consistent.
        return ChampionsTitleText.width(font(), comp(s), esc);
    }

    /** Título com brilho deslizante e entrada/saída por glifo. */
    static void titulo(GuiGraphics g, String s, float x, float y, float esc, int topo, int base, int halo,
                        double alfa, double pin, double pout, double brilho, int corBrilho) {
        // Nothing to show before the reveal starts, after the exit completes, or at near-zero
        // alpha.
        if (pin <= 0.001 || pout >= 0.999 || alfa < 0.02 || s.isEmpty()) return;
        // Parado (revelado e sem brilho passando): desenha o título inteiro de uma vez.
        boolean parado = pin >= 1.0 && pout <= 0.0 && (brilho <= -0.3 || brilho >= 1.3);
        // Fully revealed with the shine parked outside -0.3..1.3: a single draw replaces the
        // per-glyph loop. Colours are forced opaque; fading comes from alfa.
        if (parado) {
            ChampionsTitleText.draw(g, comp(s).m_7532_(), x, y, esc, 0xFF000000 | topo, 0xFF000000 | base, 0xFF000000 | halo, (float) alfa, true);
            return;
        }
        // W and H are the whole title's size at the quantized scale, needed to place each glyph's
        // reveal and shine along the full width.
        float e = ChampionsTitleText.snap(esc);
        float W = font().m_92852_(comp(s)) * e, H = 9f * e;
        // Feather width is 10 physical pixels converted to GUI units; at GUI scale 2 it is 5.
        // Math.max keeps the divisor at least 1.
        float fe = (float) AmHudCalc.pluma(W, 10.0 / Math.max(1, Minecraft.m_91087_().m_91268_().m_85449_())); // 10 px físicos
        float cx = x;
        // Each character is drawn on its own so it can get its own reveal k, computed from the
        // glyph centre's distance from the title start.
        for (int i = 0; i < s.length(); i++) {
            String c = s.substring(i, i + 1);
            float cw = font().m_92852_(comp(c)) * e;
            double k = AmHudCalc.revela(cx - x + cw / 2f, W, fe, pin, pout);
            // Blank glyphs are not drawn but still advance cx.
            if (k > 0.02 && !c.isBlank()) {
                ChampionsTitleText.draw(g, comp(c).m_7532_(), cx, y, esc, 0xFF000000 | topo, 0xFF000000 | base, 0xFF000000 | halo, (float) (alfa * k), true);
                // Shine is a second pass in corBrilho on the same glyph, scaled by the glyph's
                // reveal k and 0.55 so it never overpowers the base colours.
                double b = AmHudCalc.brilhoEm(cx - x + cw / 2f, W, H, brilho) * k;
                if (b > 0.05) ChampionsTitleText.draw(g, comp(c).m_7532_(), cx, y,
                        esc, 0xFF000000 | corBrilho, 0xFF000000 | corBrilho, 0xFF000000 | halo, (float) (alfa * b * 0.55), false);
            }
            // Advancing by scaled glyph widths keeps glyph positions on the same scale as W.
            cx += cw;
        }
    }

    // ── Tecla de ataque (símbolo de mouse ou nome real da tecla) ────

    /** {lado do mouse ("esq"/"dir") ou null, rótulo da tecla ou null}. */
    static String[] teclaAtaque() {
        // Reads the attack key binding: mouse button 0 gives "esq", button 1 "dir", any other key
        // its localized name in upper case, cut to 7 characters. A blank name or a
        // RuntimeException falls back to the "ATAQUE" text.
        try {
            InputConstants.Key k =
                    Minecraft.m_91087_().f_91066_.f_92096_.getKey();
            if (k.m_84868_() == InputConstants.Type.MOUSE
                    && k.m_84873_() == 0) return new String[]{"esq", null};
            if (k.m_84868_() == InputConstants.Type.MOUSE
                    && k.m_84873_() == 1) return new String[]{"dir", null};
            String s = Minecraft.m_91087_().f_91066_.f_92096_.m_90863_().getString().toUpperCase(Locale.ROOT);
            if (!s.isBlank()) return new String[]{null, s.length() > 7 ? s.substring(0, 7) : s};
        } catch (RuntimeException ignored) {}
        return new String[]{null, up(texto("am.cb.tecla.ataque"))};
    }
    /**
     * Mouse icon is a fixed 10 px; a key cap is its label width plus 3 px each side, never under
     * 11 px.
     */
    static float larguraTecla(String[] t) { return t[0] != null ? 10f : Math.max(11f, larg(t[1]) + 6f); }
    /**
     * aceso warms the body colour (0..1); pulso (0..1) moves the highlighted mouse button's alpha
     * between 0.75 and 1 of a.
     */
    static void tecla(GuiGraphics g, String[] t, float x, float cy, double a, double pulso, double aceso) {
        int corpo = AmDesenho.argb(mistura(0xE4EDF3, 0xFFF4D6, aceso), 0.94 * a);
        int tinta = AmDesenho.argb(0x101B27, 0.6 * a);
        if (t[0] != null) {   // mouse 10×14
            // The body is stacked overlapping rectangles approximating a rounded 10×14 mouse
            // centred vertically on cy.
            float w = 10, h = 14, y = cy - h / 2f;
            AmDesenho.retangulo(g, x + 2, y,     w - 4, h, corpo);
            AmDesenho.retangulo(g, x,     y + 2, w,     h - 6, corpo);
            AmDesenho.retangulo(g, x + 1, y + 1, w - 2, h - 3, corpo);
            AmDesenho.retangulo(g, x + 4, y + h - 1, w - 8, 1, corpo);           // base arredondada
            // Highlights the left half for "esq" and the right half for anything else.
            AmDesenho.retangulo(g, "esq".equals(t[0]) ? x + 1 : x + w - 4.5f, y + 1, 3.5f, 5.5f,
                    AmDesenho.argb(mistura(0xFF8A2A, OURO, aceso), a * (0.75 + 0.25 * pulso))); // botão destacado, pulsando
            AmDesenho.retangulo(g, x + w / 2f - 0.5f, y + 1, 1f, 6f, tinta);      // vinco
            AmDesenho.retangulo(g, x + 1, y + 6.5f, w - 2, 0.8f, tinta);          // divisão dos botões
            return;
        }
        // Key cap is 13 px tall with 2 px cuts; the label is centred horizontally and 3 px below
        // the top.
        float w = larguraTecla(t), h = 13f, y = cy - h / 2f;   // tecla letra
        AmDesenho.poligono(g, AmDesenho.hexagono(x, y, w, h, 2f), corpo);
        AmDesenho.retangulo(g, x + 1, y + h - 2, w - 2, 1, AmDesenho.argb(0x101B27, 0.35 * a)); // sombra de aresta
        txt(g, t[1], x + (w - larg(t[1])) / 2f, y + 3f, 0x131F2A, a, 1f);
    }
    /**
     * Blends each RGB channel linearly with k clamped to 0..1; alpha bits are dropped. Example:
     * 0x000000 and 0xFFFFFF at 0.5 give round(127.5)=128 per channel, 0x808080.
     */
    static int mistura(int a, int b, double k) {
        k = AmCombateHudCalc.clamp(k, 0, 1);
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int gg = (int) Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bb = (int) Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (gg << 8) | bb;
    }

    /**
     * Quanto um prompt de esquiva ocupa a tela agora (0..1): os eventos "qte" do
     * roteiro e a ameaça do servidor; vale o maior.
     */
    static double qteNaTela(AmCombateCliente.Ameaca am, double agora) {
        // Each scripted "qte" event rises through AmCombateHudCalc.ss over its first 0.12 s and
        // falls over 0.2 s once dur + 1.5 s has elapsed; a missing duration counts as 1.4 s. E.g.
        // dur 1.4 at age 2.8 s feeds ss(0.5) to the fall side.
        double k = 0;
        for (AmCliente.EvAtivo ev : AmCliente.eventos("qte", 1.5)) {
            double dur = ev.e().dur > 0 ? ev.e().dur : 1.4;
            double idade = ev.idade() / 0.12;
            k = Math.max(k, Math.min(AmCombateHudCalc.ss(idade),
                    AmCombateHudCalc.ss((dur + 1.5 - ev.idade()) / 0.2)));
        }
        // The server threat uses the same curve from its millisecond start and end, with duration
        // floored to 0.05 s; the strongest source wins.
        if (am != null) {
            double idade = (agora - am.de) / 1000.0, dur = Math.max(0.05, (am.ate - am.de) / 1000.0);
            k = Math.max(k, Math.min(AmCombateHudCalc.ss(idade / 0.12),
                    AmCombateHudCalc.ss((dur + 1.5 - idade) / 0.2)));
        }
        return AmCombateHudCalc.clamp(k, 0, 1);
    }

    /** Desenha a placa da SALVA e o prompt DESVIE! quando houver algo a mostrar. */
    public static void desenhar(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        // Any RuntimeException below skips the HUD for this frame and is logged through the avisos
        // throttle.
        try {
            if (!AmCliente.ativo()) return;
            Minecraft mc = Minecraft.m_91087_();
            // No player yet, or the GUI hidden with F1.
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;  // F1
            boolean hidden = false;
            // Each hide gate is queried separately; a RuntimeException or LinkageError from either
            // counts as not hidden.
            try { hidden = TabListGate.hidesHud(); } catch (RuntimeException | LinkageError ignored) {}
            if (!hidden) {
                try { hidden = ChampionsCinematicClientState.isLocalHudHidden(); } catch (RuntimeException | LinkageError ignored) {}
            }
            if (hidden) return;
            AmCombateCliente.Salva s = AmCombateCliente.salva;
            double agora = AmCliente.agoraMsD();
            AmCombateCliente.Ameaca am = AmCombateCliente.ameacaNaTela(agora);
            // Continues when the salva is in range or a threat is on screen.
            if (s == null || !AmCombateCliente.naArea(s)) {
                if (am == null) return;
            }

            float GW = sw, GH = sh;
            // Bars for 2.39:1: barra = max(0, (H/W - 1/2.39) / (H/W) * 0.5) * lb * H. At 480×270
            // and lb=1, (0.5625 - 0.4184) / 0.5625 * 0.5 = 0.128, so about 34.6 px each. esm keeps
            // at least 20% through the black fade.
            double lb = AmCombateHudCalc.clamp(AmCliente.curva("pos.letterbox", 0), 0, 1);
            // Barras de letterbox para a proporção 2.39:1 (altura/largura).
            float barra = (float) (Math.max(0, (GH / GW - 0.41841004184100417) / (GH / GW) * 0.5) * lb * GH);
            // O fade preto ("pos.preto") esmaece o HUD junto.
            double esm = 1.0 - AmCombateHudCalc.clamp(AmCliente.curva("pos.preto", 0), 0, 1) * 0.8;
            // During an impact the HUD drops to 15%; with the black fade fully on as well, esm is
            // 0.2 * 0.15 = 0.03.
            if (!AmCliente.eventos("impacto", 0.25).isEmpty()) esm *= 0.15; // quase some no golpe
            // When the script already shows a qte prompt, desvie is skipped so the prompt is not
            // doubled.
            boolean qteRoteiro = !AmCliente.eventos("qte", 1.3).isEmpty(); // o roteiro já mostra o prompt

            // A fully shown dodge prompt multiplies the salva alpha by 0, hiding the plate.
            if (s != null && AmCombateCliente.naArea(s))
                salva(g, s, GW, GH, barra, esm * (1 - qteNaTela(am, agora)), agora);  // num prompt, a salva cede a tela
            if (am != null && !qteRoteiro) desvie(g, am, GW, GH, barra, esm, agora);
        } catch (RuntimeException f) {
            // The first failure and then one in every 400 are logged.
            if (avisos++ % 400 == 0) {
                AmCliente.LOG.warn("[Amanhecer/combate] HUD failed: {}", f.toString());
            }
        }
    }

    // ── SALVA! — placa do ataque coletivo ──

    static void salva(GuiGraphics g, AmCombateCliente.Salva s, float GW, float GH, float barra, double esm, double agora) {
        // Seconds since the salva started; negative means it has not begun on this clock. Duration
        // is floored to 0.05 s.
        double idade = (agora - s.de) / 1000.0;
        double dur = Math.max(0.05, (s.ate - s.de) / 1000.0);
        if (idade < 0) return;
        // Seconds since the end, NaN while the salva is still running.
        double r = s.fim ? (agora - s.fimMs) / 1000.0 : Double.NaN;
        AmCombateHudCalc.Placa P = AmCombateHudCalc.placa(idade, dur, r, s.falhou);
        double a = P.alfa() * esm;
        if (a <= 0.003) return;
        // "agora" takes precedence over "aurora" for the title; "aurora" also switches every later
        // text to its King variant.
        boolean aurora = "aurora".equals(s.ctx);
        boolean agoraCtx = "agora".equals(s.ctx);
        String T = up(texto(agoraCtx ? "am.cb.salva.agora" : aurora ? "am.cb.salva.rei" : "am.cb.salva"));
        // plateia and meta are floored to 1, so meta/plateia and the fill ratio never divide by
        // zero.
        int n = s.mostrado(), plateia = Math.max(1, s.plateia), meta = Math.max(1, s.meta);
        String TR = up(textoF("am.cb.resultado", n));
        // Sizing with max(n, plateia) keeps the plate width stable as the count rises; n=3,
        // plateia=12 sizes for "SALVA ×12!".
        String TRmax = up(textoF("am.cb.resultado", Math.max(n, plateia))); // pior caso pra largura estável da placa
        String TQ = up(texto(aurora ? "am.cb.recuou" : "am.cb.quebrou"));

        // Scale is GW/220 rounded, at least 2: GW=480 gives 2, GW=880 gives 4. The break title
        // sits one step lower, at least 1.
        float esc = Math.max(2, Math.round(GW / 220));
        float esc2 = Math.max(1f, esc - 1);              // quebra um degrau abaixo
        String[] tk = teclaAtaque();
        float th = alturaTitulo(esc);
        float twT = larguraTitulo(T, esc), twMax = larguraTitulo(TRmax, esc);
        // Key slot adds 12 px around the key for the timer ring.
        float kw = larguraTecla(tk) + 12;
        // Largura da placa = a mais larga das linhas (título + tecla + "você",
        // resultado, rótulo/quebra).
        String rotulo = n >= meta ? up(texto(aurora ? "am.cb.vai.rei" : "am.cb.vai"))
                : textoF(aurora ? "am.cb.faltam.rei" : "am.cb.faltam", meta - n);
        String voce = up(texto("am.cb.voce"));
        // Width for "você" is always reserved, even when it is not shown, so the plate does not
        // jump when it appears.
        float linha1 = twT + 10 + kw + 8 + larg(voce);
        float linha2 = Math.max(larg(rotulo) + 30 /*separador*/, larguraTitulo(TQ, esc2) + 8);
        // 14 px padding on each side; the height adds 30 px under the title for the bar and label.
        float pw = Math.max(Math.max(linha1, twMax), linha2) + 28, ph = th + 30;
        float x0 = (GW - pw) / 2f;
        // Normally sits 74 px above the bottom bar plus the plate height; on short screens it is
        // held at least 16 px below the top bar.
        float y0 = Math.max(barra + 16, GH - barra - 66 - 8 - ph);
        // The frame may move the plate or return null, in which case nothing is drawn this frame.
        float[] box = lugar("amanhecer_salva", (int) Math.ceil(pw), (int) Math.ceil(ph),
                (int) x0, (int) y0);
        if (box == null) return;
        x0 = box[0];
        y0 = box[1];

        // A break only shows after a successful end with quebra set. From Q, [0] drives the break
        // colour and title, [1] crack growth, and [2] the horizontal shake.
        boolean quebrou = s.fim && !s.falhou && s.quebra;
        double[] Q = AmCombateHudCalc.quebra(quebrou ? r : Double.NaN);
        float treme = (float) Q[2], cxp = x0 + pw / 2f, cyp = y0 + ph / 2f;
        // One pose push for the whole plate, popped at the end, so shake and pulse move every
        // element together.
        g.m_280168_().m_85836_();

        g.m_280168_().m_252880_(treme, 0, 0);                       // a placa treme na quebra
        // Scales by P.bate() around the plate centre rather than the screen origin.
        g.m_280168_().m_252880_(cxp, cyp, 0); g.m_280168_().m_85841_((float) P.bate(), (float) P.bate(), 1);
        g.m_280168_().m_252880_(-cxp, -cyp, 0);
        // Halo atrás da placa: KI enchendo, OURO com a meta batida, VIOLETA na quebra.
        double kCheio = AmCombateHudCalc.cheio(n, plateia);
        // Halo alpha is 0.10 plus fill, wait and break terms; kCheio 0.5 with no wait or break
        // gives 0.16·a.
        AmDesenho.brilhoRadial(g, cxp, cyp, pw * 0.62f, ph * 0.95f,
                AmDesenho.argb(Q[0] > 0 ? VIOLETA : n >= meta ? OURO : KI,
                        (0.10 + 0.12 * kCheio + 0.10 * P.espera() + 0.12 * Q[0]) * a));

        // Dark fill at 66%; the border moves from gold to violet and gains opacity as the break
        // grows; rails turn violet past half the break.
        placa(g, x0, y0, pw, ph, 7, AmDesenho.argb(0x0A0610, 0.66),
                AmDesenho.argb(mistura(GOLD, VIOLETA, Q[0]), 0.48 + 0.20 * Q[0]),
                Q[0] > 0.5 ? VIOLETA : n >= meta ? OURO : KI, P.abre(), P.trilho(), P.brilho(), 0, a);

        float tx = x0 + 14, ty = y0 + 6;
        // On success the result title fades in (pinR) at the same spot while the call title exits
        // (poutR); otherwise both are 0 and only the call title shows.
        double pinR = s.fim && !s.falhou ? AmCombateHudCalc.pinResultado(r) : 0;
        double poutR = s.fim && !s.falhou ? AmCombateHudCalc.poutChamada(r) : 0;
        if (poutR < 1) titulo(g, T, tx, ty, esc, 0xFFF6D8, 0xFFB347, 0xFF9A2A, a,
                P.pin(), Math.max(P.pout(), poutR), P.brilho(), 0xFFF4D6);
        // The result shine crosses between r=0.05 and r=0.65.
        if (pinR > 0) titulo(g, TR, tx, ty, esc, 0xFFFFFF, OURO, 0xFF8A2A, a,
                pinR, P.pout(), (r - 0.05) / 0.6, 0xFFF8E0);

        // Tecla de ataque com o aro do tempo e "você entrou!" depois do próprio golpe
        double meuDesde = Double.isNaN(s.meuMs) ? Double.NaN : (agora - s.meuMs) / 1000.0;
        // Key centred in its slot, 10 px after the title and level with the title's middle.
        float kx = tx + twT + 10 + kw / 2f, kcy = ty + th / 2f;
        // Visible while running and fading linearly over the 0.25 s after the end.
        if (!s.fim || r < 0.25) {        // apaga logo após o fim
            double ka = a * (s.fim ? 1 - AmCombateHudCalc.clamp(r / 0.25, 0, 1) : 1);
            // As P.anel() goes 0→1, the radius shrinks from 18.5 to 8.5 and the arc from a full
            // circle to nothing, starting at the top. Cyan once the local player has joined.
            float R = (float) (8.5 + 10.0 * (1 - P.anel()));
            int corRing = s.meu ? CYAN : 0xFFB347;
            AmDesenho.arco(g, kx, kcy, R, 1.5f, -Math.PI / 2, 2 * Math.PI * (1 - P.anel()),
                    AmDesenho.argb(corRing, ka * 0.95));
            AmDesenho.arco(g, kx, kcy, R, 0.75f, 0, 2 * Math.PI, AmDesenho.argb(corRing, ka * 0.30));
            // sin at 14 rad/s mapped into 0..1 for the button pulse.
            tecla(g, tk, kx - larguraTecla(tk) / 2f, kcy, ka, 0.5 + 0.5 * Math.sin(agora / 1000.0 * 14.0), AmCombateHudCalc.tecla(meuDesde));
            double kv = AmCombateHudCalc.voce(meuDesde) * (s.fim ? 1 - AmCombateHudCalc.clamp(r / 0.2, 0, 1) : 1);
            // "você" slides 8 px into place as kv goes 0→1 and fades 0.2 s after the end.
            if (kv > 0.01) txt(g, voce, (float) ((kx + kw / 2f + 8) - (1 - kv) * 8), kcy - 4, CYAN, a * kv, 1f);
        }

        // ── A guarda: barra de golpes com o marco da meta + o pulsar do contador ────
        float mx = x0 + 14, my = ty + th + 5, mw = pw - 28 - 26, mh = 5;
        double nDesde = Double.isNaN(s.nMs) ? -1 : (agora - s.nMs) / 1000.0;
        double pul = AmCombateHudCalc.pulsoMais(nDesde);
        // Bar grows from 0.12 s over 0.30 s and collapses as the title exits or the guard breaks.
        double ab = AmCombateHudCalc.eout(AmCombateHudCalc.clamp((idade - 0.12) / 0.30, 0, 1))
                * (1 - P.pout()) * (1 - Q[0]);
        if (ab > 0.01) {
            AmDesenho.retangulo(g, mx, my, (float) (mw * ab), mh, AmDesenho.argb(0x000000, 0.6 * a));
            // The filled part is kCheio of the current (possibly still growing) bar width.
            float cheio = (float) (mw * ab * kCheio);
            if (cheio > 0.5f) AmDesenho.gradienteH(g, mx, my, cheio, mh,
                    AmDesenho.argb(KI, a * ab), AmDesenho.argb(n >= meta ? OURO : 0xFFE39A, a * ab));
            if (P.espera() > 0)   // espera: pulso claro sobre a parte cheia
                AmDesenho.retangulo(g, mx, my, cheio, mh,
                        AmDesenho.argb(0xFFF4D6, 0.35 * P.espera() * (0.5 + 0.5 * Math.sin(agora / 1000.0 * 30.0)) * a));
            // Goal marker at meta/plateia along the bar, clamped: meta 5 of 10 sits halfway, and
            // meta above plateia sits at the end.
            float mk = (float) (mx + mw * ab * AmCombateHudCalc.clamp((double) meta / plateia, 0, 1));
            AmDesenho.retangulo(g, mk - 0.5f, my, 1f, mh, AmDesenho.argb(OURO, 0.9 * a * ab)); // marco da meta
            AmDesenho.losango(g, mk, my - 3.2f, 2.2f, AmDesenho.argb(OURO, a * ab), 0);
            AmDesenho.losango(g, mk, my - 3.2f, 0.9f, AmDesenho.argb(0x101B27, a * ab), 0);
            // Counter fades over 0.2 s after the end.
            double kc = ab * (s.fim ? 1 - AmCombateHudCalc.clamp(r / 0.2, 0, 1) : 1);
            if (kc > 0.01) {
                String cnt = "×" + n;
                // Pushes a pose so the counter pulses by pul around its own centre.
                g.m_280168_().m_85836_();
                float cxn = mx + mw + 4 + larg(cnt) / 2f, cyn = my + mh / 2f;
                g.m_280168_().m_252880_(cxn, cyn, 0); g.m_280168_().m_85841_((float) pul, (float) pul, 1);
                txt(g, cnt, -larg(cnt) / 2f, -4, n >= meta ? OURO : 0xFFFFFF, a * kc, 1f);
                g.m_280168_().m_85849_();
            }
        }
        float y2 = my + mh + 4;
        // While running the label fades in from 0.30 s over 0.30 s; once the goal is met it pulses
        // between 0.4 and 1.0 at 12 rad/s.
        if (!s.fim) {        // rótulo; pulsa quando a meta já foi batida
            double kr = AmCombateHudCalc.clamp((idade - 0.30) / 0.30, 0, 1);
            boolean vai = n >= meta;
            double pv = vai ? 0.7 + 0.3 * Math.sin(agora / 1000.0 * 12.0) : 1.0;
            txt(g, rotulo, mx, y2, vai ? OURO : MUTED, a * AmCombateHudCalc.ss(kr) * pv, 1f);
        } else if (s.falhou) {
            txt(g, texto("am.cb.falhou"), mx, y2, MUTED, a, 1f);
        } else if (aurora && s.lumes > 0) {   // luz ganha pela Aurora
            String lu = textoF("am.cb.lumes", Math.round(s.lumes));
            txt(g, lu, quebrou ? x0 + pw - 14 - larg(lu) : mx, y2, 0xFFD27A,
                    a * AmCombateHudCalc.clamp((r - 0.15) / 0.25, 0, 1), 1f);
        }

        // ── GUARDA QUEBRADA! ────────────────────────
        if (Q[0] > 0.001) {
            // Break title overlays the bar at the lower scale, revealed from r=0.14 over 0.20 s,
            // with its shine from r=0.30.
            titulo(g, TQ, mx, my - 3, esc2, 0xF4EAFF, 0xC48CFF, 0x7A3CFF, a,
                    AmCombateHudCalc.clamp((r - 0.14) / 0.20, 0, 1), P.pout(),
                    (r - 0.30) / 0.6, 0xFFFFFF);
            rachaduras(g, x0, y0, pw, ph, Q[1], a);
        }
        // Matches the push before the shake.
        g.m_280168_().m_85849_();
    }

    /** Rachaduras douradas que se abrem do centro da placa (semente fixa, sempre o mesmo desenho). */
    static void rachaduras(GuiGraphics g, float x, float y, float w, float h, double k, double a) {
        // The fixed seed and a fixed draw order give the same pattern every time; k only scales
        // crack length and opacity.
        if (k <= 0.01) return;
        AmMotor.Mulberry R = new AmMotor.Mulberry(369146L);
        float cx = x + w * 0.5f, cy = y + h * 0.55f;
        // Five cracks spread around the centre with jitter. Each is 0.35 to 0.60 of the width
        // times k, squashed vertically by 0.45.
        for (int i = 0; i < 5; i++) {
            double ang = i / 5.0 * Math.PI * 2 + (R.proximo() - 0.5) * 0.6;
            double comp = (0.35 + R.proximo() * 0.25) * w * k;
            float px = cx, py = cy;
            // Each segment bends further and is clamped inside the plate margins. It is drawn
            // twice, a wide faint glow under a thin core, and both taper outwards; the first two
            // cores are cream.
            for (int j = 0; j < 5; j++) {       // zig-zag: a fratura morde e desvia
                double u = (j + 1) / 5.0;
                ang += (R.proximo() - 0.5) * 0.7;
                float nx = (float) (cx + Math.cos(ang) * comp * u);
                float ny = (float) (cy + Math.sin(ang) * comp * u * 0.45);
                nx = Math.max(x + 2, Math.min(x + w - 2, nx));
                ny = Math.max(y + 1, Math.min(y + h - 1, ny));
                AmDesenho.linha(g, px, py, nx, ny, (float) (3.2 - u * 1.6), AmDesenho.argb(OURO, 0.22 * a * (1 - u * 0.5) * k));
                AmDesenho.linha(g, px, py, nx, ny, (float) (1.1 - u * 0.5), AmDesenho.argb(j < 2 ? 0xFFF4D6 : OURO, a * (1 - u * 0.4) * k));
                px = nx; py = ny;
            }
        }
    }

    // ── DESVIE! — prompt de esquiva

    static void desvie(GuiGraphics g, AmCombateCliente.Ameaca am, float GW, float GH, float barra, double esm, double agora) {
        // hit is seconds from the threat start to the key press, null if not pressed.
        double idade = (agora - am.de) / 1000.0, dur = Math.max(0.05, (am.ate - am.de) / 1000.0);
        Double hit = am.apertou && !Double.isNaN(am.apertouMs) ? (am.apertouMs - am.de) / 1000.0 : null;
        AmHudCalc.Qte q = AmHudCalc.qte(idade, dur, hit == null ? Double.NaN : hit);
        // 70% of screen height, but kept at least 44 px above the bottom bar.
        float cx = GW / 2f, cy = Math.min(GH * 0.70f, GH - barra - 44);
        String T = up(texto("am.qte.desvie")), tecla = up(teclaPulo());

        if (q.aberto() && q.alfa() > 0.003) {
            double a = q.alfa() * esm, z = q.zoom();
            // Scale is GW/170, larger than the salva's GW/220, at least 2.
            float esc = Math.max(2, Math.round(GW / 170));
            float tw = larguraTitulo(T, esc), th = alturaTitulo(esc);
            float kw = larg(tecla) + 16, gap = 8, tot = tw + gap + kw;
            float x0 = cx - tot / 2f, y0 = cy - th / 2f;
            // Registers the same box the plate below is drawn in, without moving it.
            lugarExato("amanhecer_desvie", (int) (x0 - 12), (int) (y0 - 7),
                    (int) (tot + 24), (int) (th + 14));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0); g.m_280168_().m_85841_((float) z, (float) z, 1);
            g.m_280168_().m_252880_(-cx, -cy, 0);
            // Ring radius closes from kw/2 + 32 to kw/2 + 6 as q.ring() reaches 1.
            float R = (float) (kw / 2 + 6 + 26.0 * (1 - q.ring()));        // o aro se fecha com o tempo
            float kx = x0 + tw + gap + kw / 2f;
            // Orange while waiting, teal once pressed.
            int corRing = hit == null ? 0xFF8A2A : 0x5FE0D8;
            AmDesenho.arco(g, kx, cy, R, 1.5f, -Math.PI / 2, 2 * Math.PI * (1 - q.ring()), AmDesenho.argb(corRing, a * 0.90));
            AmDesenho.arco(g, kx, cy, R, 0.75f, 0, 2 * Math.PI, AmDesenho.argb(corRing, a * 0.35));
            double ent = AmCombateHudCalc.eout(idade / 0.16);
            // Fill opens over 0.16 s and rails over 0.12 s; brilho -1 leaves out the shine.
            placa(g, x0 - 12, y0 - 7, tot + 24, th + 14, 7, AmDesenho.argb(0x100503, 0.70),
                    AmDesenho.argb(0xFF5A2A, 0.55), 0xFF5A2A, ent, AmCombateHudCalc.eout(idade / 0.12), -1, 0, a);
            AmDesenho.poligono(g, AmDesenho.hexagono(x0 + tw + gap, cy - 8, kw, 16, 4), AmDesenho.argb(corRing, a));
            txt(g, tecla, x0 + tw + gap + 8, cy - 4, 0x101B27, a, 1f);
            // Passing pin 1, pout 0 and brilho -1 takes titulo's single-draw path.
            titulo(g, T, x0, y0 + 1, esc, 0xFFF2E2, 0xFF5A2A, 0xFF3A1A, a, 1, 0, -1, 0);
            g.m_280168_().m_85849_();
        }
        // Can run in the same frame as the closing prompt.
        if (hit != null) {               // ESQUIVOU! — riscos de velocidade + título
            double k = q.desdeAcerto();
            double a = AmHudCalc.alfaAcerto(k) * esm;
            if (a <= 0.003) return;
            String Tq = up(texto("am.qte.esquivou"));
            float esc = Math.max(2, Math.round(GW / 190));
            float tw = larguraTitulo(Tq, esc), th = alturaTitulo(esc);
            // Zoom starts at 1.25 and decays: at k=0.1, 1 + 0.25·e^-1.2 ≈ 1.075.
            double z = 1.0 + 0.25 * Math.exp(-k * 12);
            // Seven streaks 3.3 px apart, 10 to 70 px long, grow in over 0.25 s and cycle through
            // a 30 px span at 160 px/s.
            for (int i = 0; i < 7; i++) {    // tracinhos que correm e somem
                float fy = cy - 10 + i * 3.3f;
                float fl = (float) ((40 + 30 * Math.sin(i * 1.7)) * AmCombateHudCalc.eout(k / 0.25));
                float fx = (float) (cx - tw / 2 - 30 + (k * 160 + i * 9) % 30);
                AmDesenho.retangulo(g, fx, fy, fl, 0.75f,
                        i % 2 == 1 ? AmDesenho.argb(0x5FE0D8, 0.55 * a * 0.7) : AmDesenho.argb(0xC8FFF8, 0.40 * a * 0.7));
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0); g.m_280168_().m_85841_((float) z, (float) z, 1);
            g.m_280168_().m_252880_(-cx, -cy, 0);
            // Revealed over 0.12 s, with the shine crossing from k=0.05 over 0.5 s.
            titulo(g, Tq, cx - tw / 2, cy - th / 2, esc, 0xEFFDFF, 0x5FE0D8, 0x1AC8D0, a,
                    AmCombateHudCalc.clamp(k / 0.12, 0, 1), 0, (k - 0.05) / 0.5, 0xE6FFFC);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Jump key name as the game gives it, not truncated, with the "ESPAÇO" text as fallback.
     */
    static String teclaPulo() {
        try {
            String s = Minecraft.m_91087_().f_91066_.f_92089_.m_90863_().getString();
            if (s != null && !s.isBlank()) return s;
        } catch (RuntimeException ignored) {}
        return texto("am.tecla.espaco");
    }

    // ── Posição no frame de overlays ───────────────────────────

    /**
     * Posição deste overlay no frame: {x,y}, ou null quando o frame está
     * segurando este overlay e quem chama pula o desenho. Sem o frame, o overlay
     * fica na posição padrão (x,y).
     */
    static float[] lugar(String id, int w, int h, int x, int y) {
        // A RuntimeException or LinkageError from the frame keeps the default position; a null box
        // from the frame returns null.
        try {
            OverlayPacking.Box b = ChampionsOverlayFrame.placeLate(id, w, h, x, y);
            return b == null ? null : new float[]{b.x(), b.y()};
        } catch (RuntimeException | LinkageError e) {
            return new float[]{x, y};
        }
    }

    /** Registra a caixa exata deste overlay no frame (não move o desenho). */
    static void lugarExato(String id, int x, int y, int w, int h) {
        // Failures are ignored; the prompt is drawn either way.
        try { ChampionsOverlayFrame.placeExact(id, w, h, x, y); }
        catch (RuntimeException | LinkageError ignored) {}
    }
}
