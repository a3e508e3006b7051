package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.RetratoFala;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.PlanetBossBar;
import com.dragonminez.champions.client.fala.LegendaFala;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.missoes.cliente.MissoesPerfis;
import com.dragonminez.champions.missoes.cliente.MissoesRetratos;
import com.dragonminez.champions.sagamotor.cliente.TextoRacaCliente;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/** Client-side boss fight overlay: cutscene letterbox bars, authored effect windows, title cards,
 *  dialog lines with portraits and the phase tally. */
public final class BossHud {

    /** Owner token and priority of this HUD's painter. */
    static final Object DONO = new Object();
    static final int PRIORIDADE = 58;

    /* ──── state ─── */

    /** A {@code cartao} title card, a {@code vinheta}, a {@code clarao}, an {@code impacto}, {@code linhas}.
        Pure client-side decorative layer. */
    record Janela(String tipo, float de, float dur, BossFightDef.Json p) {}

    /** An on-screen line of dialog. {@code naCena} marks the one tied to the current cutscene
        (those take the screen); ambient battle chatter doesn't. */
    record Linha(BossFightDef def, BossFightDef.Fala fala, int boss, float de, boolean naCena) {}

    private static final List<Janela> JANELAS = new ArrayList<>();
    private static final Deque<Linha> FILA = new ArrayDeque<>();
    private static Linha linha;
    /** The cutscene currently running, if any. */
    private static BossFightDef.Cena cena;
    /** Tick the between-phase card started at (negative when none), and the phase number/name/data shown. */
    private static float faseDesde = -1f;
    /** Tick the player skipped the cutscene at (negative when not skipped); drives the "waiting" hint. */
    private static float pulouEm = -1f;
    private static int faseNum, fases;
    private static String faseNome = "";
    private static BossFightDef faseDef;

    /* ──── letterbox ─── */

    /** Letterbox bars (off with {@code -Ddragonminez.champions.bossfight.letterbox=false}). */
    static final boolean LETTERBOX = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.bossfight.letterbox", "true"));
    /** Smooth sliding letterbox state (height fraction). */
    private static float barraDe = 0.105f, barraPara = 0.105f, barraEm = -100f, barraDur = 1f;

    /** Last portrait body shown, the line it belonged to and where it came from. */
    private static LivingEntity ultimoCorpo;
    private static Linha ultimaLinha;
    private static RetratoFala.Fonte ultimaFonte;

    private BossHud() {}

    /* ──── painting ─── */

    public static final FightScreen.Painter PINTOR = new FightScreen.Painter() {
        // Active whenever anything could draw, including a fight state with nothing else queued,
        // so the phase tally keeps showing.
        @Override public boolean active(float parcial) {
            return BossCena.cena() != null || linha != null || !FILA.isEmpty() || !JANELAS.isEmpty()
                    || BossFightClient.estado() != null;
        }

        @Override public boolean withChat(float parcial) {
            // Chat may share the screen with a battle line, not with a cutscene
            return LegendaFala.ligada() && linha != null && BossCena.cena() == null;
        }

        @Override public boolean takesOver(float parcial) {
            BossFightDef.Cena cena = BossCena.cena();
            // Takes over the screen only while a screen-taking cutscene runs unskipped.
            return cena != null && cena.toma() && !BossCena.pulada();
        }

        @Override public void paint(GuiGraphics g, float parcial, int w, int h) {
            try {
                pintar(g, parcial, w, h);
            } catch (RuntimeException e) { // NOSONAR — authored overlays are disposable
                LogUtils.getLogger().debug("[DMZ bossfight] hud: {}", e.toString());
            }
        }
    };

    static void novaCena(BossFightDef.Cena cena) {
        BossHud.cena = cena;
        pulouEm = -1f;
        JANELAS.clear();
        // Ambient battle chatter does not outlive a new cutscene. Anything tied to the cutscene does.
        FILA.removeIf(linha -> !linha.naCena());
        if (linha != null && !linha.naCena()) linha = null;
    }

    /* ──── authored effect windows ─── */

    /** End of cutscene */
    static void fimDaCena() {
        cena = null;
        // A card lingers to its end but any other effect window doesn't outlive the cutscene
        JANELAS.removeIf(x -> !"cartao".equals(x.tipo()));
        if (linha != null && linha.naCena()) linha = null;
        FILA.removeIf(Linha::naCena);
    }

    static void pulou() {
        pulouEm = FightClock.tick();
        JANELAS.clear();
        if (linha != null && linha.naCena()) linha = null;
        FILA.removeIf(Linha::naCena);
    }

    static void barrasCena() {
        barraDe = 0.105f;
        barraPara = 0.105f;
        barraEm = -100f;
    }

