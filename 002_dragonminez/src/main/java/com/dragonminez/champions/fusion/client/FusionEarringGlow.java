package com.dragonminez.champions.fusion.client;

import com.dragonminez.common.util.CuriosUtil;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Glow nos brincos durante a fusão.
 *
 * Âncora: a matriz de mundo do bone {@code head} do GeckoLib, capturada por player. Sem captura
 * recente, usa uma estimativa geométrica a partir da altura dos olhos e do yaw.
 *
 * O lado vem do item no slot Curios {@code head_tech}: {@code pothala_right} = direita,
 * {@code pothala_left} = esquerda, qualquer outro = sem lado.
 *
 * Desenha em {@code RenderLevelStageEvent} AFTER_PARTICLES, como billboards virados para a câmera.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionEarringGlow {
    /** Textura do glow; metade esquerda = brilho, metade direita = anel. */
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/fusao_brinco.png");
    /** Posição da orelha no espaço do bone head, em pixels (x multiplicado pelo lado). */
    private static final float EAR_X = 4.5F, EAR_Y = 3F, EAR_Z = -0.5F;

    /**
     * Holds only static members; all state lives in the static POS map.
     */
    private FusionEarringGlow() {
    }

    /** Lado pelo item no Curios {@code head_tech}: 1 direita, -1 esquerda, 0 nenhum. */
    public static int side(final Player p) {
        ItemStack item = CuriosUtil.getFirstStack(p, "head_tech");
        String id = item.m_41619_() ? "" : item.m_41720_().m_5524_();
        // The right match is tested first, so an id containing both pothala_right and pothala_left
        // counts as right (1).
        return id.contains("pothala_right") ? 1 : id.contains("pothala_left") ? -1 : 0;
    }

    /**
     * Guarda a posição de mundo da orelha a partir da matriz atual do bone head,
     * só quando o player tem lado e o glow está ativo.
     */
    public static void capture(final Player player, final GeoBone head) {
        int side = side(player);
        // Nothing is stored unless every condition holds. Once stores stop, position() switches to
        // the estimate after the last capture is 250 ms old.
        if (side == 0 || head == null || !head.isTrackingMatrices() || FusionCinematicClient.earringGlow(player) <= 0F) {
            return;
        }
        // Pixels to blocks is /16: x = ±4.5/16 ≈ 0.28, y = 3/16 ≈ 0.19, z = -0.5/16 ≈ -0.03. w = 1
        // makes the matrix translation apply.
        Vector4f v = new Vector4f(side * EAR_X / 16F, EAR_Y / 16F, EAR_Z / 16F, 1F);
        Matrix4f m = head.getWorldSpaceMatrix();
        m.transform(v);
        // A non-finite result is dropped, so the previous capture stays in place.
        if (Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z)) {
            POS.put(player.m_19879_(), new Captured(new Vec3(v.x, v.y, v.z), System.nanoTime()));
        }
    }

    /**
     * Posição de mundo da jóia. Usa a captura do bone head se tiver menos de 250ms;
     * senão, estimativa geométrica ao lado da cabeça.
     */
    public static Vec3 position(final Entity e, final float partial) {
        Captured c = POS.get(e.m_19879_());
        // 250_000_000 ns = 250 ms. Subtracting nanoTime values keeps the age correct even if the
        // counter wraps.
        if (c != null && System.nanoTime() - c.nanos < 250_000_000L) {
            return c.pos;
        }
        // Entities that are not players use side 1. A player with no side (0) is scaled by 1
        // below, so the glow goes on the side where side 1 puts it.
        int side = e instanceof Player p ? side(p) : 1;
        double r = Math.toRadians(e instanceof Player p1 ? p1.m_5675_(partial) : e.m_146908_());
        // Horizontal unit vector perpendicular to the yaw; yaw 0 gives (-1, 0, 0).
        Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
        // Fallback: eye position, moved 0.27 blocks sideways and 0.14 blocks down.
        return e.m_20299_(partial).m_82549_(right.m_82490_(0.27 * (side == 0 ? 1 : side))).m_82520_(0, -0.14, 0);
    }

    private record Captured(Vec3 pos, long nanos) {
    }

    /**
     * Keyed by entity id. Only capture() replaces entries and only clear() removes them; lookups
     * do not evict stale ones.
     */
    private static final Map<Integer, Captured> POS = new HashMap<>();

    /** Limpa as capturas guardadas do bone head. */
    static void clear() {
        POS.clear();
    }

    /**
     * Desenha halo, núcleo e anel de cada player com glow ativo a até 96 blocos da câmera.
     */
    @SubscribeEvent
    public static void render(final RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        Camera cam = e.getCamera();
        Vec3 cp = cam.m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Taken on the first player that is actually drawn, so a frame with no glow neither opens
        // nor ends the batch.
        VertexConsumer vc = null;
        float partial = e.getPartialTick();
        // The modulo keeps the value under 1000 s so float precision holds for sin and roll. The
        // animation jumps back to 0 every 1000 s.
        float time = System.nanoTime() % 1_000_000_000_000L / 1_000_000_000F;
        for (Player p : level.m_6907_()) {
            float glow = FusionCinematicClient.earringGlow(p);
            // Squared distance is compared with 96² = 9216, so no square root is needed.
            if (glow <= 0.01F || p.m_20238_(cp) > 96f * 96f) continue;
            // o próprio player em primeira pessoa não desenha o glow
            if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
            int color = FusionCinematicClient.earringColor(p);
            if (color == 0) continue;
            if (vc == null) vc = buffers.m_6299_(RenderType.m_110488_(TEX));
            Vec3 at = position(p, partial);
            PoseStack ps = e.getPoseStack();
            // Pushed once per player and popped at the end of the loop. The translation is
            // camera-relative because the pose stack is.
            ps.m_85836_();
            ps.m_85837_(at.f_82479_ - cp.f_82479_, at.f_82480_ - cp.f_82480_, at.f_82481_ - cp.f_82481_);
            ps.m_252781_(cam.m_253121_()); // billboard virado para a câmera
            // Pulse runs from 0.70 to 1.00 with a period of 2π/9 ≈ 0.70 s.
            float pulso = 0.85F + 0.15F * (float) Math.sin(time * 9F);
            // camada 1: halo na cor da jóia
            quad(vc, ps, 0.10F + 0.16F * glow * pulso, time * 40F, color, glow, 0F);
            // camada 2: núcleo branco
            quad(vc, ps, (0.05F + 0.08F * glow) * pulso, -time * 60F + 45F, 0xFFFFFFFF, glow * 0.9F, 0F);
            // camada 3: anel que expande com ease-out e some aos poucos; alfa mínimo de 0.6 enquanto ativo
            float ring = FusionCinematicClient.earringRing(p);
            if (ring >= 0F) {
                // Ease-out size: ring 0 gives 0.08, ring 0.5 gives 0.08 + 0.5·0.75 = 0.455, ring 1
                // gives 0.58. Alpha reaches 0 at ring 1, and u0 0.5 picks the ring half of the
                // texture.
                quad(vc, ps, 0.08F + 0.50F * (1F - (1F - ring) * (1F - ring)), 0F,
                        color, (1F - ring) * Math.max(glow, 0.6F), 0.5F);
            }
            ps.m_85849_();
        }
        // The batch is ended once, after every player's quads.
        if (vc != null) buffers.m_109912_(RenderType.m_110488_(TEX));
    }

    /** @param h meia largura do quad em blocos. */
    private static void quad(final VertexConsumer vc, final PoseStack ps, final float h, final float roll,
            final int argb, final float a, final float u0) {
        ps.m_85836_();
        ps.m_252781_(Axis.f_252403_.m_252977_(roll)); // Z do pose = eixo de olhar via billboard
        Matrix4f m = ps.m_85850_().m_252922_();
        // The fade is carried by RGB scaled by a while vertex alpha stays 255. For example,
        // 0xFF8040 at a = 0.5 gives (127, 64, 32).
        int r = (int) (((argb >> 16) & 0xFF) * a), g = (int) (((argb >> 8) & 0xFF) * a), b = (int) ((argb & 0xFF) * a);
        // u0..u0+0.5 escolhe a metade da textura
        float[][] c = {{-h, -h, u0, 1}, {-h, h, u0, 0}, {h, h, u0 + 0.5F, 0}, {h, -h, u0 + 0.5F, 1}};
        // Corners in order (-h,-h), (-h,h), (h,h), (h,-h). V is 1 at the bottom and 0 at the top.
        for (float[] q : c) {
            vc.m_252986_(m, q[0], q[1], 0).m_6122_(r, g, b, 255).m_7421_(q[2], q[3])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(LightTexture.FULL_BRIGHT)
                    .m_5601_(0, 0, 1).m_5752_();
        }
        ps.m_85849_();
    }
}
