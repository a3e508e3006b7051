package com.dragonminez.champions.bosses.vigilia.cliente;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;

/** Texturas próprias da Vigília (cliente). Geradas em runtime, ou lidas do resourcepack no caso das máscaras. */
final class VigiliaTexturas {
    private VigiliaTexturas() {}

    static final ResourceLocation BRANCO = id("vigilia_fx/branco");
    static final ResourceLocation PONTO = id("vigilia_fx/ponto");
    static final ResourceLocation FACHO = id("vigilia_fx/facho");
    static final ResourceLocation BRILHO = id("vigilia_fx/brilho_soma");
    static final ResourceLocation GLOWMASK = id("textures/entity/vigilia/vigilia_glowmask.png");

    private static boolean feitas;

    private static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    /**
     * Faz com que as texturas geradas sejam refeitas e que o atlas e a máscara de brilho
     * sejam tentados de novo no próximo uso.
     */
    static void invalidar() {
        feitas = false;
        brilhoTentado = false;
        brilhoOk = false;
        atlasTentado = false;
    }

    /**
     * Garante as texturas procedurais sobre as quais os modos desenham:
     * - BRANCO (2x2, sólido branco);
     * - PONTO  (64x64, gradiente radial branco suave);
     * - FACHO  (128x2, núcleo denso + halo exponencial).
     * Geradas uma vez.
     */
    static void garantir(Minecraft mc) {
        if (feitas) {
            return;
        }
        // The flag is set before any work, so a failure part way through is not retried until
        // invalidar() runs again.
        feitas = true;

        NativeImage branco = new NativeImage(NativeImage.Format.RGBA, 2, 2, false);
        branco.m_84997_(0, 0, 2, 2, 0xFFFFFFFF);

        NativeImage ponto = new NativeImage(NativeImage.Format.RGBA, 64, 64, false);
        for (int py = 0; py < 64; py++) {
            for (int px = 0; px < 64; px++) {
                double d = Math.hypot(px + 0.5 - 32.0, py + 0.5 - 32.0) / 32.0;
                // Alpha falls off as (1 - d)^1.8 and is clamped at 0 beyond the radius. The centre
                // pixel has d ≈ 0.022, giving a ≈ 245, and corners outside the circle get 0.
                int a = (int) Math.round(255.0 * Math.pow(Math.max(0.0, 1.0 - d), 1.8));
                // All four channels carry the same a, so the white is already premultiplied by its
                // alpha.
                ponto.m_84988_(px, py, (a << 24) | (a << 16) | (a << 8) | a);
            }
        }

        NativeImage facho = new NativeImage(NativeImage.Format.RGBA, 128, 2, false);
        for (int u = 0; u < 128; u++) {
            double t = ((u + 0.5) / 128.0) * 2.0 - 1.0;   // -1..1 no comprimento do facho
            double comprimento = 1.0 - t * t;              // fina nas pontas, grossa no corpo
            double nucleo = Math.exp(-(t / 0.085) * (t / 0.085));
            // The weights add up to 1, so the clamp only guards against rounding. Mid-beam (t ≈
            // 0.008) gives about 0.994, so c = 253. At the ends (t ≈ ±0.99) it gives about 0, so c
            // = 0.
            double intensidade = Math.min(1.0, 0.74 * nucleo + 0.26 * comprimento * comprimento);
            int c = (int) Math.round(255.0 * intensidade);
            for (int v = 0; v < 2; v++) {
                facho.m_84988_(u, v, 0xFF000000 | (c << 16) | (c << 8) | c);
            }
        }

        mc.m_91097_().m_118495_(BRANCO, new DynamicTexture(branco));
        mc.m_91097_().m_118495_(PONTO, new DynamicTexture(ponto));
        mc.m_91097_().m_118495_(FACHO, new DynamicTexture(facho));
    }

    /**
     * Registra as imagens SOMA e ALFA do atlas como texturas com amostragem {@link Linear}.
     * Tentado uma vez; falha se alguma das duas não estiver no ResourceManager.
     */
    static boolean atlas(Minecraft mc) {
        if (atlasTentado) {
            return atlasOk;
        }
        // The outcome is cached even when it fails, so missing atlas images are looked up only
        // once per invalidation.
        atlasTentado = true;
        atlasOk = false;
        try {
            var rm = mc.m_91098_();
            if (rm.m_213713_(VigiliaAtlas.TEX_SOMA).isEmpty() || rm.m_213713_(VigiliaAtlas.TEX_ALFA).isEmpty()) {
                return false;
            }
            mc.m_91097_().m_118495_(VigiliaAtlas.TEX_SOMA, new Linear(VigiliaAtlas.TEX_SOMA));
            mc.m_91097_().m_118495_(VigiliaAtlas.TEX_ALFA, new Linear(VigiliaAtlas.TEX_ALFA));
            atlasOk = true;
        } catch (RuntimeException | LinkageError e) {
            atlasOk = false;
        }
        return atlasOk;
    }

