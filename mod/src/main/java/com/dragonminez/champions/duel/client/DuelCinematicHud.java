/*
 * Draws the 2D overlay for a duel cinematic, plus a live invasion banner that needs no cinematic.
 * The main `draw` asks DuelCinematicCamera.at for the active segment and its local time tau, then
 * samples that segment's flash, black, bars and card tracks. It paints the veils and letterbox
 * bars, then dispatches on the segment type to one panel painter, passing the card value as the
 * painter's alpha. Each painter derives its slide-in, scale punch and progressive text reveal from
 * that one alpha through eout and corte. `shake` uses the same per-instant lookup, and
 * `invasionAlert` is timed by an age value instead of a segment.
 */
package com.dragonminez.champions.duel.client;

import com.dragonminez.champions.network.DuelCinematicS2C;

/**
 * Interfaz de la cinemática de duelo: crónica de la arena, marquesina de clanes, «VS», ficha del boss,
 * «LUCHA» y marcador final. SOLO renderizado; el cálculo por instante vive en {@link DuelCinematicCamera}.
 * Las pistas escalares del segmento dan además la vibración de cámara ({@link #shake}).
 */
public final class DuelCinematicHud {

    private DuelCinematicHud() {
    }


    /**
     * Resolves the segment active at t through DuelCinematicCamera.at and samples the track chosen
     * by pick at that segment's local tau, so callers select a track with a method reference
     * instead of repeating the lookup.
     */
    static float track(DuelCinematicClient.Session s, float t,
                       java.util.function.Function<DuelCinematicTimelines.Segment, DuelCinematicTimelines.Key[]> pick) {
        DuelCinematicCamera.At at = DuelCinematicCamera.at(s, t);
        return DuelCinematicTimelines.scalar(pick.apply(at.tl()), at.tau());
    }

    /**
     * Vibración de cámara: la pista del segmento vigente, elevada por la caída suave de cada impacto
     * programado.
     */
    static float shake(DuelCinematicClient.Session s, float t) {
        // The segment track is the floor. Impacts are merged with Math.max, so they can only raise
        // it, and overlapping impacts never add together.
        float v = track(s, t, DuelCinematicTimelines.Segment::shake);
        // Impactos programados: cada uno decae de forma cuadrática durante 8 ticks.
        for (com.dragonminez.champions.network.DuelCinematicS2C.Event e : s.p.events()) {
            // Skips events with no shake and any t outside the half-open window [e.t, e.t + 8).
            if (e.shake() <= 0f || t < e.t() || t >= e.t() + 8) continue;
            // k falls linearly from 1 towards 0, and squaring it gives the quadratic decay. For
            // example, an impact of 0.6 at t = e.t + 4 gives k = 0.5 and contributes 0.6 × 0.25 =
            // 0.15.
            float k = 1f - (t - e.t()) / 8f;
            v = Math.max(v, e.shake() * k * k);
        }
        return v;
    }

    // ---- presentación --------------------------------------------------------------------------

    private static final int TEXT = 0xFFE4EDF3, MUTED = 0xFF8C9DAC, GOLD = 0xFFEBC568, INK = 0xFF101B27;
    /**
     * Both w and draw test this same threshold, so a width measured with w always comes from the
     * renderer that will draw the text.
     */
    private static final float TITLE = 1.5f; // escala a partir de la cual se usa la fuente de titulares

    /**
     * Restyles the given component with the Champions menu font. Every string built through lit or
     * tr passes through here, so all HUD text shares one font.
     */
    private static net.minecraft.network.chat.MutableComponent txt(net.minecraft.network.chat.Component c) {
        return c.m_6881_().m_130948_(net.minecraft.network.chat.Style.f_131099_.m_131150_(
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.font()));
    }

    /**
     * Wraps raw text, such as player names and tags, without translation.
     */
    private static net.minecraft.network.chat.MutableComponent lit(String s) {
        return txt(net.minecraft.network.chat.Component.m_237113_(s));
    }

