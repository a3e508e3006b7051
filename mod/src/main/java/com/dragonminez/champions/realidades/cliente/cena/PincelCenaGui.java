/*
 * Draws scene primitives into a GuiGraphics frame by batching colored or textured triangles in the
 * shared Tesselator builder, keyed by the current (modo, tex) pair. comecar must run first each
 * frame, because it captures the pose matrix that every vertex is transformed by and resets the
 * batch state. tri and triTex then open batches through estado and abrir, and fim closes the last
 * one. Photos set by foto fill slots 1 to 15, while slot 0 is the frozen frame from
 * QuadroCongelado. Textures and existence checks are cached statically, and a generation counter
 * lets esquecer invalidate the slots of every instance at once.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRlGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Pincel de cena que desenha no GuiGraphics: triângulos vão em lotes de um
 * BufferBuilder com a pose do quadro, fotos viram mini-texturas registradas no
 * TextureManager, e px vale 1 / escala da janela (1px da cena = 1px de tela).
 *
 * <p>Cada lote agrupa os triângulos de um mesmo estado (modo, textura); a troca
 * de estado fecha e desenha o lote anterior.
 */
@OnlyIn(Dist.CLIENT)
public final class PincelCenaGui implements PincelCena {

    private GuiGraphics g;
    private PincelRlGui rl;

    /**
     * umPx holds 0.5 until comecar computes it from the window scale.
     */
    private float w, h, umPx = 0.5f;
    private boolean reduzido;
    private Matrix4f m;
    private BufferBuilder b;
    /**
     * aberto says whether b is mid-build, modo and tex are the state of that batch (tex -1 meaning
     * untextured), and n counts the vertices written into it.
     */
    private boolean aberto;
    private int modo = 0, tex = -1, n;

    /**
     * Both arrays are indexed by texture number: fotoDe keeps the requested asset path and fotos
     * the location actually drawn, which stays null when the asset is missing.
     */
    private final ResourceLocation[] fotos = new ResourceLocation[16];
    private final String[] fotoDe = new String[16];

    /** Cache global de mini-texturas, por asset. */
    private static final Map<String, ResourceLocation> MINIS = new HashMap<>();
    /**
     * Records per asset string whether the resource manager found it, so a missing photo is looked
     * up once until esquecer clears the map.
     */
    private static final Map<String, Boolean> EXISTE = new HashMap<>();
    /**
     * esquecer bumps geracao, and geracaoFotos records the generation this instance's slots were
     * filled under; a mismatch means the slots may point at released textures.
     */
    private static int geracao;
    private int geracaoFotos;

    /** Prepara o quadro do overlay: pose com escala 1 (coordenada = px de tela). */
    public PincelCenaGui comecar(GuiGraphics g, long sementeRun) {
        this.g = g;
        this.rl = new PincelRlGui(g, 1f, sementeRun);
        this.w = g.m_280182_();
        this.h = g.m_280206_();
        double gui = Minecraft.m_91087_().m_91268_().m_85449_();
        // One scene pixel equals one screen pixel: with a window scale of 2, umPx is 0.5; a
        // non-positive scale falls back to 0.5.
        this.umPx = (float) (gui > 0 ? 1.0 / gui : 0.5f);
        this.reduzido = FightCamera.reducedMotion();
        this.m = g.m_280168_().m_85850_().m_252922_();
        this.aberto = false;
        this.modo = 0;
        this.tex = -1;
        return this;
    }

    private void conferirGeracao() {
        // Runs lazily from foto, so the slots are only cleared the first time a photo is set after
        // a generation change; temTex compares the generations itself to cover calls made before
        // that.
        if (geracaoFotos == geracao) return;
        Arrays.fill(fotos, null);
        Arrays.fill(fotoDe, null);
        geracaoFotos = geracao;
    }

    @Override public float w() { return w; }
    @Override public float h() { return h; }
    @Override public float px() { return umPx; }
    @Override public boolean reduzido() { return reduzido; }
    @Override public PincelRl rl() { return rl; }
    @Override public Textos textos() { return TextosMc.INSTANCIA; }

    @Override
    public void modo(int modo) {
        // Keeps the current texture, so a change of blend mode alone also splits the batch.
        estado(modo, tex);
    }

    private void estado(int modo, int tex) {
        // A batch can hold only one blend mode and one texture, so any change closes the open
        // batch; when no batch is open, the new state is just recorded for abrir.
        if (aberto && modo == this.modo && tex == this.tex) return;
        fecharLote();
        this.modo = modo;
        this.tex = tex;
    }

