package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.rede.ArmasEstilosS2C;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD do sistema de armas: popups, contador de golpes, efeitos de tela (clarão, linhas,
 * vinheta), mecânica do estilo em torno da mira e o painel do estilo atual.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasHud {
    public static final int RED = 0xFFE8655A;

    private ArmasHud() {}

    static final Object DONO = new Object();
    static final int PRIORIDADE = 20;

    // ---- popup grande ----
    private static String popTxt; private static int popCor; private static float popT = 1e9f, popDur = 700f, popEsc = 2f;

    // combo de golpes
    private static int combo; private static float comboT = 1e9f;
    private static float estaloT = 1e9f, estaloDur = 150f, tropecoT = 1e9f;
    // animação do nome do estilo e flash "FLUXO!" na troca
    private static float estiloPop;
    private static float fluxo;
    // ecos de clarão/linhas/vinheta (decaem a cada frame)
    private static float linhas, clarao, vinheta;

    private static final Map<String, Component> CACHE = new HashMap<>();
    /** instante ({@link FightClock#now()}) do último popup grande: âncora da animação do headline. */
    private static float popAt = Float.NaN;

    /** Contador de golpes do combo. */
    private static final FightScreen.Counter CONTA = new FightScreen.Counter();

    static void reiniciar() {
        // 1e9f marks a timer as long expired: it is far beyond every duration checked below, so
        // the popup, combo, hit-stop and stumble all read as inactive until something sets them
        // back to 0.
        tropecoT = estaloT = comboT = popT = 1e9f;
        combo = 0; fluxo = estiloPop = vinheta = clarao = linhas = 0f;
        popAt = Float.NaN;
        CONTA.reset();
    }

    /** O HUD roda por frame (no {@link #PINTOR}); nada a fazer por tick. */
    static void tick() {
    }

    /** Texto traduzido pela chave, ou o padrão quando a chave não existe. */
    static String texto(String chave, String padrao) {
        String k = "gui.dragonminez.armas." + chave;
        return I18n.m_118936_(k) ? I18n.m_118938_(k) : padrao;
    }

    private static Component comp(String s) {
        Component c = CACHE.get(s);
        if (c == null) {
            // The whole map is cleared once it passes 256 entries. Labels built from numbers, such
            // as combo counts and blade percent, keep making new strings, and this keeps the cache
            // bounded.
            if (CACHE.size() > 256) CACHE.clear();
            c = Component.m_237113_(s).m_130948_(FightScreen.style());
            CACHE.put(s, c);
        }
        return c;
    }

    // ============================================================
    // Hooks públicos
    // ============================================================

    public static void pop(String texto, int cor, int duracaoMs, float escala) {
        popTxt = texto; popCor = cor; popT = 0f; popDur = duracaoMs; popEsc = escala;
        popAt = FightClock.now();   // âncora da animação
    }

    /** Clarão/linhas/vinheta: fica o maior valor pedido. */
    public static void clarao(float f) { clarao = Math.max(clarao, f); }
    /**
     * Taking the max means a weaker request never cuts short a stronger echo that is still
     * decaying.
     */
    public static void linhas(float f) { linhas = Math.max(linhas, f); }
    public static void vinheta(float f) { vinheta = Math.max(vinheta, f); }

    /** +1 golpe no combo; o combo zera após 1800 ms sem acerto. */
    static void acerto(double dano) { if (comboT > 1800f) combo = 0; combo++; comboT = 0f; }
    /** Inicia o estalo (hit-stop) com duração mínima de 60 ms. */
    static void estalo(double durMs) { estaloT = 0f; estaloDur = (float) Math.max(60, durMs); }
    /** Encerra o estalo na hora. */
    static void estaloFim() { estaloT = 1e9f; }
    /** Mostra o aviso de tropeço. */
    static void tropeco() { tropecoT = 0f; }
    /** Troca de estilo: pulsa o nome e, em fluxo, acende o "FLUXO!". */
    static void trocouEstilo(boolean fluxo) {
        estiloPop = 1f;
        if (fluxo) { ArmasHud.fluxo = 1f; }
    }

    // ============================================================
    // Render
    // ============================================================

    /** Pintor registrado no {@link FightScreen}. */
    static final FightScreen.Painter PINTOR = new FightScreen.Painter() {
        @Override public boolean active(float now) {
            // popup, combo vivo, ecos ainda visíveis ou mecânica de corpo no centro
            return (popT < popDur) || (combo > 1 && comboT < 1800f)
                    || linhas > 0.01f || clarao > 0.01f || vinheta > 0.01f
                    || centro();
        }
        // The center is claimed for a combo only up to 1600 ms (comboVivo), while active keeps
        // painting it until 1800 ms.
        @Override public boolean claimsCenter(float now) {
            // reclama o centro só com mecânica ou combo vivo e sem cena na tela
            return (centro() || comboVivo()) && !cenaNaTela();
        }
        @Override public void paint(GuiGraphics g, float now, int w, int h) {
            // While a scene owns the screen, desenhar is not called, so the timers and echoes
            // freeze; the 100 ms cap on dt keeps them from jumping when drawing resumes.
            if (cenaNaTela()) return;
            desenhar(g, now, w, h);
        }
    };
    /** Folga acima da mira para a caixa da carga/estado. */
    private static final int ACIMA = 14;

    private static boolean comboVivo() {
        return combo > 1 && comboT < 1600f;
    }

    /** Posição da mira; o centro da tela quando não houver. */
    private static float[] mira(int w, int h) {
        float[] r = null;
        try { r = ChampionsCrosshair.reticle(); }
        catch (RuntimeException | LinkageError e) { r = null; }
        // Falls back to the screen center when the reticle is null, has fewer than two values, or
        // its lookup throws.
        return r != null && r.length >= 2 ? r : new float[] { w / 2f, h / 2f };
    }

    /**
     * Mecânica de corpo que ocupa o centro: carga, carga guardada, estados 2 e 14, ritmo,
     * estalo e tropeço.
     */
    private static boolean centro() {
        if (!ArmasCliente.donoLocal()) return false;
        ArmasCorpo c = ArmasCliente.corpoLocal();
        Lutador L = c == null ? null : c.L;
        return L != null && (L.carregando
                || L.cargaNivel > 0 || L.cargaGuardada > 0 || L.estado == 2
                || L.estado == 14
                || L.ritmoNivel > 0
                || estaloT < estaloDur || tropecoT < 500f);
    }

    /** Há cena ocupando a tela. */
    static boolean cenaNaTela() {
        // Any failure is treated as no scene, so the HUD keeps drawing.
        try { return ChampionsPlayerBarsEvent.sceneOwnsScreen(); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    /** Caixa posicionada pela moldura de overlays; null = não coube. */
    private static OverlayPacking.Box caixa(String tag, int w, int h, int x, int y) {
        // Null covers both a box that did not fit and a failure; every caller then skips that
        // element.
        try { return ChampionsOverlayFrame.placeLate("armas:" + tag, w, h, x, y); }
        catch (RuntimeException | LinkageError e) { return null; }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void aoDesenharHud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing without a local player, while a screen is open, or when either of the two
        // option flags is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.f_91066_.f_92063_) return;
        if (!ArmasCliente.donoLocal()) return;                       // sem corpo de armas: nada a mostrar
        if (cenaNaTela()) return;
        // Failures inside these two gates are ignored and drawing goes on.
        try {
            if (TabListGate.hidesHud()) return;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return;
        } catch (RuntimeException | LinkageError ignored) {
            // segue desenhando
        }
        ArmasCorpo c = ArmasCliente.corpoLocal();
        GuiGraphics g = e.getGuiGraphics();
        // painel do estilo no canto inferior esquerdo
        estilo(g, c, c == null ? null : c.L, g.m_280182_(), g.m_280206_(), System.nanoTime() / 1e6f);
    }

    /** Instante (ns) do último frame desenhado, para o delta de tempo. */
    private static long ultimoNs;
    /** Corpo do desenho do pintor. */
    private static void desenhar(GuiGraphics g, float agora, int w, int h) {
        long ns = System.nanoTime();
        // dt is in milliseconds, 0 on the very first frame and capped at 100, so a 5 s gap between
        // frames advances every timer by only 100 ms.
        float dt = ultimoNs == 0 ? 0f : Math.min(100f, (ns - ultimoNs) / 1e6f);
        ultimoNs = ns;
        popT += dt; comboT += dt; estaloT += dt; tropecoT += dt;
        // The combo also resets here, so the counter clears even without a new hit.
        if (comboT > 1800f) combo = 0;
        // Each echo falls linearly from 1 to 0 over its divisor: style pulse 250 ms, FLUXO 900 ms,
        // lines 520 ms, flash 140 ms, vignette 600 ms. Larger requested values take longer, and
        // drawing clamps them to 1.
        estiloPop = Math.max(0, estiloPop - dt / 250f);
        fluxo = Math.max(0, fluxo - dt / 900f);
        linhas = Math.max(0, linhas - dt / 520f);
        clarao = Math.max(0, clarao - dt / 140f);
        vinheta = Math.max(0, vinheta - dt / 600f);

        // t is absolute nanoTime in ms and only sets animation phase. agora comes from FightClock
        // and drives the headline and counter.
        float t = ns / 1e6f;
        if (FightScreen.effects()) {
            if (vinheta > 0.01f) FightScreen.vignette(g, w, h, Math.min(1f, vinheta));
            if (linhas > 0.01f) FightScreen.speedLines(g, w, h, Math.min(1f, linhas) * 0.6f, t / 1000f);
        }

        ArmasCorpo c = ArmasCliente.corpoLocal();
        Lutador L = c == null ? null : c.L;
        if (ArmasCliente.donoLocal() && L != null) {
            porEstilo(g, c, L, w, h, t);
        }

        // popup grande do centro
        if (popTxt != null && popT < popDur && !Float.isNaN(popAt)) {
            FightScreen.headline(popAt);
            float k = popT / popDur;
            // Scale starts at 1.35 and settles to 1 by one sixth of the duration: about 117 ms for
            // a 700 ms popup.
            float e = 1f + 0.35f * Math.max(0f, 1f - k * 6f);   // pulso
            // Fully opaque for 70% of the duration, then a linear fade to 0. For 700 ms the fade
            // starts at 490 ms.
            float a = (k < 0.7f ? 1f : 1f - (k - 0.7f) / 0.3f); // some no fim
            a *= FightScreen.headlineAlpha(popAt, agora);
            float y = FightScreen.headlineY(popAt, w, h, h * 0.24f, popEsc, 0.0f);
            // 0.004 is about 1/255, the smallest alpha that still shows.
            if (a > 0.004f)
                FightScreen.title(g, comp(popTxt), w / 2f, y, popEsc, e, popCor & 0xFFFFFF,
                        0x101B27, a, w * 0.7f);
        }

        // contador de golpes do combo
        float ca = CONTA.step(agora, comboVivo(), combo);
        if (ca > 0.004f) {
            float[] onde = FightScreen.rightCounter("armas:combo", 54, 32,
                    w - 34f, h * 0.42f + 9f);
            // When the counter slot is unavailable, the counter is reset so it starts fresh once
            // space returns.
            if (onde == null) { CONTA.reset(); } else {
                // Scale is 1.3 right after a hit and settles to 1 within 120 ms.
                float punch = 1f + Math.max(0, 1f - comboT / 120f) * 0.3f; // estala -> assenta
                float x = onde[0], y = onde[1] - 5f;
                FightScreen.label(g, comp(String.valueOf(CONTA.value())), x, y, 2.2f * punch,
                        0xFFFFFF, 0x101B27, ca);
                FightScreen.label(g, comp(texto("hud.golpes", "GOLPES")), x, y + 14f, 0.8f,
                        0xEBC568, 0x101B27, ca);
            }
        }

        // clarão em tela cheia, mais fraco sem impact frames
        if (clarao > 0.01f && FightScreen.effects()) {
            // The flash drops to 30% intensity when impact frames are off.
            float kc = FightScreen.impactFramesOn() ? 1f : 0.3f;
            g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFF, Math.min(1f, clarao) * kc));
        }

        ArmasExtras.hud(ArmasCtx.get(), g, agora, w, h);
    }

    /** Seção do HUD: estilo atual (ou arma base), forma do Ki e barra de Ki. */
    private static void estilo(GuiGraphics g, ArmasCorpo c, Lutador L, int w, int h, float t) {
        ArmasEstilosS2C s = ArmasCliente.estilos();
        if (s == null) return;
        // com os dois estilos no Lutador, vale o índice dele; senão, o do pacote
        int idx = (L != null && L.estilos != null && L.estilos.length == 2)
                ? L.estiloIdx : s.ativo();
        int ativo = (L != null && L.estilos != null && L.estilos.length == 2)
                ? L.estilos[Mth.m_14045_(idx, 0, 1)]
                : (s.ativo() == 1 ? s.b() : s.a());
        int outro = (L != null && L.estilos != null && L.estilos.length == 2)
                ? L.estilos[1 - Mth.m_14045_(idx, 0, 1)]
                : (s.ativo() == 1 ? s.a() : s.b());
        // arma base, quando houver, toma o lugar do estilo no painel
        int base = L == null ? -1 : Rodada3.base(L);
        // A base weapon, when present, replaces the active style both as the panel title and for
        // the Ki check.
        int emUso = base >= 0 ? base : ativo;
        boolean ki = "ki".equals(ArmasCliente.grupo(emUso));
        // The Ki panel is 12 px taller to fit the bar along its bottom edge.
        int pw = 132, ph = ki ? 52 : 40;
        // The extra 70 px reserves room for the side labels drawn at x + pw + 4.
        OverlayPacking.Box b = caixa("estilo", pw + 70, ph, 8, h - ph - 30);
        if (b == null) return;          // não coube: fica mudo
        int x = b.x(), y = b.y();
        String meio = FightScreen.key(ArmasEntradaCliente.TROCA).getString();
        Locale R = Locale.ROOT;
        if (base >= 0) {
            ChampionsMenuTheme.panel(g, x, y, pw, ph, 0xFF94CFE2, 0.92f);
            rotulo(g, texto("hud.arma", "ARMA"), x + 8, y + 5, 0.75f,
                    0xFF8C9DAC, 1f);
            rotulo(g, nomeFamilia(base).toUpperCase(R), x + 8, y + 15,
                    1f + estiloPop * 0.15f, 0xFF94CFE2, 1f);
            if (ativo >= 0)
                rotulo(g, ArmasCliente.nomeEstilo(ativo).toUpperCase(R),
                        x + 8, y + 26, 0.8f, 0xFF8C9DAC, 0.85f);
        } else {
        // tom muda enquanto o fluxo está ativo
        int tom = fluxo > 0 ? 0xFF94CFE2 : 0xFFEBC568;
        ChampionsMenuTheme.panel(g, x, y, pw, ph, tom, 0.92f);
        LocalPlayer jl = Minecraft.m_91087_().f_91074_;
        boolean preso = jl != null && ArmasArma.trocaBloqueada(jl);
        rotulo(g, preso ? texto("hud.estilo_da_arma", "ESTILO DA ARMA")
                        : texto("hud.estilo", "ESTILO") + "  ·  " + meio + " " + texto("hud.troca", "TROCA"),
                x + 8, y + 5, 0.75f, 0xFF8C9DAC, 1f);
        rotulo(g, ArmasCliente.nomeEstilo(ativo).toUpperCase(R),
                x + 8, y + 15, 1f + estiloPop * 0.15f, 0xFFEBC568, 1f);
        // While swapping is locked, the swap hint and the second style are hidden.
        if (!preso && outro >= 0 && outro != ativo)   // troca bloqueada: sem "outro" estilo
            rotulo(g, ArmasCliente.nomeEstilo(outro).toUpperCase(R),
                    x + 8, y + 26, 0.8f, 0xFF8C9DAC, 0.85f);
        }
        if (ki) {
            String v = ArmasCliente.campo(emUso, "variante");
            String forma = "ceifa".equals(v) ? texto("hud.ki_ceifa", "CEIFA")
                    : "lanca".equals(v) ? texto("hud.ki_lanca", "LANÇA")
                    : texto("hud.ki_lamina", "LÂMINA");
            rotulo(g, "KI · " + forma, x + pw + 4, y + 4, 0.8f, 0xFF94CFE2, 1f);
        }
        if (fluxo > 0)
            rotulo(g, texto("hud.fluxo", "FLUXO!"),
                    x + pw + 4, y + 14, 1.2f, 0xFF94CFE2, Math.min(1f, fluxo * 2f));
        // barra de Ki e alerta de lâmina estilhaçada
        if (ki && L != null) {
            // When kiMax is 0 or less, the body's kiPct is used, or 0 without a body.
            float k = L.kiMax > 0 ? (float) (L.ki / L.kiMax) : (c != null ? c.kiPct : 0f);
            // A negative time means the blade is intact, and MAX_VALUE means it stays shattered
            // indefinitely. Any other time counts only while the predicted world clock is below
            // it, so without a world the blade does not read as shattered.
            boolean apagada = L.laminaApagadaAte >= 0 && (L.laminaApagadaAte == Double.MAX_VALUE
                    || (ArmasPrevisao.mundo() != null && ArmasPrevisao.mundo().agora < L.laminaApagadaAte));
            // barra na beirada inferior do painel
            int by = y + ph - 10, bw = pw - 30;
            ChampionsMenuTheme.plate(g, x + 22, by - 1, bw + 2, 4, 1, 0xF0101B27);
            g.m_280509_(x + 23, by, x + 23 + bw, by + 2, 0x993C5060);
            // Alternates between red and white every 100 ms.
            int cor = apagada ? ((int) (t / 100f) % 2 == 0 ? RED : 0xFFFFFFFF)
                    : (k < 0.2f ? 0xFFEBC568 : 0xFF94CFE2);
            g.m_280509_(x + 23, by, x + 23 + Math.round(bw * Mth.m_14036_(k, 0f, 1f)), by + 2, cor);
            rotulo(g, "KI", x + 8, by - 2, 0.75f, 0xFF94CFE2, 1f);
            // The blade bonus comes from comprimento above 1: 1.25 shows +25%, and 40% or more
            // turns gold.
            int pct = (int) Math.round((L.comprimento - 1.0) * 100);
            if (apagada)
                rotulo(g, texto("hud.estilhacada", "LÂMINA ESTILHAÇADA"),
                        x + pw + 4, by - 3, 0.8f, RED, 1f);
            else if (pct > 0)
                rotulo(g, texto("hud.lamina", "LÂMINA") + " +" + pct + "%",
                        x + pw + 4, by - 3, 0.8f, pct >= 40 ? 0xFFEBC568 : 0xFF94CFE2, 1f);
        }
    }

    /** Nome da família do estilo via lang ({@code familia.<chave>}); sem família, o trecho do
     *  nome depois do '·' (ou o nome inteiro, se não houver '·'). */
    static String nomeFamilia(int i) {
        String fam = ArmasCliente.campo(i, "familia");
        String nome = ArmasCliente.nomeEstilo(i);
        // For "Foo · Bar" the fallback is "Bar"; without a '·' it is the whole name.
        int k = nome.indexOf('·');
        String padrao = k >= 0 ? nome.substring(k + 1).trim() : nome;
        return fam == null ? padrao : texto("familia." + fam, padrao);
    }

    /**
     * Mecânica por estilo em torno da mira: carga na "pesada"; estalo, ritmo, guard point e
     * tropeço no "iai".
     */
    private static void porEstilo(GuiGraphics g, ArmasCorpo c, Lutador L, int w, int h, float t) {
        float[] m = mira(w, h);
        float cx = m[0], cy = m[1];
        String mec = ArmasCliente.estiloDe(c);   // mecânica do estilo ativo

        if ("pesada".equals(mec)) {
            int n = L.cargaNivel;
            if (L.carregando || n > 0) {
                // três barras de nível acima da mira
                OverlayPacking.Box b = caixa("mira", 120, 20,
                        Math.round(cx) - 60, Math.round(cy) - ACIMA - 20);
                if (n >= 3) estrela(g, cx, cy, 6f + 1.5f * (float) Math.sin(t / 40f),
                        RED, 0.55f, t / 300f);
                // Returning here also skips the stored-charge warning below for this frame. The
                // level-3 star above is still drawn.
                if (b == null) return;
                float bx = b.x() + b.width() / 2f, by = b.y();
                double[] N = niveis(L);
                for (int i = 0; i < 3; i++) {
                    double de = i > 0 ? N[i - 1] : 0;
                    // Each segment fills between the previous threshold and its own. With the
                    // defaults, cargaMs 575 leaves segment 0 full and segment 1 half full (350 to
                    // 800).
                    float k = (float) Mth.m_14008_((L.cargaMs - de) / (N[i] - de), 0, 1);
                    int x = Math.round(bx - 22f + i * 15), y = Math.round(by + 4f);
                    ChampionsMenuTheme.plate(g, x - 1, y - 1, 14, 5, 1, 0xF0101B27);
                    g.m_280509_(x, y, x + 12, y + 3, 0x993C5060);
                    int cor = i == 2 ? RED
                            : i == 1 ? 0xFFF4DC96 : 0xFFEBC568;
                    // While the charge is predicted locally and still running, the segments fill
                    // smoothly. Otherwise they show only whole levels reached.
                    float enche = c.previsto && L.carregando ? k : (n > i ? 1f : 0f);
                    g.m_280509_(x, y, x + Math.round(12f * enche), y + 3, cor);
                }
                String txt = n > 0 ? texto("hud.carga", "CARGA") + " " + n
                                + (n >= 3 ? "  ·  " + texto("hud.inaparavel", "INAPARÁVEL") : "")
                                : texto("hud.carga", "CARGA");
                FightScreen.label(g, comp(txt), bx, by + 15f, 0.8f,
                        (n >= 3 ? RED : 0xFFEBC568) & 0xFFFFFF,
                        0x101B27, 1f);
            }
            // aviso de carga guardada, perto da base da tela
            if (L.cargaGuardada > 0) {
                OverlayPacking.Box b = caixa("impacto", 150, 12, Math.round(cx) - 75, h - 76);
                if (b != null) FightScreen.label(g,
                        comp(texto("hud.impacto_pronta", "IMPACTO: CARGA 1 PRONTA")),
                        b.x() + b.width() / 2f, b.y() + 6, 0.8f, 0xEBC568, 0x101B27,
                        0.75f + 0.25f * (float) Math.sin(t / 90f));
            }
        } else if ("iai".equals(mec)) {
            // estalo: estrelas na mira que crescem e apagam durante o hit-stop
            float k = estaloT / Math.max(60f, estaloDur);
            if (k < 1f) {
                // As e fades, the outer star grows from radius 4 to 7.5 with ease-out, and both
                // stars fade with it.
                float e = 1f - k, R = 4f + 3.5f * (1f - e * e), giro = t / 180f;
                estrela(g, cx, cy, R, 0xFFFFFFFF, e, giro);
                estrela(g, cx, cy, 3f, 0xFF94CFE2, e, -t / 120f);
            }
            // nível de ritmo à esquerda da mira
            if (L.ritmoNivel > 0) {
                OverlayPacking.Box b = caixa("ritmo", 64, 14, Math.round(cx) - 12 - 64, Math.round(cy) - 7);
                if (b != null) rotulo(g, texto("hud.ritmo", "RITMO") + " ×" + L.ritmoNivel,
                        b.x() + 2, b.y() + 3, 0.9f + 0.12f * L.ritmoNivel,
                        L.ritmoNivel >= 3 ? 0xFFEBC568 : 0xFF94CFE2, 1f);
            }
            // guard point: anel na mira, branco e mais grosso quando ativo
            if (L.estado == 14) {
                FightScreen.ring(g, cx, cy, L.gpAtivo ? 7f : 6.5f,
                        L.gpAtivo ? 1.5f : 1f, L.gpAtivo ? 0xFFFFFFFF : ChampionsMenuTheme.alpha(0xFF94CFE2, 0.6f));
            }
            // textos de tropeço e guard point acima da mira
            if (tropecoT < 500f || L.estado == 14) {
                // Uses the same "mira" tag as the charge bars. Only one style branch runs per
                // frame.
                OverlayPacking.Box b = caixa("mira", 120, 20,
                        Math.round(cx) - 60, Math.round(cy) - ACIMA - 20);
                if (b == null) return;
                float bx = b.x() + b.width() / 2f;
                if (tropecoT < 500f) FightScreen.label(g,
                        comp(texto("hud.tropeco", "TROPEÇO")), bx, b.y() + 5, 1.1f,
                        0xE8655A, 0x101B27, 1f - tropecoT / 500f);
                if (L.estado == 14) FightScreen.label(g, comp(L.gpAtivo
                                ? texto("hud.guard_point", "GUARD POINT")
                                : texto("hud.aguardar", "AGUARDAR")), bx, b.y() + 15f, 0.8f,
                        (L.gpAtivo ? 0xFFFFFF : 0xFF94CFE2) & 0xFFFFFF,
                        0x101B27, 1f);
            }
        }
    }

    /** Níveis da carga (em ms) do estilo ativo, lidos do JSON do estilo. */
    private static double[] niveis(Lutador L) {
        JsonObject e = ArmasCliente.estiloJson(ArmasCliente.indiceAtivo(L));
        // These are the default thresholds in ms. JSON entries replace them in order, and a
        // shorter array keeps the remaining defaults.
        double[] N = { 350.0, 800.0, 1300.0 };
        if (e != null && e.has("carga") && e.getAsJsonObject("carga").has("niveisMs")) {
            JsonArray a = e.getAsJsonObject("carga").getAsJsonArray("niveisMs");
            for (int i = 0; i < 3 && i < a.size(); i++) N[i] = a.get(i).getAsDouble();
        }
        return N;
    }

    // ============================================================
    // Primitivos
    // ============================================================

    private static void rotulo(GuiGraphics g, String txt, int x, int y, float k, int cor, float a) {
        Component c = comp(txt);
        Font font = Minecraft.m_91087_().f_91062_;
        // Alpha is mapped to 0..255, and text is skipped below 4 because it would be invisible.
        int al = (int) (Mth.m_14036_(a, 0f, 1f) * 255);
        if (al < 4) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(k, k, 1f);
        // Alpha goes in the top byte; any alpha already in cor is discarded.
        g.m_280614_(font, c, 0, 0, (al << 24) | (cor & 0xFFFFFF), true);
        g.m_280168_().m_85849_();
    }

    /** Estrela de 4 pontas com as pontas esmaecendo; giro define a rotação. */
    private static void estrela(GuiGraphics g, float cx, float cy, float r, int cor, float alfa, float giro) {
        int c = ChampionsMenuTheme.alpha(cor, alfa), c0 = ChampionsMenuTheme.alpha(cor, 0f);
        for (int i = 0; i < 4; i++) {
            float a = giro + i * ((float) Math.PI / 2f);
            float s = (float) Math.sin(a), co = (float) Math.cos(a);
            // The side vertices sit perpendicular to the point at 22% of the radius. The tip at
            // full radius has alpha 0, so each point fades outward.
            float px = -s * r * 0.22f, py = co * r * 0.22f;
            FightScreen.quad(g, cx, cy, c, cx + px, cy + py, c,
                    cx + co * r, cy + s * r, c0, cx - px, cy - py, c);
        }
    }
}
