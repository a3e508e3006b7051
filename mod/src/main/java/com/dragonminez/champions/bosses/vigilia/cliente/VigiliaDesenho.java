/*
 * Draws the boss body through the GeckoLib renderer base: the entry override smooths and rotates
 * the pose, then runs the normal draw, while the bone overrides record where the eye bones and the
 * core ended up in world space. Those captures go into the entity's VigiliaCorpoCliente, which
 * other client code reads through its olho method. The field captura links the entry call to the
 * per-bone callbacks and is set only for the length of one draw. A nested emissive layer redraws
 * the model with a spring-smoothed brightness. Static counters and timers feed throttled log lines
 * about culling, drawing and fog.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bosses.vigilia.VigiliaParte;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.dragonminez.champions.bossfight.client.BossSuave;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Desenha a VigiliaCorpoEntity: o corpo sem névoa, a camada de brilho dos olhos, a captura dos olhos
 * no mundo e dois diagnósticos em log.
 */
public final class VigiliaDesenho extends BossGeoRenderer<VigiliaCorpoEntity> {

    /**
     * Brightness targets for the eye layer: normal, while exposed, and the peak reached during a
     * full look.
     */
    static final float BRILHO = 0.60f;
    static final float BRILHO_EXPOSTA = 0.45f;
    static final float BRILHO_OLHAR = 0.85f;

    private static final float ESCALA = 1.0f;
    /** Margem do culling, em blocos. */
    private static final double CULLING = 112.0;

    /** Inversa da pose base, para levar a posição dos ossos ao espaço da entidade. */
    private final Matrix4f baseInv = new Matrix4f();
    /**
     * Scratch vector reused for every bone transform, so capturing allocates nothing per bone.
     */
    private final Vector4f ponto = new Vector4f();

    /** Índice do olho por osso (PUPILA para o núcleo), por igualdade de referência. */
    private final IdentityHashMap<GeoBone, Integer> olhos = new IdentityHashMap<>();
    /**
     * Last baked model whose eye bones were mapped into olhos; a different instance triggers a
     * remap.
     */
    private BakedGeoModel modeloVisto;
    private VigiliaCorpoCliente captura;
    /** Posição interpolada da entidade neste quadro. */
    private double ix, iy, iz;
    /**
     * Set on each recursive bone call so renderCubesOfBone captures only in passes that are not
     * buffer-only.
     */
    private boolean principal;
    private final VigiliaVfxDesenho vfx = new VigiliaVfxDesenho();

