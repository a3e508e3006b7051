/*
 * Draws GeckoLib models on the stage frame with the custom am_reino_modelo shader, lit by a Luz
 * and shaded by a Mat. A draw starts in desenhar: it resolves the model key to a Fonte, finds or
 * creates the Boneco for the caller's chave, and sets that Boneco's texture, clip and stage tick.
 * It then builds the pose from the stage view, pushes the uniforms, and renders through the single
 * shared Renderizador. The body batch is flushed before the glow batch so each batch draws with
 * its own uniforms. After that the render state is reset, and any bone poses captured during the
 * pass are handed to the Anexo hook. Static caches (Bonecos, clip names, resource lookups, boxes,
 * warnings) persist across frames and, except the boxes, are dropped by soltar when the shader is
 * registered again.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Modelos GeckoLib desenhados no palco do Amanhecer com o shader {@code am_reino_modelo}: corpo, glowmask aditivo,
 * clipes de animação por nome, variantes de textura, gancho de pose ({@link Posar}) e de anexo ({@link Anexo}).
 */
public final class AmReinoModelos {
    /**
     * Namespace for every ResourceLocation built here: geo, animation, texture and glowmask paths
     * are all resolved under it.
     */
    static final String MOD = "dragonminez";
    /**
     * Set only by the registration callback below. desenhar reads it once into a local and returns
     * false while it is still null, and the PROGRAMA shard reads it whenever a draw sets up its
     * shader.
     */
    public static volatile ShaderInstance SHADER;

    private AmReinoModelos() {}

    /**
     * Listens on the mod event bus, client side only, so shader registration and the cache reset
     * only happen on clients.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmReinoModelos(RegisterShadersEvent e) {
            // The callback stores the compiled instance in SHADER. The same vertex format constant
            // is given to every RenderType made in Tipos, so the meshes match the shader's inputs.
            AmPalcoGl.registrar(e, "am_reino_modelo", DefaultVertexFormat.f_85812_, s -> AmReinoModelos.SHADER = s);
            // Shader recarregado: caches do cliente saem junto.
            AmReinoModelos.soltar();
        }
    }

    /**
     * tex is a path without extension: Boneco appends ".png" for the body and "_glowmask.png" for
     * the glow texture. A null variantes map makes variants become path suffixes; an empty map
     * makes every variant fall back to tex.
     */
    public record Fonte(String geo, String anim, String tex, java.util.Map<String, String> variantes) {
        ResourceLocation geoRL() { return new ResourceLocation(MOD, geo); }
        ResourceLocation animRL() { return new ResourceLocation(MOD, anim); }
        /** Caminho da textura desta variante: null ou vazia é o padrão; sem mapa vira {@code tex + "_" + variante}; fora do mapa, o padrão. */
        String textura(String variante) {
            if (variante == null || variante.isEmpty()) return tex;
            // Example: the namekfrog entry maps "b" to namekfrog_1, and an unknown "z" gives back
            // namekfrog_0. An unregistered key "x" has a null map, so variant "b" gives
            // "textures/evento/x_b".
            if (variantes == null) return tex + "_" + variante;
            String t = variantes.get(variante);
            return t == null ? tex : t;
        }
    }

    /**
     * Fontes registradas por chave. Chave sem registro vira o caminho padrão derivado dela
     * ({@code "geo/evento/" + chave + ".geo.json"}), veja {@link #fonte}.
     */
    static final java.util.Map<String, Fonte> FONTES = new java.util.HashMap<>();
    static { for (String n : new String[]{"master_enma", "master_kaiosama", "master_goku", "master_guru", "master_dende", "master_piccolo", "master_gohan", "master_vegeta", "master_krillin", "master_popo"}) FONTES.put(n, new Fonte("geo/entity/master/" + n + ".geo.json", "animations/entity/master/" + n + ".animation.json", "textures/entity/master/" + n, java.util.Map.of())); for (String n : new String[]{"porunga", "shenlong_champions"}) FONTES.put(n, new Fonte("geo/entity/dragon/" + n + ".geo.json", "animations/entity/dragon/" + n + ".animation.json", "textures/entity/dragon/" + n, java.util.Map.of())); FONTES.put("namekian", new Fonte("geo/entity/enemies/namekian.geo.json", "animations/entity/enemies/namekian.animation.json", "textures/entity/enemies/cc_namekian", java.util.Map.of())); FONTES.put("namekfrog", new Fonte("geo/entity/animal/namekfrog.geo.json", "animations/entity/animal/namekfrog.animation.json", "textures/entity/animal/namekfrog_0", java.util.Map.of("b", "textures/entity/animal/namekfrog_1", "c", "textures/entity/animal/namekfrog_2"))); java.util.Map<String, String> seedFaces = new java.util.HashMap<>(); for (int i = 2; i <= 7; i++) seedFaces.put("e" + i, "textures/block/custom/dballnamekblock" + i); FONTES.put("dballnamek", new Fonte("geo/block/dballnamek.geo.json", "animations/block/dballnamek.animation.json", "textures/block/custom/dballnamekblock1", seedFaces)); for (String n : new String[]{"serpente_bubbles", "serpente_gregory"}) FONTES.put(n, new Fonte("geo/entity/reinos/" + n + ".geo.json", "animations/entity/reinos/" + n + ".animation.json", "textures/entity/reinos/" + n, java.util.Map.of())); FONTES.put("serpente_cabeca", new Fonte("geo/entity/reinos/serpente_cabeca.geo.json", "animations/entity/reinos/serpente_cabeca.animation.json", "textures/entity/reinos/serpente_cabeca", java.util.Map.of())); FONTES.put("r3_ginyu", new Fonte("geo/entity/sagas/saga_ginyu.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_ginyu", java.util.Map.of())); FONTES.put("r3_jeice", new Fonte("geo/entity/sagas/saga_jeice.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_jeice", java.util.Map.of())); FONTES.put("r3_burter", new Fonte("geo/entity/sagas/saga_burter.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_burter", java.util.Map.of())); FONTES.put("r3_recoome", new Fonte("geo/entity/sagas/saga_recoome.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_recoome", java.util.Map.of())); FONTES.put("r3_guldo", new Fonte("geo/entity/sagas/saga_guldo.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_guldo", java.util.Map.of())); FONTES.put("r3_freeza", new Fonte("geo/entity/sagas/saga_frieza_base.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_frieza_base", java.util.Map.of())); FONTES.put("r3_zarbon", new Fonte("geo/entity/sagas/saga_zarbon.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_zarbon", java.util.Map.of())); FONTES.put("r3_dodoria", new Fonte("geo/entity/sagas/saga_dodoria.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_dodoria", java.util.Map.of())); FONTES.put("r3_vegeta_namek", new Fonte("geo/entity/sagas/saga_vegeta.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_vegeta_namek", java.util.Map.of())); FONTES.put("r3_gohan_kid", new Fonte("geo/entity/sagas/saga_kid_gohan.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_kid_gohan", java.util.Map.of())); FONTES.put("r3_kuririn", new Fonte("geo/entity/sagas/saga_vegeta.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_krillin", java.util.Map.of())); FONTES.put("r3_goku_ssj", new Fonte("geo/entity/sagas/saga_goku_ssj.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_goku_mid_ssj", java.util.Map.of())); FONTES.put("r3_vegeta_ssj", new Fonte("geo/entity/sagas/saga_vegeta.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_vegeta_mid_ssj", java.util.Map.of())); FONTES.put("r3_gotenks", new Fonte("geo/entity/sagas/saga_gotenks_ssj3.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_gotenks_ssj3", java.util.Map.of())); FONTES.put("r3_boo", new Fonte("geo/entity/sagas/saga_superbuu.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_superbuu", java.util.Map.of())); FONTES.put("r3_yamcha", new Fonte("geo/entity/sagas/saga_yamcha.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_yamcha", java.util.Map.of())); FONTES.put("r3_tenshin", new Fonte("geo/entity/sagas/saga_goku.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_tien_early", java.util.Map.of())); FONTES.put("r3_chaos", new Fonte("geo/entity/sagas/saga_chaoz.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_chaoz", java.util.Map.of())); FONTES.put("r3_piccolo", new Fonte("geo/entity/sagas/saga_piccolo.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_piccolo", java.util.Map.of())); FONTES.put("r3_goku", new Fonte("geo/entity/sagas/saga_goku.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_goku_mid_base", java.util.Map.of())); FONTES.put("r3_goku_kid", new Fonte("geo/entity/sagas/saga_kid_goku.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_kid_goku", java.util.Map.of())); FONTES.put("r3_pikkon", new Fonte("geo/entity/sagas/saga_paikuhan.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_paikuhan", java.util.Map.of())); FONTES.put("r3_raditz", new Fonte("geo/entity/sagas/saga_raditz.geo.json", "animations/entity/reinos3/r3_saga.animation.json", "textures/entity/sagas/saga_raditz", java.util.Map.of())); FONTES.put("r3_popo", new Fonte("geo/entity/master/master_popo.geo.json", "animations/entity/reinos3/r3_master_popo.animation.json", "textures/entity/master/master_popo", java.util.Map.of())); FONTES.put("r3_dende", new Fonte("geo/entity/master/master_dende.geo.json", "animations/entity/reinos3/r3_master_dende.animation.json", "textures/entity/master/master_dende", java.util.Map.of())); FONTES.put("r3_namekian", new Fonte("geo/entity/enemies/namekian.geo.json", "animations/entity/reinos3/r3_namekian.animation.json", "textures/entity/enemies/cc_namekian", java.util.Map.of())); FONTES.put("r3_nave", new Fonte("geo/entity/spacepod.geo.json", "animations/entity/spacepod.animation.json", "textures/entity/spacepod", java.util.Map.of())); FONTES.put("r3_kinton", new Fonte("geo/entity/kinton.geo.json", "animations/entity/kinton.animation.json", "textures/entity/kinton", java.util.Map.of())); FONTES.put("r3_peixe", new Fonte("geo/entity/animal/giantfish.geo.json", "animations/entity/animal/giantfish.animation.json", "textures/entity/animal/giantfish_2", java.util.Map.of())); FONTES.put("r3_baleia", new Fonte("geo/entity/reinos3/r3_baleia_celeste_100.geo.json", "animations/entity/fauna/fauna_flutuante.animation.json", "textures/entity/fauna/baleia_celeste/baleia_celeste_ocean_a_bioluminescente", java.util.Map.of())); FONTES.put("r3_baleia_b", new Fonte("geo/entity/reinos3/r3_baleia_celeste_200.geo.json", "animations/entity/fauna/fauna_flutuante.animation.json", "textures/entity/fauna/baleia_celeste/baleia_celeste_crystalline_b_bioluminescente", java.util.Map.of())); FONTES.put("r3_manta", new Fonte("geo/entity/reinos3/r3_manta_120.geo.json", "animations/entity/fauna/fauna_flutuante.animation.json", "textures/entity/fauna/manta/manta_alien_a_bioluminescente", java.util.Map.of())); }

