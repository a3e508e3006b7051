/*
 * Turns server-sent combat scenes into poses, afterimages, effects, sounds and, for the local
 * player, camera and facing changes; it also reads the core fight-scene channel. Scene packets and
 * warnings arrive through onScene, doNucleo and onWarn, and each scene phase goes through cena.
 * cena asks the per-attacker scene machine CENAS which action fits, then hands off to preparo,
 * sumiu, chegou or desfazer. Several static fields are shared: the scene machine, partner state,
 * held spark sounds, a tick-keyed agenda and the arrival lock deadline. onClientTick advances them
 * at the end of each client tick, and limpar wipes them when the world or player is gone or on
 * logout.
 */
package com.dragonminez.champions.combat.it.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.it.CombatITRegras;
import com.dragonminez.champions.combat.it.net.CombatITSceneS2C;
import com.dragonminez.champions.combat.it.net.CombatITStateS2C;
import com.dragonminez.champions.combat.it.net.CombatITTapC2S;
import com.dragonminez.champions.combat.it.net.CombatITWarnS2C;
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
import com.dragonminez.champions.fight.pursuit.client.PursuitClient;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * lado do cliente do combat it: recebe as cenas do servidor (preparo, sumiu, chegou, cancela),
 * toca poses, afterimages, efeitos, sons e a camera do dono, e agenda acoes por tick de cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CombatITClient {

    /** id da cena registrada no {@link FightClientNet}. */
    public static final int CENA_NUCLEO = 9;
    /** camada de animacao do preparo. */
    public static final int CAMADA_PREPARO = 9;
    /** camada de animacao do salto. */
    public static final int CAMADA_SALTO = 31;
    /**
     * Registered in Setup so FightAnimator can play the "ult." poses it holds, such as the
     * preparation pose.
     */
    public static final ResourceLocation ULTIMATES = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/ultimate_next.animation.json");

    /**
     * Used for the vanish and appear flashes; TERRA adds ground dust only when an arrival lands on
     * a block with collision.
     */
    static final FightEffects.FxSet LUZ = FightEffects.FxSet.of("zanzoken_fx");
    static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");
    /** cor das afterimages. */
    static final int ECO = 0x8FD0FF;

    /**
     * Both records act as animation owner keys. Because records compare by value, a fresh new
     * Preparo(id) in release or has matches the instance that was played.
     */
    record Preparo(int atacanteId) {}
    record Salto(int atacanteId) {}

    /** maquina de cenas por atacante. */
    static final CombatITCenas CENAS = new CombatITCenas();
    /** estado recebido do servidor: parceiros e recarga. */
    static final CombatITEstado ESTADO = new CombatITEstado();

    /** chiado das fagulhas do preparo, por entidade. */
    private static final Map<Integer, FightSounds.Held> CHIADO = new HashMap<>();

    /** acao agendada para um tick de cliente. */
    private record Agenda(long tick, Runnable acao) {}
    /**
     * Pending actions, consumed in onClientTick once their tick is reached; entries more than 1200
     * ticks ahead of the current tick are dropped unrun.
     */
    private static final List<Agenda> AGENDA = new ArrayList<>();
    /** tick ate o qual a chegada do dono segura a trava; MIN_VALUE quando nao ha trava. */
    private static long travaAte = Long.MIN_VALUE;

    /**
     * Set only when the local player arrives with a target. For example, a lock of 8 received at
     * tick 100 reads true for ticks 100 through 107.
     */
    public static boolean travaDaChegada() {
        return travaAte != Long.MIN_VALUE && FightClock.tick() < travaAte;
    }

    private CombatITClient() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Forge's enqueueWork defers these registrations to the main thread instead of the
            // parallel setup thread.
            event.enqueueWork(() -> {
                FightAnimator.registerAnimations(PursuitClient.ANIMACOES);
                FightAnimator.registerAnimations(ULTIMATES);
                // Routes core fight scenes with id 9 to doNucleo, which feeds the same phase
                // handler as the dedicated packet.
                FightClientNet.register(CENA_NUCLEO, CombatITClient::doNucleo);
            });
        }
    }

    public static void onScene(CombatITSceneS2C msg) {
        if (msg == null) return;
        // Unlike doNucleo, this path always builds both origin and destination vectors from the
        // packet fields.
        cena(msg.fase(), msg.atacanteId(), msg.alvoId(), new Vec3(msg.ox(), msg.oy(), msg.oz()), new Vec3(msg.dx(), msg.dy(), msg.dz()), msg.yawChegada(), msg.motivo());
    }

    public static void onWarn(CombatITWarnS2C msg) {
        if (msg == null) return;
        aviso(msg.atacanteId(), msg.dirX(), msg.dirZ(), msg.preparoTicks());
    }

    public static void onState(CombatITStateS2C msg) {
        if (msg == null) return;
        List<CombatITEstado.Parceiro> lista = new ArrayList<>();
        if (msg.parceiros() != null) {
            for (CombatITStateS2C.Parceiro x : msg.parceiros()) {
                if (x == null) continue;
                // Null partner entries are skipped and a missing UUID becomes an empty string, so
                // the state list never holds nulls. The receive tick is passed along with the
                // cooldown numbers.
                lista.add(new CombatITEstado.Parceiro(x.uuid() == null ? "" : x.uuid().toString(), x.nome(),
                        x.entityId(), x.distancia(), x.ticksRestantes(), x.noAlcance()));
            }
        }
        ESTADO.receber(lista, msg.recargaTicks(), msg.recargaTotal(), msg.pronto(), FightClock.tick());
    }

    /** id do alvo travado pelo lock-on, ou -1 se nao houver (ou se o lock-on falhar). */
    public static int alvoTravadoAtual() {
        // Any runtime or linkage error from the lock-on code is reported as "no target", so a tap
        // is still sent.
        try {
            LivingEntity t = LockOnEvent.validLockedTarget();
            return t != null && t.m_6084_() ? t.m_19879_() : -1;
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    public static void enviarToque(UUID mira) {
        // Sends the locked target id, or -1, together with the given aim UUID; the keybind path in
        // onClientTick passes null.
        NetworkHandler.sendToServer(new CombatITTapC2S(alvoTravadoAtual(), mira));
    }

    /** cena vinda do nucleo: a posicao vale como origem no evento 1 e como destino no evento 2. */
    public static void doNucleo(FightSceneS2C msg) {
        if (msg == null) return;
        Vec3 pos = msg.pos();
        // Event 1 gives an origin only and event 2 a destination only; any other event carries
        // neither, and the handlers then fall back to the entity's own position.
        cena(msg.event(), msg.a(), msg.b(), msg.event() == 1 ? pos : null, msg.event() == 2 ? pos : null, msg.yaw(), msg.value());
    }

    /** fases: 0 preparo, 1 sumiu, 2 chegou, 3 cancela. */
    static void cena(int fase, int atacanteId, int alvoId, Vec3 origem, Vec3 destino, float yaw, int motivo) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level or with a negative attacker id, nothing happens, not even the lock
        // update below.
        if (level == null || atacanteId < 0) return;
        // The arrival lock is touched only for the local player's own arrival at a target. A lock
        // of zero or less from the motive bits clears it.
        if (fase == 2 && alvoId >= 0 && mc.f_91074_ != null
                && atacanteId == mc.f_91074_.m_19879_()) {
            int trava = CombatITRegras.travaDosBits(motivo);
            travaAte = trava > 0 ? FightClock.tick() + trava : Long.MIN_VALUE;
        }
        // outra cinematica ja controla a pose deste atacante: desfaz a cena
        if (ChampionsCinematicClientState.ownsPose(level.m_6815_(atacanteId))) { captured(atacanteId); return; }
        long agora = FightClock.tick();
        // The scene machine compares this phase with what it already holds for the attacker;
        // IGNORA means no visual step should run.
        CombatITCenas.Acao acao = CENAS.receber(atacanteId, fase, agora);
        if (acao == CombatITCenas.Acao.IGNORA) return;
        LivingEntity a = level.m_6815_(atacanteId) instanceof LivingEntity le ? le : null;
        LivingEntity alvo = alvoId >= 0 && level.m_6815_(alvoId) instanceof LivingEntity lv ? lv : null;
        float at = (float) agora;
        // A step is a move with no target, past the preparation phase, whose attacker has no
        // preparation pose playing. It selects the fading echo and the tighter sound in sumiu.
        boolean passo = alvoId < 0 && fase != 0 && !FightAnimator.has(atacanteId, new Preparo(atacanteId));
        switch (acao) {
            case PREPARO:
                preparo(a, atacanteId, CombatITVisual.preparo(motivo), at);
                break;
            case SUMIU:
                sumiu(a, atacanteId, origem, at, passo);
                break;
            case CHEGOU:
                // The recorded vanish tick lets chegou keep the two-tick gap after the vanish. In
                // the combined case below, agora is passed instead, so the appearance lands at
                // agora + 2.
                chegou(a, alvo, alvoId >= 0, atacanteId, origem, destino, yaw, motivo, at, CENAS.sumiuEm(atacanteId, agora));
                break;
            case SUMIU_E_CHEGOU:
                sumiu(a, atacanteId, origem, at, passo);
                chegou(a, alvo, alvoId >= 0, atacanteId, origem, destino, yaw, motivo, at, agora);
                break;
            case CANCELA:
                // The reappear echo is requested only for an explicit cancel (phase 3) while the
                // jump pose is still active.
                desfazer(atacanteId, at, fase == 3 && FightAnimator.has(atacanteId, new Salto(atacanteId)));
                break;
            default:
                break;
        }
    }

    private static void preparo(LivingEntity a, int id, int preparo, float at) {
        if (a == null) return;
        Preparo dono = new Preparo(id);
        float vel = CombatITVisual.velocidadePreparo(preparo);
        // Holds the pose from frame 5.4, sped up by the preparation speed, and stops it after
        // solta ticks; the spark effect uses the same window.
        FightAnimator.play(id, dono, CAMADA_PREPARO, at,
                FightAnimator.hold("ult.super_genki_dama", 1).at(5.4f).faster(vel));
        int solta = CombatITVisual.soltaPreparo(preparo);
        FightAnimator.stop(id, dono, at + solta);
        CombatITFx.faisca(id, at, solta);
        // o chiado segue a ponta dos dedos ate a soltura
        soltarChiado(id, 0);
        // The held sound is kept in CHIADO so that sumiu, desfazer or limpar can fade it out; any
        // earlier sound for this id was released just above with the minimum fade.
        FightSounds.Held h = FightSounds.hold("ki_sparks", 0.22f, 1.7f, 0,
                () -> CombatITFx.pontaDosDedos(a, 1f), solta);
        if (h != null) CHIADO.put(id, h);
        // The focus effect only runs for the local player's own preparation.
        if (eu(a)) CombatITFx.foco(at, preparo);
    }

    private static void sumiu(LivingEntity a, int id, Vec3 origem, float at, boolean passo) {
        Salto dono = new Salto(id);
        // Vanishing ends the preparation pose, its sparks and its sound, using a fade of 2 for the
        // sound.
        FightAnimator.release(new Preparo(id));
        CombatITFx.pararFaisca(id);
        soltarChiado(id, 2);
        float yaw = a != null ? a.f_20883_ : 0f;
        float escala = escala(a);
        if (a != null) {
            // Additive layers are cleared before the vanish loop plays on the jump layer, and that
            // loop is stopped 30 ticks later.
            FightAnimator.clearAdditive(id);
            FightAnimator.play(id, dono, CAMADA_SALTO, at, FightAnimator.loop("combat.per_some", 0));
            FightAnimator.stop(id, dono, at + 30f);
        }
        // With no origin, the entity's current position is used; with neither, no afterimage,
        // flash or sound is made.
        Vec3 pe = origem != null ? origem : (a != null ? a.m_20182_() : null);
        if (pe == null) return;
        // passo sem alvo: eco que some; senao, afterimage parada da pose do preparo
        if (passo) {
            FightAfterimages.vanish(at, pe, yaw, "combat.per_eco", 0d, escala);
        } else {
            FightAfterimages.spawn(new FightAfterimages.Echo(at, pe, yaw, "ult.super_genki_dama",
                    7d, ECO, 0.5f, 7f, escala, -1));
        }
        efeito(at, LUZ, "zanzoken_fx.some", 6, pe, frente(yaw), escala);
        // A step plays the tight zanzoken cue; a vanish after preparation plays the plain teleport
        // cue.
        FightSounds.schedule(at, new FightSounds.Cue[]{passo
                ? new FightSounds.Cue(0f, "champions_zanzoken_tight", 0.75f, 1.1f)
                : new FightSounds.Cue(0f, "tp", 0.85f, 1.0f)}, pe);
        // Only the local player's camera gets the kick.
        if (eu(a)) FightCamera.kick(0.30f, -0.04f, 5f);
    }

    private static void chegou(LivingEntity a, LivingEntity alvo, boolean comAlvo, int id, Vec3 origem, Vec3 destino, float yaw, int motivo, float at, long sumiuEm) {
        Salto dono = new Salto(id);
        // aparece no minimo 2 ticks depois de sumir
        float de = Math.max(at, sumiuEm + 2L);
        Vec3 pe = destino != null ? destino : (a != null ? a.m_20182_() : null);
        CombatITFx.fimDoAviso(id, at);
        if (pe == null) return;
        float escala = escala(a);
        if (a != null) {
            // The body is snapped to the destination and yaw before the jump pose is cut, so the
            // echo pose starts at the new spot.
            FightBodies.snap(a, pe, yaw);
            FightAnimator.cut(id, dono, at);
            FightAnimator.play(id, dono, CAMADA_SALTO, de, FightAnimator.hold("combat.per_eco", 0));
            FightAnimator.stop(id, dono, de + 3f);
            FightAnimator.face(id, dono, CAMADA_SALTO, at, de + 3f, () -> yaw);
        }
        // direcao de onde veio, no plano; cai para as costas quando nao ha origem util
        Vec3 veio = origem == null ? frente(yaw).m_82490_(-1d)
                : new Vec3(origem.f_82479_ - pe.f_82479_, 0d, origem.f_82481_ - pe.f_82481_);
        // Example: origin at x 3 and arrival at x 0 give veio (1,0,0), so the echo sits 0.45
        // blocks back toward x 3. A zero-length vector falls back to the direction behind the yaw.
        veio = veio.m_82556_() < 1.0E-6 ? frente(yaw).m_82490_(-1d) : veio.m_82541_();
        FightAfterimages.spawn(new FightAfterimages.Echo(de, pe.m_82549_(veio.m_82490_(0.45d)),
                yaw, "combat.per_eco", 0d, ECO, 0.34f, 4f, escala, alvo == null ? -1 : alvo.m_19879_()));
        efeito(de, LUZ, "zanzoken_fx.aparece", 5, pe, frente(yaw), escala);
        FightSounds.schedule(de, new FightSounds.Cue[]{
                new FightSounds.Cue(0f, "tp_short", 0.7f, 1.1f)}, pe);
        // Dust and the delayed puff appear only when a colliding block lies just under the arrival
        // point.
        if (noChao(pe)) {
            efeito(de, TERRA, "reacoes_terra.chao_leve", 10, pe, frente(yaw), 0.7 * escala);
            // The puff runs on the first whole tick at or after de; for example, de 101.0 runs it
            // at tick 101.
            agendar((long) Math.ceil(de), () -> CombatITFx.sopro(pe, escala));
        }
        if (eu(a)) chegadaDoDono(dono, de, pe, yaw, alvo, comAlvo, motivo);
    }

    /** no dono: encara o alvo e, se a config permitir, faz um corte curto de camera por cima do ombro. */
    private static void chegadaDoDono(Salto dono, float de, Vec3 pe, float yaw, LivingEntity alvo, boolean comAlvo, int motivo) {
        // Facing the target and the camera cut both need a target; without the cut, the owner only
        // gets a light camera kick.
        if (comAlvo) encarar(pe, yaw, alvo);
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        boolean corte = comAlvo && CombatITVisual.cameraPermitida(cfg.getTransformationCutscenes(),
                cfg.getTransformationCameraEnabled(), FightCamera.reducedMotion(), CombatITVisual.vetaCamera(motivo));
        if (!corte) {
            FightCamera.kick(0.35f, 0.025f, 6f);
            return;
        }
        Vec3 f = frente(yaw);
        // Horizontal perpendicular of the forward vector: yaw 0 gives forward (0,0,1) and this
        // (-1,0,0).
        Vec3 direita = new Vec3(-f.f_82481_, 0d, f.f_82479_);
        // The camera eye sits 2.4 blocks behind the arrival point, 1 block to the side and 1.95
        // blocks up.
        Vec3 olho = pe.m_82549_(f.m_82490_(-2.4d)).m_82549_(direita.m_82490_(1.0d)).m_82520_(0d, 1.95d, 0d);
        int firme = 5; int volta = 3;
        // segura firme por alguns ticks e depois devolve a camera suavemente
        FightCamera.directVisualOnly(dono, CAMADA_SALTO, (now, partial) -> {
            float u = now - de;
            if (u < 0f || u > firme + volta) return null;
            float peso = u < firme ? 1f : (1f - FightScreen.smooth((u - firme) / volta));
            return new FightCamera.Plan(olho, focoDoCorte(alvo, pe, f, partial),
                    0.92f, u < 0.5f ? 1 : 0, peso, 0f);
        });
        // The camera owner is released two ticks after the plan stops returning anything, at
        // ceil(de) + 10.
        agendar((long) Math.ceil(de) + firme + volta + 2, () -> FightCamera.release(dono));
    }

    /** vira o jogador local para o yaw da chegada e, com alvo vivo, ajusta o pitch para o peito dele. */
    private static void encarar(Vec3 pe, float yaw, LivingEntity alvo) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me == null) return;
        float pitch = me.m_146909_();
        if (alvo != null && alvo.m_6084_()) {
            Vec3 olho = pe.m_82520_(0d, me.m_20192_(), 0d);
            Vec3 peito = alvo.m_20182_().m_82520_(0d, alvo.m_20206_() * 0.6d, 0d);
            double dx = peito.f_82479_ - olho.f_82479_;
            double dy = peito.f_82480_ - olho.f_82480_;
            double dz = peito.f_82481_ - olho.f_82481_;
            // Pitch is the negated elevation angle, clamped to ±60. A chest 1 block above the eye
            // and 1 block away horizontally gives atan2(1,1) = 45°, so the pitch is -45.
            pitch = (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), -60d, 60d);
        }
        // Yaw and pitch are written through the setters and also straight into the other stored
        // rotation fields, so they all agree on the arrival angle.
        me.m_146922_(yaw);
        me.f_19859_ = yaw;
        me.m_146926_(pitch);
        me.f_19860_ = pitch;
        me.m_5616_(yaw);
        me.f_20886_ = yaw;
        me.f_20883_ = yaw;
        me.f_20884_ = yaw;
    }

    /** ponto que a camera do corte olha: perto do alvo vivo, ou a frente do dono. */
    private static Vec3 focoDoCorte(LivingEntity alvo, Vec3 pe, Vec3 f, float partial) {
        Vec3 meu = pe.m_82520_(0d, 1.1d, 0d);
        if (alvo != null && alvo.m_6084_()) {
            Vec3 dele = alvo.m_20318_(partial).m_82520_(0d, alvo.m_20206_() * 0.6d, 0d);
            // Looks at a point one fifth of the way from the target's interpolated chest toward
            // the owner's chest height.
            return dele.m_165921_(meu, 0.20d);
        }
        // With no live target, the camera looks 2.2 blocks ahead of the owner at chest height.
        return meu.m_82549_(f.m_82490_(2.2d));
    }

    /** desfaz a cena: solta poses, camera, efeitos e chiado; se estava sumido, reaparece com um eco curto. */
    static void desfazer(int id, float at, boolean estavaSumido) {
        // Both pose owners are released whatever the phase, so calling this on a scene that never
        // started is harmless for the poses.
        FightAnimator.release(new Preparo(id));
        FightAnimator.release(new Salto(id));
        // The short echo pose, stopped after 3 ticks, plays only if the entity still exists in the
        // loaded level.
        if (estavaSumido && Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_6815_(id) != null) {
            Salto dono = new Salto(id);
            FightAnimator.play(id, dono, CAMADA_SALTO, at, FightAnimator.hold("combat.per_eco", 0));
            FightAnimator.stop(id, dono, at + 3f);
        }
        FightCamera.release(new Salto(id));
        CombatITFx.pararFaisca(id);
        CombatITFx.fimDoAviso(id, at);
        CombatITFx.fimDoFoco(id);
        soltarChiado(id, 2);
    }

    public static void captured(int entityId) {
        // Feeding phase 3 makes the scene machine drop this attacker, then the scene is undone
        // with no reappear echo.
        CENAS.receber(entityId, 3, FightClock.tick());
        desfazer(entityId, FightClock.tick(), false);
    }

    /** aviso ao alvo: som na direcao de onde vem o ataque e o indicador visual. */
    static void aviso(int atacanteId, float dirX, float dirZ, int preparoTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        float at = FightClock.tick();
        // The effect duration comes from the server's preparation ticks.
        int dur = CombatITVisual.preparo(preparoTicks);
        Vec3 d = new Vec3(dirX, 0d, dirZ);
        // The cues play 2.5 blocks from the player's eyes toward the attack direction; a near-zero
        // direction plays them at the eyes.
        Vec3 onde = mc.f_91074_.m_146892_()
                .m_82549_(d.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : d.m_82541_().m_82490_(2.5d));
        FightSounds.play(onde, new FightSounds.Cue(0f, "lockon", 0.5f, 1.35f), 1f);
        FightSounds.play(onde, new FightSounds.Cue(0f, "champions_orbs_converge", 0.2f, 1.6f), 1f);
        CombatITFx.aviso(atacanteId, at, dur, dirX, dirZ);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Losing the world or player clears all state; while paused, nothing advances, so key
        // presses and timers wait.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { limpar(); return; }
        if (mc.m_91104_()) return;
        // a tecla de transmissao instantanea manda o toque (o alvo travado, se houver)
        while (KeyBinds.INSTANT_TRANSMISSION.m_90859_()) enviarToque(null);
        ESTADO.tick();
        long agora = FightClock.tick();
        if (!CENAS.vazia()) {
            // Expired scenes are undone, and those still in the jump pose get the reappear echo.
            for (int id : CENAS.expiradas(agora)) desfazer(id, agora, FightAnimator.has(id, new Salto(id)));
        }
        if (!CombatITFx.vazio()) CombatITFx.podar(agora);
        if (AGENDA.isEmpty()) return;
        // roda o que venceu e descarta o que esta longe demais no futuro
        List<Runnable> hora = new ArrayList<>();
        Iterator<Agenda> it = AGENDA.iterator();
        // Due actions are collected first and run after the loop, so an action that calls agendar
        // does not change AGENDA during iteration.
        while (it.hasNext()) {
            Agenda x = it.next();
            if (x.tick() <= agora) { hora.add(x.acao()); it.remove(); }
            else if (x.tick() > agora + 1200L) it.remove();
        }
        // A failing action is swallowed so the remaining due actions still run.
        for (Runnable r : hora) try { r.run(); } catch (RuntimeException ignored) {}
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    private static void limpar() {
        travaAte = Long.MIN_VALUE;
        // The lock is always reset first. The early return avoids redundant clearing, since this
        // runs on every tick while there is no world.
        if (CENAS.vazia() && AGENDA.isEmpty() && CHIADO.isEmpty() && !ESTADO.recebeu() && CombatITFx.vazio()) return;
        CENAS.limpar();
        ESTADO.limpar();
        AGENDA.clear();
        // Held sounds still playing are faded out over 1 tick before the map is emptied.
        for (FightSounds.Held h : CHIADO.values()) if (h != null) h.release(1);
        CHIADO.clear();
        CombatITFx.limpar();
    }

    private static void agendar(long tick, Runnable acao) { AGENDA.add(new Agenda(tick, acao)); }

    private static void soltarChiado(int id, int saida) {
        FightSounds.Held h = CHIADO.remove(id);
        // The fade is at least 1, so a request of 0 becomes 1.
        if (h != null) h.release(Math.max(1, saida));
    }

    /** true se a entidade e o jogador local. */
    static boolean eu(Entity e) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        return e != null && me != null && me.m_19879_() == e.m_19879_();
    }

    /** vetor horizontal de frente para o yaw dado. */
    static Vec3 frente(float yaw) {
        double y = Math.toRadians(yaw);
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
        return new Vec3(-Math.sin(y), 0d, Math.cos(y));
    }

    /** escala pela altura da entidade, com piso de 0.6. */
    static float escala(LivingEntity e) {
        // A height of 1.8 gives scale 1, while a height of 0.9 gives 0.5, which is raised to 0.6.
        return e == null ? 1f : Math.max(0.6f, e.m_20206_() / 1.8f);
    }

    /** true se ha bloco com colisao logo abaixo do ponto. */
    private static boolean noChao(Vec3 pe) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return false;
        BlockPos b = BlockPos.m_274561_(pe.f_82479_, pe.f_82480_ - 0.15d, pe.f_82481_);
        // Checks the block 0.15 below the point; an empty collision shape, such as air, counts as
        // no ground.
        return !level.m_8055_(b).m_60812_(level, b).m_83281_();
    }

    private static void efeito(float at, FightEffects.FxSet set, String anim, int ticks, Vec3 ponto, Vec3 dir, double escala) {
        // The effect is pinned at the given point and direction rather than following an entity.
        FightEffects.spawn(at, set, anim, ticks, escala, FightEffects.fixed(ponto, dir));
    }
}
