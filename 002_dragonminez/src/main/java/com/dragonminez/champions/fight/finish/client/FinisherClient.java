/*
 * Runs the client side of finishers. accept takes scene packets from the server and keeps two maps
 * keyed by entity id: broken-posture marks in MARCAS and running scenes in CENAS, keyed by
 * attacker. A mark plays the break pose and a tracking effect, and may show the finisher prompt. A
 * scene start snaps both bodies to the timeline, schedules their clips and, for participants,
 * takes over the camera. Each client tick fires scene events and contacts through cursors, places
 * bodies from the timeline and drops expired marks and ended scenes. The single Tela painter reads
 * the same state to draw the prompt, hit counter and finisher name.
 */
package com.dragonminez.champions.fight.finish.client;

import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.champions.armas.integracao.cliente.ArmasMaoCliente;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.CombatStatusPopup;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightBodies;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.fight.finish.FinisherMath;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.finish.FinisherTimelines;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Lado cliente das Finalizacoes: marcas de postura quebrada, a cena dos dois corpos, a camera da cena e a camada de
 * tela (pedido, contador de golpes e nome da finalizacao).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FinisherClient {

    /** Prioridade das animacoes e da camera durante a cena. */
    public static final int PRIORIDADE = 45;
    /** Prioridade da pose de postura quebrada. */
    public static final int QUEBRA = 24;

    /**
     * Static-only holder; never instantiated.
     */
    private FinisherClient() {
    }

    /** Arquivo de animacoes das finalizacoes. */
    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/finalizacoes.animation.json");
    /**
     * Shared effect set for every effect spawned here; efeito prefixes each animation name with
     * "finalizacoes_fx.".
     */
    private static final FightEffects.FxSet FX = FightEffects.FxSet.of("finalizacoes_fx");

    /**
     * RGB colours without alpha: gold for titles and lit names, light and grey for lit and unlit
     * plates, red for the broken-posture stamp, a dark outline, and blue for the vanish echo.
     */
    private static final int OURO = 0xEBC568;
    private static final int CLARO = 0xE4EDF3;
    private static final int VERMELHO = 0xE08A7A;
    private static final int CINZA = 0x8C9DAC;
    private static final int CONTORNO = 0x0B1218;
    private static final int ECO = 0x5AA8FF;

    /** Duracao (ticks) de cada efeito. */
    private static final Map<String, Integer> FX_DUR = Map.of("marca", 24, "quebra", 14, "golpe", 8,
            "final", 18, "ki_bola", 18, "ki_tiro", 18, "rastro", 8);

    /** Saida do efeito da marca. */
    private static final float SAIDA_MARCA = 3f;
    private static final float TOMA_TELA = 1f;

    /** Codigos de tecla (ver tecla()) que acendem cada placa do pedido. */
    private static final int[][] PLACAS = {{0}, {1}, {2}, {3, 4}, {5}, {6}};
    /**
     * Parallel to PLACAS: pedido indexes both by the same j, so the two arrays must keep the same
     * length. Each name completes the key "gui.dragonminez.finalizacao.curto.".
     */
    private static final String[] PLACA_NOME = {"estomago", "lobo", "queima", "zanzoken", "meteoro", "dragao"};

    // ========================================================================================
    // MARCA - postura quebrada empurrada pelo servidor
    // ========================================================================================

    private record Marca(int quebrou, float ate) {
    }

    /** Dono das animacoes da postura quebrada. */
    private record Quebra(int vitima) {
    }

    /** alvo -> marca. */
    private static final Map<Integer, Marca> MARCAS = new HashMap<>();

    /** true enquanto a marca deste alvo esta ativa. */
    public static boolean marcado(Entity e) {
        // A mark stays in MARCAS until fimDaMarca or inicio removes it, or until onClientTick
        // drops it 10 ticks after its end time, so this can still be true briefly after expiry.
        return e != null && MARCAS.containsKey(e.m_19879_());
    }

    /** Existe um alvo marcado vivo perto e a frente do olhar de {@code p}? */
    public static boolean marcadoAFrente(Entity p) {
        // No marks means nothing to scan, and a missing level means no ids can be looked up.
        if (p == null || MARCAS.isEmpty()) return false;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return false;

        // olhar is the view direction and c the eye position, both at partial 1.
        Vec3 olhar = p.m_20252_(1.0f);
        Vec3 c = p.m_146892_();
        for (Integer id : MARCAS.keySet()) {
            Entity e = level.m_6815_(id);
            if (e == null || e == p || !e.m_6084_()) continue;

            // rel runs from the eye to the centre of the box that nearestBox gives for e.
            Vec3 rel = CosmosEntityGeometry.nearestBox(p, e).m_82399_().m_82546_(c);
            double d = rel.m_82553_();

            // Accepts a target within 5.5 blocks that is either closer than 1 or within about 60
            // degrees of the look (cosine above 0.5). Example: d = 3 straight ahead gives a dot of
            // 1, so true; the same target to the side gives 0 and is skipped. The d < 1 branch
            // also keeps 1.0 / d away from d = 0.
            if (d < 5.5 && (d < 1.0 || olhar.m_82526_(rel.m_82490_(1.0 / d)) > 0.5)) return true;
        }
        return false;
    }

    /** Janela em que o prompt do finisher esta na tela (pedido ativo ou pos-quebra). */
    public static boolean promptShowing() {
        // Two windows: from pedidoAt until 3 ticks (SAIDA_MARCA) after pedidoAte, or 26 ticks
        // after the local player broke. Example: pedidoAt 100 and pedidoAte 160 give true from 100
        // up to 163. The first window matches Tela.claimsCenter.
        float now = FightClock.now();
        return (TELA.pedidoDe >= 0 && now >= TELA.pedidoAt && now < TELA.pedidoAte + SAIDA_MARCA)
                || now - TELA.quebreiAt < 26f;
    }

    /** A entidade participa de uma cena ainda nao terminada. */
    public static boolean emCena(Entity e) {
        if (e == null) return false;
        // Only open scenes count: ended scenes stay in CENAS for up to 8 more ticks but have a
        // non-NaN fim and return false here.
        for (Cena c : CENAS.values()) if (Float.isNaN(c.fim) && (c.atk == e.m_19879_() || c.vit == e.m_19879_())) return true;
        return false;
    }

    // ========================================================================================
    // CENA - atacante e vitima seguindo a timeline da finalizacao
    // ========================================================================================

    private static final class Cena {
        /**
         * atk and vit are entity ids, i is the clamped index into the FinisherTimelines arrays,
         * and at is the clock time when the scene began. Every timeline offset u is measured in
         * ticks from at.
         */
        final int atk, vit, i;
        final float at;
        /**
         * origem and the unit horizontal forward (fx, fz) define the local frame that every
         * timeline point is converted from. inicio is the attacker's exit point decoded in
         * inicio() and passed to atkLocal and anchor.
         */
        final Vec3 origem, inicio;
        final double fx, fz;    // frente da cena no mundo
        /**
         * True when the local player is the attacker or the victim. It decides the camera, the
         * strength of camera kicks, the cinematic bars and the impact flash.
         */
        final boolean participa;

        // Cursores: quantos eventos/contatos ja disparei.
        int ev, ct;
        /**
         * NaN marks a scene that is still open; every check uses Float.isNaN because NaN is never
         * equal to anything.
         */
        float fim = Float.NaN;          // quando a cena terminou
        boolean cancelada;              // o servidor cancelou a cena
        boolean cortada;                // terminou antes do fim da timeline sem cancelamento

        Cena(int atk, int vit, int i, float at, Vec3 origem, double fx, double fz, Vec3 inicio, boolean participa) {
            this.atk = atk;
            this.vit = vit;
            this.i = i;
            this.at = at;
            this.origem = origem;
            this.fx = fx;
            this.fz = fz;
            this.inicio = inicio;
            this.participa = participa;
        }

        /**
         * Converts a point in the local scene frame to world space through origem and the forward.
         */
        Vec3 mundo(Vec3 local) {
            return FinisherMath.toWorld(origem, fx, fz, local);
        }

        Vec3 mundo(float[] p) {
            return FinisherMath.toWorld(origem, fx, fz, p[0], p[1], p[2]);
        }

        /**
         * Attacker position u ticks into the scene, from the timeline table for index i and the
         * exit point.
         */
        Vec3 posAtk(double u) {
            return mundo(FinisherMath.atkLocal(i, u, inicio));
        }

        Vec3 posVit(double u) {
            return mundo(FinisherMath.vitLocal(i, u));
        }

        /**
         * Yaw versions turn the table's local yaw into world yaw using the same forward.
         */
        float yawAtk(double u) {
            return FinisherMath.yawToWorld(fx, fz, FinisherMath.atkYaw(i, u, inicio));
        }

        float yawVit(double u) {
            return FinisherMath.yawToWorld(fx, fz, FinisherMath.vitYaw(i, u));
        }

        /**
         * Forward as a horizontal vector, used as the default direction for effects.
         */
        Vec3 frente() {
            return new Vec3(fx, 0, fz);
        }
    }

    /**
     * Keyed by attacker id, so a new scene from the same attacker replaces the old one. TELA is
     * the one painter instance shared by every scene and prompt.
     */
    private static final Map<Integer, Cena> CENAS = new HashMap<>();
    private static final Tela TELA = new Tela();

    /** Registro no client setup: animacoes, canal de rede e pintor de tela. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the three registrations to the main thread: the animation file,
            // accept as the handler for id 11 (the same number onAttackHit sends in
            // FightInputC2S), and TELA as a painter at PRIORIDADE.
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(ANIMACOES);
                FightClientNet.register(11, FinisherClient::accept);
                FightScreen.paint(TELA, PRIORIDADE, TELA);
            });
        }
    }

    // ========================================================================================
    // ENTRADA - pacotes da cena vindos do servidor
    // ========================================================================================

    /** Consumidor do canal. */
    public static void accept(FightSceneS2C p) {
        // Packets that arrive with no level loaded are dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // Each handler stamps its work with this one clock reading, so animations, effects and
        // sounds from one packet share a start time.
        float at = FightClock.tick();

        // Event codes: 1 mark, 2 end of mark, 3 scene start, 4 cancelled end, 5 normal end. Any
        // other code is ignored.
        switch (p.event()) {
            case 1 -> marca(level, p, at);
            case 2 -> fimDaMarca(p.a(), at);
            case 3 -> inicio(level, p, at);
            case 4 -> fim(p.a(), at, true);
            case 5 -> fim(p.a(), at, false);
            default -> {
            }
        }
    }

    private static void marca(ClientLevel level, FightSceneS2C p, float at) {
        // Only living entities can carry a mark.
        if (!(level.m_6815_(p.a()) instanceof LivingEntity v)) return;
        int id = v.m_19879_();

        // The mark lasts at least one tick even if the value is zero or negative. Example: at 100
        // with value 60 gives ate 160; value 0 gives 101.
        float ate = at + Math.max(1, p.value());
        Marca marca = new Marca(p.b(), ate);
        // put replaces any earlier mark on the same target. The tracking effect below compares by
        // identity with this exact record, so an older effect stops following.
        MARCAS.put(id, marca);

        // Pose de quebra, depois o loop da postura quebrada ate a marca expirar.
        Quebra dono = new Quebra(id);
        // Holds the break pose for the 14-tick "quebra" duration, then loops the broken stance
        // until ate. Quebra is a record, so the fresh Quebra(id) that fimDaMarca and inicio build
        // is equal to this owner.
        FightAnimator.play(id, dono, QUEBRA, at, FightAnimator.hold("combat.fin_quebra", 2));
        FightAnimator.play(id, dono, QUEBRA, at + FX_DUR.get("quebra"), FightAnimator.loop("combat.fin_quebrada", 3));
        FightAnimator.stop(id, dono, ate);

        // Effects scale with body height; see escala.
        float s = escala(v);
        efeito(at, "quebra", peito(v, 1f), frenteDe(v, 1f), s);

        // O efeito da marca comeca alguns ticks apos a quebra e segue o peito do alvo enquanto a marca for a mesma.
        float de = at + 4f;
        // A mark of 4 ticks or less gets no tracking effect. Example: ate 101 with at 100 skips
        // it.
        if (ate > de) {
            FightEffects.spawn(de, FX, "finalizacoes_fx.marca", ate - de, 0.95 * s,
                    partial -> {
                        // The tracker yields null once MARCAS no longer holds this exact record,
                        // whether replaced, removed or expired, or once the target has died.
                        // Otherwise it places the effect 0.26 * s in front of the chest, facing
                        // the body's forward.
                        if (MARCAS.get(id) != marca || !v.m_6084_()) return null;
                        Vec3 f = frenteDe(v, partial);
                        return new Vec3[]{peito(v, partial).m_82549_(f.m_82490_(0.26 * s)), f};
                    }, FX_DUR.get("marca"), SAIDA_MARCA);
        }

        sons(at, "MARCA", v.m_20182_());

        // Everything below concerns only the local player.
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;

        // When the local player is the one broken, they get the stamp and a camera kick but never
        // a prompt to finish themselves.
        if (me.m_19879_() == id) {
            TELA.quebrei(at);
            FightCamera.kick(1.2f, 0.03f, 8f);
            return;
        }

        // Square root of the squared distance; only viewers within 12 blocks get the prompt.
        double dist = (float) Math.sqrt(me.m_20280_(v));
        if (dist < 12) {
            // Overwrites any earlier prompt, so the latest nearby mark is the one shown.
            TELA.pedido(id, at, ate);
            // Quem quebrou treme mais; quem esta perto treme de leve.
            if (me.m_19879_() == p.b()) FightCamera.kick(1f, 0f, 8f);
            else if (dist < 6) FightCamera.kickNearby(0.5f, 0f, 8f);
        }
    }

    private static void fimDaMarca(int vitima, float at) {
        // Clears the mark and stops the animations of an equal Quebra owner. If this victim owns
        // the prompt, its end is cut to now so it fades out over the next 3 ticks.
        MARCAS.remove(vitima);
        FightAnimator.stop(vitima, new Quebra(vitima), at);
        TELA.semPedido(vitima, at);
    }

    /** O ataque normal acertou um alvo marcado: avisa o servidor com a tecla segurada. */
    @SubscribeEvent
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {
        // Skips the check when no marks exist, or when the attacking player already runs a scene.
        if (MARCAS.isEmpty()) return;
        if (event.getPlayer() == null || CENAS.containsKey(event.getPlayer().m_19879_())) return;
        List<Entity> alvos = event.getTargets();
        if (alvos == null) return;

        for (Entity e : alvos) {
            if (e == null || !MARCAS.containsKey(e.m_19879_())) continue;

            // Sends the held-key code for the first marked target hit; the server decides what to
            // do with it.
            NetworkHandler.sendToServer(new FightInputC2S(11, tecla(Minecraft.m_91087_().f_91066_)));
            return; // um sinal por ataque
        }
    }

    /** Codigo da tecla de movimento/pulo fisicamente segurada, na ordem de prioridade abaixo. */
    private static int tecla(Options o) {
        // Without options the code is 0. Checks run in a fixed order and the first key held wins:
        // with the keys for codes 5 and 1 both down the result is 5. Code 0 means none of these
        // keys, which lights the click plate in pedido.
        if (o == null) return 0;

        if (KeyBinds.isPhysicallyDown(o.f_92089_)) return 5;
        if (KeyBinds.isPhysicallyDown(o.f_92090_)) return 6;
        if (KeyBinds.isPhysicallyDown(o.f_92086_)) return 3;
        if (KeyBinds.isPhysicallyDown(o.f_92088_)) return 4;
        if (KeyBinds.isPhysicallyDown(o.f_92087_)) return 2;
        if (KeyBinds.isPhysicallyDown(o.f_92085_)) return 1;
        return 0;
    }

    private static void inicio(ClientLevel level, FightSceneS2C p, float at) {
        // Both ends must resolve to living entities, or the whole start packet is ignored.
        if (!(level.m_6815_(p.a()) instanceof LivingEntity a && level.m_6815_(p.b()) instanceof LivingEntity b)) return;
        // The timeline index is clamped, so an out-of-range value such as 99 plays the last
        // finisher.
        int i = Mth.m_14045_(p.value(), 0, FinisherTimelines.IDS.length - 1);

        // Forward from yaw is (-sin, cos): yaw 0 gives (0, 1) and yaw 90 gives (-1, 0).
        double y = Math.toRadians(p.yaw());
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        boolean participa = me != null && (me.m_19879_() == a.m_19879_() || me.m_19879_() == b.m_19879_());
        Cena c = new Cena(a.m_19879_(), b.m_19879_(), i, at, p.pos(), -Math.sin(y), Math.cos(y),
                FinisherService.saida(p.extra()), participa);
        // Releases the camera held by a replaced scene from the same attacker before the new one
        // takes over.
        Cena velha = CENAS.put(a.m_19879_(), c);
        if (velha != null) FightCamera.release(velha);

        // Starting a scene consumes the victim's mark, with the same cleanup as fimDaMarca.
        MARCAS.remove(b.m_19879_());
        FightAnimator.stop(b.m_19879_(), new Quebra(b.m_19879_()), at);
        TELA.semPedido(b.m_19879_(), at);

        // Para as animacoes de prioridade 10 ou mais nos dois corpos e limpa a camada aditiva da vitima.
        FightAnimator.stopFrom(a.m_19879_(), 10, at);
        FightAnimator.stopFrom(b.m_19879_(), 10, at);
        FightAnimator.clearAdditive(b.m_19879_());

        // Atacante: clipe da finalizacao, clipe de fim e idle curto antes de soltar.
        FightAnimator.play(a.m_19879_(), c, PRIORIDADE, at, FightAnimator.hold(FinisherTimelines.clipeAtk(i), 0));
        // Attacker schedule, for example with DUR 40 and at 100: finisher clip from 100, end clip
        // from 140, idle loop from 141, release at 145. The idle clip is chosen once, from the
        // attacker's state at scene start.
        FightAnimator.play(a.m_19879_(), c, PRIORIDADE, at + FinisherTimelines.DUR[i],
                FightAnimator.hold(FinisherTimelines.clipeFim(i), 0));
        FightAnimator.play(a.m_19879_(), c, PRIORIDADE, at + FinisherTimelines.DUR[i] + 1f,
                FightAnimator.loop(a.m_20096_() ? "base.idle" : "base.fly_idle", 4));
        FightAnimator.stop(a.m_19879_(), c, at + FinisherTimelines.DUR[i] + 1f + 4f);

        // A rotacao segue a timeline da cena enquanto ela dura.
        FightAnimator.face(a.m_19879_(), c, PRIORIDADE, at, at + FinisherTimelines.DUR[i],
                () -> c.yawAtk(FightClock.now() - c.at));

        // Vitima: clipe proprio ate ser solta.
        FightAnimator.play(b.m_19879_(), c, PRIORIDADE, at, FightAnimator.hold(FinisherTimelines.clipeVit(i), 1));
        // The victim is held only until SOLTA, which can be earlier than DUR.
        FightAnimator.stop(b.m_19879_(), c, at + FinisherTimelines.SOLTA[i]);

        FightAnimator.face(b.m_19879_(), c, PRIORIDADE, at, at + FinisherTimelines.SOLTA[i],
                () -> c.yawVit(FightClock.now() - c.at));

        // Snap imediato dos dois corpos na posicao inicial.
        colocar(a, c.posAtk(1), c.yawAtk(1f), true);
        colocar(b, c.posVit(1), c.yawVit(1f), true);
        avancar(c, level, 0);

        // So os participantes recebem a camera da cena.
        if (participa) cinema(c);

        // Quem esta perto tambem ve a camada de tela da cena.
        if (me != null && (participa || (float) Math.sqrt(me.m_20280_(b)) < 32)) TELA.cena(c);
    }

    private static void fim(int atk, float at, boolean cancelada) {
        // Unknown scenes and repeated end packets are ignored, because fim is set only once.
        Cena c = CENAS.get(atk);
        if (c == null || !Float.isNaN(c.fim)) return;
        c.fim = at;
        c.cancelada = cancelada;
        // Terminou antes da timeline sem ser cancelamento: solta o atacante e a camera.
        c.cortada = !cancelada && at - c.at < FinisherTimelines.DUR[c.i] - 1;
        if (cancelada || c.cortada) FightAnimator.stop(c.atk, c, at);
        FightAnimator.unface(c.atk, c, at);
        if (c.cortada) FightCamera.release(c);
        // A normal end keeps the victim's clips and the scene entry; onClientTick removes the
        // entry 8 ticks later.
        if (!cancelada) return;
        // Cancelamento: solta tambem a vitima e descarta a cena.
        FightAnimator.stop(c.vit, c, at);
        FightAnimator.unface(c.vit, c, at);
        FightCamera.release(c);
        CENAS.remove(atk);
    }

    // ========================================================================================
    // EVENTOS - cursores monotonicos (nada repete)
    // ========================================================================================

    private static void avancar(Cena c, ClientLevel level, int u) {
        int i = c.i;
        Entity ea = level.m_6815_(c.atk), eb = level.m_6815_(c.vit);
        // Scale is 1 when a body is missing or not living.
        float s = ea instanceof LivingEntity la ? escala(la) : 1f;
        float sv = eb instanceof LivingEntity lb ? escala(lb) : 1f;

        FinisherTimelines.Evento[] evs = FinisherTimelines.EVENTOS[i];
        while (c.ev < evs.length && evs[c.ev].t() <= u) disparar(c, evs[c.ev++], ea, s);

        FinisherTimelines.Contato[] cs = FinisherTimelines.CONTATOS[i];
        while (c.ct < cs.length && cs[c.ct].t() <= u) contato(c, cs[c.ct++], sv);
    }

    private static void disparar(Cena c, FinisherTimelines.Evento e, Entity ea, float s) {
        // Absolute time of the event: scene start plus its offset.
        float t = c.at + e.t();
        int i = c.i;
        switch (e.tipo()) {
            case 0 -> {
                // Some: eco do corpo no ponto de saida.
                Vec3 pe = e.t() == 0 && ea != null ? ea.m_20182_() : c.posAtk(e.t());
                float yaw = e.t() == 0 && ea != null ? ea.m_146908_() : c.yawAtk(e.t());
                FightAfterimages.spawn(new FightAfterimages.Echo(t, pe, yaw, FinisherTimelines.clipeAtk(i),
                        Math.max(0, e.t() - 1), ECO, 0.55f, 10f, s, c.vit));
                sons(t, "SOME", pe);
            }
            case 1 -> sons(t, "APARECE", c.posAtk(e.t()));
            case 2 -> {
                Vec3 ponto = c.mundo(e.ponto());
                // The ki ball lasts until the event's end offset, at least 1 tick.
                efeito(t, "ki_bola", ponto, c.frente(), e.escala() * s, Math.max(1, e.ate() - e.t()));
                sons(t, "KI_CARGA", ponto);
            }
            case 3 -> {
                Vec3 ponto = c.mundo(e.ponto());
                // Without a direction the shot points backward, against the scene forward.
                Vec3 dir = e.dir() == null ? c.frente().m_82490_(-1) : FinisherMath.dirToWorld(c.fx, c.fz,
                        e.dir()[0], e.dir()[1], e.dir()[2]);
                efeito(t, "ki_tiro", ponto, dir, 1.3 * s);
                sons(t, "KI_TIRO", ponto);
            }
            case 4 -> {
                // Rastro que acompanha o atacante.
                if (ea != null)
                    FightEffects.spawn(t, FX, "finalizacoes_fx.rastro", FX_DUR.get("rastro"), s,
                            partial -> new Vec3[]{ea.m_20318_(partial), c.frente()});
                sons(t, "SUBIDA", c.posAtk(e.t()));
            }
            case 5 -> sons(t, "MERGULHO", c.posAtk(e.t()));
            case 6 -> FightSounds.schedule(t,
                    new FightSounds.Cue[]{new FightSounds.Cue(0f, "champions_dash_comet", 0.35f, 1.4f)},
                    c.posAtk(e.t()));
            default -> {
            }
        }
    }

    private static void contato(Cena c, FinisherTimelines.Contato k, float sv) {
        float t = c.at + k.t();
        int i = c.i;

        // A altura do ponto de contato acompanha a escala da vitima.
        Vec3 pe = FinisherMath.vitLocal(i, Math.min(k.t(), FinisherTimelines.SOLTA[i]));
        float[] kp = k.ponto(), kd = k.dir();
        Vec3 ponto = c.mundo(new Vec3(kp[0], pe.f_82480_ + (kp[1] - pe.f_82480_) * sv, kp[2]));
        Vec3 dir = FinisherMath.dirToWorld(c.fx, c.fz, kd[0], kd[1], kd[2]);

        // forca 2 is the final hit, 1 a heavy hit, any other value a light hit; non-final hit
        // effects are drawn at 0.7 of the victim scale.
        boolean fin = k.forca() == 2;
        efeito(t, fin ? "final" : "golpe", ponto, dir, fin ? sv : 0.7 * sv);
        sons(t, fin ? "FINAL" : k.forca() == 1 ? "PESADO" : "LEVE", ponto);
        if (k.cratera()) sons(t, "CRATERA", ponto);

        // Counts the hit only if this scene is the one TELA is showing.
        TELA.golpe(c, t, fin);

        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;

        // Participante: tranco pela forca do golpe. Observador: so o golpe final, atenuado pela distancia.
        if (c.participa) FightCamera.kick(fin ? 3.2f : k.forca() == 1 ? 1.4f : 0.8f, fin ? 0.05f : 0.02f, 10f);
        else if (fin) {
            double d = me.m_20182_().m_82554_(ponto);
            if (d < 24) FightCamera.kickNearby((float) (1.2 * (1.0 - d / 24)), 0f, 10f);
        }
    }

    // ========================================================================================
    // CINEMA - camera da cena
    // ========================================================================================

    private static void cinema(Cena c) {
        // The camera asks for a plan on every frame; returning null gives no plan for that frame.
        FightCamera.direct(c, PRIORIDADE, (now, partial) -> {
            try {
                return plano(c, now, partial);
            } catch (RuntimeException e) {
                return null; // dados invalidos nunca derrubam a finalizacao
            }
        });
    }

    private static FightCamera.Plan plano(Cena c, float now, float partial) {
        int i = c.i;
        double u = now - c.at;
        // Cena cancelada solta a camera na hora.
        if (u < 0 || u > FinisherTimelines.DUR[i] + 6 || c.cancelada) return null;
        // Time is clamped to DUR, so after the timeline ends the last cut stays on screen while
        // the weight fades.
        double uu = Math.min(u, FinisherTimelines.DUR[i]);
        int k = FinisherMath.cut(i, uu);
        if (k < 0) return null;
        FinisherTimelines.Corte corte = FinisherTimelines.CAMERAS[i][k];
        // Eye and focus offsets are tracked as 3 components and the fov as 1, all from the current
        // cut.
        double[] o = FinisherMath.track(corte.olho(), uu, 3), f = FinisherMath.track(corte.foco(), uu, 3);
        // Olho e foco em coordenadas locais da cena, convertidos para o mundo.
        Vec3 olho = c.mundo(ancora(c, corte.olhoAncora(), uu, partial).m_82520_(o[0], o[1], o[2]));
        Vec3 foco = c.mundo(ancora(c, corte.focoAncora(), uu, partial).m_82520_(f[0], f[1], f[2]));
        float fov = (float) FinisherMath.track(corte.fov(), uu, 1)[0];
        // Peso: entra nos primeiros ticks, segura e sai depois do fim da timeline.
        float peso = u < 3 ? FightScreen.smooth((float) u / 3f)
                : u > FinisherTimelines.DUR[i] ? 1f - FightScreen.smooth((float) (u - FinisherTimelines.DUR[i]) / 6f) : 1f;
        // The cut index is passed on as k + 1.
        return new FightCamera.Plan(olho, foco, fov, k + 1, peso, 0f);
    }

    /** Ponto local de uma ancora da camera; depois de solta, a vitima mistura a tabela com a posicao real dela. */
    private static Vec3 ancora(Cena c, int ancora, double u, float partial) {
        Vec3 base = FinisherMath.anchor(c.i, ancora, u, c.inicio);
        // Because && binds tighter than ||, the table point is kept for any anchor other than 0
        // and 2, and for every anchor up to SOLTA.
        if (ancora != 0 && ancora != 2 || u <= FinisherTimelines.SOLTA[c.i]) return base;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity e = level == null ? null : level.m_6815_(c.vit);
        if (e == null) return base;
        Vec3 tabela = FinisherMath.vitLocal(c.i, u);
        // After release the victim anchor moves 75% of the way from the table toward the victim's
        // real position in scene-local space. Anchor 2 then moves halfway toward the attacker.
        // Example on x: table 0, real 4 gives 3; with the attacker at 0, anchor 2 gives 1.5.
        Vec3 dela = tabela.m_165921_(FinisherMath.toLocal(c.origem, c.fx, c.fz,
                CosmosEntityGeometry.nearestPosition(e.m_9236_(), c.origem, e.m_20318_(partial))), 0.75);
        return ancora == 0 ? dela : dela.m_165921_(FinisherMath.atkLocal(c.i, u, c.inicio), 0.50);
    }

    // ========================================================================================
    // TICK CLIENTE
    // ========================================================================================

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            // With no level loaded, any leftover state is cleared, which also releases cameras.
            if (!CENAS.isEmpty() || !MARCAS.isEmpty()) limpar();
            return;
        }

        float agora = FightClock.tick();

        // Marcas expiradas ha mais de 10 ticks saem.
        if (!MARCAS.isEmpty()) MARCAS.values().removeIf(m -> m.ate + 10 < agora);

        if (CENAS.isEmpty()) return;

        List<Integer> saem = new ArrayList<>();
        for (Cena c : CENAS.values()) {
            int i = c.i;
            float u = agora - c.at;

            // Enquanto aberta, dispara eventos e posiciona os dois corpos pela timeline.
            if (Float.isNaN(c.fim)) {
                try {
                    avancar(c, level, (int) u);

                    if (u + 1 <= FinisherTimelines.DUR[i] && level.m_6815_(c.atk) instanceof LivingEntity a)
                        colocar(a, c.posAtk(u + 1), c.yawAtk(u + 1), false);

                    if (u + 1 <= FinisherTimelines.SOLTA[i] && level.m_6815_(c.vit) instanceof LivingEntity b)
                        colocar(b, c.posVit(u + 1), c.yawVit(u + 1), false);
                } catch (RuntimeException e) {
                    // Falha fecha a cena como cancelada.
                    c.fim = agora;
                    c.cancelada = true;
                    saem.add(c.atk);
                    continue;
                }
            }

            // Passou do tempo ou terminou ha mais de 8 ticks: sai.
            if (u > FinisherTimelines.DUR[i] + 8 || (!Float.isNaN(c.fim) && agora - c.fim > 8)) saem.add(c.atk);
        }
        // Removal runs after the loop so CENAS is not changed while it is being iterated.
        for (Integer id : saem) {
            Cena c = CENAS.remove(id);
            if (c != null) FightCamera.release(c);
        }
    }

    /**
     * Fixa posicao e rotacao de um corpo da cena. Jogador local: direto. Remoto: snap no inicio ou se estiver longe,
     * senao move sem fisica.
     */
    private static void colocar(LivingEntity e, Vec3 p, float yaw, boolean seco) {
        // The local player gets position and yaw applied directly on every call.
        if (e == Minecraft.m_91087_().f_91074_) {
            e.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            e.m_183634_();
            e.m_146922_(yaw);
            e.m_5616_(yaw);
            e.f_20883_ = yaw;
            return;
        }
        // Remote bodies snap on the first placement or when more than 1.5 blocks away (squared,
        // 2.25), measured to nearestPosition of the target. Otherwise they are moved with a
        // one-step lerp and matching yaw fields.
        if (seco || e.m_20182_().m_82557_(CosmosEntityGeometry.nearestPosition(e.m_9236_(), e.m_20182_(), p)) > 1.5 * 1.5) {
            FightBodies.snap(e, p, yaw);
            return;
        }
        e.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        e.m_6453_(p.f_82479_, p.f_82480_, p.f_82481_, yaw, e.m_146909_(), 1, false);
        e.m_146922_(yaw);
        e.f_20883_ = yaw;
        e.f_20885_ = yaw;
    }

    /** Zera o input de movimento do jogador local enquanto ele esta preso numa cena. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Only the local player's input is touched, and only while some scene exists.
        if (CENAS.isEmpty() || event.getEntity() != Minecraft.m_91087_().f_91074_) return;

        int id = event.getEntity().m_19879_();
        float agora = FightClock.tick();
        for (Cena c : CENAS.values()) {
            if (!Float.isNaN(c.fim)) continue;

            // The attacker is held until DUR and the victim until SOLTA; ended scenes never hold
            // anyone.
            boolean preso = (c.atk == id && agora - c.at <= FinisherTimelines.DUR[c.i])
                    || (c.vit == id && agora - c.at <= FinisherTimelines.SOLTA[c.i]);
            if (!preso) continue;

            Input in = event.getInput();
            // Zeroes both movement axes and every movement flag, then stops at the first scene
            // that holds the player.
            in.f_108567_ = in.f_108566_ = 0f;
            in.f_108571_ = in.f_108570_ = in.f_108569_ = in.f_108568_ = in.f_108572_ = in.f_108573_ = false;
            return;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    private static void limpar() {
        // Releases each camera before the map is cleared, so no scene keeps the view.
        for (Cena c : CENAS.values()) FightCamera.release(c);
        CENAS.clear();
        MARCAS.clear();
        TELA.limpar();
    }

    // ========================================================================================
    // TELA - postura quebrada, pedido e camada da cena
    // ========================================================================================

    private static final class Tela implements FightScreen.Painter {
        /**
         * -1 means no prompt. Times of -99 sit far enough in the past that every time window
         * starts closed.
         */
        int pedidoDe = -1;
        float pedidoAt = -99f, pedidoAte = -99f;
        float quebreiAt = -99f;     // o jogador local entrou em postura quebrada
        /**
         * Time of the final hit's flash; set only for participants.
         */
        float impacto = -99f;
        float golpeAt = -99f;       // ultimo contato
        Cena cena;
        int golpes;
        final FightScreen.Counter contador = new FightScreen.Counter();

        void pedido(int vitima, float at, float ate) {
            pedidoDe = vitima;
            pedidoAt = at;
            pedidoAte = ate;
        }

        void semPedido(int vitima, float at) {
            // Only shortens, never extends, and only for the victim that owns the prompt.
            if (pedidoDe == vitima) pedidoAte = Math.min(pedidoAte, at);
        }

        void quebrei(float at) {
            quebreiAt = at;
        }

        void cena(Cena c) {
            cena = c;
            golpes = 0;
            contador.reset();
            // Pulls the broken-posture stamp back so it ends at most 6 ticks after the scene
            // starts. Example: scene at 100 with the break at 95 moves it to 80, so the 26-tick
            // stamp ends at 106.
            quebreiAt = Math.min(quebreiAt, c.at - 20f);
        }

        void golpe(Cena c, float at, boolean fin) {
            // Hits from scenes not on screen are ignored.
            if (cena != c) return;
            golpes++;
            golpeAt = at;
            if (fin && c.participa) impacto = at; // o flash do impacto final so para os participantes
        }

        void limpar() {
            pedidoDe = -1;
            impacto = quebreiAt = pedidoAte = -99f;
            cena = null;
            contador.reset();
        }

        @Override
        public boolean active(float now) {
            // Active while any layer could draw: the prompt plus 4 ticks, the stamp, the flash, or
            // the scene layer up to 40 ticks past DUR.
            return now < pedidoAte + 4f || now - quebreiAt < 26f || now - impacto < 1.2f
                    || (cena != null && now - cena.at < FinisherTimelines.DUR[cena.i] + 40);
        }

        @Override
        public boolean claimsCenter(float now) {
            // The same window as promptShowing.
            return (pedidoDe >= 0 && now >= pedidoAt && now < pedidoAte + 3f) || now - quebreiAt < 26f;
        }

        @Override
        public boolean takesOver(float now) {
            // Flash de impacto em qualquer cena; na propria cena, durante a timeline.
            if (now >= impacto && now - impacto < 1.2f && FightScreen.impactFramesOn()) return true;

            Cena c = cena;
            return c != null && c.participa && !c.cancelada && !c.cortada
                    && now >= c.at + 1f && now - c.at < FinisherTimelines.DUR[c.i];
        }

        @Override
        public void paint(GuiGraphics g, float now, int w, int h) {
            if (now >= impacto && now - impacto < 1.2f && FightScreen.impactFramesOn()) {
                FightScreen.impactFrame(g, w, h, w / 2f, h * 0.46f);
            }

            // The broken stamp shows for 26 ticks below the crosshair; when it can only fit above,
            // it moves to the top headline and takes its alpha.
            float uq = now - quebreiAt;
            if (uq >= 0 && uq < 26f) {
                float[] m = mira(w, h);
                float y = abaixoDaMira(m[1], 0f);
                float ka = 1f;
                if (y < m[1]) {
                    // Sem espaco abaixo da mira: usa a manchete do topo.
                    FightScreen.headline(quebreiAt);
                    ka = FightScreen.headlineAlpha(quebreiAt, now);
                }
                carimbo(g, uq, 26f, "gui.dragonminez.finalizacao.postura_quebrada", 1.6f, VERMELHO, w,
                        m[0], y, ka);
            }

            // The prompt is hidden while ArmasCenaCliente reports a local scene.
            if (pedidoDe >= 0 && now >= pedidoAt && now < pedidoAte + 3f && !ArmasCenaCliente.emCenaLocal()) {
                pedido(g, now, w, h);
            }

            if (cena != null) cena(g, now, w, h);
        }

        /** Posicao da mira na tela, ou o centro. */
        private static float[] mira(int w, int h) {
            float[] m = ChampionsCrosshair.reticle();
            return m == null ? new float[]{w / 2f, h / 2f} : m;
        }

        /** Y abaixo da mira; sobe acima dela se colidir com a hotbar ou com a caixa de status de combate. */
        private static float abaixoDaMira(float my, float alto) {
            // Tries 34 px below the crosshair for a block of height alto with a 10 px margin. If
            // that passes the hotbar's top minus 2, or overlaps the combat status box, it goes 28
            // + alto above instead. Example: my 200, alto 34 needs 278 to fit above the floor.
            float cy = my + 34f;
            OverlayPacking.Box caixa = ChampionsOverlayFrame.slot("combat_status");
            Window janela = Minecraft.m_91087_().m_91268_();
            float piso = ChampionsHotbarLayout.reservation(janela.m_85445_(), janela.m_85446_()).y() - 2f;

            if (cy + alto + 10f > piso) return my - 28f - alto;

            return caixa != null && cy + alto + 10f > caixa.y() && cy - 10f < caixa.y() + caixa.height()
                    ? my - 28f - alto : cy;
        }

        /** Pedido de finalizacao: titulo e as placas das teclas, acendendo a tecla segurada. */
        private void pedido(GuiGraphics g, float now, int w, int h) {
            // Mode 2 hides the whole prompt; mode 1 shows only the title.
            int modoArmas = ArmasMaoCliente.modoDoPedido();
            if (modoArmas == 2) return;

            // Fades in over 2 ticks from pedidoAt and out over 3 ticks after pedidoAte. Example:
            // 1.5 ticks past pedidoAte gives alpha 0.5.
            float sai = now >= pedidoAte ? 1f - (now - pedidoAte) / 3f : 1f;
            float a = Mth.m_14036_((now - pedidoAt) / 2f, 0f, 1f) * Mth.m_14036_(sai, 0f, 1f);
            if (a <= 0.02f) return;

            Font font = Minecraft.m_91087_().f_91062_;
            Options o = Minecraft.m_91087_().f_91066_;
            float[] m = mira(w, h);
            float mx = m[0];
            float cy = abaixoDaMira(m[1], 34f);

            if (cy < m[1]) {
                FightScreen.headline(pedidoAt);
                a *= FightScreen.headlineAlpha(pedidoAt, now);
                if (a <= 0.02f) return;
            }

            // O titulo entra grande, encolhe e pulsa de leve.
            float entra = 1.3f - 0.3f * FightScreen.smooth((now - pedidoAt) / 4f);
            // The title scale eases from 1.3 to 1.0 over 4 ticks, with a sine pulse of amplitude
            // 0.05.
            float pulso = entra + 0.05f * Mth.m_14031_(now * 0.9f);
            FightScreen.title(g, FightScreen.text("gui.dragonminez.finalizacao.finalizar"), mx, cy, 1.6f, pulso,
                    OURO, CONTORNO, a, w * 0.6f);
            if (modoArmas == 1) return;

            int agora = tecla(o);
            int n = PLACAS.length;
            int ph = 13, gap = 4;
            Component[] k = new Component[n], nome = new Component[n];
            int[] pw = new int[n];
            int total = -gap;
            // Each plate is as wide as the larger of its key label plus 12 and its name at 0.6
            // scale plus 8. total starts at -gap so it counts only the gaps between plates.
            for (int j = 0; j < n; j++) {
                // Plate 0 shows the click label and plate 3 joins two keys with "/"; the other
                // plates show one key each, in the order tecla maps them.
                k[j] = j == 0 ? FightScreen.text("gui.dragonminez.finalizacao.clique")
                        : j == 3 ? Component.m_237113_(FightScreen.key(o.f_92086_).getString() + "/"
                        + FightScreen.key(o.f_92088_).getString()).m_130948_(FightScreen.style())
                        : FightScreen.key(j == 1 ? o.f_92085_ : j == 2 ? o.f_92087_ : j == 4 ? o.f_92089_ : o.f_92090_);
                nome[j] = FightScreen.text("gui.dragonminez.finalizacao.curto." + PLACA_NOME[j]);
                pw[j] = Math.max(font.m_92852_(k[j]) + 12, Math.round(font.m_92852_(nome[j]) * 0.6f) + 8);
                total += pw[j] + gap;
            }
            // Centres the row on the crosshair x while keeping a 4 px margin on both sides.
            float x = Mth.m_14036_(mx - total / 2f, 4f, Math.max(4f, w - 4f - total));
            float y = cy + 16f;
            float blink = 0.5f + 0.5f * Mth.m_14031_(now * 1.6f);

            for (int j = 0; j < n; j++) {
                boolean on = false;
                // A plate lights when any of its codes equals the held code; with nothing held,
                // code 0 lights the click plate.
                for (int t : PLACAS[j]) on |= t == agora;
                FightScreen.choice(g, Math.round(x), Math.round(y), pw[j], ph, on, a, blink, OURO);
                FightScreen.label(g, k[j], x + pw[j] / 2f, y + ph / 2f + 0.5f, 0.8f,
                        on ? CLARO : CINZA, -1, a);
                FightScreen.label(g, nome[j], x + pw[j] / 2f, y + ph + 6f, 0.6f,
                        on ? OURO : CINZA, CONTORNO, a * (on ? 1f : 0.8f));
                x += pw[j] + gap;
            }
        }

        /** Camada da cena em curso: faixas, vinheta, linhas de velocidade, contador e nome da finalizacao. */
        private void cena(GuiGraphics g, float now, int w, int h) {
            Cena c = cena;
            int i = c.i;
            float u = now - c.at;
            // A cancelled scene leaves the screen 8 ticks after its end.
            if (c.cancelada && !Float.isNaN(c.fim) && now - c.fim > 8) {
                cena = null;
                return;
            }

            if (c.participa) {
                // Faixas de cinema que entram no inicio e saem apos o fim (ou apos o corte/cancelamento).
                float saida = (!Float.isNaN(c.fim) && (c.cancelada || c.cortada)) ? now - c.fim
                        : u - FinisherTimelines.DUR[i];
                // The bars ease in from u = -2 to 3 and ease out over 8 ticks. Example: a normal
                // end at u = DUR + 4 gives 1 - smooth(0.5).
                float faixa = FightScreen.smooth((u + 2) / 5f)
                        * (saida < 0 ? 1f : 1f - FightScreen.smooth(saida / 8f));
                if (faixa > 0.001f) {
                    float hb = h * 0.085f * faixa;
                    FightScreen.rect(g, 0, 0, w, hb, FightScreen.argb(0.92f, 0x05070A));
                    FightScreen.rect(g, 0, h - hb, w, h, FightScreen.argb(0.92f, 0x05070A));
                    if (FightScreen.effects()) {
                        FightScreen.vignette(g, w, h, 0.35f * faixa);
                        float vel = velocidade(i, u);
                        if (vel > 0.02f && !FightCamera.reducedMotion()) FightScreen.speedLines(g, w, h, vel * faixa, c.at);
                    }
                }
            }

            // Contador de golpes so em cenas completas com mais de dois contatos.
            boolean mostra = c.participa && !c.cancelada && !c.cortada && FinisherTimelines.CONTATOS[i].length > 2
                    && golpes > 1 && u < FinisherTimelines.DUR[i] - 3;
            float ca = contador.step(now, mostra, golpes);
            if (ca > 0.004f) {
                float punch = 1f + 0.30f * (1f - FightScreen.smooth((now - golpeAt) / 4f));
                // When hitCounter draws nothing, the counter is reset.
                if (!FightScreen.hitCounter(g, "fight_finisher_hits", w, h, contador.value(),
                        FightScreen.text("gui.dragonminez.heavy.golpes"), null,
                        CLARO, CONTORNO, CLARO, punch, 0.9f * ca, false)) contador.reset();
            }

            // A cancelled scene never shows the finisher name.
            if (c.cancelada) return;

            FinisherTimelines.Contato fin = null;
            // The last final-strength contact wins when there are several.
            for (FinisherTimelines.Contato k : FinisherTimelines.CONTATOS[i]) if (k.forca() == 2) fin = k;
            // The name shows from 1 tick before that contact until 34 after, fading in over 3
            // ticks and out between 26 and 34.
            if (fin != null && u >= fin.t() - 1 && u < fin.t() + 34) {
                float du = u - fin.t();
                float a = FightScreen.smooth((du + 1) / 3f) * (1f - FightScreen.smooth((du - 26) / 8f));
                float punch = 1f + 0.25f * (1f - FightScreen.smooth(du / 4f));
                // O nome da finalizacao fica acima da caixa de status de combate e da hotbar.
                OverlayPacking.Box caixa = ChampionsOverlayFrame.slot("combat_status");
                int alta = CombatStatusPopup.maxRequestHeight();
                // The status box limits the name only when it sits in the lower half, using the
                // lower of its top and its bottom minus the tallest request. Without a box a
                // participant assumes h - 76 - alta; observers are also limited by the hotbar.
                float caixaY = caixa != null
                        ? (caixa.y() > h / 2f
                                ? Math.min(caixa.y(), caixa.y() + caixa.height() - alta) : Float.MAX_VALUE)
                        : (c.participa ? h - 76f - alta : Float.MAX_VALUE);
                float ny = h * 0.77f;
                if (!c.participa) {
                    OverlayPacking.Box hotbar = ChampionsHotbarLayout.reservation(w, h);
                    caixaY = Math.min(caixaY, hotbar.y() - 4f);
                }
                // If the name would overlap, it moves just above the limit, but never higher than
                // h / 2 + 30; otherwise it moves to the top headline.
                if (ny + 26f > caixaY) {
                    if (caixaY - 26f >= h / 2f + 30f) {
                        ny = caixaY - 26f;
                    } else {
                        // Sem espaco embaixo: usa a manchete do topo.
                        float at = c.at + fin.t();
                        ny = FightScreen.headlineY(at, w, h, h * 0.28f, 2f, 25f);
                        FightScreen.headline(at);
                        a *= FightScreen.headlineAlpha(at, now);
                    }
                }
                FightScreen.title(g, FightScreen.text(FinisherTimelines.NOMES[i]), w / 2f, ny, 2f, punch,
                        OURO, CONTORNO, a, w * 0.85f);
                FightScreen.label(g, FightScreen.text("gui.dragonminez.finalizacao.finalizacao"),
                        w / 2f, ny + 20f, 0.9f, CLARO, CONTORNO, a * 0.85f);
            }
        }

        /** Intensidade das linhas de velocidade logo apos eventos de movimento (tipos 4, 5 e 6). */
        private static float velocidade(int i, float u) {
            // Each movement event adds a linearly fading pulse: 4 ticks at 0.45 for type 6, 8
            // ticks at 0.8 for type 4 and 10 ticks at 0.8 for type 5, and the strongest pulse is
            // kept. Example: type 4 at offset 10 with u = 12 gives (1 - 2/8) * 0.8 = 0.6.
            float v = 0f;
            for (FinisherTimelines.Evento e : FinisherTimelines.EVENTOS[i]) {
                float du = u - e.t();
                float d = e.tipo() == 6 ? 4f
                        : e.tipo() == 4 ? 8f
                        : e.tipo() == 5 ? 10f : 0f;
                if (d > 0 && du >= 0 && du < d) {
                    v = Math.max(v, (1f - du / d) * (e.tipo() == 6 ? 0.45f : 0.8f));
                }
            }
            return v;
        }

        /** Titulo que entra grande, assenta e some no fim da duracao. */
        private static void carimbo(GuiGraphics g, float u, float dur, String chave, float k,
                                    int cor, int w, float cx, float y, float alpha) {
            // Alpha rises over the first 8% of dur, holds, and fades from 60% to 100%; scale eases
            // from 1.25 to 1 over the first 25%. With dur 26 the fade-in ends near 2.1 ticks and
            // the fade-out starts at 15.6.
            float x = u / dur;
            float a = x < 0.08f ? x / 0.08f : 1f - FightScreen.smooth((x - 0.6f) / 0.4f);
            float esc = 1.25f - 0.25f * FightScreen.smooth(x / 0.25f);
            FightScreen.title(g, FightScreen.text(chave), cx, y, k, esc, cor, CONTORNO, a * alpha, w * 0.8f);
        }
    }

    // ========================================================================================
    // GEOMETRIA / AUXILIARES
    // ========================================================================================

    private static float escala(LivingEntity e) {
        // Height relative to 1.8 with a floor of 0.6: height 3.6 gives 2, height 0.9 gives 0.6.
        return Math.max(0.6f, e.m_20206_() / 1.8f);
    }

    /** Ponto na altura do peito. */
    private static Vec3 peito(LivingEntity e, float partial) {
        // 0.69 of the height above the interpolated feet position.
        return e.m_20318_(partial).m_82520_(0, e.m_20206_() * 0.69, 0);
    }

    /** Direcao horizontal para onde o corpo esta virado. */
    private static Vec3 frenteDe(LivingEntity e, float partial) {
        // The two body-rotation fields are interpolated by partial, and the yaw becomes (-sin,
        // cos) as in inicio.
        double y = Math.toRadians(Mth.m_14189_(partial, e.f_20884_, e.f_20883_));
        return new Vec3(-Math.sin(y), 0, Math.cos(y));
    }

    /** Efeito fixo com a duracao padrao de FX_DUR. */
    private static void efeito(float at, String anim, Vec3 ponto, Vec3 dir, double escala) {
        // Names without an entry in FX_DUR spawn nothing.
        Integer d = FX_DUR.get(anim);
        if (d != null) efeito(at, anim, ponto, dir, escala, d);
    }

    private static void efeito(float at, String anim, Vec3 ponto, Vec3 dir, double escala, float ticks) {
        // The effect stays at a fixed point and direction.
        FightEffects.spawn(at, FX, "finalizacoes_fx." + anim, ticks, escala, FightEffects.fixed(ponto, dir));
    }

    private static void sons(float at, String chave, Vec3 ponto) {
        // Unknown keys play nothing. Otherwise each timeline sound becomes a cue with its own
        // offset, id, volume and pitch, all scheduled from at.
        FinisherTimelines.Som[] l = FinisherTimelines.SONS.get(chave);
        if (l == null) return;
        FightSounds.Cue[] cues = new FightSounds.Cue[l.length];

        for (int i = 0; i < l.length; i++) {
            cues[i] = new FightSounds.Cue(l[i].t(), l[i].id(), l[i].volume(), l[i].tom());
        }
        FightSounds.schedule(at, cues, ponto);
    }
}