    /** Caixa [minX, minY, minZ, maxX, maxY, maxZ] do geo de cada modelo, em unidades do Blockbench. */
    private static final Map<String, float[]> CAIXAS = new HashMap<>();
    /**
     * One shared instance handed to every dragon-head fallback draw; changing its fields changes
     * all later draws that use it.
     */
    private static final Mat MAT_SERPENTE = matSerpente();
    /** Abre um pouco a mandíbula da cabeça do dragão. */
    private static final Posar BOCA_ENTREABERTA = (bone, nome) -> {
        // Only the bone named "mandibula" is touched. somarGraus subtracts the X angle, so +12
        // degrees lowers rotX by about 0.209 rad.
        if ("mandibula".equals(nome)) {
            somarGraus(bone, 12.0, 0.0, 0.0);
        }
    };
    private static final Mat MAT_CABECA = matCabecaEsculpida();
    /**
     * Default material for ator when the caller passes none. It has no environment or rim term, so
     * shading comes from sun and hemisphere light alone.
     */
    private static final Mat LAMBERT = Mat.lambert();
    /**
     * Scratch material that ator overwrites on every call. The Mat that desenhar receives from
     * ator holds its values only until the next ator call.
     */
    private static final Mat TMP_MAT = new Mat();
    /** {@code modelo|clipe} -> nome do clipe no arquivo de animação ("" quando não existe). */
    private static final Map<String, String> CLIPES = new HashMap<>();
    /**
     * Created lazily by renderizador() and set to null by soltar, so a new instance is built after
     * a shader reload.
     */
    private static Renderizador renderizador;
    /**
     * One animatable per caller chave. Entries are never removed except by soltar, so each
     * distinct chave keeps its animation state between frames.
     */
    private static final Map<String, Boneco> BONECOS = new HashMap<>();
    /**
     * Caches both hits and misses of resource lookups, so a missing glowmask is looked up only
     * once until soltar clears the map.
     */
    private static final Map<ResourceLocation, Boolean> EXISTE = new HashMap<>();
    /** Avisos já dados no log, para não repetir a cada quadro. */
    private static final Set<String> avisou = new HashSet<>();

    /** Registra uma fonte sob a chave. Idempotente: registrar de novo a mesma chave não troca. */
    public static void registrar(String chave, Fonte fonte) { if (chave != null && fonte != null) synchronized (FONTES) { FONTES.putIfAbsent(chave, fonte); } }

    /**
     * Unregistered keys get a new Fonte on every call. Its paths are derived from the key: "x"
     * gives geo/evento/x.geo.json, animations/evento/x.animation.json and textures/evento/x. Its
     * variantes map is null, so variants become suffixes.
     */
    public static Fonte fonte(String chave) {
        Fonte f = FONTES.get(chave);
        return f != null ? f : new Fonte("geo/evento/" + chave + ".geo.json", "animations/evento/" + chave + ".animation.json", "textures/evento/" + chave, null);
    }

    /**
     * A luz do mundo: sol por direção ({@code SolDir/SolCor}) e hemisfério ({@code CeuCor} em cima, {@code ChaoCor}
     * embaixo). O vetor de sol não precisa ser unitário. Os métodos devolvem {@code this} para emendar.
     */
    public static final class Luz {
        /**
         * This default is not normalised: its length is sqrt(0.09 + 0.64 + 0.25), about 0.99. Only
         * sol() normalises.
         */
        public final double[] solDir = {0.3, 0.8, -0.5};
        public final double[] solCor = {1.0, 0.9, 0.75};
        public final double[] ceuCor = {0.4, 0.42, 0.55};
        public final double[] chaoCor = {0.18, 0.15, 0.17};
        /** Cor da névoa ({@code NevoaCor}). */
        public final double[] nevoaCor = {0.5, 0.5, 0.6};
        /** Névoa ({@code Nevoa.xyzw}): x a densidade, y/z/w os parâmetros da névoa de altura. */
        public final double[] nevoa = {0, 0, 0, 1};