    static void barras(float alvo, float duracao, float barraEm) {
        // This runs before the fields are overwritten and samples the old slide at the new start
        // tick, so retargeting mid-slide continues from the current height instead of jumping.
        barraDe = barraAltura(barraEm);
        // Target height is held between 4% and 16% of the screen height.
        barraPara = Mth.m_14036_(alvo, 0.04f, 0.16f);
        BossHud.barraEm = barraEm;
        // Held at one tick or more, so the division in barraAltura never divides by zero.
        barraDur = Math.max(1f, duracao);
    }

    /** Animated height fraction */
    private static float barraAltura(float em) {
        // With the reset start of -100 the fraction is already 1 for any current tick, so the bars
        // sit at barraPara (10.5% after barrasCena).
        float x = Mth.m_14036_((em - barraEm) / barraDur, 0f, 1f);
        return barraDe + (barraPara - barraDe) * FightScreen.smooth(x);
    }

    /** Cartoon punchy bounce (overshoot). */
    private static float voltaMola(float fracao) {
        float t = Mth.m_14036_(fracao, 0f, 1f), s = 1.9f;
        // Back-out easing with s = 1.9. It gives 0 at t=0 and 1 at t=1, and peaks near 1.12 around
        // t≈0.56. This is the 12% overshoot that makes the bars snap.
        return 1f + (s + 1f) * (t - 1f) * (t - 1f) * (t - 1f) + s * (t - 1f) * (t - 1f);
    }

    /** Radial colored rim vignette — like {@link FightScreen#vignette} but tinted with an arbitrary
     colour (a {@code vinheta} window's {@code cor}). */
    private static void vinhetaCor(GuiGraphics g, int w, int h, float forca, int cor) {
        if (forca <= 0.004f) return;
        // Opaque colour sits at the outer edge and transparent at the inner radius, so the tint
        // gathers at the rim.
        int interno = FightScreen.argb(forca, cor), fora = FightScreen.argb(0f, cor);
        int segmentos = 48; float cx = w / 2f, cy = h / 2f;
        // The inner radius is 38% of the shorter side. The outer radius is 60% of the diagonal, so
        // the band reaches past the corners.
        float ri = Math.min(w, h) * 0.38f, ro = (float) Math.hypot(w, h) * 0.6f;
        for (int k = 0; k < segmentos; k++) {
            double a = k * Math.PI * 2 / segmentos, b = (k + 1) * Math.PI * 2 / segmentos;
            float c0 = (float) Math.cos(a), s0 = (float) Math.sin(a), c1 = (float) Math.cos(b), s1 = (float) Math.sin(b);
            FightScreen.quad(g,
                    cx + c0 * ri, cy + s0 * ri, fora, cx + c0 * ro, cy + s0 * ro, interno,
                    cx + c1 * ro, cy + s1 * ro, interno, cx + c1 * ri, cy + s1 * ri, fora);
        }
    }

    /** Registers an authored effect window starting at {@code inicio}. */
    static void janela(BossFightDef.Evento evento, float inicio) {
        // Without an authored `dur`, a card lasts 60 ticks and every other window 10.
        float dur = evento.p().f("dur", "cartao".equals(evento.tipo()) ? 60f : 10f);
        JANELAS.add(new Janela(evento.tipo(), inicio, dur, evento.p()));
    }

    /* ──── dialog ──── */

    /** The dialog line on screen at this instant, or null once it has faded. */
    static Linha falaAtiva() {
        Linha c = linha;
        float agora = FightClock.tick();
        // Visible from its start until 8 ticks past its duration. For example, de=100 and dur=40
        // stays active through tick 148.
        return c != null && c.de() <= agora && agora <= c.de() + c.fala().dur() + 8f ? c : null;
    }

    static void fala(BossFightDef def, String chave, int boss, boolean naCena) {
        if (def == null) return;
        BossFightDef.Fala fala = def.falas.get(chave);
        if (fala == null) return;
        Linha nova = new Linha(def, fala, boss, FightClock.tick(), naCena);
        // Background lines wait their turn (or are dropped once two are queued) instead of cutting in.
        // Cutscene lines replace the current one right away.
        if (naCena || linha == null) linha = nova;
        else if (FILA.size() < 2) FILA.addLast(nova);
    }

    static void novaFase(BossFightClient.Estado estado) {
        faseDef = BossFightClient.def();
        // At least one phase keeps the tally width non-negative. Zero phases would give 0*8 +
        // (0-1)*4 = -4.
        fases = Math.max(1, estado.fases());
        // Only a change of phase number starts the between-phase card
        boolean mudou = estado.fase() != faseNum;
        faseNum = estado.fase();
        faseNome = estado.faseNome();
        // Phase 0 is the opening phase and never shows a card. The card shows faseNum + 1, so fase
        // 1 reads as phase 2.
        if (mudou && estado.fase() > 0) faseDesde = FightClock.tick();
    }

