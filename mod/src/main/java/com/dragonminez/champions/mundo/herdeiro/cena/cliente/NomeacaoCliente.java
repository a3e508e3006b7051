/*
 * Plays a client-side scripted naming cutscene driven by JSON lines from the BossesCliente
 * channel. receber parses each line and dispatches it: comecar builds a Sessao (stage, script, god
 * double, body animations, camera and music holds), and the end-of-tick handler advances every
 * session through passo until terminar tears it down. The local player's session is kept in local
 * and other players' in OUTRAS, and the render, HUD, NPC-hiding and input handlers all read these
 * two fields each frame. terminar is the single release path for camera, animator, music,
 * accessory and double holds, and solto makes a second call on the same session a no-op.
 */
package com.dragonminez.champions.mundo.herdeiro.cena.cliente;

import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks;
import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;
import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.client.NpcOcultoCliente;
import com.dragonminez.champions.cosmeticos.client.CosmeticAccessoryRules;
import com.dragonminez.champions.cutscene.CenaPulada;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.mundo.herdeiro.cena.NomeacaoRoteiro;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente da cena de nomeação do herdeiro.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NomeacaoCliente {

    private NomeacaoCliente() {}

    static final Logger LOG = LoggerFactory.getLogger("DMZ/HerdeiroCena");

    /** Kill-switch. A cena enquadra via FightCamera.direct — este flag dá uma saída. */
    static final boolean LIGADA = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.herdeiroCena", "true").trim());

    /** Dono e prioridades dos holds. */
    static final String DONO_MUSICA = "herdeiro_cena";
    /**
     * Priorities sent with each hold: 70 for the camera plan through FightCamera.direct, 45 for
     * the body clips and facing through FightAnimator.
     */
    static final int PRIO_CAMERA = 70;
    static final int PRIO_CORPO = 45;

    /**
     * One shared renderer for every session; luz calls it once per session per frame with that
     * session's script, time and stage.
     */
    static final NomeacaoFx FX = new NomeacaoFx();

    /** Clipes usados pelo roteiro, no registro `dragonminez:` da FightAnimator. */
    static final String[] CLIPES = {
            "animations/entity/bossfight/cell.animation.json",
            "animations/entity/bossfight/vitrines.animation.json",
            "animations/entity/bossfight/buu2.animation.json",
            "animations/entity/races/treinamento_mental.animation.json",
            "animations/entity/races/invasao.animation.json",
    };

    /** Mapa item → chave visual. Só separa o nome da peça entregue da genérica. */
    static final Map<String, String> PECAS = Map.of(
            "champions:herdeiro_medalhao_destruidor", "hakaishin",
            "champions:herdeiro_anel_luz_aprendiz", "anjo",
            "champions:herdeiro_estola_kaioshin", "kaioshin");

    /** Altura assumida do jogador no palco. */
    static final double ALTURA_JOGADOR = 1.8;

    /** Uma cena rodando. */
    static final class Sessao {
        /**
         * sid is the server's scene id, used for duplicate checks, skip keys and the hold owner.
         * caminho selects the script, colours and text keys. peca is an item id and is empty when
         * no piece is given. dono is derived from sid, so terminar releases only this session's
         * camera and animation holds.
         */
        final String sid, caminho, peca, dono;
        /**
         * True for the local player's own scene; only then are camera, music, stingers, the shift
         * skip and the HUD overlay driven.
         */
        final boolean eu;
        /**
         * Not final because conferirPeca may swap it, once, for the generic script.
         */
        NomeacaoRoteiro.Cena c;
        final NomeacaoRoteiro.Palco palco;
        /**
         * Entity id whose body is animated, or -1 when the message has none; the piece lookup then
         * falls back to the local player, and only when eu is set.
         */
        final int alvo;
        /**
         * FightClock tick at start; every script time is measured in seconds from here.
         */
        final long t0;
        final ResourceKey<Level> dim;
        final double vol;

        /**
         * Either borrowed from EmbateDeusCliente (emprestado true) or a double of its own; this
         * decides who ticks it in passo and whether terminar returns it or frees it.
         */
        DeusDuble deus;
        boolean emprestado;
        /**
         * pulou is set by the skip. shiftAntes keeps last tick's key state so a skip needs a fresh
         * press. vacuo makes the music muffle happen once. solto makes terminar idempotent. camera
         * records whether the camera hold was taken, which also gates the movement lock.
         */
        boolean pulou;
        boolean shiftAntes;
        boolean vacuo;
        boolean solto;
        boolean camera;

        /**
         * Cursors into the script's gesture and sound lists; the loops in passo stop at the first
         * entry still ahead in time, so each entry fires once and in list order.
         */
        int proxGesto, proxSom;

        /** Dono da peça escondida. Guardado na hora do prender pra soltar achar mesmo se o alvo sumiu. */
        UUID pecaDe;
        /**
         * Once pecaSolta is true no hold is placed again; pecaConferida limits conferirPeca to a
         * single run.
         */
        boolean pecaSolta, pecaConferida;

        Sessao(String sid, String caminho, String peca, boolean eu, NomeacaoRoteiro.Cena c,
               NomeacaoRoteiro.Palco palco, int alvo, long t0, ResourceKey<Level> dim, double vol) {
            this.sid = sid;
            this.caminho = caminho;
            this.peca = peca;
            this.eu = eu;
            this.c = c;
            this.palco = palco;
            this.alvo = alvo;
            this.t0 = t0;
            this.dim = dim;
            this.vol = vol;
            this.dono = "herdeiro_cena:" + sid;
        }

        /** Segundos decorridos. parcial é o partial-tick — 0 nos passos de lógica. */
        double tempo(float parcial) {
            // Uses the shared fight clock, not wall time. Example: t0 = 100, current tick 130,
            // parcial 0.5 gives 30.5 / 20 = 1.525 s.
            return (FightClock.tick() - t0 + parcial) / 20.0;
        }
    }

    /** A do próprio jogador, comandando câmara/corpo/música. Outras sessões correm sem isso. */
    static Sessao local;

    /** Cenas de outros jogadores, cada uma com o seu palco. */
    static final List<Sessao> OUTRAS = new ArrayList<>();

    /** Até quando o agachar fica forçado depois de pular a cena. */
    static long shiftAteMs;

    /**
     * Guards against registering the handlers twice if setup runs more than once.
     */
    private static boolean registrado;

    /**
     * PECA_FOLGA adds one second to the piece hold past the scene end; CONFERE_ANTES starts the
     * piece check half a second before the script's tc.
     */
    static final double PECA_FOLGA = 1.0;
    static final double CONFERE_ANTES = 0.5;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {
        private Subida() {}

        @SubscribeEvent
        public static void subida(FMLClientSetupEvent e) {
            // Registration goes through enqueueWork so it runs on the client main thread during
            // setup.
            e.enqueueWork(() -> {
                if (registrado) return;
                registrado = true;

                // Routes id 43 lines to receber, adds EXTRA to the world FX pass and lets
                // NpcOcultoCliente ask escondeNpc which NPCs to hide.
                BossesCliente.aoReceber(43, NomeacaoCliente::receber);
                MundoFxRender.extraAposPack(EXTRA);
                NpcOcultoCliente.esconderQuando(NomeacaoCliente::escondeNpc);

                // Registra os clipes usados pelo roteiro.
                for (String clip : CLIPES) {
                    FightAnimator.registerAnimations(
                            ResourceLocation.fromNamespaceAndPath("dragonminez", clip));
                }
            });
        }
    }

    static void receber(String linha) {
        // A cheap substring test rejects unrelated lines before any JSON parsing.
        if (linha == null || !linha.contains("\"herdeiro.")) return;
        JsonObject p;
        try {
            p = JsonParser.parseString(linha).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return;
        }
        // s returns "" for a missing key, so the switch never sees null and unknown values fall
        // into the empty default branch.
        String fx = s(p, "fx");
        try {
            switch (fx) {
                case "herdeiro.nomeacao" -> comecar(p);
                case "herdeiro.fim" -> fimDoServidor(s(p, "sid"));
                case "herdeiro.embate",
                     "herdeiro.embate.m",
                     "herdeiro.embate.fim" -> EmbateDeusCliente.receber(fx, p);
                default -> { }
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[HerdeiroCena] {}: {}", fx, e.toString());
        }
    }

    static void comecar(JsonObject p) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a level and player the message is dropped, not queued.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        String sid = s(p, "sid");
        if (sid.isEmpty()) return;
        // Cena já pulada não volta.
        if (CenaPulada.CHAVES.chavePulada("herdeiro:" + sid, System.currentTimeMillis())) return;
        if (local != null && local.sid.equals(sid)) return; // já rodando
        // A repeated sid is ignored whether it runs locally or among the other sessions.
        for (Sessao s : OUTRAS) if (s.sid.equals(sid)) return;

        String caminho = NomeacaoRoteiro.caminho(s(p, "cam"));
        // "p" is the player's stage point and "g" the god's; both must be three-number arrays, and
        // an unknown caminho arrives here as "".
        double[] gx = d3(p, "p");
        double[] dx = d3(p, "g");
        if (caminho.isEmpty() || gx == null || dx == null) return; // caminho que não conhecemos

        // Missing flags count as false.
        boolean eu = p.has("eu") && p.get("eu").getAsBoolean();
        boolean curta = p.has("curta") && p.get("curta").getAsBoolean();
        String peca = s(p, "peca");

        // The last argument asks for the script variant with the piece moment only when a piece id
        // is present.
        NomeacaoRoteiro.Cena c = NomeacaoRoteiro.de(caminho, curta, !peca.isBlank());
        NomeacaoRoteiro.Palco palco = new NomeacaoRoteiro.Palco(
                gx[0], gx[1], gx[2], dx[0], dx[1], dx[2],
                ALTURA_JOGADOR, NomeacaoRoteiro.alturaDeus(caminho));

        // The volume comes from the message or the script default; it is clamped only where the
        // music command is built.
        int alvo = p.has("alvo") ? p.get("alvo").getAsInt() : -1;
        double vol = p.has("vol") ? p.get("vol").getAsDouble() : c.musica.volume();
        Sessao s = new Sessao(sid, caminho, peca, eu, c, palco, alvo, FightClock.tick(),
                mc.f_91073_.m_46472_(), vol);

        if (eu) {
            // Uma cena local por vez: a anterior é encerrada.
            if (local != null) terminar(local, false);
            local = s;
        } else {
            OUTRAS.add(s);
            while (OUTRAS.size() > 4) terminar(OUTRAS.get(0), false); // no máximo quatro cenas alheias
        }

        // Called at time 0 so the delivered piece is hidden from the first frame until the
        // script's birth moment.
        prenderPeca(s, mc, 0);

        // Usa a presença do embate, se houver; senão cria um dublê próprio.
        s.deus = EmbateDeusCliente.emprestar(caminho, dx);
        s.emprestado = s.deus != null;
        if (s.deus == null) {
            s.deus = DeusDuble.criar(caminho, dx[0], dx[1], dx[2], palco.yawDeus(), s.dono);
        }
        if (s.deus != null) {
            // An own double takes the stage's yaw; a borrowed one turns from its current position
            // toward the player point, then both aim their gaze 1.2 above it.
            if (!s.emprestado) {
                s.deus.yaw = palco.yawDeus();
                s.deus.yawCabeca = s.deus.yaw;
            } else {
                // Emprestado vira para o jogador a partir de onde está.
                s.deus.yaw = NomeacaoRoteiro.Palco.yaw(s.deus.x, s.deus.z, gx[0], gx[2]);
            }
            s.deus.olharPara(gx[0], gx[1] + 1.2, gx[2]);
        }

        if (alvo >= 0) {
            final float yawJ = palco.yawJogador();
            // Each gesture is scheduled in ticks from the start: a gesture at 1.5 s begins at t0 +
            // 30. Transitions are raised to at least 1, and facing is locked to the stage yaw
            // until the stop at the scene end.
            float t0 = s.t0;
            float tFim = t0 + (float) (c.dur * 20.0);
            for (NomeacaoRoteiro.Gesto g : c.jogador) {
                FightAnimator.play(alvo, s.dono, PRIO_CORPO, t0 + (float) (g.t() * 20.0),
                        FightAnimator.clip(g.clip(), g.laco(), Math.max(1, g.transicao())));
            }
            FightAnimator.face(alvo, s.dono, PRIO_CORPO, t0, tFim, () -> yawJ);
            FightAnimator.stop(alvo, s.dono, tFim);
        }

        if (eu) {
            // The camera hold is taken only when both the system property and the user's camera
            // setting allow it.
            s.camera = LIGADA && cameraLigada();
            if (s.camera) {
                // plano reads local on every call, so the plan stops once local is cleared.
                FightCamera.direct(s.dono, PRIO_CAMERA, NomeacaoCliente::plano);
            }
            // Volume limitado a 0..1.
            try {
                NomeacaoRoteiro.Musica m = c.musica;
                // The volume is clamped to 0..1: a message value of 1.4 plays at 1.0 and −0.2 at
                // 0.0.
                DsMusicaCliente.comando(ChampionsMusicaCenaApi.tocar(DONO_MUSICA, m.faixa(),
                        m.de(), m.ate(), 0.0, 0.0, Math.max(0.0, Math.min(1.0, vol)), m.fadeInTicks(), m.fadeOutTicks(), 0.0, 0.0));
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[HerdeiroCena] música: {}", e.toString());
            }
        }
    }

    /** O servidor mandou encerrar a cena. */
    static void fimDoServidor(String sid) {
        // Iterates over a copy because terminar removes from OUTRAS.
        if (local != null && local.sid.equals(sid)) terminar(local, false);
        for (Sessao s : new ArrayList<>(OUTRAS)) if (s.sid.equals(sid)) terminar(s, false);
    }

    /**
     * Desmonta uma sessão. Idempotente: câmara, corpos, música e peça são soltos.
     * No fim natural a música sai com fade mais longo.
     */
    static void terminar(Sessao s, boolean natural) {
        // solto is set before any release, so a repeated or re-entrant call returns at once.
        if (s == null || s.solto) return;
        s.solto = true;

        soltarPeca(s);

        // Each release is wrapped on its own so one failure does not stop the rest of the
        // teardown.
        try {
            FightCamera.release(s.dono);
        } catch (RuntimeException ignored) {
        }
        try {
            FightAnimator.release(s.dono);
        } catch (RuntimeException ignored) {
        }
        if (s.eu) {
            try {
                // A natural ending fades the music over 1.2 and a cut or skip over 0.6.
                DsMusicaCliente.parar(DONO_MUSICA, natural ? 1.2F : 0.6F);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (s.deus != null) {
            if (s.emprestado) EmbateDeusCliente.devolver(s.deus);
            else s.deus.soltar();
        }
        // Clears whichever collection holds the session; removing a session that is absent from
        // OUTRAS has no effect.
        if (s == local) local = null;
        OUTRAS.remove(s);
    }

    /**
     * Esconde a peça entregue até ela nascer na cena. Não faz nada se o momento do nascer já passou.
     */
    static void prenderPeca(Sessao s, Minecraft mc, double tempo) {
        // No hold when the script has no piece moment, the piece is already released, a hold
        // already exists or no item was named.
        if (!s.c.temPeca || s.pecaSolta || s.pecaDe != null || s.peca.isBlank()) return;
        // Once the birth moment has passed the piece should be visible, so nothing is hidden.
        if (tempo >= s.c.tNasce) return;
        if (mc.f_91073_ == null) return;

        // The animated entity when alvo is known, otherwise the local player for the own scene;
        // anything that is not a Player is skipped.
        Entity quem = s.alvo >= 0 ? mc.f_91073_.m_6815_(s.alvo) : (s.eu ? mc.f_91074_ : null);
        if (!(quem instanceof Player)) return;

        // Hold até o fim da cena, com folga.
        long agora = System.currentTimeMillis();
        // The hold lasts for the rest of the scene plus the slack: dur 12 s at tempo 0 gives now +
        // 13000 ms.
        long ate = agora + Math.round((s.c.dur - tempo + PECA_FOLGA) * 1000);
        CosmeticAccessoryRules.hold(quem.m_20148_(), s.peca, ate, agora);
        // The UUID is kept so soltarPeca can release the hold even after the entity leaves the
        // level.
        s.pecaDe = quem.m_20148_();
    }

    /** Confere se o alvo está com a peça entre os cosméticos visíveis. */
    static boolean vestePeca(Sessao s, Minecraft mc) {
        try {
            // Prefers the UUID stored at hold time and resolves the entity only when no hold was
            // placed.
            UUID quem = s.pecaDe;
            if (quem == null && mc.f_91073_ != null) {
                Entity e = s.alvo >= 0 ? mc.f_91073_.m_6815_(s.alvo) : (s.eu ? mc.f_91074_ : null);
                if (e instanceof Player) quem = e.m_20148_();
            }
            if (quem == null) return false;
            for (CosmeticRenderHooks.RenderEntry r : CosmeticsClientApi.visible(quem)) {
                if (s.peca.equals(r.item().id())) return true;
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            // Falha ao consultar não conta como peça ausente.
            return true;
        }
    }

    /** Troca pelo roteiro genérico UMA vez. Devolve o que a sessão usa daqui pra frente. */
    static NomeacaoRoteiro.Cena conferirPeca(Sessao s, Minecraft mc) {
        // Marked before the check so this runs once even when no swap happens.
        s.pecaConferida = true;
        if (!s.c.temPeca || vestePeca(s, mc)) return s.c;

        // The generic script keeps the same short-or-long choice; a null result leaves the current
        // script in place.
        NomeacaoRoteiro.Cena nova = NomeacaoRoteiro.de(s.caminho, s.c.curta, false);
        if (nova == null) return s.c;

        // The hold is released before the swap because the generic script has no birth moment to
        // release it later.
        soltarPeca(s);
        s.c = nova;
        return s.c;
    }

    static void soltarPeca(Sessao s) {
        // pecaSolta makes repeated calls no-ops; with no stored owner nothing was held, so only
        // the flag changes.
        if (s.pecaSolta) return;
        s.pecaSolta = true;
        if (s.pecaDe != null) {
            CosmeticAccessoryRules.release(s.pecaDe, s.peca);
        }
    }

    /** O jogador cortou pelo shift. */
    static void pular(Sessao s) {
        s.pulou = true;
        long agora = System.currentTimeMillis();
        // A cena pulada fica marcada por 30min.
        CenaPulada.CHAVES.marcarChave("herdeiro:" + s.sid, agora + 30L * 60 * 1000L, agora);
        // entrada forces the sneak flag for 350 ms, covering the shift still held when the skip
        // fired.
        shiftAteMs = agora + 350L;
        terminar(s, false);
    }

    static boolean cameraLigada() {
        try {
            return ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException ignored) {
            // An unreadable config counts as camera enabled.
            return true;
        }
    }

    /**
     * Plano da câmera conforme o roteiro. Devolve null sem cena local ativa ou quando o roteiro não dá plano.
     */
    static FightCamera.Plan plano(float tick, float parcial) {
        Sessao s = local;
        // No plan after a skip or without a local session, which lets FightCamera fall back to
        // other holds.
        if (s == null || s.pulou) return null;
        // Uses the tick FightCamera passes in, not FightClock, and indexes the script's ten-value
        // camera array straight into Plan.
        double t = (tick - s.t0) / 20.0;
        double[] r = NomeacaoRoteiro.camera(s.c, s.palco, t);
        if (r == null) return null;
        return new FightCamera.Plan(new Vec3(r[0], r[1], r[2]), new Vec3(r[3], r[4], r[5]),
                (float) r[6], (int) r[7], (float) r[8], (float) r[9]);
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        // Sem cena nem embate não há o que andar.
        if (local == null && OUTRAS.isEmpty() && !EmbateDeusCliente.ativo()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Sem mundo ou jogador: solta tudo.
            limparTudo();
            return;
        }
        try {
            if (local != null) passo(local, mc);
            // Iterates over a copy because passo can end sessions and remove them from OUTRAS.
            for (Sessao s : new ArrayList<>(OUTRAS)) passo(s, mc);
            EmbateDeusCliente.tique(mc);
        } catch (RuntimeException | LinkageError ex) {
            // Uma cena quebrada não pode travar o jogo.
            LOG.warn("[HerdeiroCena] passo: {}", ex.toString());
            // Any exception from a step tears down every session and the clash state.
            limparTudo();
        }
    }

    static void passo(Sessao s, Minecraft mc) {
        NomeacaoRoteiro.Cena c = s.c;
        double t = s.tempo(0);

        // Ends the session when the level's dimension key differs from the one recorded at start,
        // or, for the own scene, when either of the two player checks that follow returns true.
        if (mc.f_91073_.m_46472_() != s.dim || (s.eu && (mc.f_91074_.m_21224_() || mc.f_91074_.m_5833_()))) {
            terminar(s, false);
            return;
        }

        // Confere a peça pouco antes do corte.
        if (c.temPeca && !s.pecaConferida && t >= c.tc - CONFERE_ANTES) {
            c = conferirPeca(s, mc);
        }
        // Before tNasce the hold is renewed (prenderPeca returns at once after the first hold);
        // from tNasce on it is released.
        if (c.temPeca && !s.pecaSolta) {
            if (t >= c.tNasce) soltarPeca(s);
            else prenderPeca(s, mc, t);
        }

        if (s.deus != null) {
            // O emprestado é andado pelo embate.
            if (!s.emprestado) s.deus.tique();
            // A borrowed god stays visible; an own double follows the script and hides in the last
            // 0.05 s before the end.
            s.deus.visivel = s.emprestado || (c.deusVisivel(t) && t < c.dur - 0.05);
            s.deus.acima = c.deusAcima(t);
            NomeacaoRoteiro.Gesto g;
            // Fires every gesture whose time has passed: with gestures at 0, 1.2 and 3 s and t =
            // 1.25, the first two fire on their ticks and the cursor stops at index 2.
            while (s.proxGesto < c.deus.size() && (g = c.deus.get(s.proxGesto)).t() <= t) {
                s.deus.gesto(g.clip(), g.laco(), g.transicao());
                s.proxGesto++;
            }
        }

        if (s.eu && !s.pulou) {
            NomeacaoRoteiro.Som so;
            // Stingers play only in the own scene and only until a skip; a failed stinger still
            // advances the cursor.
            while (s.proxSom < c.sons.size() && (so = c.sons.get(s.proxSom)).t() <= t) {
                try {
                    DsMusicaCliente.stinger(so.id(), (float) so.volume(), (float) so.tom(), true);
                } catch (RuntimeException | LinkageError ignored) {
                }
                s.proxSom++;
            }

            // Abafa a música no vácuo e volta no corte.
            if (!s.vacuo && t >= c.tVacuo) {
                s.vacuo = true;
                abafar(0.35F, 0.12F);
            }
            // Restores full volume on each tick during the 0.2 s after tc, so the restore is sent
            // about four times.
            if (s.vacuo && t >= c.tc && t < c.tc + 0.2) abafar(1.0F, 0.05F);

            // The skip key's state is combined with a null check on the client's f_91080_ field.
            boolean shift = mc.f_91066_.f_92090_.m_90857_() && mc.f_91080_ == null;
            // 0.6s de guarda antes de aceitar o pulo.
            if (shift && !s.shiftAntes && t >= 0.6) {
                pular(s);
                return;
            }
            s.shiftAntes = shift;
        }
        // Plateia solta um pouco depois do fim.
        if (t > c.dur + (s.eu ? 0.05 : 0.6)) {
            terminar(s, true);
        }
    }

    /**
     * Failures from the music system are swallowed so muffling can never stop a step.
     */
    private static void abafar(float alvo, float dur) {
        try {
            DsMusicaCliente.abafar(DONO_MUSICA, alvo, dur);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    static void limparTudo() {
        if (local != null) terminar(local, false);
        for (Sessao s : new ArrayList<>(OUTRAS)) terminar(s, false);
        // Clears the list again after the individual teardowns, then resets the clash state.
        OUTRAS.clear();
        EmbateDeusCliente.limpar();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        limparTudo();
        // Also drops any pending forced sneak so it cannot carry into the next session.
        shiftAteMs = 0;
    }

    // --- Corpos ---

    /** Desenha os corpos dos deuses depois das entidades. */
    @SubscribeEvent
    public static void corpos(RenderLevelStageEvent e) {
        // Draws only in the AFTER_ENTITIES stage and only while a scene or clash is active.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (local == null && OUTRAS.isEmpty() && !EmbateDeusCliente.ativo()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        try {
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            Vec3 cam = e.getCamera().m_90583_();
            float parcial = e.getPartialTick();
            // The local double is skipped after a skip; every other session's double and the clash
            // bodies draw with the same buffers and partial tick.
            if (local != null && local.deus != null && !local.pulou) {
                local.deus.desenhar(e.getPoseStack(), buffers, cam, parcial);
            }
            for (Sessao s : OUTRAS) {
                if (s.deus != null) s.deus.desenhar(e.getPoseStack(), buffers, cam, parcial);
            }
            EmbateDeusCliente.desenhar(e.getPoseStack(), buffers, cam, parcial);
        } catch (RuntimeException | LinkageError e2) {
            LOG.warn("[HerdeiroCena] corpo do deus: {}", e2.toString());
        }
    }

    /** Cancela o render do NPC do deus enquanto o dublê da cena o representa. */
    @SubscribeEvent
    public static void esconderNpc(RenderLivingEvent.Pre<?, ?> e) {
        // Cancelling the living-entity pre-render hides the real NPC while a double stands in for
        // it.
        if (escondeNpc(e.getEntity())) e.setCanceled(true);
    }

    static boolean escondeNpc(Entity quem) {
        if (local == null && OUTRAS.isEmpty() && !EmbateDeusCliente.ativo()) return false;
        // Entities with a negative id are never hidden.
        if (quem == null || quem.m_19879_() < 0) return false;
        // Olha o palco de cada sessão.
        if (esconde(local, quem)) return true;
        for (Sessao s : OUTRAS) {
            if (esconde(s, quem)) return true;
        }
        // Presenças do embate também escondem o NPC do mesmo tipo por perto.
        for (EmbateDeusCliente.Presenca pr : EmbateDeusCliente.P.values()) {
            if (pr.deus != null && pr.deus.doTipo(quem)
                    && quem.m_20275_(pr.g[0], pr.g[1], pr.g[2]) < 2304) return true;
        }
        return false;
    }

    private static boolean esconde(Sessao s, Entity q) {
        // A skipped session no longer hides its NPC; 2304 is 48², checked against the stage's god
        // point.
        return s != null && !s.pulou && s.deus != null && s.deus.doTipo(q)
                && q.m_20275_(s.palco.gx, s.palco.gy, s.palco.gz) < 2304; // 48²
    }

    // --- Luz e FX ---

    static final MundoFxRender.Extra EXTRA = new MundoFxRender.Extra() {
        @Override
        public boolean ativo(String n) {
            // The effect name n is ignored; the pass is active whenever any scene or clash is
            // running.
            return (local != null && !local.pulou) || !OUTRAS.isEmpty() || EmbateDeusCliente.ativo();
        }

        @Override
        public void desenhar(PincelFx fx, String n, long dono, float parcial) {
            try {
                // After a skip the local scene's light stops; other sessions and clash effects
                // still draw.
                if (local != null && !local.pulou) luz(fx, local, parcial);
                for (Sessao s : OUTRAS) luz(fx, s, parcial);
                EmbateDeusCliente.fx(fx);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[HerdeiroCena] luz: {}", e.toString());
            }
        }
    };

    /** Luz e FX de uma sessão. */
    static void luz(PincelFx fx, Sessao s, float parcial) {
        NomeacaoRoteiro.Palco palco = s.palco;
        // Uses the partial tick so light effects move smoothly between logic ticks.
        double t = s.tempo(parcial);
        // Emprestado: o centro vem da posição atual do deus.
        double[] centro = new double[]{palco.gx, palco.gy, palco.gz};
        // A borrowed god may stand away from the stage point, so its current position becomes the
        // effect centre.
        if (s.emprestado && s.deus != null) {
            centro[0] = s.deus.x;
            centro[1] = s.deus.y;
            centro[2] = s.deus.z;
        }
        // Releases the piece here too, because a frame can pass tNasce before the next logic tick
        // does.
        if (s.c.temPeca && !s.pecaSolta && t >= s.c.tNasce) soltarPeca(s);
        // The last argument is true only for an own double.
        FX.desenhar(fx, s.c, t, palco, centro, maoNoMundo(s, t), !s.emprestado);
    }

    /** Posição da mão do deus no mundo. */
    static double[] maoNoMundo(Sessao s, double t) {
        NomeacaoRoteiro.Palco palco = s.palco;
        // The script gives the hand in stage space; palco.mundo converts it to world coordinates
        // and the god's current lift is added to the height.
        double[] m = palco.mundo(NomeacaoRoteiro.maoDeus(s.caminho, palco.hD, t, s.c.tc));
        m[1] += s.c.deusAcima(t);
        return m;
    }

    /** Esconde a HUD enquanto a cena pesa na tela. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void esconderHud(RenderGuiOverlayEvent.Pre e) {
        Sessao s = local;
        // The HUD is hidden only while the script's weight is above 0.02, and never after a skip.
        if (s != null && !s.pulou && s.c.peso(s.tempo(0)) > 0.02) e.setCanceled(true);
    }

    /** Barras, vinheta, título e legenda. */
    @SubscribeEvent
    public static void tela(RenderGuiEvent.Post e) {
        Sessao s = local;
        if (s == null || s.pulou) return;
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when the client option read from f_91066_.f_92062_ is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        try {
            GuiGraphics g = e.getGuiGraphics();
            int larg = g.m_280182_(), alt = g.m_280206_();
            NomeacaoRoteiro.Cena c = s.c;
            double t = s.tempo(e.getPartialTick());
            int cor = NomeacaoRoteiro.cor(s.caminho);
            int preta = NomeacaoRoteiro.corEscura(s.caminho);

            // Vinheta: escurece topo e base.
            double pretume = c.vinheta(t);
            if (pretume > 0.003) {
                int topo = alt / 3;
                int c1 = argb(pretume, preta);
                int c0 = argb(0, preta);
                g.m_280024_(0, 0, larg, topo, c1, c0);
                g.m_280024_(0, alt - topo, larg, alt, c0, c1);
            }

            // Clarão quase-branco tingido da cor do deus.
            double claro = c.clarao(t);
            if (claro > 0.003) {
                // The flash is white mixed 35% toward the god's colour; argb puts the flash
                // strength in alpha.
                g.m_280509_(0, 0, larg, alt, argb(claro, mistura(0xFFFFFF, cor, 0.35)));
            }

            // Barras de cinema.
            int barra = (int) Math.round(alt * 0.105 * c.barras(t));
            if (barra > 0) {
                g.m_280509_(0, 0, larg, barra, 0xFF020203);
                g.m_280509_(0, alt - barra, larg, alt, 0xFF020203);
            }

            Font fonte = mc.f_91062_;

            // Dica do pulo: aparece depois de 0.6s e some 1s antes do fim.
            if (t > 0.6 && t < c.dur - 1.0 && barra >= 10) {
                MutableComponent dica = ChampionsMenuTheme.clean(Component.m_237110_(
                        "herdeiro.cena.pular", mc.f_91066_.f_92090_.m_90863_()));
                g.m_280614_(fonte, dica, larg - 8 - fonte.m_92852_(dica), (barra - 8) / 2, 0xD08C9DAC, true);
            }

            // Legenda do deus, centro-baixo, quebrada por palavra.
            NomeacaoRoteiro.Fala fala = c.fala(t);
            if (fala != null) {
                // Alpha ramps in over the first 0.2 s of the line and out over its last 0.25 s.
                double a = NomeacaoRoteiro.ss(fala.t0(), fala.t0() + 0.2, t)
                        * (1 - NomeacaoRoteiro.ss(fala.t1() - 0.25, fala.t1(), t));
                if (a > 0.03) {
                    MutableComponent nome = ChampionsMenuTheme.clean(Component.m_237115_(
                            "herdeiro.cena.deus." + s.caminho));
                    MutableComponent txt = ChampionsMenuTheme.clean(Component.m_237115_(fala.chave()));
                    // Nome na cor do deus, fala em branco azulado.
                    int recuo = fonte.m_92852_(nome) + 6;
                    int caixa = Math.min(620, larg - 40);
                    List<FormattedCharSequence> linhas = fonte.m_92923_(txt, Math.max(80, caixa - recuo));
                    int w = 0;
                    for (FormattedCharSequence l : linhas) w = Math.max(w, fonte.m_92724_(l));
                    // Centres name plus widest line; with a 50 px bar and 2 lines, y = alt −
                    // max(50, 34)/2 − 10 = alt − 35.
                    int x = (larg - recuo - w) / 2;
                    int y = alt - Math.max(barra, 14 + 10 * linhas.size()) / 2 - 5 * linhas.size();
                    g.m_280614_(fonte, nome, x, y, FadeAlpha.text(cor, a), true);
                    for (int i = 0; i < linhas.size(); i++) {
                        g.m_280649_(fonte, linhas.get(i), x + recuo, y + i * 10,
                                FadeAlpha.text(0xE4EDF3, a), true);
                    }
                }
            }

            // Letreiro e legenda da peça.
            double tinta = c.letreiro(t);
            if (tinta > 0.03) {
                // The title scale starts at 3 and grows with the script's title punch.
                float escala = (float) (3.0 * (1.0 + c.socoTitulo(t)));
                float yT = (float) (alt * 0.7);
                ChampionsTitleText.titleCentered(g,
                        ChampionsMenuTheme.clean(Component.m_237115_("herdeiro.cena.titulo." + s.caminho)),
                        larg / 2f, yT, 0xFFFFFF, (float) tinta, escala, cor);
                // 8px da fonte × escala base do título.
                float ySub = yT + 8 * ChampionsTitleText.snap(3.0F) + 6;
                centrado(g, fonte, ChampionsMenuTheme.clean(Component.m_237115_("herdeiro.cena.nomeado." + s.caminho)),
                        larg / 2f, ySub, 1.25f, FadeAlpha.text(mistura(cor, 0xFFFFFF, 0.45), tinta * 0.95));

                if (!s.peca.isBlank()) {
                    // Item fora do mapa usa a chave genérica.
                    String k = PECAS.getOrDefault(s.peca, "");
                    String chavePeca = k.isEmpty() ? "herdeiro.cena.peca.generica" : "herdeiro.cena.peca." + k;
                    centrado(g, fonte, ChampionsMenuTheme.clean(Component.m_237115_(chavePeca)),
                            larg / 2f, ySub + 14, 1f, FadeAlpha.text(0xEBC568, tinta * 0.9));
                }
            }
        } catch (RuntimeException | LinkageError e2) {
            LOG.warn("[HerdeiroCena] tela: {}", e2.toString());
        }
    }

    // --- Helpers ---

    private static void centrado(GuiGraphics g, Font f, Component txt,
                                 float cx, float y, float scale, int argb) {
        // Translates to the centre point, scales, then draws at minus half the unscaled width, so
        // the text stays centred at any scale; the pop restores the pose stack.
        PoseStack ps = g.m_280168_();
        ps.m_85836_();
        ps.m_252880_(cx, y, 0);
        ps.m_85841_(scale, scale, 1f);
        g.m_280614_(f, txt, -f.m_92852_(txt) / 2, 0, argb, true);
        ps.m_85849_();
    }

    /** Trava o movimento durante a câmera da cena e força o agachar logo após pular. */
    @SubscribeEvent
    public static void entrada(MovementInputUpdateEvent e) {
        Sessao s = local;
        Input in = e.getInput();
        // Movement is frozen only while the own scene holds the camera and has not been skipped.
        if (s != null && !s.pulou && s.camera) {
            in.f_108567_ = 0;
            in.f_108566_ = 0;
            in.f_108568_ = in.f_108569_ = in.f_108570_ = in.f_108571_ = in.f_108572_ = false;
        }
        // Forces the sneak flag until shiftAteMs passes; zero means no pending forced sneak.
        if (shiftAteMs != 0 && System.currentTimeMillis() < shiftAteMs) in.f_108573_ = true;
    }

    static int argb(double a, int rgb) {
        // Alpha is clamped to 0..1 and rounded: a = 0.5 gives 128, and the result's alpha byte
        // replaces the colour's own alpha.
        int al = (int) Math.round(Math.max(0, Math.min(1, a)) * 255);
        return (al << 24) | (rgb & 0xFFFFFF);
    }

    static int mistura(int a, int b, double u) {
        // Blends blue, green and red separately and drops alpha: 0xFFFFFF with 0x000000 at u =
        // 0.35 gives 166 (0xA6) per channel.
        int r = 0;
        for (int sh = 0; sh <= 16; sh += 8) {
            int ca = (a >> sh) & 0xFF, cb = (b >> sh) & 0xFF;
            r |= ((int) Math.round(ca * (1 - u) + cb * u)) << sh;
        }
        return r;
    }

    static String s(JsonObject p, String chave) {
        try {
            // A missing key, or a value that cannot be read as a string, yields "".
            return p.has(chave) ? p.get(chave).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    static double[] d3(JsonObject p, String chave) {
        try {
            // Returns null when the key is missing, is not an array, has fewer than three items or
            // holds a non-numeric item; items past the third are ignored.
            if (!p.has(chave) || !p.get(chave).isJsonArray()) return null;
            JsonArray a = p.getAsJsonArray(chave);
            if (a.size() < 3) return null;
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
