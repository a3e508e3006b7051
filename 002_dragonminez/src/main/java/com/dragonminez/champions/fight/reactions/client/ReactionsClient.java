/*
 * Plays fight reactions on the client from FightSceneS2C packets. It resolves the victim, and the
 * attacker if there is one, from the client level, then updates the local player's motion lock. It
 * then dispatches on the event code to one routine per reaction, which cuts and schedules
 * animation layers, turns the body, spawns light and ground effects, schedules sounds and applies
 * a camera kick scaled by role. The static MOTION state and motionPlayer hold the player's lock,
 * and BRUCOS carries the face-down flag from a floor landing to the later get-up. onClientSetup
 * must run before any packet arrives, since it registers the animation files and routes id 1 to
 * accept.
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
import com.dragonminez.champions.fight.reactions.ReactionTimelines;
import com.dragonminez.champions.fight.strikes.client.StrikeClient;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.common.combat.util.Minecraft_DMZ;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cliente do trilho de reações: consome {@code FightSceneS2C} e toca as animações,
 * os efeitos (luz + terra), os sons e o tranco de câmera de cada reação, além de manter
 * o motion-lock local do jogador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ReactionsClient {

    /**
     * Only static members; no instance is ever created.
     */
    private ReactionsClient() {
    }

    /** Dono das camadas de animação de uma reação na vítima. */
    private record Dono(int eid) {}
    /** Dono da pose de stagger, separado das demais reações. */
    private record StaggerPose(int eid) {}

    // Motion-lock local do jogador, alimentado pelos eventos recebidos em accept(FightSceneS2C).
    private static final ReactionMotionState MOTION = new ReactionMotionState();
    /**
     * Player the MOTION state belongs to; ownsMotion wipes the state whenever it is handed a
     * different LocalPlayer instance, so lock ticks never carry over between players.
     */
    private static LocalPlayer motionPlayer;
    /**
     * Used both as the motion-lock length for launch, wall and bounce and as the stop time of the
     * flight and wall-slide animations.
     */
    static final int VOO_FALHA = 120;
    /**
     * Same role for lying down: a value 2 floor impact locks motion and holds the lying pose for
     * 210 ticks.
     */
    static final int DEITADO_FALHA = 210;

    /**
     * Every query calls this first to rebind MOTION to p. It then reports a lock when the reaction
     * state is active at p's tick count or the vanish follow-through owns the player. A null p
     * clears the state and returns false.
     */
    public static boolean ownsMotion(LocalPlayer p) {
        if (motionPlayer != p) { MOTION.clear(); motionPlayer = p; }
        return p != null && (MOTION.active(p.f_19797_)
                || VanishFollowThroughClient.ownsMotion(p));
    }
    /**
     * This and the next two queries are false whenever ownsMotion is false, and otherwise ask
     * MOTION for one phase at the current tick.
     */
    public static boolean holdingWall(LocalPlayer p) {
        return ownsMotion(p) && MOTION.holdingWall(p.f_19797_);
    }
    public static boolean launched(LocalPlayer p) {
        return ownsMotion(p) && MOTION.airborne(p.f_19797_);
    }
    public static boolean recovering(LocalPlayer p) {
        return ownsMotion(p) && MOTION.recovering(p.f_19797_);
    }
    /**
     * Input locking consults MOTION alone; ownsMotion is called only to rebind the state, so a
     * vanish follow-through lock does not lock input through this method.
     */
    public static boolean locksInput(LocalPlayer p) {
        if (p == null) return false;
        ownsMotion(p);
        return MOTION.locksInput(p.f_19797_);
    }
    public static void movementPressed(LocalPlayer p, boolean held) {
        // askGetUp decides from the current tick, the held flag and 10 whether a request is due;
        // only then is GET_UP sent, with -1 as its argument.
        if (p == null || !MOTION.askGetUp(p.f_19797_, held, 10)) return;
        ChampionsCombatClientState.send(ChampionsCombatActionC2S.Action.GET_UP, -1);
    }
    /**
     * Mirrors accept's event codes onto the local motion lock, but only when the victim is the
     * local player; other entities are animated without touching MOTION.
     */
    private static void motionEvent(FightSceneS2C s,
                                     LivingEntity le) {
        if (le != Minecraft.m_91087_().f_91074_) return;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Rebinds before writing, so an event never lands in a previous player's state.
        ownsMotion(p);
        switch (s.event()) {
            // Codes 0 (hit) and 7 (parried) clear the lock only while recovering, so a hit landing
            // mid-launch or while lying down leaves the lock in place.
            case 0, 7 -> {
                // Só encurta uma queda/deitada terminando naturalmente.
                if (MOTION.recovering(p.f_19797_)) MOTION.clear();
            }
            case 1 -> MOTION.launch(p.f_19797_, VOO_FALHA);
            // A wall impact is also a bounce, with a 4-tick wall hold on top.
            case 2 -> { MOTION.bounce(p.f_19797_, VOO_FALHA); MOTION.wall(p.f_19797_, 4); }
            case 3 -> MOTION.bounce(p.f_19797_, VOO_FALHA);
            case 4 -> {
                // value 2 means lying down for 210 ticks; value 0 settles for 8 ticks and any
                // other value for 16, the same lengths chao gives its landing clips.
                if (s.value() == 2) MOTION.down(p.f_19797_, DEITADO_FALHA);
                else MOTION.settle(p.f_19797_, s.value() == 0 ? 8 : 16);
            }
            // A fast get-up (value 1) settles for ceil(8.75) = 9 ticks, which matches levanta's
            // ceil(14 / 1.6) = 9; a normal one gets 14.
            case 5 -> MOTION.settle(p.f_19797_, s.value() == 1 ? (int) Math.ceil(8.75) : 14);
            // Air recovery locks for 9 ticks, the length of the recupera clip.
            case 6 -> MOTION.recover(p.f_19797_, 9);
            // Code 9 clears the lock at once; codes 8, 10 and 11 leave it untouched.
            case 9 -> MOTION.clear();
            default -> {}
        }
        // Guarda o fim do motion-lock local no NBT persistido do jogador.
        p.getPersistentData().m_128356_("ChampionsReactionClientUntil", MOTION.until());
    }

    /**
     * Main reaction animation file, registered at client setup together with the wall and grab
     * files.
     */
    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "animations/entity/races/reacoes.animation.json");

    // VFX por reação vive em ReactionTimelines, ao lado do som/tranco.

    private static final Map<String, Double> ALTO = Map.of(
            "rosto", 1.45, "queixo", 1.5, "barriga", 1.0, "costas", 1.2,
            "flanco_esq", 1.15, "flanco_dir", 1.15, "cima", 1.6);

    /**
     * Indexed by the two state bits of a hit's extra field. Entry 0 is null, so the intensity name
     * is used instead; entries 1 and 2 name the flight and lying events.
     */
    private static final String[] ESTADO = {null, "voo", "deitado"};

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers registration onto the main client thread after setup.
        event.enqueueWork(() -> {
            FightAnimator.registerAnimations(ANIMACOES);
            FightAnimator.registerAnimations(ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "animations/entity/races/reacoes_parede.animation.json"));
            FightAnimator.registerAnimations(ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "animations/entity/races/grab.animation.json"));
            // Routes scene packets with id 1 to accept.
            FightClientNet.register(1, ReactionsClient::accept);
        });
    }

    // ── consumo ──────────────────────────────────────────────────────────
    public static void accept(FightSceneS2C s) {
        var mc = Minecraft.m_91087_();
        var level = mc.f_91073_;

        // The packet is dropped when no level is loaded or when the victim id does not resolve to
        // a living entity.
        if (level == null || !(level.m_6815_(s.b()) instanceof LivingEntity le)) return;

        // The attacker is optional: an id of zero or less, or one equal to the victim's, gives
        // null, and contato then falls back to the victim's facing.
        Entity atk = s.a() > 0 && s.a() != s.b() ? level.m_6815_(s.a()) : null;
        // Every start, stop and effect in this packet is scheduled relative to this one clock
        // value, so they stay in step.
        float now = FightClock.tick();

        // There is one owner per victim id, so each new reaction replaces the previous one through
        // cut. The stagger pose has its own owner and is cut only where that is explicit, as in
        // lancado.
        Dono dono = new Dono(le.m_19879_());
        // Runs for every event code, including those the switch below ignores.
        motionEvent(s, le);
        switch (s.event()) {
            case 0 -> golpe(s, le, atk, dono, now);
            case 1 -> lancado(s, le, atk, dono, now);
            case 2 -> parede(s, le, atk, dono, now);
            case 3 -> quique(s, le, atk, dono, now);
            case 4 -> chao(s, le, atk, dono, now);
            case 5 -> levanta(s, le, atk, dono, now);
            case 6 -> recupera(s, le, atk, dono, now);
            case 7 -> aparado(s, le, atk, dono, now);
            case 8 -> {
                FightAnimator.cut(le.m_19879_(), dono, now);
                FightAnimator.play(le.m_19879_(), dono, 10, now,
                        FightAnimator.hold(s.value() == 1 ? "combat.rea_impacto_peito" : "combat.rea_impacto_costas", 0));
                FightAnimator.stop(le.m_19879_(), dono, now + 80 + 2);
            }
            case 9 -> {
                // Full reset: forgets the face-down flag and drops this owner's clip layers and
                // facing at once.
                BRUCOS.remove(le.m_19879_());
                FightAnimator.cut(le.m_19879_(), dono, now);
                FightAnimator.stop(le.m_19879_(), dono, now);
                FightAnimator.unface(le.m_19879_(), dono, now);
            }
            case 10 -> {
                // Stores the stagger end as the victim's tick count plus value clamped to 0..20:
                // value 35 stores tick + 20, and value -3 stores tick + 0.
                le.getPersistentData().m_128356_(
                        "ChampionsStaggerClientUntil",
                        le.f_19797_ + Math.max(0, Math.min(20, s.value())));
                // Only a positive stagger on the local player cancels its swing.
                if (s.value() > 0 && le == Minecraft.m_91087_().f_91074_)
                    ((Minecraft_DMZ) Minecraft.m_91087_()).cancelUpswing();
                var pose = new StaggerPose(le.m_19879_());
                // The previous stagger pose is always cut first, so a value of 0 or less acts as a
                // cancel.
                FightAnimator.cut(le.m_19879_(), pose, now);
                if (s.value() > 0) {
                    // Marks the victim's current strike as interrupted, then holds the mid-belly
                    // pose for at most 20 ticks.
                    StrikeClient.interrupted(le.m_19879_());
                    FightAnimator.play(le.m_19879_(), pose, 10, now,
                            FightAnimator.hold("combat.rea_media_barriga", 1));
                    FightAnimator.stop(le.m_19879_(), pose,
                            now + Math.min(20, s.value()));
                } else {
                    FightAnimator.stop(le.m_19879_(), pose, now);
                }
            }
            case 11 -> {
                // Same scheme for the no-attack window with a 200-tick cap: value 500 stores tick
                // + 200. As with stagger, the local player's swing is cancelled, but no animation
                // plays.
                le.getPersistentData().m_128356_(
                        "ChampionsNoAttackClientUntil",
                        le.f_19797_ + Math.max(0, Math.min(200, s.value())));
                if (s.value() > 0 && le == Minecraft.m_91087_().f_91074_) {
                    var mm = (Minecraft_DMZ) Minecraft.m_91087_();
                    mm.cancelUpswing();
                }
            }
            default -> {}
        }
    }

    /** GOLPE: media por zona, média aérea por zona, barriga por estado, mão leve aditiva e bloqueio. */
    private static void golpe(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        // extra packs the hit: bits 0-1 are intensity, bit 2 is airborne and bits 3-4 are state.
        // For example, extra 13 (0b01101) gives intensity 1, air true and state 1.
        int intensity = s.extra() & 0b011;
        int state = (s.extra() >> 3) & 0b011;
        boolean air = (s.extra() & 0b100) != 0;
        // value picks the zone, clamped into ZONAS, so an out-of-range value selects the first or
        // last zone.
        String zone = ReactionTimelines.ZONAS[Mth.m_14045_(s.value(), 0, ReactionTimelines.ZONAS.length - 1)];

        // Order matters: for a lying target (state 2) the belly additive at 1.3x speed wins for
        // every intensity except 2, before the intensity checks run. Intensity 2 reaches none of
        // these branches, so it plays no clip here.
        if (state == 2 && intensity != 2)
            aditivo(le, now, "leve_barriga", 1.3f);
        else if (intensity == 0)
            aditivo(le, now, "leve_" + zone, 1.0f);
        else if (intensity == 3)
            aditivo(le, now, "bloqueio", 1.0f);
        else if (intensity == 1) {
            // In the air or in flight state a medium hit uses an additive curve, so the flight
            // loop keeps playing; on the ground it cuts the layer and holds the full zone clip for
            // 10 ticks.
            if (air || state == 1) {
                aditivo(le, now, "media_ar_" + zone, 1.0f);
            } else {
                FightAnimator.cut(le.m_19879_(), dono, now);
                FightAnimator.play(le.m_19879_(), dono, 10, now,
                        FightAnimator.hold("combat.rea_media_" + zone, 1));
                FightAnimator.stop(le.m_19879_(), dono, now + 10);
            }
        }

        // Contact effects appear only for grounded targets on medium or blocked hits; a block uses
        // the guard contact point.
        if (state == 0
                && (intensity == 1 || intensity == 3)) {
            var c = contato(le, atk, zone, intensity == 3);
            efeito(now, intensity == 1 ? "media" : "bloqueio",
                    c[0], c[1], 1.0);
        }
        // The state name wins over the intensity name: state 2 gives HIT_deitado, while state 0
        // with intensity 1 gives HIT_ followed by FORCAS[1].
        String evento = "HIT_" + (ESTADO[state] != null ? ESTADO[state] : ReactionTimelines.FORCAS[intensity]);
        // The sound event key comes from ArmasMaoCliente, given the base event and the attacker.
        sons(now, ArmasMaoCliente.somDaReacao(evento, atk), le);
        tranco(s, evento, le);
    }

    /** LANÇADO: clip de lançamento pela direção, seguido do loop de voo. */
    private static void lancado(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        // Any held stagger pose is cleared first, so a launch overrides it; additive curves are
        // dropped as well, so they do not stack on the flight loop.
        FightAnimator.cut(le.m_19879_(), new StaggerPose(le.m_19879_()), now);
        FightAnimator.stop(le.m_19879_(), new StaggerPose(le.m_19879_()), now);
        boolean vertical = s.value() >= 8;
        // value % 8 picks the launch clip. Values of 8 and above mark a vertical launch, which
        // keeps the animation but skips the effect, sound and kick.
        String lance = ReactionTimelines.LANCES[Mth.m_14045_(s.value() % 8, 0, ReactionTimelines.LANCES.length - 1)];
        FightAnimator.clearAdditive(le.m_19879_());
        FightAnimator.cut(le.m_19879_(), dono, now);
        FightAnimator.play(le.m_19879_(), dono, 10, now, FightAnimator.hold("combat.rea_lancado_" + lance, 1));
        // The flight loop starts 6 ticks in with a 4-tick fade, taking over from the launch clip;
        // both stop at the 120-tick fallback.
        FightAnimator.play(le.m_19879_(), dono, 10, now + 6, voo(4));
        FightAnimator.stop(le.m_19879_(), dono, now + VOO_FALHA);
        // extra carries the pitch offset by 90: extra 90 is level, extra 0 gives -90 and extra 180
        // gives 90, which points straight up in the vector below.
        float launchPitch = s.extra() - 90f;
        float bodyYaw = le.f_20883_;
        // Lançamento quase vertical preserva o yaw do corpo; senão o corpo vira de costas para o golpe.
        float yaw = Math.abs(launchPitch) > 80f ? bodyYaw : s.yaw() + 180f;
        // Turns the body from its current yaw to the target over 6 ticks and holds it there for
        // the rest of the 120-tick window.
        FightAnimator.face(le.m_19879_(), dono, 10, now, now + VOO_FALHA, gira(bodyYaw, yaw, now, 6));
        double pitch = Math.toRadians(launchPitch);
        double fyaw = Math.toRadians(s.yaw());
        // Unit vector built from yaw and pitch, used only to aim the heavy effect; yaw 0 and pitch
        // 0 give (0, 0, 1).
        Vec3 dir = new Vec3(-Math.sin(fyaw) * Math.cos(pitch), Math.sin(pitch),
                Math.cos(fyaw) * Math.cos(pitch));
        if (vertical) return;
        // The heavy effect sits at the face contact point but is aimed along the launch direction
        // rather than contato's hit direction.
        var c = contato(le, atk, "rosto", false);
        efeito(now, "pesada", c[0], dir, 1.0);
        sons(now, "LANCADO", le);
        tranco(s, "LANCADO", le);
    }

    /** PAREDE: impacto contra a parede, depois deslize pela parede. */
    private static void parede(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        // The impact clip plays first, then from tick 14 the slide loop fades in over 4 ticks and
        // runs until the 120-tick fallback.
        FightAnimator.cut(le.m_19879_(), dono, now);
        FightAnimator.play(le.m_19879_(), dono, 10, now, FightAnimator.hold("combat.rea_parede", 0));
        FightAnimator.play(le.m_19879_(), dono, 10, now + 14,
                FightAnimator.loop("combat.rea_parede_cai", 4));
        FightAnimator.stop(le.m_19879_(), dono, now + VOO_FALHA);
        // The body turns to the event yaw over 2 ticks.
        FightAnimator.face(le.m_19879_(), dono, 10, now, now + VOO_FALHA,
                gira(le.f_20883_, s.yaw(), now, 2));
        double yaw = Math.toRadians(s.yaw() );
        // Ponto de impacto: meia largura do corpo atrás da posição do evento, na altura do tronco.
        Vec3 n = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        var scale = escala(le);
        // For example, width 0.6 moves the point 0.32 back along n, and a height scale of 1 raises
        // it by 0.9.
        Vec3 point = s.pos().m_82546_(n.m_82490_(le.m_20205_() / 2d + 0.02))
                .m_82520_(0, 0.9 * scale.f_82480_, 0);
        // The effect points away from the wall, opposite to n.
        efeito(now, "parede", point, n.m_82490_(-1), scale.f_82480_);
        sons(now, "PAREDE", le);
        tranco(s, "PAREDE", le);
    }

    /** QUIQUE: quique no chão seguido do loop de voo. */
    private static void quique(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        // The bounce clip plays first, then the flight loop from tick 7 with a 3-tick fade.
        FightAnimator.cut(le.m_19879_(), dono, now);
        FightAnimator.play(le.m_19879_(), dono, 10, now, FightAnimator.hold("combat.rea_quique", 0));
        FightAnimator.play(le.m_19879_(), dono, 10, now + 7, voo(3));
        FightAnimator.stop(le.m_19879_(), dono, now + VOO_FALHA);
        // Ground effect at the event position, oriented by the body's facing.
        efeito(now, "chao", s.pos(), chaoDir(le), escala(le).f_82480_);
        sons(now, "QUIQUE", le);
        tranco(s, "QUIQUE", le);
    }

    /** CHÃO: leve/média tocam um pouso curto; deitado cai e mantém a pose deitada. */
    private static void chao(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        // value, clamped to 0..2, picks the landing kind. extra is speed in tenths, so 7 gives
        // 0.7, the threshold for the heavy ground effect.
        int impact = Mth.m_14045_(s.value(), 0, 2);
        double speed = s.extra() / 10.0;
        // The yaw is captured once, so the lying facing stays fixed even if the body rotation
        // changes later.
        float yaw = le.f_20883_;
        FightAnimator.cut(le.m_19879_(), dono, now);
        if (impact == 2) {
            // Face-down is decided from the surrounding blocks and recorded so that levanta picks
            // the matching get-up clip; a face-up landing clears a stale flag.
            boolean brucos = deBrucos(le, yaw);
            if (brucos) BRUCOS.add(le.m_19879_()); else BRUCOS.remove(le.m_19879_());
            FightAnimator.play(le.m_19879_(), dono, 10, now,
                    FightAnimator.hold(brucos ? "combat.rea_chao_frente" : "combat.rea_chao", 0));
            // The lying loop starts 9 ticks in as an additive layer over the fall clip.
            FightAnimator.play(le.m_19879_(), dono, 10,
                    now + 9,
                    FightAnimator.loop(brucos ? "combat.rea_deitado_frente" : "combat.rea_deitado", 0)
                            .withAdditive());
            FightAnimator.stop(le.m_19879_(), dono, now + DEITADO_FALHA);
            // Any existing facing is dropped before the fixed yaw is applied for the lying window.
            FightAnimator.unface(le.m_19879_(), dono, now);
            FightAnimator.face(le.m_19879_(), dono, 10, now, now + DEITADO_FALHA, () -> yaw);
        } else {
            // A light landing holds for 8 ticks and a medium one for 16; facing is released when
            // the clip stops.
            int dur = impact == 0 ? 8 : 16;
            FightAnimator.play(le.m_19879_(), dono, 10, now, impact == 0
                    ? FightAnimator.hold("combat.rea_pouso", 1) : FightAnimator.hold("combat.thrown_impact_ground", 0));
            FightAnimator.stop(le.m_19879_(), dono, now + dur);
            FightAnimator.unface(le.m_19879_(), dono, now + dur);
        }
        // The heavy ground effect is used only for lying impacts at speed 0.7 or more; every other
        // landing gets the light version.
        String fx = impact == 2 && speed >= 0.7
                ? "chao" : "chao_leve";
        efeito(now, fx, s.pos(), chaoDir(le), escala(le).f_82480_);
        // impact, already clamped, indexes QUEDAS to name the sound and kick event.
        String ev = "CHAO_" + ReactionTimelines.QUEDAS[impact];
        sons(now, ev, le);
        tranco(s, ev, le);
    }

    /** LEVANTA: clip de levantar (de costas ou de bruços), mais rápido quando pedido. */
    private static void levanta(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        // A fast get-up plays 1.6x faster, so dur = ceil(14 / 1.6) = 9 ticks instead of 14.
        float speed = s.value() == 1 ? 1.6f : 1f;
        int dur = (int) Math.ceil(14.0f / speed);
        FightAnimator.cut(le.m_19879_(), dono, now);
        FightAnimator.play(le.m_19879_(), dono, 10, now,
                FightAnimator.hold(BRUCOS.remove(le.m_19879_()) ? "combat.rea_levanta_frente"
                        : "combat.rea_levanta", 2).faster(speed));
        FightAnimator.stop(le.m_19879_(), dono, now + dur);
        FightAnimator.unface(le.m_19879_(), dono, now + dur);
        // A get-up has a sound but no effect and no camera kick.
        sons(now, "LEVANTA", le);
    }

    /** RECUPERA: recuperação no ar virada para o yaw do evento. */
    private static void recupera(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        FightAnimator.cut(le.m_19879_(), dono, now);
        // Faces the event yaw immediately and holds it for the 9-tick clip.
        FightAnimator.face(le.m_19879_(), dono, 10, now, now + 9, s::yaw);
        FightAnimator.play(le.m_19879_(), dono, 10, now, FightAnimator.hold("combat.rea_recupera", 1));
        FightAnimator.stop(le.m_19879_(), dono, now + 9);
        FightAnimator.unface(le.m_19879_(), dono, now + 9);
        // The effect sits at torso height, 0.9 of the scaled body height above the feet.
        efeito(now, "recupera", le.m_20182_().m_82520_(0, 0.9 * escala(le).f_82480_, 0), chaoDir(le), escala(le).f_82480_);
        sons(now, "RECUPERA", le);
        tranco(s, "RECUPERA", le);
    }

    /** APARADO: reação curta no rosto, com o tranco do HIT médio e sem som. */
    private static void aparado(FightSceneS2C s, LivingEntity le, Entity atk, Dono dono, float now) {
        FightAnimator.cut(le.m_19879_(), dono, now);
        FightAnimator.play(le.m_19879_(), dono, 10, now, FightAnimator.hold("combat.rea_media_rosto", 1));
        FightAnimator.stop(le.m_19879_(), dono, now + 10);
        // The kick reuses the HIT_media entry rather than an event of its own.
        tranco(s, "HIT_media", le);
    }

    // Rastreamento de quem está de bruços, para escolher o clip de levantar correspondente.
    private static final Set<Integer> BRUCOS = ConcurrentHashMap.newKeySet();

    /** De bruços quando há bloqueio atrás do corpo e mais espaço livre à frente. */
    private static boolean deBrucos(LivingEntity le, float yaw) {
        // Probes behind and in front along the body yaw, up to body height plus 0.1.
        double max = le.m_20206_() + 0.1;
        double fy = Math.toRadians(yaw);
        double fx = -Math.sin(fy), fz = Math.cos(fy);
        double back = livre(le, -fx, -fz, max), front = livre(le, fx, fz, max);
        // True only if something solid is found behind within range and there is more free space
        // in front. For example, back 0.5 with front at max gives true, while both at max gives
        // false.
        return back < max && front > back;
    }

    /** Distância até o primeiro bloco sólido do volume do corpo numa direção (max = livre). */
    private static double livre(LivingEntity le, double dx, double dz, double max) {
        var level = le.m_9236_();
        // Steps outward from 0.3 in 0.2 increments and tests two heights above the feet, 0.15 and
        // 0.55, at each distance. It returns the first distance whose block has a non-empty
        // collision shape.
        for (double d = 0.3; d <= max; d += 0.2) for (double h : new double[]{0.15, 0.55}) {
            var p = BlockPos.m_274561_(
                    le.m_20185_() + dx * d, le.m_20186_() + h, le.m_20189_() + dz * d);
            if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) return d;
        }
        // No obstacle within range reports max, which deBrucos treats as free.
        return max;
    }

    /**
     * Flight loop as an additive clip, with the given fade.
     */
    private static FightAnimator.Clip voo(int fade) {
        return FightAnimator.loop("combat.rea_voo", fade).withAdditive();
    }
    // ── helpers ──────────────────────────────────────────────────────────
    /** Aplica a curva aditiva com esse nome, se existir. */
    private static void aditivo(LivingEntity le, float now, String canal, float vel) {
        var curva = ReactionCurves.CURVAS.get(canal);
        // Channels without a curve, such as a zone with no matching entry, are skipped without
        // error.
        if (curva != null) FightAnimator.additive(le.m_19879_(), now, curva, vel);
    }

    private static Supplier<Float> gira(float de, float para, float now, int dur) {
        // The delta is wrapped to -180..180, so turning from 170 to -170 goes 20 degrees rather
        // than 340.
        float delta = Mth.m_14177_(para - de);
        return () -> {
            // t runs from 0 to 1 over dur ticks of FightClock after now; a dur below 1 is treated
            // as 1, which avoids division by zero.
            float t = Mth.m_14036_((FightClock.now() - now) / Math.max(1, dur), 0, 1);
            return de + delta * t * t * (3 - 2 * t); // smoothstep — entra e para sem tranco
        };
    }

    /**
     * Ponto de contato na vítima (pela zona, ou na guarda) e a direção do golpe, vinda do
     * agressor ou, sem ele, da frente do corpo.
     */
    static Vec3[] contato(LivingEntity le, Entity atk, String zona, boolean guarda) {
        // Scale is relative to a 1.8-tall body. ALTO heights are multiplied by it; unknown zones
        // use 1.2 and a guard uses 1.3.
        double s = le.m_20206_() / 1.8;
        Vec3 alvo = le.m_20182_().m_82520_(0, (guarda ? 1.3 : ALTO.getOrDefault(zona, 1.2)) * s, 0);
        Vec3 origem;
        // The attacker's origin is at 1.25 of its scaled height. Without an attacker, the origin
        // is one block out along the victim's facing, so the direction points back into the body.
        if (atk != null) origem = atk.m_20182_().m_82520_(0, 1.25 * atk.m_20206_() / 1.8, 0);
        else { var yaw = Math.toRadians(le.f_20883_); origem = alvo.m_82520_(-Math.sin(yaw), 0, Math.cos(yaw)); }
        Vec3 direcao = alvo.m_82546_(origem);
        // When the two points coincide, the direction falls back to +Z instead of normalizing a
        // zero vector.
        direcao = direcao.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : direcao.m_82541_();
        // The contact point is pulled back toward the origin by 0.32 of the scale, or 0.5 for a
        // guard; the result is {point, direction}.
        return new Vec3[]{alvo.m_82546_(direcao.m_82490_((guarda ? 0.5 : 0.32) * s)), direcao};
    }

    /** Escala dos efeitos pela altura do corpo, com mínimo de 0.6. */
    private static Vec3 escala(LivingEntity le) {
        double s = Math.max(0.6, le.m_20206_() / 1.8);
        return new Vec3(s, s, s);
    }

    /** Direção horizontal da frente do corpo, usada nos efeitos de chão. */
    private static Vec3 chaoDir(LivingEntity le) {
        // Same forward vector as in contato and parede; yaw 90 gives (-1, 0, 0).
        double yaw = Math.toRadians(le.f_20883_);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    /** Dispara os efeitos de luz e de terra configurados para a animação. */
    private static void efeito(float now, String anim, Vec3 pos, Vec3 dir, double scale) {
        // A missing map entry skips that layer, so an animation can have light only, ground only,
        // both or neither.
        Integer luz = ReactionTimelines.FX_LUZ.get(anim);
        Integer terra = ReactionTimelines.FX_TERRA.get(anim);
        if (luz != null) FightEffects.spawn(now, LUZ, "reacoes_fx." + anim, luz, scale,
                FightEffects.fixed(pos, dir));
        if (terra != null) FightEffects.spawn(now, TERRA, "reacoes_terra." + anim, terra, scale,
                FightEffects.fixed(pos, dir));
    }

    // ── som + tranco ─────────────────────────────────────────────────────
    private static final FightEffects.FxSet LUZ = FightEffects.FxSet.of("reacoes_fx");
    /**
     * Separate effect sets for light and ground layers, used by efeito.
     */
    private static final FightEffects.FxSet TERRA = FightEffects.FxSet.lit("reacoes_terra");

    /** Agenda os sons da reação na posição da vítima. */
    private static void sons(float now, String evento, LivingEntity le) {
        var cues = ReactionTimelines.SONS.get(evento);
        if (cues == null) return;
        // Copies the timeline cues into FightSounds cues field by field.
        var arr = new FightSounds.Cue[cues.length];
        for (int i = 0; i < cues.length; i++)
            arr[i] = new FightSounds.Cue(
                    cues[i].t(), cues[i].id(), cues[i].volume(), cues[i].tom());
        // The position is passed as a supplier, so the scheduled cues follow the victim as it
        // moves.
        FightSounds.schedule(now, arr, (Supplier<Vec3>) le::m_20182_);
    }

    /**
     * Tranco de câmera por papel: agressor, vítima ou espectador; o espectador só sente
     * até 16 blocos, atenuado pela distância.
     */
    private static void tranco(FightSceneS2C s, String evento, LivingEntity le) {
        var cfg = ReactionTimelines.TRANCOS.get(evento);
        var me = Minecraft.m_91087_().f_91074_;

        if (cfg == null || me == null) return;

        // Role index into the per-event config: 0 when the local player is the attacker, 1 when it
        // is the victim, 2 otherwise. A null entry for that role means no kick.
        int papel = me.m_19879_() == s.a() ? 0 : me.m_19879_() == s.b() ? 1 : 2;
        var t = cfg[papel];

        if (t == null) return;
        float fade = 1f;

        if (papel == 2) {
            double dist = me.m_20270_(le);
            if (dist > 16) return;
            // Linear fall-off: at 4 blocks fade is 0.75, and at 16 it reaches 0.
            fade = (float) (1 - dist / 16);
        }

        // Spectators get the nearby variant; the attacker and the victim get the direct kick.
        if (papel == 2) FightCamera.kickNearby(t.shake() * fade, t.fov() * fade, t.ticks());
        else FightCamera.kick(t.shake() * fade, t.fov() * fade, t.ticks());
    }
}
