package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cinematic presentation layer of the transformation scene. Runs at HIGH priority on
 * {@link RenderGuiEvent.Pre} so the vanilla HUD beneath can be cancelled when the user hides it;
 * otherwise it draws from {@link RenderGuiEvent.Post} on top of the vanilla HUD.
 *
 * Both handlers share one pass ({@link #desenhar}). Everything is read through
 * {@link TransformacaoClient#sessaoLocal()} and gated on the transformation camera being active.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoHud {

    // Card timings, in the same unit as the card age
    static final float ENTRA = 0.32f;       // time to fully enter
    static final float ABRE = 0.28f;        // time for the plate to open
    static final float NOME_DE = 0.10f;      // delay before the name starts
    static final float NOME_ATE = 0.38f;     // time for the name to settle
    static final float NOME_PULO = 0.12f;    // entry overshoot of the name
    static final float CHAMADA_DE = 0.08f;   // eyebrow fades in after opening
    static final float CHAMADA_ATE= 0.36f;
    static final float REGUA_DE = 0.18f;     // the rule draws after the name starts
    static final float REGUA = 0.48f;        // time for the rule to finish drawing
    static final float BRILHO_DE = 0.22f;
    static final float BRILHO = 0.50f;       // time for the light to travel the plate
    static final float SAI = 0.45f;          // time for everything to dissolve at the end
    // Target scale of the name in the center of the screen; lowered by escalaNome when the name does not fit.
    static final float ESCALA_NOME = 3.0f;
    // Reduced scale while the vanilla HUD is visible: the card leaves the center of the screen and goes to the area above
    // the hotbar.
    static final double CARTAO_DUR = 2.5;
    /**
     * Target name scale when the card is drawn above the vanilla HUD; escalaNome may still lower
     * it.
     */
    static final float ESCALA_NOME_HUD = 2.0f;

    private static final int FAIXA_COR = 0xFF03060A; // opaque backing for the letterbox
    private static final int BORDA_ALTO = 18;   // gradient thickness below the top bar
    private static final int BORDA_BAIXO = 24;  // gradient thickness above the bottom bar
    private static final float BORDA_CHEIA = 12f; // bar height at which the gradients reach full size
    private static final int CORTE = 6;          // plate chamfer

    private static final int MARGEM_X = 18;      // minimum side margin
    private static final int MARGEM_ALTO = 7;    // top of card to first text
    private static final int MARGEM_BAIXO = 8;   // last line to bottom of card
    private static final int CHAMADA_A = 8;      // eyebrow height
    private static final int CHAMADA_VAO = 4;    // eyebrow to name
    private static final int FLANCO = 18;        // side room reserved around the texts
    private static final int LARGURA_MIN = 168;  // minimum panel width
    private static final int VAO_FAIXA = 10;     // minimum air between the card and the bars
    private static final int VAO_DICA = 4;       // hint to the bar below
    private static final int BORDA_TELA = 16;    // air between the hint and the right edge
    private static final String CHAMADA = "gui.dragonminez.transformation.complete";

    // Last screen sample (effects, card). Held while the camera returns.
    private static TransformacaoCenas.Tela ultima = null;

    // Form-name cache: regenerated only when the session, the language or the font changes.
    private static TransformacaoClient.Sessao nomeSessao;
    private static net.minecraft.locale.Language nomeIdioma;
    private static ResourceLocation nomeFonte;
    private static Component nomeCache, chamadaCache;
    private static boolean nomeAcento; // non-ASCII names get extra room above the line
    // Cache of the measurement that depends on the available space: recomputed only
    // when the name, the width, the GUI scale or the placement change.
    private static Component medidaDe, medidaNome;
    private static int medidaW = -1, medidaLargNome, medidaLargChamada;
    private static double medidaGs;
    private static boolean medidaHud; // card drawn over the vanilla HUD
    private static float medidaE; // scale actually drawn

    private TransformacaoHud() {}

    private static boolean ocultaHud() {
        return ConfigManager.getUserConfig().getTransformationHideHud();
    }

    /** Yields to {@link TabListGate} and to the cinematic client state when they hide the HUD. */
    private static boolean cede() {
        try {
            return TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden();
        } catch (RuntimeException | LinkageError falha) { // the guard must not take down the render thread
            return false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void antes(RenderGuiEvent.Pre evento) {
        // Drawn only when the user hides the HUD; cancelling Pre stops the vanilla HUD for this
        // frame, and the card is then centered with letterbox and skip hint.
        TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
        if (s == null || !TransformacaoCamera.ativa() || !ocultaHud() || cede()) return;
        evento.setCanceled(true);
        desenhar(evento.getGuiGraphics(), s, evento.getPartialTick(), false);
    }

    @SubscribeEvent
    public static void depois(RenderGuiEvent.Post evento) {
        TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
        // The opposite ocultaHud test to the Pre handler, so only one of the two handlers draws in
        // a given frame.
        if (s == null || !TransformacaoCamera.ativa() || ocultaHud() || cede()) return;
        if (Minecraft.m_91087_().f_91066_.f_92063_) return;
        desenhar(evento.getGuiGraphics(), s, evento.getPartialTick(), true);
    }

    /** One pass, two call points: {@code sobreOHud} true from Post (vanilla HUD already
     * drawn: the card is placed above it at a smaller size) and false from Pre (the HUD is suppressed:
     * letterbox, centered card and skip hint). */
    static void desenhar(GuiGraphics g, TransformacaoClient.Sessao s, float partial, boolean sobreOHud) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;

        g.m_280168_().m_85836_();
        // Raises the layer to z 400 so it draws over GUI elements at lower depth. The push/pop
        // pair is in try/finally so a failure inside still leaves the pose stack balanced.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        try { desenharCamada(g, s, partial, sobreOHud); }
        finally { g.m_280168_().m_85849_(); }
    }

    private static void desenharCamada(GuiGraphics g, TransformacaoClient.Sessao s, float partial, boolean sobreOHud) {
        Minecraft mc = Minecraft.m_91087_();
        float p = TransformacaoCamera.presenca();
        // Below this presence, the cached sample and the name cache are dropped, so the next scene
        // starts fresh.
        if (p <= 0.004f) { ultima = null; nomeSessao = null; return; }

        // While the camera returns, the last sample is kept instead of sampling the scene again.
        boolean volta = !s.cameraQuer();
        TransformacaoCenas.Tela t = volta ? ultima
                : (ultima = s.amostraDono(mc.f_91074_, partial).tela());
        if (t == null) return;
        int w = g.m_280182_(), h = g.m_280206_();

        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        boolean efeitos = cfg.getCinematicScreenEffects();
        // Reduced motion or no shake: no speed lines and no animated card.
        boolean calmo = cfg.isChampionsReducedMotion() || cfg.getCinematicShakeIntensity() <= 0.0;

        // — 1) Vignette + speed lines: the first layers, under everything else.
        if (efeitos) vinheta(g, w, h, (float) TransformacaoClient.clamp01(t.vinheta()) * p, t.corVinheta());
        if (efeitos && !calmo && t.linhas() > 0.004) {
            FightScreen.speedLines(g, w, h, (float) TransformacaoClient.clamp01(t.linhas()) * p,
                    (float) Math.floor(TransformacaoClient.relogio() / 2.0));
        }

        // — 2) Letterbox, scaled by the presence; none over the vanilla HUD.
        float barra = sobreOHud ? 0f : (float) h * (float) Math.max(0.0, Math.min(0.20, t.letterbox())) * p;
        int faixa = Math.round(barra);
        faixas(g, w, h, barra, faixa);

        // — 3) Flash, impact, card and hint: not while the camera returns.
        if (volta) return;

        if (t.clarao() != null && t.clarao().alfa() > 0.004) {
            float a = ChampionsFlash.wash(
                    (float) TransformacaoClient.clamp01(t.clarao().alfa()) * p);
            if (a > 0.004f) g.m_280509_(0, 0, w, h, FightScreen.argb(a, rgb(t.clarao().cor(), 0xFFFFFF)));
        }
        // Fallback impact frame, only if the impact was not already drawn this frame.
        if (t.impacto() != null && p > 0.50f && !TransformacaoImpacto.desenhouNesteQuadro()) FightScreen.impactFrame(g, w, h, w / 2f, h * 0.45f);

        if (t.cartao() >= 0.0) {
            double fimCena = s.fimDono() - s.t(partial);
            cartao(g, s, (float) t.cartao(), t.cartaoDur(), t.cartaoPos(), fimCena, w, h, faixa, p, calmo, sobreOHud);
        }
        // The hint is only shown when the HUD is hidden, and only until the scene is skipped.
        if (!s.pulada() && !sobreOHud) dica(g, w, h, faixa, p);
    }

    // ---------- Cinematic letterbox ----------

    /** Letterbox: opaque bars on top and bottom with a gradient toward the center, growing with the bar height. */
    private static void faixas(GuiGraphics g, int w, int h, float barra, int faixa) {
        if (faixa <= 0) return;
        // The gradients grow with the bar. At a 6 px bar, k = 0.5, giving a 9 px top edge and a 12
        // px bottom edge.
        float k = Math.min(1f, barra / BORDA_CHEIA);
        int alto = Math.round(BORDA_ALTO * k);
        int baixo = Math.round(BORDA_BAIXO * k);
        int limpo = FAIXA_COR & 0x00FFFFFF; // same RGB, alpha 0
        g.m_280509_(0, 0, w, faixa, FAIXA_COR);
        g.m_280509_(0, h - faixa, w, h, FAIXA_COR);
        if (alto > 0) g.m_280024_(0, faixa, w, faixa + alto, FAIXA_COR, limpo);
        if (baixo > 0) g.m_280024_(0, h - faixa - baixo, w, h - faixa, limpo, FAIXA_COR);
    }

    // ---------- Name card ----------

    /** The name card. idade = time since the card started. p = presence. sobreOHud = the card is placed
     * above the vanilla HUD rather than in the center of the scene. */
    private static void cartao(GuiGraphics g, TransformacaoClient.Sessao s, float idade, double dur,
                               double pos, double fimCena, int w, int h, int faixa, float p, boolean calmo,
                               boolean sobreOHud) {
        Minecraft mc = Minecraft.m_91087_();
        // Card time: what is left of the scene, capped by the given duration (CARTAO_DUR if none) and at least 0.8.
        double dura = Math.min(dur > 0 ? dur : CARTAO_DUR, Math.max(0.8, idade + fimCena));
        float sai = 1f - FightScreen.smooth((float) ((idade - (dura - SAI)) / SAI));
        float alfa = FightScreen.smooth(idade / ENTRA) * sai * p;
        if (alfa < 0.02f) return;

        Font font = mc.f_91062_;
        medirNome(s);
        medir(font, w, sobreOHud);
        if (medidaLargNome <= 0) return;

        int largMax = w - 2 * BORDA_TELA;
        int sala = largMax - 2 * FLANCO;
        float e = medidaE;
        Component nome = medidaNome;
        int largNome = medidaLargNome;
        int largChamada = medidaLargChamada;
        // The eyebrow is kept only if its text plus both flanks fits in the free room. Otherwise
        // the card is laid out as if it had no eyebrow.
        boolean comChamada = largChamada > 0 && largChamada + 2 * FLANCO <= sala;

        // Width is content plus flanks, at least LARGURA_MIN (or the whole free width if that is
        // smaller), never more than largMax. For w = 400 and a 120 px name: largMax 368, content
        // 156, pw 168.
        int pw = Math.min(largMax, Math.max(Math.min(LARGURA_MIN, largMax),
                Math.max(largNome, comChamada ? largChamada + 2 * FLANCO : 0) + 2 * FLANCO));
        // At scale 3 this is ceil(9) = 9 px.
        int folga = nomeAcento ? (int) Math.ceil(3f * e) : 0; // room for accents above the name
        // 9 is the vanilla font line height, scaled the same way as the name.
        int altNome = Math.round(9f * e);
        int ph = MARGEM_ALTO + (comChamada ? CHAMADA_A + CHAMADA_VAO : 0) + folga + altNome + MARGEM_BAIXO;
        int px = (w - pw) / 2;
        int py;
        if (sobreOHud) {
            // Placed by the overlay coordinator above the vanilla HUD.
            OverlayPacking.Box vaga = ChampionsOverlayFrame.placeLate(
                    "transformation_scene_card", pw, ph, px, h - 68 - ph);
            if (vaga == null) return; // no free spot: the card is not drawn
            px = vaga.x();
            py = vaga.y();
        } else {
            // Card floor: above the bottom bar and above the skip hint.
            int piso = Math.min(h - faixa - VAO_FAIXA, h - Math.max(VAO_DICA + 9, faixa / 2 + VAO_DICA) - VAO_DICA);
            // pos is a fraction of the screen height where the card center goes.
            py = pos >= 0 ? Math.round((float) (pos * h) - ph / 2f) : (piso - ph); // scene-given height, or on the floor
            // The top bound is applied last, so if the screen is too short for both bounds the
            // card stays clear of the top bar and may overlap the floor.
            py = Math.max(faixa + VAO_FAIXA, Math.min(piso - ph, py));   // kept clear of the top bar
        }

        float abre = calmo ? 1f : eout(idade / ABRE);                     // plate: opens to the sides
        float pNome = calmo ? 1f : (idade - NOME_DE) / (NOME_ATE - NOME_DE);
        float aNome = alfa * FightScreen.smooth(pNome);
        float aChamada = alfa * (calmo ? 1f : FightScreen.smooth((idade - CHAMADA_DE) / (CHAMADA_ATE - CHAMADA_DE)));
        float regua = calmo ? 1f : eout((idade - REGUA_DE) / (REGUA - REGUA_DE));

        int acento = 0xFF000000 | rgb(s.corAura(), 0xA9DFFF);
        int cx = px + pw / 2;

        // — plate —
        int ow = Math.max(14, Math.round(pw * abre));
        int ox = cx - ow / 2;
        ChampionsMenuTheme.plate(g, ox, py, ow, ph, CORTE, ChampionsMenuTheme.alpha(0x101B27, 0.88f * alfa));
        if (!calmo) brilho(g, ox, py, ow, ph, idade, alfa, acento);

        int px0, px1;
        // Faint top border, past the chamfer.
        g.m_280509_(ox + CORTE + 2, py, ox + ow - 4, py + 1, ChampionsMenuTheme.alpha(acento, 0.24f * alfa));
        // Bright top-left accent, at most 40 px and never past the plate.
        g.m_280509_(ox + CORTE, py, ox + Math.min(ow - 5, 40), py + 1, ChampionsMenuTheme.alpha(acento, 0.80f * alfa));
        // Left vertical accent, from below the chamfer to 4 px above the bottom.
        g.m_280509_(ox + 2, py + CORTE, ox + 3, py + ph - 4, ChampionsMenuTheme.alpha(acento, 0.70f * alfa));

        // — bottom rule: draws outward from the center —
        int meia = Math.round(((ow - 10) / 2f) * regua);
        px0 = Math.max(ox + 3, cx - meia);
        px1 = Math.min(ox + ow - CORTE, cx + meia);
        if (px1 > px0) g.m_280509_(px0, py + ph - 2, px1, py + ph - 1, ChampionsMenuTheme.alpha(acento, 0.95f * alfa));

        int y = py + MARGEM_ALTO;

        // — eyebrow with side lines that open —
        if (comChamada) {
            if (aChamada > 0.02f) {
                int kx = cx - largChamada / 2;
                int ly = y + CHAMADA_A / 2 - 1;
                int traco = Math.round(12f * regua);
                g.m_280614_(font, chamadaCache, kx, y, ChampionsMenuTheme.alpha(0xC2D2DF, 0.95f * aChamada), false);
                if (traco > 0) {                                          // side lines grow with the rule
                    g.m_280509_(kx - 6 - traco, ly, kx - 6, ly + 1, ChampionsMenuTheme.alpha(acento, 0.70f * aChamada));
                    g.m_280509_(kx + largChamada + 5, ly,
                            kx + largChamada + 5 + traco, ly + 1, ChampionsMenuTheme.alpha(acento, 0.70f * aChamada));
                }
            }
            y += CHAMADA_A + CHAMADA_VAO;
        }
        y += folga;

        // — name with entry overshoot —
        if (aNome > 0.02f) {
            float nx = cx - largNome / 2f;
            // At pNome 0 the name is 12% larger, then settles to 1 as eout reaches 1.
            float pulo = calmo ? 1f : 1f + NOME_PULO * (1f - eout(pNome)); // arrives larger and settles
            // Once the name has settled, no pose push is needed.
            if (pulo > 1.0005f) {
                float my = y + altNome / 2f;
                g.m_280168_().m_85836_();                                 // overshoot via pose scale around the name center
                g.m_280168_().m_252880_(cx, my, 0f);
                g.m_280168_().m_85841_(pulo, pulo, 1f);
                g.m_280168_().m_252880_(-cx, -my, 0f);
                ChampionsTitleText.title(g, nome, nx, y, 0xFFF3F5FC, aNome, e, acento);
                g.m_280168_().m_85849_();
            } else {
                ChampionsTitleText.title(g, nome, nx, y, 0xFFF3F5FC, aNome, e, acento);
            }
        }
    }

    /** Slanted light that travels across the plate once, fading in and out along the way. */
    private static void brilho(GuiGraphics g, int ox, int py, int ow, int ph,
                               float idade, float alfa, int acento) {
        float u = (idade - BRILHO_DE) / BRILHO;
        // The light shows only while u is strictly between 0 and 1, meaning one pass that starts
        // BRILHO_DE after the card.
        if (u <= 0 || u >= 1) return;
        float meia = 10f;
        float inclina = 5f;                                                // horizontal slant of the stripe
        float x0 = ox + CORTE + meia + inclina;
        float x1 = ox + ow - CORTE - meia - inclina;
        if (x1 <= x0) return;
        float gx = x0 + (x1 - x0) * u;
        float y0 = py + 1, y1 = py + ph - 1;
        // sin(u*PI) is 0 at both ends of the pass and peaks halfway, so the light fades in and
        // out.
        int luz = FightScreen.argb(0.16f * alfa * (float) Math.sin(u * Math.PI),
                ChampionsMenuTheme.mix(0xFFFFFFFF, acento, 0.35f)); // white tinted with the accent
        int nada = luz & 0x00FFFFFF;
        // With alpha below 2 of 255, both quads are skipped.
        if ((luz >>> 24) < 2) return;
        FightScreen.quad(g, gx - meia + inclina, y0, nada, gx + inclina, y0, luz,
                gx - inclina, y1, luz, gx - meia - inclina, y1, nada);
        FightScreen.quad(g, gx + inclina, y0, luz, gx + meia + inclina, y0, nada,
                gx + meia - inclina, y1, nada, gx - inclina, y1, luz);
    }

    /** Text scale so that the name fits {@code sala}, snapped to steps of half the GUI scale: starts at
     * {@code alvo} and steps down until it fits, but never below 1.5. */
    private static float escalaNome(Font font, Component nome, float alvo, int sala) {
        // Half the GUI scale: every scale this returns is n / gs, so the name always covers a
        // whole, even number of screen pixels per font pixel.
        double gs = Minecraft.m_91087_().m_91268_().m_85449_() * 0.5;
        if (gs <= 0) return alvo;
        int largura = font.m_92852_(nome);
        // Smallest allowed step, at least 1 so the scale is never 0. The 1e-3 keeps exact products
        // such as 1.5 * 2 from being pushed up a step by float error.
        long min = Math.max(1L, (long) Math.ceil(1.5 * gs - 1e-3));
        long maximoAceitavel =
                Math.max(min, (long) Math.floor(alvo * gs + 1e-3));
        long n = maximoAceitavel;
        while (n > min && largura * (n / gs) > sala) n--;
        return (float) (n / gs);
    }

    /** Measures the card for the current screen width, GUI scale and placement; the name is trimmed
     * if even the smallest scale does not fit. */
    private static void medir(Font font, int w, boolean sobreOHud) {
        double gs = Minecraft.m_91087_().m_91268_().m_85449_();
        // The name cache is checked by reference, which is enough because medirNome builds a new
        // Component each time it regenerates. medidaW starts at -1 so the first call always
        // measures.
        if (medidaDe == nomeCache && medidaW == w && medidaGs == gs && medidaHud == sobreOHud) return;
        medidaDe = nomeCache; medidaW = w; medidaGs = gs; medidaHud = sobreOHud;
        int sala = w - 2 * BORDA_TELA - 2 * FLANCO;
        // Smaller target scale when drawn above the vanilla HUD.
        float alvo = sobreOHud ? ESCALA_NOME_HUD : ESCALA_NOME;
        float e = escalaNome(font, nomeCache, alvo, sala);
        Component nome = nomeCache;
        int largura = ChampionsTitleText.width(font, nome, e);
        // The trim width is divided by e because fit measures at scale 1 while the name is drawn
        // at scale e.
        if (largura > sala) { nome = ChampionsMenuTheme.fit(font, nome, (int) (sala / e)); largura = ChampionsTitleText.width(font, nome, e); }
        medidaE = e; medidaNome = nome; medidaLargNome = largura;
        medidaLargChamada = chamadaCache == null ? 0 : font.m_92852_(chamadaCache);
    }

    /** Regenerates the card texts only when the session, language or font changes. The eyebrow is only
     * shown when its translation exists. */
    private static void medirNome(TransformacaoClient.Sessao s) {
        net.minecraft.locale.Language idioma = net.minecraft.locale.Language.m_128107_();
        ResourceLocation fonte = ChampionsMenuTheme.font();
        // Checked by reference as well. Line 146 clears nomeSessao when presence drops, so a later
        // scene rebuilds the texts even for the same session object.
        if (s == nomeSessao && idioma == nomeIdioma && fonte == nomeFonte && nomeCache != null) return;
        nomeSessao = s; nomeIdioma = idioma; nomeFonte = fonte;
        String nome = nomeDaForma(s);
        nomeAcento = false;
        // '~' is the last printable ASCII character. Any character above it counts as possibly
        // accented and gives the name extra room above.
        for (int i = 0; i < nome.length() && !nomeAcento; i++) nomeAcento = nome.charAt(i) > '~';
        nomeCache = ChampionsMenuTheme.clean(Component.m_237113_(nome));
        // A null eyebrow gives a width of 0 in medir, so the card is then laid out without it.
        chamadaCache = I18n.m_118936_(CHAMADA) ? ChampionsMenuTheme.clean(Component.m_237115_(CHAMADA)) : null;
    }

    // ── name of the target form ─────────────────────────────────────
    // Order of preference:
    //   1) lang key of the form, prefixed with the stack group name when the form is stacked and
    //      the name does not already contain it.
    //   2) display name of the FormConfig data, unless it is just the id written differently.
    //   3) humanization of the form id.
    static String nomeDaForma(TransformacaoClient.Sessao s) {
        String chave = s.chaveDaForma();
        if (I18n.m_118936_(chave)) {
            String nome = Component.m_237115_(chave).getString().trim();
            // The group prefix is added unless the translated name already contains it, ignoring
            // case with Locale.ROOT.
            if (s.pilha) {
                String grupo = "race.dragonminez.stack.group." + s.grupoAlvo;
                if (I18n.m_118936_(grupo)) {
                    String g = Component.m_237115_(grupo).getString().trim();
                    if (!g.isEmpty() && !nome.toLowerCase(Locale.ROOT).contains(g.toLowerCase(Locale.ROOT)))
                        nome = g + " " + nome;
                }
            }
            // A key that translates to an empty string falls through to the FormData name.
            if (!nome.isEmpty()) return maiuscula(nome);
        }
        FormConfig.FormData dados = s.formaDados();
        String rotulo = dados == null ? null : dados.getDisplayName();
        if (rotulo != null && !rotulo.isBlank() && !mesmoId(rotulo, s.formaAlvo)
                && (dados.getName() == null || !mesmoId(rotulo, dados.getName()))) {
            return rotulo.trim();
        }
        return humanizar(s.formaAlvo);
    }

    /** Compares ignoring case and everything but letters and digits: "Super Saiyan 2" and "super-saiyan-2" are the same. */
    static boolean mesmoId(String texto, String id) {
        if (texto == null || id == null) return false;
        int i = 0, j = 0;
        while (true) {
            while (i < texto.length() && !Character.isLetterOrDigit(texto.charAt(i))) i++;
            while (j < id.length() && !Character.isLetterOrDigit(id.charAt(j))) j++;
            // Both strings must run out together. Two strings with no letters or digits, such as
            // "" and "--", compare as the same.
            if (i >= texto.length() || j >= id.length()) return i >= texto.length() && j >= id.length();
            if (Character.toLowerCase(texto.charAt(i)) != Character.toLowerCase(id.charAt(j))) return false;
            i++; j++;
        }
    }

    /** "super_saiyan_2" / "super-saiyan-2" -> "Super Saiyan 2" (also splits camelCase). */
    static String humanizar(String id) {
        // A null or blank id shows as "?".
        if (id == null || id.isBlank()) return "?";
        StringBuilder b = new StringBuilder(id.length() + 4);
        boolean nova = true;
        char antes = 0;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c == '_' || c == '-' || c == '.' || c == '/' || Character.isWhitespace(c)) {
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
                nova = true;
            } else {
                // This splits camelCase: "superSaiyan" becomes "Super Saiyan". antes starts at 0,
                // which is not lower case, so the first character never adds a space.
                if (Character.isUpperCase(c) && Character.isLowerCase(antes) && b.length() > 0 && b.charAt(b.length() - 1) != ' ') {
                    b.append(' '); nova = true;
                }
                b.append(nova ? Character.toUpperCase(c) : c);
                nova = false;
            }
            antes = c;
        }
        String r = b.toString().trim();
        // An id made only of separators, such as "__", is returned unchanged.
        return r.isEmpty() ? id : r;
    }

    private static String maiuscula(String s) {
        // Callers pass only non-empty strings; codePointAt(0) fails on an empty one. Code points
        // keep a leading supplementary character whole.
        int c = s.codePointAt(0);
        return Character.isLowerCase(c)
                ? new StringBuilder(s.length()).appendCodePoint(Character.toUpperCase(c)).append(s, Character.charCount(c), s.length()).toString()
                : s;
    }

    /** Cubic ease-out, clamped to [0, 1]. */
    private static float eout(float x) {
        x = Math.max(0f, Math.min(1f, x));
        float k = 1f - x;
        return 1f - k * k * k;
    }

    // ---------- Skip hint ----------

    /** The skip hint, trimmed to the screen width and anchored to the bottom right. */
    private static void dica(GuiGraphics g, int w, int h, int faixa, float p) {
        Minecraft mc = Minecraft.m_91087_();
        MutableComponent texto = ChampionsMenuTheme.clean(Component.m_237110_("gui.dragonminez.transformation.skip",
                mc.f_91066_.f_92090_.m_90863_()));
        // The floor of 20 keeps the fit width positive on very narrow screens.
        Component cabe = ChampionsMenuTheme.fit(mc.f_91062_, texto, Math.max(20, w - 2 * BORDA_TELA));
        g.m_280614_(mc.f_91062_, cabe, w - BORDA_TELA - mc.f_91062_.m_92852_(cabe),
                h - Math.max(VAO_DICA + 9, faixa / 2 + VAO_DICA), ChampionsMenuTheme.alpha(0xFFB2BFCD, p), false);
    }

    // ---------- frame effects ----------

    /** Radial vignette: transparent center and edges darkened with 40% of the given color. */
    private static void vinheta(GuiGraphics g, int w, int h, float a, double[] cor) {
        if (a <= 0.004f) return;
        int base = rgb(cor, 0x000000);
        // Each channel is scaled to 2/5 with integer math. Example: 0xFF8040 becomes 0x663319.
        int escura = ((base >> 16 & 0xFF) * 2 / 5) << 16 | ((base >> 8 & 0xFF) * 2 / 5) << 8 | (base & 0xFF) * 2 / 5;
        int borda = FightScreen.argb(a, escura);
        int limpo = 0x00000000;
        int n = 48; // segments of the ring
        // The outer radius is 60% of the diagonal, past the 50% needed to reach the corners, so
        // the ring covers the whole screen outside r0.
        float cx = w / 2f, cy = h / 2f, r0 = Math.min(w, h) * 0.35f, r1 = (float) Math.hypot(w, h) * 0.6f;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            FightScreen.quad(g, cx + c0 * r0, cy + s0 * r0, limpo, cx + c0 * r1, cy + s0 * r1, borda, cx + c1 * r1, cy + s1 * r1, borda, cx + c1 * r0, cy + s1 * r0, limpo);
        }
    }

    /** RGB doubles in [0, 1] -> packed 0xRRGGBB, or {@code reserva} if missing. */
    private static int rgb(double[] cores, int reserva) {
        if (cores == null || cores.length < 3) return reserva;
        // Example: {1, 0.5, 0} gives 255, 128, 0, which is 0xFF8000. Values outside [0, 1] are
        // clamped first.
        int vermelho = (int) Math.round(TransformacaoClient.clamp01(cores[0]) * 255.0);
        int verde = (int) Math.round(TransformacaoClient.clamp01(cores[1]) * 255.0);
        int azul = (int) Math.round(TransformacaoClient.clamp01(cores[2]) * 255.0);
        return vermelho << 16 | verde << 8 | azul;
    }
}