    /**
     * Builds a translated component from a lang key and its format arguments.
     */
    private static net.minecraft.network.chat.MutableComponent tr(String key, Object... args) {
        return txt(net.minecraft.network.chat.Component.m_237110_(key, args));
    }

    /**
     * Returns the width in pixels at scale esc. Text at 1.5 or larger is measured by
     * ChampionsTitleText with its headline font. Smaller text is the vanilla width times esc,
     * rounded, so a 40-pixel string at 1.2 measures 48.
     */
    private static int w(net.minecraft.client.gui.Font f, net.minecraft.network.chat.Component c, float esc) {
        return esc >= TITLE ? com.dragonminez.client.gui.character.util.ChampionsTitleText.width(f, c, esc)
                : java.lang.Math.round(f.m_92852_(c) * esc);
    }

    private static void draw(net.minecraft.client.gui.GuiGraphics g, net.minecraft.network.chat.Component c,
                             float x, float y, int color, float a, float esc, int glow, boolean shadow) {
        // Near-invisible text is skipped outright, along with its glow.
        if (a < 0.02f) return;
        if (esc >= TITLE) {
            // Titular: lo pinta ChampionsTitleText con su propia fuente y resplandor.
            com.dragonminez.client.gui.character.util.ChampionsTitleText.title(g, c, x, y, color, a, esc, glow);
            return;
        }
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        // Pushes a pose, moves the origin to (x, y) and scales. The glyph offsets below are
        // therefore in unscaled units, and the one-unit glow offsets grow with esc.
        com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(x, y, 0f);
        ps.m_85841_(esc, esc, 1f);
        // The glow is four copies shifted one unit left, right, up and down, at 55% of the text
        // alpha. They are drawn before the main text so they stay behind it.
        if (glow != 0) for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            g.m_280614_(f, c, o[0], o[1], com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(glow, a * 0.55f), false);
        g.m_280614_(f, c, 0, 0, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(color, a), shadow);
        // Pops the pose pushed above; without this, every later draw would inherit the translation
        // and scale.
        ps.m_85849_();
    }

    /** Ease-out cúbico, con la entrada acotada a [0, 1]. */
    private static float eout(float x) {
        // Clamping lets callers pass values like a × 1.3 without overshooting. For example, x =
        // 0.5 gives 1 − 0.125 = 0.875.
        x = java.lang.Math.max(0f, java.lang.Math.min(1f, x));
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    /** Prefijo de {@code s} proporcional a {@code k}, para la revelación progresiva del texto. */
    private static String corte(String s, float k) {
        // ceil makes any k above zero show at least one character, and k = 1 shows all of them. A
        // 7-character tag at k = 0.3 shows ceil(2.1) = 3 characters.
        return s.substring(0, (int) Math.ceil(s.length() * Math.max(0f, Math.min(1f, k))));
    }

    /** id crudo de la arena → sufijo de la clave de {@code lang} (acepta también los alias pvp_N e ingleses). */
    static String arenaKey(String arena) {
        // null becomes the empty string, so the switch never sees null. Lowercasing with
        // Locale.ROOT keeps the match independent of the player's locale.
        String a = arena == null ? "" : arena.toLowerCase(java.util.Locale.ROOT);
        return switch (a) {
            case "caverna", "cave", "pvp_1" -> "caverna";
            case "deserto", "desert", "pvp_2" -> "deserto";
            case "fogo", "fire", "pvp_3" -> "fogo";
            case "gelo", "ice", "pvp_4" -> "gelo";
            default -> a; // un arena desconocido se usa tal cual
        };
    }

    /** Pinta la capa completa (barras, velos y el letrero vigente). {@code weight} escala las barras. */
    static void draw(net.minecraft.client.gui.GuiGraphics g, DuelCinematicClient.Session s, float t, float weight) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) return; // F1: no se ve interfaz alguna
        // This width and height bound the full-screen veils and bars and anchor every panel
        // position below.
        int W = mc.m_91268_().m_85445_(), H = mc.m_91268_().m_85446_();
        // The user setting gates only the flash veil. The black veil, bars and panels still draw
        // when it is off.
        boolean effects = com.dragonminez.common.config.ConfigManager.getUserConfig().getCinematicScreenEffects();

