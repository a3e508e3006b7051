package com.dragonminez.champions.fight.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camada cliente de impacto-fx-soft: guarda os efeitos vivos e os pedidos do quadro e os desenha
 * depois das particulas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ImpactoFxSoftCliente {

    /** Limite de efeitos vivos e de pedidos por quadro. */
    private static final int MAX = 128;

    private ImpactoFxSoftCliente() {}

    /**
     * Modo escolhido para a quebra de postura: {@code nova} (padrao) ou {@code suave} (este modulo).
     */
    public static final String QUEBRA_POSTURA = System.getProperty(
            "dragonminez.champions.impactoFxSoft.quebraPostura", "nova").trim().toLowerCase(Locale.ROOT);

    /** Se a quebra de postura deve usar o efeito suave deste modulo. */
    public static boolean quebraPosturaSuave() {
        // Both conditions must hold: the property set to "suave" and the enhanced effect active.
        return "suave".equals(QUEBRA_POSTURA) && ImpactoFxSoft.ampliado();
    }

    /** Pedido de efeito desenhado no proximo estagio. */
    public record Pedido(String fam, String anim, float u, Vec3 at, Vec3 dir,
                         double escala, int sem) {
    }
    /** Vivos do catalogo: do spawn ate a expiracao. */
    private record Inst(String fam, String anim, float t0, float dur, Vec3 at,
                        Vec3 dir, double escala, float forca, int tinta, int sem) {
    }
    private static final List<Inst> ATIVOS = new ArrayList<>();
    private static final List<Pedido> QUADRO = new ArrayList<>();

    /** Pedras paradas recebidas no tick atual; agrupadas no fim do tick. */
    private static final List<Vec3> PEDRAS = new ArrayList<>();
    private static int semente;

    /** Cria uma particula do catalogo com cor e escala; false quando nao foi aceita. */
    public static boolean particula(String anim, double x, double y, double z, double r, double g, double b,
                                    double escala) {
        if (!ImpactoFxSoft.ampliado() || Minecraft.m_91087_().f_91073_ == null) return false;
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        float dur = switch (anim) {
            case "faisca" -> 8f;
            case "bloqueio", "guarda" -> 7f;
            case "quebra" -> 16f;
            default -> 10f;
        };
        add(new Inst("particula", anim, FightClock.now(), dur, new Vec3(x, y, z), null,
                Double.isFinite(escala) && escala > 0.0 ? Math.min(3.0, escala) : 1.0, Float.NaN, rgb(r, g, b),
                proxima()));
        return true;
    }

    /** Registra uma pedra parada para o agrupamento do tick; pedras em movimento sao recusadas. */
    public static boolean pedra(double x, double y, double z, double vx, double vy, double vz) {
        if (!ImpactoFxSoft.ampliado() || Minecraft.m_91087_().f_91073_ == null) return false;
        // A stone counts as moving if any velocity component reaches 0.05.
        if (Math.abs(vx) >= 0.05 || Math.abs(vy) >= 0.05 || Math.abs(vz) >= 0.05) return false;
        // Past 256 stones per tick, extra stones are dropped but still reported as accepted.
        if (PEDRAS.size() < 256) PEDRAS.add(new Vec3(x, y, z));
        return true;
    }

    /** Pede um efeito da familia {@code clash} para o quadro atual. */
    public static void clash(String anim, float u, Vec3 at, Vec3 dir, int sem) {
        // Once 128 requests exist this frame, further ones are silently ignored.
        if (QUADRO.size() < MAX) QUADRO.add(new Pedido("clash", anim, u, at, dir, 1.0, sem));
    }

    /** Desenha uma lista de pedidos recebida de fora. */
    public static void desenhar(RenderLevelStageEvent evento, List<Pedido> pedidos) {
        if (pedidos == null || pedidos.isEmpty()
                || Minecraft.m_91087_().f_91073_ == null) return;
        Vec3 cam = evento.getCamera().m_90583_();
        ImpactoFxSoft.comecar(evento.getPoseStack().m_85850_().m_252922_(), evento.getCamera());
        try {
            for (Pedido p : pedidos) {
                float alfa = perto(p.at(), cam);
                if (alfa <= 0f) continue;
                ImpactoFxSoft.desenharFamilia(p.fam(), p.anim(), p.u(), p.at(), p.dir(), p.escala(),
                        alfa, Float.NaN, p.sem(), Float.NaN, -1);
            }
        } finally {
            ImpactoFxSoft.terminar();
        }
    }

    /** Desenha os vivos do catalogo apos as particulas vanilla. */ @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent evento) {
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ATIVOS.isEmpty() && QUADRO.isEmpty()) return;
        // While the effect is disabled or there is no level, requests are dropped each frame so
        // they do not pile up. Live effects are kept and expire on tick.
        if (!ImpactoFxSoft.ampliado() || Minecraft.m_91087_().f_91073_ == null) {
            QUADRO.clear();
            return;
        }
        Vec3 cam = evento.getCamera().m_90583_();
        float now = FightClock.now();
        ImpactoFxSoft.comecar(evento.getPoseStack().m_85850_().m_252922_(), evento.getCamera());
        try {
            for (Inst x : ATIVOS) {
                float u = now - x.t0();
                // An effect whose start time is still ahead (u below 0) is skipped until then.
                if (u < 0f || u > x.dur()) continue;
                float alfa = perto(x.at(), cam);
                if (alfa <= 0f) continue;
                // Effects without a direction face along the line from the camera to the effect.
                Vec3 dir = x.dir() != null ? x.dir() : x.at().m_82546_(cam);
                ImpactoFxSoft.desenharFamilia(x.fam(), x.anim(), u, x.at(), dir, x.escala(),
                        alfa, x.forca(), x.sem(), x.dur(), x.tinta());
            }
            for (Pedido p : QUADRO) {
                float alfa = perto(p.at(), cam);
                if (alfa <= 0f) continue;
                ImpactoFxSoft.desenharFamilia(p.fam(), p.anim(), p.u(), p.at(), p.dir(), p.escala(),
                        alfa, Float.NaN, p.sem(), Float.NaN, -1);
            }
        } finally {
            ImpactoFxSoft.terminar();
            // Requests are cleared in finally, so a failed draw still drops them instead of
            // repeating them next frame.
            QUADRO.clear(); // pedidos valem so para este quadro
        }
    }
    /** Agrupa as pedras do tick e remove os vivos ja expirados. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        if (!PEDRAS.isEmpty()) {
            // The stones are cleared even if grouping throws, so a bad tick cannot keep feeding
            // the same stones into later ticks.
            try { agruparPedras(); } finally { PEDRAS.clear(); }
        }
        if (ATIVOS.isEmpty()) return;
        float now = FightClock.now();
        // Expired effects are kept one extra tick past their duration. Rendering already skips any
        // u above dur, so this removal only frees the slot.
        ATIVOS.removeIf(x -> now - x.t0() > x.dur() + 1f);
    }

    /** Sair do mundo descarta todos os efeitos pendentes. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut evento) {
        ATIVOS.clear();
        QUADRO.clear();
        PEDRAS.clear();
    }

    /**
     * Agrupa as pedras do tick: grupos grandes viram cratera ({@code terra/chao}) ou, quando o grupo e
     * compacto e ha parede perto, marca na parede ({@code terra/parede}).
     */
    private static void agruparPedras() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        List<Vec3> resto = new ArrayList<>(PEDRAS);
        while (!resto.isEmpty()) {
            Vec3 semente0 = resto.get(0);
            List<Vec3> grupo = new ArrayList<>();
            // Grouping is greedy, not transitive: each group takes every remaining stone within 6
            // blocks of the first one (squared distance 36), so a chain of stones can split into
            // several groups.
            for (Vec3 p : resto) if (p.m_82557_(semente0) <= 36.0) grupo.add(p); // raio de 6 blocos
            resto.removeAll(grupo);
            // Stones in a small group are still removed from the rest, so they never join a later
            // group.
            if (grupo.size() < 6) continue; // poucas pedras: sem efeito
            double sx = 0, sy = 0, sz = 0;
            for (Vec3 p : grupo) { sx += p.f_82479_; sy += p.f_82480_; sz += p.f_82481_; }
            Vec3 c = new Vec3(sx / grupo.size(), sy / grupo.size(), sz / grupo.size());
            double raio = 0;
            // The spread is the mean horizontal distance from the centre; height is ignored, so a
            // vertical pile counts as compact.
            for (Vec3 p : grupo) raio += Math.hypot(p.f_82479_ - c.f_82479_, p.f_82481_ - c.f_82481_);
            raio /= grupo.size();
            float t0 = FightClock.now();
            // Only compact groups (mean spread under 2.3) look for a wall, with rays cast from 1
            // block above the centre. Wider groups always become a floor crater at scale 1.2.
            Vec3[] parede = raio < 2.3 ? parede(level, c.m_82520_(0, 1.0, 0)) : null;
            if (parede != null) {
                add(new Inst("terra", "parede", t0, 40f, parede[0], parede[1], 1.0, 0.8f, -1, proxima()));
            } else {
                add(new Inst("terra", "chao", t0, 40f, c.m_82520_(0, -0.05, 0),
                        new Vec3(0, 0, 1), raio < 2.3 ? 1.0 : 1.2, 0.8f, -1, proxima()));
            }
        }
    }

    /**
     * Procura em 16 direcoes a parede mais proxima: ponto de impacto e direcao, ou {@code null}
     * quando nao ha parede.
     */
    private static Vec3[] parede(ClientLevel level, Vec3 c) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return null;
        Vec3[] melhor = null;
        double perto = Double.MAX_VALUE;
        for (int i = 0; i < 16; i++) {
            double a = 2 * Math.PI * i / 16;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    c, c.m_82549_(dir.m_82490_(2.0)), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                // Squared distances are enough to pick the nearest hit among the 16 rays, spaced
                // 22.5 degrees apart and 2 blocks long.
                double dist = hit.m_82450_().m_82557_(c);
                if (dist < perto) {
                    perto = dist;
                    Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
                    // The hit face normal is flipped so the direction points into the wall. If the
                    // normal is near zero, the ray direction is used instead.
                    melhor = new Vec3[]{hit.m_82450_(), normal.m_82556_() > 0.5 ? normal.m_82490_(-1) : dir};
                }
            }
        }
        return melhor;
    }

    private static void add(Inst x) {
        // When 128 effects are live, the oldest is dropped to make room.
        if (ATIVOS.size() >= MAX) ATIVOS.remove(0);
        ATIVOS.add(x);
    }
    /**
     * The step 337 is odd and the mask keeps 10 bits, so the seed visits all 1024 values before
     * repeating: 0, 337, 674, 1011, 324, and so on.
     */
    private static int proxima() { semente = (semente + 337) & 0x3FF; return semente; }
    private static int rgb(double r, double g, double b) {
        int ri = (int) Math.round(Math.max(0, Math.min(1, r)) * 255);
        int gi = (int) Math.round(Math.max(0, Math.min(1, g)) * 255);
        int bi = (int) Math.round(Math.max(0, Math.min(1, b)) * 255);
        // Each channel is clamped to 0..1 before packing. For example r=1, g=0.5, b=0 gives 255,
        // 128, 0, which is 0xFF8000.
        return (ri << 16) | (gi << 8) | bi;
    }
    /** Alfa pela distancia da camera: 0 quando perto demais, subindo suave ate 1. */
    private static float perto(Vec3 at, Vec3 cam) {
        double d = at.m_82554_(cam);
        if (d < 1.8) return 0f;
        float t = (float) Math.min(1.0, (d - 1.8) / 1.4);
        // Smoothstep fade: alpha is 0 below 1.8 blocks and 1 from 3.2 blocks. At 2.5 blocks, t=0.5
        // and alpha is 0.5.
        return t * t * (3f - 2f * t);
    }
}