    private void abrir() {
        if (aberto) return;
        g.m_280262_(); // esvazia o que o GuiGraphics tem pendente antes do lote próprio
        b = Tesselator.m_85913_().m_85915_();
        // The vertex format follows tex and must match the writer used afterwards: tri writes
        // through v without UV under tex -1, and triTex writes through vt with UV.
        b.m_166779_(VertexFormat.Mode.TRIANGLES,
                tex < 0 ? DefaultVertexFormat.f_85815_ : DefaultVertexFormat.f_85819_);
        aberto = true;
        n = 0;
    }

    private void fecharLote() {
        if (!aberto) return;
        aberto = false;
        BufferBuilder.RenderedBuffer rendered = b.m_231175_();
        // An empty batch is still ended and handed over, so the builder does not stay building,
        // but no texture, shader or blend state is touched.
        if (n == 0) {
            BufferUploader.m_231202_(rendered);
            return;
        }
        try {
            if (tex >= 0) {
                // 0 = o quadro congelado; além dele, as fotos.
                if (tex == 0) {
                    // Texture 0 is not a photo slot; textura yields -1 without a captured frame,
                    // but triTex already refuses tex 0 unless temTex reports the frame ready.
                    RenderSystem.setShaderTexture(0, QuadroCongelado.textura());
                } else {
                    RenderSystem.setShaderTexture(0, fotos[tex]);
                }
            }
            Supplier<net.minecraft.client.renderer.ShaderInstance> shader =
                    tex < 0 ? GameRenderer::m_172811_ : GameRenderer::m_172820_;
            // modo 1 = aditivo; os demais, translúcido.
            if (modo == 1) ChampionsBlend.additive(shader);
            else ChampionsBlend.translucent(shader);
            // Depth test and culling are off, so overlay triangles draw whatever their winding or
            // the depth buffer's contents.
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            BufferUploader.m_231202_(rendered);
        } finally {
            // The finally block restores cull, depth and the GUI blend even when binding or
            // uploading throws, so later GUI drawing is not left with additive blending.
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            // Blend volta ao repouso do GUI.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    // ============================================================ PRIMITIVAS ==

    @Override
    public void tri(float ax, float ay, int ca, float bx, float by, int cb, float cx, float cy, int cc) {
        // A triangle is skipped only when all three alphas are zero (0x00FFFFFF has alpha 0); a
        // triangle with one visible corner is still drawn, as a gradient.
        if (ca >>> 24 == 0 && cb >>> 24 == 0 && cc >>> 24 == 0) return;
        // Forces tex -1, so a colored triangle after a textured one starts a new untextured batch.
        estado(modo, -1);
        abrir();
        v(ax, ay, ca); v(bx, by, cb); v(cx, cy, cc);
        n += 3;
    }

    private void v(float x, float y, int c) {
        // Unpacks ARGB: 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
        b.m_252986_(m, x, y, 0).m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24).m_5752_();
    }

    @Override
    public void triTex(int tex, float ax, float ay, float au, float av, float bx, float by, float bu, float bv,
                       float cx, float cy, float cu, float cv, int cor) {
        // A transparent tint or a slot without a texture draws nothing and leaves the open batch
        // untouched.
        if (cor >>> 24 == 0 || !temTex(tex)) return;
        estado(modo, tex);
        abrir();
        // O quadro congelado vem do framebuffer, de cabeça para baixo: inverte o V.
        boolean vFlip = tex == 0;
        // With the flip, a requested v of 0.25 samples 0.75.
        vt(ax, ay, au, vFlip ? 1f - av : av, cor);
        vt(bx, by, bu, vFlip ? 1f - bv : bv, cor);
        vt(cx, cy, cu, vFlip ? 1f - cv : cv, cor);
        n += 3;
    }

    private void vt(float x, float y, float u, float vt, int c) {
        b.m_252986_(m, x, y, 0).m_7421_(u, vt)
                .m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24).m_5752_();
    }

    // ================================================================ FOTOS ==

    @Override
    public void foto(int slot, String assetPath) {
        // Slot 0 belongs to the frozen frame, so only 1 to 15 are accepted; anything else is
        // ignored without notice.
        if (slot < 1 || slot > 15 || assetPath == null) return;
        conferirGeracao();
        // Repeating the same path is a no-op only if it loaded; a path recorded as missing is
        // retried, which costs one lookup in EXISTE.
        if (assetPath.equals(fotoDe[slot]) && fotos[slot] != null) return;
        fotoDe[slot] = assetPath;
        ResourceLocation asset = ResourceLocation.m_135820_(assetPath);
        if (asset == null || !existe(asset)) {
            // Foto ausente: temTex fica falso e o quadro não é desenhado.
            fotos[slot] = null;
            return;
        }
        // O slot 15 fica na resolução original, com amostragem linear; os demais
        // viram mini-textura.
        fotos[slot] = slot == 15 ? linear(asset) : mini(asset);
    }

    @Override
    public boolean temTex(int tex) {
        if (tex == 0) return QuadroCongelado.pronto(); // o quadro congelado
        // Besides the slot range, the generation check keeps a slot filled before esquecer from
        // being drawn with a released texture.
        return tex > 0 && tex < 16 && geracaoFotos == geracao && fotos[tex] != null;
    }