    /** Clears every window, line, cutscene and phase state. */
    static void limpar() {
        JANELAS.clear();
        FILA.clear();
        linha = null;
        cena = null;
        faseDesde = -1f;
        faseNum = 0;
        faseNome = "";
    }

    /* ──── render ──── */

    private static void pintar(GuiGraphics g, float parcial, int w, int h) {
        // The clock is advanced by the world partial tick, so every fade and slide below moves
        // smoothly between whole ticks.
        Minecraft mc = Minecraft.m_91087_();
        float parcialMundo = mc.m_91296_();
        float agora = FightClock.tick() + parcialMundo;

        BossFightDef.Cena cena = BossCena.cena();
        // A skipped cutscene counts as no cutscene here, so its bars, skip hint and line placement
        // all stop at once.
        boolean emCena = cena != null && !BossCena.pulada();

        /* Cutscene letterbox bars */
        float alturaBarra = 0f;
        if (emCena && cena.barras()) {
            float tempo = BossCena.tempo(parcialMundo);
            // They open with the scene and roll back before it ends
            float entra = Math.min(1f, tempo / 8f), sai = Math.min(1f, Math.max(0f, (cena.dur() - tempo) / 8f));
            if (LETTERBOX) {
                // The animated bars: a little overshoot on the way in (cartoon snap) that settles, and
                // they roll back at the end of the scene
                float mola = tempo < 7f ? voltaMola(tempo / 7f) : 1f;
                // In the first 7 ticks the overshoot caps the height. In the last 8 ticks the
                // smoothed `sai` ramp shrinks it back to zero.
                alturaBarra = h * barraAltura(agora) * Math.min(mola, FightScreen.smooth(sai));
            } else {
                // Without the animated bars they grow over the first 8 ticks and shrink over the
                // last 8, peaking at 10.5% of the height.
                alturaBarra = h * 0.105f * FightScreen.smooth(Math.min(entra, sai));
            }
            if (alturaBarra > 0.5f) {
                FightScreen.rect(g, 0, 0, w, alturaBarra, 0xFF000000);
                FightScreen.rect(g, 0, h - alturaBarra, w, h, 0xFF000000);
            }
        }

        // ─ cartoon punch windows (fade by themselves) ─
        JANELAS.removeIf(j -> agora > j.de() + j.dur() + 2f);
        for (Janela janela : JANELAS) {
            // The one-tick floor guards against zero or negative authored durations.
            float progresso = (agora - janela.de()) / Math.max(1f, janela.dur());
            if (progresso < 0f || progresso > 1f) continue;
            switch (janela.tipo()) {
                case "clarao" -> {
                    if (!FightScreen.effects()) break; // a white flash is exactly the strobe some players opt out of
                    // Quadratic fade from the full strength. At half progress the default reads
                    // 0.85 × 0.25 ≈ 0.21.
                    float forca = janela.p().f("forca", 0.85f) * (1f - progresso) * (1f - progresso);
                    FightScreen.rect(g, 0, 0, w, h, FightScreen.argb(forca, janela.p().cor("cor", 0xFFFFFF)));
                }
                case "vinheta" -> {
                    if (!FightScreen.effects()) break;
                    // Rim of a tinted colour when `cor` is given, else the plain dark rim
                    float forca = janela.p().f("forca", 0.55f) * (float) Math.sin(Math.PI * progresso);
                    // Checking the raw string tells an absent `cor` apart from an authored black.
                    if (janela.p().s("cor", null) != null) vinhetaCor(g, w, h, forca, janela.p().cor("cor", 0));
                    else FightScreen.vignette(g, w, h, forca);
                }
                case "linhas" -> FightScreen.speedLines(g, w, h, janela.p().f("forca", 0.7f) * (float) Math.sin(Math.PI * progresso), janela.de());
                // The impact frame shows only during the first 60% of its window.
                case "impacto" -> { if (progresso < 0.6f) FightScreen.impactFrame(g, w, h, w / 2f, h / 2f); }
                default -> { /* cartoes are drawn further down */ }
            }
        }

        // The title cards sit on top of the effect layers but below the dialogue and prompts.
        for (Janela janela : JANELAS) if ("cartao".equals(janela.tipo())) cartao(g, w, h, janela, agora);

        // ─ dialog line ─
        if (linha != null && agora > linha.de() + linha.fala().dur() + 8f) {
            linha = FILA.pollFirst();
            if (linha != null) linha = new Linha(linha.def(), linha.fala(), linha.boss(), agora, linha.naCena());
        }
        // A line stamped later than the render time is restarted at now, so its elapsed time,
        // reveal and fade never start negative.
        if (linha != null && linha.de() > agora) linha = new Linha(linha.def(), linha.fala(), linha.boss(), agora, linha.naCena());
        boolean hudVisivel = !TabListGate.hidesHud();
        // Cutscene lines show only during a cutscene, and battle lines only outside one with the
        // HUD visible. A hidden line still ages and expires.
        if (linha != null && (emCena && linha.naCena() || !emCena && hudVisivel)) {
            legenda(g, w, h, linha, agora, emCena, alturaBarra);
        }

        // ─ "skip" hint — only once the cutscene can be skipped, and not in its last ticks ─
        if (emCena && cena.pular() >= 0) {
            float tempo = BossCena.tempo(parcialMundo);
            // The hint hides in the cutscene's last 10 ticks.
            if (tempo >= cena.pular() && tempo < cena.dur() - 10) {
                Component dica = FightScreen.text("bossfight.cena.pular", FightScreen.key(mc.f_91066_.f_92090_));
                // It fades in over 8 ticks up to 75% opacity.
                float alfa = Math.min(1f, (tempo - cena.pular()) / 8f) * 0.75f;
                // Centred 14 px plus half its width from the right edge. Vertically it sits in the
                // middle of the bottom bar, at least 10 px up.
                FightScreen.label(g, dica, w - 14 - mc.f_91062_.m_92852_(dica) / 2f, h - Math.max(10f, alturaBarra / 2f),
                        1f, 0xC8D3DC, -1, alfa);
            }
        }

        // ─ "waiting" hint after a skip, fading out over 40 ticks while the cutscene is still active ─
        if (pulouEm >= 0f && agora - pulouEm < 40f && cena != null) {
            FightScreen.label(g, FightScreen.text("bossfight.cena.esperando"), w / 2f, h - 28,
                    1f, 0xC8D3DC, 0x101418, 0.8f * (1f - (agora - pulouEm) / 40f));
        }

        // ─ boss phase tally ─
        // Not drawn during a cutscene or while the HUD is hidden.
        if (!emCena && hudVisivel && BossFightClient.estado() != null) placaDaFase(g, w, h, agora);
    }

