package com.dragonminez.client.render.effects;

import com.dragonminez.champions.client.aura.ChampionsAuraRenderer;
import com.dragonminez.champions.client.aura.ChampionsAuraStyles;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import org.joml.Matrix4f;

/**
 * Auras in the world: for each player with the aura up, its layers (the character's own aura,
 * the form's and the stack form's, each on its layer) are drawn around the body, with the ground
 * card under it; players whose aura has lightning get sparks. Also keeps the lightning mesh and
 * the numbers a cinematic's debug overlay reads.
 */
public final class AuraRenderer {

    /** One aura layer: its id (0-6, drawing order), aura type, colour and opacity. */
    public static final class AuraLayer {
        public final int layerId;
        public final String type;
        public final float[] color;
        public final float alpha;

        public AuraLayer(int layerId, String type, float[] color, float alpha) {
            this.layerId = layerId;
            this.type = type;
            this.color = color == null ? new float[]{1.0F, 1.0F, 1.0F} : color;
            this.alpha = alpha;
        }
    }

    /** What the cinematic debug overlay shows about the last aura pass. */
    public record CinematicAuraDebugSnapshot(long confirmedTime, double presentationTime, double boost, boolean statsPresent,
                                             int layers, int queued, int submitted, int drawn, String path, float finalAlpha,
                                             String texture) {
    }

    /** Segments of the lightning bolt mesh and its zigzag. */
    static final int BOLT_SEGMENTS = 8;

    private static VertexBuffer lightningMesh;
    private static int lastQueued;
    private static int lastDrawn;
    private static int lastLayers;
    private static boolean lastStats;
    private static long confirmedTime;
    private static double presentationTime;
    private static int sparkCount;

    private AuraRenderer() {
    }

    /** Whether the player's aura is up. */
    public static boolean auraUp(StatsData stats) {
        return stats != null && (stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura());
    }

    /** The aura layers of a character, by layer id: its own aura, then the form's and the stack's. */
    public static List<AuraLayer> layersOf(StatsData stats) {
        List<AuraLayer> out = new ArrayList<>();
        Character c = stats.getCharacter();
        out.add(new AuraLayer(0, null, c.getRgbAuraColor(), 1.0F));
        FormConfig.FormData form = c.hasActiveForm() ? c.getActiveFormData() : null;
        if (form != null) {
            out.add(new AuraLayer(clamp(form.getAuraLayer()), form.getAuraType(),
                    form.getRgbAuraColor() != null ? form.getRgbAuraColor() : c.getRgbAuraColor(), 1.0F));
        }
        FormConfig.FormData stack = c.hasActiveStackForm() ? c.getActiveStackFormData() : null;
        if (stack != null) {
            Integer layer = stack.getAuraLayer();
            out.add(new AuraLayer(clamp(layer == null ? 1 : layer), stack.getAuraType(),
                    stack.getRgbAuraColor() != null ? stack.getRgbAuraColor() : c.getRgbAuraColor(), 1.0F));
        }
        out.sort((a, b) -> Integer.compare(a.layerId, b.layerId));
        return out;
    }

    static int clamp(Integer layer) {
        return layer == null ? 0 : Math.max(0, Math.min(6, layer));
    }

    /**
     * Draws the auras of the players in the level not yet in {@code drawn} (their ids are added).
     * The local player's aura is left out in first person unless asked for.
     */
    public static void processThirdPersonAuras(Minecraft mc, PoseStack poseStack, Matrix4f projection, Set<Object> drawn,
                                               boolean includeLocalFirstPerson, boolean cinematic) {
        if (mc == null || mc.f_91073_ == null || IrisCompat.isRenderingShadowPass() || PortraitRenderContext.active()) {
            return;
        }
        float partialTick = mc.m_91296_();
        int queued = 0, done = 0, layers = 0;
        boolean stats = false;
        for (Player player : mc.f_91073_.m_6907_()) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            stats |= data != null;
            if (!auraUp(data) || drawn.contains(player.m_19879_())) {
                continue;
            }
            boolean firstPerson = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            if (firstPerson && !includeLocalFirstPerson) {
                continue;
            }
            drawn.add(player.m_19879_());
            List<AuraLayer> list = layersOf(data);
            queued++;
            layers += list.size();
            ChampionsAuraRenderer.Body body = new ChampionsAuraRenderer.Body(1.0F, null, null, false);
            for (AuraLayer layer : list) {
                ChampionsAuraRenderer.drawLayer(player, layer, list, poseStack, projection, partialTick, 1.0F, 0.0F, firstPerson, body);
            }
            AuraLayer main = ChampionsAuraStyles.mainLayer(data, list);
            ChampionsAuraRenderer.drawGround(player, main, list, poseStack, projection, partialTick, 1.0F, 1.0F);
            done++;
        }
        lastQueued = queued;
        lastDrawn = done;
        lastLayers = layers;
        lastStats = stats;
        if (cinematic) {
            confirmedTime++;
            presentationTime += partialTick;
        }
    }

    /** The lightning sparks of auras that carry lightning: how many players got them this frame. */
    public static void processSparks(PoseStack poseStack, Matrix4f projection, boolean cinematic) {
        Minecraft mc = Minecraft.m_91087_();
        int count = 0;
        if (mc.f_91073_ != null && !IrisCompat.isRenderingShadowPass()) {
            for (Player player : mc.f_91073_.m_6907_()) {
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                if (auraUp(data) && ChampionsAuraStyles.lightningColor(data) != null) {
                    count++;
                }
            }
        }
        sparkCount = count;
    }

    public static int sparkCount() {
        return sparkCount;
    }

    /** The unit lightning bolt: a zigzag line strip from the origin up to y = 1, built once. */
    public static VertexBuffer getLightningMesh() {
        if (lightningMesh == null) {
            float[][] points = boltPoints();
            BufferBuilder builder = new BufferBuilder(points.length * DefaultVertexFormat.f_85815_.m_86020_());
            builder.m_166779_(VertexFormat.Mode.LINE_STRIP, DefaultVertexFormat.f_85815_);
            for (float[] p : points) {
                builder.m_5483_(p[0], p[1], p[2]).m_6122_(255, 255, 255, 255).m_5752_();
            }
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.m_85921_();
            buffer.m_231221_(builder.m_231175_());
            VertexBuffer.m_85931_();
            lightningMesh = buffer;
        }
        return lightningMesh;
    }

    /** Points of the bolt: evenly spaced up y, alternating side to side, ends on the axis. */
    static float[][] boltPoints() {
        float[][] out = new float[BOLT_SEGMENTS + 1][];
        for (int i = 0; i <= BOLT_SEGMENTS; i++) {
            float side = i == 0 || i == BOLT_SEGMENTS ? 0.0F : (i % 2 == 0 ? 0.08F : -0.08F);
            out[i] = new float[]{side, (float) i / BOLT_SEGMENTS, 0.0F};
        }
        return out;
    }

    /** Forgets the counters a cinematic kept. */
    public static void clearCinematicState() {
        confirmedTime = 0L;
        presentationTime = 0.0;
    }

    public static CinematicAuraDebugSnapshot cinematicDebug() {
        return new CinematicAuraDebugSnapshot(confirmedTime, presentationTime, 0.0, lastStats, lastLayers, lastQueued,
                lastQueued, lastDrawn, "world", lastDrawn > 0 ? 1.0F : 0.0F, "");
    }
}
