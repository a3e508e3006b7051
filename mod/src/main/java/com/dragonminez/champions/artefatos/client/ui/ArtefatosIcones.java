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
 * Fachada de arte dos artefatos: preferência pela arte própria, queda para o genérico.
 *
 * Toda convenção de caminho mora aqui, e os códigos de cor saem de cores.json.
 */
public final class ArtefatosIcones {

    /** Pasta raiz (assets/dragonminez/textures/gui/artefatos/). */
    public static final String BASE = "textures/gui/artefatos/";

    private static final ResourceLocation CORES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", BASE + "cores.json");

    /** Cache de existência por caminho — limpo a cada recarga de recursos. */
    private static final Map<String, Boolean> EXISTE = new ConcurrentHashMap<>();

    /**
     * volatile so that the null written by the reload listener is seen by the render thread.
     */
    private static volatile JsonObject cores;

    /** Texturas com mipmap já preparado. */
    private static final Map<AbstractTexture, Boolean> MIPADAS = new WeakHashMap<>();

    private ArtefatosIcones() {
    }

    /** Ícones de moeda reaproveitados do Champions Core. */
    private static final Map<String, ResourceLocation> MOEDA_CORE = Map.of(
            "essencias", ResourceLocation.fromNamespaceAndPath("championscore",
                    "textures/legacy/necrotempus/textures/iconessencia.png"),
            "zeni", ResourceLocation.fromNamespaceAndPath("championscore",
                    "textures/legacy/necrotempus/textures/iconzeni.png"));

    /** Existência das texturas do Core; as existentes não recebem mipmap. */
    private static final Map<ResourceLocation, Boolean> PIXEL = new ConcurrentHashMap<>();

    /**
     * Arte resolvida. Quando {@code escurecer} é verdadeiro a textura não tem variante
     * bloqueada, e o escurecimento é aplicado na desenhada.
     *
     * @param textura   arte resolvida
     * @param escurecer se a composição deve escurecer
     */
    public record Icone(ResourceLocation textura, boolean escurecer) {
    }

