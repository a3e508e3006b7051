package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.common.config.ConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A volta do Abismo, em três fases:
 * <dl>
 *   <dt>FECHA</dt>
 *   <dd>a íris fecha sobre o cartão de derrota do Eco.</dd>
 *   <dt>COBERTO</dt>
 *   <dd>o véu cobre a troca de dimensão enquanto o mundo carrega.</dd>
 *   <dt>ABRE</dt>
 *   <dd>a câmera desliza atrás do herói, olhando a fenda (ou adiante, sem fenda);
 *       shift pula.</dd>
 * </dl>
 * Com a câmera de transformação desligada, só a pintura roda.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VoltaCena {

    private VoltaCena() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses/Cenas");
    /**
     * This identity token claims the camera and screen; encerrar releases both with the same
     * token.
     */
    private static final Object DONO = new Object();
    /** Prioridade da câmera desta cena. */
    private static final int PRIORIDADE = 97;
    private static final int RODIZIO = 906;

    /** Duração da íris fechando. */
    public static final double FECHA_S = 0.42;
    /** Tempo mínimo coberto depois da troca de dimensão. */
    public static final double COBERTO_MIN_S = 0.6;
    /** Tempo máximo coberto esperando o chunk do herói carregar. */
    public static final double COBERTO_MAX_S = 6.0;
    /** Sem troca de dimensão até aqui, a volta se encerra. */
    public static final double SEM_TROCA_S = 5.0;
    /** Duração do plano que abre. */
    public static final double PLANO_S = 2.8;
    /**
     * The bars fade over the last 0.6 s of the opening shot. Both plano and Pintor use this value.
     */
    public static final double FAIXAS_SAEM_S = 0.6;
    /** Tempo em que o véu nasce. */
    public static final double VEU_NASCE_S = 0.5;

    private enum Fase { FECHA, COBERTO, ABRE }

    private static final class Sessao {
        /**
         * Timing is wall-clock nanoTime, not ticks.
         */
        final long inicioNs = System.nanoTime();
        Fase fase;
        long faseNs = inicioNs;
        /**
         * 0 means the dimension has not been left yet. It is set once, on the first tick outside.
         */
        long mudouNs;
        /** A fenda se ela veio (x,y,z) — sem ela, a câmera olha adiante. */
        double[] fenda;
        boolean temFenda;
        boolean pulou;
        boolean fim;
        /** Shift apertado no tique anterior. */
        boolean shiftAntes;
        boolean semCamera;
        /** Quando o cartão de derrota do Eco começou; 0 se não há. */
        long cartaoNs;
        /** O último olho seguro, usado quando a guarda não acha lugar. */
        double[] olho;

        double cartaoIdade() {
            // With no card, the huge age makes the 2.35 s wait in FECHA never hold.
            return cartaoNs == 0L ? Double.MAX_VALUE : (System.nanoTime() - cartaoNs) / 1e9;
        }

        double tempoFase() { return (System.nanoTime() - faseNs) / 1e9; }

        double total() { return (System.nanoTime() - inicioNs) / 1e9; }
    }

    /**
     * Readers copy this into a local once, so a concurrent encerrar setting it to null cannot
     * change the session mid-method.
     */
    private static volatile Sessao ativa;
    public static boolean ativa() {
        Sessao s = ativa;
        return s != null && !s.fim;
    }

    // ================================================================ planejamento

    /** O olho atrás do ombro do herói, olhando o alvo; f vai de 0 a 1 ao longo do plano. */
    static double[][] planoDoEspaco(double[] olho, double[] aponte, double f) {
        // The target is compared with the eye raised 1.6 above the given position.
        double dx = aponte[0] - olho[0], dy = aponte[1] - (olho[1] + 1.6),
                dz = aponte[2] - olho[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double fx, fy, fz;
        if (d < 1e-3) {
            // alvo em cima do olho: olha para +z
            fx = 0; fy = 0; fz = 1; d = 1;
        } else {
            fx = dx / d; fy = dy / d; fz = dz / d;
        }
        // direita horizontal (rolo zero): a cabeça não fica torta
        double rx = -fz, rz = fx;
        double rm = Math.hypot(rx, rz);
        if (rm < 1e-3) { rx = 1; rz = 0; } else { rx /= rm; rz /= rm; }
        double back = Plano.mix(4.2, 5.6, f);
        double side = Plano.mix(1.9, 1.5, f);
        // a altura sobre o olho sobe ao longo do plano
        double altura = Plano.mix(0.6, 0.9, f);
        double[] olhoMundo = { olho[0] - fx * back + rx * side,
                               olho[1] + 1.6 - fy * back + altura,
                               olho[2] - fz * back + rz * side };
        return new double[][]{ olhoMundo, aponte };
    }

    // ================================================================ entrada

    static void recebeu(BossFxVisao v) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The previous session is ended first, releasing its camera and screen claims.
        if (ativa != null) encerrar("recomeço");
        // extra por posição: "fecha" ou não na primeira parte, "fenda" ou não na segunda;
        // a fenda só vale com coordenadas finitas.
        String p0 = v.extra;
        // "fecha;fenda" starts in FECHA with a rift, if the coordinates are finite. A null or
        // other extra starts COBERTO with no rift.
        String[] partes = p0 == null ? new String[0] : p0.split(";");
        Sessao s = new Sessao();
        s.fase = partes.length > 0 && "fecha".equals(partes[0]) ? Fase.FECHA : Fase.COBERTO;
        s.temFenda = partes.length > 1 && "fenda".equals(partes[1])
                && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
        s.fenda = new double[]{ v.x, v.y, v.z };
        try {
            // If reading the config throws, the camera stays on.
            s.semCamera = !ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException e) {
            s.semCamera = false;
        }
        // The card start is read before EcoCena.encerrar, so FECHA can keep painting the card
        // under the iris.
        s.cartaoNs = EcoCena.derrotaDesdeNs();
        ativa = s;

        // a volta toma o lugar da chegada e do eco
        ChegadaCena.encerrar("volta");
        EcoCena.encerrar();

        FightScreen.paint(DONO, RODIZIO, new Pintor(s));
        FightCamera.directVisualOnly(DONO, PRIORIDADE, (partial, dt) -> plano(s));
        LOG.info("[Cenas] volta: {}{}", s.fase == Fase.FECHA ? "a íris fecha" : "véu",
                s.temFenda ? ", fenda no espaço" : ", órbita");
    }

    static void encerrar(String porque) {
        Sessao s = ativa;
        // Clearing ativa and setting fim stops the captured camera and painter closures, which
        // both check them.
        ativa = null;
        FightCamera.release(DONO);
        FightScreen.release(DONO);
        if (s != null) {
            s.fim = true;
            LOG.info("[Cenas] fim da volta ({}), {} s", porque,
                    String.format(Locale.ROOT, "%.1f", s.total()));
        }
    }

    private static void fase(Sessao s, Fase f) {
        s.fase = f;
        s.faseNs = System.nanoTime();
    }

    // ================================================================ tique

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent ev) {
        Sessao s = ativa;
        if (s == null || ev.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer pl = mc.f_91074_;
        if (pl == null || mc.f_91073_ == null) { encerrar("sem mundo"); return; }

        boolean fora = !AbismoCliente.naDimensao();
        // Later ticks back in the dimension do not reset this time.
        if (fora && s.mudouNs == 0L) s.mudouNs = System.nanoTime();
        // shift apertado neste tique (sem tela aberta) pula a volta
        boolean shift = mc.f_91066_.f_92090_.m_90857_() && mc.f_91080_ == null;
        // Only the press edge counts: holding shift does not repeat, and an open screen blocks it.
        boolean shiftApertado = shift && !s.shiftAntes;
        s.shiftAntes = shift;

        switch (s.fase) {
            case FECHA -> {
                // enquanto o cartão do Eco ainda corre, a íris espera
                if (!fora && s.cartaoIdade() < 2.35) {
                    // Pushing faseNs forward each tick makes FECHA_S count from when the card is
                    // 2.35 s old. Leaving the dimension skips straight to COBERTO.
                    s.faseNs = System.nanoTime();   // o tempo da fase não corre
                } else if (s.tempoFase() >= FECHA_S || fora) {
                    fase(s, Fase.COBERTO);
                }
            }
            case COBERTO -> {
                if (!fora) {
                    // total includes the time spent in FECHA.
                    if (s.total() > SEM_TROCA_S) {
                        // sem troca de dimensão, a volta se encerra
                        encerrar("sem troca de dimensão");
                    }
                    return;
                }
                double desdeFora = (System.nanoTime() - s.mudouNs) / 1e9;
                // Chunk coordinates use >> 4. ABRE waits at least 0.6 s after leaving and until
                // the chunk is loaded, but never past 6 s.
                boolean carregado = mc.f_91073_.m_7726_().m_5563_(
                        pl.m_20183_().m_123341_() >> 4, pl.m_20183_().m_123343_() >> 4);
                if (desdeFora < COBERTO_MIN_S || (!carregado && desdeFora < COBERTO_MAX_S)) return;
                fase(s, Fase.ABRE);
                // o herói passa a olhar para a fenda, com o pitch limitado a ±40°
                if (s.temFenda) {
                    float[] dir = Palco.olhar(new double[]{ pl.m_20185_(), pl.m_20188_(), pl.m_20189_() },
                            s.fenda);
                    pl.m_146922_(dir[0]);
                    pl.m_146926_(Math.max(-40f, Math.min(40f, dir[1])));
                    pl.f_19859_ = pl.m_146908_();
                    pl.f_19860_ = pl.m_146909_();
                    pl.m_5616_(dir[0]);
                    pl.f_20883_ = dir[0];
                }
            }
            case ABRE -> {
                // A press in the first 0.4 s is ignored and, being edge-detected, is lost.
                if (shiftApertado && s.tempoFase() > 0.4) s.pulou = true;
                if (s.tempoFase() >= PLANO_S || s.pulou) {
                    encerrar(s.pulou ? "pulou" : "devolveu");
                }
            }
        }
    }

    // ================================================================ câmera

    private static FightCamera.Plan plano(Sessao s) {
        if (s.fim || s.pulou || s.semCamera) return null;       // bypass direto
        if (s.fase != Fase.ABRE) return null;          // só a fase que abre tem câmera
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer pl = mc.f_91074_;
        if (pl == null || mc.f_91073_ == null) return null;
        Vec3 v = pl.m_20318_(mc.m_91296_());
        // sem fenda: olha 60 blocos adiante, na direção do olhar
        double[] aponte = s.temFenda ? s.fenda
                : new double[]{ v.f_82479_ + pl.m_20252_(mc.m_91296_()).f_82479_ * 60,
                                v.f_82480_ + 1.6 + pl.m_20252_(mc.m_91296_()).f_82480_ * 60,
                                v.f_82481_ + pl.m_20252_(mc.m_91296_()).f_82481_ * 60 };
        double progresso = s.tempoFase() / PLANO_S;
        progresso = progresso < 1 ? progresso : 1;
        // This is a smoothstep: progress 0.25 gives f = 0.15625, and 0.5 gives 0.5.
        double f = progresso * progresso * (3 - 2 * progresso);
        double[][] ab = planoDoEspaco(new double[]{ v.f_82479_, v.f_82480_, v.f_82481_ }, aponte, f);
        // a guarda tira o olho de dentro dos blocos; sem lugar seguro, fica o último
        double[] seguro = CameraSegura.guardar(new CenasCamera.MundoCliente(mc.f_91073_, mc.f_91073_), ab[0]);
        // When the guard finds no spot, the last safe eye is reused. With none yet, there is no
        // shot.
        if (seguro == null) seguro = s.olho;
        if (seguro == null) return null;
        s.olho = seguro;
        // The divisor is floored at 1, so an option value of 0 cannot divide by zero.
        float slide = Math.max(1f, mc.f_91066_.m_231837_().m_231551_().floatValue());
        // as faixas saem no fim do plano
        float veu = (float) Math.max(0, Math.min(1, (PLANO_S - s.tempoFase()) / FAIXAS_SAEM_S));
        return new FightCamera.Plan(new Vec3(seguro[0], seguro[1], seguro[2]),
                new Vec3(ab[1][0], ab[1][1], ab[1][2]),
                (float) (Plano.mix(64, 56, f) / slide), 41, veu, 0);
    }

    // ================================================================ telas

    @SubscribeEvent
    public static void telas(ScreenEvent.Opening ev) {
        // esconde as telas de troca de dimensão enquanto a volta ainda cobre
        Sessao s = ativa;
        // Loading screens are cancelled only while the iris or veil still covers.
        if (s == null || s.fim || s.fase == Fase.ABRE) return;
        if (ev.getNewScreen() instanceof ReceivingLevelScreen
                || ev.getNewScreen() instanceof ProgressScreen) {
            ev.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
        if (ativa != null) encerrar("desconectou");
    }

    // ================================================================ pintura

    private static final class Pintor implements FightScreen.Painter {
        final Sessao s;
        Pintor(Sessao s) { this.s = s; }

        @Override public boolean active(float partial) {
            // pulando ou sem câmera, a pintura segue só enquanto a íris abre
            return !s.fim && ativa == s
                    && (s.fase != Fase.ABRE || (!s.pulou && !s.semCamera)
                        || s.tempoFase() <= 0.55);
        }

        @Override public boolean takesOver(float partial) {
            // The screen is taken over only until the bars start fading.
            return active(partial) && (s.fase != Fase.ABRE
                    || (!s.pulou && !s.semCamera && s.tempoFase() < PLANO_S - FAIXAS_SAEM_S));
        }

        @Override public void paint(GuiGraphics g, float partial, int w, int h) {
            switch (s.fase) {
                case FECHA -> {
                    // o cartão do Eco fica por baixo da íris
                    if (s.cartaoNs != 0L) {
                        // The card is painted first so the iris draws over it.
                        EcoCena.pintarDerrota(g, w, h, s.cartaoIdade(), 1.0f);
                    }
                    float k = (float) (1.0 - ChegadaLinha.ss(0, FECHA_S, s.tempoFase()));
                    CenasTela.iris(g, w, h, k);
                }
                case COBERTO -> CenasTela.veu(g, w, h, s.tempoFase(), VEU_NASCE_S);
                case ABRE -> {
                    double tf = s.tempoFase();
                    if (!s.semCamera && !s.pulou) {
                        // as faixas saem no fim do plano
                        float e = (float) Math.max(0, Math.min(1,
                                (PLANO_S - tf) / FAIXAS_SAEM_S));
                        CenasTela.barras(g, w, h, e);
                    }
                    // The 0.55 here matches the limit in active.
                    if (tf < 0.55) CenasTela.iris(g, w, h, (float) ChegadaLinha.iris(tf));
                }
            }
        }
    }
}
