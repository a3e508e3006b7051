/*
 * Builds and caches GUI portrait textures for soul definitions, and looks up their display names
 * and attack names. A portrait is made by loading the item PNG named by AlmaReducao.item,
 * converting its pixels to ARGB, resizing them with AlmaReducao.reduzir and registering the result
 * as a dynamic texture. retrato keeps full colour and retratoDuro reduces the image to two tones.
 * Both share CACHE and escalaDoCache, so a change in scale, or a resource reload through Recarga,
 * releases the textures this class registered and empties the cache.
 */
package com.dragonminez.champions.almas.cliente.hud;

import com.dragonminez.champions.almas.comum.AlmaReducao;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class AlmaArte {

    private AlmaArte() {}
    /**
     * Rarity colours, indexed through cor.
     */
    private static final int[] TIER = {-4669240, -10497944, -11557889, -4952833, -19656, -45730, -1012504};

    /**
     * Keyed by definition and pixel side, with a "duro/" prefix for the two-tone version; it also
     * keeps fallback entries, so a failed image is not retried until the cache is cleared.
     */
    private static final Map<String, Retrato> CACHE = new HashMap<>();

    /**
     * Starts at -1, so the first call always runs soltar and records the current scale.
     */
    private static int escalaDoCache = -1;

    /**
     * nossa is true only for textures registered here, which soltar must release; fallbacks point
     * at the item texture itself.
     */
    public record Retrato(ResourceLocation textura, int lado, boolean nossa) {}

    /**
     * Clamps the index, so raridade -3 gives TIER[0] and 99 gives TIER[6].
     */
    public static int cor(int raridade) {
        return TIER[Math.max(0, Math.min(TIER.length - 1, raridade))];
    }

    /**
     * Cuts at the first colon: "dragonminez:goku" gives "goku", "goku" stays "goku", and null
     * gives "".
     */
    public static String id(String definicao) {
        if (definicao == null) return "";
        int i = definicao.indexOf(':');
        return i < 0 ? definicao : definicao.substring(i + 1);
    }

    private static ResourceLocation item(String definicao) {
        return new ResourceLocation(
                "dragonminez",
                "textures/item/champions/" + AlmaReducao.item(id(definicao)) + ".png");
    }

    /**
     * The scale is rounded and kept at 1 or more, so the pixel side is never zero.
     */
    public static Retrato retrato(String definicao, int ladoGui) {
        Minecraft mc = Minecraft.m_91087_();

        int escala = (int) Math.max(1, Math.round(mc.m_91268_().m_85449_()));

        if (escala != escalaDoCache) {
            soltar();
            escalaDoCache = escala;
        }

        // For example, ladoGui 16 at scale 2 gives lado 32 and the key "dragonminez:goku/32".
        int lado = Math.max(1, ladoGui * escala);
        return CACHE.computeIfAbsent((definicao == null ? "" : definicao) + "/" + lado,
                k -> criar(mc, definicao, lado));
    }

    private static Retrato criar(Minecraft mc, String definicao, int lado) {
        ResourceLocation fonte = item(definicao);
        // Missing resources make orElseThrow throw, which lands in the catch block below.
        try (InputStream in = mc.m_91098_().m_213713_(fonte).orElseThrow().m_215507_();
             NativeImage img = NativeImage.m_85058_(in)) {
            int w = img.m_84982_();
            int h = img.m_85084_();

            int[] px = new int[w * h];

            // Pixels come back with red and blue swapped, so each one is converted to ARGB before
            // the resize.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    px[y * w + x] = abgrParaArgb(img.m_84985_(x, y));

            int[] novo = AlmaReducao.reduzir(px, w, h, lado, lado);

            NativeImage saida = new NativeImage(NativeImage.Format.RGBA, lado, lado, false);

            for (int y = 0; y < lado; y++)
                for (int x = 0; x < lado; x++)
                    saida.m_84988_(x, y, abgrParaArgb(novo[y * lado + x]));

            DynamicTexture t = new DynamicTexture(saida);

            // The texture name is lowercased and each character outside a-z, 0-9 and _ becomes _,
            // so "Goku-SS" at side 32 gives "almas_retrato/goku_ss_32".
            ResourceLocation rl = new ResourceLocation("dragonminez",
                    "almas_retrato/" + id(definicao).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_") + "_" + lado);
            mc.m_91097_().m_118495_(rl, t);
            return new Retrato(rl, lado, true);
        } catch (Exception falha) {

            // Any failure is only logged at debug level; the item texture is returned with a side
            // of 64 instead.
            LogUtils.getLogger().debug("[DMZ almas] retrato {}: {}", definicao, falha.toString());
            return new Retrato(fonte, 64, false);
        }
    }

    /**
     * Works the same way as retrato, but uses its own key prefix and texture prefix, so both
     * versions of one soul can be cached side by side.
     */
    public static Retrato retratoDuro(String definicao, int ladoGui) {
        Minecraft mc = Minecraft.m_91087_();

        int escala = (int) Math.max(1, Math.round(mc.m_91268_().m_85449_()));
        if (escala != escalaDoCache) {
            soltar();
            escalaDoCache = escala;
        }

        int lado = Math.max(1, ladoGui * escala);
        return CACHE.computeIfAbsent("duro/" + (definicao == null ? "" : definicao) + "/" + lado,
                chave -> {
                    ResourceLocation fonte = item(definicao);
                    try (InputStream in = mc.m_91098_().m_213713_(fonte).orElseThrow().m_215507_();
                         NativeImage img = NativeImage.m_85058_(in)) {

                        int w = img.m_84982_();
                        int h = img.m_85084_();

                        int[] px = new int[w * h];

                        for (int y = 0; y < h; y++)
                            for (int x = 0; x < w; x++)
                                px[y * w + x] = abgrParaArgb(img.m_84985_(x, y));

                        int[] novo = AlmaReducao.reduzir(px, w, h, lado, lado);

                        NativeImage saida = new NativeImage(NativeImage.Format.RGBA, lado, lado, false);
                        // Dois tons por limiar de luminância (claro = pergaminho, escuro = quase preto); alfa vira 0 ou opaco
                        final int OPACO = 0xFF000000, PERG = 0xF0CE7A;
                        for (int y = 0; y < lado; y++)
                            for (int x = 0; x < lado; x++) {
                                int c = novo[y * lado + x];
                                int a = c >>> 24;
                                // Weights the channels 0.30, 0.59 and 0.11. For example,
                                // 0x80FFFFFF has alpha 128, so it turns opaque, and lum is 1.0 >
                                // 0.46, so it becomes 0xFFF0CE7A.
                                float lum = (0.30f * ((c >> 16) & 255)
                                        + 0.59f * ((c >> 8) & 255)
                                        + 0.11f * (c & 255)) / 255f;
                                int duro = (a < 128 ? 0 : OPACO) | (lum > 0.46f ? PERG : 0x15100A);
                                saida.m_84988_(x, y, abgrParaArgb(duro));
                            }

                        DynamicTexture t = new DynamicTexture(saida);
                        ResourceLocation rl = new ResourceLocation("dragonminez",
                                "almas_retrato/duro_" + id(definicao).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_") + "_" + lado);
                        mc.m_91097_().m_118495_(rl, t);
                        return new Retrato(rl, lado, true);

                    } catch (Exception falha) {
                        LogUtils.getLogger().debug("[DMZ almas] retrato duro {}: {}", definicao, falha.toString());
                        return new Retrato(fonte, 64, false);
                    }
                });
    }

    /**
     * Swaps bytes 0 and 2 and keeps alpha and green: 0xAABBCCDD becomes 0xAADDCCBB. The swap is
     * its own inverse, so the same function serves reading and writing.
     */
    private static int abgrParaArgb(int c) {
        return (c & 0xFF00FF00)
                | ((c & 0xFF) << 16)
                | ((c >> 16) & 0xFF);
    }

    // ========== Recarga de recurso ==========

    private static void soltar() {
        // Releases only the textures marked nossa, then clears the map, so later calls rebuild
        // them at the current scale.
        if (CACHE.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        for (Retrato r : CACHE.values())
            if (r.nossa()) mc.m_91097_().m_118513_(r.textura());
        CACHE.clear();
    }

    /**
     * Registered on the mod event bus, on the client only.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Recarga {
        private Recarga() {}

        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent event) {
            // Any resource reload empties the cache, so edited item PNGs are loaded again.
            event.registerReloadListener((ResourceManagerReloadListener) gerente -> AlmaArte.soltar());
        }
    }

    public static String chaveNome(String definicao) {
        return "almas.nome." + id(definicao);
    }

    public static String chaveGolpe(String definicao) {
        return "almas.golpe." + id(definicao);
    }

    public static String nome(String definicao) {
        String chave = chaveNome(definicao);
        // Falls back to the bare id when the language has no entry for the key.
        return I18n.m_118936_(chave) ? I18n.m_118938_(chave) : id(definicao);
    }

    public static String golpe(String definicao) {
        String chave = chaveGolpe(definicao);
        // Returns an empty string rather than the key when no translation exists.
        return I18n.m_118936_(chave) ? I18n.m_118938_(chave) : "";
    }
}
