package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.bosses.cliente.fx.abismo.ChegadaApi;
import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efeitos do voo: a cada tick o estado de cada jogador vira um {@link VooFx.Jogador} e o
 * {@link VooFx} dá um passo; no desenho, as primitivas do {@link VooFx} passam por
 * {@link TravessiaFxDraw} depois do mundo, ou pelo {@link ShaderPackEffectPass} quando há
 * shaderpack.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez")
public final class VooRender {

    /** Remotos além dessa distância só entram no sistema quando têm eventos. */
    private static final double PERTO = 72;

    /** Até onde a sonda de superfície desce. */
    private static final int CHAO_MAX = 8;

    private VooRender() {
    }

    private static final double[] AGUA = {0.24, 0.35, 0.62};
    private static final double[] CHAO_PADRAO = {0.45, 0.42, 0.36};
    private static final double[] X = {1, 0, 0};
    private static final double[] Y = {0, 1, 0};
    private static final double[] Z = {0, 0, 1};

    /** O estado dos efeitos, mantido entre ticks. */
    private static VooFx.Sistema sistema;

    /** Quem entrou no último passo do sistema. */
    private static final Set<Integer> NO_TICK = new HashSet<>();

    /** Quem voava no último passo; o rastro desses é cuidado aqui. */
    private static final Set<Integer> VOANDO = new HashSet<>();

    /** Velocidades do passo anterior, para a curva de cada remoto sair do delta real. */
    private static final Map<Integer, double[]> VEL_ANT = new HashMap<>();

    /** Um aviso só: o rastro nunca derruba a renderização da cena. */
    private static boolean avisouErro;

    /**
     * Um passo dos efeitos: traduz o estado de cada jogador em um {@link VooFx.Jogador} e roda
     * o {@link VooFx}.
     */
    static void tick(Minecraft mc, LocalPlayer local, Map<Integer, List<VooFisica.Evento>> evs) {
        // With trails disabled, all state is dropped, so turning them back on starts from an empty
        // system.
        if (!ConfigManager.getUserConfig().getFlightTrailsEnabled()) {
            limpar();
            return;
        }
        if (sistema == null) sistema = VooFx.novoSistema();
        ClientLevel level = mc.f_91073_;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        List<VooFx.Jogador> jogadores = new ArrayList<>();
        Map<Integer, double[]> vels = new HashMap<>();
        // Both sets are rebuilt every tick, so cuidaDoRastro answers only for players who passed
        // the filters in the last step.
        NO_TICK.clear();
        VOANDO.clear();

        for (AbstractClientPlayer p : level.m_6907_()) {
            if (ChegadaApi.corpoNaViagem(p)) continue; // corpo em viagem fica de fora
            List<VooFisica.Evento> meusTocks = evs.getOrDefault(p.m_19879_(), List.of());
            // Quem é levado por um dash ganha rastro mesmo sem voar.
            boolean rebocado = VooSuperDash.rastroSemVoo(p, local);
            boolean voando = (p == local ? VooCliente.cuidaDoLocal() : outroVoando(p)) || rebocado;
            if (!voando && meusTocks.isEmpty()) continue;
            // Remotos invisíveis para o local ou além de PERTO só entram com eventos.
            if (p != local && (p.m_20177_(local) || p.m_20238_(cam) > 72 * 72) && meusTocks.isEmpty()) continue;

            // A local player towed by a dash goes through the remote path, like any other player.
            VooFx.Jogador j = (p == local && !rebocado)
                    ? local(mc, local, level, voando, meusTocks)
                    : outro(level, p, voando, meusTocks);
            vels.put(p.m_19879_(), j.vel);
            jogadores.add(j);
            NO_TICK.add(p.m_19879_());
            if (voando) VOANDO.add(p.m_19879_());
        }

        // VEL_ANT is replaced only after the loop, because outro reads the previous tick's
        // velocities while the loop runs. A player left out of this tick drops from the map, so
        // their next curva has no previous velocity.
        VEL_ANT.clear();
        VEL_ANT.putAll(vels);
        // A opção de partículas do vanilla define o teto de partículas do rastro.
        net.minecraft.client.ParticleStatus modo = mc.f_91066_.m_231929_().m_231551_();
        // The trail particle ceiling is 400 on minimal, 800 on decreased, and 1600 otherwise.
        sistema.tetoParticulas = modo == net.minecraft.client.ParticleStatus.MINIMAL ? 400
                : modo == net.minecraft.client.ParticleStatus.DECREASED ? 800 : 1600;
        VooFx.tick(sistema, jogadores, mundo(level, jogadores));
        // Marking runs after the step, over the same list that was passed to it.
        for (VooFx.Jogador j : jogadores) VooFx.marcar(sistema, j);
    }