        DuelCinematicCamera.At at = DuelCinematicCamera.at(s, t);
        DuelCinematicTimelines.Segment tl = at.tl();
        float tau = at.tau();
        float flash = DuelCinematicTimelines.scalar(tl.flash(), tau);
        float black = DuelCinematicTimelines.scalar(tl.black(), tau);
        // Only the bars track is scaled by weight, and it is clamped at zero so a negative product
        // cannot give negative bar heights. Flash, black and card are used as sampled.
        float bars = java.lang.Math.max(0f, DuelCinematicTimelines.scalar(tl.bars(), tau) * weight);
        float card = DuelCinematicTimelines.scalar(tl.card(), tau);

        // velos: el flash solo con los efectos de pantalla activados, escalado por ChampionsFlash.k()
        if (effects && flash > 0.002f)
            g.m_280509_(0, 0, W, H, com.dragonminez.client.gui.character.util.ChampionsMenuTheme
                    .alpha(0xFFFFFAEC, flash * com.dragonminez.champions.client.ChampionsFlash.k()));
        if (black > 0.002f)
            g.m_280509_(0, 0, W, H, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(0xFF020306, black));

        // barras de cine arriba y abajo
        int bh = Math.round(H * 0.085f * bars);
        // bh is 8.5% of the height times bars. For example, H = 480 at bars = 1 gives 41 pixels;
        // when the rounded value is 0, neither bars nor the skip hint are drawn.
        if (bh > 0) {
            g.m_280509_(0, 0, W, bh, 0xFF020306);
            g.m_280509_(0, H - bh, W, H, 0xFF020306);
        }

        // Segment type 5, and any type not listed, falls to the default branch. bh is passed so
        // that panels sit clear of the bars.
        switch (at.seg().type()) {
            case 0 -> arena(g, s, W, H, bh, card);
            // Clan panels fade over the last 7 units of their segment: the clamped factor (tau0 +
            // duration − tau) / 7 multiplies card. For example, 3.5 units before the end the panel
            // draws at half of card. A negative clan index is clamped to 0, and payload type 1
            // marks an invasion.
            case 1 -> clan(g, s.p.clans().get(Math.max(0, at.seg().clan())),
                    W, H, bh, card * java.lang.Math.max(0f, java.lang.Math.min(1f,
                            (at.seg().tau0() + at.seg().duration() - tau) / 7f)), s.p.type() == 1);
            case 2 -> vs(g, s, W, H, card);
            case 3 -> boss(g, s, W, H, bh, card);
            case 4 -> fight(g, W, H, card);
            case 6 -> victory(g, s, W, H, bh, card);
            default -> { } // sin letrero: solo velos y barras
        }

