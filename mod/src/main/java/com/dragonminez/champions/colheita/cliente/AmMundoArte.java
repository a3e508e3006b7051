package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Graphics2D;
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
 * Artes do MUNDO do ritual do Amanhecer: mascaras BufferedImage pintadas uma
 * vez no worker e enviadas como texturas dinamicas na thread de render.
 */
final class AmMundoArte {
    private AmMundoArte() {}

    // ---------- mascaras do CENARIO (colheita/am_*) ---------------------
    static final ResourceLocation COROA = id("coroa");
    static final ResourceLocation RACHA = id("racha");          // relampago
    static final ResourceLocation FRESTA = id("fresta");        // fenda de luz (o chao abriu)
    static final ResourceLocation SOLRAIOS = id("solraios");
    static final ResourceLocation FEIXE = id("feixe");
    static final ResourceLocation RISCO = id("risco");          // risco de luz que desbota descendo
    static final ResourceLocation ONDA = id("onda");
    static final ResourceLocation PAREDE = id("parede");
    static final ResourceLocation ELO = id("elo");
    static final ResourceLocation CACO = id("caco");
    static final ResourceLocation PLACA = id("placa");
    static final ResourceLocation LANTERNA = id("lanterna");
    static final ResourceLocation CRISTAL = id("cristal");
    // A silhueta do herói (herói de pé): cabeça, chifres, tronco, braços,
    // pernas. Renderizada escura com halo claro na borda e rachaduras.
    static final ResourceLocation SILHUETA = id("silhueta");
    static final ResourceLocation CORPO = id("corpo");
    // Chama: lingua larga na base afunilando pra cima, bordas tremulando.
    static final ResourceLocation CHAMA = id("chama");

    static ResourceLocation id(String n) {
        // garantir() assumes every key lives under colheita/ when it builds the PNG path.
        return new ResourceLocation("dragonminez", "colheita/am_" + n);
    }

    /**
     * null means painting was never started or the last upload failed.
     */
    private static CompletableFuture<Map<ResourceLocation, BufferedImage>> pintura;
    /**
     * volatile so that a reader on another thread sees the write made on the render thread.
     */
    private static volatile boolean pronta; // true apos o envio das mascaras

    /** Artes do mundo + base comum prontas. */
    static boolean pronta() {
        return pronta && ColheitaArte.pronta();
    }

    /** Inicia a pintura das mascaras no worker (uma vez), junto com a base comum. */
    static synchronized void preparar() {
        ColheitaArte.preparar();
        // synchronized and the null check together ensure only one painting task exists at a time.
        if (pintura != null) return;
        pintura = CompletableFuture.supplyAsync(() -> {
            // Insertion order is kept, so textures upload in the order listed here.
            Map<ResourceLocation, BufferedImage> m = new LinkedHashMap<>();
            m.put(COROA, coroa(256));
            m.put(RACHA, racha(512));
            m.put(FRESTA, fresta(512, 96));
            m.put(SOLRAIOS, solRaios(256));
            m.put(FEIXE, feixe(64, 64));
            m.put(RISCO, risco(16, 64));
            m.put(ONDA, onda(256));
            m.put(PAREDE, parede(64, 64));
            m.put(ELO, elo(32, 48));
            m.put(CACO, caco(64));
            m.put(PLACA, placa(128));
            m.put(LANTERNA, lanterna(32, 48));
            m.put(CRISTAL, cristal(32, 64));
            m.put(SILHUETA, silhueta(128, 256));
            m.put(CORPO, corpo(32, 64));
            m.put(CHAMA, chama(64, 128));
            return m;
        });
    }

