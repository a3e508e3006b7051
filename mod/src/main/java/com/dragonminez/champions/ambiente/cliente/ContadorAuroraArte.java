/*
 * Paints the countdown artwork with Java2D and turns it into game textures. preparar starts one
 * background job that paints a digit strip, its glow copy, a sun disc, a light ray and a diamond.
 * garantir, called each time the art is needed, registers those images as dynamic textures once
 * the job is done and the caller is on the render thread, preferring a PNG of the same name found
 * in resources. texto renders whole strings on demand into textures it caches, at most 24 at a
 * time. Only the AWT painting leaves the calling thread; every texture upload happens on whoever
 * calls garantir or texto.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class ContadorAuroraArte {

    private ContadorAuroraArte() {}


    /**
     * Each id is both the key of its painted image and the name the texture is registered under;
     * garantir also derives the override PNG path from it.
     */
    static final ResourceLocation DIGITOS = AmbienteArte.id("aurora_digitos");

    static final ResourceLocation DIGITOS_LUZ = AmbienteArte.id("aurora_digitos_luz");

    static final ResourceLocation SOL = AmbienteArte.id("aurora_sol");

    static final ResourceLocation RAIO = AmbienteArte.id("aurora_raio");

    static final ResourceLocation LOSANGO = AmbienteArte.id("aurora_losango");


    /**
     * Null means the painting job has not started or its upload failed; garantir resets it on
     * failure so the next call starts a new job.
     */
    private static CompletableFuture<Map<ResourceLocation, BufferedImage>> pintura;

    /**
     * Set only after every image is registered; volatile so a check from another thread sees it
     * without locking.
     */
    private static volatile boolean pronta;

    /** Text textures keyed by style and string, oldest first. */
    private static final Map<String, AmbienteArte.Texto> TEXTOS = new LinkedHashMap<>();
    /**
     * Numbers text texture ids; it only grows, so an evicted id is never reused.
     */
    private static int textoN;

    /** The fire ramp, bright core to ember, with a dark violet rim around it. */
    static final int[] RAMPA = {0xFFF7DA, 0xFFE79A, 0xFFC95A, 0xFF9F4A, 0xF0706A};
    static final int RIND = 0x170A30;   // deep violet outline
    static final int RIND2 = 0x3A1B6B;  // lighter violet band
    static final int LABIO = 0xFFFDF0;  // pale rim at the top of the glyphs


    /**
     * Synchronized and guarded by the null check so concurrent callers start at most one job per
     * reset.
     */
    static synchronized void preparar() {
        if (pintura != null) return;
        pintura = CompletableFuture.supplyAsync(() -> {
            Map<ResourceLocation, BufferedImage> m = new LinkedHashMap<>();
            BufferedImage d = digitos();
            m.put(DIGITOS, d);
            m.put(DIGITOS_LUZ, AmbienteArte.brilhoDe(d, 12));
            m.put(SOL, sol(256));
            m.put(RAIO, raio(64, 256));
            m.put(LOSANGO, losango(32));
            return m;
        });
    }


    /**
     * Returns false while the job is still running or when called off the render thread, so
     * callers can simply try again next frame.
     */
    static boolean garantir() {
        if (pronta) return true;
        preparar();
        CompletableFuture<Map<ResourceLocation, BufferedImage>> f = pintura;
        // f is read once so a reset of pintura by another call cannot change it midway.
        if (f == null || !f.isDone() || !RenderSystem.isOnRenderThread()) return false;
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            // If the painting job itself threw, join throws here and the catch below resets the
            // job.
            for (Map.Entry<ResourceLocation, BufferedImage> e : f.join().entrySet()) {
                // The id path loses its first nine characters, the length of "ambiente/", so it
                // must start with that prefix: an id path "ambiente/aurora_sol" looks for
                // textures/ambiente/aurora_sol.png.
                ResourceLocation png = new ResourceLocation("dragonminez",
                        "textures/ambiente/" + e.getKey().m_135815_().substring("ambiente/".length()) + ".png");
                NativeImage ni = null;
                Optional<Resource> r = rm.m_213713_(png);
                if (r.isPresent()) {
                    try (InputStream in = r.get().m_215507_()) {
                        // A PNG that is present but cannot be read is ignored, and the painted
                        // image is used instead.
                        ni = NativeImage.m_85058_(in);
                    } catch (Exception ignorado) {
                        ni = null;
                    }
                }
                if (ni == null) ni = AmbienteArte.nativa(e.getValue());
                DynamicTexture t = new DynamicTexture(ni);
                t.m_117960_(true, false);
                tm.m_118495_(e.getKey(), t);
                RenderSystem.bindTexture(t.m_117963_());
            }
            pronta = true;
        } catch (RuntimeException | LinkageError x) {
            AmbienteArte.falhou("aurora", x);
            pintura = null;
        }
        return pronta;
    }


    /** "0123456789:" in fixed-width cells of one texture: dark outline, violet band, banded
     *  fire fill clipped to the glyph, then an inner shade and a pale upper-left rim. */
    static BufferedImage digitos() {
        // Eleven glyphs in cells 128 wide give a strip 1408 by 192.
        final String G = "0123456789:";
        final int CL = 128, H = 192;
        final int W = CL * G.length();
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = AmbienteArte.g2(img);

        Font f = new Font("SansSerif", Font.BOLD, 168);
        for (int i = 0; i < G.length(); i++) {
            String ch = G.substring(i, i + 1);
            Shape s0 = f.createGlyphVector(g.getFontRenderContext(), ch).getOutline();
            Rectangle2D b = s0.getBounds2D();
            double alvoA = H * 0.78;
            // Scale fits the glyph to 78% of the cell height (about 150 px) or to the cell width
            // minus 22 (106 px), whichever is smaller; the colon is held to 55% of that height.
            double esc = Math.min(alvoA / Math.max(1, b.getHeight()),
                    (CL - 22) / Math.max(1, b.getWidth()));
            if (ch.equals(":")) esc = Math.min(esc, (alvoA * 0.55) / Math.max(1, b.getHeight()));
            AffineTransform t = new AffineTransform();
            // Transforms apply in reverse: the glyph is centred on the origin, scaled, then moved
            // to the centre of cell i.
            t.translate(i * CL + CL / 2.0, H / 2.0);
            t.scale(esc, esc);
            t.translate(-b.getCenterX(), -b.getCenterY());
            Shape s = t.createTransformedShape(s0);
            Rectangle2D sb = s.getBounds2D();

            // Both strokes straddle the outline; the fill drawn later covers their inner half,
            // leaving outer rims of 7 px dark and 3 px lighter.
            g.setStroke(new BasicStroke(14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(AmbienteArte.cor(RIND, 1.0));
            g.draw(s);
            g.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(AmbienteArte.cor(RIND2, 1.0));
            g.draw(s);

            Shape clip0 = g.getClip();
            // Everything up to the restored clip stays inside the glyph.
            g.clip(s);
            double y0 = sb.getMinY();
            double hh = sb.getHeight();
            // Cut points as fractions of glyph height: for a glyph 150 px tall the first band
            // spans 0 to 33 px and the second 33 to 69 px. The last cut of 1.02 overshoots the
            // bottom.
            double[] corte = {0, 0.22, 0.46, 0.68, 0.86, 1.02};
            for (int k = 0; k < RAMPA.length; k++) {
                Path2D p = new Path2D.Double();
                double a = y0 + hh * corte[k];
                double c = y0 + hh * corte[k + 1];
                double x0 = sb.getMinX() - 8, x1 = sb.getMaxX() + 8;
                double cx = (x0 + x1) / 2, cur = hh * 0.035;
                p.moveTo(x0, a);
                // The top of the first band bulges 40 px up so the glyph top is covered; other
                // bands curve by 3.5% of the height, and each runs 1 px past its lower cut so
                // bands leave no seam.
                p.quadTo(cx, a - (k == 0 ? 40 : cur), x1, a);
                p.lineTo(x1, c + 1);
                p.quadTo(cx, c + 1 - cur, x0, c + 1);
                p.closePath();
                g.setColor(AmbienteArte.cor(RAMPA[k], 1.0));
                g.fill(p);
            }

            g.setStroke(new BasicStroke(8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(AmbienteArte.cor(0x8A2A5C, 0.5));
            // Shifted copies of the outline, clipped to the glyph, show only their inner parts as
            // shading and a rim.
            g.draw(AffineTransform.getTranslateInstance(4, 5).createTransformedShape(s));
            g.setStroke(new BasicStroke(3.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(AmbienteArte.cor(LABIO, 0.75));
            g.draw(AffineTransform.getTranslateInstance(3, 3).createTransformedShape(s));
            g.setClip(clip0);
        }
        g.dispose();
        return img;
    }


    /**
     * Disc of radius 0.46 n filled with five horizontal stripes: for n = 256 the radius is about
     * 117.8 and the top stripe about 80 px tall.
     */
    static BufferedImage sol(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = AmbienteArte.g2(img);
        double c = n / 2.0, R = n * 0.46;
        g.setClip(new Ellipse2D.Double(c - R, c - R, 2 * R, 2 * R));

        int[] rampa = {0xFFF2BE, 0xFFD777, 0xFFB650, 0xFF8F52, 0xE5606F};
        double[] corte = {0, 0.34, 0.56, 0.74, 0.88, 1.01};
        for (int k = 0; k < rampa.length; k++) {
            g.setColor(AmbienteArte.cor(rampa[k], 1.0));
            // Each stripe is 1 px taller than its share so neighbouring stripes overlap instead of
            // leaving a gap.
            g.fill(new Rectangle2D.Double(0, c - R + 2 * R * corte[k], n, 2 * R * (corte[k + 1] - corte[k]) + 1));
        }
        g.dispose();
        return img;
    }


    static BufferedImage raio(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // v runs 0 at the top row to 1 at the bottom; the beam narrows to 45% of the width
                // at the bottom.
                double v = y / (h - 1.0);
                double larg = 1.0 - v * 0.55;
                double u = Math.abs((x - (w - 1) / 2.0) / ((w - 1) / 2.0)) / larg;
                // Alpha is (1 - u^2)^2 times (1 - v)^1.25: the top centre pixel gets 255, the
                // bottom row and anything past the edge get 0.
                double a = u >= 1.0 ? 0 : Math.pow(1.0 - u * u, 2.0) * Math.pow(1.0 - v, 1.25);
                // Colour is white, so only alpha carries the shape and tinting is left to the
                // draw.
                img.setRGB(x, y, ((int) Math.round(a * 255) << 24) | 0xFFFFFF);
            }
        }
        return img;
    }


    /**
     * White diamond with corners 0.46 n from the centre, about 14.7 px for n = 32.
     */
    static BufferedImage losango(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = AmbienteArte.g2(img);
        double c = n / 2.0, r = n * 0.46;
        Path2D p = new Path2D.Double();
        p.moveTo(c, c - r);
        p.lineTo(c + r, c);
        p.lineTo(c, c + r);
        p.lineTo(c - r, c);
        p.closePath();
        g.setColor(Color.WHITE);
        g.fill(p);
        g.dispose();
        return img;
    }


    /**
     * A whole string as one texture: an optional soft halo, a dark outline, then a vertical
     * gradient fill chosen by {@code estilo}. Cached by style and string; returns null on failure.
     */
    static AmbienteArte.Texto texto(String s, int estilo) {
        // The cache key joins style and string; a failed render is not cached, so it is attempted
        // again on the next call.
        String chave = estilo + "|" + s;
        AmbienteArte.Texto t = TEXTOS.get(chave);
        if (t != null) return t;
        try {
            Font f = new Font("SansSerif", Font.BOLD, 64);
            // A 1x1 image only supplies a font render context for measuring.
            BufferedImage medir = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gm = AmbienteArte.g2(medir);
            GlyphVector gv = f.createGlyphVector(gm.getFontRenderContext(), s);
            gm.dispose();
            Rectangle2D b = gv.getVisualBounds();
            int pad = 28;
            // The 28 px pad leaves room for the halo and outline: bounds of 300 by 50 give a 356
            // by 106 texture with aspect 3.36. Width is capped at 4096, so longer text is cut off
            // on the right; height is not capped.
            int w = Math.min(4096, (int) Math.ceil(b.getWidth()) + pad * 2);
            int h = (int) Math.ceil(b.getHeight()) + pad * 2;

            // Moves the outline so its visual bounds start at the pad.
            Shape forma = AffineTransform.getTranslateInstance(pad - b.getX(), pad - b.getY())
                    .createTransformedShape(gv.getOutline());
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = AmbienteArte.g2(img);

            // Soft blurred halo, only for style 0.
            if (estilo == 0) {
                BufferedImage halo = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gh = AmbienteArte.g2(halo);
                gh.setColor(AmbienteArte.cor(0xFF9A3A, 0.8));
                gh.setStroke(new BasicStroke(10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                gh.draw(forma);
                gh.fill(forma);
                gh.dispose();
                g.drawImage(AmbienteArte.desfocar(halo, 9, 3), 0, 0, null);
            }

            // Outline first, fill on top.
            g.setStroke(new BasicStroke(estilo == 0 ? 9f : 7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(AmbienteArte.cor(RIND, 1.0));
            g.draw(forma);

            Rectangle2D fb = forma.getBounds2D();
            float cx = (float) fb.getCenterX();
            float y0 = (float) fb.getMinY();
            float y1 = (float) fb.getMaxY();
            // Style 0 uses a three-stop gold ramp, style 1 a lavender gradient, and every other
            // value a pale amber gradient.
            g.setPaint(estilo == 0
                    ? new LinearGradientPaint(cx, y0, cx, y1,
                    new float[]{0f, 0.55f, 1f},
                    new Color[]{AmbienteArte.cor(0xFFF8E0, 1.0),
                            AmbienteArte.cor(0xFFE29A, 1.0),
                            AmbienteArte.cor(0xFFB257, 1.0)})
                    : estilo == 1
                    ? new GradientPaint(cx, y0, AmbienteArte.cor(0xF6EEFF, 1.0), cx, y1,
                    AmbienteArte.cor(0xCBB0FF, 1.0))
                    : new GradientPaint(cx, y0, AmbienteArte.cor(0xFFEFC4, 1.0), cx, y1,
                    AmbienteArte.cor(0xFFC77A, 1.0)));
            g.fill(forma);
            g.dispose();

            DynamicTexture tex = new DynamicTexture(AmbienteArte.nativa(img));
            tex.m_117960_(true, false);
            // Each new string gets a fresh id from the counter.
            ResourceLocation id = AmbienteArte.id("aurora_texto_" + (textoN++));
            Minecraft.m_91087_().m_91097_().m_118495_(id, tex);
            RenderSystem.bindTexture(tex.m_117963_());
            t = new AmbienteArte.Texto(id, (float) w / h);
            TEXTOS.put(chave, t);
            // Keep at most 24 textures; release the oldest.
            if (TEXTOS.size() > 24) {
                Iterator<Map.Entry<String, AmbienteArte.Texto>> it = TEXTOS.entrySet().iterator();
                Map.Entry<String, AmbienteArte.Texto> velho = it.next();
                it.remove();
                Minecraft.m_91087_().m_91097_().m_118513_(velho.getValue().id());
            }
            return t;
        } catch (RuntimeException | LinkageError e) {
            AmbienteArte.falhou("aurora_texto", e);
            return null;
        }
    }
}
