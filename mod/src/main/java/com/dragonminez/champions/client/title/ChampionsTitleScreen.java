/*
 * Draws an animated title menu and turns its buttons into actions: connecting to a server, opening
 * the options, mods, language or accessibility screens, or quitting. Each rendered frame builds an
 * Intro snapshot from the time since introAt. It then paints a back layer, the hero model and a
 * front layer holding the buttons, status card, footer and tooltips. That snapshot reaches button
 * drawing through the frame field. Ticks poll a ChampionsServerStatus, and once a launch has run
 * for 700 clock units they connect to the test host or the official server. Eased hover values
 * live in the anims map, and intro, launch and denial moments are timestamps where -1 means not
 * started.
 */
package com.dragonminez.champions.client.title;

import com.dragonminez.champions.entrada.client.EntradaLocal;
import com.dragonminez.champions.entrada.client.cena.EntradaSom;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.CreditsAndAttributionScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.ModListScreen;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.versions.forge.ForgeVersion;

import static com.dragonminez.champions.client.title.ChampionsTitlePaint.alpha;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.ABERTURA_BOTOES;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.ABERTURA_CARTAO;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.ABERTURA_EMBLEMA;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.ABERTURA_HEROI;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.ABERTURA_NOME;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.ABERTURA_REVELA;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.ABERTURA_VOO;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_ACESSIBILIDADE;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_CADEADO;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_IDIOMA;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_JOGAR;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_MODS;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_MUSICA;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_OPCOES;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_SAIR;
import static com.dragonminez.champions.client.title.ChampionsTitleRules.GLIFO_TESTE;

public class ChampionsTitleScreen extends Screen {

    /**
     * Prefix for every translation key read through tr, so tr("jogar") looks up K + "jogar".
     */
    private static final String K = "gui.dragonminez.title.champions.";

    /**
     * Each texture location comes from gui(), which maps a short name to a png in the
     * title_champions texture folder.
     */
    private static final ResourceLocation EMBLEM = gui("emblema");
    private static final ResourceLocation EMBLEM_SHINE = gui("emblema_brilho");
    private static final ResourceLocation AURA = gui("aura");
    private static final ResourceLocation HALO = gui("halo");
    private static final ResourceLocation GLYPHS = gui("glifos");
    private static final ResourceLocation ICON = new ResourceLocation("dragonminez", "icons/icon_64x64.png");

    private static final String COPYRIGHT = "Copyright Mojang AB. Do not distribute!";

    /**
     * Static, so it outlives screen instances: only the first start() in the running client can
     * get the full intro, and later showings use the short fade.
     */
    private static boolean firstIntroDone;

    private final ChampionsTitleBackdrop backdrop = new ChampionsTitleBackdrop();
    private final ChampionsTitleHero hero = new ChampionsTitleHero();
    /**
     * Creation time feeds the backdrop clock (life), which runs even before introAt is set, unlike
     * t.
     */
    private final long createdAt = Util.m_137550_();
    /**
     * Eased animation values keyed by name, such as "h:jogar" for a button's hover level or "dica"
     * for a tooltip fade. anim(key) reads them, anim(key, target, dt, speed) advances them, and
     * start() clears them.
     */
    private final Map<String, Float> anims = new HashMap<>();

    private ChampionsServerStatus status;
    private ChampionsTitleLayout layout;
    @Nullable private String testHost;
    private boolean testButton;
    /**
     * True until the first setup call after creation or after m_7861_, so start() resets intro
     * state once per showing rather than on every re-layout.
     */
    private boolean fresh = true;

    private boolean fullIntro;
    private boolean launchTest;
    private boolean launchDone;
    private boolean impactPlayed;
    private boolean auraPlayed;
    /**
     * The timestamps below use -1 for not set. introAt is set on the first rendered frame, and the
     * whole intro timeline waits for it.
     */
    private long introAt = -1L;
    private long launchedAt = -1L;
    private long deniedAt = -1L;
    private long deniedTestAt = -1L;
    private long cometAt = -1L;
    private long lastFrame = -1L;
    private int ticks;
    @Nullable private String hoveredId;
    @Nullable private String lastHoveredId;
    private float auraForce = 1f;
    private float auraScale = 1f;
    private int copyrightX0 = -1;
    private int copyrightX1 = -1;

    /**
     * Per-frame drawing context set by render before the widgets draw. drawButton reads it because
     * the widget render callback does not receive t, dt or the Intro.
     */
    private Frame frame;

    public ChampionsTitleScreen() {
        super(Component.m_237115_("narrator.screen.title"));
    }

    @Override
    protected void m_7856_() {
        // Intro and status reset happen only on the first call; later calls only recompute the
        // layout and buttons from the current f_96543_ and f_96544_.
        if (fresh) {
            fresh = false;
            start();
        }
        // The test flag and host are re-read on every call, and testHost stays null when the
        // button is off. They must be set before the buttons are built, because TitleButton
        // narration reads testHost at construction.
        testButton = ChampionsServerEntry.adminTestServer();
        testHost = testButton ? ChampionsServerEntry.testHost() : null;
        layout = ChampionsTitleLayout.compute(f_96543_, f_96544_, testButton);

        // The slot index is kept so the full intro can stagger each button's entrance by 0.05 per
        // index.
        for (int i = 0; i < layout.buttons.size(); i++) {
            m_142416_(new TitleButton(layout.buttons.get(i), i));
        }

        ChampionsMenuMusic.ensurePlaying(false);
    }

    /**
     * Resets all per-showing intro, launch and denial state. It decides once whether this showing
     * plays the full intro: only when no earlier showing did and reduced motion is off.
     */
    private void start() {
        boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
        fullIntro = !firstIntroDone && !reduced;
        firstIntroDone = true;

        // The chained assignment sets all five timestamps to -1.
        cometAt = deniedTestAt = deniedAt = launchedAt = introAt = -1L;
        auraPlayed = impactPlayed = launchDone = false;
        anims.clear();
        hoveredId = null;

        hero.requestSkin();
        hero.rebuild();

        // The previous poller is closed before a new one replaces it. The immediate request lets
        // the card show a state before the 600-tick refresh.
        if (status != null) status.close();
        status = new ChampionsServerStatus("play.example");
        status.request();
        // Reset so the 600-tick refresh counts from this showing.
        ticks = 0;
    }

    @Override
    public void m_7861_() {
        // Marks the screen for a full restart on its next setup and closes the status poller;
        // start() will create a new one.
        fresh = true;
        if (status != null) status.close();
    }