    /** Se a pose recebida do remoto o marca em voo. */
    private static boolean outroVoando(AbstractClientPlayer p) {
        VooCliente.Outro o = VooCliente.OUTROS.get(p.m_19879_());
        return o != null && o.busca;
    }

    /** O frame do jogador local, tirado do estado vivo do cliente. */
    private static VooFx.Jogador local(Minecraft mc, LocalPlayer p, ClientLevel level, boolean voando,
                                       List<VooFisica.Evento> meusTocks) {
        VooFisica.Estado e = VooCliente.E;
        VooFx.Jogador j = base(level, p, meusTocks);
        j.local = true;
        j.rapido = voando && e.rapido;
        j.fase = voando ? e.boost.fase : "fora";
        j.sup = voando && e.boost.sup;
        j.curva = e.curva;
        j.sprint = VooCliente.maximasLocais().sprint();
        j.aura = VooConta.auraDoVoo(VooCliente.auraAcesa(p), voando, e.boost.fase, VooCliente.auraNoBoost()) ? 1 : 0;
        j.acro = voando ? e.acro : null;
        j.temParede = true;
        j.paredeModo = voando && e.parede != null ? e.parede.modo : null;
        j.hiper = voando && e.boost.hiper;
        j.floreio = voando ? floreioGirando(VooCliente.P.floreio) : null;
        j.dash = voando ? e.dash : null;
        // A câmera: posição, direção e a tangente do meio ângulo da lente.
        Vec3 olho = mc.f_91063_.m_109153_().m_90583_();
        Vector3f frente = mc.f_91063_.m_109153_().m_253058_();
        j.cam = new double[]{olho.f_82479_, olho.f_82480_, olho.f_82481_};
        j.camFrente = new double[]{frente.x(), frente.y(), frente.z()};
        j.tanMeia = VooCamera.ultimo(VooCliente.C).tanMeia();
        return j;
    }

    /** O frame de outro jogador, da pose recebida e do estado que o {@link VooRede} entrega. */
    private static VooFx.Jogador outro(ClientLevel level, AbstractClientPlayer p, boolean voando,
                                       List<VooFisica.Evento> meusTocks) {
        VooCliente.Outro o = VooCliente.OUTROS.get(p.m_19879_());
        VooRede.Remoto rem = VooRede.remoto(p.m_19879_());
        boolean boost = rem != null && (rem.boost() || rem.tem(1));
        VooFx.Jogador j = base(level, p, meusTocks);
        j.local = false;
        j.rapido = voando && o != null && o.pose.rapido;
        j.fase = voando && boost ? "boost" : "fora";
        // rem is dereferenced only when boost is true, and boost is true only when rem is
        // non-null.
        j.sup = voando && boost && rem.tem(2);
        // A curva do remoto sai da velocidade do passo anterior nesta máquina.
        j.curva = VooConta.curva(VEL_ANT.get(p.m_19879_()), j.vel);
        j.sprint = VooCliente.sprintDe(p);
        j.aura = VooConta.auraDoVoo(VooCliente.auraAcesa(p), voando, j.fase, VooCliente.auraNoBoost()) ? 1 : 0;
        j.acro = o != null ? o.acro : null;
        j.acroSemRapido0 = true;
        j.temParede = false;
        // This relies on the same short circuit as sup: rem is non-null whenever boost is true.
        j.hiper = voando && boost && rem.hiper();
        // Efeitos de quem dá um dash, decididos por VooSuperDash.
        VooSuperDash.fxDeQuemDaODash(p.m_19879_(), j);
        j.floreio = voando && o != null ? floreioGirando(o.pose.floreio) : null;
        return j;
    }

    private static String floreioGirando(VooAcro.Floreio floreio) {
        return floreio != null && VooAcro.floreioGirando(floreio) ? floreio.tipo : null;
    }

