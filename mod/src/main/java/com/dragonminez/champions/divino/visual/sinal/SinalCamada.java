/*
 * Draws a per-race mark on a GeckoLib player model as a render layer, built from textured plates,
 * shaded cubes, a background disc and an optional 3D dragon. Each frame runs in a fixed order:
 * preRender decides in preparar or prepararSaida whether this player is drawn and fills the shared
 * plano. renderForBone then copies the pose matrices of the anchor bones, and the head when the
 * dragon needs it, while the model renders. render finally emits cubes, light layers, the
 * background pass and the dragon from those matrices. Static caches are shared by every instance:
 * per-race Dados rebuilt when the resource version changes, per-player SinalAnim entries, and the
 * ORCAMENTO budget.
 */
package com.dragonminez.champions.divino.visual.sinal;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.frostdemon.CoroaFreezaCamada;
import com.dragonminez.champions.divino.visual.grays.PedrasGraysCamada;
import com.dragonminez.champions.divino.visual.logica.SinalAnim;
import com.dragonminez.champions.divino.visual.logica.SinalDef;
import com.dragonminez.champions.divino.visual.logica.SinalOrcamento;
import com.dragonminez.champions.divino.visual.logica.SinalOrdem;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.peca.PecasLuz;
import com.dragonminez.champions.forms.mesh.ChampionsFormMeshResources;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Desenha o sinal da raça divina no corpo do jogador: placas, cubos, o disco de fundo e o
 * dragão em 3D, presos aos ossos-âncora colhidos durante o render do modelo.
 */
public final class SinalCamada<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {

    /**
     * Alpha the three-argument passe gives the background pass. The over-aura background pass
     * passes 1 instead.
     */
    private static final float ALFA_DO_FUNDO = 0.17f;

    /** O que uma raça desenha, lido dos recursos uma vez por versão deles. */
    private static final class Dados {

        /**
         * Keeps NENHUM unless the parsed definition validated with no errors.
         */
        SinalDef def = SinalDef.NENHUM;
        RenderType luz; // null => só cubos
        RenderType fundo;
        RenderType luzNaOrdem;
        String[] ossos = {"waist"}; // nomes dos ossos-âncora
        RenderType cubo;
        /**
         * Indexed [layer][frame]. Each entry has four floats, and passe uses indices 0 and 2 as
         * the two u edges and 1 and 3 as the two v edges.
         */
        float[][][] uv = new float[0][][]; // por camada, por quadro
        float[] normal = {0.0f, 0.0f, 1.0f};
        /**
         * Scratch array for estados.deCrus, sized to the number of state definitions, so decoding
         * reuses it every frame.
         */
        int[] tmp = new int[0];
        DragaoDeusDesenho.Raca dragao;  // o dragão em 3D da Forma Divina, se houver
        /**
         * Indexed by layer. passe treats a layer at or past its length as not replaced.
         */
        boolean[] substituida = new boolean[0]; // camadas que o dragão substitui
    }

    /** O que a decisão do quadro fixou e os passes leem. Uma instância só, reusada. */
    private static final class Plano {

        Dados dados;
        /**
         * Null on the dragon-only path. render returns after the dragon there, so cubes and passe
         * never read it.
         */
        SinalAnim anim;
        long agora;
        /**
         * The player id. It seeds the pose jitter and shifts the frame clock by semente * 0.37
         * seconds.
         */
        int semente;
        boolean sobreAura;
        boolean umLado;
        boolean ordem;
        /**
         * Number of anchor slots to capture. It is 1 unless the sinalOssos hook is on, and is
         * capped at the six matrix slots.
         */
        int ossos = 1;
        boolean dragao;       // desenha o dragão em 3D neste quadro
        boolean soDragao;     // sem sinal: só o dragão
        boolean proprio;      // o jogador local
        boolean camProprio;   // o jogador local com a câmera nele
        boolean vontadeGrays;
        boolean coroaFreeza;
        RacaDivina pecaLuz; // raça cuja peça de luz está ligada, se houver
    }

    /**
     * Indexed by RacaDivina ordinal. An entry stays null until first requested, and all entries
     * are cleared when versaoVista stops matching.
     */
    private static final Dados[] RACAS = new Dados[RacaDivina.values().length];
    private static final SinalOrcamento ORCAMENTO = new SinalOrcamento();
    /**
     * Animation state keyed by the player id from m_19879_(). preparar creates entries on demand
     * and podar removes stale ones.
     */
    private static final Int2ObjectOpenHashMap<SinalAnim> ANIMS = new Int2ObjectOpenHashMap<>();
    /**
     * Starts at -1 so the first dados() call always clears and records the current version.
     */
    private static int versaoVista = -1;
    private static long ultimaPoda;
    /**
     * Set by the first reported failure, so falhou logs only once for as long as the class is
     * loaded.
     */
    private static boolean avisou;

    private final Plano plano = new Plano();

    // Ossos colhidos no quadro atual (até 6).
    private boolean ativo;
    /**
     * Set only when slot 0 is captured. render draws nothing without it, because every pass starts
     * from that anchor.
     */
    private boolean guardado;
    private final Matrix4f[] osso4 = new Matrix4f[6];
    private final Matrix3f[] osso3 = new Matrix3f[6];
    private final boolean[] temOsso = new boolean[6];
    /**
     * Anchor slots still uncaptured this frame. Starts at plano.ossos, or at 1 on the dragon-only
     * path.
     */
    private int faltam;
    /**
     * Normal matrix of the head bone. It reaches DragaoDeusDesenho.montar only when temCabeca is
     * set.
     */
    private final Matrix3f cabeca3 = new Matrix3f();
    private boolean querCabeca;
    private boolean temCabeca;

