package com.dragonminez.champions.voo;

import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.combat.superdash.SuperDashRegras;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Server-side flight move guard: it judges the distance of every position
 * packet a flying player sends against ceilings derived from the fly skill,
 * the fly-speed attribute and the flight config, and puts the player back
 * when a sustained excess fills the bucket (see {@link VooGuardaRegras}).
 *
 * <p>Correction is a server-side teleport via {@link CombatTeleport}; in
 * {@code log} mode the guard only reports. Set
 * {@code -Ddragonminez.champions.moveGuard=log|off} to downgrade it.</p>
 *
 * <p>When combat debug is enabled the guard also logs a periodic summary of
 * how much of its distance budget each flier used.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VooGuarda {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Judgment mode; selected once from the system property. */
    public enum Modo { DESLIGADO, LOG, CORRIGE }
    /**
     * Read once at class load, so changing the property later has no effect until restart. Any
     * unrecognised value, including the default "on", selects CORRIGE.
     */
    public static final Modo MODO = modo(System.getProperty("dragonminez.champions.moveGuard", "on"));

    /** Movement speed (blocks/tick) above which the fast band is granted. */
    private static final double EMPURRAO = 0.5;

    /** Minimum time between two warnings for the same player. */
    private static final long AVISO_MS = 5_000;

    /** Telemetry summary interval, in wall-clock time. */
    private static final long RESUMO_MS = 5_000;

    /**
     * Per-player guard state. It is created on the first judged packet and dropped when the player
     * stops being judgeable, logs out, changes dimension, respawns or the server stops, so the
     * bucket and window never carry across those.
     */
    private static final class Estado {
        final VooGuardaRegras.Juiz juiz = new VooGuardaRegras.Juiz();

        /**
         * A new state grants the fast band for its first packets. The stored fast ceiling starts
         * at 0, but the judge never uses less than the base fast ceiling.
         */
        Estado() {
            /* starts in the fast band */
            juiz.janela = VooGuardaRegras.JANELA_RAPIDA;
        }

        /**
         * Long.MIN_VALUE means "not yet" and is tested explicitly, because agora minus MIN_VALUE
         * would overflow.
         */
        long ultimoAviso = Long.MIN_VALUE;
        /* rolling telemetry of how much of the budget flight uses */
        long resumoDesde = Long.MIN_VALUE;
        int pacotes;
        int pacotesRapidos;
        int violacoes;
        double maxEmpurrao;       /* largest movement speed seen this window */
        double maxRazao;          /* d / permitido, worst this window */
        double maxD;
        double maxPermitido;
        double maxRazaoCruzeiro;  /* worst cruise-band ratio this window */
        boolean maxRapido;
    }

    private static final Map<UUID, Estado> ESTADOS = new ConcurrentHashMap<>();

    private VooGuarda() {}

    /**
     * Null is treated as "on". Anything outside the two lists falls through to CORRIGE, so a typo
     * keeps correction on.
     */
    static Modo modo(String valor) {
        String v = valor == null ? "on" : valor.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (v) {
            case "off", "false", "0", "desligado" -> Modo.DESLIGADO;
            case "log", "warn", "aviso" -> Modo.LOG;
            default -> Modo.CORRIGE;
        };
    }

    /**
     * Judges one movement packet. Returns {@code true} when the guard put the
     * player back to their current server position.
     */
    public static boolean aoMover(ServerPlayer p, double x, double y, double z, boolean aguardando) {
        // Non-finite coordinates are never judged here and never corrected by this guard.
        if (MODO == Modo.DESLIGADO || p == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return false;
        }
        // A failure in any collaborator skips only this packet and is logged without a stack
        // trace, so movement is never blocked by an exception here.
        try {
            return julgar(p, x, y, z, aguardando);
        } catch (RuntimeException falha) {
            LOGGER.warn("[Champions] flight move guard skipped a packet of {}: {}", p.m_36316_().getName(), falha.toString());
            return false;
        }
    }

    private static boolean julgar(ServerPlayer p, double x, double y, double z, boolean aguardando) {
        // While aguardando is set, the packet is not judged but the carried state is kept. This
        // differs from the unjudgeable case below, which drops it.
        if (aguardando) {
            return false;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // Dropping the state restarts the bucket, the vigia and the telemetry when the player
        // becomes judgeable again.
        if (!julgavel(p, data)) {
            /* Not in a verifiable state: drop any carried state. */
            ESTADOS.remove(p.m_20148_());
            return false;
        }
        double dx = x - p.m_20185_();
        double dy = y - p.m_20186_();
        double dz = z - p.m_20189_();
        // Squared comparison avoids a sqrt: 12 blocks becomes 144. These moves return before any
        // state is created or updated.
        if ((dx * dx) + (dy * dy) + (dz * dz) > VooGuardaRegras.SALTO_IGNORADO * VooGuardaRegras.SALTO_IGNORADO) {
            /* Jumps this large are not judged here. */
            return false;
        }
        // This comes after the early exits, so state exists only for players who sent a judged
        // packet.
        Estado e = ESTADOS.computeIfAbsent(p.m_20148_(), id -> new Estado());

        SuperDashRegras.Maximas maximas = maximas(p, data);
        Vec3 v = p.m_20184_();
        double empurrao = v == null ? 0.0 : v.m_82553_();
        // Any one of these refreshes the fast-band window. EMPURRAO means speeds over 0.5
        // blocks/tick count as a grant too.
        boolean concedido = VooServico.concedeRapido(p)
                || VooDashServico.dashDoVooRecente(p)
                || data.getCooldowns().hasCooldown("DashActive")
                || SuperDashService.cortaVoo(p)
                || HitReactions.downed(p)
                || empurrao > EMPURRAO;

        // The distance leaves out the first 4 blocks of descent (see VooGuardaRegras.distancia).
        boolean violou = e.juiz.pacote(VooGuardaRegras.distancia(dx, dy, dz), concedido, maximas, empurrao, chao(p));

        // Telemetry reads the judge's ultima* fields, so it must run after pacote.
        if (ChampionsCombatDebug.enabled()) {
            medir(p, e, e.juiz.ultimaD, e.juiz.ultimoPermitido, e.juiz.ultimoRapido, empurrao);
        }

        if (!violou) {
            return false;
        }
        e.violacoes++;
        double balde = e.juiz.baldeDaViolacao;
        double d = e.juiz.ultimaD;
        double permitido = e.juiz.ultimoPermitido;
        boolean rapido = e.juiz.ultimoRapido;
        long agora = Util.m_137550_();
        // At most one warning per player every 5 s. Violations in between are still counted and,
        // in CORRIGE mode, still corrected.
        if (e.ultimoAviso == Long.MIN_VALUE || agora - e.ultimoAviso >= AVISO_MS) {
            e.ultimoAviso = agora;
            LOGGER.warn("[Champions] flight move guard: {} moved {} blocks in one packet (room {} in the {} band, {} extra blocks sustained){}",
                    p.m_36316_().getName(),
                    String.format(java.util.Locale.ROOT, "%.2f", d),
                    String.format(java.util.Locale.ROOT, "%.2f", permitido),
                    rapido ? "fast" : "cruise",
                    String.format(java.util.Locale.ROOT, "%.1f", balde),
                    MODO == Modo.CORRIGE ? "; put back" : " (log only)");
        }
        // LOG mode counts and warns but never reports a correction.
        if (MODO != Modo.CORRIGE) {
            return false;
        }
        // The move is undone by teleporting to the server position the player had before this
        // packet.
        CombatTeleport.move(p, p.m_20185_(), p.m_20186_(), p.m_20189_());
        return true;
    }

    /**
     * Judgeable = a player with a created character and Fly active who is
     * alive, not spectating, not creative, not riding, not fall-flying, not in
     * any other excluded state, and not held by a cinematic, combat or the hall.
     */
    private static boolean julgavel(ServerPlayer p, StatsData data) {
        if (data == null || !data.getStatus().isHasCreatedCharacter()
                || !data.getSkills().isSkillActive("fly")) {
            return false;
        }
        if (!p.m_6084_() || p.m_5833_() || p.m_7500_()
                || p.m_20159_() || p.m_21255_() || p.m_8958_()) {
            return false;
        }
        return !cenaMoveOCorpo(p)
                && !ChampionsCombatCoordinator.isBusy(p.m_20148_())
                && !EntradaService.noSalao(p.m_20148_());
    }

    /** Casts and cinematics that move or pin the player's body on their own. */
    private static boolean cenaMoveOCorpo(ServerPlayer p) {
        return ChampionsCinematicService.isMotionLocked(p)
                || TravessiaService.busy(p)
                || CosmosNavigationService.active(p)
                || ArmasServico.emCena(p)
                || FinisherService.active(p)
                || HeavyCine.active(p)
                || PursuitIntercept.active(p)
                || ZanzokenDefense.active(p)
                || GalacticCinematicService.locked(p)
                || PrestigeCinematicService.locked(p)
                || FusionCinematicService.locked(p)
                || DuelCinematicService.locked(p.m_20148_());
    }

    /** Flight maxima from the fly skill level, the attribute scale and the flight config. */
    private static SuperDashRegras.Maximas maximas(ServerPlayer p, StatsData data) {
        CombatConfig.ChampionsFlightConfig voo = ConfigManager.getCombatConfig().getFlight();
        SuperDashRegras.Config c = new SuperDashRegras.Config();
        if (voo != null) {
            c.vooBoostMult = voo.boostSpeedMultiplier();
            c.vooSuperBonus = voo.supersonicBonus();
            c.vooHiperMult = voo.hiperSpeedMultiplier();
            c.vooHiperTeto = voo.hiperSpeedCap();
        }
        return SuperDashRegras.maximasVoo(data.getSkills().getSkillLevel("fly"), escala(p), c);
    }

    /** Fly-speed attribute relative to 0.35, clamped to [0.25, 4]; 1 when absent. */
    private static double escala(ServerPlayer p) {
        // A missing attribute or NaN yields 1.0. Examples: 0.7 gives 2.0, 0.05 clamps to 0.25, 2.0
        // clamps to 4.
        double atual = p.m_21204_().m_22171_(EntityAttributes.FLY_SPEED.get())
                ? p.m_21133_(EntityAttributes.FLY_SPEED.get())
                : 0.0;
        if (!(atual > 0.0)) {
            return 1.0;
        }
        return Math.max(0.25, Math.min(4.0, atual / 0.35));
    }

    /** Floor for the cruise ceiling, from the movement-speed attribute. */
    private static double chao(ServerPlayer p) {
        double velocidade = p.m_21133_(Attributes.f_22279_);
        // Example: movement speed 0.1 gives a cruise floor of 0.6. A non-finite value gives no
        // floor.
        return Double.isFinite(velocidade) ? Math.max(0.0, velocidade) * 6.0 : 0.0;
    }

    /**
     * Rolls one judged packet into the per-player window: the worst
     * distance/allowance ratio, the worst cruise-band ratio and the largest
     * movement speed. Once per {@link #RESUMO_MS} the window is logged and reset.
     */
    private static void medir(ServerPlayer p, Estado e, double d, double permitido, boolean rapido, double empurrao) {
        long agora = Util.m_137550_();
        // The first measured packet opens the window.
        if (e.resumoDesde == Long.MIN_VALUE) {
            e.resumoDesde = agora;
        }
        e.pacotes++;
        if (rapido) {
            e.pacotesRapidos++;
        }
        if (empurrao > e.maxEmpurrao) {
            e.maxEmpurrao = empurrao;
        }
        // The zero check guards the division. The ratio is d over the allowance, so 1.0 means the
        // packet used exactly its allowance.
        double razao = permitido > 0.0 ? d / permitido : 0.0;
        /* Cruise-only: fast-band packets are excluded. */
        if (!rapido && razao > e.maxRazaoCruzeiro) {
            e.maxRazaoCruzeiro = razao;
        }
        if (razao > e.maxRazao) {
            e.maxRazao = razao;
            e.maxD = d;
            e.maxPermitido = permitido;
            e.maxRapido = rapido;
        }
        // The summary is written by the first packet after 5 s have passed, so with sparse packets
        // a window can run longer.
        if (agora - e.resumoDesde < RESUMO_MS) {
            return;
        }
        /* The worst ratio is logged with its distance, allowance and band. */
        LOGGER.info("[voo-guarda] {} pacotes={} rapidos={} maxRazao={} (d={} permitido={} faixa={}) maxRazaoCruzeiro={} empurrao={} balde={} violacoes={}",
                p.m_36316_().getName(),
                e.pacotes,
                e.pacotesRapidos,
                String.format(java.util.Locale.ROOT, "%.3f", e.maxRazao),
                String.format(java.util.Locale.ROOT, "%.2f", e.maxD),
                String.format(java.util.Locale.ROOT, "%.2f", e.maxPermitido),
                e.maxRapido ? "rapida" : "cruzeiro",
                String.format(java.util.Locale.ROOT, "%.3f", e.maxRazaoCruzeiro),
                String.format(java.util.Locale.ROOT, "%.2f", e.maxEmpurrao),
                String.format(java.util.Locale.ROOT, "%.2f", e.juiz.balde),
                e.violacoes);
        // violacoes and the judge's bucket are not reset here. violacoes grows for the life of the
        // state.
        e.resumoDesde = agora;
        e.pacotesRapidos = 0;
        e.pacotes = 0;
        e.maxRazaoCruzeiro = 0.0;
        e.maxEmpurrao = 0.0;
        e.maxPermitido = 0.0;
        e.maxD = 0.0;
        e.maxRazao = 0.0;
    }

    @SubscribeEvent
    public static void aoSair(PlayerEvent.PlayerLoggedOutEvent event) {
        // Frees the state so a returning player starts fresh.
        ESTADOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void aoMudarDeDimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
        ESTADOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void aoRenascer(PlayerEvent.PlayerRespawnEvent event) {
        ESTADOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppingEvent event) {
        ESTADOS.clear();
    }
}