    private static void cartao(GuiGraphics g, int w, int h, Janela janela, float agora) {
        float progresso = (agora - janela.de()) / Math.max(1f, janela.dur());
        // Fades in, holds, and fades out at the end of its window.
        float alfa = Math.min(1f, (agora - janela.de()) / 6f) * Math.min(1f, Math.max(0f, (janela.de() + janela.dur() - agora) / 8f));
        if (alfa <= 0.02f) return;

        int cor = janela.p().cor("cor", faseDef != null ? faseDef.cor : 0xF2C12E);
        String titulo = janela.p().s("titulo", ""), sub = janela.p().s("sub", "");
        // Authored headlines stay as written; in the Abyss or with `maiusculas` they go large and uppercase.
        boolean maiusculas = ChegadaApi.noAbismo() || janela.p().f("maiusculas", 0f) > 0.5f;
        // Uppercase headlines are pushed to at least 78% of the screen height.
        float y = h * (maiusculas ? Math.max(0.78f, janela.p().f("y", 0.4f)) : janela.p().f("y", 0.4f));
        // Zooms in slightly at the start and settles
        float zoom = 1f + 0.18f * (1f - FightScreen.smooth(Math.min(1f, (agora - janela.de()) / 7f)));

        if (!titulo.isEmpty()) {
            Component tComp = Component.m_237115_(titulo);
            if (maiusculas) tComp = Component.m_237113_(tComp.getString().toUpperCase(Locale.ROOT));
            // The scale is capped so the title spans at most 86% of the screen width. The width
            // floor of 1 avoids dividing by zero on an empty translation.
            float escala = Math.min(maiusculas ? Math.max(6.5f, janela.p().f("escala", 3.2f)) : janela.p().f("escala", 3.2f), w * 0.86f / Math.max(1, Minecraft.m_91087_().f_91062_.m_92852_(tComp)));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(w / 2f, y, 0);
            g.m_280168_().m_85841_(zoom, zoom, 1f);
            ChampionsTitleText.titleCentered(g, tComp, 0, -4f * escala, 0xFFF7EC, alfa, escala, cor);
            g.m_280168_().m_85849_();
        }
        if (!sub.isEmpty()) {
            Component legenda = FightScreen.text(sub);
            int lw = Minecraft.m_91087_().f_91062_.m_92852_(legenda) + 24, lh = 14;
            // The band slides in from the right.
            float deslize = (1f - FightScreen.smooth(Math.min(1f, (agora - janela.de() - 4f) / 8f))) * 40f;
            int lx = Math.round(w / 2f - lw / 2f + deslize), ly = Math.round(y + 22);
            ChampionsMenuTheme.plate(g, lx, ly, lw, lh, 4, ChampionsMenuTheme.alpha(0x0B0F14, 0.78f * alfa));
            ChampionsMenuTheme.plate(g, lx, ly + lh - 1, lw, 1, 0, ChampionsMenuTheme.alpha(cor, alfa));
            FightScreen.label(g, legenda, w / 2f + deslize, ly + lh / 2f + 1, 1f, 0xE4EDF3, -1, alfa);
        }
    }