    /** Os campos comuns a qualquer jogador. */
    private static VooFx.Jogador base(ClientLevel level, AbstractClientPlayer p, List<VooFisica.Evento> evs) {
        VooFx.Jogador j = new VooFx.Jogador();
        j.id = p.m_19879_();
        j.pos = new double[]{p.m_20185_(), p.m_20186_(), p.m_20189_()};
        j.vel = new double[]{
                p.m_20185_() - p.f_19854_,
                p.m_20186_() - p.f_19855_,
                p.m_20189_() - p.f_19856_};
        // Sem ossos neste tick, centro, pés e mãos vêm das posições relativas do corpo.
        if (VooOssos.noTick(j) == 0) {
            double[][] rel = rel(p, 1.0F);
            j.centro = soma(j.pos, rel[0]);
            j.pes = new double[][]{soma(j.pos, rel[1]), soma(j.pos, rel[2])};
            j.maos = new double[][]{soma(j.pos, rel[3]), soma(j.pos, rel[4])};
        }
        int cor = TravessiaClient.corAura(p);
        // The colour is unpacked from 0xRRGGBB. For example, 0xFF8000 gives (1.0, 0.502, 0.0).
        j.cor = new double[]{
                ((cor >> 16) & 0xFF) / 255.0, ((cor >> 8) & 0xFF) / 255.0, (cor & 0xFF) / 255.0};
        // A escala vem da largura do corpo.
        j.escala = VooConta.escalaDoCorpo(p.m_20205_());
        j.superficie = superficie(level, j.pos[0], j.pos[1], j.pos[2]);
        // Light is sampled at the eye height, not at the feet.
        j.luz = VooConta.luz(level.m_46803_(BlockPos.m_274561_(p.m_20185_(), p.m_20188_(), p.m_20189_())));
        j.eventos = evs;
        return j;
    }

    /** Centro, pés e mãos do corpo relativos à sua posição; do quadro quando ele os tem. */
    private static double[][] rel(AbstractClientPlayer p, float pt) {
        VooQuadro.Frame fr = VooQuadro.de(p.m_19879_());
        if (fr != null && fr.rel() != null) return fr.rel();
        // Body yaw is interpolated by pt between f_20884_ and f_20883_.
        return VooQuadro.ancoras(p, null, null, Mth.m_14189_(pt, p.f_20884_, p.f_20883_));
    }

    /**
     * Onde as mãos do rastro ficam: dos ossos quando houver, senão das posições relativas do
     * corpo somadas à posição do jogador.
     */
    public static double[][] maosDoRastro(AbstractClientPlayer p, float pt, boolean olhoEmPrimeira) {
        // In first person, the bones come from the current tick and the fallback uses the raw
        // position. Otherwise, both use the position interpolated by pt.
        if (olhoEmPrimeira) {
            VooFx.Jogador tmp = new VooFx.Jogador();
            tmp.id = p.m_19879_();
            tmp.pos = new double[]{p.m_20185_(), p.m_20186_(), p.m_20189_()};
            if (VooOssos.noTick(tmp) != 0) return tmp.maos;
        } else {
            VooFx.Ancoras a = VooOssos.ancoras(p.m_19879_(), null);
            if (a != null) return a.maos();
        }
        Vec3 base = olhoEmPrimeira ? p.m_20182_() : p.m_20318_(pt);
        double[] bb = {base.f_82479_, base.f_82480_, base.f_82481_};
        double[][] rel = rel(p, pt);
        return new double[][]{soma(bb, rel[3]), soma(bb, rel[4])};
    }

    private static double[] soma(double[] pos, double[] rel) {
        return new double[]{pos[0] + rel[0], pos[1] + rel[1], pos[2] + rel[2]};
    }

