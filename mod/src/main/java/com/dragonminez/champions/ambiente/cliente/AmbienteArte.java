package com.dragonminez.champions.ambiente.cliente;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Sprites desenhados por código: lua-abóbora com rosto, morcegos, bruxa, nuvens, folhas,
 * espírito, textos e dígitos do timer.
 */
public final class AmbienteArte {

    private AmbienteArte() {}

    static final Logger LOG = LogUtils.getLogger();
    static final String MOD = "dragonminez";

    public static final ResourceLocation LUA_CORPO = id("lua_corpo");
    public static final ResourceLocation LUA_LUZ = id("lua_luz");
    public static final ResourceLocation BRILHO = id("brilho");
    public static final ResourceLocation MORCEGO = id("morcego");
    public static final ResourceLocation BRUXA = id("bruxa");
    public static final ResourceLocation NUVEM = id("nuvem");
    public static final ResourceLocation FOLHA = id("folha");
    public static final ResourceLocation ESPIRITO = id("espirito");

    /**
     * Every id lives under the "dragonminez" namespace with the "ambiente/" prefix. garantir
     * relies on that prefix.
     */
    static ResourceLocation id(String n) { return new ResourceLocation(MOD, "ambiente/" + n); }

    /** pintura assíncrona de todas as imagens, por id. */
    private static CompletableFuture<Map<ResourceLocation, BufferedImage>> pintura;
    private static volatile boolean pronta;
    private static final Set<String> FALHAS = new HashSet<>();

    public static boolean pronta() { return pronta; }

    static void falhou(String onde, Throwable t) {
        synchronized (FALHAS) {
            // The key is the place name, not the error, and the set is never cleared. After the
            // first failure at a given place, later ones there stay silent for the life of the
            // process.
            if (!FALHAS.add(onde)) return; // já logado
        }
        LOG.error("[Ambiente] {} failed (logged once): {}", onde, t.toString(), t);
    }


    /** começa a pintura em paralelo, fora da thread de render. */
    public static synchronized void preparar() {
        // Repeated calls are a no-op while a painting exists or is running. Only a failed upload
        // resets pintura.
        if (pintura != null) return;
        // All painting uses AWT only, with no GL calls, so it can run on the common pool. The
        // LinkedHashMap keeps the upload order equal to the insertion order below.
        pintura = CompletableFuture.supplyAsync(() -> {
            Map<ResourceLocation, BufferedImage> m = new LinkedHashMap<>();
            m.put(LUA_CORPO, luaCorpo(512));
            m.put(LUA_LUZ, luaLuz(512));
            m.put(BRILHO, brilho(128));
            m.put(MORCEGO, morcegos(128));
            m.put(BRUXA, bruxa(256, 128));
            m.put(NUVEM, nuvem(512, 128));
            m.put(FOLHA, folhas(64));
            m.put(ESPIRITO, espirito(128, 160));
            BufferedImage dig = digitos();
            m.put(DIGITOS, dig);
            // The glow atlas is derived from the same BufferedImage as the sharp one, so cell
            // positions match pixel for pixel.
            m.put(DIGITOS_LUZ, brilhoDe(dig, 12));
            BufferedImage gelo = digitos(GELO);
            m.put(DIGITOS_GELO, gelo);
            m.put(DIGITOS_GELO_LUZ, brilhoDe(gelo, 12));
            return m;
        });
    }

