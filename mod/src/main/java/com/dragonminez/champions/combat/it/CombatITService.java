/*
 * Runs the server side of the combat instant transmission. Damage events and lock-on packets renew
 * timed links between pairs that include at least one player. A key press or a menu pick starts a
 * timed preparation toward a linked target, which ends in a teleport in front of it; with no
 * target the key can instead do a short step or a party trip. Every step shares static maps keyed
 * by UUID: preparations, cooldowns, arrival locks and a dirty set. The tick handler advances
 * preparations and turns the dirty set into state packets. Death, dimension change, respawn,
 * logout, leaving a level and server stop clear what each body left behind.
 */
package com.dragonminez.champions.combat.it;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.combat.it.net.CombatITSceneS2C;
import com.dragonminez.champions.combat.it.net.CombatITStateS2C;
import com.dragonminez.champions.combat.it.net.CombatITWarnS2C;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.engage.EngageService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.ITTeleportHelper;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.combat.DashHandler;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Serviço do servidor da Transmissão de Combate: vínculos de combate, preparo, chegada, passo sem
 * alvo e viagem da party.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CombatITService {
    /**
     * Used by depurar only while combat debug is on, and by avisarUmaVez for the first failure at
     * each place.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The single link table. Every renewal, expiry, context check and lookup goes through it,
     * timed on the agora clock and keyed by UUID plus the context string from contexto.
     */
    static final CombatLink ELOS = new CombatLink();

    /** Bloqueios declarados por outros sistemas. Vazio por padrão. */
    public static final List<Predicate<LivingEntity>> BLOQUEIOS = new CopyOnWriteArrayList<>();

    /** A cada quantos ticks o estado completo vai para o cliente; mudança, sempre. */
    static final int ESTADO_A_CADA = 10;

    /** Raio da cena observada. */
    static final double CENA_RAIO = 96.0;

    /**
     * Candidate step lengths for the no-target step, passed in this order to
     * CombatITChegada.passo.
     */
    static final double[] PASSO = {6.0, 5.0, 4.0, 3.0};

    static final int NIVEL_MENU = 5;
    /** Nível a partir do qual a party é alcançada em outra dimensão. */
    static final int NIVEL_OUTRA_DIMENSAO = 10;

    /** Chave da técnica nas skills. */
    static final String TECNICA = "instant_transmission";

    /** De onde o teleporte partiu. */
    enum Origem {TOQUE, MENU}

    /**
     * A pending preparation: the target's UUID, the end tick on the agora clock, where it came
     * from, and the arrival point predicted at start. Removals use remove(key, value) with this
     * record, so a stale caller cannot drop a newer preparation for the same player.
     */
    private record Preparo(UUID alvo, long fim, Origem origem, Vec3 previsto) {}

    /**
     * At most one preparation per player UUID. Its presence blocks a second tap or menu trip, and
     * it counts as state for the client packet.
     */
    private static final Map<UUID, Preparo> PREPAROS = new ConcurrentHashMap<>();
    /**
     * Cooldown per player as a two-slot array: slot 0 is the end tick on the agora clock and slot
     * 1 the total length, so the client can draw progress. For example, starting at tick 1000 with
     * a 60-tick cooldown stores {1060, 60}.
     */
    private static final Map<UUID, long[]> RECARGAS = new ConcurrentHashMap<>();
    /**
     * Players whose last state packet carried content. When their content goes away, one more
     * packet is still sent so the client can clear its display.
     */
    private static final Set<UUID> COM_ESTADO = ConcurrentHashMap.newKeySet();
    /**
     * Players whose state packet must be rebuilt. It is filled from many places and emptied at the
     * end of enviarEstados.
     */
    private static final Set<UUID> SUJOS = ConcurrentHashMap.newKeySet();
    /**
     * Places that have already logged a failure, so a repeating error logs once per place rather
     * than every tick.
     */
    private static final Set<String> AVISOS = ConcurrentHashMap.newKeySet();
    /** Até quando (ms) vale a trava de chegada de cada jogador. */
    private static final Map<UUID, Long> TRAVAS = new ConcurrentHashMap<>();

    /**
     * Holds only static state and event handlers; it is never instantiated.
     */
    private CombatITService() {
    }

    /**
     * Reports whether the player is still inside the arrival lock. The deadline is wall-clock
     * milliseconds from Util, not the tick clock, so it keeps running while the game clock does
     * not.
     */
    public static boolean travaDaChegada(Entity e) {
        if (e == null) {
            return false;
        }
        // Fast path for the common case where nobody has a lock.
        if (TRAVAS.isEmpty()) {
            return false;
        }
        Long ate = TRAVAS.get(e.m_20148_());
        if (ate == null) {
            return false;
        }
        // Still before the deadline, so the lock holds.
        if (Util.m_137550_() < ate) {
            return true;
        }
        // Expirou: remove a entrada antes de responder.
        TRAVAS.remove(e.m_20148_(), ate);
        return false;
    }

    /**
     * True only while the entity has an entry in PREPAROS. Entries are removed when a preparation
     * finishes or is cancelled.
     */
    public static boolean emPreparo(Entity e) {
        return e != null && PREPAROS.containsKey(e.m_20148_());
    }

    /** Cancela o preparo de quem foi capturado. */
    public static void cancelForCapture(LivingEntity entity) {
        // A entrada serve a qualquer corpo; o serviço só enxerga jogador.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Cancelling goes through cancelar, so the caster also gets the cancel scene and an
        // OCUPADO message.
        Preparo pending = PREPAROS.get(player.m_20148_());
        if (pending != null) {
            cancelar(player, pending, CombatITRegras.Motivo.OCUPADO);
        }
    }

    /**
     * Reads the server config on every call, so config changes apply at once. A missing section or
     * a thrown error falls back to a fresh default object, so callers never get null.
     */
    public static CombatITConfig cfg() {
        try {
            CombatITConfig c = ConfigManager.getServerConfig().getChampionsCombatIT();
            return c == null ? new CombatITConfig() : c;
        } catch (RuntimeException falha) {
            return new CombatITConfig();
        }
    }

    /** Agora no relógio da família da transmissão, não do combate inteiro. */
    static long agora(MinecraftServer s) {
        // The clock is zero when there is no server. All preparation ends, link windows and
        // cooldowns are compared on this clock.
        return s == null ? 0L : CutsceneClock.ticks(s, CutsceneClock.Family.TRANSMISSAO.realTime());
    }

    /**
     * Null for a null entity or for an entity without the stats capability.
     */
    static StatsData stats(LivingEntity e) {
        return e == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, e).orElse(null);
    }

    /**
     * Zero for missing stats, and porqueNao treats zero as lacking the technique.
     */
    static int nivel(StatsData d) {
        return d == null ? 0 : d.getSkills().getSkillLevel(TECNICA);
    }

    /**
     * Builds "dimension#instance" for an entity, or null if either read fails. This string is
     * stored with each link side and recomputed by contextoAtual during the periodic check.
     */
    static String contexto(Entity e) {
        if (e == null || e.m_9236_() == null) {
            return null;
        }
        try {
            // Two entities in the same dimension but different instances give different strings.
            return e.m_9236_().m_46472_().m_135782_() + "#" + ChampionsInstanceService.instanceId(e);
        } catch (RuntimeException falha) {
            return null;
        }
    }

    // ========================================================================
    // VÍNCULO
    // ========================================================================

    /** Dano já confirmado pela Champions, em valores exatos. */
    public static void aoDanoConfirmado(LivingEntity atacante, LivingEntity alvo, BigDecimal dano,
                                         BigDecimal vidaMaxima) {
        // Skips the client level and null parties. golpeForte decides from the exact damage
        // against max health whether this hit also interrupts the victim's preparation.
        try {
            if (atacante == null || alvo == null || alvo.m_9236_().m_5776_()) {
                return;
            }
            aoDano(atacante, alvo, CombatITRegras.golpeForte(dano, vidaMaxima));
        } catch (RuntimeException falha) {
            avisarUmaVez("commit do dano", falha);
        }
    }

    /** Dano do Forge: o vínculo nasce ou se renova, e golpe forte interrompe o preparo da vítima. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity vitima = event.getEntity();
        // The negated comparison also rejects NaN amounts, not just zero or negative ones.
        if (vitima == null || vitima.m_9236_().m_5776_() || !(event.getAmount() > 0.0F)) {
            return;
        }
        try {
            // Vida exata já passa por aoDanoConfirmado: o mesmo golpe não conta em dobro.
            if (ChampionsExactHealthService.isExact(vitima)) {
                return;
            }
            // If no living author is found (fall or environment damage), the hit creates no link.
            LivingEntity atacante = atacante(event.getSource());
            if (atacante == null) {
                return;
            }
            // The Forge path compares the float amount with the victim's float max health.
            aoDano(atacante, vitima, CombatITRegras.golpeForte(event.getAmount(), vitima.m_21233_()));
        } catch (RuntimeException falha) {
            avisarUmaVez("dano do Forge", falha);
        }
    }

    /**
     * Renews the link for the pair, then cancels a preparation only if the hit was heavy and the
     * victim is a player with one pending. The attacker's own preparation is left alone.
     */
    private static void aoDano(LivingEntity atacante, LivingEntity alvo, boolean forte) {
        renovar(atacante, alvo);
        if (forte && alvo instanceof ServerPlayer vitima) {
            Preparo pr = PREPAROS.get(vitima.m_20148_());
            if (pr != null) {
                cancelar(vitima, pr, CombatITRegras.Motivo.INTERROMPIDO);
            }
        }
    }

    /** Travar a mira num alvo vivo, ao alcance e à vista renova o vínculo. */
    public static void aoTravar(ServerPlayer p, int alvoId) {
        try {
            if (p == null || alvoId < 0) {
                return;
            }
            // The id is looked up in the player's own level and must resolve to a living entity
            // other than the player that is still alive.
            if (!(p.m_284548_().m_6815_(alvoId) instanceof LivingEntity alvo) || alvo == p || !alvo.m_6084_()) {
                return;
            }
            // Too far away or out of sight does not renew the link.
            if (p.m_20270_(alvo) > cfg().getAlcance() || !p.m_142582_(alvo)) {
                return;
            }
            renovar(p, alvo);
        } catch (RuntimeException falha) {
            avisarUmaVez("trava", falha);
        }
    }

    /**
     * Shared link renewal for damage and lock-on. Both entities must be distinct and
     * non-spectators, at least one must be a player, and the feature must be enabled.
     */
    static void renovar(LivingEntity a, LivingEntity b) {
        if (a == null || b == null || a == b || a.m_9236_().m_5776_()) {
            return;
        }
        // Só há vínculo com pelo menos um jogador no par.
        if (!(a instanceof ServerPlayer) && !(b instanceof ServerPlayer)) {
            return;
        }
        CombatITConfig cfg = cfg();
        if (a.m_5833_() || b.m_5833_() || !cfg.isEnabled()) {
            return;
        }
        MinecraftServer s = a.m_20194_();
        if (s == null) {
            return;
        }
        // Each side is stored with its current context. Both players are marked dirty only when
        // ELOS reports a change, so repeated hits inside the window do not resend state every
        // time.
        if (ELOS.renovar(a.m_20148_(), contexto(a), b.m_20148_(), contexto(b), agora(s), cfg.getJanelaEloTicks())) {
            sujar(a);
            sujar(b);
        }
    }

    /** Autor do dano: a entidade causadora ou o dono do projétil. */
    private static LivingEntity atacante(DamageSource source) {
        // Resolves the author of the damage. The direct causer wins; otherwise the owner of a
        // projectile is used. For example, an arrow from a skeleton yields the skeleton.
        if (source == null) {
            return null;
        }
        if (source.m_7639_() instanceof LivingEntity le) {
            return le;
        }
        if (source.m_7640_() instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono) {
            return dono;
        }
        return null;
    }

    /**
     * A link counts only while it is active inside the configured window at the current tick.
     */
    public static boolean ehParceiro(ServerPlayer p, LivingEntity e) {
        return p != null && e != null
                && ELOS.ativo(p.m_20148_(), e.m_20148_(), agora(p.f_8924_), cfg().getJanelaEloTicks());
    }

    /**
     * Maps each active link of the player to the UUID on the other side. Returns an empty list for
     * a null player.
     */
    public static List<UUID> parceiros(ServerPlayer p) {
        List<UUID> out = new ArrayList<>();
        if (p == null) {
            return out;
        }
        for (CombatLink.Elo e : ELOS.de(p.m_20148_(), agora(p.f_8924_), cfg().getJanelaEloTicks())) {
            out.add(e.outro(p.m_20148_()));
        }
        return out;
    }

    /**
     * Quem sai do jogo, morre ou muda de mundo não deixa vínculo nem preparo pra trás; o preparo
     * de quem mirava nele é cancelado.
     */
    public static void encerrar(Entity e) {
        // Skip the work when nothing is stored and the entity is not a player. Players still go
        // on, so their own state gets rebuilt.
        if (e == null || (ELOS.tamanho() == 0 && PREPAROS.isEmpty() && !(e instanceof ServerPlayer))) {
            return;
        }
        UUID u = e.m_20148_();
        // Every former partner returned by ELOS.encerrar is marked dirty so their lists drop this
        // entity.
        SUJOS.addAll(ELOS.encerrar(u));
        if (e instanceof ServerPlayer) {
            SUJOS.add(u);
        }
        // Without preparations there is nothing more to cancel.
        if (PREPAROS.isEmpty()) {
            return;
        }
        Preparo proprio = PREPAROS.get(u);
        if (proprio != null) {
            // A player gets the full cancel scene; any other body just loses the entry.
            if (e instanceof ServerPlayer p) {
                cancelar(p, proprio, CombatITRegras.Motivo.FORA_DO_JOGO);
            } else {
                PREPAROS.remove(u);
            }
        }
        MinecraftServer s = e.m_20194_();
        // Iterates a snapshot, because cancelar removes entries from the same map during the loop.
        for (Map.Entry<UUID, Preparo> en : List.copyOf(PREPAROS.entrySet())) {
            if (!en.getValue().alvo().equals(u)) {
                continue;
            }
            // A preparer who is no longer online is dropped quietly, since there is nobody to send
            // a message or scene to.
            ServerPlayer quem = s == null ? null : s.m_6846_().m_11259_(en.getKey());
            if (quem != null) {
                cancelar(quem, en.getValue(), CombatITRegras.Motivo.ALVO_INVALIDO);
            } else {
                PREPAROS.remove(en.getKey());
            }
        }
    }

    // ========================================================================
    // A ENTRADA
    // ========================================================================

    /** Pacote do toque: resolve o corpo que se move e passa para {@link #toque}. */
    public static void toquePacote(ServerPlayer remetente, int alvoTravado, UUID travadoDmz) {
        // A null body ends the request without a message.
        ServerPlayer p = FusionControls.movement(remetente);
        if (p == null) {
            return;
        }
        StatsData data = stats(p);
        int nivel = nivel(data);
        // Without stats or without the skill, the packet does nothing.
        if (data == null || nivel <= 0) {
            return;
        }
        toque(p, data, nivel, travadoDmz, alvoTravado);
    }

    /** O toque: o travado, o parceiro na mira, o passo sem alvo — ou nada. */
    public static boolean toque(ServerPlayer p, StatsData data, int nivel,
                                          UUID travadoDmz, int alvoTravado) {
        // Every path returns true, including failures, so the caller treats the key press as
        // consumed.
        if (p == null || data == null) {
            return true;
        }
        try {
            // Um preparo por vez: a segunda tecla não reabre o assunto.
            if (p.m_20159_() || PREPAROS.containsKey(p.m_20148_())) {
                return true;
            }
            CombatITConfig cfg = cfg();
            LivingEntity travado = null;
            LivingEntity mira = null;
            // When the feature is off, both candidates stay null and rotaDoToque decides alone, so
            // the step may still be offered.
            if (cfg.isEnabled()) {
                // Priority: the locked entity by network id, then the same lock by UUID, then the
                // partner closest to the crosshair. Each candidate must still be an active
                // partner.
                travado = parceiroPorId(p, alvoTravado);
                if (travado == null && travadoDmz != null) {
                    travado = parceiroPorUuid(p, travadoDmz);
                }
                if (travado == null) {
                    mira = parceiroNaMira(p, cfg);
                }
            }
            // The rule class picks TRAVADO, MIRA, PASSO or NADA from these four flags. Every other
            // value falls into the empty default branch.
            switch (CombatITRegras.rotaDoToque(cfg.isEnabled(), travado != null, mira != null,
                    cfg.isToqueSemAlvoPasso())) {
                case TRAVADO -> iniciar(p, data, nivel, travado, Origem.TOQUE);
                case MIRA -> iniciar(p, data, nivel, mira, Origem.TOQUE);
                case PASSO -> passo(p, data);
                case NADA -> falhar(p, CombatITRegras.Motivo.SEM_ALVO);
                default -> {
                }
            }
        } catch (RuntimeException falha) {
            avisarUmaVez("toque", falha);
        }
        return true;
    }

    /** Viagem pelo menu: parceiro de vínculo ou membro da party. */
    public static boolean viajarAteJogador(ServerPlayer p, StatsData data, int nivel, UUID alvo) {
        // Returns true even on failure, as toque does.
        if (p == null || data == null) {
            return true;
        }
        try {
            // A null target or the caster's own UUID is invalid.
            if (alvo == null || alvo.equals(p.m_20148_())) {
                falhar(p, CombatITRegras.Motivo.ALVO_INVALIDO);
                return true;
            }
            // An ongoing preparation blocks a menu trip without a message.
            if (PREPAROS.containsKey(p.m_20148_())) {
                return true;
            }
            // Looks for an online player first, then any entity with that UUID in the caster's
            // level.
            LivingEntity parceiro = resolver(p, alvo);
            // A linked partner gets a combat preparation, like the key press but with origin MENU.
            if (cfg().isEnabled() && parceiro != null && ehParceiro(p, parceiro)) {
                iniciar(p, data, nivel, parceiro, Origem.MENU);
                return true;
            }
            // Sem elo: a party serve de permissão.
            ServerPlayer membro = p.f_8924_.m_6846_().m_11259_(alvo);
            if (membro != null && PartyManager.areInSameParty(p, membro)) {
                viagemParty(p, data, nivel, membro);
                return true;
            }
            // No entity found means an invalid target; an entity without a link means SEM_ELO.
            falhar(p, parceiro == null ? CombatITRegras.Motivo.ALVO_INVALIDO : CombatITRegras.Motivo.SEM_ELO);
        } catch (RuntimeException falha) {
            avisarUmaVez("menu", falha);
        }
        return true;
    }

    /** Enche a lista com a party e com quem tem vínculo ativo, sem repetir ninguém. */
    public static boolean listarJogadores(ServerPlayer p, StatsData data, int nivel, List<ITTargetEntry> entries) {
        // Appends to the caller's list and returns true whatever happens, so the menu still opens
        // after a failure.
        if (p == null || data == null || entries == null) {
            return true;
        }
        try {
            CombatITConfig cfg = cfg();
            Set<UUID> listados = new HashSet<>();
            // Party members first. The caster, members without a created character, members with
            // the anti-ki cloak and members blocked from this caster are left out.
            for (ServerPlayer m : PartyManager.getAllPartyMembers(p)) {
                if (m.m_20148_().equals(p.m_20148_())) {
                    continue;
                }
                StatsData md = stats(m);
                if (md == null || !md.getStatus().isHasCreatedCharacter()) {
                    continue;
                }
                if (TransformationsHelper.hasAntiKiCloak(m) || TransformationsHelper.isInstantTransmissionBlocked(data, md)) {
                    continue;
                }
                entries.add(new ITTargetEntry(ITTargetEntry.Type.PARTY, m.m_20148_().toString(),
                        m.m_36316_().getName(), m.m_9236_().m_46472_().m_135782_().toString(),
                        partyAlcancavel(p, m, nivel, cfg)));
                // Remembers the UUID so the link pass below does not add the same player again as
                // EXTERNAL.
                listados.add(m.m_20148_());
            }
            // Link entries are offered only while the feature is enabled; party entries do not
            // depend on it.
            if (!cfg.isEnabled()) {
                return true;
            }
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            // Only the online player on the other side of each active link is considered, and only
            // once.
            for (CombatLink.Elo elo : ELOS.de(p.m_20148_(), agora(p.f_8924_), cfg.getJanelaEloTicks())) {
                ServerPlayer o = p.f_8924_.m_6846_().m_11259_(elo.outro(p.m_20148_()));
                if (o == null || listados.contains(o.m_20148_())) {
                    continue;
                }
                StatsData od = stats(o);
                if (od == null || TransformationsHelper.hasAntiKiCloak(o)
                        || TransformationsHelper.isInstantTransmissionBlocked(data, od)) {
                    continue;
                }
                // A linked player is marked reachable only in the same level and within the
                // configured range.
                boolean noAlcance = o.m_9236_() == p.m_9236_() && p.m_20270_(o) <= cfg.getAlcance();
                entries.add(new ITTargetEntry(ITTargetEntry.Type.EXTERNAL, o.m_20148_().toString(),
                        o.m_36316_().getName(), dim, noAlcance));
                listados.add(o.m_20148_());
            }
        } catch (RuntimeException falha) {
            avisarUmaVez("lista", falha);
        }
        return true;
    }

    /**
     * Se a party é alcançável: mesma instância sempre; com party em qualquer lugar, outra dimensão
     * pede o nível {@link #NIVEL_OUTRA_DIMENSAO}; sem ela, mesmo mundo e dentro do alcance.
     */
    static boolean partyAlcancavel(ServerPlayer p, ServerPlayer m, int nivel, CombatITConfig cfg) {
        // Example: with isItPartyQualquerLugar on, a member in another dimension needs level 10,
        // so level 9 gives false and level 10 gives true. With it off, the member must be in the
        // same level and no farther than the configured range. A different instance id always
        // gives false.
        if (!Objects.equals(ChampionsInstanceService.instanceId(p), ChampionsInstanceService.instanceId(m))) {
            return false;
        }
        boolean mesmo = p.m_9236_() == m.m_9236_();
        if (cfg.isItPartyQualquerLugar()) {
            return mesmo || nivel >= NIVEL_OUTRA_DIMENSAO;
        }
        return mesmo && p.m_20270_(m) <= cfg.getAlcance();
    }

    /** Viagem que pode cruzar dimensão; sucesso só quando o jogador chegou. */
    public static boolean viagemLonga(ServerPlayer p, ServerLevel destino, double x, double y, double z, float yaw) {
        // Null player or level fails without moving.
        if (p == null || destino == null) {
            return false;
        }
        try {
            // Teleports with the current pitch. A thrown error is logged once and then judged by
            // the check below.
            p.m_8999_(destino, x, y, z, yaw, p.m_146909_());
        } catch (RuntimeException falha) {
            avisarUmaVez("viagem longa", falha);
        }
        // Success means the player is in the destination level and within 0.1 of the point
        // (squared distance under 0.01). For example, an offset of 0.05 on one axis gives 0.0025
        // and passes.
        return p.m_284548_() == destino && p.m_20182_().m_82531_(x, y, z) < 0.01;
    }

    // ========================================================================
    // Iniciar — comum a toque, lista e menu
    // ========================================================================
    static void iniciar(ServerPlayer p, StatsData data, int nivel, LivingEntity alvo, Origem origem) {
        // One Memo is shared by porqueNao and the prediction below, so the arrival point is
        // computed once per start.
        Memo memo = new Memo();
        CombatITRegras.Motivo m = porqueNao(p, data, nivel, alvo, memo);
        if (m != null) {
            falhar(p, m);
            // Failures are logged with the origin (TOQUE or MENU) only when combat debug is on.
            depurar(p, alvo, m, "in\u00edcio (" + origem + ")");
            return;
        }
        CombatITConfig cfg = cfg();
        int preparo = cfg.getPreparoTicks();
        // Reuses the point already computed for semChaoSeguro and baseProtegida.
        Vec3 previsto = memo.chegada(p, alvo, cfg);
        // The end tick is now plus the preparation ticks, on the transmission clock.
        Preparo pr = new Preparo(alvo.m_20148_(), agora(p.f_8924_) + preparo, origem, previsto);
        PREPAROS.put(p.m_20148_(), pr);
        // Notifies LinhagemServico that a preparation started toward this target.
        LinhagemServico.itPreparo(p, alvo);
        sujar(p);
        // Phase 0 scene: start of the preparation, with its duration carried in the last slot.
        cena(0, p, alvo, p.m_20182_(), previsto, yawPara(previsto, alvo), preparo);
        // Avisa o alvo de que lado a chegada vem.
        if (cfg.isAvisoNoAlvo() && alvo instanceof ServerPlayer vitima && vitima.f_8906_ != null) {
            // Horizontal unit direction from the target toward the predicted arrival. For example,
            // dx 3 and dz 4 become 0.6 and 0.8. A point right on top of the target stays (0, 0) to
            // avoid dividing by zero.
            double dx = previsto.f_82479_ - alvo.m_20185_();
            double dz = previsto.f_82481_ - alvo.m_20189_();
            double n = Math.sqrt(dx * dx + dz * dz);
            if (n > 1e-06) {
                dx /= n;
                dz /= n;
            }
            NetworkHandler.sendToPlayer(new CombatITWarnS2C(p.m_19879_(), (float) dx, (float) dz, preparo), vitima);
        }
        // Preparo zero conclui na hora.
        if (preparo <= 0) {
            // Removed before concluding, so the tick loop cannot conclude the same preparation a
            // second time.
            PREPAROS.remove(p.m_20148_(), pr);
            concluir(p, pr, alvo);
        }
    }

    private static void concluir(ServerPlayer p, Preparo pr, LivingEntity alvo) {
        // Stats and level are read again, because both can change during the preparation.
        StatsData data = stats(p);
        int nivel = nivel(data);
        // Re-checa tudo: o mundo andou durante o preparo.
        Memo memo = new Memo();
        CombatITRegras.Motivo m = porqueNao(p, data, nivel, alvo, memo);
        if (m != null) {
            cancelar(p, pr, m);
            return;
        }
        CombatITConfig cfg = cfg();
        Vec3 origem = p.m_20182_();
        // A fresh Memo computes the arrival from where the target stands now, not from the stored
        // prediction.
        Vec3 destino = memo.chegada(p, alvo, cfg);
        float yaw = yawPara(destino, alvo);
        // An active flight boost is stopped before the move.
        if (VooServico.boosting(p)) {
            VooServico.parar(p);
        }
        // The move and the charge are passed as callbacks to CombatITRegras.concluir. A null
        // destination comes back as SEM_DESTINO and a refused move as another non-CHEGOU result.
        CombatITRegras.Resultado r = CombatITRegras.concluir(destino,
                d -> CombatTeleport.move(p, d.f_82479_, d.f_82480_, d.f_82481_, yaw), () -> cobrar(p, data, nivel, cfg));
        if (r != CombatITRegras.Resultado.CHEGOU) {
            // SEM_DESTINO is reported as no safe ground; any other failure as refused.
            cancelar(p, pr, r == CombatITRegras.Resultado.SEM_DESTINO
                    ? CombatITRegras.Motivo.SEM_CHAO_SEGURO : CombatITRegras.Motivo.RECUSADO);
            return;
        }
        // Resets the fall and motion state carried from before, so the arrival does not keep the
        // old momentum.
        p.f_19789_ = 0F;
        p.m_20256_(Vec3.f_82478_);
        p.f_19864_ = true;
        // Phase 1 is the departure and phase 2 the arrival; phase 2 carries the camera and lock
        // bits from bitsDaChegada.
        cena(1, p, alvo, origem, destino, yaw, 0);
        cena(2, p, alvo, origem, destino, yaw, bitsDaChegada(cfg));
        // The tick length is converted to wall-clock milliseconds for travaDaChegada. A
        // non-positive result clears any older lock instead of leaving it in place.
        long travaMs = CombatITRegras.travaServidorMs(cfg.getTravaChegadaTicks());
        if (travaMs > 0L) {
            TRAVAS.put(p.m_20148_(), Util.m_137550_() + travaMs);
        } else {
            TRAVAS.remove(p.m_20148_());
        }
        // May aim the player's lock at the target, depending on travaNaChegada.
        travarNaChegada(p, alvo);
        LinhagemServico.itChegada(p, alvo);
        sujar(p);
        depurar(p, alvo, null, "chegou (" + pr.origem() + ", trava da chegada " + travaMs + " ms)");
    }

    /** A trava na chegada exige a skill kisense. */
    static boolean travaLigada(ServerPlayer p) {
        // Needs the kisense skill at a level above zero.
        StatsData d = stats(p);
        return d != null && d.getSkills().hasSkill("kisense")
                && d.getSkills().getSkillLevel("kisense") > 0;
    }

    private static void travarNaChegada(ServerPlayer p, LivingEntity alvo) {
        try {
            // The rule gets three facts: whether the target is a player, whether it is still a
            // partner, and whether kisense is on. Errors are logged once and do not undo the
            // arrival.
            if (CombatITRegras.travaNaChegada(alvo instanceof ServerPlayer, ehParceiro(p, alvo), travaLigada(p))) {
                EngageService.onLock(p, alvo.m_19879_());
            }
        } catch (RuntimeException falha) {
            avisarUmaVez("trava na chegada", falha);
        }
    }

    private static void cobrar(ServerPlayer p, StatsData data, int nivel, CombatITConfig cfg) {
        // Creative players and missing stats pay nothing and get no cooldown.
        if (p.m_7500_() || data == null) {
            return;
        }
        // The base cost is a percent of exact max energy, adjusted by LinhagemServico. A zero or
        // negative result skips the energy change and the resync.
        BigDecimal custo = LinhagemServico.custoIt(p, CombatITRegras.custoKi(data.getMaxEnergyExact(), cfg.getCustoKiPct()));
        if (custo.signum() > 0) {
            data.getResources().removeEnergyExact(custo);
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(p), p);
        }
        // The cooldown length comes from a base plus a per-level term. Its end and total are
        // stored together for the state packet.
        int total = CombatITRegras.recarga(cfg.getRecargaTicks(), cfg.getRecargaPorNivel(), nivel);
        if (total > 0) {
            RECARGAS.put(p.m_20148_(), new long[]{agora(p.f_8924_) + total, total});
        }
    }

    /**
     * Shared exit for every cancellation. It removes this exact record, shows phase 3 to viewers
     * with the reason code, and messages the caster unless the reason is FORA_DO_JOGO.
     */
    private static void cancelar(ServerPlayer p, Preparo pr, CombatITRegras.Motivo m) {
        if (p == null || pr == null) {
            return;
        }
        PREPAROS.remove(p.m_20148_(), pr);
        // The target is looked up by UUID in the caster's level; it may be gone, in which case the
        // scene has no target.
        Entity alvo = p.m_284548_().m_8791_(pr.alvo());
        // Sem destino previsto, a cena fica na posição atual.
        Vec3 d = pr.previsto() == null ? p.m_20182_() : pr.previsto();
        // Yaw 0 and the public reason code; a null reason sends code 0.
        cena(3, p, alvo instanceof LivingEntity le ? le : null, p.m_20182_(), d, 0F,
                m == null ? 0 : (int) m.publico().codigo());
        if (m != CombatITRegras.Motivo.FORA_DO_JOGO) {
            falhar(p, m);
        }
        depurar(p, alvo, m, "preparo cancelado");
        sujar(p);
    }

    // ========================================================================
    // O passo sem alvo
    // ========================================================================
    static void passo(ServerPlayer p, StatsData data) {
        // The step needs a free body and is gated by the dash cooldown and dash ki cost, not by
        // the transmission's own cooldown.
        if (p.m_5833_() || ocupado(p)) {
            falhar(p, CombatITRegras.Motivo.OCUPADO);
            return;
        }
        boolean criativo = p.m_7500_();
        if (!criativo && data.getCooldowns().hasCooldown("DashCooldown")) {
            falhar(p, CombatITRegras.Motivo.DASH_RECARGA);
            return;
        }
        int ki = DashHandler.getFlyDashKiCost();
        if (!criativo && data.getResources().getCurrentEnergy() < ki) {
            falhar(p, CombatITRegras.Motivo.SEM_KI);
            return;
        }
        ServerLevel level = p.m_284548_();
        // Counts as airborne when not on the ground or when flying; the negated flag tells the
        // step search whether the player is grounded.
        boolean noAr = !p.m_20096_() || HitReactions.flying(p);
        Vec3 vista = p.m_20252_(1.0F);
        // A candidate point is accepted only when the player's box fits there and the line from
        // the eyes to its mid-body is clear of blocks.
        CombatITChegada.Ponto r = CombatITChegada.passo(grade(level),
                ponto(p.m_20182_()), vista.f_82479_, vista.f_82480_, vista.f_82481_, !noAr, PASSO,
                pt -> caixaLivre(level, p, pt)
                        && vistaLivre(level, p.m_146892_(), p, pt));
        Vec3 destino = r == null ? null : new Vec3(r.x(), r.y(), r.z());
        Vec3 origem = p.m_20182_();
        // The charge callback does nothing in creative. Otherwise it takes the dash ki and sets
        // the dash cooldown in ticks, seconds times 20, with a matching hidden effect. For
        // example, 2 seconds gives 40 ticks; a negative setting clamps to 0 and sets nothing.
        CombatITRegras.Resultado res = CombatITRegras.concluir(destino,
                d -> CombatTeleport.move(p, d.f_82479_, d.f_82480_, d.f_82481_),
                () -> {
                    if (criativo) {
                        return;
                    }
                    data.getResources().removeEnergy(ki);
                    NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(p), p);
                    int cd = Math.max(0, ConfigManager.getCombatConfig().getDashCooldownSeconds().intValue()) * 20;
                    if (cd > 0) {
                        data.getCooldowns().setCooldown("DashCooldown", cd);
                        p.m_7292_(new MobEffectInstance(MainEffects.DASH_CD.get(), cd, 0, false, false, true));
                    }
                });
        if (res != CombatITRegras.Resultado.CHEGOU) {
            falhar(p, res == CombatITRegras.Resultado.SEM_DESTINO
                    ? CombatITRegras.Motivo.SEM_CHAO_SEGURO : CombatITRegras.Motivo.RECUSADO);
            return;
        }
        // Clears the fall state after the move.
        p.f_19789_ = 0F;
        // O passo usa a mesma cena da piscada, sem alvo.
        cena(1, p, null, origem, destino, p.m_146908_(), 0);
        cena(2, p, null, origem, destino, p.m_146908_(), bitsDaChegada(cfg()));
    }

    // ========================================================================
    // A party
    // ========================================================================
    static void viagemParty(ServerPlayer p, StatsData data, int nivel, ServerPlayer membro) {
        // Checks run in order: member valid, member not hidden, caster free, member free, same
        // instance, reachable, teleport cooldown, ki. The first failure picks the message.
        CombatITConfig cfg = cfg();
        StatsData md = stats(membro);
        if (md == null || !md.getStatus().isHasCreatedCharacter() || !membro.m_6084_() || membro.m_5833_()) {
            falhar(p, CombatITRegras.Motivo.ALVO_INVALIDO);
            return;
        }
        if (TransformationsHelper.hasAntiKiCloak(membro) || TransformationsHelper.isInstantTransmissionBlocked(data, md)) {
            falhar(p, CombatITRegras.Motivo.ALVO_OCULTO);
            return;
        }
        if (p.m_5833_() || ocupado(p)) {
            falhar(p, CombatITRegras.Motivo.OCUPADO);
            return;
        }
        if (alvoOcupado(membro)) {
            falhar(p, CombatITRegras.Motivo.ALVO_OCUPADO);
            return;
        }
        if (!Objects.equals(ChampionsInstanceService.instanceId(p), ChampionsInstanceService.instanceId(membro))) {
            falhar(p, CombatITRegras.Motivo.OUTRO_MUNDO);
            return;
        }
        if (!partyAlcancavel(p, membro, nivel, cfg)) {
            falhar(p, CombatITRegras.Motivo.FORA_DO_ALCANCE);
            return;
        }
        boolean criativo = p.m_7500_();
        if (!criativo && data.getCooldowns().hasCooldown("TeleportCooldown")) {
            falhar(p, CombatITRegras.Motivo.EM_RECARGA);
            return;
        }
        boolean mesmo = p.m_9236_() == membro.m_9236_();
        // Distance counts only in the same level; across dimensions it is 0, so only the base cost
        // applies.
        double distancia = mesmo ? p.m_20182_().m_82554_(membro.m_20182_()) : 0.0;
        // Cost is five dash costs plus a distance extra. For example, a dash cost of 10 with no
        // extra gives 50.
        int ki = DashHandler.getFlyDashKiCost() * 5 + ITTeleportHelper.extraKiCostForDistance(distancia);
        if (!criativo && data.getResources().getCurrentEnergy() < ki) {
            falhar(p, CombatITRegras.Motivo.SEM_KI);
            return;
        }
        ServerLevel lv = membro.m_284548_();
        BlockPos centro = membro.m_20183_();
        // Looks for a safe spot near the member's block position.
        BlockPos seguro = ITTeleportHelper.findSafeTeleportPos(lv, centro);
        String dimLv = lv.m_46472_().m_135782_().toString();
        List<BlockPos> pontos = CombatITBases.pontos(seguro, centro);
        // A protected area blocks the trip unless every checked point belongs to the caster's
        // clan.
        if (CombatITBases.protegido(dimLv, pontos) && !CombatITBases.todasDoClaDe(p.m_20148_(), dimLv, pontos)) {
            falhar(p, CombatITRegras.Motivo.BASE_PROTEGIDA);
            return;
        }
        // Chega de frente para o membro.
        float yaw = (float) (Math.atan2(centro.m_123343_() - seguro.m_123343_(), centro.m_123341_() - seguro.m_123341_())
                * (180.0 / Math.PI)) - 90F;
        // A failed teleport returns without a message and without charging.
        if (!viagemLonga(p, lv, seguro.m_123341_() + 0.5, seguro.m_123342_(), seguro.m_123343_() + 0.5, yaw)) {
            return;
        }
        // Ki and the teleport cooldown are charged only after the player has arrived.
        if (!criativo) {
            data.getResources().removeEnergy(ki);
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(p), p);
            ITTeleportHelper.applyTeleportCooldown(p, data);
        }
        p.m_6330_(MainSounds.TP.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // ========================================================================
    // Critérios — um só
    // ========================================================================
    static CombatITRegras.Motivo porqueNao(ServerPlayer p, StatsData data, int nivel, LivingEntity alvo, Memo memo) {
        // Single source of refusal reasons for both start and conclusion. Cheap local checks run
        // first in fixed order; the rest are passed as callbacks so CombatITRegras decides their
        // order and which one wins.
        CombatITConfig cfg = cfg();
        if (!cfg.isEnabled()) {
            return CombatITRegras.Motivo.DESLIGADA;
        }
        if (p == null || data == null || !p.m_6084_() || p.m_213877_() || p.m_9232_()) {
            return CombatITRegras.Motivo.FORA_DO_JOGO;
        }
        if (p.m_5833_()) {
            return CombatITRegras.Motivo.ESPECTADOR;
        }
        if (nivel < 1) {
            return CombatITRegras.Motivo.SEM_TECNICA;
        }
        if (!alvoValido(p, alvo)) {
            return CombatITRegras.Motivo.ALVO_INVALIDO;
        }
        if (oculto(data, alvo)) {
            return CombatITRegras.Motivo.ALVO_OCULTO;
        }
        boolean criativo = p.m_7500_();
        // One time snapshot, so the link and cooldown checks agree with each other.
        long agora = agora(p.f_8924_);
        return CombatITRegras.porqueNao(new CombatITRegras.Checagens() {
            @Override
            public boolean foraDoAlcance() {
                // Outra dimensão não tem alcance a checar.
                return p.m_9236_() == alvo.m_9236_() && p.m_20270_(alvo) > cfg.getAlcance();
            }

            @Override
            public boolean semElo() {
                // Needs an active link between caster and target at the snapshot time.
                return !ELOS.ativo(p.m_20148_(), alvo.m_20148_(), agora, cfg.getJanelaEloTicks());
            }

            @Override
            public boolean emRecarga() {
                // Creative ignores the cooldown.
                return !criativo && recargaRestante(p.m_20148_(), agora) > 0;
            }

            @Override
            public boolean semKi() {
                // Compares current exact energy with the same percent cost cobrar charges, before
                // the lineage adjustment.
                return !criativo && data.getResources().getCurrentEnergyExact()
                        .compareTo(CombatITRegras.custoKi(data.getMaxEnergyExact(), cfg.getCustoKiPct())) < 0;
            }

            @Override
            public boolean ocupado() {
                return CombatITService.ocupado(p);
            }

            @Override
            public boolean alvoOcupado() {
                return CombatITService.alvoOcupado(alvo);
            }

            @Override
            public boolean outroMundo() {
                return CombatITService.outroMundo(p, alvo);
            }

            @Override
            public boolean baseProtegida() {
                // Shares the memoized arrival with semChaoSeguro. A null arrival is passed on as a
                // null point, together with the target's block position.
                Vec3 c = memo.chegada(p, alvo, cfg);
                return CombatITBases.protegido(alvo.m_9236_().m_46472_().m_135782_().toString(),
                        CombatITBases.pontos(c == null ? null : BlockPos.m_274446_(c), alvo.m_20183_()));
            }

            @Override
            public boolean regiaoSemPvp() {
                // A region that forbids this fight blocks it. Between two players, a by-name PvP
                // denial also blocks it.
                if (!ChampionsRegionApi.isCombatAllowed(p, alvo)) {
                    return true;
                }
                if (alvo instanceof ServerPlayer vitima
                        && ChampionsRegionApi.isPvpDenied(p.m_36316_().getName(),
                        vitima.m_36316_().getName())) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean semChaoSeguro() {
                // No arrival point that passes the box and sight tests means no safe ground.
                return memo.chegada(p, alvo, cfg) == null;
            }
        });
    }

    static boolean alvoValido(ServerPlayer p, LivingEntity alvo) {
        // Rejects a missing, self, dead, removed or spectator target.
        if (alvo == null || alvo == p || !alvo.m_6084_() || alvo.m_213877_() || alvo.m_5833_()) {
            return false;
        }
        // Player targets also need a created, living character, must not be in creative, and, when
        // fused, must be the fusion leader.
        if (alvo instanceof Player pl) {
            if (pl.m_7500_()) {
                return false;
            }
            StatsData d = stats(pl);
            if (d == null || !d.getStatus().isHasCreatedCharacter() || !d.getStatus().isAlive()) {
                return false;
            }
            // Na fusão, só o líder vira alvo.
            if (d.getStatus().isFused() && !d.getStatus().isFusionLeader()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only players can hide: by the anti-ki cloak or by being blocked from this caster's data.
     */
    static boolean oculto(StatsData data, LivingEntity alvo) {
        if (!(alvo instanceof Player pl)) {
            return false;
        }
        if (TransformationsHelper.hasAntiKiCloak(pl)) {
            return true;
        }
        StatsData d = stats(pl);
        return d != null && TransformationsHelper.isInstantTransmissionBlocked(data, d);
    }

    /** Outra dimensão, outra instância ou alvo que não se vê contam como outro mundo. */
    static boolean outroMundo(ServerPlayer p, LivingEntity alvo) {
        // Checked in order: different level, then different instance id, then instance visibility.
        if (p.m_9236_() != alvo.m_9236_()) {
            return true;
        }
        if (!Objects.equals(ChampionsInstanceService.instanceId(p), ChampionsInstanceService.instanceId(alvo))) {
            return true;
        }
        return !ChampionsInstanceService.canSee(p, alvo);
    }

    static boolean ocupado(LivingEntity e) {
        return ocupado(e, false);
    }

    /*
     * Como alvo, o retorno de reação e a cena de transformação não contam como ocupado.
     */
    static boolean alvoOcupado(LivingEntity e) {
        return ocupado(e, true);
    }

    /*
     * Qualquer sistema que prenda o corpo deixa ocupado; uma leitura que falha também.
     */
    private static boolean ocupado(LivingEntity e, boolean comoAlvo) {
        // A null entity counts as busy, so callers refuse rather than proceed.
        if (e == null) {
            return true;
        }
        try {
            if (ChampionsCombatCoordinator.isBusy(e.m_20148_())) {
                return true;
            }
            if (SuperDashService.ocupado(e)) {
                return true;
            }
            if (ChampionsCinematicService.isActive(e) || ChampionsCinematicService.isMotionLocked(e)) {
                return true;
            }
            if (ChampionsCombatService.isFlowActive(e)
                    || ChampionsCombatService.isGrabActive(e)
                    || ChampionsCombatService.isFollowUpVictim(e)) {
                return true;
            }
            if (PursuitIntercept.active(e)) {
                return true;
            }
            if (ZanzokenDefense.active(e)) {
                return true;
            }
            if (FinisherService.active(e) || FinisherService.broken(e)) {
                return true;
            }
            if (HeavyCine.active(e)) {
                return true;
            }
            if (HitReactions.launched(e) || HitReactions.downed(e)) {
                return true;
            }
            // The return from a reaction only blocks the caster.
            if (!comoAlvo && HitReactions.voltando(e)) {
                return true;
            }
            if (e.m_21023_(MainEffects.STUN.get())) {
                return true;
            }
            // The same check toque uses before anything else.
            if (e.m_20159_()) {
                return true;
            }
            if (e instanceof Player pl) {
                if (HeavyAttack.active(pl)) {
                    return true;
                }
                if (FusionCinematicService.busy(pl) || FusionGhostCompat.isGhost(pl)) {
                    return true;
                }
                if (PrestigeCinematicService.busy(pl)) {
                    return true;
                }
                if (GalacticCinematicService.busy(pl)) {
                    return true;
                }
                // Transformation scenes only block the caster, as the comment on alvoOcupado says.
                if (!comoAlvo && (TransformacaoCinematicService.ocupado(pl)
                        || TransformacaoCinematicService.emCena(pl))) {
                    return true;
                }
                if (TravessiaService.busy(pl) || DuelCinematicService.locked(pl.m_20148_()) || VooServico.hiper(pl)) {
                    return true;
                }
                StatsData d = stats(pl);
                if (d != null && d.getStatus().isStunned()) {
                    return true;
                }
            }
            // Bloqueios declarados por outros sistemas.
            for (Predicate<LivingEntity> b : BLOQUEIOS) {
                if (b.test(e)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException falha) {
            avisarUmaVez("ocupado", falha);
            return true;
        }
    }

    /**
     * Ticks left, never negative; zero when there is no entry or the end has passed.
     */
    static long recargaRestante(UUID u, long agora) {
        long[] r = RECARGAS.get(u);
        return r == null ? 0L : Math.max(0L, r[0] - agora);
    }

    /**
     * Lengthens the running IT cooldown of {@code p} by {@code ticks} (end and total). False when
     * no cooldown is running or the ticks are not positive.
     */
    public static boolean somarRecarga(ServerPlayer p, int ticks) {
        // Example: with {1060, 60} at tick 1030, adding 20 stores {1080, 80}. A cooldown that
        // already ended, or a missing one, is left unchanged.
        if (p == null || ticks <= 0) return false;
        long agora = agora(p.f_8924_);
        long[] r = RECARGAS.get(p.m_20148_());
        if (r == null || r[0] <= agora) return false;
        // A new array is stored rather than changing the old one in place.
        RECARGAS.put(p.m_20148_(), new long[]{r[0] + ticks, r[1] + ticks});
        return true;
    }

    /** Calcula a chegada uma só vez por checagem. */
    static final class Memo {
        /**
         * The flag separates "not computed yet" from "computed as null", so a missing arrival is
         * not searched again.
         */
        private boolean feita;
        private Vec3 valor;

        Vec3 chegada(ServerPlayer p, LivingEntity alvo, CombatITConfig cfg) {
            if (!feita) {
                feita = true;
                valor = CombatITService.calcularChegada(p, alvo, cfg);
            }
            return valor;
        }
    }

    // ========================================================================
    // Ponto de chegada
    // ========================================================================
    /** Ponto de chegada à frente do alvo, com caixa livre e vista limpa até ele; null se não há. */
    static Vec3 calcularChegada(ServerPlayer p, LivingEntity alvo, CombatITConfig cfg) {
        // Null when either side is missing or they are in different levels.
        if (p == null || alvo == null || p.m_9236_() != alvo.m_9236_()) {
            return null;
        }
        ServerLevel level = p.m_284548_();
        // The target's yaw becomes a horizontal forward vector (-sin, cos). Yaw 0 gives (0, 1),
        // along +z; yaw 90 gives (-1, 0).
        double yaw = Math.toRadians(alvo.m_146908_());
        // The search starts at the target, uses its ground state and the caster's position within
        // range. Sight is checked from the target's mid-height, so the point must be visible from
        // the target.
        CombatITChegada.Ponto r = CombatITChegada.chegada(grade(level),
                ponto(alvo.m_20182_()), -Math.sin(yaw), Math.cos(yaw),
                cfg.getDistanciaChegada(), alvo.m_20096_(), ponto(p.m_20182_()), cfg.getAlcance(),
                pt -> caixaLivre(level, p, pt)
                        && vistaLivre(level, alvo.m_20182_().m_82520_(0.0, alvo.m_20206_() * 0.5, 0.0), p, pt));
        return r == null ? null : new Vec3(r.x(), r.y(), r.z());
    }

    private static CombatITChegada.Ponto ponto(Vec3 v) {
        return new CombatITChegada.Ponto(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    static CombatITChegada.Grade grade(ServerLevel level) {
        // One mutable position is shared by both methods, so each Grade must stay on one thread.
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        final int min = level.m_141937_();
        final int max = level.m_151558_();
        return new CombatITChegada.Grade() {
            @Override
            public boolean solido(int x, int y, int z) {
                // Outside the build height nothing counts as solid.
                if (y < min || y >= max) {
                    return false;
                }
                m.m_122178_(x, y, z);
                // Chunk não carregado conta como sólido.
                if (!level.m_46749_(m)) {
                    return true;
                }
                // Solid means the block has a non-empty collision shape.
                return !level.m_8055_(m).m_60812_(level, m).m_83281_();
            }

            @Override
            public boolean perigoso(int x, int y, int z) {
                // Below the world floor is dangerous; above the ceiling is not.
                if (y < min) {
                    return true;
                }
                if (y >= max) {
                    return false;
                }
                m.m_122178_(x, y, z);
                // An unloaded chunk counts as dangerous as well as solid, so it is never chosen.
                if (!level.m_46749_(m)) {
                    return true;
                }
                BlockState st = level.m_8055_(m);
                // Dangerous when the fluid matches the given fluid tag, the block has either of
                // two block tags, or it is one of five listed blocks.
                return st.m_60819_().m_205070_(FluidTags.f_13132_)
                        || st.m_204336_(BlockTags.f_13076_)
                        || st.m_204336_(BlockTags.f_13087_)
                        || st.m_60713_(Blocks.f_50450_)
                        || st.m_60713_(Blocks.f_50128_)
                        || st.m_60713_(Blocks.f_50685_)
                        || st.m_60713_(Blocks.f_50070_)
                        || st.m_60713_(Blocks.f_152499_);
            }
        };
    }

    /** A caixa inteira do jogador cabe no ponto. */
    private static boolean caixaLivre(ServerLevel level, ServerPlayer p, CombatITChegada.Ponto pt) {
        // Moves the player's current box by the offset from their position to the point, keeping
        // its size.
        AABB caixa = p.m_20191_()
                .m_82386_(pt.x() - p.m_20185_(), pt.y() - p.m_20186_(), pt.z() - p.m_20189_());
        // True when the moved box collides with nothing for this player.
        return level.m_45756_(p, caixa);
    }

    /** Vista sem blocos de {@code de} até o meio do corpo no ponto. */
    private static boolean vistaLivre(ServerLevel level, Vec3 de, ServerPlayer p, CombatITChegada.Ponto pt) {
        Vec3 ate = new Vec3(pt.x(), pt.y() + p.m_20206_() * 0.5, pt.z());
        // Clips against block collision shapes, ignores fluids, and counts as clear only on a
        // miss.
        HitResult h = level.m_45547_(new ClipContext(
                de, ate, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return h.m_6662_() == HitResult.Type.MISS;
    }

    /** Yaw de quem chega olhando para o alvo, no plano. */
    static float yawPara(Vec3 de, LivingEntity alvo) {
        // Null inputs give yaw 0.
        if (de == null || alvo == null) {
            return 0F;
        }
        double dx = alvo.m_20185_() - de.f_82479_;
        double dz = alvo.m_20189_() - de.f_82481_;
        // A point within 1e-4 of the target horizontally has no direction, so it keeps the
        // target's own yaw.
        if (dx * dx + dz * dz < 1.0e-8) {
            return alvo.m_146908_();
        }
        // Example: a target straight along +x gives atan2(0, 1) = 0, minus 90, so yaw -90.
        return (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90F;
    }

    // ========================================================================
    // A direção do toque: para quem apontei?
    // ========================================================================
    /** O travado, se ainda for parceiro. */
    private static LivingEntity parceiroPorId(ServerPlayer p, int id) {
        // A negative id means no lock was sent.
        if (id < 0) {
            return null;
        }
        return p.m_284548_().m_6815_(id) instanceof LivingEntity le
                && le != p && ehParceiro(p, le) ? le : null;
    }

    /** O travado pelo UUID, se ainda for parceiro. */
    private static LivingEntity parceiroPorUuid(ServerPlayer p, UUID u) {
        LivingEntity le = resolverNoMundo(p, u);
        return le != null && le != p && ehParceiro(p, le) ? le : null;
    }

    /** O parceiro mais centrado na mira, com linha de visão. */
    private static LivingEntity parceiroNaMira(ServerPlayer p, CombatITConfig cfg) {
        Vec3 olho = p.m_146892_();
        Vec3 vista = p.m_20252_(1.0F);
        LivingEntity melhor = null;
        // Cosine threshold; only partners at least this centered count, and the best so far raises
        // the bar.
        double melhorCos = 0.93; // ~21°
        for (CombatLink.Elo elo : ELOS.de(p.m_20148_(), agora(p.f_8924_), cfg.getJanelaEloTicks())) {
            LivingEntity e = resolverNoMundo(p, elo.outro(p.m_20148_()));
            if (e == null || !e.m_6084_()) {
                continue;
            }
            // The target point is the partner's mid-height; range is passed to the rule as well.
            double cos = CombatITRegras.cossenoNaMira(olho.f_82479_, olho.f_82480_, olho.f_82481_,
                    vista.f_82479_, vista.f_82480_, vista.f_82481_,
                    e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), cfg.getAlcance());
            // Among equal cosines the later partner wins because of the >=. Line of sight is
            // checked only for candidates that beat the bar.
            if (cos >= melhorCos && p.m_142582_(e)) {
                melhor = e;
                melhorCos = cos;
            }
        }
        return melhor;
    }

    private static LivingEntity resolverNoMundo(ServerPlayer p, UUID u) {
        // Looks only in the caster's level, so a partner elsewhere resolves to null.
        return u != null && p.m_284548_().m_8791_(u) instanceof LivingEntity le ? le : null;
    }

    /** Jogador online ou, senão, entidade no mundo do jogador. */
    private static LivingEntity resolver(ServerPlayer p, UUID u) {
        // An online player anywhere on the server first, then an entity in the caster's level.
        ServerPlayer o = p.f_8924_.m_6846_().m_11259_(u);
        return o != null ? o : resolverNoMundo(p, u);
    }

    static int bitsDaChegada(CombatITConfig cfg) {
        // Bits encode whether the camera is turned off at arrival and the lock length.
        return CombatITRegras.bitsDaChegada(!cfg.isCameraNaChegada(), cfg.getTravaChegadaTicks());
    }

    // ========================================================================
    // Pacotes
    // ========================================================================
    private static void cena(int fase, ServerPlayer p, LivingEntity alvo,
                             Vec3 o, Vec3 d, float yaw, int motivo) {
        // A null destination is replaced by the origin, so the packet always has two points.
        Vec3 dd = d == null ? o : d;
        CombatITSceneS2C msg = new CombatITSceneS2C(fase, p.m_19879_(), alvo == null ? -1 : alvo.m_19879_(),
                o.f_82479_, o.f_82480_, o.f_82481_, dd.f_82479_, dd.f_82480_, dd.f_82481_, yaw, motivo);
        // The same packet object goes to every viewer.
        for (ServerPlayer v : destinatarios(p, alvo, o, dd)) {
            NetworkHandler.sendToPlayer(msg, v);
        }
    }

    private static Set<ServerPlayer> destinatarios(ServerPlayer p, LivingEntity alvo, Vec3 o, Vec3 d) {
        // Keeps caster and target first and skips duplicates.
        Set<ServerPlayer> out = new LinkedHashSet<>();
        // Only players with a live connection receive packets.
        if (p.f_8906_ != null) {
            out.add(p);
        }
        if (alvo instanceof ServerPlayer sp && sp.f_8906_ != null) {
            out.add(sp);
        }
        double r2 = CENA_RAIO * CENA_RAIO;
        for (ServerPlayer v : p.m_284548_().m_6907_()) {
            if (out.contains(v) || v.f_8906_ == null) {
                continue;
            }
            // A viewer gets the scene if either end lies within CENA_RAIO; squared, that is 9216.
            if (v.m_20238_(o) > r2 && v.m_20238_(d) > r2) {
                continue;
            }
            // Nearby viewers must also be able to see the caster's instance.
            if (ChampionsInstanceService.canSee(v, p)) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Only players get state packets, so other bodies are not marked.
     */
    private static void sujar(Entity e) {
        if (e instanceof ServerPlayer) {
            SUJOS.add(e.m_20148_());
        }
    }

    /**
     * Sends state to every online player who is dirty, or to all on a periodic pass. A player gets
     * a packet when they have content now or had it last time, so an emptied state is still
     * cleared once.
     */
    private static void enviarEstados(MinecraftServer s, long agora, boolean passada) {
        CombatITConfig cfg = cfg();
        int janela = cfg.getJanelaEloTicks();
        Map<UUID, List<CombatLink.Elo>> todos = ELOS.porParticipante(agora, janela);
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            UUID u = p.m_20148_();
            // Removing from the dirty set both tests and consumes the mark.
            boolean sujo = SUJOS.remove(u);
            if (!passada && !sujo) {
                continue;
            }
            List<CombatLink.Elo> elos = todos.getOrDefault(u, List.of());
            // Content means the feature is on plus any of: an active link, a running cooldown or a
            // pending preparation.
            boolean tem = cfg.isEnabled() && (!elos.isEmpty() || recargaRestante(u, agora) > 0
                    || PREPAROS.containsKey(u));
            boolean tinha = COM_ESTADO.contains(u);
            if (!tem && !tinha) {
                continue;
            }
            StatsData data = stats(p);
            // Without the technique or a connection, nothing is sent and the player is dropped
            // from COM_ESTADO.
            if (nivel(data) < 1 || p.f_8906_ == null) {
                COM_ESTADO.remove(u);
                continue;
            }
            NetworkHandler.sendToPlayer(estado(p, data, elos, agora, cfg, tem), p);
            if (tem) {
                COM_ESTADO.add(u);
            } else {
                COM_ESTADO.remove(u);
            }
        }
        // Also drops dirty marks left for players who are no longer online.
        SUJOS.clear();
    }

    /**
     * With no content the list stays empty, while the cooldown and readiness fields are still
     * filled.
     */
    private static CombatITStateS2C estado(ServerPlayer p, StatsData data, List<CombatLink.Elo> elos,
                                           long agora, CombatITConfig cfg, boolean tem) {
        UUID u = p.m_20148_();
        List<CombatITStateS2C.Parceiro> lista = new ArrayList<>();
        if (tem) {
            for (CombatLink.Elo elo : elos) {
                ServerPlayer o = p.f_8924_.m_6846_().m_11259_(elo.outro(u));
                // Links to non-players or to offline players are left out of the list.
                if (o == null) {
                    continue;
                }
                // Em outra dimensão a distância vai como -1.
                boolean mesmo = o.m_9236_() == p.m_9236_();
                float dist = mesmo ? p.m_20270_(o) : -1F;
                lista.add(new CombatITStateS2C.Parceiro(o.m_20148_(), o.m_36316_().getName(),
                        o.m_19879_(), dist,
                        (int) Math.min(Integer.MAX_VALUE, elo.restante(agora, cfg.getJanelaEloTicks())),
                        mesmo && dist <= cfg.getAlcance()));
            }
            // Primeiro quem está ao alcance, depois pela distância.
            lista.sort(Comparator
                    .comparing((CombatITStateS2C.Parceiro x) -> !x.noAlcance)
                    .thenComparingDouble(x -> x.distancia < 0 ? Double.MAX_VALUE : x.distancia));
        }
        long[] r = RECARGAS.get(u);
        int restante = (int) recargaRestante(u, agora);
        int total = r == null ? 0 : (int) r[1];
        // Ready means the feature is on, no cooldown, no preparation, and creative or enough exact
        // energy for the base cost.
        boolean pronto = cfg.isEnabled() && restante == 0 && !PREPAROS.containsKey(u)
                && (p.m_7500_() || data.getResources().getCurrentEnergyExact()
                        .compareTo(CombatITRegras.custoKi(data.getMaxEnergyExact(), cfg.getCustoKiPct())) >= 0);
        return new CombatITStateS2C(lista, restante, total, pronto);
    }

    // ========================================================================
    // Tick — preparos, recargas e o envio do estado
    // ========================================================================
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer s = event.getServer();
        if (s == null) {
            return;
        }
        try {
            long agora = agora(s);
            // Preparations advance first, so a conclusion in this tick shows up in the packets
            // built below.
            if (!PREPAROS.isEmpty()) {
                andarPreparos(s, agora);
            }
            // A recarga que acaba neste tick também avisa o cliente.
            for (Map.Entry<UUID, long[]> r : RECARGAS.entrySet()) {
                // Exact equality catches the tick the cooldown ends, so the client learns at once
                // even off the periodic pass.
                if (r.getValue()[0] == agora) {
                    SUJOS.add(r.getKey());
                }
            }
            // A cada ESTADO_A_CADA ticks: elos expirados, contextos mudados e recargas vencidas.
            boolean passada = agora % ESTADO_A_CADA == 0;
            if (passada) {
                int janela = cfg().getJanelaEloTicks();
                if (ELOS.tamanho() > 0) {
                    SUJOS.addAll(ELOS.expirar(agora, janela));
                    // Entries whose context moved, such as a dimension or instance change, come
                    // back from conferir as dirty UUIDs.
                    SUJOS.addAll(ELOS.conferir(u -> contextoAtual(s, u)));
                }
                // Drops cooldowns that ended before this tick; one ending exactly now is kept
                // until a later pass.
                RECARGAS.values().removeIf(r -> r[0] < agora);
            }
            // Packets go out on every periodic pass or whenever something was marked dirty.
            if (passada || !SUJOS.isEmpty()) {
                enviarEstados(s, agora, passada);
            }
        } catch (RuntimeException falha) {
            avisarUmaVez("tick", falha);
        }
    }

    /**
     * Iterates a copy of the keys, because cancelling and concluding remove entries.
     */
    private static void andarPreparos(MinecraftServer s, long agora) {
        for (UUID u : new ArrayList<>(PREPAROS.keySet())) {
            Preparo pr = PREPAROS.get(u);
            if (pr == null) {
                continue;
            }
            // A preparer who went offline is dropped without a scene.
            ServerPlayer p = s.m_6846_().m_11259_(u);
            if (p == null) {
                PREPAROS.remove(u);
                continue;
            }
            // Checked in order: caster alive, target present and alive, combat allowed, caster
            // free. The first failure cancels with its reason.
            if (!p.m_6084_() || p.m_213877_()) {
                cancelar(p, pr, CombatITRegras.Motivo.FORA_DO_JOGO);
                continue;
            }
            // The target is looked up in the caster's level; a target now elsewhere cancels as
            // invalid.
            LivingEntity alvo = resolverNoMundo(p, pr.alvo());
            if (alvo == null || !alvo.m_6084_()) {
                cancelar(p, pr, CombatITRegras.Motivo.ALVO_INVALIDO);
                continue;
            }
            // Combate deixou de ser permitido durante o preparo.
            if (!ChampionsRegionApi.isCombatAllowed(p, alvo)) {
                cancelar(p, pr, CombatITRegras.Motivo.REGIAO_SEM_PVP);
                continue;
            }
            if (ocupado(p)) {
                cancelar(p, pr, CombatITRegras.Motivo.OCUPADO);
                continue;
            }
            if (agora >= pr.fim()) {
                // Só conclui quem ainda tira o próprio preparo do mapa.
                if (PREPAROS.remove(u, pr)) {
                    concluir(p, pr, alvo);
                }
            }
        }
    }

    /**
     * Current context for a UUID: an online player first, then an entity in any loaded level. A
     * dead body or no match gives null.
     */
    private static String contextoAtual(MinecraftServer s, UUID u) {
        ServerPlayer p = s.m_6846_().m_11259_(u);
        if (p != null) {
            return p.m_6084_() ? contexto(p) : null;
        }
        for (ServerLevel lv : s.m_129785_()) {
            Entity e = lv.m_8791_(u);
            if (e != null) {
                return e.m_6084_() ? contexto(e) : null;
            }
        }
        return null;
    }

    // ========================================================================
    // Vida e saída
    // ========================================================================
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Client-level deaths are ignored.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        encerrar(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        encerrar(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        encerrar(event.getEntity());
    }

    /**
     * Besides the usual cleanup, logout clears every remaining entry for this UUID, including the
     * cooldown and the arrival lock.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        encerrar(event.getEntity());
        UUID u = event.getEntity().m_20148_();
        PREPAROS.remove(u);
        RECARGAS.remove(u);
        COM_ESTADO.remove(u);
        SUJOS.remove(u);
        TRAVAS.remove(u);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Players leaving a level are handled by the player events above, so only other living
        // bodies are cleaned up here.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity le)) {
            return;
        }
        if (le instanceof Player) {
            return;
        }
        encerrar(le);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Empties all static state, so nothing carries into the next server start in the same
        // process.
        ELOS.limpar();
        PREPAROS.clear();
        RECARGAS.clear();
        COM_ESTADO.clear();
        SUJOS.clear();
        TRAVAS.clear();
    }

    // ========================================================================
    // Motivos
    // ========================================================================
    static void falhar(ServerPlayer p, CombatITRegras.Motivo m) {
        // Silent when there is no connection or no reason.
        if (p == null || m == null || p.f_8906_ == null) {
            return;
        }
        CombatITRegras.Motivo pub = m.publico();
        // The translation key uses the public reason's key, with its text as the fallback, shown
        // on the action bar.
        p.m_5661_(Component.m_264568_(
                "gui.dragonminez.transmission.fail." + pub.chave(), pub.texto()), true);
    }

    private static void depurar(ServerPlayer p, Entity alvo, CombatITRegras.Motivo m, String quando) {
        // Logs only while combat debug is enabled.
        if (!ChampionsCombatDebug.enabled()) {
            return;
        }
        LOGGER.info("Transmiss\u00e3o de Combate: {} -> {} {} ({})", p.m_36316_().getName(),
                alvo == null ? "-" : alvo.m_7755_().getString(), quando,
                m == null ? "ok" : m.name());
    }

    private static void avisarUmaVez(String onde, RuntimeException falha) {
        // Um aviso por lugar.
        if (AVISOS.add(onde)) {
            LOGGER.warn("[Champions] Transmiss\u00e3o de Combate ({}): {}", onde, falha.toString(), falha);
        }
    }
}