    /** Textura que força amostragem linear (blur) e sem mipmap. */
    private static final class Linear extends SimpleTexture {
        Linear(ResourceLocation id) {
            super(id);
        }

        @Override
        public void m_117960_(boolean blur, boolean mipmap) {
            // Blur is always on and mipmaps always off, whatever the caller asks for.
            super.m_117960_(true, false);
        }
    }

    private static boolean atlasTentado;
    private static boolean atlasOk;

    private static final Object[] SEM_ARGS = new Object[0];
    private static Method irisUso, irisSombra;
    private static Object irisApi;
    private static boolean irisProcurado;

    /** Consulta, por reflexão, a API da Iris para saber se há um shader pack em uso; sem Iris, false. */
    static boolean shaderPack() {
        if (!irisProcurado) {
            // The lookup runs once, and an absent Iris stays cached as absent.
            irisProcurado = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisUso = api.getMethod("isShaderPackInUse");
                try {
                    // This method is looked up on its own, so lacking it does not disable
                    // shaderPack().
                    irisSombra = api.getMethod("isRenderingShadowPass");
                } catch (Throwable semPassada) {
                    irisSombra = null;
                }
            } catch (Throwable absent) {
                irisApi = null;
                irisUso = null;
            }
        }
        if (irisUso == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(irisUso.invoke(irisApi, SEM_ARGS));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Se a Iris está renderizando a passada de sombra. Mesmo padrão reflexivo do
     * {@link #shaderPack()}; sem o método, false.
     */
    static boolean passadaDeSombra() {
        // Called only so that the reflective lookup has been done before irisSombra is read.
        shaderPack();
        if (irisSombra == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(irisSombra.invoke(irisApi, SEM_ARGS));
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean brilhoTentado;
    private static boolean brilhoOk;

    /**
     * Lê a máscara de brilho da Vigília, pré-multiplica o RGB pelo alfa e a registra como {@link #BRILHO}.
     * Tentado uma vez; devolve null se a máscara não existir ou falhar ao ler.
     */
    static ResourceLocation brilho(Minecraft mc) {
        if (brilhoTentado) {
            return brilhoOk ? BRILHO : null;
        }
        brilhoTentado = true;
        try {
            var rm = mc.m_91098_();
            var recurso = rm.m_213713_(GLOWMASK);
            if (recurso.isEmpty()) {
                return null;
            }
            NativeImage brereia;
            try (InputStream in = recurso.get().m_215507_()) {
                brereia = NativeImage.m_85058_(in);
            }
            // Pré-multiplica o RGB pelo alfa; pixels totalmente transparentes viram 0.
            int w = brereia.m_84982_(), h = brereia.m_85084_();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The channel order does not matter below, because R, G and B are all scaled
                    // by the same alpha.
                    int c = brereia.m_84985_(x, y);           // ABGR
                    int a = (c >>> 24) & 0xFF;
                    if (a == 0) {
                        // Only writes when a transparent pixel still holds colour bits.
                        if (c != 0) brereia.m_84988_(x, y, 0);
                        continue;
                    }
                    if (a == 255) continue;                    // opaco: nada a mudar
                    // Integer division truncates. For example, 255 at a = 128 gives 128.
                    int r = ((c >> 16) & 0xFF) * a / 255;
                    int g = ((c >> 8) & 0xFF) * a / 255;
                    int b = (c & 0xFF) * a / 255;
                    // The written pixel is opaque, so the result's brightness lives only in RGB
                    // and the original alpha is dropped.
                    brereia.m_84988_(x, y, 0xFF000000 | (r << 16) | (g << 8) | b);
                }
            }
            // This is reached only after every pixel is converted, so a read error leaves BRILHO
            // unregistered and brilhoOk false.
            mc.m_91097_().m_118495_(BRILHO, new DynamicTexture(brereia));
            brilhoOk = true;
        } catch (IOException | RuntimeException e) {
            brilhoOk = false;
        }
        return brilhoOk ? BRILHO : null;
    }
}
