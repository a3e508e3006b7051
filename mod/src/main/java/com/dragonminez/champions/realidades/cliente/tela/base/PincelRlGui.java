/*
 * Implements the extended brush on a GUI graphics context. Plain shapes, text and transforms are
 * forwarded to a wrapped PincelGui, while textured quads, per-vertex-colour quads and pixel-crisp
 * images are built vertex by vertex here. Texture names are resolved into resource locations
 * through a static cache, and each texture's pixel size is read from the resource once and cached.
 * For textured quads, the nested Miniaturas class picks or builds a half, quarter or eighth copy
 * sized to the on-screen pixel width. Each vertex-drawing method first scales the tint alpha by
 * the brush's current alpha, and esquecer clears all the shared static caches together.
 */
package com.dragonminez.champions.realidades.cliente.tela.base;

import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * {@link PincelRl} em cima de um {@link GuiGraphics}. O desenho básico vai para um
 * {@link PincelGui}; imagens com recorte, deformação e cor por vértice são desenhadas aqui.
 */
@OnlyIn(Dist.CLIENT)
public final class PincelRlGui implements PincelRl {

    /**
     * Built by the constructor and used only by this instance. Every delegated method below
     * forwards to it unchanged, and ink reads the brush alpha back from it through alfa().
     */
    private final PincelGui pincel;
    private final GuiGraphics graficos;

    /**
     * inchado and agoraMs go straight to the wrapped PincelGui. This class keeps only the graphics
     * context for its own vertex drawing.
     */
    public PincelRlGui(GuiGraphics graficos, float inchado, long agoraMs) {
        this.graficos = graficos;
        this.pincel = new PincelGui(graficos, inchado, agoraMs);
    }

    /**
     * Returns the same context the vertex methods write into, so callers can mix direct
     * GuiGraphics calls with this brush.
     */
    public GuiGraphics gui() {
        return graficos;
    }

    // ===================== Delegação ao Pincel =====================

