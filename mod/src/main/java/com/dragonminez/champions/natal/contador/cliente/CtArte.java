/*
 * Paints every texture the counter draws in Java2D on a background task started by preparar(): a
 * digit atlas, a blurred white silhouette of that atlas, a wide aurora strip, two snowflakes and a
 * radial glow. garantir(), called on the render thread until it returns true, then turns each
 * image into a GPU texture. It uses a same-named PNG from resources instead when one exists, and
 * builds premultiplied mip chains for the aurora and digit textures. A failed upload clears
 * pintura, so the next call repaints everything. Labels are rasterized on demand by texto() into
 * their own textures, kept in an access-ordered cache that releases the oldest beyond 32.
 * digitos() also rewrites the shared TINTA array, so its values reflect the painted glyphs only
 * after painting has run.
 */
package com.dragonminez.champions.natal.contador.cliente;

import com.dragonminez.champions.natal.contador.comum.CtAurora;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arte procedural de todo o contador, desenhada em Java2D e subida ao OpenGL
 * de forma preguiçosa.
 *
 * A pintura roda off-thread (CompletableFuture); o upload GPU só acontece
 * quando garantir() é chamado na thread de render.
 */
public final class CtArte {

    private CtArte() {}

    static final Logger LOG = LoggerFactory.getLogger("DMZ/ContadorFinal");
    static final String MOD = "dragonminez";

    // ===== Mapa de recursos (um PNG opcional em textures/contador_final sobrepõe a arte gerada) =====
    static ResourceLocation id(String nome) { return new ResourceLocation(MOD, "contador_final/" + nome); }

    /** Loga uma falha só uma vez por rótulo (sem inundar o log). */
    static void falhou(String rotulo, Throwable t) {
        // FALHAS is a plain HashSet, so access is guarded by locking on it; add returns false for
        // a label already seen, so a repeated failure under the same label returns here without
        // logging. The lock is released before logging.
        synchronized (FALHAS) {
            if (!FALHAS.add(rotulo)) return;
        }
        LOG.error("[ContadorFinal] {} falhou (registrado uma vez): {}", rotulo, t.toString(), t);
    }
    /**
     * Each key's path also names its override PNG: DIGITOS has path "contador_final/digitos", so
     * garantir looks for textures/contador_final/digitos.png.
     */
    public static final ResourceLocation DIGITOS      = id("digitos");
    public static final ResourceLocation DIGITOS_LUZ  = id("digitos_luz");
    public static final ResourceLocation AURORA       = id("aurora");
    public static final ResourceLocation FLOCO_HUD    = id("floco_hud");
    public static final ResourceLocation BRILHO       = id("brilho");   // brilho radial
    public static final ResourceLocation FLOCO        = id("floco");    // floco com halo

    /**
     * The index in GLIFOS sets the atlas slot: glyph i covers x from i*CL to (i+1)*CL. ':' is
     * index 10, so the atlas is 11*128 = 1408 px wide by CA = 192 px high.
     */
    public static final String GLIFOS = "0123456789:";
    public static final int    CL     = 128;    // largura/dígito
    public static final int    CA     = 192;    // altura
    /** metade da largura do ink de cada glifo (px na textura) */
    public static final float[] TINTA = {64f, 64f, 64f, 64f, 64f, 64f, 64f, 64f, 64f, 64f, 64f};

    /**
     * Null before preparar() and after a failed upload in garantir(); either way the next
     * preparar() starts a fresh painting.
     */
    private static CompletableFuture<Map<ResourceLocation, BufferedImage>> pintura;
    /**
     * Once true, garantir returns at once and never uploads again.
     */
    private static volatile boolean pronta;
    private static final Set<String> FALHAS = new HashSet<>();

    /** Dispara a pintura off-thread (idempotente). Não toca GL. */
    public static synchronized void preparar() {
        // A painting already running or finished is kept, so repeated calls from each frame start
        // only one task.
        if (pintura != null) return;
        // supplyAsync without an executor runs on the common ForkJoin pool. The LinkedHashMap
        // keeps insertion order, so garantir uploads in the order listed here.
        pintura = CompletableFuture.supplyAsync(() -> {
            Map<ResourceLocation, BufferedImage> m = new LinkedHashMap<>();
            BufferedImage dig = digitos();
            m.put(DIGITOS, dig);
            // The glow is derived from the same atlas with blur radius 6, so it lines up with the
            // digits slot by slot.
            m.put(DIGITOS_LUZ, brilhoDe(dig, 6));
            m.put(AURORA, aurora());
            // Sizes: the HUD flake is 64×64; BRILHO and FLOCO are CL = 128 px square.
            m.put(FLOCO_HUD, flocoHud(64));
            m.put(BRILHO, brilho(CL));
            m.put(FLOCO, floco(CL));
            return m;
        });
    }