    /** Envia as mascaras do MUNDO na thread de render quando a pintura terminou. */
    static boolean garantir() {
        // Once the world masks are uploaded, only the shared base still decides readiness.
        if (pronta) return ColheitaArte.garantir();
        preparar();
        boolean colheita = ColheitaArte.garantir();
        CompletableFuture<Map<ResourceLocation, BufferedImage>> f = pintura;
        // Uploading needs the finished masks and the render thread. Until both hold, this returns
        // false. ColheitaArte.garantir() has already run above, so the shared base keeps advancing
        // on every call.
        if (f == null || !f.isDone() || !RenderSystem.isOnRenderThread()) return false;
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            // Textura do resource pack em textures/colheita/am_<nome>.png
            // (branco + alfa), senao a mascara pintada no worker.
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            for (Map.Entry<ResourceLocation, BufferedImage> e : f.join().entrySet()) {
                ResourceLocation png = new ResourceLocation("dragonminez",
                        "textures/colheita/" + e.getKey().m_135815_().substring("colheita/".length()) + ".png");
                NativeImage ni = null;
                Optional<Resource> r = rm.m_213713_(png);
                if (r.isPresent()) {
                    try (InputStream in = r.get().m_215507_()) {
                        ni = NativeImage.m_85058_(in);
                    } catch (Exception ignorado) { ni = null; }
                }
                if (ni == null) ni = ColheitaArte.nativa(e.getValue());
                DynamicTexture t = new DynamicTexture(ni);
                t.m_117960_(true, false);
                tm.m_118495_(e.getKey(), t);
                RenderSystem.bindTexture(t.m_117963_());
            }
            pronta = true;
        } catch (RuntimeException | LinkageError x) {
            AmCliente.LOG.error("[Amanhecer] world art upload failed", x);
            // Clearing the future makes the next call to preparar() start a fresh painting. pronta
            // stays false, so every mask is uploaded again on the retry.
            pintura = null;
        }
        return pronta && colheita;
    }

    // ---------- primitivas compartilhadas (delegam a base comum) --------
    static Graphics2D g2(BufferedImage img) { return ColheitaArte.g2(img); }

    static Color cor(int rgb, double a) { return ColheitaArte.cor(rgb, a); }

    /** Alfa de 8 bits a partir de 0..1. */
    static int alfa(double a) { return (int) Math.round(Math.max(0, Math.min(1, a)) * 255); }

    /** Ondulacao angular determinista (soma de senos de fase fixa). */
    static double ondas(double x, int sem) {
        // A new Random with the same seed on every call makes the curve a pure function of x and
        // sem.
        Random r = new Random(sem);
        double s = 0, w = 0;
        for (int k = 1; k <= 5; k++) {
            double amp = 1.0 / k;
            // The zero factor keeps every frequency an exact integer k, so a curve sampled at a
            // multiple of the angle meets itself at 2π with no seam. The draw is still consumed,
            // so the phases taken from this seed stay the same.
            double f = k * (1 + (r.nextDouble() - 0.5) * 0); // harmonicos inteiros: fecha o loop
            double ph = r.nextDouble() * Math.PI * 2;
            s += amp * Math.sin(x * f + ph);
            w += amp;
        }
        // Dividing by the amplitude sum (1 + 1/2 + … + 1/5 ≈ 2.28) bounds s/w to [-1, 1], so the
        // result always lies in [0, 1].
        return 0.5 + 0.5 * (s / w);
    }

    /** Coroa: anel de luz com raios irregulares e miolo vazado. */
    static BufferedImage coroa(int n) {
        // Anel grosso, quebrado angularmente, com raios de luz nascendo do
        // miolo. Branco + alfa.
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double c = (n - 1) / 2.0;
        // Ondulacao angular pre-computada: duas frequencias sobrepostas.
        double[] a6 = new double[720], a23 = new double[720];
        for (int i = 0; i < 720; i++) {
            double a = (i / 720.0) * Math.PI * 2;
            a6[i] = ondas(a * 6, 11);
            a23[i] = ondas(a * 23, 29);
        }
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double dx = (x - c) / c, dy = (y - c) / c;
            double r = Math.hypot(dx, dy);
            if (r >= 1.0 || r < 0.26) { img.setRGB(x, y, 0); continue; } // miolo vazado
            // atan2 + π lies in [0, 2π], so the index lies in 0..720. Exactly 2π gives 720, and
            // the % 720 wraps it back to 0 instead of overrunning the table.
            int ia = (int) (((Math.atan2(dy, dx) + Math.PI) / (Math.PI * 2)) * 720) % 720;
            // a6 and a23 are both in [0, 1], so raios lies in [0.5, 1.35]. The decay rate 9/(0.4 +
            // 0.9·raios) then runs from about 10.6 down to 5.6, so brighter rays reach further
            // out.
            double raios = 0.5 + 0.5 * a6[ia] + 0.35 * a23[ia];
            // Anel luminoso em r~0.3 e brilho que cai pra fora conforme os
            // raios; as bordas interna e externa sao suavizadas.
            double d = Math.max(0, r - 0.30);
            double v = Math.exp(-d * 9.0 / (0.4 + 0.9 * raios)) * 0.85
                    + Math.exp(-Math.abs(r - 0.305) * 90.0) * 0.9;
            // The inner rim fades in over 1/40 of the radius past 0.26, and the outer rim fades
            // out over the last 1/6.
            v *= Math.min(1, (r - 0.26) * 40) * Math.min(1, (1 - r) * 6);
            img.setRGB(x, y, alfa(v) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /**
     * Relampago: troncos rachados saindo do centro rumo as bordas, com ramos
     * curtos, e halo desfocado por baixo do traco nitido.
     */
    static BufferedImage racha(int n) {
        BufferedImage traco = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(traco);
        g.setColor(java.awt.Color.WHITE);
        // Fixed seed, so the bolt is identical on every run. Its shape depends on the exact order
        // of the R calls below, and adding or removing a draw reshapes all nine trunks.
        Random R = new Random(10954L);
        double c = n / 2.0;
        // Relampagos RAMIFICANDO a partir do nucleo (miolo fraco, nao buraco):
        // troncos saem do centro rumo as bordas com segmentos rachados e ramos
        // curtos.
        for (int i = 0; i < 9; i++) {
            // 0.6981 ≈ 2π/9, so the nine trunks are spread evenly around the circle, each shifted
            // by up to ±0.35 rad.
            double a0 = (i * 0.6981) + 0.35 * Math.sin(i * 7.3);
            double comp = (0.55 + 0.45 * R.nextDouble()) * c * 0.98;
            double px = c + Math.cos(a0) * c * 0.10, py = c + Math.sin(a0) * c * 0.10;
            int segs = 14;
            for (int s = 1; s <= segs; s++) {
                double u = s / (double) segs;
                // Each segment end moves outward from 0.10·c at u=0 to the trunk length comp at
                // u=1.
                double rr = c * 0.10 + (comp - c * 0.10) * u;
                double a = a0 + (R.nextDouble() - 0.5) * 0.16;
                double nx = c + Math.cos(a) * rr, ny = c + Math.sin(a) * rr;
                g.setStroke(new java.awt.BasicStroke(
                        (float) (3.2 * (1 - u * 0.75)), java.awt.BasicStroke.CAP_ROUND,
                        java.awt.BasicStroke.JOIN_ROUND));
                g.draw(new java.awt.geom.Line2D.Double(px, py, nx, ny));
                // ramo curto que se afina
                if (R.nextDouble() < 0.28 && u > 0.2) {
                    double ba = a + (R.nextBoolean() ? 1 : -1) * (0.5 + R.nextDouble() * 0.6);
                    double bl = c * (0.05 + 0.10 * R.nextDouble());
                    double bx = nx, by = ny;
                    for (int k = 0; k < 3; k++) {
                        double qx = bx + Math.cos(ba) * bl / 3, qy = by + Math.sin(ba) * bl / 3;
                        g.setStroke(new java.awt.BasicStroke(
                                (float) (1.6 * (1 - u * 0.6)), java.awt.BasicStroke.CAP_ROUND,
                                java.awt.BasicStroke.JOIN_ROUND));
                        g.draw(new java.awt.geom.Line2D.Double(bx, by, qx, qy));
                        bx = qx;
                        by = qy;
                        ba += (R.nextDouble() - 0.5) * 0.5;
                    }
                }
                px = nx;
                py = ny;
            }
        }
        g.dispose();
        // Halo e corpo desfocados por baixo do traco nitido.
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gi = g2(img);
        // Layer order matters: the widest blur goes down first and the sharp line goes last, on
        // top.
        gi.drawImage(ColheitaArte.desfocar(traco, 6, 3), 0, 0, null); // halo
        gi.drawImage(ColheitaArte.desfocar(traco, 2, 2), 0, 0, null); // corpo
        gi.drawImage(traco, 0, 0, null);                              // nervo nitido
        gi.dispose();
        return img;
    }

    /**
     * A fresta que se abre no campo: fenda de luz horizontal que engorda no
     * meio e afina nas pontas.
     */
    static BufferedImage fresta(int w, int h) {
        BufferedImage traco = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(traco);
        g.setColor(java.awt.Color.WHITE);
        Random R = new Random(62437L);
        // Uma espinha solta (zigue-zague levissimo, nao rachada) que ATENUA
        // nas duas pontas e ENGORDA no meio. Sem faiscas: o tronco sozinho e
        // o efeito.
        double px = w * 0.04, py = h / 2.0;
        int segs = 40;
        for (int s = 1; s <= segs; s++) {
            double u = s / (double) segs;
            double nx = w * (0.04 + 0.92 * u);
            // sin(πu) is 0 at both ends, so jitter and stroke width vanish there. The width peaks
            // at 5.5 px in the middle and is 1 px at the tips.
            double ny = h / 2.0 + (R.nextDouble() - 0.5) * h * 0.22 * Math.sin(Math.PI * u);
            g.setStroke(new java.awt.BasicStroke(
                    (float) (1.0 + 4.5 * Math.sin(Math.PI * u)), java.awt.BasicStroke.CAP_ROUND,
                    java.awt.BasicStroke.JOIN_ROUND));
            g.draw(new java.awt.geom.Line2D.Double(px, py, nx, ny));
            px = nx;
            py = ny;
        }
        g.dispose();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gi = g2(img);
        gi.drawImage(ColheitaArte.desfocar(traco, 9, 3), 0, 0, null); // halo
        gi.drawImage(ColheitaArte.desfocar(traco, 3, 2), 0, 0, null); // corpo
        gi.drawImage(traco, 0, 0, null);                              // nervo nitido
        gi.dispose();
        return img;
    }

    /** Raios do sol: raios nitidos em volta de um miolo suave. */
    static BufferedImage solRaios(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double dx = (x - c) / c, dy = (y - c) / c;
            double r = Math.hypot(dx, dy);
            if (r >= 1.0) { img.setRGB(x, y, 0); continue; }
            double a = Math.atan2(dy, dx);
            // raios nitidos cavalgando uma onda de baixa freq (nao simetrico)
            double raio = Math.pow(0.5 + 0.5 * Math.sin(a * 14 + ondas(a * 3, 5) * 4), 6.0)
                    * (0.6 + 0.4 * ondas(a * 7, 9));
            // min(1, r·8) hides the rays inside r < 0.125. The exp(-6r) term adds a soft core of
            // up to 0.35.
            double v = raio * Math.exp(-r * 2.6) * Math.min(1, r * 8) + Math.exp(-r * 6) * 0.35;
            v *= Math.min(1, (1 - r) * 5);
            img.setRGB(x, y, alfa(v) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Feixe de luz: coluna vertical suave, esmaecida no topo e na base. */
    static BufferedImage feixe(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // The +0.5 samples pixel centres, so the result is symmetric about the middle.
            double u = (x + 0.5) / w, v = (y + 0.5) / h;
            // A Gaussian across x with width 0.20, with linear fades over the top and bottom 12%.
            double a = Math.exp(-Math.pow((u - 0.5) / 0.20, 2)) * Math.min(1, v / 0.12)
                    * Math.min(1, (1 - v) / 0.12);
            img.setRGB(x, y, alfa(a) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Risco de luz: forte logo abaixo do topo, desbotando ate sumir embaixo. */
    static BufferedImage risco(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double u = (x + 0.5) / w, v = (y + 0.5) / h; // v=0 topo, 1 pe
            double a = Math.exp(-Math.pow((u - 0.5) / 0.22, 2)) * Math.pow(1 - v, 1.6)
                    * Math.min(1, v * 14 + 0.3); // forte em cima, desbota descendo
            img.setRGB(x, y, alfa(a) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Onda de choque circular: anel nitido na borda com interior leve. */
    static BufferedImage onda(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double c = (n - 1) / 2.0;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double r = Math.hypot(x - c, y - c) / c;
            if (r >= 1) { img.setRGB(x, y, 0); continue; }
            // The band peaks at r = 0.9 and drops to e^-1 at r = 0.9 ± 0.035.
            double banda = Math.exp(-Math.pow((r - 0.9) / 0.035, 2)); // anel na borda
            // The interior rises as (r/0.9)^6 to 0.35 at the ring. The sum with the band can
            // exceed 1, and alfa clamps it.
            double dentro = r < 0.9 ? Math.pow(r / 0.9, 6) * 0.35 : 0;
            img.setRGB(x, y, alfa(banda + dentro) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Parede: faixas verticais que somem no topo. */
    static BufferedImage parede(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double u = (x + 0.5) / w, v = (y + 0.5) / h; // v=0 topo aberto, 1 base
            // Four stripes across the width. Alpha grows toward the base, and the last 1/12 fades
            // to zero.
            double a = Math.pow(v, 1.4) * (0.6 + 0.4 * Math.sin(u * Math.PI * 2 * 4))
                    * Math.min(1, (1 - v) * 12);
            img.setRGB(x, y, alfa(a) << 24 | 0xFFFFFF);
        }
        return img;
    }

    /** Elo: aro arredondado grosso e opaco, 32x48. */
    static BufferedImage elo(int w, int h) {
        // Tres tracos do mesmo aro: base larga, sulco mais estreito por cima e
        // um bisel fino por dentro.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        java.awt.geom.RoundRectangle2D aro = new java.awt.geom.RoundRectangle2D.Double(
                w * 0.20, h * 0.07, w * 0.60, h * 0.86, w * 0.55, w * 0.55);
        g.setStroke(new java.awt.BasicStroke(w * 0.20f));
        // The dark groove is narrower than the base stroke on the same path. This leaves two
        // base-coloured rims, each (0.20 - 0.13)/2 · w ≈ 1.1 px wide at w=32.
        g.setColor(cor(0x7A4BD8, 1.0));                 // base
        g.draw(aro);
        g.setStroke(new java.awt.BasicStroke(w * 0.13f));
        g.setColor(cor(0x1A0B2E, 1.0));                 // sulco (volume)
        g.draw(aro);
        g.setStroke(new java.awt.BasicStroke(w * 0.04f));
        g.setColor(cor(0x3A2366, 1.0));                 // bisel
        g.draw(new java.awt.geom.RoundRectangle2D.Double(
                w * 0.24, h * 0.10, w * 0.52, h * 0.80, w * 0.50, w * 0.50));
        g.dispose();
        return img;
    }

    /** Caco: lasca irregular de seis pontas, 64x64. */
    static BufferedImage caco(int n) {
        // Poligono irregular com gradiente, uma faceta sombreada, um bisel de
        // luz e contorno escuro.
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        Random R = new Random(51904L);
        java.awt.geom.Path2D p = new java.awt.geom.Path2D.Double();
        int k = 6;
        for (int i = 0; i < k; i++) {
            double a = i * Math.PI * 2 / k + (R.nextDouble() - 0.5) * 0.6;
            double r = n * (0.30 + 0.18 * R.nextDouble());
            double x = n / 2.0 + Math.cos(a) * r, y = n / 2.0 + Math.sin(a) * r;
            if (i == 0) p.moveTo(x, y);
            else p.lineTo(x, y);
        }
        p.closePath();
        g.setPaint(new java.awt.GradientPaint(0, 0, cor(0xD8D2E0, 1.0),
                n, n, cor(0x6A6474, 1.0)));
        g.fill(p);
        // The clip keeps the facet inside the polygon. It is cleared before the bevel and contour,
        // whose strokes straddle the path.
        g.setClip(p);
        g.setColor(cor(0x4A4554, 0.80));               // faceta sombra
        java.awt.geom.Path2D faceta = new java.awt.geom.Path2D.Double();
        faceta.moveTo(n * 0.5, n * 0.5); faceta.lineTo(n, n * 0.35);
        faceta.lineTo(n, n); faceta.lineTo(n * 0.4, n); faceta.closePath();
        g.fill(faceta);
        g.setClip(null);
        g.setColor(cor(0xFFFFFF, 0.9));                // bisel de luz
        // Cap 1 and join 1 are BasicStroke.CAP_ROUND and JOIN_ROUND.
        g.setStroke(new java.awt.BasicStroke(n * 0.04f, 1, 1));
        g.draw(new java.awt.geom.Line2D.Double(n * 0.22, n * 0.38, n * 0.55, n * 0.2));
        g.setColor(cor(0x2A2530, 1.0));                // contorno
        g.setStroke(new java.awt.BasicStroke(n * 0.03f));
        g.draw(p);
        g.dispose();
        return img;
    }

    /** Placa: triangulo com moldura clara, brilho junto a borda, estrelas
     *  espalhadas e alfa suave na borda. 128x128. */
    static BufferedImage placa(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        double ax = 0.5 * n, ay = 0.05 * n, bx = 0.05 * n, by = 0.95 * n, cx = 0.95 * n, cy = 0.95 * n;
        // estrelas: pontos de luz fixos (semente fixa)
        Random R = new Random(2330L);
        boolean[] estrela = new boolean[n * n];
        // That is n²/140 draws, or 117 for n=128. Repeated indices land on the same pixel, so at
        // most that many stars appear.
        for (int i = 0; i < (n * n) / 140; i++) estrela[R.nextInt(n * n)] = true;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            // With its parameters ordered (b, c, a), bary returns the weight of the last vertex.
            // Here l1 is the weight of a, l2 is the weight of b, and l3 is the weight of c. The
            // smallest of the three is 0 on an edge and negative outside the triangle.
            double l1 = bary(x + 0.5, y + 0.5, bx, by, cx, cy, ax, ay);
            double l2 = bary(x + 0.5, y + 0.5, cx, cy, ax, ay, bx, by);
            double l3 = 1 - l1 - l2;
            double e = Math.min(l1, Math.min(l2, l3));
            if (e < 0) { img.setRGB(x, y, 0); continue; }
            double v = y / (double) n;
            int base = ColheitaArte.mistura(0x1C0E30, 0x0B0618, v); // topo -> base mais escura
            if (estrela[y * n + x]) base = 0xE8DCFF;             // estrela
            double borda = Math.max(0, 1 - e / 0.05);             // moldura
            // (1 - borda) keeps the inner glow off the frame. The glow reaches e = 0.14 at half
            // strength.
            double brilho = Math.max(0, 1 - e / 0.14) * (1 - borda) * 0.5; // brilho junto a moldura
            base = ColheitaArte.mistura(base, 0x5A2A8A, brilho);
            base = ColheitaArte.mistura(base, 0xFFB347, borda);
            // The edge fades in until e = 0.005, then the triangle is fully opaque.
            img.setRGB(x, y, alfa(Math.min(1, e * 200)) << 24 | base);
        }
        return img;
    }

    /** Coordenada baricentrica de (px,py) para o vertice a do triangulo abc. */
    static double bary(double px, double py, double bx, double by, double cx, double cy, double ax, double ay) {
        // d is twice the signed area of the triangle. It is zero only for a degenerate triangle,
        // which the fixed vertices in placa never form.
        double d = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        return ((by - cy) * (px - cx) + (cx - bx) * (py - cy)) / d;
    }

    /** Lanterna: corpo gordo + aros de metal, 32x48. */
    static BufferedImage lanterna(int w, int h) {
        // Corpo ovoide quente (gradiente) com costelas verticais e tampas de
        // ferro em cima e embaixo.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        java.awt.geom.Ellipse2D corpo = new java.awt.geom.Ellipse2D.Double(
                w * 0.12, h * 0.16, w * 0.76, h * 0.70);
        g.setPaint(new java.awt.RadialGradientPaint(
                new java.awt.geom.Point2D.Double(w * 0.5, h * 0.55), (float) (w * 0.5),
                new float[]{0f, 0.45f, 1f}, new Color[]{cor(0xFFF0B0, 1.0),
                        cor(0xFFB347, 1.0), cor(0xD8641C, 1.0)}));
        g.fill(corpo);
        g.setClip(corpo);
        g.setColor(cor(0xB8501A, 0.55));               // costelas escuras
        g.setStroke(new java.awt.BasicStroke(w * 0.05f));
        for (int i = 1; i < 4; i++) {
            double ox = w * (0.5 - 0.12 * i);
            // Ellipses centred on w/2 with widths 0.24w, 0.48w and 0.72w. The clip leaves only
            // their arcs inside the body as ribs.
            g.draw(new java.awt.geom.Ellipse2D.Double(ox, h * 0.16, w * 0.24 * i, h * 0.70));
        }
        g.setClip(null);
        g.setColor(cor(0x3A1A10, 1.0));                // aros de ferro
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * 0.30, h * 0.08, w * 0.40, h * 0.10, 3, 3));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * 0.32, h * 0.84, w * 0.36, h * 0.08, 3, 3));
        g.dispose();
        return img;
    }

    /** Reliquia: cristal facetado claro com borda, 32x64. */
    static BufferedImage cristal(int w, int h) {
        // Pentagono alongado com gradiente horizontal, faceta clara na metade
        // esquerda e gume claro.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        java.awt.geom.Path2D p = new java.awt.geom.Path2D.Double();
        p.moveTo(w * 0.50, h * 0.02); p.lineTo(w * 0.85, h * 0.22);
        p.lineTo(w * 0.80, h * 0.98); p.lineTo(w * 0.20, h * 0.98);
        p.lineTo(w * 0.15, h * 0.22); p.closePath();
        g.setPaint(new java.awt.GradientPaint(0, 0, cor(0xE8F8FF, 0.95),
                w, 0, cor(0x7FB4E8, 0.85)));
        g.fill(p);
        // faceta clara na metade esquerda
        java.awt.geom.Path2D f = new java.awt.geom.Path2D.Double();
        f.moveTo(w * 0.50, h * 0.02); f.lineTo(w * 0.50, h * 0.98);
        f.lineTo(w * 0.20, h * 0.98); f.lineTo(w * 0.15, h * 0.22); f.closePath();
        g.setColor(cor(0xFFFFFF, 0.35));
        g.fill(f);
        g.setColor(cor(0xBFE8FF, 1.0));           // gume claro
        g.setStroke(new java.awt.BasicStroke(w * 0.05f, java.awt.BasicStroke.CAP_ROUND,
                java.awt.BasicStroke.JOIN_ROUND));
        g.draw(p);
        g.dispose();
        return img;
    }

    /** Silhueta do HERÓI de pé (128x256): cabeça, chifres, tronco, peito,
     *  braços e pernas. Escura por dentro, com halo claro na borda,
     *  rachaduras gravadas no corpo e dois brilhos claros por cima. */
    static BufferedImage silhueta(int w, int h) {
        BufferedImage corpo = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(corpo);
        g.setColor(java.awt.Color.WHITE);
        double cx = w / 2.0;
        // CABECA.
        g.fill(new java.awt.geom.Ellipse2D.Double(cx - w * 0.11, h * 0.12, w * 0.22, h * 0.13));
        // Chifre esquerdo curvando pra fora e pra cima; o direito e o espelho.
        java.awt.geom.Path2D chifre = new java.awt.geom.Path2D.Double();
        chifre.moveTo(cx - w * 0.08, h * 0.15);
        chifre.quadTo(cx - w * 0.30, h * 0.08, cx - w * 0.26, h * 0.0);
        chifre.quadTo(cx - w * 0.20, h * 0.09, cx - w * 0.03, h * 0.14);
        chifre.closePath();
        g.fill(chifre);
        // Translating by -w and then mirroring x maps x to w - x. That reflects the left horn
        // about cx = w/2.
        g.fill(java.awt.geom.AffineTransform.getScaleInstance(-1.0, 1.0).createTransformedShape(
                java.awt.geom.AffineTransform.getTranslateInstance(-w, 0.0).createTransformedShape(chifre)));
        // TRONCO (V): largo em cima, afunila p/ baixo.
        java.awt.geom.Path2D tronco = new java.awt.geom.Path2D.Double();
        tronco.moveTo(cx - w * 0.38, h * 0.30); tronco.lineTo(cx + w * 0.38, h * 0.30);
        tronco.lineTo(cx + w * 0.24, h * 0.62); tronco.lineTo(cx - w * 0.24, h * 0.62);
        tronco.closePath();
        g.fill(tronco);
        // PEITO/peito superior: elipse larga ligando os ombros (volume do torso).
        g.fill(new java.awt.geom.Ellipse2D.Double(cx - w * 0.16, h * 0.23, w * 0.32, h * 0.12));
        // BRACOS caindo aos lados.
        for (int l : new int[]{-1, 1}) {
            java.awt.geom.Path2D braco = new java.awt.geom.Path2D.Double();
            braco.moveTo(cx + l * w * 0.30, h * 0.30);  // ombro
            braco.lineTo(cx + l * w * 0.47, h * 0.36);  // deltoide
            braco.lineTo(cx + l * w * 0.45, h * 0.66);  // mao
            braco.lineTo(cx + l * w * 0.33, h * 0.70);
            braco.lineTo(cx + l * w * 0.30, h * 0.42);
            braco.closePath();
            g.fill(braco);
            // PERNA: coxa larga ate o tornozelo.
            java.awt.geom.Path2D perna = new java.awt.geom.Path2D.Double();
            perna.moveTo(cx + l * w * 0.02, h * 0.60);   // coxa (junto ao centro)
            perna.lineTo(cx + l * w * 0.23, h * 0.60);
            perna.lineTo(cx + l * w * 0.27, h * 0.98);   // tornozelo, ate o chao
            perna.lineTo(cx + l * w * 0.07, h * 0.98);
            perna.closePath();
            g.fill(perna);
        }
        g.dispose();
        // Halo claro da borda (mascara desfocada) e corpo escuro em gradiente
        // vertical.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        BufferedImage crosta = ColheitaArte.desfocar(corpo, 5, 2);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = crosta.getRGB(x, y);
            int a = c >>> 24;
            int b = corpo.getRGB(x, y) >>> 24;
            // The blurred alpha is boosted 2.2× and then capped, so the halo reaches at most 0.75
            // alpha.
            double ac = Math.min(1, (a / 255.0) * 2.2) * 0.75;       // halo da borda
            double ab = b / 255.0;                                   // alma do corpo
            int escuro = ColheitaArte.mistura(0x0A1220, 0x04060B, y / (double) h);
            int base = ColheitaArte.mistura(0xBFE8FF, escuro, ab);
            // The pixel takes the larger of halo and body alpha, so the halo only shows around the
            // body. Inside the body, the colour is pulled to the dark gradient in proportion to
            // body coverage.
            img.setRGB(x, y, alfa(Math.max(ac, ab)) << 24 | base);
        }
        // RACHADURAS so no corpo (gravadas sobre o escuro).
        BufferedImage rachas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = g2(rachas);
        Random R = new Random(20931L);
        gr.setColor(cor(0x8FC8F0, 1.0)); // filetes claros
        gr.setStroke(new java.awt.BasicStroke(1.4f, java.awt.BasicStroke.CAP_ROUND,
                java.awt.BasicStroke.JOIN_ROUND));
        for (int k = 0; k < 9; k++) {
            double px = w * (0.25 + 0.5 * R.nextDouble());
            double py = h * (0.25 + 0.6 * R.nextDouble());
            java.awt.geom.Path2D p = new java.awt.geom.Path2D.Double();
            p.moveTo(px, py);
            for (int s = 0; s < 4; s++) {
                px += (R.nextDouble() - 0.5) * w * 0.22;
                // Subtracting 0.3 instead of 0.5 biases each step downward by 0.012·h on average.
                py += (R.nextDouble() - 0.3) * h * 0.06;
                p.lineTo(px, py);
            }
            gr.draw(p);
        }
        gr.dispose();
        // Mistura as rachaduras so onde o corpo e opaco, mantendo o alfa.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double ab = (corpo.getRGB(x, y) >>> 24) / 255.0;
            double ar = (rachas.getRGB(x, y) >>> 24) / 255.0 * 0.70;
            // Cracks are drawn over a rectangle that can spill past the body. Mixing only where
            // the body is at least half opaque keeps them on the figure, and the existing alpha is
            // kept as it is.
            if (ab < 0.5 || ar <= 0) continue;
            int c = img.getRGB(x, y);
            img.setRGB(x, y, (c & 0xFF000000)
                    | ColheitaArte.mistura(c & 0xFFFFFF, 0x8FC8F0, ar));
        }
        // Dois brilhos claros por cima, na altura dos ombros.
        Graphics2D gc = g2(img);
        gc.setColor(cor(0xE8F8FF, 0.85));
        gc.fill(new java.awt.geom.Ellipse2D.Double(cx - w * 0.40, h * 0.285, w * 0.20, h * 0.03));
        gc.fill(new java.awt.geom.Ellipse2D.Double(cx + w * 0.20, h * 0.285, w * 0.20, h * 0.03));
        gc.dispose();
        return img;
    }

    /** Corpo: figura simples em pe, contorno claro e preenchimento escuro, 32x64. */
    static BufferedImage corpo(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g2(img);
        g.setColor(cor(0x5A4A70, 1.0));
        g.fill(new java.awt.geom.Ellipse2D.Double(w * .32, h * .02, w * .36, h * .18));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .22, h * .20, w * .56, h * .38, 6, 6));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .08, h * .22, w * .16, h * .34, 5, 5));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .76, h * .22, w * .16, h * .34, 5, 5));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .26, h * .56, w * .20, h * .43, 4, 4));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .54, h * .56, w * .20, h * .43, 4, 4));
        // The dark shapes repeat the light ones slightly inset, leaving a light rim around the
        // figure.
        g.setColor(cor(0x120C1C, 1.0));
        g.fill(new java.awt.geom.Ellipse2D.Double(w * .35, h * .035, w * .30, h * .15));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .25, h * .22, w * .50, h * .35, 5, 5));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .11, h * .24, w * .11, h * .31, 4, 4));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .78, h * .24, w * .11, h * .31, 4, 4));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .28, h * .57, w * .16, h * .41, 3, 3));
        g.fill(new java.awt.geom.RoundRectangle2D.Double(w * .56, h * .57, w * .16, h * .41, 3, 3));
        g.dispose();
        return img;
    }

    /** Chama: lingua larga, afunilando, tremulando, 64x128. */
    static BufferedImage chama(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double u = (x + 0.5) / w * 2 - 1;
            double v = 1 - (y + 0.5) / h;                 // 0 base -> 1 topo
            // largura cai pra cima e tremula; rente a base estreita um pouco.
            double larg = 0.95 * Math.pow(Math.max(0, 1 - v), 0.55)
                    * (0.8 + 0.2 * Math.sin(v * 9))
                    * (v < 0.12 ? (0.6 + 3.3 * v) : 1.0);
            // The floor of 0.02 avoids dividing by zero near the top, where larg goes to 0.
            double a = Math.max(0, Math.min(1, 1 - Math.abs(u) / Math.max(0.02, larg)));
            // The flame fades in over the bottom sixth and fades out once v passes 0.375.
            a = Math.pow(a, 1.4) * Math.min(1, v * 6) * Math.min(1, (1 - v) * 1.6);
            img.setRGB(x, y, alfa(a) << 24 | 0xFFFFFF);
        }
        return img;
    }
}
