/*
 * Plays the client side of the abyss-room entry cutscene. recebeuFx routes server "sala_"
 * messages, and "sala_entrada" builds a Sessao that is published in the volatile field ativa.
 * While a session is live, the camera plan, the roll handler, the screen painter and the client
 * tick all sample EntradaLinha.quadro at the session's elapsed time. The tick also pins the player
 * along the dive path, fires the timed sounds and watches for a shift-press skip. On
 * "sala_chegou", ChegadaCena either takes over the playing sounds, or the session records the
 * arrival time, waits for terrain and fades out before encerrar releases the camera, screen,
 * animation and sounds.
 */
package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.cliente.SonsEvento;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Cena de entrada na sala do abismo: câmera, sons, tela e trava de movimento no cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaCena {
    private EntradaCena() {}

    /**
     * Identity token passed to FightCamera, FightScreen and FightAnimator, so release and stop
     * calls only undo what this class claimed.
     */
    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 96;
    /**
     * Seconds past the cutscene length (2.4 or 8.0) that the tick waits for "sala_chegou" before
     * ending the session itself, so the full version gives up at t > 28.
     */
    private static final double ESPERA_MAX_S = 20.0;
    /**
     * After arrival, the longest time in seconds the tick waits for the terrain check before it
     * starts the closing fade anyway.
     */
    private static final double TERRENO_MAX_S = 4.0;

    /**
     * Event handlers, the camera lambda and the painter each copy this into a local before use, so
     * an encerrar that nulls it mid-method cannot cause a null dereference.
     */
    private static volatile Sessao ativa;

    /**
     * One playback of the entry scene; each double[] holds an x, y, z triple.
     */
    static final class Sessao {
        final boolean tardio;
        final long inicioNanos = System.nanoTime();

        /**
         * c is the target point, and f, u and r are the forward, up and side unit vectors built in
         * comecar.
         */
        final double[] c;
        final double[] f;
        final double[] u;
        final double[] r;
        /**
         * p0 is the player's position at start, o is the point 300 blocks ahead of c along f, and
         * m is the end of the dive as computed by EntradaLinha.
         */
        final double[] p0;
        final double[] o;
        final double[] m;
        final float yaw;
        final float pitch;
        final Vec3 dirV;

        /**
         * A negative value means "sala_chegou" has not yet been handled without ChegadaCena taking
         * over; once set, the camera plan and roll stop at that time.
         */
        double chegouEm = -1.0;
        /**
         * Session time when the terrain check passed; the closing fade is measured from here.
         */
        double prontoEm = -1.0;
        boolean pulou;
        boolean fim;
        boolean clipeTocado;
        boolean shiftAntes;
        /**
         * Index into the sound table that only moves forward, so each cue is considered at most
         * once.
         */
        int proximoSom;
        int corteAtual;
        final List<SomCena> tocando = new ArrayList<>();

        Sessao(boolean tardio,
               double[] c,
               double[] f,
               double[] u,
               double[] r,
               double[] p0,
               float yaw,
               float pitch) {
            this.tardio = tardio;
            this.c = c;
            this.f = f;
            this.u = u;
            this.r = r;
            this.p0 = p0;
            this.yaw = yaw;
            this.pitch = pitch;
            this.o = new double[]{c[0] + f[0] * 300.0, c[1] + f[1] * 300.0, c[2] + f[2] * 300.0};
            this.m = EntradaLinha.fimDoMergulho(p0, c);
            this.dirV = new Vec3(f[0], f[1], f[2]);
        }

        /**
         * Uses wall-clock nanoTime, so the scene timing does not depend on the tick rate.
         */
        double t() {
            return (System.nanoTime() - inicioNanos) / 1e9;
        }

        /**
         * Used only in the arrival log line, as the expected tunnel-hit time for each variant.
         */
        double bate() {
            return tardio ? 2.3 : 7.86;
        }
    }

    /**
     * Also true while ChegadaCena owns the body, which keeps the input lock in place after this
     * session ends.
     */
    public static boolean ativa() {
        return ativa != null || ChegadaCena.donaDoCorpo();
    }

    static Sessao sessao() {
        return ativa;
    }

    /**
     * Returns null during the first second of the full version, after the end, or for any entity
     * other than the local player. The late variant returns the fixed forward at once.
     */
    public static Vec3 direcao(Player jogador, float parcial) {
        Sessao s = ativa;
        if (s == null) return ChegadaCena.direcaoDoCorpo(jogador);
        if (s.fim || jogador != Minecraft.m_91087_().f_91074_) return null;
        return s.tardio || s.t() >= 1.0 ? s.dirV : null;
    }

    /**
     * Payloads that fail to parse, and unknown ids, are dropped silently.
     */
    static void recebeuFx(String extra) {
        BossFxVisao fx;
        try {
            fx = BossesRede.ler(extra, BossFxVisao.class);
        } catch (RuntimeException ignorado) {
            return;
        }
        if (fx == null || fx.fx == null || !fx.fx.startsWith("sala_")) return;
        switch (fx.fx) {
            case "sala_entrada" -> comecar(fx);
            case "sala_palco" -> ChegadaCena.recebeuPalco(fx);
            case "sala_chegou" -> chegou();
            case "sala_viagem" -> ChegadaCena.recebeuViagem(fx);
            case "sala_revela" -> ChegadaCena.recebeuRevela(fx);
            case "sala_volta" -> VoltaCena.recebeu(fx);
            case "sala_vida" -> EcoCena.recebeuVida(fx);
            case "sala_sem_vidas" -> EcoCena.recebeuSemVidas(fx);
            case "sala_derrota" -> EcoCena.recebeuDerrota(fx);
            case "sala_cancela" -> {
                encerrar();
                ChegadaCena.encerrar("servidor");
            }
            // Leaving does everything a cancel does, and also forgets the stage and ends EcoCena.
            case "sala_saiu" -> {
                encerrar();
                ChegadaCena.encerrar("servidor");
                ChegadaCena.esquecerPalco();
                EcoCena.encerrar();
            }
            default -> {
            }
        }
    }

    /**
     * If ChegadaCena declines or throws, the session stays alive with chegouEm set, and the tick
     * moves on to the terrain wait. Otherwise this session hands off and closes.
     */
    private static void chegou() {
        Sessao s = ativa;
        boolean pronto = false;
        try {
            pronto = ChegadaCena.comecar(s != null && s.pulou);
        } catch (RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .error("cena de chegada não começou: {}", e.toString());
        }
        if (!pronto) {
            if (s != null && s.chegouEm < 0.0) s.chegouEm = s.t();
            return;
        }
        // ChegadaCena can accept even when no entry session exists; there is then nothing to hand
        // over.
        if (s == null) return;
        LoggerFactory.getLogger("DMZ/Bosses/Cenas")
                .info("[Cenas] mergulho: o teleporte veio em {} s (o túnel bate em {})",
                        String.format(Locale.ROOT, "%.2f", s.t()), s.bate());
        ChegadaCena.herdarSons(new ArrayList<>(s.tocando), s.t());
        // The list must be emptied before encerrar, which stops every sound still in tocando.
        s.tocando.clear();
        encerrar();
    }

    private static void comecar(BossFxVisao fx) {
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        if (jogador == null) return;
        // A new entry replaces any running session instead of stacking a second one.
        if (ativa != null) encerrar();

        boolean curta = "tardio".equals(fx.extra);
        Vec3 olhos = jogador.m_20182_();
        // Aims at the target from the player's position raised 0.9 blocks.
        Vec3 ao = new Vec3(fx.x - olhos.f_82479_, fx.y - (olhos.f_82480_ + 0.9), fx.z - olhos.f_82481_);
        // A target closer than 0.01 blocks (squared length under 1e-4) falls back to the look
        // vector, to avoid normalizing a zero vector.
        Vec3 dir = ao.m_82556_() < 1e-4 ? jogador.m_20154_() : ao.m_82541_();
        // The cross product uses world up unless the direction is nearly vertical (|y| > 0.92),
        // where the x axis is used so the result does not collapse to zero.
        Vec3 lado = dir.m_82537_(Math.abs(dir.f_82480_) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 cima = lado.m_82537_(dir).m_82541_();
        // Minecraft yaw convention: for example, dir (0,0,1) gives 0 degrees and dir (-1,0,0)
        // gives atan2(1,0) = 90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        // The clamp keeps rounding from pushing asin out of its domain. The pitch is negated, so
        // looking upward gives a negative pitch.
        double y = Math.max(-1, Math.min(1, dir.f_82480_));
        float pitch = (float) -Math.toDegrees(Math.asin(y));

        Sessao s = new Sessao(curta,
                new double[]{fx.x, fx.y, fx.z},
                arr(dir),
                arr(cima),
                arr(lado),
                arr(olhos),
                yaw,
                pitch);
        // ativa is set before registering the camera and painter, because the painter's active
        // check compares against it.
        ativa = s;
        AbismoCeuRender.aquecer();
        FightCamera.direct(DONO, PRIORIDADE, (t, p) -> plano(s));
        FightScreen.paint(DONO, 900, new Pintor(s));
    }

    private static double[] arr(Vec3 v) {
        return new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
    }

    /**
     * Nulling ativa first stops all handlers, and fim flags the session captured by the camera
     * lambda and the painter. Repeated calls are harmless.
     */
    private static void encerrar() {
        Sessao s = ativa;
        ativa = null;
        FightCamera.release(DONO);
        FightScreen.release(DONO);
        EntradaTela.fechar();
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        if (jogador != null) FightAnimator.stop(jogador.m_19879_(), DONO, FightClock.now());
        if (s != null) {
            for (SomCena som : s.tocando) som.parar();
            s.tocando.clear();
            s.fim = true;
        }
    }

    /**
     * Returning null hands the camera back. Time is clamped to the scene length, so the last frame
     * holds while waiting for arrival.
     */
    private static FightCamera.Plan plano(Sessao s) {
        if (s.fim) return null;
        double t = s.t();
        double curta = s.tardio ? 2.4 : 8.0;
        if (s.chegouEm >= 0.0 && t >= s.chegouEm) return null;
        EntradaLinha.Quadro q = EntradaLinha.quadro(Math.min(t, curta), s.tardio, s.c, s.f, s.u, s.r, s.p0, s.o, s.m);
        // The field of view is divided by this option value, floored at 1, so a scale below 1
        // never widens the view.
        float escala = Math.max(1f, Minecraft.m_91087_().f_91066_.m_231837_().m_231551_().floatValue());
        return new FightCamera.Plan(
                new Vec3(q.pos[0], q.pos[1], q.pos[2]),
                new Vec3(q.alvo[0], q.alvo[1], q.alvo[2]),
                (float) (q.fov / escala),
                q.plano,
                1f,
                (float) (q.tremor * 0.7));
    }

    @SubscribeEvent
    public static void giro(ViewportEvent.ComputeCameraAngles eventoCamera) {
        Sessao s = ativa;
        if (s == null || s.fim || s.chegouEm >= 0 && s.t() >= s.chegouEm) return;
        EntradaLinha.Quadro q = EntradaLinha.quadro(Math.min(s.t(), s.tardio ? 2.4 : 8.0),
                s.tardio, s.c, s.f, s.u, s.r, s.p0, s.o, s.m);
        eventoCamera.setRoll(eventoCamera.getRoll() + (float) q.rolo * FightCamera.rollScale());
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        Sessao s = ativa;
        // Runs only in the END phase. A missing player or level ends the session.
        if (s == null || evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer jogador = mc.f_91074_;
        if (jogador == null || mc.f_91073_ == null) {
            encerrar();
            return;
        }

        double t = s.t();
        double curta = s.tardio ? 2.4 : 8.0;
        tocarSons(s, t);
        // Each sound's volume is stepped to the current time, and the ones that report stopped are
        // dropped from the list.
        s.tocando.removeIf(som -> {
            som.passo(t);
            return som.m_7801_();
        });

        // Edge detection: the skip fires on the tick the shift key goes down with no screen open.
        // It works only once, after 0.5 s, and before arrival.
        boolean agora = mc.f_91066_.f_92090_.m_90857_() && mc.f_91080_ == null;
        if (agora && !s.shiftAntes && !s.pulou && t >= 0.5 && s.chegouEm < 0) {
            s.pulou = true;
            BossesRede.pedir("sala_pular", "");
            for (SomCena som : s.tocando) som.parar();
            s.tocando.clear();
        }
        s.shiftAntes = agora;

        if (s.chegouEm < 0.0) {
            // Before 2.45 s the full version moves the player along the hero path, with a velocity
            // equal to the step to the point 0.05 s ahead. The player then sinks by up to half
            // their height, ramping from t = 1 to 2.45, so at t = 1.725 the sink is a quarter of
            // the height.
            if (!s.tardio && t < curta + 1.0) {
                double[] ao = t < 2.45 ? EntradaLinha.heroi(t, s.p0, s.m) : s.m;
                double[] frente = t < 2.45 ? EntradaLinha.heroi(t + 0.05, s.p0, s.m) : s.m;
                double afunda = jogador.m_20206_() * 0.5
                        * Math.min(1.0, Math.max(0.0, (t - 1.0) / (2.45 - 1.0)));
                jogador.m_6034_(ao[0], ao[1] - afunda, ao[2]);
                jogador.m_20334_(frente[0] - ao[0], frente[1] - ao[1], frente[2] - ao[2]);
            } else {
                jogador.m_20256_(Vec3.f_82478_);
            }
            jogador.m_146922_(s.yaw);
            jogador.m_146926_(s.pitch);
            jogador.m_5616_(s.yaw);
            jogador.f_20883_ = s.yaw;
            jogador.f_19789_ = 0.0F;
            // The flight loop starts once: immediately for the late variant, at t >= 1 otherwise.
            if (!s.clipeTocado && (s.tardio || t >= 1.0)) {
                s.clipeTocado = true;
                FightAnimator.play(jogador.m_19879_(), DONO, 25, FightClock.now(),
                        FightAnimator.loop("voo.p.super_flecha", 3));
            }
            if (t > curta + ESPERA_MAX_S) encerrar();
            return;
        }

        // After arrival, the flight loop is stopped once.
        if (s.clipeTocado) {
            s.clipeTocado = false;
            FightAnimator.stop(jogador.m_19879_(), DONO, FightClock.now());
        }
        // Ready when the chunk column under the player is present and either of the two block
        // checks passes, or when TERRENO_MAX_S has passed since arrival.
        if (s.prontoEm < 0) {
            BlockPos pos = jogador.m_20183_();
            boolean chunk = mc.f_91073_.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            boolean solo = chunk && (mc.f_91073_.m_151562_(pos.m_123342_()) || mc.f_91060_.m_202430_(pos));
            if (solo || t - s.chegouEm > TERRENO_MAX_S) s.prontoEm = t;
        } else if (EntradaLinha.pretoDaChegada(t - s.prontoEm) <= 0.0) {
            encerrar();
        }
    }

    /**
     * The while loop assumes the table is in ascending time order. Cues more than 0.4 s late, such
     * as after a lag spike, are skipped rather than played out of sync. Silenced cues and failures
     * to start are also skipped.
     */
    private static void tocarSons(Sessao s, double t) {
        if (s.pulou) return;
        EntradaLinha.Som[] sons = s.tardio ? EntradaLinha.SONS_CURTA : EntradaLinha.SONS;
        Minecraft mc = Minecraft.m_91087_();
        while (s.proximoSom < sons.length && t >= sons[s.proximoSom].t()) {
            EntradaLinha.Som som = sons[s.proximoSom++];
            if (t - som.t() > 0.4 || SonsEvento.silenciaSomDeCena(som.id())) continue;
            SomCena cena = new SomCena(som);
            try {
                mc.m_91106_().m_120367_(cena);
                s.tocando.add(cena);
            } catch (RuntimeException | LinkageError ignorado) {
            }
        }
    }

    @SubscribeEvent
    public static void entrada(MovementInputUpdateEvent evento) {
        // Clears every movement axis and flag while either scene is active, so keys cannot move
        // the player.
        if (!ativa()) return;
        Input in = evento.getInput();
        in.f_108567_ = 0.0F;
        in.f_108566_ = 0.0F;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
        in.f_108572_ = false;
    }

    @SubscribeEvent
    public static void mao(RenderHandEvent evento) {
        if (ativa != null) evento.setCanceled(true);
    }

    /**
     * Loading screens are suppressed during the teleport so the painter's frame stays on screen.
     */
    @SubscribeEvent
    public static void telas(ScreenEvent.Opening evento) {
        if (ativa == null) return;
        if (evento.getNewScreen() instanceof ReceivingLevelScreen || evento.getNewScreen() instanceof ProgressScreen) {
            evento.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        encerrar();
    }

    /**
     * Draws only while its own session is current and not finished, so a replaced session's
     * painter goes quiet.
     */
    private static final class Pintor implements FightScreen.Painter {
        final Sessao s;

        Pintor(Sessao s) {
            this.s = s;
        }

        @Override
        public boolean active(float parcial) {
            return !s.fim && ativa == s;
        }

        @Override
        public boolean takesOver(float parcial) {
            return !s.fim && ativa == s;
        }

        @Override
        public void paint(GuiGraphics g, float parcial, int largura, int altura) {
            double t = s.t();
            // In the fade phase the screen is black, with alpha taken from pretoDaChegada.
            if (s.prontoEm >= 0.0) {
                faixa(g, largura, altura, EntradaLinha.pretoDaChegada(t - s.prontoEm));
                return;
            }
            // After arrival or a skip, the screen is solid black until the terrain check passes.
            if (s.chegouEm >= 0.0 || s.pulou) {
                g.m_280509_(0, 0, largura, altura, 0xFF000000);
                return;
            }

            EntradaLinha.Quadro q = EntradaLinha.quadro(Math.min(t, s.tardio ? 2.4 : 8.0),
                    s.tardio, s.c, s.f, s.u, s.r, s.p0, s.o, s.m);
            // Each letterbox bar is 11.875% of the height, so 1080 pixels gives round(128.25) =
            // 128.
            int barra = Math.round(altura * 0.11875f);

            if (q.vinheta > 0 && FightScreen.effects()) FightScreen.vignette(g, largura, altura, (float) q.vinheta);
            if (q.clarao > 0.004 && FightScreen.effects() && !hideFlash()) {
                // Flash alpha is capped at 0.45, which is 115 out of 255, and shifted into the top
                // byte of the colour.
                int a = (int) Math.round(Math.min(0.45, q.clarao) * 255);
                g.m_280509_(0, 0, largura, altura, a << 24 | 0x8561FF);
            }

            // The first 0.13 s is fully black.
            if (t < 0.13) g.m_280509_(0, 0, largura, altura, 0xFF000000);
            if (q.impacto) {
                // Impacts after one second use the rift variant; earlier ones use a frame centred
                // on the screen.
                if (t > 1.0) CenasTela.impactoDaFenda(g, largura, altura);
                else FightScreen.impactFrame(g, largura, altura, largura * 0.5f, altura * 0.5f);
            }

            // barras de cinema em cima e embaixo
            g.m_280509_(0, 0, largura, barra, 0xFF000000);
            g.m_280509_(0, altura - barra, largura, altura, 0xFF000000);

            if (q.preto > 0.0) g.m_280509_(0, 0, largura, altura, 0xFF000000);
        }

        private void faixa(GuiGraphics g, int largura, int altura, double a) {
            // Clamps a to 0..1 before scaling to 0..255. Shifting into the alpha byte with zero
            // RGB gives black.
            int alpha = (int) Math.round(Math.max(0, Math.min(1, a)) * 255);
            if (alpha > 0) g.m_280509_(0, 0, largura, altura, alpha << 24);
        }

        /**
         * Reads a client option, and treats any failure to read it as not hiding.
         */
        private boolean hideFlash() {
            try {
                return Minecraft.m_91087_().f_91066_.m_231935_().m_231551_();
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    /**
     * A sound with no attenuation whose volume is driven by passo from the client tick rather than
     * by its own tick.
     */
    static final class SomCena extends AbstractTickableSoundInstance {
        private final EntradaLinha.Som som;

        SomCena(EntradaLinha.Som som) {
            super(SoundEvent.m_262824_(new ResourceLocation("dragonminez", som.id())),
                    SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.som = som;
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            // A sound that fades in starts almost silent, so nothing is heard at full volume
            // before the first passo.
            this.f_119573_ = som.fadeIn() > 0.0 ? 0.001F : som.vol();
            this.f_119574_ = som.tom();
        }

        /**
         * The gain ramps from 0 to 1 over fadeIn, stops at ateS and fades out linearly over the
         * last fadeOut seconds. For example, with fadeIn 0.5 at 0.25 s elapsed the gain is 0.5,
         * and with ateS 3 and fadeOut 1 at 2.5 s it is 0.5.
         */
        void passo(double t) {
            double decorrido = t - som.t();
            float ganho = 1.0F;
            if (som.fadeIn() > 0.0) ganho = (float) Math.min(1.0, decorrido / som.fadeIn());
            if (som.ateS() > 0.0) {
                double restante = som.ateS() - decorrido;
                if (restante <= 0.0) {
                    m_119609_();
                    return;
                }
                if (som.fadeOut() > 0.0 && restante < som.fadeOut()) ganho *= (float) (restante / som.fadeOut());
            }
            this.f_119573_ = Math.max(0.001F, som.vol() * ganho);
        }

        void parar() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }

    /**
     * Gives the current frame only while the scene is still playing unclamped. Otherwise,
     * including after arrival, a skip or the end, it returns null.
     */
    static EntradaLinha.Quadro quadroAgora() {
        Sessao s = ativa;
        if (s == null || s.fim || s.chegouEm >= 0.0 || s.pulou) return null;
        double t = s.t();
        double curta = s.tardio ? 2.4 : 8.0;
        if (t > curta) return null;
        return EntradaLinha.quadro(t, s.tardio, s.c, s.f, s.u, s.r, s.p0, s.o, s.m);
    }
}