    /* ──── dialog line ──── */

    private static void legenda(GuiGraphics g, int w, int h, Linha linha, float agora, boolean naCena, float alturaBarra) {
        if (LegendaFala.ligada()) { legendaRodape(g, w, h, linha, agora, naCena, alturaBarra); return; }
        Font font = Minecraft.m_91087_().f_91062_;
        BossFightDef.Fala fala = linha.fala();
        float passado = agora - linha.de();
        // Fades in over 4 ticks and out over the 8 ticks after the authored duration.
        float alfa = Math.min(1f, passado / 4f) * Math.min(1f, Math.max(0f, (fala.dur() + 8 - passado) / 8f));
        if (alfa <= 0.02f) return;
        int cor = linha.def().cor;
        String texto = ((Component) Component.m_237115_(TextoRacaCliente.chave(fala.texto()))).getString();
        // Typewriter reveal of about 1.45 characters per tick with a 2-character head start,
        // clamped to the text. At 10 ticks, round(16.5) = 17 characters.
        int revelados = Mth.m_14045_(Math.round(passado * 1.45f + 2), 0, texto.length());
        MutableComponent exibida = Component.m_237113_(texto.substring(0, revelados))
                .m_130948_(FightScreen.style());
        Component nome = nomeDe(linha);

        int tamanho = naCena ? 46 : 34, margem = 8;
        int larg = Math.min(naCena ? 420 : 300, w - 40);
        int larguraTexto = larg - tamanho - margem * 3;
        // The full text is wrapped to size the box, so the box doesn't grow as characters appear.
        // Only the revealed part is drawn.
        List<FormattedCharSequence> linhas = font.m_92923_(Component.m_237113_(texto).m_130948_(FightScreen.style()), larguraTexto);
        List<FormattedCharSequence> atuais = font.m_92923_(exibida, larguraTexto);
        // The box is tall enough for the portrait plus margins, or 16 px plus 10 px per wrapped
        // line plus a margin, whichever is larger.
        int alt = Math.max(tamanho + margem * 2 - 4, 16 + linhas.size() * 10 + margem);
        int x = naCena ? (w - larg) / 2 : 12;
        // A cutscene line stands over the letterbox bar; a battle one sits near the bottom-left.
        int yBase = naCena ? Math.round(h - Math.max(alturaBarra, h * 0.105f) - alt - 6) : h - alt - 58;
        // The box rises 8 px into place over its first 6 ticks.
        int y = yBase + Math.round((1f - FightScreen.smooth(Math.min(1f, passado / 6f))) * 8f);

        ChampionsMenuTheme.plate(g, x, y, larg, alt, 7, ChampionsMenuTheme.alpha(0x0B0F14, 0.84f * alfa));
        ChampionsMenuTheme.plate(g, x, y, 3, alt, 0, ChampionsMenuTheme.alpha(cor, alfa));

        // Portrait frame: the speaker's body rendered in a small themed box, chosen through RetratoFala.
        int retX = x + margem, retY = y + (alt - tamanho) / 2;
        ChampionsMenuTheme.plate(g, retX - 1, retY - 1, tamanho + 2, tamanho + 2, 4, ChampionsMenuTheme.alpha(cor, 0.55f * alfa));
        ChampionsMenuTheme.plate(g, retX, retY, tamanho, tamanho, 4, ChampionsMenuTheme.alpha(0x161D26, alfa));
        retrato(g, linha, retX, retY, tamanho);
        escurecer(g, retX, retY, tamanho, alfa);

        int tx = retX + tamanho + margem;
        g.m_280614_(font, nome, tx, y + 6, FadeAlpha.text(cor, alfa), false);
        int ly = y + 18;
        for (FormattedCharSequence seq : atuais) {
            g.m_280649_(font, seq, tx, ly, FadeAlpha.text(0xE4EDF3, alfa), false);
            ly += 10;
        }
    }