        // pista para saltar (solo con barras)
        if (bh > 0) {
            // The argument is the current display name of a key mapping from the options, so the
            // hint follows rebinding.
            net.minecraft.network.chat.MutableComponent hint = tr("gui.dragonminez.duel.skip",
                    mc.f_91066_.f_92090_.m_90863_());
            // The hint is right-aligned 12 pixels from the edge and placed bh/2 + 4 above the
            // bottom, but never closer than 12. Its alpha follows bars, so it fades out with them.
            draw(g, hint, W - 12 - w(mc.f_91062_, hint, 1.00f), H - java.lang.Math.max(12, bh / 2 + 4),
                    MUTED, bars * 0.8f, 1.00f, 0, false);
        }
    }

    /** Crónica de la arena: etiqueta · nombre · resumen. */
    private static void arena(net.minecraft.client.gui.GuiGraphics g, DuelCinematicClient.Session s,
                              int W, int H, int bh, float a) {
        // Every painter returns early at alpha 0.01 or below, so a hidden card costs no layout
        // work.
        if (a <= 0.01f) return;
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        int acc = s.p.arenaColor();
        // Counts the clans and the total members across all clans for the summary line.
        int clans = s.p.clans().size(), warriors = 0;
        for (var c : s.p.clans()) warriors += c.members().size();
        net.minecraft.network.chat.MutableComponent l1 = tr("gui.dragonminez.duel.label");
        net.minecraft.network.chat.MutableComponent l2 = tr("gui.dragonminez.duel.arena." + arenaKey(s.p.arena()));
        // A single warrior in total uses summary.single; otherwise one clan uses summary.one;
        // otherwise the plural key is used. Clans and warriors are passed as arguments in every
        // case.
        net.minecraft.network.chat.MutableComponent l3 = tr(warriors == 1 ? "gui.dragonminez.duel.summary.single"
                : clans == 1 ? "gui.dragonminez.duel.summary.one" : "gui.dragonminez.duel.summary", clans, warriors);
        // The translated arena name is rebuilt as an upper-cased literal. An unknown arena id
        // becomes the key suffix unchanged.
        l2 = lit(l2.getString().toUpperCase(java.util.Locale.ROOT));
        // The width fits the widest of the three lines, measuring the name at its 2× draw scale,
        // plus 22 pixels of padding.
        int larg = java.lang.Math.max(java.lang.Math.max(w(f, l1, 1f), w(f, l2, 2f)), w(f, l3, 1f)) + 22;
        int alt = 56;
        // The panel slides from x = 2 to x = 16 as a goes from 0 to 1, with its top 12 pixels
        // below the upper bar.
        int x0 = Math.round(16 - 14 * (1 - eout(a))), y0 = bh + 12;
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x0, y0, larg, alt, acc, a);
        draw(g, l1, x0 + 10, y0 + 8, MUTED, a, 1f, 0, false);
        draw(g, l2, x0 + 10, y0 + 20, acc, a, 2f, 0, true);
        draw(g, l3, x0 + 10, y0 + 41, TEXT, a, 1f, 0, false);
        // The underline grows faster than the fade (a × 1.3) and reaches its full width larg − 20
        // once a is about 0.77.
        g.m_280509_(x0 + 10, y0 + alt - 4, x0 + 10 + Math.round((larg - 20) * eout(a * 1.3f)), y0 + alt - 3,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(acc, a));
    }

    /** Marquesina: ficha del clan (número · tag · nombre) + resumen y miembros. */
    private static void clan(net.minecraft.client.gui.GuiGraphics g, DuelCinematicS2C.Clan c,
                             int W, int H, int bh, float a, boolean invasion) {
        if (a <= 0.01f) return;
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        int cor = c.color();
        StringBuilder nomes = new StringBuilder();
        // Lists at most the first five member names joined by middle dots. Eight members, for
        // example, give five names followed by " · +3".
        for (int i = 0; i < java.lang.Math.min(5, c.members().size()); i++)
            nomes.append(i == 0 ? "" : " · ").append(c.members().get(i).name());
        if (c.members().size() > 5) nomes.append(" · +").append(c.members().size() - 5);
        String tag = "[" + c.tag() + "]";
        net.minecraft.network.chat.MutableComponent resumo = tr(
                c.members().size() == 1 ? "gui.dragonminez.duel.members.one" : "gui.dragonminez.duel.members",
                c.members().size());
        // For an invasion, the summary becomes a literal with the invasion label prefixed.
        if (invasion) resumo = lit(tr("gui.dragonminez.duel.invasion").getString() + " · " + resumo.getString());
        // The width is at least 210 and fits both the tag-plus-name header row and the member
        // list.
        int larg = java.lang.Math.max(210, java.lang.Math.max(
                w(f, lit(tag), 2f) + w(f, lit(c.name()), 1f) + 52,
                w(f, lit(nomes.toString()), 1f) + 22));
        int alt = 62;
        // The panel sits bottom-left, 12 pixels above the lower bar, and slides in from x = 0 to x
        // = 16.
        int x0 = Math.round(16 - 16 * (1 - eout(a))), y0 = H - bh - 12 - alt;
        // desvelado horizontal mediante recorte
        int aberto = Math.round(larg * eout(java.lang.Math.min(1f, a * 1.6f)));
        // The clip rectangle widens left to right and reaches full width at a = 0.625, where a ×
        // 1.6 = 1. It must be closed by the call at the end of this method, or all later drawing
        // stays clipped.
        g.m_280588_(x0, y0 - 2, x0 + aberto + 2, y0 + alt + 2);

        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x0, y0, larg, alt, cor, a);
        // medalla con el número
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.plate(g, x0 + 10, y0 + 9, 17, 17, 4,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(cor, a));
        // The index is zero-based, so it is shown plus one.
        var num = lit(String.valueOf(c.index() + 1));
        // Centres the number in the 17-pixel medal using its measured width.
        draw(g, num, x0 + 10 + Math.round((17 - w(f, num, 1f)) / 2f), y0 + 13, INK, a, 1f, 0, false);
        // revelación progresiva de tag, nombre y textos
        float k = java.lang.Math.max(0f, java.lang.Math.min(1f, (a - 0.30f) / 0.50f));
        // k runs from 0 at a = 0.30 to 1 at a = 0.80. For example, a = 0.55 gives k = 0.5, so
        // about half of each text shows; below a = 0.30, the texts are empty.
        draw(g, lit(corte(tag, k)), x0 + 34, y0 + 9, cor, a, 2f, 0, true);
        // The name is placed using the full tag width, so it does not shift while the tag is still
        // revealing.
        draw(g, lit(corte(c.name(), k)), x0 + 40 + w(f, lit(tag), 2f), y0 + 14, TEXT, a, 1f, 0, true);
        draw(g, lit(corte(resumo.getString(), k)), x0 + 10, y0 + 32, MUTED, a, 1f, 0, false);
        // The member list is first passed through fit with the inner width larg − 20, then cut for
        // the reveal.
        draw(g, lit(corte(com.dragonminez.client.gui.character.util.ChampionsMenuTheme.fit(f,
                lit(nomes.toString()), larg - 20).getString(), k)), x0 + 10, y0 + 45, TEXT, a, 1f, 0, false);
        // filete del color del clan que recorre la base
        g.m_280509_(x0 + 34, y0 + alt - 4, x0 + 34 + Math.round((larg - 44) * eout(a * 1.2f)), y0 + alt - 3,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(cor, a));
        // Closes the clip opened above.
        g.m_280618_();
    }

    /** Chips con los tags de cada clan y «VS» dorado entre ellos. */
    private static void vs(net.minecraft.client.gui.GuiGraphics g, DuelCinematicClient.Session s, int W, int H, float a) {
        if (a <= 0.01f) return;
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        var rot = tr("gui.dragonminez.duel.vs");
        var clans = s.p.clans();
        int total = 0;
        for (int i = 0; i < clans.size(); i++)
            total += w(f, lit("[" + clans.get(i).tag() + "]"), 2f) + 22 + (i > 0 ? w(f, rot, 2.4f) + 14 : 0);
        // entra sobredimensionado y se asienta a escala 1
        float esc = 1f + 0.35f * (1 - eout(java.lang.Math.min(1f, a * 1.8f)));
        // esc starts at 1.35 and settles at 1 once a reaches 1/1.8, about 0.56.
        com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
        ps.m_85836_();
        // Translating to the screen centre, scaling, then shifting back by half the row width and
        // 14 makes the scale pivot on the row's centre.
        ps.m_252880_(W / 2f, H * 0.50f, 0);
        ps.m_85841_(esc, esc, 1f);
        ps.m_252880_(-total / 2f, -14, 0);
        int x = 0;
        for (int i = 0; i < clans.size(); i++) {
            if (i > 0) {
                // VS is drawn at 2.4, which is above TITLE, so the title renderer draws it with
                // the dark gold glow.
                draw(g, rot, x + 7, 3, GOLD, a, 2.4f, 0xFF7A5A10, true);
                x += w(f, rot, 2.4f) + 14;
            }
            var c = clans.get(i);
            var tag = lit("[" + c.tag() + "]");
            int lw = w(f, tag, 2f) + 22;
            com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x, 0, lw, 28, c.color(), a);
            draw(g, tag, x + 11, 6, c.color(), a, 2f, 0, true);
            g.m_280509_(x + 6, 25, x + lw - 6, 26, com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(c.color(), a));
            x += lw;
        }
        ps.m_85849_();
    }

    /** Ficha del boss: placa carmesí con etiqueta, nombre y regla. */
    private static void boss(net.minecraft.client.gui.GuiGraphics g, DuelCinematicClient.Session s,
                             int W, int H, int bh, float a) {
        if (a <= 0.01f) return;
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        // The boss card uses a fixed crimson accent instead of a clan colour.
        int cor = 0xFFFF5C6A;
        net.minecraft.network.chat.MutableComponent l1 = tr("gui.dragonminez.duel.boss_label");
        net.minecraft.network.chat.MutableComponent l2 = lit(s.p.boss().name());
        net.minecraft.network.chat.MutableComponent l3 = tr("gui.dragonminez.duel.boss_rule");
        // The width fits the label, the boss name at 2.5× and the rule line, plus 24.
        int larg = java.lang.Math.max(java.lang.Math.max(w(f, l1, 1f), w(f, l2, 2.5f)), w(f, l3, 1f)) + 24;
        int alt = 62;
        // The card is right-anchored 16 pixels from the edge and slides in from up to 16 pixels
        // further right.
        int x0 = Math.round(W - 16 - larg + 16 * (1 - eout(a))), y0 = H - bh - 12 - alt;
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x0, y0, larg, alt, cor, a);
        for (int i = 0; i < 3; i++) { // tres trazos diagonales en la esquina
            // Strokes start 7 pixels apart. Each is six 3×1 rectangles stepping one pixel right
            // and down.
            int sx = x0 + larg - 30 + i * 7;
            for (int j = 0; j < 6; j++)
                g.m_280509_(sx + j, y0 + 4 + j, sx + j + 3, y0 + 5 + j,
                        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(cor, a * 0.7f));
        }
        draw(g, l1, x0 + 12, y0 + 8, cor, a, 1f, 0, false);
        // At scale 2.5 the name goes through the title renderer, with a crimson glow.
        draw(g, l2, x0 + 12, y0 + 20, 0xFFFFFFFF, a, 2.5f, cor, false);
        draw(g, l3, x0 + 12, y0 + 46, MUTED, a, 1f, 0, false);
    }

    /** «¡LUCHA!»: título centrado con golpe de escala y subtítulo. */
    private static void fight(net.minecraft.client.gui.GuiGraphics g, int W, int H, float a) {
        if (a <= 0.01f) return;
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        net.minecraft.network.chat.MutableComponent l1 = tr("gui.dragonminez.duel.fight");
        net.minecraft.network.chat.MutableComponent l2 = tr("gui.dragonminez.duel.fight_sub");
        // The title's scale punch runs from 1.4 down to 1, settling at a = 1/2.2.
        float esc = 1f + 0.40f * (1 - eout(java.lang.Math.min(1f, a * 2.2f)));
        float cx = W / 2f, cy = H * 0.46f;
        // The width fits the title at 4× or the subtitle, plus 44.
        int larg = java.lang.Math.max(w(f, l1, 4f), w(f, l2, 1f)) + 44;
        int alt = 66;
        int x0 = Math.round(cx - larg / 2f), y0 = Math.round(cy - alt / 2f);
        // The panel is drawn outside the scaled pose, so only the title punches while the panel
        // stays fixed.
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x0, y0, larg, alt, GOLD, a * 0.9f);
        com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, cy - 8, 0);
        ps.m_85841_(esc, esc, 1f);
        // The x position is minus half the width, relative to the translated centre, so the title
        // stays centred at any esc.
        draw(g, l1, -w(f, l1, 4f) / 2f, -18, 0xFFFFFFFF, a, 4f, GOLD, false);
        ps.m_85849_();
        draw(g, l2, cx - w(f, l2, 1f) / 2f, y0 + alt - 17, TEXT, a, 1f, 0, false);
        // filetes de oro que se abren desde el centro
        float L = (larg / 2f + 30) * eout(a * 1.4f);
        // L grows to half the panel width plus 30, so the top rule overhangs 30 pixels on each
        // side; the lower rule spans 60% of that.
        g.m_280509_(Math.round(cx - L), y0 - 5, Math.round(cx + L), y0 - 4,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(GOLD, a));
        g.m_280509_(Math.round(cx - L * 0.6f), y0 + alt + 4, Math.round(cx + L * 0.6f), y0 + alt + 5,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(GOLD, a * 0.7f));
    }

    /** Marcador final: título de victoria, clan vencedor y subtítulo con el nombre del boss. */
    private static void victory(net.minecraft.client.gui.GuiGraphics g, DuelCinematicClient.Session s,
                                int W, int H, int bh, float a) {
        if (a <= 0.01f) return;
        // At least one clan is required, and clan 0 is treated as the winner.
        if (s.p.clans().isEmpty()) return;
        net.minecraft.client.gui.Font f = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        DuelCinematicS2C.Clan c = s.p.clans().get(0);
        int cor = c.color();
        net.minecraft.network.chat.MutableComponent l1 = tr("gui.dragonminez.duel.label");
        net.minecraft.network.chat.MutableComponent l2 = tr("gui.dragonminez.duel.victory");
        // An empty boss name is replaced by the fallback translation resolved through I18n.
        net.minecraft.network.chat.MutableComponent l4 = tr("gui.dragonminez.duel.victory_sub",
                s.p.boss().name().isEmpty() ? net.minecraft.client.resources.language.I18n
                        .m_118938_("gui.dragonminez.duel.boss_fallback") : s.p.boss().name());
        String tag = "[" + c.tag() + "]";
        // The width is at least 200 and fits the title at 3.5× + 40, the tag-and-name row + 50,
        // and the subtitle + 30.
        int larg = java.lang.Math.max(
                java.lang.Math.max(w(f, l2, 3.5f) + 40, w(f, lit(tag), 2f) + w(f, lit(c.name()), 1f) + 50),
                java.lang.Math.max(w(f, l4, 1f) + 30, 200));
        int alt = 92;
        float cx = W / 2f;
        // The panel sits below the upper bar and drops in from 8 pixels higher.
        int x0 = Math.round(cx - larg / 2f), y0 = bh + 10 - Math.round(8 * (1 - eout(a)));

        // The title punch goes from 1.35 to 1 and settles at a = 1/2.2.
        float esc = 1f + 0.35f * (1 - eout(java.lang.Math.min(1f, a * 2.2f)));
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x0, y0, larg, alt, GOLD, a * 0.92f);
        draw(g, l1, cx - w(f, l1, 1f) / 2f, y0 + 7, MUTED, a, 1f, 0, false);
        com.mojang.blaze3d.vertex.PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, y0 + 33, 0);
        ps.m_85841_(esc, esc, 1f);
        draw(g, l2, -w(f, l2, 3.5f) / 2f, -14, 0xFFFFFFFF, a, 3.5f, GOLD, false);
        ps.m_85849_();

        // placa del clan vencedor (tag · nombre) con revelación progresiva
        float k = java.lang.Math.max(0f, java.lang.Math.min(1f, (a - 0.35f) / 0.45f));
        // lt is measured from the full tag and name, so xt centres the finished row. Partial text
        // then grows rightward from a fixed start as k rises from 0 at a = 0.35 to 1 at a = 0.80.
        float lt = w(f, lit(tag), 2f) + 6 + w(f, lit(c.name()), 1f);
        float xt = cx - lt / 2f;
        // The tinted plate behind the row uses the clan colour at 22% of a.
        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.plate(g, x0 + 12, y0 + 52, larg - 24, 20, 4,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(cor, 0.22f * a));
        draw(g, lit(corte(tag, k)), xt, y0 + 55, cor, a, 2f, 0, true);
        draw(g, lit(corte(c.name(), k)), xt + w(f, lit(tag), 2f) + 6, y0 + 60, TEXT, a, 1f, 0, true);
        draw(g, lit(corte(l4.getString(), k)), cx - w(f, l4, 1f) / 2f, y0 + alt - 15, MUTED, a, 1f, 0, false);
        // filetes que se abren desde el centro: oro arriba, color del clan abajo
        float L = (larg / 2f + 34) * eout(a * 1.4f);
        // Same opening rules as the fight card, with 34 pixels of overhang, and the lower rule in
        // the clan colour.
        g.m_280509_(Math.round(cx - L), y0 - 5, Math.round(cx + L), y0 - 4,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(GOLD, a));
        g.m_280509_(Math.round(cx - L * 0.6f), y0 + alt + 4, Math.round(cx + L * 0.6f), y0 + alt + 5,
                com.dragonminez.client.gui.character.util.ChampionsMenuTheme.alpha(cor, a * 0.8f));
    }

    // ---- alerta de invasión (en vivo, SIN cinemática) -------------------------------------------

    /**
     * Alerta viva de invasión: anuncia al clan atacante con una entrada y salida suaves. Se omite con la
     * interfaz oculta, con una pantalla abierta o cuando el HUD está escondido.
     */
    static void invasionAlert(net.minecraft.client.gui.GuiGraphics g,
                              DuelCinematicClient.Session s, float age) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_ || mc.f_91080_ != null) return;
        // The banner names clan 0 as the attacker, so there must be at least one clan.
        if (s.p.clans().isEmpty()) return;
        // se oculta junto con el HUD
        if (com.dragonminez.client.gui.hud.TabListGate.hidesHud()
                || com.dragonminez.champions.client.ChampionsCinematicClientState.isLocalHudHidden()) return;

        // The alpha fades in over age 0–6, holds at 1 until 70, and fades out by 80. For example,
        // age 3 gives 0.5, age 75 gives 0.5, and from 80 onward it returns early.
        float a = java.lang.Math.min(1f, age / 6f)
                * java.lang.Math.min(1f, java.lang.Math.max(0f, (80f - age) / 10f));
        if (a <= 0.01f) return;
        net.minecraft.client.gui.Font f = mc.f_91062_;
        int W = mc.m_91268_().m_85445_();
        int cor = 0xFFFF5C6A;
        DuelCinematicS2C.Clan c = s.p.clans().get(0);
        net.minecraft.network.chat.MutableComponent l1 = tr("gui.dragonminez.duel.invasion");
        net.minecraft.network.chat.MutableComponent l2 = tr("gui.dragonminez.duel.invasion_sub",
                "[" + c.tag() + "] " + c.name());
        // The label is measured at 1.5, the title threshold, so it is sized and drawn by the title
        // renderer.
        int larg = java.lang.Math.max(w(f, l1, 1.5f), w(f, l2, 1f)) + 30;
        int x0 = Math.round(W / 2f - larg / 2f);
        // bajo la fila superior de la pelea, como mínimo a y=14
        int base = java.lang.Math.max(14, com.dragonminez.champions.fight.client.FightScreen.topStackBottom(W) + 4);
        // reserva el hueco en el marco de superposiciones; sin hueco no se pinta
        var slot = com.dragonminez.champions.client.ChampionsOverlayFrame
                .placeLate("duel_invasion_alert", larg, 38, x0, base);
        // With no slot granted, nothing is drawn this frame.
        if (slot == null) return;
        // x0 and y0 come from the returned slot, not from the requested centred position.
        x0 = slot.x();
        int y0 = slot.y() - Math.round(10 * (1 - eout(a))); // entra cayendo desde arriba

        com.dragonminez.client.gui.character.util.ChampionsMenuTheme.panel(g, x0, y0, larg, 38, cor, a);
        // centrado midiendo cada línea a su propia escala
        float cxa = x0 + larg / 2f;
        // Each line is centred on the panel using its width at its own scale.
        draw(g, l1, cxa - w(f, l1, 1.5f) / 2f, y0 + 6, cor, a, 1.5f, 0, true);
        draw(g, l2, cxa - w(f, l2, 1f) / 2f, y0 + 23, TEXT, a, 1f, 0, false);
    }

}