    // Memória de trabalho reusada a cada quadro, do tamanho do pior caso.
    private final float[] cantos = new float[12];
    /**
     * Eight cube corners times xyz, filled by def.cubo for one cube at a time.
     */
    private final float[] oito = new float[24];
    private final float[] centro = new float[3];
    private final float[] cima = new float[3];
    private final float[] eixoX = new float[3];
    private final float[] eixoY = new float[3];
    /**
     * Per-slot data that passe recomputes first: plate centre, transformed normal, bone Y axis,
     * its length and the camera side.
     */
    private final float[][] placaV = new float[6][3];
    private final float[][] normalV = new float[6][3];
    private final float[][] cimaV = new float[6][3];
    private final double[] escalaV = new double[6];
    private final int[] ladoCam = new int[6];
    /**
     * At most 32 layers are gathered per pass. The gathering loop stops once all 32 poses are
     * used.
     */
    private final SinalDef.Pose[] poses = new SinalDef.Pose[32];
    private final float[] chave = new float[32];
    private final int[] indice = new int[32];
    /**
     * Maps draw position to slot. It stays in insertion order unless SinalOrdem.ordenar reorders
     * it.
     */
    private final int[] ordem = new int[32];

    /**
     * Preallocates every matrix and pose, so the per-frame paths only write into existing objects.
     */
    public SinalCamada(GeoRenderer<T> renderer) {
        super(renderer);
        for (int i = 0; i < this.osso4.length; i++) {
            this.osso4[i] = new Matrix4f();
            this.osso3[i] = new Matrix3f();
        }
        for (int i = 0; i < this.poses.length; i++) {
            this.poses[i] = new SinalDef.Pose();
        }
    }

    /** Instala a camada no renderer. */
    public static <T extends AbstractClientPlayer & GeoAnimatable> void instalar(GeoEntityRenderer<T> renderer) {
        // A RuntimeException or LinkageError while adding the layer is logged once through falhou.
        // The renderer is then left without this layer.
        try {
            renderer.addRenderLayer(new SinalCamada<>(renderer));
        } catch (RuntimeException | LinkageError e) {
            falhou(e);
        }
    }

    @Override
    public void preRender(PoseStack stack, T player, BakedGeoModel model, RenderType type, MultiBufferSource source,
                          VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        // Reset before any early return, so render and renderForBone do nothing this frame unless
        // preparation succeeds.
        this.ativo = false;
        this.guardado = false;
        this.querCabeca = false;
        this.temCabeca = false;
        if (!VisualDivino.ligado(VisualConfig.Parte.SINAL) || player == null) {
            return;
        }
        // Clears the previous frame's captures. This runs only when the part is enabled and a
        // player is present.
        for (int i = 0; i < this.temOsso.length; i++) {
            this.temOsso[i] = false;
        }
        try {
            // Any failure in preparation leaves the layer inactive for the frame and is logged
            // once.
            this.ativo = preparar(player);
        } catch (RuntimeException | LinkageError e) {
            this.ativo = false;
            falhou(e);
        }
    }

    /**
     * Returns true only after the player-state checks, full LOD, the first-person check, a
     * drawable definition and a budget slot all pass. Only then are plano and the capture counters
     * set.
     */
    private boolean preparar(T player) {
        this.plano.dragao = false;
        this.plano.soDragao = false;
        this.plano.vontadeGrays = false;
        this.plano.coroaFreeza = false;
        this.plano.pecaLuz = null;
        RacaDivina divina = VisualJogador.racaDe(player, VisualConfig.Parte.SINAL);
        // With no race from VisualJogador, control goes to the exit path, which may still draw the
        // dragon alone.
        if (divina == null) {
            return prepararSaida(player); // sem sinal: só o dragão, se houver
        }
        // If any of these three player checks holds, the dragon state for this id is dropped and
        // nothing is drawn.
        if (player.m_5833_() || player.m_20145_() || player.m_21224_()) {
            DragaoDeusDesenho.esquecer(player.m_19879_());
            return false;
        }
        // Só no nível de detalhe completo.
        if (MultidaoLod.atual() != MultidaoLod.Nivel.COMPLETO) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        boolean local = player == minecraft.f_91074_;
        // First person here means a local player with no screen open, the camera-type check true,
        // and the camera entity being the player.
        if (local && minecraft.f_91080_ == null && minecraft.f_91066_.m_92176_().m_90612_()
                && minecraft.m_91288_() == player) {
            return false; // primeira pessoa
        }
        Dados dados = dados(divina);
        // Needs a drawable definition and at least one of the light or cube render types.
        if (!dados.def.desenhavel() || (dados.luz == null && dados.cubo == null)) {
            return false;
        }
        VisualConfig config = VisualDivino.config();
        long agora = VisualJogador.agora();
        // Asks ORCAMENTO for a slot using the id, the time, config.sinalMax, distancia2,
        // config.sinalDistancia and whether the player is local. When refused, this player is
        // skipped for the frame.
        if (!ORCAMENTO.pedir(player.m_19879_(), agora, config.sinalMax, VisualJogador.distancia2(player),
                config.sinalDistancia, local)) {
            return false;
        }
        PacoteVisivel visivel = VisualJogador.estado(player.m_19879_());
        // Raw packet values, or null when no state is known, are decoded into the scratch array
        // and folded into a bitmask. The bitmask drives SinalAnim.
        int[] estados = dados.def.estados.deCrus(visivel != null ? visivel.valores() : null, dados.tmp);
        long mascara = dados.def.mascara(estados);
        SinalAnim anim = ANIMS.get(player.m_19879_());
        if (anim == null) {
            ANIMS.put(player.m_19879_(), anim = new SinalAnim());
        }
        anim.atualizar(mascara, agora);
        // Pruning runs only from here, so stale animations are dropped only while some player with
        // a race is being prepared.
        podar(agora);
        this.plano.dados = dados;
        this.plano.anim = anim;
        this.plano.agora = agora;
        this.plano.semente = player.m_19879_();
        this.plano.sobreAura = dados.def.sobreAura && config.gancho("sinalSobreAura", divina.id);
        this.plano.umLado = config.gancho("sinalUmLado", divina.id);
        this.plano.ordem = config.gancho("sinalOrdem", divina.id);
        // Example: with the hook on and three anchor names, the slots are min(3, 6) = 3. With the
        // hook off, only slot 0, dados.ossos[0], is captured.
        this.plano.ossos = config.gancho("sinalOssos", divina.id)
                ? Math.min(dados.ossos.length, this.osso4.length) : 1;
        this.faltam = this.plano.ossos;
        this.plano.proprio = local;
        this.plano.camProprio = local && minecraft.m_91288_() == player;
        // The 3D dragon needs a loaded dragon, the dragao3d hook and naForma reporting the player
        // in form.
        this.plano.dragao = dados.dragao != null && config.gancho("dragao3d", divina.id)
                && DragaoDeusDesenho.naForma(player, dados.dragao, agora);
        // Each of these three fields makes passe skip the layers that the matching piece replaces.
        this.plano.vontadeGrays = divina == RacaDivina.GRAYS && PedrasGraysCamada.vontadeLigada();
        this.plano.coroaFreeza = divina == RacaDivina.CLA_FREEZA && CoroaFreezaCamada.ligada();
        this.plano.pecaLuz = PecasLuz.ligada(divina) ? divina : null;
        // A cabeça só é colhida quando o dragão sai.
        this.querCabeca = this.plano.dragao;
        return true;
    }