    private static void legendaRodape(GuiGraphics g, int w, int h, Linha linha, float agora, boolean naCena, float alturaBarra) {
        BossFightDef.Fala fala = linha.fala();
        float passado = agora - linha.de();
        float alfa = Math.min(1f, passado / 4f) * Math.min(1f, Math.max(0f, (fala.dur() + 8 - passado) / 8f));
        if (alfa <= 0.02f) return;
        String texto = Component.m_237115_(TextoRacaCliente.chave(fala.texto())).getString();
        int[] lugar = LegendaFala.lugar(Minecraft.m_91087_().f_91062_, w, h, texto);
        // A cutscene line stands over the letterbox bar.
        if (naCena) lugar[1] = Math.round(h - Math.max(alturaBarra, h * 0.105f) - lugar[3] - 6);
        int cor = linha.def().cor;
        float deslize = (1f - FightScreen.smooth(Math.min(1f, passado / 6f))) * 8f;
        // The generic subtitle is drawn by LegendaFala; the boss skin only supplies its own portrait.
        LegendaFala.desenhar(g, w, h, lugar, new LegendaFala.Fala(nomeDe(linha), cor, texto, passado,
                false, alfa, alfa, (gg, rx, ry, tamanho, a) -> {
                    ChampionsMenuTheme.plate(gg, rx - 1, ry - 1, tamanho + 2, tamanho + 2, 4, ChampionsMenuTheme.alpha(cor, 0.55f * a));
                    ChampionsMenuTheme.plate(gg, rx, ry, tamanho, tamanho, 4, ChampionsMenuTheme.alpha(0x161D26, a));
                    retrato(gg, linha, rx, ry, tamanho);
                    escurecer(gg, rx, ry, tamanho, a);
                }, 0, 1, null, deslize));
    }

    /** "jogador" → your in-game name; otherwise the portrait's name, the boss name or the speaker key. */
    private static Component nomeDe(Linha linha) {
        Minecraft mc = Minecraft.m_91087_();
        String retrato = linha.fala().quem(), chave = linha.fala().retrato();
        BossFightDef.Retrato cadastro = linha.def().retratos.get(chave);
        // "jogador" uses the player's profile name only while a player exists. Otherwise the key
        // itself falls through as the name.
        if ("jogador".equals(retrato) && mc.f_91074_ != null)
            return Component.m_237113_(mc.f_91074_.m_36316_().getName()).m_130948_(FightScreen.style());
        String nome = cadastro != null && !cadastro.nome().isEmpty() ? cadastro.nome()
                : "chefe".equals(retrato) ? linha.def().nome : retrato;
        // The chosen name is a translation key, so an untranslated key shows as written.
        return Component.m_237115_(nome).m_130948_(FightScreen.style());
    }

    /** Fades a portrait with one flat dark quad drawn over it. */
    private static void escurecer(GuiGraphics g, int x, int y, int tamanho, float alfa) {
        // A fully visible portrait needs no darkening.
        if (alfa >= 0.99f) return;
        g.m_280168_().m_85836_();
        // Lifted to z 420, above the portrait drawn at z 150, so the quad covers it.
        g.m_280168_().m_252880_(0, 0, 420);
        g.m_280509_(x, y, x + tamanho, y + tamanho, ChampionsMenuTheme.alpha(0x161D26, 1f - alfa));
        g.m_280168_().m_85849_();
    }

    /* ──── portrait ──── */

    /** The body whose portrait illustrates the line, as chosen by {@link RetratoFala#decidir}. */
    private static Entity corpoDeQuemFala(Minecraft mc, Linha linha) {
        // During a cutscene with a known boss id, that entity speaks for the boss instead of the
        // line's own boss.
        Entity chefe = mc.f_91073_.m_6815_(BossCena.bossId() >= 0 && BossCena.cena() != null ? BossCena.bossId() : linha.boss());
        // The context the pure decider needs, snapshotted flat.
        List<Entity> duplos = BossDuble.vivos();
        RetratoFala.Contexto c = new RetratoFala.Contexto();
        c.tipoChefe = chefe instanceof LivingEntity ? tipo(chefe) : null;
        List<String> tDuplos = new ArrayList<>(duplos.size());
        for (Entity d : duplos) tDuplos.add(tipo(d));
        c.dubles = tDuplos;
        c.emCena = BossCena.cena() != null;
        c.corpoNpc = chave -> corpoNpc(linha.def(), chave);
        c.tipoExiste = chave -> {
            ResourceLocation id = ResourceLocation.m_135820_(chave);
            return id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id);
        };
        c.tipos = tiposRegistrados();
        c.corpoDaMissao = corpoDaMissao(linha.def());

