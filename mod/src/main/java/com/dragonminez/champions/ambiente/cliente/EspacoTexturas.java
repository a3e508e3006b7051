/*
 * Loads and builds the space-sky textures off the render thread and uploads them to GL one at a
 * time. preparar requests the nebula map and one map per astro, keyed by texture name and target
 * width, plus an extra map for the TERRA type that is derived from its base image. pedir stores
 * each request in PEDIDOS. subirUm later moves a finished request into PRONTAS as a GL texture, or
 * into FALHAS if it failed, so a key sits in at most one of the three collections. soltar frees
 * every texture and resets all of this state.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.EspacoCeuCalc;
import com.dragonminez.champions.ambiente.comum.EspacoTexturasCalc;
import com.dragonminez.champions.client.GlPixels;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

final class EspacoTexturas {

    private EspacoTexturas() {}

    /**
     * Pixels are packed four bytes per pixel in row order, so px holds w*h*4 bytes; mip decides
     * whether subir builds mipmaps and uses a mipmapping min filter.
     */
    record Img(byte[] px, int w, int h, boolean mip) {}

    /**
     * GL texture id and the size of the image uploaded into it.
     */
    static final class Tex {
        final int id;
        final int w;
        final int h;
        Tex(int id, int w, int h) { this.id = id; this.w = w; this.h = h; }
    }

    static final String TERRA_EXTRA = "terra_extra";
    static final String NEBULOSA = "nebulosa";

    /**
     * PRONTAS holds uploaded textures, PEDIDOS holds futures still running or waiting for upload,
     * and FALHAS holds keys that failed, which are not requested again until soltar clears them.
     */
    static final Map<String, Tex> PRONTAS = new HashMap<>();
    static final Map<String, CompletableFuture<Img>> PEDIDOS = new HashMap<>();
    static final Set<String> FALHAS = new HashSet<>();
    /**
     * GL id of the shared one-pixel texture; 0 means it has not been created yet.
     */
    static int vazio;

    /**
     * The key is the texture name, "@" and the width from EspacoTexturasCalc.larguraPara, with
     * base 2048 for TERRA and 1774 for any other type, so the same texture at two widths gets two
     * keys.
     */
    static String chave(EspacoCeuCalc.Tipo tipo, double raio) {
        int base = tipo == EspacoCeuCalc.Tipo.TERRA ? 2048 : 1774;
        return tipo.textura + "@" + EspacoTexturasCalc.larguraPara(raio, base);
    }

    static boolean preparar(EspacoCeuCalc.Layout layout) {
        boolean prontas = pedir(NEBULOSA, () -> CompletableFuture.supplyAsync(
                () -> new Img(EspacoTexturasCalc.nebulosa(2048, 1024), 2048, 1024, false),
                Util.m_183991_()));
        // Uses &= rather than && so every astro's maps are still requested in the same call after
        // one reports pending.
        for (EspacoCeuCalc.Astro astro : layout.astros()) {
            String chave = chave(astro.tipo(), astro.raio());
            // Reads the width back out of the key so the load uses exactly the width that the key
            // names.
            int largura = Integer.parseInt(chave.substring(chave.indexOf('@') + 1));
            prontas &= pedir(chave, () -> ler(astro.tipo().textura, largura));
            if (astro.tipo() == EspacoCeuCalc.Tipo.TERRA) {
                prontas &= pedir(TERRA_EXTRA, () -> {
                    // Reuses the pending base map if it is still loading, otherwise reads it again
                    CompletableFuture<Img> base = PEDIDOS.get(chave);
                    return (base != null ? base : ler(astro.tipo().textura, largura))
                            .thenApplyAsync(img -> new Img(
                                    EspacoTexturasCalc.terraExtra(img.px(), img.w(), img.h()),
                                    img.w(), img.h(), true), Util.m_183991_());
                });
            }
        }
        // True only once the nebula and every astro map are settled, either uploaded or failed.
        return prontas;
    }

    // Returns true when the key is settled (uploaded or failed), false while it is still pending
    static boolean pedir(String chave, Supplier<CompletableFuture<Img>> fabrica) {
        if (PRONTAS.containsKey(chave) || FALHAS.contains(chave)) return true;
        if (!PEDIDOS.containsKey(chave)) {
            try {
                PEDIDOS.put(chave, fabrica.get());
            } catch (RuntimeException e) {
                FALHAS.add(chave);
                EspacoCeu.falhou("mapa " + chave, e);
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the PNG on the given executor into packed RGBA bytes and optionally shrinks it to
     * the requested width.
     */
    static CompletableFuture<Img> ler(String nome, int largura) {
        ResourceLocation arquivo = new ResourceLocation("dragonminez",
                "textures/cosmos/" + nome + ".png");
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = Minecraft.m_91087_().m_91098_()
                    .m_215593_(arquivo).m_215507_();
                 NativeImage nativa = NativeImage.m_85058_(in)) {
                int w = nativa.m_84982_();
                int h = nativa.m_85084_();
                byte[] px = new byte[w * h * 4];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int rgba = nativa.m_84985_(x, y);
                        int o = (y * w + x) * 4;
                        // The lowest byte of each pixel value goes first, and alpha is always
                        // written as 255, so the result is opaque.
                        px[o] = (byte) (rgba & 255);
                        px[o + 1] = (byte) ((rgba >> 8) & 255);
                        px[o + 2] = (byte) ((rgba >> 16) & 255);
                        px[o + 3] = (byte) 255;
                    }
                }
                // Only shrinks, so a width at or above the file width keeps the original size. For
                // example, a 4096x2048 file with largura 2048 gives altura round(2048*0.5) = 1024.
                if (largura < w) {
                    int altura = Math.max(1, Math.round(h * (largura / (float) w)));
                    return new Img(EspacoTexturasCalc.reduzir(px, w, h, largura, altura),
                            largura, altura, true);
                }
                return new Img(px, w, h, true);
            } catch (IOException e) {
                // Wrapped so the IO failure surfaces through the future and ends in FALHAS when
                // subirUm joins it.
                throw new UncheckedIOException(e);
            }
        }, Util.m_183991_());
    }

    // Uploads at most one finished map per call
    static void subirUm() {
        Iterator<Map.Entry<String, CompletableFuture<Img>>> it = PEDIDOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CompletableFuture<Img>> entrada = it.next();
            CompletableFuture<Img> pedido = entrada.getValue();
            if (!pedido.isDone()) continue;
            // Removed before join so a failed future is not visited again; join rethrows failures
            // and cancellations as unchecked exceptions, which the catch below handles.
            it.remove();
            try {
                Img img = pedido.join();
                PRONTAS.put(entrada.getKey(), new Tex(subir(img), img.w(), img.h()));
            } catch (RuntimeException e) {
                FALHAS.add(entrada.getKey());
                EspacoCeu.falhou("mapa " + entrada.getKey(), e);
            }
            // Returns after one finished entry, whether it succeeded or failed, and leaves the
            // rest for later calls.
            return;
        }
    }

    static Tex tex(String chave) {
        return PRONTAS.get(chave);
    }

    /**
     * Uploads the one-pixel texture without mipmaps on first use and reuses it until soltar
     * releases it.
     */
    static int vazio() {
        if (vazio == 0) {
            vazio = subir(new Img(new byte[4], 1, 1, false));
        }
        return vazio;
    }

    static int subir(Img img) {
        // The off-heap copy is freed in finally even if a GL call throws.
        ByteBuffer pixels = MemoryUtil.memAlloc(img.px().length);
        try {
            pixels.put(img.px()).flip();
            GlPixels.exigir(pixels, img.w(), img.h(), 1, 4, 1, 1);
            int id = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(id);
            // Unpack state is changed only for this upload and restored in finally.
            int desempacote = GlPixels.desempacotar(1);
            try {
                GL11.glTexImage2D(3553, 0, 32856, img.w(), img.h(), 0,
                        6408, 5121, pixels);
            } finally {
                GlPixels.devolverDesempacote(desempacote);
            }
            // Mipmaps are built after the base level is uploaded, and the min filter chosen next
            // depends on whether they exist.
            if (img.mip()) GL30.glGenerateMipmap(3553);
            GL11.glTexParameteri(3553, 10241, img.mip() ? 9987 : 9729);
            GL11.glTexParameteri(3553, 10240, 9729);
            GL11.glTexParameteri(3553, 10242, 10497);
            GL11.glTexParameteri(3553, 10243, 33071);
            // Leaves texture binding 0 for the next caller.
            GlStateManager._bindTexture(0);
            return id;
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    /**
     * Cancels pending futures without interrupting them, and clears FALHAS so failed maps are
     * requested again by the next preparar.
     */
    static void soltar() {
        for (Tex tex : PRONTAS.values()) {
            TextureUtil.releaseTextureId(tex.id);
        }
        PRONTAS.clear();
        for (CompletableFuture<Img> pedido : PEDIDOS.values()) {
            pedido.cancel(false);
        }
        PEDIDOS.clear();
        FALHAS.clear();
        if (vazio != 0) {
            TextureUtil.releaseTextureId(vazio);
            vazio = 0;
        }
    }

    /**
     * Reports whether soltar has anything to release.
     */
    static boolean temAlgo() {
        return !PRONTAS.isEmpty() || !PEDIDOS.isEmpty() || vazio != 0;
    }
}
