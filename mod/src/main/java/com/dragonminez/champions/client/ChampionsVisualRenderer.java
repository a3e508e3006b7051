/*
 * Draws server-driven visuals on the client in two passes: world-space text cards (holograms and
 * overhead labels) during level rendering, and HUD elements (overlay text, alerts, bars, status
 * plates, full-screen tints) after the crosshair overlay. Both passes read the visual lists from
 * ChampionsVisualClientState and share three static maps. FIRST_SEEN drives fade-in, fade-out and
 * slide-in timing. BAR_ANIMATIONS smooths bar fills. ANCHORS caches the entities that cards
 * follow. The client tick prunes expired visuals and stale animation state, then rebuilds ANCHORS,
 * and it wipes everything when the client level changes or disappears.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualTiming;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Static-only event subscriber registered on the client event bus; every hook runs on the client
 * thread and touches the shared static maps without locking.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsVisualRenderer {
    /**
     * Upper bound on world cards drawn in one frame; when more qualify, only the nearest this many
     * are kept.
     */
    private static final int MAX_WORLD_PER_FRAME = 64;
    /**
     * Fade-in and slide-in duration in milliseconds, passed to ChampionsVisualTiming.
     */
    private static final long ENTER_MS = 180L;
    /**
     * Fade-out duration in milliseconds before a visual's expiresAt, passed to
     * ChampionsVisualTiming.
     */
    private static final long EXIT_MS = 260L;
    /**
     * Wall-clock millisecond at which each animation key was first queried; entries for visuals no
     * longer listed are dropped each tick, and all are cleared on a level change.
     */
    private static final Map<String, Long> FIRST_SEEN = new HashMap<>();
    /**
     * Smoothed fill state per bar, keyed by animationKey and pruned together with FIRST_SEEN.
     */
    private static final Map<String, BarAnimation> BAR_ANIMATIONS = new HashMap<>();
    /**
     * Rebuilt every client tick; holds only entities referenced by world-text visuals in the
     * current dimension, so anchor() returns null for anything not found here.
     */
    private static final Map<UUID, Entity> ANCHORS = new HashMap<>();
    /**
     * Level seen on the previous tick, compared by identity to detect a level switch.
     */
    private static Object lastLevel;

    private ChampionsVisualRenderer() { }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // The card drawing is handed to ChampionsCardStage.run together with the AFTER_PARTICLES
        // stage as a callback rather than drawn directly here.
        ChampionsCardStage.run(event, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                () -> renderCards(event));
    }

    /**
     * Filters world visuals by kind, dimension, resolvable anchor, a 96-block distance from the
     * player and visible alpha, then trims to the nearest MAX_WORLD_PER_FRAME. Cards are
     * positioned relative to the camera but culled by player distance.
     */
    private static void renderCards(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Vec3 camera = event.getCamera().m_90583_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        List<WorldCard> cards = new ArrayList<>();
        for (ChampionsVisualData visual : ChampionsVisualClientState.worldVisuals()) {
            if (!isWorldText(visual) || !sameDimension(mc, visual)) {
                continue;
            }
            // A null anchor means the followed entity is not loaded or has been removed, so the
            // card is skipped for this frame.
            Vec3 anchor = anchor(mc, visual);
            if (anchor == null) {
                continue;
            }
            double distance = mc.f_91074_.m_20182_().m_82554_(anchor);
            if (distance > 96.0) {
                continue;
            }
            // Combines distance fade with lifecycle fade; for example a card 80 blocks away gets a
            // distance factor of (96 - 80) / 32 = 0.5 before the lifecycle alpha is applied.
            float alpha = fade(visual, distance, now);
            if (alpha <= 0.01F) {
                continue;
            }
            cards.add(new WorldCard(visual, anchor, distance, alpha));
        }
        // Keep only the nearest cards when too many are visible
        if (cards.size() > MAX_WORLD_PER_FRAME) {
            // Sorting happens only when the cap is exceeded, so the usual case keeps list order;
            // the trimmed list is a subList view of the sorted list.
            cards.sort(Comparator.comparingDouble(WorldCard::distance));
            cards = cards.subList(0, MAX_WORLD_PER_FRAME);
        }
        for (WorldCard card : cards) {
            renderWorldText(event.getPoseStack(), dispatcher, camera, card.visual(),
                card.anchor(), card.alpha(), motion(card.visual(), now));
        }
    }

    /**
     * Per-frame snapshot of a card that passed filtering, keeping the distance for sorting and the
     * alpha already computed.
     */
    private record WorldCard(ChampionsVisualData visual, Vec3 anchor,
                             double distance, float alpha) { }

    /**
     * Only these two kinds are drawn in the world; the HUD switch ignores them.
     */
    private static boolean isWorldText(ChampionsVisualData visual) {
        return visual.kind() == ChampionsVisualData.Kind.HOLOGRAM
            || visual.kind() == ChampionsVisualData.Kind.OVERHEAD;
    }

    /**
     * Reused on every HUD pass: it is cleared and refilled each time, so its contents are only
     * valid during one onRenderHud call.
     */
    private static final List<ChampionsVisualData> HUD_ORDER = new ArrayList<>();
    /**
     * Higher priority first, ties broken by id ascending. Higher-priority bars and alerts
     * therefore take the lower stacking indices and claim overlay slots first.
     */
    private static final Comparator<ChampionsVisualData> HUD_PRIORITY = Comparator
        .comparingInt(ChampionsVisualData::priority)
        .reversed().thenComparing(ChampionsVisualData::id);

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        if (TabListGate.hidesHud()) {
            return;
        }
        // Drawing only after the crosshair overlay makes the HUD pass run once per frame instead
        // of once per overlay.
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Skips the HUD when there is no player or when any of these client display states is set.
        if (mc.f_91074_ == null || mc.f_91080_ != null
            || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        long now = System.currentTimeMillis();
        List<ChampionsVisualData> visuals = HUD_ORDER;
        visuals.clear();
        visuals.addAll(ChampionsVisualClientState.hudVisuals());
        if (visuals.isEmpty()) {
            return;
        }
        visuals.sort(HUD_PRIORITY);
        int width = event.getWindow().m_85445_();
        int height = event.getWindow().m_85446_();
        int barIndex = 0;
        int alertIndex = 0;
        for (ChampionsVisualData visual : visuals) {
            float alpha = fade(visual, 0.0, now);
            if (alpha <= 0.01F) {
                continue;
            }
            String localizedText = visual.localized(ChampionsLanguageManager.selectedCode());
            String title = visual.title().isBlank() ? localizedText : visual.title();
            // The reserved box is sized to the widest of the localized text, title and raw text,
            // so it fits whichever string the kind ends up drawing.
            int textWidth = Math.max(mc.f_91062_.m_92895_(localizedText),
                Math.max(mc.f_91062_.m_92895_(title), mc.f_91062_.m_92895_(visual.text())));
            // Area the element would like to occupy; the overlay frame may move it to avoid overlaps
            OverlayPacking.Box preferred = switch (visual.kind()) {
                case OVERLAY_TEXT -> new OverlayPacking.Box(
                    clamp((int) (visual.x() * width), 0, width) - 2,
                    clamp((int) (visual.y() * height), 0, height) - 2,
                    textWidth + 12,
                    mc.f_91062_.f_92717_ + 4);
                case ALERT -> new OverlayPacking.Box(width / 2 - textWidth / 2 - 2,
                    Math.max(8, height / 4 + alertIndex * 26) - 2,
                    textWidth + 4, 26);
                // Starts at width / 2 - 102, 2 pixels left of the bar's drawn x, and 2 pixels
                // above the drawn y of 12 + barIndex * 22. The width is at least 260, enough for
                // the 200-pixel bar plus its value label.
                case PROGRESS_BAR, RESOURCE_BAR, BOSS_BAR, CAST_BAR -> new OverlayPacking.Box(
                    width / 2 - 102, 10 + barIndex * 22,
                    Math.max(textWidth + 4, 260), 24);
                // Mirrors renderStatus, which draws at width - 10 - sw; the box adds a 2-pixel
                // margin on each side.
                case STATUS_HUD -> {
                    int sw = statusWidth(mc.f_91062_, visual);
                    yield new OverlayPacking.Box(
                        width - 12 - sw, 10 + barIndex * 22,
                        sw + 4, 22);
                }
                // Screen effects and world kinds reserve no box and are drawn without clipping or
                // offset.
                default -> null;
            };
            // Slots are requested under the key "visual:" + id. A null slot for an element that
            // asked for one means the frame found no room, so the element is skipped.
            OverlayPacking.Box slot = preferred == null ? null
                : ChampionsOverlayFrame.placeLate("visual:" + visual.id(),
                        preferred.width(), preferred.height(), preferred.x(), preferred.y());
            if (preferred != null && slot == null) {
                continue;
            }
            if (slot != null) {
                // Clip to the assigned slot and shift drawing from the preferred to the assigned position
                graphics.m_280588_(slot.x(), slot.y(),
                        slot.x() + slot.width(), slot.y() + slot.height());
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(
                        slot.x() - preferred.x(),
                        slot.y() - preferred.y(), 0F);
            }
            // The finally block pops the pose and the scissor even if drawing throws, keeping both
            // GUI stacks balanced for later overlays.
            try {
            switch (visual.kind()) {
                case OVERLAY_TEXT -> {
                    int x = clamp((int) (visual.x() * width), 0, width);
                    int y = clamp((int) (visual.y() * height), 0, height);
                    // Slide-in: as enter goes from 0 to 1 the text moves from 6 pixels right of
                    // its target to the target itself.
                    float enter = motion(visual, now);
                    drawHudText(graphics, mc.f_91062_,
                        visual.localized(ChampionsLanguageManager.selectedCode()),
                        x + Math.round((1F - enter) * 6F), y,
                        withAlpha(visual.color(), alpha));
                }
                case ALERT -> {
                    // Translations are used only if at least one language variant is set;
                    // otherwise the raw text is shown.
                    boolean localized = !visual.enUs().isBlank() || !visual.ptBr().isBlank()
                        || !visual.frFr().isBlank();
                    String alertText = localized
                        ? visual.localized(ChampionsLanguageManager.selectedCode())
                        : visual.text();
                    String alertTitle = visual.title().isBlank() ? alertText : visual.title();
                    // alertIndex is incremented after use, so alerts stack downward 26 pixels
                    // apart from a quarter of the screen height, but never above y = 8.
                    int y = Math.max(8, height / 4 + alertIndex++ * 26);
                    drawCenteredHudText(graphics, mc.f_91062_, alertTitle,
                        width / 2, y, withAlpha(visual.color(), alpha));
                    // The second line appears only when both title and text are set; otherwise the
                    // single line already showed the text.
                    if (!visual.text().isBlank() && !visual.title().isBlank()) {
                        drawCenteredHudText(graphics, mc.f_91062_, visual.text(),
                            width / 2, y + 11, withAlpha(0xFFE0E8FF, alpha));
                    }
                }
                case PROGRESS_BAR, RESOURCE_BAR, BOSS_BAR, CAST_BAR -> {
                    // Bars and status plates share barIndex, so together at most eight rows are
                    // drawn; the counter advances only when a row is actually drawn.
                    if (barIndex < 8) {
                        renderBar(graphics, mc.f_91062_, visual, width, 12 + barIndex++ * 22, alpha);
                    }
                }
                case STATUS_HUD -> {
                    if (barIndex < 8) {
                        renderStatus(graphics, mc.f_91062_, visual, width, 12 + barIndex++ * 22, alpha);
                    }
                }
                // Full-screen tint; it advances no counter and is not clipped.
                case SCREEN_EFFECT -> renderEffect(graphics, visual, width, height, alpha);
                case HOLOGRAM, OVERHEAD -> {
                }
            }
            } finally {
                if (slot != null) {
                    graphics.m_280168_().m_85849_();
                    graphics.m_280618_();
                }
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Drop all state when the client switches to another level
        if (mc.f_91073_ != null && lastLevel != null && mc.f_91073_ != lastLevel) {
            clearRenderState();
        }
        // With no player or level the state is cleared once and lastLevel is reset, so a later
        // join is not taken for a switch.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            if (lastLevel != null) {
                clearRenderState();
            }
            lastLevel = null;
            return;
        }
        // Expired visuals are removed first so that animation pruning and anchor rebuilding see
        // only what is still live.
        ChampionsVisualClientState.pruneExpired();
        pruneAnimationState();
        rebuildAnchors(mc);
        lastLevel = mc.f_91073_;
    }

    /**
     * Collects the entity UUIDs wanted by world-text visuals in this dimension, then scans the
     * level's entities once and stops as soon as all are found. The set is created lazily, so with
     * no entity-bound visuals the scan is skipped entirely.
     */
    private static void rebuildAnchors(Minecraft mc) {
        ANCHORS.clear();
        Set<UUID> wanted = null;
        for (ChampionsVisualData visual : ChampionsVisualClientState.worldVisuals()) {
            if (visual.entity() != null && isWorldText(visual) && sameDimension(mc, visual)) {
                if (wanted == null) {
                    wanted = new HashSet<>();
                }
                wanted.add(visual.entity());
            }
        }
        if (wanted == null) {
            return;
        }
        for (Entity entity : mc.f_91073_.m_104735_()) {
            // remove returns true only on the first match, so duplicate UUID references cost no
            // extra work and the early exit fires when every wanted id has been seen.
            if (wanted.remove(entity.m_20148_())) {
                ANCHORS.put(entity.m_20148_(), entity);
                if (wanted.isEmpty()) {
                    break;
                }
            }
        }
    }

    /**
     * Keeps timing and bar state only for keys of visuals still listed in either the world or the
     * HUD list; a visual that returns after being pruned starts its fade-in again.
     */
    private static void pruneAnimationState() {
        Set<String> live = new HashSet<>();
        for (ChampionsVisualData visual : ChampionsVisualClientState.worldVisuals()) {
            live.add(animationKey(visual));
        }
        for (ChampionsVisualData visual : ChampionsVisualClientState.hudVisuals()) {
            live.add(animationKey(visual));
        }
        FIRST_SEEN.keySet().removeIf(key -> !live.contains(key));
        BAR_ANIMATIONS.keySet().removeIf(key -> !live.contains(key));
    }

    /**
     * Also clears the visual lists themselves, not just the render caches.
     */
    private static void clearRenderState() {
        ChampionsVisualClientState.clear();
        FIRST_SEEN.clear();
        BAR_ANIMATIONS.clear();
        ANCHORS.clear();
    }

    /**
     * Fixed-position visuals use their own x, y and z. Entity-bound ones sit above the entity's
     * height, 0.45 higher for OVERHEAD and 0.10 otherwise; for example a 1.8-tall entity puts an
     * overhead label at 2.25 above its feet.
     */
    private static Vec3 anchor(Minecraft mc, ChampionsVisualData visual) {
        if (visual.entity() == null) {
            return new Vec3(visual.x(), visual.y(), visual.z());
        }
        Entity found = ANCHORS.get(visual.entity());
        if (found == null || found.m_213877_() || found.m_9236_() != mc.f_91073_) {
            return null;
        }
        return found.m_20182_().m_82520_(0.0,
            found.m_20206_() + (visual.kind() == ChampionsVisualData.Kind.OVERHEAD ? 0.45 : 0.10),
            0.0);
    }

    /**
     * A null or blank dimension matches any level; otherwise it must equal the string form of the
     * current level's dimension key location.
     */
    private static boolean sameDimension(Minecraft mc, ChampionsVisualData visual) {
        return visual.dimension() == null || visual.dimension().isBlank()
            || visual.dimension().equals(mc.f_91073_.m_46472_().m_135782_().toString());
    }

    /**
     * Builds the line list by kind, then draws a camera-facing card: translate to the anchor
     * relative to the camera, rotate by the dispatcher's orientation, scale, set up GL state,
     * draw, and restore everything in finally blocks.
     */
    private static void renderWorldText(PoseStack pose, EntityRenderDispatcher dispatcher,
                                        Vec3 camera, ChampionsVisualData visual,
                                        Vec3 anchor, float alpha, float enter) {
        Minecraft mc = Minecraft.m_91087_();
        String language = ChampionsLanguageManager.selectedCode();
        List<String> lines = visual.localizedLines(language);
        // Overhead labels without translations are built from title and subtitle, with the icon
        // prefixed to the first line; if both are blank the label draws nothing.
        if (visual.kind() == ChampionsVisualData.Kind.OVERHEAD && visual.enUs().isBlank()
            && visual.ptBr().isBlank() && visual.frFr().isBlank()) {
            lines = new ArrayList<>();
            if (!visual.title().isBlank()) {
                lines.add(visual.title());
            }
            if (!visual.subtitle().isBlank()) {
                lines.add(visual.subtitle());
            }
            if (!visual.icon().isBlank() && !lines.isEmpty()) {
                lines.set(0, visual.icon() + " " + lines.get(0));
            }
        } else if (!visual.title().isBlank()
            && visual.kind() != ChampionsVisualData.Kind.HOLOGRAM) {
            var withTitle = new ArrayList<String>();
            withTitle.add(visual.title());
            withTitle.addAll(lines);
            lines = withTitle.subList(0, Math.min(8, withTitle.size()));
        }
        if (lines.isEmpty()) {
            return;
        }
        float lineHeight = visual.kind() == ChampionsVisualData.Kind.HOLOGRAM ? 10F : 9F;
        float maxWidth = 0F;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, mc.f_91062_.m_92895_(line));
        }
        pose.m_85836_();
        // The pose is camera-relative at this stage, so the anchor is offset by the camera
        // position.
        pose.m_85837_(anchor.f_82479_ - camera.f_82479_,
            anchor.f_82480_ - camera.f_82480_,
            anchor.f_82481_ - camera.f_82481_);
        pose.m_252781_(dispatcher.m_253208_());
        float scale = 0.025F * visual.scale();
        // Shrinking cards scale down with their remaining lifetime, but never below 75%
        float shrink = visual.shrink() && visual.durationTicks() > 0
            ? Math.max(0.75F, Math.min(1F, (visual.expiresAt() - System.currentTimeMillis())
                / (visual.durationTicks() * 50F))) : 1F;
        // Example: durationTicks 100 gives 5000 ms; with 4000 ms left the factor is 0.8, and with
        // 3000 ms left it is clamped to 0.75. X and Y are negated so text drawn with y pointing
        // down reads upright in the world.
        pose.m_85841_(-scale * shrink, -scale * shrink, scale * shrink);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        // See-through cards disable the depth test. Depth writes are turned off for every card so
        // translucent cards do not hide one another.
        boolean throughWalls = visual.throughWalls();
        if (throughWalls) {
            RenderSystem.disableDepthTest();
        } else {
            RenderSystem.enableDepthTest();
        }
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        // The buffer is flushed in the finally block before GL state is restored, so the text is
        // drawn with this card's depth settings.
        MultiBufferSource.BufferSource text = ChampionsTextBufferSource.acquire();
        try {
            if (visual.kind() == ChampionsVisualData.Kind.HOLOGRAM) {
                // Backing panel with 6 pixels of padding left and right and 4 above and below,
                // drawn at 78% of the card alpha.
                drawPanel(pose, -maxWidth / 2F - 6F, -4F, maxWidth + 12F,
                    lines.size() * lineHeight + 8F, alpha * 0.78F);
            }
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // The first hologram line is always drawn in a fixed highlight colour; the other
                // lines use the visual's colour.
                int color = withAlpha(i == 0 && visual.kind() == ChampionsVisualData.Kind.HOLOGRAM
                    ? 0xFFF4C44F : visual.color(), alpha);
                // Each line is centred on the anchor by its own width.
                float x = -mc.f_91062_.m_92895_(line) / 2F;
                if (visual.textStyle() == ChampionsVisualData.TextStyle.OUTLINE) {
                    int outline = withAlpha(0xFF101018, alpha * 0.9F);
                    mc.f_91062_.m_168645_(Component
                            .m_237113_(line).m_7532_(), x, i * lineHeight, color, outline,
                        pose.m_85850_().m_252922_(), text, 15728880);
                } else {
                    Font.DisplayMode displayMode = throughWalls
                        ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL;
                    ChampionsWorldTextRenderer.draw(mc.f_91062_, line, x, i * lineHeight, color,
                        visual.textStyle() == ChampionsVisualData.TextStyle.NATIVE_SHADOW,
                        pose, text, displayMode, 0);
                }
            }
        } finally {
            // The nested finally restores depth, cull and blend state and pops the pose even if
            // flushing the text throws.
            try {
                text.m_109911_();
            } finally {
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                RenderSystem.enableCull();
                RenderSystem.disableBlend();
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                pose.m_85849_();
            }
        }
    }

    /**
     * Emits one quad with position-colour vertices and draws it immediately; the RGB is fixed and
     * only alpha varies, for example 0.78 becomes round(198.9) = 199.
     */
    private static void drawPanel(PoseStack pose, float x, float y, float width,
                                  float height, float alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Clamping keeps alpha in 0..255 even if the caller passes a value outside 0..1.
        int alphaValue = clamp(Math.round(alpha * 255), 0, 255);
        builder.m_252986_(matrix, x, y + height, 0F)
            .m_6122_(5, 14, 38, alphaValue).m_5752_();
        builder.m_252986_(matrix, x + width, y + height, 0F)
            .m_6122_(5, 14, 38, alphaValue).m_5752_();
        builder.m_252986_(matrix, x + width, y, 0F)
            .m_6122_(5, 14, 38, alphaValue).m_5752_();
        builder.m_252986_(matrix, x, y, 0F)
            .m_6122_(5, 14, 38, alphaValue).m_5752_();
        Tesselator.m_85913_().m_85914_();
    }

    /**
     * A 200-pixel bar centred on screen. The target fraction is value / maximum clamped to 0..1,
     * or 0 when maximum is not positive; for example 30 of 40 targets 0.75, and the fill eases
     * toward it.
     */
    private static void renderBar(GuiGraphics graphics, Font font, ChampionsVisualData visual,
                                  int width, int y, float alpha) {
        int x = width / 2 - 100;
        int w = 200;
        float target = visual.maximum() <= 0F ? 0F
            : Math.max(0F, Math.min(1F, visual.value() / visual.maximum()));
        float fraction = animatedBarFraction(visual, target);
        String language = ChampionsLanguageManager.selectedCode();
        // The plain title is used only when no translation is present.
        String title = visual.enUs().isBlank() && visual.ptBr().isBlank()
            && visual.frFr().isBlank() ? visual.title() : visual.localized(language);
        drawHudText(graphics, font, title, x, y, withAlpha(0xFFFFFFFF, alpha),
            visual.textStyle());
        // A track 6 pixels tall under the title, then a fill of round(200 * fraction) pixels drawn
        // over it.
        graphics.m_280509_(x, y + 10, x + w, y + 16, withAlpha(0x660A1638, alpha));
        graphics.m_280509_(x, y + 10, x + Math.round(w * fraction), y + 16,
            withAlpha(visual.color(), alpha));
        // With the countdown subtitle the label is the time left until expiresAt in whole seconds,
        // rounded up, for example 6.5 s left shows 7. Otherwise it shows the animated fraction as
        // a percentage.
        String value = visual.subtitle().equals("countdown") && visual.durationTicks() > 0
            ? Long.toString(Math.max(0L,
                (visual.expiresAt() - System.currentTimeMillis() + 999L) / 1000L))
            : String.format(Locale.ROOT, "%.0f%%", fraction * 100F);
        drawHudText(graphics, font, value, x + w + 5, y + 9,
            withAlpha(visual.color(), alpha), visual.textStyle());
    }

    /**
     * Label for status plates: translated text if any language variant is set, otherwise the
     * title, with the icon prefixed when present.
     */
    private static String statusLabel(ChampionsVisualData visual) {
        String language = ChampionsLanguageManager.selectedCode();
        String title = visual.enUs().isBlank() && visual.ptBr().isBlank()
            && visual.frFr().isBlank() ? visual.title() : visual.localized(language);
        return visual.icon().isBlank() ? title : visual.icon() + " " + title;
    }

    /**
     * At least 100 pixels wide, otherwise label width plus value width plus 18 pixels of padding.
     * The same value is used for the reserved box and the drawn plate so the two match.
     */
    private static int statusWidth(Font font, ChampionsVisualData visual) {
        String value = Integer.toString(Math.max(0, Math.round(visual.value())));
        return Math.max(100, font.m_92895_(statusLabel(visual)) + font.m_92895_(value) + 18);
    }

    /**
     * Right-aligned plate 18 pixels tall, 10 pixels from the screen edge; the value is
     * right-aligned inside it and negative values show as 0.
     */
    private static void renderStatus(GuiGraphics graphics, Font font, ChampionsVisualData visual,
                                     int width, int y, float alpha) {
        int sw = statusWidth(font, visual);
        int x = width - 10 - sw;
        ChampionsMenuTheme.plate(graphics, x, y, sw, 18,
            3, withAlpha(0x990A1638, alpha));
        String value = Integer.toString(Math.max(0, Math.round(visual.value())));
        drawHudText(graphics, font, statusLabel(visual), x + 5, y + 5,
            withAlpha(visual.color(), alpha), visual.textStyle());
        drawHudText(graphics, font, value, x + sw - 5 - font.m_92895_(value), y + 5,
            withAlpha(0xFFFFFFFF, alpha), visual.textStyle());
    }

    /**
     * Tints the whole screen. Strength is the lifecycle alpha times value clamped to 0.05..1, so
     * even value 0 gives 5%. Brightness uses the standard luma weights 0.299, 0.587 and 0.114;
     * pure white has luma 1 and is passed through ChampionsFlash.wash.
     */
    private static void renderEffect(GuiGraphics graphics, ChampionsVisualData visual,
                                     int width, int height, float alpha) {
        float effectAlpha = alpha * Math.max(0.05F, Math.min(1F, visual.value()));
        int color = visual.color();
        float luma = (((color >> 16) & 0xFF) * 0.299F + ((color >> 8) & 0xFF) * 0.587F
            + (color & 0xFF) * 0.114F) / 255.0F;
        // Bright full-screen washes are toned down
        if (luma > 0.5F) {
            effectAlpha = ChampionsFlash.wash(effectAlpha);
        }
        // Skips drawing once the tint is effectively invisible.
        if (effectAlpha <= 0.004F) {
            return;
        }
        graphics.m_280509_(0, 0, width, height, withAlpha(color, effectAlpha));
    }

    private static void drawHudText(GuiGraphics graphics, Font font, String text,
                                    int x, int y, int color) {
        drawHudText(graphics, font, text, x, y, color, ChampionsVisualData.TextStyle.NONE);
    }

    /**
     * Text whose alpha is 3 or less is skipped. OUTLINE draws four copies offset one pixel in each
     * direction using the text's own alpha, then the text on top; other styles draw once, with the
     * native shadow only for NATIVE_SHADOW.
     */
    private static void drawHudText(GuiGraphics graphics, Font font, String text,
                                    int x, int y, int color,
                                    ChampionsVisualData.TextStyle style) {
        int alpha = (color >>> 24) & 0xFF;
        if (alpha <= 3 || text == null || text.isEmpty()) {
            return;
        }
        style = style == null ? ChampionsVisualData.TextStyle.NONE : style;
        if (style == ChampionsVisualData.TextStyle.OUTLINE) {
            int outline = (alpha << 24) | 0x00101018;
            graphics.m_280056_(font, text, x - 1, y, outline, false);
            graphics.m_280056_(font, text, x + 1, y, outline, false);
            graphics.m_280056_(font, text, x, y - 1, outline, false);
            graphics.m_280056_(font, text, x, y + 1, outline, false);
            graphics.m_280056_(font, text, x, y, color, false);
        } else {
            graphics.m_280056_(font, text, x, y, color,
                style == ChampionsVisualData.TextStyle.NATIVE_SHADOW);
        }
    }

    /**
     * Centres by subtracting half the text width with integer division, so odd widths sit half a
     * pixel left.
     */
    private static void drawCenteredHudText(GuiGraphics graphics, Font font, String text,
                                            int centerX, int y, int color) {
        drawHudText(graphics, font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    /**
     * Alpha is 1 up to 64 blocks, falls linearly to 0 at 96, and is then multiplied by the
     * lifecycle alpha. HUD callers pass distance 0, so only the lifecycle applies to them.
     */
    private static float fade(ChampionsVisualData visual, double distance, long now) {
        float alpha = 1F;
        // Fade out linearly between 64 and 96 blocks
        if (distance > 64.0) {
            alpha *= (float) Math.max(0.0, Math.min(1.0, (96.0 - distance) / 32.0));
        }
        alpha *= lifecycleAlpha(visual, now);
        return Math.max(0F, Math.min(1F, alpha));
    }

    private static float lifecycleAlpha(ChampionsVisualData visual, long now) {
        long born = firstSeen(visual, now);
        return ChampionsVisualTiming.lifecycleAlpha(born, visual.expiresAt(), now, ENTER_MS, EXIT_MS);
    }

    private static float motion(ChampionsVisualData visual, long now) {
        return ChampionsVisualTiming.enterProgress(firstSeen(visual, now), now, ENTER_MS);
    }

    /**
     * The first query stores the current time, so fades are timed from when the visual is first
     * rendered on this client, not from when it was received.
     */
    private static long firstSeen(ChampionsVisualData visual, long now) {
        return FIRST_SEEN.computeIfAbsent(animationKey(visual), ignored -> now);
    }

    /**
     * Includes the kind and either the entity or the dimension, so one id used by different kinds
     * or targets keeps separate timing and bar state.
     */
    private static String animationKey(ChampionsVisualData visual) {
        return visual.kind() + ":" + visual.id() + ":"
            + (visual.entity() == null ? visual.dimension() : visual.entity());
    }

    /**
     * Uses the monotonic nanosecond clock. A new key starts at the target, so a bar never sweeps
     * up from zero on first sight. The step is capped at 0.1 s, so after a stall the bar covers at
     * most about 70% of the remaining gap, while a 16 ms frame covers about 17.5%.
     */
    private static float animatedBarFraction(ChampionsVisualData visual, float target) {
        long now = System.nanoTime();
        BarAnimation state = BAR_ANIMATIONS.computeIfAbsent(animationKey(visual),
            ignored -> new BarAnimation(target, now));
        float seconds = Math.max(0F, Math.min(0.1F,
            (now - state.lastNanos) / 1_000_000_000F));
        state.lastNanos = now;
        // Exponential smoothing towards the target, independent of frame rate
        state.value += (target - state.value) * (1F - (float) Math.exp(-12F * seconds));
        return state.value;
    }

    /**
     * Mutable per-key state that is updated in place each frame the bar is drawn.
     */
    private static final class BarAnimation {
        private float value;
        private long lastNanos;

        private BarAnimation(float value, long lastNanos) {
            this.value = value;
            this.lastNanos = lastNanos;
        }
    }

    /**
     * Scales the colour's existing alpha rather than replacing it; for example 0x66 (102) at alpha
     * 0.5 becomes 51, with RGB unchanged.
     */
    private static int withAlpha(int color, float alpha) {
        return clamp(Math.round(((color >>> 24) & 0xFF) * alpha), 0, 255) << 24
            | (color & 0x00FFFFFF);
    }

    /**
     * Assumes min is not greater than max; the result then lies in min..max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
