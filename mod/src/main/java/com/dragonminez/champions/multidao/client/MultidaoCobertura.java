/*
 * Decides, for each GeckoLib model and texture, which bones and cubes have UV areas touching
 * non-transparent pixels, so rendering can skip the rest. abrir or abrirCubos compute or fetch a
 * cached result and publish it in static fields. The render path then asks visita, desenha and
 * desenhaCubo per bone or cube, fechar clears the filters, and guardar and voltar save and restore
 * them around nested renders. Alpha masks come from a dynamic texture's image or from the resource
 * file, optionally read on a background executor, and are cached per texture next to per-model
 * results. Whenever a result is missing, pending or unusable, the filters stay null and everything
 * is drawn.
 */
package com.dragonminez.champions.multidao.client;

import com.dragonminez.mixin.client.CompositeRenderTypeAccessor;
import com.dragonminez.mixin.client.CompositeStateAccessor;
import com.dragonminez.mixin.client.TextureStateShardInvoker;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class MultidaoCobertura {

    private MultidaoCobertura() {
    }

    /**
     * Each switch is on unless its system property equals "false" in any letter case; volatile, so
     * a change made from another thread is seen by the render thread.
     */
    public static volatile boolean ATIVA =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.multidao.cobertura", "true"));

    /**
     * Gates cube-level filtering in abrirCubos together with COSMETICOS.
     */
    public static volatile boolean CUBO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.multidao.cobertura.cubo", "true"));

    public static volatile boolean COSMETICOS =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.multidao.cobertura.cosmeticos", "true"));

    /**
     * When true, abrirCubos loads masks in the background and skips filtering until they are
     * ready; abrir always loads synchronously.
     */
    public static volatile boolean ASSINCRONA =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.multidao.cobertura.assincrona", "true"));

    /**
     * Sentinel compared by identity, never by contents: a result whose first slot is this set
     * means no usable mask, draw everything. It differs from an empty computed set, which hides
     * every bone.
     */
    private static final Set<GeoBone> TUDO = Collections.emptySet();

    /**
     * Keyed by model identity, then by texture; cleared entirely once more than 256 models are
     * held.
     */
    private static final Map<BakedGeoModel, Map<ResourceLocation, Object[]>> CACHE = new IdentityHashMap<>();

    /**
     * Values are a byte[][] mask, a CompletableFuture still loading one, or SEM when no mask could
     * be had; cleared once above 512 entries.
     */
    private static final Map<ResourceLocation, Object> ALFAS = new HashMap<>();

    private static final Object SEM = new Object();

    /**
     * Identity sentinel returned by alfa while a future is unfinished; cobertura then returns null
     * without caching, so the next call checks again.
     */
    static final byte[][] PENDENTE = new byte[0][];

    /**
     * Current filters; null means no filtering at that level.
     */
    private static Set<GeoBone> atual;

    private static Set<GeoBone> atualArvore;

    private static Set<GeoCube> atualCubos;

    /**
     * Clears the previous filters first, so an early return leaves the model fully drawn. Loads
     * synchronously, which may block on a mask another call started in the background, and sets
     * only the bone filters; the cube filter stays null.
     */
    public static void abrir(BakedGeoModel modelo, RenderType tipo) {
        atual = null;
        atualArvore = null;
        atualCubos = null;
        Object[] dados = cobertura(modelo, tipo, false);
        if (dados == null || dados[0] == TUDO) {
            return;
        }
        @SuppressWarnings("unchecked") Set<GeoBone> cobertos = (Set<GeoBone>) dados[0];
        @SuppressWarnings("unchecked") Set<GeoBone> arvore = (Set<GeoBone>) dados[1];
        atual = cobertos;
        atualArvore = arvore;
    }

    /**
     * Sets only the cube filter; the bone filters are cleared and stay null. With ASSINCRONA on,
     * the first calls for a new texture return before the mask exists and draw every cube.
     */
    public static void abrirCubos(BakedGeoModel modelo, RenderType tipo) {
        atual = null;
        atualArvore = null;
        atualCubos = null;
        if (!COSMETICOS || !CUBO) {
            return;
        }
        Object[] dados = cobertura(modelo, tipo, ASSINCRONA);
        if (dados == null || dados[0] == TUDO) {
            return;
        }
        usarCubos(dados);
    }

    private static void usarCubos(Object[] dados) {
        @SuppressWarnings("unchecked") Set<GeoCube> cubos = (Set<GeoCube>) dados[2];
        atualCubos = cubos;
    }

    /**
     * Returns null when disabled, when the render type has no cutout texture, or while the mask is
     * loading. Results are stored even when no mask is available, so an unreadable texture is not
     * retried until esquecer or limpar.
     */
    private static Object[] cobertura(BakedGeoModel modelo, RenderType tipo, boolean assincrona) {
        if (!ATIVA || modelo == null || tipo == null) {
            return null;
        }
        ResourceLocation textura = textura(tipo);
        if (textura == null) {
            return null;
        }
        if (CACHE.size() > 256) {
            CACHE.clear();
        }
        Map<ResourceLocation, Object[]> porTextura = CACHE.computeIfAbsent(modelo, m -> new HashMap<>());
        Object[] dados = porTextura.get(textura);
        if (dados == null) {
            byte[][] alfas = alfa(textura, assincrona);
            if (alfas == PENDENTE) {
                return null;
            }
            dados = calcular(modelo, alfas);
            porTextura.put(textura, dados);
        }
        return dados;
    }

    public static void fechar() {
        atual = null;
        atualArvore = null;
        atualCubos = null;
    }

    public static Object[] guardar() {
        return new Object[]{atual, atualArvore, atualCubos};
    }

    /**
     * Restores a snapshot from guardar; anything that is not a three-slot array resets every
     * filter instead. The casts are unchecked, so the slots must hold the sets guardar returned.
     */
    public static void voltar(Object[] dados) {
        if (dados == null || dados.length != 3) {
            fechar();
            return;
        }
        atual = (Set<GeoBone>) dados[0];
        atualArvore = (Set<GeoBone>) dados[1];
        atualCubos = (Set<GeoCube>) dados[2];
    }

    /**
     * Bones outside the tree have no covered bone at or below them, so a traversal can skip the
     * whole subtree.
     */
    public static boolean visita(GeoBone osso) {
        Set<GeoBone> arvore = atualArvore;
        return arvore == null || arvore.contains(osso);
    }

    public static boolean desenha(GeoBone osso) {
        Set<GeoBone> cobertos = atual;
        return cobertos == null || cobertos.contains(osso);
    }

    public static boolean desenhaCubo(GeoCube cubo) {
        Set<GeoCube> cubos = atualCubos;
        return cubos == null || cubos.contains(cubo);
    }

    public static void limpar() {
        CACHE.clear();
        ALFAS.clear();
        atual = null;
        atualArvore = null;
        atualCubos = null;
    }

    /**
     * Dropping both the mask and every model's result for this texture forces the next use to
     * rebuild the mask from the current image.
     */
    public static void esquecer(ResourceLocation textura) {
        if (textura == null) {
            return;
        }
        ALFAS.remove(textura);
        for (Map<ResourceLocation, Object[]> porTextura : CACHE.values()) {
            porTextura.remove(textura);
        }
    }

    /**
     * Installs a mask computed elsewhere; null or empty is stored as SEM, which later yields the
     * draw-everything result. Per-model results already cached for the texture are kept.
     */
    public static void mascaraPronta(ResourceLocation textura, byte[][] alfas) {
        if (textura == null) {
            return;
        }
        if (ALFAS.size() > 512) {
            ALFAS.clear();
        }
        ALFAS.put(textura, alfas != null && alfas.length != 0 ? alfas : SEM);
    }

    // Result layout: {covered bones, bones on a path to a covered bone, covered cubes}
    static Object[] calcular(BakedGeoModel modelo, byte[][] alfas) {
        // No mask: both bone slots get TUDO and cubes null, which abrir and abrirCubos treat as no
        // filtering.
        if (alfas == null) {
            return new Object[]{TUDO, TUDO, null};
        }
        int altura = alfas.length;
        // Width comes from the first row; mascara builds every row with the same length.
        int largura = altura == 0 ? 0 : alfas[0].length;
        if (largura == 0) {
            return new Object[]{TUDO, TUDO, null};
        }
        Set<GeoBone> cobertos = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<GeoBone> arvore = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<GeoCube> cubos = Collections.newSetFromMap(new IdentityHashMap<>());
        for (GeoBone raiz : modelo.topLevelBones()) {
            visitar(raiz, alfas, largura, altura, cobertos, arvore, cubos);
        }
        return new Object[]{cobertos, arvore, cubos};
    }

    /**
     * Depth-first: a bone joins arvore when it or any descendant is covered. Children are visited
     * even after a hit, and |= never short-circuits, so every covered bone and cube below gets
     * recorded.
     */
    private static boolean visitar(GeoBone osso, byte[][] alfas, int largura, int altura,
                                   Set<GeoBone> cobertos, Set<GeoBone> arvore, Set<GeoCube> cubos) {
        boolean cobre = false;
        if (cobre(osso, alfas, largura, altura, cubos)) {
            cobertos.add(osso);
            cobre = true;
        }
        for (GeoBone filho : osso.getChildBones()) {
            cobre |= visitar(filho, alfas, largura, altura, cobertos, arvore, cubos);
        }
        if (cobre) {
            arvore.add(osso);
        }
        return cobre;
    }

    /**
     * Checks every cube rather than stopping at the first hit, so all covered cubes land in the
     * set.
     */
    private static boolean cobre(GeoBone osso, byte[][] alfas, int largura, int altura, Set<GeoCube> cubos) {
        boolean cobre = false;
        for (GeoCube cubo : osso.getCubes()) {
            if (cuboCobre(cubo, alfas, largura, altura)) {
                cubos.add(cubo);
                cobre = true;
            }
        }
        return cobre;
    }

    // True if any face's UV rectangle (padded by one texel) contains a non-transparent pixel
    static boolean cuboCobre(GeoCube cubo, byte[][] alfas, int largura, int altura) {
        for (GeoQuad face : cubo.quads()) {
            if (face == null) {
                continue;
            }
            // Bounds start inverted so the first vertex sets them; a face with no vertices leaves
            // min above max and scans nothing.
            float minU = Float.MAX_VALUE;
            float minV = Float.MAX_VALUE;
            float maxU = -Float.MAX_VALUE;
            float maxV = -Float.MAX_VALUE;
            for (GeoVertex vertice : face.vertices()) {
                minU = Math.min(minU, vertice.texU());
                maxU = Math.max(maxU, vertice.texU());
                minV = Math.min(minV, vertice.texV());
                maxV = Math.max(maxV, vertice.texV());
            }
            // Example: width 64, minU 0.25, maxU 0.3125 gives x0 = 16 - 1 = 15 and x1 = 20, so
            // columns 15 through 20 are scanned. Clamping keeps UVs outside 0 to 1 inside the
            // array.
            int x0 = Math.max(0, (int) Math.floor(minU * largura) - 1);
            int x1 = Math.min(largura - 1, (int) Math.ceil(maxU * largura));
            int y0 = Math.max(0, (int) Math.floor(minV * altura) - 1);
            int y1 = Math.min(altura - 1, (int) Math.ceil(maxV * altura));
            for (int y = y0; y <= y1; y++) {
                byte[] linha = alfas[y];
                for (int x = x0; x <= x1; x++) {
                    if (linha[x] != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first request stores whatever iniciar returns. A finished future is then replaced by its
     * mask, or by SEM when it failed or gave null, so each future is read only once.
     */
    private static byte[][] alfa(ResourceLocation textura, boolean assincrona) {
        Object entrada = ALFAS.get(textura);
        if (entrada == null) {
            if (ALFAS.size() > 512) {
                ALFAS.clear();
            }
            entrada = iniciar(textura, assincrona);
            ALFAS.put(textura, entrada);
        }
        if (entrada instanceof java.util.concurrent.CompletableFuture<?>) {
            @SuppressWarnings("unchecked") java.util.concurrent.CompletableFuture<byte[][]> future =
                    (java.util.concurrent.CompletableFuture<byte[][]>) entrada;
            // Synchronous callers wait for the load; a failure thrown by join is dropped here and
            // read as SEM below.
            if (!assincrona) {
                try {
                    future.join();
                } catch (RuntimeException ignorado) {
                }
            }
            if (!future.isDone()) {
                return PENDENTE;
            }
            byte[][] pronto;
            try {
                pronto = future.getNow(null);
            } catch (RuntimeException erro) {
                pronto = null;
            }
            entrada = pronto instanceof byte[][] ? pronto : SEM;
            ALFAS.put(textura, entrada);
        }
        return entrada == SEM ? null : (byte[][]) entrada;
    }

    /**
     * Prefers a DynamicTexture's in-memory image and falls back to reading the resource. Any
     * failure, linkage errors included, gives SEM, so a texture that cannot be read is recorded
     * and not retried.
     */
    private static Object iniciar(ResourceLocation textura, boolean assincrona) {
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (mc.m_91097_().m_174786_(textura, null) instanceof DynamicTexture dinamica) {
                NativeImage imagem = dinamica.m_117991_();
                if (imagem != null) {
                    byte[][] mascara = mascara(imagem);
                    return mascara == null ? SEM : mascara;
                }
            }
            Optional<Resource> recurso = mc.m_91098_().m_213713_(textura);
            if (recurso.isEmpty()) {
                return SEM;
            }
            Resource arquivo = recurso.get();
            if (!assincrona) {
                byte[][] mascara = lerArquivo(arquivo);
                return mascara == null ? SEM : mascara;
            }
            // The background task only builds the mask; ALFAS is updated later by alfa on the
            // calling thread.
            return java.util.concurrent.CompletableFuture
                    .supplyAsync(() -> lerArquivo(arquivo), Util.m_183991_());
        } catch (Exception | LinkageError ignorado) {
            return SEM;
        }
    }

    private static byte[][] lerArquivo(Resource arquivo) {
        try (InputStream in = arquivo.m_215507_();
             NativeImage imagem = NativeImage.m_85058_(in)) {
            return mascara(imagem);
        } catch (Exception | LinkageError ignorado) {
            return null;
        }
    }

    // One byte per pixel: 1 where alpha is non-zero
    private static byte[][] mascara(NativeImage imagem) {
        int largura = imagem.m_84982_();
        int altura = imagem.m_85084_();
        // Caps the mask at 4096 by 4096 pixels (16,777,216 bytes); larger or empty images return
        // null, which becomes SEM.
        if (largura <= 0 || altura <= 0 || ((long) largura * altura) > (4096L * 4096L)) {
            return null;
        }
        byte[][] alfas = new byte[altura][largura];
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                // Only the top byte of each pixel value is tested, so any non-zero value there,
                // however faint, counts as covered.
                alfas[y][x] = (byte) (imagem.m_84985_(x, y) >>> 24 != 0 ? 1 : 0);
            }
        }
        return alfas;
    }

    /**
     * Reads the cutout texture of a composite render type's texture shard through the mixin
     * accessors; other render types, or ones without a texture, give null and are never filtered.
     */
    private static ResourceLocation textura(RenderType tipo) {
        if (!(tipo instanceof CompositeRenderTypeAccessor composto)) {
            return null;
        }
        RenderType.CompositeState estado = composto.dmz$state();
        if (estado == null) {
            return null;
        }
        RenderStateShard.EmptyTextureStateShard textura = ((CompositeStateAccessor) (Object) estado).dmz$textureState();
        if (textura == null) {
            return null;
        }
        return ((TextureStateShardInvoker) textura).dmz$cutoutTexture().orElse(null);
    }
}
