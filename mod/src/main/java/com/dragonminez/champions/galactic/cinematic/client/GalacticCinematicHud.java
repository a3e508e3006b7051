/*
 * Draws the per-frame screen overlay for the galactic invasion cinematic from a session and a time
 * t in seconds. draw is the single entry point: it samples GalacticCinematicTimeline tracks and
 * hard-coded time windows, then layers vignette, optional speed lines, flash and inversion, the
 * scouter scan, the defender name plates, the letterbox bars, the rompe panels, the title card and
 * the skip hint. Most layers read only t and the session's plan, so each frame is recomputed from
 * scratch. Shapes go through quad, which writes coloured vertices into the GuiGraphics buffer
 * under the current pose.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicPlan;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Static-only helper; the private constructor blocks instances, and the package-level helpers are
 * shared with sibling cinematic classes.
 */
public final class GalacticCinematicHud {

    /**
     * ARGB colour for the rompe alert panel, its blinking text, the mergulho state and the fase2
     * line above the title.
     */
    private static final int PERIGO = 0xFFE8857C;

    private GalacticCinematicHud() {
    }

    /**
     * Drawing order sets what covers what. Vignette and effects go first, scouter and plates next,
     * then the black bars, so bars cut off anything under them. The rompe panels, the title and
     * the hint come after the bars and sit on top of them. Returns early when mc.f_91066_.f_92062_
     * is set.
     */
    static void draw(GuiGraphics g, GalacticCinematicClient.Sessao s, float t) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return;
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        boolean efeitos = ConfigManager.getUserConfig().getCinematicScreenEffects();
        GalacticCinematicTimeline.Faccao f = s.faccao;

