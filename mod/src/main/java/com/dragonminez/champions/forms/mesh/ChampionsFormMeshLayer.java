package com.dragonminez.champions.forms.mesh;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.forms.mesh.ChampionsFormMeshes.MalhaJogo;
import com.dragonminez.client.render.compat.ArmourersWorkshopCompat;
import com.dragonminez.client.render.firstperson.dto.FirstPersonManager;
import com.dragonminez.client.render.layer.AuraTintTracker;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Camada Champions: desenha as malhas de forma ativas sobre os ossos do modelo Geo do jogador.
 * O plano e montado no preRender e consumido por osso no renderForBone. Qualquer erro desliga
 * tudo e loga uma vez.
 */
public class ChampionsFormMeshLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    /** Kill switch de sessao: um erro em qualquer fase desliga tudo, loga uma vez. */
    private static volatile boolean desligada = false;
    private static final AtomicBoolean LOGOU = new AtomicBoolean();
    /** Resolvido no primeiro uso. */
    private static volatile Boolean awAtivo = null;

    /** Um slot renderizado: malha baked, fonte da tinta e a cor resolvida por frame.
     *  Slots com {@code texel} (coord u,v na textura da pele) tiram a cor da camada de pele
     *  base do frame; os demais multiplicam a {@code base} do spec pela tinta da fonte. */
    private static final class Item {
        final String osso;
        final ChampionsFormMeshes.MalhaJogo[] partes;
        final ChampionsFormMeshRules.Fonte fonte;
        final float[] fixa;
        // cor base do spec (0-1), multiplicada pela tinta nos slots sem texel
        final float[] base;
        final double[] texel;                  // {u,v} ou null
        final ChampionsFormMeshRules.Forma forma;
        final float[] cor = {1f, 1f, 1f};      // escrito por colorir() a cada frame
        ResourceLocation texturaDoTexel;       // cache do texel: refaz a amostra so quando
        float[] corDoTexel;                    // a textura da pele muda

        Item(String osso, MalhaJogo[] partes, ChampionsFormMeshRules.Fonte fonte, float[] fixa,
                float[] base, double[] texel, ChampionsFormMeshRules.Forma forma) {
            this.osso = osso; this.partes = partes; this.fonte = fonte;
            this.fixa = fixa; this.base = base; this.texel = texel; this.forma = forma;
        }
    }

    /** Itens resolvidos e, por osso, os itens que o Geo entrega por callback. */
    private record Plano(List<Item> itens, Map<String, Item[]> porOsso) {}

    private record ChavePlano(int geracao, String raca, String grupo, int tier, String forma,
                              String modelo, String geo) {}

    private ChavePlano chave;
    private BakedGeoModel modeloDoPlano;
    private Plano plano;
    private Plano quadro;                  // o plano deste frame (null -> renderForBone pula)
    private boolean primeiraPessoa;
    private float alfa = 1f;
    /** Scratch reutilizado no desenho (sem alocacao por vertice). */
    private float[] tmp = new float[0];

    public ChampionsFormMeshLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** Kill switch global de sessao: desliga tudo e loga UMA vez. */
    public static void falhou(Throwable erro) {
        // Checked by preRender and renderForBone. Once set, neither of them draws anything for the
        // rest of the session.
        desligada = true;
        // compareAndSet lets only the first of several failures, even concurrent ones, write the
        // log line.
        if (LOGOU.compareAndSet(false, true)) {
            LogUtil.error(Env.CLIENT, "Champions form meshes disabled after an error: {}", String.valueOf(erro));
        }
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                          RenderType renderType, MultiBufferSource bufferSource,
                          VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Cleared first so that a skipped or failed preparation leaves renderForBone with no plan
        // for this frame, not the previous frame's.
        quadro = null;
        if (!desligada && animatable != null && bakedModel != null) {
            try {
                quadro = preparar(animatable, bakedModel, partialTick);
            } catch (RuntimeException | LinkageError erro) {
                quadro = null;
                falhou(erro);
            }
        }
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource,
                       VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Clears the plan once the layer's render pass is over, so bone callbacks outside a
        // preRender of this frame draw nothing.
        quadro = null;
    }

    /**
     * Returns null when there are no stats, the race has no meshes, the entity should not be
     * drawn, or no slot resolves. A malformed spec value that throws here reaches the catch in
     * preRender and turns the whole layer off.
     */
    private Plano preparar(T player, BakedGeoModel model, float partialTick) {
        ChampionsFormMeshResources.Dados d = ChampionsFormMeshResources.dados();
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return null;
        Character ch = stats.getCharacter();
        String raca = ch.getRaceName().toLowerCase(Locale.ROOT);
        if (!d.tabela().temMalhas(raca)) return null;

        boolean invisivel = player.m_20145_();
        boolean fantasma = invisivel && ChampionsGhostBridge.isGhost(player.m_20148_());
        if (!ChampionsFormMeshRules.desenharEntidade(invisivel, player.m_5833_(),
                fantasma, IrisCompat.isRenderingShadowPass())) return null;

        FormConfig.FormData forma = ch.getActiveFormData();
        String grupo = forma != null ? ch.getActiveFormGroup() : "";
        int tier = forma != null ? forma.getChampionsTier() : 0;
        String formaId = forma != null ? ch.getActiveForm() : "";
        String modelo = ch.getResolvedCustomModel();
        String geo = ChampionsFormMeshRules.nomeDoGeo(
                getGeoModel().getModelResource(player).m_135815_());

        // Null group or form ids become "" so that equal states produce equal keys.
        ChavePlano k = new ChavePlano(d.geracao(), raca, grupo == null ? "" : grupo, tier,
                formaId == null ? "" : formaId, modelo, geo);
        // The baked model is compared by identity. A new model instance forces a rebuild even when
        // every key field matches, as does any change in the data generation.
        if (!k.equals(chave) || model != modeloDoPlano) {
            // A null plan is cached too, so a state with no slots is not rebuilt every frame until
            // the key or model changes.
            chave = k; modeloDoPlano = model; plano = montarPlano(d, k, model);
        }
        Plano p = plano;
        if (p == null) return null;

        // Stored per frame for renderForBone, which has no access to the stats.
        primeiraPessoa = FirstPersonManager.shouldRenderFirstPerson(player);
        alfa = ChampionsFormMeshRules.alfa(player.m_5833_());
        colorir(p, player, stats, ch, partialTick);
        return p;
    }

    /**
     * Slots whose spec is missing, whose bone is absent from the geo, or whose mesh cannot be
     * built are skipped. Returns null if none remain.
     */
    private static Plano montarPlano(ChampionsFormMeshResources.Dados d, ChavePlano k, BakedGeoModel model) {
        RaceCharacterConfig rc = ConfigManager.getRaceCharacter(k.raca());
        String modeloDaRaca = (rc != null && rc.getCustomModel() != null)
                ? rc.getCustomModel().toLowerCase(Locale.ROOT) : "";
        List<ChampionsFormMeshRules.Ativa> ativas = ChampionsFormMeshRules.selecionar(
                d.tabela(), k.raca(), k.grupo(), k.tier(), k.forma(), k.modelo(), modeloDaRaca, k.geo());
        if (ativas.isEmpty()) return null;

        List<Item> itens = new ArrayList<>();
        Map<String, List<Item>> porOsso = new HashMap<>();
        for (ChampionsFormMeshRules.Ativa a : ativas) {
            JsonObject spec = d.specs().get(a.pedido().spec());
            if (spec == null) continue;
            String osso = a.pedido().osso();
            GeoBone b = model.getBone(osso).orElse(null);
            if (b == null) {   // geo sem o osso pedido: avisa e pula o slot
                ChampionsFormMeshResources.avisar("osso:" + k.geo() + ":" + osso,
                        "Champions form meshes: geo {} has no bone {}", k.geo(), osso);
                continue;
            }
            MalhaJogo[] partes = ChampionsFormMeshResources.malha(a.pedido().spec(), spec, b);
            if (partes == null) continue;
            ChampionsFormMeshRules.Fonte fonte = ChampionsFormMeshRules.fonte(a.pedido().cor());
            Item it = new Item(osso, partes, fonte,
                    fonte == ChampionsFormMeshRules.Fonte.FIXA
                            ? ChampionsFormMeshRules.hexRgb(a.pedido().cor()) : null,
                    baseDoSpec(spec), texelDoSpec(spec), a.forma());
            itens.add(it);
            porOsso.computeIfAbsent(osso, x -> new ArrayList<>()).add(it);
        }
        if (itens.isEmpty()) return null;
        // Called here so the white texture is already registered when renderForBone first asks for
        // it.
        ChampionsFormMeshResources.branca();   // a textura existe antes do 1o draw
        Map<String, Item[]> mapa = new HashMap<>();
        // Stored as arrays because renderForBone reads this map on every bone of every frame.
        porOsso.forEach((o, l) -> mapa.put(o, l.toArray(new Item[0])));
        return new Plano(List.copyOf(itens), mapa);
    }

    /** Coord {@code texel:[u,v]} do spec, ou null sem a chave. */
    private static double[] texelDoSpec(JsonObject spec) {
        JsonElement e = spec.get("texel");
        // Fewer than two entries yields null. A non-numeric entry throws instead.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 2) return null;
        JsonArray a = e.getAsJsonArray();
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    /** Multiplicando da cor: {@code base} 0-255 do spec -> 0-1 (branca sem a chave). */
    private static float[] baseDoSpec(JsonObject spec) {
        JsonElement e = spec.get("base");
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return new float[]{1f, 1f, 1f};
        JsonArray a = e.getAsJsonArray();
        // Values are not clamped. For example, 128 gives about 0.502, and 510 gives 2.0.
        return new float[]{a.get(0).getAsFloat() / 255f, a.get(1).getAsFloat() / 255f, a.get(2).getAsFloat() / 255f};
    }

    /** Tinta de cada slot, resolvida 1x por frame. */
    private void colorir(Plano p, T player, StatsData stats, Character ch, float partialTick) {
        // Computed lazily, at most once per frame, and only if some slot needs the skin.
        float[] pele = null;           // cor da pele, calculada sob demanda uma vez por frame
        // One-element array used as an out parameter for the skin texture.
        ResourceLocation[] texPele = {null};
        for (Item it : p.itens()) {
            float[] c;
            if (it.texel == null && it.fonte != ChampionsFormMeshRules.Fonte.PELE) {
                c = ChampionsFormMeshRules.vezes(it.base, corDaFonte(it, ch));
            } else {
                // slot com texel ou fonte da pele: depende da camada de pele do frame
                if (pele == null) pele = corDaPele(player, stats, ch, partialTick, texPele);
                if (it.texel != null) {
                    // Texture references are compared by identity. The texel is sampled again only
                    // when a different texture object, or null, comes in.
                    if (it.corDoTexel == null || texPele[0] != it.texturaDoTexel) {
                        it.texturaDoTexel = texPele[0];
                        it.corDoTexel = ChampionsFormMeshResources.texel(texPele[0], it.texel[0], it.texel[1]);
                    }
                    c = ChampionsFormMeshRules.vezes(pele, it.corDoTexel);
                } else {
                    c = ChampionsFormMeshRules.vezes(it.base, pele);
                }
            }
            // Copied into the existing array, because renderForBone reads it.cor directly.
            it.cor[0] = c[0]; it.cor[1] = c[1]; it.cor[2] = c[2];
        }
    }

    /** Cor da primeira camada base de pele deste frame (tingida) e a sua textura (texturaOut[0]).
     *  Sem camada, usa a cor efetiva do corpo. */
    private static float[] corDaPele(AbstractClientPlayer player, StatsData stats, Character ch, float partialTick,
                                     ResourceLocation[] texturaOut) {
        float[][] cor = { null };
        SkinGathererProvider.INSTANCE.gatherBodyLayers(player, stats, partialTick,
                new SkinGathererProvider.BodyLayerSink() {
                    @Override public void base(ResourceLocation tex, float[] rgb) {
                        // Only the first base layer is used. Later base layers and all fading
                        // layers are ignored.
                        if (cor[0] == null) { cor[0] = rgb; texturaOut[0] = tex; }  // so a primeira conta
                    }
                    @Override public void fading(String id, ResourceLocation tex, float[] rgb, float a) {}
                });
        // Cloned so that tingir does not modify the array handed over by the gatherer.
        float[] c = cor[0] != null ? cor[0].clone() : efetiva(ch.getRgbBodyColor(), ch, 1);
        tingir(c, stats, player.m_19879_());
        return c;
    }

    /** Peso maximo da cor da aura misturada na pele durante o tint de aura. */
    private static final float START_MULT = 0.20f;

    /** Aplica a tinta da forma (quando tem intensidade) ou, senao, a mistura da aura em curso. */
    private static void tingir(float[] rgb, StatsData stats, int entity) {
        FormConfig.FormData t = DMZSkinLayer.resolveTintForm(stats);
        if (t != null) {
            float tintInt = (float) t.getTintIntensity();
            float[] tintColor = t.getRgbTintColor();
            if (tintInt > 0f && tintColor != null) {
                // For example, intensity 0.5 with a scale of 1, channel 0.8 and tint 0.2 gives k =
                // 0.5 and a channel of 0.5.
                float k = Mth.m_14036_(tintInt, 0f, 1f) * AuraTintTracker.darkTintScale(rgb);
                for (int c = 0; c < 3; c++)
                    rgb[c] = Mth.m_14036_(rgb[c] * (1f - k) + tintColor[c] * k, 0f, 1f);
                // A form tint with intensity replaces the aura blend entirely; the two are never
                // combined.
                return;
            }
        }
        float progresso = AuraTintTracker.get(entity);
        if (progresso > 0f) {
            float[] aura = efetiva(stats.getCharacter().getRgbAuraColor(), stats.getCharacter(), 6);
            // For example, progress 1 with a scale of 1 gives k = 0.2, so a channel of 1.0 blended
            // with an aura of 0 becomes 0.8. Unlike the form branch, this result is not clamped.
            float k = START_MULT * progresso * AuraTintTracker.darkTintScale(rgb);
            for (int c = 0; c < 3; c++) rgb[c] = rgb[c] * (1f - k) + aura[c] * k;
        }
    }

    /** Cor da fonte do slot a partir do personagem e das formas ativas. */
    private static float[] corDaFonte(Item it, Character ch) {
        return switch (it.fonte) {
            case FIXA -> it.fixa;
            case PELE2 -> efetiva(ch.getRgbBodyColor2(), ch, 2);
            case PELE3 -> efetiva(ch.getRgbBodyColor3(), ch, 3);
            case CABELO -> efetiva(ch.getRgbHairColor(), ch, 4);
            case OLHOS -> efetiva(ch.getRgbEye1Color(), ch, 5);
            // acento segue o editor; sem ele, a cor efetiva da aura
            case ACENTO -> { FormConfig.FormData f = ch.getActiveFormData();
                float[] s = ChampionsFormMeshRules.acentoComEditor(it.forma,
                        f != null ? f.getAuraColor() : null);
                // The editor accent takes priority. Without one, the slot uses the aura color.
                yield s != null ? s : efetiva(ch.getRgbAuraColor(), ch, 6); }
            case AURA -> efetiva(ch.getRgbAuraColor(), ch, 6);
            default -> efetiva(ch.getRgbBodyColor(), ch, 1);
        };
    }

    /** Cor efetiva de um canal: forma em pilha, senao forma ativa, senao personagem, senao branco. */
    private static float[] efetiva(float[] dopersonagem, Character ch, int canal) {
        float[] c = dopersonagem;
        FormConfig.FormData f = ch.getActiveFormData();
        FormConfig.FormData s = ch.getActiveStackFormData();
        float[] df = f != null ? canal(f, canal) : null;
        float[] ds = s != null ? canal(s, canal) : null;
        if (df != null) c = df;
        // The stack form is applied last so that it overrides the active form whenever it defines
        // the channel.
        if (ds != null) c = ds;
        return c != null ? c : new float[]{1f, 1f, 1f};
    }

    private static float[] canal(FormConfig.FormData f, int canal) {
        return switch (canal) {
            case 1 -> f.getRgbBodyColor1();
            case 2 -> f.getRgbBodyColor2();
            case 3 -> f.getRgbBodyColor3();
            case 4 -> f.getRgbHairColor();
            case 5 -> f.getRgbEye1Color();
            default -> f.getRgbAuraColor();
        };
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // Read once so the whole bone uses one plan even if the field is reassigned meanwhile.
        Plano p = quadro;   // captura unica do plano deste frame
        if (p == null || desligada) return;
        Item[] itens = p.porOsso().get(bone.getName());
        if (itens == null) return;
        boolean trocou = false;
        try {
            // Returning here happens before the buffer switch, so trocou stays false and nothing
            // is restored.
            if (!ChampionsFormMeshRules.desenharNoOsso(bone.isHidden(),
                    awSubstitui(animatable, bone), primeiraPessoa, naCabeca(bone))) return;
            // translucido quando alfa < 1; depois devolve o buffer ao tipo do osso
            ResourceLocation branca = ChampionsFormMeshResources.branca();
            RenderType tipo = alfa < 1f ? RenderType.m_110473_(branca)
                    : RenderType.m_110458_(branca);
            VertexConsumer vc = bufferSource.m_6299_(tipo);
            // Set only after the buffer has actually been switched, so the finally block restores
            // only what changed.
            trocou = true;
            PoseStack.Pose ultimo = poseStack.m_85850_();
            for (Item it : itens) {
                for (MalhaJogo m : it.partes) {
                    desenhar(vc, ultimo.m_252922_(), ultimo.m_252943_(), m, it.cor, alfa,
                            packedLight, packedOverlay);
                }
            }
        } catch (RuntimeException | LinkageError erro) {
            falhou(erro);
        } finally {
            // Requests the bone's render type again so that the remaining geometry goes to a
            // buffer of the type it expects.
            if (trocou && renderType != null) bufferSource.m_6299_(renderType);
        }
    }

    /** Transforma posicoes e normais da malha pela pose e emite os quads com a cor do slot
     *  ajustada pelo tom de cada vertice, uv fixo na textura branca. */
    private void desenhar(VertexConsumer vc, Matrix4f m4, Matrix3f m3, MalhaJogo m,
                          float[] cor, float a, int luz, int overlay) {
        int n = m.vertices();
        // The scratch array only grows and needs 9 floats per vertex. A 100-vertex mesh needs 900.
        if (tmp.length < n * 9) tmp = new float[n * 9];
        float[] t = tmp;
        float[] P = m.pos(), N = m.nrm(), tons = m.tons();
        for (int i = 0; i < n; i++) {
            float x = P[i * 3], y = P[i * 3 + 1], z = P[i * 3 + 2];
            float nx = N[i * 3], ny = N[i * 3 + 1], nz = N[i * 3 + 2];
            float tom = tons[i];
            // por vertice: posicao (3), normal (3), cor (3)
            int o = i * 9;
            // JOML fields are column-major, so m30 to m32 carry the translation. Normals use the
            // 3x3 matrix and take no translation.
            t[o]     = m4.m00() * x + m4.m10() * y + m4.m20() * z + m4.m30();
            t[o + 1] = m4.m01() * x + m4.m11() * y + m4.m21() * z + m4.m31();
            t[o + 2] = m4.m02() * x + m4.m12() * y + m4.m22() * z + m4.m32();
            t[o + 3] = m3.m00() * nx + m3.m10() * ny + m3.m20() * nz;
            t[o + 4] = m3.m01() * nx + m3.m11() * ny + m3.m21() * nz;
            t[o + 5] = m3.m02() * nx + m3.m12() * ny + m3.m22() * nz;
            t[o + 6] = ChampionsFormMeshRules.canal(cor[0], tom);
            t[o + 7] = ChampionsFormMeshRules.canal(cor[1], tom);
            t[o + 8] = ChampionsFormMeshRules.canal(cor[2], tom);
        }
        int[] arestas = m.quads();
        // Each entry is a vertex index. A vertex shared by several faces is emitted once per use,
        // from the values already transformed above.
        for (int e : arestas) {
            int o = e * 9;
            // The UV is pinned to the middle of the white texture, so the visible color comes only
            // from the vertex color.
            vc.m_5954_(t[o], t[o + 1], t[o + 2], t[o + 6], t[o + 7], t[o + 8], a,
                    0.5f, 0.5f, overlay, luz, t[o + 3], t[o + 4], t[o + 5]);
        }
    }

    /** Verdadeiro se o osso esta sob o osso `head`. */
    private static boolean naCabeca(GeoBone bone) {
        // Starts at the bone itself, so the head bone also counts.
        for (GeoBone b = bone; b != null; b = b.getParent()) {
            if ("head".equals(b.getName())) return true;
        }
        return false;
    }

    /** Se o Armourers Workshop substitui este osso; a presenca do mod e memoizada. */
    private static boolean awSubstitui(AbstractClientPlayer player, GeoBone bone) {
        Boolean ativo = awAtivo;
        // Stored after the first lookup. Two threads may both compute it before either stores it.
        if (ativo == null) awAtivo = ativo = awCarregado();
        if (!ativo) return false;
        try {
            return ArmourersWorkshopCompat.replacesModel(player, bone);
        } catch (LinkageError erro) {
            // A linkage failure turns the compat check off for the rest of the session.
            awAtivo = false;
            return false;
        }
    }

    private static boolean awCarregado() {
        try {
            LoadingModList mods = FMLLoader.getLoadingModList();
            if (mods == null) return false;
            for (ModInfo mod : mods.getMods()) {
                if (!"armourers_workshop".equals(mod.getModId())) continue;
                Object versao = mod.getClass().getMethod("getVersion").invoke(mod);
                // Only this exact version string counts as present. Any other version is treated
                // as absent.
                if ("2.1.4".equals(String.valueOf(versao))) return true;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // sem acesso a lista de mods ou a versao: trata como ausente
        }
        return false;
    }
}