    /** envia a pintura pronta pra GPU. thread de render. false enquanto não acabou. */
    public static boolean garantir() {
        if (pronta) return true;
        preparar();
        CompletableFuture<Map<ResourceLocation, BufferedImage>> f = pintura;
        // Upload only happens on the render thread after painting has finished. Any other call
        // returns false without blocking, so callers poll this every frame.
        if (f == null || !f.isDone() || !RenderSystem.isOnRenderThread()) return false;
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            // join does not wait here because isDone was checked. If the async painting threw,
            // join rethrows a RuntimeException, which lands in the catch below.
            for (Map.Entry<ResourceLocation, BufferedImage> e : f.join().entrySet()) {
                // arte desenhada à mão (assets/<mod>/textures/ambiente/<id>.png) manda;
                // senão a imagem do pincel procedural
                ResourceLocation png = new ResourceLocation(MOD, "textures/ambiente/"
                        + e.getKey().m_135815_().substring("ambiente/".length()) + ".png");
                NativeImage ni = null;
                // The id path "ambiente/lua_corpo" becomes "textures/ambiente/lua_corpo.png". The
                // prefix is cut by its length, so every key in the map must come from id().
                Optional<Resource> r = rm.m_213713_(png);
                if (r.isPresent()) {
                    // A PNG that exists but fails to read or decode leaves ni null, and the
                    // procedural image is used instead.
                    try (InputStream in = r.get().m_215507_()) { ni = NativeImage.m_85058_(in); }
                    catch (Exception ignorado) { ni = null; }
                }
                if (ni == null) ni = nativa(e.getValue());
                DynamicTexture t = new DynamicTexture(ni);
                t.m_117960_(true, false); // suaviza quando o halo é esticado
                tm.m_118495_(e.getKey(), t);
                // Binding right after registering leaves this texture bound on the render thread.
                RenderSystem.bindTexture(t.m_117963_());
            }
            // Set only after every entry has uploaded. Once true, garantir returns immediately and
            // never reads pintura again.
            pronta = true;
        } catch (RuntimeException | LinkageError x) {
            falhou("upload", x);
            // With pintura cleared, the next garantir calls preparar, which repaints every image
            // from scratch. Entries registered before the failure are registered again on that
            // retry.
            pintura = null; // recomeça na próxima chamada, sem estourar no render
        }
        return pronta;
    }

    /** BufferedImage ARGB (straight alpha) pra NativeImage (ABGR). */
    static NativeImage nativa(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        NativeImage ni = new NativeImage(w, h, true);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = img.getRGB(x, y);
            int a = c >>> 24, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            // NativeImage takes the packed int with red and blue swapped relative to
            // BufferedImage, so only those two bytes move. Alpha stays straight, not
            // premultiplied. Example: ARGB 0x80FF8000 becomes 0x800080FF.
            ni.m_84988_(x, y, (a << 24) | (b << 16) | (g << 8) | r);
        }
        return ni;
    }

    static Graphics2D g2(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static Color cor(int rgb, double alfa) {
        // Only the low 24 bits of rgb are used. alfa is clamped to [0, 1] and rounded, so 0.12
        // becomes 31.
        return new Color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                (int) Math.round(Math.max(0, Math.min(1, alfa)) * 255));
    }

    /** olhos + nariz + boca com presas, viram cavado da lua. em fracs do raio. */
    static Shape[] rosto(double c, double R) {
        // The face is authored in units of the disc radius around the origin. This maps it to
        // pixel space: scale by R, then shift to the centre (c, c).
        AffineTransform t = new AffineTransform(R, 0, 0, R, c, c);
        Path2D olhoE = new Path2D.Double(); // olho amendoado (B→C→A)
        olhoE.moveTo(-0.58, -0.02); // cantinho B (baixo, fino)
        olhoE.lineTo(-0.14, -0.12); // cantinho C (alto, fino)
        olhoE.quadTo(-0.30, -0.30, -0.40, -0.46); // A (topo)
        olhoE.closePath();
        Path2D olhoD = new Path2D.Double();
        olhoD.moveTo(0.58, -0.02);
        olhoD.lineTo(0.14, -0.12);
        olhoD.quadTo(0.30, -0.30, 0.40, -0.46);
        olhoD.closePath();
        Path2D nariz = new Path2D.Double(); // nariz triangular, ponta pra cima
        nariz.moveTo(-0.085, 0.130); nariz.lineTo(0.085, 0.130); nariz.lineTo(0.0, -0.030); nariz.closePath();
        Path2D boca = new Path2D.Double();
        // boca de vampiro: sorriso largo com as presas embutidas (patamar 13% abaixo da
        // linha de cima = dente pra baixo, e no lábio de baixo um dente pra cima).
        double w = 0.64;
        // The mouth is one closed path. It runs left to right along the upper lip, fangs included,
        // then back right to left along the lower lip. Each curva and presa starts from where the
        // previous call ended, so the order and the shared x values must line up.
        boca.moveTo(-w, labioCima(-w, w));
        curva(boca, -w, -0.36, true, w);
        presa(boca, -0.36, -0.23, true, w);  // canino esquerdo saindo do lábio
        curva(boca, -0.23, 0.23, true, w);
        presa(boca, 0.23, 0.36, true, w);    // direito
        curva(boca, 0.36, w, true, w);
        curva(boca, w, 0.07, false, w);      // lábio inferior
        presa(boca, 0.07, -0.07, false, w);  // dentinho central do inferior
        curva(boca, -0.07, -w, false, w);
        boca.closePath();
        return new Shape[]{t.createTransformedShape(olhoE), t.createTransformedShape(olhoD),
                t.createTransformedShape(nariz), t.createTransformedShape(boca)};
    }

    /** curva o arco do lábio em n pontinhos. */
    static void curva(Path2D p, double x0, double x1, boolean cima, double w) {
        int n = 10;
        // The loop starts at i = 1 because the path already stands at x0. Repeating that point
        // would add a zero-length segment.
        for (int i = 1; i <= n; i++) {
            double x = x0 + (x1 - x0) * i / n;
            p.lineTo(x, cima ? labioCima(x, w) : labioBaixo(x, w));
        }
    }

    /** a presa: trapézio que sai do lábio, desce (ou sobe) 0.13 e volta ao lábio em x1.
     *  a ponta é 12% mais estreita de cada lado que a base. */
    static void presa(Path2D p, double x0, double x1, boolean cima, double w) {
        // Image y grows downward. +0.13 pushes an upper fang down into the mouth, and −0.13 pushes
        // a lower tooth up. Example at x = ±0.3: the upper lip is ≈ 0.287, the fang tip ≈ 0.417,
        // and the lower lip ≈ 0.518, so upper fangs never touch the lower lip.
        double d = cima ? 0.13 : -0.13;
        // e takes the sign of x1 − x0, so the tip narrows inward whether the tooth is traced left
        // to right or right to left. Example: from −0.36 to −0.23, e ≈ 0.0156.
        double e = (x1 - x0) * 0.12; // 12% da largura por lado
        double y0 = cima ? labioCima(x0, w) : labioBaixo(x0, w);
        double y1 = cima ? labioCima(x1, w) : labioBaixo(x1, w);
        p.lineTo(x0 + e, y0 + d);
        p.lineTo(x1 - e, y1 + d);
        p.lineTo(x1, y1);
    }
    // x vai de -w a +w: ±w = cantos da boca, 0 = centro.
    // superior: mais baixo no centro, sobe pros cantos.
    static double labioCima(double x, double w) { double u = x / w; return 0.17 + 0.15 * (1 - u * u); }
    // inferior: fundo no centro (cava), sobe pros cantos.
    static double labioBaixo(double x, double w) { double u = x / w; return 0.19 + 0.42 * Math.max(0, 1 - u * u); }

    // ═══════════ lua-corpo ═══════════

    static BufferedImage luaCorpo(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        double c = n / 2.0, R = n * 0.455;

        // disco base: amarelo claro no centro → laranja → laranja escuro → vermelho-escuro na borda
        Ellipse2D disco = new Ellipse2D.Double(c - R, c - R, R * 2, R * 2);
        g.setPaint(new RadialGradientPaint(new Point2D.Double(c, c), (float) R,
                new Point2D.Double(c - R * 0.32, c - R * 0.36),
                new float[]{0f, 0.45f, 0.82f, 1f},
                new Color[]{cor(0xFFC865, 1), cor(0xF38422, 1), cor(0xB4480F, 1), cor(0x5E1D05, 1)},
                MultipleGradientPaint.CycleMethod.NO_CYCLE));
        g.fill(disco);

        // Everything up to setClip(clip0) is clipped to the disc. This includes the grains and the
        // full-image shadow fill.
        Shape clip0 = g.getClip();
        g.clip(disco);
        // gomos da abóbora: faixas claras largas com fios escuros, mais largas no centro
        for (int i = -3; i <= 3; i++) {
            double k = i / 3.6;
            double rx = Math.max(3, R * (0.24 + 0.66 * (1 - Math.abs(k))));
            double cx = c + k * R * 0.6;
            g.setStroke(new BasicStroke((float) (n * 0.034)));
            g.setColor(cor(0xFFB252, 0.12));
            g.draw(new Ellipse2D.Double(cx - rx * 0.9, c - R * 1.03, 2 * rx * 0.9, 2 * R * 1.03));
            g.setStroke(new BasicStroke((float) (n * 0.012)));
            g.setColor(cor(0x6E2406, 0.42));
            g.draw(new Ellipse2D.Double(cx - rx, c - R * 1.03, rx * 2, 2 * R * 1.03));
        }

        // manchas de sombra circulares, suaves nas bordas
        Random rnd = new Random(1031);
        for (int i = 0; i < 16; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads spots evenly over the disc's area instead of crowding them
            // at the centre.
            double r = Math.sqrt(rnd.nextDouble()) * R * 0.85;
            double s = n * (0.02 + 0.05 * rnd.nextDouble());
            double x = c + Math.cos(a) * r, y = c + Math.sin(a) * r;
            g.setPaint(new RadialGradientPaint(new Point2D.Double(x, y), (float) s,
                    new float[]{0f, 0.7f, 1f},
                    new Color[]{cor(0x6A2408, 0.22), cor(0x6A2408, 0.1), cor(0x6A2408, 0f)}));
            g.fill(new Ellipse2D.Double(x - s, y - s, s * 2, s * 2));
            g.setColor(cor(0xFFD890, 0.1));
            g.setStroke(new BasicStroke((float) (n * 0.004)));
            g.draw(new Ellipse2D.Double(x - s * 0.8 - 1, y - s * 0.8 - 1, s * 1.6, s * 1.6));
        }

        // grãos finos
        for (int i = 0; i < 420; i++) {
            double x = c + (rnd.nextDouble() * 2 - 1) * R, y = c + (rnd.nextDouble() * 2 - 1) * R;
            double s = 0.6 + rnd.nextDouble() * 1.6;
            g.setColor(rnd.nextBoolean() ? cor(0x5A1C04, 0.1) : cor(0xFFD38A, 0.07));
            g.fill(new Ellipse2D.Double(x, y, s, s));
        }
        // escurece o lado de baixo/direita (sombra do próprio disco)
        g.setPaint(new RadialGradientPaint(new Point2D.Double(c + R * 0.55, c + R * 0.6),
                (float) (R * 1.25), new float[]{0f, 0.55f, 1f},
                new Color[]{cor(0x1A0410, 0.55), cor(0x1A0410, 0.22), cor(0x1A0410, 0f)}));
        g.fillRect(0, 0, n, n);

        // rosto por cima da textura, ainda dentro do clip do disco, com borda escura
        Shape[] rosto = rosto(c, R);
        for (Shape s : rosto) {
            // duas camadas: parede clara deslocada pra baixo/direita e a cavidade escura por
            // cima. assim a boca tem profundidade, não parece uma mancha plana.
            java.awt.geom.Area parede = new java.awt.geom.Area(
                    AffineTransform.getTranslateInstance(n * 0.006, n * 0.010)
                            .createTransformedShape(s));
            g.setColor(cor(0xFFD27E, 1)); // pálido
            g.fill(parede);
            g.setColor(cor(0x2A0802, 1)); // cavidade quase preta
            g.fill(s);
            g.setColor(cor(0x8C3208, 0.9)); // bordinha laranja escura
            g.setStroke(new BasicStroke((float) (n * 0.006), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(s);
        }
        g.setClip(clip0);
        // contorno escuro do disco
        g.setStroke(new BasicStroke((float) (n * 0.008)));
        g.setColor(cor(0x3C1003, 0.85));
        g.draw(disco);

        // cabinho no topo
        Path2D cab = new Path2D.Double();
        cab.moveTo(c - n * 0.035, c - R * 0.96);
        cab.curveTo(c - n * 0.02, c - R * 1.06, c + n * 0.03, c - R * 1.12, c + n * 0.075, c - R * 1.13);
        cab.lineTo(c + n * 0.088, c - R * 1.05);
        cab.curveTo(c + n * 0.045, c - R * 1.04, c + n * 0.030, c - R * 1.00, c + n * 0.030, c - R * 0.94);
        cab.closePath();
        g.setPaint(new GradientPaint((float) c, (float) (c - R * 1.13), cor(0x6B6A24, 1),
                (float) c, (float) (c - R * 0.94), cor(0x2F2A0C, 1)));
        g.fill(cab);
        g.dispose();
        return img;
    }

    /**
     * luz das cavidades do rosto: gradiente amarelo → laranja em cada forma,
     * com um halo borrado por baixo.
     */
    static BufferedImage luaLuz(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        // c and R must match luaCorpo exactly, with the 0.455 factor and the same n, so the glow
        // lands on the carved face.
        double c = n / 2.0, R = n * 0.455;
        for (Shape s : rosto(c, R)) {
            java.awt.geom.Rectangle2D b = s.getBounds2D();
            g.setPaint(new RadialGradientPaint(
                    new Point2D.Double(b.getCenterX(), b.getCenterY() + b.getHeight() * 0.15),
                    (float) Math.max(b.getWidth(), b.getHeight()) * 0.7f,
                    new float[]{0f, 0.6f, 1f},
                    new Color[]{cor(0xFFF6C4, 1), cor(0xFFC04A, 1), cor(0xFF7A1A, 1)}));
            g.fill(s);
        }
        g.dispose();
        // halo borrado por baixo, forma nítida por cima
        BufferedImage halo = desfocar(img, 9, 3);
        Graphics2D h = g2(halo);
        h.drawImage(img, 0, 0, null);
        h.dispose();
        return halo;
    }

    /** halo radial branco: alfa cai do centro pra borda, com um pico fino no meio. */
    static BufferedImage brilho(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        // (n − 1)/2 puts the centre between pixel centres, so the glow is symmetric. Pixels at r ≥
        // 1 are fully clear.
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double r = Math.hypot(x - c, y - c) / c;
            // Broad falloff plus a narrow peak. At the centre a = 1.0; at r = 0.5, a ≈ 0.75 ×
            // 0.218 ≈ 0.16, so alpha ≈ 42.
            double a = r >= 1 ? 0 : Math.pow(1 - r, 2.2) * 0.75 + Math.exp(-r * r * 40) * 0.25;
            img.setRGB(x, y, (int) Math.round(Math.min(1, a) * 255) << 24 | 0xFFFFFF);
        }
        return img;
    }

    // ═══════════ espírito da abóbora ═══════════
    // vulto com domo no alto, cauda ondulada, 2 olhos + boca.

    static BufferedImage espirito(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        double cx = w / 2.0, topo = h * 0.14, raio = w * 0.27, base = h * 0.8;

        // corpo: domo no alto + cauda ondulada embaixo
        Path2D corpo = new Path2D.Double();
        corpo.moveTo(cx - raio, topo + raio);
        corpo.curveTo(cx - raio, topo - raio * 0.35, cx + raio, topo - raio * 0.35, cx + raio, topo + raio);
        corpo.curveTo(cx + raio * 1.05, base - h * 0.20, cx + raio * 1.25, base - h * 0.05, cx + raio * 1.15, base);
        // rabo de 4 ondas
        int ondas = 4;
        double x0 = cx + raio * 1.15, x1 = cx - raio * 1.15;
        // The tail runs from right to left, matching the path's direction. Odd waves bulge below
        // the base and even ones curve back above it.
        for (int i = 1; i <= ondas; i++) {
            double xa = x0 + (x1 - x0) * (i - 0.5) / ondas, xb = x0 + (x1 - x0) * i / ondas;
            corpo.quadTo(xa, base + (i % 2 == 0 ? -h * 0.07 : h * 0.07), xb, base + (i % 2 == 0 ? h * 0.01 : -h * 0.03));
        }
        corpo.curveTo(cx - raio * 1.25, base - h * 0.05, cx - raio * 1.05, base - h * 0.20, cx - raio, topo + raio);
        corpo.closePath();

        // brilho azul claro por baixo + corpo esbranquiçado por cima
        BufferedImage brilho = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gb = g2(brilho);
        gb.setColor(cor(0xB8C8FF, 0.9));
        gb.fill(corpo);
        gb.dispose();
        // Blur radius 7 over 3 passes spreads the blue glow up to 21 px beyond the body.
        g.drawImage(desfocar(brilho, 7, 3), 0, 0, null);

        g.setPaint(new GradientPaint((float) cx, (float) topo, cor(0xFFFFFF, 0.95),
                (float) cx, (float) base, cor(0xCFC4FF, 0.55)));
        g.fill(corpo);

        // olhos + boca escuros
        g.setColor(cor(0x1A0F2E, 1));
        double oy = topo + raio * 0.9;
        g.fill(new Ellipse2D.Double(cx - raio * 0.55, oy - raio * 0.28, raio * 0.36, raio * 0.52));
        g.fill(new Ellipse2D.Double(cx + raio * 0.19, oy - raio * 0.28, raio * 0.36, raio * 0.52));
        g.fill(new Ellipse2D.Double(cx - raio * 0.14, oy + raio * 0.48, raio * 0.28, raio * 0.36));
        g.dispose();
        return img;
    }

    // ═══════════ nuvens ═══════════
    // campo de nuvens tileável em X. densidade por metaballs gaussianos (com cópias
    // ±largura pra emendar na horizontal) → alpha = contorno fofo de nuvem.
    // Cores neutras (branco).

    static BufferedImage nuvem(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Random rnd = new Random(4242);
        int nb = 46; // nuvens concentradas na faixa central
        double[][] blobs = new double[nb][]; // {cx, cy, rx, ry, peso}
        for (int i = 0; i < nb; i++) {
            blobs[i] = new double[]{w * rnd.nextDouble(), h * (0.38 + 0.28 * rnd.nextDouble()),
                    w * (0.03 + 0.06 * rnd.nextDouble()), h * (0.08 + 0.12 * rnd.nextDouble()),
                    0.30 + 0.60 * rnd.nextDouble()};
        }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double a = 0;
            // Each blob is evaluated at −w, 0 and +w, so a blob near one side also feeds the other
            // and the strip tiles in X. One copy per side is enough because the widest reach is 3
            // × 0.09w = 0.27w, which is less than w.
            for (double[] b : blobs) for (int wrap = -1; wrap <= 1; wrap++) {
                double dx = (x - b[0] - wrap * w) / b[2], dy = (y - b[1]) / b[3];
                // Beyond 3 radii the gaussian is at most exp(−9) ≈ 0.0001, so it is skipped. Each
                // pixel still checks 46 × 3 = 138 terms.
                if (Math.abs(dx) < 3 && Math.abs(dy) < 3) a += b[4] * Math.exp(-(dx * dx + dy * dy));
            }
            // esmaece pra cima e pra baixo (seno ao quadrado), sem corte na borda da imagem
            double v = Math.sin(Math.PI * y / (h - 1));
            // Example: a density of 2.0 gives 2.0 × 0.6 = 1.2, capped at 0.90, then scaled by v²
            // for the row.
            a = Math.min(0.90, a * 0.60) * v * v; // teto de alfa, sem virar parede branca
            img.setRGB(x, y, (int) Math.round(a * 255) << 24 | 0xFFFFFF);
        }
        return img;
    }

    // ═══════════ morcegos ═══════════
    // 4 frames de batida de asa, pintados juntos na mesma folha.

    static BufferedImage morcegos(int n) {
        BufferedImage img = new BufferedImage(n * 4, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        // Positive values raise the wings. The sheet has exactly 4 frames, each n pixels wide at x
        // = f × n.
        double[] angulos = {38, 8, -30, 4}; // graus relativos à horizontal
        for (int f = 0; f < 4; f++) {
            double cx = f * n + n / 2.0, cy = n * 0.52;
            Area corpo = new Area(new Ellipse2D.Double(cx - n * 0.07, cy - n * 0.10, n * 0.14, n * 0.24));
            corpo.add(new Area(new Ellipse2D.Double(cx - n * 0.055, cy - n * 0.19, n * 0.11, n * 0.11)));
            // orelhas: duas lanças na cabeça
            Path2D orelhas = new Path2D.Double();
            orelhas.moveTo(cx - n * 0.05, cy - n * 0.15); orelhas.lineTo(cx - n * 0.045, cy - n * 0.25); orelhas.lineTo(cx - n * 0.012, cy - n * 0.17);
            orelhas.moveTo(cx + n * 0.05, cy - n * 0.15); orelhas.lineTo(cx + n * 0.045, cy - n * 0.25); orelhas.lineTo(cx + n * 0.012, cy - n * 0.17);
            corpo.add(new Area(orelhas));
            // asas: uma de cada lado, no ângulo do frame
            for (int lado : new int[]{-1, 1}) corpo.add(new Area(asa(cx, cy - n * 0.04, n, lado, angulos[f])));
            g.setColor(cor(0x120818, 1));
            g.fill(corpo);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(cor(0x4A2A6E, 0.75));
            g.draw(corpo);
            // olhinhos laranja
            g.setColor(cor(0xFF8A2A, 1));
            g.fill(new Ellipse2D.Double(cx - n * 0.03, cy - n * 0.16, n * 0.018, n * 0.018));
            g.fill(new Ellipse2D.Double(cx + n * 0.012, cy - n * 0.16, n * 0.018, n * 0.018));
        }
        g.dispose();
        return img;
    }

    /** uma asa: ossos ao longo da borda de cima + membrana em arcos entre as pontas dos dedos. */
    static Shape asa(double ox, double oy, int n, int lado, double grau) {
        double a = Math.toRadians(grau);
        Path2D p = new Path2D.Double();
        double[][] ossos = {{0.06, 0.0}, {0.22, -0.05}, {0.46, 0.02}};
        // The first finger point equals the last bone point, so the membrane starts exactly at the
        // wing tip.
        double[][] dedos = {{0.46, 0.02}, {0.36, 0.16}, {0.24, 0.14}, {0.13, 0.17}, {0.06, 0.10}};
        p.moveTo(ox + lado * n * 0.04, oy);
        for (double[] o : ossos) { double[] q = gira(o[0], o[1], a); p.lineTo(ox + lado * q[0] * n, oy + q[1] * n); }
        for (int i = 1; i < dedos.length; i++) {
            double[] q0 = gira(dedos[i - 1][0], dedos[i - 1][1], a), q1 = gira(dedos[i][0], dedos[i][1], a);
            // membrana: arco entre duas pontas, controle puxado pra cima
            double mx = (q0[0] + q1[0]) / 2, my = (q0[1] + q1[1]) / 2 - 0.05;
            p.quadTo(ox + lado * mx * n, oy + my * n, ox + lado * q1[0] * n, oy + q1[1] * n);
        }
        p.closePath();
        return p;
    }

    /**
     * Rotation in screen coordinates, where y points down. A positive angle lifts the +x tip
     * upward: (1, 0) goes to (cos a, −sin a). lado then mirrors only x, so both wings rise
     * together.
     */
    static double[] gira(double x, double y, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{x * c + y * s, y * c - x * s};
    }

    // ═══════════ bruxa ═══════════
    // vassoura + chapéu pontudo + gato atrás. silhueta escura com contorno.

    static BufferedImage bruxa(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        // All parts are merged into one Area, so the outline stroke traces only the outer
        // silhouette, not the overlaps between parts.
        Area s = new Area();
        s.add(new Area(new RoundRectangle2D.Double(w * 0.16, h * 0.70, w * 0.80, h * 0.035, 6, 6))); // cabo
        Path2D cerdas = new Path2D.Double();
        cerdas.moveTo(w * 0.20, h * 0.69); cerdas.curveTo(w * 0.12, h * 0.62, w * 0.05, h * 0.60, w * 0.01, h * 0.58);
        cerdas.lineTo(w * 0.03, h * 0.70); cerdas.lineTo(w * 0.0, h * 0.78); cerdas.lineTo(w * 0.04, h * 0.84);
        cerdas.curveTo(w * 0.10, h * 0.82, w * 0.15, h * 0.79, w * 0.20, h * 0.75); cerdas.closePath();
        s.add(new Area(cerdas));
        Path2D manto = new Path2D.Double(); // manto/pose sentada
        manto.moveTo(w * 0.55, h * 0.32); manto.curveTo(w * 0.47, h * 0.36, w * 0.38, h * 0.44, w * 0.25, h * 0.50);
        manto.lineTo(w * 0.31, h * 0.56); manto.lineTo(w * 0.24, h * 0.62); manto.lineTo(w * 0.35, h * 0.64);
        manto.curveTo(w * 0.45, h * 0.70, w * 0.56, h * 0.72, w * 0.62, h * 0.70); manto.lineTo(w * 0.64, h * 0.52); manto.closePath();
        s.add(new Area(manto));
        Path2D braco = new Path2D.Double(); // braço agarrando o cabo
        braco.moveTo(w * 0.58, h * 0.40); braco.lineTo(w * 0.72, h * 0.62); braco.lineTo(w * 0.76, h * 0.70);
        braco.lineTo(w * 0.70, h * 0.71); braco.lineTo(w * 0.55, h * 0.48); braco.closePath();
        s.add(new Area(braco));
        s.add(new Area(new Ellipse2D.Double(w * 0.52, h * 0.70, w * 0.09, h * 0.09))); // perna dobrada

        // cabeça de perfil, nariz pra direita
        s.add(new Area(new Ellipse2D.Double(w * 0.535, h * 0.20, w * 0.075, h * 0.15)));
        Path2D nariz = new Path2D.Double();
        nariz.moveTo(w * 0.60, h * 0.25); nariz.quadTo(w * 0.66, h * 0.27, w * 0.645, h * 0.31); nariz.lineTo(w * 0.60, h * 0.30); nariz.closePath();
        s.add(new Area(nariz));
        Path2D cabelo = new Path2D.Double(); // cabelo ao vento
        cabelo.moveTo(w * 0.54, h * 0.22); cabelo.curveTo(w * 0.46, h * 0.28, w * 0.42, h * 0.38, w * 0.36, h * 0.40);
        cabelo.lineTo(w * 0.46, h * 0.36); cabelo.lineTo(w * 0.40, h * 0.44); cabelo.curveTo(w * 0.50, h * 0.38, w * 0.55, h * 0.30, w * 0.56, h * 0.28);
        cabelo.closePath();
        s.add(new Area(cabelo));
        Path2D chapeu = new Path2D.Double(); // cone do chapéu com a ponta pra trás
        chapeu.moveTo(w * 0.49, h * 0.22); chapeu.lineTo(w * 0.66, h * 0.20); chapeu.lineTo(w * 0.61, h * 0.17);
        chapeu.curveTo(w * 0.60, h * 0.10, w * 0.55, h * 0.04, w * 0.46, h * 0.02);
        chapeu.curveTo(w * 0.50, h * 0.07, w * 0.54, h * 0.11, w * 0.55, h * 0.17); chapeu.closePath();
        s.add(new Area(chapeu));

        // gato, atrás e à esquerda, na vassoura
        double gx = w * 0.27, gy = h * 0.70;
        Area gato = new Area(new Ellipse2D.Double(gx - w * 0.045, gy - h * 0.11, w * 0.075, h * 0.11));
        gato.add(new Area(new Ellipse2D.Double(gx - w * 0.010, gy - h * 0.17, w * 0.045, h * 0.075)));
        Path2D orelhas = new Path2D.Double();
        orelhas.moveTo(gx - w * 0.005, gy - h * 0.15); orelhas.lineTo(gx + w * 0.002, gy - h * 0.20); orelhas.lineTo(gx + w * 0.014, gy - h * 0.16);
        orelhas.moveTo(gx + w * 0.020, gy - h * 0.16); orelhas.lineTo(gx + w * 0.032, gy - h * 0.20); orelhas.lineTo(gx + w * 0.036, gy - h * 0.14);
        gato.add(new Area(orelhas));
        Path2D rabo = new Path2D.Double();
        rabo.moveTo(gx - w * 0.040, gy - h * 0.03); rabo.curveTo(gx - w * 0.090, gy - h * 0.06, gx - w * 0.070, gy - h * 0.22, gx - w * 0.110, gy - h * 0.24);
        rabo.lineTo(gx - w * 0.100, gy - h * 0.20); rabo.curveTo(gx - w * 0.060, gy - h * 0.18, gx - w * 0.075, gy - h * 0.06, gx - w * 0.035, gy - h * 0.055);
        rabo.closePath();
        gato.add(new Area(rabo));
        s.add(gato);

        g.setColor(cor(0x0E0614, 1));
        g.fill(s);
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(cor(0x5A3480, 0.70)); // contorno violeta sutil, vê-se o desenho na noite
        g.draw(s);
        // The eye is filled after the outline, so the stroke never covers it.
        g.setColor(cor(0xFFB030, 1));    // olho âmbar
        g.fill(new Ellipse2D.Double(gx + w * 0.012, gy - h * 0.145, w * 0.008, h * 0.016));
        g.dispose();
        return img;
    }

    // ═══════════ folhas ═══════════
    // 2 folhas de outono: laranja recortada (5 pontas) e dourada (3 pontas), com nervuras.

    static BufferedImage folhas(int n) {
        BufferedImage img = new BufferedImage(n * 2, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        int[][] cores = {{0xF07A2A, 0x8C2E10}, {0xD6A12A, 0x7A4512}};
        for (int f = 0; f < 2; f++) {
            double cx = f * n + n / 2.0, cy = n * 0.52, R = n * 0.42;
            Path2D p = new Path2D.Double();
            // estrela radial: lóbulos em torno do cabo
            int lob = f == 0 ? 5 : 3;                  // 5 pontas ou 3
            double abre = f == 0 ? Math.PI * 0.82 : Math.PI * 0.62;
            double dentro = f == 0 ? 0.50 : 0.66;      // fundo entre lóbulos
            for (int i = 0; i <= lob * 2; i++) {
                double a = -Math.PI / 2 - abre + 2 * abre * i / (lob * 2);
                double r = i % 2 == 0 ? R : R * dentro;
                double x = cx + Math.cos(a) * r, y = cy + Math.sin(a) * r * 0.95;
                // 2 × lob + 1 points from −π/2 − abre to −π/2 + abre, alternating between tip and
                // notch. Example with 5 lobes: a step of 0.164π ≈ 29.5°, starting and ending on a
                // tip.
                if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
            }
            p.lineTo(cx + n * 0.02, cy + R * 0.55); p.lineTo(cx - n * 0.02, cy + R * 0.55);
            p.closePath();
            g.setPaint(new GradientPaint((float) cx, (float) (cy - R), cor(cores[f][0], 1),
                    (float) cx, (float) (cy + R), cor(cores[f][1], 1)));
            g.fill(p);
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(cor(cores[f][1], 0.9));
            g.draw(p);
            // nervuras: do cabo pra cada ponta
            g.setStroke(new BasicStroke(1.2f));
            for (int i = 0; i < lob; i++) {
                double a = -Math.PI / 2 + (i - (lob - 1) / 2.0) * (f == 0 ? 0.62 : 0.80);
                g.draw(new Line2D.Double(cx, cy + R * 0.3, cx + Math.cos(a) * R * 0.85, cy + Math.sin(a) * R * 0.85));
            }
            g.setStroke(new BasicStroke(2f));
            g.draw(new Line2D.Double(cx, cy + R * 0.3, cx, cy + R * 0.85)); // cabo
        }
        g.dispose();
        return img;
    }
    // ═══════════ texto-logo ═══════════
    // gera uma textura por string: glifos → outline vetorial, contorno grosso + miolo.
    // Opcionalmente um halo âmbar atrás. Cache por texto+estilo, devolve o id e a
    // relação de aspecto.

    public record Texto(ResourceLocation id, float aspecto) {}

    private static final Map<String, Texto> TEXTOS = new LinkedHashMap<>();
    private static int textoN = 0;

    /** id da textura de {@code s} já montada na GPU. {@code estilo} 0 = âmbar com halo,
     *  outros = lilás sem halo. null se falhar. */
    public static Texto texto(String s, int estilo) {
        // The cache key pairs style and text, so the same string in two styles gets two textures.
        String chave = estilo + "|" + s;
        Texto t = TEXTOS.get(chave);
        if (t != null) return t;
        try {
            Font f = new Font(Font.SANS_SERIF, Font.BOLD, 64);
            BufferedImage medir = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gm = g2(medir);
            GlyphVector gv = f.createGlyphVector(gm.getFontRenderContext(), s);
            gm.dispose();
            Rectangle2D b = gv.getVisualBounds();
            // 28 px covers the halo blur spread of 3 passes × radius 9 = 27 px, plus room for the
            // dark outline stroke.
            int pad = 28;
            // Width is capped at 4096 px. The aspect ratio is taken from the capped width.
            int w = Math.min(4096, (int) Math.ceil(b.getWidth()) + pad * 2);
            int h = (int) Math.ceil(b.getHeight()) + pad * 2;
            // Moves the glyph's visual top-left to (pad, pad). Visual bounds can start at a
            // negative x or y relative to the baseline.
            Shape forma = AffineTransform.getTranslateInstance(pad - b.getX(), pad - b.getY())
                    .createTransformedShape(gv.getOutline());

            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = g2(img);
            if (estilo == 0) { // halo âmbar translúcido atrás
                BufferedImage halo = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gh = g2(halo);
                gh.setColor(cor(0xFF8A2A, 0.85));
                gh.setStroke(new BasicStroke(10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                gh.draw(forma); gh.fill(forma);
                gh.dispose();
                g.drawImage(desfocar(halo, 9, 3), 0, 0, null);
            }
            // contorno escuro grosso + miolo com gradiente vertical
            g.setStroke(new BasicStroke(estilo == 0 ? 9f : 7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(cor(estilo == 0 ? 0x1C0604 : 0x140820, 1));
            g.draw(forma);
            java.awt.geom.Rectangle2D fb = forma.getBounds2D();
            g.setPaint(estilo == 0
                    ? new LinearGradientPaint((float) fb.getCenterX(), (float) fb.getMinY(),
                            (float) fb.getCenterX(), (float) fb.getMaxY(),
                            new float[]{0f, 0.55f, 1f},
                            new Color[]{cor(0xFFF6D8, 1), cor(0xFFD88A, 1), cor(0xFFA648, 1)})
                    : new GradientPaint((float) fb.getCenterX(), (float) fb.getMinY(), cor(0xF4EAFF, 1),
                            (float) fb.getCenterX(), (float) fb.getMaxY(), cor(0xC9A8FF, 1)));
            g.fill(forma);
            g.dispose();

            DynamicTexture tex = new DynamicTexture(nativa(img));
            tex.m_117960_(true, false);
            // The counter never goes back, so ids are not reused even after eviction.
            ResourceLocation id = id("texto_" + (textoN++));
            Minecraft.m_91087_().m_91097_().m_118495_(id, tex);
            // This registers and binds a GPU texture, so texto has to run on the render thread.
            // TEXTOS and textoN are not synchronized.
            RenderSystem.bindTexture(tex.m_117963_());
            // The aspect ratio is pixel width over height of the padded image.
            t = new Texto(id, (float) w / h);
            TEXTOS.put(chave, t);
            // LinkedHashMap is in insertion order and get does not reorder it, so eviction is
            // first-in-first-out, not least-recently-used. The evicted texture is released, and a
            // Texto a caller still holds then points at a freed id.
            if (TEXTOS.size() > 24) { // despeja o mais velho pra não inchar a VRAM
                Iterator<Map.Entry<String, Texto>> it = TEXTOS.entrySet().iterator();
                Map.Entry<String, Texto> velho = it.next();
                it.remove();
                Minecraft.m_91087_().m_91097_().m_118513_(velho.getValue().id());
            }
            return t;
        } catch (RuntimeException | LinkageError e) {
            falhou("texto", e);
            return null;
        }
    }

    // ═════════ números do timer: glifos 0-9 e ':' ═════════
    // Uma textura só (atlas), 11 células. O relevo já vem pintado aqui: borda escura,
    // miolo em gradiente vertical, sombra por dentro e face clara por cima.
    public static final ResourceLocation DIGITOS = id("digitos");
    public static final ResourceLocation DIGITOS_LUZ = id("digitos_luz");

    /** mesma atlas, versão gelada: cristal de gelo com rachaduras e brilhos. */
    public static final ResourceLocation DIGITOS_GELO = id("digitos_gelo");
    public static final ResourceLocation DIGITOS_GELO_LUZ = id("digitos_gelo_luz");
    public static final String GLIFOS = "0123456789:";
    /**
     * Public cell size for callers sampling the atlas. The u range of glyph i is i/11 to (i +
     * 1)/11.
     */
    public static final int CELULA_L = 128;
    public static final int CELULA_A = 192;

    // paleta: borda escura, miolo (topo, meio, base), sombra interna, face clara.
    static final int[] ABOBORA = {0x2A0B04, 0xFFE795, 0xFF9A2C, 0xD24A0C, 0x7A2606, 0xFFF4CC};

    // gelo: borda azul-escura, miolo branco → azul claro, sombra azul, face branca.
    static final int[] GELO = {0x0B2342, 0xFFFFFF, 0xD7EFFF, 0x7FB8E8, 0x2C5F96, 0xFFFFFF};

    static BufferedImage digitos() { return digitos(ABOBORA); }

    static BufferedImage digitos(int[] pal) {
        // This is an identity check, so only the GELO array itself gets cracks and sparkles. An
        // equal copy of that array would not.
        boolean gelo = pal == GELO; // gelo ganha rachaduras e brilhos por cima
        // Atlas layout: 11 cells of 128 × 192, giving 1408 × 192. Glyph i of GLIFOS sits at x = i
        // × 128.
        int W = CELULA_L * GLIFOS.length(), H = CELULA_A;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 168);

        for (int i = 0; i < GLIFOS.length(); i++) {
            String ch = GLIFOS.substring(i, i + 1);
            GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), ch);
            Shape s0 = gv.getOutline();
            Rectangle2D b = s0.getBounds2D();
            // escala pra caber na célula com margem (o '1' é estreito, o '0' mais largo)
            double alvoA = H * 0.78;
            // Fit by whichever limit is tighter: height 0.78 × 192 ≈ 149.8 px, or width 128 − 22 =
            // 106 px. max(1, …) avoids dividing by zero for an empty outline.
            double esc = Math.min(alvoA / Math.max(1, b.getHeight()),
                    (CELULA_L - 22) / Math.max(1, b.getWidth()));
            // The colon is held to 55% of the target height, about 82 px, so it does not grow to
            // digit height.
            if (ch.equals(":")) esc = Math.min(esc, alvoA * 0.55 / Math.max(1, b.getHeight()));
            // The transforms apply to points in reverse order: first centre the glyph bounds on
            // the origin, then scale, then move to the cell centre.
            AffineTransform t = new AffineTransform();
            t.translate(i * CELULA_L + CELULA_L / 2.0, H / 2.0);
            t.scale(esc, esc);
            t.translate(-b.getCenterX(), -b.getCenterY());
            Shape s = t.createTransformedShape(s0);
            java.awt.geom.Rectangle2D sb = s.getBounds2D();

            // borda escura
            g.setStroke(new BasicStroke(13f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(cor(pal[0], 1));
            g.draw(s);

            // miolo: degradê vertical de pal[1] (topo) a pal[3] (base)
            g.setPaint(new LinearGradientPaint((float) sb.getCenterX(), (float) sb.getMinY(),
                    (float) sb.getCenterX(), (float) sb.getMaxY(), new float[]{0f, 0.45f, 1f},
                    new Color[]{cor(pal[1], 1), cor(pal[2], 1), cor(pal[3], 1)}));
            g.fill(s);

            // sombreado por dentro: contorno escuro deslocado pra baixo, face clara pra cima
            Shape clip0 = g.getClip();
            // The clip keeps the inner shadow and highlight strokes, and the ice cracks, inside
            // the glyph and within its own cell.
            g.clip(s);
            g.setStroke(new BasicStroke(9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(cor(pal[4], 0.55));
            g.draw(AffineTransform.getTranslateInstance(4, 5).createTransformedShape(s));
            g.setColor(cor(pal[5], gelo ? 0.60 : 0.45));
            g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(AffineTransform.getTranslateInstance(-3, -4).createTransformedShape(s));

            if (gelo) { // rachaduras + brilhos de gelo, pintados por cima do miolo
                // A fixed seed per glyph makes the ice pattern identical on every run and for
                // every cell.
                Random r = new Random(4401 + i); // seed por dígito, sempre o mesmo desenho
                g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int k = 0; k < 5; k++) { // cada rachadura: uma fenda curta quebrada
                    double x0 = sb.getMinX() + r.nextDouble() * sb.getWidth();
                    double y0 = sb.getMinY() + r.nextDouble() * sb.getHeight();
                    double a = r.nextDouble() * Math.PI;
                    Path2D fr = new Path2D.Double();
                    fr.moveTo(x0, y0);
                    double x = x0, y = y0;
                    // Each crack is 4 steps of 14 px, at most 56 px long. The angle changes by up
                    // to ±0.45 rad per step.
                    for (int j = 0; j < 4; j++) { // passos de 14px, desvia até ~26° por passo
                        a += (r.nextDouble() - 0.5) * 0.9;
                        x += Math.cos(a) * 14;
                        y += Math.sin(a) * 14;
                        fr.lineTo(x, y);
                    }
                    g.setColor(cor(0xFFFFFF, 0.55));
                    g.draw(fr);
                }
                for (int k = 0; k < 60; k++) { // pontinhos de brilho
                    double x = sb.getMinX() + r.nextDouble() * sb.getWidth();
                    double y = sb.getMinY() + r.nextDouble() * sb.getHeight();
                    double d = 1.2 + r.nextDouble() * 2.2;
                    g.setColor(cor(0xFFFFFF, 0.35 + 0.40 * r.nextDouble()));
                    g.fill(new Ellipse2D.Double(x, y, d, d));
                }
            }
            g.setClip(clip0);
        }
        g.dispose();
        return img;
    }

    /** versão só-brilho: branco pleno no alfa da atlas, borrado. */
    static BufferedImage brilhoDe(BufferedImage src, int raio) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage m = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            m.setRGB(x, y, (src.getRGB(x, y) & 0xFF000000) | 0x00FFFFFF);
        return desfocar(m, raio, 3);
    }

    /** blur-de-caixa 2D em passes (≈ gaussiano), com premultiplicação (não vaza borda transparente) */
    static BufferedImage desfocar(BufferedImage src, int raio, int passes) {
        int w = src.getWidth(), h = src.getHeight();
        float[][] c = new float[4][w * h]; // a, r, g, b premultiplicados
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int p = src.getRGB(x, y), i = y * w + x;
            float a = (p >>> 24) / 255f;
            // Colour is premultiplied by alpha before blurring. Otherwise the RGB of fully
            // transparent pixels, which is arbitrary, would bleed into visible edges.
            c[0][i] = a; c[1][i] = ((p >> 16) & 255) / 255f * a; c[2][i] = ((p >> 8) & 255) / 255f * a; c[3][i] = (p & 255) / 255f * a;
        }
        float[] tmp = new float[w * h];
        // Each pass runs horizontal into tmp, then vertical back into the channel, so the result
        // always lands in c. tmp can be shared across channels because every pass overwrites all
        // of it. Three box passes give a gaussian-like falloff that reaches up to passes × raio
        // pixels, for example 3 × 9 = 27.
        for (int pass = 0; pass < passes; pass++) for (float[] ch : c) {
            caixa(ch, tmp, w, h, raio, true);
            caixa(tmp, ch, w, h, raio, false);
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w * h; i++) {
            // Summing floats over repeated passes can drift just above 1, so alpha is clamped
            // before it is used as a divisor and packed.
            float a = Math.min(1, c[0][i]);
            // A pixel that ends up with alpha near zero gets white RGB instead of a division by
            // almost nothing. Its alpha rounds to 0, so the white never shows, but bilinear
            // filtering of a transparent edge then blends toward white, not black.
            int r = a > 1e-4f ? Math.min(255, Math.round(c[1][i] / a * 255)) : 255;
            int g = a > 1e-4f ? Math.min(255, Math.round(c[2][i] / a * 255)) : 255;
            int b = a > 1e-4f ? Math.min(255, Math.round(c[3][i] / a * 255)) : 255;
            out.setRGB(i % w, i / w, Math.round(a * 255) << 24 | r << 16 | g << 8 | b);
        }
        return out;
    }

    /** uma passada de média móvel (raio r) em linhas (horizontal) ou colunas, com borda repetida */
    static void caixa(float[] in, float[] out, int w, int h, int r, boolean horizontal) {
        int n = horizontal ? w : h, linhas = horizontal ? h : w;
        float inv = 1f / (2 * r + 1);
        for (int l = 0; l < linhas; l++) {
            float soma = 0;
            // The window is primed with the r+1 samples left of and at index 0, with out-of-range
            // indices clamped. Index 0 is counted r+1 times, so the edge pixel repeats instead of
            // fading to zero.
            for (int k = -r; k <= r; k++) soma += in[idx(Math.max(0, Math.min(n - 1, k)), l, w, horizontal)];
            for (int k = 0; k < n; k++) {
                out[idx(k, l, w, horizontal)] = soma * inv;
                // Sliding update: drop the sample that leaves the window and add the one that
                // enters, clamped the same way. This keeps the cost per pixel constant whatever r
                // is. Both clamps are needed for r ≥ n as well. in and out must be different
                // arrays.
                int sai = Math.max(0, k - r), entra = Math.min(n - 1, k + r + 1);
                soma += in[idx(entra, l, w, horizontal)] - in[idx(sai, l, w, horizontal)];
            }
        }
    }

    /**
     * horizontal: k runs along a row and l picks the row. Vertical: k picks the row and l the
     * column. Either way the buffer stays row-major with width w.
     */
    static int idx(int k, int l, int w, boolean horizontal) { return horizontal ? l * w + k : k * w + l; }
}