    /** A superfície (água ou chão) sob a posição, descendo até {@link #CHAO_MAX} blocos;
     * {@code null} sem superfície no alcance ou em chunk não carregado. */
    private static VooFx.Superficie superficie(ClientLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        // The +0.01 pushes a foot height with tiny float drift below a whole number, such as
        // 63.999, into block 64.
        int by = Mth.m_14107_(y + 0.01);
        for (int d = 0; d <= CHAO_MAX; d++) {
            mut.m_122178_(bx, by - d, bz);
            // An unloaded chunk ends the probe with null instead of skipping down past it.
            if (!level.m_46749_(mut)) return null;
            FluidState fluido = level.m_6425_(mut);
            // Na água vale o topo do fluido, não a colisão.
            if (!fluido.m_76178_() && fluido.m_205070_(FluidTags.f_13131_)) {
                double topo = mut.m_123342_() + fluido.m_76155_(level, mut);
                // Fluid tops up to half a block above the feet still count.
                if (topo <= y + 0.5) {
                    // The probe can land a little past CHAO_MAX. For example, with y = 72.9, block
                    // 64 is reached at d = 8 with a top of 64.5. That gap is 8.4, which returns
                    // null.
                    return y - topo > CHAO_MAX ? null
                            : new VooFx.Superficie(topo, true, cor(level, mut, AGUA));
                }
            }
            BlockState nadaAqui = level.m_8055_(mut);
            if (nadaAqui.m_60795_()) continue;
            VoxelShape membrana = nadaAqui.m_60812_(level, mut);
            if (membrana.m_83281_()) continue;
            double topo = mut.m_123342_() + membrana.m_83297_(Direction.Axis.Y);
            // Blocks whose top is more than half a block above the feet are treated as something
            // the player is inside, so the probe keeps going down.
            if (topo > y + 0.5) continue; // topo acima do pé: segue descendo
            return y - topo > CHAO_MAX ? null
                    : new VooFx.Superficie(topo, false, cor(level, mut, CHAO_PADRAO));
        }
        return null;
    }

    /** A cor de mapa do bloco; a base quando ele não tem cor. */
    private static double[] cor(ClientLevel level, BlockPos pos, double[] base) {
        int tint = level.m_8055_(pos).m_284242_(level, pos).f_283871_;
        // The fallback is cloned so a caller that changes the array cannot alter AGUA or
        // CHAO_PADRAO.
        if (tint == 0) return base.clone();
        return new double[]{
                ((tint >> 16) & 0xFF) / 255.0, ((tint >> 8) & 0xFF) / 255.0, (tint & 0xFF) / 255.0};
    }