        /**
         * Divides by the vector length, so (0, 3, 4) becomes (0, 0.6, 0.8). A near-zero vector
         * keeps l = 1 and stores the tiny components as given, which leaves solDir about zero.
         */
        public Luz sol(double dx, double dy, double dz) {
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (l < 1.0E-9) { l = 1; }
            solDir[0] = dx / l; solDir[1] = dy / l; solDir[2] = dz / l;
            return this;
        }
        public Luz solCor(double r, double g, double b) { solCor[0] = r; solCor[1] = g; solCor[2] = b; return this; }
        public Luz ceu(double r, double g, double b) { ceuCor[0] = r; ceuCor[1] = g; ceuCor[2] = b; return this; }
        public Luz chao(double r, double g, double b) { chaoCor[0] = r; chaoCor[1] = g; chaoCor[2] = b; return this; }
        /**
         * Sets sky and ground to the same colour, which gives a flat ambient with no
         * up-versus-down difference.
         */
        public Luz amb(double r, double g, double b) { return ceu(r, g, b).chao(r, g, b); }
        /** A cor e a densidade da névoa; zera os parâmetros de altura (y = z = 0, w = 1). */
        public Luz nevoa(double r, double g, double b, double densidade) { nevoaCor[0] = r; nevoaCor[1] = g; nevoaCor[2] = b; nevoa[0] = densidade; nevoa[1] = 0; nevoa[2] = 0; nevoa[3] = 1; return this; }
        /** Os parâmetros de altura da névoa ({@code Nevoa.yzw}). */
        public Luz nevoaAltura(double y, double z, double w) { nevoa[1] = y; nevoa[2] = z; nevoa[3] = w; return this; }
        /**
         * Copies element by element into this object's own arrays, so the two Luz objects never
         * share arrays afterwards.
         */
        public Luz copiar(Luz o) {
            System.arraycopy(o.solDir, 0, solDir, 0, 3); System.arraycopy(o.solCor, 0, solCor, 0, 3);
            System.arraycopy(o.ceuCor, 0, ceuCor, 0, 3); System.arraycopy(o.chaoCor, 0, chaoCor, 0, 3);
            System.arraycopy(o.nevoaCor, 0, nevoaCor, 0, 3); System.arraycopy(o.nevoa, 0, nevoa, 0, 4);
            return this;
        }
    }

    /** O material da malha, enviado aos uniformes do {@code am_reino_modelo}. Devolve {@code this} para emendar. */
    public static final class Mat {
        /** {@code Cor.rgb}. */
        public final double[] cor = {1, 1, 1};
        /** {@code Tinge.rgb}. */
        public final double[] tinge = {1, 1, 1};
        /** {@code RimCor.rgb}. */
        public final double[] rimCor = {1.0, 0.85, 0.75};
        /** {@code Emis.rgb}: luz própria do modelo. */
        public final double[] emis = {0, 0, 0};
        /** {@code GlowCor.rgb}: tinge o glowmask antes de somar aditivo. */
        public final double[] glowCor = {1.6, 1.6, 1.6};

        /**
         * env, rim and dessat go out as the x, y and z of the "Mat" uniform, with opac clamped to
         * 0..1 as w. levanta, esp and expo go out in "Ajuste" (see uniformes). dessat, levanta and
         * esp start at zero.
         */
        public double env = 0.42;
        public double rim = 0.28;
        public double dessat;
        public double levanta;
        public double esp;
        public double expo = 40;

        /** Opacidade do corpo: abaixo de 1 o corpo sai no tipo translúcido. */
        public double opac = 1;

        /** Não desenha o glowmask. */
        public boolean semGlow;

        /**
         * Only env and rim are zeroed; all other fields keep the Mat defaults, including the glow
         * colour.
         */
        public static Mat lambert() { Mat m = new Mat(); m.env = 0; m.rim = 0; return m; }

        public Mat env(double f) { this.env = f; return this; }

        /**
         * The first argument is the rim strength; the other three are its colour.
         */
        public Mat rim(double r, double cr, double cg, double cb) { this.rim = r; rimCor[0] = cr; rimCor[1] = cg; rimCor[2] = cb; return this; }
        public Mat cor(double r, double g, double b) { cor[0] = r; cor[1] = g; cor[2] = b; return this; }
        public Mat tinge(double r, double g, double b) { tinge[0] = r; tinge[1] = g; tinge[2] = b; return this; }
        public Mat emis(double r, double g, double b) { emis[0] = r; emis[1] = g; emis[2] = b; return this; }
        /** A cor do glowmask. */
        public Mat glow(double r, double g, double b) { glowCor[0] = r; glowCor[1] = g; glowCor[2] = b; return this; }
        public Mat dessat(double f) { this.dessat = f; return this; }
        public Mat levanta(double f) { this.levanta = f; return this; }
        /**
         * Sets the specular strength and its exponent together; the exponent starts at 40.
         */
        public Mat esp(double s, double e) { this.esp = s; this.expo = e; return this; }
        public Mat opac(double f) { this.opac = f; return this; }
        /**
         * Copies every field, semGlow included, into this object's own arrays. ator relies on this
         * to scale glowCor without touching the caller's material.
         */
        public Mat copiar(Mat o) {
            System.arraycopy(o.cor, 0, cor, 0, 3); System.arraycopy(o.tinge, 0, tinge, 0, 3);
            System.arraycopy(o.rimCor, 0, rimCor, 0, 3); System.arraycopy(o.emis, 0, emis, 0, 3);
            System.arraycopy(o.glowCor, 0, glowCor, 0, 3);
            env = o.env; rim = o.rim; dessat = o.dessat; levanta = o.levanta; esp = o.esp; expo = o.expo; opac = o.opac; semGlow = o.semGlow;
            return this;
        }
    }

    /** Gancho de pose: chamado por osso, depois da animação e antes dos cubos, com o nome do osso. */
    public interface Posar { void osso(GeoBone bone, String nome); }

    /** Gancho de anexo: recebe a matriz no mundo de cada osso pedido, depois do desenho. */
    public interface Anexo { void osso(String nome, Matrix4f matMundo); }

    /** Soma uma rotação em graus à rotação atual do osso. */
    public static void somarGraus(GeoBone bone, double gx, double gy, double gz) {
        // X and Y are subtracted and Z is added, so positive arguments turn X and Y the opposite
        // way to Z. Each value is converted from degrees to radians first.
        bone.setRotX(bone.getRotX() - (float) Math.toRadians(gx));
        bone.setRotY(bone.getRotY() - (float) Math.toRadians(gy));
        bone.setRotZ(bone.getRotZ() + (float) Math.toRadians(gz));
    }
    /** Escala o desvio da rotação do osso em relação à pose inicial. */
    public static void escalarGiro(GeoBone bone, double k) {
        // Each axis becomes init + (current - init) * k. With init 0, current 0.4 and k 0.5 the
        // result is 0.2. k = 1 leaves the bone as it is and k = 0 returns it to its initial pose.
        BoneSnapshot init = bone.getInitialSnapshot();
        bone.setRotX((float) (init.getRotX() + (bone.getRotX() - init.getRotX()) * k));
        bone.setRotY((float) (init.getRotY() + (bone.getRotY() - init.getRotY()) * k));
        bone.setRotZ((float) (init.getRotZ() + (bone.getRotZ() - init.getRotZ()) * k));
    }

