package com.dragonminez.champions.entrada.client.cena;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.entrada.client.camera.EntradaCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Todo lo que pinta la cinemática encima de la cámara: las barras "letterbox" que entran y salen,
 * el título del splash (con su emblema), la cortina de carga, el cartel, el selo de bienvenida y
 * los avisos. Una sola función de pintado ({@link #desenhar}) que lee el estado del
 * {@link MaquinaCliente} y los timestamps que el resto del paquete va activando.
 *
 * <p>Los tiempos del selo/cartel/aviso/rastros salen de un reloj de pared (`System.nanoTime`)
 * tomado al disparar el evento, no del timeline de la fase.
 */
public final class EntradaHud {
    private EntradaHud() {
    }

    private static final ResourceLocation EMBLEMA = new ResourceLocation("dragonminez", "textures/gui/title_champions/emblema.png");
    private static final int EMB_W = 403;
    private static final int EMB_H = 512;

    // Paleta.
    private static final int GOLD = 0xFFEBC568;
    private static final int CYAN = 0xFF94CFE2;
    private static final int TEXT = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;
    private static final int KI = 0xFF5FD8FF;
    private static final int NUVEM = 0xFFDCE6EF;

    // ---- Estado de los timestamps (segundos de pared) -------------------------------------------
    private static double cartaoT0 = -1;
    private static double cartaoSai = -1;
    private static double seloT0 = -1;
    private static double rastrosT0 = -1;
    private static double rastrosFim = -1;
    private static double avisoT0 = -1;
    private static String avisoTexto = "";
    private static String cartaoNome = "";
    private static String cartaoResto = "";
    private static String seloSub = "";
    private static int cartaoCor = KI;
    private static boolean seloNovo;
    private static double seloFim;

    /**
     * Wall-clock seconds with an arbitrary origin. Only differences between two calls mean
     * anything, and -1 marks "not active" in the timestamps.
     */
    static double agora() {
        return System.nanoTime() / 1_000_000_000.0;
    }

    // ---- Disparadores ---------------------------------------------------------------------------

    public static void cartao(String nome, String resto, int corRgb) {
        cartaoT0 = agora();
        cartaoSai = -1;
        cartaoNome = nome;
        cartaoResto = resto;
        // The alpha byte is forced to opaque, so callers pass a plain 0xRRGGBB colour.
        cartaoCor = 0xFF000000 | corRgb;
    }

    public static void cartaoSai() {
        // Only the first call after cartao() records the exit time, so repeated calls do not
        // restart the fade. It is ignored when no card is showing.
        if (cartaoT0 >= 0 && cartaoSai < 0) cartaoSai = agora();
    }

    public static void semCartao() {
        cartaoT0 = -1;
    }

    /** Selo de bienvenida (3 s con fundido). */
    public static void selo(boolean novo, String sub) {
        seloT0 = agora();
        // This is an absolute time on the agora() clock, not a duration.
        seloFim = seloT0 + 3.0;
        seloNovo = novo;
        seloSub = sub == null ? "" : sub;
    }

    /** El instante absoluto en que termina el selo. */
    public static double seloFim() {
        return seloFim;
    }

    public static void semSelo() {
        seloT0 = -1;
    }

    public static void rastros(boolean on) {
        // Turning it on resets the end mark. Turning it off only records an end if it was started.
        if (on) { rastrosT0 = agora(); rastrosFim = -1; }
        else if (rastrosT0 >= 0) rastrosFim = agora();
    }

    public static void aviso(String s) {
        avisoTexto = s == null ? "" : s;
        avisoT0 = agora();
    }

    public static void limpar() {
        // The end marks are not cleared here because cartao() and rastros(true) reset them when
        // they start again.
        avisoT0 = -1; rastrosT0 = -1; seloT0 = -1; cartaoT0 = -1;
    }

    /** Si el selo o el aviso siguen visibles según el reloj de pared. */
    public static boolean temSelo() {
        // These 3.0 and 2.6 windows must stay equal to the durations that selo() and aviso() use
        // to expire themselves.
        return (seloT0 >= 0 && agora() - seloT0 < 3.0) || (avisoT0 >= 0 && agora() - avisoT0 < 2.6);
    }

    // ---- Sitio en el marco de overlays ----------------------------------------------------------

    /** Escala con la que se pinta este frame. */
    private static float escala = 1f;
    /** Si hay que reservar sitio en el marco de overlays antes de pintar (modo con HUD). */
    private static boolean reservar;

    /**
     * Prueba cada desplazamiento vertical en orden y devuelve el primero en el que la caja cabe en
     * el marco de overlays; {@code null} si ninguno cabe, 0 si el marco no está disponible.
     */
    private static Integer lugar(String id, int x, int y, int w, int h, int... deslocamentos) {
        for (int dy : deslocamentos) {
            try {
                // The frame works in real screen pixels, so the virtual box is scaled by this
                // frame's escala before asking; a null box means it does not fit at this offset,
                // so the next offset is tried.
                OverlayPacking.Box box = ChampionsOverlayFrame.placeExact(id, Math.round(w * escala),
                        Math.round(h * escala), Math.round(x * escala), Math.round((y + dy) * escala));
                if (box == null) continue;
                return dy;
            } catch (RuntimeException | LinkageError semQuadro) {
                return 0;
            }
        }
        return null;
    }

    // ---- Curvas ---------------------------------------------------------------------------------

    static double ss(double a, double b, double x) {
        // Clamped smoothstep from 0 at x≤a to 1 at x≥b. For example, ss(0.55, 1.0, 0.775) = 0.5.
        double t = Mth.m_14008_((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    static double cubicOut(double x) {
        x = Mth.m_14008_(x, 0.0, 1.0);
        // Eases out: cubicOut(0.5) = 1 − 0.125 = 0.875.
        return 1 - Math.pow(1 - x, 3);
    }

    // ---- Principal -------------------------------------------------------------------------------

    /** Variante sin HUD ({@code comHud=false}). */
    public static void desenhar(GuiGraphics g, MaquinaCliente m, String cenario, int chunksProntos, int chunksTotal) {
        desenhar(g, m, cenario, chunksProntos, chunksTotal, false);
    }

    public static void desenhar(GuiGraphics g, MaquinaCliente m, String cenario,
                                 int chunksProntos, int chunksTotal, boolean comHud) {
        // Escala respecto a un lienzo virtual de 960×540 (nunca menor que 1); por debajo de
        // 480×270 se reduce para que todo quepa.
        int gw = g.m_280182_(), gh = g.m_280206_();
        // The virtual canvas always fits inside 960×540. For example, 1920×1080 gives k=2 and
        // 1280×720 gives k≈1.333, both drawing on 960×540. Below 480×270, a 400×240 screen gives
        // k≈0.833 and a 480×288 canvas.
        float k = Math.max(1.0f, Math.max(gw / 960.0f, gh / 540.0f));
        if (gw < 480 || gh < 270) k = Math.min(gw / 480.0f, gh / 270.0f);
        escala = k;
        reservar = comHud;
        // Todo se dibuja en coordenadas virtuales.
        int W = Math.round(gw / k), H = Math.round(gh / k);
        boolean minimo = m.reduzido();
        MaquinaCliente.Fase f = m.fase();
        double tf = m.tf();

        // Every push here is matched by the pop in the finally block, so an exception while
        // drawing cannot leave the pose stack unbalanced.
        g.m_280168_().m_85836_();
        // With the HUD shown, the whole scene is lifted to z=400 so it draws over the HUD.
        if (comHud) g.m_280168_().m_252880_(0, 0, 400);
        g.m_280168_().m_85841_(k, k, 1f);
        try {
        // Fundido a color de nube según la cobertura de la cámara.
        double cobre = EntradaCamera.cobre();
        // The cloud fill only starts to show once coverage passes 0.55 and is full at 1.0.
        if (cobre > 0.01 && f != MaquinaCliente.Fase.INATIVO) {
            g.m_280509_(0, 0, W, H, ChampionsMenuTheme.alpha(NUVEM, (float) ss(0.55, 1.0, cobre)));
        }

        // Rastros de velocidad al entrar al servidor (apagables), débiles: ambiente.
        if (f == MaquinaCliente.Fase.ENTRAR_SERVIDOR && rastrosT0 >= 0 && FightCamera.speedLinesOn()) {
            // The effect fades in over 0.15 s after it starts. After it is turned off, it fades
            // out over 0.25 s.
            double intensidade = ss(0, 0.15, agora() - rastrosT0) * (rastrosFim < 0 ? 1 : 1 - ss(0, 0.25, agora() - rastrosFim));
            if (intensidade > 0.01) FightScreen.speedLines(g, W, H, (float) (0.55 * intensidade), (float) agora());
        }

        // Dimensiones del letterbox.
        int gw2 = W;
        int pad = gw2 >= 560 ? 16 : 10;
        // With H=540 this gives b=24. The minimum is 10 on short canvases.
        int b = Math.max(10, Math.round(H * 0.045f));
        boolean grande = H >= 300; // pantalla alta: márgenes más amplios

        if (f == MaquinaCliente.Fase.CORTINA) {
            cortina(g, W, H, b, grande, tf, chunksProntos, chunksTotal);
        } else if (f != MaquinaCliente.Fase.INATIVO) {
            barras(g, m, W, H, b, pad, tf, minimo, cenario);
            if (f == MaquinaCliente.Fase.SALAO && m.logo()) logo(g, W, H, b, grande, tf, minimo);
        }

        // The card, the seal and the notice are drawn after the bars and the curtain, so they sit
        // on top of them.
        if (cartaoT0 >= 0) cartao(g, W, H, grande, minimo);
        if (seloT0 >= 0) selo(g, W, H, b, minimo);
        if (avisoT0 >= 0) aviso(g, W, H, b, grande);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    // ---- Barras letterbox -----------------------------------------------------------------------

    private static void barras(GuiGraphics g, MaquinaCliente m, int W, int H, int b, int pad,
                               double t, boolean minimo, String cenario) {
        MaquinaCliente.Fase f = m.fase();
        int alto = b;
        if (f == MaquinaCliente.Fase.SALAO && m.logo()) {
            // Las barras arrancan cerrando media pantalla y se abren hasta su alto normal
            // (más rápido en mínimo).
            alto = (int) Math.round(b + ((H / 2.0) - b) * (1 - cubicOut(t / (minimo ? 0.6 : 1.0))));
        }
        if (f == MaquinaCliente.Fase.VOLTAR_SALAO) alto = (int) Math.round(b * ss(0.1, 0.6, t));
        if (f == MaquinaCliente.Fase.ENTRAR_SERVIDOR) {
            double dur = m.cena().dur();
            // The bars close during the last 0.7–0.2 s of the scene, so they are gone before it
            // ends.
            alto = (int) Math.round(b * (1 - ss(dur - 0.7, dur - 0.2, t)));
        }
        // With zero height nothing is drawn at all, including the bottom text.
        if (alto <= 0) return;

        g.m_280509_(0, 0, W, alto, 0xF2050A10);
        g.m_280509_(0, H - alto, W, H, 0xF2050A10);
        // Filetes de acento en el borde interior de cada barra, sólo con la barra en su alto normal.
        if (alto > b + 1) return;
        g.m_280509_(0, alto, W, alto + 1, ChampionsMenuTheme.alpha(CYAN, 0.10f));
        g.m_280509_(0, H - alto - 1, W, H - alto, ChampionsMenuTheme.alpha(CYAN, 0.10f));

        // Línea de texto centrada en la barra inferior.
        int ty = H - b + (b - 8) / 2;
        Font font = Minecraft.m_91087_().f_91062_;
        // Nombre del escenario a la izquierda, fuera de las escenas.
        if (!f.cena() && cenario != null && !cenario.isEmpty()) {
            g.m_280614_(font, TextosCena.c(cenario), pad, ty, ChampionsMenuTheme.alpha(MUTED, 0.85f), false);
        }
        if (f.cena() || f == MaquinaCliente.Fase.SALAO) {
            Component s = TextosCena.ct("pular");
            int w = font.m_92852_(s);
            g.m_280614_(font, s, W - pad - w, ty, ChampionsMenuTheme.alpha(MUTED, 0.85f), false);
            double seg = m.segurar(); // progreso 0..1
            if (seg > 0) {
                // The underline under the skip text fills from left to right as the hold progress
                // goes from 0 to 1.
                g.m_280509_(W - pad - w, ty + 9, W - pad - w + (int) Math.round(w * seg), ty + 10, ChampionsMenuTheme.alpha(GOLD, 0.9f));
            }
        }
    }

    // ---- Cortina: logo + barra de carga ----------------------------------------------------------

    private static void cortina(GuiGraphics g, int W, int H, int b, boolean grande,
                                 double t, int prontas, int total) {
        g.m_280509_(0, 0, W, H, 0xFF070D16); // telón oscuro a pantalla completa

        // Emblem height is 26% of H, clamped to 56..150. Width follows the texture ratio 403/512 ≈
        // 0.787. With H=540 this gives lh=140 and lw=110.
        int lh = Mth.m_14045_(Math.round(H * 0.26f), 56, 150);
        int lw = lh * 787 / 1000;
        int ly = b + Math.round(H * 0.08f);
        boolean pequeno = H < 330;      // en pantallas bajas el título va más pequeño
        int nomeY = ly + lh + (grande ? 8 : 5);
        int esc = pequeno ? 2 : 3;
        int subY = nomeY + 9 * esc + (grande ? 6 : 4);
        float entra = (float) ss(0, 0.6, t);
        emblema(g, W / 2 - lw / 2, ly, lw, lh, 0.95f * entra);

        Font font = Minecraft.m_91087_().f_91062_;
        int bw = Math.round(W * 0.34f), bx = W / 2 - bw / 2, by = subY + 8;
        // If there is no chunk total the bar counts as full, and extra ready chunks never push it
        // past 1.
        double k = total <= 0 ? 1.0 : Math.min(1.0, (double) prontas / total);
        Component s = TextosCena.ct("cortina");
        g.m_280614_(font, s, W / 2 - font.m_92852_(s) / 2, by - 12, ChampionsMenuTheme.alpha(TEXT, entra), true);
        g.m_280509_(bx, by, bx + bw, by + 2, ChampionsMenuTheme.alpha(0xFF1B2733, entra));
        g.m_280509_(bx, by, bx + (int) Math.round(bw * k), by + 2, ChampionsMenuTheme.alpha(CYAN, 0.9f * entra));
        // The bright tip marks the moving edge, so it only shows while loading is incomplete.
        if (k < 1) g.m_280509_(bx + (int) Math.round(bw * k) - 3, by - 1, bx + (int) Math.round(bw * k), by + 3, ChampionsMenuTheme.alpha(0xFFE8FBFF, 0.6f * entra));
        Component c = TextosCena.ct("cortina.chunks", String.valueOf(prontas), String.valueOf(total));
        g.m_280614_(font, c, W / 2 - font.m_92852_(c) / 2, by + 6, ChampionsMenuTheme.alpha(MUTED, 0.85f * entra), false);
    }

    // ---- Emblema + marca (cabecera del Salón) ---------------------------------------------------

    private static void logo(GuiGraphics g, int W, int H, int b, boolean grande, double t, boolean minimo) {
        int lh = Mth.m_14045_(Math.round(H * 0.26f), 56, 150);        // altura del emblema (responsivo a la pantalla)
        int lw = lh * 787 / 1000;
        int ly = b + Math.round(H * 0.08f);
        boolean pequeno = H < 330;      // en pantallas bajas el título va más pequeño
        int nomeY = ly + lh + (grande ? 8 : 5);
        int esc = pequeno ? 2 : 3;

        // Entrada escalonada (antes en mínimo): el emblema, luego la marca y por último la línea
        // de sub; todo se desvanece entre 3.8 y 4.4 s.
        double inicio = minimo ? 0.3 : 0.7;
        double sai = 1.0 - ss(3.8, 4.4, t);
        float ue = (float) (ss(inicio, inicio + 0.8, t) * sai);
        float un = (float) (ss(inicio + 0.3, inicio + 1.1, t) * sai);
        float us = (float) (ss(inicio + 0.7, inicio + 1.4, t) * sai);

        if (ue > 0.01f) {
            // In full mode the emblem grows from 96% to 100% of its size during its entrance.
            float fator = minimo ? 1f : (float) (0.96 + 0.04 * cubicOut((t - inicio) / 0.9));
            int w = Math.round(lw * fator), h = Math.round(lh * fator);
            emblema(g, W / 2 - w / 2, ly + lh / 2 - h / 2, w, h, ue);
        }
        if (un > 0.01f) {
            int dy = minimo ? 0 : Math.round(6.0f * (1.0f - un));
            ChampionsTitleText.titleCentered(g, TextosCena.ct("marca"), W / 2f, nomeY + dy, 0xFFFFFFFF, un, esc, CYAN);
        }
        if (us > 0.01f) {
            Font font = Minecraft.m_91087_().f_91062_;
            Component s = TextosCena.ct("marca.sub");
            g.m_280614_(font, s, W / 2 - font.m_92852_(s) / 2, nomeY + 9 * esc + (grande ? 6 : 4), ChampionsMenuTheme.alpha(MUTED, 0.95f * us), true);
        }
    }

    /** Emblema a la intensidad indicada (fundido propio de la escena). */
    private static void emblema(GuiGraphics g, int x, int y, int w, int h, float alfa) {
        if (alfa <= 0.01f) return;
        RenderSystem.enableBlend();
        // Shader colour is global render state. It is reset to opaque white right after drawing so
        // later draws are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, Math.min(1f, alfa));
        g.m_280411_(EMBLEMA, x, y, w, h, 0, 0, EMB_W, EMB_H, EMB_W, EMB_H);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    // ---- Cartel ---------------------------------------------------------------------------------

    private static void cartao(GuiGraphics g, int W, int H, boolean grande, boolean minimo) {
        double u = agora() - cartaoT0;
        float e = (float) ((minimo ? ss(0, 0.25, u) : cubicOut(u / 0.42))
                * (cartaoSai >= 0 ? (1 - ss(0, 0.3, agora() - cartaoSai)) : 1));
        // Once the exit fade reaches zero the card switches itself off. Without an exit, a
        // near-zero value only happens at the very start, so the card is kept.
        if (e <= 0.01f) { if (cartaoSai >= 0) cartaoT0 = -1; return; }
        int w = Mth.m_14045_(Math.round(W * 0.46f), 200, 400);
        int h = grande ? 34 : 26;
        int x = W / 2 - w / 2;
        int y = Math.round(H * 0.70f) + (minimo ? 0 : Math.round(10.0f * (1.0f - e)));
        int tint = cartaoCor;
        ChampionsMenuTheme.plate(g, x, y, w, h, 5, ChampionsMenuTheme.alpha(0xFF101B27, 0.85f * e));
        g.m_280509_(x + 3, y + h - 2, x + w - 5, y + h - 1, ChampionsMenuTheme.alpha(GOLD, 0.9f * e));
        g.m_280509_(x + 2, y + 5, x + 3, y + h - 5, ChampionsMenuTheme.alpha(tint, 0.95f * e));
        g.m_280509_(x + 5, y, x + Math.min(w - 5, 44), y + 1, ChampionsMenuTheme.alpha(tint, 0.8f * e));

        float esc = h >= 30 ? 2.0f : 1.5f;
        Font font = Minecraft.m_91087_().f_91062_;
        Component nome = TextosCena.c(cartaoNome), resto = TextosCena.c(" · " + cartaoResto);
        int wn = ChampionsTitleText.width(font, nome, esc), wr = font.m_92852_(resto);
        int x0 = x + w / 2 - (wn + wr) / 2;
        ChampionsTitleText.title(g, nome, x0, y + Math.round(h / 2f - 9f * ChampionsTitleText.snap(esc) / 2f) + 1, 0xFFFFFFFF, e, esc, tint);
        g.m_280614_(font, resto, x0 + wn, y + (h - 8) / 2 + 1, ChampionsMenuTheme.alpha(TEXT, e), true);

        // Brillo que recorre el cartel durante la entrada.
        double kk = (u - 0.12) / 0.5;
        if (!minimo && kk > 0 && kk < 1) {
            int bx = (int) (x - 30 + kk * (w + 60));
            g.m_280588_(Math.round(x * escala), Math.round(y * escala), Math.round((x + w) * escala), Math.round((y + h) * escala));
            g.m_280024_(bx - 18, y, bx, y + h, 0x00FFF4D6, ChampionsMenuTheme.alpha(0xFFFFF4D6, 0.22f * e));
            g.m_280024_(bx, y, bx + 18, y + h, ChampionsMenuTheme.alpha(0xFFFFF4D6, 0.22f * e), 0x00FFF4D6);
            g.m_280618_();
        }
    }

    // ---- Selo de bienvenida ---------------------------------------------------------------------

    private static void selo(GuiGraphics g, int W, int H, int b, boolean minimo) {
        double u = agora() - seloT0;
        // Entrada y fundido de salida entre 2.4 y 3 s.
        float alfa = (float) ((minimo ? ss(0, 0.3, u) : cubicOut(u / 0.42)) * (1 - ss(2.4, 3.0, u)));
        // The card is dropped only after the full 3 s. The fade already brings alpha to 0 at 3.0
        // s, so this only clears the state.
        if (u > 3.0) { seloT0 = -1; return; } // ya se vio entero
        if (alfa <= 0.01f) return;

        int esc = H >= 330 ? 3 : 2;
        int y = b + Math.round(H * 0.16f) - (minimo ? 0 : Math.round(8.0f * (1.0f - alfa)));
        Component txt = TextosCena.ct(seloNovo ? "bemvindo.novo" : "bemvindo.volta");
        Font font = Minecraft.m_91087_().f_91062_;

        // Reserva sitio en el marco de overlays; si no cabe en ningún desplazamiento, no se pinta.
        if (reservar) {
            // The box is as wide as the wider of the title and the subtitle, plus 16 units of
            // padding. It is taller when there is a subtitle.
            int bw = Math.max(ChampionsTitleText.width(font, txt, esc), seloSub.isEmpty() ? 0 : font.m_92852_(TextosCena.c(seloSub))) + 16;
            int bh = Math.round(9f * ChampionsTitleText.snap(esc)) + (seloSub.isEmpty() ? 8 : 20);
            // The three offsets are tried moving downwards in 28-unit steps. If none fits, the
            // seal is skipped for this frame only and is tried again on the next one.
            Integer dy = lugar("entrada_selo", W / 2 - bw / 2, y - 3, bw, bh, 0, 28, 56);
            if (dy == null) return;
            y += dy;
        }
        ChampionsTitleText.titleCentered(g, txt, W / 2f, y, 0xFFFFFFFF, alfa, esc, GOLD);

        // La raya crece desde el centro hacia afuera.
        int sy = Math.round(y + 9f * ChampionsTitleText.snap(esc) + 5f);
        // The rule under the title grows to 60% of the title width over 0.6 s.
        int lw = (int) Math.round(ChampionsTitleText.width(font, txt, esc) * 0.6 * cubicOut(u / 0.6));
        g.m_280509_(W / 2 - lw / 2, sy, W / 2 + lw / 2, sy + 1, ChampionsMenuTheme.alpha(GOLD, 0.85f * alfa));
        if (!seloSub.isEmpty()) {
            Component s = TextosCena.c(seloSub);
            g.m_280614_(font, s, W / 2 - font.m_92852_(s) / 2, sy + 4, ChampionsMenuTheme.alpha(MUTED, 0.95f * alfa), true);
        }
    }

    // ---- Aviso genérico ------------------------------------------------------------------------

    private static void aviso(GuiGraphics g, int W, int H, int b, boolean grande) {
        double u = agora() - avisoT0;
        // An empty text or an elapsed 2.6 s both switch the notice off.
        if (u > 2.6 || avisoTexto.isEmpty()) { avisoT0 = -1; return; }
        float alfa = (float) (ss(0, 0.2, u) * (1 - ss(2.1, 2.6, u)));
        Font font = Minecraft.m_91087_().f_91062_;
        int base = H - b - (grande ? 8 : 5);
        int ah = grande ? 18 : 14;
        int wMax = Mth.m_14045_(Math.round(W * 0.60f), 220, 420);
        Component s = TextosCena.c(avisoTexto);
        int w = Math.min(wMax, font.m_92852_(s) + 16);
        int x = W / 2 - w / 2, y = base - (grande ? 50 : 40);
        if (reservar) {
            // The notice is moved upwards one box height plus a 6-unit gap at a time, so it stays
            // clear of the bottom bar.
            Integer dy = lugar("entrada_aviso", x, y, w, ah, 0, -(ah + 6), -2 * (ah + 6));
            if (dy == null) return;
            y += dy;
        }
        ChampionsMenuTheme.panel(g, x, y, w, ah, CYAN, 0.9f * alfa);
        g.m_280614_(font, s, W / 2 - font.m_92852_(s) / 2, y + (ah - 8) / 2, ChampionsMenuTheme.alpha(TEXT, alfa), false);
    }
}
