/*
 * Turns fight-scene reaction packets into client-side animation, facing, effects, sounds and
 * camera kicks. Setup registers the reaction animation files and routes channel 1 packets to
 * accept. accept resolves the victim and an optional attacker, updates the local player's motion
 * state, forwards the packet to ReactionArcClient, then dispatches on the event code to a handler
 * that schedules everything from one start tick. A single ReactionMotionState is tied to one
 * LocalPlayer instance and is reset when that instance changes. BRUCOS carries the face-down flag
 * from the lying-down event to the later get-up event.
 */
package com.dragonminez.champions.fight.reactions.client;

import com.dragonminez.champions.armas.integracao.cliente.ArmasMaoCliente;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.fight.pursuit.client.VanishFollowThroughClient;
import com.dragonminez.champions.fight.reactions.ReactionArc;
import com.dragonminez.champions.fight.reactions.ReactionTimelines;
import com.dragonminez.champions.fight.strikes.client.StrikeClient;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.common.combat.util.Minecraft_DMZ;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registered on the MOD event bus for the client dist only, so onClientSetup runs only on clients.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ReactionsClient {

    private ReactionsClient() {}

    /**
     * Animator owner key for the main reaction layer of a victim. Records compare by value, so a
     * Dono built for a later packet with the same entity id equals the one from an earlier packet.
     */
    private record Dono(int entityId) {}

    /**
     * Separate owner key for stagger poses (event 10), kept apart from Dono so stagger clips and
     * reaction clips are cut and stopped independently; lancado builds a fresh StaggerPose to end
     * the stagger layer.
     */
    private record StaggerPose(int entityId) {}

    /**
     * Motion windows for the local player only, with times measured in that player's tick count.
     */
    private static final ReactionMotionState MOTION = new ReactionMotionState();
    /**
     * LocalPlayer that MOTION belongs to; any other instance passed to ownsMotion clears MOTION
     * before use.
     */
    private static LocalPlayer motionPlayer;

    /**
     * Fallback end, in ticks after start, for airborne and wall clips and for the matching motion
     * windows.
     */
    static final int VOO_FALHA = 120;
    /**
     * Fallback end, in ticks, for the lying-down clip and motion window.
     */
    static final int DEITADO_FALHA = 210;

    /**
     * Rebinds MOTION to this player if needed, then reports ownership while a reaction window is
     * active or the vanish follow-through owns motion. A null player clears MOTION and returns
     * false.
     */
    public static boolean ownsMotion(LocalPlayer player) {
        if (motionPlayer != player) {
            MOTION.clear();
            motionPlayer = player;
        }
        return player != null && (MOTION.active(player.f_19797_) || VanishFollowThroughClient.ownsMotion(player));
    }

    /**
     * The three queries below go through ownsMotion, so each is false outside an active window.
     * Vanish follow-through alone still gives false here, because the MOTION check also has to
     * pass.
     */
    public static boolean holdingWall(LocalPlayer player) {
        return ownsMotion(player) && MOTION.holdingWall(player.f_19797_);
    }

    public static boolean launched(LocalPlayer player) {
        return ownsMotion(player) && MOTION.airborne(player.f_19797_);
    }

    public static boolean recovering(LocalPlayer player) {
        return ownsMotion(player) && MOTION.recovering(player.f_19797_);
    }

    /**
     * Calls ownsMotion only for its rebinding side effect and ignores the result, so vanish
     * follow-through does not count as airborne; holding a wall is excluded even while the launch
     * window runs.
     */
    static boolean reactionAirborne(LocalPlayer player) {
        if (player == null) return false;
        ownsMotion(player);
        return MOTION.airborne(player.f_19797_) && !MOTION.holdingWall(player.f_19797_);
    }

    static boolean reactionActive(LocalPlayer player) {
        if (player == null) return false;
        ownsMotion(player);
        return MOTION.active(player.f_19797_);
    }

    /**
     * Rebinds first, so a stale state from another player instance never locks input.
     */
    public static boolean locksInput(LocalPlayer player) {
        if (player == null) return false;
        ownsMotion(player);
        return MOTION.locksInput(player.f_19797_);
    }

    /**
     * MOTION decides from the press state and the 10-tick threshold whether a get-up request is
     * due; GET_UP is sent with -1 only when askGetUp returns true. No rebinding happens here.
     */
    public static void movementPressed(LocalPlayer player, boolean pressed) {
        if (player == null) return;
        if (MOTION.askGetUp(player.f_19797_, pressed, 10))
            ChampionsCombatClientState.send(ChampionsCombatActionC2S.Action.GET_UP, -1);
    }

    /**
     * Mirrors the event codes of accept onto the motion windows, but only when the victim is the
     * local player; other entities' reactions never touch MOTION.
     */
    private static void motionEvent(FightSceneS2C packet, LivingEntity victim) {
        if (victim != Minecraft.m_91087_().f_91074_) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        ownsMotion(player);
        switch (packet.event()) {
            // A hit or a parry ends a recovery window early; it leaves launch, wall and lying
            // windows alone.
            case 0, 7 -> {
                if (MOTION.recovering(player.f_19797_)) MOTION.clear();
            }
            case 1 -> MOTION.launch(player.f_19797_, VOO_FALHA);
            // A wall hit restarts the airborne window and adds a 4-tick wall hold.
            case 2 -> {
                MOTION.bounce(player.f_19797_, VOO_FALHA);
                MOTION.wall(player.f_19797_, 4);
            }
            case 3 -> MOTION.bounce(player.f_19797_, VOO_FALHA);
            case 4 -> {
                // The low two bits give the landing kind: 2 lies down for DEITADO_FALHA, 0 settles
                // for 8 ticks, 1 or 3 for 16. These match the clip lengths in chao.
                int queda = packet.value() & 3;
                if (queda == 2) MOTION.down(player.f_19797_, DEITADO_FALHA);
                else MOTION.settle(player.f_19797_, queda == 0 ? 8 : 16);
            }
            // A value of 1 is the faster get-up: ceil(14 / 1.6) = ceil(8.75) = 9 ticks instead of
            // 14. This is the same length levanta uses.
            case 5 -> MOTION.settle(player.f_19797_,
                    packet.value() == 1 ? (int) Math.ceil(14.0 / 1.6) : 14);
            case 6 -> MOTION.recover(player.f_19797_, 9);
            case 9 -> MOTION.clear();
            default -> {}
        }
        // Stores the end of the current window in the player's persistent data under this key so
        // that other client code can read it.
        player.getPersistentData().m_128356_("ChampionsReactionClientUntil", MOTION.until());
    }

    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/reacoes.animation.json");

    /**
     * Effect set for the hit and spark effects; TERRA is the lit set for ground and wall debris.
     */
    private static final FightEffects.FxSet LUZ = FightEffects.FxSet.of("reacoes_fx");
    private static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");

    /**
     * Contact heights per hit zone, as multiples of a 1.8-block-tall body; contato scales them by
     * the real height and uses 1.2 for zones not listed.
     */
    private static final Map<String, Double> ALTO = Map.of(
            "rosto", 1.45, "queixo", 1.50, "barriga", 1.00, "costas", 1.20,
            "flanco_esq", 1.15, "flanco_dir", 1.15, "cima", 1.60);

    /**
     * Indexed by the state bits of a hit. A null entry makes the sound key fall back to the force
     * name.
     */
    private static final String[] ESTADO = {null, "voo", "deitado"};

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registrations to the main client thread after the parallel setup
        // phase.
        event.enqueueWork(() -> {
            FightAnimator.registerAnimations(ANIMACOES);
            FightAnimator.registerAnimations(ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", "animations/entity/races/reacoes_parede.animation.json"));
            FightAnimator.registerAnimations(ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", "animations/entity/races/grab.animation.json"));
            // All reaction packets arrive on channel 1 and are handled by accept.
            FightClientNet.register(1, ReactionsClient::accept);
        });
    }

    public static void accept(FightSceneS2C packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets that arrive before a world is loaded are dropped.
        if (level == null) return;
        // The whole packet is ignored unless the victim id resolves to a living entity in this
        // world.
        if (!(level.m_6815_(packet.b()) instanceof LivingEntity victim)) return;
        // The attacker is looked up only for a positive id that differs from the victim. A
        // self-hit is treated as having no attacker, so contato falls back to the victim's own
        // body yaw.
        Entity attacker = packet.a() > 0 && packet.a() != packet.b() ? level.m_6815_(packet.a()) : null;
        // One start tick is shared by every clip, effect, sound and facing scheduled below, which
        // keeps them in sync.
        float start = FightClock.tick();
        Dono dono = new Dono(victim.m_19879_());
        // Motion and arc state are updated before any animation, for every event code, including
        // those with no visual handler.
        motionEvent(packet, victim);
        ReactionArcClient.accept(packet, victim);

        switch (packet.event()) {
            case 0 -> golpe(packet, victim, attacker, dono, start);
            // Event 8 is a fixed impact pose: value 1 uses the chest clip, anything else the back
            // clip, held until start + 82.
            case 8 -> {
                FightAnimator.cut(victim.m_19879_(), dono, start);
                FightAnimator.play(victim.m_19879_(), dono, 10,
                        start, FightAnimator.hold("combat.rea_impacto_" + (packet.value() == 1 ? "peito" : "costas"), 0));
                FightAnimator.stop(victim.m_19879_(), dono, start + 80 + 2);
            }
            case 1 -> lancado(packet, victim, attacker, dono, start);
            case 2 -> parede(packet, victim, attacker, dono, start);
            case 3 -> quique(packet, victim, attacker, dono, start);
            case 4 -> chao(packet, victim, attacker, dono, start);
            case 5 -> levanta(packet, victim, attacker, dono, start);
            case 6 -> recupera(packet, victim, attacker, dono, start);
            case 7 -> aparado(packet, victim, attacker, dono, start);
            // Event 9 is a full reset: it forgets the face-down flag and cuts, stops and unfaces
            // the reaction layer at once.
            case 9 -> {
                BRUCOS.remove(victim.m_19879_());
                FightAnimator.cut(victim.m_19879_(), dono, start);
                FightAnimator.stop(victim.m_19879_(), dono, start);
                FightAnimator.unface(victim.m_19879_(), dono, start);
            }
            // Event 10 is a stagger. The value is clamped to 0..20 ticks and added to the victim's
            // tick count, so 35 becomes +20. A positive value also cancels the local player's
            // upswing, interrupts the victim's strike and holds a belly-hit pose on the stagger
            // layer; zero stops that layer immediately.
            case 10 -> {
                victim.getPersistentData().m_128356_("ChampionsStaggerClientUntil",
                        victim.f_19797_ + Math.max(0, Math.min(20, packet.value())));
                if (packet.value() > 0 && victim == Minecraft.m_91087_().f_91074_)
                    ((Minecraft_DMZ) Minecraft.m_91087_()).cancelUpswing();
                StaggerPose pose = new StaggerPose(victim.m_19879_());
                FightAnimator.cut(victim.m_19879_(), pose, start);
                if (packet.value() > 0) {
                    StrikeClient.interrupted(victim.m_19879_());
                    FightAnimator.play(victim.m_19879_(), pose, 10, start,
                            FightAnimator.hold("combat.rea_media_barriga", 1));
                    FightAnimator.stop(victim.m_19879_(), pose, start + Math.min(20, packet.value()));
                } else {
                    FightAnimator.stop(victim.m_19879_(), pose, start);
                }
            }
            // Event 11 only opens a no-attack window, clamped to 0..200 ticks, with the same
            // upswing cancel for the local player; it plays no animation.
            case 11 -> {
                victim.getPersistentData().m_128356_("ChampionsNoAttackClientUntil",
                        victim.f_19797_ + Math.max(0, Math.min(200, packet.value())));
                if (packet.value() > 0 && victim == Minecraft.m_91087_().f_91074_)
                    ((Minecraft_DMZ) Minecraft.m_91087_()).cancelUpswing();
            }
            default -> {}
        }
    }

    private static void golpe(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        // extra: bits 0-1 força, bit 2 no ar, bits 3-4 estado
        int forca = packet.extra() & 3;
        int estado = (packet.extra() >> 3) & 3;
        boolean noAr = (packet.extra() & 4) != 0;
        // The zone index is clamped, so an out-of-range value picks the first or last zone instead
        // of throwing.
        String zona = ReactionTimelines.ZONAS[Mth.m_14045_(
                packet.value(), 0, ReactionTimelines.ZONAS.length - 1)];
        // Branch order matters. A lying victim (state 2) always gets the light belly additive at
        // 1.3 scale unless force is 2. Force 0 is a light per-zone additive and force 3 a block
        // additive. Force 1 is an additive when airborne and a 10-tick full clip when grounded.
        // Force 2 plays no clip here.
        if (estado == 2 && forca != 2) {
            aditivo(victim, start, "leve_barriga", 1.3F);
        } else if (forca == 0) {
            aditivo(victim, start, "leve_" + zona, 1.0F);
        } else if (forca == 3) {
            aditivo(victim, start, "bloqueio", 1.0F);
        } else if (forca == 1) {
            if (noAr || estado == 1) {
                aditivo(victim, start, "media_ar_" + zona, 1.0F);
            } else {
                FightAnimator.cut(victim.m_19879_(), dono, start);
                FightAnimator.play(victim.m_19879_(), dono, 10,
                        start, FightAnimator.hold("combat.rea_media_" + zona, 1));
                FightAnimator.stop(victim.m_19879_(), dono, start + 10);
            }
        }
        // Contact effects appear only for grounded victims (state 0) hit with force 1 or 3; force
        // 3 places them at the guard height.
        if (estado == 0 && (forca == 1 || forca == 3)) {
            Vec3[] contatos = contato(victim, attacker, zona, forca == 3);
            efeito(start, forca == 1 ? "media" : "bloqueio",
                    contatos[0], contatos[1], 1.0);
        }
        // For example, state 1 gives the key HIT_voo, while state 0 with force 1 gives HIT_ plus
        // FORCAS[1]. The same key selects both the sounds and the camera kick.
        String chave = "HIT_" + (ESTADO[estado] != null ? ESTADO[estado] : ReactionTimelines.FORCAS[forca]);
        // The attacker's held weapon may swap the sound list for this key.
        sons(start, ArmasMaoCliente.somDaReacao(chave, attacker), victim);
        tranco(packet, chave, victim);
    }

    private static void lancado(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        // A launch ends any running stagger pose, so the stagger layer cannot override the flight
        // clip.
        FightAnimator.cut(victim.m_19879_(), new StaggerPose(victim.m_19879_()), start);
        FightAnimator.stop(victim.m_19879_(), new StaggerPose(victim.m_19879_()), start);
        // The value packs the launch index in bits 0-2, a from-another-hit flag in bit 3 that
        // skips effects, sound and kick, and a spin flag in bit 4.
        boolean deOutra = (packet.value() & 8) != 0;
        int lanceI = Mth.m_14045_(packet.value() & 7, 0,
                ReactionTimelines.LANCES.length - 1);
        String lance = ReactionTimelines.LANCES[lanceI];
        FightAnimator.clearAdditive(victim.m_19879_());
        FightAnimator.cut(victim.m_19879_(), dono, start);
        FightAnimator.play(victim.m_19879_(), dono, 10,
                start, FightAnimator.hold("combat.rea_lancado_" + lance, 1));
        FightAnimator.play(victim.m_19879_(), dono, 10,
                start + 6, voo(4));
        FightAnimator.stop(victim.m_19879_(), dono, start + VOO_FALHA);
        // extra carries the pitch offset by 90, so 0..180 maps to -90..90 degrees.
        float pitch = packet.extra() - 90;
        float de = victim.f_20883_;
        // For near-vertical launches (more than 80 degrees) the body keeps its yaw; otherwise it
        // turns to face back along the launch yaw, which is yaw + 180.
        float para = Math.abs(pitch) > 80 ? de : packet.yaw() + 180;
        // The spin amount comes from the launch profile and the victim's current speed; it is zero
        // unless bit 4 is set.
        float giro = (packet.value() & 16) != 0
                ? ReactionArc.spinDegrees(ReactionArc.profile(lanceI), victim.m_20184_().m_82553_()) : 0;
        FightAnimator.face(victim.m_19879_(), dono, 10, start, start + VOO_FALHA,
                giro != 0
                        ? giraComVolta(de, para, giro, start, 9) : gira(de, para, start, 6));
        double pr = Math.toRadians(pitch);
        double yr = Math.toRadians(packet.yaw());
        // Unit launch direction from yaw and pitch, in the same sin/cos convention as the
        // horizontal vectors used below; it is used only as the effect direction.
        Vec3 dir = new Vec3(-Math.sin(yr) * Math.cos(pr), Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        if (deOutra) return;
        Vec3[] contatos = contato(victim, attacker, "rosto", false);
        efeito(start, "pesada", contatos[0], dir, 1.0);
        sons(start, "LANCADO", victim);
        tranco(packet, "LANCADO", victim);
    }

    private static void parede(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        FightAnimator.cut(victim.m_19879_(), dono, start);
        FightAnimator.play(victim.m_19879_(), dono, 10,
                start, FightAnimator.hold("combat.rea_parede", 0));
        FightAnimator.play(victim.m_19879_(), dono, 10,
                start + 14, FightAnimator.loop("combat.rea_parede_cai", 4));
        FightAnimator.stop(victim.m_19879_(), dono, start + VOO_FALHA);
        FightAnimator.face(victim.m_19879_(), dono, 10, start, start + VOO_FALHA,
                gira(victim.f_20883_, packet.yaw(), start, 2));
        double yr = Math.toRadians(packet.yaw());
        // Horizontal wall normal derived from the packet yaw.
        Vec3 normal = new Vec3(-Math.sin(yr), 0, Math.cos(yr));
        Vec3 tamanho = escala(victim);
        // The effect is pulled off the wall by half the victim's width plus 0.02 and raised to 0.9
        // of the height scale. A width of 0.6 gives 0.32 back and, at scale 1, 0.9 up; it faces
        // away from the wall.
        Vec3 ponto = packet.pos().m_82546_(normal.m_82490_(victim.m_20205_() / 2.0 + 0.02))
                .m_82520_(0, 0.9 * tamanho.f_82480_, 0);
        efeito(start, "parede", ponto, normal.m_82490_(-1), tamanho.f_82480_, forcaImpacto(packet.value()));
        sons(start, "PAREDE", victim);
        tranco(packet, "PAREDE", victim);
    }

    private static void quique(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        FightAnimator.cut(victim.m_19879_(), dono, start);
        FightAnimator.play(victim.m_19879_(), dono, 10,
                start, FightAnimator.hold("combat.rea_quique", 0));
        FightAnimator.play(victim.m_19879_(), dono, 10,
                start + 7, voo(3));
        FightAnimator.stop(victim.m_19879_(), dono, start + VOO_FALHA);
        // The bounce effect sits at the packet position, oriented along the victim's facing, and
        // its strength comes from the packet value.
        efeito(start, "chao", packet.pos(), chaoDir(victim), escala(victim).f_82480_, forcaImpacto(packet.value()));
        sons(start, "QUIQUE", victim);
        tranco(packet, "QUIQUE", victim);
    }

    private static void chao(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        // The landing kind is clamped to 0..2 so it can index QUEDAS safely; extra carries the
        // impact speed times ten.
        int queda = Mth.m_14045_(packet.value() & 3, 0, 2);
        double vel = packet.extra() / 10.0;
        // The yaw is captured once, so the facing supplier below returns a constant instead of
        // following later rotation.
        float yaw = victim.f_20883_;
        FightAnimator.cut(victim.m_19879_(), dono, start);
        // Lying down checks the surroundings once and records face-down in BRUCOS, so the get-up
        // in levanta plays the matching clip.
        if (queda == 2) {
            boolean brucos = deBrucos(victim, yaw);
            if (brucos) BRUCOS.add(victim.m_19879_());
            else BRUCOS.remove(victim.m_19879_());
            FightAnimator.play(victim.m_19879_(), dono, 10, start,
                    FightAnimator.hold(brucos ? "combat.rea_chao_frente" : "combat.rea_chao", 0));
            // The lying loop starts 9 ticks after the fall clip and is additive on top of it.
            FightAnimator.play(victim.m_19879_(), dono, 10,
                    start + 9,
                    FightAnimator.loop(brucos ? "combat.rea_deitado_frente" : "combat.rea_deitado", 0)
                            .withAdditive());
            FightAnimator.stop(victim.m_19879_(), dono, start + DEITADO_FALHA);
            // Existing facing is dropped before the fixed yaw is applied for the whole lying
            // window.
            FightAnimator.unface(victim.m_19879_(), dono, start);
            FightAnimator.face(victim.m_19879_(), dono, 10, start, start + DEITADO_FALHA, () -> yaw);
        } else {
            // These durations match the settle windows set in motionEvent for the same landing
            // kinds.
            int dur = queda == 0 ? 8 : 16;
            FightAnimator.play(victim.m_19879_(), dono, 10, start,
                    queda == 0 ? FightAnimator.hold("combat.rea_pouso", 1)
                            : FightAnimator.hold("combat.thrown_impact_ground", 0));
            FightAnimator.stop(victim.m_19879_(), dono, start + dur);
            FightAnimator.unface(victim.m_19879_(), dono, start + dur);
        }
        // The heavy ground effect is used only when lying down at speed 0.7 or more, that is extra
        // >= 7; every other landing uses the light one.
        String fx = queda == 2 && vel >= 0.7 ? "chao" : "chao_leve";
        efeito(start, fx, packet.pos(), chaoDir(victim), escala(victim).f_82480_, forcaImpacto(packet.extra()));
        String chave = "CHAO_" + ReactionTimelines.QUEDAS[queda];
        sons(start, chave, victim);
        tranco(packet, chave, victim);
    }

    private static void levanta(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        // A value of 1 plays the get-up 1.6 times faster; the stop time ceil(14 / 1.6) = 9 keeps
        // the layer from outliving the shortened clip.
        float vel = packet.value() == 1 ? 1.6f : 1.0f;
        int dur = (int) Math.ceil(14 / vel);
        FightAnimator.cut(victim.m_19879_(), dono, start);
        // remove returns whether the victim was face down and clears the flag in the same step, so
        // the flag is used once only.
        FightAnimator.play(victim.m_19879_(), dono, 10, start,
                FightAnimator.hold(BRUCOS.remove(victim.m_19879_())
                        ? "combat.rea_levanta_frente" : "combat.rea_levanta", 2).faster(vel));
        FightAnimator.stop(victim.m_19879_(), dono, start + dur);
        FightAnimator.unface(victim.m_19879_(), dono, start + dur);
        sons(start, "LEVANTA", victim);
    }

    private static void recupera(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        FightAnimator.cut(victim.m_19879_(), dono, start);
        // The victim faces the packet yaw for the 9-tick recovery, then facing is released
        // together with the clip.
        FightAnimator.face(victim.m_19879_(), dono, 10, start, start + 9, packet::yaw);
        FightAnimator.play(victim.m_19879_(), dono, 10, start,
                FightAnimator.hold("combat.rea_recupera", 1));
        FightAnimator.stop(victim.m_19879_(), dono, start + 9);
        FightAnimator.unface(victim.m_19879_(), dono, start + 9);
        efeito(start, "recupera", victim.m_20182_().m_82520_(0, 0.9 * escala(victim).f_82480_, 0),
                chaoDir(victim), escala(victim).f_82480_);
        sons(start, "RECUPERA", victim);
        tranco(packet, "RECUPERA", victim);
    }

    /**
     * A parry reuses the medium face-hit clip for 10 ticks and the HIT_media camera kick, with no
     * effect or sound.
     */
    private static void aparado(FightSceneS2C packet, LivingEntity victim, Entity attacker, Dono dono, float start) {
        FightAnimator.cut(victim.m_19879_(), dono, start);
        FightAnimator.play(victim.m_19879_(), dono, 10,
                start, FightAnimator.hold("combat.rea_media_rosto", 1));
        FightAnimator.stop(victim.m_19879_(), dono, start + 10);
        tranco(packet, "HIT_media", victim);
    }

    /**
     * Entity ids last seen lying face down. Entries are added or removed by chao and removed by
     * levanta and event 9.
     */
    private static final Set<Integer> BRUCOS =
            ConcurrentHashMap.newKeySet();

    // Lying face down when the space behind is blocked and the front is freer
    private static boolean deBrucos(LivingEntity victim, float yaw) {
        // The probe reaches one body height plus 0.1, about the length of a body lying flat. The
        // victim ends face down only if something blocks that range behind and the front is
        // clearer.
        double alcance = victim.m_20206_() + 0.1;
        double radianos = Math.toRadians(yaw);
        double fx = -Math.sin(radianos);
        double fz = Math.cos(radianos);
        double atras = livre(victim, -fx, -fz, alcance);
        double frente = livre(victim, fx, fz, alcance);
        return atras < alcance && frente > atras;
    }

    /**
     * Steps outward from 0.3 in 0.2 increments, testing blocks at two heights, and returns the
     * first distance whose block has a collision shape. It returns alcance when nothing is hit.
     */
    private static double livre(LivingEntity victim, double dx, double dz, double alcance) {
        Level level = victim.m_9236_();
        for (double d = 0.3; d <= alcance; d += 0.2)
            for (double h : new double[] {0.15, 0.55}) {
                BlockPos bp = BlockPos.m_274561_(
                        victim.m_20185_() + dx * d, victim.m_20186_() + h, victim.m_20189_() + dz * d);
                if (!level.m_8055_(bp).m_60812_(level, bp).m_83281_()) return d;
            }
        return alcance;
    }

    /**
     * Looping flight clip, additive, with the given transition ticks.
     */
    private static FightAnimator.Clip voo(int transicao) {
        return FightAnimator.loop("combat.rea_voo", transicao).withAdditive();
    }

    /**
     * Curve names with no entry in CURVAS, such as zones lacking a light curve, are skipped
     * without error.
     */
    private static void aditivo(LivingEntity victim, float start, String curva, float s) {
        FightAnimator.Additive additive = ReactionCurves.CURVAS.get(curva);
        if (additive != null) FightAnimator.additive(victim.m_19879_(), start, additive, s);
    }

    private static Supplier<Float> gira(float de, float para, float start, int ticks) {
        // wrapDegrees keeps the shortest turn: from 170 to -170 it gives delta 20 instead of -340.
        float delta = Mth.m_14177_(para - de);
        return () -> {
            // Progress runs 0..1 over ticks (at least 1), then smoothstep p*p*(3-2p) eases both
            // ends; halfway gives de + delta * 0.5.
            float p = Mth.m_14036_((FightClock.now() - start) / Math.max(1, ticks), 0f, 1f);
            return de + delta * p * p * (3 - 2 * p);
        };
    }

    private static Supplier<Float> giraComVolta(float de, float para, float volta,
                                                float start, int ticks) {
        float d = Mth.m_14177_(para - de);
        // The extra spin is added in the direction of the shortest turn, or positive when there is
        // no turn. d = 30 with volta 360 gives 390, which ends at the same angle after a full
        // extra revolution.
        float delta = d + Math.copySign(volta, d == 0 ? 1 : d);
        return () -> {
            float p = Mth.m_14036_((FightClock.now() - start) / Math.max(1, ticks), 0f, 1f);
            return de + delta * (float) ReactionArc.easeOut(p);
        };
    }

    /**
     * Returns the contact point and the unit hit direction. The target height is the zone height,
     * or 1.3 for a guard, scaled by height / 1.8.
     */
    static Vec3[] contato(LivingEntity victim, Entity attacker, String zona, boolean guarda) {
        double escala = victim.m_20206_() / 1.8;
        Vec3 alvo = victim.m_20182_().m_82520_(0,
                (guarda ? 1.3 : ALTO.getOrDefault(zona, 1.2)) * escala, 0);
        Vec3 de;
        if (attacker != null) {
            de = attacker.m_20182_().m_82520_(0, 1.25 * attacker.m_20206_() / 1.8, 0);
        } else {
            double y = Math.toRadians(victim.f_20883_);
            de = alvo.m_82520_(-Math.sin(y), 0, Math.cos(y));
        }
        Vec3 direcao = alvo.m_82546_(de);
        // If the attacker is at the target point the direction falls back to +Z, which avoids
        // normalising a zero vector.
        direcao = direcao.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : direcao.m_82541_();
        // The point is pulled back toward the source, by 0.5 of the scale for a guard and 0.32
        // otherwise, so the effect shows in front of the body.
        return new Vec3[]{alvo.m_82546_(direcao.m_82490_((guarda ? 0.5 : 0.32) * escala)), direcao};
    }

    private static Vec3 escala(LivingEntity victim) {
        // Uniform effect scale from height / 1.8, with a floor of 0.6: a 0.9-tall entity gets 0.6,
        // not 0.5.
        double k = Math.max(0.6, victim.m_20206_() / 1.8);
        return new Vec3(k, k, k);
    }

    private static Vec3 chaoDir(LivingEntity victim) {
        double y = Math.toRadians(victim.f_20883_);
        return new Vec3(-Math.sin(y), 0, Math.cos(y));
    }

    /**
     * Overload for effects with no impact strength; NaN stands for none.
     */
    private static void efeito(float start, String anim, Vec3 ponto, Vec3 dir, double escala) {
        efeito(start, anim, ponto, dir, escala, Float.NaN);
    }

    /**
     * Each animation name may have a light-set entry, a ground-set entry, both or neither; the
     * mapped integer is passed on to FightEffects with the name prefixed by its set.
     */
    private static void efeito(float start, String anim, Vec3 ponto, Vec3 dir, double escala, float forca) {
        Integer luz = ReactionTimelines.FX_LUZ.get(anim);
        Integer terra = ReactionTimelines.FX_TERRA.get(anim);
        if (luz != null)
            FightEffects.spawn(start, LUZ, "reacoes_fx." + anim, luz, escala,
                    FightEffects.fixed(ponto, dir), 0, 0, forca);
        if (terra != null)
            FightEffects.spawn(start, TERRA, "reacoes_terra." + anim, terra, escala,
                    FightEffects.fixed(ponto, dir), 0, 0, forca);
    }

    static float forcaImpacto(int velX10) {
        // Speed arrives times ten and is divided by 16 and clamped to 0.2..1: 8 gives 0.5, 2 gives
        // 0.2, 20 gives 1, and 0 or less gives NaN for no strength.
        return velX10 <= 0 ? Float.NaN : Mth.m_14036_(velX10 / 16F, 0.2F, 1F);
    }

    /**
     * Copies the timeline sounds into animator cues and anchors them to the victim's live position
     * through a method reference, so they follow the victim as it moves.
     */
    private static void sons(float start, String chave, LivingEntity victim) {
        ReactionTimelines.Som[] lista = ReactionTimelines.SONS.get(chave);
        if (lista == null) return;
        FightSounds.Cue[] cues = new FightSounds.Cue[lista.length];
        for (int i = 0; i < lista.length; i++)
            cues[i] = new FightSounds.Cue(lista[i].t(), lista[i].id(), lista[i].volume(), lista[i].tom());
        FightSounds.schedule(start, cues, victim::m_20182_);
    }

    // Camera kick by role: 0 attacker, 1 victim, 2 bystander (faded by distance)
    private static void tranco(FightSceneS2C packet, String chave, LivingEntity victim) {
        // Nothing happens when the key has no kicks or there is no local player.
        ReactionTimelines.Tranco[] trancos = ReactionTimelines.TRANCOS.get(chave);
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (trancos == null || me == null) return;
        // The attacker role is checked first, so a local player listed as both attacker and victim
        // gets the attacker kick.
        int papel = me.m_19879_() == packet.a() ? 0 : me.m_19879_() == packet.b() ? 1 : 2;
        ReactionTimelines.Tranco tranco = trancos[papel];
        if (tranco == null) return;
        float fator = 1;
        // Bystanders fade linearly with distance and get nothing beyond 16 blocks; at 4 blocks the
        // factor is 0.75.
        if (papel == 2) {
            double distancia = me.m_20270_(victim);
            if (distancia > 16) return;
            fator = (float) (1 - distancia / 16);
        }
        // Bystanders go through the nearby kick path; attacker and victim get the direct kick at
        // full strength.
        if (papel == 2) FightCamera.kickNearby(tranco.shake() * fator, tranco.fov() * fator, tranco.ticks());
        else FightCamera.kick(tranco.shake() * fator, tranco.fov() * fator, tranco.ticks());
    }
}
