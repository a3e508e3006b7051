/*
 * Runs the server side of the Vigília boss: the shared boss engine calls this class through its
 * BossMecanica hooks and the phase listener, and each call is routed to a per-event Luta kept in
 * LUTAS until the event ends or goes idle. A Luta holds one EstadoFrente per front and one Jogador
 * per player. On each step it moves the shell between postos, feeds gaze rates into VigiliaRegras,
 * advances attacks and reacts to the rules' Ouvinte callbacks, some of which it defers to the next
 * step. Players the rules fix go into the static PRESOS set, and the Forge handlers cancel their
 * damage. Client state leaves as JSON effect packets, resent on change or on timers.
 */
package com.dragonminez.champions.bosses.vigilia;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.ArenaAbismo;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossFaseOuvinte;
import com.dragonminez.champions.bosses.servidor.BossMecanica;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.AjusteEncontro;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mecânica da Vigília no servidor: liga o motor de bosses ao corpo da Vigília e conduz, por
 * luta, os olhares, os golpes, o olho marcado e os jogadores fixados.
 *
 * <p>Cada entrada do motor é isolada em {@code try}: um erro na Vigília é registrado e a luta
 * segue.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VigiliaMecanica implements BossMecanica {

    /**
     * Key for registering this mechanic and the validator, and the filter that makes the phase
     * listener ignore every other boss.
     */
    public static final String BOSS_ID = "vigilia";

    /** Cor de acento da etiqueta da barra. */
    public static final int ACENTO_RGB = 0xF2DFA0;
    public static final int LUZ_RGB = 0xC4DFFF;

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /**
     * The single stateless instance handed to the engine; all per-fight state lives in the static
     * LUTAS map.
     */
    private static final VigiliaMecanica INSTANCIA = new VigiliaMecanica();
    /**
     * Fights keyed by event id: created lazily by luta() on the first birth, step or bar-phase
     * call, and removed when the event phase becomes ENCERRADO or INATIVO, or when the server
     * stops.
     */
    private static final Map<String, Luta> LUTAS = new HashMap<>();
    /**
     * One method reference is built here and registered with BossesServico at server start.
     */
    private static final BossFaseOuvinte OUVINTE = VigiliaMecanica::aoMudar;
    /**
     * Union of fixed player UUIDs across all fights, read by the three damage-cancelling handlers.
     * Entries are added only in fixou and removed by liberar, logout, login, server stop and the
     * retainAll pruning in varrer.
     */
    private static final Set<UUID> PRESOS = new HashSet<>();
    /** Folga dada aos fixados vencidos antes de a varredura soltá-los. */
    static final long FOLGA_VARREDURA_MS = 2000L;

    /** Limita o ruído do erro quando uma regra quebra a cada passo do motor. */
    private static long ultimoErroMs;
    /**
     * Counts END-phase server ticks so that varrer does its work once every 20 ticks.
     */
    private static int tiquesVarredura;

    /**
     * Runs at server start and installs both the mechanic and the phase listener; the log line
     * reports whether the optional scene and weight hooks are present.
     */
    @SubscribeEvent
    public static void subir(ServerAboutToStartEvent event) {
        BossesServico.mecanica(BOSS_ID, INSTANCIA);
        BossesServico.ouvir(OUVINTE);
        LOG.info("[Bosses] vigilia: mecânica registrada (cenas no jar: {}, peso no jar: {})",
                VigiliaPontes.temCenas(), VigiliaPontes.temPeso());
    }

    /** Registra o validador dos ajustes da Vigília no arranque. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void validador(ServerAboutToStartEvent event) {
        // HIGH priority makes this handler run before subir, which has default priority, on the
        // same start event, so the validator is already in place when the mechanic is registered.
        AjusteEncontro.validadorMecanica(BOSS_ID, VigiliaAjustes::validar);
    }

    /**
     * Clears all fights and fixed players so that nothing carries into the next server start on
     * the same JVM.
     */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        LUTAS.clear();
        PRESOS.clear();
    }

    // ===================== Ciclo do motor (em cada fase do evento) =====================

    private static void aoMudar(EventoBoss boss, BossFase de, BossFase para) {
        // Does nothing when the boss feature is off or when the event belongs to another boss.
        if (!BossesChave.ligada() || !BOSS_ID.equals(boss.bossId)) {
            return;
        }
        try {
            Luta luta = LUTAS.get(boss.id);
            // An ended or idle event closes its fight, which frees every fixed player and tells
            // the room, and then removes it from the map, so a later birth starts a fresh Luta
            // with fresh settings.
            if (para == BossFase.ENCERRADO || para == BossFase.INATIVO) {
                if (luta != null) {
                    luta.fechar();
                }
                LUTAS.remove(boss.id);
                return;
            }
            // Fora de luta os golpes em curso param e os fixados são soltos.
            if (luta != null && para != BossFase.LUTA && para != BossFase.SELANDO) {
                // Any other phase besides LUTA and SELANDO pauses an existing fight: attacks are
                // cancelled, pools are cleared and the fixed players are released. The Luta itself
                // stays in the map.
                luta.pausar(System.currentTimeMillis());
            }
        } catch (RuntimeException e) {
            falhou("aoMudar", e);
        }
    }

    /**
     * Creates the fight on first use. Only the birth, body-swap, step and bar-phase hooks go
     * through here; the other hooks use get and do nothing when no fight exists.
     */
    private static Luta luta(EventoBoss boss) {
        return LUTAS.computeIfAbsent(boss.id, id -> new Luta(boss));
    }

    /**
     * Logs at most one error per second across all fights. Errors raised inside that window are
     * dropped, not queued, so a rule that fails on every tick produces one log line per second.
     */
    private static void falhou(String onde, Throwable e) {
        long agora = System.currentTimeMillis();
        if (agora - ultimoErroMs < 1000L) {
            return;
        }
        ultimoErroMs = agora;
        LOG.error("[Bosses] vigilia: erro em {} (a luta segue)", onde, e);
    }

    // ===================== BossMecanica: falas curtas do motor =====================

    @Override
    public void aoNascer(EventoBoss boss, EventoBoss.Frente frente) {
        // Ignores bodies that are not VigiliaCorpoEntity, so another entity in the front never
        // gets configured.
        if (!BossesChave.ligada() || !(frente.corpo instanceof VigiliaCorpoEntity corpo)) {
            return;
        }
        try {
            Luta luta = luta(boss);
            luta.colocar(frente, corpo);
            // Passes the square of the rastreio setting, so a value of 64 becomes 4096.
            BossFightService.rastrear(corpo, luta.ajustes.rastreio * luta.ajustes.rastreio);
        } catch (RuntimeException e) {
            falhou("aoNascer", e);
        }
    }

    @Override
    public void aoTrocarCorpo(EventoBoss boss, EventoBoss.Frente frente, LivingEntity velho) {
        // A replacement body gets the same placement and tracking as a newborn one, so it inherits
        // the square and the current posto.
        if (!BossesChave.ligada() || !(frente.corpo instanceof VigiliaCorpoEntity novo)) {
            return;
        }
        try {
            Luta luta = luta(boss);
            luta.colocar(frente, novo);
            BossFightService.rastrear(novo, luta.ajustes.rastreio * luta.ajustes.rastreio);
        } catch (RuntimeException e) {
            falhou("aoTrocarCorpo", e);
        }
    }

    @Override
    public void passo(EventoBoss boss, EventoBoss.Frente frente, long agora) {
        // The whole per-front step runs inside one try, so an exception stops the rest of that
        // step for this front only.
        if (!BossesChave.ligada() || !(frente.corpo instanceof VigiliaCorpoEntity corpo)) {
            return;
        }
        try {
            luta(boss).passo(frente, corpo, agora);
        } catch (RuntimeException e) {
            falhou("passo", e);
        }
    }

    @Override
    public void aoFaseBarra(EventoBoss boss, EventoBoss.Frente frente, int de, int para) {
        // Only the target bar phase matters; Luta.fase ignores any value not above the current
        // rule phase.
        if (!BossesChave.ligada()) {
            return;
        }
        try {
            luta(boss).fase(frente, para, System.currentTimeMillis());
        } catch (RuntimeException e) {
            falhou("aoFaseBarra", e);
        }
    }

    @Override
    public double filtroGolpe(EventoBoss boss, EventoBoss.Frente frente, LivingEntity atacante,
                              BigDecimal dano, String motor, DamageSource fonte) {
        // Not gated by BossesChave. With no fight, a non-Vigília body or an error, the multiplier
        // is 1.0, which leaves damage unchanged.
        try {
            Luta luta = LUTAS.get(boss.id);
            if (luta == null || !(frente.corpo instanceof VigiliaCorpoEntity c)) {
                return 1.0;
            }
            return luta.filtro(c, atacante, fonte, System.currentTimeMillis());
        } catch (RuntimeException e) {
            falhou("filtroGolpe", e);
            return 1.0;
        }
    }

    @Override
    public void aoRemover(EventoBoss boss, EventoBoss.Frente frente, boolean morte) {
        // Runs only for an existing fight; the front's state is cleared but the Luta itself stays.
        try {
            Luta luta = LUTAS.get(boss.id);
            if (luta != null) {
                luta.frenteSaiu(frente, System.currentTimeMillis());
            }
        } catch (RuntimeException e) {
            falhou("aoRemover", e);
        }
    }

    // ===================== Falas do passo do motor e do gancho =====================

    @Override
    public void aoGolpe(EventoBoss boss, EventoBoss.Frente frente, String golpe, String fala) {
        // Forwards the engine's attack signals ("aviso", "fim", "quebrado"); without an open fight
        // they are dropped.
        try {
            Luta luta = LUTAS.get(boss.id);
            if (luta != null) {
                luta.golpe(frente, golpe, fala, System.currentTimeMillis());
            }
        } catch (RuntimeException e) {
            falhou("aoGolpe", e);
        }
    }

    @Override
    public boolean podeGolpear(EventoBoss boss, EventoBoss.Frente frente, long agora) {
        try {
            // A room still waiting on its intro blocks attacks. If the check throws, true is
            // returned, so a failure never freezes the boss.
            if (VigiliaPontes.salaEsperando(boss, frente.numero)) {
                return false;
            }
            Luta luta = LUTAS.get(boss.id);
            return luta == null || luta.podeGolpear(frente, agora);
        } catch (RuntimeException e) {
            falhou("podeGolpear", e);
            return true;
        }
    }

    // ===================== Presos: quem está fixado não causa dano =====================

    /** Cancela o dano exato causado por um jogador fixado. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void danoExato(ChampionsExactDamageEvent event) {
        // Returns early when nobody is fixed, so the common case costs one isEmpty check.
        if (PRESOS.isEmpty() || event.isCanceled() || !BossesChave.ligada()) {
            return;
        }
        LivingEntity alvo = event.getAttacker();
        // Cancels the exact-damage event when the attacker's UUID is in PRESOS.
        if (alvo != null && PRESOS.contains(alvo.m_20148_())) {
            event.setCanceled(true);
        }
    }

    /** Cancela o ataque cuja fonte é um jogador fixado. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent event) {
        // HIGHEST priority cancels the attack before lower-priority listeners see it. The causing
        // entity is taken from the damage source, so projectiles whose source resolves to a fixed
        // player are also stopped.
        if (PRESOS.isEmpty() || !BossesChave.ligada()) {
            return;
        }
        Entity causador = event.getSource().m_7639_();
        if (causador != null && PRESOS.contains(causador.m_20148_())) {
            event.setCanceled(true);
        }
    }

    /** Cancela o golpe corpo a corpo de um jogador fixado. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void bateu(AttackEntityEvent event) {
        // Cancels the melee attack event itself when the attacking player is fixed.
        if (PRESOS.isEmpty() || !BossesChave.ligada()) {
            return;
        }
        if (PRESOS.contains(event.getEntity().m_20148_())) {
            event.setCanceled(true);
        }
    }

    /** Quem sai do mundo é solto sem pena em todas as lutas. */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // The account string passed to soltarSemPena is the UUID's string form, which matches how
        // the rest of the class parses accounts back with UUID.fromString.
        UUID id = event.getEntity().m_20148_();
        PRESOS.remove(id);
        if (LUTAS.isEmpty()) {
            return;
        }
        long agora = System.currentTimeMillis();
        for (Luta luta : LUTAS.values()) {
            luta.regras.soltarSemPena(id.toString(), agora);
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs back in is never kept fixed from an older session.
        if (!PRESOS.isEmpty()) {
            PRESOS.remove(event.getEntity().m_20148_());
        }
    }

    /**
     * A cada 20 ticks solta os fixados vencidos de cada luta e recalcula o conjunto de presos
     * a partir dos fixados que restaram.
     */
    @SubscribeEvent
    public static void varrer(TickEvent.ServerTickEvent event) {
        // && binds tighter than ||, so this returns on the START phase, or when there are no fixed
        // players and no fights.
        if (event.phase != TickEvent.Phase.END || PRESOS.isEmpty() && LUTAS.isEmpty()) {
            return;
        }
        // Example: the counter reaches 20 on the twentieth END tick, resets to 0 and runs the
        // sweep, so the sweep runs about once a second at 20 ticks per second.
        if (++tiquesVarredura < 20) {
            return;
        }
        tiquesVarredura = 0;
        try {
            long agora = System.currentTimeMillis();
            Set<UUID> presos = new HashSet<>();
            for (Luta luta : LUTAS.values()) {
                // Fixed players past their end time by more than FOLGA_VARREDURA_MS are released
                // without penalty, covering those whose front stopped stepping.
                for (String conta : luta.regras.fixados().vencidos(agora, FOLGA_VARREDURA_MS)) {
                    luta.regras.soltarSemPena(conta, agora);
                }
                // Rebuilds the set of still-fixed accounts; strings that do not parse as UUIDs are
                // skipped.
                for (String conta : luta.regras.fixados().contas()) {
                    try {
                        presos.add(UUID.fromString(conta));
                    } catch (IllegalArgumentException ignorado) {
                    }
                }
                // Lets the fixed-player store run its own time-based cleanup after the releases
                // above.
                luta.regras.fixados().varrer(agora);
            }
            // retainAll only removes entries: a UUID leaves PRESOS once no fight lists it as
            // fixed, and new entries come only from fixou.
            PRESOS.retainAll(presos);
        } catch (RuntimeException e) {
            falhou("varrer", e);
        }
    }

    // ===================== Provas (/admvigilia) =====================
    // Sempre na primeira luta aberta. Bloqueios voltam como mensagem.

    private static Luta provaLuta() {
        // Returns the first value in HashMap iteration order; with several open fights, that order
        // decides which one the admin commands act on.
        for (Luta luta : LUTAS.values()) {
            return luta;
        }
        return null;
    }

    /**
     * Each prova command returns a message rather than throwing, so a missing fight is reported as
     * text.
     */
    public static String provaFase(int fase) {
        Luta luta = provaLuta();
        return luta == null ? "nenhuma luta da Vigília aberta" : luta.provaFase(fase);
    }

    public static String provaGolpe(String id) {
        Luta luta = provaLuta();
        return luta == null ? "nenhuma luta da Vigília aberta" : luta.provaGolpe(id);
    }

    public static String provaStatus() {
        Luta luta = provaLuta();
        return luta == null ? "nenhuma luta da Vigília aberta" : luta.provaStatus(System.currentTimeMillis());
    }

    // ===================== A luta =====================

    private static final class Jogador {
        /**
         * Per-player state inside one fight, created on first sight by jogador() and kept until
         * the fight ends.
         */
        final UUID id;
        EventoBoss.Frente frente;
        /**
         * Last step time at which the player appeared in a front's list; fixados() uses it to tell
         * a player who moved to another front from one who left.
         */
        long vistoMs;
        /**
         * meuMs, meuVista and meuFixado remember the last vig_meu packet so meu() can skip
         * unchanged resends.
         */
        long meuMs;
        long cfgMs;
        /**
         * Anchor point where the player was fixed; fixados() pulls them back here when they drift
         * too far.
         */
        double ancX;
        double ancY;
        double ancZ;
        boolean meuVista;
        /**
         * Fixed-until time last sent in vig_meu; a change forces a resend.
         */
        long meuFixado;
        /**
         * Time of the last hit-feedback packet, used to throttle it to one per ACERTO_MS.
         */
        long acertoMs;
        /** Cache da linha de visão por olho (18 = centro). */
        final long[] visadaAte = new long[19];
        /**
         * visada holds the cached line-of-sight result for each eye index 0..17 plus the centre at
         * 18, and visadaAte holds when each entry expires, so any olho passed to aVista must stay
         * below 19.
         */
        final boolean[] visada = new boolean[19];

        Jogador(UUID id) {
            this.id = id;
        }
    }

    /** Aviso de "levantar" mostrado a quem está perto de um fixado: nome dele e se já agachou. */
    private record Anel(String nome, int forca) {
    }

    /**
     * Per-front state, created on demand by estado() and dropped when the fight closes; frenteSaiu
     * clears its attacks but keeps the object.
     */
    private static final class EstadoFrente {
        String golpeMotor;
        VigiliaGolpes.Golpe seq;
        VigiliaGolpes.Marcado marcado;
        final List<VigiliaGolpes.Poca> pocas = new ArrayList<>();
        final Map<UUID, Anel> aneis = new HashMap<>();
        /**
         * Index into ajustes.postos and NOMES_POSTO: 0 to 2 are the rotating posts, and 3 is the
         * one used from rule phase 3 onward.
         */
        int posto;
        /**
         * -1 while no journey is under way; otherwise the posto being travelled to.
         */
        int destino = -1;
        /**
         * Start time of the current journey, and 0 when still; several checks treat a non-zero
         * value as a busy front.
         */
        long viagemIni;
        long proximaTroca;
        /** Até quando a cena própria desta frente segura golpes novos. */
        long linhaAte;
        /**
         * Last time and version at which this front sent the full config; a mismatch with
         * Luta.cfgVersao forces a resend to everyone. Starting at 0 against the fight's 1 makes
         * the first step send it.
         */
        long cfgMs;
        int cfgVersao;
        /**
         * Last clock packet time and the state hash it carried; -1 together with time 0 makes the
         * first step send.
         */
        long relogioMs;
        int relogioChave = -1;
        /**
         * Last time the marked-eye charge was broadcast, which throttles it to one per
         * ajustes.cargaMs.
         */
        long cargaMs;
        /**
         * Next time the shell spin is recomputed, at least one second apart.
         */
        long giroMs;
        /**
         * Centre at the start of a journey, used as the interpolation origin.
         */
        double deX;
        double deY;
        double deZ;
        /**
         * Flipped before each sweep attack, so consecutive sweeps come from alternate sides.
         */
        boolean ladoVarredura;
        boolean olharTotal;
        /**
         * Attack id and start time of the last engine clip, fed to VigiliaPesoGiro to weight the
         * shell spin.
         */
        String clipe;
        long clipeMs;
    }

    /**
     * One fight: it owns the rules, the per-front and per-player state, and implements both the
     * rules' listener and the attack executor. Attack stages call back into etapa during avancar,
     * which relies on fAgora, cAgora and alvosAgora set earlier in the same step.
     */
    private static final class Luta implements VigiliaRegras.Ouvinte, VigiliaGolpes.Executor {
        final EventoBoss ev;
        /**
         * Settings are read once when the fight is created; changes made during the fight reach
         * only later fights.
         */
        final VigiliaAjustes ajustes = VigiliaAjustes.atuais();
        final VigiliaRegras regras;
        /**
         * Insertion-ordered, so iteration follows the order in which players were first seen.
         */
        final Map<UUID, Jogador> jogadores = new LinkedHashMap<>();
        final Map<Integer, EstadoFrente> frentes = new HashMap<>();
        final Random sorteio;
        final int semente;
        final VigiliaOlhar.Farol farol;

        /** Índice do centro do corpo na cache de visada. */
        static final int FONTE_CENTRO = 18;
        /**
         * End time of a blind-triggered opening, set by the deferred rodaFechada action or when
         * the total gaze closes. cega reads it once and resets it to 0.
         */
        long expostaAte;
        double pracaX;
        double pracaY;
        double pracaZ;
        boolean temPraca;
        /**
         * Time of the last fight-wide update; several fronts stepping with the same agora run that
         * part only once.
         */
        long ultimoEventoMs;
        /**
         * Bumped when the fight starts or changes phase; each front compares it with its own copy
         * to force a config resend.
         */
        int cfgVersao = 1;
        /**
         * Actions queued by rule callbacks and run at the start of the next fight-wide update,
         * outside the rules' own computation.
         */
        final List<Runnable> depois = new ArrayList<>();
        /**
         * Scratch buffers reused on every call to avoid allocation: the beam spot (4 values), the
         * shadow output, and a spare 3-vector.
         */
        final double[] farolMancha = new double[4];
        final double[] sombraSaida = new double[4];
        final double[] vetor3 = new double[3];
        /** A frente, o corpo e os alvos do passo em curso, usados pelas etapas dos golpes. */
        EventoBoss.Frente fAgora;
        VigiliaCorpoEntity cAgora;
        List<ServerPlayer> alvosAgora = List.of();

        /**
         * The seed comes from the event id's hash, so the same event always gets the same seed,
         * and with it the same random sequence and beam layout.
         */
        Luta(EventoBoss ev) {
            this.ev = ev;
            this.semente = ev.id.hashCode();
            // Example: a semente of 5 seeds the Random with 5 * 31 + 7 = 162; the long multiply
            // keeps it from wrapping as an int.
            this.sorteio = new Random(semente * 31L + 7L);
            this.regras = new VigiliaRegras(ajustes, this);
            // A private copy of the beam so that farol.trocar on a phase change does not alter the
            // shared settings object.
            this.farol = ajustes.farol.copia(0);
            try {
                // The square comes from the map point when one exists; lookup failures, including
                // missing classes, are swallowed, and colocar then derives the square from the
                // body.
                AbismoMapa.Ponto centro = AbismoMapa.ponto("centro_praca");
                if (centro != null) {
                    pracaX = centro.x();
                    pracaY = centro.y();
                    pracaZ = centro.z();
                    temPraca = true;
                }
            } catch (RuntimeException | LinkageError ignorado) {
            }
            try {
                // Sets the fight-wide ambience (front -1) at creation; a failure there is ignored.
                ArenaAbismo.ambiente(ev, -1, "vigilia_vigia", 1f, 4000);
            } catch (RuntimeException ignorado) {
            }
        }

        /**
         * Creates the front state on first access, so every caller gets a non-null state.
         */
        EstadoFrente estado(EventoBoss.Frente frente) {
            return frentes.computeIfAbsent(frente.numero, n -> new EstadoFrente());
        }

        /** O corpo nasceu (ou trocou): ancora na praça e põe a casca no posto. */
        void colocar(EventoBoss.Frente frente, VigiliaCorpoEntity c) {
            // Runs on birth, on body swap, and from passo when the body has not been placed yet.
            EstadoFrente fr = estado(frente);
            if (!temPraca) {
                // Sem ponto no mapa, a praça é deduzida da posição do corpo.
                double[] base = ajustes.postos[0];
                // Example: body at (100, 70, 100) with postos[0] = (0, 10, 0) gives a square at
                // (100, 65, 100). Only the first body without a map point sets it; later bodies
                // reuse it.
                pracaX = c.m_20185_() - base[0];
                pracaY = c.m_20186_() + 5.0 - base[1];
                pracaZ = c.m_20189_() - base[2];
                temPraca = true;
            }
            c.configurar(pracaX, pracaY, pracaZ, farol, semente, ajustes.olhoCaixa);
            c.configurarNoAr(ajustes.noAr, ajustes.noArOlhoFolga, ajustes.noArCascaFolga,
                    ajustes.noArPupilaFolga, ajustes.noArOlhoCaixa, ajustes.nucleoFase4);
            c.configurarGiro(VigiliaAjustes.giroAgora(ajustes.giro()));
            // From rule phase 3 onward a new body goes straight to post 3 instead of travelling
            // there.
            if (regras.fase() >= 3) {
                fr.posto = 3;
            }
            // Placing clears any journey, so a swapped body never resumes its predecessor's
            // travel.
            double[] p = ajustes.postos[fr.posto];
            fr.viagemIni = 0L;
            fr.destino = -1;
            c.colocarCentro(pracaX + p[0], pracaY + p[1], pracaZ + p[2]);
            espelhar(fr, c);
            // Advances the body to the fight clock at once, so it does not show a stale pose until
            // the next step.
            c.passoServidor(regras.tLuta(System.currentTimeMillis()));
        }

        /** Copia o estado das regras para o corpo. */
        private void espelhar(EstadoFrente fr, VigiliaCorpoEntity c) {
            // estado packs two flags: bit 1 for exposed, bit 2 for total gaze, so both on gives 3.
            c.fase(regras.fase());
            c.olhos(regras.mascaraFechados());
            c.marcado(fr.marcado != null ? fr.marcado.olho : -1);
            c.estado((regras.exposta() ? 1 : 0) | (fr.olharTotal ? 2 : 0));
            c.t0(regras.t0());
        }

        private void viajar(EventoBoss.Frente frente, EstadoFrente fr,
                            VigiliaCorpoEntity c, int destino, long agora) {
            // Ignores requests for the current posto and any request made while a journey is
            // already under way.
            if (destino == fr.posto || fr.viagemIni != 0L) {
                return;
            }
            // The journey starts from the body's current centre, so an interrupted placement still
            // travels smoothly.
            Vec3 onde = c.centro();
            fr.deX = onde.f_82479_;
            fr.deY = onde.f_82480_;
            fr.deZ = onde.f_82481_;
            fr.destino = destino;
            fr.viagemIni = agora;
            // The travel scene keeps the front from starting new attacks for viagemMs.
            cenaPropria(frente, fr, "vigilia_desloca", ajustes.viagemMs, agora);
            somFrente(frente, "halloween_fantasma_passagem", 0.8f, 0.6f);
        }

        private void passoDoPosto(EventoBoss.Frente frente, EstadoFrente fr,
                                  VigiliaCorpoEntity c, boolean trocaLivre, long agora) {
            // While travelling, the body is only moved; the next-swap timer restarts once it
            // arrives.
            if (fr.viagemIni != 0L) {
                double prog = ajustes.viagemMs <= 0L ? 1.0
                        : Math.min(1.0, (agora - fr.viagemIni) / (double) ajustes.viagemMs);
                // Smoothstep easing: prog 0.25 gives 0.15625, prog 0.5 gives 0.5, prog 1 gives 1.
                // A viagemMs of 0 or less jumps straight to the end.
                double t = prog * prog * (3.0 - 2.0 * prog);
                double[] p = ajustes.postos[fr.destino];
                c.colocarCentro(
                        fr.deX + (pracaX + p[0] - fr.deX) * t,
                        fr.deY + (pracaY + p[1] - fr.deY) * t,
                        fr.deZ + (pracaZ + p[2] - fr.deZ) * t);
                // On arrival the destination becomes the posto, and the next swap is due trocaMs
                // later.
                if (prog >= 1.0) {
                    fr.posto = fr.destino;
                    fr.destino = -1;
                    fr.viagemIni = 0L;
                    fr.proximaTroca = agora + ajustes.trocaMs;
                }
                return;
            }
            // Na fase final a casca vai ao zênite; antes disso alterna entre os três postos.
            if (regras.fase() >= 3) {
                if (fr.posto != 3) {
                    viajar(frente, fr, c, 3, agora);
                }
            } else {
                // The first step in phases 0 to 2 only schedules the first swap.
                if (fr.proximaTroca == 0L) {
                    fr.proximaTroca = agora + ajustes.trocaMs;
                }
                if (trocaLivre && agora >= fr.proximaTroca) {
                    // Adds 1 or 2 modulo 3, so the shell never stays put: from post 0 it goes to 1
                    // or 2, from post 2 to 0 or 1.
                    viajar(frente, fr, c, (fr.posto + 1 + sorteio.nextInt(2)) % 3, agora);
                }
            }
        }

        // ---- passo do motor ----

        void passo(EventoBoss.Frente frente, VigiliaCorpoEntity c, long agora) {
            EstadoFrente fr = estado(frente);
            // Covers bodies that reached the step without a birth or swap call.
            if (!c.colocado) {
                colocar(frente, c);
            }
            // O giro da casca é reajustado uma vez por segundo.
            if (agora >= fr.giroMs) {
                fr.giroMs = agora + 1000L;
                c.configurarGiro(VigiliaAjustes.giroAgora(c.giroRegras()));
            }
            // A room still running its intro blocks the start of the fight and counts as not
            // active.
            boolean esperaUI = VigiliaPontes.salaEsperando(ev, frente.numero);
            boolean emLuta = ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO;
            // Every listed player gets a Jogador record and a visit time, while only those passing
            // podeApanhar become targets.
            List<ServerPlayer> elenco = EncontroPublico.elenco(frente);
            List<ServerPlayer> apanha = new ArrayList<>(elenco.size());
            for (ServerPlayer sp : elenco) {
                Jogador pj = jogador(sp);
                pj.frente = frente;
                pj.vistoMs = agora;
                if (podeApanhar(sp)) {
                    apanha.add(sp);
                }
            }
            // The fight clock starts once, when VigiliaRegras.podeComecar accepts the phase, the
            // intro state, the revelation end time and at least one catchable player; the version
            // bump resends the config.
            if (!regras.comecou() && VigiliaRegras.podeComecar(emLuta, esperaUI,
                    VigiliaPontes.temCenas(), VigiliaPontes.revelacaoFimMs(ev, frente.numero),
                    agora, !apanha.isEmpty())) {
                regras.comecar(agora);
                cfgVersao++;
            }
            // O que vale para a luta inteira roda uma vez por instante, não uma vez por frente.
            if (agora != ultimoEventoMs) {
                ultimoEventoMs = agora;
                // The queue is copied and cleared before running, so actions queued while these
                // run wait for the next update, and one failing action does not stop the rest.
                if (!depois.isEmpty()) {
                    List<Runnable> pendentes = new ArrayList<>(depois);
                    depois.clear();
                    for (Runnable acao : pendentes) {
                        try {
                            acao.run();
                        } catch (RuntimeException e) {
                            falhou("depois", e);
                        }
                    }
                }
                // Rule time only advances in LUTA or SELANDO; ev.aberto is passed through.
                if (emLuta) {
                    regras.passo(agora, ev.aberto);
                }
                // The prova phase driver only runs while an admin target phase is set.
                if (VigiliaProva.LIGADA && provaAlvo >= 0) {
                    provaPasso(agora);
                }
            }
            // Fight time in the rules' units, shared by the body, the beam and the debris shadow
            // for this step.
            double tLuta = regras.tLuta(agora);
            // Being in a scene counts only after this front's own scene hold has expired.
            boolean numaCena = EncontroPublico.emCena(frente) && agora >= fr.linhaAte;
            boolean emCanal = VigiliaRegras.lutaAtiva(regras.comecou(), emLuta, esperaUI);
            // Só troca de posto com a frente livre: luta ativa, fora de cena, boss fechado e
            // nenhum golpe em curso.
            boolean ocioso = emCanal && !numaCena && !ev.aberto && fr.golpeMotor == null
                    && fr.seq == null && fr.marcado == null;
            // Posts only change when ocioso is true; otherwise a pending swap waits, though a
            // journey already started still completes.
            passoDoPosto(frente, fr, c, ocioso, agora);
            espelhar(fr, c);
            // The spin weight follows the last clip's age only when the in-air mode is on.
            if (ajustes.noAr) {
                c.pesoGiroAlvo(VigiliaPesoGiro.peso(fr.clipe, agora - fr.clipeMs));
            }
            c.passoServidor(tLuta);

            // Captured for etapa, which the attack executor calls back without front arguments.
            fAgora = frente;
            cAgora = c;
            alvosAgora = apanha;

            // Checks a pending admin attack request before the attacks advance.
            if (VigiliaProva.LIGADA && provaPedido != null) {
                provaGolpePasso(frente, fr, c, agora);
            }
            // Numa cena ou fora da luta ativa o golpe em curso é cancelado.
            if (fr.seq != null && (numaCena || !emCanal)) {
                // Cancels the mechanic's own sequence; the marked eye is separate and is handled
                // by passoDoMarcado.
                cancelarGolpe(frente, fr, agora);
            }
            // Gaze, attacks and pool expiry run only while the fight is active; the fixed-player
            // and network handling below run on every step.
            if (emCanal) {
                olhar(frente, fr, c, elenco, apanha, numaCena, tLuta, agora);
                golpes(frente, fr, c, apanha, tLuta, agora);
                // Drops pools whose end time has passed.
                if (!fr.pocas.isEmpty()) {
                    fr.pocas.removeIf(p -> agora >= p.fimMs());
                }
            }
            // Runs even outside the active fight, so fixed players get released when the fight
            // stops.
            fixados(frente, fr, elenco, emCanal, agora);
            rede(frente, fr, c, elenco, agora);
        }

        /**
         * Creates a Jogador on first sight, keyed by the player's UUID.
         */
        Jogador jogador(ServerPlayer sp) {
            return jogadores.computeIfAbsent(sp.m_20148_(), Jogador::new);
        }

        /**
         * All six checks must pass, including not downed, fighting in the room, not arriving and
         * not spared.
         */
        private static boolean podeApanhar(ServerPlayer sp) {
            return sp.m_6084_() && !sp.m_5833_()
                    && !EstadoCaido.caido(sp)
                    && SalaServico.lutando(sp)
                    && !VigiliaPontes.chegando(sp) && !VigiliaPontes.poupado(sp);
        }

        /**
         * Para cada jogador apanhável e não fixado, soma a taxa de olhar do farol, das poças,
         * do olho marcado e do olhar total e a entrega às regras.
         */
        private void olhar(EventoBoss.Frente frente, EstadoFrente fr, VigiliaCorpoEntity c,
                           List<ServerPlayer> naSala, List<ServerPlayer> apanha,
                           boolean numaCena, double tLuta, long agora) {
            int fase = regras.fase();
            int rodaViva = regras.rodaViva();
            int destrocos = VigiliaOlhar.quantosDestrocos(ajustes.destrocos, fase);
            // solo is true with zero or one catchable player and is passed on to the rules.
            boolean solo = apanha.size() <= 1;
            // The beam needs a living wheel, a shell that is not exposed and no scene.
            boolean farolVivo = rodaViva >= 0 && !regras.exposta() && !numaCena;
            // The rates are reciprocals of fill times; the Math.max(1, ...) guards keep a zero
            // setting from dividing by zero. Example: a pocaFixaMs of 2000 gives 1000 / 2000 =
            // 0.5.
            double vigiaSolto = 1.0 / ajustes.farolFixaSeg(fase);
            double pocaSolta = 1000.0 / Math.max(1L, ajustes.pocaFixaMs);
            double marcadoTeste = 1000.0 / Math.max(1L, ajustes.marcadoTestemunhadoMs);
            double totalSolto = 1000.0 / Math.max(1L, ajustes.totalFixaMs);
            // The marked eye counts only once its start time has passed.
            VigiliaGolpes.Marcado marca = fr.marcado != null && agora >= fr.marcado.inicia
                    ? fr.marcado : null;
            // The total gaze applies only while its sequence reports it is lit.
            boolean totalAceso = fr.seq instanceof VigiliaGolpes.OlharTotal ot && ot.aceso(agora);
            int cavando = 0;
            Vec3 centro = c.centro();
            for (ServerPlayer sp : naSala) {
                String conta = sp.m_20149_();
                // Non-catchable and already fixed players still report a rate of 0, so the rules
                // can drain them.
                if (!apanha.contains(sp) || regras.fixado(conta)) {
                    regras.olhar(conta, 0.0, solo, agora);
                    continue;
                }
                Jogador pj = jogador(sp);
                double taxa = 0.0;
                double px = sp.m_20185_();
                double py = sp.m_20186_();
                double pz = sp.m_20189_();
                // Beam and sight tests aim at chest height, half the player's height above their
                // feet.
                double peitoY = py + sp.m_20206_() * 0.5;
                // O farol de cada olho aberto da roda viva.
                if (farolVivo) {
                    // Stops scanning eyes as soon as the beam rate is reached, saving
                    // line-of-sight work.
                    for (int j = 0; j < VigiliaForma.N[rodaViva] && taxa < vigiaSolto; j++) {
                        int olho = VigiliaForma.BASE[rodaViva] + j;
                        if (!regras.aberto(olho)) {
                            continue;
                        }
                        VigiliaOlhar.mancha(farol, fase, rodaViva, j, tLuta, semente,
                                pracaX, pracaY, pracaZ, farolMancha);
                        double[] aba = c.olhoMundo(olho);
                        if (VigiliaNoAr.veFarol(ajustes, farol, aba[0], aba[1], aba[2],
                                farolMancha[0], farolMancha[1], farolMancha[2], farolMancha[3],
                                px, peitoY, pz) && aVista(sp, pj, olho, aba[0], aba[1], aba[2],
                                destrocos, tLuta, agora)) {
                            // Whatever the source, taxa ends as the largest applicable rate: the
                            // pool, marked and total checks only raise it.
                            taxa = vigiaSolto;
                        }
                    }
                }
                // As poças das lágrimas.
                if (taxa < pocaSolta) {
                    // Any one live pool containing the player is enough.
                    for (VigiliaGolpes.Poca p : fr.pocas) {
                        if (agora < p.fimMs() && p.dentro(px, py, pz)) {
                            taxa = pocaSolta;
                            break;
                        }
                    }
                }
                // O olho marcado: conta quem o encara com ele à vista.
                if (marca != null && regras.aberto(marca.olho)) {
                    // The player counts only if they face the marked pupil within marcadoAngulo
                    // and have it in view.
                    double[] pupila = c.olhoMundo(marca.olho);
                    Vec3 olhos = sp.m_146892_();
                    Vec3 mira = sp.m_20252_(1.0F);
                    if (VigiliaOlhar.encara(mira.f_82479_, mira.f_82480_, mira.f_82481_,
                            olhos.f_82479_, olhos.f_82480_, olhos.f_82481_,
                            pupila[0], pupila[1], pupila[2], ajustes.marcadoAngulo)
                            && aVista(sp, pj, marca.olho, pupila[0], pupila[1], pupila[2],
                            destrocos, tLuta, agora)) {
                        // cavando counts the players staring this step and drives the marked-eye
                        // charge.
                        cavando++;
                        marca.encarou(conta, agora);
                        taxa = Math.max(taxa, marcadoTeste);
                    }
                }
                // O olhar total pega quem tem o centro do corpo à vista.
                if (totalAceso && taxa < totalSolto && aVista(sp, pj, FONTE_CENTRO,
                        centro.f_82479_, centro.f_82480_, centro.f_82481_, destrocos, tLuta, agora)) {
                    // The total gaze only needs the body centre in view, not facing it.
                    taxa = totalSolto;
                }
                // Reports the final rate for this player; players outside naSala get no call here.
                regras.olhar(conta, taxa, solo, agora);
            }
            // The marked eye advances once per front step, after all players were counted.
            if (marca != null) {
                passoDoMarcado(frente, fr, c, marca, cavando, apanha, destrocos, tLuta, agora);
            }
        }

        /**
         * Linha de visão do ponto (ex, ey, ez) até os olhos do jogador: destroços em órbita e a
         * casca tapam; o raio contra blocos fica em cache por farolVisadaMs.
         */
        private boolean aVista(ServerPlayer sp, Jogador pj, int olho, double ex, double ey, double ez,
                               int destrocos, double tLuta, long agora) {
            // The view test targets the player's eye position.
            Vec3 onde = sp.m_146892_();
            // Orbiting debris blocks the view first; this check is not cached.
            if (destrocos > 0 && VigiliaOlhar.naSombra(ajustes.orbita, destrocos, tLuta,
                    semente, pracaX, pracaY, pracaZ, ex, ey, ez,
                    onde.f_82479_, onde.f_82480_, onde.f_82481_, sombraSaida)) {
                return false;
            }
            // With in-air mode and body occlusion enabled, the body's own hit shape can hide the
            // point. The centre index passes -1 so that no eye is excluded.
            if (ajustes.noAr && ajustes.noArCorpoTapa && cAgora != null && cAgora.noAr()
                    && cAgora.acerto().tapa(ex, ey, ez, onde.f_82479_, onde.f_82480_, onde.f_82481_,
                    olho < FONTE_CENTRO ? olho : -1, ajustes.noArPupilaFolga)) {
                return false;
            }
            // Reuses the block raycast result until farolVisadaMs expires; the debris and body
            // checks above run every call.
            if (agora < pj.visadaAte[olho]) {
                return pj.visada[olho];
            }
            // Both chunks must be loaded before raycasting, so the clip never loads chunks.
            ServerLevel mundo = sp.m_284548_();
            boolean visto;
            // Sem os dois chunks carregados não há visada.
            if (mundo.m_7232_((int) Math.floor(ex) >> 4, (int) Math.floor(ez) >> 4)
                    && mundo.m_7232_(sp.m_20183_().m_123341_() >> 4, sp.m_20183_().m_123343_() >> 4)) {
                // A block-collider raycast that ignores fluids; the point counts as seen only when
                // nothing is hit.
                visto = mundo.m_45547_(new ClipContext(
                        new Vec3(ex, ey, ez), onde,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, sp))
                        .m_6662_() == HitResult.Type.MISS;
            } else {
                visto = false;
            }
            // The result is cached even when it is a chunk miss, so an unloaded chunk hides the
            // point for farolVisadaMs.
            pj.visada[olho] = visto;
            pj.visadaAte[olho] = agora + ajustes.farolVisadaMs;
            return visto;
        }

        // ---- A casca e o filtro de dano ----

        /** O corpo levou um golpe: num olho aberto conta o olho, senão vale o multiplicador da pupila. */
        double filtro(VigiliaCorpoEntity c, LivingEntity atacante, DamageSource fonte, long agora) {
            // Fills pontoAcerto and returns the eye index hit, or a negative value.
            int olho = VigiliaAlcance.acertoDoGolpe(c, atacante, fonte, pontoAcerto);
            // Hit feedback goes only to players in in-air mode, and only when a hit point was
            // found; a NaN x means none.
            if (ajustes.noAr && atacante instanceof ServerPlayer sp && !Double.isNaN(pontoAcerto[0])) {
                retornoDoAcerto(sp, olho >= 0 && regras.aberto(olho) ? olho : -1, agora);
            }
            // A hit on an open eye counts toward closing it and uses olhoMult; a closed eye falls
            // through to the pupil multiplier.
            if (olho >= 0 && regras.aberto(olho)) {
                // Non-player attackers count with an empty account; the fighter count is at least
                // 1.
                String conta = atacante instanceof ServerPlayer quem ? quem.m_20149_() : "";
                regras.golpeNoOlho(olho, conta, Math.max(1, ContaServidor.lutadores(ev)), agora);
                return ajustes.olhoMult;
            }
            // Example: pupilaMult 0.5 with the boss open and pupilaMultExposta 2.0 gives 1.0. From
            // phase 3 pupilaMultFase3 replaces pupilaMult.
            return (regras.fase() >= 3 ? ajustes.pupilaMultFase3 : ajustes.pupilaMult)
                    * (ev.aberto ? ajustes.pupilaMultExposta : 1.0);
        }

        /** Onde o golpe entrou (mundo) e o tipo de acerto. */
        final double[] pontoAcerto = new double[4];
        /**
         * Minimum gap in ms between hit-feedback packets for one player.
         */
        static final long ACERTO_MS = 90;

        private void retornoDoAcerto(ServerPlayer sp, int olho, long agora) {
            Jogador pj = jogador(sp);
            // Hits arriving within 90 ms of the last packet send nothing.
            if (agora - pj.acertoMs < ACERTO_MS) {
                return;
            }
            pj.acertoMs = agora;
            JsonObject x = new JsonObject();
            // Coordinates are rounded to two decimals, so 12.3456 is sent as 12.35.
            x.addProperty("px", Math.round(pontoAcerto[0] * 100.0) / 100.0);
            x.addProperty("py", Math.round(pontoAcerto[1] * 100.0) / 100.0);
            x.addProperty("pz", Math.round(pontoAcerto[2] * 100.0) / 100.0);
            // tipo is 0 for an open-eye hit; otherwise it is the hit kind from pontoAcerto[3],
            // with 0 mapped to 1.
            x.addProperty("tipo", olho >= 0 ? 0 : ((int) pontoAcerto[3] == 0 ? 1 : (int) pontoAcerto[3]));
            x.addProperty("olho", olho);
            // Sent only to the hitting player.
            fx(List.of(sp), "vig_acerto", agora, 0L, x);
        }

        /**
         * Returns the first live Vigília body across fronts, or null.
         */
        private VigiliaCorpoEntity umCorpo() {
            for (EventoBoss.Frente f : ev.frentes.values()) {
                if (f.corpo instanceof VigiliaCorpoEntity c && c.m_6084_()) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Searches every front's list; an empty or null account returns null without a search.
         */
        private ServerPlayer jogadorDe(String conta) {
            if (conta == null || conta.isEmpty()) {
                return null;
            }
            for (EventoBoss.Frente f : ev.frentes.values()) {
                for (ServerPlayer sp : EncontroPublico.elenco(f)) {
                    if (sp.m_20149_().equals(conta)) {
                        return sp;
                    }
                }
            }
            return null;
        }

        /**
         * Called during the rules' own computation; the effects run at the next fight-wide update,
         * carrying this agora.
         */
        @Override
        public void olhoFechou(int olho, String quem, int lutadores, long agora) {
            // Adiado para o próximo passo, fora da conta das regras.
            depois.add(() -> olhoFechouDepois(olho, quem, lutadores, agora));
        }

        /**
         * Posture damage is split by the fighter count: with 4 fighters each closed eye deals
         * 0.251.
         */
        private void olhoFechouDepois(int olho, String quem, int lutadores, long agora) {
            VigiliaCorpoEntity c = umCorpo();
            if (c != null) {
                ContaServidor.ferirPostura(c, 1.0 / lutadores + 0.001, "olho");
            }
            String quemNome = "";
            ServerPlayer sp = jogadorDe(quem);
            if (sp != null) {
                quemNome = sp.m_36316_().getName();
                // The closer is looked up again at run time; one who has left gets no name and no
                // role credit.
                ContaServidor.papel(ev, sp, "olho", ajustes.olhoPapel);
            }
            fxOlho(olho, "fecha", quemNome, agora);
            somSala("halloween_vidro_trinca", 0.9f, 1.2f);
            // Olho marcado fechado: postura extra, papel para quem o encarou, fim do marcado.
            for (EventoBoss.Frente f : ev.frentes.values()) {
                // Fronts whose marked eye is the one that closed get extra posture damage and
                // starer credit, then their marked eye ends.
                EstadoFrente fg = frentes.get(f.numero);
                if (fg == null || fg.marcado == null || fg.marcado.olho != olho) {
                    continue;
                }
                if (c != null && ajustes.marcadoPosturaExtra > 0.0) {
                    ContaServidor.ferirPostura(c, ajustes.marcadoPosturaExtra, "olho_marcado");
                }
                // Only accounts that stared for at least marcadoEncarouMs earn the role.
                for (String conta : fg.marcado.premiados(ajustes.marcadoEncarouMs)) {
                    ServerPlayer quem2 = jogadorDe(conta);
                    if (quem2 != null) {
                        ContaServidor.papel(ev, quem2, "encarou", ajustes.marcadoPapel);
                    }
                }
                // alerta=true also sends the marked cancel effect to that front.
                fimDoMarcado(f, fg, agora, true);
            }
        }

        /**
         * Reopening is only an effect; the room sees it on all fronts.
         */
        @Override
        public void olhoAbriu(int olho, long agora) {
            fxOlho(olho, "abre", "", agora);
        }

        /**
         * With cegaMs at 0 or less nothing is queued and the wheel closing does not open the boss
         * here.
         */
        @Override
        public void rodaFechada(int roda, long agora) {
            // A abertura do boss fica para o próximo passo.
            if (ajustes.cegaMs > 0L) {
                // Runs at the next update; if the boss is already open by then, neither the window
                // nor the opening is set.
                depois.add(() -> {
                    if (!ev.aberto) {
                        expostaAte = System.currentTimeMillis() + ajustes.cegaMs;
                        ContaServidor.abrir(ev, ajustes.cegaMs);
                    }
                });
            }
        }

        /**
         * Called when the shell goes blind: every marked eye ends and, for a real eye (olho ≥ 0),
         * each front gets a blind scene hold.
         */
        @Override
        public void cega(int olho, long agora) {
            for (EventoBoss.Frente f : ev.frentes.values()) {
                EstadoFrente fr = estado(f);
                if (fr.marcado != null) {
                    fimDoMarcado(f, fr, agora, true);
                }
                // olho below 0 skips the scenes and the room alert but still sends the effect,
                // label and sounds.
                if (olho >= 0) {
                    cenaPropria(f, fr, "vigilia_cega", 2400L, agora);
                }
            }
            fxOlho(-1, "cega", "", agora);
            // Uses the queued exposure end when it lies in the future, else abertoPadraoMs;
            // resetting it makes each value count once.
            long ate = expostaAte > agora ? expostaAte : agora + abertoPadraoMs();
            expostaAte = 0L;
            // Example: expostaAte at agora + 4000 shows the label for 4000 ms; without it the
            // default window, 6000 ms, is used.
            etiqueta("bosses.vigilia.tag_exposta", agora, ate - agora);
            if (olho >= 0) {
                alertaSala("bosses.vigilia.alerta.cega", agora, 2600L);
            }
            somSala("halloween_vidro_trinca_grande", 1.0f, 0.8f);
            somSala("halloween_boom_sub", 0.8f, 1.0f);
        }

        /**
         * Mirrors cega: recovery scenes for a real eye, then the label is switched off with a
         * duration of 0.
         */
        @Override
        public void recobra(int olho, long agora) {
            if (olho >= 0) {
                for (EventoBoss.Frente f : ev.frentes.values()) {
                    cenaPropria(f, estado(f), "vigilia_recobra", 1800L, agora);
                }
            }
            fxOlho(-1, "recobra", "", agora);
            etiqueta("bosses.vigilia.tag_exposta", agora, 0L);
            somSala("halloween_riser_tensao", 0.7f, 1.3f);
        }

        /**
         * A fixed account not found in any front is released at once, so PRESOS never holds an
         * absent player.
         */
        @Override
        public void fixou(String conta, long ate, boolean extra, long agora) {
            ServerPlayer sp = jogadorDe(conta);
            if (sp == null) {
                regras.soltarSemPena(conta, agora);
                return;
            }
            Jogador pj = jogador(sp);
            // Stores the anchor that fixados() pulls the player back to.
            pj.ancX = sp.m_20185_();
            pj.ancY = sp.m_20186_();
            pj.ancZ = sp.m_20189_();
            PRESOS.add(sp.m_20148_());
            // The alert lasts until the fixed end time; meu is forced so the client sees the
            // change immediately.
            BossFxVisao fx = novo("virada", agora, ate - agora);
            fx.extra = "bosses.vigilia.alerta.fixado";
            BossesRede.enviar(sp, 3, BossesRede.json(fx));
            somUm(sp, "halloween_petrifica", 1.0f, 1.0f);
            meu(sp, pj, agora, true);
        }

        /**
         * conta is the freed player and quem the rescuer; the rescuer is credited only when both
         * are still found.
         */
        @Override
        public void solto(String conta, String quem, long agora) {
            ServerPlayer sp = jogadorDe(conta);
            ServerPlayer q = jogadorDe(quem);
            // liberar runs even when the player is gone, so PRESOS is cleaned either way.
            liberar(conta, sp, agora);
            if (sp != null) {
                somUm(sp, "amanhecer_placa_tique", 1.0f, 1.4f);
            }
            if (sp != null && q != null) {
                somUm(q, "amanhecer_placa_tique", 1.0f, 1.4f);
                ContaServidor.levantou(ev, q, sp);
            }
        }

        /**
         * The sentence frees the player first and then, if still catchable, deals a fraction of
         * health from their own front's body.
         */
        @Override
        public void sentenca(String conta, double fracao, long agora) {
            ServerPlayer sp = jogadorDe(conta);
            liberar(conta, sp, agora);
            VigiliaCorpoEntity c = sp == null ? null : corpoDe(sp);
            // A fraction of zero or below deals nothing, and a player whose front has no Vigília
            // body is only freed.
            if (sp != null && c != null && !(fracao <= 0.0) && podeApanhar(sp)) {
                // The damage runs in the player's front room context.
                SalaServico.noContexto(jogador(sp).frente, () -> DanoJusto.ferirFracao(c, sp, fracao, true));
                somUm(sp, "halloween_revelacao_impacto", 0.9f, 0.8f);
            }
        }

        /**
         * The body of the front the player was last seen in, or null.
         */
        private VigiliaCorpoEntity corpoDe(ServerPlayer sp) {
            Jogador pj = jogadores.get(sp.m_20148_());
            return pj != null && pj.frente != null && pj.frente.corpo instanceof VigiliaCorpoEntity c ? c : null;
        }

        /**
         * Removes the account from PRESOS, parsing it as a UUID. With a live player it also sends
         * a zero-length alert to clear the client display, then a forced meu.
         */
        private void liberar(String conta, ServerPlayer sp, long agora) {
            try {
                PRESOS.remove(UUID.fromString(conta));
            } catch (IllegalArgumentException ignorado) {
            }
            if (sp == null) {
                return;
            }
            BossFxVisao fx = novo("virada", agora, 0L);
            fx.extra = "bosses.vigilia.alerta.fixado";
            BossesRede.enviar(sp, 3, BossesRede.json(fx));
            meu(sp, jogador(sp), agora, true);
        }

        /**
         * Mantém os fixados no lugar, solta quem saiu, caiu ou está fora da luta e avisa quem
         * está perto o bastante para levantá-los (quem agacha levanta).
         */
        private void fixados(EventoBoss.Frente frente, EstadoFrente frenteEstado, List<ServerPlayer> naSala, boolean emLuta, long agora) {
            // Rescue rings wanted this step, keyed by rescuer; compared with the sent ones after
            // the loop.
            Map<UUID, Anel> alvo = new HashMap<>();
            if (!regras.fixados().vazio()) {
                // Distances are compared squared, so an fixadoAndarMax of 3 allows a drift of up
                // to 9 in squared units.
                double distSoltar = ajustes.soltarRaio * ajustes.soltarRaio;
                double distAndar = ajustes.fixadoAndarMax * ajustes.fixadoAndarMax;
                // Iterates over a copy because releases change the fixed set.
                for (String conta : new ArrayList<>(regras.fixados().contas())) {
                    ServerPlayer prey = null;
                    for (ServerPlayer sp : naSala) {
                        if (sp.m_20149_().equals(conta)) {
                            prey = sp;
                            break;
                        }
                    }
                    // Absent from this front: released unless seen in another front within the
                    // last 3 s, and always released when it was last seen here.
                    if (prey == null) {
                        // Visto há pouco noutra frente: essa frente cuida dele.
                        Jogador pj = jogadorPorConta(conta);
                        if (pj == null || pj.frente == frente || agora - pj.vistoMs > 3000L) {
                            regras.soltarSemPena(conta, agora);
                            liberar(conta, jogadorDe(conta), agora);
                        }
                        continue;
                    }
                    // Outside the active fight, or when the fixed player fails the vital check or
                    // is downed, they are released without penalty.
                    if (!emLuta || !prey.m_6084_() || EstadoCaido.caido(prey)) {
                        regras.soltarSemPena(conta, agora);
                        liberar(conta, prey, agora);
                        continue;
                    }
                    Jogador pj = jogador(prey);
                    prey.m_20256_(Vec3.f_82478_);
                    // Afastou-se demais da âncora: volta para ela.
                    double ax = prey.m_20185_() - pj.ancX;
                    double ay = prey.m_20186_() - pj.ancY;
                    double az = prey.m_20189_() - pj.ancZ;
                    // Beyond the allowed drift the player is moved back to the anchor; a failed
                    // move is ignored and retried next step.
                    if (ax * ax + ay * ay + az * az > distAndar) {
                        try {
                            CombatTeleport.move(prey, pj.ancX, pj.ancY, pj.ancZ, prey.m_146908_());
                        } catch (RuntimeException ignorado) {
                        }
                    }
                    String nome = prey.m_36316_().getName();
                    ServerPlayer levanta = null;
                    for (ServerPlayer sp : naSala) {
                        // A rescuer must be near, not fixed, pass the vital check and not be
                        // downed.
                        if (sp != prey && VigiliaNoAr.pertoParaSoltar(ajustes, sp.m_20185_() - prey.m_20185_(),
                                sp.m_20186_() - prey.m_20186_(), sp.m_20189_() - prey.m_20189_())
                                && !regras.fixado(sp.m_20149_()) && sp.m_6084_()
                                && !EstadoCaido.caido(sp)) {
                            boolean agachado = sp.m_6144_();
                            Anel atual = alvo.get(sp.m_20148_());
                            // Each rescuer keeps one ring: the first found, replaced only by a
                            // crouching one with forca 1.
                            if (atual == null || (agachado && atual.forca() == 0)) {
                                alvo.put(sp.m_20148_(), new Anel(nome, agachado ? 1 : 0));
                            }
                            // The first crouching rescuer found is the one passed to passoFixado.
                            if (agachado && levanta == null) {
                                levanta = sp;
                            }
                        }
                    }
                    // An empty account means nobody is lifting this step.
                    Fixados.Fim fim = regras.passoFixado(conta,
                            levanta == null ? "" : levanta.m_20149_(), agora);
                    // Once the lift ends in any result, that rescuer's ring is dropped.
                    if (fim != Fixados.Fim.NADA && levanta != null) {
                        alvo.remove(levanta.m_20148_());
                    }
                }
            }
            // No rings wanted and none shown means nothing to send.
            if (alvo.isEmpty() && frenteEstado.aneis.isEmpty()) {
                return;
            }
            // Só envia o aviso a quem mudou.
            for (ServerPlayer sp : naSala) {
                // A ring is sent only when it appeared, changed or vanished; since Anel is a
                // record, equal content counts as unchanged.
                Anel novo = alvo.get(sp.m_20148_());
                Anel antigo = frenteEstado.aneis.get(sp.m_20148_());
                if (novo == null && antigo == null) continue;
                if (novo != null && novo.equals(antigo)) continue;
                BossFxVisao fx = new BossFxVisao();
                fx.fx = "levantar";
                fx.extra = novo == null ? "" : novo.nome();
                // forca 0 or 1 marks whether the rescuer is crouching; a null ring sends empty
                // text and 0 to clear it.
                fx.forca = novo == null ? 0f : novo.forca();
                fx.inicioMs = agora;
                fx.duracaoMs = ajustes.soltarMs;
                BossesRede.enviar(sp, 3, BossesRede.json(fx));
                if (novo == null) frenteEstado.aneis.remove(sp.m_20148_());
                else frenteEstado.aneis.put(sp.m_20148_(), novo);
            }
            // Forgets rings for rescuers no longer wanted, including players who left naSala and
            // never got a clear message.
            frenteEstado.aneis.keySet().removeIf(uuid -> !alvo.containsKey(uuid));
        }

        /**
         * Returns null when the account does not parse as a UUID or was never seen.
         */
        private Jogador jogadorPorConta(String conta) {
            try {
                return jogadores.get(UUID.fromString(conta));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        // ---- Viradas de fase ----

        void fase(EventoBoss.Frente frente, int para, long agora) {
            // Only forward moves apply; repeated or lower phases are ignored.
            if (para <= regras.fase()) {
                return;
            }
            // Os golpes em curso de todas as frentes morrem na virada.
            for (EventoBoss.Frente f : ev.frentes.values()) {
                // Every front, not just the caller's, loses its sequence and marked eye; the swap
                // timer restarts from now.
                EstadoFrente fr = estado(f);
                cancelarGolpe(f, fr, agora);
                if (fr.marcado != null) {
                    fimDoMarcado(f, fr, agora, true);
                }
                fr.proximaTroca = agora + ajustes.trocaMs;
            }
            // The rules change first, so farol.trocar reads the new phase.
            regras.mudarFase(para, agora);
            farol.trocar(regras.fase(), regras.tLuta(agora));
            // Forces every front to resend its config with the new phase.
            cfgVersao++;
            try {
                // Phases 3 and above switch the fight ambience to the pupil mood.
                ArenaAbismo.ambiente(ev, -1, para >= 3 ? "vigilia_pupila" : "vigilia_vigia", 1f, 4000);
            } catch (RuntimeException ignorado) {
            }
        }

        /**
         * Needs an active fight and a front that is neither travelling nor running a sequence; an
         * unknown front counts as free.
         */
        boolean podeGolpear(EventoBoss.Frente frente, long agora) {
            EstadoFrente fr = frentes.get(frente.numero);
            boolean emLuta = ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO;
            return VigiliaRegras.lutaAtiva(regras.comecou(), emLuta,
                    VigiliaPontes.salaEsperando(ev, frente.numero))
                    && (fr == null || (fr.viagemIni == 0L && fr.seq == null));
        }

        /**
         * The engine reports its clip through "aviso", "fim" and "quebrado"; other values are
         * ignored.
         */
        void golpe(EventoBoss.Frente frente, String id, String quando, long agora) {
            EstadoFrente fr = estado(frente);
            switch (quando) {
                // "aviso" records the engine clip and starts the matching mechanic sequence on
                // this body.
                case "aviso" -> {
                    fr.golpeMotor = id;
                    fr.clipe = id;
                    fr.clipeMs = agora;
                    if (frente.corpo instanceof VigiliaCorpoEntity c) {
                        comecarGolpe(frente, fr, c, id, agora);
                    }
                }
                // The engine clip ending does not cancel the mechanic's sequence by itself; that
                // happens only when cortado holds.
                case "fim", "quebrado" -> {
                    // O golpe da mecânica só é cortado quando a frente saiu da luta.
                    fr.golpeMotor = null;
                    if (fr.seq != null && !fr.seq.acabou() && cortado(frente, fr, agora)) {
                        cancelarGolpe(frente, fr, agora);
                    }
                }
                default -> {
                }
            }
        }

        /** A frente está fora da luta: boss aberto, fase sem combate ou cena própria em curso. */
        private boolean cortado(EventoBoss.Frente frente, EstadoFrente fr, long agora) {
            // Open boss, a non-combat phase, or a scene past this front's own hold.
            return ev.aberto || (ev.fase != BossFase.LUTA && ev.fase != BossFase.SELANDO)
                    || (EncontroPublico.emCena(frente) && agora >= fr.linhaAte);
        }

        /**
         * Clears the sequence and tells the front's players; the marked eye is not touched here.
         */
        private void cancelarGolpe(EventoBoss.Frente frente, EstadoFrente fr, long agora) {
            if (fr.seq == null) {
                return;
            }
            String id = fr.seq.id;
            // Cancelling a total gaze restores the room ambience.
            if (fr.seq instanceof VigiliaGolpes.OlharTotal) {
                apagarSala(frente, fr);
            }
            fr.seq = null;
            JsonObject x = new JsonObject();
            x.addProperty("id", id);
            x.addProperty("cancela", true);
            // The cancel effect carries only the id and a flag.
            fx(EncontroPublico.elenco(frente), "vig_golpe", agora, 0L, x);
            // Zero-duration alerts clear the dodge or total-gaze warning that the attack showed.
            if ("clarao".equals(id)) {
                alertaFrente(frente, "bosses.vigilia.alerta.desvie", agora, 0L);
            }
            if ("olhar_total".equals(id)) {
                alertaFrente(frente, "bosses.vigilia.alerta.olhar_total", agora, 0L);
            }
        }

        /** Devolve a sala ao ambiente da fase depois do olhar total. */
        private void apagarSala(EventoBoss.Frente f, EstadoFrente fr) {
            // Only acts when the total gaze lit the room, so repeated calls are harmless.
            if (!fr.olharTotal) {
                return;
            }
            fr.olharTotal = false;
            try {
                // Restores this front's ambience to the phase mood, more slowly (1200) than the
                // 400 used to light it.
                ArenaAbismo.ambiente(ev, f.numero,
                        regras.fase() >= 3 ? "vigilia_pupila" : "vigilia_vigia", 1f, 1200);
            } catch (RuntimeException ignorado) {
            }
        }

        /**
         * O motor avisou um golpe: monta a sequência da mecânica neste corpo, os avisos no chão
         * e o efeito para os clientes da frente.
         */
        private void comecarGolpe(EventoBoss.Frente frente, EstadoFrente fr,
                                  VigiliaCorpoEntity c, String id, long agora) {
            // Nothing starts outside the active fight, and no effect is sent.
            boolean emLuta = ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO;
            if (!VigiliaRegras.lutaAtiva(regras.comecou(), emLuta,
                    VigiliaPontes.salaEsperando(ev, frente.numero))) {
                return;
            }
            // Targets are computed from the current front list, not from the step's list.
            List<ServerPlayer> apanha = new ArrayList<>();
            for (ServerPlayer sp : EncontroPublico.elenco(frente)) {
                if (podeApanhar(sp)) {
                    apanha.add(sp);
                }
            }
            // A non-server level leaves mundo null, and chao then returns the given heights.
            ServerLevel mundo = c.m_9236_() instanceof ServerLevel lvl ? lvl : null;
            JsonObject x = new JsonObject();
            x.addProperty("id", id);
            x.addProperty("t0", agora);
            // Base id for floor warnings, unique per attack and body entity; each warning adds a
            // suffix.
            String fenda = "bf_vigilia_" + id + "#" + c.m_19879_();
            switch (id) {
                // The two blade ids differ only in the sign of the 24° turn.
                case "lamina_d", "lamina_e" -> {
                    // Without a valid target the attack is dropped silently.
                    ServerPlayer alvo = alvoDe(frente, apanha);
                    if (alvo == null) {
                        return;
                    }
                    double dx = alvo.m_20185_() - c.m_20185_();
                    double dz = alvo.m_20189_() - c.m_20189_();
                    // The 0.001 floor avoids dividing by zero when the target is directly above
                    // the body.
                    double n = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                    // A lâmina corta girada 24° para um lado ou para o outro da direção do alvo.
                    double giro = Math.toRadians("lamina_d".equals(id) ? 24.0 : -24.0);
                    // Rotates the body-to-target vector by the turn and normalises it into a unit
                    // horizontal direction.
                    double dix = (dx * Math.cos(giro) - dz * Math.sin(giro)) / n;
                    double diz = (dx * Math.sin(giro) + dz * Math.cos(giro)) / n;
                    // The line starts half a length before the target, so it is centred on them: a
                    // length of 20 runs from 10 behind to 10 past.
                    double meio = ajustes.laminaComprimento * 0.5;
                    double yChao = chao(mundo, alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_());
                    // From phase 1 onward the fan uses laminaLinhas lines; phase 0 has a single
                    // line.
                    double[][] linhas = VigiliaGolpes.leque(
                            alvo.m_20185_() - dix * meio, yChao, alvo.m_20189_() - diz * meio,
                            alvo.m_20185_(), alvo.m_20189_(),
                            regras.fase() >= 1 ? ajustes.laminaLinhas : 1, ajustes.laminaLeque);
                    // Builds the blade sequence from the fan, the floor height, the square height
                    // and the target height.
                    fr.seq = VigiliaNoAr.lamina(ajustes, id, agora, linhas, yChao,
                            pracaY, alvo.m_20186_());
                    if (ajustes.noAr) {
                        // The in-air top height is sent rounded to one decimal.
                        x.addProperty("topo", Math.round(VigiliaNoAr.topo(ajustes, pracaY, alvo.m_20186_()) * 10.0) / 10.0);
                    }
                    // Um aviso no chão por linha do leque.
                    JsonArray fs = new JsonArray();
                    // Each fan line gets its own client shape and its own floor warning, with the
                    // suffix _l plus its index.
                    for (int i = 0; i < linhas.length; i++) {
                        double[] l = linhas[i];
                        fs.add(VigiliaFx.lista(l[0], l[1], l[2], l[3], l[4], ajustes.laminaLargura, ajustes.laminaComprimento));
                        cue(frente, fenda + "_l" + i, c,
                                new Vec3(l[0], l[1], l[2]),
                                new Vec3(l[0] + l[3] * ajustes.laminaComprimento, l[1], l[2] + l[4] * ajustes.laminaComprimento),
                                ajustes.laminaLargura, ajustes.laminaAvisoMs, "linha",
                                ajustes.laminaLargura, "comprimento", ajustes.laminaComprimento);
                    }
                    x.add("linhas", fs);
                    // bate tells the client when the blade lands: agora plus the warning time.
                    x.addProperty("bate", agora + ajustes.laminaAvisoMs);
                    somFrente(frente, "halloween_foice_corte", 0.9f, 0.6f);
                }
                case "lagrimas" -> {
                    if (apanha.isEmpty()) {
                        return;
                    }
                    // The number of tears depends on the fighter count and is capped at the
                    // catchable players.
                    int n = Math.min(apanha.size(), ajustes.lagrimasAlvos(ContaServidor.lutadores(ev)));
                    List<ServerPlayer> pool = new ArrayList<>(apanha);
                    double[][] pontos = new double[n][];
                    JsonArray pts = new JsonArray();
                    for (int i = 0; i < n; i++) {
                        // Drawing without replacement, so each target gets at most one tear.
                        ServerPlayer alvo = pool.remove(sorteio.nextInt(pool.size()));
                        pontos[i] = new double[]{alvo.m_20185_(),
                                chao(mundo, alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_()),
                                alvo.m_20189_()};
                        pts.add(VigiliaFx.lista(pontos[i]));
                        cue(frente, fenda + "_c" + i, c, new Vec3(pontos[i][0], pontos[i][1], pontos[i][2]),
                                Vec3.f_82478_, ajustes.lagrimasRaio, ajustes.lagrimasAvisoMs,
                                "circulo", 3.0);
                    }
                    // A altura de queda acompanha o jogador mais alto.
                    double topo = pracaY;
                    // The drop height starts at the square height and rises to the highest
                    // catchable player.
                    for (ServerPlayer sp : apanha) {
                        topo = Math.max(topo, sp.m_20186_());
                    }
                    // The sequence holds the landing points; each becomes a pool when it lands.
                    VigiliaGolpes.Lagrimas seq = VigiliaNoAr.lagrimas(ajustes, agora, pontos, pracaY, topo);
                    if (ajustes.noAr) {
                        x.addProperty("topo", Math.round(seq.topo * 10.0) / 10.0);
                    }
                    fr.seq = seq;
                    x.add("pts", pts);
                    x.addProperty("raio", ajustes.lagrimasRaio);
                    x.addProperty("bate", agora + ajustes.lagrimasAvisoMs);
                    x.addProperty("pocaAte", seq.pocaAte);
                    x.addProperty("pocaRaio", ajustes.pocaRaio);
                    somFrente(frente, "halloween_brilho_magico", 0.9f, 0.8f);
                }
                case "varredura" -> {
                    // The side flips before building, so the first sweep of a front uses true.
                    fr.ladoVarredura = !fr.ladoVarredura;
                    VigiliaGolpes.Varredura seq = VigiliaNoAr.varredura(ajustes, agora,
                            fr.ladoVarredura, pracaX, pracaY, pracaZ);
                    if (ajustes.noAr) {
                        x.addProperty("topo", Math.round((seq.y + seq.altura) * 10.0) / 10.0);
                    }
                    fr.seq = seq;
                    // The sweep warning runs along z at the square height, with its drawn length
                    // capped at 48.
                    cue(frente, fenda + "_b", c, new Vec3(seq.x0, pracaY, seq.z0),
                            new Vec3(seq.x0, pracaY, seq.z1), ajustes.varreduraLargura,
                            ajustes.varreduraAvisoMs, "linha", ajustes.varreduraLargura,
                            "comprimento", Math.min(48.0, seq.z1 - seq.z0));
                    x.addProperty("x0", seq.x0);
                    x.addProperty("x1", seq.x1);
                    x.addProperty("z0", seq.z0);
                    x.addProperty("z1", seq.z1);
                    x.addProperty("y", seq.y);
                    x.addProperty("sai", seq.sai);
                    x.addProperty("chega", seq.chega);
                    x.addProperty("larg", seq.largura);
                    somFrente(frente, "halloween_riser_tensao", 0.8f, 1.0f);
                }
                case "clarao" -> {
                    // The flash has no target; every catchable player is sampled while it is open.
                    VigiliaGolpes.Clarao seq = VigiliaGolpes.clarao(agora, ajustes);
                    fr.seq = seq;
                    x.addProperty("abre", seq.abre);
                    x.addProperty("fecha", seq.fecha);
                    // The dodge warning lasts until the flash closes.
                    alertaFrente(frente, "bosses.vigilia.alerta.desvie",
                            agora, seq.fecha - agora);
                    somFrente(frente, "halloween_riser_tensao", 1.0f, 1.4f);
                }
                case "marcado" -> {
                    // Only one marked eye per front, and only while a wheel is alive.
                    if (fr.marcado != null || regras.rodaViva() < 0) {
                        return;
                    }
                    List<Integer> abertos = new ArrayList<>();
                    int roda = regras.rodaViva();
                    // Eye indices for wheel r run from BASE[r] to BASE[r] + N[r] - 1; only open
                    // ones can be marked.
                    for (int i = VigiliaForma.BASE[roda]; i < VigiliaForma.BASE[roda] + VigiliaForma.N[roda]; i++) {
                        if (regras.aberto(i)) {
                            abertos.add(i);
                        }
                    }
                    if (abertos.isEmpty()) {
                        return;
                    }
                    // k scales with the fighter count.
                    VigiliaGolpes.Marcado seq = VigiliaGolpes.marcado(agora,
                            abertos.get(sorteio.nextInt(abertos.size())),
                            ajustes.marcadoK(ContaServidor.lutadores(ev)), ajustes);
                    // The marked eye lives in its own slot, not in seq, so it can overlap a
                    // running sequence.
                    fr.marcado = seq;
                    c.marcado(seq.olho);
                    x.addProperty("olho", seq.olho);
                    x.addProperty("inicia", seq.inicia);
                    x.addProperty("ate", seq.ate);
                    x.addProperty("k", seq.k);
                    // The stare warning lasts for the warning plus the charge time.
                    alertaFrente(frente, "bosses.vigilia.alerta.encare",
                            agora, ajustes.marcadoAvisoMs + ajustes.marcadoCargaMs);
                    somFrente(frente, "halloween_pressagio_sussurro", 1.0f, 1.0f);
                }
                case "olhar_total" -> {
                    // Records the times at which the gaze opens, closes and exposes the boss.
                    VigiliaGolpes.OlharTotal seq = VigiliaGolpes.olharTotal(agora, ajustes);
                    fr.seq = seq;
                    x.addProperty("abre", seq.abre);
                    x.addProperty("fecha", seq.fecha);
                    x.addProperty("exposta", seq.expostaAte);
                    alertaFrente(frente, "bosses.vigilia.alerta.olhar_total",
                            agora, seq.fecha - agora);
                    somFrente(frente, "halloween_orgao_stinger_1", 1.0f, 0.8f);
                }
                // Unknown ids return before the effect, so clients see nothing.
                default -> {
                    return;
                }
            }
            // One vig_golpe effect with the fields chosen above goes to the whole front.
            fx(EncontroPublico.elenco(frente), "vig_golpe", agora, 0L, x);
        }

        /**
         * Falls back to a uniform random pick when the engine's target cannot be caught; returns
         * null only when no one can.
         */
        private ServerPlayer alvoDe(EventoBoss.Frente frente, List<ServerPlayer> apanha) {
            // O alvo do motor vale se ainda puder apanhar; senão, sorteio entre os apanháveis.
            ServerPlayer escolhido = EncontroPublico.alvoGolpe(frente);
            // Membership is checked by identity against this step's catchable list.
            if (escolhido != null && apanha.contains(escolhido)) {
                return escolhido;
            }
            // Returns null when apanha is empty, which the blade case treats as no attack.
            return apanha.isEmpty() ? null : apanha.get(sorteio.nextInt(apanha.size()));
        }

        // ---- Execução dos golpes em curso ----

        private void golpes(EventoBoss.Frente frente, EstadoFrente fr, VigiliaCorpoEntity c,
                            List<ServerPlayer> apanha, double tLuta, long agora) {
            // Runs the per-step checks of the current sequence and then lets it advance through
            // its stages.
            VigiliaGolpes.Golpe seq = fr.seq;
            if (seq == null) {
                return;
            }
            // Debris count for this phase, used by every sight check here.
            int destrocos = VigiliaOlhar.quantosDestrocos(ajustes.destrocos, regras.fase());
            Vec3 centro = c.centro();
            // The sweep begins hurting once it has left; passou reports whether the band crossed
            // this player.
            if (seq instanceof VigiliaGolpes.Varredura var && agora >= var.sai) {
                boolean solo = apanha.size() <= 1;
                for (ServerPlayer sp : apanha) {
                    if (var.passou(sp.m_20149_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), agora)) {
                        // Só fere quem tem o centro do corpo à vista.
                        if (!aVista(sp, jogador(sp), FONTE_CENTRO, centro.f_82479_, centro.f_82480_, centro.f_82481_,
                                destrocos, tLuta, agora)) {
                            continue;
                        }
                        // A crossed player with the centre in view takes damage and a witness
                        // amount from varreduraTestemunhado.
                        DanoJusto.ferir(c, sp, ajustes.varreduraDano, true);
                        // Adds the sweep's witness value to the player's gaze total.
                        regras.somar(sp.m_20149_(), ajustes.varreduraTestemunhado, solo, agora);
                        somUm(sp, "halloween_anel_passa", 1.0f, 1.0f);
                    }
                }
            } else if (seq instanceof VigiliaGolpes.Clarao cl && agora >= cl.abre
                    && seq.ultimoMs < cl.fecha) {
                // Each catchable player is sampled while the flash is open: whether they see the
                // centre, and whether they also face it within claraoAngulo.
                for (ServerPlayer sp : apanha) {
                    Vec3 olhos = sp.m_146892_();
                    Vec3 mira = sp.m_20252_(1.0F);
                    boolean aVista = aVista(sp, jogador(sp), FONTE_CENTRO, centro.f_82479_, centro.f_82480_, centro.f_82481_,
                            destrocos, tLuta, agora);
                    // Facing counts only when the centre is also in view.
                    cl.amostra(sp.m_20149_(), aVista,
                            aVista && VigiliaOlhar.encara(mira.f_82479_, mira.f_82480_, mira.f_82481_,
                                    olhos.f_82479_, olhos.f_82480_, olhos.f_82481_,
                                    centro.f_82479_, centro.f_82480_, centro.f_82481_, ajustes.claraoAngulo), agora);
                }
            }
            // Stage callbacks reach etapa during this call.
            seq.avancar(agora, this);
            // Set after avancar, so the stages compare against the previous step's time.
            seq.ultimoMs = agora;
            // Clears only if the sequence was not replaced during avancar.
            if (fr.seq == seq && seq.acabou()) {
                fr.seq = null;
            }
        }

        /** Executa uma etapa de golpe na frente do passo em curso. */
        @Override
        public void etapa(VigiliaGolpes.Golpe seq, VigiliaGolpes.Etapa tique, long agora) {
            // Uses the front, body and targets stored by passo; outside a step they may be stale
            // or null.
            EventoBoss.Frente frente = fAgora;
            VigiliaCorpoEntity c = cAgora;
            List<ServerPlayer> apanha = alvosAgora;
            // Without a captured front or body, the stage does nothing.
            if (frente == null || c == null) {
                return;
            }
            EstadoFrente fr = estado(frente);
            double tLuta = regras.tLuta(agora);
            int destrocos = VigiliaOlhar.quantosDestrocos(ajustes.destrocos, regras.fase());
            Vec3 centro = c.centro();
            boolean solo = apanha.size() <= 1;
            // Dispatches on the stage name; unknown names are ignored.
            switch (tique.nome()) {
                case "bate" -> {
                    // Blades and tears share the "bate" stage; each checks its own hit area.
                    if (seq instanceof VigiliaGolpes.Lamina lamina) {
                        for (ServerPlayer sp : apanha) {
                            if (lamina.pega(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) {
                                // Blade damage passes false as its flag, unlike tears, the sweep
                                // and the total gaze, which pass true.
                                DanoJusto.ferir(c, sp, ajustes.laminaDano, false);
                            }
                        }
                        somFrente(frente, "champions_ground_impact", 0.9f, 0.8f);
                    } else if (seq instanceof VigiliaGolpes.Lagrimas lag) {
                        for (ServerPlayer sp : apanha) {
                            if (lag.pega(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) {
                                DanoJusto.ferir(c, sp, ajustes.lagrimasDano, true);
                            }
                        }
                        // Cada lágrima deixa uma poça.
                        if (ajustes.pocaMs > 0L) {
                            // One pool per landing point, lasting pocaMs; a pocaMs of 0 or less
                            // leaves no pools.
                            for (double[] p : lag.pts) {
                                fr.pocas.add(new VigiliaGolpes.Poca(p[0], p[1], p[2],
                                        ajustes.pocaRaio, agora + ajustes.pocaMs));
                            }
                        }
                        somFrente(frente, "halloween_alma_estoura_a", 0.9f, 0.9f);
                    }
                }
                // The sweep stage only plays a sound.
                case "sai" -> somFrente(frente, "halloween_anel_passa", 0.9f, 0.7f);
                case "abre" -> {
                    if (seq instanceof VigiliaGolpes.Clarao) {
                        somFrente(frente, "halloween_ponte_clarao", 1.0f, 1.0f);
                    } else if (seq instanceof VigiliaGolpes.OlharTotal) {
                        // Lighting the room marks the front so that apagarSala later restores it.
                        fr.olharTotal = true;
                        try {
                            ArenaAbismo.ambiente(ev, frente.numero, "vigilia_olhar", 1f, 400);
                        } catch (RuntimeException ignorado) {
                        }
                        somFrente(frente, "halloween_planeta_acende", 1.0f, 1.0f);
                    }
                }
                // Each tick of the total gaze damages every catchable player who sees the centre.
                case "tique" -> {
                    int hits = 0;
                    for (ServerPlayer sp : apanha) {
                        if (!aVista(sp, jogador(sp), FONTE_CENTRO, centro.f_82479_, centro.f_82480_, centro.f_82481_,
                                destrocos, tLuta, agora)) {
                            continue;
                        }
                        DanoJusto.ferir(c, sp, ajustes.totalDano, true);
                        somUm(sp, "halloween_faisca_eletrica", 0.8f, 1.2f);
                        hits++;
                    }
                    // A first tick that hits nobody is logged at debug level.
                    if (hits == 0 && tique.indice() == 0) {
                        LOG.debug("[vigilia] olhar total: ninguém à vista no 1º tique");
                    }
                }
                case "fecha" -> {
                    if (seq instanceof VigiliaGolpes.Clarao cl) {
                        // Quem levou o clarão sofre a fração; quem desviou ganha papel.
                        for (ServerPlayer sp : apanha) {
                            String conta = sp.m_20149_();
                            // Hit players take a fraction of health and add 1.0 to their gaze
                            // total.
                            if (cl.levou(conta)) {
                                DanoJusto.ferirFracao(c, sp, ajustes.claraoFracao, true);
                                regras.somar(conta, 1.0, solo, agora);
                                somUm(sp, "halloween_revelacao_impacto", 0.8f, 1.4f);
                            } else if (cl.desviou(conta) && ajustes.claraoPapel > 0.0) {
                                // Dodgers earn the role only when claraoPapel is positive.
                                ContaServidor.papel(ev, sp, "desviou", ajustes.claraoPapel);
                            }
                        }
                    } else if (seq instanceof VigiliaGolpes.OlharTotal ot) {
                        // Fim do olhar total: a sala apaga e o boss fica exposto.
                        apagarSala(frente, fr);
                        // With a positive totalExpostaMs, the end of the gaze opens the boss and
                        // records the window for cega.
                        if (ajustes.totalExpostaMs > 0L) {
                            expostaAte = agora + ajustes.totalExpostaMs;
                            ContaServidor.abrir(ev, ajustes.totalExpostaMs);
                        }
                    }
                }
                default -> { }
            }
        }

        // ---- Olhar marcado ----

        private void passoDoMarcado(EventoBoss.Frente frente, EstadoFrente fr,
                                    VigiliaCorpoEntity c, VigiliaGolpes.Marcado marca,
                                    int cavando, List<ServerPlayer> apanha,
                                    int destrocos, double tLuta, long agora) {
            // A marked eye that has closed ends with the cancel effect.
            if (!regras.aberto(marca.olho)) {
                fimDoMarcado(frente, fr, agora, true);
                return;
            }
            // Advances the charge using this step's starer count.
            VigiliaGolpes.Marca saida = marca.passo(cavando, agora);
            marca.ultimoMs = agora;
            // The charge is broadcast at most once per cargaMs, but any state other than CHARGING
            // sends at once.
            if (agora - fr.cargaMs >= ajustes.cargaMs || saida != VigiliaGolpes.Marca.CARREGANDO) {
                fr.cargaMs = agora;
                JsonObject x = new JsonObject();
                x.addProperty("olho", marca.olho);
                x.addProperty("carga", Math.round(marca.carga() * 1000.0) / 1000.0);
                x.addProperty("encarando", cavando);
                fx(EncontroPublico.elenco(frente), "vig_carga", agora, 0L, x);
            }
            // While charging, nothing else happens.
            if (saida == VigiliaGolpes.Marca.CARREGANDO) {
                return;
            }
            // The verdict damages everyone who has the marked eye in view; any other end state
            // counts as giving up.
            if (saida == VigiliaGolpes.Marca.VEREDITO) {
                // O veredito fere quem tem o olho marcado à vista.
                double[] olho = c.olhoMundo(marca.olho);
                for (ServerPlayer sp : apanha) {
                    if (aVista(sp, jogador(sp), marca.olho, olho[0], olho[1], olho[2], destrocos, tLuta, agora)) {
                        DanoJusto.ferir(c, sp, ajustes.marcadoDano, true);
                    }
                }
                fxOlhoFrente(frente, marca.olho, "veredito", agora);
                alertaFrente(frente, "bosses.vigilia.alerta.veredito", agora, 1800L);
                somFrente(frente, "halloween_trovao_raio", 1.0f, 0.9f);
            } else {
                fxOlhoFrente(frente, marca.olho, "desiste", agora);
            }
            // A natural end passes alerta=false, so it sends no cancel effect.
            fimDoMarcado(frente, fr, agora, false);
        }

        /**
         * Idempotent: a front without a marked eye does nothing.
         */
        private void fimDoMarcado(EventoBoss.Frente frente, EstadoFrente fr, long agora, boolean alerta) {
            if (fr.marcado == null) {
                return;
            }
            fr.marcado = null;
            // The body drops the mark (-1) so it renders plainly.
            if (frente.corpo instanceof VigiliaCorpoEntity vc) {
                vc.marcado(-1);
            }
            // The stare warning is cleared on every end.
            alertaFrente(frente, "bosses.vigilia.alerta.encare", agora, 0L);
            // Without alerta the cancel effect is skipped.
            if (!alerta) {
                return;
            }
            JsonObject x = new JsonObject();
            x.addProperty("id", "marcado");
            x.addProperty("cancela", true);
            fx(EncontroPublico.elenco(frente), "vig_golpe", agora, 0L, x);
        }

        // ---- Provas (/admvigilia) ----

        static final String[] NOMES_FASE = {"Roda de Fora", "Roda do Meio", "Roda de Dentro", "A Pupila"};
        /**
         * Index matches the rule phase: 0 to 3.
         */
        static final String[] IDS_FASE = {"roda_fora", "roda_meio", "roda_dentro", "pupila"};
        /**
         * Index matches EstadoFrente.posto.
         */
        static final String[] NOMES_POSTO = {"vigia", "leste", "oeste", "zenite"};

        /** Fase pedida pela prova; a cada tentativa fecha a roda viva e desce a barra. */
        int provaAlvo = -1;
        /**
         * Phase last seen by provaPasso, used to restart the tries after each change.
         */
        int provaFaseVista = -1;
        int provaTentativa;
        long provaProximoMs;
        String provaPedido;
        long provaDesde;

        /**
         * Requires a started clock and a combat phase.
         */
        private boolean provaEmCombate() {
            return regras.comecou()
                    && (ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO);
        }

        /**
         * Only targets above the current phase are accepted; the gancho moves forward only.
         */
        String provaFase(int alvo) {
            if (!provaEmCombate()) {
                return "a luta ainda não começou (revelação em andamento ou fora de combate)";
            }
            int fase = regras.fase();
            // Example: at phase 1 a request for 1 or below replies "já está na fase 2".
            if (alvo <= fase) {
                return "já está na fase " + (fase + 1) + " (" + NOMES_FASE[fase]
                        + "): o gancho só avança";
            }
            // Resets the tries, so the first step acts immediately.
            provaAlvo = alvo;
            provaFaseVista = fase;
            provaTentativa = 0;
            provaProximoMs = 0L;
            return "indo da fase " + (fase + 1) + " para a " + (alvo + 1) + " ("
                    + NOMES_FASE[alvo] + "): fecho os olhos da roda viva"
                    + " e desço a barra, uma roda por vez (a cena de ápice é do motor)";
        }

        /**
         * Runs once per fight-wide update while a target is set.
         */
        void provaPasso(long agora) {
            int fase = regras.fase();
            // Once the rules reach the target, the driver stops.
            if (fase >= provaAlvo) {
                provaAlvo = -1;
                LOG.info("[Bosses] vigilia (prova): fase {} alcançada", fase + 1);
                return;
            }
            // After each phase change the driver waits 3 s before its next try.
            if (fase != provaFaseVista) {
                provaFaseVista = fase;
                provaTentativa = 0;
                provaProximoMs = agora + 3000L;
            }
            // Waits between tries and outside combat.
            if (agora < provaProximoMs || !provaEmCombate()) {
                return;
            }
            // Espera enquanto alguma frente estiver numa cena.
            for (EventoBoss.Frente f : ev.frentes.values()) {
                // Any front showing a scene past its own hold delays the try.
                if (EncontroPublico.emCena(f) && agora >= estado(f).linhaAte) {
                    return;
                }
            }
            // Closes the living wheel's eyes and returns how many closed.
            int fechados = regras.provaFecharRoda(agora);
            // The bar fraction falls back to 1.0 when vidaMax is not positive.
            double atual = ev.vidaMax > 0 ? ev.vida / ev.vidaMax : 1.0;
            double alvo = VigiliaProvaArgs.alvoBarra(fase, provaTentativa, VigiliaProvaArgs.VIRADAS);
            // The bar only moves when the computed delta is non-zero.
            double delta = VigiliaProvaArgs.delta(atual, alvo);
            if (delta != 0.0) {
                ContaServidor.moverBarra(ev, delta);
            }
            LOG.info("[Bosses] vigilia (prova): fase {} -> {}, tentativa {}, {} olho(s) fechado(s),"
                            + " barra {}% -> {}%",
                    fase + 1, provaAlvo + 1, provaTentativa, fechados,
                    Math.round(atual * 100), Math.round((delta != 0.0 ? alvo : atual) * 100));
            // Tries are counted within the phase; the next try comes 4 s later.
            provaTentativa++;
            provaProximoMs = agora + 4000L;
        }

        /**
         * Pede o golpe ao motor; se em 10 s ele não sair, o gancho o inicia direto, com o
         * telégrafo e sem o clipe.
         */
        String provaGolpe(String id) {
            // Passes false for the waiting check, so a room in its intro does not block the admin
            // request.
            boolean emCombate = VigiliaRegras.lutaAtiva(
                    regras.comecou(),
                    ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO,
                    false);
            if (!emCombate) {
                return "a luta ainda não começou (revelação em andamento ou fora de combate)";
            }
            // The marked eye needs a living wheel.
            if ("marcado".equals(id) && regras.rodaViva() < 0) {
                return "o Olho Marcado só existe com roda viva (fases 1 a 3)";
            }
            int disparados = 0;
            // Asks the engine for the attack on every front with a live body.
            for (EventoBoss.Frente f : ev.frentes.values()) {
                if (f.corpo instanceof VigiliaCorpoEntity c && c.m_6084_()) {
                    EncontroPublico.forcarGolpe(f, id);
                    disparados++;
                }
            }
            if (disparados == 0) {
                return "nenhum corpo vivo";
            }
            // A single pending request for the whole fight; a new one replaces it and restarts the
            // 10 s wait.
            provaPedido = id;
            provaDesde = System.currentTimeMillis();
            int fase = regras.fase();
            // Out-of-phase attacks are still forced, with a note naming the phase to use.
            String foraDaFase = VigiliaProvaArgs.foraDaFase(id, fase)
                    ? "FORA da fase " + (fase + 1) + " (" + VigiliaProvaArgs.fasesDoGolpe(id)
                    + "; para o sorteio normal use /admvigilia fase "
                    + (VigiliaProvaArgs.primeiraFase(id) + 1) + "): forço mesmo assim. "
                    : "";
            return foraDaFase + "golpe " + id + " pedido ao motor em " + disparados
                    + " frente(s); se não sair em 10 s (corpo ocupado, boss aberto, cena, sem"
                    + " alvo) o gancho o inicia direto, com telégrafo e sem o clipe."
                    + " /admvigilia status diz o motivo da espera";
        }

        void provaGolpePasso(EventoBoss.Frente frente, EstadoFrente fr,
                             VigiliaCorpoEntity c, long agora) {
            // Called from each front's step; the request is shared, so the first front that
            // decides clears it for all.
            String alvo = provaPedido;
            // It counts as done when the sequence, the engine clip or, for "marcado", the marked
            // eye matches.
            boolean saiu = (fr.seq != null && alvo.equals(fr.seq.id))
                    || alvo.equals(fr.golpeMotor)
                    || ("marcado".equals(alvo) && fr.marcado != null);
            if (saiu) {
                LOG.info("[Bosses] vigilia (prova): golpe {} saiu pelo motor depois de {} ms",
                        alvo, agora - provaDesde);
                provaPedido = null;
                return;
            }
            // Waits up to 10 s for the engine.
            if (agora - provaDesde < 10000L) {
                return;
            }
            // Cleared before the direct start, so a failure is not retried.
            provaPedido = null;
            // Retira o pedido do motor antes de iniciar o golpe direto.
            EncontroPublico.forcarGolpe(frente, "");
            // A busy body, running a sequence or travelling, makes the request give up with a
            // warning.
            if (fr.seq != null || fr.viagemIni != 0L) {
                LOG.warn("[Bosses] vigilia (prova): golpe {} não saiu e o corpo está ocupado"
                        + " (golpe {}, viagem {})", alvo,
                        fr.seq == null ? "-" : fr.seq.id, fr.viagemIni != 0L);
                return;
            }
            // Starts the attack directly with its warnings; the engine clip is not played.
            comecarGolpe(frente, fr, c, alvo, agora);
            LOG.warn("[Bosses] vigilia (prova): golpe {} iniciado DIRETO após {} ms"
                            + " (motor não soltou: {}); resultado: {}", alvo, agora - provaDesde,
                    provaMotivo(frente, fr), fr.seq != null || fr.marcado != null
                            ? "no ar" : "sem alvo válido");
        }

        /**
         * Counts catchable players and passes the blocking conditions to VigiliaProvaArgs.motivo
         * for the text.
         */
        String provaMotivo(EventoBoss.Frente frente, EstadoFrente fr) {
            int apanha = 0;
            for (ServerPlayer sp : EncontroPublico.elenco(frente)) {
                if (podeApanhar(sp)) {
                    apanha++;
                }
            }
            return VigiliaProvaArgs.motivo(
                    VigiliaRegras.lutaAtiva(
                            regras.comecou(),
                            ev.fase == BossFase.LUTA || ev.fase == BossFase.SELANDO,
                            VigiliaPontes.salaEsperando(ev, frente.numero)),
                    ev.aberto, EncontroPublico.emCena(frente),
                    fr.seq != null, fr.viagemIni != 0L, apanha);
        }

        /** Resumo do estado da luta e de cada frente. */
        String provaStatus(long agora) {
            int fase = regras.fase();
            int roda = regras.rodaViva();
            StringBuilder s = new StringBuilder();
            // The phase index is clamped to 3 for the name arrays.
            s.append("fase ").append(fase + 1).append("/4 ").append(IDS_FASE[Math.min(3, fase)])
                    .append(" (").append(NOMES_FASE[Math.min(3, fase)]).append(")")
                    .append(" | luta ").append(regras.comecou()
                            ? String.format(Locale.ROOT, "t=%.1fs", regras.tLuta(agora))
                            : "não começou")
                    .append(" (").append(ev.fase).append(")");
            if (roda >= 0) {
                s.append(" | olhos abertos ").append(regras.abertosNaRoda())
                        .append("/").append(VigiliaForma.N[roda])
                        .append(" da roda ").append(VigiliaForma.NOMES[roda]);
            } else {
                s.append(" | sem roda viva");
            }
            // The closed-eye mask is printed in hex.
            s.append(" (fechados: 0x").append(Integer.toHexString(regras.mascaraFechados())).append(")")
                    .append(" | exposta ").append(regras.exposta() ? "sim" : "não")
                    .append(" | boss aberto ").append(ev.aberto ? "sim" : "não")
                    .append(String.format(Locale.ROOT, " | barra %.0f%%",
                            (ev.vidaMax > 0 ? ev.vida / ev.vidaMax : 1.0) * 100));
            if (provaAlvo >= 0) {
                s.append(" | gancho indo para a fase ").append(provaAlvo + 1);
            }
            if (provaPedido != null) {
                // The pending reason is reported for the first front only.
                EventoBoss.Frente f1 = ev.frentes.values().stream().findFirst().orElse(null);
                s.append(" | golpe ").append(provaPedido)
                        .append(String.format(Locale.ROOT, " (pendente %.0fs: %s)",
                                (agora - provaDesde) / 1000.0,
                                f1 == null ? "sem frente" : provaMotivo(f1, estado(f1))));
            }
            for (EventoBoss.Frente f : ev.frentes.values()) {
                EstadoFrente fr = frentes.get(f.numero);
                // Shows the mechanic's sequence first, then an engine-only clip, else "nenhum".
                String golpe = fr == null ? "nenhum"
                        : fr.seq != null ? fr.seq.id + (fr.seq.acabou() ? " (acabando)" : "")
                        : fr.golpeMotor != null ? fr.golpeMotor + " (só o motor)" : "nenhum";
                // A front never stepped shows "?" for its posto.
                s.append(" | frente ").append(f.numero)
                        .append(": posto ").append(fr == null ? "?" : NOMES_POSTO[fr.posto])
                        .append(fr != null && fr.viagemIni != 0L ? " (viajando)" : "")
                        .append(", golpe ").append(golpe);
                if (fr != null && fr.marcado != null) {
                    s.append(", olho marcado ").append(fr.marcado.olho)
                            .append(String.format(Locale.ROOT, " carga %.2f", fr.marcado.carga()));
                }
                if (fr != null && fr.olharTotal) {
                    s.append(", sala acesa");
                }
            }
            return s.toString();
        }

        // ---- Pausa / soltura / fim ----

        void pausar(long agora) {
            // Every front loses its sequence, marked eye and pools; the posts are kept.
            for (EventoBoss.Frente f : ev.frentes.values()) {
                EstadoFrente fr = estado(f);
                cancelarGolpe(f, fr, agora);
                if (fr.marcado != null) {
                    fimDoMarcado(f, fr, agora, true);
                }
                fr.pocas.clear();
            }
            // Releases all fixed players without penalty.
            soltarTodos(agora);
        }

        private void soltarTodos(long agora) {
            // Copies the account list because each release changes it.
            for (String conta : new ArrayList<>(regras.fixados().contas())) {
                regras.soltarSemPena(conta, agora);
                liberar(conta, jogadorDe(conta), agora);
            }
        }

        /** A frente foi removida: limpa o estado dela e solta os fixados que eram dela. */
        void frenteSaiu(EventoBoss.Frente frente, long agora) {
            // Takes the room list before clearing state, so the players there can be told.
            EstadoFrente fr = frentes.get(frente.numero);
            // Uses the room's player list rather than the front list.
            List<ServerPlayer> naSala = SalaServico.naSala(ev, frente.numero);
            if (fr != null) {
                // Clears the attacks and pools; the post fields stay.
                fr.seq = null;
                fr.marcado = null;
                fr.golpeMotor = null;
                fr.pocas.clear();
                fr.olharTotal = false;
                for (ServerPlayer sp : naSala) {
                    // Only shown rings are cleared, each with an empty lifting effect.
                    if (fr.aneis.remove(sp.m_20148_()) != null) {
                        BossFxVisao soltar = new BossFxVisao();
                        soltar.fx = "levantar";
                        soltar.extra = "";
                        soltar.inicioMs = agora;
                        BossesRede.enviar(sp, 3, BossesRede.json(soltar));
                    }
                }
            }
            for (String conta : new ArrayList<>(regras.fixados().contas())) {
                Jogador pj = jogadorPorConta(conta);
                // Quem está noutra frente continua fixado.
                if (pj == null || pj.frente == null || pj.frente == frente) {
                    // Releases fixed players who were last seen in this front or never seen.
                    regras.soltarSemPena(conta, agora);
                    liberar(conta, jogadorDe(conta), agora);
                }
            }
            // Sends the fight-end effect to the room.
            fx(naSala, "vig_fim", agora, 0L, new JsonObject());
        }

        /**
         * Runs when the event ends or goes idle, just before the fight is removed from LUTAS.
         */
        void fechar() {
            long agora = System.currentTimeMillis();
            soltarTodos(agora);
            // Clears the rules, so a new Luta starts fresh.
            regras.limpar();
            // Drops all front state.
            frentes.clear();
            // The end effect goes to the whole fight room (-1).
            fx(SalaServico.naSala(ev, -1), "vig_fim", agora, 0L, new JsonObject());
        }

        // ---- Rede ----

        private void rede(EventoBoss.Frente frente, EstadoFrente fr, VigiliaCorpoEntity c, List<ServerPlayer> naSala, long agora) {
            // A configuração vai a todos a cada 5 s ou quando muda; no resto, só a quem não a tem.
            boolean full = agora - fr.cfgMs >= 5000L || fr.cfgVersao != cfgVersao;
            // Built lazily, at most once per step, and shared by every recipient.
            String cfgJson = null;
            for (ServerPlayer sp : naSala) {
                Jogador pj = jogador(sp);
                // Outside a full round, only players who never got the config receive it.
                if (!full && pj.cfgMs != 0L) {
                    continue;
                }
                if (cfgJson == null) {
                    cfgJson = BossesRede.json(cfg(agora));
                }
                // Marks that the player has the config.
                pj.cfgMs = agora;
                BossesRede.enviar(sp, 3, cfgJson);
            }
            // Only a full round resets the timer and version.
            if (full) {
                fr.cfgMs = agora;
                fr.cfgVersao = cfgVersao;
            }
            JsonArray fixos = new JsonArray();
            // Lists [entity id, fixed-until] pairs for players of this room who are fixed.
            if (!regras.fixados().vazio()) {
                for (ServerPlayer sp : naSala) {
                    long ate = regras.fixadoAte(sp.m_20149_());
                    if (ate > 0L) {
                        JsonArray par = new JsonArray();
                        par.add(sp.m_19879_());
                        par.add(ate);
                        fixos.add(par);
                    }
                }
            }
            // O relógio é reenviado no intervalo ou quando o estado visível muda.
            int chave = (((regras.fase() * 31 + regras.mascaraFechados()) * 31
                    + (fr.marcado != null ? fr.marcado.olho : -1)) * 31
                    + fixos.toString().hashCode())
                    + (regras.exposta() ? 1 << 30 : 0)
                    + (regras.comecou() ? 1 << 29 : 0);
            // Resent every relogioMs or whenever the hash of phase, mask, marked eye, fixed list,
            // exposed and started changes. The int may wrap, which only affects change detection.
            if (agora - fr.relogioMs >= ajustes.relogioMs || chave != fr.relogioChave) {
                fr.relogioMs = agora;
                fr.relogioChave = chave;
                JsonObject x = new JsonObject();
                x.addProperty("t0", regras.t0());
                x.addProperty("fase", regras.fase());
                x.addProperty("olhos", regras.mascaraFechados());
                x.addProperty("marcado", fr.marcado != null ? fr.marcado.olho : -1);
                x.addProperty("exposta", regras.exposta());
                x.add("fixos", fixos);
                fx(naSala, "vig_relogio", agora, 0L, x);
            }
            // Per-player state, resent only when it changed or its interval passed.
            for (ServerPlayer sp : naSala) {
                meu(sp, jogador(sp), agora, false);
            }
        }

        /**
         * Full client setup: clock, seed, square, beam, debris, orbit and the in-air settings.
         */
        private BossFxVisao cfg(long agora) {
            JsonObject x = new JsonObject();
            x.addProperty("agoraMs", agora);
            x.addProperty("t0", regras.t0());
            x.addProperty("fase", regras.fase());
            x.addProperty("semente", semente);
            x.addProperty("px", pracaX);
            x.addProperty("py", pracaY);
            x.addProperty("pz", pracaZ);
            x.add("farol", VigiliaFx.farol(farol));
            x.add("destrocos", VigiliaFx.lista(ajustes.destrocos));
            x.add("orbita", VigiliaFx.orbita(ajustes.orbita));
            x.addProperty("nucleo", ajustes.nucleoFase4);
            x.addProperty("caixa", ajustes.olhoCaixa);
            // In-air settings are nested in their own object.
            JsonObject no = new JsonObject();
            no.addProperty("ligado", ajustes.noAr);
            no.addProperty("teto", ajustes.noArTeto);
            no.addProperty("olhoFolga", ajustes.noArOlhoFolga);
            no.addProperty("olhoCaixa", ajustes.noArOlhoCaixa);
            no.addProperty("cascaFolga", ajustes.noArCascaFolga);
            no.addProperty("pupilaFolga", ajustes.noArPupilaFolga);
            no.addProperty("cone", ajustes.noArCone);
            no.addProperty("alcance", ajustes.noArAlcance);
            x.add("noAr", no);
            // The square also goes in the effect's coordinates.
            BossFxVisao fx = novo("vig_cfg", agora, 0L);
            fx.x = pracaX;
            fx.y = pracaY;
            fx.z = pracaZ;
            // The config travels as text in extra, not through fx's agoraMs path.
            fx.extra = x.toString();
            return fx;
        }

        /**
         * Sends the player's gaze, fixed, immune and lifting values.
         */
        private void meu(ServerPlayer sp, Jogador pj, long agora, boolean forcar) {
            String conta = sp.m_20149_();
            boolean vista = regras.vista(conta);
            long fixadoAte = regras.fixadoAte(conta);
            // Skips when nothing changed and meuMs has not passed; forcar sends anyway.
            if (!forcar && vista == pj.meuVista && fixadoAte == pj.meuFixado
                    && agora - pj.meuMs < ajustes.meuMs) {
                return;
            }
            pj.meuMs = agora;
            pj.meuVista = vista;
            pj.meuFixado = fixadoAte;
            JsonObject x = new JsonObject();
            x.addProperty("test", Math.round(regras.test(conta) * 1000.0) / 1000.0);
            x.addProperty("vista", vista);
            x.addProperty("fixadoAte", fixadoAte);
            // An immunity that has already ended is sent as 0.
            x.addProperty("imuneAte", regras.imuneAte(conta) > agora ? regras.imuneAte(conta) : 0L);
            // soltando is rounded to two decimals.
            x.addProperty("soltando", Math.round(regras.soltando(conta) * 100.0) / 100.0);
            fx(List.of(sp), "vig_meu", agora, 0L, x);
        }

        // ---- Efeitos ----

        private void fxOlho(int olho, String evento, String quem, long agora) {
            // Eye events go to the whole room.
            JsonObject x = new JsonObject();
            x.addProperty("olho", olho);
            x.addProperty("evento", evento);
            x.addProperty("quem", quem);
            fx(SalaServico.naSala(ev, -1), "vig_olho", agora, 0L, x);
        }

        /**
         * Same payload sent to one front only, with no name.
         */
        private void fxOlhoFrente(EventoBoss.Frente f, int olho, String evento, long agora) {
            JsonObject x = new JsonObject();
            x.addProperty("olho", olho);
            x.addProperty("evento", evento);
            x.addProperty("quem", "");
            fx(EncontroPublico.elenco(f), "vig_olho", agora, 0L, x);
        }

        /**
         * Every effect carries the event id, the fixed dimension and its timing.
         */
        BossFxVisao novo(String fx, long agora, long dur) {
            BossFxVisao b = new BossFxVisao();
            b.eventoId = ev.id;
            b.fx = fx;
            // The dimension is always "dragonminez:fenda".
            b.dim = "dragonminez:fenda";
            b.inicioMs = agora;
            b.duracaoMs = dur;
            return b;
        }

        /**
         * Adds agoraMs to obj, which changes the caller's object, then serializes once for all
         * recipients.
         */
        void fx(List<ServerPlayer> para, String fx, long agora, long dur, JsonObject obj) {
            // Nobody to send to means obj stays unchanged.
            if (para.isEmpty()) {
                return;
            }
            obj.addProperty("agoraMs", agora);
            BossFxVisao b = novo(fx, agora, dur);
            b.extra = obj.toString();
            String json = BossesRede.json(b);
            for (ServerPlayer sp : para) {
                BossesRede.enviar(sp, 3, json);
            }
        }

        /** Duração padrão da abertura do boss, lida da config (mínimo 500 ms). */
        private static long abertoPadraoMs() {
            // Reads the config value and clamps it to at least 500 ms.
            try {
                return Math.max(500L, BossesConfig.inteiro("conta", "aberto_ms", 6000L));
            } catch (RuntimeException | LinkageError e) {
                // A read failure, including missing classes, falls back to 6000 ms.
                return 6000L;
            }
        }

        /** Etiqueta da barra: acesa com a cor de acento enquanto durar, apagada com duração zero. */
        private void etiqueta(String chave, long agora, long durMs) {
            BossFxVisao b = novo("barra_etiqueta", agora, durMs);
            b.extra = chave;
            // A zero duration sends colour 0, which switches the label off.
            b.cor = durMs > 0 ? ACENTO_RGB : 0;
            String json = BossesRede.json(b);
            for (ServerPlayer sp : SalaServico.naSala(ev, -1)) {
                BossesRede.enviar(sp, 3, json);
            }
        }

        /**
         * A "virada" effect with the translation key; a zero duration clears it.
         */
        private void alerta(List<ServerPlayer> para, String chave, long agora, long durMs) {
            BossFxVisao b = novo("virada", agora, durMs);
            b.extra = chave;
            String json = BossesRede.json(b);
            for (ServerPlayer sp : para) {
                BossesRede.enviar(sp, 3, json);
            }
        }

        /**
         * Room-wide alert.
         */
        private void alertaSala(String chave, long agora, long durMs) {
            alerta(SalaServico.naSala(ev, -1), chave, agora, durMs);
        }

        /**
         * Front-only alert.
         */
        private void alertaFrente(EventoBoss.Frente f, String chave, long agora, long durMs) {
            alerta(EncontroPublico.elenco(f), chave, agora, durMs);
        }

        /** Abre uma cena própria na frente; enquanto durar, a frente não inicia golpe novo. */
        private void cenaPropria(EventoBoss.Frente f, EstadoFrente fr, String cena,
                                 long ms, long agora) {
            try {
                // The hold is set only if the scene actually opened; failures leave linhaAte
                // unchanged.
                if (EncontroPublico.cenaAberta(f, cena, false)) {
                    fr.linhaAte = agora + ms;
                }
            } catch (RuntimeException ignorado) {
            }
        }

        /** Aviso desenhado no chão para os jogadores da frente. */
        private void cue(EventoBoss.Frente frente, String fenda, Entity autor,
                         Vec3 inicio, Vec3 fim, double largura, long avisoMs,
                         String forma, double aresta, Object... resto) {
            try {
                // The warning time in ms becomes ticks at 50 ms each, at least 2: 1500 gives 30,
                // and 60 gives 2.
                DsCue cue = Deixas.aviso(fenda, autor, inicio, fim, largura,
                        (int) Math.max(2L, avisoMs / 50L), 0xFFB547, forma, aresta, 4, "",
                        "impacto", false, resto);
                DsRede.paraJogadores(new DsCueS2C(cue), EncontroPublico.elenco(frente));
            } catch (RuntimeException ignorado) {
            }
        }

        /**
         * Plays the sound to each player in the room.
         */
        private void somSala(String nome, float volume, float tom) {
            for (ServerPlayer sp : SalaServico.naSala(ev, -1)) {
                somUm(sp, nome, volume, tom);
            }
        }

        /**
         * Plays the sound to each player in the front.
         */
        private void somFrente(EventoBoss.Frente frente, String nome, float volume, float tom) {
            for (ServerPlayer sp : EncontroPublico.elenco(frente)) {
                somUm(sp, nome, volume, tom);
            }
        }

        /**
         * Sounds come from the dragonminez namespace, on the HOSTILE channel.
         */
        static void somUm(ServerPlayer sp, String nome, float volume, float tom) {
            sp.m_6330_(SoundEvent.m_262824_(
                            ResourceLocation.fromNamespaceAndPath("dragonminez", nome)),
                    SoundSource.HOSTILE, volume, tom);
        }

        /**
         * Altura do chão sob o ponto: procura até 24 blocos abaixo e, sem achar, usa o mapa de
         * altura se ele não ficar acima do ponto. Sem mundo ou chunk carregado devolve a altura dada.
         */
        static double chao(ServerLevel mundo, double x, double yMundo, double z) {
            // Without a world, the given height is kept.
            if (mundo == null) {
                return yMundo;
            }
            BlockPos p = BlockPos.m_274561_(x, yMundo, z);
            // An unloaded chunk also returns the given height, so no chunk is loaded.
            if (!mundo.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) {
                return yMundo;
            }
            // Checks the block at the point and the 23 below it.
            for (int i = 0; i < 24; i++) {
                BlockPos q = p.m_6625_(i);
                if (!mundo.m_8055_(q).m_60812_(mundo, q).m_83281_()) {
                    // Returns one above the first block found, so the result stands on top of it.
                    return q.m_123342_() + 1;
                }
            }
            int topo = mundo.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_());
            // The heightmap is accepted only if it is above the world's lower bound plus one and
            // no more than one block above the given height; otherwise the given height stands.
            return topo > mundo.m_141937_() + 1 && !(topo > yMundo + 1.0) ? topo : yMundo;
        }
    }
}