    @Override
    public void m_86600_() {
        ticks++;
        ChampionsMenuMusic.ensurePlaying(true);
        if (status != null) {
            status.tick();
            // Re-queries every 600 ticks. Because ticks starts at 0 in start(), the first refresh
            // comes on tick 600.
            if (ticks % 600 == 0) status.request();
        }

        long now = Util.m_137550_();

        // The comet sound is scheduled 80 units after launch, and clearing cometAt makes it play
        // once.
        if (cometAt >= 0 && now >= cometAt) {
            cometAt = -1L;
            play(MainSounds.CHAMPIONS_DASH_COMET, 0.55f, 1.15f);
        }

        // The 700 matches the launch growth in back() and launchLight(), so the connect happens as
        // the light reaches full size. launchDone limits this to one attempt, and a test launch
        // with a null testHost goes to the official server.
        if (launchedAt >= 0 && !launchDone && now - launchedAt >= 700f) {
            launchDone = true;
            if (launchTest && testHost != null) {
                ChampionsServerEntry.connect(this, "DMZ CHAMPIONS (TESTE)", testHost);
            } else {
                ChampionsServerEntry.connectOfficial(this);
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Any click during a running intro only skips it and is consumed, so it cannot also press
        // a button. Clicks are also swallowed once a launch has begun.
        if (skipIntro()) return true;
        if (launchedAt >= 0) return true;
        if (button == 0 && copyrightX0 >= 0
                && mouseX >= copyrightX0 && mouseX < copyrightX1
                && mouseY >= f_96544_ - 11 && mouseY < f_96544_) {
            play(MainSounds.CONFIRM_MENU, 0.6f, 1f);
            f_96541_.m_91152_(new CreditsAndAttributionScreen(this));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (skipIntro()) return true;
        if (launchedAt >= 0) return true;
        // Enter (GLFW 257) and keypad Enter (335) act as Play only while m_7222_ returns null.
        // Otherwise the key goes to the default handling.
        if ((keyCode == 257 || keyCode == 335) && m_7222_() == null) {
            act("jogar");
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Jumps the intro to its end by moving introAt back until now - introAt equals the duration;
     * for example the full intro gives dur = 2.4 * 1000 = 2400. Both intro sounds are marked
     * played so they do not fire late. It returns false when no intro has started or it has
     * already finished, letting the input pass through.
     */
    private boolean skipIntro() {
        if (introAt < 0) return false;
        long dur = (long) ((fullIntro ? 2.4f : 0.45f) * 1000f);
        long now = Util.m_137550_();
        if (now - introAt >= dur) return false;
        introAt = now - dur;
        auraPlayed = impactPlayed = true;
        return true;
    }

    /**
     * Ignores every action once a launch has begun, and unknown ids do nothing. A test launch
     * needs a host. Without one, and for the locked umjogador row, a low-pitched switch sound
     * plays and the denial timestamp starts the shake and seal flash in drawButton.
     */
    private void act(String id) {
        if (launchedAt >= 0) return;
        switch (id) {
            case "jogar" -> launch(false);
            case "teste" -> {
                if (testHost != null) {
                    launch(true);
                } else {
                    play(MainSounds.UI_MENU_SWITCH, 0.7f, 0.72f);
                    deniedTestAt = Util.m_137550_();
                }
            }
            case "umjogador" -> {
                play(MainSounds.UI_MENU_SWITCH, 0.7f, 0.72f);
                deniedAt = Util.m_137550_();
            }
            case "opcoes" -> open(new OptionsScreen(this, f_96541_.f_91066_));
            case "mods" -> open(new ModListScreen(this));
            case "idioma" -> open(new LanguageSelectScreen(this, f_96541_.f_91066_, f_96541_.m_91102_()));
            case "acessibilidade" -> open(new AccessibilityOptionsScreen(this, f_96541_.f_91066_));
            case "sair" -> {
                play(MainSounds.CONFIRM_MENU, 0.6f, 1f);
                f_96541_.m_91395_();
            }
            default -> {}
        }
    }

    private void open(Screen screen) {
        play(MainSounds.CONFIRM_MENU, 0.6f, 1f);
        f_96541_.m_91152_(screen);
    }

    /**
     * Starts the launch sequence. tick() connects 700 units later, back() and launchLight() grow
     * from launchedAt, and the comet sound is queued 80 units after it.
     */
    private void launch(boolean test) {
        launchTest = test;
        launchedAt = Util.m_137550_();
        cometAt = launchedAt + 80L;
        EntradaSom.jogarPressionado();
        play(MainSounds.CONFIRM_MENU, 0.8f, 1f);
    }

    /**
     * The SimpleSoundInstance factory takes pitch before volume, hence the swapped argument order.
     */
    private void play(RegistryObject<SoundEvent> sound, float volume, float pitch) {
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound.get(), pitch, volume));
    }

    /**
     * Per-frame snapshot of every intro progress value, each mostly in 0..1. s is t / 20, the same
     * unit as the 2.4 and 0.45 durations in skipIntro, and wave stays -1 when no shockwave should
     * draw.
     */
    private final class Intro {
        final float s;
        float black;
        float emblem;
        float emblemScale;
        float fly;
        float name;
        float hero;
        float aura;
        float card;
        float footer;
        float flash;
        float wave = -1f;
        float slide;

        Intro(float t) {
            s = t / 20f;
            // Short intro: everything fades in over s 0..0.45, so at s = 0.225 the eased input is
            // 0.5. Name, flight and emblem are complete at once, and slide falls from 1 to 0 as u
            // rises.
            if (!fullIntro) {
                float u = ChampionsTitleMath.cubicOut(s / 0.45f);
                black = 1f - ChampionsTitleMath.ss(0f, 0.45f, s);
                name = 1f;
                fly = 1f;
                emblem = emblemScale = 1f;
                footer = card = aura = hero = u;
                slide = 1f - u;
                return;
            }
            // voo is the emblem's flight from screen centre to its slot. slam starts at 3 minus
            // 0.8 times backOut of the emblem phase, and emblemScale blends slam toward 1 as voo
            // goes from 0 to 1, so at voo = 1 the scale is exactly 1.
            float voo = ChampionsTitleMath.ss(ABERTURA_VOO[0], ABERTURA_VOO[1], s);
            float slam = 3f - 0.8f * ChampionsTitleMath.backOut(phase(ABERTURA_EMBLEMA[0], ABERTURA_EMBLEMA[1]));
            black = 1f - ChampionsTitleMath.ss(ABERTURA_REVELA[0], ABERTURA_REVELA[1], s);
            emblem = phase(ABERTURA_EMBLEMA[0], ABERTURA_EMBLEMA[0] + 0.1f);
            emblemScale = slam + (1f - slam) * voo;
            fly = voo;
            name = phase(ABERTURA_NOME[0], ABERTURA_NOME[1]);
            hero = phase(ABERTURA_HEROI[0], ABERTURA_HEROI[1]);
            aura = ChampionsTitleMath.ss(ABERTURA_HEROI[0] - 0.1f, ABERTURA_HEROI[0] + 0.35f, s);
            card = ChampionsTitleMath.cubicOut(phase(ABERTURA_CARTAO[0], ABERTURA_CARTAO[1]));
            footer = phase(ABERTURA_CARTAO[0], ABERTURA_CARTAO[1]);
            // When this option flag is set, the flash stays 0.
            boolean noFlash = f_96541_.f_91066_.m_231935_().m_231551_();
            // The flash jumps to 0.55 when s reaches 0.45 and fades linearly to 0 over 0.18. For
            // example, s = 0.54 gives (1 - 0.5) * 0.55 = 0.275; before 0.45 the multiplier is 0.
            flash = noFlash ? 0f : Math.max(0f, 1f - (s - 0.45f) / 0.18f) * (s >= 0.45f ? 0.55f : 0f);
            // wave runs from 0 to 1 over 0.6 after s = 0.45, and front() draws it only while it is
            // in [0, 1).
            wave = s >= 0.45f ? (s - 0.45f) / 0.6f : -1f;
        }

        /**
         * The full intro staggers buttons: button i starts at ABERTURA_BOTOES[0] + 0.05 * i and
         * takes 0.35 to arrive, so index 2 starts 0.1 after index 0.
         */
        float button(int i) {
            if (!fullIntro) return ChampionsTitleMath.cubicOut(s / 0.45f);
            float a = ABERTURA_BOTOES[0] + i * 0.05f;
            return ChampionsTitleMath.cubicOut(phase(a, a + 0.35f));
        }

        /**
         * Linear progress of s from a to b, clamped to 0..1.
         */
        private float phase(float a, float b) {
            return Mth.m_14036_((s - a) / (b - a), 0f, 1f);
        }
    }

    /**
     * Plays the impact pop once s passes 0.45, the flash moment, and the aura start once the hero
     * phase begins. The flags prevent repeats, skipIntro sets them to silence a skipped intro, and
     * short intros play neither sound.
     */
    private void introSounds(float t) {
        if (!fullIntro || introAt < 0) return;
        float s = t / 20f;
        if (!impactPlayed && s >= 0.45f) {
            impactPlayed = true;
            play(MainSounds.CHAMPIONS_EXPLOSION_POP, 0.6f, 1f);
        }
        if (!auraPlayed && s >= ABERTURA_HEROI[0]) {
            auraPlayed = true;
            play(MainSounds.AURA_START, 0.55f, 1f);
        }
    }

    private record Frame(ChampionsTitlePaint p, float t, Intro a, float dt, long now) {}

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // The intro clock starts on the first frame where m_91265_ returns null; until then t
        // stays 0.
        if (introAt < 0 && f_96541_.m_91265_() == null) introAt = now;

        // dt is 0 on the first frame and capped at 0.1, so a long gap between frames advances
        // easing as if only 0.1 had passed.
        float dt = lastFrame < 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // t counts in 50-unit steps of the clock, so 1000 units give t = 20 and Intro.s = 1.
        float t = introAt < 0 ? 0f : (now - introAt) / 50f;
        float life = (now - createdAt) / 50f;
        Intro a = new Intro(t);
        introSounds(t);

        // Mouse position is mapped to -1..1 across the screen for parallax; mouseX at half the
        // width gives 0.
        float mx = Mth.m_14036_((float) mouseX / f_96543_ * 2f - 1f, -1f, 1f);
        float my = Mth.m_14036_((float) mouseY / f_96544_ * 2f - 1f, -1f, 1f);
        ChampionsTitlePaint p = new ChampionsTitlePaint(g);
        frame = new Frame(p, t, a, dt, now);

        // Order matters: the backdrop, back layer and hero draw first, then the depth clear lets
        // the front layer cover the model.
        backdrop.render(life, mx);
        back(p, t, a, mx, now);
        hero.render(g, layout.hero, t, Mth.m_14036_(a.hero * 1.6f, 0f, 1f), anim("h:jogar"), mx, my);

        g.m_280262_();
        // clear the depth buffer so the front layer draws over the hero model
        RenderSystem.clear(256, Minecraft.f_91002_);
        front(p, g, t, a, dt, mouseX, mouseY, partialTick, mx, my, now);
    }

    /**
     * Back layer: a tint plus side, top and bottom gradients, halos behind the hero and emblem,
     * floor lines, the back aura and the far sparks. The intro black cover and flash go last, over
     * everything drawn so far.
     */
    private void back(ChampionsTitlePaint p, float t, Intro a, float mx, long now) {
        final int W = f_96543_, H = f_96544_;
        ChampionsTitleLayout lay = layout;

        p.ga = 1f;
        p.fill(0, 0, W, H, alpha(462102, 0.30f));
        // The left gradient spans the button column plus 90 pixels, fading to transparent.
        p.gradH(0, 0, lay.pad + lay.columnWidth + 90, H,
                alpha(528410, 0.90f), alpha(528410, 0f));
        p.gradV(0, Math.round(H * 0.6f), W, H, alpha(396050, 0f), alpha(396050, 0.88f));
        p.gradV(0, 0, W, Math.round(H * 0.24f), alpha(396050, 0.62f), alpha(396050, 0f));

        ChampionsTitleLayout.Hero h = lay.hero;
        // pulse cycles between 0 and 1 with a period of 60 in t.
        float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 2f * 3.1415927f / 60f);
        p.halo(HALO, h.x(), h.feet() - h.h() * 0.55f, h.h() * 0.95f, h.h() * 0.9f,
                -10495745, (0.16f + 0.05f * pulse) * a.aura);

        ChampionsTitleLayout.Rect e = lay.emblem;
        float v = a.fly;
        float es = a.emblemScale;
        // The halo centre travels from (W/2, 0.46 H) to the emblem slot centre as fly goes from 0
        // to 1. This is the same path emblem() uses, minus its mouse parallax.
        float hx = W / 2f + ((e.x() + e.w() / 2f) - W / 2f) * v;
        float hy = H * 0.46f + ((e.y() + e.h() / 2f) - H * 0.46f) * v;
        // The halo is up to 0.35 brighter while the emblem is still mid-screen (fly = 0).
        p.halo(HALO, hx, hy, e.w() * 1.15f * es, e.h() * 0.95f * es, -10495745,
                (0.22f + 0.08f * pulse + 0.35f * (1f - v)) * a.emblem);
        p.halo(HALO, h.x(), h.feet() + 1, h.h() * 0.42f, h.h() * 0.07f, -10495745, 0.55f * a.hero);

        // Four floor lines under the hero, each 3 pixels lower, wider and fainter; i = 4 gives an
        // alpha factor of 0.10 - 0.072 = 0.028.
        for (int i = 1; i < 5; i++) {
            float w = h.h() * (0.18f + i * 0.07f);
            p.fill(Math.round(h.x() - w), h.feet() + i * 3, Math.round(h.x() + w), h.feet() + i * 3 + 1,
                    alpha(-10495745, (0.10f - i * 0.018f) * a.hero));
        }

        // focus is the Play button's hover level, which drawButton writes under h:jogar.
        float focus = anim("h:jogar");
        float launch = launchedAt >= 0 ? Mth.m_14036_((now - launchedAt) / 700f, 0f, 1f) : 0f;
        // surge is a half-sine bump in the first 12 of every 120 t; at t mod 120 = 6 it peaks at
        // 1.
        float surge = (t % 120f) < 12f ? Math.max(0f, Mth.m_14031_((t % 120f) / 12f * 3.1415927f)) : 0f;
        // Stored in fields so front() draws the front aura with the same strength and size. A full
        // launch adds 0.6 to strength and 0.3 to size.
        auraForce = 0.85f + 0.15f * focus + 0.20f * surge + 0.60f * launch;
        auraScale = 1f + 0.05f * focus + 0.06f * surge + 0.30f * launch;
        aura(p, h, t, a.aura * auraForce, auraScale, false, mx);

        sparks(p, t, 46, 0, a.hero);

        if (a.black > 0) p.fill(0, 0, W, H, alpha(0, a.black));
        if (a.flash > 0) p.fill(0, 0, W, H, alpha(15334399, a.flash));
    }

    /**
     * Cross-fades two adjacent frames of a 4-frame horizontal strip: speed advances one frame
     * every 2 t, q0 is the current frame, q1 the next and u the fraction between them. At t = 5,
     * speed is 2.5, q0 = 2, q1 = 3 and u = 0.5, so both frames draw at half weight.
     */
    private void aura(ChampionsTitlePaint p, ChampionsTitleLayout.Hero h, float t, float a, float scale, boolean front, float mx) {
        if (a <= 0) return;
        final int n = 4;
        float speed = t * 0.5f;
        int q0 = Mth.m_14143_(speed) % n;
        int q1 = (q0 + 1) % n;
        float u = speed - Mth.m_14143_(speed);

        float tall = h.h() * 1.62f * scale;
        float wide = tall * 1.0f;
        float cx = h.x() + mx * 3f;
        float base = h.feet() + h.h() * 0.06f;
        // Strength is capped at 1.4 before scaling, so back opacity tops out at 0.84. The front
        // pass uses 0.22 of that.
        float k = Mth.m_14036_(a, 0f, 1.4f) * 0.6f * (front ? 0.22f : 1f);

        p.tex(AURA, cx - wide / 2f, base - tall, cx + wide / 2f, base,
                (float) q0 / n, 0f, (float) (q0 + 1) / n, 1f, alpha(16777215, k * (1f - u)), false);
        p.tex(AURA, cx - wide / 2f, base - tall, cx + wide / 2f, base,
                (float) q1 / n, 0f, (float) (q1 + 1) / n, 1f, alpha(16777215, k * u), false);
    }

    /**
     * Draws n sparks whose traits come from hashed indices, so each spark keeps the same traits
     * every frame. front shifts the hash seeds by 97 so the front and back sets differ. Each spark
     * rises over its own life of 60 to 150 t and fades in and out along a half sine.
     */
    private void sparks(ChampionsTitlePaint p, float t, int n, int front, float a) {
        if (a <= 0) return;
        ChampionsTitleLayout.Hero h = layout.hero;
        ChampionsTitlePaint.Batch b = p.batch(true);
        for (int i = 0; i < n; i++) {
            float r1 = ChampionsTitleMath.hash(i * 3 + front * 97);
            float r2 = ChampionsTitleMath.hash(i * 3 + 1 + front * 97);
            float r3 = ChampionsTitleMath.hash(i * 3 + 2 + front * 97);
            float life = 60f + r3 * 90f;
            float q = ((t + r1 * life) % life) / life;
            // Two of every three sparks rise near the hero's feet; the rest rise from below the
            // bottom edge across the full screen width.
            boolean near = i % 3 != 0;
            float x = near ? h.x() + (r2 - 0.5f) * h.h() * 0.9f + Mth.m_14031_((t + i * 13) * 0.05f) * 3f
                    : r2 * f_96543_;
            float y = (near ? h.feet() + 4 : f_96544_ + 4) - q * (near ? h.h() * 1.2f : f_96544_ * 0.9f);
            float al = Mth.m_14031_(q * 3.1415927f) * (front == 1 ? 0.55f : 0.8f) * a;
            // Sparks with r3 above 0.8 are 2 pixels wide, and those above 0.5 are one pixel
            // taller.
            int size = r3 > 0.8f ? 2 : 1;
            int px = Math.round(x), py = Math.round(y);
            b.rect(px, py, px + size, py + size + (r3 > 0.5f ? 1 : 0),
                    alpha(r1 > 0.7f ? 16777215 : -10495745, al));
        }
        b.end();
    }

    /**
     * Drawn after the depth clear in this order: front aura, emblem, wordmark, then the widgets,
     * which call drawButton through frame. Card, hero plate, footer, near sparks and tooltips
     * follow. The shockwave and launch light come last so they cover the rest.
     */
    private void front(ChampionsTitlePaint p, GuiGraphics g, float t, Intro a, float dt,
                       int mouseX, int mouseY, float partialTick, float mx, float my, long now) {
        final int W = f_96543_, H = f_96544_;
        ChampionsTitleLayout lay = layout;
        p.ga = 1f;

        aura(p, lay.hero, t, a.aura * auraForce, auraScale, true, mx);

        emblem(p, g, t, a, mx, my);
        wordmark(p, a);

        for (Renderable r : f_169369_) r.m_88315_(g, mouseX, mouseY, partialTick);
        // updateHover runs after the widgets render, so hover sounds and tooltips follow this
        // frame's hover state.
        updateHover(t);

        card(p, t, a);
        heroPlate(p, a);
        footer(p, t, a, mouseX, mouseY);

        sparks(p, t, 14, 1, a.hero);
        tooltips(p, dt, mouseX, mouseY);

        if (a.wave >= 0 && a.wave < 1) wave(p, a.wave);
        if (launchedAt >= 0) launchLight(p, now);

        // The skip hint shows for full intros between t 8 and 48 and fades out over its last 8.
        float end = 48f;
        if (fullIntro && t < end && t > 8f) {
            p.ga = 0.7f * (1f - ChampionsTitleMath.ss(end - 8f, end, t));
            p.text(tr("pular"), W - lay.pad, H - 42, -7561812, ChampionsTitlePaint.right());
            p.ga = 1f;
        }
    }

    /**
     * The emblem follows the same centre path as its halo in back(), plus a small mouse parallax
     * in the opposite direction. It is scaled about its centre by emblemScale.
     */
    private void emblem(ChampionsTitlePaint p, GuiGraphics g, float t, Intro a, float mx, float my) {
        ChampionsTitleLayout.Rect e = layout.emblem;
        float s = a.emblemScale;
        float v = a.fly;
        float cx = f_96543_ / 2f + ((e.x() + e.w() / 2f + mx * -2f) - f_96543_ / 2f) * v;
        float cy = f_96544_ * 0.46f + ((e.y() + e.h() / 2f + my * -1.5f) - f_96544_ * 0.46f) * v;
        float x0 = cx - e.w() * s / 2f, y0 = cy - e.h() * s / 2f;
        float x1 = cx + e.w() * s / 2f, y1 = cy + e.h() * s / 2f;
        p.ga = a.emblem;
        p.tex(EMBLEM, x0, y0, x1, y1, 0f, 0f, 1f, 1f, -1, false);

        // A shine sweeps once every 160 t, starting at t 40. u runs from 0 to 1 over 18 t, moving
        // a band from one band-width left of the emblem to one band-width past its scaled right
        // edge.
        float u = ((t - 40f) % 160f) / 18f;
        if (t > 40f && u >= 0 && u <= 1) {
            float band = e.w() * 0.24f;
            float bx = x0 - band + u * (e.w() * s + 2f * band);
            // Two passes, a wide faint band and a narrow brighter core, each drawn between
            // m_280588_ and m_280618_ on a vertical strip around bx.
            float[][] passes = {{band, 0.28f}, {band * 0.45f, 0.42f}};
            for (float[] pass : passes) {
                // sx1 is at least sx0 + 1, so the strip never has zero width.
                int sx0 = Math.round(bx - pass[0] / 2f), sx1 = Math.max(sx0 + 1, Math.round(bx + pass[0] / 2f));
                g.m_280588_(sx0, Math.round(cy - e.h()), sx1, Math.round(cy + e.h()));
                p.tex(EMBLEM_SHINE, x0, y0, x1, y1, 0f, 0f, 1f, 1f,
                        alpha(16777215, pass[1]), false);
                g.m_280618_();
            }
        }
        p.ga = 1f;
    }

    private void wordmark(ChampionsTitlePaint p, Intro a) {
        ChampionsTitleLayout.Wordmark mark = layout.wordmark;
        int scale = mark.scale();
        int scale2 = Math.max(1, scale - 1);
        String line1 = tr("marca.linha1");
        String line2 = tr("marca.linha2");
        String line3 = tr("marca.linha3");
        int named = (int) Math.ceil(a.name * (line1.length() + line2.length()));
        int y1 = mark.y();
        int y2 = y1 + 9 * scale + 2;
        int y3 = y2 + 9 * (scale - 1 == 0 ? 1 : scale - 1) + 5;

        p.text(line1, mark.x(), y1, -1774093,
                new ChampionsTitlePaint.Style(scale, 0, 0, false, -16118252, -14848096, Math.min(line1.length(), named)));
        p.text(line2, mark.x() + scale2, y2, -7024670,
                new ChampionsTitlePaint.Style(scale2, 0, 1, false, -16118252, 0, Math.max(0, named - line1.length())));
        int rail = Math.round(p.width(line2, 1) * scale2 * ChampionsTitleMath.cubicOut(a.name));
        p.fill(mark.x(), y3 - 3, mark.x() + rail, y3 - 2, alpha(-1325720, 0.95f));
        p.fill(mark.x(), y3 - 3, mark.x() + Math.min(rail, 18), y3 - 1, -1325720);
        p.text(line3, mark.x(), y3 + 1, alpha(-7561812, ChampionsTitleMath.ss(0.6f, 1f, a.name)),
                ChampionsTitlePaint.style());
    }

    /**
     * Returns early before the first frame sets frame, and while the intro has not yet brought
     * this button in. Buttons slide in from 46 pixels left, plus the short intro's extra 12-pixel
     * slide.
     */
    private void drawButton(TitleButton button) {
        Frame f = frame;
        if (f == null) return;
        ChampionsTitlePaint p = f.p();
        ChampionsTitleLayout.Rect r = button.slot.r();
        float in = f.a().button(button.index);
        if (in <= 0) return;
        String id = button.slot.id();
        float dx = r.x() + Math.round((1f - in) * -46f + f.a().slide * -12f);
        int y = r.y();
        int w = r.w(), h = r.h();
        boolean over = lit(button) && launchedAt < 0;
        // The hover level is eased under h:<id>, and its target is 0 once a launch starts. The
        // h:jogar value also drives the hero render and the aura focus.
        float hv = anim("h:" + id, over ? 1f : 0f, f.dt(), 12f);

        // A denied press starts a 320-unit animation: denied runs from 0 to 1 and the shake is a
        // sine of 3 full cycles whose amplitude falls from 2 pixels to 0. Buttons with no denial
        // use 1, meaning no shake and no seal flash.
        long neg = id.equals("umjogador") ? deniedAt : id.equals("teste") ? deniedTestAt : -1L;
        float denied = neg >= 0 ? Mth.m_14036_((f.now() - neg) / 320f, 0f, 1f) : 1f;
        int shake = denied < 1f ? Math.round(Mth.m_14031_(denied * 3.1415927f * 6f) * 2f * (1f - denied)) : 0;

        p.ga = in;
        float X = dx + shake;
        float t = f.t();

        switch (id) {
            case "jogar" -> drawPlay(p, X, y, w, h, hv, t);
            case "idioma", "acessibilidade" -> {
                p.plate(X, y, w, h, 3, ChampionsTitlePaint.mix(-719771337, -265600429, hv));
                if (hv > 0.01f)
                    p.fill(X + 2, y + h - 2, X + 2 + Math.round((w - 4) * hv), y + h - 1,
                            alpha(-7024670, hv * 0.8f));
                p.glyph(GLYPHS, id.equals("idioma") ? GLIFO_IDIOMA : GLIFO_ACESSIBILIDADE,
                        X + Math.round((w - 12) / 2f), y + Math.round((h - 12) / 2f),
                        ChampionsTitlePaint.mix(-7561812, -7024670, hv));
            }
            case "teste" -> {
                // Without a test host the button shows no hover highlight, and its corner dot uses
                // the warning colour.
                boolean none = testHost == null;
                float hh = none ? 0f : hv;
                p.fill(X - 4, y + 4, X - 3, y + h - 4, alpha(-7561812, 0.28f));
                p.plate(X, y, w, h, 3, ChampionsTitlePaint.mix(-1944838358, -265278690, hh));
                if (hh > 0.01f)
                    p.fill(X + 2, y + h - 2, X + 2 + Math.round((w - 4) * hh), y + h - 1, alpha(-1325720, hh * 0.8f));
                p.fill(X + w - 4, y + 2, X + w - 2, y + 4,
                        alpha(none ? -1336451 : -1325720, none ? 0.5f : 0.45f + 0.45f * hh));
                p.glyph(GLYPHS, GLIFO_TESTE, X + Math.round((w - 12) / 2f), y + Math.round((h - 12) / 2f),
                        none ? alpha(-7561812, 0.35f)
                                : ChampionsTitlePaint.mix(alpha(-7561812, 0.5f), -1325720, hh));
            }
            default -> drawRow(p, id, X, y, w, h, hv, denied);
        }
        p.ga = 1f;
    }

    /**
     * breath cycles with a period of 40 in t and keeps the bottom rail partly lit even without
     * hover.
     */
    private void drawPlay(ChampionsTitlePaint p, float X, int y, int w, int h, float hv, float t) {
        float breath = 0.5f + 0.5f * Mth.m_14031_(t * 2f * 3.1415927f / 40f);
        p.plate(X, y, w, h, 5, ChampionsTitlePaint.mix(-316004320, -230343902, hv));
        p.fill(X + 3, y + h - 2, X + w - 5, y + h - 1, alpha(-1325720, 0.55f + 0.40f * Math.max(hv, breath * 0.6f)));
        p.fill(X + 2, y + 5, X + 3, y + h - 5, alpha(-1325720, 0.9f));
        p.fill(X + 5, y, X + Math.min(w - 5, 40), y + 1, alpha(-1325720, 0.8f));

        // A short highlight runs along the bottom rail and wraps every w - 8 pixels.
        float tip = X + 3 + (t * 2.2f) % (w - 8);
        p.fill(Math.max(X + 3, tip - 10), y + h - 3, tip, y + h - 1, alpha(-3384, 0.55f));

        p.plate(X + 6, y + 6, h - 12, h - 12, 3, alpha(-1325720, 0.16f + 0.12f * hv));
        p.glyph(GLYPHS, GLIFO_JOGAR, X + 6 + (h - 12) / 2f - 6f + 1f, y + h / 2f - 6f, -1325720);

        float tx = X + h + 2;
        String rotuloJogar = EntradaLocal.rotuloJogar(tr("jogar"));
        // EntradaLocal.escala picks a label scale that fits the width right of the icon. A scale
        // below 2 moves the label down by 2 or 3 pixels depending on layout.large.
        float escJogar = EntradaLocal.escala(p.width(rotuloJogar), Math.round(w - (tx - X) - 8));
        p.text(rotuloJogar, tx, y + (layout.large ? 5 : 3) + (escJogar < 2 ? (layout.large ? 3 : 2) : 0),
                ChampionsTitlePaint.mix(-1774093, -2858, hv),
                new ChampionsTitlePaint.Style(escJogar, 0, 0, true, 0, 0, -1));

        // A negative online count shows the generic enter line instead of a player count.
        ChampionsServerStatus.State st = status.state();
        String line = switch (st) {
            case ONLINE -> EntradaLocal.subJogar(status.online() >= 0 ? tr("jogar.online", status.online()) : tr("jogar.entrar"));
            case SEARCHING -> tr("jogar.procurando");
            case OFFLINE -> tr("jogar.fora");
        };
        float ly = y + h - (layout.large ? 13 : 10);
        p.fill(tx, ly + 2, tx + 3, ly + 5, alpha(stateColor(st), blink(st, t)));
        p.text(p.fit(line, Math.round(w - (tx - X) - 12)), tx + 6, ly,
                st == ChampionsServerStatus.State.OFFLINE ? -1336451 : -7561812,
                ChampionsTitlePaint.style());
    }

    /**
     * Generic row used for every id except jogar, teste, idioma and acessibilidade. The locked
     * single-player row gets a fixed plate, no hover rail and a dimmed icon and label, and sair
     * uses its own tint.
     */
    private void drawRow(ChampionsTitlePaint p, String id, float X, int y, int w, int h, float hv, float denied) {
        boolean locked = id.equals("umjogador");
        int tint = id.equals("sair") ? -1336451 : -7024670;
        p.plate(X, y, w, h, Math.min(4, h / 3), locked ? -1877795030 : ChampionsTitlePaint.mix(-719771337, -265600429, hv));

        if (!locked && hv > 0.01f) {
            int rail = w - 8;
            p.fill(X + 3, y + h - 2, X + 3 + Math.round(rail * hv), y + h - 1, alpha(tint, hv * 0.75f));
            p.fill(X + 2, y + 4, X + 3, y + h - 4, alpha(tint, hv * 0.5f));
            float tip = X + 3 + Math.round(rail * hv);
            p.fill(Math.max(X + 3, tip - 5), y + h - 3, tip, y + h - 1, alpha(tint, 0.3f * hv));
        }

        int[] icon = switch (id) {
            case "opcoes" -> GLIFO_OPCOES;
            case "mods" -> GLIFO_MODS;
            case "umjogador" -> GLIFO_CADEADO;
            default -> GLIFO_SAIR;
        };
        p.glyph(GLYPHS, icon, X + 5, y + Math.round((h - 12) / 2f),
                locked ? alpha(-7561812, 0.75f) : ChampionsTitlePaint.mix(-7561812, tint, hv));

        String label = tr(id);
        String seal = locked ? tr("umjogador.selo") : "";
        // Space left after the 22-pixel icon area, the label and the margins. The seal falls back
        // to its short text, then to nothing if even that does not fit.
        int spare = w - 22 - p.width(label) - 10 - 4;
        if (!seal.isEmpty() && p.width(seal) + 8 > spare) seal = tr("umjogador.selo_curto");
        if (!seal.isEmpty() && p.width(seal) + 8 > spare) seal = "";
        int sealW = seal.isEmpty() ? 0 : p.width(seal) + 8;

        // The label is trimmed to the width left after the icon and, if present, the seal.
        p.text(p.fit(label, w - 22 - (seal.isEmpty() ? 6 : sealW + 10)), X + 22,
                y + Math.round((h - 8) / 2f),
                locked ? alpha(-7561812, 0.8f) : ChampionsTitlePaint.mix(-1774093, -1, hv),
                locked ? ChampionsTitlePaint.style() : ChampionsTitlePaint.shadowed());

        if (!seal.isEmpty()) {
            // The seal flashes toward the warning colour while a denial animation runs, fading as
            // denied reaches 1.
            float flash = denied < 1f ? 1f - denied : 0f;
            int sy = y + Math.round((h - 11) / 2f);
            p.plate(X + w - sealW - 4, sy, sealW, 11, 2,
                    ChampionsTitlePaint.mix(-14997709, alpha(-1336451, 0.55f), flash));
            p.text(seal, X + w - sealW / 2f - 4, sy + 2,
                    ChampionsTitlePaint.mix(-7561812, -1, flash),
                    ChampionsTitlePaint.centered());
        }
    }

    /**
     * The server card slides in from 50 pixels right as card rises. The ping text is dropped when
     * the title would not fit beside it, which gives its width back to the title.
     */
    private void card(ChampionsTitlePaint p, float t, Intro a) {
        float u = a.card;
        if (u <= 0) return;
        ChampionsTitleLayout.Rect c = layout.card;
        float x = Math.round(c.x() + (1f - u) * 50f);
        int y = c.y(), w = c.w(), h = c.h();
        ChampionsServerStatus.State st = status.state();
        int col = stateColor(st);
        p.ga = u;

        p.panel(x, y, w, h, -7024670, 1f);
        p.tex(ICON, x + 6, y + 6, x + 38, y + 38, 0f, 0f, 1f, 1f, -1, false);
        p.fill(x + 5, y + 5, x + 39, y + 6, alpha(-7024670, 0.25f));
        p.fill(x + 5, y + 38, x + 39, y + 39, alpha(-7024670, 0.25f));

        long ping = status.ping();
        boolean on = st == ChampionsServerStatus.State.ONLINE && ping >= 0;
        String ms = on ? ping + " ms" : "";
        int room = w - 74 - (ms.isEmpty() ? 0 : p.width(ms));
        if (!ms.isEmpty() && p.width("DMZ CHAMPIONS") > room) {
            ms = "";
            room = w - 71;
        }
        p.text(p.fit("DMZ CHAMPIONS", room), x + 45, y + 9, -1774093, ChampionsTitlePaint.shadowed());
        p.fill(x + 45, y + 25, x + 48, y + 28, alpha(col, blink(st, t)));

        String line = switch (st) {
            case ONLINE -> status.online() >= 0
                    ? tr("cartao.online") + " · " + status.online() + "/" + status.max()
                    : tr("cartao.online");
            case SEARCHING -> tr("cartao.procurando");
            case OFFLINE -> tr("cartao.fora");
        };
        p.text(p.fit(line, w - 58), x + 52, y + 23,
                st == ChampionsServerStatus.State.OFFLINE ? -1336451 : -7561812,
                ChampionsTitlePaint.style());

        // Signal bars from ping: below 150 gives 4, below 300 gives 3, below 600 gives 2, else 1,
        // and 0 when not online or the ping is negative. A ping of 220 lights 3 bars.
        int bars = !on ? 0 : ping < 150 ? 4 : ping < 300 ? 3 : ping < 600 ? 2 : 1;
        for (int i = 0; i < 4; i++) {
            int bh = 3 + i * 2;
            p.fill(x + w - 22 + i * 4, y + 17 - bh, x + w - 20 + i * 4, y + 17,
                    i < bars ? alpha(col, 0.95f) : alpha(-7561812, 0.3f));
        }
        if (!ms.isEmpty())
            p.text(ms, x + w - 25, y + 9, alpha(-7561812, 0.9f), ChampionsTitlePaint.right());

        // At most two wrapped motd lines are collected across all motd entries. The message panel
        // below the card is drawn only when there is at least one.
        List<String> lines = new ArrayList<>();
        if (st == ChampionsServerStatus.State.ONLINE)
            for (String l : status.motd())
                for (String piece : p.wrap(l, w - 16, 2))
                    if (lines.size() < 2) lines.add(piece);

        if (!lines.isEmpty()) {
            int hh = 18 + lines.size() * 10, yy = y + h + 4;
            p.panel(x, yy, w, hh, -7024670, 0.92f);
            p.text(tr("cartao.mensagem"), x + 8, yy + 6, alpha(-7024670, 0.9f), ChampionsTitlePaint.style());
            for (int i = 0; i < lines.size(); i++)
                p.text(lines.get(i), x + 8, yy + 17 + i * 10, -1774093, ChampionsTitlePaint.style());
        }
        p.ga = 1f;
    }

    /**
     * Skipped in compact layouts. Centred under the hero's feet and sized to the wider of the name
     * and caption plus 30. Two regions of the skin texture are drawn on top of each other as the
     * icon.
     */
    private void heroPlate(ChampionsTitlePaint p, Intro a) {
        ChampionsTitleLayout.Hero h = layout.hero;
        float u = a.hero;
        if (u <= 0 || layout.compact) return;
        String name = f_96541_.m_91094_().m_92546_();
        String caption = tr("heroi.legenda");
        float w = Math.max(p.width(name), p.width(caption)) + 30;
        float x = Math.round(h.x() - w / 2f);
        int y = h.feet() + 7;
        p.ga = u;
        p.plate(x, y, w, 22, 3, alpha(1055527, 0.90f));
        p.fill(x + 3, y + 21, x + w - 3, y + 22, alpha(-7024670, 0.5f));
        ResourceLocation skin = hero.skin();
        p.tex(skin, x + 5, y + 5, x + 17, y + 17, 0.125f, 0.125f, 0.25f, 0.25f, -1, false);
        p.tex(skin, x + 5, y + 5, x + 17, y + 17, 0.625f, 0.125f, 0.75f, 0.25f, -1, false);
        p.text(name, x + 21, y + 3, -1774093, ChampionsTitlePaint.shadowed());
        p.text(caption, x + 21, y + 12, alpha(-7024670, 0.85f), ChampionsTitlePaint.style());
        p.ga = 1f;
    }

    private void footer(ChampionsTitlePaint p, float t, Intro a, int mouseX, int mouseY) {
        float u = a.footer;
        copyrightX0 = copyrightX1 = -1;
        if (u <= 0) return;
        final int W = f_96543_, H = f_96544_;
        p.ga = u;

        String mc = SharedConstants.m_183709_().m_132493_();
        String version = layout.compact
                ? "DMZ Champions · " + mc
                : "DMZ Champions · Minecraft " + mc + " · Forge " + ForgeVersion.getVersion();
        p.text(version, layout.pad, H - 10, alpha(-7561812, 0.8f), ChampionsTitlePaint.style());

        float x1 = W - layout.pad;
        Component title = ChampionsMenuMusic.title();
        if (title != null) {
            String m = p.fit(title.getString(), W / 2 - 40);
            p.text(m, x1, H - 20, -1774093, ChampionsTitlePaint.shadowed().align(2));
            if (!layout.compact)
                p.text(Component.m_237115_("gui.dragonminez.title.now_playing").getString(), x1, H - 30,
                        alpha(-7561812, 0.9f), ChampionsTitlePaint.right());
            // The music glyph and three bouncing bars sit left of the track title; each bar moves
            // at its own rate, with heights between 2 and 5.
            float xe = x1 - p.width(m) - 16;
            p.glyph(GLYPHS, GLIFO_MUSICA, xe - 2f, H - 24, alpha(-7024670, 0.9f));
            for (int i = 0; i < 3; i++) {
                int bh = 2 + Math.round(3f * (0.5f + 0.5f * Mth.m_14031_(t * (0.5f + i * 0.17f) + i * 2f)));
                p.fill(xe - 12 + i * 3, H - 14 - bh, xe - 10 + i * 3, H - 14, alpha(-7024670, 0.8f));
            }
        }

        int cw = p.width(COPYRIGHT);
        copyrightX0 = Math.round(x1 - cw);
        copyrightX1 = Math.round(x1);
        boolean over = mouseX >= copyrightX0 && mouseX < copyrightX1 && mouseY >= H - 11 && mouseY < H;
        p.text(COPYRIGHT, x1, H - 10, over ? -1774093 : alpha(-7561812, 0.7f), ChampionsTitlePaint.right());
        p.ga = 1f;
    }

    /**
     * Three fading tooltips chosen by the hovered id: the locked row's explanation, the label for
     * the icon-only language and accessibility buttons, and the test server line. lastHoveredId
     * keeps the icon label's text correct while it fades out after the pointer leaves.
     */
    private void tooltips(ChampionsTitlePaint p, float dt, int mouseX, int mouseY) {
        float a = anim("dica", "umjogador".equals(hoveredId) ? 1f : 0f, dt, 14f);
        float b = anim("dicaIc", "idioma".equals(hoveredId) || "acessibilidade".equals(hoveredId) ? 1f : 0f, dt, 14f);
        float c = anim("dicaTeste", "teste".equals(hoveredId) ? 1f : 0f, dt, 14f);
        float[] at = anchor(mouseX, mouseY);
        final int W = f_96543_, H = f_96544_;

        if (a > 0.01f) {
            List<String> lines = p.wrap(tr("umjogador.dica"), 200, 4);
            int w = 0;
            for (String l : lines) w = Math.max(w, p.width(l));
            w += 14;
            int hh = 10 + lines.size() * 10;
            // Clamped so the panel stays 2 pixels inside the screen edges.
            float x = Mth.m_14036_(at[0] + 10, 2, W - w - 2), y = Mth.m_14036_(at[1] + 10, 2, H - hh - 2);
            p.ga = a;
            p.panel(x, y, w, hh, -1336451, 1f);
            for (int i = 0; i < lines.size(); i++)
                p.text(lines.get(i), x + 7, y + 6 + i * 10, -1774093, ChampionsTitlePaint.style());
        }

        if (b > 0.01f) {
            String s = tr("idioma".equals(lastHoveredId) ? "idioma" : "acessibilidade");
            int w = p.width(s) + 12;
            float x = Mth.m_14036_(at[0] + 10, 2, W - w - 2), y = Mth.m_14036_(at[1] + 10, 2, H - 16);
            p.ga = b;
            p.panel(x, y, w, 16, -7024670, 1f);
            p.text(s, x + 6, y + 4, -1774093, ChampionsTitlePaint.style());
        }

        if (c > 0.01f) {
            boolean none = testHost == null;
            String l1 = tr("teste");
            String l2 = none ? tr("teste.sem_endereco") : tr("teste.dica", testHost);
            int w = Math.max(p.width(l1), p.width(l2)) + 14;
            // The test tooltip is placed above the anchor rather than below it.
            float x = Mth.m_14036_(at[0] + 10, 2, W - w - 2), y = Mth.m_14036_(at[1] - 34, 2, H - 30);
            p.ga = c;
            p.panel(x, y, w, 28, none ? -1336451 : -1325720, 1f);
            p.text(l1, x + 7, y + 6, none ? -7561812 : -1325720, ChampionsTitlePaint.style());
            p.text(l2, x + 7, y + 17, -1774093, ChampionsTitlePaint.style());
        }
        p.ga = 1f;
    }

    /**
     * Anchors tooltips to the hovered button's bottom-right corner only when that button passes
     * m_93696_ and fails m_274382_. Otherwise the mouse position is used.
     */
    private float[] anchor(int mouseX, int mouseY) {
        if (hoveredId != null) {
            for (var child : m_6702_()) {
                if (!(child instanceof TitleButton b) || !b.slot.id().equals(hoveredId) || b.m_274382_() || !b.m_93696_()) continue;
                ChampionsTitleLayout.Rect r = b.slot.r();
                return new float[]{r.x() + r.w() - 4, r.y() + r.h() - 4};
            }
        }
        return new float[]{mouseX, mouseY};
    }

    /**
     * An expanding ring from the emblem's start point that reaches 0.62 of the screen diagonal at
     * u = 1, thinning from 7 pixels to 1. The same option flag that removes the intro flash cuts
     * its opacity to 0.3.
     */
    private void wave(ChampionsTitlePaint p, float u) {
        float cx = f_96543_ / 2f, cy = f_96544_ * 0.46f;
        float r = u * (float) Math.hypot(f_96543_, f_96544_) * 0.62f;
        float th = Math.max(1f, 7f * (1f - u));
        float k = f_96541_ != null && f_96541_.f_91066_.m_231935_().m_231551_() ? 0.3f : 1f;
        p.batch(true)
                .ring(cx, cy, r, th, alpha(-10495745, (1f - u) * 0.8f * k))
                .ring(cx, cy, r * 0.92f, Math.max(1f, th * 0.35f), alpha(16777215, (1f - u) * 0.5f * k))
                .end();
    }

    /**
     * With the option flag or reduced motion on, this fades a full-screen fill. Otherwise a disc
     * grows from the hero's middle and reaches the screen diagonal at u = 1. Both fade in over u
     * from 0.15 to 0.9, and a test launch uses its own colour.
     */
    private void launchLight(ChampionsTitlePaint p, long now) {
        float u = Mth.m_14036_((now - launchedAt) / 700f, 0f, 1f);
        boolean noFlash = f_96541_ != null && f_96541_.f_91066_.m_231935_().m_231551_();
        int color = noFlash ? 329482 : (launchTest ? 16774106 : 15334399);

        if (noFlash || ConfigManager.getUserConfig().isChampionsReducedMotion()) {
            p.fill(0, 0, f_96543_, f_96544_, alpha(color, ChampionsTitleMath.ss(0.15f, 0.9f, u)));
            return;
        }
        ChampionsTitleLayout.Hero h = layout.hero;
        float r = ChampionsTitleMath.cubicOut(ChampionsTitleMath.ss(0.15f, 1f, u)) * (float) Math.hypot(f_96543_, f_96544_);
        p.batch(false).disc(h.x(), h.feet() - h.bodyHeight() * 0.5f, r, alpha(color, ChampionsTitleMath.ss(0.15f, 0.9f, u))).end();
    }

    /**
     * Picks the lit button, stopping at the first that passes m_274382_; otherwise the last lit
     * button found wins. A pip sound plays on each change to a new id after t 20 and before a
     * launch, with Play at a higher pitch.
     */
    private void updateHover(float t) {
        String now = null;
        for (var child : m_6702_()) {
            if (!(child instanceof TitleButton b) || !lit(b)) continue;
            now = b.slot.id();
            if (b.m_274382_()) break;
        }
        if (now != null && !now.equals(hoveredId) && t > 20f && launchedAt < 0)
            play(MainSounds.PIP_MENU, 0.35f, now.equals("jogar") ? 1.1f : 1.0f);
        hoveredId = now;
        if (now != null) lastHoveredId = now;
    }

    /**
     * A button counts as lit when m_274382_ holds, or when it has focus while m_264505_ reports
     * true.
     */
    private boolean lit(TitleButton b) {
        return b.m_274382_() || (b.m_93696_() && f_96541_.m_264529_().m_264505_());
    }

    /**
     * Widget bound to one layout slot: its press goes to act and its drawing to drawButton, so all
     * visuals live in the screen. The empty m_7435_ override does nothing, and act plays its own
     * sounds.
     */
    private final class TitleButton extends AbstractButton {
        final ChampionsTitleLayout.Slot slot;
        final int index;

        TitleButton(ChampionsTitleLayout.Slot slot, int index) {
            // Narration text is fixed at construction, so it reflects the testHost value set just
            // before the buttons are built.
            super(slot.r().x(), slot.r().y(), slot.r().w(), slot.r().h(), ChampionsTitleScreen.this.narration(slot.id()));
            this.slot = slot;
            this.index = index;
        }

        @Override
        public void m_5691_() {
            act(slot.id());
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            drawButton(this);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }

        @Override
        public void m_7435_(SoundManager soundManager) {}
    }

    /**
     * The locked and test rows also narrate their tooltip text, which is otherwise only shown on
     * hover.
     */
    private Component narration(String id) {
        return switch (id) {
            case "umjogador" -> Component.m_237113_(tr("umjogador") + " — " + tr("umjogador.selo") + ". " + tr("umjogador.dica"));
            case "teste" -> Component.m_237113_(tr("teste") + ". " + (testHost == null ? tr("teste.sem_endereco") : tr("teste.dica", testHost)));
            default -> Component.m_237113_(tr(id));
        };
    }

    /**
     * Returns 0 for keys that have never been eased.
     */
    private float anim(String key) {
        return anims.getOrDefault(key, 0f);
    }

    /**
     * Exponential easing that does not depend on frame rate: each call moves the stored value
     * toward target by 1 - e^(-speed * dt). A new key starts at target, and values within 0.002
     * snap to it. With speed 12 and dt 0.05 the factor is about 0.451, so 0 moves to 0.451 on its
     * way to 1.
     */
    private float anim(String key, float target, float dt, float speed) {
        float v = anims.getOrDefault(key, target);
        float n = v + (target - v) * (1f - (float) Math.exp(-speed * dt));
        if (Math.abs(n - target) < 0.002f) n = target;
        anims.put(key, n);
        return n;
    }

    private static int stateColor(ChampionsServerStatus.State st) {
        return switch (st) {
            case ONLINE -> -8790108;
            case SEARCHING -> -1325720;
            case OFFLINE -> -1336451;
        };
    }

    /**
     * Only SEARCHING blinks, between 0.4 and 1.0 opacity; other states stay fully opaque.
     */
    private static float blink(ChampionsServerStatus.State st, float t) {
        return st == ChampionsServerStatus.State.SEARCHING ? 0.4f + 0.6f * (0.5f + 0.5f * Mth.m_14031_(t * 0.40f)) : 1f;
    }

    /**
     * Formats a translation under the K prefix with optional arguments, such as the online count.
     */
    private static String tr(String key, Object... args) {
        return Component.m_237110_(K + key, args).getString();
    }

    /**
     * Builds a png location in the title_champions GUI texture folder.
     */
    private static ResourceLocation gui(String name) {
        return new ResourceLocation("dragonminez", "textures/gui/title_champions/" + name + ".png");
    }
}
