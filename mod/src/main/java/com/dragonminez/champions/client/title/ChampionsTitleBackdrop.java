/*
 * Draws the rotating title-screen panorama and cycles through eight cube maps with a crossfade.
 * MAPS, READY and current are static, so a new backdrop continues from the panorama the previous
 * one reached. Each render keeps the current and next panoramas loading in the background. Once
 * 480 units of t have passed and the next panorama is loaded, it becomes current and fades in over
 * 40 units above the old one. After the fade, the old panorama's textures are released unless it
 * is still current or next; releaseAll frees every loaded one, and preload loads them again when
 * needed.
 */
package com.dragonminez.champions.client.title;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CubeMap;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Fundo do título: gira o panorama atual e, depois de um tempo, troca para o próximo com fade.
 * <p>
 * Cada panorama é carregado em segundo plano e só entra em cena quando a carga termina.
 */
final class ChampionsTitleBackdrop {
    private static final ResourceLocation[] WORLDS = {
            new ResourceLocation("minecraft", "textures/gui/title/background/panorama"),
            dmz("saiyan_panorama"),
            dmz("namekian_panorama"),
            dmz("frostdemon_panorama"),
            dmz("majin_panorama"),
            dmz("bioandroid_panorama"),
            dmz("human_panorama"),
            dmz("roshi")
    };
    private static final CubeMap[] MAPS = new CubeMap[WORLDS.length];
    /**
     * One load future per panorama; null means not loading, or released and due to be loaded
     * again.
     */
    private static final CompletableFuture<?>[] READY = new CompletableFuture[WORLDS.length];
    private static int current;

    private int previous = -1;
    private float shownSince = Float.NaN;
    private float fadeFrom;
    /**
     * NaN until the current panorama is first ready. It sets the start of the 10-unit fade-in.
     */
    private float firstAt = Float.NaN;

    ChampionsTitleBackdrop() {
        preload(current);
        preload((current + 1) % WORLDS.length);
    }

    private static void preload(int i) {
        // The CubeMap object is kept after release; only its texture load is started again.
        if (MAPS[i] == null) MAPS[i] = new CubeMap(WORLDS[i]);
        if (READY[i] == null) {
            READY[i] = MAPS[i].m_108854_(Minecraft.m_91087_().m_91097_(), Util.m_183991_());
        }
    }

    private static boolean ready(int i) {
        // A load that ended with an exception counts as not ready, so that panorama is never
        // drawn.
        return READY[i] != null && READY[i].isDone() && !READY[i].isCompletedExceptionally();
    }

    /** Libera as texturas das seis faces de um panorama cuja carga já terminou. */
    private static void release(int i) {
        if (READY[i] == null) return;
        // A load still in progress is left alone. Clearing READY afterwards lets preload start a
        // fresh load.
        if (!READY[i].isDone()) return;

        TextureManager textures = Minecraft.m_91087_().m_91097_();
        for (int face = 0; face < 6; face++) {
            // Each panorama has six face textures, named after its path with suffixes _0.png
            // through _5.png.
            textures.m_118513_(WORLDS[i].m_247449_(WORLDS[i].m_135815_() + "_" + face + ".png"));
        }
        READY[i] = null;
    }

    /** Libera todos os panoramas já carregados. */
    static void releaseAll() {
        for (int i = 0; i < WORLDS.length; i++) release(i);
    }

    void render(float t, float mouseX) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (Float.isNaN(shownSince)) shownSince = t;

        int next = (current + 1) % MAPS.length;
        preload(current);
        preload(next);

        // Both conditions are needed. Until the next panorama finishes loading, the current one
        // keeps showing past 480 units.
        if (t - shownSince >= 480F && ready(next)) {
            previous = current;
            current = next;
            fadeFrom = t;
            shownSince = t;
            preload((current + 1) % MAPS.length);
        }

        // fade rises from 0 to 1 over 40 units; 20 units after the switch it is 0.5.
        float fade = previous < 0 ? 1F : Mth.m_14036_((t - fadeFrom) / 40F, 0F, 1F);
        if (fade >= 1F && previous >= 0) {
            int saiu = previous;
            previous = -1;
            // The old index is kept when it equals the current or next panorama, so textures about
            // to be drawn are not freed.
            if (saiu != current && saiu != (current + 1) % MAPS.length) release(saiu);
        }

        if (!ready(current)) return;
        // When the first ready frame comes at t of 1 or less, firstAt becomes -100, so entra is
        // already 1 and no fade-in occurs. Later, for example at t = 5, the panorama fades in from
        // 5 to 15.
        if (Float.isNaN(firstAt)) firstAt = t > 1F ? t : -100F;

        float entra = Mth.m_14036_((t - firstAt) / 10F, 0F, 1F);
        double speed = minecraft.f_91066_.m_245201_().m_231551_();
        // Rotation follows time, scaled by the speed read from the options, plus a small offset
        // from the mouse x value.
        float yaw = (float) (-t * 0.1F * speed) + mouseX * 6F;

        // The outgoing panorama is drawn at full opacity underneath, and the incoming one is
        // blended over it with cubeAlpha(fade) times entra.
        if (previous >= 0) MAPS[previous].m_108849_(minecraft, 10F, yaw, 1F);
        MAPS[current].m_108849_(minecraft, 10F, yaw, ChampionsTitleMath.cubeAlpha(fade) * entra);
    }

    private static ResourceLocation dmz(String name) {
        return new ResourceLocation("dragonminez", "textures/gui/background/" + name);
    }
}