    @Override public void fill(int x, int y, int w, int h, int cor) { pincel.fill(x, y, w, h, cor); }
    @Override public void plate(int x, int y, int w, int h, int topo, int baixo) { pincel.plate(x, y, w, h, topo, baixo); }
    @Override public void gradV(int x, int y, int w, int h, int c1, int c2) { pincel.gradV(x, y, w, h, c1, c2); }
    @Override public void gradH(int x, int y, int w, int h, int c1, int c2) { pincel.gradH(x, y, w, h, c1, c2); }
    @Override public void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int tinta) { pincel.quad(ax, ay, bx, by, cx, cy, dx, dy, tinta); }
    @Override public void luz(int x, int y, int w, int h, int alvo) { pincel.luz(x, y, w, h, alvo); }
    @Override public void halo(float cx, float cy, float raio, float opacidade, int corNoCentro, float pico) { pincel.halo(cx, cy, raio, opacidade, corNoCentro, pico); }
    @Override public int largura(String linha) { return pincel.largura(linha); }
    @Override public void texto(String linha, float x, float y, int cor, boolean sombra, int corSombra) { pincel.texto(linha, x, y, cor, sombra, corSombra); }
    @Override public void textoEscala(String linha, float x, float y, float escala, int cor, boolean sombra, int corSombra) { pincel.textoEscala(linha, x, y, escala, cor, sombra, corSombra); }
    @Override public void titulo(String linha, float x, float y, float marcas, int cor, float escala, int corCerco) { pincel.titulo(linha, x, y, marcas, cor, escala, corCerco); }
    @Override public int larguraTitulo(String linha, float escala) { return pincel.larguraTitulo(linha, escala); }
    @Override public void comAlfa(float alfa, Runnable trecho) { pincel.comAlfa(alfa, trecho); }
    @Override public void desloca(float dx, float dy, Runnable trecho) { pincel.desloca(dx, dy, trecho); }
    @Override public void escala(float cx, float cy, float f, Runnable trecho) { pincel.escala(cx, cy, f, trecho); }
    @Override public void gira(float angulo, float cx, float cy, Runnable trecho) { pincel.gira(angulo, cx, cy, trecho); }
    @Override public void recorte(int x, int y, int w, int h, Runnable trecho) { pincel.recorte(x, y, w, h, trecho); }
    @Override public float alfa() { return pincel.alfa(); }
    @Override public long agoraMs() { return pincel.agoraMs(); }
    @Override public void rosto(UUID skin, int x, int y, int tam, boolean capeando) { pincel.rosto(skin, x, y, tam, capeando); }

    // ===================== Imagem neste pincel =====================

    @Override
    public void imagem(String textura, float x, float y, float larguraNova, float alturaNova, int tingir) {
        // Texturas com namespace explícito ("ns:caminho") passam pelo caminho próprio com miniaturas.
        if (textura == null || textura.indexOf(':') <= 0) {
            // Names without a colon, or with the colon at index 0, go to the wrapped brush. For
            // example, "ui/card.png" is delegated, while "minecraft:textures/x.png" is drawn here.
            pincel.imagem(textura, x, y, larguraNova, alturaNova, tingir);
        } else {
            // The UV rectangle from 0,0 to 1,1 shows the whole texture. It reaches imagemQuad
            // through the interface default, where a thumbnail can be chosen.
            imagemRecorte(textura, x, y, larguraNova, alturaNova, 0, 0, 1, 1, tingir);
        }
    }

    // ===================== Imagem + forma, aqui você desenha na mão =====================

    /** Multiplica o alfa da cor ARGB pelo alfa atual do pincel. */
    private int ink(int tingir) {
        // The brush alpha is clamped to [0,1] first, so the result stays within 0..255. Example:
        // tingir 0x80FFFFFF (alpha 128) with brush alpha 0.5 gives round(64.0) = 64, so the result
        // is 0x40FFFFFF with RGB untouched.
        int alpha = Math.round((tingir >>> 24 & 0xff) * Math.max(0f, Math.min(1f, pincel.alfa())));
        return alpha << 24 | (tingir & 0x00ffffff);
    }

    @Override
    public void quadCor(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int corA, int corB, int corC, int corD) {
        // Brush alpha is folded in before the early exit, so a brush alpha of 0 hides even opaque
        // corners.
        corA = ink(corA); corB = ink(corB); corC = ink(corC); corD = ink(corD);
        // Returns only when all four corners are fully transparent; a single visible corner still
        // draws the gradient.
        if (corA >>> 24 == 0 && corB >>> 24 == 0 && corC >>> 24 == 0 && corD >>> 24 == 0) return;
        // Área com sinal do anel A→B→C→D; se positiva, os vértices vão na ordem inversa para não sumir no culling.
        float area = ax * by - bx * ay + (bx * cy - cx * by) + (cx * dy - dx * cy) + (dx * ay - ax * dy);

        // Corners are transformed by the current pose matrix of the graphics context.
        Matrix4f m = graficos.m_280168_().m_85850_().m_252922_();
        // No explicit upload follows here, unlike imagemQuad; the vertices are left in the
        // consumer that graficos supplies.
        VertexConsumer vc = graficos.m_280091_().m_6299_(RenderType.m_285907_());
        // Example: A(0,0) B(10,0) C(10,10) D(0,10) gives area 200 > 0, so this square is emitted
        // D, C, B, A. Listing the same corners as A, D, C, B gives -200 and keeps the given order.
        if (area <= 0) {
            vertice(vc, m, ax, ay, corA);
            vertice(vc, m, bx, by, corB);
            vertice(vc, m, cx, cy, corC);
            vertice(vc, m, dx, dy, corD);
        } else {
            // Each colour stays with its own corner in the reversed order; only the winding
            // changes.
            vertice(vc, m, dx, dy, corD);
            vertice(vc, m, cx, cy, corC);
            vertice(vc, m, bx, by, corB);
            vertice(vc, m, ax, ay, corA);
        }
    }

    /** Um vértice do quad pintado: posição 2D e cor por vértice. */
    private static void vertice(VertexConsumer vc, Matrix4f m, float x, float y, int cor) {
        // Unpacks ARGB: bits 16–23 are red, 8–15 green, 0–7 blue, and the unsigned top byte is
        // alpha. imagemQuad uses the same unpacking.
        vc.m_252986_(m, x, y, 0).m_6122_((cor >> 16) & 0xff, (cor >> 8) & 0xff, cor & 0xff, cor >>> 24).m_5752_();
    }

    @Override
    public void imagemQuad(String textura, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, float au, float av, float bu, float bv, float cu, float cv, float du, float dv, int tingir) {
        // Zero alpha leaves before any texture lookup or render-state change.
        int tinta = ink(tingir);
        if (tinta >>> 24 == 0) return;
        ResourceLocation rl = rl(textura);
        // existe requires a positive cached width, so a missing or unreadable resource draws
        // nothing.
        if (rl == null || !existe(textura)) return;
        // Tamanho do quad na tela dividido pela fração da textura que ele mostra: a largura em px que a textura precisa ter.
        float lado = Math.max(Math.max(Math.abs(bx - ax), Math.abs(cx - dx)), Math.max(Math.abs(cx - ax), Math.abs(bx - dx)));
        // Example: a quad 200 units wide showing u 0.25 to 0.75 gives tel 0.5, and with px 0.5
        // this asks for round(200/0.5/0.5) = 800 texture pixels. For the diamond from fotoLosango,
        // lado is the B–D span (2·raio) and tel is the full u0–u1 span. The 0.001 floor avoids
        // dividing by a zero UV span.
        float tel = Math.max(0.001f, Math.max(Math.abs(bu - au), Math.max(Math.abs(cu - au), Math.abs(du - bu))));
        // A smaller copy may be swapped in here. The UVs stay valid because a thumbnail covers the
        // same fractions of the image.
        rl = Miniaturas.melhor(rl, Math.round(lado / tel / px()));
        graficos.m_280262_();   // descarrega o lote do GuiGraphics antes de desenhar direto
        RenderSystem.setShaderTexture(0, rl);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        Matrix4f m = graficos.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // All four vertices share one tint, unlike quadCor.
        int r = (tinta >> 16) & 0xff, g = (tinta >> 8) & 0xff, b = tinta & 0xff, a = tinta >>> 24;
        // Mesma escolha de ordem que em quadCor, pela área com sinal.
        float area = ax * by - bx * ay + (bx * cy - cx * by) + (cx * dy - dx * cy) + (dx * ay - ax * dy);
        // UVs travel with their vertex in both branches, so reversing the winding does not mirror
        // the image.
        if (area <= 0) {
            bb.m_252986_(m, ax, ay, 0).m_7421_(au, av).m_6122_(r, g, b, a).m_5752_();
            bb.m_252986_(m, bx, by, 0).m_7421_(bu, bv).m_6122_(r, g, b, a).m_5752_();
            bb.m_252986_(m, cx, cy, 0).m_7421_(cu, cv).m_6122_(r, g, b, a).m_5752_();
            bb.m_252986_(m, dx, dy, 0).m_7421_(du, dv).m_6122_(r, g, b, a).m_5752_();
        } else {
            bb.m_252986_(m, dx, dy, 0).m_7421_(du, dv).m_6122_(r, g, b, a).m_5752_();
            bb.m_252986_(m, cx, cy, 0).m_7421_(cu, cv).m_6122_(r, g, b, a).m_5752_();
            bb.m_252986_(m, bx, by, 0).m_7421_(bu, bv).m_6122_(r, g, b, a).m_5752_();
            bb.m_252986_(m, ax, ay, 0).m_7421_(au, av).m_6122_(r, g, b, a).m_5752_();
        }
        // The buffer is uploaded and drawn right away, so each call is a separate draw.
        BufferUploader.m_231202_(bb.m_231175_());
    }

    @Override
    public void imagemPixel(String textura, float x, float y, float larguraNova, float alturaNova, int tingir) {
        int tinta = ink(tingir);
        if (tinta >>> 24 == 0) return;
        ResourceLocation rl = rl(textura);
        // A zero or negative size returns before any state change.
        if (rl == null || !existe(textura) || larguraNova <= 0 || alturaNova <= 0) return;
        // Desliga o filtro linear para os pixels da imagem ficarem nítidos.
        try {
            // A failure to fetch or change the texture is swallowed, and drawing continues anyway.
            Minecraft.m_91087_().m_91097_().m_118506_(rl).m_117960_(false, false);
        } catch (RuntimeException ignored) {}
        graficos.m_280262_();
        RenderSystem.setShaderTexture(0, rl);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        Matrix4f m = graficos.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int r = (tinta >> 16) & 0xff, g = (tinta >> 8) & 0xff, b = tinta & 0xff, a = tinta >>> 24;
        // The corners go top-left, bottom-left, bottom-right, top-right with fixed UVs from 0 to
        // 1. No thumbnail is chosen, so the full-size original is sampled.
        bb.m_252986_(m, x, y, 0).m_7421_(0, 0).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x, y + alturaNova, 0).m_7421_(0, 1).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x + larguraNova, y + alturaNova, 0).m_7421_(1, 1).m_6122_(r, g, b, a).m_5752_();
        bb.m_252986_(m, x + larguraNova, y, 0).m_7421_(1, 0).m_6122_(r, g, b, a).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    @Override
    public boolean existe(String textura) {
        // A failed read is cached as {0,0}, so that texture stays absent until esquecer clears the
        // cache.
        return tamanho(textura)[0] > 0;
    }

    @Override
    public int[] tamanho(String textura) {
        ResourceLocation rl = rl(textura);
        // The cached array itself is returned, so writing into it would change the cache.
        return rl == null ? new int[]{0, 0} : Miniaturas.tamanho(rl);
    }

    /**
     * Quantas unidades de tela vale um pixel real: o inverso da escala horizontal da matriz
     * atual vezes a escala da janela.
     */
    @Override
    public float px() {
        // m00 is the horizontal scale of the pose matrix; for example, a nested scale of 2 makes
        // sx 2.
        float sx = graficos.m_280168_().m_85850_().m_252922_().m00();
        double kI;
        // Escala da janela; 2 quando não dá para consultá-la.
        try { kI = Minecraft.m_91087_().m_91268_().m_85449_(); } catch (RuntimeException ignored) { kI = 2; }
        // Example: sx 1 and window scale 3 give a total of 3, so px is 1/3 and one screen unit
        // covers three real pixels. A total of zero falls back to 0.5.
        float total = (float) (Math.abs(sx) * kI);
        return total <= 0 ? 0.5f : 1f / total;
    }

    @Override
    public boolean reduzido() {
        // The config is read on every call, with nothing cached here.
        return movimentoReduzido();
    }

    /** Leitura direta da config do usuário; false quando ela não está disponível. */
    public static boolean movimentoReduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // ===================== Resolução e miniatura =====================

    // Cache de ResourceLocation por nome de textura.
    private static final Map<String, ResourceLocation> RLS = new HashMap<>();

    /** Resolve uma textura ("ns:caminho", ou "caminho" no namespace "dragonminez"); null se inválida. */
    static ResourceLocation rl(String textura) {
        // Null and empty names return null before touching the cache.
        if (textura == null || textura.isEmpty()) return null;
        // A name that ResourceLocation rejects computes to null. computeIfAbsent records no entry
        // for null, so that name is parsed again on each call.
        return RLS.computeIfAbsent(textura, k -> {
            try {
                // A colon at index 0 is not read as a namespace, so such a name goes whole into
                // "dragonminez" as a path.
                return k.indexOf(':') > 0 ? new ResourceLocation(k) : new ResourceLocation("dragonminez", k);
            } catch (RuntimeException e) {
                return null;
            }
        });
    }

    /**
     * Versões reduzidas das texturas (metade, quarto, oitavo), geradas sob demanda para o
     * tamanho em que aparecem na tela, com filtro linear.
     */
    @OnlyIn(Dist.CLIENT)
    public static final class Miniaturas {
        private Miniaturas() {}

        /**
         * Sizes are keyed by location, and any failure is stored as {0,0} just like a success.
         */
        private static final Map<ResourceLocation, int[]> TAMANHOS = new HashMap<>();
        /** Miniaturas por nível de redução: índice 1 a metade, 2 o quarto, 3 o oitavo. */
        private static final Map<ResourceLocation, ResourceLocation[]> FEITAS = new HashMap<>();
        /** Texturas originais já postas em filtro linear. */
        private static final Map<ResourceLocation, Boolean> LINEAR = new HashMap<>();

        static int[] tamanho(ResourceLocation caminho) {
            return TAMANHOS.computeIfAbsent(caminho, k -> {
                try {
                    Optional<Resource> em = Minecraft.m_91087_().m_91098_().m_213713_(k);
                    if (em.isEmpty()) return new int[]{0, 0};
                    // The whole image is decoded only to read its width and height;
                    // try-with-resources closes both the stream and the image.
                    try (InputStream entrada = em.get().m_215507_();
                         NativeImage imagem = NativeImage.m_85058_(entrada)) {
                        return new int[]{imagem.m_84982_(), imagem.m_85084_()};
                    }
                } catch (Exception e) {
                    return new int[]{0, 0};
                }
            });
        }

        /**
         * A textura mais reduzida (até 3 níveis) cuja largura ainda é pelo menos o lado pedido
         * e pelo menos 16; nível 0 devolve a própria textura.
         */
        static ResourceLocation melhor(ResourceLocation caminho, int lado) {
            int[] tam = tamanho(caminho);
            int nivel = 0;
            while (nivel < 3 && (tam[0] >> (nivel + 1)) >= Math.max(16, lado)) nivel++;
            if (nivel == 0) {
                linear(caminho);
                return caminho;
            }
            // This is a four-slot array indexed by level. Slot 0 is never filled because level 0
            // returns above.
            ResourceLocation[] feitas = FEITAS.get(caminho);
            if (feitas == null) {
                feitas = new ResourceLocation[4];
                FEITAS.put(caminho, feitas);
            }
            ResourceLocation pronta = feitas[nivel];
            if (pronta != null) return pronta;
            // A failed fazer returns the original location, which is stored in the slot too, so
            // the build is not retried until esquecer.
            ResourceLocation nova = fazer(caminho, nivel);
            feitas[nivel] = nova;
            return nova;
        }

        /** Põe a textura em filtro linear, uma vez só. */
        private static void linear(ResourceLocation caminho) {
            // The texture is marked before the attempt, so a failing change is not retried.
            if (LINEAR.containsKey(caminho)) return;
            LINEAR.put(caminho, Boolean.TRUE);
            try {
                Minecraft.m_91087_().m_91097_().m_118506_(caminho).m_117960_(true, false);
            } catch (RuntimeException ignored) {}
        }

        private static ResourceLocation fazer(ResourceLocation caminho, int niveis) {
            try {
                Optional<Resource> em = Minecraft.m_91087_().m_91098_().m_213713_(caminho);
                if (em.isEmpty()) return caminho;
                NativeImage imagem;
                try (InputStream entrada = em.get().m_215507_()) {
                    imagem = NativeImage.m_85058_(entrada);
                }
                // Each pass halves the image, and the previous one is closed once the smaller
                // exists. Only the final image stays open, and it is handed to DynamicTexture.
                for (int i = 0; i < niveis; i++) {
                    NativeImage menor = metade(imagem);
                    imagem.close();
                    imagem = menor;
                }
                DynamicTexture textura = new DynamicTexture(imagem);
                textura.m_117960_(true, false);
                // Example: "dragonminez:textures/a.png" at level 2 becomes
                // "dmz_realidades:mini/dragonminez/textures/a_2". esquecer checks this namespace
                // and the "mini/" prefix before releasing a texture.
                ResourceLocation destino = new ResourceLocation("dmz_realidades",
                        "mini/" + caminho.m_135827_() + "/" + caminho.m_135815_().replace(".png", "") + "_" + niveis);
                Minecraft.m_91087_().m_91097_().m_118495_(destino, textura);
                return destino;
            } catch (Exception e) {
                // On any failure the original is used instead, switched to linear filtering.
                linear(caminho);
                return caminho;
            }
        }

        /** Reduz a imagem à metade, média de cada bloco 2x2 com as cores ponderadas pelo alfa. */
        static NativeImage metade(NativeImage origem) {
            // Odd sizes round down and a 1-pixel side stays 1. Reads below are clamped to the last
            // column and row, so a 1-wide source reads its edge pixel twice.
            int largura = Math.max(1, origem.m_84982_() / 2);
            int altura = Math.max(1, origem.m_85084_() / 2);
            NativeImage destino = new NativeImage(largura, altura, false);
            for (int y = 0; y < altura; y++) {
                for (int x = 0; x < largura; x++) {
                    long r = 0, g = 0, b = 0, a = 0;
                    for (int i = 0; i < 4; i++) {
                        // Bit 0 of i picks the x offset and bit 1 the y offset, giving (0,0),
                        // (1,0), (0,1) and (1,1).
                        int pixel = origem.m_84985_(Math.min(origem.m_84982_() - 1, x * 2 + (i & 1)),
                                Math.min(origem.m_85084_() - 1, y * 2 + (i >> 1)));
                        int fa = pixel >>> 24;
                        a += fa;
                        // r is taken from the low byte and b from bits 16–23, and both are written
                        // back in those same positions below.
                        r += (pixel & 0xff) * (long) fa;
                        g += ((pixel >> 8) & 0xff) * (long) fa;
                        b += ((pixel >> 16) & 0xff) * (long) fa;
                    }
                    // Example: alphas 255, 255, 0 and 0 give a = 510 and na = 512/4 = 128. Reds
                    // 200 and 100 on the opaque pixels give (200·255 + 100·255)/510 = 150, so the
                    // colour of transparent pixels does not leak into the result.
                    int na = (int) ((a + 2) / 4);
                    // A fully transparent block becomes transparent black.
                    int nr = a == 0 ? 0 : (int) Math.min(255, r / a);
                    int ng = a == 0 ? 0 : (int) Math.min(255, g / a);
                    int nb = a == 0 ? 0 : (int) Math.min(255, b / a);
                    destino.m_84988_(x, y, (na << 24) | (nb << 16) | (ng << 8) | nr);
                }
            }
            return destino;
        }

        /** Libera as miniaturas registradas e limpa todos os caches. */
        public static void esquecer() {
            // Only locations in the thumbnail namespace with the "mini/" path are released.
            // Originals stored after a failed fazer are skipped, so source textures survive.
            try {
                TextureManager gerente = Minecraft.m_91087_().m_91097_();
                for (ResourceLocation[] feitas : FEITAS.values()) {
                    for (ResourceLocation mini : feitas) {
                        if (mini == null || !"dmz_realidades".equals(mini.m_135827_())
                                || !mini.m_135815_().startsWith("mini/")) continue;
                        gerente.m_118513_(mini);
                    }
                }
            } catch (RuntimeException ignored) {
            }
            // The caches are cleared even if releasing threw, so later calls re-read sizes and
            // rebuild thumbnails.
            FEITAS.clear();
            TAMANHOS.clear();
            LINEAR.clear();
        }
    }
}
