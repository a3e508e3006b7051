package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Gerador PROCEDURAL das texturas da colheita: desenhadas por codigo em Java2D ou pixel a pixel.
 * {@link #preparar()} pinta as {@link BufferedImage}s em thread de fundo; {@link #garantir()} as sobe
 * como {@link DynamicTexture} no thread de render, preferindo um PNG de mesmo nome quando existir.
 */
public final class ColheitaArte {
    private ColheitaArte() {}

    static final String MOD = "dragonminez";
    /**
     * All ids share the "colheita/" path prefix, which garantir strips to look for an optional
     * PNG.
     */
    static ResourceLocation id(String n) { return new ResourceLocation(MOD, "colheita/" + n); }

    // === catalogo de texturas procedurais ===
    /** Brilho gaussiano suave, base de bloom e de particulas. */
    public static final ResourceLocation BRILHO = id("brilho");
    /** Silhueta fantasmal (alma) com olhos. */
    public static final ResourceLocation ALMA = id("alma");
    /** Doce ilustrado (bala embrulhada com espirais). */
    public static final ResourceLocation DOCE = id("doce");
    /** Fita de 8 runas, uma por celula. */
    public static final ResourceLocation RUNAS = id("runas");
    /** Feixe de luz vertical. */
    public static final ResourceLocation RAIO = id("raio");
    /** Espiral de redemoinho. */
    public static final ResourceLocation ESPIRAL = id("espiral");
    /** Elo oval brilhante. */
    public static final ResourceLocation ELO = id("elo");
    /** Estrela de faiscas. */
    public static final ResourceLocation FAISCA = id("faisca");
    /** Floco de seis bracos. */
    public static final ResourceLocation FLOCO = id("floco");
    /** Caldeirao com pocao borbulhante. */
    public static final ResourceLocation CALDEIRAO = id("caldeirao");
    /** Anel de lajes de pedra. */
    public static final ResourceLocation ANEL = id("anel");
    /** Lamina da foice. */
    public static final ResourceLocation FOICE = id("foice");
    /** Lua com crateras. */
    public static final ResourceLocation LUA = id("lua");
    /** Disco escuro de borda suave. */
    public static final ResourceLocation DISCO = id("disco");
    /** Quantidade de runas na fita {@link #RUNAS}. */
    public static final int RUNAS_N = 8;

    private static CompletableFuture<Map<ResourceLocation, BufferedImage>> pintura;
    private static volatile boolean pronta;

    public static boolean pronta() { return pronta; }

    /** Dispara a pintura em thread de fundo (idempotente). */
    public static synchronized void preparar() {
        // A second call does nothing while a future exists, even an unfinished one. Only a failed
        // upload clears it.
        if (pintura != null) return;
        // supplyAsync without an executor paints on the common ForkJoinPool. Only BufferedImage
        // work happens there; nothing touches GL.
        pintura = CompletableFuture.supplyAsync(() -> {
            // LinkedHashMap keeps the upload order equal to this insertion order.
            Map<ResourceLocation, BufferedImage> m = new LinkedHashMap<>();
            m.put(BRILHO, brilho(128));
            m.put(ALMA, alma(64, 96));
            m.put(DOCE, doce(64));
            m.put(RUNAS, runas(64));
            m.put(RAIO, raio(32, 256));
            m.put(ESPIRAL, espiral(256));
            m.put(ELO, elo(32, 48));
            m.put(FAISCA, faisca(64));
            m.put(FLOCO, floco(64));
            m.put(CALDEIRAO, caldeirao(160));
            m.put(ANEL, anel(512));
            m.put(FOICE, foice(128));
            m.put(LUA, lua(256));
            m.put(DISCO, disco(256));
            return m;
        });
    }

    /**
     * Sobe a {@link #pintura} pronta para a GPU, usando o {@link TextureManager} do jogo.
     *
     * @return {@code true} se as texturas estao vivas e podem ser amostradas neste frame.
     */
    public static boolean garantir() {
        // Once true, the flag stays true and the textures are never repainted.
        if (pronta) return true;
        preparar();
        // Read once, because the catch below can set the field to null while this call still needs
        // the future.
        var f = pintura; // copia local: uma falha pode zerar o campo
        if (f == null || !f.isDone()) return false;
        // Subir texturas so no thread de render (GL nao e thread-safe).
        if (!RenderSystem.isOnRenderThread()) return false;
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            for (var e : f.join().entrySet()) {
                // Se houver um PNG (assets/dragonminez/textures/colheita/<nome>.png), usa-o;
                // senao, a textura gerada por codigo.
                ResourceLocation png = new ResourceLocation(MOD,
                        "textures/colheita/" + e.getKey().m_135815_().substring("colheita/".length()) + ".png");
                NativeImage ni = null;
                Optional<Resource> r = rm.m_213713_(png);
                if (r.isPresent()) {
                    // A PNG that fails to decode falls back to the generated image instead of
                    // aborting the whole upload.
                    try (InputStream in = r.get().m_215507_()) { ni = NativeImage.m_85058_(in); }
                    catch (Exception ignorado) { ni = null; }
                }
                if (ni == null) ni = nativa(e.getValue());
                DynamicTexture t = new DynamicTexture(ni);
                t.m_117960_(true, false);
                tm.m_118495_(e.getKey(), t);
                RenderSystem.bindTexture(t.m_117963_());
            }
            // Set only after every entry is registered. If one fails, pronta stays false and the
            // next call repaints and re-registers all of them.
            pronta = true;
        } catch (RuntimeException | LinkageError x) {
            // Falha no upload: descarta a pintura para refaze-la na proxima chamada.
            ColheitaCliente.LOG.error("[Colheita] art upload failed", x);
            // Clearing the field makes preparar start a new paint. An exception from the
            // background paint also lands here, because join wraps it in a CompletionException.
            pintura = null;
        }
        return pronta;
    }

    /** Converte um {@link BufferedImage} ARGB(non-premul) no {@link NativeImage} esperado pelo TextureManager. */
    static NativeImage nativa(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        NativeImage ni = new NativeImage(w, h, true);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                int a = c >>> 24, r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // Red and blue swap: 0x80FF0000 (half-transparent red) becomes 0x800000FF.
                ni.m_84988_(x, y, a << 24 | b << 16 | g << 8 | r); // ABGR
            }
        }
        return ni;
    }

    static Graphics2D g2(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    /** Cor RGB com alpha 0..1. */
    static Color cor(int rgb, double a) {
        // Alpha is clamped to 0..1 before scaling: 0.85 gives 217, 1.5 gives 255.
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
                (int) Math.round(Math.max(0, Math.min(1, a)) * 255));
    }

    // === GERADORES ==========================================================

    /** Brilho radial gaussiano: o halo que da luz a tudo. */
    static BufferedImage brilho(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        // (n-1)/2 puts the centre between the two middle pixels (63.5 for n = 128), keeping the
        // glow symmetric.
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double r = Math.hypot(x - c, y - c) / c;
            // At r = 0 both terms add to 1.0 (alpha 255). At r = 0.5 alpha is about 0.133 (34),
            // and from r = 1 outward, including the corners, it is 0. Colour is always white, so
            // only alpha carries the shape.
            double a = r >= 1 ? 0 : Math.pow(1 - r, 2.4) * 0.7 + Math.exp(-r * r * 30) * 0.3;
            img.setRGB(x, y, ((int) Math.round(Math.min(1, a) * 255)) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Silhueta fantasmal com halo desfocado e corpo nitido. */
    static BufferedImage alma(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        double cx = w / 2.0;
        double base = h * 0.80;
        double r = w * 0.26;
        // corpo: gota para baixo (chapeu/capuz pontiagudo) + ombros + base aberta (saia)
        Path2D f = new Path2D.Double();
        f.moveTo(cx, h * 0.06);
        f.curveTo(cx + r * 0.5, h * 0.28, cx + r * 1.25, base - r * 1.4, cx + r * 1.1, base - r * 0.4);
        f.curveTo(cx + r, base + r * 0.55, cx - r, base + r * 0.55, cx - r * 1.1, base - r * 0.4);
        f.curveTo(cx - r * 1.25, base - r * 1.4, cx - r * 0.2, h * 0.36, cx, h * 0.06);
        f.closePath();

        // halo suave (glow): preenche e contorna a silhueta e borra
        BufferedImage halo = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gh = g2(halo);
        gh.setColor(cor(0x8FD8FF, 0.85));
        gh.setStroke(new BasicStroke(6f));
        gh.fill(f);
        gh.draw(f);
        gh.dispose();
        // The halo is blurred and drawn first. The body fill on top hides its inner part, leaving
        // the glow outside the silhouette.
        g.drawImage(desfocar(halo, 6, 3), 0, 0, null);

        // interior luminoso por cima do halo
        RadialGradientPaint rp = new RadialGradientPaint(
                new Point2D.Double(cx, base - r * 0.35), (float) (r * 2.2),
                new float[]{0f, 0.35f, 1f},
                new Color[]{cor(0xFFFFFF, 1.0), cor(0xC9F2FF, 0.95), cor(0xA98BFF, 0.7)});
        g.setPaint(rp);
        g.fill(f);
        // olhos
        g.setColor(cor(0x231B45, 0.95));
        double oy = base - r * 0.45;
        g.fill(new Ellipse2D.Double(cx - r * 0.5, oy - r * 0.18, r * 0.28, r * 0.42));
        g.fill(new Ellipse2D.Double(cx + r * 0.22, oy - r * 0.18, r * 0.28, r * 0.42));
        g.dispose();
        return img;
    }

    /** Doce embrulhado: bala redonda com espirais e as pontas do papel. */
    static BufferedImage doce(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        double c = n / 2.0;
        double r = n * 0.25;
        // duas pontas de papel torcido nos lados (esquerda e direita)
        for (int lado : new int[]{-1, 1}) {
            Path2D w = new Path2D.Double();
            w.moveTo(c + lado * r * 0.8, c);
            w.lineTo(c + lado * r * 1.9, c - r * 0.95);
            w.quadTo(c + lado * r * 1.65, c, c + lado * r * 1.9, c + r * 0.95);
            w.closePath();
            g.setPaint(new GradientPaint((float) c, (float) (c - r), cor(0xB68CFF, 1), (float) c, (float) (c + r), cor(0x5A2FA8, 1)));
            g.fill(w);
            g.setColor(cor(0x1D0F33, 1));
            g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(w);
        }
        // corpo (bala cheia) com contorno e espirais (clipadas ao corpo)
        Ellipse2D bola = new Ellipse2D.Double(c - r, c - r, 2 * r, 2 * r);
        g.setColor(cor(0xFF8A2B, 1));
        g.fill(bola);
        Shape clip = g.getClip();
        // Spiral wedges reach 1.2r and are clipped to the ball. The saved clip is restored before
        // the outline.
        g.setClip(bola);
        g.setColor(cor(0x7B3FD1, 1)); // espirais roxas (3 cunhas em espiral)
        for (int k = 0; k < 3; k++) {
            Path2D s = new Path2D.Double();
            // Three wedges 120 degrees apart. Each is bounded by two curves 0.55 rad apart
            // sweeping 2.2 rad outward.
            double a0 = k * Math.PI * 2 / 3;
            s.moveTo(c, c);
            for (int i = 0; i <= 20; i++) {
                double t = i / 20.0;
                double a = a0 + t * 2.2;
                double rr = t * r * 1.2;
                s.lineTo(c + Math.cos(a) * rr, c + Math.sin(a) * rr);
            }
            for (int i = 20; i >= 0; i--) {
                double t = i / 20.0;
                double a = a0 + t * 2.2 + 0.55;
                double rr = t * r * 1.2;
                s.lineTo(c + Math.cos(a) * rr, c + Math.sin(a) * rr);
            }
            s.closePath();
            g.fill(s);
        }
        g.setClip(clip);
        g.setColor(cor(0x1D0F33, 1));
        g.setStroke(new BasicStroke(2.6f));
        g.draw(bola);
        g.setColor(cor(0xFFFFFF, 0.75)); // reflexo
        g.fill(new Ellipse2D.Double(c - r * 0.55, c - r * 0.68, r * 0.55, r * 0.32));
        g.dispose();
        return img;
    }

    /** Fita de 8 runas (uma por celula), com brilho desfocado por baixo do traco. */
    static BufferedImage runas(int cel) {
        BufferedImage img = new BufferedImage(cel * 8, cel, BufferedImage.TYPE_INT_ARGB);
        BufferedImage traco = new BufferedImage(cel * 8, cel, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(traco);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(cel * 0.075f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // cada runa: lista de segmentos (x0,y0,x1,y1) em fracoes 0..1 (coordenadas dentro da celula)
        double[][][] formas = {
                {{0.50, 0.12, 0.50, 0.88}, {0.50, 0.30, 0.78, 0.12}, {0.50, 0.50, 0.22, 0.32}},
                {{0.28, 0.12, 0.28, 0.88}, {0.28, 0.12, 0.72, 0.38}, {0.72, 0.38, 0.28, 0.62}},
                {{0.50, 0.12, 0.22, 0.50}, {0.22, 0.50, 0.50, 0.88}, {0.50, 0.88, 0.78, 0.50}, {0.78, 0.50, 0.50, 0.12}},
                {{0.25, 0.15, 0.75, 0.85}, {0.75, 0.15, 0.25, 0.85}, {0.50, 0.12, 0.50, 0.30}},
                {{0.30, 0.12, 0.30, 0.88}, {0.70, 0.12, 0.70, 0.88}, {0.30, 0.50, 0.70, 0.30}},
                {{0.50, 0.12, 0.50, 0.88}, {0.22, 0.38, 0.78, 0.38}, {0.30, 0.70, 0.70, 0.70}},
                {{0.25, 0.88, 0.50, 0.12}, {0.50, 0.12, 0.75, 0.88}, {0.36, 0.55, 0.64, 0.55}},
                {{0.50, 0.12, 0.25, 0.40}, {0.50, 0.12, 0.75, 0.40}, {0.50, 0.12, 0.50, 0.88}, {0.32, 0.88, 0.68, 0.88}}
        };
        // This bound, the width cel * 8 and formas.length must all stay equal to RUNAS_N, which
        // publishes the cell count of this strip.
        for (int i = 0; i < 8; i++) {
            for (double[] l : formas[i]) {
                Path2D p = new Path2D.Double();
                p.moveTo(i * cel + l[0] * cel, l[1] * cel);
                p.lineTo(i * cel + l[2] * cel, l[3] * cel);
                g.draw(p);
            }
        }
        g.dispose();
        Graphics2D gi = g2(img);
        // The blurred copy goes under the sharp stroke, so the line keeps its edge and gains a
        // glow.
        gi.drawImage(desfocar(traco, 4, 3), 0, 0, null);
        gi.drawImage(traco, 0, 0, null);
        gi.dispose();
        return img;
    }

    /** Feixe de luz vertical (coluna): nucleo branco, bordas suaves, esmaece pra baixo. */
    static BufferedImage raio(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double u = Math.abs((x + 0.5) / w * 2 - 1); // 0 meio .. 1 borda
            double v = (y + 0.5) / h;                   // 0 topo .. 1 base
            // min(1, v*12) fades in over the top twelfth of the height (about 21 rows at h = 256),
            // so the beam has no hard top edge.
            double a = Math.pow(Math.max(0, 1 - u), 2.2) * Math.pow(1 - v, 1.4) * Math.min(1, v * 12);
            img.setRGB(x, y, ((int) Math.round(Math.min(1, a) * 255)) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Espiral logaritmica de tres bracos com nucleo brilhante. */
    static BufferedImage espiral(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double dx = (x - c) / c, dy = (y - c) / c;
            double r = Math.hypot(dx, dy);
            if (r >= 1) { img.setRGB(x, y, 0); continue; }
            double a = Math.atan2(dy, dx);
            // The 0.05 offset keeps log finite at the centre pixel. The log term twists the three
            // arms into a spiral.
            double braco = Math.cos(3 * (a + 2.6 * Math.log(r + 0.05)));
            // min(1, r*4) removes the arms inside r = 0.25, leaving the core to the gaussian term.
            double v = Math.pow(Math.max(0, braco), 3) * Math.pow(1 - r, 0.8) * Math.min(1, r * 4)
                    + Math.exp(-r * r * 18) * 0.5; // nucleo central
            int al = (int) Math.round(Math.min(1, v) * 255);
            img.setRGB(x, y, al << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Elo oval (retangulo arredondado) com brilho desfocado. */
    static BufferedImage elo(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(t);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(w * 0.16f));
        g.draw(new RoundRectangle2D.Double(w * 0.22, h * 0.08, w * 0.56, h * 0.84, w * 0.5, w * 0.5));
        g.dispose();
        Graphics2D gi = g2(img);
        gi.drawImage(desfocar(t, 3, 2), 0, 0, null);
        gi.drawImage(t, 0, 0, null);
        gi.dispose();
        return img;
    }

    /** Estrela de faiscas (nucleo + 4 raios). */
    static BufferedImage faisca(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double dx = Math.abs(x - c) / c, dy = Math.abs(y - c) / c;
            double a = Math.max(Math.exp(-dx * 22) * Math.pow(Math.max(0, 1 - dy), 2),
                    Math.exp(-dy * 22) * Math.pow(Math.max(0, 1 - dx), 2));
            a = Math.max(a, Math.exp(-(dx * dx + dy * dy) * 30)); // nucleo
            img.setRGB(x, y, ((int) Math.round(Math.min(1, a) * 255)) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Floco (estrela de 6 braços com ramos). */
    static BufferedImage floco(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        BufferedImage t = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(t);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(n * 0.045f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        double c = n / 2.0, R = n * 0.42;
        for (int k = 0; k < 6; k++) {
            // Each arm and its branches are built pointing up, then rotated by k * 60 degrees
            // about the centre.
            AffineTransform at = AffineTransform.getRotateInstance(k * Math.PI / 3, c, c);
            Path2D p = new Path2D.Double();
            p.moveTo(c, c);
            p.lineTo(c, c - R);
            // dois pares de ramos em cada braco
            p.moveTo(c, c - R * 0.55);
            p.lineTo(c - R * 0.22, c - R * 0.75);
            p.moveTo(c, c - R * 0.55);
            p.lineTo(c + R * 0.22, c - R * 0.75);
            p.moveTo(c, c - R * 0.30);
            p.lineTo(c - R * 0.14, c - R * 0.42);
            p.moveTo(c, c - R * 0.30);
            p.lineTo(c + R * 0.14, c - R * 0.42);
            g.draw(at.createTransformedShape(p));
        }
        g.dispose();
        Graphics2D gi = g2(img);
        gi.drawImage(desfocar(t, 3, 2), 0, 0, null);
        gi.drawImage(t, 0, 0, null);
        gi.dispose();
        return img;
    }

    /** Caldeirao: pes, bojo escuro, boca com pocao brilhante e bolhas. */
    static BufferedImage caldeirao(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        double c = n / 2.0;
        double W = n * 0.4;
        double topo = n * 0.36;
        double fundo = n * 0.86;
        // pes
        g.setColor(cor(0x120D18, 1));
        for (int l : new int[]{-1, 1}) {
            Path2D p = new Path2D.Double();
            p.moveTo(c + l * W * 0.55, fundo - n * 0.08);
            p.lineTo(c + l * W * 0.85, n * 0.97);
            p.lineTo(c + l * W * 0.62, n * 0.97);
            p.lineTo(c + l * W * 0.4, fundo - n * 0.05);
            p.closePath();
            g.fill(p);
        }
        // bojo
        Path2D pot = new Path2D.Double();
        pot.moveTo(c - W, topo);
        pot.curveTo(c - W * 1.35, topo + n * 0.25, c - W * 0.8, fundo, c, fundo);
        pot.curveTo(c + W * 0.8, fundo, c + W * 1.35, topo + n * 0.25, c + W, topo);
        pot.closePath();
        g.setPaint(new GradientPaint((float) (c - W), 0f, cor(0x3B3346, 1), (float) (c + W), 0f, cor(0x15111C, 1)));
        g.fill(pot);
        // reflexo no bojo
        g.setColor(cor(0x6F6380, 0.6));
        g.setStroke(new BasicStroke(n * 0.02f));
        g.draw(new Arc2D.Double(c - W * 0.95, topo - n * 0.05, W * 0.9, n * 0.5, 120, 60, Arc2D.OPEN));
        // pocao na boca
        Ellipse2D brew = new Ellipse2D.Double(c - W * 0.92, topo - n * 0.06, W * 1.84, n * 0.13);
        g.setPaint(new RadialGradientPaint(new Point2D.Double(c, topo), (float) W, new float[]{0f, 0.6f, 1f},
                new Color[]{cor(0xD6FF9A, 1), cor(0x9B5CFF, 1), cor(0x4A1F8A, 1)}));
        g.fill(brew);
        // bolhas (semente fixa: sempre o mesmo desenho)
        g.setColor(cor(0xEAFFC8, 0.9));
        // Fixed seed 7 gives the same seven bubbles each run.
        Random rnd = new Random(7);
        for (int i = 0; i < 7; i++) {
            double bx = c + (rnd.nextDouble() - 0.5) * W * 1.4;
            double by = topo - n * (0.02 + rnd.nextDouble() * 0.12);
            double br = n * (0.015 + rnd.nextDouble() * 0.03);
            g.setStroke(new BasicStroke(n * 0.008f));
            g.draw(new Ellipse2D.Double(bx - br, by - br, 2 * br, 2 * br));
        }
        // borda da boca e seu realce
        g.setColor(cor(0x0C0910, 1));
        g.setStroke(new BasicStroke(n * 0.05f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Ellipse2D.Double(c - W, topo - n * 0.065, 2 * W, n * 0.13));
        g.setColor(cor(0x8A7EA0, 0.8));
        g.setStroke(new BasicStroke(n * 0.012f));
        g.draw(new Arc2D.Double(c - W, topo - n * 0.065, 2 * W, n * 0.13, 200, 120, Arc2D.OPEN));
        g.dispose();
        return img;
    }

    /** Lamina/foice (meia-lua ampla com debrum claro) e cabo. */
    static BufferedImage foice(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        double c = n / 2.0, R = n * 0.44;
        Area lamina = new Area(new Ellipse2D.Double(c - R, c - R, 2 * R, 2 * R));
        // Crescent = disc minus the same disc shifted 0.17n right and 0.07n down. The rectangle
        // below keeps only rows above c + 0.10n.
        lamina.subtract(new Area(new Ellipse2D.Double(c - R + n * 0.17, c - R + n * 0.07, 2 * R, 2 * R)));
        // recorta pra ficar so a parte de cima da meia-lua
        lamina.intersect(new Area(new Rectangle2D.Double(0, 0, n, c + n * 0.10)));
        // debrum (glow) grosso por baixo
        BufferedImage halo = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gh = g2(halo);
        gh.setColor(cor(0x8EEBFF, 0.50));
        gh.setStroke(new BasicStroke(n * 0.06f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        gh.draw(lamina);
        gh.dispose();
        // The halo is drawn before the blade fill, so only the outer half of its stroke stays
        // visible.
        g.drawImage(halo, 0, 0, null);
        g.setPaint(new GradientPaint((float) (c - R), (float) (c - R), cor(0xF2F7FF, 1),
                (float) (c + R * 0.4), (float) (c + R * 0.2), cor(0x5A6274, 1)));
        g.fill(lamina);
        // realce de metal na curvatura externa
        g.setClip(new Rectangle2D.Double(0, 0, n, c + n * 0.10));
        g.setColor(cor(0xC8FAFF, 1));
        g.setStroke(new BasicStroke(n * 0.025f));
        g.draw(new Arc2D.Double(c - R, c - R, 2 * R, 2 * R, 15, 165, Arc2D.OPEN));
        g.setClip(null);
        // cabo
        g.setColor(cor(0x40291B, 1));
        g.setStroke(new BasicStroke(n * 0.05f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine((int) (c + R * 0.92), (int) (c + n * 0.02), (int) (c + R * 0.55), (int) (c + R * 0.95));
        g.dispose();
        return img;
    }

    /** Lua (disco com crateras e sombreado). */
    static BufferedImage lua(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double c = (n - 1) / 2.0, R = n * 0.48;
        // Fixed seed: craters land in the same places every run, within 0.7R of the centre on each
        // axis.
        Random rnd = new Random(11);
        double[][] crateras = new double[16][];
        for (int i = 0; i < crateras.length; i++) {
            crateras[i] = new double[]{c + (rnd.nextDouble() - 0.5) * R * 1.4,
                    c + (rnd.nextDouble() - 0.5) * R * 1.4, R * (0.05 + rnd.nextDouble() * 0.14)};
        }
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double r = Math.hypot(x - c, y - c) / R;
            // Pixels outside the disc are skipped and keep the zero, transparent value of a new
            // TYPE_INT_ARGB image.
            if (r > 1) continue;
            // The light centre sits 0.3R up and left of the disc centre. 1 - luz is the darkening
            // applied below, so that side stays brightest.
            double luz = 0.75 + 0.25 * (1 - Math.hypot(x - c + R * 0.3, y - c + R * 0.3) / (R * 1.6));
            int base = mistura(0xFFC46A, 0xE0641C, Math.pow(r, 1.6));
            for (double[] k : crateras) {
                double d = Math.hypot(x - k[0], y - k[1]) / k[2];
                if (d < 1) base = mistura(base, 0xA8441A, 0.35 * (1 - d * d));
            }
            base = mistura(base, 0x000000, 1 - Math.max(0, Math.min(1, luz)));
            // Alpha ramps over the last 3% of the radius: r = 0.985 gives 0.5.
            double a = r > 0.97 ? (1 - r) / 0.03 : 1;
            img.setRGB(x, y, ((int) Math.round(a * 255)) << 24 | base);
        }
        return img;
    }

    /** Disco escuro com borda arroxeada e suave. */
    static BufferedImage disco(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double r = Math.hypot(x - c, y - c) / c;
            // Opaque up to r = 0.86, then linear to 0 at r = 1 (r = 0.93 gives half alpha). Colour
            // starts shifting to purple earlier, at r = 0.80.
            double a = r < 0.86 ? 1 : (r > 1 ? 0 : 1 - (r - 0.86) / 0.14);
            int cor = r < 0.80 ? 0x050208 : mistura(0x050208, 0x3A1A5A, (r - 0.80) / 0.20);
            img.setRGB(x, y, ((int) Math.round(Math.max(0, a) * 255)) << 24 | cor);
        }
        return img;
    }

    static int mistura(int a, int b, double t) {
        t = Math.max(0, Math.min(1, t));
        int r = (int) Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = (int) Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) Math.round((a & 255) * (1 - t) + (b & 255) * t);
        // Returns RGB without alpha; callers OR the alpha in. Because t is clamped, mixing
        // 0x000000 and 0xFFFFFF at 0.5 gives 0x808080, and any t above 1 gives b.
        return r << 16 | g << 8 | bl;
    }

    /**
     * Anel de pedra: coroa circular vazada, partida em lajes angulares, com rejunte escuro,
     * fendas, encaixes sombreados, uma faixa ambar perto da face interna e luz na face externa.
     */
    static BufferedImage anel(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        final double c = (n - 1) / 2.0;
        final double R1 = 1.0, R0 = 0.78;           // raios exterior / interior (normalizados)
        final int LAJES = 24;                        // numero de lajes (fatias angulares)
        Random rnd = new Random(31);
        double[] fendas = new double[14];            // angulos das fendas
        for (int i = 0; i < fendas.length; i++) fendas[i] = rnd.nextDouble() * Math.PI * 2;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double dx = (x - c) / c, dy = (y - c) / c;
            double r = Math.hypot(dx, dy);           // 0 centro .. 1 borda
            if (r > R1 || r < R0) { img.setRGB(x, y, 0); continue; } // fora da coroa: transparente
            double u = (r - R0) / (R1 - R0);         // 0 face interna .. 1 face externa
            double a = Math.atan2(dy, dx);           // -PI..PI
            // ar maps the angle to 0..24 slab units. Adding 0.5 before floor centres each slab on
            // an integer ar, so joints fall where ar has fraction 0.5 and bloco runs 0..24.
            double ar = (a + Math.PI) / (Math.PI * 2) * LAJES; // 0..LAJES
            double bloco = Math.floor(ar + 0.5);     // indice da laje
            double frac = (ar + 0.5) - bloco;        // 0..1 posicao dentro da laje
            double junta = Math.min(frac, 1 - frac) < 0.035 ? 1.0 : 0.0; // rejunte
            // tom por laje (deterministico) para variar as lajes
            double tom = 0.90 + 0.20 * (((long) bloco * 2654435761L >>> 7) % 100) / 100.0;
            // alvenaria escura; leve bisel nas bordas radiais
            double bisel = Math.min(1, Math.min(u, 1 - u) * 9.0);
            // relevo de pedra (ruido procedural)
            double ruido = 0.86 + 0.14 * Math.sin(a * 37 + r * 90) * Math.sin(a * 13 - r * 41);
            double v = (0.20 + 0.12 * bisel) * ruido * tom;
            // luz na face externa (u>0.90), mais forte em cima
            double luz = u > 0.90 ? 0.35 * (1 - (u - 0.90) / 0.10) * (0.6 + 0.4 * Math.max(0, -dy)) : 0.0;
            // fendas finas (so fora da parte interna)
            double fenda = 0.0;
            for (double fe : fendas) {
                // atan2(sin, cos) wraps the difference into -PI..PI, so a crack angle near PI
                // still matches pixels just past -PI.
                double d = Math.abs(Math.atan2(Math.sin(a - fe), Math.cos(a - fe)));
                // Cracks widen outward from 0.005 to 0.009 radians and are never drawn in the
                // inner quarter of the ring (u up to 0.25).
                if (d < 0.005 + 0.004 * u && u > 0.25) fenda = 1.0;
            }
            double sock = Math.abs(u - 0.5) < 0.30 && Math.abs(frac - 0.5) > 0.20 ? 0.0 : 0.0;
            // encaixes: reentrancias no meio de cada laje
            boolean socket = (Math.abs(u - 0.52) < 0.28) && (Math.abs(frac - 0.5) < 0.32);
            // cor final: pedra escura azulada
            double rr = v * 1.0, gg = v * 0.84, bb = v * 1.32;
            if (socket) { rr *= 0.62; gg *= 0.60; bb *= 0.70; }  // encaixe = cavidade sombria
            if (junta > 0 || fenda > 0) { rr *= 0.45; gg *= 0.45; bb *= 0.50; } // rejunte/fenda = fosso
            // faixa estreita perto da face interna
            double runa = 0.0;
            // Triangle profile peaking at u = 0.08 and reaching zero at 0.05 and 0.11.
            if (u > 0.05 && u < 0.11) { runa = 1.0 - Math.abs(u - 0.08) / 0.03; }
            rr += runa * 0.55; gg += runa * 0.38; bb += runa * 0.14; // ambar
            rr += luz; gg += luz * 0.90; bb += luz * 1.10;
            // Channels are capped at 255 only from above. They stay positive because ruido is at
            // least 0.72 and tom at least 0.90.
            int R = (int) Math.min(255, rr * 255), G = (int) Math.min(255, gg * 255), B = (int) Math.min(255, bb * 255);
            // alpha: bordas externa/interna suaves (anti-alias visual)
            int al = (int) Math.round(255 * Math.min(1, Math.min(u, 1 - u) * 60.0));
            img.setRGB(x, y, al << 24 | (R << 16) | (G << 8) | B);
        }
        return img;
    }

    /** Desfoque aproximadamente gaussiano por caixas repetidas ({@code passes}) sobre um ARGB. */
    static BufferedImage desfocar(BufferedImage src, int raio, int passes) {
        int w = src.getWidth(), h = src.getHeight();
        // Blurring premultiplied values keeps fully transparent pixels from bleeding their RGB
        // into the edges of the shape.
        float[][] c = new float[4][w * h]; // a,r,g,b (premultiplicado pra nao borrar borda c/ transp)
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int p = src.getRGB(x, y);
            int i = y * w + x;
            float a = (p >>> 24) / 255f;
            c[0][i] = a;
            c[1][i] = ((p >> 16) & 255) / 255f * a;
            c[2][i] = ((p >> 8) & 255) / 255f * a;
            c[3][i] = (p & 255) / 255f * a;
        }
        float[] tmp = new float[w * h];
        // Each pass runs horizontal into tmp and vertical back into the channel, so c holds the
        // result after every pass. Repeating the box passes approximates a gaussian.
        for (int pass = 0; pass < passes; pass++) {
            for (float[] ch : c) {
                caixa(ch, tmp, w, h, raio, true);
                caixa(tmp, ch, w, h, raio, false);
            }
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w * h; i++) {
            float a = Math.min(1, c[0][i]);
            // Where alpha is near zero the colour cannot be recovered, so the pixel is written as
            // white with that alpha.
            int r = a > 0.0001f ? Math.min(255, Math.round(c[1][i] / a * 255)) : 255;
            int g = a > 0.0001f ? Math.min(255, Math.round(c[2][i] / a * 255)) : 255;
            int b = a > 0.0001f ? Math.min(255, Math.round(c[3][i] / a * 255)) : 255;
            out.setRGB(i % w, i / w, Math.round(a * 255) << 24 | r << 16 | g << 8 | b);
        }
        return out;
    }

    /** Um passe de caixa (horizontal ou vertical) da convolucao separavel. */
    static void caixa(float[] in, float[] out, int w, int h, int r, boolean horizontal) {
        int n = horizontal ? w : h, linhas = horizontal ? h : w;
        // Box width is 2r+1, so raio 6 averages 13 samples per pass.
        float inv = 1f / (2 * r + 1);
        for (int l = 0; l < linhas; l++) {
            float soma = 0;
            // Edges replicate the border sample: the first window sums indices -r..r clamped to
            // 0..n-1. With r = 2 it starts as 3*in[0] + in[1] + in[2].
            for (int k = -r; k <= r; k++) soma += in[idx(Math.max(0, Math.min(n - 1, k)), l, w, horizontal)];
            for (int k = 0; k < n; k++) {
                out[idx(k, l, w, horizontal)] = soma * inv;
                int sai = Math.max(0, k - r);
                int entra = Math.min(n - 1, k + r + 1);
                // Slide the window one step: add the sample entering at k+r+1 and drop the one
                // leaving at k-r. Both are clamped the same way as the initial sum, so the total
                // stays consistent at the ends.
                soma += in[idx(entra, l, w, horizontal)] - in[idx(sai, l, w, horizontal)];
            }
        }
    }

    /** Indice linear de (posicao na varredura, linha) -> coordenadas do plano. */
    static int idx(int k, int l, int w, boolean horizontal) {
        // Horizontal scans walk x along row l. Vertical scans walk y down column l.
        return horizontal ? l * w + k : k * w + l;
    }
}
