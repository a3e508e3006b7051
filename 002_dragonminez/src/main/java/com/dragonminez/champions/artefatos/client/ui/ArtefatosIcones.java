package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Texturas dos artefatos + cores compartilhadas (lidas de {@code cores.json}).
 *
 * <p><b>Cascata de overrides (a primeira textura existente vence):</b></p>
 * <ul>
 *   <li>Conjunto: {@code conjuntos/<id>} -> {@code conjuntos/_generico_<familia>} -> {@code conjuntos/_generico}.</li>
 *   <li>Peca: {@code pecas/<conjunto>_<tipo>} -> {@code pecas/_generica_<tipo>}.</li>
 *   <li>Anel do selo: {@code selos/_anel_<familia>} -> {@code selos/_anel_escola}.</li>
 *   <li>Raridade: {@code raridades/<id>} (opcional). Stat: {@code stats/<id>} -> {@code stats/_generico}.</li>
 *   <li>Apagado: cada caminho tenta antes a variante {@code _bloqueado}; sem ela, a textura
 *       normal e desenhada escurecida.</li>
 * </ul>
 */
public final class ArtefatosIcones {

    /** Pasta das texturas do feature; overrides seguem a cascata da classe. */
    public static final String BASE = "textures/gui/artefatos/";

    private static final ResourceLocation CORES = ResourceLocation.fromNamespaceAndPath("dragonminez", BASE + "cores.json");
    private static final Map<String, Boolean> EXISTE = new ConcurrentHashMap<>();
    /** Texturas ja geradas com mip; weak para sumir junto no recarregamento de recursos. */
    private static final Map<AbstractTexture, Boolean> MIPADAS = new WeakHashMap<>();
    private static volatile JsonObject cores;

    /** Textura + se deve ser escurecida ao desenhar (vidro ainda apagado). */
    public record Icone(ResourceLocation textura, boolean escurecer) {
    }

    private ArtefatosIcones() {}

    private static ResourceLocation rl(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", BASE + caminho + ".png");
    }

    /** Se a textura existe no manager de recursos (resultado memoizado por caminho). */
    public static boolean existe(String caminho) {
        // Negative results are memoized too, including the false from a missing resource manager.
        // Only the reload listener clears them, so textures added by a pack reload are found
        // afterwards.
        return EXISTE.computeIfAbsent(caminho, c -> {
            try {
                return Minecraft.m_91087_().m_91098_().m_213713_(rl(c)).isPresent();
            } catch (RuntimeException semRecursos) {
                return false; // contexto sem resource manager: cai tudo no generico
            }
        });
    }

    private static Icone primeiro(boolean aceso, String... caminhos) {
        for (String c : caminhos) {
            // Null candidates are skipped, so a cascade can omit a step, for example the family
            // generic when `familia` is null.
            if (c == null) continue;
            // For each candidate the unlit `_bloqueado` variant is tried before the normal texture
            // of that same candidate. A specific normal texture therefore beats a generic
            // `_bloqueado` further down the list.
            if (!aceso && existe(c + "_bloqueado"))
                return new Icone(rl(c + "_bloqueado"), false); // silhueta grifada ja vem desenhada
            // A normal texture used for an unlit slot is marked `escurecer`, so it is darkened at
            // draw time. The `_bloqueado` branch above returns false because that art is already
            // dark.
            if (existe(c)) return new Icone(rl(c), !aceso);
        }
        // Null means nothing in the cascade exists; `desenhar` draws nothing for a null icon.
        return null;
    }

    /** Selo do conjunto com cascata proprio -> generico da familia -> generico (_bloqueado preferido apagado). */
    public static Icone conjunto(String id, String familia, boolean aceso) {
        return primeiro(aceso,
                "conjuntos/" + id,
                familia == null ? null : "conjuntos/_generico_" + familia,
                "conjuntos/_generico");
    }

    public static Icone peca(String conjunto, String tipo, boolean aceso) {
        return primeiro(aceso, "pecas/" + conjunto + "_" + tipo, "pecas/_generica_" + tipo);
    }

    public static Icone pecaGenerica(String tipo, boolean aceso) {
        return primeiro(aceso, "pecas/_generica_" + tipo);
    }

    public static Icone raridade(String id, boolean aceso) {
        return primeiro(aceso, "raridades/" + id);
    }

    public static Icone stat(String id, boolean aceso) {
        return primeiro(aceso, "stats/" + id, "stats/_generico");
    }

