/*
 * Runs transformation cutscenes on the client. Server packets open, update, reveal and close one
 * Sessao per entity id in a shared map. The end-of-tick handler moves each session's scene clock
 * forward and drives the body clip, the aura bridge, the sounds and the music, and gives control
 * back when the player acts or takes hits. Renderers query the public static methods (alvo, aura*,
 * luzDoCorpo, corpoOculto, fatorDetrito and others), which look up the session and read its cached
 * scene samples. The static tick counter relogio keys all per-tick caches, and sessions must end
 * through encerrar so that animator, sounds, anchors, camera and music are released together.
 */
package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCorpoLuz;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.network.TransformacaoPrefC2S;
import com.dragonminez.champions.network.TransformacaoS2C;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.dragonminez.champions.transformation.TransformacaoPes;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.dragonminez.champions.transformation.motor.TfCena;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.champions.transformation.motor.TransformacaoInterprete;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Cenas de transformação no cliente: sessões por entidade, corpo, sons e os
 * sinais lidos pelos renderers.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoClient {

    /**
     * Animation file registered with FightAnimator at client setup; the clip names the scene
     * samples ask for are played from it.
     */
    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/transformacoes.animation.json");

    /**
     * Priority given to FightAnimator.face and FightAnimator.play for every clip and facing the
     * scene puts on a body.
     */
    public static final int PRIORIDADE = 9;

    static final double SEGURA_MAX = 1.0;
    /**
     * Blend length in ticks for the first clip of a session (TRANSICAO_ENTRADA) and for later clip
     * changes (TRANSICAO); corpo also adds it to the clip start offset so the clip stays aligned
     * with scene time.
     */
    static final int TRANSICAO_ENTRADA = 4;
    static final int TRANSICAO = 2;
    /** ticks sem a entidade aparecer até a sessão desistir. */
    static final int SEM_ENTIDADE = 60;
    /** deslocamento horizontal por tick que conta como andar. */
    static final double ANDANDO = 0.08;
    /**
     * Extra seconds past R + F + 1 before passo cancels a scene that never ended on its own; with
     * R = 3 and F = 5 the cut happens once tTick exceeds 19 s.
     */
    static final double FOLGA = 10.0;
    /**
     * Third-person camera distance passed into every Ctx built by Sessao.ctx.
     */
    static final double DISTANCIA_TERCEIRA = 4.0;
    /**
     * Speed change smaller than this keeps the current clip instead of restarting it with the new
     * speed.
     */
    static final float VEL_TOL = 0.01F;
    static final double SALTO_TICKS = 2.0;
    /**
     * Ticks the server may lead the local clock before acertarRelogio corrects it.
     */
    static final double ACERTO = 3.0;
    static final double ALCANCE = 0.5;
    /**
     * Leads above ALCANCE_MAX ticks are applied at once; smaller ones go to pendente and are
     * drained by andar.
     */
    static final double ALCANCE_MAX = 40.0;
    /**
     * A new R from the server is ignored when it differs from the current one by less than R_MUDA
     * seconds.
     */
    static final double R_MUDA = 0.25;
    /**
     * Seconds of margin the scene time must keep before both the old and the new climax start for
     * a new R to be accepted.
     */
    static final double R_FOLGA = 0.5;

    private TransformacaoClient() {
    }

    /**
     * Nested on the mod event bus, because client setup and reload listener registration are
     * mod-bus events in Forge.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the registration to the main thread after the parallel setup
            // stage.
            event.enqueueWork(() ->
                    FightAnimator.registerAnimations(ANIMACOES));
        }

        @SubscribeEvent
        public static void onReload(RegisterClientReloadListenersEvent event) {
            // The interpreter's install method is adapted to a resource-reload listener, so it
            // runs again with the resource manager on each client resource reload.
            event.registerReloadListener((ResourceManagerReloadListener) TransformacaoInterprete::instalar);
        }
    }

    /** Uma forma intermediária entre a origem e o alvo. */
    public record FormaDoMeio(FormConfig.FormData dados, String grupo, String nome) {
    }

    /**
     * Estado de uma cena no cliente. As amostragens acontecem sob demanda e ficam
     * em cache por tick e partial.
     */
    public static final class Sessao {

        /**
         * Scene id from the packet; accept compares it with incoming packets so that packets from
         * an older scene on the same entity are ignored.
         */
        public final long id;
        public final int entidade;
        public final String cena;
        public final boolean pilha;
        public final boolean cadeia;
        /**
         * True when the entity id matches the local player's; only owner sessions touch camera,
         * music, background and input.
         */
        public final boolean dono;
        public final String origem;
        public final String alvo;
        /** grupo e forma de {@link #alvo}. */
        public final String grupoAlvo;
        public final String formaAlvo;
        /** Modo pedido pelo servidor. */
        public final TransformacaoModo modoServidor;
        /** Modo que vale para o mundo (entidades remotas, corpo, sons). */
        public final TransformacaoModo modoMundo;
        /** Modo que vale para o dono: a preferência local limitando o do servidor. */
        public final TransformacaoModo modoDono;
        /**
         * Seed copied into every Ctx.
         */
        public final int semente;
        /**
         * Feet position and facing sent by the server; pes picks the floor colour, and yaw is the
         * facing held by FightAnimator.face and the frame used to bring the camera into feet
         * space.
         */
        public final Vec3 pes;
        public final float yaw;

        /**
         * Level the session was created in; passo and fimTick cancel it when the client level
         * changes.
         */
        final Level mundo;
        /**
         * Floor colour as RGB in 0..1, read once by corDoChao at creation.
         */
        final double[] chao;
        /**
         * Set at creation; a missing entity counts as grounded.
         */
        final boolean noChao;

        /**
         * Character data, overwritten by resolver whenever the character signature changes.
         */
        public String raca = "human";
        TransformacaoCenas.Cores coresOrigem = TransformacaoClient.CORES_PADRAO;
        TransformacaoCenas.Cores coresAlvo = TransformacaoClient.CORES_PADRAO;
        FormConfig.FormData formaDados;
        float[][] padraoAlvo;
        CoresDe coresDe;
        List<FormaDoMeio> degraus = List.of();
        /**
         * Starts at 0, which assinaturaDe never returns, so the first resolver call always
         * computes.
         */
        private int assinatura;
        /**
         * Speed of the clip now playing; corpo restarts the clip when a new speed differs by more
         * than VEL_TOL.
         */
        float clipeVel = 1.0F;
        /**
         * Scene time seen by the previous corpo call; NaN until the first call, so the first clip
         * is never taken as a jump.
         */
        double tCenaAntes = Double.NaN;

        /**
         * revelaEm is the server tick of the reveal, decorrido0 the elapsed ticks in the first
         * packet, and recebido the value of relogio at creation; tTick is built from these plus
         * avanco.
         */
        int revelaEm;
        int decorrido0;
        long recebido;
        /**
         * avanco holds catch-up ticks already added, avancoAntes its value one tick earlier for
         * interpolation, pendente catch-up still to drain, and rCena the reveal time R in seconds.
         */
        double avanco;
        double avancoAntes;
        double pendente;
        double rCena;
        boolean formaNoCorpo;
        /**
         * Tick of the last stats lookup in formaNoCorpo; limits it to one lookup per tick until
         * the form is found.
         */
        private long formaVistaRelogio = Long.MIN_VALUE;
        boolean revelado;
        double tRevela;
        boolean pulada;
        boolean cameraSolta;
        boolean encerrada;
        boolean corpoSolto;
        boolean viuEntidade;
        boolean virado;
        final TransformationInputState entrada;
        /** a ponte da aura só é ligada e solta nas bordas. */
        boolean auraUILigada;

        /**
         * Written by corpoOculto during rendering and cleared when the body is released; volatile
         * so other threads see the latest value.
         */
        volatile boolean oculto;
        /**
         * Hurt counters as last seen: hurtAntes for the owner's input checks, hurtCorpo for the
         * body check in corpo; a rise means a new hit.
         */
        int hurtAntes;
        int hurtCorpo;
        /**
         * Name of the clip the scene is playing on the body; null when none, which also makes
         * donoDoCorpo false.
         */
        String clipe;

        /**
         * Scene time up to which sounds were already played; sons plays only sounds after it.
         */
        double somVisto;

        /**
         * Fases for the current R, rebuilt when R changes; fasesR starts as NaN so the first call
         * always builds.
         */
        private TransformacaoCenas.Fases fases;
        private double fasesR = Double.NaN;
        /**
         * Each sample cache is valid for one relogio value and, where stored, one partial and
         * observer flag; the MIN_VALUE and NaN starting values never match, so the first call
         * always samples.
         */
        private TransformacaoCenas.Amostra cache;
        private long cacheRelogio = Long.MIN_VALUE;
        private float cachePartial = Float.NaN;
        private boolean cacheObservador;
        /** amostra no modo do dono. */
        private TransformacaoCenas.Amostra cacheDono;
        private TransformacaoCenas.Amostra cacheTick;
        private TransformacaoCenas.Amostra cacheDonoTick;
        private long cacheDonoRelogio = Long.MIN_VALUE;
        private long cacheTickRelogio = Long.MIN_VALUE;
        private long cacheDonoTickRelogio = Long.MIN_VALUE;
        private float cacheDonoPartial = Float.NaN;
        private boolean cacheTickObservador;
        /** amostra um pouco atrás no tempo de cena. */
        private TransformacaoCenas.Amostra cacheAntes;
        private long cacheAntesRelogio = Long.MIN_VALUE;
        private float cacheAntesPartial = Float.NaN;
        private double aten;

        /**
         * Field order matters: cena, alvo, pilha and the modes must be set before resolver, and
         * dono before entrada and modoDono.
         */
        Sessao(TransformacaoS2C p, Minecraft mc) {
            this.id = p.sessao();
            this.entidade = p.entidade();
            this.cena = p.cena();
            this.pilha = p.pilha();
            this.cadeia = p.cadeia();
            this.origem = p.origem();
            this.alvo = p.alvo();
            // Target is "group/form" split at the first slash: "a/b" gives group "a" and form "b";
            // without a slash the group is empty and the whole string is the form.
            int barra = alvo.indexOf('/');
            this.grupoAlvo = barra < 0 ? "" : alvo.substring(0, barra);
            this.formaAlvo = barra < 0 ? alvo : alvo.substring(barra + 1);
            this.semente = p.semente();
            this.pes = new Vec3(p.x(), p.y(), p.z());
            this.yaw = p.yaw();
            this.modoServidor = p.modoDaCena();
            this.modoMundo = modoServidor.doMundo();
            this.mundo = mc.f_91073_;

            // The entity may not be loaded yet; resolver, noChao and hurtCorpo all accept null
            // here, and passo waits for it later.
            Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entidade);
            this.dono = mc.f_91074_ != null && entidade == mc.f_91074_.m_19879_();
            // The input state receives the player only for the owner, plus whether the key that
            // dono later passes to skipPressed is held at this moment.
            this.entrada = new TransformationInputState(mundo, dono ? mc.f_91074_ : null,
                    dono && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_));
            this.modoDono = dono ? modoDoDono(modoServidor) : modoMundo;

            resolver(e);

            this.chao = corDoChao(mc, pes);
            this.noChao = e == null || e.m_20096_();
            this.hurtCorpo = e instanceof LivingEntity vivo ? vivo.f_20916_ : 0;

            this.revelaEm = p.revelaEm();
            this.decorrido0 = p.decorrido();
            this.recebido = relogio;
            // Reveal tick to seconds: revelaEm = 60 gives R = 3.0 s.
            this.rCena = revelaEm / 20.0;
            // cena que chega já andando não toca de novo os sons que ficaram para trás
            this.somVisto = decorrido0 > 0 ? tTick() : -0.001;
            if (dono && mc.f_91074_ != null) {
                this.hurtAntes = mc.f_91074_.f_20916_;
            }
        }

        /** Tempo de cena, em segundos, em que a revelação está marcada. */
        public double R() {
            return rCena;
        }

        /** Tempo de cena, em segundos, no início do tick. */
        double tTick() {
            // Example: decorrido0 = 10, 5 ticks since arrival, avanco = 2 gives 17 / 20 = 0.85 s.
            return (decorrido0 + (TransformacaoClient.relogio - recebido) + avanco) / 20.0;
        }

        /** Tempo de cena interpolado no partial. */
        double tBruto(float partial) {
            // One tick earlier plus partial, so at partial 1 it equals tTick; the max keeps the
            // creation tick from going negative, and avanco is interpolated from its previous
            // value.
            double adianto = avancoAntes + (avanco - avancoAntes) * partial;
            return (decorrido0 + Math.max(0.0f, TransformacaoClient.relogio - recebido - 1L + partial)
                    + adianto) / 20.0;
        }

        /** Drena aos poucos o atraso pendente em relação ao servidor. */
        void andar() {
            // At most half a tick of catch-up per tick, so the scene runs at 1.5× until pendente
            // is empty: pendente = 3 takes 6 ticks.
            avancoAntes = avanco;
            if (pendente > 0.0) {
                double d = Math.min(pendente, 0.5);
                avanco += d;
                pendente -= d;
            }
        }

        /** Antes da revelação o tempo para em R; depois segue a partir dela. */
        double mapear(double tb) {
            // Example with R = 3: before reveal tb = 4 maps to 3; after reveal with tRevela = 4.2,
            // tb = 5 maps to 3.8.
            return revelado ? R() + Math.max(0.0, tb - tRevela) : Math.min(tb, R());
        }

        public double t(float partial) {
            return mapear(tBruto(partial));
        }

        /**
         * Before reveal sound time stops just short of R, so sounds placed at R wait for the
         * reveal.
         */
        double tSom() {
            double t = mapear(tTick());
            return revelado ? t : Math.min(t, R() - 0.0001);
        }

        public boolean revelado() {
            return revelado;
        }

        /**
         * Rebuilt only when R changes, because the phase lengths depend on R.
         */
        TransformacaoCenas.Fases fases() {
            double r = R();
            if (fases == null || r != fasesR) {
                fases = TransformacaoCenas.atual().fases(cena, r, modoMundo);
                fasesR = r;
            }
            return fases;
        }

        /**
         * Scene end: R plus the final phase length F.
         */
        double fim() {
            return R() + fases().F();
        }

        /**
         * Aceita um novo {@code R} do servidor só enquanto o clímax ainda não começou,
         * tanto com o valor antigo quanto com o novo.
         */
        void atualizar(TransformacaoS2C p) {
            // The clock is corrected even after reveal; only R is frozen then.
            acertarRelogio(p.decorrido());
            if (revelado) {
                return;
            }
            this.revelaEm = p.revelaEm();
            double novo = revelaEm / 20.0;
            double t = tTick();
            // Small changes are dropped so R does not jitter: 3.0 → 3.1 with R_MUDA 0.25 is
            // ignored.
            if (Math.abs(novo - rCena) < TransformacaoClient.R_MUDA) {
                return;
            }
            // Both climax starts must still lie over R_FOLGA ahead: with t = 2, the old start at
            // 2.8 and the new at 3.5, the change is refused because 2.5 < 2.8 but only one of them
            // leaves room, and the shown climax stays.
            if (t + TransformacaoClient.R_FOLGA < inicioDoClimax(rCena)
                    && t + TransformacaoClient.R_FOLGA < inicioDoClimax(novo)) {
                rCena = novo;
            }
        }

        /** Tempo de cena em que o clímax começa para um dado {@code R}. */
        private double inicioDoClimax(double r) {
            // Climax start is I + A of the phases built for r.
            TransformacaoCenas.Fases f = TransformacaoCenas.atual().fases(cena, r, modoMundo);
            return f.I() + f.A();
        }

        /**
         * Revelação vinda do servidor: fixa {@code rCena} no cursor descontando o atraso
         * do pacote e passa o tempo para depois da revelação.
         */
        void revelar(TransformacaoS2C p) {
            // Clock correction runs first so tTick below already includes any jump.
            acertarRelogio(p.decorrido());
            if (revelado) {
                return;
            }
            this.revelaEm = p.revelaEm();
            double tb = tTick();
            // Ticks the server spent past its reveal before this packet, in seconds: decorrido 62,
            // revelaEm 60 gives 0.1 s.
            double atraso = Math.max(0, p.decorrido() - p.revelaEm()) / 20.0;
            // If the local clock had not reached R yet, R moves back to now minus the delay: R =
            // 3, tb = 2.5, delay 0.1 gives R = tRevela = 2.4; otherwise the hold ends at tb minus
            // the delay but never before R.
            if (tb < rCena) {
                rCena = Math.max(0.0, tb - atraso);
                tRevela = tb - atraso;
                // somVisto is placed just before R so sounds at R play once after the reveal.
                somVisto = rCena - 0.0001;
            } else {
                tRevela = Math.max(rCena, tb - atraso);
                somVisto = Math.max(somVisto, rCena - 0.0001);
            }
            revelado = true;
        }

        /** Revelação local quando o servidor não avisou a tempo. */
        void revelarAqui() {
            // passo calls this when tTick reaches R + 1; tRevela = R + 1 makes mapped time
            // continue from R at that moment instead of jumping a second ahead.
            revelado = true;
            tRevela = R() + 1.0;
        }

        /**
         * Só adianta o relógio local quando o servidor passa à frente além da folga:
         * saltos grandes vão de uma vez, os menores ficam pendentes para {@link #andar()}.
         */
        private void acertarRelogio(int decorridoServidor) {
            // Example: local estimate 50 ticks; server 52 lacks 2 ≤ ACERTO and nothing changes;
            // server 60 adds 10 to pendente; server 100 lacks 50 > ALCANCE_MAX and jumps at once.
            double tacado = decorrido0 + (TransformacaoClient.relogio - recebido)
                    + avanco + pendente;
            double falta = decorridoServidor - tacado;
            if (falta <= TransformacaoClient.ACERTO) {
                return;
            }
            if (falta > TransformacaoClient.ALCANCE_MAX) {
                // On a jump, pendente is folded in and avancoAntes synced so tBruto does not sweep
                // across the jump within one tick.
                avanco += pendente + falta;
                avancoAntes = avanco;
                pendente = 0.0;
            } else {
                pendente += falta;
            }
        }

        /** Se a forma alvo já está ativa na entidade; consultado no máximo uma vez por tick. */
        boolean formaNoCorpo(Entity e) {
            // Latched once true, then no more stats lookups.
            if (formaNoCorpo) {
                return true;
            }
            if (formaVistaRelogio == TransformacaoClient.relogio) {
                return false;
            }
            formaVistaRelogio = TransformacaoClient.relogio;
            StatsData d = e == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, e).orElse(null);
            if (d == null) {
                return false;
            }
            com.dragonminez.common.stats.character.Character c = d.getCharacter();
            // The active "group/form" of the layer the scene changes (stack or normal) is compared
            // with alvo as a whole string.
            String ativa = pilha
                    ? c.getActiveStackFormGroup() + "/" + c.getActiveStackForm()
                    : c.getActiveFormGroup() + "/" + c.getActiveForm();
            formaNoCorpo = alvo.equals(ativa);
            return formaNoCorpo;
        }

        TransformacaoCenas.Ctx ctx(Entity e, float partial) {
            return ctx(e, partial, modoMundo, observador());
        }

        TransformacaoCenas.Ctx ctx(
                Entity e, float partial, TransformacaoModo modo, boolean observador) {
            // Height defaults to 1.8 without an entity and is at least 0.3; the scale passed is
            // height / 1.8.
            double h = e == null ? 1.8 : Math.max(0.3, e.m_20206_());
            double tb = tBruto(partial);
            // Holding means R was reached but the server has not revealed; the Ctx also gets how
            // long it has been held.
            boolean segurando = !revelado && tb >= R();
            double pitch = e == null ? 0.0 : e.m_5686_(partial);
            // The option read here is passed as the integer fov.
            double fov = Minecraft.m_91087_().f_91066_.m_231837_().m_231551_()
                    .intValue();
            return new TransformacaoCenas.Ctx(R(), modo, h / 1.8, h,
                    semente, coresOrigem, coresAlvo, chao, noChao,
                    TransformacaoAncoras.ancoras(this), segurando, cadeia, raca,
                    grupoAlvo, formaAlvo, pilha,
                    segurando ? tb - R() : 0.0, observador, degraus.size(),
                    null, pitch, TransformacaoClient.DISTANCIA_TERCEIRA, fov,
                    true, 0.0, null, 0);
        }

        /**
         * Observer view whenever the camera is not with the owner, or the owner sees a different
         * mode than the world.
         */
        boolean observador() {
            return !cameraQuer() || apresentacao() != null;
        }

        /** Modo do dono quando difere do mundo e a câmera está com ele; {@code null} senão. */
        TransformacaoModo apresentacao() {
            return cameraQuer() && modoDono != modoMundo ? modoDono : null;
        }

        /**
         * World-mode sample with effects, reused within the same tick, partial and observer flag.
         */
        public TransformacaoCenas.Amostra amostra(Entity e, float partial) {
            boolean obs = observador();
            if (cache != null && cacheRelogio == TransformacaoClient.relogio
                    && cachePartial == partial && cacheObservador == obs) {
                return cache;
            }
            cache = TransformacaoCenas.atual().amostrar(cena, t(partial), ctx(e, partial, modoMundo, obs));
            cacheRelogio = TransformacaoClient.relogio;
            cachePartial = partial;
            cacheObservador = obs;
            return cache;
        }

        /** A amostra como o dono a vê, sem os efeitos; fora da apresentação é a do corpo. */
        public TransformacaoCenas.Amostra amostraDono(Entity e, float partial) {
            // Without a separate owner mode this is just amostra; otherwise it samples the owner's
            // mode, non-observer and without effects.
            TransformacaoModo m = apresentacao();
            if (m == null) {
                return amostra(e, partial);
            }
            if (cacheDono != null && cacheDonoRelogio == TransformacaoClient.relogio
                    && cacheDonoPartial == partial) {
                return cacheDono;
            }
            cacheDono = TransformacaoCenas.atual().amostrar(cena, t(partial),
                    ctx(e, partial, m, false).comFx(false));
            cacheDonoRelogio = TransformacaoClient.relogio;
            cacheDonoPartial = partial;
            return cacheDono;
        }

        /** Amostra no fim do tick, sem efeitos, para a lógica do tick. */
        TransformacaoCenas.Amostra amostraTick(Entity e) {
            // Partial 1 samples the end of the tick; corpo and auraUI read the body clip and aura
            // from this sample.
            boolean obs = observador();
            if (cacheTick != null && cacheTickRelogio == TransformacaoClient.relogio
                    && cacheTickObservador == obs) {
                return cacheTick;
            }
            cacheTick = TransformacaoCenas.atual().amostrar(cena, t(1F),
                    ctx(e, 1F, modoMundo, obs).comFx(false));
            cacheTickRelogio = TransformacaoClient.relogio;
            cacheTickObservador = obs;
            return cacheTick;
        }

        /** A mesma amostra 0,4 s antes no tempo de cena. */
        TransformacaoCenas.Amostra amostraAntes(Entity e, float partial) {
            // 0.4 s earlier, floored at 0; brilhoCresce compares it with the current sample.
            if (cacheAntes != null && cacheAntesRelogio == TransformacaoClient.relogio
                    && cacheAntesPartial == partial) {
                return cacheAntes;
            }
            cacheAntes = TransformacaoCenas.atual().amostrar(cena,
                    Math.max(0.0, t(partial) - 0.4),
                    ctx(e, partial, modoMundo, observador()).comFx(false));
            cacheAntesRelogio = TransformacaoClient.relogio;
            cacheAntesPartial = partial;
            return cacheAntes;
        }

        /** Amostra de tick no modo do dono. */
        TransformacaoCenas.Amostra amostraDonoTick(Entity e) {
            // Cached per tick only, since it always samples at partial 1.
            if (cacheDonoTick != null
                    && cacheDonoTickRelogio == TransformacaoClient.relogio) {
                return cacheDonoTick;
            }
            cacheDonoTick = TransformacaoCenas.atual().amostrar(cena, t(1F),
                    ctx(e, 1F, modoDono, false).comFx(false));
            cacheDonoTickRelogio = TransformacaoClient.relogio;
            return cacheDonoTick;
        }

        /** Fim da cena no modo do dono. */
        double fimDono() {
            // Uses the owner's mode phases only during a presentation; otherwise the world fim.
            TransformacaoModo m = apresentacao();
            return m == null ? fim()
                    : R() + TransformacaoCenas.atual().fases(cena, R(), m).F();
        }

        /** Atenuação da aura para a posição da câmera, em cache por tick, partial e câmera. */
        double atenuacaoReal(Entity e, float partial, Vec3 cam) {
            // Cache hit needs the same tick, partial and an equal camera position.
            if (atenRelogio == TransformacaoClient.relogio
                    && atenPartial == partial && cam.equals(atenCam)) {
                return aten;
            }
            Vec3 c = e.m_20318_(partial);
            // The camera position is turned into the entity's feet frame using the scene yaw
            // before the scene computes the aura falloff.
            double[] camPes = TransformacaoPes.deMundo(
                    new double[] {c.f_82479_, c.f_82480_, c.f_82481_}, yaw,
                    new double[] {cam.f_82479_, cam.f_82480_, cam.f_82481_});
            TransformacaoModo m = apresentacao();
            aten = TransformacaoCenas.atual().atenuacaoAura(
                    cena, camPes, ctx(e, partial, m == null ? modoMundo : m, false));
            atenRelogio = TransformacaoClient.relogio;
            atenPartial = partial;
            atenCam = cam;
            return aten;
        }

        /**
         * Cache keys for atenuacaoReal; the MIN_VALUE tick and NaN partial never match on the
         * first call.
         */
        private long atenRelogio = Long.MIN_VALUE;
        private float atenPartial = Float.NaN;
        private Vec3 atenCam;

        /** Recalcula raça, forma e cores só quando a assinatura do personagem muda. */
        void resolver(Entity e) {
            StatsData stats = e == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, e).orElse(null);
            com.dragonminez.common.stats.character.Character ch =
                    stats == null ? null : stats.getCharacter();
            int a = TransformacaoClient.assinaturaDe(ch);
            // An unchanged, non-zero signature skips the whole lookup; with a null character the
            // signature is 1, so it resolves once and then stays.
            if (a == assinatura && assinatura != 0) {
                return;
            }
            assinatura = a;

            this.raca = ch == null ? "human" : ch.getRaceName();
            this.formaDados = pilha
                    ? ConfigManager.getStackForm(grupoAlvo, formaAlvo)
                    : ConfigManager.getForm(raca, grupoAlvo, formaAlvo);
            // Instant scenes have no intermediate forms; others take them from the scene or the
            // form group.
            this.degraus = modoServidor == TransformacaoModo.INSTANTANEA
                    ? List.of()
                    : TransformacaoClient.formasDoMeio(raca, pilha, origem, grupoAlvo, formaAlvo, cena);
            double[][] pO = TransformacaoCenas.atual().coresPadrao(cena, "origem");
            double[][] pA = TransformacaoCenas.atual().coresPadrao(cena, "alvo");
            this.coresOrigem = ch == null ? TransformacaoClient.CORES_PADRAO
                    : TransformacaoClient.coresDaOrigem(ch, raca, pilha, origem, pO);
            // coresAlvo starts from coresOrigem, so anything the target form and the scene pattern
            // leave undefined keeps the origin colour.
            this.coresAlvo = TransformacaoClient.comForma(coresOrigem, formaDados, pA);
            this.padraoAlvo = TransformacaoClient.paraFloat(pA);
            this.coresDe = ch == null ? null
                    : TransformacaoClient.coresDeOrigem(ch, raca, pilha, origem);
        }

        /** Se a câmera da cena está com o dono. */
        public boolean cameraQuer() {
            // Camera only for the owner, while not ended, skipped or released, and only in
            // COMPLETA or CURTA.
            return dono && !encerrada && !pulada && !cameraSolta
                    && (modoDono == TransformacaoModo.COMPLETA
                            || modoDono == TransformacaoModo.CURTA);
        }

        /** Se a cena ainda controla o corpo do dono. */
        boolean controlesQuer() {
            // Controls stay with the scene until the session ends or the body is released.
            return dono && !encerrada && !corpoSolto;
        }

        boolean musicaQuer() {
            return controlesQuer()
                    && (modoDono == TransformacaoModo.COMPLETA
                            || modoDono == TransformacaoModo.CURTA);
        }

        public boolean pulada() {
            return pulada;
        }

        /** Chave de tradução do nome da forma alvo. */
        public String chaveDaForma() {
            // Stack forms use "race.dragonminez.stack.form.<group>.<form>"; normal forms insert
            // the race: "race.dragonminez.<race>.form.<group>.<form>".
            return pilha
                    ? "race.dragonminez.stack.form." + grupoAlvo + "." + formaAlvo
                    : "race.dragonminez." + raca + ".form." + grupoAlvo + "." + formaAlvo;
        }

        public FormConfig.FormData formaDados() {
            return formaDados;
        }

        /** Cor da aura da forma alvo. */
        public double[] corAura() {
            // Aura colour after resolver applied the target form to the origin colours.
            return coresAlvo.aura();
        }
    }

    /** Sessões por id de entidade. */
    private static final Map<Integer, Sessao> SESSOES = new HashMap<>();
    /**
     * Advances once per unpaused client tick end; all caches and scene clocks count from it.
     */
    private static long relogio;

    /* ------------------------------ sinais ------------------------------ */

    public static void accept(TransformacaoS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !mc.f_91074_.m_6084_() || mc.f_91074_.m_213877_()) {
            return;
        }
        // With cutscenes off locally or on the server, any session on that entity is cancelled and
        // the packet goes no further.
        if (!cenasAqui()) {
            Sessao velha = SESSOES.get(p.entidade());
            if (velha != null) {
                encerrar(velha, false, true);
            }
            // no início de uma cena própria, reenvia a preferência ao servidor
            if (p.fase() == 0 && mc.f_91074_ != null
                    && p.entidade() == mc.f_91074_.m_19879_()) {
                enviarPreferencia();
            }
            return;
        }
        Sessao s = SESSOES.get(p.entidade());
        // Phases 1, 3 and 4 act only when the packet's id matches the stored session.
        boolean dela = s != null && s.id == p.sessao();
        switch (p.fase()) {
            case 0 -> comecar(p, mc);
            case 1 -> {
                if (dela) {
                    s.atualizar(p);
                }
            }
            case 2 -> {
                // revelação de uma cena que não foi vista começar
                if (!dela) {
                    comecar(p, mc);
                    // Looked up again because comecar stores nothing when the constructor throws.
                    s = SESSOES.get(p.entidade());
                }
                if (s != null && s.id == p.sessao()) {
                    s.revelar(p);
                }
            }
            case 3 -> {
                if (dela) {
                    encerrar(s, true, false);
                }
            }
            case 4 -> {
                if (dela) {
                    encerrar(s, false, true);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Start: ending the previous scene first releases its clips and sounds before the new session
     * takes the entity id.
     */
    private static void comecar(TransformacaoS2C p, Minecraft mc) {
        Sessao velha = SESSOES.get(p.entidade());
        if (velha != null) {
            encerrar(velha, true, false);
        }
        Sessao s;
        try {
            s = new Sessao(p, mc);
        } catch (RuntimeException falha) {
            // A failed start is logged and dropped; the game keeps going without a scene.
            LogUtil.error(Env.CLIENT, "Transformation cutscene start failed: {}", falha.toString());
            return;
        }
        SESSOES.put(s.entidade, s);
        if (s.dono) {
            // Only the owner's session asks for the background.
            TransformacaoFundo.pedir(s);
        }
    }

    /**
     * Encerra uma cena no cliente. {@code suave} solta a câmera com transição;
     * {@code cancelada} corta animação, sons e música em vez de deixá-los terminar.
     */
    static void encerrar(Sessao s, boolean suave, boolean cancelada) {
        // The flag is set before anything is released, so nested calls made while releasing return
        // at once.
        if (s == null || s.encerrada) {
            return;
        }
        s.encerrada = true;

        s.entrada.end();

        // Two-argument remove drops the entry only while it still maps to this session, so a newer
        // session on the entity stays.
        SESSOES.remove(s.entidade, s);

        float agora = FightClock.tick();
        // Cancel cuts the animations at once; a normal end stops the clip and the facing at the
        // current fight tick so they blend out.
        if (cancelada) {
            FightAnimator.release(s);
        } else {
            FightAnimator.stop(s.entidade, s, agora);
            FightAnimator.unface(s.entidade, s, agora);
        }
        TransformacaoSom.pararDaSessao(s, cancelada);
        if (s.auraUILigada) {
            AuraUIPonte.soltar(s.entidade);
            s.auraUILigada = false;
        }
        TransformacaoAncoras.esquecer(s.entidade);

        if (s.dono) {
            TransformacaoFundo.encerrar(s);
            // The camera eases back only on a smooth end that was not cancelled.
            TransformacaoCamera.soltar(suave && !cancelada);
            if (cancelada) {
                // Music is cut on cancel, skipped when the body was already released, and
                // otherwise let go normally.
                TransformacaoMusica.cortar(s);
            } else if (s.corpoSolto) {
                TransformacaoMusica.pular(s);
            } else {
                TransformacaoMusica.soltar(s);
            }
        }
    }

    /* ---------------- jogo -> cliente -> renderer ---------------- */

    /** Modo da cena para o dono: o do servidor limitado pela preferência local. */
    static TransformacaoModo modoDoDono(TransformacaoModo servidor) {
        // Rules in order: an instant server scene stays instant; any off setting or a disabled
        // camera gives DESLIGADA; any CURTA gives CURTA; otherwise COMPLETA. Example: server
        // COMPLETA with local CURTA gives CURTA.
        if (servidor == TransformacaoModo.INSTANTANEA) {
            return TransformacaoModo.INSTANTANEA;
        }
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        TransformacaoModo pref = TransformacaoModo.daConfig(cfg.getTransformationCutscenes());
        if (servidor == TransformacaoModo.DESLIGADA
                || pref == TransformacaoModo.DESLIGADA
                || !cfg.getTransformationCameraEnabled()) {
            return TransformacaoModo.DESLIGADA;
        }
        if (servidor == TransformacaoModo.CURTA || pref == TransformacaoModo.CURTA) {
            return TransformacaoModo.CURTA;
        }
        return TransformacaoModo.COMPLETA;
    }

    /**
     * Envia ao servidor a preferência local de cenas; com as cenas desligadas aqui,
     * encerra antes as sessões abertas.
     */
    public static void enviarPreferencia() {
        Minecraft mc = Minecraft.m_91087_();
        // Open sessions are cancelled first, so turning cutscenes off locally takes effect before
        // the server hears about it.
        if (!cenasAqui() && !SESSOES.isEmpty()) {
            for (Sessao s : List.copyOf(SESSOES.values())) {
                encerrar(s, false, true);
            }
        }
        // Without a connection or player the preference is not sent; entrou sends it again on
        // login.
        if (mc.m_91403_() == null || mc.f_91074_ == null) {
            return;
        }
        NetworkHandler.sendToServer(
                new TransformacaoPrefC2S(ConfigManager.getUserConfig().getTransformationCutscenes()));
    }

    /** Cenas ligadas na preferência local e no servidor. */
    public static boolean cenasAqui() {
        return TransformacaoModo.daConfig(ConfigManager.getUserConfig().getTransformationCutscenes())
                != TransformacaoModo.DESLIGADA
                && TransformacaoCinematicService.ligadaNoServidor();
    }

    /* ------------------------------ eventos ------------------------------ */

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn e) {
        enviarPreferencia();
    }

    @SubscribeEvent
    public static void fimTick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, on its end phase only.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !mc.f_91074_.m_6084_() || mc.f_91074_.m_213877_()) {
            // Without a level or a usable local player, all sessions are cleared.
            if (!SESSOES.isEmpty()) {
                limpar();
            }
            return;
        }

        // Antes da pausa: sessões de outro mundo ou com a entrada do dono inválida
        // são encerradas mesmo com o jogo pausado.
        for (Sessao s : List.copyOf(SESSOES.values())) {
            boolean vivo = s.mundo == mc.f_91073_
                    && (!s.dono || s.entrada.valid(mc.f_91073_, mc.f_91074_, true));
            if (!vivo) {
                encerrar(s, false, true);
            }
        }

        // When paused, relogio stops, so scene time and every cache freeze.
        if (mc.m_91104_()) {
            return;
        }
        // relogio goes up before the sessions step, so tTick grows by one tick in this pass.
        relogio++;
        if (SESSOES.isEmpty()) {
            return;
        }

        // Iterates a copy because passo can end sessions and remove them from the map.
        for (Sessao s : List.copyOf(SESSOES.values())) {
            try {
                passo(s, mc);
            } catch (RuntimeException falha) {
                // uma falha encerra só a cena
                LogUtil.error(Env.CLIENT, "Transformation cutscene failed: {}", falha.toString());
                encerrar(s, false, true);
            }
        }
    }

    /**
     * Step order: clock drain, level and entity checks, character resolve, facing, auto-reveal,
     * owner input, body, aura, sounds, music, then end checks; owner input comes before corpo so a
     * release takes the body off this same tick.
     */
    private static void passo(Sessao s, Minecraft mc) {
        s.andar();

        if (s.mundo != mc.f_91073_) {
            encerrar(s, false, true);
            return;
        }
        Entity e = mc.f_91073_.m_6815_(s.entidade);
        if (e == null) {
            // a entidade pode aparecer depois do início; desiste se ela sumiu ou nunca veio
            if (s.viuEntidade || relogio - s.recebido > SEM_ENTIDADE) {
                encerrar(s, false, true);
            }
            return;
        }
        s.viuEntidade = true;
        if (!e.m_6084_()) {
            encerrar(s, false, true);
            return;
        }

        s.resolver(e);

        // The facing is set once per session and lasts until the session stops or releases it; its
        // yaw is the scene's, not the entity's.
        if (!s.virado && !s.corpoSolto) {
            FightAnimator.face(s.entidade, s, TransformacaoClient.PRIORIDADE,
                    FightClock.tick(), Float.MAX_VALUE, () -> s.yaw);
            s.virado = true;
        }

        if (!s.revelado) {
            // With no reveal packet a second after R, the client reveals on its own so the scene
            // cannot stay held forever.
            if (s.tTick() >= s.R() + 1.0) {
                s.revelarAqui();
            }
        }

        if (s.dono && mc.f_91074_ != null) {
            dono(s, mc, mc.f_91074_);
        }

        corpo(s, e);

        auraUI(s, e);

        sons(s, e);

        if (s.dono) {
            TransformacaoMusica.tick(s);
        }

        // A normal end comes once mapped time reaches R + F.
        if (s.revelado && s.mapear(s.tTick()) >= s.fim()) {
            encerrar(s, true, false);
            return;
        }
        // limite de segurança além do fim da cena
        if (s.tTick() > s.R() + s.fases().F() + 1.0 + TransformacaoClient.FOLGA) {
            encerrar(s, false, true);
        }
    }

    /** Entrada do dono: pular, dano, combate e ações que devolvem o controle ao jogo. */
    private static void dono(Sessao s, Minecraft mc, LocalPlayer p) {
        // gameplay is true only when the three client checks here pass; movement and the last two
        // keys below count only then.
        boolean gameplay = mc.f_91080_ == null && mc.m_91302_() && !mc.m_91104_();

        // Skip releases only the camera; body, controls and music stay with the scene.
        if (s.entrada.skipPressed(KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_), gameplay)
                && !s.pulada) {
            pular(s);
        }

        // Any rise in the hurt counter since the last tick counts as a hit; the new value is
        // stored at once, so each hit counts once.
        boolean ferido = p.f_20916_ > s.hurtAntes;
        s.hurtAntes = p.f_20916_;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // A hit, a combat the local player takes part in, or a stun gives everything back and ends
        // this input pass.
        if (combateTomaCorpo(ferido, d)) {
            soltarControle(s);
            return;
        }

        // Keys are only checked while the scene holds the input and the camera.
        if (travaEntrada() || !s.cameraQuer()) {
            return;
        }

        // The five keys read here release the scene only after the reveal and during gameplay.
        boolean anda = gameplay && s.revelado && (mc.f_91066_.f_92085_.m_90857_()
                || mc.f_91066_.f_92087_.m_90857_() || mc.f_91066_.f_92086_.m_90857_()
                || mc.f_91066_.f_92088_.m_90857_() || mc.f_91066_.f_92089_.m_90857_());

        // Any of these releases: the keys above, the two further keys, the flag on the player, a
        // valid lock-on target, blocking, or a charging or active technique.
        boolean solta = anda || gameplay && (mc.f_91066_.f_92096_.m_90857_()
                || mc.f_91066_.f_92095_.m_90857_()) || p.f_20911_
                || LockOnEvent.validLockedTarget() != null
                || d != null && (d.getStatus().isBlocking()
                        || d.getTechniques().isTechniqueCharging()
                        || d.getTechniques().isTechniqueChargeActive());
        if (solta) {
            soltarControle(s);
        }
    }

    /**
     * Shared by dono and travaEntrada so both release on the same combat conditions.
     */
    private static boolean combateTomaCorpo(boolean ferido, StatsData d) {
        return ferido
                || ChampionsCombatClientState.isLocalParticipant()
                || d != null && d.getStatus().isStunned();
    }

    /**
     * Hard camera cut; the rest of the scene keeps running.
     */
    private static void pular(Sessao s) {
        s.pulada = true;
        soltarCamera(s);
        TransformacaoCamera.soltar(false);
    }

    /** Toca no corpo o clipe da amostra do tick; golpe ou movimento devolvem o corpo ao jogo. */
    private static void corpo(Sessao s, Entity e) {
        // Once released, the body never returns to the scene.
        if (s.corpoSolto) {
            return;
        }

        // A new hit on any living body takes it off the scene before any clip change this tick.
        if (e instanceof LivingEntity atingido) {
            boolean golpe = atingido.f_20916_ > s.hurtCorpo;
            s.hurtCorpo = atingido.f_20916_;
            if (golpe) {
                soltarCorpo(s);
                return;
            }
        }

        // After the reveal, a remote body or an owner not locked into the scene is released by
        // walking: dx = dz = 0.06 gives 0.0072 > 0.08² = 0.0064.
        if (s.revelado && (!s.dono || !travaEntrada())) {
            double dx = e.m_20185_() - e.f_19854_;
            double dz = e.m_20189_() - e.f_19856_;
            double g = dx * dx + dz * dz;
            if (g > TransformacaoClient.ANDANDO * TransformacaoClient.ANDANDO) {
                // The owner goes through soltarControle so camera and input go back too; remote
                // bodies only lose the clip.
                if (s.dono) {
                    soltarControle(s);
                } else {
                    soltarCorpo(s);
                }
                return;
            }
            // The same flag read in dono also releases the body.
            if (e instanceof LivingEntity vivo && vivo.f_20911_) {
                if (s.dono) {
                    soltarControle(s);
                } else {
                    soltarCorpo(s);
                }
                return;
            }
        }

        // The clip comes from the end-of-tick sample, so it matches scene time at partial 1.
        TransformacaoCenas.Corpo c = s.amostraTick(e).corpo();
        String nome = c == null || c.clipe() == null || c.clipe().isBlank()
                ? null : c.clipe();

        // salto: o tempo de cena andou bem diferente de um tick desde o anterior
        double tCena = s.t(1.0f);
        double antes = s.tCenaAntes;
        s.tCenaAntes = tCena;
        // A jump is a per-tick step that differs from one tick by more than two, such as a 40-tick
        // catch-up or time going back; a step of zero, as while held at R, is never a jump.
        boolean salto = !Double.isNaN(antes)
                && Math.abs((tCena - antes) * 20.0 - 1.0) > 2.0
                && Math.abs(tCena - antes) * 20.0 > 1.0e-6;
        float agora = FightClock.tick();

        // No clip wanted: a playing clip is stopped once, then the field stays null.
        if (nome == null) {
            if (s.clipe != null) {
                FightAnimator.stop(s.entidade, s, agora);
            }
            s.clipe = null;
            return;
        }

        // Non-positive speeds fall back to 1.
        float vel = (float) (c.velocidade() > 0.0 ? c.velocidade() : 1.0);
        boolean mesmo = nome.equals(s.clipe);
        // Same clip, no jump and about the same speed: it keeps running untouched.
        if (mesmo && !salto && Math.abs(vel - s.clipeVel) <= TransformacaoClient.VEL_TOL) {
            return;
        }

        // First clip of the session blends in over 4 ticks; later changes over 2.
        int troca = s.clipe == null
                ? TransformacaoClient.TRANSICAO_ENTRADA : TransformacaoClient.TRANSICAO;
        FightAnimator.Clip clip = FightAnimator.clip(nome, c.laco(), troca);
        if (Math.abs(vel - 1.0f) > 0.001) {
            clip = clip.faster(vel);
        }
        // começa o clipe no ponto do tempo de cena, dentro do período quando em laço
        double de = Math.max(0.0, c.tempo()) * 20.0 + troca;
        double periodo = c.laco() && c.periodo() > 0.0 ? c.periodo() * 20.0 : 0.0;
        if (periodo > 0.0) {
            de %= periodo;
        }
        // Offsets of half a tick or less start the clip from its beginning.
        if (de > 0.5) {
            clip = clip.at((float) de);
        }
        FightAnimator.play(s.entidade, s, TransformacaoClient.PRIORIDADE, agora, clip);
        s.clipe = nome;
        s.clipeVel = vel;
    }

    /** Liga a aura de interface da amostra ou a solta quando ela se apaga. */
    private static void auraUI(Sessao s, Entity e) {
        // The bridge is set from the tick sample and let go only on the edge where the aura turns
        // off.
        TransformacaoCenas.AuraUI a = s.amostraTick(e).auraUI();
        if (a == null || !a.ligada()) {
            if (s.auraUILigada) {
                AuraUIPonte.soltar(s.entidade);
                s.auraUILigada = false;
            }
            return;
        }
        // The flag is set only when the bridge accepts, so soltar is called only for a bridge that
        // was set.
        if (AuraUIPonte.definir(s.entidade, a.paleta(), (float) a.intensidade(),
                (float) a.brilhoCorpo(), a.formato())) {
            s.auraUILigada = true;
        }
    }

    /** Se a cena esconde o corpo da entidade neste frame. */
    public static boolean corpoOculto(Entity e, float partial) {
        // Called by renderers; any session state or sampling failure answers not hidden so drawing
        // goes on.
        if (e == null || SESSOES.isEmpty()) {
            return false;
        }
        Sessao s = SESSOES.get(e.m_19879_());
        if (s == null || s.encerrada) {
            return false;
        }
        if (s.corpoSolto) {
            s.oculto = false;
            return false;
        }
        try {
            boolean o = s.amostra(e, partial).corpoOculto();
            // The result is kept in oculto for code that reads it outside this call.
            s.oculto = o;
            return o;
        } catch (RuntimeException falha) {
            return false;
        }
    }

    @SubscribeEvent
    public static void maoOculta(RenderHandEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && corpoOculto(mc.f_91074_, e.getPartialTick())) {
            e.setCanceled(true);
        }
    }

    /* ------------------------------ acoes ------------------------------ */

    static void soltarCamera(Sessao s) {
        // A session that already ended is left alone.
        if (s != null && !s.encerrada) {
            s.cameraSolta = true;
        }
    }

    /** Devolve ao jogo os controles do dono, junto com câmera e corpo. */
    static void soltarControle(Sessao s) {
        // TransformationInputState decides when to run the callback; the callback frees the camera
        // and then the body.
        if (s != null && !s.encerrada) {
            s.entrada.releaseToGameplay(
                    () -> {
                        s.cameraSolta = true;
                        soltarCorpo(s);
                    });
        }
    }

    /** Devolve o corpo ao jogo. Idempotente. */
    private static void soltarCorpo(Sessao s) {
        // Clearing clipe makes donoDoCorpo false and stops corpo from comparing with a clip the
        // animator no longer plays.
        if (s.corpoSolto) {
            return;
        }
        s.corpoSolto = true;
        s.clipe = null;
        s.oculto = false;
        FightAnimator.release(s);
    }

    /** Toca os sons da cena entre o último tempo tocado e o atual. */
    private static void sons(Sessao s, Entity e) {
        // Plays sounds in the window from somVisto to the current sound time; the window moves
        // forward each tick, so each sound plays once and no sound plays while time stands still
        // or goes back.
        double t = s.tSom();
        if (t <= s.somVisto) {
            return;
        }
        List<TransformacaoCenas.Som> lista = TransformacaoCenas.atual()
                .sonsEntre(s.cena, s.somVisto, t, s.ctx(e, 1.0f));
        s.somVisto = t;
        for (TransformacaoCenas.Som som : lista) {
            TransformacaoSom.tocar(s, som, e, t);
        }
    }

    /** Zera o movimento do jogador local enquanto a câmera da cena trava a entrada. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void travaEntrada(MovementInputUpdateEvent e) {
        if (e.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        if (TransformacaoCamera.travaEntrada()) {
            // Both movement floats and all six input flags are zeroed while the scene camera locks
            // input.
            Input in = e.getInput();
            in.f_108567_ = 0.0f;
            in.f_108566_ = 0.0f;
            in.f_108571_ = false;
            in.f_108570_ = false;
            in.f_108569_ = false;
            in.f_108568_ = false;
            in.f_108572_ = false;
            in.f_108573_ = false;
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Logging out ends every scene the same way as a lost world.
        limpar();
    }

    /**
     * Cancels each session, clears whatever is left, drops the camera hard and clears the
     * background.
     */
    private static void limpar() {
        for (Sessao s : List.copyOf(SESSOES.values())) {
            encerrar(s, false, true);
        }
        SESSOES.clear();
        TransformacaoCamera.soltar(false);
        TransformacaoFundo.limpar();
    }

    /** Sessão ativa da entidade, ou {@code null}. */
    public static Sessao sessao(Entity e) {
        // A session counts only for a live entity in the session's level; the owner also needs
        // valid input state, so the same checks guard every renderer query.
        if (e == null || SESSOES.isEmpty()) {
            return null;
        }
        Sessao s = SESSOES.get(e.m_19879_());
        if (s == null || s.encerrada || s.mundo != e.m_9236_()
                || !e.m_6084_() || e.m_213877_()) {
            return null;
        }
        if (s.dono && !s.entrada.valid(e.m_9236_(), e, true)) {
            return null;
        }
        return s;
    }

    /** A sessão do corpo, ou a do dublê que o representa; {@code null} sem nenhuma. */
    public static Sessao sessaoDoCorpoOuDuble(Entity e) {
        Sessao s = sessao(e);
        return s != null ? s : TransformacaoDuble.sessaoDoDuble(e);
    }

    /** Atores de uma cena de transformação (corpo ou dublê) não passam pelo recorte da câmera. */
    public static boolean atorSemRecorte(Entity e) {
        return sessaoDoCorpoOuDuble(e) != null;
    }

    /** A sessão do jogador local, se ele for o dono. */
    public static Sessao sessaoLocal() {
        // Owner sessions only; a remote session on the local player's id returns null.
        Minecraft mc = Minecraft.m_91087_();
        Sessao s = sessao(mc.f_91074_);
        return s != null && s.dono ? s : null;
    }

    /** Se a cena do jogador local está com os controles dele. */
    public static boolean travaEntrada() {
        // Besides answering, this may release controls on combat and pushes the current scene time
        // and total length into the input state each call.
        Minecraft mc = Minecraft.m_91087_();
        Sessao s = sessaoLocal();
        if (s == null || !s.controlesQuer()) {
            return false;
        }

        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        if (combateTomaCorpo(mc.f_91074_.f_20916_ > s.hurtAntes, d)) {
            soltarControle(s);
            return false;
        }
        s.entrada.followBody(s.modoMundo, s.t(1.0f), s.fases().total());

        return s.entrada.ownsControls(mc.f_91073_, mc.f_91074_, true);
    }

    /** Todas as sessões vivas. */
    static Collection<Sessao> sessoes() {
        // A copy, so callers may end sessions while iterating.
        return SESSOES.isEmpty() ? List.of() : new ArrayList<>(SESSOES.values());
    }

    /** Se o jogador local está numa cena com filme. */
    public static boolean cenaLocalAtiva() {
        // True only for COMPLETA or CURTA in the owner's mode.
        Sessao s = sessaoLocal();
        return s != null
                && s.modoDono != TransformacaoModo.INSTANTANEA
                && s.modoDono != TransformacaoModo.DESLIGADA;
    }

    /**
     * Cores exibidas de uma entidade numa cena: a forma alvo, os pesos de mistura
     * de cabelo, olhos e pele, a forma de partida do degrau e o padrão canônico.
     */
    public record Alvo(FormConfig.FormData forma, boolean pilha,
                String grupo, String nome,
                float cabelo, float olhos, float pele, float olhosBranco,
                FormConfig.FormData origem, String origemGrupo, String origemNome,
                FormConfig.FormData formaPadrao, float[][] padrao, float kPadrao,
                boolean depois,
                CoresDe corDe,
                float cresce, float sobrancelha, float brilhoCresce) {
        /**
         * Short form with no pattern (k = 0), not in the after-reveal blend, hair fully grown (1),
         * eyebrow weight 0 and no growth glow.
         */
        public Alvo(FormConfig.FormData forma, boolean pilha,
                    String grupo, String nome,
                    float cabelo, float olhos, float pele, float olhosBranco,
                    FormConfig.FormData origem, String origemGrupo, String origemNome) {
            this(forma, pilha, grupo, nome, cabelo, olhos, pele, olhosBranco,
                    origem, origemGrupo, origemNome, null, null, 0.0f, false, null, 1.0f, 0.0f, 0.0f);
        }

        /** Se o cabelo ainda está crescendo. */
        public boolean crescendo() {
            // Hair counts as grown from 0.9999 up, so float rounding near 1 does not keep it
            // growing.
            return cresce < 0.9999f;
        }

        public boolean temAlvo() {
            return forma != null;
        }

        /** Peso da falta de sobrancelha, considerando se a forma alvo ou a ativa é SSJ3. */
        public float semSobrancelha(boolean ativaSsj3) {
            // With a target form the eyebrow weight applies only when the pattern form has hair
            // type ssj3; otherwise an active ssj3 hides the eyebrows fully. Without a target the
            // weight applies only after the reveal.
            boolean alvoSsj3 = formaPadrao != null && formaPadrao.getHairType() != null
                    && "ssj3".equalsIgnoreCase(formaPadrao.getHairType());
            if (forma != null) {
                return alvoSsj3 ? sobrancelha : (ativaSsj3 ? 1f : 0f);
            }
            return ativaSsj3 && depois ? sobrancelha : (ativaSsj3 ? 1f : 0f);
        }

        /**
         * Blending from starting colours after the reveal, with no target form.
         */
        public boolean anda() {
            return depois && corDe != null && forma == null;
        }

        /** Cores de partida, quando a mistura parte delas. */
        public float[] cabeloDe() {
            return corDe == null ? null : corDe.cabelo();
        }

        public float[] olhoDe(boolean segundo) {
            return corDe == null ? null : (segundo ? corDe.olho2() : corDe.olho1());
        }

        public float[] peleDe(boolean segunda) {
            return corDe == null ? null : (segunda ? corDe.pele2() : corDe.pele());
        }

        /** Mistura a cor com o branco pelo peso {@code olhosBranco}. */
        public float[] branco(float[] c) {
            // Mixes towards white only when the weight is positive; otherwise the same array comes
            // back.
            return c != null && olhosBranco > 0f ? mistura(c, BRANCO, olhosBranco) : c;
        }

        /**
         * The largest of the three blend weights.
         */
        public float cor() {
            return Math.max(cabelo, Math.max(olhos, pele));
        }

        private static final float[] BRANCO = {1f, 1f, 1f};

        /**
         * Per-channel lerp over the shorter array: (0.2, 0.4) towards (1, 1) at 0.5 gives (0.6,
         * 0.7).
         */
        private static float[] mistura(float[] a, float[] b, float k) {
            int n = Math.min(a.length, b.length);
            float[] o = new float[n];
            for (int i = 0; i < n; i++) {
                o[i] = a[i] + (b[i] - a[i]) * k;
            }
            return o;
        }

        /** Cor canônica do canal {@code k}, usada só quando a forma não define a sua. */
        private float[] canonica(int k, boolean temNaForma) {
            // Channel index: 1 hair, 2 eyes, 3 skin, following the callers below.
            return padrao != null && formaPadrao != null && !temNaForma ? padrao[k] : null;
        }

        public float[] cabeloPadrao() {
            return formaPadrao == null
                    ? null : canonica(1, formaPadrao.getRgbHairColor() != null);
        }

        public float[] olhoPadrao(boolean segundo) {
            return formaPadrao == null ? null : canonica(2,
                    (segundo ? formaPadrao.getRgbEye2Color() : formaPadrao.getRgbEye1Color()) != null);
        }

        public float[] pelePadrao() {
            return formaPadrao == null
                    ? null : canonica(3, formaPadrao.getRgbBodyColor1() != null);
        }

        /** Olho: a partida clareada pelo branco, misturada com o alvo pelo peso dos olhos. */
        public float[] olho(float[] partida, float[] alvo) {
            // Example: start (0.2, 0.4, 0.6) with olhosBranco 0.5 becomes (0.6, 0.7, 0.8), then
            // moves to the target by the eye weight; without a target it moves towards the start
            // itself.
            if (partida == null) {
                return alvo;
            }
            float[] para = alvo == null ? partida : alvo;
            return mistura(mistura(partida, BRANCO, olhosBranco), para, olhos);
        }
    }

    /**
     * All weights zero and no form, so renderers paint nothing from the scene.
     */
    private static final Alvo SEM_ALVO = new Alvo(null, false, "", "",
            0f, 0f, 0f, 0f, null, "", "");

    /** Cores de partida do personagem. */
    public record CoresDe(float[] cabelo, float[] olho1, float[] olho2, float[] pele, float[] pele2) {
    }

    /** O alvo exibido da entidade na cena; {@code null} fora de cena. */
    public static Alvo alvo(Entity e, float partial) {
        // Three paths: revealed but the form not on the body yet, revealed with the form on the
        // body, and not revealed yet.
        Sessao s = sessao(e);
        if (s == null) {
            return null;
        }
        if (s.formaDados == null) {
            return SEM_ALVO;
        }
        if (s.revelado && !s.formaNoCorpo(e)) {
            return alvoSemAForma(s, e, partial);
        }
        // The form is on the body, so no target form is passed; only the fading pattern and, after
        // the reveal, blending from the starting colours remain.
        if (s.revelado) {
            TransformacaoCenas.Morph m = s.amostra(e, partial).morph();
            boolean depois = m != null && m.depois() && s.coresDe != null;
            float ob = m == null ? 0.0F : (float) clamp01(m.olhosBranco());
            // With no pattern, no after-blend and no white eyes there is nothing to paint.
            if (s.padraoAlvo == null && !depois && !(ob > 0.0F)) {
                return SEM_ALVO;
            }
            // o padrão canônico some nos últimos 0,4 s da cena
            double k = 1.0 - TfBase.ease((s.t(partial) - (s.fim() - 0.4)) / 0.4);
            float cab = 1.0F;
            float olh = 1.0F;
            float pel = 1.0F;
            CoresDe de = null;
            if (depois) {
                cab = (float) clamp01(Math.max(m.cabelo(), m.piscar()));
                olh = (float) clamp01(Math.max(m.olhos(), m.piscarOlhos()));
                pel = (float) clamp01(m.pele());
                // A negative step index means none; when a step is found its form colours are
                // applied over the starting colours.
                FormaDoMeio o = TfRegras.origemDoSalto(m.origemDegrau() < 0 ? null : m.origemDegrau(),
                        s.degraus);
                de = o == null ? s.coresDe : sobre(s.coresDe, o.dados());
            }
            float cre = depois ? (float) clamp01(m.cabeloCresce()) : 1.0F;
            float sob = depois ? (float) clamp01(m.sobrancelha()) : 1.0F;
            return new Alvo(null, s.pilha, s.grupoAlvo, s.formaAlvo, cab, olh, pel, ob, null, "", "", s.formaDados,
                    s.padraoAlvo, (float) clamp01(k), depois, de, cre, sob,
                    cre < 0.9999F ? brilhoCresce(s, e, partial, m) : 0.0F);
        }
        // Before the reveal the target is painted by the morph weights; with no morph all weights
        // are zero.
        TransformacaoCenas.Morph m = s.amostra(e, partial).morph();
        if (m == null) {
            return new Alvo(s.formaDados, s.pilha, s.grupoAlvo, s.formaAlvo, 0.0F, 0.0F, 0.0F, 0.0F, null, "", "",
                    s.formaDados, s.padraoAlvo, 1.0F, false, null, 1.0F, 0.0F, 0.0F);
        }
        // Blinks can push a channel above its normal weight, so the larger of the two is taken.
        float cabelo = (float) clamp01(Math.max(m.cabelo(), m.piscar()));
        float olhos = (float) clamp01(Math.max(m.olhos(), m.piscarOlhos()));
        FormaDoMeio o = TfRegras.origemDoSalto(m.origemDegrau() < 0 ? null : m.origemDegrau(),
                s.degraus);
        return new Alvo(s.formaDados, s.pilha, s.grupoAlvo, s.formaAlvo, cabelo, olhos, (float) clamp01(m.pele()),
                (float) clamp01(m.olhosBranco()), o == null ? null : o.dados(), o == null ? "" : o.grupo(),
                o == null ? "" : o.nome(), s.formaDados, s.padraoAlvo, 1.0F, false, null,
                (float) clamp01(m.cabeloCresce()), (float) clamp01(m.sobrancelha()),
                m.cabeloCresce() < 0.9999 ? brilhoCresce(s, e, partial, m) : 0.0F);
    }

    /** Revelada, mas a forma ainda não chegou ao corpo: a cena segue pintando o alvo. */
    private static Alvo alvoSemAForma(Sessao s, Entity e, float partial) {
        // Outside the after-blend every weight is 1, so the target shows fully while the form is
        // on its way.
        TransformacaoCenas.Morph m = s.amostra(e, partial).morph();
        boolean depois = m != null && m.depois();
        float cab = depois ? (float) clamp01(Math.max(m.cabelo(), m.piscar())) : 1.0F;
        float olh = depois ? (float) clamp01(Math.max(m.olhos(), m.piscarOlhos())) : 1.0F;
        float pel = depois ? (float) clamp01(m.pele()) : 1.0F;
        float ob = m == null ? 0.0F : (float) clamp01(m.olhosBranco());
        double k = 1.0 - TfBase.ease((s.t(partial) - (s.fim() - 0.4)) / 0.4);
        FormaDoMeio o = depois
                ? TfRegras.origemDoSalto(m.origemDegrau() < 0 ? null : m.origemDegrau(), s.degraus)
                : null;
        float cre = depois ? (float) clamp01(m.cabeloCresce()) : 1.0F;
        float sob = depois ? (float) clamp01(m.sobrancelha()) : 1.0F;
        return new Alvo(s.formaDados, s.pilha, s.grupoAlvo, s.formaAlvo, cab, olh, pel, ob,
                o == null ? null : o.dados(), o == null ? "" : o.grupo(), o == null ? "" : o.nome(), s.formaDados,
                s.padraoAlvo, (float) clamp01(k), false, null, cre, sob,
                cre < 0.9999F ? brilhoCresce(s, e, partial, m) : 0.0F);
    }

    /** Brilho do crescimento do cabelo, pela diferença com a amostra 0,4 s antes. */
    static float brilhoCresce(Sessao s, Entity e, float partial, TransformacaoCenas.Morph m) {
        // Compares effective growth now and 0.4 s before; growth counts as revealed when the
        // sample is in the "final" or "fim" phase.
        TransformacaoCenas.Amostra agora = s.amostra(e, partial);
        TransformacaoCenas.Amostra antes = s.amostraAntes(e, partial);
        TransformacaoCenas.Morph ma = antes == null ? null : antes.morph();
        double ef = TfRegras.crescimentoEfetivo(m.cabeloCresce(), Math.max(m.cabelo(), m.piscar()), revelada(agora));
        double efa = ma == null ? ef
                : TfRegras.crescimentoEfetivo(ma.cabeloCresce(), Math.max(ma.cabelo(), ma.piscar()), revelada(antes));
        return (float) TfRegras.brilhoCrescimento(ef, efa);
    }

    static boolean revelada(TransformacaoCenas.Amostra a) {
        return a != null && ("final".equals(a.fase()) || "fim".equals(a.fase()));
    }

    /** Intensidade da luz no corpo, de 0 a 1. */
    public static float luzDoCorpo(Entity e, float partial) {
        // The morph light, raised to 85% of the aura light times the part not yet peeled, but only
        // when the silhouette has not drawn this player's body light: luz 1, descasca 0.4 gives
        // 0.51; descasca below -0.5 counts as nothing peeled.
        Sessao s = sessao(e);
        if (s == null) {
            return 0.0F;
        }
        TransformacaoCenas.Amostra a = s.amostra(e, partial);
        TransformacaoCenas.Morph m = a.morph();
        float k = m == null ? 0.0F : (float) clamp01(m.luz());
        TransformacaoCenas.AuraUI ui = a.auraUI();
        if (ui != null && ui.luzAcesa() && e instanceof Player p && !AuraSilhuetaCorpoLuz.desenhado(p, partial)) {
            double resto = ui.descasca() < -0.5 ? 1.0 : 1.0 - clamp01(ui.descasca());
            k = Math.max(k, (float) (0.85 * ui.luz() * resto));
        }
        return k;
    }

    /**
     * Parâmetros da luz do corpo em {@code out} (ao menos 18 posições): luz, traços,
     * brilho, descasca, quatro cores RGB, o valor extra da quinta cor e descasca dos braços.
     */
    public static boolean corpoLuz(Entity e, float partial, float[] out) {
        // Layout: 0 light, 1 strokes, 2 brightness, 3 peel, 4..15 four RGB colours at 4 + 3i + j
        // (colour 2, green is 11), 16 first value of a fifth colour or 1, 17 arm peel.
        if (e == null || SESSOES.isEmpty() || out == null || out.length < 18) {
            return false;
        }
        Sessao s = sessao(e);
        if (s == null) {
            return false;
        }
        TransformacaoCenas.AuraUI a = s.amostra(e, partial).auraUI();
        if (a == null || !a.luzAcesa()) {
            return false;
        }
        out[0] = (float) a.luz();
        out[1] = (float) a.tracos();
        out[2] = (float) a.brilhoLuz();
        out[3] = (float) a.descasca();
        double[][] c = a.coresLuz() != null ? a.coresLuz() : TfCena.CORES_LUZ_PADRAO;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                out[4 + i * 3 + j] = (float) c[i][j];
            }
        }
        out[16] = c.length > 4 ? (float) c[4][0] : 1.0F;
        out[17] = (float) a.descascaBracos();
        return true;
    }

    /**
     * detSz is NaN when no scene camera is active this frame, which makes fatorDetrito return 1.
     */
    private static double detCx, detCy, detCz, detSx, detSy, detSz = Double.NaN;
    private static double detOx, detOy, detOz;
    private static float detPartial = Float.NaN;
    private static double detCamX = Double.NaN, detCamY, detCamZ;

    /** Distâncias da lente em que os detritos começam e terminam de aparecer. */
    static final double DETRITO_LENTE_0 = 1.3, DETRITO_LENTE_1 = 2.6;

    /** Distâncias das linhas de visão em que os detritos começam e terminam de aparecer. */
    static final double DETRITO_LINHA_0 = 0.28, DETRITO_LINHA_1 = 0.62;

    /**
     * Fator de visibilidade de um detrito: some perto da câmera da cena e nas linhas
     * câmera-corpo e câmera-olhos do jogador local. Os dados da câmera ficam em cache
     * por partial e posição.
     */
    public static float fatorDetrito(double x, double y, double z) {
        if (SESSOES.isEmpty()) {
            return 1.0F;
        }
        Minecraft mc = Minecraft.m_91087_();
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 cp = cam.m_90583_();
        float pt = mc.getPartialTick();
        // The scene camera data is rebuilt only when the partial tick or the camera position
        // changes.
        if (pt != detPartial || cp.f_82479_ != detCamX || cp.f_82480_ != detCamY || cp.f_82481_ != detCamZ) {
            detPartial = pt;
            detCamX = cp.f_82479_;
            detCamY = cp.f_82480_;
            detCamZ = cp.f_82481_;
            detSz = Double.NaN;
            Sessao s = sessaoLocal();
            if (s != null && s.cameraQuer() && TransformacaoCamera.planoDaCena() && mc.f_91074_ != null) {
                Vec3 pes = mc.f_91074_.m_20318_(pt);
                double h = Math.max(0.5, mc.f_91074_.m_20206_());
                Vector3f f = cam.m_253058_();
                double fx = f.x();
                double fy = f.y();
                double fz = f.z();
                double fh2 = fx * fx + fz * fz;
                double ax = pes.f_82479_ - cp.f_82479_;
                double az = pes.f_82481_ - cp.f_82481_;
                // sDist is the distance along the camera's forward direction to the feet, measured
                // in the horizontal plane; when the camera points almost straight up or down it
                // falls back to the straight distance to mid-body. It is at least 0.2.
                double sDist = fh2 > 0.0001 ? (ax * fx + az * fz) / fh2
                        : Math.sqrt(ax * ax + az * az
                        + (pes.f_82480_ + h * 0.5 - cp.f_82480_) * (pes.f_82480_ + h * 0.5 - cp.f_82480_));
                sDist = Math.max(0.2, sDist);
                detCx = cp.f_82479_;
                detCy = cp.f_82480_;
                detCz = cp.f_82481_;
                detSx = pes.f_82479_;
                detSz = pes.f_82481_;
                // The body aim point is where the forward ray is at that distance, with its height
                // clamped between feet and head.
                detSy = Math.max(pes.f_82480_, Math.min(pes.f_82480_ + h, cp.f_82480_ + fy * sDist));
                Vec3 ol = TransformacaoAncoras.olhosMundo(mc.f_91074_);
                if (ol == null) {
                    // Without an eye anchor, the eyes are placed at 88% of the height.
                    ol = new Vec3(pes.f_82479_, pes.f_82480_ + h * 0.88, pes.f_82481_);
                }
                detOx = ol.f_82479_;
                detOy = ol.f_82480_;
                detOz = ol.f_82481_;
            }
        }
        if (Double.isNaN(detSz)) {
            return 1.0F;
        }
        double px = x - detCx;
        double py = y - detCy;
        double pz = z - detCz;
        // Debris fades in from 1.3 to 2.6 m from the camera: at 1.95 m the input is 0.5 and the
        // factor 0.5.
        double k1 = passo01((Math.sqrt(px * px + py * py + pz * pz) - DETRITO_LENTE_0)
                / (DETRITO_LENTE_1 - DETRITO_LENTE_0));
        double k2 = linhaDetrito(px, py, pz, detSx - detCx, detSy - detCy, detSz - detCz);
        double k3 = linhaDetrito(px, py, pz, detOx - detCx, detOy - detCy, detOz - detCz);
        // The smallest of the three factors wins, so being near either sight line is enough to
        // hide debris.
        return (float) Math.min(k1, Math.min(k2, k3));
    }

    /** Fator pela distância do ponto ao segmento da câmera até {@code s}. */
    private static double linhaDetrito(double px, double py, double pz, double sx, double sy, double sz) {
        // Only points over the middle of the segment (0.02 < u < 0.97) fade; closer than 0.28 m
        // hides them and 0.62 m shows them fully, so 0.45 m gives 0.5.
        double s2 = sx * sx + sy * sy + sz * sz;
        if (s2 <= 0.0001) {
            return 1.0;
        }
        double u = (px * sx + py * sy + pz * sz) / s2;
        if (u > 0.02 && u < 0.97) {
            double qx = px - sx * u;
            double qy = py - sy * u;
            double qz = pz - sz * u;
            return passo01((Math.sqrt(qx * qx + qy * qy + qz * qz) - DETRITO_LINHA_0)
                    / (DETRITO_LINHA_1 - DETRITO_LINHA_0));
        }
        return 1.0;
    }

    public static int bracosDaLuz(Entity e, double ox, double oy, double oz, float[] out) {
        // With no session no arm points are written and the count is 0.
        return sessao(e) == null ? 0 : TransformacaoAncoras.bracos(e, ox, oy, oz, out);
    }

    /** Se a cena está tocando um clipe no corpo da entidade. */
    public static boolean donoDoCorpo(Entity e) {
        Sessao s = sessao(e);
        return s != null && !s.corpoSolto && s.clipe != null;
    }

    public static boolean olhosDaLuz(Entity e, double ox, double oy, double oz, float[] out) {
        return sessao(e) != null && TransformacaoAncoras.olhosDaLuz(e, ox, oy, oz, out);
    }

    /** Smoothstep de 0 a 1. */
    private static double passo01(double x) {
        // Clamped to 0..1 first: 0.5 gives 0.5 and 0.25 gives 0.15625.
        double t = Math.max(0.0, Math.min(1.0, x));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Luz empacotada elevada pela luz do corpo. */
    public static int luzEmpacotada(Entity e, float partial, int luz) {
        // Body light k scaled to 0..15 and each component of the packed light raised to at least
        // that value: k = 0.6 raises both to 9.
        float k = luzDoCorpo(e, partial);
        if (k <= 0.001F) {
            return luz;
        }
        int alvo = Math.round(15.0F * k);
        return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(luz), alvo),
                Math.max(LightTexture.m_109894_(luz), alvo));
    }

    public static int overlayDoCorpo(Entity e, float partial, int overlay) {
        // The high 16 bits stay; the low 16 take the larger of the current value and the one
        // LightTexture's overlay helper derives from k.
        float k = luzDoCorpo(e, partial);
        if (k <= 0.001F) {
            return overlay;
        }
        return OverlayTexture.m_118093_(Math.max(OverlayTexture.m_118088_(k), overlay & 0xffff), overlay >>> 16);
    }

    /** Contraluz do corpo e, separada, a da cabeça. */
    public record Contraluz(double k, double[] corC, double[] corClara, double kCabeca, double[] corCabeca) {
        /**
         * Active when either the body or the head light has weight above 0.001 and a colour.
         */
        boolean ativo() {
            return k > 0.001 && corC != null || kCabeca > 0.001 && corCabeca != null;
        }

        boolean cabecaAcesa(boolean cabeca) {
            return cabeca && kCabeca > 0.001 && corCabeca != null;
        }

        /**
         * Head parts use the head colour with fixed 1.0 and 0.0 and no light colour; other parts
         * use 0.3, 0.9 and the light colour; null means leave the colour untouched.
         */
        public float[] cor(float r, float g, float b, boolean cabeca) {
            double[] c = {r, g, b};
            double[] o;
            if (cabecaAcesa(cabeca)) {
                o = TfRegras.corContraluz(c, kCabeca, corCabeca, 1.0, 0.0, null);
            } else {
                if (!(k > 0.001) || corC == null) {
                    return null;
                }
                o = TfRegras.corContraluz(c, k, corC, 0.3, 0.9, corClara);
            }
            return new float[] {(float) o[0], (float) o[1], (float) o[2]};
        }

        public int luz(int luz, boolean cabeca) {
            if (!cabecaAcesa(cabeca)) {
                return luz;
            }
            // Head light packs like luzEmpacotada: kCabeca 0.5 gives 8 after rounding.
            int alvo = Math.round(15.0F * (float) kCabeca);
            return LightTexture.m_109885_(Math.max(LightTexture.m_109883_(luz), alvo),
                    Math.max(LightTexture.m_109894_(luz), alvo));
        }

        public int overlay(int overlay, boolean cabeca) {
            if (!cabecaAcesa(cabeca)) {
                return overlay;
            }
            // The head overlay uses 60% of the head weight.
            float k = (float) (kCabeca * 0.6);
            return OverlayTexture.m_118093_(Math.max(OverlayTexture.m_118088_(k), overlay & 0xffff), overlay >>> 16);
        }
    }

    public static Contraluz contraluzDoCorpo(Entity e, float partial) {
        Sessao s = sessao(e);
        if (s == null) {
            return null;
        }
        TransformacaoCenas.Amostra a = s.amostra(e, partial);
        TransformacaoCenas.Morph m = a == null ? null : a.morph();
        // A back light needs at least one colour; weights are clamped and an inactive result
        // returns null.
        if (m != null && (m.corContraluz() != null || m.corContraluzCabeca() != null)) {
            Contraluz c = new Contraluz(clamp01(m.contraluz()), m.corContraluz(), m.corContraluzClara(),
                    clamp01(m.contraluzCabeca()), m.corContraluzCabeca());
            return c.ativo() ? c : null;
        }
        return null;
    }

    /** Se o osso é a cabeça ou está sob ela. */
    public static boolean ehDaCabeca(GeoBone osso) {
        // Walks up the parents; any ancestor named "head" makes the bone part of the head.
        for (GeoBone b = osso; b != null; b = b.getParent()) {
            if ("head".equals(b.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formas intermediárias do salto: as declaradas pela cena, quando houver, senão
     * as do grupo entre a origem e o alvo.
     */
    static List<FormaDoMeio> formasDoMeio(String raca, boolean pilha, String origem, String grupoAlvo, String formaAlvo,
            String cena) {
        // Scene steps apply only to normal forms; a negative index from passaDoSalto falls back to
        // the group order.
        if (!pilha) {
            JsonObject D = TransformacaoCenas.atual().degraus(cena);
            int i = TfRegras.passaDoSalto(D, origem, raca);
            if (i >= 0) {
                List<String> passa = TfRegras.passa(D);
                List<FormaDoMeio> out = new ArrayList<>(Math.max(0, passa.size() - i));
                for (String id : passa.subList(Math.min(i, passa.size()), passa.size())) {
                    // "raca/grupo/forma", "grupo/forma" ou "forma"
                    String[] p = id.split("/", -1);
                    String r = p.length >= 3 ? p[0] : raca;
                    String g = p.length >= 3 ? p[1] : p.length == 2 ? p[0] : "";
                    String f = p.length >= 3 ? p[2] : p[p.length - 1];
                    FormConfig.FormData dados = ConfigManager.getForm(r, g, f);
                    if (dados != null) {
                        out.add(new FormaDoMeio(dados, g, f));
                    }
                }
                return List.copyOf(out);
            }
        }
        return formasDoMeio(raca, pilha, origem, grupoAlvo, formaAlvo);
    }

    /** Formas do grupo estritamente entre a origem (ou a base) e o alvo. */
    static List<FormaDoMeio> formasDoMeio(String raca, boolean pilha, String origem, String grupoAlvo, String formaAlvo) {
        // Uses the group's forms in the iteration order of its map.
        FormConfig cfg = pilha ? ConfigManager.getStackFormGroup(grupoAlvo)
                : ConfigManager.getFormGroup(raca, grupoAlvo);
        if (cfg == null || cfg.getForms() == null || formaAlvo == null) {
            return List.of();
        }
        List<Map.Entry<String, FormConfig.FormData>> formas = new ArrayList<>(cfg.getForms().entrySet());
        int iA = indice(formas, formaAlvo);
        // A target that is first or missing has no forms before it.
        if (iA <= 0) {
            return List.of();
        }
        int barra = origem == null ? -1 : origem.indexOf('/');
        String grupoO = barra < 0 ? "" : origem.substring(0, barra);
        String formaO = barra < 0 ? origem == null ? "" : origem : origem.substring(barra + 1);
        int de;
        // A base or empty origin starts at the group's first form; any other origin must be in the
        // same group with at least one form between. Forms [a, b, c, d], origin g/a, target d give
        // b, c; origin base gives a, b, c.
        if (!formaO.isEmpty() && !"base".equalsIgnoreCase(formaO)) {
            if (!grupoO.equalsIgnoreCase(grupoAlvo)) {
                return List.of();
            }
            int iO = indice(formas, formaO);
            if (iO < 0 || iA <= iO + 1) {
                return List.of();
            }
            de = iO + 1;
        } else {
            de = 0;
        }
        List<FormaDoMeio> out = new ArrayList<>(iA - de);
        for (int i = de; i < iA; i++) {
            out.add(new FormaDoMeio(formas.get(i).getValue(), grupoAlvo, formas.get(i).getKey()));
        }
        return List.copyOf(out);
    }

    /**
     * Case-insensitive, the first match counts; -1 when absent.
     */
    private static int indice(List<Map.Entry<String, FormConfig.FormData>> formas, String nome) {
        for (int i = 0; i < formas.size(); i++) {
            if (formas.get(i).getKey().equalsIgnoreCase(nome)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean inScene(Entity e) {
        // True when a session exists and its aura is not suppressed for the viewing owner.
        return cinemaDaAura(sessao(e), e);
    }

    /** Aura da cena, atenuada pela câmera da cena quando ela está com o dono. */
    private static TransformacaoCenas.Aura aura(Entity e, float partial) {
        Sessao s = sessao(e);
        if (!cinemaDaAura(s, e)) {
            return null;
        }
        TransformacaoCenas.Aura a = s.amostra(e, partial).aura();
        // Only the owner's scene camera softens the aura; other views get it unchanged.
        if (a != null && s.dono && s.cameraQuer()) {
            Vec3 cam = TransformacaoCamera.posicaoDaCena();
            if (cam != null) {
                return a.comAtenuacao(s.atenuacaoReal(e, partial, cam));
            }
        }
        return a;
    }

    /** A aura da cena não vale para o próprio dono visto em primeira pessoa. */
    private static boolean cinemaDaAura(Sessao s, Entity e) {
        if (s == null) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Owner sessions count only when the option check here fails or the camera entity is not
        // e.
        return !s.dono || !mc.f_91066_.m_92176_().m_90612_() || mc.m_91288_() != e;
    }

    public static float auraAlfa(Entity e, float partial) {
        TransformacaoCenas.Aura a = aura(e, partial);
        // Each aura value is clamped to 0..1 and reads 0 outside a scene.
        return a == null ? 0.0F : (float) clamp01(a.alfa());
    }

    public static float auraTamanho(Entity e, float partial) {
        TransformacaoCenas.Aura a = aura(e, partial);
        return a == null ? 0.0F : (float) clamp01(a.tamanho());
    }

    public static float auraRaios(Entity e, float partial) {
        TransformacaoCenas.Aura a = aura(e, partial);
        return a == null ? 0.0F : (float) clamp01(a.raios());
    }

    public static float auraGolpe(Entity e, float partial) {
        TransformacaoCenas.Aura a = aura(e, partial);
        return a == null ? 0.0F : (float) clamp01(a.golpe());
    }

    public static float auraPotencia(Entity e, float partial) {
        TransformacaoCenas.Aura a = aura(e, partial);
        return a == null ? 0.0F : (float) clamp01(a.carga());
    }

    public static boolean auraCarregando(Entity e, float partial) {
        TransformacaoCenas.Aura a = aura(e, partial);
        // Charging above a quarter of full charge; comet above half.
        return a != null && a.carga() > 0.25;
    }

    public static boolean auraCometa(Entity e, float partial) {
        TransformacaoCenas.Aura a = aura(e, partial);
        return a != null && a.cometa() > 0.5;
    }

    /**
     * Fallback colours in order aura, hair, eyes, skin, lightning, used for any channel the
     * character lacks.
     */
    private static final TransformacaoCenas.Cores CORES_PADRAO = new TransformacaoCenas.Cores(
            new double[] {0.32, 0.9, 1.0}, new double[] {0.1, 0.08, 0.07}, new double[] {0.1, 0.1, 0.1},
            new double[] {0.95, 0.8, 0.68}, new double[] {0.32, 0.9, 1.0});

    /** Cores atuais do personagem, com as formas ativas aplicadas. */
    static TransformacaoCenas.Cores coresAtuais(com.dragonminez.common.stats.character.Character ch) {
        // Lightning starts as the aura colour; the normal active form is applied, then the stack
        // form over it.
        TransformacaoCenas.Cores c = new TransformacaoCenas.Cores(d(ch.getRgbAuraColor(), CORES_PADRAO.aura()),
                d(ch.getRgbHairColor(), CORES_PADRAO.cabelo()), d(ch.getRgbEye1Color(), CORES_PADRAO.olhos()),
                d(ch.getRgbBodyColor(), CORES_PADRAO.pele()), d(ch.getRgbAuraColor(), CORES_PADRAO.raio()));
        if (ch.hasActiveForm()) {
            c = comForma(c, ch.getActiveFormData());
        }
        if (ch.hasActiveStackForm()) {
            c = comForma(c, ch.getActiveStackFormData());
        }
        return c;
    }

    static TransformacaoCenas.Cores coresDaOrigem(com.dragonminez.common.stats.character.Character ch, String raca,
            boolean pilha, String origem) {
        return coresDaOrigem(ch, raca, pilha, origem, null);
    }

    /** Cores do personagem na forma de origem, mantendo a outra camada de forma ativa. */
    static TransformacaoCenas.Cores coresDaOrigem(com.dragonminez.common.stats.character.Character ch, String raca,
            boolean pilha, String origem, double[][] padrao) {
        // A stack scene keeps the active normal form and applies the origin stack form over it; a
        // normal scene applies the origin form and then any active stack form. A base or empty
        // origin adds no form.
        TransformacaoCenas.Cores c = new TransformacaoCenas.Cores(d(ch.getRgbAuraColor(), CORES_PADRAO.aura()),
                d(ch.getRgbHairColor(), CORES_PADRAO.cabelo()), d(ch.getRgbEye1Color(), CORES_PADRAO.olhos()),
                d(ch.getRgbBodyColor(), CORES_PADRAO.pele()), d(ch.getRgbAuraColor(), CORES_PADRAO.raio()));
        int barra = origem == null ? -1 : origem.indexOf('/');
        String g = barra < 0 ? "" : origem.substring(0, barra);
        String f = barra < 0 ? origem == null ? "" : origem : origem.substring(barra + 1);
        FormConfig.FormData o = !f.isEmpty() && !"base".equalsIgnoreCase(f)
                ? pilha ? ConfigManager.getStackForm(g, f) : ConfigManager.getForm(raca, g, f) : null;
        if (pilha) {
            if (ch.hasActiveForm()) {
                c = comForma(c, ch.getActiveFormData());
            }
            return comForma(c, o, padrao);
        }
        c = comForma(c, o, padrao);
        return ch.hasActiveStackForm() ? comForma(c, ch.getActiveStackFormData()) : c;
    }

    static CoresDe coresDeOrigem(com.dragonminez.common.stats.character.Character ch, String raca, boolean pilha,
            String origem) {
        // Raw arrays from the character; any may be null and stays so unless a form overrides it.
        CoresDe c = new CoresDe(ch.getRgbHairColor(), ch.getRgbEye1Color(), ch.getRgbEye2Color(), ch.getRgbBodyColor(),
                ch.getRgbBodyColor2());
        int barra = origem == null ? -1 : origem.indexOf('/');
        String g = barra < 0 ? "" : origem.substring(0, barra);
        String f = barra < 0 ? origem == null ? "" : origem : origem.substring(barra + 1);
        FormConfig.FormData o = !f.isEmpty() && !"base".equalsIgnoreCase(f)
                ? pilha ? ConfigManager.getStackForm(g, f) : ConfigManager.getForm(raca, g, f) : null;
        if (pilha) {
            if (ch.hasActiveForm()) {
                c = sobre(c, ch.getActiveFormData());
            }
            return sobre(c, o);
        }
        c = sobre(c, o);
        return ch.hasActiveStackForm() ? sobre(c, ch.getActiveStackFormData()) : c;
    }

    /** Aplica sobre {@code c} as cores que a forma define. */
    static CoresDe sobre(CoresDe c, FormConfig.FormData f) {
        // Each colour the form defines replaces the one in c; null form or null c returns c.
        if (f == null || c == null) {
            return c;
        }
        return new CoresDe(f.getRgbHairColor() != null ? f.getRgbHairColor() : c.cabelo(),
                f.getRgbEye1Color() != null ? f.getRgbEye1Color() : c.olho1(),
                f.getRgbEye2Color() != null ? f.getRgbEye2Color() : c.olho2(),
                f.getRgbBodyColor1() != null ? f.getRgbBodyColor1() : c.pele(),
                f.getRgbBodyColor2() != null ? f.getRgbBodyColor2() : c.pele2());
    }

    /** Hash de raça, formas ativas e cores; nunca 0 (sem valor) e 1 só sem personagem. */
    static int assinaturaDe(com.dragonminez.common.stats.character.Character ch) {
        if (ch == null) {
            return 1;
        }
        // Hash over race, the four active form fields and four colours.
        int h = Objects.hash(ch.getRaceName(), ch.getActiveFormGroup(), ch.getActiveForm(),
                ch.getActiveStackFormGroup(), ch.getActiveStackForm());
        h = 31 * h + Arrays.hashCode(ch.getRgbAuraColor());
        h = 31 * h + Arrays.hashCode(ch.getRgbHairColor());
        h = 31 * h + Arrays.hashCode(ch.getRgbEye1Color());
        h = 31 * h + Arrays.hashCode(ch.getRgbBodyColor());
        // 0 and 1 are remapped to 2, keeping 0 for "not resolved" and 1 for "no character" in
        // resolver.
        return h != 0 && h != 1 ? h : 2;
    }

    static TransformacaoCenas.Cores comForma(TransformacaoCenas.Cores base, FormConfig.FormData f) {
        return comForma(base, f, null);
    }

    /** Aplica as cores da forma; o que ela não define vem do padrão ou da base. */
    static TransformacaoCenas.Cores comForma(TransformacaoCenas.Cores base, FormConfig.FormData f, double[][] padrao) {
        // Priority per channel: form colour, then the scene pattern, then the base; lightning
        // takes the form's hex colour, else pattern channel 4, else the new aura colour.
        if (f == null) {
            return base;
        }
        double[] aura = d(f.getRgbAuraColor(), canonica(padrao, 0, base.aura()));
        double[] raio = hex(f.getLightningColor());
        return new TransformacaoCenas.Cores(aura, d(f.getRgbHairColor(), canonica(padrao, 1, base.cabelo())),
                d(f.getRgbEye1Color(), canonica(padrao, 2, base.olhos())),
                d(f.getRgbBodyColor1(), canonica(padrao, 3, base.pele())),
                raio != null ? raio : canonica(padrao, 4, aura));
    }

    /**
     * Null pattern or null channel falls back to senao.
     */
    static double[] canonica(double[][] padrao, int k, double[] senao) {
        return padrao != null && padrao[k] != null ? padrao[k] : senao;
    }

    /**
     * Null channels stay null; only the first three components are copied.
     */
    static float[][] paraFloat(double[][] padrao) {
        if (padrao == null) {
            return null;
        }
        float[][] out = new float[padrao.length][];
        for (int k = 0; k < padrao.length; k++) {
            if (padrao[k] != null) {
                out[k] = new float[] {(float) padrao[k][0], (float) padrao[k][1], (float) padrao[k][2]};
            }
        }
        return out;
    }

    /** Cor do mapa do bloco sob os pés, descendo até três blocos de ar. */
    private static double[] corDoChao(Minecraft mc, Vec3 pes) {
        double[] padrao = {0.45, 0.42, 0.36};
        if (mc.f_91073_ == null) {
            return padrao;
        }
        // Starts half a block below the feet so the block under them is read.
        BlockPos p = BlockPos.m_274561_(pes.f_82479_, pes.f_82480_ - 0.5, pes.f_82481_);
        for (int i = 0; i < 3 && mc.f_91073_.m_8055_(p).m_60795_(); i++) {
            p = p.m_7495_();
        }
        int c = mc.f_91073_.m_8055_(p).m_284242_(mc.f_91073_, p).f_283871_;
        // A map colour of 0 keeps the default grey-brown.
        if (c == 0) {
            return padrao;
        }
        // Packed RGB split into 0..1: 0x7F7F7F gives about 0.498 per channel.
        return new double[] {(c >> 16 & 0xff) / 255.0, (c >> 8 & 0xff) / 255.0, (c & 0xff) / 255.0};
    }

    private static double[] d(float[] c, double[] padrao) {
        // Fewer than three components returns the shared default array.
        return c != null && c.length >= 3 ? new double[] {c[0], c[1], c[2]} : padrao;
    }

    /** Cor "#RRGGBB" ou "RRGGBB"; {@code null} se inválida. */
    private static double[] hex(String s) {
        // "#FF8000" or "FF8000" gives (1.0, 0.502, 0.0); other lengths or non-hex digits give
        // null.
        if (s == null) {
            return null;
        }
        String h = s.trim();
        if (h.startsWith("#")) {
            h = h.substring(1);
        }
        if (h.length() != 6) {
            return null;
        }
        try {
            int n = Integer.parseInt(h, 16);
            return new double[] {(n >> 16 & 0xff) / 255.0, (n >> 8 & 0xff) / 255.0, (n & 0xff) / 255.0};
        } catch (NumberFormatException invalido) {
            return null;
        }
    }

    /**
     * A NaN fails both comparisons and comes back as NaN.
     */
    static double clamp01(double v) {
        return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
    }

    /**
     * Read access to the tick counter for other classes in the package.
     */
    static long relogio() {
        return relogio;
    }
}
