package com.dragonminez.champions.colheita.criatura.cliente;

import com.dragonminez.champions.colheita.cliente.ColheitaCriaturaFx;
import com.dragonminez.champions.colheita.comum.ColheitaAcertoCalc;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.criatura.ColheitaCriaturas;
import com.dragonminez.champions.colheita.criatura.ColheitaModelos;
import com.dragonminez.champions.natal.criaturas.cliente.NatalCriaturaVisual;
import com.dragonminez.champions.npc.olhar.OlharCabeca;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Render (Geckolib 4) da criatura da Colheita: modelo/textura/animação pelo campo
 * {@code modelo} da própria entidade, com escala por tipo e variância.
 *
 * <h3>Ossos de efeito (emissores)</h3>
 * Cada modelo declara em {@link #EMISSORES} os ossos que emitem partículas. A posição no mundo
 * de cada osso vem do rastreio de matrizes do próprio GeckoLib ({@code setTrackingMatrices}),
 * lida via {@code getWorldPosition()} depois do render. Sempre em try/catch: se algo falhar,
 * os efeitos somem mas o render segue.
 */
public class ColheitaCriaturaRender extends GeoEntityRenderer<ColheitaCriatura> {

    /** Sombra proporcional ao tamanho; escala do modelo = {@code def.escala() * escala()}. */
    public ColheitaCriaturaRender(EntityRendererProvider.Context ctx) {
        super(ctx, new Modelo());
        // Camada de brilho, desligável por semBrilho.
        addRenderLayer(new software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(com.mojang.blaze3d.vertex.PoseStack ps,
                    ColheitaCriatura animatable, software.bernie.geckolib.cache.object.BakedGeoModel bakedModel,
                    RenderType renderType, net.minecraft.client.renderer.MultiBufferSource bufferSource,
                    com.mojang.blaze3d.vertex.VertexConsumer vertexConsumer, float partialTick,
                    int packedLight, int packedOverlay) {
                // semBrilho is static and volatile. It is read every frame and affects every
                // creature at once.
                if (!semBrilho) {
                    super.render(ps, animatable, bakedModel, renderType, bufferSource,
                            vertexConsumer, partialTick, packedLight, packedOverlay);
                }
            }
        });
        this.f_114477_ = 1.6F; // sombra inicial; scaleModelForRender a ajusta por tipo e escala
    }

    /** Quando verdadeiro, a camada de brilho não é desenhada. */
    public static volatile boolean semBrilho;

    @Override
    public void scaleModelForRender(float w, float h, PoseStack ps, ColheitaCriatura e,
            software.bernie.geckolib.cache.object.BakedGeoModel model,
            boolean renderRift, float crt, int cut, int light) {
        // escala do tipo × escala da criatura; a sombra segue a mesma escala
        float s = e.def().escala() * e.escala();
        // The shadow uses the per-type sombra() times the creature scale. The type's escala() is
        // not applied to it.
        this.f_114477_ = e.def().sombra() * e.escala();
        // Width and height are passed already multiplied by s, the same factor as the model.
        super.scaleModelForRender(w * s, h * s, ps, e, model, renderRift, crt, cut, light);
    }

    @Override
    protected float getDeathMaxRotation(ColheitaCriatura entityLivingBase) {
        // Returning zero keeps the body upright during death.
        return 0f; // sem tombar ao morrer
    }

    /**
     * O modelo passa da hitbox: a caixa de culling é ampliada por uma margem proporcional à
     * escala e pelo alcance visível do visual do Natal ({@link NatalCriaturaVisual#alcanceVisivel}).
     */
    @Override
    public boolean m_5523_(ColheitaCriatura e, net.minecraft.client.renderer.culling.Frustum cam,
            double x, double y, double z) {
        if (!e.m_6000_(x, y, z)) return false; // fora da distância de render
        float s = e.def().escala() * e.escala();
        // Example: with m_20205_() = 1.0 and s = 2, the margin is 0.5 + 2.4 = 2.9 and margemY is
        // 1.6.
        double margem = e.m_20205_() * 0.5 + 1.2 * s;          // meia largura + margem proporcional
        double margemY = 0.8 * s;                               // margem vertical
        // O maior entre a margem do corpo e o alcance do visual do Natal.
        double h = Math.max(margem, NatalCriaturaVisual.alcanceVisivel(e));
        // The box grows by h on each horizontal side and by margemY up and down.
        return cam.m_113029_(e.m_20191_().m_82377_(h, margemY, h));
    }

    /** Acertos locais recentes por criatura, usados no flash e no tremor. */
    static final java.util.Map<Integer, double[]> ACERTOS = new java.util.HashMap<>(); // id -> [t0, força]

    /** Registra um acerto local na criatura {@code id}, com força limitada a 0–1. */
    public static void acertou(int id, float forca) {
        // Clearing everything above 64 entries bounds the map at 65 ids. Any flash or tremor still
        // in progress is dropped along with the rest.
        if (ACERTOS.size() > 64) ACERTOS.clear();
        // The hit time is stored in seconds from System.nanoTime(), the same clock the readers
        // use. The force is clamped to 0–1, so it can only scale the pulse and tremor down.
        ACERTOS.put(id, new double[]{System.nanoTime() / 1e9, Mth.m_14036_(forca, 0f, 1f)});
    }

    /** Segundos desde o último acerto local sobre a criatura (infinito se nenhum). */
    static double desdeAcerto(ColheitaCriatura e) {
        double[] a = ACERTOS.get(e.m_19879_());
        // Infinity means "no hit recorded", so a threshold check like desdeAcerto(e) > 0.3 passes
        // for a creature never hit locally.
        return a == null ? Double.POSITIVE_INFINITY : System.nanoTime() / 1e9 - a[0];
    }

    /** Pulso do flash de acerto (decai em 0.32 s), escalado pela força. */
    static float acerto(ColheitaCriatura e) {
        double[] a = ACERTOS.get(e.m_19879_());
        if (a == null) return 0f;
        return ColheitaAcertoCalc.pulso(System.nanoTime() / 1e9 - a[0], 0.32) * (float) a[1];
    }

    /** Tremor pós-acerto (decai em 0.32 s), escalado pela força. */
    static float tremorAcerto(ColheitaCriatura e) {
        double[] a = ACERTOS.get(e.m_19879_());
        if (a == null) return 0f;
        return ColheitaAcertoCalc.tremor(System.nanoTime() / 1e9 - a[0], 0.32) * (float) a[1];
    }

    @Override
    public int getPackedOverlay(ColheitaCriatura e, float uv) {
        // Delegates with a full alpha of 1.0.
        return getPackedOverlay(e, uv, 1.0f);
    }

    @Override
    public int getPackedOverlay(ColheitaCriatura e, float uv, float a) {
        // Vivo: flash vermelho enquanto ferido ou logo após um acerto local; morrendo: sem flash.
        boolean dying = e.m_21224_() || e.estado() == 2;
        // The flash shows while f_20916_ is above zero, or while the scaled hit pulse is above
        // 0.15. A weak local hit whose pulse times force stays at or below 0.15 adds no flash.
        return OverlayTexture.m_118090_(OverlayTexture.m_118088_(uv),
                !dying && (e.f_20916_ > 0 || acerto(e) > 0.15f));
    }

    @Override
    public void m_7392_(ColheitaCriatura e, float yaw, float partialTick, PoseStack ps,
            MultiBufferSource buffers, int light) {
        List<Emissor> emissores = EMISSORES.get(e.modelo());
        BakedGeoModel model = null;
        // Tracking must be turned on before super.m_7392_, because getWorldPosition() is read
        // after it. If the lookup throws, model stays null and bone emitters are skipped later.
        try {
            model = getGeoModel().getBakedModel(getGeoModel().getModelResource(e));
            if (emissores != null) {
                for (Emissor emissor : emissores) {
                    // ossos reais passam a rastrear a posição no mundo durante o render
                    if (!emissor.osso().startsWith("*")) {
                        model.getBone(emissor.osso()).ifPresent(b -> b.setTrackingMatrices(true));
                    }
                }
            }
        } catch (RuntimeException ignored) {}
        boolean natal = NatalCriaturaVisual.natal(e);
        if (natal) {
            try {
                // This runs before the base render. Its failures are swallowed so the creature is
                // still drawn.
                NatalCriaturaVisual.antes(e);
            } catch (RuntimeException ignored) {}
        }
        super.m_7392_(e, yaw, partialTick, ps, buffers, light);
        try {
            // A Natal creature uses only the Natal effects, never the emitters below.
            if (natal) NatalCriaturaVisual.efeitos(e);
            else efeitos(e, model, emissores);
        } catch (RuntimeException ignored) {}
    }

    // ── Efeitos por estado ────────────────────────────────────
    static final int BRASA = 0, ALMA = 1, FUMACA = 2, FAISCA = 3, ESTRELA = 4;
    static final int GELO = 0xBFEFFF, AURORA = 0xB89CFF;

    /** Emissor declarativo de um osso. osso "*base" = anel em volta dos pés; "*corpo" = o centro
     *  do corpo; qualquer outro nome = osso do geo. */
    record Emissor(String osso, int tipo, float porSegundo, int cor, float tam, float espalha) {}
    /**
     * Each emitter's position in its model list is its accumulator slot in Visto.acum. Only the
     * first 8 entries of a list ever emit.
     */
    static Emissor em(String o, int t, float r, int c, float tam, float esp) { return new Emissor(o, t, r, c, tam, esp); }

    /**
     * The map is immutable. A model missing here gets null emitters and runs only the one-shot
     * effects.
     */
    static final java.util.Map<String, List<Emissor>> EMISSORES = java.util.Map.ofEntries(
        Map.entry("ceifador", List.of(
            em("lant1", ALMA, 2.2f, 0x8FE6FF, 0.45f, 0.10f),
            em("lant2", ALMA, 2.2f, 0x8FE6FF, 0.45f, 0.10f),
            em("lant3", ALMA, 2.2f, 0x8FE6FF, 0.45f, 0.10f),
            em("*base", BRASA, 9.0f, 0xFF8A2B, 0f, 0.9f),
            em("*base", FUMACA, 1.2f, 0x8C82A0, 1.2f, 0.8f),
            em("halo", BRASA, 3.0f, 0xFF8A2B, 0f, 0.7f)
        )),
        Map.entry("lorde", List.of(
            em("chamas", BRASA, 10.0f, 0xFF8A2B, 0f, 0.35f),
            em("chamas", FUMACA, 1.6f, 0x8C82A0, 1.1f, 0.30f),
            em("lanterna", BRASA, 3.0f, 0xFF8A2B, 0f, 0.12f),
            em("bola", BRASA, 3.0f, 0xFF8A2B, 0f, 0.20f)
        )),
        Map.entry("abobora", List.of(
            em("chamas", BRASA, 6.0f, 0xFF8A2B, 0f, 0.08f),
            em("chamas", FUMACA, 1.0f, 0x8C82A0, 0.45f, 0.06f),
            em("brasas", ALMA, 1.4f, 0xB070FF, 0.30f, 0.25f)
        )),
        Map.entry("espantalho", List.of(em("lanterna", ALMA, 2.0f, 0x7DF29A, 0.30f, 0.06f))),
        Map.entry("doce", List.of(em("arma", ESTRELA, 1.2f, 0xFFD0E8, 0f, 0.30f))),
        Map.entry("tumulo", List.of(
            em("lanterna", ALMA, 2.4f, 0x8FE6FF, 0.32f, 0.06f),
            em("*base", FUMACA, 0.8f, 0x6A7090, 0.7f, 0.40f)
        )),
        Map.entry("oco", List.of(
            em("ki", FAISCA, 6.0f, 0xB070FF, 0f, 0.10f),
            em("ki", ALMA, 1.5f, 0xB070FF, 0.25f, 0.05f)
        )),
        Map.entry("bruxa", List.of(em("lant0", ALMA, 0.9f, 0xB070FF, 0.22f, 0.04f),
                                   em("lant1", ALMA, 0.9f, 0xB070FF, 0.22f, 0.04f))),
        Map.entry("coveiro", List.of(em("lanterna", BRASA, 1.0f, 0xFF8A2B, 0f, 0.05f))),
        Map.entry("eremita", List.of(em("lanterna", ALMA, 1.4f, 0x8FE6FF, 0.24f, 0.05f))),
        Map.entry("fazendeiro", List.of(em("rabo1", ALMA, 2.0f, 0xB8F0F0, 0.35f, 0.15f))),
        Map.entry("granizo", List.of(
            em("lanterna", ESTRELA, 1.6f, 0xFFD27A, 0f, 0.14f),
            em("bola", ESTRELA, 2.2f, GELO, 0f, 0.30f),
            em("chamas", ESTRELA, 1.4f, GELO, 0f, 0.30f)
        )),
        Map.entry("nevasca", List.of(
            em("halo", ESTRELA, 2.4f, AURORA, 0f, 0.60f),
            em("*base", ESTRELA, 3.0f, GELO, 0f, 0.90f)
        )),
        Map.entry("rei_boreal", List.of(
            em("coracao", ESTRELA, 2.0f, GELO, 0f, 0.25f),
            em("olhos", ESTRELA, 1.0f, GELO, 0f, 0.10f),
            em("*base", ESTRELA, 2.5f, GELO, 0f, 1.2f)
        ))
    );

    /** Cor base dos efeitos por modelo. */
    static final java.util.Map<String, Integer> COR = java.util.Map.of(
        "ceifador", 0xB070FF, "lorde", 0xFF8A2B, "abobora", 0xFF8A2B, "espantalho", 0x7DF29A,
        "doce", 0xFF7FB8, "tumulo", 0x8FE6FF, "oco", 0xB070FF,
        "granizo", 0x8ED8FF, "nevasca", 0xC9A8FF, "rei_boreal", 0x9FE8FF
    );

    /** Modelos de chefe: recuo menor e sem o efeito de morte comum. */
    static boolean chefe(String id) {
        return "ceifador".equals(id) || "lorde".equals(id)
            || "granizo".equals(id) || "nevasca".equals(id) || "rei_boreal".equals(id);
    }

    /** Cache de id de modelo -> id efetivo. */
    static final java.util.Map<String, String> EFETIVO = new java.util.concurrent.ConcurrentHashMap<>();
    /** id efetivo = a PRÓPRIA criatura se o .geo existe, senão a reserva. Memoizado. */
    public static String efetivo(String id) {
        // A null id always resolves to "ceifador".
        if (id == null) return "ceifador";
        // The result is memoized per raw id, so the resource lookup runs once while the entry
        // stays in EFETIVO.
        return EFETIVO.computeIfAbsent(id, cid -> {
            try {
                String pasta = ColheitaModelos.pasta(cid);
                net.minecraft.resources.ResourceLocation geo = new net.minecraft.resources.ResourceLocation(
                    "dragonminez", "geo/" + pasta + "/" + cid + ".geo.json");
                if (net.minecraft.client.Minecraft.m_91087_().m_91098_().m_213713_(geo).isPresent()) return cid;
            } catch (RuntimeException ex) {
                // If the lookup throws, the id is kept as-is and cached instead of falling back to
                // the reserve.
                return cid;
            }
            // The reserve is used only when the .geo file is not found.
            return ColheitaModelos.reserva(cid);
        });
    }

    static {
        // ColheitaModelos resolve o id efetivo por este render.
        ColheitaModelos.efetivo = ColheitaCriaturaRender::efetivo;
    }

    static final class Modelo extends GeoModel<ColheitaCriatura> {
        // Recursos (geo, animação, textura) por id de modelo.
        private final Map<String, net.minecraft.resources.ResourceLocation[]> cache =
            new HashMap<>();

        private net.minecraft.resources.ResourceLocation[] de(ColheitaCriatura e) {
            // The cache is keyed by the raw model id. All three paths share the effective name and
            // folder, so the animation and texture must exist under that same name.
            return cache.computeIfAbsent(e.modelo(), m -> {
                String nome = efetivo(m);
                String pasta = ColheitaModelos.pasta(nome);
                return new net.minecraft.resources.ResourceLocation[] {
                    new net.minecraft.resources.ResourceLocation("dragonminez", "geo/" + pasta + "/" + nome + ".geo.json"),
                    new net.minecraft.resources.ResourceLocation("dragonminez", "animations/" + pasta + "/" + nome + ".animation.json"),
                    new net.minecraft.resources.ResourceLocation("dragonminez", "textures/" + pasta + "/" + nome + ".png") };
            });
        }

        @Override public net.minecraft.resources.ResourceLocation getModelResource(ColheitaCriatura e) { return de(e)[0]; }
        @Override
        public net.minecraft.resources.ResourceLocation getTextureResource(ColheitaCriatura e) {
            // The Natal visual may replace the texture. The normal path is passed in as the base.
            return NatalCriaturaVisual.textura(e, de(e)[2]);
        }
        @Override
        public net.minecraft.resources.ResourceLocation getAnimationResource(ColheitaCriatura e) { return de(e)[1]; }

        static final float YAW_LIMITE = 40f;   // limite do yaw da cabeça (graus)
        static final float YAW_GANHO = 0.6f;
        static final float PITCH_LIMITE = 25f; // limite do pitch da cabeça (graus)
        static final float PITCH_GANHO = 0.4f;
        // suavização do olhar (OlharCabeca.Estado.seguir)
        static final float TAU = 2.5f;
        static final float VEL_MAX = 9.0f;

        /**
         * Depois da animação do clip: recuo ao ser ferido ou acertado (tronco e cabeça) e cabeça
         * seguindo o olhar (yaw+pitch). Morrendo = cabeça reta.
         */
        @Override
        public void setCustomAnimations(ColheitaCriatura e, long id,
                software.bernie.geckolib.core.animation.AnimationState<ColheitaCriatura> state) {
            var ap = getAnimationProcessor();
            boolean dying = e.m_21224_() || e.estado() == 2;
            boolean chefe = chefe(e.modelo());
            float recuo;
            if (e.f_20916_ > 0 && !dying) {
                // Recuo oscilante que decai ao longo do hurtTime; chefes recuam menos.
                float prog = Mth.m_14036_((e.f_20916_ - state.getPartialTick()) / Math.max(1f, e.f_20917_), 0f, 1f);
                // This gives 1.1 sine cycles, faded by the progress. At prog 1 it is 0. At prog
                // 0.5 it is sin(1.1π) * 0.5 ≈ -0.155, which becomes ≈ -0.046 after the 0.30
                // factor.
                float cheio = (float) Math.sin((1f - prog) * Math.PI * 2.2) * prog;
                recuo = cheio * (chefe ? 0.12f : 0.30f);
            } else { recuo = 0f; }
            // Tremor do acerto local por cima do recuo.
            if (!dying) {
                // The tremor is added even when f_20916_ is 0, so a local hit alone still shakes
                // the body and head.
                recuo += tremorAcerto(e) * (chefe ? 0.18f : 0.30f);
            }
            float recuoCorpo = recuo;
            float recuoCabeca = recuo * 1.2f;
            // "rastro" só aparece durante o clipe "ceifa".
            {
                var rastro = ap.getBone("rastro");
                if (rastro != null && !"ceifa".equals(clipeAtual(e))) {
                    rastro.setScaleX(0f); rastro.setScaleY(0f); rastro.setScaleZ(0f);
                }
            }

            // Cabeça segue o alvo, exceto morrendo ou surgindo (estado 1).
            boolean semOlhar = dying || e.estado() == 1;
            EntityModelData dados = !semOlhar
                ? state.getData(DataTickets.ENTITY_MODEL_DATA) : null;
            // With no model data (dying or spawning), both targets are 0. The head then eases back
            // to center through seguir.
            float yawAlvo = dados == null ? 0f : OlharCabeca.alvo(dados.netHeadYaw(), YAW_LIMITE, YAW_GANHO);
            float pitchAlvo = dados == null ? 0f : OlharCabeca.alvo(dados.headPitch(), PITCH_LIMITE, PITCH_GANHO);
            // Weak keys let an entry go once the entity is no longer referenced elsewhere.
            OlharCabeca.Estado cab = olhares.computeIfAbsent(e, k -> new OlharCabeca.Estado());
            // Time is in ticks plus the partial tick, the unit TAU and VEL_MAX are given in.
            cab.seguir(yawAlvo, pitchAlvo, (double) e.f_19797_ + state.getPartialTick(), TAU, VEL_MAX);
            // Dying sets the head straight at once, overriding the smoothing.
            if (dying) { cab.yaw = 0f; cab.pitch = 0f; } // morrendo: cabeça reta

            // Recuo no tronco ("torso" no granizo e no lorde) e na cabeça, somado ao olhar.
            somar(ap.getBone("granizo".equals(efetivo(e.modelo())) || "lorde".equals(efetivo(e.modelo())) ? "torso" : "tronco"), recuoCorpo, 0f, recuoCorpo * 0.35f);
            // The look angles are in degrees and are converted to radians here. Pitch shares the X
            // axis with the head recoil.
            somar(ap.getBone("cabeca"), recuoCabeca + cab.pitch * (float) (Math.PI / 180.0), cab.yaw * (float) (Math.PI / 180.0), 0f);

            NatalCriaturaVisual.ossos(e, ap);
        }

        // Somas acumuladas por osso (limpas acima de 512 entradas).
        private final Map<CoreGeoBone, OlharCabeca.Soma[]> somas = new IdentityHashMap<>();
        // Estado do olhar por entidade (chaves fracas).
        private final java.util.Map<ColheitaCriatura, OlharCabeca.Estado> olhares = new WeakHashMap<>();

        /** Soma a rotação (px, py, pz) por cima da rotação já resolvida do osso. */
        private void somar(CoreGeoBone b, float px, float py, float pz) {
            if (b == null) return;
            // This bounds the map. Clearing it drops the sums for every bone at once.
            if (somas.size() > 512) somas.clear();
            OlharCabeca.Soma[] eixos = somas.computeIfAbsent(b,
                k -> new OlharCabeca.Soma[] { new OlharCabeca.Soma(), new OlharCabeca.Soma(), new OlharCabeca.Soma() });
            BoneSnapshot snap = b.getInitialSnapshot();
            OlharCabeca.escrever(eixos[0], b.getRotX(), px, snap.getRotX(), b::setRotX);
            OlharCabeca.escrever(eixos[1], b.getRotY(), py, snap.getRotY(), b::setRotY);
            OlharCabeca.escrever(eixos[2], b.getRotZ(), pz, snap.getRotZ(), b::setRotZ);
        }
    }

    // ── Efeitos por estado: só partículas, com acumulador por entidade ─────────

    static final class Visto {
        int estado = -1, hurt;
        boolean morreu, surgiu;
        String clipe = "";
        /**
         * -1 means nothing is scheduled; the checks below test for > 0.
         */
        double golpeEm = -1, ultimo, faiscaEm = -1; // faiscaEm: instante agendado da faísca de impacto
        final float[] acum = new float[8]; // acumulador de bursts por emissor
    }

    /** Estado de efeitos por entidade (chaves fracas). */
    static final java.util.WeakHashMap<ColheitaCriatura, Visto> VISTOS = new java.util.WeakHashMap<>();
    static final Random RND = new Random();

    /** Partículas por estado: surgir, morrer, faísca de impacto, golpe e emissores contínuos.
     *  Só sem tela aberta, no mundo do cliente e a até 40 blocos do jogador. */
    static void efeitos(ColheitaCriatura e, software.bernie.geckolib.cache.object.BakedGeoModel model,
        java.util.List<Emissor> em) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (ColheitaCriaturaFx.desligado) return;
        if (mc.f_91080_ != null || mc.f_91073_ == null) return;
        if (e.m_9236_() != mc.f_91073_) return;
        // 1600 is 40 squared, compared against a squared distance.
        if (mc.f_91074_ != null && mc.f_91074_.m_20280_(e) > 1600.0) return; // 40 blocos
        Visto v = VISTOS.computeIfAbsent(e, k -> new Visto());
        double t = System.nanoTime() / 1e9;
        // The first frame gets dt 0 and emits nothing. The cap of 0.1 s limits catch-up after a
        // long frame: at 9 per second that is at most 0.9 accumulated.
        float dt = v.ultimo == 0 ? 0f : (float) Math.min(0.1, t - v.ultimo);
        v.ultimo = t;
        float s = e.def().escala() * e.escala();
        int cor = COR.getOrDefault(e.modelo(), 0xB070FF);
        Vec3 pe = e.m_20182_(), peito = pe.m_82520_(0, e.m_20206_() * 0.55, 0);
        boolean morto = e.m_21224_() || e.estado() == 2;

        // Surgimento: só no estado 1, logo após nascer, e não para NPCs.
        if (e.estado() == 1 && !v.surgiu && e.f_19797_ < 80 && !e.npc()) {
            v.surgiu = true;
            ColheitaCriaturaFx.surgir(pe, Math.max(0.8f, e.m_20205_() * 0.9f), cor);
        }
        // Uma vez na morte; chefes não usam o efeito comum.
        if (morto && !v.morreu) {
            v.morreu = true;
            if (!chefe(e.modelo())) ColheitaCriaturaFx.morrer(peito, Math.max(0.7f, e.m_20205_()), cor);
            if ("doce".equals(e.modelo())) ColheitaCriaturaFx.doces(peito.f_82479_, peito.f_82480_, peito.f_82481_, 10);
        }
        // Faísca de impacto pouco depois de ser ferido, se não houve acerto local recente.
        if (e.f_20916_ > v.hurt && !morto) v.faiscaEm = t + 0.12;
        if (v.faiscaEm > 0 && t >= v.faiscaEm) {
            v.faiscaEm = -1;
            // The spark is skipped if a local hit landed within 0.3 s, since that hit already
            // drives the flash.
            if (!morto && desdeAcerto(e) > 0.3)
                ColheitaCriaturaFx.impacto(peito.m_82520_((RND.nextDouble() - .5) * e.m_20205_() * .6,
                    (RND.nextDouble() - .3) * e.m_20206_() * .3, (RND.nextDouble() - .5) * e.m_20205_() * .6),
                    cor, Math.min(2.2f, 0.7f + e.m_20205_() * 0.4f));
        }
        v.hurt = e.f_20916_;
        v.estado = e.estado();
        String clipe = clipeAtual(e);
        if (!clipe.equals(v.clipe)) { // ao entrar no clipe "ataque", agenda o golpe
            // The delay is max(4, golpeTicks) * 0.05 s. For example, 10 ticks gives 0.5 s, and the
            // minimum is 0.2 s.
            if ("ataque".equals(clipe)) v.golpeEm = t + Math.max(4, e.def().golpeTicks()) * 0.05;
            v.clipe = clipe;
        }
        if (v.golpeEm > 0 && t >= v.golpeEm) { v.golpeEm = -1; if (!morto) golpe(e, s, cor); }
        // The one-shot effects above still run when there are no emitters or dt is 0.
        if (em == null || dt <= 0) return;
        // Depois da morte, emissores só nos primeiros 10 ticks.
        if (morto && e.f_20919_ > 10) return;
        // The i < v.acum.length check caps emission at 8 emitters.
        for (int i = 0; i < em.size() && i < v.acum.length; i++) {
            Emissor l = em.get(i);
            v.acum[i] += l.porSegundo() * dt;
            if (v.acum[i] < 1f) continue;
            // The whole part is emitted and the fraction is carried over. At 9 per second and dt
            // 0.05, the slot goes 0.45, 0.9, 1.35, so 1 particle is emitted and 0.35 is kept.
            int n = (int) v.acum[i]; v.acum[i] -= n;
            Vec3 p;
            if ("*base".equals(l.osso())) {
                // anel em volta dos pés, subindo com a escala
                double ang = RND.nextDouble() * Math.PI * 2, r = e.m_20205_() * (0.35 + RND.nextDouble() * 0.4);
                // The ring radius is 0.35–0.75 times m_20205_(). The height is 0.2 up to 0.2 +
                // 0.4·s.
                p = pe.m_82520_(Math.cos(ang) * r, 0.2 + RND.nextDouble() * 0.4 * s, Math.sin(ang) * r);
            } else if ("*corpo".equals(l.osso())) {
                p = peito;
            } else {
                if (model == null) continue; // sem modelo não há como localizar o osso
                GeoBone b = model.getBone(l.osso()).orElse(null);
                Vector3d w = b == null ? null : b.getWorldPosition(); // posição rastreada no render
                // A zero vector is treated as "not tracked yet" and skipped. A bone exactly at the
                // world origin is skipped too.
                if (w == null || (w.x == 0 && w.y == 0 && w.z == 0)) continue;
                p = new Vec3(w.x, w.y, w.z);
            }
            // The spread factor is at least 0.6. It only grows once s is above 1.2.
            float esp = l.espalha() * Math.max(0.6f, s * 0.5f);
            switch (l.tipo()) {
                case BRASA -> ColheitaCriaturaFx.brasas(p.f_82479_, p.f_82480_, p.f_82481_, n, l.cor(), esp, 0.9f);
                case ALMA -> ColheitaCriaturaFx.almas(p.f_82479_, p.f_82480_, p.f_82481_, n, l.cor(), esp, l.tam() * Math.max(0.7f, s * 0.6f));
                case FUMACA -> ColheitaCriaturaFx.fumaca(p.f_82479_, p.f_82480_, p.f_82481_, n, l.cor(), esp, l.tam() * Math.max(0.7f, s * 0.6f), 0.5f);
                case FAISCA -> ColheitaCriaturaFx.faiscas(p.f_82479_, p.f_82480_, p.f_82481_, n, l.cor(), 1.2f);
                case ESTRELA -> ColheitaCriaturaFx.estrelas(p.f_82479_, p.f_82480_, p.f_82481_, n, l.cor(), esp);
            }
        }
    }

    /** Nome do clipe atual do controlador "base" ("" se não houver ou em erro). */
    static String clipeAtual(ColheitaCriatura e) {
        try {
            software.bernie.geckolib.core.animation.AnimationController<?> c =
                e.getAnimatableInstanceCache().getManagerForId(e.m_19879_())
                    .getAnimationControllers().get("base");
            // A missing controller or animation yields "", which never equals "ceifa" or "ataque".
            return c == null || c.getCurrentAnimation() == null ? "" : c.getCurrentAnimation().animation().name();
        } catch (RuntimeException ex) { return ""; }
    }

    /** Efeito de golpe por modelo, à frente da criatura. */
    static void golpe(ColheitaCriatura e, float s, int cor) {
        float arb = e.f_20883_; // rotação do corpo (graus)
        Vec3 d = Vec3.m_82498_(0, arb), pe = e.m_20182_();
        switch (e.modelo()) {
            case "abobora" ->
                ColheitaCriaturaFx.corte(pe.m_82549_(d.m_82490_(0.5 * s)).m_82520_(0, 0.9 * s, 0),
                    arb, 1.7f * s, 0xB070FF, 0.28f, false);
            case "espantalho" ->
                ColheitaCriaturaFx.corte(pe.m_82549_(d.m_82490_(0.7 * s)).m_82520_(0, 1.2 * s, 0),
                    arb, 2.4f * s, 0x7DF29A, 0.32f, true);
            case "doce" -> {
                Vec3 p = pe.m_82549_(d.m_82490_(1.6 * s));
                ColheitaCriaturaFx.onda(p.m_82520_(0, 0.08, 0), 0.3f, 2.6f * s, 0xFF7FB8, 0.45f, 0.85f);
                ColheitaCriaturaFx.fumaca(p.f_82479_, p.f_82480_ + 0.2, p.f_82481_, 5, 0x8A7660, 0.5f, 0.9f, 0.5f);
                ColheitaCriaturaFx.estrelas(p.f_82479_, p.f_82480_ + 0.4, p.f_82481_, 8, 0xFFD0E8, 0.5f);
                ColheitaCriaturaFx.faiscas(p.f_82479_, p.f_82480_ + 0.3, p.f_82481_, 8, 0xFF7FB8, 3f);
            }
            case "tumulo" -> { // dois cortes cruzados
                Vec3 p = pe.m_82549_(d.m_82490_(0.7 * s)).m_82520_(0, 0.8 * s, 0);
                // The two cuts are tilted ±10° from the body rotation and offset down by 0.25·s to
                // cross.
                ColheitaCriaturaFx.corte(p, arb - 10f, 1.4f * s, 0x8FE6FF, 0.22f, false);
                ColheitaCriaturaFx.corte(p.m_82520_(0, -0.25 * s, 0), arb + 10f, 1.3f * s, 0xB070FF, 0.26f, false);
            }
            case "oco" -> { // impacto + onda
                Vec3 p = pe.m_82549_(d.m_82490_(0.9 * s)).m_82520_(0, 1.15 * s, 0);
                ColheitaCriaturaFx.impacto(p, 0xB070FF, 1.4f);
                ColheitaCriaturaFx.onda(p, 0.1f, 1.1f * s, 0xB070FF, 0.25f, 0.8f);
            }
            default -> {
                ColheitaCriaturaFx.corte(pe.m_82549_(d.m_82490_(0.6 * s)).m_82520_(0, 1.0 * s, 0),
                    arb, 1.6f * s, cor, 0.28f, false);
            }
        }
    }

    /**
     * This registers on the mod bus on the client only, binding the entity type to this renderer.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {}
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void renderers(net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers ev) {
            ev.registerEntityRenderer(ColheitaCriaturas.CRIATURA.get(), ColheitaCriaturaRender::new);
        }
    }
}