    /**
     * Desenha um modelo no quadro. {@code x/y/z} no mundo, {@code rot} a rotação, {@code escala} o fator,
     * {@code ossos} os ossos que vão ao {@code anexo}. Devolve se desenhou.
     */
    public static boolean desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource im, String chave, String modelo, String variante, String clipe,
                                   double tl, double x, double y, double z, double[] rot, double escala, Luz luz, Mat mat,
                                   Posar posar, Anexo anexo, String... ossos) {
        // Reading the volatile field once means the null check and the uniform calls use the same
        // shader instance.
        ShaderInstance sh = SHADER;
        if (sh == null || modelo == null || escala <= 1.0E-6) return false;
        Fonte f = fonte(modelo);
        // Only models already baked in GeckoLib's cache can be drawn. The avisou key "geo " +
        // modelo limits the warning to once per model until soltar.
        if (GeckoLibCache.getBakedModels().get(f.geoRL()) == null) {
            if (avisou.add("geo " + modelo)) AmCliente.LOG.warn("[Amanhecer] reinos: o modelo {} não está no jar ({}): fica de fora", modelo, f.geo());
            return false;
        }
        // The Boneco is keyed by chave, not by model, so one chave drawn with another model reuses
        // the same object and configurar rebuilds its textures.
        Boneco b = boneco(chave);
        b.configurar(modelo, f, variante, mat);
        // tl is scaled by 20 to get the tick the controller reads: tl = 1.5 gives 30. pedir runs
        // after configurar and may get a null clip name, in which case the controller stops.
        b.tique = tl * 20.0;
        b.pedir(nomeClipe(f, modelo, clipe), tl);
        b.posar = posar;
        b.anexo = anexo;
        // Bone names are kept only when there is a hook to receive them. capturas is emptied on
        // every draw, so only this frame's poses reach the Anexo.
        b.ossosAnexo = anexo != null && ossos != null ? ossos : null;
        b.capturas.clear();
        double[] o = new double[3]; q.relMundo(x, y, z, o);
        double[] R = q.rotMundo(rot);
        // JOML's Matrix3f constructor takes its arguments column by column, so passing R[0], R[3],
        // R[6] first reads the nine values of R as row-major.
        Matrix3f rm = new Matrix3f((float) R[0], (float) R[3], (float) R[6], (float) R[1], (float) R[4], (float) R[7], (float) R[2], (float) R[5], (float) R[8]);
        PoseStack ps = new PoseStack();
        // The stack's top entry starts from the stage view q.vista, with its 3x3 part as the
        // normal matrix. The offset, rotation and a scale of 16 * escala follow, so vertex units
        // in sixteenths map onto world units at escala 1.
        ps.m_85850_().m_252922_().set(q.vista);
        ps.m_85850_().m_252943_().set(new Matrix3f(q.vista));
        ps.m_85837_(o[0], o[1], o[2]);
        ps.m_85850_().m_252922_().mul(new Matrix4f().set(rm));
        ps.m_85850_().m_252943_().mul(rm);
        ps.m_85841_((float) (16.0 * escala), (float) (16.0 * escala), (float) (16.0 * escala));
        ps.m_85837_(-0.5, -0.51, -0.5);
        // The inverse of q.mv is sent as the VistaInv uniform and is also used afterwards to bring
        // captured bone poses back out of view space.
        Matrix4f vistaInv = new Matrix4f(q.mv).invert();
        // The body uniforms (brilho false) must be on the shader before the body batch is flushed,
        // because uniforms are shared by every batch drawn with it.
        uniformes(sh, q, vistaInv, luz, mat, false);
        Renderizador r = renderizador();
        // Marks this Boneco for renderRecursively and renderCubesOfBone, which only pose and
        // capture bones of the current draw. The finally block clears it again.
        r.atual = b;
        try {
            r.render(ps, b, im, null, null, 0xF000F0);
            // The body batch is ended before any uniform changes, so its vertices draw with the
            // body uniforms. The Brilho layer has already queued the glow geometry into its own
            // buffer during render.
            im.m_109912_(b.tipoCorpo());
            // O glowmask sai num segundo lote, aditivo, com os uniformes do brilho.
            if (b.temGlow && !mat.semGlow) { uniformes(sh, q, vistaInv, luz, mat, true); im.m_109912_(Tipos.BRILHO.apply(b.glowRL)); }
        } catch (RuntimeException e) {
            // Warns once per model, then returns false. cabecaSerpente relies on that false to try
            // its fallback model.
            if (avisou.add("falha " + modelo)) AmCliente.LOG.warn("[Amanhecer] reinos: o modelo {} não desenhou: {}", modelo, e.toString());
            im.m_109911_();
            return false;
        } finally {
            // Runs after success and failure alike: it detaches the Boneco and restores the render
            // state for whatever draws next.
            r.atual = null;
            estado();
        }
        // As poses capturadas estão na vista: voltam ao mundo, no pivô do osso.
        if (anexo != null) for (Captura c : b.capturas) {
            // The pivot is stored in model units, so it is divided by 16, and the matrix is then
            // scaled by 0.0625. A pivot of (0, 24, 0) becomes a translation of (0, 1.5, 0) in the
            // captured pose's units.
            Matrix4f m = new Matrix4f(vistaInv).mul(c.pose).translate(c.px / 16f, c.py / 16f, c.pz / 16f).scale(0.0625f);
            anexo.osso(c.nome, m);
        }
        return true;
    }

    /** Profundidade mínima e máxima na vista ({@code fz[0]}, {@code fz[1]}) da caixa do modelo, alargada pela margem. */
    public static boolean faixaNaVista(AmPalcoQuadro q, String modelo, double x, double y, double z, double[] rot,
                                       double escala, double margem, double[] fz) {
        if (modelo == null || escala <= 1.0E-6) return false;
        // A null box means the model is not baked, so no range can be given.
        float[] c = caixa(modelo);
        if (c == null) return false;
        double[] o = new double[3]; q.relMundo(x, y, z, o);
        double[] R = q.rotMundo(rot);
        Matrix3f rm = new Matrix3f((float) R[0], (float) R[3], (float) R[6], (float) R[1], (float) R[4], (float) R[7], (float) R[2], (float) R[5], (float) R[8]);
        // The matrix is built in the order view, offset, rotation, then a scale of 16 * escala,
        // and it is applied to box corners given in geo units.
        Matrix4f mv = new Matrix4f(q.vista).translate((float) o[0], (float) o[1], (float) o[2]).mul(new Matrix4f().set(rm)).scale((float) (16.0 * escala));
        // The margin grows with the largest side of the box. For a box 32 units wide and margem
        // 0.1, each face moves out by 3.2 units.
        float m = (float) (margem * Math.max(c[3] - c[0], Math.max(c[4] - c[1], c[5] - c[2])));
        double zMenor = Double.MAX_VALUE, zMaior = -Double.MAX_VALUE;
        Vector3f v = new Vector3f();
        // Bit 0 of i picks min or max x, bit 1 picks y and bit 2 picks z. For example i = 5 gives
        // (max x, min y, max z), so the eight values cover every corner once.
        for (int i = 0; i < 8; i++) {
            mv.transformPosition(v.set(
                    (i & 1) == 0 ? c[0] - m : c[3] + m,
                    (i & 2) == 0 ? c[1] - m : c[4] + m,
                    (i & 4) == 0 ? c[2] - m : c[5] + m));
            // View space looks down negative z, so -v.z grows with distance in front of the
            // camera.
            double visaoZ = -v.z;
            if (visaoZ < zMenor) zMenor = visaoZ;
            if (visaoZ > zMaior) zMaior = visaoZ;
        }
        // fz needs room for at least two values; both entries are written only when the method
        // returns true.
        fz[0] = zMenor; fz[1] = zMaior;
        return true;
    }

    /**
     * The box is cached per model key on first use and is not dropped by soltar. A model with no
     * vertices gets a unit box around the origin, so it is not scanned again.
     */
    static float[] caixa(String modelo) {
        float[] c = CAIXAS.get(modelo);
        if (c != null) return c;
        software.bernie.geckolib.cache.object.BakedGeoModel bgm =
                GeckoLibCache.getBakedModels().get(fonte(modelo).geoRL());
        if (bgm == null) return null;
        float[] b = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (GeoBone osso : bgm.topLevelBones()) caixa(osso, b);
        if (b[0] > b[3]) b = new float[]{-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
        CAIXAS.put(modelo, b);
        return b;
    }

    /**
     * Uses the raw baked vertex positions of every cube in the bone and its children, without
     * applying any bone pose or animation.
     */
    private static void caixa(GeoBone osso, float[] b) {
        for (GeoCube cubo : osso.getCubes())
            for (GeoQuad quad : cubo.quads()) {
                // Faces that the baked cube does not have are null quads; they are skipped.
                if (quad == null) continue;
                for (GeoVertex v : quad.vertices()) {
                    Vector3f p = v.position();
                    b[0] = Math.min(b[0], p.x); b[1] = Math.min(b[1], p.y); b[2] = Math.min(b[2], p.z);
                    b[3] = Math.max(b[3], p.x); b[4] = Math.max(b[4], p.y); b[5] = Math.max(b[5], p.z);
                }
            }
        for (GeoBone filho : osso.getChildBones()) caixa(filho, b);
    }

    /** Desenha um ator do show: a visibilidade entra na opacidade e, com o brilho, na cor do glowmask. */
    public static boolean ator(AmPalcoQuadro q, MultiBufferSource.BufferSource im, AmMotor.AtorS a, Luz luz, Mat mat,
                               Posar posar) {
        // Uses the same thresholds as atores, so an actor culled there is also refused here.
        if (a == null || a.modelo == null || a.vis <= 0.01 || a.esc <= 1.0E-5) return false;
        // The caller's material is copied, never changed. A null material falls back to LAMBERT.
        Mat m = TMP_MAT.copiar(mat != null ? mat : LAMBERT);
        // Visibility above 1 is capped. With mat.opac 0.8 and vis 0.5 the opacity is 0.4, which
        // makes the body go into the translucent type.
        m.opac = mat != null ? mat.opac * Math.min(1.0, a.vis) : Math.min(1.0, a.vis);
        // Glow scales with brilho and visibility: brilho 1 at full visibility gives 1.125. A
        // negative brilho gives 0, so the additive glow adds nothing.
        double k = 1.125 * Math.max(0.0, a.brilho) * Math.min(1.0, a.vis);
        m.glowCor[0] *= k;
        m.glowCor[1] *= k;
        m.glowCor[2] *= k;
        double[] o = q.doShow(a.pos);
        // The key "ator_" + id gives every actor its own Boneco, so its clip and transition state
        // survive between frames.
        return desenhar(q, im, "ator_" + a.id, a.modelo, a.variante, a.clipe, a.tl, o[0], o[1], o[2],
                AmPalcoQuadro.rotAtor(a.yaw, a.pitch, a.rolo), a.esc, luz, m, posar, null);
    }

    /** Desenha os atores do show que passam no filtro e estão na tela; devolve quantos saíram. */
    public static int atores(AmPalcoQuadro q, MultiBufferSource.BufferSource im, Luz luz,
                             Predicate<AmMotor.AtorS> filtro, Function<AmMotor.AtorS, Mat> mats,
                             ToDoubleFunction<AmMotor.AtorS> raio) {
        // With no show state there are no actors to draw.
        if (q.est == null) return 0;
        int n = 0;
        for (AmMotor.AtorS a : q.est.atores.values()) {
            if (a.modelo == null || a.vis <= 0.01 || a.esc <= 1.0E-5 || (filtro != null && !filtro.test(a))) continue;
            double[] o = q.doShow(a.pos);
            // The default radius is 40, scaled by the actor's size and padded by 1: esc 0.5 gives
            // 21. The test sphere's centre is raised by half that radius.
            double r = (raio == null ? 40.0 : raio.applyAsDouble(a)) * a.esc + 1.0;
            if (naTela(q, o[0], o[1] + r * 0.5, o[2], r)
                    && ator(q, im, a, luz, mats == null ? null : mats.apply(a), null)) {
                // Counts only actors that pass the screen test and that ator actually drew.
                n++;
            }
        }
        return n;
    }

    /** Matriz 3x3 de rotação (yaw, pitch, rolo em radianos) na convenção de prévia, com os eixos X e Z invertidos. */
    public static double[] giroPrevia(double yaw, double pitch, double rolo) {
        // m is the row-major product Ry(yaw) x Rx(pitch) x Rz(rolo); its third column (sy*cp, -sp,
        // cy*cp) is where the model's z axis ends up.
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double cr = Math.cos(rolo), sr = Math.sin(rolo);
        double[] m = {cy * cr + sy * sp * sr, -cy * sr + sy * sp * cr, sy * cp, cp * sr,
                cp * cr, -sp, -sy * cr + cy * sp * sr, sy * sr + cy * sp * cr, cy * cp};
        // Negates the first and third entry of each row, which is the same as multiplying on the
        // right by diag(-1, 1, -1). All angles zero give diag(-1, 1, -1), a half turn about Y.
        return new double[]{-m[0], m[1], -m[2], -m[3], m[4], -m[5], -m[6], m[7], -m[8]};
    }

    /**
     * Builds a new Mat on each call; MAT_SERPENTE keeps one result for the dragon-head fallback.
     */
    public static Mat matSerpente() {
        return new Mat().tinge(1.0, 0.9, 0.76).dessat(0.42).levanta(0.03).env(0.4).rim(0.3, 1.0, 0.74, 0.45)
                .esp(0.22, 24.0).glow(1.5, 0.75, 0.16);
    }

    public static boolean cabecaSerpente(AmPalcoQuadro q, MultiBufferSource.BufferSource im, String chave,
                                         double x, double y, double z, double yaw, double pitch, double escala,
                                         Luz luz, double tl, boolean boca) {
        // Uses the same pitch for the carved head and for the dragon fallback.
        return cabecaSerpente(q, im, chave, x, y, z, yaw, pitch, pitch, escala, luz, tl, boca);
    }

    public static Mat matCabecaEsculpida() {
        // Shares the glow colour of matSerpente but has a stronger environment term, a weaker rim
        // and no tint or desaturation.
        return new Mat().env(0.62).rim(0.16, 1.0, 0.78, 0.5).esp(0.16, 22.0).glow(1.5, 0.75, 0.16);
    }

    /** Cabeça de serpente esculpida; sem ela no jar, cai na cabeça do dragão dourado. */
    public static boolean cabecaSerpente(AmPalcoQuadro q, MultiBufferSource.BufferSource im, String chave,
                                         double x, double y, double z, double yaw, double pitchCabeca,
                                         double pitchDragao, double escala, Luz luz, double tl, boolean boca) {
        // Returns false when the model is not baked, when the shader is missing, or when drawing
        // fails. Any of these leads on to the dragon-head fallback below.
        if (desenhar(q, im, chave, "serpente_cabeca", null, "idle", tl, x, y, z, giroPrevia(yaw, pitchCabeca, 0.0),
                escala, luz, MAT_CABECA, null, null)) {
            return true;
        }
        // "dragao_cabeca" is not in FONTES, so its derived paths apply and variant "dourado"
        // becomes textures/evento/dragao_cabeca_dourado. Clip "dragao.idle" falls back to the
        // short name "idle". The same chave is reused, so the Boneco is reconfigured when the
        // model switches.
        return desenhar(q, im, chave, "dragao_cabeca", "dourado", "dragao.idle", tl, x, y, z,
                giroPrevia(yaw, pitchDragao, 0.0), escala, luz, MAT_SERPENTE, boca ? BOCA_ENTREABERTA : null, null);
    }

    /** Se uma esfera de raio {@code r} em (x, y, z) cai no tronco de visão da câmera. */
    public static boolean naTela(AmPalcoQuadro q, double x, double y, double z, double r) {
        double dx = x - q.cam[0];
        double dy = y - q.cam[1];
        double dz = z - q.cam[2];
        // The camera axes are used as given, so they should be unit length and at right angles.
        // frente is the centre's distance along the view direction, and centres further than r
        // behind the camera are rejected.
        double frente = dx * q.camFrente[0] + dy * q.camFrente[1] + dz * q.camFrente[2];
        if (frente < -r) {
            return false;
        }
        double direita = dx * q.camDireita[0] + dy * q.camDireita[1] + dz * q.camDireita[2];
        double cima = dx * q.camCima[0] + dy * q.camCima[1] + dz * q.camCima[2];
        double tanV = Math.tan(Math.toRadians(q.fov) / 2.0);
        // The horizontal half-angle tangent comes from the aspect ratio, with height floored at 1
        // so it never divides by zero.
        double tanH = tanV * q.largura / Math.max(1.0, q.altura);
        double secV = Math.sqrt(1.0 + tanV * tanV);
        double secH = Math.sqrt(1.0 + tanH * tanH);
        // Each side plane of the frustum is tested as a signed distance (|offset| - frente * tan)
        // / sec against r. At fov 90, tanV = 1 and secV is about 1.414. There is no near or far
        // limit besides the behind test.
        return Math.abs(cima) - frente * tanV <= r * secV && Math.abs(direita) - frente * tanH <= r * secH;
    }

    static void uniformes(ShaderInstance sh, AmPalcoQuadro q, Matrix4f vistaInv, Luz luz, Mat mat, boolean brilho) {
        // Called twice per draw, once for the body and once for the glow, and it writes every
        // uniform each time, so nothing lingers from the previous model.
        AmPalcoGl.u(sh, "VistaInv", vistaInv);
        AmPalcoGl.u(sh, "CamPos", q.cam);
        AmPalcoGl.u(sh, "SolDir", luz.solDir);
        AmPalcoGl.u(sh, "SolCor", luz.solCor);
        AmPalcoGl.u(sh, "CeuCor", luz.ceuCor);
        AmPalcoGl.u(sh, "ChaoCor", luz.chaoCor);
        AmPalcoGl.u(sh, "NevoaCor", luz.nevoaCor);
        AmPalcoGl.u(sh, "Nevoa", (float) luz.nevoa[0], (float) luz.nevoa[1], (float) luz.nevoa[2],
                (float) luz.nevoa[3]);
        AmPalcoGl.u(sh, "Cor", mat.cor);
        AmPalcoGl.u(sh, "Emis", mat.emis);
        AmPalcoGl.u(sh, "RimCor", mat.rimCor);
        AmPalcoGl.u(sh, "Tinge", mat.tinge);
        AmPalcoGl.u(sh, "GlowCor", mat.glowCor);
        AmPalcoGl.u(sh, "Mat", (float) mat.env, (float) mat.rim, (float) mat.dessat,
                (float) AmPalcoRuido.clamp(mat.opac, 0.0, 1.0));
        // The w value of Ajuste is 1 only for the glow pass; it is the only uniform that differs
        // between the two passes.
        AmPalcoGl.u(sh, "Ajuste", (float) mat.levanta, (float) mat.esp, (float) mat.expo, brilho ? 1.0F : 0.0F);
        AmPalcoGl.u(sh, "Exposicao", new float[]{(float) q.exposicao});
    }

    /** Devolve o estado de render ao padrão depois do desenho. */
    static void estado() {
        // Runs in the finally block of desenhar, so the depth, cull, blend and colour settings are
        // reset even after a failed draw.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Acha o nome do clipe no arquivo de animação: o nome pedido, com o prefixo do modelo, com {@code animation.},
     * o mesmo para o trecho depois do último ponto, e por fim qualquer chave terminada nesse trecho.
     */
    static String nomeClipe(Fonte fonte, String modelo, String clipe) {
        // A null or empty clip means rest pose; nothing is cached for it.
        if (clipe == null || clipe.isEmpty()) return null;
        String chave = modelo + "|" + clipe;
        String salvo = CLIPES.get(chave);
        // A cached empty string marks a known miss, which returns null without searching again or
        // warning again.
        if (salvo != null) return salvo.isEmpty() ? null : salvo;
        // If the animation file is not loaded yet, the miss is still cached as "" and is not
        // retried until soltar clears CLIPES.
        BakedAnimations anims = GeckoLibCache.getBakedAnimations().get(fonte.animRL());
        String achado = null;
        if (anims != null && anims.animations() != null) {
            Map<String, Animation> mapa = anims.animations();
            // "dragao.idle" gives the short name "idle". A leading dot gives index 0, which is not
            // above 0, so the whole clip string is kept as the short name.
            String curto = clipe.indexOf('.') > 0 ? clipe.substring(clipe.lastIndexOf('.') + 1) : clipe;
            // For model "r3_ginyu" and clip "idle" the candidates are "idle", "r3_ginyu.idle" and
            // "animation.r3_ginyu.idle", then the same three built from the short name.
            for (String n : new String[]{clipe, modelo + "." + clipe, "animation." + modelo + "." + clipe, curto,
                    modelo + "." + curto, "animation." + modelo + "." + curto}) {
                if (mapa.containsKey(n)) {
                    achado = n;
                    break;
                }
            }
            if (achado == null) {
                // The last resort is the first key ending in "." + curto, such as
                // "animation.r3_saga.idle". Which key wins when several match depends on the map's
                // iteration order.
                for (String n : mapa.keySet()) {
                    if (n.endsWith("." + curto)) {
                        achado = n;
                        break;
                    }
                }
            }
            // The warning only fires when the animation file exists but has no matching clip.
            if (achado == null && avisou.add("clipe " + chave)) {
                AmCliente.LOG.warn("[Amanhecer] reinos: o modelo {} não tem o clipe {} (fica no repouso)", modelo, clipe);
            }
        }
        CLIPES.put(chave, achado == null ? "" : achado);
        return achado;
    }

    /** Pose de um osso pedido pelo anexo, capturada durante o desenho. */
    static final class Captura {
        String nome;
        /**
         * A copy of the pose matrix taken right after the bone's cubes were drawn, still relative
         * to the stage view.
         */
        Matrix4f pose;
        /**
         * Pivot coordinates in model units, taken from the bone.
         */
        float px;
        float py;
        float pz;
    }

    /** O animável de cada chave: guarda modelo, textura, clipe e o relógio do palco. */
    static final class Boneco implements GeoAnimatable {
        final String chave;
        String modelo;
        String variante;
        String clipe;
        Fonte fonte;
        ResourceLocation texRL;
        ResourceLocation glowRL;
        /**
         * Set by configurar from a cached resource lookup of the glowmask path.
         */
        boolean temGlow;
        /**
         * Copied from the Mat on every configurar, so the Brilho layer follows the current
         * material.
         */
        boolean semGlow;
        boolean translucido;
        /**
         * Written by desenhar every frame; getTick and the controller's adjustTick read it.
         */
        double tique;
        Posar posar;
        Anexo anexo;
        String[] ossosAnexo;
        final List<Captura> capturas = new ArrayList<>();
        /** Por osso: a rotação antes do gancho (0..2) e a deixada por ele (3..5). */
        final Map<GeoBone, float[]> base = new IdentityHashMap<>();
        /**
         * Null means no clip, and the controller predicate then returns STOP.
         */
        private RawAnimation raw;
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        Boneco(String chave) {
            this.chave = chave;
        }

        /**
         * modelo must be non-null, which desenhar ensures. Textures are rebuilt only on the first
         * call or when the model or variant changes, and base is cleared then because the stored
         * rotations belong to the old model's bones.
         */
        void configurar(String modelo, Fonte fonte, String variante, Mat mat) {
            boolean mudou = !modelo.equals(this.modelo)
                    || !(variante == null ? this.variante == null : variante.equals(this.variante));
            this.modelo = modelo;
            this.fonte = fonte;
            this.variante = variante;
            if (mudou || texRL == null) {
                String tex = fonte.textura(variante);
                // Variant "c" of namekfrog gives textures/entity/animal/namekfrog_2.png for the
                // body and namekfrog_2_glowmask.png for the glow.
                texRL = new ResourceLocation(MOD, tex + ".png");
                glowRL = new ResourceLocation(MOD, tex + "_glowmask.png");
                temGlow = AmReinoModelos.existe(glowRL);
                base.clear();
            }
            // Opacity must drop below 0.999 to go translucent: 0.9995 still draws opaque.
            translucido = mat.opac < 0.999;
            semGlow = mat.semGlow;
        }

        RenderType tipoCorpo() {
            // Both the main render and the Renderizador's getRenderType go through this method, so
            // the body always uses the same type that desenhar flushes.
            return translucido ? Tipos.CORPO_TRANSL.apply(texRL) : Tipos.CORPO.apply(texRL);
        }

        /** Troca o clipe; só há transição curta quando já havia clipe e o relógio está no começo. */
        void pedir(String clipe, double tl) {
            // Asking again for the same clip every frame does nothing, so the animation is not
            // restarted.
            if (clipe == null ? this.clipe == null : clipe.equals(this.clipe)) {
                return;
            }
            boolean tinha = this.clipe != null && !this.clipe.isEmpty();
            this.clipe = clipe;
            raw = clipe != null && !clipe.isEmpty() ? RawAnimation.begin().then(clipe, Animation.LoopType.DEFAULT)
                    : null;
            // From "idle" to a new clip at tl 0.1 there is a 4-tick blend. At tl 0.5, or with no
            // previous clip, the switch is instant.
            double transicao = tinha && tl >= 0.0 && tl < 0.15 ? 4.0 : 0.0;
            // Before the first render has registered the controllers, this loop has nothing to
            // reset, and the first draw simply starts the clip.
            cache.getManagerForId(hashCode()).getAnimationControllers().values().forEach(controller -> {
                controller.transitionLength((int) transicao);
                controller.forceAnimationReset();
            });
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
            // The controller named "reino" starts with no transition and plays raw whenever it is
            // set.
            registrar.add(new AnimationController<Boneco>(this, "reino", 0,
                    state -> raw == null ? PlayState.STOP : state.setAndContinue(raw)) {
                // Fora da transição, o tique do clipe vem do relógio do palco.
                @Override
                protected double adjustTick(double tick) {
                    // The flag is read before the call to super.adjustTick, so the check sees the
                    // value it had on entry.
                    boolean resetar = this.shouldResetTick;
                    double ajustado = super.adjustTick(tick);
                    // Outside a reset or a transition, the clip position depends only on the stage
                    // tick, so the animation follows tl exactly, even when the stage clock jumps
                    // back.
                    if (!resetar && currentAnimation != null
                            && getAnimationState() != AnimationController.State.TRANSITIONING) {
                        Animation animation = currentAnimation.animation();
                        return AmReinoModelos.tiqueDoClipe(Boneco.this.tique, animation.length(),
                                animation.loopType() == Animation.LoopType.LOOP);
                    }
                    return ajustado;
                }
            });
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object o) {
            // The stage tick is returned as is; partial ticks are not added.
            return tique;
        }
    }

    /** Tique dentro do clipe: em laço dá a volta, senão para um pouco antes do fim. */
    static double tiqueDoClipe(double tique, double duracao, boolean laco) {
        // The negated test also sends NaN durations to 0.
        if (!(duracao > 0.0)) {
            return 0.0;
        }
        if (laco) {
            // Looping clips wrap: tick 50 in a 40-tick clip gives 10, and -5 gives 35.
            double t = tique % duracao;
            return t < 0.0 ? t + duracao : t;
        }
        // Non-looping clips hold just before the end: tick 50 in a 40-tick clip gives 39.999, and
        // negative ticks give 0.
        return Math.max(0.0, Math.min(tique, duracao - 0.001));
    }

    /**
     * Reads fonte and texRL from the Boneco, so configurar must run before render.
     */
    static final class Modelo extends GeoModel<Boneco> {
        @Override
        public ResourceLocation getModelResource(Boneco boneco) {
            return boneco.fonte.geoRL();
        }

        @Override
        public ResourceLocation getTextureResource(Boneco boneco) {
            return boneco.texRL;
        }

        @Override
        public ResourceLocation getAnimationResource(Boneco boneco) {
            return boneco.fonte.animRL();
        }
    }

    static final class Tipos {
        private Tipos() {}

        /**
         * Blending is off and no teardown is needed, so this is the opaque body's state.
         */
        static final RenderStateShard.TransparencyStateShard SEM_MISTURA = new RenderStateShard.TransparencyStateShard("dmz_am_reino_opaco",
                () -> {
            new BlendMode().m_85526_();
            RenderSystem.disableBlend();
        }, () -> {});
        static final RenderStateShard.TransparencyStateShard ALFA = new RenderStateShard.TransparencyStateShard("dmz_am_reino_alfa",
                () -> {
            new BlendMode().m_85526_();
            RenderSystem.enableBlend();
            // Colour and alpha use separate blend factors, and the teardown puts back the default
            // blend function.
            RenderSystem.blendFuncSeparate(770, 771, 1, 771);
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
        static final RenderStateShard.TransparencyStateShard ADITIVO = new RenderStateShard.TransparencyStateShard("dmz_am_reino_aditivo",
                () -> {
            new BlendMode().m_85526_();
            RenderSystem.enableBlend();
            // Same setup as ALFA but with different separate factors, for the additive glow.
            RenderSystem.blendFuncSeparate(770, 1, 0, 1);
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
        /**
         * The supplier reads SHADER each time the state is set up, so a reloaded shader is picked
         * up without rebuilding the types.
         */
        static final RenderStateShard.ShaderStateShard PROGRAMA = new RenderStateShard.ShaderStateShard(() -> AmReinoModelos.SHADER);

        static RenderType tipo(String nome, ResourceLocation textura, RenderStateShard.TransparencyStateShard mistura,
                               boolean profundidade) {
            // Every type uses PROGRAMA, the given texture, no culling and colour writes. Only the
            // blend shard and the depth-write flag differ.
            return RenderType.m_173215_(nome, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                    RenderType.CompositeState.m_110628_().m_173292_(PROGRAMA)
                    .m_173290_(new RenderStateShard.TextureStateShard(textura, false, false)).m_110685_(mistura)
                    .m_110661_(new RenderStateShard.CullStateShard(false))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, profundidade)).m_110691_(false));
        }

        static final Function<ResourceLocation, RenderType> CORPO = Util.m_143827_(textura -> tipo("dmz_am_reino_corpo",
                textura, Tipos.SEM_MISTURA, true));
        static final Function<ResourceLocation, RenderType> CORPO_TRANSL = Util.m_143827_(textura -> tipo("dmz_am_reino_corpo_transl",
                textura, Tipos.ALFA, true));
        /**
         * Glow does not write depth, so it never hides surfaces drawn after it.
         */
        static final Function<ResourceLocation, RenderType> BRILHO = Util.m_143827_(textura -> tipo("dmz_am_reino_brilho",
                textura, Tipos.ADITIVO, false));
    }

    /** Camada do glowmask: redesenha o modelo com a textura de brilho, luz cheia. */
    static final class Brilho extends GeoRenderLayer<Boneco> {
        Brilho(GeoRenderer<Boneco> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack stack, Boneco boneco, BakedGeoModel model, RenderType type,
                           MultiBufferSource source, VertexConsumer consumer, float partialTick, int luz, int overlay) {
            // Skips the redraw when there is no glowmask or the material turned it off. desenhar
            // checks the same flags before flushing.
            if (!boneco.temGlow || boneco.semGlow) {
                return;
            }
            RenderType tipo = Tipos.BRILHO.apply(boneco.glowRL);
            // A redraw with reRender true, so the Renderizador skips preRender, the pose hook and
            // bone captures for this pass.
            getRenderer()
                    .reRender(model, stack, source, boneco, tipo, source.m_6299_(tipo), partialTick, 15728880,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * One shared renderer draws every Boneco; atual marks the one whose bones may be posed and
     * captured.
     */
    static final class Renderizador extends GeoObjectRenderer<Boneco> {
        Boneco atual;
        /** Se o desenho em curso é o principal (não um redesenho de camada). */
        boolean principal;

        Renderizador() {
            super(new Modelo());
            addRenderLayer(new Brilho(this));
        }

        @Override
        public Color getRenderColor(Boneco boneco, float partialTick, int luz) {
            // White vertex colour leaves all tinting to the shader uniforms.
            return Color.WHITE;
        }

        @Override
        public RenderType getRenderType(Boneco boneco, ResourceLocation textura, MultiBufferSource source, float partialTick) {
            return boneco.tipoCorpo();
        }

        @Override
        public void preRender(PoseStack stack, Boneco boneco, BakedGeoModel model, MultiBufferSource source,
                              VertexConsumer consumer, boolean reRender, float partialTick, int luz, int overlay,
                              float r, float g, float b, float a) {
            // Only the first pass runs preRender; the glow redraw reuses the pose already set.
            if (!reRender) {
                super.preRender(stack, boneco, model, source, consumer, false, partialTick, luz, overlay, r, g, b, a);
            }
        }

        @Override
        public void renderRecursively(PoseStack stack, Boneco boneco, GeoBone bone, RenderType type,
                                      MultiBufferSource source, VertexConsumer consumer, boolean reRender,
                                      float partialTick, int luz, int overlay, float r, float g, float b, float a) {
            // Updated on every bone, so renderCubesOfBone can tell whether it is inside the main
            // pass or the glow redraw.
            principal = !reRender;
            if (!reRender && boneco == atual) {
                ajustar(boneco, bone);
            }
            super.renderRecursively(stack, boneco, bone, type, source, consumer, reRender, partialTick, luz, overlay,
                    r, g, b, a);
        }

        @Override
        public void renderCubesOfBone(PoseStack stack, GeoBone bone, VertexConsumer consumer, int luz, int overlay,
                                      float r, float g, float b, float a) {
            // The capture is taken after the cubes are drawn. Each name in ossosAnexo that matches
            // adds one capture, so a name listed twice is captured twice.
            super.renderCubesOfBone(stack, bone, consumer, luz, overlay, r, g, b, a);
            Boneco atual = this.atual;
            if (atual != null && atual.ossosAnexo != null && principal) {
                for (String nome : atual.ossosAnexo) {
                    if (nome.equals(bone.getName())) {
                        Captura captura = new Captura();
                        captura.nome = nome;
                        // The stack's matrix is copied because the stack keeps changing as the
                        // rest of the bones are drawn.
                        captura.pose = new Matrix4f(stack.m_85850_().m_252922_());
                        captura.px = bone.getPivotX();
                        captura.py = bone.getPivotY();
                        captura.pz = bone.getPivotZ();
                        atual.capturas.add(captura);
                    }
                }
            }
        }

        /**
         * Aplica o gancho de pose. Se a animação não reescreveu o osso desde o último quadro, a rotação ainda é a
         * deixada pelo gancho: volta à de antes dele, para a pose não se acumular.
         */
        static void ajustar(Boneco boneco, GeoBone bone) {
            if (boneco.posar == null) {
                return;
            }
            float[] fs = boneco.base.get(bone);
            float rotX = bone.getRotX();
            float rotY = bone.getRotY();
            float rotZ = bone.getRotZ();
            // Exact float equality detects an unchanged bone. For example, an animation sets 0.3,
            // the hook moves it to 0.1, and the next frame still reads 0.1. It is reset to 0.3
            // first, so the hook gives 0.1 again and not -0.1.
            if (fs != null && rotX == fs[3] && rotY == fs[4] && rotZ == fs[5]) {
                rotX = fs[0];
                rotY = fs[1];
                rotZ = fs[2];
                bone.setRotX(rotX);
                bone.setRotY(rotY);
                bone.setRotZ(rotZ);
            }
            boneco.posar.osso(bone, bone.getName());
            if (fs == null) {
                fs = new float[6];
                boneco.base.put(bone, fs);
            }
            // Stores the rotation before the hook in slots 0..2 and the result after it in slots
            // 3..5, for the next frame's check.
            fs[0] = rotX;
            fs[1] = rotY;
            fs[2] = rotZ;
            fs[3] = bone.getRotX();
            fs[4] = bone.getRotY();
            fs[5] = bone.getRotZ();
        }
    }

    /**
     * Rebuilt on first use after soltar has set it to null.
     */
    static Renderizador renderizador() {
        if (renderizador == null) {
            renderizador = new Renderizador();
        }
        return renderizador;
    }

    static Boneco boneco(String chave) {
        // The first draw for a chave creates its Boneco with that key.
        return BONECOS.computeIfAbsent(chave, Boneco::new);
    }

    /** Se o recurso existe nos pacotes carregados (guardado em cache). */
    static boolean existe(ResourceLocation location) {
        // A lookup that throws counts as missing, and the false result is cached as well.
        return EXISTE.computeIfAbsent(location, rl -> {
            try {
                return Minecraft.m_91087_().m_91098_().m_213713_(rl).isPresent();
            } catch (RuntimeException e) {
                return false;
            }
        }).booleanValue();
    }

    /**
     * Clears the renderer, Bonecos, clip names, resource lookups and warnings. CAIXAS and FONTES
     * are left as they are.
     */
    static void soltar() {
        renderizador = null;
        BONECOS.clear();
        CLIPES.clear();
        EXISTE.clear();
        avisou.clear();
    }
}