    /**
     * Registers the emissive eye layer, so every body draw is followed by the glow redraw.
     */
    public VigiliaDesenho(EntityRendererProvider.Context contexto) {
        super(contexto, new VigiliaModelo());
        addRenderLayer(new Brilho(this));
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(VigiliaCorpoEntity entidade, float entidadeYaw, float parcial, PoseStack pilha,
                        MultiBufferSource origens, int luz) {
        // Counts entry calls for the diagnostic lines; linhaDoTique and linhaSemCorpo reset it.
        desenhos++;
        VigiliaCorpoCliente est = VigiliaCorpoCliente.de(entidade);

        VigiliaEstadoCliente eu = VigiliaEstadoCliente.EU;
        // Reapplies the shared configuration only when its series number changes; cfgSerie starts
        // at -1, so the first draw always configures.
        if (eu.temCfg && est.cfgSerie != eu.cfgSerie) {
            est.cfgSerie = eu.cfgSerie;
            entidade.configurar(eu.px, eu.py, eu.pz, eu.farol, eu.semente, eu.caixa);
            entidade.configurarNoAr(eu.noAr, eu.olhoFolga, eu.cascaFolga, eu.pupilaFolga, eu.olhoCaixaAr, eu.nucleo);
        }

        pilha.m_85836_();
        // The inverse is taken from the matrix after the push but before the smoothing transform
        // and rotation, so bone matrices multiplied by it give offsets that include that shift and
        // rotation.
        baseInv.set(pilha.m_85850_().m_252922_()).invert();
        // Linear interpolation between the last and current tick positions, e.g. old x 10, new x
        // 12, parcial 0.25 gives 10.5.
        ix = entidade.f_19854_ + (entidade.m_20185_() - entidade.f_19854_) * parcial;
        iy = entidade.f_19855_ + (entidade.m_20186_() - entidade.f_19855_) * parcial;
        iz = entidade.f_19856_ + (entidade.m_20189_() - entidade.f_19856_) * parcial;
        BossSuave s = est.suave(entidade);
        Vec3 centro = s.posicao(entidade, parcial);
        float cYaw = s.aplicar(pilha, entidade, parcial);
        est.peX = centro.f_82479_;
        est.peY = centro.f_82480_;
        est.peZ = centro.f_82481_;
        est.yaw = cYaw;
        est.temPe = true;
        vfx.pe(centro.f_82479_, centro.f_82480_, centro.f_82481_, cYaw);

        // Applies the only body rotation, 180 minus the smoothed yaw; for example, a yaw of 90
        // rotates by 90 degrees. This is why applyRotations is left empty.
        pilha.m_252781_(Axis.f_252436_.m_252977_(180.0F - cYaw));

        boolean sombra = VigiliaTexturas.passadaDeSombra();
        // captura is what renderCubesOfBone writes into; it stays null when VigiliaVfxDesenho says
        // this pass should not capture.
        captura = VigiliaVfxDesenho.capturaVale(sombra) ? est : null;
        if (sombra) {
            vfx.contaSombra();
        } else {
            // Eye flags are cleared only outside the shadow pass, so olho trusts only eyes drawn
            // in this frame; a shadow pass keeps the earlier captures.
            Arrays.fill(est.olhoCapturado, false);
            est.pupilaNormalOk = false;
            vfx.novoQuadro(ix, iy, iz);
        }
        try {
            // Yaw 0 is passed because the rotation is already on the stack, and a fixed packed
            // light value replaces luz.
            super.m_7392_(entidade, 0, parcial, pilha, origens, 0x00F000F0);
            // Returning here still runs the finally block, so the push is always matched by a pop
            // and captura is cleared.
            if (sombra) return;
            // Stamped after drawing, so VigiliaCorpoCliente.olho accepts captures only while
            // BossQuadro.id() still equals this frame.
            est.capturaQuadro = BossQuadro.id();
            vfx.desenhar(origens, est);
            diagnostico(pilha, origens, entidade, est);
        } finally {
            captura = null;
            pilha.m_85849_();
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");
    /** Contadores do culling e dos desenhos, zerados a cada linha de diagnóstico. */
    static int perguntas, aceitas, desenhos;
    private static long ultimoDiag, ultimaLinha;

    /** Compara os olhos da caixa com os desenhados e registra o estado da névoa, no máximo a cada 5 s. */
    private void diagnostico(PoseStack pilha, MultiBufferSource origens, VigiliaCorpoEntity entidade,
                             VigiliaCorpoCliente est) {
        long agora = BossQuadro.nanos();
        // Throttles to one pair of lines every 5 seconds, measured in BossQuadro nanoseconds and
        // kept apart from the tick-line timer.
        if (agora - ultimoDiag < 5_000_000_000L) return;
        ultimoDiag = agora;
        // The translation part of this matrix is what the second line reports as the distance to
        // the drawn foot.
        Matrix4f m = pilha.m_85850_().m_252922_();
        int ativos = 0;
        int piorOlho = -1;
        int foraDoVolume = 0;
        double max = 0.0;
        double soma = 0.0;
        for (int i = 0; i < VigiliaCorpoCliente.PUPILA; i++) {
            VigiliaParte parte = entidade.parte(i);
            // Skips eyes without a part, with an inactive part, or not captured in this draw.
            if (parte == null || !parte.ativa() || !est.olhoCapturado[i]) continue;
            double[] caixa = entidade.olhoMundo(i);
            double[] desenhado = est.olhoMundo[i];
            double dx = caixa[0] - desenhado[0];
            double dy = caixa[1] - desenhado[1];
            double dz = caixa[2] - desenhado[2];
            // Distance between the hit-box eye and the drawn eye; for example, differences of 3, 4
            // and 0 give 5.
            double delta = Math.sqrt(dx * dx + dy * dy + dz * dz);
            ativos++;
            soma += delta;
            if (delta > max) {
                max = delta;
                piorOlho = i;
            }
            // While in the air, counts drawn eyes for which distOlho reports a positive distance.
            if (entidade.noAr() && entidade.acerto().distOlho(i, desenhado[0], desenhado[1], desenhado[2]) > 0.0) {
                foraDoVolume++;
            }
        }
        // The average falls back to 0 when no eye qualifies, which avoids dividing by zero.
        LOG.info("[vigilia] diag olhos ativos={} deltaCaixaVsDesenhado max={} (olho {}) medio={} miraConta={} miraMostrada={} noAr={} foraDoVolume={}",
                ativos, String.format("%.2f", max), piorOlho,
                String.format("%.2f", ativos == 0 ? 0.0 : soma / ativos),
                String.format("%.1f", entidade.miraAlvo()),
                String.format("%.1f", est.miraMostrada), entidade.noAr(), foraDoVolume);
        LOG.info("[vigilia] diag distPeDesenhado(camera ate o pe depois do BossSuave)={} fogSala={}..{} pack={} nevoaPropria={} buf={} {}",
                String.format("%.0f", Math.sqrt(m.m30() * m.m30() + m.m31() * m.m31() + m.m32() * m.m32())),
                RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(), VigiliaTexturas.shaderPack(),
                !"false".equals(System.getProperty("dragonminez.champions.bosses.nevoaPropria")),
                origens.getClass().getSimpleName(), vfx.diag() + " " + VigiliaDiagNevoa.resumo());
    }

    /** Linha de diagnóstico do tique, no máximo a cada 5 s; zera os contadores. */
    static void linhaDoTique(Minecraft mc, VigiliaCorpoEntity e) {
        // Uses System.nanoTime and shares ultimaLinha with linhaSemCorpo, so together they log at
        // most one line every 5 seconds.
        long agora = System.nanoTime();
        if (agora - ultimaLinha < 5_000_000_000L) return;
        ultimaLinha = agora;
        VigiliaCorpoCliente est = VigiliaCorpoCliente.de(e);
        Vec3 c = mc.f_91063_.m_109153_().m_90583_();
        double distEntidade = Math.sqrt(e.m_20238_(c));
        // Reads -1 until a draw has set the foot position.
        double despreso = est.temPe
                ? Math.sqrt((est.peX - c.f_82479_) * (est.peX - c.f_82479_)
                        + (est.peY - c.f_82480_) * (est.peY - c.f_82480_)
                        + (est.peZ - c.f_82481_) * (est.peZ - c.f_82481_))
                : -1;
        LOG.info("[vigilia] diag tique entidade=({},{},{}) desenhado=({},{},{}) camera=({},{},{}) distEntidade={}"
                        + " distPeDesenhado={} deltaEntDes={} shouldRender={}/{} renderChamado={} removido={} idade={} noCulling={}",
                f1(e.m_20185_()), f1(e.m_20186_()), f1(e.m_20189_()),
                f1(est.peX), f1(est.peY), f1(est.peZ),
                f1(c.f_82479_), f1(c.f_82480_), f1(c.f_82481_),
                f1(distEntidade), f1(despreso),
                f1(est.temPe ? Math.sqrt((est.peX - e.m_20185_()) * (est.peX - e.m_20185_())
                        + (est.peY - e.m_20186_()) * (est.peY - e.m_20186_())
                        + (est.peZ - e.m_20189_()) * (est.peZ - e.m_20189_())) : -1),
                aceitas, perguntas, desenhos,
                e.m_213877_(), e.f_19797_, e.f_19811_);
        // Resets the counters, so each line covers only the window since the previous line.
        perguntas = 0;
        aceitas = 0;
        desenhos = 0;
    }

    /** Linha de diagnóstico quando não há corpo no cliente, no máximo a cada 5 s. */
    static void linhaSemCorpo() {
        long agora = System.nanoTime();
        if (agora - ultimaLinha < 5_000_000_000L) return;
        ultimaLinha = agora;
        LOG.info("[vigilia] diag tique SEM CORPO no cliente (nenhuma VigiliaCorpoEntity em entitiesForRendering):"
                + " a entidade nao foi enviada a este cliente? renderChamado={} shouldRender={}/{}",
                desenhos, aceitas, perguntas);
        perguntas = 0;
        aceitas = 0;
        desenhos = 0;
    }

    /**
     * One decimal place, following the default locale of String.format.
     */
    private static String f1(double v) {
        return String.format("%.1f", v);
    }

    @Override
    public RenderType getRenderType(VigiliaCorpoEntity entidade, ResourceLocation textura, MultiBufferSource origens,
                                    float brilhoParcial) {
        // Plain entity render type for the texture, wrapped by BossSemNevoa and then tagged
        // "corpo" by VigiliaDiagNevoa.
        RenderType tipo = BossSemNevoa.tipo(RenderType.m_110458_(textura));
        return VigiliaDiagNevoa.tipo("corpo", tipo);
    }

    @Override
    public void actuallyRender(PoseStack pilha, VigiliaCorpoEntity entidade, BakedGeoModel modelo,
                               RenderType tipo, MultiBufferSource origens, VertexConsumer buffers,
                               boolean renderizadoParaBuffer, float parcial, int luz, int textura,
                               float r, float g, float b, float a) {
        // Gives the effects drawer the current model before any bone is visited.
        vfx.mapear(modelo);
        // Remapeia os ossos dos olhos só quando o modelo muda.
        if (modelo != modeloVisto) {
            modeloVisto = modelo;
            // Bones are keyed by identity, so a new model instance needs a full rebuild; eyes
            // whose bone is missing are simply not mapped.
            olhos.clear();
            for (int i = 0; i < VigiliaCorpoCliente.PUPILA; i++) {
                final int idx = i;
                modelo.getBone(VigiliaModelo.nomeOlho(i)).ifPresent(bone -> olhos.put(bone, idx));
            }
            // The core goes under index PUPILA, which is 18, right after eye indices 0 to 17.
            modelo.getBone("nucleo").ifPresent(bone -> olhos.put(bone, VigiliaCorpoCliente.PUPILA));
        }

        super.actuallyRender(pilha, entidade, modelo, tipo, origens, buffers, renderizadoParaBuffer, parcial, luz, textura, r, g, b, a);
    }

    @Override
    public void renderRecursively(PoseStack pilha, VigiliaCorpoEntity entidade, GeoBone osso, RenderType tipo,
                                  MultiBufferSource origens, VertexConsumer buffers, boolean apenasRenderizandoParaBuffer,
                                  float parcial, int luz, int textura, float r, float g, float b, float a) {
        // Recorded here so the cube callback below knows which kind of pass it is in.
        principal = !apenasRenderizandoParaBuffer;
        super.renderRecursively(pilha, entidade, osso, tipo, origens, buffers, apenasRenderizandoParaBuffer,
                parcial, luz, textura, r, g, b, a);
    }

    @Override
    public void renderCubesOfBone(PoseStack pilha, GeoBone osso, VertexConsumer buffers,
                                  int luz, int textura, float r, float g, float b, float a) {
        // Captura a posição no mundo do pivô de cada olho desenhado.
        if (principal && captura != null) {
            Integer idx = olhos.get(osso);
            if (idx != null) {
                // The pivot is divided by 16 to turn model units into blocks, e.g. a pivot Y of 32
                // becomes 2, and is then carried through the bone's pose and baseInv to an offset
                // from the interpolated position.
                ponto.set(osso.getPivotX() / 16.0F, osso.getPivotY() / 16.0F, osso.getPivotZ() / 16.0F, 1.0F)
                        .mul(pilha.m_85850_().m_252922_()).mul(baseInv);
                double[] mundo = captura.olhoMundo[idx];
                mundo[0] = ix + ponto.x();
                mundo[1] = iy + ponto.y();
                mundo[2] = iz + ponto.z();
                captura.olhoCapturado[idx] = true;
                if (idx == VigiliaCorpoCliente.PUPILA) {
                    // Direção -Z do núcleo, levada ao espaço da entidade e normalizada.
                    ponto.set(0.0F, 0.0F, -1.0F, 0.0F).mul(pilha.m_85850_().m_252922_()).mul(baseInv);
                    double comprimento = Math.sqrt(ponto.x() * ponto.x() + ponto.y() * ponto.y() + ponto.z() * ponto.z());
                    // Near-zero lengths are skipped, which leaves pupilaNormalOk false as set at
                    // the start of the draw.
                    if (comprimento > 1e-06) {
                        captura.pupilaNormal[0] = ponto.x() / comprimento;
                        captura.pupilaNormal[1] = ponto.y() / comprimento;
                        captura.pupilaNormal[2] = ponto.z() / comprimento;
                        captura.pupilaNormalOk = true;
                    }
                }
            }
        }
        if (principal && captura != null) {
            // Effect bones are captured under the same condition, after the eye capture.
            vfx.capturar(osso, pilha.m_85850_().m_252922_(), baseInv);
        }
        // When the effects drawer claims this bone, only this bone's cubes are skipped.
        if (vfx.pular(osso)) return;
        super.renderCubesOfBone(pilha, osso, buffers, luz, textura, r, g, b, a);
    }

    @Override
    protected void applyRotations(VigiliaCorpoEntity atitude, PoseStack pilha, float belo, float pé, float parcial) {
    }

    @Override
    public boolean m_6512_(VigiliaCorpoEntity entidade) {
        return false;
    }

    @Override
    public boolean m_5523_(VigiliaCorpoEntity entidade, Frustum recorte, double x, double y, double z) {
        // perguntas counts every check and aceitas counts the positive ones; both appear in the
        // diagnostic lines as shouldRender.
        perguntas++;
        // The bounding box is grown by 112 blocks on every side before the frustum test.
        AABB caixa = entidade.m_20191_().m_82400_(CULLING);
        boolean aceito = recorte.m_113029_(caixa);
        if (!aceito) {
            // Aceita também pela caixa em volta do pé desenhado.
            VigiliaCorpoCliente alegri = entidade.estadoCliente instanceof VigiliaCorpoCliente c ? c : null;
            if (alegri != null && alegri.temPe) {
                // A box 10 wide and 10 tall above the drawn foot, also grown by 112; with the foot
                // at x 0 it spans -117 to 117.
                AABB perto = new AABB(alegri.peX - 5, alegri.peY, alegri.peZ - 5,
                        alegri.peX + 5, alegri.peY + 10, alegri.peZ + 5).m_82400_(CULLING);
                aceito = recorte.m_113029_(perto);
            }
        }
        if (aceito) aceitas++;
        return aceito;
    }

    /** Camada emissiva dos olhos, suavizada pela mola de brilho. */
    private static final class Brilho extends GeoRenderLayer<VigiliaCorpoEntity> {

        Brilho(VigiliaDesenho dragao) {
            super(dragao);
        }

        @Override
        public void render(PoseStack pilha, VigiliaCorpoEntity entidade, BakedGeoModel modelo, RenderType tipo,
                           MultiBufferSource origens, VertexConsumer buffers, float parcial, int luz, int textura) {
            ResourceLocation brilho = VigiliaTexturas.brilho(Minecraft.m_91087_());
            if (brilho == null || VigiliaTexturas.passadaDeSombra()) return;
            VigiliaCorpoCliente estado = VigiliaCorpoCliente.de(entidade);
            VigiliaEstadoCliente eu = VigiliaEstadoCliente.EU;
            // The client state's exposed flag wins only while it is active and has a clock;
            // otherwise the entity's own flag is used.
            boolean parada = eu.ativo() && eu.temRelogio ? eu.exposta : entidade.exposta();
            double alvo = parada ? BRILHO_EXPOSTA : BRILHO;
            if (eu.olharTotal != null) {
                double y = VigiliaLuz.envelope(VigiliaRelogio.agoraMs(), eu.olharTotal.abre, eu.olharTotal.fecha,
                        150.0, 500.0);
                // Mixes from normal to peak by the envelope value; y 0.5 gives 0.60 + 0.25 × 0.5 =
                // 0.725.
                alvo = BRILHO + (BRILHO_OLHAR - BRILHO) * y;
            }
            // The spring moves toward the target using the frame time, and the result is clamped
            // to 0..1.
            float br = (float) Math.max(0.0, Math.min(1.0, estado.brilho.passo(alvo, 0.25, BossQuadro.dt())));
            // Near-dark values and the global switch skip the redraw altogether.
            if (br <= 0.01F || VigiliaVfx.SEM_BRILHO) return;
            // Halved under a shader pack, e.g. 0.8 becomes 0.4.
            if (VigiliaTexturas.shaderPack()) br *= 0.5F;
            RenderType emite = VigiliaDiagNevoa.tipo("brilho", BossSemNevoa.tipo(RenderType.m_110488_(brilho)));
            // Redraws the whole model with the emissive type, fixed light, no overlay and equal
            // gray tint br.
            getRenderer()
                    .reRender(modelo, pilha, origens, entidade, emite, origens.m_6299_(emite),
                            parcial, 0x00F000F0, OverlayTexture.f_118083_, br, br, br, 1.0F);
        }
    }
}