    /** O caminho sem sinal: só o dragão, enquanto ele ainda aparece fora da forma. */
    private boolean prepararSaida(T player) {
        // Same player-state check as preparar, so a dragon never outlives these states.
        if (player.m_5833_() || player.m_20145_() || player.m_21224_()) {
            DragaoDeusDesenho.esquecer(player.m_19879_());
            return false;
        }
        long agora = VisualJogador.agora();
        // semForma returns the race whose dragon is still visible outside the form. Null ends the
        // path.
        DragaoDeusDesenho.Raca raca = DragaoDeusDesenho.semForma(player, agora);
        if (raca == null || MultidaoLod.atual() != MultidaoLod.Nivel.COMPLETO) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        boolean local = player == minecraft.f_91074_;
        if (local && minecraft.f_91080_ == null && minecraft.f_91066_.m_92176_().m_90612_()
                && minecraft.m_91288_() == player) {
            return false; // primeira pessoa
        }
        Dados dados = dados(raca.raca);
        if (dados.dragao == null) {
            return false;
        }
        VisualConfig config = VisualDivino.config();
        if (!config.gancho("dragao3d", raca.raca.id)) {
            return false;
        }
        if (!ORCAMENTO.pedir(player.m_19879_(), agora, config.sinalMax, VisualJogador.distancia2(player),
                config.sinalDistancia, local)) {
            return false;
        }
        // Fills the same fields as preparar, but with no animation, one anchor, and no ordering or
        // one-sided mode. vontadeGrays, coroaFreeza and pecaLuz keep the values preparar cleared
        // at its start.
        this.plano.dados = dados;
        this.plano.anim = null;
        this.plano.agora = agora;
        this.plano.semente = player.m_19879_();
        this.plano.sobreAura = dados.def.sobreAura && config.gancho("sinalSobreAura", raca.raca.id);
        this.plano.umLado = false;
        this.plano.ordem = false;
        this.plano.ossos = 1;
        this.plano.proprio = local;
        this.plano.camProprio = local && minecraft.m_91288_() == player;
        this.plano.dragao = true;
        this.plano.soDragao = true;
        // Capture stops only after the single anchor and the head have both been seen.
        this.faltam = 1;
        this.querCabeca = true;
        return true;
    }

    /**
     * Returns the cached Dados for a race. When VisualRecursos.versao changes, the whole cache is
     * cleared first, so each race is rebuilt on its next request.
     */
    private static Dados dados(RacaDivina divina) {
        int versao = VisualRecursos.versao();
        if (versao != versaoVista) {
            Arrays.fill(RACAS, null);
            versaoVista = versao;
        }
        Dados dados = RACAS[divina.ordinal()];
        if (dados != null) {
            return dados;
        }
        dados = new Dados();
        SinalDef def = SinalDef.ler(VisualRecursos.secao(divina.id, "sinal"));
        // Errors are collected before the texture check, so they describe the definition as read.
        List<?> erros = def.validar(divina.id);
        ResourceLocation textura = def.ehPlaca() ? ResourceLocation.m_135820_(def.textura) : null;
        // A missing texture swaps in NENHUM and drops the texture. With no errors, dados.def then
        // becomes NENHUM and no light types are built.
        if (textura != null && Minecraft.m_91087_().m_91098_().m_213713_(textura).isEmpty()) {
            // Textura ausente desliga o sinal em vez de quebrar o render.
            LogUtil.error(Env.CLIENT, "Visual divino: a textura do sinal de {} não existe ({}); "
                    + "o sinal fica desligado", divina.id, textura);
            textura = null;
            def = SinalDef.NENHUM;
        }
        // With any error, dados.def stays NENHUM. Every later branch that needs an empty error
        // list then leaves cubo, luz and dragao null.
        if (erros.isEmpty()) {
            dados.def = def;
        } else {
            LogUtil.error(Env.CLIENT, "Visual divino: sinal de {} inválido (fica desligado): {}",
                    divina.id, erros);
        }
        if (erros.isEmpty() && def.ehCubos()) {
            dados.cubo = RenderType.m_110458_(ChampionsFormMeshResources.branca());
            dados.tmp = new int[def.estados.defs().size()];
        }
        if (erros.isEmpty() && textura != null) {
            dados.luz = SinalRenderTypes.luz(textura);
            dados.luzNaOrdem = SinalRenderTypes.luzNaOrdem(textura);
            // The background type exists only when the definition uses depth or has a disc radius
            // above zero. Otherwise render skips the background pass.
            dados.fundo = def.profundidade || def.fundoDisco > 0f ? SinalRenderTypes.fundo(textura) : null;
            dados.uv = new float[def.camadas.size()][][];
            for (int c = 0; c < dados.uv.length; c++) {
                SinalDef.Camada camada = def.camadas.get(c);
                // A layer with zero frames still gets one UV entry. Example: celula 4 with 3
                // frames stores cells 4, 5 and 6 at frames 0 to 2.
                dados.uv[c] = new float[Math.max(1, camada.quadros())][];
                for (int q = 0; q < dados.uv[c].length; q++) {
                    dados.uv[c][q] = def.uv(camada.celula() + q);
                }
            }
            dados.normal = def.normal();
            dados.tmp = new int[def.estados.defs().size()];
        }
        // Read from dados.def, not def, so a rejected definition takes its anchor names from
        // NENHUM.
        dados.ossos = dados.def.ossos.toArray(new String[0]);
        if (erros.isEmpty() && dados.luz != null) {
            // O dragão da raça e as camadas do sinal que ele substitui.
            dados.dragao = DragaoDeusDesenho.carregar(divina, dados.def);
            dados.substituida = DragaoDeusDesenho.substituidas(dados.dragao, dados.def);
        }
        // Stored even when the mark is disabled, so a broken definition is read and logged once
        // per resource version, not once per frame.
        RACAS[divina.ordinal()] = dados;
        return dados;
    }