    /** Sobe as texturas prontas ao GL. Chamar no frame (thread de render). Retorna true quando tudo está na GPU. */
    public static boolean garantir() {
        if (pronta) return true;
        // The first call starts painting and returns false below, so callers need not call
        // preparar() themselves.
        preparar();
        var fut = pintura;
        // Returns false while painting is still running or when called off the render thread, so
        // no GL work happens in those cases.
        if (fut == null || !fut.isDone() || !RenderSystem.isOnRenderThread()) return false;
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            // join() does not block here because isDone() was checked. If painting threw, join
            // throws a CompletionException, which the catch below handles by dropping pintura.
            for (var e : fut.join().entrySet()) {
                // Override de arte: se existir um PNG em textures/contador_final/<nome>.png, usa-o.
                ResourceLocation texRl = new ResourceLocation(MOD, "textures/contador_final/"
                        + e.getKey().m_135815_().substring("contador_final/".length()) + ".png");
                NativeImage arte = null;
                // If the override PNG exists but cannot be read or decoded, the exception is
                // swallowed and arte stays null, so the generated image is used instead.
                var artePng = rm.m_213713_(texRl);
                if (artePng.isPresent()) {
                    try (InputStream s = artePng.get().m_215507_()) {
                        arte = NativeImage.m_85058_(s);
                    } catch (Exception ignored) { arte = null; }
                }

                // Mipmap só nas texturas que pedem (niveisDe). Texturas com PNG de override sobem simples.
                int niveis = niveisDe(e.getKey());
                // Only keys with mip levels and no override take the mip path. AURORA gets 9 extra
                // levels here; the digit textures get 4.
                if (niveis > 0 && arte == null) {
                    TexturaMip mipTex = new TexturaMip(cadeia(e.getValue(), niveis), e.getValue().getWidth(), e.getValue().getHeight());
                    tm.m_118495_(e.getKey(), mipTex);
                    // subir() runs only after the texture has been passed to the manager under its
                    // key.
                    mipTex.subir();
                } else {
                    // An override PNG is used as decoded; otherwise the painted image is converted
                    // pixel by pixel.
                    NativeImage ni = arte != null ? arte : nativa(e.getValue());
                    DynamicTexture dt = new DynamicTexture(ni);
                    dt.m_117960_(true, false); // filtro linear, sem mipmap
                    tm.m_118495_(e.getKey(), dt);
                    RenderSystem.bindTexture(dt.m_117963_());
                }
            }
            // Set only after every entry has been uploaded. If one entry throws midway, the
            // entries before it were already handed over, and the whole set is painted and
            // uploaded again on a later call.
            pronta = true;
        } catch (RuntimeException | LinkageError t) {
            // Loga uma vez; descarta a pintura para refazê-la na próxima chamada.
            falhou("subir", t);
            // With pintura null, the next garantir() call goes through preparar() and starts a new
            // painting.
            pintura = null;
        }
        return pronta;
    }

    /** Quantos níveis extras de mip dar a uma textura (0 = sem mip). */
    static int niveisDe(ResourceLocation id) {
        // Worked out: niveisGl(3072, 768) counts while 768 >> (n+1) is at least 1. 768 >> 9 = 1
        // and 768 >> 10 = 0, so the result is 9 and the last level is 6×1. These sizes must match
        // aurora()'s image.
        if (id.equals(AURORA)) return niveisGl(3072, 768);
        // A fixed 4 extra levels: the 1408×192 atlas goes down to 88×12, well above one pixel.
        if (id.equals(DIGITOS) || id.equals(DIGITOS_LUZ)) return 4;
        return 0;
    }

    /** Níveis de mip até as duas dimensões chegarem a 1. */
    public static int niveisAte1(int w, int h) { int n = 0; while ((w >> n) > 1 || (h >> n) > 1) n++; return n; }

    /** Níveis de mip até a menor dimensão chegar a 1. */
    public static int niveisGl(int w, int h) { int n = 0; while ((w >> (n + 1)) >= 1 && (h >> (n + 1)) >= 1) n++; return n; }

    /** Cadeia de mips (nível 0 = base) por média 2×2 em cor premultiplicada; cada nível reduz o anterior. */
    public static int[][] cadeia(BufferedImage base, int ultimo) {
        int w0 = base.getWidth(), h0 = base.getHeight();
        // Channels are stored premultiplied by coverage so that averaging next to transparent
        // pixels does not pull their color into the edges.
        float[] cov = new float[w0 * h0], pr = new float[w0 * h0], pg = new float[w0 * h0], pb = new float[w0 * h0];
        for (int y = 0; y < h0; y++) for (int x = 0; x < w0; x++) {
            int v = base.getRGB(x, y), i = y * w0 + x;
            float a = (v >>> 24) / 255f; cov[i] = a;
            pr[i] = ((v >> 16) & 255) / 255f * a; pg[i] = ((v >> 8) & 255) / 255f * a; pb[i] = (v & 255) / 255f * a;
        }
        // Holds ultimo+1 arrays. Level n is row-major with max(1, w0>>n) × max(1, h0>>n) entries,
        // the same layout TexturaMip.subir indexes with y*lw+x.
        int[][] out = new int[ultimo + 1][];
        out[0] = argb(cov, pr, pg, pb);
        int w = w0, h = h0;
        for (int n = 1; n <= ultimo; n++) {
            // Example: from 12×3, the next level is 6×1. An odd size drops its last row or column,
            // since output x only reads sources 2x and 2x+1.
            int nw = Math.max(1, w >> 1), nh = Math.max(1, h >> 1);
            float[] nc = new float[nw * nh], nr = new float[nw * nh], ng = new float[nw * nh], nb = new float[nw * nh];
            for (int y = 0; y < nh; y++) for (int x = 0; x < nw; x++) {
                // média 2×2; em dimensão 1 não soma a amostra repetida
                int var = 0; float wc = 0, wr = 0, wg = 0, wb = 0;
                for (int j = 0; j < 2; j++) for (int k = 0; k < 2; k++) {
                    // The clamp only moves a sample when a dimension is already 1: the second
                    // sample is pulled back onto the first, and the next line skips it.
                    int sx = Math.min(w - 1, x * 2 + k), sy = Math.min(h - 1, y * 2 + j), si = sy * w + sx;
                    // The sample at j=0,k=0 is always counted, so var is 4, 2 or 1 and never 0. A
                    // 6×1 level shrinking to 3×1 averages 2 pixels per output.
                    if (w == 1 && k == 1) continue; if (h == 1 && j == 1) continue;
                    wc += cov[si]; wr += pr[si]; wg += pg[si]; wb += pb[si]; var++;
                }
                int i = y * nw + x;
                nc[i] = wc / var; nr[i] = wr / var; ng[i] = wg / var; nb[i] = wb / var;
            }
            // The new level replaces the working buffers, so each level is reduced from the
            // previous one, not from the base.
            cov = nc; pr = nr; pg = ng; pb = nb; w = nw; h = nh;
            out[n] = argb(cov, pr, pg, pb);
        }
        return out;
    }

    /** Desfaz a premultiplicação e empacota em ARGB. */
    private static int[] argb(float[] cov, float[] pr, float[] pgr, float[] pb) {
        // Coverage is clamped to 1 before packing. Below 1e-5 the color is forced to 0 to avoid
        // dividing by almost nothing. Example: pr=0.25 with c=0.5 gives R = round(0.5*255) = 128.
        int[] px = new int[cov.length];
        for (int i = 0; i < cov.length; i++) {
            float c = cov[i]; int A = Math.round(Math.min(1f, c) * 255f);
            int R = c > 1e-5f ? Math.round(Math.min(1f, pr[i] / c) * 255f) : 0;
            int G = c > 1e-5f ? Math.round(Math.min(1f, pgr[i] / c) * 255f) : 0;
            int B = c > 1e-5f ? Math.round(Math.min(1f, pb[i] / c) * 255f) : 0;
            px[i] = (A << 24) | (R << 16) | (G << 8) | B;
        }
        return px;
    }

    /** AbstractTexture que sobe uma cadeia de mips pronta. */
    static final class TexturaMip extends AbstractTexture {
        /**
         * niveis is dropped after the first upload, which makes subir() a one-shot.
         */
        private int[][] niveis; private final int w, h;
        TexturaMip(int[][] niveis, int w, int h) { this.niveis = niveis; this.w = w; this.h = h; }
        /**
         * The reload hook is empty, so the pixels only reach the GPU through subir().
         */
        @Override public void m_6704_(ResourceManager resourceManager) { /* upload feito em subir() */ }
        void subir() {
            // A second call finds niveis null and does nothing.
            if (niveis == null) return;
            int w = this.w, h = this.h;
            // Uses no more levels than the chain holds or niveisGl allows. For the digits: min(4,
            // niveisGl(1408, 192) = 7) = 4.
            int ultimo = Math.min(niveis.length - 1, niveisGl(w, h));
            // aloca os níveis 0..ultimo e sobe cada um
            TextureUtil.prepareImage(m_117963_(), ultimo, w, h);
            for (int lvl = 0; lvl <= ultimo; lvl++) {
                // Halving with max(1, …) here gives the same per-level sizes as cadeia's repeated
                // halving, so px has exactly lw*lh entries.
                int lw = Math.max(1, w >> lvl), lh = Math.max(1, h >> lvl);
                NativeImage ni = new NativeImage(lw, lh, false);
                int[] px = niveis[lvl];
                for (int y = 0; y < lh; y++) for (int x = 0; x < lw; x++) {
                    int c = px[y * lw + x];
                    // Swaps the red and blue bytes and keeps alpha and green: 0x80112233 becomes
                    // 0x80332211.
                    ni.m_84988_(x, y, (c & 0xFF000000) | ((c & 0xFF) << 16) | (c & 0xFF00) | ((c >> 16) & 0xFF)); // ARGB → ABGR NativeImage
                }
                ni.m_85013_(lvl, 0, 0, 0, 0, lw, lh, true, false, ultimo > 0, true);
            }
            RenderSystem.bindTexture(m_117963_());
            // Anisotrópico até 8×, se o driver expuser a extensão.
            try {
                // The extension check sits inside the try, so a missing capability or entry point
                // leaves the texture without anisotropy instead of failing the upload.
                if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                    GL11.glTexParameterf(GL11.GL_TEXTURE_2D, 34046 /*GL_TEXTURE_MAX_ANISOTROPY_EXT*/,
                            Math.min(8f, GL11.glGetFloat(34047 /*GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT*/)));
                }
            } catch (RuntimeException | LinkageError ignored) { }
            niveis = null; // libera (sobe uma vez)
        }
    }

    /**
     * Uses the same byte reordering as TexturaMip.subir: 0xFF102030 becomes 0xFF302010.
     */
    static NativeImage nativa(BufferedImage b) {
        NativeImage ni = new NativeImage(b.getWidth(), b.getHeight(), true);
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int argb = b.getRGB(x, y);
                // NativeImage usa ABGR: A alto, depois B, G, R
                int abgr = (argb >>> 24) << 24 | (argb & 0xFF) << 16 | ((argb >> 8) & 0xFF) << 8 | ((argb >> 16) & 0xFF);
                ni.m_84988_(x, y, abgr);
            }
        return ni;
    }

    // ===== utilitários Java2D =====
    static Graphics2D g2(BufferedImage img) {
        // Every painter in this class, and the text probes, get their Graphics2D from here, so all
        // of them share these quality hints.
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // VALUE_STROKE_PURE = geometria exata, sem normalização de contorno.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }
    /**
     * Alpha is clamped to [0,1] before scaling: cor(x, 0.85) gives round(216.75) = 217, values
     * above 1 give 255, and negatives give 0.
     */
    static Color cor(int rgb, double a) {
        return new Color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, (int) Math.round(Math.max(0, Math.min(1, a)) * 255));
    }
    /** Stroke com pontas e junções arredondadas. */
    static final BasicStroke traco(float w) { return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); }

    // ===== DÍGITOS: atlas de glifos com contorno duplo, degradê e detalhes internos =====
    static BufferedImage digitos() {
        int W = CL * GLIFOS.length(), H = CA;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 168);
        for (int i = 0; i < GLIFOS.length(); i++) {
            String chr = GLIFOS.substring(i, i + 1);
            GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), chr);
            Shape o = gv.getOutline();
            Rectangle2D b = o.getBounds2D();
            // pad = 192*0.74 = 142.08. The scale fits the glyph within 142 px of height and 98 px
            // of width, so the 19 px outer stroke (9.5 per side) stays inside the 128 px slot:
            // 98+19 = 117.
            double pad = H * 0.74;
            double s = Math.min(pad / Math.max(1, b.getHeight()), 98.0 / Math.max(1, b.getWidth()));
            // The colon is limited to 55% of that height cap, about 78 px.
            if (chr.equals(":")) s = Math.min(s, (pad * 0.55) / Math.max(1, b.getHeight())); // pontos menores
            AffineTransform at = new AffineTransform();
            // The transforms apply last to first: the glyph bounds are centered on the origin,
            // scaled by s, then moved to the slot center (i*128+64, 96).
            at.translate(i * (double) CL + CL / 2.0, H / 2.0);
            at.scale(s, s);
            at.translate(-b.getCenterX(), -b.getCenterY());
            Shape sh = at.createTransformedShape(o);
            Rectangle2D bb = sh.getBounds2D();
            // Records half the painted ink width for glyph i in the shared array. The initial 64
            // is half of the slot width.
            TINTA[i] = (float) (bb.getWidth() / 2.0);
            float y0 = (float) bb.getMinY(), y1 = (float) bb.getMaxY(), cx = (float) bb.getCenterX();

            // contorno externo largo em degradê dourado
            g.setStroke(traco(19f));
            g.setPaint(new LinearGradientPaint(cx, y0, cx, y1, new float[]{0f, .5f, 1f},
                    new Color[]{cor(0xFFF1C4, 1), cor(0xF0C066, 1), cor(0xB77A26, 1)}));
            // Draw order matters: the wide gold stroke goes first, the 11 px dark stroke over it,
            // then the fill covers the inner half of both. What remains outside the outline is a
            // dark band 5.5 px wide with gold from 5.5 to 9.5 px.
            g.draw(sh);
            // contorno interno escuro
            g.setStroke(traco(11f));
            g.setColor(cor(0x0B2342, 1));
            g.draw(sh);
            // preenchimento em degradê branco → azul
            g.setPaint(new LinearGradientPaint(cx, y0, cx, y1, new float[]{0f, .45f, 1f},
                    new Color[]{cor(0xFFFFFF, 1), cor(0xD7EFFF, 1), cor(0x7FB8E8, 1)}));
            g.fill(sh);
            Shape saved = g.getClip();
            // Clipping to the glyph keeps the shading, marks and dots inside its ink. The clip is
            // restored at the end so the next glyph is not cut.
            g.clip(sh);
            // sombra interna deslocada para baixo-direita, recortada ao glifo
            g.setStroke(traco(9f));
            g.setColor(cor(0x2C5F96, .55));
            g.draw(AffineTransform.getTranslateInstance(4, 5).createTransformedShape(sh));
            g.setStroke(traco(4f));
            g.setColor(cor(0xFFFFFF, .6));           // destaque de luz no topo-esquerda
            g.draw(AffineTransform.getTranslateInstance(-3, -4).createTransformedShape(sh));
            // riscos brancos + salpicos dentro do dígito
            Random rnd = new Random(4401 + i);
            g.setStroke(traco(1.6f));
            for (int k = 0; k < 5; k++) {
                double x = bb.getMinX() + rnd.nextDouble() * bb.getWidth();
                double y = bb.getMinY() + rnd.nextDouble() * bb.getHeight();
                double a = rnd.nextDouble() * Math.PI;
                Path2D mark = new Path2D.Double(); mark.moveTo(x, y);
                // Each mark has 4 segments of 14 px, and its direction turns by up to ±0.45 rad at
                // each step.
                for (int j = 0; j < 4; j++) { a += (rnd.nextDouble() - .5) * .9; x += Math.cos(a) * 14; y += Math.sin(a) * 14; mark.lineTo(x, y); }
                g.setColor(cor(0xFFFFFF, .55)); g.draw(mark);
            }
            // 60 dots with diameters from 1.2 to 3.4 px and alpha from 0.35 to 0.75, placed in the
            // glyph bounds and cut to the ink by the clip.
            for (int k = 0; k < 60; k++) {
                double x = bb.getMinX() + rnd.nextDouble() * bb.getWidth();
                double y = bb.getMinY() + rnd.nextDouble() * bb.getHeight();
                double w = 1.2 + rnd.nextDouble() * 2.2;
                g.setColor(cor(0xFFFFFF, .35 + .4 * rnd.nextDouble()));
                g.fill(new Ellipse2D.Double(x, y, w, w));
            }
            g.setClip(saved);
        }
        g.dispose();
        return img;
    }

    /** brilho (silhueta branca borrada, só FORMA) pros dígitos. */
    static BufferedImage brilhoDe(BufferedImage nitido, int raio) {
        int w = nitido.getWidth(), h = nitido.getHeight();
        BufferedImage base = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Keeps each pixel's alpha and forces its color to white, so the glow carries shape only.
        // It is then blurred with radius 6 in 3 passes.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) base.setRGB(x, y, (nitido.getRGB(x, y) & 0xFF000000) | 0x00FFFFFF);
        return desfocar(base, raio, 3);
    }
    /** Desfoque de caixa separável em cor premultiplicada (bordas repetidas), aplicado `passes` vezes. */
    static BufferedImage desfocar(BufferedImage src, int r, int passes) {
        int w = src.getWidth(), h = src.getHeight(), n = w * h;
        float[][] b = new float[4][n]; // 0=r, 1=g, 2=b, 3=a (premultiplicado)
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = src.getRGB(x, y), i = y * w + x;
            float a = (c >>> 24) / 255f; b[3][i] = a;
            b[0][i] = ((c >> 16) & 255) / 255f * a; b[1][i] = ((c >> 8) & 255) / 255f * a; b[2][i] = (c & 255) / 255f * a;
        }
        float[] tmp = new float[n];
        // For each channel, a horizontal pass writes into tmp and a vertical pass writes back into
        // the band, so one scratch array serves all four channels. Radius 6 gives a 13-sample
        // window.
        for (int p = 0; p < passes; p++) for (float[] band : b) { caixa(band, tmp, w, h, r, true); caixa(tmp, band, w, h, r, false); }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < n; i++) {
            float a = Math.max(0, Math.min(1, b[3][i]));
            // Where alpha is at or below 1e-4, the color is set to 255 (white) instead of being
            // divided out.
            int ri = a > 1e-4f ? (int) Math.min(255, b[0][i] / a * 255) : 255;
            int gi = a > 1e-4f ? (int) Math.min(255, b[1][i] / a * 255) : 255;
            int bi = a > 1e-4f ? (int) Math.min(255, b[2][i] / a * 255) : 255;
            // Alpha is truncated, not rounded, when packed.
            out.setRGB(i % w, i / w, ((int) (a * 255)) << 24 | ri << 16 | gi << 8 | bi);
        }
        return out;
    }
    static void caixa(float[] src, float[] dst, int w, int h, int r, boolean horiz) {
        int len = horiz ? w : h, lin = horiz ? h : w;
        float norm = 1f / (2 * r + 1);
        for (int l = 0; l < lin; l++) {
            float s = 0;
            // Seeds the running sum for output 0 with edge repetition: for r=6, src[0] is counted
            // 7 times (k = -6..0) plus src[1..6].
            for (int k = -r; k <= r; k++) s += src[idx(Math.max(0, Math.min(len - 1, k)), l, w, horiz)];
            for (int i = 0; i < len; i++) {
                dst[idx(i, l, w, horiz)] = s * norm;
                // Slides the window by adding the sample entering at i+r+1 and removing the one
                // leaving at i-r, both clamped to the line, so each output costs constant work
                // whatever r is.
                s += src[idx(Math.min(len - 1, i + r + 1), l, w, horiz)] - src[idx(Math.max(0, i - r), l, w, horiz)];
            }
        }
    }
    /**
     * In horizontal mode i is the column within row l; in vertical mode i is the row within column
     * l.
     */
    static int idx(int i, int l, int w, boolean horiz) { return horiz ? l * w + i : i * w + l; }

    // ===== FLOCO do HUD: cristal de 6 pontas com galhos =====
    static BufferedImage flocoHud(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        Path2D p = new Path2D.Double();
        // For s=64 the arms reach r = 26.88 px from the center; cx also serves as the y center
        // because the image is square.
        double cx = s / 2.0, r = s * 0.42;
        for (int k = 0; k < 6; k++) {
            // The first arm points straight up (-π/2), and each following one is 60° further on.
            double a = k * Math.PI / 3 - Math.PI / 2;
            double sin = Math.sin(a), cos = Math.cos(a);
            p.moveTo(cx, cx); p.lineTo(cx + cos * r, cx + sin * r);
            // dois galhos laterais em cada ponta
            for (double tt : new double[]{0.55}) {
                double ex = cx + cos * r * tt, ey = cx + sin * r * tt;
                double gr = r * 0.36;
                for (int side = -1; side <= 1; side += 2) {
                    double a2 = a + side * Math.PI / 3;
                    p.moveTo(ex, ey); p.lineTo(ex + Math.cos(a2) * gr, ey + Math.sin(a2) * gr);
                }
            }
        }
        // contorno escuro grosso + traço claro em degradê
        g.setStroke(traco(s * 0.17f));
        // The dark stroke is 0.17*64 ≈ 10.9 px wide; the light gradient stroke over the same path
        // is half that, which leaves a dark border about 2.7 px wide on each side.
        g.setColor(cor(0x081A33, 1));
        g.draw(p);
        g.setStroke(traco(s * 0.085f));
        g.setPaint(new GradientPaint(0, 0, cor(0xFFFFFF, 1), s, s, cor(0x9FD8FF, 1)));
        g.draw(p);
        g.setColor(cor(0xFFFFFF, 1));
        g.fill(new Ellipse2D.Double(cx - s * 0.07, cx - s * 0.07, s * 0.14, s * 0.14));
        g.dispose();
        return img;
    }

    // ===== AURORA: raios verticais subindo da linha barraY + curvas sobre ela (só FORMA branca alfa) =====
    static BufferedImage aurora() {
        // This size must match the 3072×768 that niveisDe passes to niveisGl for AURORA.
        int W = 3072, H = 768;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        // raios largos e tênues
        for (int k = 0; k < 500; k++) {
            raio(g, W, h(k, 21) * W, 6f + 8f * h(k, 22), H * (0.12f + 0.18f * h(k, 23)),
                    0.1f + 0.14f * h(k, 24), 0.5f);
        }
        // raios médios e altos
        for (int k = 0; k < 900; k++) {
            raio(g, W, h(k, 1) * W, 2.5f + 7f * h(k, 2) * h(k, 2),
                    H * (0.2f + 0.5f * (float) Math.pow(h(k, 3), 1.4)), 0.22f + 0.38f * h(k, 4), 0.12f);
        }
        // raios finos e curtos
        for (int k = 0; k < 1400; k++) {
            raio(g, W, h(k, 11) * W, 1.2f + 1.6f * h(k, 12), H * (0.05f + 0.16f * h(k, 13)),
                    0.22f + 0.4f * h(k, 14), 0.2f);
        }
        // faixas que esmaecem abaixo da linha
        for (int k = 0; k < 14; k++) {
            // 14 copies of the line run 3 to 61.5 px below it, with alpha falling from 0.11 to
            // 0.11/14 ≈ 0.008 at k=13.
            curva(g, W, 3f + k * 4.5f, 5.5f, 0.11f * (1f - k / 14f));
        }
        // a própria linha, em três camadas
        curva(g, W, 0f, 9f, 0.22f);
        curva(g, W, 0f, 5f, 0.45f);
        curva(g, W, 0f, 2.4f, 0.95f);
        g.dispose(); return img;
    }

    private static float h(int n, int canal) {
        return CtAurora.h01(n, canal);
    }

    /** Trapézio vertical em degradê de alfa, repetido nas bordas para a textura emendar horizontalmente. */
    private static void raio(Graphics2D g, int W, float x, float largura, float altura, float alfa, float topo) {
        // Draws the ray at x and at x±W, but only where the copy starts within 20 px of the image.
        // A ray near x = W-3 also appears at x = -3, so the strip tiles horizontally.
        for (int k = -1; k <= 1; k++) {
            float px = x + k * W;
            if (px < -20f || px > W + 20) continue;
            // The base is taken from the unshifted x, so the wrapped copies stand at the same
            // height as the ray itself.
            float base = CtAurora.barraY(x) + 1.5f;
            float cima = base - altura;
            // Alpha runs from full alfa at the base, to 55% of it at 35% of the height, to zero at
            // the top.
            g.setPaint(new LinearGradientPaint(0f, base, 0f, cima, new float[]{0f, .35f, 1f},
                    new Color[]{cor(0xFFFFFF, alfa), cor(0xFFFFFF, alfa * 0.55f), cor(0xFFFFFF, 0)}));
            Path2D p = new Path2D.Float();
            p.moveTo(px - largura / 2f, base);
            p.lineTo(px + largura / 2f, base);
            // The top edge is largura*topo wide: a 10 px ray with topo 0.12 narrows to 1.2 px.
            p.lineTo(px + largura * topo / 2f, cima);
            p.lineTo(px - largura * topo / 2f, cima);
            p.closePath();
            g.fill(p);
        }
    }

    /** Traça a linha barraY deslocada de `desvio` px. */
    private static void curva(Graphics2D g, int W, float desvio, float espessura, float alfa) {
        Path2D p = new Path2D.Float();
        // The line is sampled every 6 px; 3072 is divisible by 6, so the last point lands exactly
        // on x = W.
        for (int x = 0; x <= W; x += 6) {
            float y = CtAurora.barraY(x) + desvio;
            if (x == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        g.setStroke(new BasicStroke(espessura, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(cor(0xFFFFFF, alfa));
        g.draw(p);
    }

    // ===== BRILHO: gradiente radial branco =====
    static BufferedImage brilho(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        // The radius is s/2 = 64 for s = 128. Outside that circle the gradient's end color
        // applies, so the corners stay fully transparent.
        g.setPaint(new RadialGradientPaint(s / 2f, s / 2f, s / 2f, new float[]{0f, .25f, 1f},
                new Color[]{cor(0xFFFFFF, 1), cor(0xFFFFFF, .45), cor(0xFFFFFF, 0)}));
        g.fillRect(0, 0, s, s);
        g.dispose();
        return img;
    }

    // ===== FLOCO: halo radial + cristal de 6 braços =====
    static BufferedImage floco(int s) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        g.setPaint(new RadialGradientPaint(s / 2f, s / 2f, s / 2f, new float[]{0f, .25f, 1f},
                new Color[]{cor(0xFFFFFF, .35), cor(0xFFFFFF, .16), cor(0xFFFFFF, 0)}));
        g.fillRect(0, 0, s, s);
        // Moving the origin to the center makes each rotation turn about the center. Each arm is
        // drawn pointing up, and the transform is restored after it so the rotations do not add
        // up.
        g.translate(s / 2.0, s / 2.0);
        g.setColor(cor(0xFFFFFF, 1));
        for (int k = 0; k < 6; k++) {
            AffineTransform salvo = g.getTransform();
            g.rotate(k * Math.PI / 3.0);
            g.setStroke(traco(s * 0.045f));
            // Arm length: 0.42*128 = 53.76, which the int cast truncates to 53 px.
            g.drawLine(0, 0, 0, (int) (-s * 0.42));
            g.setStroke(traco(s * 0.03f));
            for (double t : new double[]{0.2, 0.31}) {
                // For s=128 and t=0.2, the branch runs from (0,-25) to (11,-35), because each
                // coordinate is truncated by the int cast.
                g.drawLine(0, (int) (-s * t), (int) (s * 0.09), (int) (-s * (t + 0.08)));
                g.drawLine(0, (int) (-s * t), (int) (-s * 0.09), (int) (-s * (t + 0.08)));
            }
            g.setTransform(salvo);
        }
        g.dispose();
        return img;
    }

    // ===== RÓTULOS: texto rasterizado em textura própria =====

    /** Textura de texto (registrada no TextureManager). aspecto = largura/altura. */
    public record Texto(ResourceLocation id, float aspecto) {}

    /**
     * Access order: get() moves an entry to the end, so the iterator's first entry is the least
     * recently used one.
     */
    private static final Map<String, Texto> TEXTOS = new LinkedHashMap<>(40, 0.75f, true); // LRU
    /**
     * Never reset, so each new label gets a fresh id (texto_0, texto_1, …), even after eviction or
     * limparTextos().
     */
    private static int textoN;
    /**
     * GRANDE has no case of its own below and takes the default gradient.
     */
    public static final int TITULO = 0, UNIDADE = 1, LINHA = 2, VIVO = 3, GRANDE = 4;

    /** Razão largura/altura que texto() daria para este texto. */
    public static float aspecto(String texto) {
        // Repeats texto()'s measurements without painting, so the two must change together. Null
        // or empty gives 0, while texto() returns null for the same input.
        if (texto == null || texto.isEmpty()) return 0f;
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 64);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D p = g2(probe);
        GlyphVector gv = f.createGlyphVector(p.getFontRenderContext(), texto);
        Rectangle2D vb = gv.getVisualBounds(); LineMetrics lm = f.getLineMetrics(texto, p.getFontRenderContext());
        p.dispose();
        // The height keeps 82% of the ascent and half the descent, plus a 30 px margin on each
        // side.
        int asc = (int) Math.ceil(lm.getAscent() * 0.82), desc = (int) Math.ceil(lm.getDescent() * 0.5);
        int margem = 30;
        int w = Math.min(4096, (int) Math.ceil(vb.getWidth()) + 2 * margem), h = asc + desc + 2 * margem;
        return (float) w / h;
    }

    /** Rasteriza (cacheado) um rótulo. TITULO e VIVO ganham aura borrada atrás do texto. */
    public static Texto texto(String s, int style) {
        if (s == null || s.isEmpty()) return null;
        // The style is part of the key, so the same text in two styles gets two textures.
        String key = style + "|" + s;
        // A hit also refreshes the entry's position in the LRU order.
        Texto ex = TEXTOS.get(key);
        if (ex != null) return ex;
        try {
            // glifos como contorno (outline); margem de 30px para o traço e o desfoque não cortarem na borda.
            Font f = new Font(Font.SANS_SERIF, Font.BOLD, 64);
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D p = g2(probe);
            FontRenderContext frc0 = p.getFontRenderContext();
            GlyphVector gv0 = f.createGlyphVector(frc0, s);
            Rectangle2D vb = gv0.getVisualBounds();
            LineMetrics lm0 = f.getLineMetrics(s, frc0);
            // altura reduzida: parte do ascent e metade do descent
            int asc = (int) Math.ceil(lm0.getAscent() * 0.82), desc = (int) Math.ceil(lm0.getDescent() * 0.5);
            int pad = 30;
            int w = Math.min(4096, (int) Math.ceil(vb.getWidth()) + 2 * pad),                 // teto de largura da textura
                h = asc + desc + 2 * pad;
            // Shifting by pad - vb.getX() puts the leftmost ink at x = 30 and the baseline at
            // pad+asc. Ink past the 4096 px width cap is cut.
            Shape sh = AffineTransform.getTranslateInstance(pad - vb.getX(), pad + asc).createTransformedShape(gv0.getOutline());
            p.dispose();
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = g2(img);
            boolean solid = (style == TITULO || style == VIVO);
            if (solid) {
                BufferedImage aur = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D ga = g2(aur);
                // The aura is a 10 px stroke plus a fill at alpha 0.85, blurred with radius 9 in 3
                // passes. It is drawn first so the outline and fill paint over it.
                ga.setColor(cor(style == VIVO ? 0xFF503C : 0xFFBE50, 0.85)); ga.setStroke(traco(10f)); ga.draw(sh); ga.fill(sh);
                ga.dispose();
                g.drawImage(desfocar(aur, 9, 3), 0, 0, null);
            }
            // contorno escuro + preenchimento em degradê vertical por estilo
            g.setStroke(traco(solid ? 9f : 7f));
            // The outline is a dark red for VIVO and navy for every other style. Its inner half is
            // covered by the fill below.
            g.setColor(style == VIVO ? cor(0x2A0608, 1) : cor(0x081A33, 1)); g.draw(sh);
            Rectangle2D bb = sh.getBounds2D();
            float gx = (float) bb.getCenterX(), gt = (float) bb.getMinY(), gb = (float) bb.getMaxY();
            Color[] grad = switch (style) {
                case TITULO  -> new Color[]{cor(0xFFF6D8, 1), cor(0xFFD88A, 1), cor(0xE8A748, 1)};
                case UNIDADE -> new Color[]{cor(0xF2FBFF, 1), cor(0xC8E6FF, 1), cor(0x9FD0FF, 1)};
                case LINHA   -> new Color[]{cor(0xFFFFFF, 1), cor(0xEEF6FF, 1), cor(0xCFE6FF, 1)};
                case VIVO    -> new Color[]{cor(0xFFF0D0, 1), cor(0xFFB070, 1), cor(0xFF5A48, 1)};
                default      -> new Color[]{cor(0xFFFFFF, 1), cor(0xD7EFFF, 1), cor(0x7FB8E8, 1)};
            };
            // Math.max(gt+1, gb) keeps the gradient's two points apart; LinearGradientPaint
            // rejects equal start and end points.
            g.setPaint(new LinearGradientPaint(gx, gt, gx, Math.max(gt + 1, gb), new float[]{0f, .5f, 1f}, grad));
            g.fill(sh);
            g.dispose();
            DynamicTexture tex = new DynamicTexture(nativa(img));
            tex.m_117960_(true, false); // filtro linear, sem mipmap
            ResourceLocation rl = id("texto_" + (textoN++));
            Minecraft.m_91087_().m_91097_().m_118495_(rl, tex);
            RenderSystem.bindTexture(tex.m_117963_());
            // The aspect comes from the final texture size, including the margins and the width
            // cap.
            Texto res = new Texto(rl, (float) w / h);
            TEXTOS.put(key, res);
            // The new entry sits at the end of the order, so the one evicted here is always an
            // older label, and its texture is released.
            if (TEXTOS.size() > 32) {
                var it = TEXTOS.entrySet().iterator(); var old = it.next(); it.remove();
                Minecraft.m_91087_().m_91097_().m_118513_(old.getValue().id()); // solta da GPU
            }
            return res;
        } catch (RuntimeException | LinkageError t) { falhou("texto", t); return null; }
    }

    /** Solta da GPU todas as texturas de texto em cache e limpa o cache. */
    static void limparTextos() {
        // The cache is cleared even if releasing a texture throws, and textoN keeps counting, so
        // ids are not reused.
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (Texto t : TEXTOS.values()) tm.m_118513_(t.id());
        } catch (RuntimeException | LinkageError ignored) { }
        TEXTOS.clear();
    }
}
