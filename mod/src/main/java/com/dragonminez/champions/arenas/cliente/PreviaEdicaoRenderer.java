/*
 * Draws the arena edit preview that ArenasCliente holds into the world: translucent gold tops and
 * outlines for floor regions, outlines for the two corners, the limits and the pc1/pc2 pair, a
 * post-and-arrow marker with a name label for each marker, and a size label over the corner box.
 * The event handler goes on only when a preview exists. The inner method also requires that the
 * current dimension id string equals p.dim(). Geometry goes out through one buffer source in three
 * groups: floor quads, then all line work, then text.
 */
package com.dragonminez.champions.arenas.cliente;

import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.EdicaoNbt;
import com.dragonminez.champions.client.ChampionsCardStage;
import com.dragonminez.champions.client.ChampionsTextBufferSource;
import com.dragonminez.champions.client.ChampionsWorldTextRenderer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Registered for the client only, so the static handler below receives every level-stage render
 * event on the client.
 */
@Mod.EventBusSubscriber(modid = ArenasIds.MOD, value = Dist.CLIENT)
public final class PreviaEdicaoRenderer {

    /**
     * Marker labels farther away than this many blocks are skipped; the check compares against its
     * square, 9216.
     */
    private static final double DISTANCIA_ROTULO = 96.0;

    private PreviaEdicaoRenderer() {
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        // The preview lookup runs on every stage event and returns early when no edit is active,
        // so the drawing below is skipped.
        EdicaoNbt.Previa p = ArenasCliente.previa();
        if (p == null) return;
        // Hands the AFTER_PARTICLES stage and the drawing body to ChampionsCardStage.run, which
        // decides when the body runs.
        ChampionsCardStage.run(e, RenderLevelStageEvent.Stage.AFTER_PARTICLES, () -> desenhar(e, p));
    }