    /** Esquece, no máximo a cada dois segundos, as animações sem uso há mais de cinco. */
    private static void podar(long agora) {
        // Example: a prune at t = 10000 removes entries last used before t = 5000. The next prune
        // cannot run before t = 12000.
        if (agora - ultimaPoda < 2000L) {
            return;
        }
        ultimaPoda = agora;
        if (ANIMS.isEmpty()) {
            return;
        }
        ANIMS.int2ObjectEntrySet().removeIf(e -> agora - e.getValue().ultimoUso > 5000L);
    }

    @Override
    public void renderForBone(PoseStack stack, T player, GeoBone bone, RenderType type, MultiBufferSource source,
                              VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        // Called for each bone while the model renders. Once ativo is false, every later bone
        // returns here at once.
        if (!this.ativo) {
            return;
        }
        Dados dados = this.plano.dados;
        if (dados == null || bone.isHidden()) {
            return;
        }
        String nome = bone.getName();
        // The head may arrive before or after the anchors. Whichever capture comes last clears
        // ativo.
        if (this.querCabeca && !this.temCabeca && "head".equals(nome)) {
            this.cabeca3.set(stack.m_85850_().m_252943_());
            this.temCabeca = true;
            if (this.faltam <= 0) {
                this.ativo = false;
            }
        }
        int n = this.plano.ossos;
        for (int i = 0; i < n; i++) {
            // Each slot is captured at most once per frame. The return below means one bone fills
            // only the first free slot whose name matches.
            if (this.temOsso[i] || !dados.ossos[i].equals(nome)) {
                continue;
            }
            PoseStack.Pose pose = stack.m_85850_();
            // The pose and normal matrices are copied, because the stack is changed again by later
            // bones.
            this.osso4[i].set(pose.m_252922_());
            this.osso3[i].set(pose.m_252943_());
            this.temOsso[i] = true;
            if (i == 0) {
                this.guardado = true; // a âncora principal foi guardada
            }
            // Example: two slots and the head wanted. The first anchor leaves faltam at 1, the
            // second at 0, and ativo stays true until the head is seen.
            if (--this.faltam <= 0 && (!this.querCabeca || this.temCabeca)) {
                this.ativo = false;
            }
            return;
        }
    }

    @Override
    public void render(PoseStack stack, T player, BakedGeoModel model, RenderType type, MultiBufferSource source,
                       VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        // Clearing ativo here also stops any capture that was still waiting for a bone.
        this.ativo = false;
        if (!this.guardado) {
            return; // a âncora não passou por renderForBone
        }
        // Consumed, so a later render call without a fresh capture cannot reuse old matrices.
        this.guardado = false;
        Dados dados = this.plano.dados;
        if (dados == null) {
            return;
        }
        // A captura da silhueta da aura fica suspensa enquanto o sinal é emitido.
        boolean iniciou = false;
        // Suspension is paired with the resume in finally, which runs on every exit, including the
        // dragon-only return and a caught failure.
        AuraSilhuetaApi.suspenderCaptura();
        try {
            iniciou = true;
            if (this.plano.soDragao) {
                // The finally block still resumes capture and restores the model buffer after this
                // return.
                dragao(player, source, dados); // só o dragão, sem sinal
                return;
            }
            if (dados.cubo != null) {
                // Cubes use only slot 0 and the model's packed light. Light layers use the fixed
                // full-bright value 0xF000F0 in vertice and naVista.
                cubos(source.m_6299_(dados.cubo), this.osso4[0], this.osso3[0], dados, packedLight);
            }
            if (dados.luz != null) {
                RenderType tipo = this.plano.ordem && dados.luzNaOrdem != null ? dados.luzNaOrdem : dados.luz;
                // abrir may refuse. The pass then goes to the normal buffer of the chosen type.
                boolean naAura = this.plano.sobreAura && SinalSobreAura.abrir(player, tipo);
                if (naAura) {
                    try {
                        passe(SinalSobreAura.consumidor(), dados, false);
                    } finally {
                        SinalSobreAura.fechar();
                    }
                } else {
                    passe(source.m_6299_(tipo), dados, false);
                }
                // The normal background pass uses ALFA_DO_FUNDO. It is skipped when the light went
                // over the aura.
                if (dados.fundo != null && !naAura) {
                    passe(source.m_6299_(dados.fundo), dados, true);
                }
                // Over the aura, the background needs a separate slot from abrirFuro. If that slot
                // is refused, no background is drawn.
                if (dados.fundo != null && naAura && SinalSobreAura.abrirFuro(player, tipo)) {
                    // O fundo sobre a aura sai com alfa cheio.
                    try {
                        passe(SinalSobreAura.consumidor(), dados, true, 1f);
                    } finally {
                        SinalSobreAura.fechar();
                    }
                }
            }
            if (this.plano.dragao) {
                // The dragon is emitted after the mark, so its passes follow the mark's in the
                // frame.
                dragao(player, source, dados);
            }
        } catch (RuntimeException | LinkageError e) {
            falhou(e);
        } finally {
            AuraSilhuetaApi.retomarCaptura();
            // Devolve o buffer do tipo do modelo ao fim da camada.
            if (iniciou && type != null) {
                source.m_6299_(type);
            }
        }
    }

    private void passe(VertexConsumer consumer, Dados dados, boolean fundo) {
        // The fixed alpha only matters when fundo is true. Light passes take colour and alpha from
        // each pose.
        passe(consumer, dados, fundo, ALFA_DO_FUNDO);
    }