        RetratoFala.Escolha esc = RetratoFala.decidir(linha.def(), linha.fala(), c);
        Entity escolhido = switch (esc.fonte()) {
            case JOGADOR -> mc.f_91074_;
            case CHEFE -> chefe;
            // A member resolves to the first actor registered under the speaker key, or nothing
            // when none is.
            case MEMBRO -> { int[] a = BossCena.atores(linha.fala().quem()); yield a.length > 0 ? BossCena.entidade(a[0]) : null; }
            // An out-of-range decoy index yields no body rather than an exception.
            case DUBLE -> esc.duble() >= 0 && esc.duble() < duplos.size() ? duplos.get(esc.duble()) : null;
            case CORPO -> MissoesRetratos.corpo(esc.corpo());
            case NENHUM -> null;
        };
        // Remember the body last shown for this line and keep it when a frame finds none, or when a
        // decoy's body would be swapped for another source.
        if (escolhido instanceof LivingEntity viva) {
            // Once a decoy body was shown for this exact line object, a later frame choosing
            // another source keeps the decoy.
            if (BossHud.ultimaLinha == linha && ultimoCorpo != null
                    && ultimaFonte == RetratoFala.Fonte.DUBLE && esc.fonte() != RetratoFala.Fonte.DUBLE)
                return ultimoCorpo;
            ultimoCorpo = viva; BossHud.ultimaLinha = linha; ultimaFonte = esc.fonte();
            return viva;
        }
        // When this frame finds no living body, the last one shown for the same line stays.
        if (BossHud.ultimaLinha == linha && ultimoCorpo != null) return ultimoCorpo;
        // A boss with no loaded entity falls back to a body built from the boss's authored
        // portrait.
        return esc.fonte() == RetratoFala.Fonte.CHEFE
                ? MissoesRetratos.corpo(RetratoFala.entidadeDoChefe(linha.def(), linha.fala().retrato()))
                : null;
    }

    /** Registered entity-type ids (snapshot, for the decider's purely textual choice; client-only). */
    private static List<String> tipos;

    private static String tipo(Entity entidade) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entidade.m_6095_());
        // An unregistered type maps to the empty id.
        return id == null ? "" : id.toString();
    }

    private static List<String> tiposRegistrados() {
        // Built on first use and then reused, so types registered later are not listed.
        if (tipos == null) {
            List<String> lista = new ArrayList<>();
            for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) lista.add(id.toString());
            tipos = lista;
        }
        return tipos;
    }

    /** An authored NPC face: the `"retratos"` map of their mission perfil, else any other perfil's. */
    private static String corpoNpc(BossFightDef def, String chave) {
        Map<String, MissoesPerfis.Perfil> perfis = MissoesPerfis.todos();
        // The fight's own perfil is found by its saga. Quest-level portraits win over perfil-level
        // ones, and then any perfil in map order.
        MissoesPerfis.Perfil propio = def.missao == null ? null : perfis.get(def.missao.saga());
        if (propio != null) {
            MissoesPerfis.Missao missao = propio.missoes().get(def.missao.quest());
            if (missao != null && missao.retratos().containsKey(chave)) return missao.retratos().get(chave);
            if (propio.retratos().containsKey(chave)) return propio.retratos().get(chave);
        }
        for (MissoesPerfis.Perfil p : perfis.values()) if (p.retratos().containsKey(chave)) return p.retratos().get(chave);
        return null;
    }

    /** The mission's face: first the quest giver's body keyed {@code npc:<giver>}, then the
        mission's own {@code retrato}. */
    private static String corpoDaMissao(BossFightDef def) {
        if (def.missao == null) return null;
        // 1) The giver of THIS quest.
        Saga saga = QuestRegistry.getClientSagas().get(def.missao.saga());
        Quest quest = saga == null ? null : saga.getQuestById(def.missao.quest());
        String dador = quest == null ? null : quest.getQuestGiver();
        if (dador != null && !dador.isBlank()) {
            // Giver bodies are looked up under the key "npc:" plus the giver id.
            String npc = corpoNpc(def, "npc:" + dador);
            if (npc != null) return npc;
        }
        // 2) The mission's own retrato.
        MissoesPerfis.Perfil perfil = MissoesPerfis.perfil(def.missao.saga());
        MissoesPerfis.Missao missao = perfil == null ? null : perfil.missoes().get(def.missao.quest());
        return missao != null && !missao.retrato().isEmpty() ? missao.retrato() : null;
    }

    private static void retrato(GuiGraphics g, Linha linha, int x, int y, int tamanho) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Entity corpoRaw = corpoDeQuemFala(mc, linha);
        if (!(corpoRaw instanceof LivingEntity corpo)) return;

        BossFightDef.Retrato cadastro = linha.def().retratos.get(linha.fala().retrato());
        // Positive altura is absolute, negative scales the body's height
        float altura = cadastro != null && cadastro.altura() > 0 ? cadastro.altura()
                : cadastro != null && cadastro.altura() < 0 ? Math.max(1f, -cadastro.altura() * corpo.m_20206_())
                : MissoesRetratos.alturaRetrato(corpo);
        float virar = cadastro != null ? cadastro.virar() : 20f;
        // Fits about 1.36 body heights per box. With tamanho 46 and altura 1.8 that is
        // round(34.76) = 35, at least 4.
        int escala = Math.max(4, Math.round(tamanho * 1.36f / altura));
        // The feet are placed below the box, so only the upper body shows. In the example above
        // they land at y + 4 + 63 = y + 67 against a 46 px box.
        int cx = x + tamanho / 2, pe = y + Math.round(tamanho * 0.08f) + Math.round(altura * escala);

        // Clip to the portrait window, then draw the bust.
        // Every rotation field written below is restored in the finally, so the actor is untouched.
        g.m_280262_();
        g.m_280588_(x, y, x + tamanho, y + tamanho);
        // Captured before the try, so the finally can always restore them even if rendering
        // throws.
        float bodyYRot = corpo.f_20883_, yBodyRotO = corpo.f_20884_, yRot = corpo.m_146908_(), yRotO = corpo.f_19859_;
        float xRot = corpo.m_146909_(), xRotO = corpo.f_19860_;
        float intYaw = corpo.f_20885_, intYawO = corpo.f_20886_;
        g.m_280168_().m_85836_();
        try {
            float rumo = 180f + virar; // faces the viewer, turned by `virar`
            corpo.f_20884_ = corpo.f_20883_ = rumo; corpo.m_146922_(rumo); corpo.f_19859_ = rumo; corpo.m_146926_(0f); corpo.f_19860_ = 0f;
            // Head yaw is turned along with the body, so the head faces the same way.
            corpo.f_20886_ = corpo.f_20885_ = rumo;
            Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI).rotateX(0.1f);
            Quaternionf olhar = new Quaternionf().rotateX(0.1f);
            g.m_280168_().m_252880_(0f, 0f, 150f);
            PortraitRenderContext.runBust(() -> InventoryScreen.m_280432_(g, cx, pe, escala, flip, olhar, corpo));
        } catch (RuntimeException | LinkageError ignorado) { // NOSONAR — a portrait must not take the HUD down
            LogUtils.getLogger().debug("[DMZ bossfight] retrato: {}", ignorado.toString());
        } finally {
            corpo.f_20883_ = bodyYRot; corpo.f_20884_ = yBodyRotO; corpo.m_146922_(yRot); corpo.f_19859_ = yRotO;
            corpo.m_146926_(xRot); corpo.f_19860_ = xRotO; corpo.f_20885_ = intYaw; corpo.f_20886_ = intYawO;
            g.m_280168_().m_85849_();
            g.m_280262_();
            // Release the clip and reset the shader colour the entity render may have left behind
            g.m_280618_();
            g.m_280246_(1f, 1f, 1f, 1f);
        }
    }

    /* ──── phase tally + between-phase card ──── */

    private static void placaDaFase(GuiGraphics g, int w, int h, float agora) {
        // A single-phase boss shows nothing unless a between-phase card is running.
        if (fases > 1 || faseDesde >= 0f) {
            // The tally sits 3 px under the planet boss bar, or at y 34 when there is none.
            OverlayPacking.Box caja = PlanetBossBar.area(w);
            int acento = faseDef != null ? faseDef.cor : 0xF2C12E;
            int topo = caja == null ? 34 : caja.y() + caja.height() + 3;
            // For example, 3 phases gives 3*8 + 2*4 = 32 px, centred at (w - 32) / 2.
            int raya = 8, hueco = 4, total = fases * raya + (fases - 1) * hueco, inicio = (w - total) / 2;
            for (int i = 0; i < fases; i++) {
                int rx = inicio + i * (raya + hueco);
                // Phase indexes below faseNum are done, and faseNum itself is the current phase.
                boolean hecha = i < faseNum, actual = i == faseNum;
                ChampionsMenuTheme.plate(g, rx, topo, raya, 5, 2, ChampionsMenuTheme.alpha(actual ? acento : hecha ? 0x5A6470 : 0x1C232C, actual ? 0.95f : 0.8f));
            }
            if (!faseNome.isEmpty()) FightScreen.label(g, FightScreen.text(faseNome), w / 2f, topo + 13,
                    0.9f, 0xC8D3DC, 0x101418, 0.85f);
        }

        if (faseDesde < 0f) return;
        float desde = agora - faseDesde;
        // The card lives 50 ticks. Resetting the start afterwards also hides the tally again for
        // single-phase bosses.
        if (desde > 50f) { faseDesde = -1f; return; }
        // Fades in over 5 ticks and out over the last 10.
        float alfa = Math.min(1f, desde / 5f) * Math.min(1f, Math.max(0f, (50f - desde) / 10f));
        ChampionsTitleText.titleCentered(g, Component.m_237110_("bossfight.fase.titulo", faseNum + 1),
                w / 2f, h * 0.30f, 0xFFF7EC, alfa, 2.4f, faseDef != null ? faseDef.cor : 0xF2C12E);
        if (!faseNome.isEmpty()) FightScreen.label(g, FightScreen.text(faseNome), w / 2f, h * 0.30f + 30,
                1.1f, 0xC8D3DC, 0x101418, alfa);
    }
}
