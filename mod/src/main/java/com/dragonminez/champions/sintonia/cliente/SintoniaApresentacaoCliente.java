/*
 * Stages the client side of the sintonia scenes from server cues and live state. deixa takes each
 * cue, may hold an "abre" until the curtain opens, loads the script, feeds the Diretor, runs the
 * firings it returns (poses, sounds, music, camera kicks) and registers a camera plan. On every
 * HUD post-render, desenhar folds any new live state from SintoniaCliente into the vessel, card
 * and guide, steps the Diretor, and paints eye, flash and letterbox effects, the card with its
 * guide strip, a signal and a caption with Whis's portrait. All state is static and shared, and
 * the toggles in chaves gate almost every path. soltar and saiuDoMundo reset that state, releasing
 * the camera and poses registered under DONO.
 */
package com.dragonminez.champions.sintonia.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.fala.LegendaFala;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.missoes.cliente.MissoesRetratos;
import com.dragonminez.champions.sagamotor.cliente.TextoRacaCliente;
import com.dragonminez.champions.salas.cortina.CortinaMenteCliente;
import com.dragonminez.champions.sintonia.apresentacao.ApresentacaoChaves;
import com.dragonminez.champions.sintonia.apresentacao.CartaoAnim;
import com.dragonminez.champions.sintonia.apresentacao.Diretor;
import com.dragonminez.champions.sintonia.apresentacao.GuiaAbertura;
import com.dragonminez.champions.sintonia.apresentacao.IconesSintonia;
import com.dragonminez.champions.sintonia.apresentacao.Roteiro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaHudPintor;
import com.dragonminez.champions.sintonia.apresentacao.TelaPintor;
import com.dragonminez.champions.sintonia.apresentacao.TextosSintonia;
import com.dragonminez.champions.sintonia.apresentacao.VasoEstado;
import com.dragonminez.champions.sintonia.apresentacao.VivoQuadro;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Client-side staging of the sintonia scenes: cues, camera, card and captions. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SintoniaApresentacaoCliente {
    private SintoniaApresentacaoCliente() {}

    /** Overlay frame area of the card. */
    public static final String AREA = "sintonia_cartao";
    /** Portrait id of Whis. */
    public static final String CORPO_WHIS = "dragonminez:saga_whis";

    /**
     * Identity key under which this class registers its camera plan and Whis poses with
     * FightCamera and FightAnimator, and with which soltar and desenhar later release them.
     */
    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 34; // camera priority of the scene
    private static final int PRIORIDADE_CORPO = 44; // animation priority of the scripted poses

    /**
     * Starts as DESLIGADO and returns to it on logout. It is volatile, so a write from one thread
     * is seen by reads on any other.
     */
    private static volatile ApresentacaoChaves chaves = ApresentacaoChaves.DESLIGADO;

    private static final Diretor DIRETOR = new Diretor();
    private static final VasoEstado VASO = new VasoEstado();
    private static final CartaoAnim CARTAO = new CartaoAnim();
    private static final GuiaAbertura GUIA = new GuiaAbertura();
    /**
     * Routes every card, guide and HUD text lookup through I18n with the given key and format
     * arguments.
     */
    private static final TextosSintonia TEXTOS = (chave, args) -> I18n.m_118938_(chave, args);

    /**
     * Last live state object folded in. It is compared by reference, so a new object is refolded
     * even if its content is unchanged.
     */
    private static JsonObject ultimoVivo;
    /**
     * Last non-empty frame parsed from the live state. It decides whether the card draws as a
     * prova or a lesson, and its id, seal and outcome.
     */
    private static VivoQuadro quadro = VivoQuadro.VAZIO;
    /**
     * Entity id of Whis, where -1 means unknown. Poses, camera focus and the caption portrait all
     * depend on it. Only cues with a non-negative id overwrite it, so later cues without one keep
     * the last value.
     */
    private static int whisId = -1;
    /**
     * Set when the script has been loaded. Cleared on logout so the next cue loads it again.
     */
    private static boolean roteiroLido;
    /**
     * Tracks whether plano is registered with FightCamera, so registration and release each happen
     * once per scene.
     */
    private static boolean cameraRegistrada;
    /** When the last "fecha" cue arrived. */
    private static long fechaEm = Long.MIN_VALUE / 2;
    /** Music and layer requested by the scene; cleared when it ends. */
    private static String musica = "";
    private static int camada;

    /** Exit time announced to the curtain when a scene closes. */
    static final long SAIDA_SALA_MS = 1_500L;

    /**
     * The single held "abre" cue. A newer held cue replaces it, and a "fecha" or a logout discards
     * it.
     */
    private static Guardada guardada;

    /* ---------------- resolved toggles ---------------- */

    public static ApresentacaoChaves chavesAtuais() {
        return chaves;
    }

    static Diretor diretor() {
        return DIRETOR;
    }

    public static String musicaPedida() {
        return musica;
    }

    public static int camadaPedida() {
        return camada;
    }

    /**
     * Switching the presentation or its staging off releases everything the scene holds right
     * away, including any camera plan and poses.
     */
    public static void chaves(int bits) {
        chaves = ApresentacaoChaves.de(bits);
        if (!chaves.ativo() || !chaves.encenacao()) {
            soltar();
        }
    }

    /* ---------------- sim cues ---------------- */

    public static void deixa(String sessao, String id, int deixa, int total, int whisId, float lentidao) {
        // Scene end clears session context, whatever else the server sent.
        if ("fecha".equals(id)) {
            // desenhar reads this time to treat a final state arriving within 3 s as the end of
            // the card.
            fechaEm = System.currentTimeMillis();
            // Dropping the held cue means a curtain opening after the close replays nothing.
            guardada = null;
            // Announce the exit to the curtain before anything else.
            CortinaMenteCliente.preverSaida(SAIDA_SALA_MS);
        }
        // This gate sits after the "fecha" bookkeeping, so the curtain still hears about the exit
        // when the presentation is off.
        if (!chaves.ativo() || !chaves.encenacao()) return;
        // While the curtain holds the scene, "abre" waits for it to open.
        if ("abre".equals(id) && CortinaMenteCliente.segurandoCena()) {
            // The whole cue is kept so tocarGuardada can replay it through deixa with the same
            // arguments.
            guardada = new Guardada(sessao, id, deixa, total, whisId, lentidao);
            if (whisId >= 0) {
                CortinaMenteCliente.esperarWhis(whisId);
            }
            // The curtain calls tocarGuardada when it opens. Because guardada is cleared before
            // the replay, a curtain that still holds the scene makes the cue be stored again
            // instead of looping.
            CortinaMenteCliente.aoAbrir(SintoniaApresentacaoCliente::tocarGuardada);
            CortinaMenteCliente.comecouAqui();
            return;
        }
        // Any other cue first plays a held "abre".
        if (!"abre".equals(id) && !"fecha".equals(id)) {
            // Playing the held opening first means the Diretor always sees "abre" before the cue
            // that follows it.
            tocarGuardada();
        }
        // The script is loaded on the first cue and again on every "abre", so each new scene reads
        // the current resource.
        if (!roteiroLido || "abre".equals(id)) lerRoteiro();
        // Only the outcome cues set the return delay. It is computed after the script load so the
        // farewell cue's duration is available.
        if ("sucesso".equals(id) || "falha".equals(id)) preverVolta(sessao, id);
        if (whisId >= 0) {
            SintoniaApresentacaoCliente.whisId = whisId;
        }
        final long agora = System.currentTimeMillis();
        // "fecha" releases the scene and never reaches the Diretor.
        if ("fecha".equals(id)) {
            soltar();
            return;
        }
        // A new scene starts with no music request and layer 0, so a negative music layer counts
        // up from 0.
        if ("abre".equals(id)) {
            musica = "";
            camada = 0;
        }

        // The cue and the firings it triggers share one timestamp.
        DIRETOR.deixa(sessao, id, deixa, total, lentidao, agora);
        executar(agora);
        // The plan is registered once while the Diretor is active. desenhar releases it when the
        // Diretor goes inactive.
        if (!cameraRegistrada && DIRETOR.ativa()) {
            FightCamera.directVisualOnly(DONO, PRIORIDADE, SintoniaApresentacaoCliente::plano);
            cameraRegistrada = true;
        }
    }

    /** An "abre" cue held until the curtain opens. */
    private record Guardada(String sessao, String id, int deixa, int total, int whis, float lentidao) {}

    /** Plays the held cue, if any. */
    static void tocarGuardada() {
        // The field is read into a local, then cleared before the replay, so a re-entrant deixa
        // cannot play the same cue twice.
        Guardada g = guardada;
        if (g == null) {
            return;
        }
        guardada = null;
        deixa(g.sessao(), g.id(), g.deixa(), g.total(), g.whis(), g.lentidao());
    }

    /** Tells the curtain how long to wait before the world returns after the
     * outcome: at least 1.5 s, or the farewell cue's duration plus 600 ms. */
    private static void preverVolta(String sessao, String id) {
        // Example: a 2.0 s farewell gives 2000 + 600 = 2600 ms, which is above 1500. A 0.5 s one
        // gives 1100, so 1500 stays. A failed script lookup also leaves 1500.
        long espera = SAIDA_SALA_MS;
        try {
            Roteiro.Deixa roteiro = DIRETOR.roteiro().deixa(sessao, id);
            if (chaves.despedida() && roteiro != null && roteiro.dur() > 0) {
                espera = Math.max(espera, Math.round(roteiro.dur() * 1000.0f) + 600);
            }
        } catch (RuntimeException ignored) {}
        CortinaMenteCliente.preverSaida(espera);
    }

    private static void soltar() {
        // Clears the Diretor's scene, then the camera if it was registered, then the poses. Music
        // and layer are emptied so whatever reads them stops seeing this scene.
        DIRETOR.limpar();
        if (cameraRegistrada) {
            FightCamera.release(DONO);
            cameraRegistrada = false;
        }
        try {
            FightAnimator.release(DONO);
        } catch (RuntimeException | LinkageError ignored) {}
        musica = "";
        camada = 0;
    }

    private static void lerRoteiro() {
        // The flag is set before reading, so a missing or broken script is not retried on every
        // cue, only on the next "abre" or after logout.
        roteiroLido = true;
        try {
            Minecraft mc = Minecraft.m_91087_();
            var recurso = mc.m_91098_()
                    .m_213713_(new ResourceLocation("dragonminez", "sintonia/roteiro.json"));
            // A missing resource means an empty script: cues still arrive but produce no staging.
            if (recurso.isEmpty()) {
                DIRETOR.roteiro(Roteiro.VAZIO);
                return;
            }
            StringBuilder texto = new StringBuilder();
            try (Reader leitor = new InputStreamReader(recurso.get().m_215507_(), StandardCharsets.UTF_8)) {
                // Reads the whole resource as UTF-8 in 4096-char chunks. read returns -1 at the
                // end, which ends the loop.
                char[] buffer = new char[4096];
                int lido;
                while ((lido = leitor.read(buffer)) > 0) {
                    texto.append(buffer, 0, lido);
                }
            }
            // Parse failures from Roteiro.ler fall into the catch below, like I/O errors do.
            DIRETOR.roteiro(Roteiro.ler(texto.toString()));
        } catch (Exception e) {
            // O roteiro é só a encenação; sua recusa nunca atrasa a abertura.
            DIRETOR.roteiro(Roteiro.VAZIO);
            LogUtils.getLogger().warn("[V15-R2 sintonia] roteiro.json recusado (sem encenação): {}", e.toString());
        }
    }

    /* ---------------- execution ---------------- */

    private static void executar(long agora) {
        // Each firing runs in its own try, so one failing pose or sound does not stop the rest.
        // Unknown types are ignored.
        for (Diretor.Disparo disparo : DIRETOR.disparos()) {
            try {
                switch (disparo.tipo()) {
                    case "pose" -> pose(disparo);
                    case "som" -> som(disparo);
                    case "musica" -> {
                        musica = disparo.valor();
                        // A negative layer means one layer above the current one.
                        float camada = disparo.evento().f("camada", 0f);
                        // Example: a layer of 1.6 rounds to 2, and a missing layer gives 0.
                        SintoniaApresentacaoCliente.camada = camada < 0f ? SintoniaApresentacaoCliente.camada + 1 : Math.round(camada);
                    }
                    // Example: dur 0.3 s gives 6 ticks, and anything below 0.1 s is raised to the
                    // 2-tick floor. Shake and FOV default to 0.5 and 0.03.
                    case "tranco" ->
                            // Camera kick; the duration is converted to ticks.
                            FightCamera.kick(disparo.evento().f("tremor", 0.5f), disparo.evento().f("fov", 0.03f), Math.max(2f, disparo.evento().f("dur", 0.3f) * 20f));
                    default -> {
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                LogUtils.getLogger().debug("[V15-R2 sintonia] deixa {}: {}", disparo.tipo(), e.toString());
            }
        }
    }

    private static void pose(Diretor.Disparo disparo) {
        // A pose needs a known Whis id and targets Whis only: an empty "quem" counts as Whis, and
        // any other name skips the firing.
        if (whisId < 0 || !"whis".equals(disparo.evento().s("quem").isEmpty() ? "whis" : disparo.evento().s("quem"))) return;
        float agoraS = FightClock.now();
        String clip = disparo.valor();
        // An empty clip stops the animation held under DONO for Whis at the current fight clock
        // time.
        if (clip.isEmpty()) {
            FightAnimator.stop(whisId, DONO, agoraS);
            return;
        }
        // The transition is converted from seconds to ticks and floored at 0, so the 0.15 s
        // default gives 3 ticks.
        int transicao = Math.max(0, Math.round(disparo.evento().f("transicao", 0.15f) * 20f));

        // && binds tighter than ||, so "talk_a" loops, "talk_in" and "talk_out" are held, and
        // every clip starting with "idle" loops, including "idle_out".
        boolean loop = clip.startsWith("talk_") && !clip.endsWith("_in") && !clip.endsWith("_out") || clip.startsWith("idle");
        FightAnimator.play(whisId, DONO, PRIORIDADE_CORPO, agoraS, loop ? FightAnimator.loop(clip, transicao) : FightAnimator.hold(clip, transicao));
    }

    private static void som(Diretor.Disparo disparo) {
        String evento;
        // For "novo" sounds the reserve toggle wins and uses the event's "reserva" name. Otherwise
        // the own-sounds toggle uses the value, and with neither toggle set there is silence.
        // Other sounds always use the value.
        if (disparo.evento().b("novo")) {
            evento = chaves.sonsReserva() ? disparo.evento().s("reserva") : chaves.sonsProprios() ? disparo.valor() : "";
        } else {
            evento = disparo.valor();
        }
        if (evento.isEmpty()) return;
        // Every name is placed in the dragonminez namespace. A null id drops the sound.
        ResourceLocation id = ResourceLocation.m_135820_("dragonminez:" + evento);
        if (id == null) return;
        SoundEvent som = ForgeRegistries.SOUND_EVENTS.getValue(id);
        // An id the Forge registry does not know is still wrapped into a SoundEvent and played.
        // tom and vol default to 1.0 and 0.8.
        if (som == null) som = SoundEvent.m_262824_(id);
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(som,
                disparo.evento().f("tom", 1.0f), disparo.evento().f("vol", 0.8f)));
    }

    /* ---------------- camera ---------------- */

    private static boolean cameraLigada() {
        try {
            return ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException e) {
            return true; // config ainda não carregada: conta como ligada
        }
    }

    /**
     * FightCamera calls this with the frame's partial tick. Returning null leaves the view alone:
     * when the staging camera is off, the Diretor is idle, the cue has no camera or "nenhuma", the
     * user camera is off, or an accent shot meets reduced motion.
     */
    private static FightCamera.Plan plano(float alfa, float parcial) {
        if (!chaves.camera() || !DIRETOR.ativa()) return null;
        Roteiro.Deixa deixa = DIRETOR.deixaAtual();
        if (deixa == null || "nenhuma".equals(deixa.camera())) return null;
        // Camera disabled in the user config: the scene plays without moving the view.
        if (!cameraLigada()) return null;
        // Reduced motion skips the accent shot.
        if ("acento".equals(deixa.camera()) && FightCamera.reducedMotion()) return null;
        Minecraft mc = Minecraft.m_91087_();
        // No player or level means there is nothing to frame.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 jogo = mc.f_91074_.m_20318_(parcial);
        Entity whis = whisId < 0 ? null : mc.f_91073_.m_6815_(whisId);
        Vec3 foco;
        if (whis != null) {
            foco = whis.m_20318_(parcial);
        } else {
            // No Whis entity: focus 4 blocks in front of the player's body.
            float rad = (float) Math.toRadians(mc.f_91074_.f_20883_);
            foco = jogo.m_82520_(-Math.sin(rad) * 4.0, 0.0, Math.cos(rad) * 4.0);
        }
        // The Diretor computes the eye, focus, FOV, cut, weight and shake from the player position
        // and the focus point. A null result means there is no shot at this moment.
        Diretor.Camera direcao = DIRETOR.camera(System.currentTimeMillis(),
                new double[]{jogo.f_82479_, jogo.f_82480_, jogo.f_82481_},
                new double[]{foco.f_82479_, foco.f_82480_, foco.f_82481_});
        if (direcao == null) return null;
        return new FightCamera.Plan(new Vec3(direcao.olho()[0], direcao.olho()[1], direcao.olho()[2]),
                new Vec3(direcao.foco()[0], direcao.foco()[1], direcao.foco()[2]),
                direcao.fov(), direcao.corte(), direcao.peso(), direcao.tremor());
    }

    /* ---------------- overlays ---------------- */

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post evento) {
        // Draw failures are logged at debug level so they cannot break the rest of the HUD event.
        if (!chaves.ativo()) return;
        try {
            desenhar(evento);
        } catch (RuntimeException | LinkageError e) {
            LogUtils.getLogger().debug("[V15-R2 sintonia] hud: {}", e.toString());
        }
    }

    private static void desenhar(RenderGuiEvent.Post evento) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        long agora = System.currentTimeMillis();

        // New live state: dedup by state object and fold it into the card/vessel.
        JsonObject estado = SintoniaCliente.vivo();
        // A new state object is folded in only once. Later frames reuse quadro and the animators'
        // own state.
        if (estado != ultimoVivo) {
            ultimoVivo = estado;
            VivoQuadro novo = VivoQuadro.de(estado);
            // Empty frames are ignored, and the card keeps its previous frame.
            if (!novo.vazio()) {
                // Example: after a "fecha" at t, a final frame at t+1200 ms only ends the matching
                // card. A final frame for another id, or one for a card already ended, is dropped.
                // At t+3500 ms it is applied normally.
                if (novo.fim() && agora - fechaEm < 3000) {
                    // Right after a scene close the final state only ends the card, so it fades.
                    if (novo.id().equals(CARTAO.id) && !CARTAO.fim) CARTAO.encerrar(agora);
                } else {
                    if (novo.prova()) {
                        // The vessel restarts when the card was not already on a prova, or when
                        // the vessel had finished and a non-final frame starts a new attempt.
                        if (!"prova".equals(CARTAO.id) || (VASO.fim && !novo.fim())) {
                            VASO.reiniciar();
                        }
                    }
                    if (novo.prova()) VASO.aplicar(novo, agora);
                    CARTAO.aplicar(novo, agora);
                    // The guide receives the server's lead time for provas or lessons, with
                    // defaults 4000 and 3000 ms.
                    GUIA.aplicar(novo, agora, preparoMs(novo.prova()));
                    quadro = novo;
                }
            }
        }

        boolean encenando = chaves.encenacao() && DIRETOR.ativa();
        // The card shows only while there is a frame and the card's animation has not ended. The
        // vaso toggle governs provas and the cartao toggle governs lessons.
        boolean cartaoVisivel = !quadro.vazio()
                && !CARTAO.acabou(agora)
                && (quadro.prova() ? chaves.vaso() : chaves.cartao());
        // The release happens before the early return so an idle Diretor gives up the camera even
        // when nothing is drawn.
        if (cameraRegistrada && !DIRETOR.ativa()) {
            FightCamera.release(DONO);
            cameraRegistrada = false;
        }
        if (!encenando && !cartaoVisivel) return;
        // The Diretor's timeline advances on HUD frames, so timed firings run here as well as on
        // cues.
        if (encenando) {
            DIRETOR.passo(agora);
            executar(agora);
        }
        // Returning here comes after stepping the Diretor, so firings keep running while nothing
        // is painted.
        if (mc.f_91066_.f_92062_) return;

        GuiGraphics g = evento.getGuiGraphics();
        int larguraTela = evento.getWindow().m_85445_(), alturaTela = evento.getWindow().m_85446_();
        boolean reduzido = FightCamera.reducedMotion();
        PincelGui p = new PincelGui(g, 1f, agora);

        int racaCor = SintoniaCores.raca(racaDoJogador());
        float letterbox = 0f;
        if (encenando) {
            TelaPintor.olhos(p, larguraTela, alturaTela, DIRETOR.olhos(), agora, reduzido);
            float claraoAlfa = DIRETOR.clarao(agora);
            // Flashes at or below 0.004 alpha are skipped. Reduced motion halves the flash, and a
            // flash colour of 0 means the player's race colour.
            if (claraoAlfa > 0.004f)
                TelaPintor.clarao(p, larguraTela, alturaTela, reduzido ? claraoAlfa * 0.5f : claraoAlfa, DIRETOR.claraoCor() == 0 ? racaCor : DIRETOR.claraoCor(), DIRETOR.claraoCheio());
            // Letterbox bars only when the cinematic camera is on.
            letterbox = chaves.camera() && cameraLigada() ? DIRETOR.barras() : 0f;
            TelaPintor.barras(p, larguraTela, alturaTela, letterbox);
        }

        // The card yields while the letterbox is at least half closed, while the overlay frame is
        // hidden, or while FightScreen takes over.
        if (cartaoVisivel && letterbox < 0.5f && ChampionsOverlayFrame.visible() && !FightScreen.takingOver()) {
            if (quadro.prova()) VASO.passo(agora);
            CARTAO.passo(agora);
            // The card is 210 wide; with the guide showing the column widens to at least 262.
            int largura = 210, altura = quadro.prova() ? 63 : 60;
            int cartaoX = (larguraTela - largura) / 2, cartaoY = 9;

            // The guide's height is needed before the spot is placed.
            int backfall = GUIA.id().equals(quadro.id()) ? GUIA.altura(agora) : 0;
            // Example: a lesson with a 20 px guide gives a box of 60 + 2 + 24 = 86 high and 262
            // wide. On a 400 px screen, caixaX is 69 and the card sits (262 - 210) / 2 = 26 px in.
            int caixaAltura = altura + 2 + (backfall > 0 ? backfall + 4 : 0);
            int caixaLargura = backfall > 0 ? Math.max(largura, 262) : largura;
            int caixaX = (larguraTela - caixaLargura) / 2;
            // The column gets a 1 px margin on each side. The exact placement is tried first and
            // then a late one. If both fail, box is null and the card is skipped.
            var spot = ChampionsOverlayFrame.placeExact(AREA, caixaLargura + 2, caixaAltura, caixaX - 1, cartaoY - 1);
            if (spot == null) spot = ChampionsOverlayFrame.placeLate(AREA, caixaLargura + 2, caixaAltura, caixaX - 1, cartaoY - 1);
            // The card is centred inside the column:
            int offsetPainel = (caixaLargura - largura) / 2;
            var box = spot == null ? null
                    : new OverlayPacking.Box(spot.x() + offsetPainel, spot.y(), largura + 2, spot.height());
            // Example: a card alpha of 0.8 with the letterbox at 0.25 draws at 0.4.
            float alfa = CARTAO.alfa(agora) * (1f - letterbox * 2f); // fades out as the bars close
            if (box != null && alfa > 0.02f) {
                // A wait countdown is shown only for final frames that did not succeed.
                int restam = quadro.fim() && !quadro.sucesso() ? esperaDoEstado(quadro) : 0;
                // Slides down 5px into place over 260 ms after the card appears.
                float descida = reduzido ? 0f : (1f - SintoniaCores.sai((agora - CARTAO.nasceuEm) / 260f)) * -5f;
                p.desloca(box.x() + 1, box.y() + 1 + descida, () -> p.comAlfa(alfa, () -> {
                    if (quadro.prova()) SintoniaHudPintor.prova(p, quadro, VASO, CARTAO, TEXTOS, agora, reduzido, racaCor, restam);
                    else SintoniaHudPintor.licao(p, quadro, CARTAO, TEXTOS, agora, reduzido, restam);
                }));

                // The guide strip sits under the card at the column's left edge and fades with it.
                float faceta = backfall > 0 ? GUIA.alfaFaixa(agora) * alfa : 0f;
                if (faceta > 0.02f) {
                    // The strip starts 4 px below the card and shifts back by offsetPainel to the
                    // column's left edge, sharing the card's slide.
                    int rodapeTopo = box.y() + 1 + altura + 4;
                    p.desloca(box.x() + 1 - offsetPainel, rodapeTopo + descida, () -> p.comAlfa(faceta,
                            () -> GUIA.desenhar(p, quadro, TEXTOS, TeclasSintonia::nome, agora, reduzido)));
                }
            }
        }

        // The signal and caption belong to the staging only, so a card shown without a scene stops
        // here.
        if (!encenando) return;
        String sinal = DIRETOR.sinal(agora);
        if (!sinal.isEmpty())
            TelaPintor.sinal(p, larguraTela, alturaTela, I18n.m_118938_(sinal), DIRETOR.sinalAlfa(agora),
                    DIRETOR.sinalIdade(agora), SintoniaCores.selo(Math.max(0, quadro.selo())));
        Diretor.Fala fala = DIRETOR.fala(agora);
        // The caption is skipped while TabListGate hides the HUD or while it is nearly
        // transparent.
        if (fala != null && fala.alfa() > 0.02f && !TabListGate.hidesHud())
            legenda(g, p, larguraTela, alturaTela, fala, letterbox);
    }

    /** Caption for the current line, with Whis's portrait: his live entity when
     * present, else the stored portrait, else a drawn icon. */
    private static void legenda(GuiGraphics g, PincelGui p, int larguraTela, int alturaTela,
                                Diretor.Fala fala, float letterbox) {
        Minecraft mc = Minecraft.m_91087_();
        // Race lines swap in the race-specific key from TextoRacaCliente before translation.
        String texto = I18n.m_118938_(fala.raca()
                ? TextoRacaCliente.chave(fala.chave()) : fala.chave());
        int[] retangulo = LegendaFala.lugar(mc.f_91062_, larguraTela, alturaTela, texto);
        if (letterbox > 0.5f) {
            // The letterbox owns the bottom; rest just above the bar.
            float barras = Math.max(TelaPintor.alturaBarra(alturaTela), alturaTela * 0.105f);
            retangulo[1] = Math.round(alturaTela - barras - retangulo[3] - 6f);
        }
        Roteiro roteiro = DIRETOR.roteiro();
        // The alpha byte of the script colour is dropped, because alpha comes from the line's
        // fade.
        int cor = roteiro.cor & 0x00FFFFFF;
        MutableComponent nome = Component.m_237115_(roteiro.falante).m_130948_(FightScreen.style());
        float idadeTick = fala.idadeS() * 20f; // seconds to ticks
        // The caption slides 8 px in over its first 6 ticks (0.3 s), eased by FightScreen.smooth.
        // After that the shift stays at whatever smooth(1) gives.
        float deslocX = (1f - FightScreen.smooth(Math.min(1f, idadeTick / 6f))) * 8f;
        // Whis is looked up once per caption and captured by the portrait drawer.
        Entity campeao = whisId < 0 || mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(whisId);
        LegendaFala.desenhar(g, larguraTela, alturaTela, retangulo,
                new LegendaFala.Fala(nome, cor, texto, idadeTick, false, fala.alfa(), fala.alfa(),
                        (gg, x, y, tam, alfa) -> {
                    if (campeao instanceof LivingEntity vivo && vivo.m_6084_()) {
                        MissoesRetratos.busto(gg, mc.f_91062_, vivo, nome, x, y, tam, cor, alfa);
                    } else if (MissoesRetratos.temRetrato(CORPO_WHIS)) {
                        MissoesRetratos.retrato(gg, mc.f_91062_, CORPO_WHIS, nome, x, y, tam,
                                cor, alfa, 200f);
                    } else {
                        // No portrait: a plate with the drawn Whis icon.
                        ChampionsMenuTheme.plate(gg, x - 1, y - 1, tam + 2, tam + 2,
                                4, ChampionsMenuTheme.alpha(cor,
                                0.55f * alfa));
                        ChampionsMenuTheme.plate(gg, x, y, tam, tam, 4,
                                ChampionsMenuTheme.alpha(0x161D26, alfa));
                        IconesSintonia.whis(new PincelGui(gg, 1f, p.agoraMs()), x, y, tam, alfa);
                    }
                }, 0, 1, null, deslocX));
    }

    /** Guide lead time from the server state, with defaults. */
    private static int preparoMs(boolean prova) {
        try {
            JsonObject servidor = SintoniaCliente.estado().getAsJsonObject("guia");
            // Without "guia" the defaults apply. A missing key or non-numeric value throws and is
            // caught, which also gives the defaults.
            if (servidor != null) return servidor.get(prova ? "preparoProvaMs" : "preparoLicaoMs").getAsInt();
        } catch (RuntimeException ignored) {
        }
        return prova ? 4000 : 3000;
    }

    static String racaDoJogador() {
        // A missing or non-primitive race gives "", which is passed on to SintoniaCores.raca.
        var raca = SintoniaCliente.estado().get("raca");
        return raca != null && raca.isJsonPrimitive() ? raca.getAsString() : "";
    }

    private static int esperaDoEstado(VivoQuadro quadro) {
        // The wait after a failure comes from the server state.
        try {
            JsonObject estado = SintoniaCliente.estado();
            // A prova's wait sits under "prova". A lesson's wait is found by scanning every seal's
            // lessons for the frame's id. Any malformed entry ends the lookup with 0.
            if (quadro.prova()) {
                return estado.has("prova") ? estado.getAsJsonObject("prova").get("esperaS").getAsInt() : 0;
            }
            if (!estado.has("selos")) return 0;
            for (var selo : estado.getAsJsonArray("selos")) {
                for (var licao : selo.getAsJsonObject().getAsJsonArray("licoes")) {
                    JsonObject obj = licao.getAsJsonObject();
                    if (quadro.id().equals(obj.get("id").getAsString())) return obj.get("esperaS").getAsInt();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return 0;
    }

    /* ---------------- reset ---------------- */

    @SubscribeEvent
    public static void saiuDoMundo(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Logging out turns the presentation off and clears scene, vessel, card, frame, Whis id,
        // script flag and held cue. ultimoVivo takes the current live object, so that stale state
        // is not folded in again on the next draw.
        chaves = ApresentacaoChaves.DESLIGADO;
        soltar();
        VASO.reiniciar();
        CARTAO.reiniciar("");
        quadro = VivoQuadro.VAZIO;
        ultimoVivo = SintoniaCliente.vivo();
        whisId = -1;
        roteiroLido = false;
        guardada = null;
    }
}