    /**
     * Emite as camadas do sinal. Num passe normal a cor e a alfa vêm da pose; no passe de
     * fundo a cor é branca e a alfa é a fixa.
     */
    private void passe(VertexConsumer consumer, Dados dados, boolean fundo, float alfaFixa) {
        // Works in three phases: per-slot view data, an optional background disc, then gathering,
        // optional sorting and emitting of layer quads.
        SinalDef def = dados.def;
        SinalAnim anim = this.plano.anim;
        long agora = this.plano.agora;
        double segundos = agora / 1000.0;
        int semente = this.plano.semente;
        int ossos = this.plano.ossos;
        for (int o = 0; o < ossos; o++) {
            if (!this.temOsso[o]) {
                continue;
            }
            Matrix4f m4 = this.osso4[o];
            Matrix3f m3 = this.osso3[o];
            float[] nv = this.normalV[o];
            float[] pv = this.placaV[o];
            float[] cv = this.cimaV[o];
            // The layer normal goes through the bone's normal matrix as M times n, with no
            // renormalising.
            nv[0] = m3.m00() * dados.normal[0] + m3.m10() * dados.normal[1] + m3.m20() * dados.normal[2];
            nv[1] = m3.m01() * dados.normal[0] + m3.m11() * dados.normal[1] + m3.m21() * dados.normal[2];
            nv[2] = m3.m02() * dados.normal[0] + m3.m12() * dados.normal[1] + m3.m22() * dados.normal[2];
            // O centro da placa levado pela matriz do osso.
            pv[0] = m4.m00() * def.cx + m4.m10() * def.cy + m4.m20() * def.cz + m4.m30();
            pv[1] = m4.m01() * def.cx + m4.m11() * def.cy + m4.m21() * def.cz + m4.m31();
            pv[2] = m4.m02() * def.cx + m4.m12() * def.cy + m4.m22() * def.cz + m4.m32();
            // Second column of the bone matrix, the bone's local Y axis. Its length is the bone's
            // scale along Y, and it scales the disc, the sort key and the recoil.
            cv[0] = m4.m10();
            cv[1] = m4.m11();
            cv[2] = m4.m12();
            this.escalaV[o] = Math.sqrt(cv[0] * cv[0] + cv[1] * cv[1] + cv[2] * cv[2]);
            this.ladoCam[o] = SinalDef.ladoDaCamera(nv[0], nv[1], nv[2], pv[0], pv[1], pv[2]);
        }
        // Derived only from slot 0, and only when the definition has a back range. Otherwise it is
        // 0.
        float fatorDeTras = def.temDeTras() && this.temOsso[0]
                ? SinalDef.fatorDeTrasPara(this.plano.camProprio, SinalDef.fatorDeTras(
                        this.normalV[0][0], this.normalV[0][1], this.normalV[0][2],
                        this.placaV[0][0], this.placaV[0][1], this.placaV[0][2],
                        def.deTrasDe, def.deTrasAte)) : 0f;
        // Seen from behind, the background pass is dropped unless the definition draws with depth.
        if (fundo && fatorDeTras > 0.001f && !def.profundidade) {
            return;
        }
        // O disco de fundo, só no osso principal.
        if (fundo && def.fundoDisco > 0f && this.temOsso[0] && dados.uv.length > 0) {
            float[] placa = this.placaV[0];
            float[] cimaEixo = this.cimaV[0];
            float[] uv = dados.uv[0][0];
            // fatorRecuo gives a factor that multiplies the plate centre, and the disc radius
            // follows it.
            double r = SinalDef.fatorRecuo(placa[0], placa[1], placa[2], cimaEixo[0], cimaEixo[1], cimaEixo[2],
                    def.recuaVista, def.recuaVistaCima, this.escalaV[0]);
            // Afasta o disco um pouco mais, na proporção da escala do osso.
            double folga = r * Math.sqrt(placa[0] * placa[0] + placa[1] * placa[1] + placa[2] * placa[2]);
            if (folga > 1.0e-4) {
                r *= (folga + FUNDO_FOLGA * this.escalaV[0]) / folga;
            }
            float ox = (float) (placa[0] * r);
            float oy = (float) (placa[1] * r);
            float oz = (float) (placa[2] * r);
            float raio = (float) (def.fundoDisco * this.escalaV[0] * r);
            // Centre of the first cell's UV rectangle. Every disc vertex uses this one texture
            // coordinate.
            float cu = (uv[0] + uv[2]) * 0.5f;
            float cv2 = (uv[1] + uv[3]) * 0.5f;
            SinalDef.eixosDeFrente(def.camadas.get(0).frente(), cimaEixo, this.eixoX, this.eixoY);
            // Com a primeira camada plana, os eixos do disco são os do osso, normalizados.
            if (def.camadas.get(0).frente() == SinalDef.Frente.PLANO) {
                Matrix4f m4 = this.osso4[0];
                float ax = (float) Math.sqrt(m4.m00() * m4.m00() + m4.m01() * m4.m01() + m4.m02() * m4.m02());
                float ay = (float) Math.sqrt(cimaEixo[0] * cimaEixo[0] + cimaEixo[1] * cimaEixo[1]
                        + cimaEixo[2] * cimaEixo[2]);
                // If either axis length is near zero, the axes from eixosDeFrente are kept.
                if (ax > 1.0e-6f && ay > 1.0e-6f) {
                    this.eixoX[0] = m4.m00() / ax; this.eixoX[1] = m4.m01() / ax; this.eixoX[2] = m4.m02() / ax;
                    this.eixoY[0] = cimaEixo[0] / ay; this.eixoY[1] = cimaEixo[1] / ay; this.eixoY[2] = cimaEixo[2] / ay;
                }
            }
            // 64 fan slices around the centre. FUNDO_COS has 65 entries, so k + 1 reaches index
            // 64, which is angle 2π.
            for (int k = 0; k < FUNDO_LADOS; k++) {
                this.cantos[0] = ox;
                this.cantos[1] = oy;
                this.cantos[2] = oz;
                this.cantos[3] = ox + raio * (FUNDO_COS[k] * this.eixoX[0] + FUNDO_SIN[k] * this.eixoY[0]);
                this.cantos[4] = oy + raio * (FUNDO_COS[k] * this.eixoX[1] + FUNDO_SIN[k] * this.eixoY[1]);
                this.cantos[5] = oz + raio * (FUNDO_COS[k] * this.eixoX[2] + FUNDO_SIN[k] * this.eixoY[2]);
                this.cantos[6] = ox + raio * (FUNDO_COS[k + 1] * this.eixoX[0] + FUNDO_SIN[k + 1] * this.eixoY[0]);
                this.cantos[7] = oy + raio * (FUNDO_COS[k + 1] * this.eixoX[1] + FUNDO_SIN[k + 1] * this.eixoY[1]);
                this.cantos[8] = oz + raio * (FUNDO_COS[k + 1] * this.eixoX[2] + FUNDO_SIN[k + 1] * this.eixoY[2]);
                // Each slice sends four vertices, with the last corner repeated. The disc is white
                // with alpha 1, not alfaFixa.
                naVista(consumer, this.cantos, 0, cu, cv2, 1f, 1f, 1f, 1f);
                naVista(consumer, this.cantos, 3, cu, cv2, 1f, 1f, 1f, 1f);
                naVista(consumer, this.cantos, 6, cu, cv2, 1f, 1f, 1f, 1f);
                naVista(consumer, this.cantos, 6, cu, cv2, 1f, 1f, 1f, 1f);
            }
            // Without depth, the disc is the whole background. With depth, the layers below also
            // go through the background pass.
            if (!def.profundidade) {
                return;
            }
        }
        int n = 0;
        for (int c = 0; c < def.camadas.size() && n < this.poses.length; c++) {
            SinalDef.Camada camada = def.camadas.get(c);
            // Layers are skipped when the dragon, the Grays stones, the crown or a light piece
            // draws them instead.
            if (this.plano.dragao && c < dados.substituida.length && dados.substituida[c]) {
                continue; // camada coberta pelo dragão em 3D
            }
            if (this.plano.vontadeGrays && PedrasGraysCamada.substitui(camada.id())) {
                continue; // substituída pelas pedras da Grays
            }
            if (this.plano.coroaFreeza && CoroaFreezaCamada.substitui(camada.id())) {
                continue; // substituída pela coroa
            }
            if (this.plano.pecaLuz != null && PecasLuz.substitui(this.plano.pecaLuz, camada.id())) {
                continue; // substituída pela peça de luz
            }
            // With one slot, every layer uses slot 0 and ossoDe is not consulted.
            int osso = ossos > 1 ? def.ossoDe(c) : 0;
            if (osso >= ossos || !this.temOsso[osso]) {
                continue;
            }
            float aceso = anim.aceso(c, agora);
            // Sem cor de apagada e quase apagada: não entra.
            if (camada.apagado() < 0 && aceso <= 0.02f) {
                continue;
            }
            SinalDef.Pose pose = this.poses[n];
            def.pose(c, segundos, semente, aceso, anim.escala(c, agora), pose);
            // The background pass keeps only layers above 0.6 alpha. The light pass drops only
            // those at or below 0.004.
            if (pose.alfa <= (fundo ? 0.6f : 0.004f)) {
                continue;
            }
            // Chave de ordem: a da placa para camadas planas, a profundidade nas demais.
            if (camada.frente() == SinalDef.Frente.PLANO) {
                this.chave[n] = SinalOrdem.chavePlano(this.placaV[osso][2],
                        (float) (this.normalV[osso][2] * this.escalaV[osso]), camada.dz());
            } else {
                Matrix4f m4 = this.osso4[osso];
                // Third row of the bone matrix applied to the pose point, its depth coordinate.
                this.chave[n] = m4.m02() * pose.x + m4.m12() * pose.y + m4.m22() * pose.z + m4.m32();
            }
            this.indice[n] = c;
            this.ordem[n] = n;
            n++;
        }
        if (n == 0) {
            return;
        }
        // The background is never sorted. It uses gathering order, which is definition order.
        if (this.plano.ordem && !fundo) {
            SinalOrdem.ordenar(n, this.chave, this.indice, this.ordem);
        }
        for (int q = 0; q < n; q++) {
            int slot = this.ordem[q];
            int c = this.indice[slot];
            SinalDef.Camada camada = def.camadas.get(c);
            SinalDef.Pose pose = this.poses[slot];
            int osso = ossos > 1 ? def.ossoDe(c) : 0;
            Matrix4f m4 = this.osso4[osso];
            // The frame clock is shifted by semente * 0.37, so players' frames are out of phase.
            // Subtracting celula turns the absolute cell into an index into uv[c].
            float[] uv = dados.uv[c][camada.celulaEm(segundos + semente * 0.37) - camada.celula()];
            float alfa;
            float r;
            float g;
            float b;
            if (fundo) {
                r = g = b = 1f;
                alfa = alfaFixa;
            } else {
                r = pose.r;
                g = pose.g;
                b = pose.b;
                alfa = pose.alfa;
            }
            // Only slot-0 layers fade. Example: fatorDeTras 0.5 with alfaDeTras 0.3 gives alfa ×
            // (1 − 0.5 × 0.7) = alfa × 0.65.
            if (!fundo && fatorDeTras > 0f && osso == 0) {
                alfa *= 1f - fatorDeTras * (1f - def.alfaDeTras(camada.id()));
            }
            if (camada.frente() == SinalDef.Frente.PLANO) {
                float nx = this.normalV[osso][0];
                float ny = this.normalV[osso][1];
                float nz = this.normalV[osso][2];
                if (this.plano.umLado) {
                    // Um lado só: o voltado para a câmera (o lado 0 no fundo).
                    def.cantosDaPose(pose, c, fundo ? 0 : this.ladoCam[osso], 0.0005f, this.cantos);
                    vertice(consumer, m4, this.cantos, 0, uv[0], uv[3], r, g, b, alfa, nx, ny, nz);
                    vertice(consumer, m4, this.cantos, 3, uv[2], uv[3], r, g, b, alfa, nx, ny, nz);
                    vertice(consumer, m4, this.cantos, 6, uv[2], uv[1], r, g, b, alfa, nx, ny, nz);
                    vertice(consumer, m4, this.cantos, 9, uv[0], uv[1], r, g, b, alfa, nx, ny, nz);
                } else {
                    // Os dois lados (-1 e 1), exceto na primeira camada e no fundo.
                    int inicio = c != 0 && !fundo ? -1 : 0;
                    int fim = c != 0 && !fundo ? 1 : 0;
                    for (int lado = inicio; lado <= fim; lado += 2) {
                        def.cantosDaPose(pose, c, lado, this.cantos);
                        vertice(consumer, m4, this.cantos, 0, uv[0], uv[3], r, g, b, alfa, nx, ny, nz);
                        vertice(consumer, m4, this.cantos, 3, uv[2], uv[3], r, g, b, alfa, nx, ny, nz);
                        vertice(consumer, m4, this.cantos, 6, uv[2], uv[1], r, g, b, alfa, nx, ny, nz);
                        vertice(consumer, m4, this.cantos, 9, uv[0], uv[1], r, g, b, alfa, nx, ny, nz);
                    }
                }
                continue;
            }
            // Centro no mundo pela matriz do osso; os cantos saem voltados para a câmera.
            this.centro[0] = m4.m00() * pose.x + m4.m10() * pose.y + m4.m20() * pose.z + m4.m30();
            this.centro[1] = m4.m01() * pose.x + m4.m11() * pose.y + m4.m21() * pose.z + m4.m31();
            this.centro[2] = m4.m02() * pose.x + m4.m12() * pose.y + m4.m22() * pose.z + m4.m32();
            SinalDef.eixosDeFrente(camada.frente(), this.cimaV[osso], this.eixoX, this.eixoY);
            double escala = this.escalaV[osso];
            // Recoil applies only to slot 0 with recuaVista above zero. It scales the centre and
            // the quad size by the same factor.
            if (def.recuaVista > 0f && osso == 0) {
                double rf = SinalDef.fatorRecuo(this.centro[0], this.centro[1], this.centro[2],
                        this.cimaV[osso][0], this.cimaV[osso][1], this.cimaV[osso][2],
                        def.recuaVista, def.recuaVistaCima, this.escalaV[osso]);
                this.centro[0] *= (float) rf;
                this.centro[1] *= (float) rf;
                this.centro[2] *= (float) rf;
                escala *= rf;
            }
            SinalDef.cantosNaVista(pose, this.centro, this.eixoX, this.eixoY, escala, this.cantos);
            // These corners are already in final space, so naVista emits them without a matrix and
            // with a fixed +Z normal.
            naVista(consumer, this.cantos, 0, uv[0], uv[3], r, g, b, alfa);
            naVista(consumer, this.cantos, 3, uv[2], uv[3], r, g, b, alfa);
            naVista(consumer, this.cantos, 6, uv[2], uv[1], r, g, b, alfa);
            naVista(consumer, this.cantos, 9, uv[0], uv[1], r, g, b, alfa);
        }
    }