    private static void desenhar(RenderLevelStageEvent e, EdicaoNbt.Previa p) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a level and a player, or while the f_92062_ option is set.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        // The preview stores its dimension as a plain string, so the current dimension id is
        // turned into a string before the comparison.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(p.dim())) return;

        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buf = ChampionsTextBufferSource.acquire();
        pose.m_85836_();
        // Offsets the pose by the negated camera vector, so the absolute block coordinates used
        // below are drawn relative to the camera.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
        try {
            // Depth writes stay off while the translucent floor tops are drawn, so the tops do not
            // hide what lies behind them. Writes are switched back on once the quads are finished.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            VertexConsumer q = buf.m_6299_(RenderType.m_269166_());
            Matrix4f m = pose.m_85850_().m_252922_();
            // Each floor region gets a gold top at alpha 0.28; its outline is drawn later in the
            // same gold at full alpha.
            for (int[] c : p.piso()) topo(q, m, c, 1f, 0.78f, 0.2f, 0.28f);
            buf.m_109912_(RenderType.m_269166_());
            RenderSystem.depthMask(true);

            RenderSystem.lineWidth(2f);
            VertexConsumer l = buf.m_6299_(RenderType.m_110504_());
            // With both corners set, one box spans them. With only one set, that single block is
            // outlined in the same cyan.
            if (p.c1() != null && p.c2() != null) {
                LevelRenderer.m_109646_(pose, l, caixa(p.c1(), p.c2()), 0.25f, 0.9f, 1f, 1f);
            } else {
                if (p.c1() != null) LevelRenderer.m_109646_(pose, l, bloco(p.c1()), 0.25f, 0.9f, 1f, 1f);
                if (p.c2() != null) LevelRenderer.m_109646_(pose, l, bloco(p.c2()), 0.25f, 0.9f, 1f, 1f);
            }
            // limites packs two corners into six ints, min-side indices 0..2 and the other corner
            // at 3..5; caixa sorts them either way.
            if (p.limites() != null) {
                int[] v = p.limites();
                LevelRenderer.m_109646_(pose, l,
                        caixa(new int[]{v[0], v[1], v[2]}, new int[]{v[3], v[4], v[5]}).m_82400_(0.02),
                        0.95f, 0.95f, 0.95f, 0.8f);
            }
            // Floor outlines grow by 0.01, limits by 0.02 and the pc box by 0.03, so boxes that
            // share a face do not draw exactly the same lines.
            for (int[] c : p.piso()) {
                LevelRenderer.m_109646_(pose, l,
                        caixa(new int[]{c[0], c[1], c[2]}, new int[]{c[3], c[4], c[5]}).m_82400_(0.01),
                        1f, 0.78f, 0.2f, 1f);
            }
            if (p.pc1() != null && p.pc2() != null) {
                LevelRenderer.m_109646_(pose, l, caixa(p.pc1(), p.pc2()).m_82400_(0.03), 1f, 0.92f, 0.55f, 0.7f);
            } else {
                if (p.pc1() != null) LevelRenderer.m_109646_(pose, l, bloco(p.pc1()), 1f, 0.92f, 0.55f, 1f);
                if (p.pc2() != null) LevelRenderer.m_109646_(pose, l, bloco(p.pc2()), 1f, 0.92f, 0.55f, 1f);
            }
            Matrix3f n = pose.m_85850_().m_252943_();
            for (EdicaoNbt.MarcadorPrevia mk : p.marcadores()) {
                // cor returns 0xRRGGBB without alpha. For example, 0x4C8CFF gives r = 76/255 ≈
                // 0.30, g = 140/255 ≈ 0.55 and b = 1.0.
                int cor = cor(mk.nome());
                float r = ((cor >> 16) & 0xFF) / 255f;
                float g = ((cor >> 8) & 0xFF) / 255f;
                float b = (cor & 0xFF) / 255f;
                float x = (float) mk.x(), y = (float) mk.y(), z = (float) mk.z();
                // Each marker is a post 2 blocks tall plus a flat 0.6-wide cross lifted 0.02 above
                // its base.
                linha(l, m, n, x, y, z, x, y + 2f, z, r, g, b);
                linha(l, m, n, x - 0.3f, y + 0.02f, z, x + 0.3f, y + 0.02f, z, r, g, b);
                linha(l, m, n, x, y + 0.02f, z - 0.3f, x, y + 0.02f, z + 0.3f, r, g, b);
                double yaw = Math.toRadians(mk.yaw());
                // Facing vector from yaw in degrees: yaw 0 gives (0, 1), pointing toward +z, and
                // yaw 90 gives (-1, 0), pointing toward -x. The arrow shaft is 1.2 blocks long.
                float dx = (float) -Math.sin(yaw), dz = (float) Math.cos(yaw);
                float ax = x + dx * 1.2f, az = z + dz * 1.2f, ay = y + 0.05f;
                linha(l, m, n, x, ay, z, ax, ay, az, r, g, b);
                // The perpendicular (-dz, dx) scaled by 0.25 forms two barbs set 0.35 back from
                // the arrow tip.
                float px = -dz * 0.25f, pz = dx * 0.25f;
                linha(l, m, n, ax, ay, az, ax - dx * 0.35f + px, ay, az - dz * 0.35f + pz, r, g, b);
                linha(l, m, n, ax, ay, az, ax - dx * 0.35f - px, ay, az - dz * 0.35f - pz, r, g, b);
            }
            buf.m_109912_(RenderType.m_110504_());
            RenderSystem.lineWidth(1f);

            Font font = mc.f_91062_;
            Quaternionf orientacao = mc.m_91290_().m_253208_();
            for (EdicaoNbt.MarcadorPrevia mk : p.marcadores()) {
                if (cam.m_82531_(mk.x(), mk.y(), mk.z()) > DISTANCIA_ROTULO * DISTANCIA_ROTULO) continue;
                pose.m_85836_();
                // The label sits 2.35 above the marker, just over the 2-block post.
                pose.m_85837_(mk.x(), mk.y() + 2.35, mk.z());
                pose.m_252781_(orientacao);
                pose.m_85841_(-0.025f, -0.025f, 0.025f);
                String t = mk.nome();
                // Shifting by half the text width centres the label. ORing in 0xFF000000 makes the
                // 24-bit marker colour fully opaque.
                ChampionsWorldTextRenderer.draw(font, t, -font.m_92895_(t) / 2f, 0f, 0xFF000000 | cor(mk.nome()), false, pose, buf,
                        Font.DisplayMode.SEE_THROUGH, 0x66000000);
                pose.m_85849_();
            }
            // The size label needs both corners and a non-empty id.
            if (p.c1() != null && p.c2() != null && !p.id().isEmpty()) {
                AABB c = caixa(p.c1(), p.c2());
                Vec3 topo = new Vec3((c.f_82288_ + c.f_82291_) / 2.0, c.f_82292_ + 0.6, (c.f_82290_ + c.f_82293_) / 2.0);
                // 25600 is 160 squared, so the size label shows within 160 blocks of the box top.
                if (cam.m_82557_(topo) < 25600.0) {
                    pose.m_85836_();
                    pose.m_85837_(topo.f_82479_, topo.f_82480_, topo.f_82481_);
                    pose.m_252781_(orientacao);
                    pose.m_85841_(-0.04f, -0.04f, 0.04f);
                    // caixa adds one to each maximum, so the sizes count whole blocks. For
                    // example, corners (0,64,0) and (9,70,4) read "id  10×7×5".
                    String t = p.id() + "  " + (int) (c.f_82291_ - c.f_82288_) + "×" + (int) (c.f_82292_ - c.f_82289_)
                            + "×" + (int) (c.f_82293_ - c.f_82290_);
                    ChampionsWorldTextRenderer.draw(font, t, -font.m_92895_(t) / 2f, 0f, 0xFF40E6FF, false, pose, buf,
                            Font.DisplayMode.SEE_THROUGH, 0x66000000);
                    pose.m_85849_();
                }
            }
            buf.m_109911_();
        } finally {
            // Runs even when drawing throws. It resets line width, depth, cull, blend and shader
            // colour, and closes the pose call made before the try.
            RenderSystem.lineWidth(1f);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            pose.m_85849_();
        }
    }

    /**
     * Picks a marker colour by name. A named entry from ArenasNomes wins over every prefix check
     * below.
     */
    static int cor(String nome) {
        ArenasNomes.Entrada en = ArenasNomes.entrada(nome);
        if (en != null) {
            // Side "a" gives 0xFF5A4C and side "b" gives 0x4C8CFF. An entry with neither side
            // gives 0xFF8A1E if ffa(), otherwise 0xFFB233.
            return "a".equals(en.lado()) ? 0xFF5A4C : "b".equals(en.lado()) ? 0x4C8CFF
                    : en.ffa() ? 0xFF8A1E : 0xFFB233;
        }
        if (nome.startsWith("intro.")) return 0xCC73FF;
        if (ArenasIds.CAMERA_ABERTA.equals(nome)) return 0xFFFFFF;
        if (ArenasNomes.espectador(nome)) return 0x66FF80;
        // Any name that matches nothing above gets grey.
        return 0xBFBFBF;
    }

    /**
     * Sorts the two corners and adds one to each maximum so both inclusive blocks are covered. For
     * example, (5,1,3) and (2,4,3) give (2,1,3) to (6,5,4).
     */
    private static AABB caixa(int[] a, int[] b) {
        return new AABB(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]) + 1, Math.max(a[1], b[1]) + 1, Math.max(a[2], b[2]) + 1);
    }

    /**
     * Outlines one block, grown by 0.03 so the outline stays visible off the block's faces.
     */
    private static AABB bloco(int[] a) {
        return new AABB(a[0], a[1], a[2], a[0] + 1, a[1] + 1, a[2] + 1).m_82400_(0.03);
    }

    private static void linha(VertexConsumer l, Matrix4f m, Matrix3f n, float x1, float y1, float z1,
                              float x2, float y2, float z2, float r, float g, float b) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 1e-4 are skipped, since dividing by len would give NaN normals.
        if (len < 1.0E-4f) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // The normalised segment direction is written as each vertex's normal.
        l.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, 1f).m_252939_(n, dx, dy, dz).m_5752_();
        l.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, 1f).m_252939_(n, dx, dy, dz).m_5752_();
    }

    private static void topo(VertexConsumer q, Matrix4f m, int[] c, float r, float g, float b, float a) {
        float x0 = Math.min(c[0], c[3]), x1 = Math.max(c[0], c[3]) + 1f;
        float z0 = Math.min(c[2], c[5]), z1 = Math.max(c[2], c[5]) + 1f;
        // The quad lies 0.02 above the top face of the region's highest block.
        float y = Math.max(c[1], c[4]) + 1.02f;
        q.m_252986_(m, x0, y, z0).m_85950_(r, g, b, a).m_5752_();
        q.m_252986_(m, x0, y, z1).m_85950_(r, g, b, a).m_5752_();
        q.m_252986_(m, x1, y, z1).m_85950_(r, g, b, a).m_5752_();
        q.m_252986_(m, x1, y, z0).m_85950_(r, g, b, a).m_5752_();
    }
}