    public static Icone selo(String conjunto) {
        return primeiro(true, "selos/" + conjunto);
    }

    public static Icone anel(String familia) {
        return primeiro(true, "selos/_anel_" + familia, "selos/_anel_escola");
    }

    public static Icone brilho() {
        return primeiro(true, "selos/_brilho");
    }

    public static Icone moeda(String id) {
        return primeiro(true, "moedas/" + id);
    }

    public static Icone ui(String id) {
        return primeiro(true, "ui/" + id);
    }

    // ===================================================== CORES
    // Aceito: "cor": "#RRGGBB"  ou  "cor": ["#RRGGBB","#c1","#c2","#c3"].
    // `indice`: posicao na lista (limitada ao ultimo); `padrao`: ARGB usado se a chave nao existir.

    /** Cor de {@code grupo.id} em ARGB opaco. */
    public static int cor(String grupo, String id, int indice, int padrao) {
        JsonObject j = cores;
        // The volatile field is read once into a local. Concurrent first calls may each parse the
        // file, and the last assignment wins.
        if (j == null) cores = j = lerCores();
        try {
            JsonObject g = j.getAsJsonObject(grupo);
            JsonElement e = g == null ? null : g.get(id);
            if (e == null) return padrao;
            // The index is capped at the last element: a 4-entry list with `indice` 7 reads entry
            // 3. An empty array or a negative index throws and falls to `padrao`.
            String s = e.isJsonArray()
                    ? e.getAsJsonArray().get(Math.min(indice, e.getAsJsonArray().size() - 1)).getAsString()
                    : e.getAsString();
            // Alpha is always forced opaque: "#12AB34" gives 0xFF12AB34. Only '#' is stripped
            // before parsing.
            return 0xFF000000 | Integer.parseInt(s.replace("#", ""), 16);
        } catch (RuntimeException invalida) {
            return padrao; // json com erro == cor padrao, nunca crash
        }
    }