    /** O dragão em 3D da Forma Divina, no osso âncora do sinal. */
    private void dragao(T player, MultiBufferSource source, Dados dados) {
        DragaoDeusDesenho.Raca dragao = dados.dragao;
        if (dragao == null) {
            return;
        }
        // Fora da passada de sombra do Iris.
        if (IrisCompat.isRenderingShadowPass()) {
            return;
        }
        try {
            // montar uses slot 0 and the head matrix when one was captured. A false result means
            // nothing is emitted this frame.
            if (!DragaoDeusDesenho.montar(player, dragao, this.osso4[0], this.osso3[0],
                    this.temCabeca ? this.cabeca3 : null, this.plano.agora, this.plano.proprio)) {
                return;
            }
            // Passes que o dragão vai pedir: fundo, luz e um por modelo. Sobre a aura só se
            // houver vagas livres para todos.
            int passes = 1 + (DragaoDeusDesenho.temLuz() ? 1 : 0);
            for (int m = 0; m < 3; m++) {
                if (DragaoDeusDesenho.temModelo(m)) {
                    passes++;
                }
            }
            boolean fura = this.plano.sobreAura && SinalSobreAura.livres() >= passes;
            if (fura && SinalSobreAura.abrir(player, dragao.fundo)) {
                try {
                    DragaoDeusDesenho.emitir(SinalSobreAura.consumidor(), this.osso4[0], this.osso3[0], 0);
                } finally {
                    SinalSobreAura.fechar();
                }
            } else {
                DragaoDeusDesenho.emitir(source.m_6299_(dragao.fundo), this.osso4[0], this.osso3[0], 0);
            }
            // Model passes follow the background. The light pass, index 2, comes last.
            for (int m = 0; m < 3; m++) {
                if (DragaoDeusDesenho.temModelo(m)) {
                    dragaoPasse(player, source, DragaoDeusDesenho.modelo(dragao, m),
                            DragaoDeusDesenho.passeModelo(m));
                }
            }
            if (DragaoDeusDesenho.temLuz()) {
                dragaoPasse(player, source, dragao.luz, 2);
            }
        } catch (RuntimeException | LinkageError e) {
            // Failures here go to DragaoDeusDesenho.falhou, not to this layer's logger, and the
            // mark already emitted stays drawn.
            DragaoDeusDesenho.falhou(e);
        }
    }

