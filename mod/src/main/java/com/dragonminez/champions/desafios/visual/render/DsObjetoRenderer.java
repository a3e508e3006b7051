/*
 * Draws the challenge's world objects as coloured meshes and glows rather than a textured model.
 * The render call turns the tick count plus the partial tick into a time in seconds and builds an
 * unnormalized vector from the object to the camera. It then applies the entity's scale and
 * dispatches by concrete type to one of four private builders. Each builder puts its solid shapes
 * into one buffer, then layers lines, glows and rings through other render types, which dim, crack
 * or flicker as the entity's life fraction drops. Most line and glow calls receive the camera
 * vector, and the star helpers lift 2D points into 3D with two basis vectors.
 */
package com.dragonminez.champions.desafios.visual.render;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.conteudo.entidade.CristalBastiaoEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.EsferaEscoltaEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.GeradorPortalEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.ObjetoDesafioEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.PilarKiEntity;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Objetos de mundo do desafio. Cada tipo desenha a sua malha sólida (vertex-lit) mais os
 * acentos emissivos; a cor vem de {@code cor()}, com um padrão por tipo.
 */
@OnlyIn(Dist.CLIENT)
public class DsObjetoRenderer<T extends ObjetoDesafioEntity> extends EntityRenderer<T> {

    public DsObjetoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.5f;
    }

    /**
     * Every object type returns the same texture, the one the solid buffers below are also
     * requested with.
     */
    @Override
    public ResourceLocation m_5478_(T e) {
        return DsMalhas.BRANCO;
    }

    @Override
    protected boolean m_6512_(T e) {
        return false;
    }

    /**
     * Only the four subclasses checked below draw anything; any other ObjetoDesafioEntity reaches
     * just the parent call at the end.
     */
    @Override
    public void m_7392_(T e, float yaw, float parcial, PoseStack ps, MultiBufferSource buf, int luz) {
        // Time in seconds at 20 per second, e.g. a count of 50 with partial 0.5 gives 2.525; every
        // pulse, bob and spin below is a sine or multiple of this t.
        float t = (e.f_19797_ + parcial) / 20f;
        Vec3 pos = e.m_20318_(parcial);
        Vec3 cam = this.f_114476_.f_114358_.m_90583_();
        // The vector is in world axes and unscaled, so it ignores the scale applied below.
        Vector3f dir = new Vector3f((float) (cam.f_82479_ - pos.f_82479_), (float) (cam.f_82480_ - pos.f_82480_), (float) (cam.f_82481_ - pos.f_82481_));

        // Saves the pose so the scale stays local; it is restored before the parent call.
        ps.m_85836_();
        float esc = e.escala();
        // The scale is skipped when within 0.001 of 1; at 2, every builder's model coordinates
        // (the 3.05-high pillar, for example) double.
        if (Math.abs(esc - 1f) > 0.001) ps.m_85841_(esc, esc, esc);

        // Dispatch is by runtime class in this order, and the first match wins.
        if (e instanceof CristalBastiaoEntity c) {
            cristal(c, t, ps, buf, luz, dir);
        } else if (e instanceof EsferaEscoltaEntity s) {
            esfera(s, t, ps, buf, luz, dir);
        } else if (e instanceof GeradorPortalEntity g) {
            gerador(g, t, ps, buf, luz, dir);
        } else if (e instanceof PilarKiEntity p) {
            // The pillar alone also needs the world position, to search for nearby entities.
            pilar(p, t, ps, buf, luz, dir, pos);
        }

        ps.m_85849_();
        super.m_7392_(e, yaw, parcial, ps, buf, luz);
    }

    /* --- Pilar de Ki: coluna-gema hexagonal cristalina. --- */
    private void pilar(PilarKiEntity e, float t, PoseStack ps, MultiBufferSource buf, int luz, Vector3f dir, Vec3 pos) {
        // Colours 0 and 0xFFFFFF count as unset and fall back to 0xFF5FA2, so pure white never
        // reaches the pillar.
        int cor = e.cor() != 0 && e.cor() != 0xFFFFFF ? e.cor() : 0xFF5FA2;
        float vida = e.fracaoVida();
        // Below 30% life the accents swing between 0.2 and 1.0 (0.6 ± 0.4) at 22 rad/s, about 3.5
        // times a second; otherwise the factor is 1.
        float pisca = vida < 0.3f ? 0.6f + 0.4f * (float) Math.sin(t * 22f) : 1f;

        // All three prisms share this solid buffer, with heights stacking 0–0.32, 0.32–2.55 and
        // 2.55–3.05.
        VertexConsumer s = buf.m_6299_(RenderType.m_110446_(DsMalhas.BRANCO));
        // base ornamentada
        DsMalhas.prisma(s, ps, 6, 0.62f, 0.50f, 0.0f, 0.32f, 0.30f, 0x3B3A44, 0x4A4954, luz);
        // fuste hexagonal
        DsMalhas.prisma(s, ps, 6, 0.34f, 0.28f, 0.32f, 2.55f, 0.0f, DsMalhas.escurece(cor, 0.42f), DsMalhas.escurece(cor, 0.5f), luz);
        // ponta
        DsMalhas.prisma(s, ps, 6, 0.28f, 0.0f, 2.55f, 3.05f, 0.0f, DsMalhas.escurece(cor, 0.5f), 0x000000, luz);

        // The emissive pieces all use this one matrix, taken after the scale, so they inherit it.
        VertexConsumer l = buf.m_6299_(DsDesenho.luz());
        Matrix4f m = ps.m_85850_().m_252922_();

        // veios de energia pulsando pelo fuste
        for (int i = 0; i < 6; i++) {
            // Six veins at 60° steps: each runs from radius 0.345 at height 0.34 up to radius
            // 0.285 at 2.55, then on to the point at height 3.05.
            double a = Math.PI * 2 * i / 6.0;
            float x0 = (float) Math.cos(a) * 0.345f, z0 = (float) Math.sin(a) * 0.345f;
            float x1 = (float) Math.cos(a) * 0.285f, z1 = (float) Math.sin(a) * 0.285f;
            // Alpha grows with life, 0.95 at full and 0.35 at zero, both times the flicker.
            int c = DsDesenho.argb((0.35f + 0.6f * vida) * pisca, DsDesenho.mix(cor, 0xFFFFFF, 0.25f));
            DsMalhas.linha(l, m, new float[]{x0, 0.34f, z0}, new float[]{x1, 2.55f, z1}, 0.05f, c, c, dir);
            // Masking with 0xFFFFFF clears the top (alpha) byte of the argb value, so each vein
            // fades out toward the tip.
            DsMalhas.linha(l, m, new float[]{x1, 2.55f, z1}, new float[]{0.0f, 3.05f, 0.0f}, 0.04f, c, c & 0xFFFFFF, dir);
        }
        // rachaduras que aparecem com o dano
        int trincas = Math.round((1f - vida) * 6f);
        // Crack count is (1 − life) × 6 rounded: at 60% life, 2.4 gives 2 cracks, and at zero life
        // all 6 show; each starts 0.33 higher than the last and 1.7 rad further round.
        for (int i = 0; i < trincas; i++) {
            float y = 0.6f + i * 0.33f;
            float a = i * 1.7f;
            float[] p0 = {(float) Math.cos(a) * 0.35f, y, (float) Math.sin(a) * 0.35f};
            float[] p1 = {(float) Math.cos(a + 0.5) * 0.33f, y + 0.22f, (float) Math.sin(a + 0.5) * 0.33f};
            DsMalhas.linha(l, m, p0, p1, 0.03f, DsDesenho.argb(0.9f, 0xFFFFFF), DsDesenho.argb(0.5f, cor), dir);
        }
        // anel orbital
        float ay = 1.5f + 0.12f * (float) Math.sin(t * 1.6);
        // The ring height bobs between 1.38 and 1.62 and is drawn with 36 segments; its brightness
        // follows the flicker.
        DsMalhas.anel(l, m, ay, 0.62f, 0.74f, DsDesenho.argb(0.7f * pisca, cor), DsDesenho.argb(0.1f, cor), 36, t * 0.8f);
        // gema no topo
        DsMalhas.brilho(l, m, 0, 3.10f, 0, 0.9f + 0.2f * (float) Math.sin(t * 3f), DsDesenho.argb(0.35f * vida * pisca, cor), dir);
        // A large faint glow at mid-shaft whose alpha follows life but not the flicker.
        DsMalhas.brilho(l, m, 0, 1.4f, 0, 1.4f, DsDesenho.argb(0.12f * vida, cor), dir);

        // raios do fuste até as criaturas vivas próximas (no máximo 6)
        if (e.m_9236_() != null) {
            // Searches a box 8 blocks out from the pillar for living entities that are not players
            // or challenge objects. The post-increment check lets six through and breaks on the
            // seventh.
            int n = 0;
            for (LivingEntity x : e.m_9236_().m_6443_(LivingEntity.class, new AABB(pos, pos).m_82400_(8.0),
                    v -> !(v instanceof Player) && !(v instanceof ObjetoDesafioEntity) && v.m_6084_())) {
                if (n++ >= 6) break;
                // The aim point is 60% of the target's height above its position, made relative to
                // the pillar's interpolated position, the pose origin.
                Vec3 a = x.m_20182_().m_82520_(0, x.m_20206_() * 0.6, 0).m_82546_(pos);
                // The pose is already scaled, so the world offset is divided by the same scale.
                if (Math.abs(e.escala() - 1f) > 0.001) a = a.m_82490_(1.0 / e.escala());
                // n is already incremented here, so the beams take phase offsets of 1 to 6 rad and
                // do not pulse in step.
                float onda = 0.5f + 0.5f * (float) Math.sin(t * 6f + n);
                DsMalhas.linha(l, m, new float[]{0, 1.6f, 0}, new float[]{(float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_},
                        0.035f, DsDesenho.argb(0.6f * vida, cor), DsDesenho.argb(0.25f + 0.25f * onda, DsDesenho.mix(cor, 0xFFFFFF, 0.3f)), dir);
            }
        }
    }

    /* --- Gerador de portal: anel de pedras voltado ao jogador + véu escuro + espirais. --- */
    private void gerador(GeradorPortalEntity e, float t, PoseStack ps, MultiBufferSource buf, int luz, Vector3f dir) {
        // Same unset-colour rule and fallback as the pillar.
        int cor = e.cor() != 0 && e.cor() != 0xFFFFFF ? e.cor() : 0xFF5FA2;
        float vida = e.fracaoVida();
        // atan2(x, z) of the camera offset is the Y rotation that swings local +Z toward the
        // camera; a camera due +X gives π/2.
        float gira = (float) Math.atan2(dir.x, dir.z); // sempre de frente pro jogador

        VertexConsumer s = buf.m_6299_(RenderType.m_110446_(DsMalhas.BRANCO));
        // pedras em volta do portal; escurecem conforme a vida cai
        for (int i = 0; i < 7; i++) {
            // Seven stones 2π/7 apart, shifted 0.2 rad, placed on an ellipse 1.05 wide and 1.25
            // tall centred at height 1.35, each in its own push/pop.
            double a = Math.PI * 2 * i / 7.0 + 0.2;
            ps.m_85836_();
            float bob = 0.05f * (float) Math.sin(t * 1.3 + i);
            // Rotating before translating puts the stones in the camera-facing plane; each is then
            // rolled by its own angle about Z.
            ps.m_252781_(Axis.f_252436_.m_252961_(gira));
            ps.m_85837_(Math.cos(a) * 1.05, 1.35 + Math.sin(a) * 1.25 + bob, 0.0);
            ps.m_252781_(Axis.f_252403_.m_252961_((float) a));
            // Stone i counts as cracked once life is below 1 − (i+1)/8: stone 0 below 0.875, stone
            // 6 below 0.125, none at full life.
            boolean rachada = vida < 1f - (i + 1) / 8f;
            DsMalhas.prisma(s, ps, 5, 0.20f, 0.14f, -0.22f, 0.22f, i * 0.7f, rachada ? 0x2A2630 : 0x3A3642, 0x48444F, luz);
            ps.m_85849_();
        }
        // o portal propriamente dito: véu + espirais, voltado ao jogador
        VertexConsumer v = buf.m_6299_(DsDesenho.veu());
        VertexConsumer l = buf.m_6299_(DsDesenho.luz());
        // The portal gets its own frame lifted to 1.35 and turned by the same yaw, so local XY is
        // the portal face.
        ps.m_85836_();
        ps.m_85837_(0.0, 1.35, 0.0);
        ps.m_252781_(Axis.f_252436_.m_252961_(gira));
        Matrix4f m = ps.m_85850_().m_252922_();
        float r = 0.95f;
        // That frame already faces the camera, so the calls here get fixed local +Z instead of the
        // world camera vector.
        Vector3f frente = new Vector3f(0, 0, 1);
        // The dark disc goes to the veil buffer, and the spirals go to the emissive buffer at z
        // 0.02, just in front of it.
        DsMalhas.brilho(v, m, 0, 0, 0, r, DsDesenho.argb(0.9f, 0x12060E), frente);
        // Four arms a quarter turn apart, each nine points forming eight segments; prev is null at
        // the first point, so no segment starts there.
        for (int b = 0; b < 4; b++) {
            float[] prev = null;
            for (int k = 0; k <= 8; k++) {
                double sk = k / 8.0;
                // Along an arm the angle sweeps 2.8 rad and the radius grows from 0.10r to 0.95r,
                // while the whole figure spins at 2.2 rad/s; y is stretched by 1.2.
                double ang = t * 2.2 + b * Math.PI / 2 + sk * 2.8;
                double rr = r * (0.10 + 0.85 * sk);
                float[] p = {(float) (Math.cos(ang) * rr), (float) (Math.sin(ang) * rr * 1.2), 0.02f};
                // Width and alpha follow the segment's end point: at the rim, width 0.12 and alpha
                // 0.7, with alpha scaled by 0.4 to 1.0 according to life.
                if (prev != null)
                    DsMalhas.linha(l, m, prev, p, (float) (0.04 + 0.08 * sk),
                            DsDesenho.argb((float) (0.2 + 0.5 * sk) * (0.4f + 0.6f * vida), DsDesenho.mix(0xFFFFFF, cor, (float) sk)),
                            DsDesenho.argb((float) (0.2 + 0.5 * sk) * (0.4f + 0.6f * vida), cor), frente);
                prev = p;
            }
        }
        // A wide halo just behind the veil at z −0.05, with alpha wavering between 0.08 and 0.28.
        DsMalhas.brilho(l, m, 0, 0, -0.05f, 1.9f, DsDesenho.argb(0.18f + 0.1f * (float) Math.sin(t * 4f), cor), frente);
        ps.m_85849_();
    }

    /* --- Cristal do bastião: bipirâmide sólida girando + arestas vivas + anéis. --- */
    private void cristal(CristalBastiaoEntity e, float t, PoseStack ps, MultiBufferSource buf, int luz, Vector3f dir) {
        // HUD intensity is read as a percentage and clamped to 0..1; it raises the pulse rate from
        // 2.5 rad/s at 0 to 6.5 rad/s at 100.
        float in = Math.max(0f, Math.min(1f, DsCliente.hud().intensidade() / 100f));
        float vida = e.integridade();
        float pulso = 0.75f + 0.25f * (float) Math.sin(t * (2.5f + 4f * in));
        // Fallback here is 0x5FE3F0, with the same unset rule.
        int cor = e.cor() != 0 && e.cor() != 0xFFFFFF ? e.cor() : 0x5FE3F0;
        float gira = t * 0.25f;
        float bob = 0.06f * (float) Math.sin(t * 1.1);

        VertexConsumer s = buf.m_6299_(RenderType.m_110446_(DsMalhas.BRANCO));
        // base circular de pedra
        DsMalhas.prisma(s, ps, 8, 1.05f, 0.85f, 0.0f, 0.28f, 0.20f, 0x323943, 0x3F4752, luz);
        // gema bipiramidal
        ps.m_85836_();
        // The bob sits inside a push, so the gem, its edges, core and cracks float while the base
        // and floor rings stay put.
        ps.m_252880_(0, bob, 0);
        // The mix weight is 1 − integrity, so at full integrity the weight is 0 and it grows as
        // integrity falls.
        int base = DsDesenho.mix(DsMalhas.escurece(cor, 0.45f), 0x101418, 1f - vida);
        DsMalhas.bipiramide(s, ps, 6, 0.72f, 0.42f, 1.35f, 3.25f, gira, base, luz);

        VertexConsumer l = buf.m_6299_(DsDesenho.luz());
        Matrix4f m = ps.m_85850_().m_252922_();
        // arestas vivas
        for (int i = 0; i < 6; i++) {
            // One edge per corner follows the spin gira, running from the apex at 3.25 to the
            // girdle at 1.35 and on to 0.42; alpha is cleared at both apex ends.
            double a = gira + Math.PI * 2 * i / 6.0;
            float x = (float) Math.cos(a) * 0.725f, z = (float) Math.sin(a) * 0.725f;
            int c = DsDesenho.argb((0.30f + 0.6f * vida) * pulso, DsDesenho.mix(cor, 0xFFFFFF, 0.35f));
            DsMalhas.linha(l, m, new float[]{0, 3.25f, 0}, new float[]{x, 1.35f, z}, 0.045f, c & 0xFFFFFF, c, dir);
            DsMalhas.linha(l, m, new float[]{x, 1.35f, z}, new float[]{0, 0.42f, 0}, 0.045f, c, c & 0xFFFFFF, dir);
        }
        // núcleo interno que enfraquece com o dano
        DsMalhas.brilho(l, m, 0, 1.6f, 0, 0.55f + 0.15f * pulso, DsDesenho.argb(0.55f * vida * pulso, DsDesenho.mix(cor, 0xFFFFFF, 0.6f)), dir);
        // halo amplo
        DsMalhas.brilho(l, m, 0, 1.7f, 0, 2.6f, DsDesenho.argb(0.14f * (0.4f + 0.6f * vida) * pulso, cor), dir);
        // rachaduras conforme a integridade cai
        int trincas = Math.round((1f - vida) * 9f);
        // Up to nine cracks climb 0.26 each from 0.8, with the radius shrinking away from height
        // 1.35; at y 1.84, rr = 0.72 × (1 − 0.49/1.9) ≈ 0.53.
        for (int i = 0; i < trincas; i++) {
            float y = 0.8f + i * 0.26f;
            float a = gira + i * 2.3f;
            float rr = 0.72f * (1f - Math.abs(y - 1.35f) / 1.9f);
            float[] p0 = {(float) Math.cos(a) * rr, y, (float) Math.sin(a) * rr};
            float[] p1 = {(float) Math.cos(a + 0.4) * rr * 0.9f, y + 0.3f, (float) Math.sin(a + 0.4) * rr * 0.9f};
            DsMalhas.linha(l, m, p0, p1, 0.035f, DsDesenho.argb(0.95f, 0xFFFFFF), DsDesenho.argb(0.4f, cor), dir);
        }
        // Popped before the floor rings, so they use the unbobbed pose.
        ps.m_85849_();

        // Chão: anéis (com uma onda expandindo enquanto pulsa)
        VertexConsumer cl = buf.m_6299_(DsDesenho.chaoLuz());
        Matrix4f m0 = ps.m_85850_().m_252922_();
        if (e.pulsando()) {
            // u runs 0 to 1 every 1.25 seconds, so the second ring grows from the centre to radius
            // 6 while its alpha fades from 0.5 to 0.
            float u = (t * 0.8f) % 1f;
            DsMalhas.anel(cl, m0, 0.06f, 5.6f, 6.0f, DsDesenho.argb(0.85f, cor), DsDesenho.argb(0.3f, cor), 64, 0);
            DsMalhas.anel(cl, m0, 0.06f, 6.0f * u, 6.0f * u + 0.4f, DsDesenho.argb(0.5f * (1f - u), cor), DsDesenho.argb(0f, cor), 64, 0);
        } else {
            // When not pulsing, only a small ring near the base shows, breathing with the gem's
            // pulse.
            DsMalhas.anel(cl, m0, 0.05f, 1.15f, 1.45f, DsDesenho.argb(0.45f * pulso, cor), DsDesenho.argb(0f, cor), 48, 0);
        }
    }

    /* --- Esfera de escolta: esfera com estrelas voltadas à câmera + anel de integridade. --- */
    private void esfera(EsferaEscoltaEntity e, float t, PoseStack ps, MultiBufferSource buf, int luz, Vector3f dir) {
        float vida = e.integridade();
        // Below 40% integrity the sphere jitters vertically by up to 0.02 at 30 rad/s.
        float treme = vida < 0.4f ? (float) Math.sin(t * 30f) * 0.02f : 0f;
        // cy is shared by the body, stars, glint and halo, so they move together.
        float cy = 0.55f + 0.08f * (float) Math.sin(t * 2.1) + treme;

        // The body uses a fixed colour; this builder never reads cor().
        VertexConsumer s = buf.m_6299_(RenderType.m_110446_(DsMalhas.BRANCO));
        // corpo
        DsMalhas.esfera(s, ps, 0.40f, cy, 16, 10, 0xF39A1E, luz);

        VertexConsumer l = buf.m_6299_(DsDesenho.luz());
        Matrix4f m = ps.m_85850_().m_252922_();
        Vector3f d = new Vector3f(dir).normalize();
        Vector3f up = new Vector3f(0, 1, 0);
        // u = up × d lies horizontal and w = d × u points up across the view, giving a 2D basis
        // facing the camera.
        Vector3f u = new Vector3f(up).cross(d).normalize();
        Vector3f w = new Vector3f(d).cross(u).normalize();

        // estrelas na face voltada à câmera, montadas na base (u, w) do olhar
        float[][] onde = {{-0.13f, 0.10f}, {0.13f, 0.10f}, {-0.10f, -0.13f}, {0.12f, -0.12f}};
        var v = buf.m_6299_(DsDesenho.veu());
        for (float[] o : onde) {
            // Each star centre sits 0.41 along d, just past the 0.40 passed for the body, then
            // shifts by its (u, w) offset.
            float cx = d.x * 0.41f + u.x * o[0] + w.x * o[1];
            float cyz = cy + d.y * 0.41f + u.y * o[0] + w.y * o[1];
            float cz = d.z * 0.41f + u.z * o[0] + w.z * o[1];
            estrela(v, m, cx, cyz, cz, 0.065f, u, w, DsDesenho.argb(1f, 0xC81E1E));
        }
        // reflexo + halo, que pisca quando a integridade está baixa
        DsMalhas.brilho(l, m, d.x * 0.30f + w.x * 0.18f, cy + d.y * 0.30f + w.y * 0.18f, d.z * 0.30f + w.z * 0.18f,
                0.14f, DsDesenho.argb(0.6f, 0xFFF4D6), dir);
        // Below 40% integrity the halo and floor ring blink between 0 and 1 at 18 rad/s.
        float halo = vida < 0.4f ? 0.5f + 0.5f * (float) Math.sin(t * 18f) : 1f;
        DsMalhas.brilho(l, m, 0, cy, 0, 0.95f, DsDesenho.argb(0.22f * halo, 0x5FE3F0), dir);

        // anel no chão + linha de integridade que se apaga com o dano
        VertexConsumer cl = buf.m_6299_(DsDesenho.chaoLuz());
        DsMalhas.anel(cl, ps.m_85850_().m_252922_(), 0.05f, 0.9f, 1.15f, DsDesenho.argb(0.75f * halo, 0x5FE3F0), DsDesenho.argb(0.1f, 0x5FE3F0), 40, t);
        // The bar is 40 quads in a band from 1.25 to 1.35, stepping 9° from −π/2; only round(40 ×
        // integrity) are drawn, so 0.5 draws 20, half the circle.
        int seg = 40;
        int n = Math.round(seg * vida);
        for (int i = 0; i < n; i++) {
            double a0 = -Math.PI / 2 + Math.PI * 2 * i / seg;
            double a1 = -Math.PI / 2 + Math.PI * 2 * (i + 1) / seg;
            // The bar turns reddish below 35% integrity.
            int c = DsDesenho.argb(0.9f, vida < 0.35f ? 0xE86A5A : 0xFFFFFF);
            // Four corners per quad, in the order inner-a0, outer-a0, outer-a1, inner-a1.
            DsMalhas.luz(cl, ps.m_85850_().m_252922_(), (float) Math.cos(a0) * 1.25f, 0.06f, (float) Math.sin(a0) * 1.25f, c);
            DsMalhas.luz(cl, ps.m_85850_().m_252922_(), (float) Math.cos(a0) * 1.35f, 0.06f, (float) Math.sin(a0) * 1.35f, c);
            DsMalhas.luz(cl, ps.m_85850_().m_252922_(), (float) Math.cos(a1) * 1.35f, 0.06f, (float) Math.sin(a1) * 1.35f, c);
            DsMalhas.luz(cl, ps.m_85850_().m_252922_(), (float) Math.cos(a1) * 1.25f, 0.06f, (float) Math.sin(a1) * 1.25f, c);
        }
    }

    /**
     * Emits five quads, one per point: centre, outer tip, inner notch at 0.45r halfway to the next
     * tip, then the next tip; the first tip is at 90°, along w.
     */
    private static void estrela(VertexConsumer vc, Matrix4f m, float cx, float cy, float cz, float r, Vector3f u, Vector3f w, int cor) {
        for (int i = 0; i < 5; i++) {
            double a0 = Math.PI / 2 + Math.PI * 2 * i / 5.0;
            double a1 = a0 + Math.PI * 2 / 10.0;      // reentrância
            double a2 = a0 + Math.PI * 2 / 5.0;
            float[] p0 = pt(cx, cy, cz, u, w, (float) Math.cos(a0) * r, (float) Math.sin(a0) * r);
            float[] p1 = pt(cx, cy, cz, u, w, (float) Math.cos(a1) * r * 0.45f, (float) Math.sin(a1) * r * 0.45f);
            float[] p2 = pt(cx, cy, cz, u, w, (float) Math.cos(a2) * r, (float) Math.sin(a2) * r);
            DsMalhas.luz(vc, m, cx, cy, cz, cor);   // centro
            DsMalhas.luz(vc, m, p0[0], p0[1], p0[2], cor);
            DsMalhas.luz(vc, m, p1[0], p1[1], p1[2], cor);
            DsMalhas.luz(vc, m, p2[0], p2[1], p2[2], cor);
        }
    }

    /**
     * Maps a 2D offset (x, y) to c + x·u + y·w.
     */
    private static float[] pt(float cx, float cy, float cz, Vector3f u, Vector3f w, float x, float y) {
        return new float[]{cx + u.x * x + w.x * y, cy + u.y * x + w.y * y, cz + u.z * x + w.z * y};
    }
}
