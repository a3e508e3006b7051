package com.dragonminez.champions.invasao.cliente.cena;

import com.dragonminez.champions.bosses.cliente.fx.mundo.CorrentesFx;
import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicClient;
import com.dragonminez.champions.invasao.InvasaoTempoCena;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// Cena cinematografica da invasao no cliente: chegada do comandante e golpe final. Dirige a camera,
/// desenha as faixas e o titulo na tela, toca a trilha e desenha os efeitos no mundo. Termina pelo
/// servidor, ao sair, ao trocar de jogador ou com Shift.
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class InvasaoCenaCliente {

    /**
     * em is in seconds of scene, and tom is the pitch.
     */
    private record Som(double em, String id, float volume, float tom) {}

    private record Cena(String id, ClientLevel nivel, long desde, long duracaoMs,
                        Vec3 foco, int entidade, String nome, String exercito,
                        JsonArray jogadores, boolean chegada) {

        double t() {
            // The fraction of elapsed duration is computed in double. For a 2000 ms scene, 1e9 ns
            // elapsed gives 0.5.
            return InvasaoTempoCena.segundos((System.nanoTime() - desde) / (duracaoMs * 1.0e6), chegada);
        }

        boolean venceuTempo() {
            return System.nanoTime() - desde >= duracaoMs * 1_000_000L;
        }
    }

    /// Dono das sessoes de camera, tela e animacao abertas pela cena.
    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 58;

    /// Instante, em segundos de cena, em que o comandante pousa.
    private static final double POUSO = 3.2;
    /**
     * The first cut of the arrival, in seconds of scene.
     */
    private static final double CORTE = 1.5;
    /**
     * The end of the descent interpolation in the arrival, in seconds of scene.
     */
    private static final double JOGO = 4.4;

    private static final double[] COLUNA = FxMat.hexL(0xE8304A);
    private static final double[] COLUNA_NUCLEO = FxMat.hexL(0xFFC8BC);
    private static final double[] POUSO_COR = FxMat.hexL(0xFF6A5E);
    private static final double[] IMPACTO_COR = FxMat.hexL(0xFFB98A);

    /// Trilha da chegada do comandante, em segundos de cena.
    private static final Som[] SONS_CHEGADA = {
            new Som(0.10, "ship_landing_open", 0.90f, 0.60f),
            new Som(0.80, "champions_explosion_build", 0.50f, 1.00f),
            new Som(1.49, "champions_fall_whoosh", 0.55f, 0.80f),
            new Som(3.18, "champions_ground_impact", 0.95f, 0.80f),
            new Som(POUSO, "halloween_boom_sub", 0.75f, 1.00f),
            new Som(3.30, "amanhecer_cartao", 0.65f, 1.00f)
    };

    /// Trilha do golpe final, em segundos de cena.
    private static final Som[] SONS_FINAL = {
            new Som(0.00, "champions_orbs_converge", 0.90f, 0.80f),
            new Som(1.74, "champions_genki_fire", 1.00f, 1.00f),
            new Som(2.20, "champions_ultimate_explosion", 0.75f, 1.00f),
            new Som(2.20, "amanhecer_impacto_quadro", 0.80f, 1.00f),
            new Som(2.20, "halloween_boom_sub", 0.85f, 1.00f)
    };

    private static Cena cena;
    /// Estado da tecla de Shift no tick anterior, para so pular no aperto.
    private static boolean shiftAntes;
    /// A camera e a tela estao tomadas pela cena neste momento.
    private static boolean dirigindo;
    /// Indice do proximo som da trilha.
    private static int som;
    /// Quadros de impacto ja desenhados no golpe final.
    private static int impactos;

    static {
        InvasaoCliente.ouvir("fx:comandante_chega", j -> iniciar(j, true));
        InvasaoCliente.ouvir("fx:golpe_final", j -> iniciar(j, false));
        /// O servidor encerra a cena pelo id.
        InvasaoCliente.ouvir("fx:cena_fim", j -> {
            // End messages for another scene id are ignored, so a late end from an earlier scene
            // cannot cut the current one.
            if (cena != null && j.has("id") && cena.id.equals(j.get("id").getAsString())) {
                parar();
            }
        });
        InvasaoCliente.ouvir("sair", j -> parar());

        /// Os efeitos da cena sao desenhados no mundo, na dimensao da cena.
        MundoFxRender.extraAposPack(new MundoFxRender.Extra() {
            @Override
            public boolean ativo(String dim) {
                return ativa() && cena.nivel.m_46472_().m_135782_().toString().equals(dim);
            }

            @Override
            public void desenhar(PincelFx p, String dim, long agoraMs, float parcial) {
                efeitos(p);
            }
        });
    }

    private InvasaoCenaCliente() {
    }

    private static void iniciar(JsonObject j, boolean chegada) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || GalacticCinematicClient.presenting() || !j.has("id")) {
            return;
        }
        String id = j.get("id").getAsString();
        if (cena != null && id.equals(cena.id)) {
            // A repeated start for the same id is ignored, so sounds and camera do not restart.
            return; // a mesma cena ja esta rodando
        }
        long duracao = j.get("duracaoMs").getAsLong();
        // The upper bound is Long.MAX_VALUE / 1_000_000, so duracaoMs * 1_000_000L in venceuTempo
        // stays below 9_223_372_036_854_775_807. The lower bound keeps the divisor in t() from
        // being zero.
        if (duracao < 1L || duracao > 9_223_372_036_854L) {
            return; // fora desse intervalo a conversao para nanossegundos estouraria
        }
        Cena nova = new Cena(id, mc.f_91073_, System.nanoTime(), duracao,
                InvasaoCeu.posicao(j), j.get("eid").getAsInt(),
                j.has("nome") ? j.get("nome").getAsString() : "",
                InvasaoCeu.exercito(), j.getAsJsonArray("q"), chegada);
        // parar runs after the new scene is built and before it is stored, because it clears cena.
        // It releases the old camera and screen sessions and stops the old commander's animation,
        // since the new scene reuses DONO.
        parar();
        cena = nova;
        // This starts from the key's current state, so a Shift already held when the scene begins
        // does not skip it at once.
        shiftAntes = mc.f_91066_.f_92090_.m_90857_();
        som = 0;
        impactos = 0;
        if (cameraLigada()) {
            dirigir();
        }
        /// Na chegada o comandante fica de bracos cruzados enquanto a cena dura.
        if (chegada) {
            FightAnimator.play(nova.entidade, DONO, 7, FightClock.tick(),
                    FightAnimator.loop("bf.gt.bracos_cruzados", 2));
        }
    }

    @SubscribeEvent
    public static void atualizarCena(TickEvent.ClientTickEvent e) {
        // Only the END phase is handled, so each tick is counted once.
        if (e.phase != TickEvent.Phase.END || cena == null) {
            return;
        }
        // This ends the scene once its time runs out, the level changes, the player is gone or the
        // galactic cinematic takes over.
        if (!ativa() || GalacticCinematicClient.presenting()) {
            parar();
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        /// Shift pula a cena, so quando nenhuma tela esta aberta.
        boolean shift = mc.f_91066_.f_92090_.m_90857_() && mc.f_91080_ == null;
        if (shift && !shiftAntes) {
            JsonObject j = new JsonObject();
            j.addProperty("id", cena.id);
            // The skip is sent to the server, but the scene stops locally without waiting for
            // fx:cena_fim.
            InvasaoCliente.enviar("pular_cena", j);
            parar();
            return;
        }
        shiftAntes = shift;
        /// A opcao de camera pode mudar no meio da cena.
        if (cameraLigada() != dirigindo) {
            if (dirigindo) {
                soltarCamera();
            } else {
                dirigir();
            }
        }
        Som[] sons = cena.chegada ? SONS_CHEGADA : SONS_FINAL;
        double t = cena.t();
        /// Toca todos os sons cujo instante ja passou.
        while (som < sons.length && sons[som].em <= t) {
            Som s = sons[som++];
            // Attenuation NONE with relative position at the origin plays the sound at the
            // listener, wherever the commander is.
            mc.m_91106_().m_120367_(new SimpleSoundInstance(
                    ResourceLocation.fromNamespaceAndPath("dragonminez", s.id),
                    SoundSource.HOSTILE, s.volume, s.tom, SoundInstance.m_235150_(),
                    false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
        }
    }

    private static boolean ativa() {
        Minecraft mc = Minecraft.m_91087_();
        // The level is compared by identity, so a dimension change or reconnect ends the scene
        // even when the same id would match.
        return cena != null && mc.f_91074_ != null && cena.nivel == mc.f_91073_ && !cena.venceuTempo();
    }

    @SubscribeEvent
    public static void saiuCena(ClientPlayerNetworkEvent.LoggingOut e) {
        parar();
    }

    @SubscribeEvent
    public static void trocouCena(ClientPlayerNetworkEvent.Clone e) {
        parar();
    }

    /// Desligada, a cena ainda roda (efeitos, sons), mas a camera nao e tomada.
    private static boolean cameraLigada() {
        return ConfigManager.getUserConfig().getTransformationCameraEnabled();
    }

    private static void dirigir() {
        dirigindo = true;
        FightCamera.direct(DONO, PRIORIDADE, InvasaoCenaCliente::plano);
        FightScreen.paint(DONO, PRIORIDADE, new FightScreen.Painter() {
            @Override
            public boolean active(float parcial) {
                return ativa();
            }

            @Override
            public boolean takesOver(float parcial) {
                return ativa();
            }

            @Override
            public void paint(GuiGraphics g, float agora, int w, int h) {
                tela(g, w, h);
            }
        });
    }

    private static void soltarCamera() {
        dirigindo = false;
        FightCamera.release(DONO);
        FightScreen.release(DONO);
    }

    private static void parar() {
        Cena c = cena;
        cena = null;
        // Sessions are released only if they were taken, so with the camera option off nothing is
        // released.
        if (dirigindo) {
            soltarCamera();
        }
        // Only the arrival starts an animation, so only it stops one.
        if (c != null && c.chegada) {
            FightAnimator.stop(c.entidade, DONO, FightClock.tick());
        }
    }

    /// Tempo da cena de chegada enquanto ela roda; senao, o tempo recebido.
    static double tempoChegada(double desdeAto) {
        return cena != null && cena.chegada && ativa() ? cena.t() : desdeAto;
    }

    private static FightCamera.Plan plano(float agora, float parcial) {
        if (!ativa()) {
            // No plan is returned while the scene is inactive.
            return null;
        }
        Cena c = cena;
        double t = c.t();
        Vec3 foco = c.foco;
        Vec3 olho;
        double fov;
        double tremor;
        int corte;
        // Each shot sets its own corte, so the value passed to the plan changes at every cut.
        if (c.chegada && t < CORTE) {
            /// Plano aberto olhando a nave estacionada no ceu.
            olho = foco.m_82520_(34.0, 2.0, 26.0);
            foco = InvasaoCeu.estacionada(foco).m_82520_(0.0, -8.0, 0.0);
            fov = FxMat.lerp(52.0, 40.0, t / CORTE);
            tremor = 0.0;
            corte = 1;
        } else if (c.chegada) {
            /// Plano baixo acompanhando a descida ate o pouso, com tremor no impacto.
            double u = FxMat.su((t - CORTE) / (JOGO - CORTE));
            double a = FxMat.lerp(0.9, 1.25, u);
            double d = FxMat.lerp(14.0, 7.5, u);
            olho = foco.m_82520_(Math.cos(a) * d, 0.9, Math.sin(a) * d);
            // The focus drops from 46 to 2.9 blocks over 1.7 s after CORTE, so it reaches the
            // ground at 1.5 + 1.7 = 3.2 s, which is POUSO.
            double y = FxMat.lerp(46.0, 2.9, FxMat.ss(0.0, 1.7, t - CORTE));
            foco = foco.m_82520_(0.0, y, 0.0);
            fov = FxMat.lerp(64.0, 42.0, u);
            tremor = 1.9 * FxMat.soco(t, POUSO, 0.020, 0.40);
            corte = 2;
        } else if (t < 2.2) {
            /// Orbita em volta do alvo durante a carga do golpe.
            double u = FxMat.sat(t / 2.2);
            // The angle spans 0.4 to 2.8 rad, the same curve roloCena uses for its roll during the
            // charge, so orbit and tilt stay in step.
            double a = FxMat.lerp(0.4, 2.8, FxMat.su(u));
            double r = FxMat.lerp(19.0, 16.0, u);
            olho = foco.m_82520_(Math.cos(a) * r, FxMat.lerp(9.0, 7.0, u), Math.sin(a) * r);
            foco = foco.m_82520_(0.0, FxMat.lerp(5.6, 2.4, FxMat.su(u)), 0.0);
            fov = FxMat.lerp(58.0, 46.0, u);
            tremor = 0.06;
            corte = 3;
        } else {
            /// Plano fixo do impacto, com o foco subindo e tremor no golpe.
            double u = FxMat.sat((t - 2.2) / 1.6);
            olho = foco.m_82520_(13.0, 2.2, 11.0);
            foco = foco.m_82520_(0.0, 2.0 + 3.0 * u, 0.0);
            fov = 48.0 + 10.0 * FxMat.soco(t, 2.2, 0.020, 0.40);
            tremor = 2.2 * FxMat.soco(t, 2.2, 0.020, 0.50) + 0.03;
            corte = 4;
        }
        /// O fov do plano e relativo ao fov configurado pelo jogador.
        float base = Minecraft.m_91087_().f_91066_.m_231837_().m_231551_().intValue();
        return new FightCamera.Plan(olho, foco, (float) (fov / base), 8250 + corte, 1.0f,
                (float) (0.40 * tremor) * FightCamera.cameraScale());
    }

    /// Inclinacao (roll) da camera ao longo da cena.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void roloCena(ViewportEvent.ComputeCameraAngles e) {
        if (!dirigindo || !ativa()) {
            return;
        }
        double t = cena.t();
        double r;
        if (cena.chegada) {
            r = t < CORTE
            ? FxMat.lerp(-7.0, -5.0, t / CORTE)
            : FxMat.lerp(-9.0, -3.0, (t - CORTE) / (JOGO - CORTE));
        } else {
            r = t < 2.2 ? 8.0 * Math.sin(FxMat.lerp(0.4, 2.8, FxMat.su(t / 2.2))) : -4.0;
        }
        // This adds to the roll other handlers have already set, scaled by the camera weight. LOW
        // priority makes it run after normal-priority handlers.
        e.setRoll(e.getRoll() + (float) (r * FightCamera.rollScale() * FightCamera.weight()));
    }

    /// Esconde a mao do jogador enquanto a cena dirige a camera.
    @SubscribeEvent
    public static void maoCena(RenderHandEvent e) {
        if (dirigindo && ativa()) {
            e.setCanceled(true);
        }
    }

    /// Faixas pretas, titulo do comandante na chegada, quadro de impacto no golpe final e a dica de pular.
    private static void tela(GuiGraphics g, int w, int h) {
        Cena c = cena;
        if (c == null) {
            return;
        }
        // For example, h = 480 gives two bars of 57 pixels.
        int margem = Math.round(h * 0.11875f);
        double t = c.t();
        g.m_280509_(0, 0, w, margem, 0xFF000000);
        g.m_280509_(0, h - margem, w, h, 0xFF000000);
        if (c.chegada && !c.nome.isEmpty()) {
            // The name fades in from 3.30 to 3.44 s, together with the sound at 3.30, and fades
            // out from 4.22 to 4.38 s.
            float alfa = (float) (FxMat.ss(3.3, 3.44, t) * (1.0 - FxMat.ss(4.220000000000001, 4.380000000000001, t)));
            if (alfa > 0.005f) {
                float k = FightScreen.fit(Component.m_237113_(c.nome), 2.2f, w * 0.43f);
                MutableComponent nome = Component.m_237113_(c.nome.toUpperCase(Locale.ROOT))
                        .m_130948_(FightScreen.style());
                ChampionsTitleText.draw(g, nome.m_7532_(), w * 0.71875f, h * 0.3963f, k, 0xFFE4E8,
                        0xE8304A, 0x1A0408, alfa, true);
                /// Patente e exercito abaixo do nome.
                FightScreen.label(g,
                        FightScreen.text("invasao.ato.comandante").m_6881_().m_130946_(" · ").m_7220_(
                                FightScreen.text("invasao.exercito." + c.exercito)),
                        w * 0.71875f, h * 0.5481f, 0.82f, 0xF4E3DC, 0x1A0408, alfa * 0.92f);
            }
        } else if (!c.chegada && t >= 2.205 && t < 2.34 && impactos < 2) {
            FightScreen.impactFrame(g, w, h, w * 0.5f, h * 0.5f);
            impactos++;
        }

        Component dica = FightScreen.text("gui.dragonminez.invasao.pular", FightScreen.key(Minecraft.m_91087_().f_91066_.f_92090_));
        FightScreen.label(g, dica, w * 0.5f, h - margem * 0.53f, 0.75f, 0xF4E3DC, 0x1A0408, 0.88f);
    }

    /// Efeitos de mundo: na chegada, a coluna da escotilha ao chao e o anel do pouso; no golpe final,
    /// as correntes, o feixe e o anel do impacto.
    private static void efeitos(PincelFx p) {
        Cena c = cena;
        if (c == null || !ativa()) {
            return;
        }
        double t = c.t();
        if (c.chegada) {
            // The column fades in from 0.4 to 0.9 s and fades out over 0.5 s after POUSO, peaking
            // at 0.80.
            double a = FxMat.ss(0.4, 0.9, t) * (1.0 - FxMat.ss(POUSO, POUSO + 0.5, t)) * 0.80;
            if (a > 0.003) {
                Vec3 boca = InvasaoTempoCena.escotilha(InvasaoCeu.estacionada(c.foco));
                double[][] pts = {InvasaoCeu.xyz(boca), InvasaoCeu.xyz(c.foco)};
                p.glow(pts, 2, i -> 2.40, i -> a * 0.42, COLUNA[0], COLUNA[1], COLUNA[2], false);
                p.nucleo(pts, 2, i -> 0.52, i -> a, COLUNA_NUCLEO[0], COLUNA_NUCLEO[1], COLUNA_NUCLEO[2], false, true);
            }
            // The age is negative before POUSO, so anel draws nothing until the landing. It then
            // grows from 2 to 28 blocks over 1.2 s.
            anel(p, c.foco, t - POUSO, 1.2, 2.0, 26.0, POUSO_COR);
        } else {
            double queda = FxMat.ss(1.9, 2.2, t);
            // The fade has a 0.12 s time constant. At 0.12 s after the hit it is about 0.37, and
            // at 0.36 s about 0.05.
            double apaga = t <= 2.2 ? 1.0 : Math.exp(-(t - 2.2) / 0.12);
            // As queda reaches 1, the chains drop to 25 % of their intensity.
            InvasaoGolpeCliente.correntes(p, c.jogadores, c.foco, 1.0, t, apaga * (1.0 - 0.75 * queda), 1.0f);
            CorrentesFx.lancaMundial(p, InvasaoCeu.xyz(c.foco.m_82520_(-0.9, 9.5, -2.5)),
                    InvasaoCeu.xyz(c.foco.m_82520_(-0.15, 2.05, -0.2)), 1.0, 1.0, queda, apaga, t);
            anel(p, c.foco, t - 2.2, 1.2, 3.0, 30.0, IMPACTO_COR);
        }
    }

    /// Anel que se expande no chao a partir do centro e some ao longo da duracao.
    private static void anel(PincelFx p, Vec3 c, double idade, double duracao,
                      double inicio, double alcance, double[] cor) {
        if (idade < 0 || idade >= duracao) {
            return;
        }
        // The radius runs from inicio to inicio + alcance. The impact ring goes from 3 to 33
        // blocks.
        double raio = inicio + alcance * FxMat.eout(idade / duracao);
        double alfa = 1.0 - idade / duracao;
        double[][] pts = new double[64][];
        for (int i = 0; i < pts.length; i++) {
            double a = i * 2 * Math.PI / pts.length;
            pts[i] = InvasaoCeu.xyz(c.m_82520_(Math.cos(a) * raio, 0.1, Math.sin(a) * raio));
        }
        p.glow(pts, pts.length, i -> 0.85, i -> alfa * 0.44, cor[0], cor[1], cor[2], true);
        p.nucleo(pts, pts.length, i -> 0.08, i -> alfa * 0.82, cor[0], cor[1], cor[2], true, true);
    }
}