    private void dragaoPasse(T player, MultiBufferSource source, RenderType tipo, int passe) {
        // Each pass tries the aura on its own, falling back to the normal buffer of its type when
        // abrir refuses.
        if (this.plano.sobreAura && SinalSobreAura.abrir(player, tipo)) {
            try {
                DragaoDeusDesenho.emitir(SinalSobreAura.consumidor(), this.osso4[0], this.osso3[0], passe);
            } finally {
                SinalSobreAura.fechar();
            }
        } else {
            DragaoDeusDesenho.emitir(source.m_6299_(tipo), this.osso4[0], this.osso3[0], passe);
        }
    }

    /** Cubos com sombreamento por face; a cor vai da apagada à acesa conforme o aceso. */
    private void cubos(VertexConsumer consumer, Matrix4f m4, Matrix3f m3, Dados dados, int luz) {
        SinalDef def = dados.def;
        // Cube animation indices follow the layer indices: cube c reads animation slot n + c.
        int n = def.camadas.size();
        double segundos = this.plano.agora / 1000.0;
        for (int c = 0; c < def.cubos.size(); c++) {
            SinalDef.Cubo cubo = def.cubos.get(c);
            float aceso = this.plano.anim.aceso(n + c, this.plano.agora);
            boolean apagada = cubo.apagado() >= 0;
            // A cube without an off colour appears only once it is more than half lit.
            if (!apagada && aceso <= 0.5f) {
                continue;
            }
            int corBase = apagada ? cubo.apagado() : cubo.cor();
            // Per-channel blend from the base colour to the lit colour. Example: base 0x20 and lit
            // 0xFF at aceso 0.5 give (32 + 223 × 0.5) / 255 ≈ 0.563.
            float r = (((corBase >> 16) & 0xFF) + (((cubo.cor() >> 16) & 0xFF) - ((corBase >> 16) & 0xFF)) * aceso) / 255f;
            float g = (((corBase >> 8) & 0xFF) + (((cubo.cor() >> 8) & 0xFF) - ((corBase >> 8) & 0xFF)) * aceso) / 255f;
            float b = ((corBase & 0xFF) + ((cubo.cor() & 0xFF) - (corBase & 0xFF)) * aceso) / 255f;
            // Cubes with an off colour keep scale 1.0. The others take their animated scale.
            def.cubo(c, apagada ? 1.0 : this.plano.anim.escala(n + c, this.plano.agora), segundos,
                    this.plano.semente, this.oito);
            float cx = 0f;
            float cy = 0f;
            float cz = 0f;
            // The centroid of the eight corners is the reference point for each face's outward
            // direction.
            for (int v = 0; v < 8; v++) {
                cx += this.oito[v * 3];
                cy += this.oito[v * 3 + 1];
                cz += this.oito[v * 3 + 2];
            }
            cx /= 8f;
            cy /= 8f;
            cz /= 8f;
            for (int[] face : SinalDef.FACES) {
                // The face centre is the midpoint of its corners 0 and 2. Its direction from the
                // centroid, normalised, is the face normal, and faces with a near-zero direction
                // are skipped.
                float dx = (this.oito[face[0] * 3] + this.oito[face[2] * 3]) * 0.5f - cx;
                float dy = (this.oito[face[0] * 3 + 1] + this.oito[face[2] * 3 + 1]) * 0.5f - cy;
                float dz = (this.oito[face[0] * 3 + 2] + this.oito[face[2] * 3 + 2]) * 0.5f - cz;
                float tam = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (tam < 1.0e-6f) {
                    continue;
                }
                dx /= tam;
                dy /= tam;
                dz /= tam;
                float nx = m3.m00() * dx + m3.m10() * dy + m3.m20() * dz;
                float ny = m3.m01() * dx + m3.m11() * dy + m3.m21() * dz;
                float nz = m3.m02() * dx + m3.m12() * dy + m3.m22() * dz;
                for (int v = 0; v < 4; v++) {
                    int i = face[v] * 3;
                    float x = this.oito[i];
                    float y = this.oito[i + 1];
                    float z = this.oito[i + 2];
                    // Vertices carry the packed light and UV 0.5, 0.5, so the whole cube samples
                    // one point of its texture.
                    consumer.m_5954_(m4.m00() * x + m4.m10() * y + m4.m20() * z + m4.m30(),
                            m4.m01() * x + m4.m11() * y + m4.m21() * z + m4.m31(),
                            m4.m02() * x + m4.m12() * y + m4.m22() * z + m4.m32(),
                            r, g, b, 1f, 0.5f, 0.5f, OverlayTexture.f_118083_, luz, nx, ny, nz);
                }
            }
        }
    }

