package com.dragonminez.champions.microdash.client;

import com.dragonminez.champions.fight.client.FightClock;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.AnimationPointQueue;
import software.bernie.geckolib.core.keyframe.BoneAnimationQueue;

/**
 * Transição de retorno do dash para a pose base.
 *
 * <ul>
 *   <li><b>Captura:</b> enquanto uma animação de dash toca, lê as filas dos ossos e grava a pose.</li>
 *   <li><b>Mistura:</b> quando o dash termina, mistura a pose gravada com a pose base e escreve o
 *       resultado nas filas.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MicroDashSaida {

    private MicroDashSaida() {
    }

    /** Retorno do dash. Desligue com {@code -Ddragonminez.champions.microdashSaida=false}. */
    private static final boolean ATIVA = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.microdashSaida", "true"));

    /**
     * Null means the ATIVA property decides.
     */
    public static volatile Boolean auditOverride;

    public static boolean ativa() {
        Boolean o = auditOverride;
        return o != null ? o : ATIVA;
    }

    /** Prefixo das animações de dash. */
    static final String PREFIXO = "microdash.k.";

    /** Idade a partir da qual a poda remove um estado. */
    static final float VELHO = 60f;
    /** Maior intervalo entre frames para a saída continuar. */
    static final float LACUNA = 4.0F;

    /** Estado por entidade. */
    private static final class Estado {
        final MicroDashSaidaMistura.Saida mistura = new MicroDashSaidaMistura.Saida();
        /** pose[osso] {rx, ry, rz, px, py, pz, temRot, temPos} do frame atual. */
        final Map<String, double[]> pose = new HashMap<>();
        /** Arrays reaproveitados pela leitura para não alocar. */
        final Map<String, double[]> reserva = new HashMap<>();
        /** Pose misturada a escrever nas filas. */
        final Map<String, double[]> escrever = new HashMap<>();
        boolean gancho;
        boolean dash;
        float visto;
    }

    private static final Map<Integer, Estado> EST = new HashMap<>();

    /** Audit: "1"/"0" força ligar/desligar, outro valor volta ao padrão; o sufixo após ':' define a escala. */
    public static void auditar(String valor) {
        String v = valor == null ? "" : valor.trim();
        int dois = v.indexOf(':');
        // The scale comes from the text after ':', or else from the property with default "1". For
        // example, "1:0.5" forces the effect on with scale "0.5".
        MicroDashSaidaMistura.escala = MicroDashSaidaMistura.escalaValida(dois < 0
                ? System.getProperty("dragonminez.champions.microdashSaidaEscala", "1")
                : v.substring(dois + 1));
        if (dois >= 0) {
            v = v.substring(0, dois);
        }
        auditOverride = "1".equals(v) ? Boolean.TRUE : "0".equals(v) ? Boolean.FALSE : null;
        // Limpa estado: frames de A não continuam em B.
        EST.clear();
        MicroDashPostura.limpar();
        try {
            // Resets the static int seq by reflection. Any failure to find or set it is ignored.
            Field f = MicroDashCliente.class.getDeclaredField("seq");
            f.setAccessible(true);
            f.setInt(null, 0);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Sem o campo, não há sequência a zerar.
        }
    }

    /**
     * Marca que o gancho passou pela entidade neste frame.
     *
     * <p>Enquanto há dash ou mistura ativa, zera a transição do controlador.</p>
     */
    static void noGancho(AbstractClientPlayer player, AnimationController<?> controller, boolean dashAtivo) {
        // This is the fast path: only entities that already have state are marked.
        if (EST.isEmpty()) return;
        if (player == null || controller == null) return;
        Estado e = EST.get(player.m_19879_());
        if (e == null) return;
        e.gancho = true;
        if (!dashAtivo && ativa() && (e.dash || e.mistura.ativa())) {
            controller.transitionLength(0);
        }
    }

    /**
     * Chamado após o pass base: grava a pose do dash ou mistura a saída.
     *
     * @param alvo o animatable
     * @param fator com {@code >0} durante transição, interrompe a saída
     * @param filas as filas dos ossos
     */
    public static void depoisDoBase(Object alvo, AnimationController<?> controller, String anim,
                                    double fator, Map<String, BoneAnimationQueue> filas,
                                    EasingType easing) {
        boolean ehDash = anim != null && anim.startsWith(PREFIXO);
        // Without a dash and without any tracked state, nothing is done.
        if (!ehDash && EST.isEmpty()) return;
        if (!(alvo instanceof Entity id) || controller == null || filas == null) return;

        int idEnt = id.m_19879_();
        Estado e = EST.get(idEnt);
        float frame = FightClock.now();
        AnimationController.State estado = controller.getAnimationState();
        boolean finalizado = estado == AnimationController.State.STOPPED;

        // Dash tocando: grava a pose.
        if (ehDash && !finalizado) {
            if (ativa()) {
                if (e == null) {
                    podar(frame);
                    e = new Estado();
                    EST.put(idEnt, e);
                }
                ler(filas, easing, e);
                e.mistura.gravarDash(e.pose, frame);
                e.dash = true;
                e.gancho = false;
                e.visto = frame;
            } else if (e != null) {
                // Disabled while a dash plays, so the state is discarded and no mix follows.
                EST.remove(idEnt);
            }
            return;
        }

        if (e == null) return;

        // The flags are read and then reset. noGancho must mark the entity again before the next
        // call, or the state is dropped.
        boolean gancho = e.gancho;
        boolean dash = e.dash;
        // The frame is contiguous when the gap is at most LACUNA and the clock has not gone
        // backwards. For example, with visto 10, frame 13.5 continues, but frames 15 and 9 do not.
        boolean contiguo = frame - e.visto <= LACUNA && frame >= e.visto;
        e.gancho = false;
        e.dash = false;
        e.visto = frame;

        if (!ativa() || finalizado || anim == null || !gancho || !contiguo) {
            EST.remove(idEnt);
            return;
        }

        // A transition counts as an interruption only while the controller is transitioning and
        // fator is positive.
        boolean interrompido = estado == AnimationController.State.TRANSITIONING && fator > 0;
        // The previous frame was still the dash, so the mix starts here from the base pose just
        // read.
        if (dash) {
            if (interrompido) {
                EST.remove(idEnt);
                return;
            }
            if (MicroDashPostura.emDesfecho(id)) {
                // Desfecho em curso: sem saída suave.
                EST.remove(idEnt);
                return;
            }
            ler(filas, easing, e);
            e.mistura.comecar(e.pose, frame, anim);
        } else {
            if (!e.mistura.ativa()) {
                EST.remove(idEnt);
                return;
            }
            ler(filas, easing, e);
            // The base animation changed during the mix. The mix resumes toward the new animation
            // unless a transition interrupted it.
            if (!anim.equals(e.mistura.alvo())) {
                if (interrompido) {
                    EST.remove(idEnt);
                    return;
                }
                e.mistura.retomar(e.pose, frame, anim);
            }
        }
        // Remove o estado quando a mistura termina.
        boolean ativo = e.mistura.misturar(e.pose, frame, e.escrever);
        escrever(filas, e.escrever);
        if (!ativo) {
            EST.remove(idEnt);
        }
    }

    /**
     * Arrays come from reserva and are reused per bone name, so values in pose stay valid only
     * until the next read. A bone with neither complete rotation nor complete position is left
     * out.
     */
    private static void ler(Map<String, BoneAnimationQueue> filas, EasingType easing, Estado e) {
        e.pose.clear();
        for (Map.Entry<String, BoneAnimationQueue> en : filas.entrySet()) {
            BoneAnimationQueue f = en.getValue();
            if (f == null) continue;
            AnimationPoint rx = f.rotationXQueue().peek();
            AnimationPoint ry = f.rotationYQueue().peek();
            AnimationPoint rz = f.rotationZQueue().peek();
            AnimationPoint px = f.positionXQueue().peek();
            AnimationPoint py = f.positionYQueue().peek();
            AnimationPoint pz = f.positionZQueue().peek();
            boolean temRot = rx != null && ry != null && rz != null;
            boolean temPos = px != null && py != null && pz != null;
            // Osso sem pontos completos fica fora da pose.
            if (!temRot && !temPos) continue;
            double[] v = e.reserva.computeIfAbsent(en.getKey(), k -> new double[8]);
            v[0] = temRot ? EasingType.lerpWithOverride(rx, easing) : 0;
            v[1] = temRot ? EasingType.lerpWithOverride(ry, easing) : 0;
            v[2] = temRot ? EasingType.lerpWithOverride(rz, easing) : 0;
            v[3] = temPos ? EasingType.lerpWithOverride(px, easing) : 0;
            v[4] = temPos ? EasingType.lerpWithOverride(py, easing) : 0;
            v[5] = temPos ? EasingType.lerpWithOverride(pz, easing) : 0;
            v[6] = temRot ? 1 : 0;
            v[7] = temPos ? 1 : 0;
            e.pose.put(en.getKey(), v);
        }
    }

    private static void escrever(Map<String, BoneAnimationQueue> filas,
                                 Map<String, double[]> pose) {
        for (Map.Entry<String, double[]> en : pose.entrySet()) {
            BoneAnimationQueue f = filas.get(en.getKey());
            if (f == null) continue;
            double[] v = en.getValue();
            // Only the channel groups that were complete when read are written, so partial bones
            // keep their own queues.
            if (v[6] > 0) {
                por(f.rotationXQueue(), v[0]);
                por(f.rotationYQueue(), v[1]);
                por(f.rotationZQueue(), v[2]);
            }
            if (v[7] > 0) {
                por(f.positionXQueue(), v[3]);
                por(f.positionYQueue(), v[4]);
                por(f.positionZQueue(), v[5]);
            }
        }
    }

    private static void por(AnimationPointQueue q, double valor) {
        q.clear();
        // The queue is replaced by one point whose start and end are both the mixed value, so the
        // bone holds it exactly.
        q.add(new AnimationPoint(null, 0, 0, valor, valor));
    }

    /** Poda ao criar um estado, só acima de 32 entradas. */
    private static void podar(float frame) {
        // Pruning runs only when creating a state and above 32 entries. At frame 100, a state seen
        // at 39 is removed because 61 exceeds VELHO, while one seen at 40 stays.
        if (EST.size() <= 32) return;
        EST.entrySet().removeIf(en -> frame - en.getValue().visto > VELHO
                || frame < en.getValue().visto - 1f); // relógio voltou: estado de outra sessão
    }

    static int estados() {
        return EST.size();
    }

    static void limpar() {
        EST.clear();
    }

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn evento) {
        // Entity ids from a previous session must not match new entities.
        limpar();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut evento) {
        limpar();
    }
}