        float esc = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_ESCURO, t);
        if (esc > 0.01f) vinheta(g, w, h, esc);

        if (efeitos) {
            // Two triangular pulses from trilha, with the larger one winning. For example, at t =
            // 7.755 the first gives (7.755 - 7.74) / 0.03 = 0.5 and the second gives 0, so lv is
            // 0.5.
            float lv = Math.max(trilha(t, 7.74f, 7.77f, 8.45f, 1f), trilha(t, 17.289999f, 17.32f, 17.8f, 0.8f));
            // The slice index changes every 0.05 s, so the line pattern holds still within a slice
            // and jumps to a new one at each step.
            if (lv > 0.01f && FightCamera.speedLinesOn()) linhas(g, w, h, lv, (int) Math.floor(t / 0.05f));
            float cl = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_CLARAO, t) * ChampionsFlash.k();
            // The flash colour is 60% white and 40% faction brilho, made opaque before its alpha
            // is set from cl. cl is capped at 1.
            if (cl > 0.003f) g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFF000000 | mistura(0xFFFFFF, f.brilho(), 0.4f), Math.min(1, cl)));
            // The inversion runs only when the impact track is above 0.5 and
            // ChampionsFlash.claimFrame() grants this frame.
            if (GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_IMPACTO, t) > 0.5f && ChampionsFlash.claimFrame()) {
                g.m_280262_();
                inverter(w, h);
            }
        }

        scouter(g, w, h, t, s);
        placas(g, w, h, t, s, f);

        // Bar height is the full letterbox size scaled by the FX_BARRAS sample, so bars slide in
        // and out with that track. At zero no bars are drawn, and bh is 0 for the panels below.
        int bh = Math.round(alturaFaixas(w, h) * GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_BARRAS, t));
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF000000);
            g.m_280509_(0, h - bh, w, h, 0xFF000000);
        }

        if (s.rompe) {
            alertaRompimento(g, mc.f_91062_, t, bh);
            formacaoArmada(g, mc.f_91062_, w, t, bh, s, f);
        }
        titulo(g, w, h, t, s, f);

        // The hint weight is the product of sm over 0.6–1.2 and one minus sm over about 21.3–21.7,
        // so it is nonzero only within that span.
        float a = (float) GalacticRift.sm(0.6, 1.2, t)
                * (1f - (float) GalacticRift.sm(21.299999618530272, 21.699999618530274, t));
        if (a > 0f) {
            var hint = txt(Component.m_237110_("gui.dragonminez.invasao.pular",
                    mc.f_91066_.f_92090_.m_90863_()));
            // Right-aligned 12 px from the edge and raised above the bottom bar. With bh = 33, y
            // is h - max(12, 20) = h - 20.
            str(g, mc.f_91062_, hint, w - mc.f_91062_.m_92852_(hint) - 12, h - Math.max(12, bh / 2 + 4),
                    ChampionsMenuTheme.alpha(0xFF9AA3B2, a * 0.9f));
        }
    }

    /**
     * Letterbox height that frames a 2.35-wide picture, never less than 8.5% of the height. At
     * 480×270: (270 - 204.26) / 2 = 32.9 beats 22.95. At 640×270 the first term is negative, so
     * 22.95 wins.
     */
    static float alturaFaixas(int w, int h) {
        return Math.max((h - w / 2.35f) / 2f, h * 0.085f);
    }

    /**
     * Triangle pulse that is 0 outside (a, c), rises linearly to pico at b, then falls back to 0
     * at c. Callers must pass a < b < c, or the division goes wrong.
     */
    static float trilha(float t, float a, float b, float c, float pico) {
        if (t <= a || t >= c) return 0f;
        return t < b ? pico * (t - a) / (b - a) : pico * (1 - (t - b) / (c - b));
    }

    /**
     * Darkens all four edges to 0.85·k alpha, fading to transparent over 30% of the width at the
     * sides and 30% of the height at top and bottom.
     */
    static void vinheta(GuiGraphics g, int w, int h, float k) {
        int borda = ChampionsMenuTheme.alpha(0xFF000000, 0.85f * k);
        int nada = 0x00000000;
        float bw = w * 0.30f;
        int bh = (int) (h * 0.30f);
        hgrad(g, 0, 0, bw, h, borda, nada);
        hgrad(g, w - bw, 0, w, h, nada, borda);
        g.m_280262_();
        g.m_280024_(0, 0, w, bh, borda, nada);
        g.m_280024_(0, h - bh, w, h, nada, borda);
    }

    /**
     * Draws 70 thin white triangles. Each tip sits inside the screen at r0 from the centre, and
     * each base lies on a circle of 1.1 times the half-diagonal, so the lines run off every edge.
     * Seeding from fatia makes the same slice give the same picture every frame.
     */
    static void linhas(GuiGraphics g, int w, int h, float k, int fatia) {
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(0x11E5 ^ fatia);
        float cx = w / 2f, cy = h / 2f;
        float R0 = (float) Math.hypot(w, h) / 2f;
        for (int i = 0; i < 70; i++) {
            float a = (float) (r.next() * Math.PI * 2);
            float r0 = R0 * (float) (0.35 + 0.35 * r.next());
            float larg = (float) (0.4 + r.next() * 1.8) * (w / 320f);
            // Angular half-width is larg / R0, so the base is about 2·larg·1.1 px wide. larg
            // scales with w / 320 so lines keep their look at any width.
            float a0 = a - larg / R0, a1 = a + larg / R0;
            int c = ChampionsMenuTheme.alpha(0xFFFFFFFF, (float) (0.25 + 0.5 * r.next()) * k);
            tri(g, cx + Mth.m_14089_(a) * r0, cy + Mth.m_14031_(a) * r0,
                    cx + Mth.m_14089_(a0) * R0 * 1.1f, cy + Mth.m_14031_(a0) * R0 * 1.1f,
                    cx + Mth.m_14089_(a1) * R0 * 1.1f, cy + Mth.m_14031_(a1) * R0 * 1.1f, c);
        }
        g.m_280262_();
    }

    // Full-screen white quad drawn with an inverting blend.
    static void inverter(int w, int h) {
        // Four white vertices span the whole screen in the QUADS and DefaultVertexFormat.f_85815_
        // layout.
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        b.m_5483_(0.0, h, 0.0).m_6122_(255, 255, 255, 255).m_5752_();
        b.m_5483_(w, h, 0.0).m_6122_(255, 255, 255, 255).m_5752_();
        b.m_5483_(w, 0.0, 0.0).m_6122_(255, 255, 255, 255).m_5752_();
        b.m_5483_(0.0, 0.0, 0.0).m_6122_(255, 255, 255, 255).m_5752_();
        // The invert blend and the disabled depth test apply only to this upload. Default blend
        // and depth test are restored right after, so later layers draw normally.
        ChampionsBlend.invert();
        RenderSystem.disableDepthTest();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    private static void scouter(GuiGraphics g, int w, int h, float t, GalacticCinematicClient.Sessao s) {
        // u maps t to the scouter's own 0..1 span starting at 11.6 s. Nothing is drawn before u
        // reaches 0.42 or after it passes 1.
        float u = (t - 11.6f) / 1.7999992f;
        if (u < 0.42f || u > 1) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // k is the product of sm over u 0.42–0.50 and one minus sm over 0.96–1.0, and it weights
        // every scouter alpha.
        float k = (float) (GalacticRift.sm(0.42, 0.50, u) * (1 - GalacticRift.sm(0.96, 1.0, u)));
        final int verde = 0xFF5CFF8A;
        int cx = w / 2, cy = h / 2;
        g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFF28FF6E, 0.16f * k));
        int linha = ChampionsMenuTheme.alpha(0xFF00280A, 0.18f * k);
        // Scanlines every 3 px. The start offset (int)(t·40 % 3) cycles 0,1,2 so the lines appear
        // to crawl.
        for (int y = (int) (t * 40 % 3); y < h; y += 3) g.m_280509_(0, y, w, y + 1, linha);
        vinheta(g, w, h, 0.55f * k);

        // raio = 46 - 26·trava, so the reticle shrinks from 46 to 20 px as trava reaches 1. The
        // spin offset's extra 2.4 rad term shrinks away at the same time.
        float trava = (float) GalacticRift.sm(0.50, 0.78, u);
        float raio = 46f - 26f * trava;
        float gire = (1f - trava) * 2.4f + t * 0.4f;
        int cv = ChampionsMenuTheme.alpha(verde, k);
        arco(g, cx, cy, raio, 0, (float) (Math.PI * 2), cv);
        for (int i = 0; i < 4; i++) {
            float a = gire + i * (float) (Math.PI / 2);
            arco(g, cx, cy, raio + 6f, a - 0.3f, a + 0.3f, cv);
        }
        g.m_280509_((int) (cx - raio - 14), cy, (int) (cx - raio + 4), cy + 1, cv);
        g.m_280509_((int) (cx + raio - 4), cy, (int) (cx + raio + 14), cy + 1, cv);
        g.m_280509_(cx, (int) (cy - raio - 14), cx + 1, (int) (cy - raio + 4), cv);
        g.m_280509_(cx, (int) (cy + raio - 4), cx + 1, (int) (cy + raio + 14), cv);
        // The target label appears only once the lock is complete. It blinks at 8 Hz half-periods
        // unless calmo() holds, in which case it stays solid.
        if (trava >= 1f && (calmo() || Math.floor(t * 8) % 2 == 0))
            centrado(g, font, txt(Component.m_237115_("gui.dragonminez.invasao.alvo")), cx, (int) (cy + raio + 8), cv);

        // Uses the full bar height rather than the animated one, so the text keeps its place while
        // the bars move.
        int bh = Math.round(alturaFaixas(w, h));
        int y = bh + 8;
        str(g, font, txt(Component.m_237115_(s.namek ? "gui.dragonminez.invasao.namek"
                : "gui.dragonminez.invasao.terra")), 10, y, cv);
        y += 11;
        // Coordinates wobble by up to ±0.4 around fixed centres and are formatted with
        // Locale.ROOT, so the decimal separator is always a dot.
        str(g, font, txt(Component.m_237113_(String.format(Locale.ROOT, "%.1f / %.1f",
                37.2 + Math.sin(t * 3f) * 0.4, -12.9 + Math.cos(t * 2.3) * 0.4))), 10, y,
                ChampionsMenuTheme.alpha(verde, 0.8f * k));
        y += 16;
        str(g, font, txt(Component.m_237115_("gui.dragonminez.invasao.lendo").m_130946_(
                ".".repeat(1 + (int) Math.floor(t * 6) % 3))), 10, y, ChampionsMenuTheme.alpha(verde, 0.9f * k));

        var titulo = txt(Component.m_237115_("gui.dragonminez.invasao.defensores"));
        int yd = bh + 8, xr = w - 10;
        str(g, font, titulo, xr - font.m_92852_(titulo), yd, cv);
        yd += 13;
        List<GalacticCinematicPlan.Defensor> defs = s.plan.defensores;
        // At most 8 defenders are listed. Row i starts at u = 0.55 + 0.045·i and shows rolling
        // digits until fim = min(0.97, t0 + 0.22). Row 2 rolls from 0.64 to 0.86; row 7 rolls from
        // 0.865 and settles at the 0.97 cap.
        for (int i = 0; i < Math.min(8, defs.size()); i++) {
            GalacticCinematicPlan.Defensor d = defs.get(i);
            float t0 = 0.55f + i * 0.045f;
            float fim = Math.min(0.97f, t0 + 0.22f);
            // Rows not yet due are skipped without moving yd, so later rows never leave gaps.
            if (u < t0) continue;
            String poder = u >= fim ? agrupar(d.poder()) : rolando(d.poder(), t);
            var linha2 = txt(Component.m_237113_(d.nome() + "  " + poder));
            str(g, font, linha2, xr - font.m_92852_(linha2), yd,
                    ChampionsMenuTheme.alpha(u >= fim ? 0xFFFFFFFF : verde, k));
            yd += 10;
        }
    }

    /**
     * Builds as many random digits as poder has characters, with at least one. The seed is poder's
     * hash combined with floor(t·30), so the digits change 30 times a second but agree within each
     * step.
     */
    private static String rolando(String poder, float t) {
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(poder.hashCode() ^ (int) Math.floor(t * 30));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Math.max(1, poder.length()); i++)
            b.append((char) ('0' + (int) (r.next() * 10)));
        return agrupar(b.toString());
    }

    /**
     * Inserts '.' every three digits counting from the right, e.g. "1234567" becomes "1.234.567".
     * Strings longer than 15 characters become the first digit, two more and the length minus one,
     * so a 16-digit string gives "1.23e15". Input is assumed to be digits.
     */
    private static String agrupar(String n) {
        if (n.length() > 15) return n.charAt(0) + "." + n.substring(1, 3) + "e" + (n.length() - 1);
        StringBuilder b = new StringBuilder();
        int c = 0;
        for (int i = n.length() - 1; i >= 0; i--) {
            b.append(n.charAt(i));
            if (++c % 3 == 0 && i > 0) b.append('.');
        }
        return b.reverse().toString();
    }

    private static void placas(GuiGraphics g, int w, int h, float t, GalacticCinematicClient.Sessao s,
                               GalacticCinematicTimeline.Faccao f) {
        // Plates are drawn only while the shot at t has tipo 7 and beat 2 has been reached, and
        // only once the camera has reported a position.
        if (GalacticCinematicTimeline.planoEm(t).tipo() != 7 || t < GalacticCinematicTimeline.batida(2)) return;
        Vec3 cam = GalacticCinematicCamera.ultimaPos();
        if (cam == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        float yaw = (float) Math.toRadians(GalacticCinematicCamera.ultimoYaw());
        float pitch = (float) Math.toRadians(GalacticCinematicCamera.ultimoPitch());
        // Camera basis used to project each defender's position onto the screen.
        Vec3 fw = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // dir is forward crossed with world up, so it is undefined when the camera looks straight
        // up or down. cima then completes the basis.
        Vec3 dir = fw.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 cima = dir.m_82537_(fw);
        // th is the tangent of half the vertical field of view. Dividing by z·th, and by asp
        // horizontally, maps the view frustum to -1..1 before the shift to pixels.
        double th = Math.tan(Math.toRadians(GalacticCinematicCamera.fov() / 2.0f));
        double asp = (double) w / h;

        List<GalacticCinematicPlan.Defensor> defs = s.plan.defensores;
        for (int i = 0; i < Math.min(7, defs.size()); i++) {
            GalacticCinematicPlan.Defensor d = defs.get(i);
            // Up to 7 plates appear one after another, 0.24915 s apart, starting 0.12 s after beat
            // 2. Each one fades in over 0.12 s.
            float t0 = GalacticCinematicTimeline.batida(2) + 0.12f + i * 0.4983f * 0.5f;
            float a = (float) GalacticRift.sm(t0, t0 + 0.12, t);
            if (a <= 0) continue;
            // The anchor sits 2.25 blocks above the defender's position.
            Vec3 rel = d.lugar().m_82520_(0.0, 2.25, 0.0).m_82546_(cam);
            double z = rel.m_82526_(fw);
            // Points with forward depth of 0.1 or less are behind or too near the camera and would
            // project wrongly, so they are skipped. A point straight ahead has a zero dir
            // component and lands at x = w/2.
            if (z <= 0.1) continue;
            float x = (float) ((rel.m_82526_(dir) / (z * th * asp) * 0.5 + 0.5) * w);
            float y = (float) ((-rel.m_82526_(cima) / (z * th) * 0.5 + 0.5) * h);
            var nome = txt(Component.m_237113_(d.nome()));
            int ww = font.m_92852_(nome);
            // The plate starts 6 px lower and rises into place as a grows to 1.
            float sobe = (1 - a) * 6f;
            int px = Math.round(x - ww / 2f - 4), py = Math.round(y - 12 + sobe), pw = ww + 8;
            ChampionsMenuTheme.plate(g, px, py, pw, 12, 3, ChampionsMenuTheme.alpha(0xFF101B27, 0.82f * a));
            g.m_280509_(px + 2, py + 11, px + pw - 4, py + 12, ChampionsMenuTheme.alpha(f.brilho(), a));
            g.m_280509_(px, py + 3, px + 1, py + 9, ChampionsMenuTheme.alpha(f.brilho(), 0.6f * a));
            str(g, font, nome, (int) (x - ww / 2f), (int) (y - 10 + sobe), ChampionsMenuTheme.alpha(0xFFFFFFFF, a));
        }

        // The fila heading fades in over 0.25 s from beat 2 and fades out between about 17.1 and
        // 17.3 s. It is drawn at scale 2, so grande takes its title-text path.
        float a = (float) (GalacticRift.sm(GalacticCinematicTimeline.batida(2), GalacticCinematicTimeline.batida(2) + 0.25, t)
                * (1 - GalacticRift.sm(17.099999237060548, 17.299999237060547, t)));
        if (a > 0) {
            int bh = Math.round(alturaFaixas(w, h));
            grande(g, font, txt(Component.m_237115_("gui.dragonminez.invasao.fila")),
                    12, bh + 8, 2f, ChampionsMenuTheme.alpha(f.brilho(), a), false);
        }
    }

    private static void titulo(GuiGraphics g, int w, int h, float t, GalacticCinematicClient.Sessao s,
                               GalacticCinematicTimeline.Faccao f) {
        // dt counts from 19.5 s and drives the opening animation, while k from FX_TITULO sets
        // overall visibility.
        float k = GalacticCinematicTimeline.amostra(GalacticCinematicTimeline.FX_TITULO, t);
        if (k <= 0.003f) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        float dt = t - 19.5f;
        float abre = (float) GalacticRift.sm(0.0, 0.25, dt);
        float y = h * 0.36f;
        float fh = 46f;
        int faixa = ChampionsMenuTheme.alpha(0xFF0A0418, 0.78f * k), nada = 0x000A0418;
        // The dark band opens from the centre out to ±0.45·w as abre goes 0→1 over dt 0–0.25. The
        // edge lines open to ±0.4·w.
        float x0 = w / 2f - w * 0.45f * abre, x1 = w / 2f + w * 0.45f * abre;
        hgrad(g, x0, y - fh / 2f, w / 2f, y + fh / 2f, nada, faixa);
        hgrad(g, w / 2f, y - fh / 2f, x1, y + fh / 2f, faixa, nada);
        g.m_280262_();

        int linha = ChampionsMenuTheme.alpha(f.brilho(), k);
        g.m_280509_((int) (w / 2f - w * 0.4f * abre), (int) (y - fh / 2f),
                (int) (w / 2f + w * 0.4f * abre), (int) (y - fh / 2f + 1), linha);
        g.m_280509_((int) (w / 2f - w * 0.4f * abre), (int) (y + fh / 2f - 1),
                (int) (w / 2f + w * 0.4f * abre), (int) (y + fh / 2f), linha);

        var nome = txt(Component.m_237115_("gui.dragonminez.invasao.titulo"));
        // Scale is chosen so the title fills about 86% of the width, rounded down to quarter steps
        // and capped at 3. A 200 px title at w = 480 gives floor(8.256) / 4 = 2; a 100 px title
        // gives 4, which the cap lowers to 3.
        float base = Math.min(3f, (float) Math.floor(0.86f * w / Math.max(1, font.m_92852_(nome)) * 4f) / 4f);
        // bate starts at 1.25 and settles to 1 by dt = 0.12, giving a punch-in.
        float bate = 1f + 0.25f * (1 - (float) GalacticRift.sm(0.0, 0.12, dt));
        float tre = tremor(dt);
        tituloGrande(g, font, nome, w / 2f + tre, y + 2, base, bate, 0xFFFFFFFF, k, f.brilho());

        float a2 = (float) GalacticRift.sm(0.25, 0.45, dt);
        float a3 = (float) GalacticRift.sm(0.45, 0.65, dt);
        // The faction line is keyed by s.plan.faccao, so each faction value needs a matching
        // translation key.
        centrado(g, font, txt(Component.m_237115_("gui.dragonminez.invasao." + s.plan.faccao)),
                w / 2, (int) (y + fh / 2f + 6), ChampionsMenuTheme.alpha(f.raio(), k * a2));
        String objetivo = s.rompe ? "gui.dragonminez.invasao.rompimento.objetivo"
                : "gui.dragonminez.invasao.objetivo";
        centrado(g, font, txt(Component.m_237115_(objetivo)
                        .m_130946_("  ·  ").m_7220_(Component.m_237115_("gui.dragonminez.invasao.onda"))),
                w / 2, (int) (y + fh / 2f + 18), ChampionsMenuTheme.alpha(0xFFFFFFFF, k * a3));
        if (s.rompe)
            centrado(g, font, txt(Component.m_237115_("gui.dragonminez.invasao.rompimento.fase2")),
                    w / 2, (int) (y - fh / 2f - 12), ChampionsMenuTheme.alpha(PERIGO, k * a2));
    }

    /**
     * Builds a rompimento translation key from chave and styles it like the other HUD text.
     */
    private static MutableComponent rp(String chave) {
        return txt(Component.m_237115_("gui.dragonminez.invasao.rompimento." + chave));
    }

    private static void alertaRompimento(GuiGraphics g, Font font, float t, int bh) {
        // The alert shows between about 0.15 and 2.6 s. The blink flips every 0.25 s, and calmo()
        // holds it in the bright phase.
        float a = (float) (GalacticRift.sm(0.15, 0.40, t) * (1 - GalacticRift.sm(2.2999999046325685, 2.5999999046325684, t)));
        if (a <= 0.01f) return;
        var alerta = rp("alerta");
        var caiu = rp("caiu");
        var aberta = rp("aberta");
        boolean pisca = calmo() || Math.floorMod((int) Math.floor(t * 4f), 2) == 0;
        int x = 10, y = bh + 8;
        // Panel width fits the widest of the three lines plus 18 px of padding. The panel height
        // is fixed at 36 for three rows.
        int W = Math.max(font.m_92852_(alerta), Math.max(font.m_92852_(caiu), font.m_92852_(aberta))) + 18;
        ChampionsMenuTheme.panel(g, x, y, W, 36, PERIGO, a);
        str(g, font, alerta, x + 8, y + 5, ChampionsMenuTheme.alpha(pisca ? PERIGO : 0xFFB86A62, a));
        str(g, font, caiu, x + 8, y + 16, ChampionsMenuTheme.alpha(0xFFE4EDF3, a));
        str(g, font, aberta, x + 8, y + 26, ChampionsMenuTheme.alpha(0xFFEBC568, a * (pisca ? 1f : 0.65f)));
    }

    private static void formacaoArmada(GuiGraphics g, Font font, int w, float t, int bh,
                                       GalacticCinematicClient.Sessao s, GalacticCinematicTimeline.Faccao f) {
        float a = (float) (GalacticRift.sm(2.899999904632568, 3.1999999046325684, t)
                * (1 - GalacticRift.sm(9.599999618530273, 9.899999618530273, t)));
        if (a <= 0.01f) return;
        // From 7.75 s the heading switches to mergulho and the panel turns to PERIGO.
        boolean mergulho = t >= 7.75f;
        boolean pisca = calmo() || Math.floorMod((int) Math.floor(t * 5f), 2) == 0;
        var formacao = rp("formacao");
        var titulo = mergulho ? rp("mergulho") : formacao;
        var alvo = rp("terra".equals(s.plan.mundo) ? "alvo_terra"
                : "namek".equals(s.plan.mundo) ? "alvo_namek" : "alvo");
        var n = txt(Component.m_237113_("380"));
        // Width is always measured from the formacao text, even while mergulho is shown. The
        // number is counted at double width because grande draws it at scale 2.
        int W = Math.max(font.m_92852_(formacao) + font.m_92852_(n) * 2 + 22, font.m_92852_(alvo) + 16);
        int x = w - W - 10, y = bh + 8;
        ChampionsMenuTheme.panel(g, x, y, W, 26, mergulho ? PERIGO : f.brilho(), a);
        str(g, font, titulo, x + 8, y + 5, ChampionsMenuTheme.alpha(mergulho ? (pisca ? PERIGO : 0xFFB86A62) : 0xFF8C9DAC, a));
        grande(g, font, n, x + W - 8 - font.m_92852_(n) * 2, y + 4, 2f, ChampionsMenuTheme.alpha(0xFFE4EDF3, a), false);
        str(g, font, alvo, x + 8, y + 15, ChampionsMenuTheme.alpha(0xFFEBC568, a * (mergulho || pisca ? 1f : 0.6f)));
    }

    /**
     * Returns a MutableComponent whose style is built from ChampionsMenuTheme.font(), so all HUD
     * text shares the theme font.
     */
    static MutableComponent txt(Component c) {
        return c.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    static void str(GuiGraphics g, Font f, Component c, int x, int y, int color) {
        str(g, f, c, x, y, color, false);
    }

    static void str(GuiGraphics g, Font f, Component c, int x, int y, int color, boolean sombra) {
        // Skips nearly transparent colours. Minecraft's font renderer treats a top byte below 4 as
        // fully opaque, so fading text would otherwise flash solid at the very end.
        if ((color >>> 24) < 4) return;
        g.m_280614_(f, c, x, y, color, sombra);
    }

    static void centrado(GuiGraphics g, Font f, Component c, int x, int y, int color) {
        str(g, f, c, x - f.m_92852_(c) / 2, y, color);
    }

    /**
     * At scale 1.5 or more, text goes through ChampionsTitleText with the alpha passed separately
     * and the colour forced opaque. Smaller scales use a scaled pose and shadowed text. centro
     * shifts x back by half the scaled width.
     */
    static void grande(GuiGraphics g, Font f, Component c, float x, float y, float k, int color, boolean centro) {
        if (k >= 1.5f) {
            float a = (color >>> 24) / 255f;
            if (a < 0.02f) return;
            float x0 = centro ? x - ChampionsTitleText.width(f, c, k) / 2f : x;
            ChampionsTitleText.title(g, c, x0, y, color | 0xFF000000, a, k, 0);
            return;
        }
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(centro ? x - f.m_92852_(c) * k / 2f : x, y, 0);
        ps.m_85841_(k, k, 1);
        str(g, f, c, 0, 0, color, true);
        ps.m_85849_();
    }

    /**
     * Moves the pose to the centre point and scales by punch, so the title grows around its
     * centre. The finally block pops the pose even if drawing throws, keeping the stack balanced
     * for later layers.
     */
    static void tituloGrande(GuiGraphics g, Font f, Component c, float cx, float cy, float esc, float punch,
                             int color, float alpha, int glow) {
        if (alpha < 0.02f) return;
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, cy, 0f);
        ps.m_85841_(punch, punch, 1f);
        try {
            ChampionsTitleText.title(g, c, -ChampionsTitleText.width(f, c, esc) / 2f,
                    -4f * ChampionsTitleText.snap(esc), color, alpha, esc, glow);
        } finally {
            ps.m_85849_();
        }
    }

    /**
     * True when reduced motion is on or ChampionsFlash reports hidden. Callers then show blinking
     * items steadily.
     */
    static boolean calmo() {
        return FightCamera.reducedMotion() || ChampionsFlash.hidden();
    }

    /**
     * Horizontal shake for the first 0.3 s of the title, shrinking linearly from an amplitude of
     * 1.8 px to 0. At dt = 0.1 the bound is 1.2 px. Reduced motion turns it off.
     */
    static float tremor(float dt) {
        return dt < 0.3f && !FightCamera.reducedMotion()
                ? Mth.m_14031_(dt * 90f) * (0.3f - dt) * 6f
                : 0f;
    }

    /**
     * Mixes each RGB channel linearly by k and drops alpha, so callers must add their own.
     * mistura(0xFFFFFF, 0x0000FF, 0.4) gives 153, 153, 255, which is 0x9999FF.
     */
    static int mistura(int a, int b, float k) {
        int r = Math.round(((a >> 16 & 0xFF)) * (1 - k) + ((b >> 16 & 0xFF)) * k);
        int gg = Math.round(((a >> 8 & 0xFF)) * (1 - k) + ((b >> 8 & 0xFF)) * k);
        int bb = Math.round(((a & 0xFF)) * (1 - k) + ((b & 0xFF)) * k);
        return r << 16 | gg << 8 | bb;
    }

    private static void arco(GuiGraphics g, float cx, float cy, float r,
                             float a0, float a1, int c) {
        // The segment count keeps 48 per full turn, with at least 6. A 0.6 rad arc gives
        // 48·0.6/6.283 = 4.58, which truncates to 4 and is raised to 6.
        int n = Math.max(6, (int) (48 * (a1 - a0) / 6.2831855f));
        for (int i = 0; i < n; i++) {
            float b0 = a0 + (a1 - a0) * i / n;
            float b1 = a0 + (a1 - a0) * (i + 1) / n;
            // Each segment is a quad 1 px thick, running from r - 0.5 to r + 0.5.
            quad(g, cx + Mth.m_14089_(b0) * (r - 0.5f), cy + Mth.m_14031_(b0) * (r - 0.5f), c,
                    cx + Mth.m_14089_(b0) * (r + 0.5f), cy + Mth.m_14031_(b0) * (r + 0.5f), c,
                    cx + Mth.m_14089_(b1) * (r + 0.5f), cy + Mth.m_14031_(b1) * (r + 0.5f), c,
                    cx + Mth.m_14089_(b1) * (r - 0.5f), cy + Mth.m_14031_(b1) * (r - 0.5f), c);
        }
        g.m_280262_();
    }

    static void hgrad(GuiGraphics g, float x0, float y0, float x1, float y1, int cl, int cr) {
        // Colour cl runs down the left edge and cr down the right, giving a horizontal gradient.
        quad(g, x0, y0, cl, x0, y1, cl, x1, y1, cr, x1, y0, cr);
    }

    static void tri(GuiGraphics g, float x0, float y0, float x1, float y1,
                    float x2, float y2, int c) {
        // Repeats the last vertex, so the quad collapses into a triangle.
        quad(g, x0, y0, c, x1, y1, c, x2, y2, c, x2, y2, c);
    }

    static void quad(GuiGraphics g, float x0, float y0, int c0, float x1, float y1, int c1,
                     float x2, float y2, int c2, float x3, float y3, int c3) {
        // The shoelace sum, twice the signed area, tells the vertex order. When it is positive, v1
        // and v3 are swapped so every quad reaches the buffer with the same orientation whatever
        // order the caller used.
        float area = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
        // Reorder vertices so every quad ends up with the same winding.
        if (area > 0) {
            float tx = x1, ty = y1;
            int tc = c1;
            x1 = x3;
            y1 = y3;
            c1 = c3;
            x3 = tx;
            y3 = ty;
            c3 = tc;
        }
        // Positions go through the current pose matrix, so quads follow any translate or scale
        // pushed by callers.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        // Colours are unpacked from ARGB ints into red, green, blue and alpha bytes.
        vc.m_252986_(m, x0, y0, 0).m_6122_(c0 >> 16 & 0xFF, c0 >> 8 & 0xFF, c0 & 0xFF, c0 >>> 24).m_5752_();
        vc.m_252986_(m, x1, y1, 0).m_6122_(c1 >> 16 & 0xFF, c1 >> 8 & 0xFF, c1 & 0xFF, c1 >>> 24).m_5752_();
        vc.m_252986_(m, x2, y2, 0).m_6122_(c2 >> 16 & 0xFF, c2 >> 8 & 0xFF, c2 & 0xFF, c2 >>> 24).m_5752_();
        vc.m_252986_(m, x3, y3, 0).m_6122_(c3 >> 16 & 0xFF, c3 >> 8 & 0xFF, c3 & 0xFF, c3 >>> 24).m_5752_();
    }
}