    private static void vertice(VertexConsumer consumer, Matrix4f m4, float[] cantos, int i,
                                float u, float v, float r, float g, float b, float a,
                                float nx, float ny, float nz) {
        // Takes one corner from cantos at offset i, moves it by the bone matrix and emits it at
        // full brightness 0xF000F0.
        float x = cantos[i];
        float y = cantos[i + 1];
        float z = cantos[i + 2];
        consumer.m_5954_(m4.m00() * x + m4.m10() * y + m4.m20() * z + m4.m30(),
                m4.m01() * x + m4.m11() * y + m4.m21() * z + m4.m31(),
                m4.m02() * x + m4.m12() * y + m4.m22() * z + m4.m32(),
                r, g, b, a, u, v, OverlayTexture.f_118083_, 0xF000F0, nx, ny, nz);
    }

    /** Lados do polígono que forma o disco de fundo. */
    private static final int FUNDO_LADOS = 64;

    /** Folga do disco de fundo, proporcional à escala do osso. */
    private static final double FUNDO_FOLGA = 0.06;

    /**
     * Cosine and sine of the 65 angles from 0 to 2π in steps of 2π / 64, read by the disc loop as
     * k and k + 1.
     */
    private static final float[] FUNDO_COS = new float[FUNDO_LADOS + 1];
    private static final float[] FUNDO_SIN = new float[FUNDO_LADOS + 1];

    static {
        for (int i = 0; i <= FUNDO_LADOS; i++) {
            double ang = 2 * Math.PI * i / FUNDO_LADOS;
            FUNDO_COS[i] = (float) Math.cos(ang);
            FUNDO_SIN[i] = (float) Math.sin(ang);
        }
    }

    private static void naVista(VertexConsumer consumer, float[] cantos, int i,
                                float u, float v, float r, float g, float b, float a) {
        // Used for points already placed in final space: no matrix, light 0xF000F0 and normal (0,
        // 0, 1).
        consumer.m_5954_(cantos[i], cantos[i + 1], cantos[i + 2],
                r, g, b, a, u, v, OverlayTexture.f_118083_, 0xF000F0, 0f, 0f, 1f);
    }

    private static void falhou(@Nullable Throwable t) {
        // Only the first failure is logged. Later ones are ignored, while the callers still leave
        // the layer inactive for that frame.
        if (avisou) {
            return;
        }
        avisou = true;
        LogUtil.error(Env.CLIENT, "Visual divino: o sinal falhou (o corpo fica sem ele): {}",
                String.valueOf(t));
    }

    /** Resumo do estado da camada. */
    public static String resumo() {
        // Reports the budget's occupied slots and the number of tracked animations.
        return "sinal: " + ORCAMENTO.ocupadas() + " vagas, " + ANIMS.size() + " animações";
    }
}