    @Override
    public void fim() {
        // Must run after the last primitive of the frame; otherwise the final batch is never
        // uploaded.
        fecharLote();
    }

    /**
     * Descarta um lote deixado aberto e qualquer build ainda pendente no
     * BufferBuilder do Tesselator.
     */
    public void soltar() {
        if (aberto) {
            // The flag is cleared first, so a failing end still leaves this instance closed.
            aberto = false;
            try {
                b.m_231175_().m_231200_();
            } catch (RuntimeException ignorado) {
            }
        }
        try {
            // The Tesselator's builder is shared, so it is checked separately: it may still be
            // building even when this instance has no open batch.
            BufferBuilder residual = Tesselator.m_85913_().m_85915_();
            if (residual.m_85732_()) residual.m_231175_().m_231200_();
        } catch (RuntimeException ignorado) {
        }
    }

    // --- mini-texturas -----------------------------------------------------

    private static boolean existe(ResourceLocation asset) {
        // Lookups that throw are cached as false too, so that resource is not queried again until
        // esquecer.
        return EXISTE.computeIfAbsent(asset.toString(), k -> {
            try {
                return Minecraft.m_91087_().m_91098_().m_213713_(asset).isPresent();
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    /** Liga a amostragem linear na textura do próprio asset. */
    private static ResourceLocation linear(ResourceLocation asset) {
        try {
            // Errors are ignored and the asset is returned anyway, so a failed filter change still
            // leaves the photo drawable.
            Minecraft.m_91087_().m_91097_().m_118506_(asset).m_117960_(true, false);
        } catch (RuntimeException ignorado) {
        }
        return asset;
    }

    private static ResourceLocation mini(ResourceLocation asset) {
        String chave = asset.toString();
        ResourceLocation cached = MINIS.get(chave);
        // Only successful conversions are cached; a missing resource or a failure falls back to
        // linear and is retried on the next call.
        if (cached != null) return cached;
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(asset);
            if (resource.isEmpty()) return linear(asset);
            NativeImage full;
            try (InputStream is = resource.get().m_215507_()) {
                full = NativeImage.m_85058_(is);
            }
            // Meio nível de mip manual: média de cada bloco 2x2.
            int mw = Math.max(1, full.m_84982_() / 2);
            int mh = Math.max(1, full.m_85084_() / 2);
            NativeImage small = new NativeImage(mw, mh, false);
            for (int y = 0; y < mh; y++) {
                for (int x = 0; x < mw; x++) {
                    int ar = 0, ag = 0, ab = 0, aa = 0;
                    for (int s = 0; s < 4; s++) {
                        // The Math.min clamps reuse the last row or column when the source is 1
                        // pixel wide or high, so sample coordinates never leave the image.
                        int argb = full.m_84985_(
                                Math.min(full.m_84982_() - 1, x * 2 + (s & 1)),
                                Math.min(full.m_85084_() - 1, y * 2 + (s >> 1)));
                        // Each of the four byte positions is summed and averaged on its own, so
                        // the packed channel order comes out as it went in; division truncates, so
                        // values 1, 1, 1, 2 average to 1.
                        aa += argb >>> 24;
                        ar += (argb >> 16) & 0xFF;
                        ag += (argb >> 8) & 0xFF;
                        ab += argb & 0xFF;
                    }
                    small.m_84988_(x, y, (aa / 4) << 24 | (ar / 4) << 16 | (ag / 4) << 8 | ab / 4);
                }
            }
            full.close();
            DynamicTexture dt = new DynamicTexture(small);
            dt.m_117960_(true, false);
            // The id mirrors the asset: minecraft:textures/a.png becomes
            // dmz_realidades_cenas:mini/minecraft/textures/a.
            ResourceLocation id = new ResourceLocation("dmz_realidades_cenas",
                    "mini/" + asset.m_135827_() + "/" + asset.m_135815_().replace(".png", ""));
            Minecraft.m_91087_().m_91097_().m_118495_(id, dt);
            MINIS.put(chave, id);
            return id;
        } catch (Exception e) {
            // Sem mini-textura: usa o asset original com amostragem linear.
            return linear(asset);
        }
    }

    /** Libera as mini-texturas e invalida as fotos de todos os pincéis. */
    public static void esquecer() {
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            // Errors while releasing are swallowed, so the caches are still cleared and the
            // generation still advances.
            for (ResourceLocation old : MINIS.values()) tm.m_118513_(old);
        } catch (RuntimeException ignorado) {
        }
        MINIS.clear();
        EXISTE.clear();
        // Each instance notices this through its own geracaoFotos in temTex and conferirGeracao,
        // without any list of instances.
        geracao++;
    }
}
