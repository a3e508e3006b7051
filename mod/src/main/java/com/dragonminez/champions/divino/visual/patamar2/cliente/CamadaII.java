/*
 * Draws extra geometry on a GeckoLib player model in three phases per frame. preRender uses the
 * player's stats, the visual toggles, shared budgets and distance to decide which bone slots are
 * needed, and counts them. renderForBone then copies the pose and normal matrices (plus a cached
 * bounding box) of each needed bone as GeckoLib walks the skeleton. render builds piece, node,
 * remnant and swap triangles into one shared static buffer, tags each triangle with its slot, and
 * replays them in a solid pass and two glow passes using the captured matrices. Fields set in
 * preRender and renderForBone are read only by the render call that follows.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.corpos2.cliente.Corpos2Cliente;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.DivinoClienteOpcoes;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.logica.SinalOrcamento;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.AuraResquicio;
import com.dragonminez.champions.divino.visual.patamar2.TrocaVisual;
import com.dragonminez.champions.divino.visual.patamar2.logica.PecasIIDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.RecorteDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.ResquicioEstado;
import com.dragonminez.champions.divino.visual.patamar2.logica.ResquicioTempo;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaEstado;
import com.dragonminez.champions.divino.visual.patamar2.malha.MalhaNosCorpoII;
import com.dragonminez.champions.divino.visual.patamar2.malha.MalhaPecasII;
import com.dragonminez.champions.divino.visual.patamar2.malha.MalhaResquicioII;
import com.dragonminez.champions.divino.visual.patamar2.malha.MalhaTrocaII;
import com.dragonminez.champions.divino.visual.patamar2.malha.PincelII;
import com.dragonminez.champions.divino.visual.peca.LuzMalha;
import com.dragonminez.champions.divino.visual.peca.LuzTipos;
import com.dragonminez.champions.divino.visual.peca.QuadroDoPai;
import com.dragonminez.champions.divino.visual.sinal.SinalSobreAura;
import com.dragonminez.champions.forms.mesh.ChampionsFormMeshResources;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.champions.transformation.client.CenaPatamar2Corpo;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class CamadaII<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {

    /**
     * Minimum block light for the solid pass: packed light with block 3 and sky 15 is redrawn as
     * block 7 and sky 15, while higher block light is kept.
     */
    public static final int LUZ_MIN = 7;
    /**
     * TROCA_MAX and TROCA_DIST are the maximum and distance arguments of the swap/remnant budget
     * request, in place of the configured sinalMax and sinalDistancia used for pieces.
     */
    public static final int TROCA_MAX = 10;
    public static final int TROCA_DIST = 72;

    /**
     * Number of bone slots. Slot k matches the k-th name in MalhaNosCorpoII.OSSOS, and slots below
     * DAS_PECAS are also the ones pieces may use.
     */
    private static final int OSSOS = MalhaNosCorpoII.OSSOS.size();
    private static final int DAS_PECAS = MalhaPecasII.OSSOS.size();

    /**
     * Triangle capacity of the shared output buffer, which is allocated once on first render; it
     * grows with the number of piece slots.
     */
    private static final int TRIS = 2600 * DAS_PECAS + 6400 + 5400 + 5600;

    /**
     * These are static, so both budgets are shared by every player this layer draws; pieces and
     * swap/remnant effects are requested from separate budgets.
     */
    private static final SinalOrcamento ORC_PECAS = new SinalOrcamento();
    private static final SinalOrcamento ORC_TROCA = new SinalOrcamento();

    /**
     * Shared triangle output, created lazily in render and reset to zero triangles at the start of
     * each render; PINCEL and ESTADO are likewise single instances for all layers.
     */
    private static LuzMalha.Saida saida;
    private static final PincelII PINCEL = new PincelII();
    private static final MalhaPecasII.Estado ESTADO = new MalhaPecasII.Estado();

    /**
     * Set after the first logged failure, so later failures in any instance are not logged again.
     */
    private static boolean avisou;

    /**
     * ativo lets renderForBone keep searching for bones; guardado records that at least one bone
     * was captured and gates render.
     */
    private boolean ativo;
    private boolean guardado;

    private FormaII forma;
    private RacaDivina raca;
    private TrocaEstado troca;
    private ResquicioEstado resquicio;
    private MalhaNosCorpoII.Corpo nos;
    private boolean comPecas;
    private boolean bracoFora;
    private boolean metal;
    private float bracoU;
    private float encaixeU;
    private long agora;
    /**
     * Needed bones not yet captured this frame; preparar counts them and renderForBone decrements
     * the count.
     */
    private int faltam;
    /**
     * Per-slot pose and normal matrices, copied from the pose stack when that slot's bone is
     * visited; they are allocated once in the constructor and overwritten each frame.
     */
    private final Matrix4f[] osso4 = new Matrix4f[OSSOS];
    private final Matrix3f[] osso3 = new Matrix3f[OSSOS];
    /**
     * quer marks slots needed this frame; temOsso marks the slots actually captured, and only
     * captured slots are drawn.
     */
    private final boolean[] quer = new boolean[OSSOS];
    private final boolean[] temOsso = new boolean[OSSOS];
    /**
     * Bone whose bounding box is cached in caixaV. The box is recomputed only when a different
     * GeoBone object arrives for the slot, and caixaOk records whether that computation succeeded.
     */
    private final GeoBone[] caixaDe = new GeoBone[OSSOS];

    private final float[][] caixaV = new float[OSSOS][6];
    private final boolean[] caixaOk = new boolean[OSSOS];

    /**
     * Scratch objects reused across calls instead of being allocated each frame.
     */
    private final Matrix4f rascunho4 = new Matrix4f();
    private final Vector3f olho = new Vector3f();
    private final Vector3f maoD = new Vector3f();
    private final Vector3f maoE = new Vector3f();
    private final Vector3f frente = new Vector3f();

    /**
     * True when Corpos2Cliente finds data for the player; passed to piece building through ESTADO.
     */
    private boolean corpo2;

    public CamadaII(GeoRenderer<T> renderer) {
        super(renderer);
        for (int i = 0; i < OSSOS; i++) {
            osso4[i] = new Matrix4f();
            osso3[i] = new Matrix3f();
        }
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Both flags are cleared first, so a skipped or failing frame leaves nothing for
        // renderForBone and render to use.
        ativo = false;
        guardado = false;
        if (animatable == null || !VisualDivino.ligado() || !RecorteII.ligado()) {
            return;
        }
        // A failure here only disables the layer for this frame and is logged once through falhou.
        try {
            ativo = preparar(animatable);
        } catch (RuntimeException | LinkageError e) {
            ativo = false;
            falhou(e);
        }
    }

    private boolean preparar(T jogador) {
        // The player is skipped under any of these three entity states, and also when no stats
        // capability is present.
        if (jogador.m_5833_() || jogador.m_20145_() || jogador.m_21224_()) {
            return false;
        }
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        if (dados == null) {
            return false;
        }
        RecorteDef.Visual v = RecorteII.visual();
        int semente = jogador.m_19879_();
        long agora = VisualJogador.agora();
        this.comPecas = v.pecas();
        this.corpo2 = Corpos2Cliente.de(dados) != null;
        this.nos = null;
        // forma is looked up only when pieces or nodes are enabled; the remnant is considered only
        // when there is no forma, so those two never run together.
        this.forma = (comPecas || v.nos()) ? JogadorII.formaDe(dados, VisualConfig.Parte.SINAL) : null;
        this.troca = v.troca() ? TrocaVisual.viva(semente, agora) : null;
        this.resquicio = (v.resquicio() && forma == null) ? AuraResquicio.ativo(semente) : null;
        // Nothing at all to draw, so the remaining checks are not needed.
        if (forma == null && troca == null && resquicio == null) {
            return false;
        }

        this.raca = forma != null ? forma.raca : DivinoFormas.racaDe(dados);
        // Besides needing a race, the layer runs only at the complete crowd level of detail.
        if (raca == null || MultidaoLod.atual() != MultidaoLod.Nivel.COMPLETO) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean eu = jogador == mc.f_91074_;
        // For the local player, with no screen open, this options check passing and the camera
        // entity being the player, the layer is skipped.
        if (eu && mc.f_91080_ == null && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() == jogador) {

            return false;
        }
        double d2 = VisualJogador.distancia2(jogador);
        VisualConfig cfg = VisualDivino.config();
        // A refused piece budget drops only forma; a refused swap budget drops both troca and
        // resquicio. If all three end up null, the layer stays off.
        if (forma != null && !ORC_PECAS.pedir(semente, agora, cfg.sinalMax, d2, cfg.sinalDistancia, eu)) {
            forma = null;
        }
        if ((troca != null || resquicio != null)
            && !ORC_TROCA.pedir(semente, agora, TROCA_MAX, d2, TROCA_DIST, eu)) {
            troca = null;
            resquicio = null;
        }
        if (forma == null && troca == null && resquicio == null) {
            return false;
        }
        this.agora = agora;
        this.faltam = 0;
        // nos is fetched here only to decide which bones to capture; render asks NosIICliente
        // again for the state it draws.
        if (forma != null && v.nos()) {
            this.nos = NosIICliente.noCorpo(semente, raca, agora, JogadorII.reduzido());
        }
        this.bracoFora = forma != null && raca == RacaDivina.ANDROIDE
            && NosIICliente.bracoFora(semente, agora);
        // -1 marks the absence of node data in the arm drawing parameters.
        this.bracoU = nos == null ? -1f : nos.braco;
        this.encaixeU = nos == null ? -1f : nos.encaixe;
        this.metal = nos != null && raca == RacaDivina.ANDROIDE
            && BracoDesenho.noCorpo(bracoU, encaixeU, bracoFora);
        boolean maos = nos != null && MalhaNosCorpoII.querMaos(raca.id, nos);
        // A slot is wanted if pieces use it (only below DAS_PECAS), if it is slot 0 and a swap or
        // remnant is active, if it is slot 2 and the metal arm is on, if nodes use it, or if the
        // hand midpoint needs slots 0, 2 and 3. For example, a swap alone wants only slot 0,
        // giving faltam 1.
        for (int k = 0; k < OSSOS; k++) {
            temOsso[k] = false;
            quer[k] = (forma != null && comPecas && k < DAS_PECAS && MalhaPecasII.usa(raca.id, k))
                || (k == 0 && (troca != null || resquicio != null))
                || (metal && k == 2)
                || (nos != null && MalhaNosCorpoII.usa(raca.id, k, nos))
                || (maos && (k == 0 || k == 2 || k == 3));
            if (quer[k]) {
                faltam++;
            }
        }
        // With faltam at zero no bone would be captured, so the layer stays off.
        return faltam > 0;
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (!ativo || bone.isHidden()) {
            return;
        }
        String nome = bone.getName();
        // Bones are matched by name. A captured slot ignores later bones with the same name, and
        // each bone fills at most the first matching slot.
        for (int k = 0; k < OSSOS; k++) {
            if (quer[k] && !temOsso[k] && MalhaNosCorpoII.OSSOS.get(k).equals(nome)) {
                PoseStack.Pose pose = poseStack.m_85850_();
                // At this point the pose stack holds the bone's full transform, so the copied
                // matrices later place bone-local triangle positions and normals in render.
                osso4[k].set(pose.m_252922_());
                osso3[k].set(pose.m_252943_());
                if (bone != caixaDe[k]) {
                    caixaDe[k] = bone;
                    caixaOk[k] = QuadroDoPai.caixa(bone, caixaV[k]);
                }
                temOsso[k] = true;
                guardado = true;
                // Once every wanted slot is captured, ativo turns off so the remaining bones skip
                // this search.
                if (--faltam <= 0) {
                    ativo = false;
                }
                return;
            }
        }
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // ativo is cleared so no bones are captured after render, and guardado is consumed so the
        // captured data is drawn only once.
        ativo = false;
        if (!guardado) {
            return;
        }
        guardado = false;
        boolean abriu = false;
        boolean shadow = IrisCompat.isRenderingShadowPass();

        // Silhouette capture stays suspended for everything drawn here except the solid pass of
        // races whose piece definition sets naSilhueta; the finally block always resumes it.
        AuraSilhuetaApi.suspenderCaptura();
        try {
            if (saida == null) {
                saida = new LuzMalha.Saida(TRIS);
            }
            // Each render starts writing at triangle 0, and ossoAtual tags every triangle with the
            // slot whose matrices will place it.
            saida.tris = 0;
            saida.ossoAtual = 0;
            boolean reduzido = JogadorII.reduzido();
            // A perspective projection has -1 in this element, so zero means an orthographic
            // projection; the flag is passed on to QuadroDoPai.olho.
            boolean ortografica = RenderSystem.getProjectionMatrix().m23() == 0f;
            // Seconds within the current hour, which keeps the animation time small; for example,
            // agora 7200500 ms gives t 0.5.
            double t = (agora % 3600000L) / 1000.0;
            int semente = animatable.m_19879_();
            // -1 stands for no swap in progress.
            float troca = this.troca == null ? -1f : this.troca.u(agora);
            if (forma != null && comPecas) {
                pecas(animatable, partialTick, semente, t, troca, reduzido, ortografica);
            }
            // Triangles are appended in a fixed order, and these counts mark where each group
            // ends: pieces at puro, nodes at depoisDeNos, remnant at fimResquicio and swap at
            // fimTroca. Each range gets its own glow passes below.
            int puro = saida.tris;
            // The shadow pass builds only pieces; nodes, remnant and swap are left out of it.
            if (!shadow && nos != null) {
                nos(semente, ortografica);
            }
            int depoisDeNos = saida.tris;
            // The remnant uses the race's swap colours and is anchored on slot 0; mirar points the
            // brush at that bone before anything is built.
            if (!shadow && temOsso[0] && (this.troca != null || resquicio != null) && mirar(0, ortografica)) {
                TrocaDef cor = DadosII.troca(raca.id);
                saida.ossoAtual = 0;
                if (resquicio != null) {
                    float fracao = resquicio.fracao(agora);
                    MalhaResquicioII.montar(PINCEL, cor, fracao,
                        ResquicioTempo.peso(fracao, resquicio.desdeMs(agora)),
                        ResquicioTempo.pisca(fracao, agora, semente, reduzido), t, semente, reduzido);
                }
            }
            int fimResquicio = saida.tris;
            // mirar is called again so the brush is placed on slot 0 even when no remnant was
            // built.
            if (!shadow && this.troca != null && temOsso[0] && mirar(0, ortografica)) {
                saida.ossoAtual = 0;
                MalhaTrocaII.montar(PINCEL, DadosII.troca(raca.id), this.troca.subindo(), troca,
                    this.troca.totalMs(), this.troca.inteira(agora), this.troca.quebrou(), t, semente, reduzido);
            }
            int fimTroca = saida.tris;
            boolean ehBraco = metal && temOsso[2];
            // With no triangles and no metal arm there is nothing to draw, so no buffer is
            // touched.
            if (fimTroca == 0 && !ehBraco) {
                return;
            }
            ResourceLocation pixel = ChampionsFormMeshResources.branca();
            // Solid triangles (pass 0) are looked for only among the pieces.
            boolean temPecas = tem((byte) 0, 0, puro);
            if (shadow && !temPecas && !ehBraco) {
                return;
            }
            // From here on other buffers are requested, so the finally block must restore the
            // incoming render type.
            abriu = true;
            if (temPecas || ehBraco) {
                // Clamps block light to at least LUZ_MIN while keeping sky light, so solid pieces
                // never go darker than that level.
                int remonta = LightTexture.m_109885_(Math.max(LightTexture.m_109883_(packedLight), LUZ_MIN),
                    LightTexture.m_109894_(packedLight));
                boolean naSil = raca != null && DadosII.pecas(raca.id).naSilhueta;
                if (naSil) {
                    AuraSilhuetaApi.retomarCaptura();
                }
                try {
                    if (temPecas) {
                        passe(bufferSource.m_6299_(RenderType.m_110458_(pixel)), (byte) 0, remonta, 0, puro);
                    }
                    if (ehBraco) {
                        BracoDesenho.noCorpo(bufferSource, osso4[2], osso3[2],
                            caixaOk[2] ? caixaV[2] : null, bracoU, encaixeU, bracoFora,
                            DadosII.nos(raca.id).cor, remonta);
                    }
                } finally {
                    if (naSil) {
                        AuraSilhuetaApi.suspenderCaptura();
                    }
                }
            }
            // Glow passes are not drawn into shadows.
            if (shadow) {
                return;
            }
            boolean sinal = VisualDivino.config().gancho("sinalSobreAura", raca.id);
            // Each triangle range gets its own glow passes, so piece, node, remnant and swap glows
            // are drawn in that order.
            luzes(animatable, bufferSource, pixel, sinal, 0, puro);
            luzes(animatable, bufferSource, pixel, sinal, puro, depoisDeNos);
            luzes(animatable, bufferSource, pixel, sinal, depoisDeNos, fimResquicio);
            luzes(animatable, bufferSource, pixel, sinal, fimResquicio, fimTroca);
        } catch (RuntimeException | LinkageError e) {
            falhou(e);
        } finally {
            AuraSilhuetaApi.retomarCaptura();
            // Re-requesting the buffer for the incoming render type makes it current again for
            // whatever the caller draws next, since this layer switched buffers.
            if (abriu && renderType != null) {

                bufferSource.m_6299_(renderType);
            }
        }
    }

    /**
     * Fills the shared ESTADO with step, passive values, time, seed and swap progress, then builds
     * piece triangles for each captured piece slot whose bone passes mirar.
     */
    private void pecas(T jogador, float parcial, int semente, double t, float troca, boolean reduzido, boolean ortografica) {
        PecasIIDef def = DadosII.pecas(raca.id);
        if (!def.ativo) {
            return;
        }
        MalhaPecasII.Estado e = ESTADO;
        // The step and values from JogadorII can be replaced by what CenaPatamar2Corpo reports for
        // this player and partial tick; a negative step from it keeps the JogadorII step.
        e.degrau = JogadorII.degrau(semente, raca);
        e.valores = DivinoClienteOpcoes.auraReagePassiva()
            ? JogadorII.valores(semente, raca) : null;
        CenaPatamar2Corpo.Pecas ao = CenaPatamar2Corpo.pecas(jogador, parcial);
        if (ao != null) {
            if (ao.degrau() >= 0) {
                e.degrau = ao.degrau();
            }
            e.valores = ao.valores(e.valores);
        }
        e.t = t;
        e.semente = semente;
        e.reduzido = reduzido;
        e.corpo2 = corpo2;
        e.troca = troca;
        // With no swap, pieces are built as if rising.
        e.subindo = this.troca == null || this.troca.subindo();
        for (int k = 0; k < DAS_PECAS; k++) {
            if (!temOsso[k] || !MalhaPecasII.usa(raca.id, k)) {
                continue;
            }

            // When bracoFora is set, slot 2 gets no pieces.
            if (bracoFora && k == 2) {
                continue;
            }
            if (!mirar(k, ortografica)) {
                continue;
            }
            // Tags the following triangles with this slot so passe transforms them with that
            // slot's matrices.
            saida.ossoAtual = (byte) k;
            MalhaPecasII.montar(PINCEL, raca.id, k, def, e, caixaOk[k] ? caixaV[k] : null);
        }
    }

    private void nos(int semente, boolean ortografica) {
        // The node state is queried again at draw time, using the reduced flag stored in
        // preRender; a null result draws no nodes.
        MalhaNosCorpoII.Corpo n = NosIICliente.noCorpo(semente, raca, agora, nos.reduzido);
        if (n == null) {
            return;
        }

        if (MalhaNosCorpoII.querMaos(raca.id, n)) {
            // The hand midpoint is written into the state before building, so node triangles can
            // use bx, by and bz.
            meioDasMaos(n);
        }
        for (int k = 0; k < OSSOS; k++) {
            if (!temOsso[k] || !MalhaNosCorpoII.usa(raca.id, k, n)) {
                continue;
            }
            if (!mirar(k, ortografica)) {

                continue;
            }
            saida.ossoAtual = (byte) k;
            MalhaNosCorpoII.montar(PINCEL, raca.id, k, DadosII.nos(raca.id), n,
                caixaOk[k] ? caixaV[k] : null);
        }
    }

    /**
     * Places n.bx, n.by and n.bz at the midpoint of both hand tips in body bone space, pushed 0.10
     * outward horizontally; a midpoint of (0.3, 0.5, 0.4) has horizontal length 0.5 and becomes
     * (0.36, 0.5, 0.48). The previous values are kept if any of the three bones is missing, the
     * body matrix is near singular, or the result is not finite or lies beyond 5 units.
     */
    private void meioDasMaos(MalhaNosCorpoII.Corpo n) {
        final int corpo = 0;
        final int aD = 2;
        final int aE = 3;
        if (!temOsso[corpo] || !temOsso[aD] || !temOsso[aE]) {
            return;
        }
        // A near-zero determinant would make the inversion below meaningless.
        if (Math.abs(osso4[corpo].determinant()) < 1.0e-9f) {
            return;
        }
        ponta(aD, maoD);
        ponta(aE, maoE);
        maoD.add(maoE).mul(0.5f);

        // Tip positions are in pose space; the inverse of the body matrix brings their midpoint
        // into the body bone's own space.
        osso4[corpo].invert(rascunho4).transformPosition(maoD);
        if (!maoD.isFinite() || maoD.lengthSquared() > 25f) {
            return;
        }

        frente.set(maoD.x, 0f, maoD.z);
        // Skips the push when the midpoint lies almost straight above or below the body origin,
        // where the horizontal direction is undefined.
        if (frente.lengthSquared() > 1.0e-4f) {
            frente.normalize(0.10f);
            maoD.add(frente);
        }
        n.bx = maoD.x;
        n.by = maoD.y;
        n.bz = maoD.z;
    }

    /**
     * Writes into v the pose-space tip of arm slot ib. With a box, that is the centre of the box's
     * x and z extent and 0.04 past b[1] in y; without one, it is a fixed offset mirrored in x by
     * side.
     */
    private void ponta(int ib, Vector3f v) {
        float[] b = caixaOk[ib] ? caixaV[ib] : null;
        if (b == null) {

            v.set(ib == 2 ? 0.375f : -0.375f, 0.79f, 0f);
        } else {
            v.set((b[0] + b[3]) * 0.5f, b[1] + 0.04f, (b[2] + b[5]) * 0.5f);
        }
        osso4[ib].transformPosition(v);
    }

    /**
     * Computes the eye-space origin of slot ib and points the shared brush at saida with it; a
     * false result makes the caller skip the slot for this group.
     */
    private boolean mirar(int ib, boolean ortografica) {
        if (!QuadroDoPai.olho(osso4[ib], ortografica, rascunho4, olho)) {
            return false;
        }
        PINCEL.em(saida, olho.x, olho.y, olho.z);
        return true;
    }

    /**
     * Reports whether any triangle in [a, b) carries the given pass byte.
     */
    private boolean tem(byte passe, int a, int b) {
        for (int k = a; k < b; k++) {
            if (saida.passe[k] == passe) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one range's glow triangles at full brightness: pass 1 with LuzTipos.naOrdem and pass 4
     * with LuzTipos.soma, each only if the range holds such triangles.
     */
    private void luzes(T jogador, MultiBufferSource bufferSource, ResourceLocation pixel,
                       boolean porVolta, int de, int ate) {

        if (ate <= de) {
            return;
        }
        if (tem((byte) 1, de, ate)) {
            uma(jogador, bufferSource, LuzTipos.naOrdem(pixel), (byte) 1, porVolta, de, ate);
        }
        if (tem((byte) 4, de, ate)) {
            uma(jogador, bufferSource, LuzTipos.soma(pixel), (byte) 4, porVolta, de, ate);
        }
    }

    private void uma(T jogador, MultiBufferSource bufferSource, RenderType tipo, byte passe,
                     boolean porVolta, int de, int ate) {
        // When the race's sinalSobreAura hook is set and SinalSobreAura accepts, triangles go to
        // its consumer and fechar always runs, even on failure; otherwise they go to the normal
        // buffer.
        if (porVolta && SinalSobreAura.abrir(jogador, tipo)) {
            try {
                passe(SinalSobreAura.consumidor(), passe, 0xF000F0, de, ate);
            } finally {
                SinalSobreAura.fechar();
            }
        } else {
            passe(bufferSource.m_6299_(tipo), passe, 0xF000F0, de, ate);
        }
    }

    /**
     * Replays the triangles of one pass in [de, ate). Each stored vertex has 10 floats: position
     * at 0-2, colour at 3-6, and the normal at 7-9 of the first vertex; for example, triangle 5
     * starts at float 150. Positions go through the slot's pose matrix with translation, and the
     * normal goes through its normal matrix.
     */
    private void passe(VertexConsumer vc, byte passe, int luz, int de, int ate) {
        float[] v = saida.v;
        for (int tri = de; tri < ate; tri++) {
            if (saida.passe[tri] != passe) {
                continue;
            }
            byte ib = saida.osso[tri];
            // Triangles tagged with an out-of-range or uncaptured slot are dropped.
            if (ib < 0 || ib >= OSSOS || !temOsso[ib]) {
                continue;
            }
            Matrix4f pose = osso4[ib];
            Matrix3f normal = osso3[ib];
            int b = tri * 3 * 10;

            float nx = v[b + 7], ny = v[b + 8], nz = v[b + 9];
            float hnx = normal.m00() * nx + normal.m10() * ny + normal.m20() * nz;
            float hny = normal.m01() * nx + normal.m11() * ny + normal.m21() * nz;
            float hnz = normal.m02() * nx + normal.m12() * ny + normal.m22() * nz;
            // Each triangle emits four vertices, the last repeating the third (q 3 reads vertex
            // 2), so it is sent as a quad with two equal corners; UV 0.5 samples the middle of the
            // texture.
            for (int q = 0; q < 4; q++) {
                int vi = b + Math.min(q, 2) * 10;
                float x = v[vi], y = v[vi + 1], z = v[vi + 2];
                vc.m_5954_(
                    pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30(),
                    pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31(),
                    pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32(),
                    v[vi + 3], v[vi + 4], v[vi + 5], v[vi + 6],
                    0.5f, 0.5f,
                    OverlayTexture.f_118083_, luz,
                    hnx, hny, hnz);
            }
        }
    }

    /**
     * Only the first failure of any CamadaII is logged; the failing frame just skips this layer.
     */
    private static void falhou(Throwable e) {
        if (avisou) {
            return;
        }
        avisou = true;
        LogUtil.error(Env.CLIENT,
            "Visual da forma II: a camada do corpo falhou (fica sem ela): {}",
            String.valueOf(e));
    }
}
