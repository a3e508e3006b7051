/*
 * Batches camera-facing ribbons into two additive draws, a soft halo and a sharper core, each with
 * its own generated 64x1 alpha texture. comecar must run first each frame: it registers the
 * textures once and captures the eye position, per-pixel world size and view rotation that fita
 * uses to place vertices relative to the eye. fita appends quads to the batch chosen by dura, and
 * terminar then draws the halo before the core and leaves neither batch open.
 */
package com.dragonminez.champions.invasao.cliente.casco;

import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Additive camera-facing ribbons batched into a soft halo and a harder-edged core. */
final class CascoFitas {
    private static final ResourceLocation HALO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "invasao/casco_fita_halo");
    private static final ResourceLocation NUCLEO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "invasao/casco_fita_nucleo");

    /**
     * One batch per texture, so all ribbons of a frame cost at most two draws.
     */
    private final BufferBuilder halo = new BufferBuilder(65_536), nucleo = new BufferBuilder(65_536);
    private final Matrix4f vista = new Matrix4f();
    private boolean texturas; private double[] olho; private double porPx;

    void comecar(PincelFx pincel) {
        prepararTexturas();
        olho = pincel.olho();
        porPx = pincel.porPx();
        vista.set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
    }

    void fita(double[][] pts, int n, PincelFx.F largura, PincelFx.F alfa,
              double r, double g, double b, boolean dura) {
        if (n < 2) {
            return;
        }
        var lote = dura ? nucleo : halo;
        // The batch is begun by the first ribbon that reaches it and stays open across later calls
        // until terminar.
        if (!lote.m_85732_()) {
            lote.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        }
        float vr = srgb(r), vg = srgb(g), vb = srgb(b);
        Lado ant = null;
        for (int i = 0; i < n; i++) {
            // Neighbour indices are clamped, so the tangent is a central difference inside the
            // strip and one-sided at its two ends.
            double[] p = pts[i], a = pts[Math.max(0, i - 1)], z = pts[Math.min(n - 1, i + 1)];
            double x = p[0] - olho[0], y = p[1] - olho[1], q = p[2] - olho[2];
            double dx = z[0] - a[0], dy = z[1] - a[1], dz = z[2] - a[2];
            // The side vector is the cross product of the eye-relative position and the tangent,
            // perpendicular to both, which keeps the ribbon facing the camera.
            double sx = dz * y - dy * q, sy = dx * q - dz * x, sz = dy * x - dx * y;
            double norm = Math.sqrt(sx * sx + sy * sy + sz * sz);
            double w = largura.em(i), op = alfa.em(i), min = porPx * Math.sqrt(x * x + y * y + q * q);
            // A ribbon thinner than one pixel at its distance is widened to that pixel and dimmed
            // in proportion, e.g. width 0.01 against a minimum of 0.04 draws at 0.04 with a
            // quarter of the opacity.
            if (w < min && min > 0.0) { op *= w / min; w = min; }
            // When the tangent lies along the line of sight or neighbouring points coincide, the
            // cross product vanishes, so a vertical side is used instead.
            if (norm < 1e-6) { sx = 0; sy = 1; sz = 0; norm = 1; }
            double escala = w / (2.0 * norm);
            var atual = new Lado(x, y, q, sx * escala, sy * escala, sz * escala, (float) Math.max(0.0, Math.min(1.0, op)));
            // Each pair of consecutive points forms one quad, so n points give n-1 quads.
            if (ant != null) {
                vertice(lote, ant, -1, vr, vg, vb); vertice(lote, ant, 1, vr, vg, vb);
                vertice(lote, atual, 1, vr, vg, vb); vertice(lote, atual, -1, vr, vg, vb);
            }
            ant = atual;
        }
    }

    private record Lado(double x, double y, double z, double sx, double sy, double sz, float alfa) {}

    private void vertice(com.mojang.blaze3d.vertex.BufferBuilder lote, Lado p, int lado,
                         float r, float g, float b) {
        // u runs from 0 on one edge to 1 on the other across the texture profile; v stays at the
        // middle of the single-row image.
        lote.m_252986_(vista, (float) (p.x() + p.sx() * lado),
                        (float) (p.y() + p.sy() * lado), (float) (p.z() + p.sz() * lado))
                .m_7421_(lado < 0 ? 0f : 1f, 0.5f).m_85950_(r, g, b, p.alfa()).m_5752_();
    }

    void terminar() {
        try {
            subir(halo, HALO); subir(nucleo, NUCLEO);
        } finally {
            // A batch still open, for instance after an upload threw, is ended here so the next
            // frame can begin it again.
            if (halo.m_85732_()) halo.m_231175_().m_231200_();
            if (nucleo.m_85732_()) nucleo.m_231175_().m_231200_();
            GalacticDraw.restaurar();
        }
    }

    private static void subir(com.mojang.blaze3d.vertex.BufferBuilder lote, ResourceLocation textura) {
        if (!lote.m_85732_()) return;
        var shader = GameRenderer.m_172820_();
        RenderSystem.setShader(() -> shader); RenderSystem.setShaderTexture(0, textura);
        shader.m_173363_(); GalacticDraw.aditivo(); BufferUploader.m_231202_(lote.m_231175_());
    }

    private void prepararTexturas() {
        if (texturas) return;
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        tm.m_118495_(HALO, textura(false)); tm.m_118495_(NUCLEO, textura(true));
        texturas = true;
    }

    private static DynamicTexture textura(boolean dura) {
        NativeImage img = new NativeImage(64, 1, true);
        for (int x = 0; x < 64; x++) {
            // p is a tent from 0 at both edges to about 1 in the middle; the halo uses p squared,
            // while the core uses a smoothstep that saturates once p reaches 0.55, e.g. x = 16
            // gives p ≈ 0.508, halo alpha 66 and core alpha 251.
            double p = 1.0 - Math.abs(2 * x / 63.0 - 1.0),
                    q = Math.min(1.0, p / 0.55),
                    alfa = dura ? q * q * (3.0 - 2.0 * q) : p * p;
            // Colour bits are all white and only the top byte carries alpha, so the vertex colour
            // alone sets the tint.
            img.m_84988_(x, 0, ((int) Math.round(alfa * 255.0) << 24) | 0x00ffffff);
        }
        var tex = new DynamicTexture(img); tex.m_117960_(true, false); return tex;
    }

    private static float srgb(double l) {
        l = Math.max(0.0, Math.min(1.0, l));
        // Linear-to-sRGB encoding after clamping to 0..1, e.g. 0.5 becomes about 0.735.
        return (float) (l <= 0.0031308 ? 12.92 * l : 1.055 * Math.pow(l, 1.0 / 2.4) - 0.055);
    }
}
