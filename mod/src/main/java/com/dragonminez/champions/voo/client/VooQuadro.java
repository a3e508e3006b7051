package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCombatApproachClientState;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.engage.client.EngageClient;

import java.util.HashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Calcula, no início de cada quadro, a pose de voo dos corpos e a câmera do voo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooQuadro {

    private VooQuadro() {
    }

    /** Estado do voo de um jogador num quadro: pose, deslocamento, cometa e âncoras. */
    public record Frame(boolean voando, boolean dono, double k, double pitch, double roll,
                        double bank, double[] qPivo, double[] desloc, double headYaw, double headPitch,
                        com.dragonminez.champions.voo.client.VooDiretor.Molang molang,
                        com.dragonminez.champions.voo.client.VooDiretor.Cabeca cabeca,
                        boolean acabamento, float[] cometa, boolean rapido, double[][] rel,
                        double corpoYaw, VooCliente.Corpo corpo) {
    }

    /**
     * Rebuilt on every render tick. ULT, by contrast, persists until limpar or esquecer.
     */
    private static final java.util.Map<Integer, Frame> FRAMES = new HashMap<>();

    /** Último pivô e deslocamento (sem escala) de cada jogador, por id. */
    private static final java.util.Map<Integer, double[][]> ULT = new HashMap<>();

    private static final double[] ID = {0.0, 0.0, 0.0, 1.0};

    public static Frame de(int id) {
        return FRAMES.get(id);
    }

    /**
     * O quadro do jogador, só quando o voo é dono do corpo e há pivô.
     */
    public static Frame doCorpo(Player p) {
        Frame f = p == null ? null : FRAMES.get(p.m_19879_());
        return f != null && f.dono() && f.qPivo() != null ? f : null;
    }

    /** Esquece todos os quadros e corpos guardados. */
    static void limpar() {
        FRAMES.clear();
        ULT.clear();
    }

    /** Apaga os corpos guardados dos ids que saíram. */
    static void esquecer(java.util.function.IntPredicate saiu) {
        ULT.keySet().removeIf(saiu::test);
    }

    private static boolean avisouErro;

    /** Recalcula os quadros no início de cada render tick; avisa uma só vez se falhar. */
    @SubscribeEvent
    public static void comecoDoQuadro(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or world, stale frames from the previous world are dropped.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            FRAMES.clear();
            return;
        }
        try {
            quadro(mc, mc.f_91074_, event.renderTickTime);
        } catch (RuntimeException ex) {
            // A failed frame leaves no partial map behind. The log fires once for the whole
            // session, since avisouErro is never reset.
            FRAMES.clear();
            if (!avisouErro) {
                avisouErro = true;
                LogUtil.error(Env.CLIENT, "entregas-voo: o quadro do voo falhou: {}", ex.toString());
            }
        }
    }

    /** Monta o quadro do jogador local, a câmera e os quadros dos outros jogadores. */
    private static void quadro(Minecraft mc, LocalPlayer eu, float pt) {
        // Cleared every frame, so a player who is neither flying nor settling has no entry, and de
        // returns null.
        FRAMES.clear();
        com.dragonminez.champions.voo.client.VooCorpo.Saida o = null;
        double vq = 0.0;
        double bank = 0.0;

        boolean voando = VooCliente.cuidaDoLocal();
        if (voando) {
            VooFisica.Estado E = VooCliente.E;
            vq = E.acro != null ? VooAcro.vistaQuadro(E.acro, pt) : 0.0;
            double yawV = eu.m_5675_(pt) + vq;
            double pitchV = eu.m_5686_(pt);
            // The same acro yaw offset vq is added to the view, the body and the camera yaw, so
            // they turn together.
            double corpo = Mth.m_14189_(pt, eu.f_20884_, eu.f_20883_) + vq;
            VooPose.Amostra a = VooPose.amostra(VooCliente.P, pt, pitchV);
            o = VooCorpo.quadro(VooCliente.Cp, quadroDoCorpo(pt, yawV, pitchV, corpo, a, E.strafe, E.acro));
            // This is a second sample using the bank that the body step produced. Molang reads
            // this one, while the head and finish flags still come from the first sample.
            VooPose.Amostra a2 = VooPose.amostra(VooCliente.P, pt, pitchV, o.bank());
            bank = o.bank();
            String vista = VooConta.vistaCometa(true,
                    mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON,
                    mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK);
            FRAMES.put(eu.m_19879_(), voo(eu, pt, o, a, a2, pitchV, VooCliente.P, vista));
        } else if (VooCliente.assentaLocal != null) {
            Frame f = assentando(eu, pt, VooCliente.assentaLocal);
            if (f == null) VooCliente.assentaLocal = null;
            else FRAMES.put(eu.m_19879_(), f);
        }

        VooCamera.Quadro cq = new VooCamera.Quadro();
        cq.yaw = eu.m_5675_(pt) + vq;
        cq.bank = bank;
        cq.ativo = voando;
        // The base FOV is truncated to an integer.
        cq.fov0 = (int) mc.f_91066_.m_231837_().m_231551_();
        double efeitos = FightCamera.punchScale();
        efeitos *= VooCliente.intensidadeCamera();
        cq.efeitos = efeitos;
        cq.impulso = VooCliente.opcaoImpulsoCamera() ? 1.0 : 0.0;
        VooCamera.amostra(VooCliente.C, pt, cq);

        // Outros jogadores: assentando ou em voo
        for (VooCliente.Outro r : VooCliente.OUTROS.values()) {
            Entity ent = mc.f_91073_.m_6815_(r.id);
            // The local player was already handled above, and ids that are not players are
            // skipped.
            if (!(ent instanceof AbstractClientPlayer p) || p == eu) continue;
            if (r.assenta != null) {
                Frame f = assentando(p, pt, r.assenta);
                if (f != null) {
                    FRAMES.put(r.id, f);
                    continue;
                }
                // Once the settle has ended, the same frame falls through to the flight check.
                r.assenta = null;
            }
            if (!r.busca) continue;
            double yawV = p.m_5675_(pt);
            double pitchV = p.m_5686_(pt);
            double corpo = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
            VooPose.Amostra a = VooPose.amostra(r.pose, pt, pitchV);
            com.dragonminez.champions.voo.client.VooCorpo.Saida ro = VooCorpo.quadro(r.corpo,
                    quadroDoCorpo(pt, yawV, pitchV, corpo, a, r.strafe, r.acro));
            VooPose.Amostra a2 = VooPose.amostra(r.pose, pt, pitchV, ro.bank());
            FRAMES.put(r.id, voo(p, pt, ro, a, a2, pitchV, r.pose, "outro"));
        }
    }

    /** Monta a entrada do corpo a partir da vista e da amostra da pose. */
    private static com.dragonminez.champions.voo.client.VooCorpo.Quadro quadroDoCorpo(float pt, double yaw, double pitch, double corpo, VooPose.Amostra a, double strafe,
                                             com.dragonminez.champions.voo.client.VooAcro.Acro acro) {
        com.dragonminez.champions.voo.client.VooCorpo.Quadro q = new com.dragonminez.champions.voo.client.VooCorpo.Quadro();
        q.parcial = pt;
        q.yaw = yaw;
        q.pitch = pitch;
        q.corpoYaw = corpo;
        q.k = a.k();
        q.strafe = strafe;
        q.giro = a.giro();
        q.acro = acro;
        q.antigo = false;
        q.bankPose = a.bank();
        q.floreio = a.floreio();
        q.floreioDesloc = a.floreioDesloc();
        q.floreioCabeca = a.floreioCabeca();
        q.dash = a.dash();
        return q;
    }

    /** Monta o quadro de um jogador em voo. */
    private static Frame voo(Player p, float pt, com.dragonminez.champions.voo.client.VooCorpo.Saida o, VooPose.Amostra a, VooPose.Amostra a2, double pitchV,
                             VooPose.Estado P, String vista) {
        // The comet shows once k passes 0.5 or asc is exactly 1.
        boolean cometa = o.k() > 0.5 || a.asc() == 1;
        float[] c = null;
        if (cometa) {
            VooPose.Cometa cp = VooPose.cometa(VooPose.ar(P, pt), vista);
            c = new float[]{(float) cp.L(), (float) cp.largura(), (float) cp.subida(),
                    (float) cp.avanco(), (float) cp.clarao(), (float) cp.tam()};
        }

        double corpoYaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);

        // Tira do pivô o giro do yaw do corpo
        double[] qPivo = com.dragonminez.champions.voo.client.VooCorpo.qmul(o.q(),
                com.dragonminez.champions.voo.client.VooCorpo.conj(
                        com.dragonminez.champions.voo.client.VooCorpo.qY((180.0 - corpoYaw) * Math.PI / 180.0)));
        // Guarda o último corpo, com o deslocamento ainda sem escala
        ULT.put(p.m_19879_(), new double[][]{qPivo.clone(), o.desloc().clone()});

        // Escala o deslocamento pela altura do jogador
        double esc = escalaDaAltura(p);
        // For example, a height of 0.9 gives esc 0.5, which halves the offset.
        double[] desloc = {o.desloc()[0] * esc, o.desloc()[1] * esc, o.desloc()[2] * esc};

        // O pitch do corpo cresce com k
        double pitch = pitchV * o.k();

        return new Frame(true, dono(p, pt), o.k(), pitch, o.roll(), o.bank(), qPivo, desloc,
                o.headYaw(), o.headPitch(), a2.molang(), a.cabeca(), a.acabamento(),
                c, cometa, ancoras(p, qPivo, desloc, corpoYaw), corpoYaw,
                VooCliente.Corpo.de(cometa, pitch, o.roll(), qPivo));
    }

    /**
     * O pivô do quadro girado para o yaw com que o modelo é desenhado.
     */
    static double[] pivoNoYaw(Frame f, double yawModelo) {
        // Within 1e-4 degrees the stored arrays are returned as they are, not copied.
        if (noYawDoQuadro(f, yawModelo)) return f.qPivo();
        // wrapDegrees keeps the difference within -180..180. For example, corpoYaw 350 and
        // yawModelo 10 give -20, not 340.
        double d = Mth.m_14175_(f.corpoYaw() - yawModelo);
        double[] r = com.dragonminez.champions.voo.client.VooCorpo.qY(d * Math.PI / 180.0);
        // Conjugating the pivot by r (r·q·r⁻¹) re-expresses its rotation axis in the model's yaw
        // instead of the frame's body yaw.
        return com.dragonminez.champions.voo.client.VooCorpo.qmul(com.dragonminez.champions.voo.client.VooCorpo.qmul(r, f.qPivo()), com.dragonminez.champions.voo.client.VooCorpo.conj(r));
    }

    /**
     * O deslocamento do corpo girado para o yaw do modelo.
     */
    static double[] deslocNoYaw(Frame f, double yawModelo) {
        if (noYawDoQuadro(f, yawModelo)) return f.desloc();
        double d = Mth.m_14175_(f.corpoYaw() - yawModelo);
        return com.dragonminez.champions.voo.client.VooCorpo.rot(com.dragonminez.champions.voo.client.VooCorpo.qY(d * Math.PI / 180.0), f.desloc());
    }

    static double[][] ultimoCorpo(int id) {
        return ULT.get(id);
    }

    /** Quadro de quem está assentando depois do voo; null quando já acabou. */
    private static Frame assentando(Player p, float pt, VooCliente.Assenta s) {
        // The clock is one tick back plus the partial tick, so the settle advances smoothly
        // between ticks. Once u reaches 1 the settle is over and null tells callers to drop it.
        double u = VooConta.assentaU(VooCliente.relogio - 1L + pt, s.T0(), s.dur());
        if (u >= 1.0) return null;
        // Slerps toward the identity quaternion (w last), so the body returns upright as u goes
        // from 0 to 1.
        double[] q = VooCorpo.slerp(s.q(), ID, u);
        double esc = escalaDaAltura(p);
        // The displacement fades linearly with u. At u = 0.25, 75% of the stored offset remains,
        // scaled by height.
        double[] d = {s.d()[0] * (1.0 - u) * esc, s.d()[1] * (1.0 - u) * esc,
                s.d()[2] * (1.0 - u) * esc};
        double corpoYaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
        return new Frame(false, dono(p, pt), 0.0, 0.0, 0.0, 0.0, q, d, 0.0, 0.0,
                VooDiretor.Molang.ZERO, null, false, null, false,
                ancoras(p, q, d, corpoYaw), corpoYaw, VooCliente.Corpo.de(false, 0.0, 0.0, q));
    }

    /** Diz se o modelo está no mesmo yaw do quadro. */
    static boolean noYawDoQuadro(Frame f, double yawModelo) {
        return Math.abs(Mth.m_14175_(f.corpoYaw() - yawModelo)) < 1.0e-4;
    }

    /**
     * Diz se o voo é dono do corpo, isto é, se nenhum outro estado controla a pose do jogador.
     */
    static boolean dono(Player p, float pt) {
        int id = p.m_19879_();
        // Any other state that claims the body, or any measurable navigation direction or engage
        // facing weight, takes ownership away from the flight.
        return !ChampionsCinematicClientState.ownsPose(p)
                && !ChampionsCombatApproachClientState.isFast(id)
                && !com.dragonminez.champions.transformation.client.TransformacaoClient.donoDoCorpo(p)
                && !ChampionsCombatApproachClientState.isCinematicOpening(id)
                && (!SuperDashClientState.isTravelling(id) || VooSuperDash.vooDono(p))
                && !com.dragonminez.champions.cosmos.travessia.client.TravessiaClient.ownsBody(p)
                && !(CosmosNavigationClient.renderDirection(p, pt).m_82556_() > 1.0e-8)
                && !(EngageClient.facingWeight(p, pt) > 1.0e-3);
    }

    /**
     * Escala da altura do jogador em relação a 1.8 blocos.
     */
    static double escalaDaAltura(Player p) {
        // A player 1.8 tall gives 1.0, and one 3.6 tall gives 2.0.
        return p.m_20206_() / 1.8;
    }

    /**
     * Âncoras de pé, relativas ao jogador, já com o pivô e o deslocamento do corpo.
     */
    static double[][] ancoras(Player p, double[] qPivo, double[] desloc, double corpoYaw) {
        double esc = escalaDaAltura(p);
        // The pivot sits at half height, so 0.9 for a 1.8-tall player. It is added back to y
        // below.
        double pivo = p.m_20206_() / 2.0;
        double[][] pe = VooConta.ancorasDePe(corpoYaw, esc);
        double[][] out = new double[pe.length][];
        for (int i = 0; i < pe.length; i++) {
            double[] q = VooConta.noCorpo(qPivo, desloc, pe[i]);
            out[i] = new double[]{q[0], q[1] + pivo, q[2]};
        }
        return out;
    }
}