    private static JsonObject lerCores() {
        try {
            Optional<Resource> r = Minecraft.m_91087_().m_91098_().m_213713_(CORES);
            if (r.isPresent()) {
                try (InputStreamReader in = new InputStreamReader(r.get().m_215507_(), StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(in).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().debug("[Artefatos] cores.json: {}", e.toString());
        }
        // This empty object is cached in `cores` like a real one, so it stays until the next
        // resource reload.
        return new JsonObject(); // sem arquivo -> todas as cores caem no padrao
    }

    // ===================================================== DESENHO

    /** Gera mipmaps com filtro trilinear na textura, uma unica vez por textura. */
    private static void preparar(ResourceLocation textura) {
        AbstractTexture t = Minecraft.m_91087_().m_91097_().m_118506_(textura);
        // `WeakHashMap` is not synchronized, hence the lock. The texture is marked before the GL
        // calls. The key is the texture object, so a texture object replaced on reload is prepared
        // again.
        synchronized (MIPADAS) {
            if (MIPADAS.containsKey(t)) return;
            MIPADAS.put(t, Boolean.TRUE);
        }
        RenderSystem.bindTexture(t.m_117963_());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 3);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, 3f);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        // The mipmap min filter is set only after `glGenerateMipmap`, so the levels it samples
        // exist. Levels are limited to 0..3 above.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    }

    public static void desenhar(GuiGraphics g, Icone ic, float x, float y, float w, float h, int argb) {
        if (ic == null || w <= 0 || h <= 0) return;
        int c = argb;
        // Forcing the input opaque lets `mix` ignore its alpha. The result is 62% toward
        // 0xFF5A6470, and the alpha is then reapplied at 85%: input alpha 255 gives about 0.85.
        if (ic.escurecer()) // vidro apagado: tinge de cinza-azulado + alpha menor
            c = ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(c | 0xFF000000, 0xFF5A6470, 0.62f),
                    (argb >>> 24) / 255f * 0.85f);
        // Fully transparent results return before mipmap preparation and the draw.
        if (c >>> 24 == 0) return;
        preparar(ic.textura());
        quad(g, ic.textura(), x, y, x + w, y + h, 0, 0, 1, 1, c, false);
    }

    /** Atalho quadrado + alpha 0-1 (padrao dos slots). */
    public static void desenhar(GuiGraphics g, Icone ic, float x, float y, float t, float alpha) {
        // White keeps the texture colours unchanged, so only the alpha varies.
        desenhar(g, ic, x, y, t, t, ChampionsMenuTheme.alpha(0xFFFFFF, alpha));
    }

    /**
     * Desenha um quad texturizado direto pelo {@link BufferUploader}, com coordenadas UV livres.
     * {@code somar} usa blend aditivo (SRC_ALPHA, ONE).
     */
    public static void quad(GuiGraphics g, ResourceLocation textura, float x0, float y0, float x1, float y1,
                            float u0, float v0, float u1, float v1, int argb, boolean somar) {
        // Pending batched GUI draws are flushed first, so they stay underneath this raw quad.
        g.m_280262_(); // flush pendente do GuiGraphics
        RenderSystem.setShaderTexture(0, textura);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        if (somar) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // Alpha uses `>>>` so 0x80FFFFFF gives 128 rather than a sign-extended value.
        int r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, bl = argb & 0xFF, a = argb >>> 24;
        // The corners go x0y0, x0y1, x1y1, x1y0, one winding around the quad.
        b.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_6122_(r, gr, bl, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // The blend func is reset even when `somar` is false, so additive blending never leaks
        // into later draws. Blend itself is left enabled.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Ladrilho de peca: fundo com a textura da raridade, ou, sem ela, uma
     * {@link ChampionsMenuTheme#plate placa} escura com filetes na cor da raridade;
     * por cima a arte da peca (ou do conjunto, se a peca nao tiver).
     */
    public static void pecaNoLadrilho(GuiGraphics g, String conjunto, String familia, String tipo,
                                      String raridade, int corRaridade, float x, float y, float t,
                                      boolean aceso, float alpha) {
        Icone lad = raridade == null ? null : raridade(raridade, aceso);
        if (lad != null) {
            desenhar(g, lad, x, y, t, alpha);
        } else {
            int xi = Math.round(x), yi = Math.round(y), ti = Math.round(t);
            // The fifth argument is `ti/6` but never below 2: ti=30 gives 5.
            ChampionsMenuTheme.plate(g, xi, yi, ti, ti, Math.max(2, ti / 6),
                    ChampionsMenuTheme.alpha(0x101B27, 0.95f * alpha));
            int rim = ChampionsMenuTheme.alpha(corRaridade, (aceso ? 0.85f : 0.35f) * alpha); // filetes inferior e esquerdo
            g.m_280509_(xi + 2, yi + ti - 2, xi + ti - 2, yi + ti - 1, rim);
            g.m_280509_(xi + 1, yi + 3, xi + 2, yi + ti - 3, rim);
        }
        // The art is inset 12% per side: t=30 gives 3.6, leaving 22.8 for the art.
        float in = t * 0.12f;
        Icone art = peca(conjunto, tipo, aceso);
        // Without piece art, the set cascade is used, ending in `conjuntos/_generico`.
        if (art == null) art = conjunto(conjunto, familia, aceso);
        desenhar(g, art, x + in, y + in, t - 2 * in, alpha);
    }

    /**
     * Selo do slot: aceso e com selo proprio, a imagem do selo preenche a caixa. Caso contrario
     * o icone do conjunto entra centralizado (recuado 20% por lado quando ha anel), emoldurado
     * pelo anel da familia, escurecido se apagado.
     */
    public static void selo(GuiGraphics g, String conjunto, String familia, float x, float y,
                            float t, float alpha, boolean aceso) {
        // The full seal image is only used when lit; unlit always takes the composed path.
        Icone proprio = aceso ? selo(conjunto) : null;
        if (proprio != null) { // selo completo
            desenhar(g, proprio, x, y, t, alpha);
            return;
        }
        Icone anel = anel(familia);
        // A 20% inset per side applies only when a ring exists: t=40 leaves 24 for the set icon.
        float in = anel == null ? 0 : t * 0.20f;
        desenhar(g, conjunto(conjunto, familia, aceso),
                x + in, y + in, t - 2 * in, alpha);
        // The ring is drawn last so it sits on top. `escurecer` is recomputed here because
        // `anel()` always returns it false.
        if (anel != null) desenhar(g, new Icone(anel.textura(), !aceso), x, y, t, alpha);
    }

    /** Limpa os caches de existencia/cores/mip ao recarregar resource packs (F3+T). */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {}

        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) gerenciador -> {
                EXISTE.clear();
                // Null forces `cor` to re-read the file on its next call.
                cores = null;
                synchronized (MIPADAS) {
                    MIPADAS.clear();
                }
            });
        }
    }
}