    /** O mundo que o {@link VooFx} consulta: superfícies e cores de bloco. */
    private static VooFx.Mundo mundo(ClientLevel level, List<VooFx.Jogador> jogadores) {
        return new VooFx.Mundo() {
            @Override
            public VooFx.Superficie superficie(double x, double z) {
                // An exact x/z match with a player of this step reuses that player's height. Any
                // other point probes from a quarter block above the heightmap value.
                for (VooFx.Jogador j : jogadores)
                    if (j.pos[0] == x && j.pos[2] == z) return VooRender.superficie(level, x, j.pos[1], z);
                int topo = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(x), Mth.m_14107_(z));
                return VooRender.superficie(level, x, topo + 0.25, z);
            }

            @Override
            public double[] corBloco(double x, double y, double z) {
                // a cor de mapa do bloco neste ponto; null no ar ou sem cor
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                // Air and unloaded positions give null here, unlike cor, which falls back to a
                // base colour.
                if (!level.m_46749_(pos) || level.m_8055_(pos).m_60795_()) return null;
                int tint = level.m_8055_(pos).m_284242_(level, pos).f_283871_;
                return tint == 0 ? null
                        : new double[]{((tint >> 16) & 0xFF) / 255.0, ((tint >> 8) & 0xFF) / 255.0, (tint & 0xFF) / 255.0};
            }
        };
    }

    /** Descarta o sistema e os registros do último passo. */
    static void limpar() {
        sistema = null;
        VEL_ANT.clear();
        NO_TICK.clear();
        VOANDO.clear();
    }

    /** Se o rastro deste jogador é desenhado aqui. */
    public static boolean cuidaDoRastro(int id) {
        return sistema != null && VOANDO.contains(id);
    }

    /**
     * O desenho: depois do mundo sem shaderpack, depois das partículas com shaderpack (pelo
     * {@link ShaderPackEffectPass}). Falhas são registradas uma vez só.
     */
    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        // Shadow passes are skipped. Only one stage draws per frame: after particles with a shader
        // pack, and after the level without one.
        if (IrisCompat.isRenderingShadowPass() || sistema == null) return;
        boolean iris = IrisCompat.isShaderPackInUse();
        if (e.getStage() != (iris ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_LEVEL)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = e.getCamera().m_90583_();
        Vector3f f = e.getCamera().m_253058_();
        double[] C = {cam.f_82479_, cam.f_82480_, cam.f_82481_};
        double[] fwd = {f.x(), f.y(), f.z()};
        float pt = e.getPartialTick();
        try {
            // Com a lente do voo fora da primeira pessoa, o fator vem da última amostra da câmera.
            double tope = 1;
            // tope stays 1 in first person or without the flight lens.
            VooCamera.Amostra cGira = VooCliente.lenteAtiva() && mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON
                    ? VooCamera.ultimo(VooCliente.C) : null;
            if (cGira != null) {
                tope = mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_FRONT && !OverShoulderCamera.isRunning()
                        ? cGira.distK() : cGira.dolly();
            }
            List<TravessiaFx.Prim> prims = VooFx.primitivas(sistema, pt, C, fwd, tope, ancoras(mc, pt));
            if (prims.isEmpty()) return;
            // O tamanho de um pixel, a partir de m11 da projeção e da altura da janela.
            Matrix4f proj = e.getProjectionMatrix();
            // This is roughly the world size of one pixel at unit distance. For example, m11 = 1.0
            // at a height of 1080 gives about 0.00185. The max calls guard against m11 ≤ 0 and
            // against a zero height.
            double raio = 2.0 / (Math.max(0.001, proj.m11()) * Math.max(1, mc.m_91268_().m_85442_()));
            Matrix4f vistaQuadro = vistaDoQuadro();

            TravessiaFxDraw.Rel rel = TravessiaFxDraw.rel(X, Y, Z, C);
            if (iris) {
                // With a shader pack, drawing is deferred. The primitives, view and raio captured
                // in this frame are used later.
                ShaderPackEffectPass.submit(VooRender.class, false,
                        () -> TravessiaFxDraw.desenhar(prims, vistaQuadro, rel, raio));
            } else {
                TravessiaFxDraw.desenhar(prims, vistaQuadro, rel, raio);
            }
        } catch (RuntimeException ex) {
            // Only the first failure is logged. Later failures silently drop that frame's effects
            // and leave the scene drawn.
            if (!avisouErro) {
                avisouErro = true;
                LogUtil.error(Env.CLIENT, "entregas-voo: os efeitos do voo falharam: {}", ex.toString());
            }
        }
    }

    /** A rotação da vista, inversa da rotação inversa do {@link RenderSystem}. */
    static Matrix4f vistaDoQuadro() {
        // Inverting the inverse rotation gives back the view rotation. Only its 3x3 part is kept,
        // so the result holds no translation.
        return new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
    }

    /** As âncoras de cada jogador do último passo, interpoladas neste frame: dos ossos quando
     * houver, senão das posições relativas do corpo. */
    private static Map<Integer, VooFx.Ancoras> ancoras(Minecraft mc, float pt) {
        // The insertion order follows NO_TICK iteration.
        Map<Integer, VooFx.Ancoras> out = new LinkedHashMap<>();
        for (int id : NO_TICK) {
            // Ids from the last step that no longer resolve to a player in the level are skipped.
            if (mc.f_91073_.m_6815_(id) instanceof AbstractClientPlayer p) {
                double[] bb = {
                        Mth.m_14139_(pt, p.f_19854_, p.m_20185_()),
                        Mth.m_14139_(pt, p.f_19855_, p.m_20186_()),
                        Mth.m_14139_(pt, p.f_19856_, p.m_20189_())};
                double esc = VooConta.escalaDoCorpo(p.m_20205_());
                // The centre sits 0.9 × scale above the interpolated feet. For example, a scale of
                // 1.5 gives 1.35.
                double[] centro = {bb[0], bb[1] + 0.9 * esc, bb[2]};
                VooFx.Ancoras osso = VooOssos.ancoras(id, centro);
                if (osso != null) out.put(id, osso);
                else {
                    double[][] rel = rel(p, pt);
                    out.put(id, new VooFx.Ancoras(centro, soma(bb, rel[0]),
                            new double[][]{soma(bb, rel[1]), soma(bb, rel[2])},
                            new double[][]{soma(bb, rel[3]), soma(bb, rel[4])}));
                }
            }
        }
        return out;
    }

}