    /**
     * For example, "conjuntos/x" maps to dragonminez:textures/gui/artefatos/conjuntos/x.png.
     */
    private static ResourceLocation rl(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez",
                BASE + caminho + ".png");
    }

    /** A textura {@code caminho} (relativo à pasta base, sem .png) existe. */
    public static boolean existe(String caminho) {
        // A false answer from an early call is cached too. It stays false until the reload
        // listener clears EXISTE.
        return EXISTE.computeIfAbsent(caminho, c -> {
            try {
                return Minecraft.m_91087_().m_91098_()
                        .m_213713_(rl(c)).isPresent();
            } catch (RuntimeException semRecursos) {
                // Cedo demais (antes do ResourceManager existir).
                return false;
            }
        });
    }

    /** Primeiro existente da lista: o par {@code _bloqueado} só entra no apagado, e quem
     *  não o trouxe cai no próprio aceso escurecido. Sem nenhum, devolve null. */
    private static Icone primeiro(boolean aceso, String... caminhos) {
        for (String c : caminhos) {
            // Skips the family slot that conjunto() leaves null.
            if (c == null) continue;
            // For each candidate, the locked variant is tried before the lit art. A candidate's
            // own `_bloqueado` therefore wins over its lit art and over every later fallback.
            if (!aceso && existe(c + "_bloqueado")) {
                return new Icone(rl(c + "_bloqueado"), false);
            }
            // escurecer is true only when lit art stands in for a locked state.
            if (existe(c)) return new Icone(rl(c), !aceso);
        }
        return null;
    }

    /**
     * Medalha do conjunto: a arte própria quando existe, senão o coringa da família,
     * senão o coringa geral.
     *
     * @param id      id do conjunto — nome exato do arquivo
     * @param familia família do conjunto, ou {@code null}
     * @param aceso   posse
     */
    public static Icone conjunto(String id, String familia, boolean aceso) {
        // The order is the set's own art, then the family wildcard, then the general wildcard.
        // With familia null, the middle step is skipped.
        return primeiro(aceso,
                "conjuntos/" + id,
                familia == null ? null : "conjuntos/_generico_" + familia,
                "conjuntos/_generico");
    }

    /**
     * Arte da peça: {@code conjunto_tipo} exato, senão a silhueta genérica da categoria.
     *
     * @param aceso posse
     */
    public static Icone peca(String conjunto, String tipo, boolean aceso) {
        return primeiro(aceso,
                "pecas/" + conjunto + "_" + tipo,
                "pecas/_generica_" + tipo);
    }

    /** Só a silhueta genérica da categoria. */
    public static Icone pecaGenerica(String tipo, boolean aceso) {
        return primeiro(aceso, "pecas/_generica_" + tipo);
    }

    /** Placa da raridade. */
    public static Icone raridade(String id, boolean aceso) {
        return primeiro(aceso, "raridades/" + id);
    }

    /** Arte do stat, ou o coringa genérico. */
    public static Icone stat(String id, boolean aceso) {
        return primeiro(aceso, "stats/" + id, "stats/_generico");
    }

    /** Selo próprio do conjunto; quem não o tem compõe coringa + anel. */
    public static Icone selo(String conjunto) {
        return primeiro(true, "selos/" + conjunto);
    }

    /** Anel da família para compor sobre o coringa de conjunto, ou o anel de escola. */
    public static Icone anel(String familia) {
        // Falls back to the school ring when the family has no ring.
        return primeiro(true, "selos/_anel_" + familia, "selos/_anel_escola");
    }

    /** Brilho dos selos. */
    public static Icone brilho() {
        return primeiro(true, "selos/_brilho");
    }

    /** Ícone da moeda: a arte do Champions Core quando existe, senão a da pasta moedas/. */
    public static Icone moeda(String id) {
        ResourceLocation core = MOEDA_CORE.get(id);
        if (core != null && PIXEL.computeIfAbsent(core, ArtefatosIcones::temRecurso)) {
            // Core coin art is never darkened.
            return new Icone(core, false);
        }
        return primeiro(true, "moedas/" + id);
    }

    private static boolean temRecurso(ResourceLocation rl) {
        try {
            return Minecraft.m_91087_().m_91098_().m_213713_(rl).isPresent();
        } catch (RuntimeException e) {
            return false; // cedo demais
        }
    }

    /** Ornamento de interface ({@code textures/gui/artefatos/ui/<id>.png}) ou null. */
    public static Icone ui(String id) {
        return primeiro(true, "ui/" + id);
    }

    /**
     * Uma cor em forma hexadecimal (RRGGBB) lida de cores.json — o padrão quando o
     * arquivo não traz o código ou ele é inválido.
     *
     * @param grupo  o bloco de cores.json
     * @param id     a chave dentro do grupo
     * @param indice posição na lista; acima do fim usa o último
     * @param padrao o valor devolvido quando não há cor válida
     */
    public static int cor(String grupo, String id, int indice, int padrao) {
        JsonObject j = cores;
        // cores.json is read lazily on first use. A failed read caches an empty object, so every
        // lookup returns padrao until a reload resets cores.
        if (j == null) cores = j = lerCores();
        try {
            JsonObject g = j.getAsJsonObject(grupo);
            JsonElement e = g == null ? null : g.get(id);
            if (e == null) return padrao;
            // The index is clamped to the last entry, so indice 5 on a three-colour list reads
            // entry 2. An empty list or a negative indice throws and falls back to padrao.
            String s = e.isJsonArray()
                    ? e.getAsJsonArray().get(Math.min(indice, e.getAsJsonArray().size() - 1)).getAsString()
                    : e.getAsString();
            // Forces full alpha, so "#3A7BD5" becomes 0xFF3A7BD5. A code too large for an int,
            // such as "80FFFFFF", throws here and yields padrao.
            return 0xFF000000 | Integer.parseInt(s.replace("#", ""), 16);
        } catch (RuntimeException invalida) {
            return padrao;
        }
    }

    private static JsonObject lerCores() {

        try {
            Optional<Resource> r = Minecraft.m_91087_().m_91098_().m_213713_(CORES);
            if (r.isPresent()) {
                try (var in = new InputStreamReader(r.get().m_215507_(), StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(in).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            // Sem cores.json, cor() devolve os padrões.
            LogUtils.getLogger().debug("[Artefatos] cores.json: {}", e.toString());
        }
        // An empty object makes every cor() call return its padrao.
        return new JsonObject();
    }

    /**
     * Gera os mipmaps da textura (até o nível 3) com filtro trilinear, uma vez por textura.
     */
    private static void preparar(ResourceLocation textura) {
        AbstractTexture t = Minecraft.m_91087_().m_91097_().m_118506_(textura);
        // Checking and marking under one lock makes each texture run the GL setup at most once.
        // The entry is marked before the GL calls.
        synchronized (MIPADAS) {
            if (MIPADAS.containsKey(t)) return;
            MIPADAS.put(t, Boolean.TRUE);
        }
        RenderSystem.bindTexture(t.m_117963_());

        // Caps the chain at level 3, so a 64-pixel texture gets 64, 32, 16 and 8.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 3);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, 3.0F);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        // The trilinear min filter needs the mipmaps generated on the line above.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
    }

    /**
     * Desenha a arte em UV cheio, esticada para a caixa.
     *
     * @param g    contexto do GUI
     * @param ic   ícone resolvido; {@code null} não desenha nada
     * @param x,y  canto superior-esquerdo da caixa
     * @param w,h  largura e altura da caixa
     * @param argb cor e alfa
     */
    public static void desenhar(GuiGraphics g, Icone ic, float x, float y, float w, float h,
                                int argb) {
        // Empty or inverted boxes draw nothing.
        if (ic == null || w <= 0 || h <= 0) return;
        // Ícone sem variante bloqueada: escurece na mão que o pinta.
        int c = argb;
        if (ic.escurecer()) {
            // The colour is made opaque before mixing, and alpha is reapplied from argb scaled by
            // 0.85. Full alpha 255 becomes about 0.85.
            c = ChampionsMenuTheme.alpha(ChampionsMenuTheme
                            .mix(c | 0xFF000000, 0xFF5A6470, 0.62F),
                    ((argb >>> 24) / 255.0F) * 0.85F);
        }
        // Covers argb with zero alpha, before or after darkening.
        if ((c >>> 24) == 0) return; // sem alfa, nada a desenhar
        // Core art recorded in PIXEL as existing is drawn without mipmaps.
        if (!Boolean.TRUE.equals(PIXEL.get(ic.textura()))) preparar(ic.textura());
        quad(g, ic.textura(), x, y, x + w, y + h, 0, 0, 1, 1, c, false);
    }

    /** Ícone quadrado de lado {@code t}, branco com a alfa dada. */
    public static void desenhar(GuiGraphics g, Icone ic, float x, float y, float t, float alpha) {
        // 0xFFFFFF carries no alpha bits, so the alpha comes only from the alpha argument.
        desenhar(g, ic, x, y, t, t, ChampionsMenuTheme.alpha(0xFFFFFF, alpha));
    }

    /**
     * Prepara a textura do ícone e devolve o seu id, ou "" sem ícone.
     *
     * @param ic ícone resolvido
     */
    public static String texturaHd(Icone ic) {
        // Callers get "" rather than null when there is no icon.
        if (ic == null) return "";
        if (!Boolean.TRUE.equals(PIXEL.get(ic.textura()))) preparar(ic.textura());
        return ic.textura().toString();
    }

    /**
     * Desenha um QUAD com UV arbitrário. {@code somar} escolhe a fusão aditiva.
     *
     * @param g        contexto do GUI
     * @param textura  a arte
     * @param x0,y0    canto superior-esquerdo da caixa destino
     * @param x1,y1    canto inferior-direito da caixa destino
     * @param u0,v0    UV no canto (x0, y0)
     * @param u1,v1    UV no canto (x1, y1)
     * @param argb     cor e alfa
     * @param somar    fusão aditiva
     */
    public static void quad(GuiGraphics g, ResourceLocation textura,
                            float x0, float y0, float x1, float y1,
                            float u0, float v0, float u1, float v1, int argb, boolean somar) {
        g.m_280262_(); // descarrega o lote pendente antes da troca de estado
        RenderSystem.setShaderTexture(0, textura);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        if (somar) {
            // Adds source times alpha onto the destination, which only brightens.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // The unsigned shift keeps alpha in 0 to 255. A signed shift would make alpha 0x80 and
        // above negative.
        int r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, bl = argb & 0xFF, a = argb >>> 24;
        // The corner order is (x0,y0), (x0,y1), (x1,y1), (x1,y0), with each UV pinned to its
        // corner. Swapping u or v flips the art.
        b.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_6122_(r, gr, bl, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // Restores the default blend so additive mode does not carry into later draws.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Ladrilho de peça: placa da raridade ao fundo, arte da peça por cima.
     *
     * @param g           contexto do GUI
     * @param conjunto    o conjunto da peça
     * @param familia     a família do conjunto (escolhe o coringa)
     * @param tipo        o tipo da peça
     * @param raridade    o id da raridade, ou {@code null} para a placa plana
     * @param corRaridade a cor do rim da placa plana
     * @param x,y         posição do ladrilho
     * @param t           tamanho do ladrilho
     * @param aceso       posse
     * @param alpha       alfa da composição
     */
    public static void pecaNoLadrilho(GuiGraphics g, String conjunto, String familia,
                                      String tipo, String raridade, int corRaridade,
                                      float x, float y, float t, boolean aceso, float alpha) {
        // With raridade null, the flat plate is drawn instead.
        Icone lad = raridade == null ? null : raridade(raridade, aceso);
        if (lad != null) {
            desenhar(g, lad, x, y, t, alpha);
        } else {
            // Sem placa de raridade: pastilha plana com rim na cor da raridade.
            int xi = Math.round(x), yi = Math.round(y), ti = Math.round(t);
            // The last size argument is a sixth of the tile, at least 2: 24 gives 4 and 9 gives 2.
            ChampionsMenuTheme.plate(g, xi, yi, ti, ti, Math.max(2, ti / 6),
                    ChampionsMenuTheme.alpha(0x101B27, 0.95F * alpha));
            int rim = ChampionsMenuTheme.alpha(corRaridade, (aceso ? 0.85F : 0.35F) * alpha);
            // The rim is a 1-pixel strip along the bottom, inset 2 pixels at each end.
            g.m_280509_(xi + 2, yi + ti - 2, xi + ti - 2, yi + ti - 1, rim);
            // Plus a 1-pixel strip on the left, inset 3 pixels at top and bottom.
            g.m_280509_(xi + 1, yi + 3, xi + 2, yi + ti - 3, rim);
        }
        // Margem de 12% em volta da arte.
        float in = t * 0.12F;
        Icone art = peca(conjunto, tipo, aceso);
        // With neither piece nor generic silhouette, the set medal stands in.
        if (art == null) art = conjunto(conjunto, familia, aceso);
        desenhar(g, art, x + in, y + in, t - 2F * in, alpha);
    }

    /**
     * Um selo no ladrilho: o selo próprio do conjunto quando possuído e a arte existe;
     * senão o coringa do conjunto, encolhido dentro do anel da família quando há anel.
     *
     * @param g        contexto
     * @param conjunto o conjunto
     * @param familia  a família do conjunto (escolhe coringa e anel)
     * @param x,y,t    o ladrilho
     * @param alpha    alfa da composição
     * @param aceso    posse
     */
    public static void selo(GuiGraphics g, String conjunto, String familia,
                            float x, float y, float t, float alpha, boolean aceso) {
        // The set's own seal is shown only when owned. Unowned sets always go through wildcard and
        // ring.
        Icone proprio = aceso ? selo(conjunto) : null;
        if (proprio != null) {
            desenhar(g, proprio, x, y, t, alpha);
        } else {
            Icone anel = anel(familia);
            // Shrinks the wildcard to fit inside the ring, e.g. t = 40 gives an 8 inset and a 24
            // inner box.
            float in = anel == null ? 0F : t * 0.2F;
            desenhar(g, conjunto(conjunto, familia, aceso), x + in, y + in, t - 2F * in, alpha);
            // Rebuilt so the ring darkens when not owned. The false escurecer from primeiro(true)
            // would otherwise ignore possession.
            if (anel != null) desenhar(g, new Icone(anel.textura(), !aceso), x, y, t, alpha);
        }
    }

    /**
     * Limpa os caches de existência, de cores e de mipmap a cada recarga de recursos.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {
        }

        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent event) {
            // Clears the existence cache, the colours and the mipmap marks, so new packs are
            // resolved again.
            event.registerReloadListener((ResourceManagerReloadListener) g -> {
                EXISTE.clear();
                PIXEL.clear();
                cores = null;

                // Takes the same lock as preparar, because WeakHashMap is not thread-safe.
                synchronized (MIPADAS) {
                    MIPADAS.clear();
                }
            });
        }
    }
}
