/*
 * Runs one boss fight at a time on the server, from the timed countdown through the fight to the
 * payout. The fight is driven by `tique`, which either advances the active `Luta` through `passo`
 * or, when none exists, checks the configured times and calls `iniciar`. Each `passo` moves the
 * fight through its `Etapa` values. During `LUTA`, `lutar` picks a target, moves the boss and runs
 * timed attacks through `comecar` and `andar`; these call `ferir` and send telegraph and FX
 * packets. Forge event handlers cap the exact damage the boss takes, turn confirmed hits into
 * per-player `Parte` scores, refuse unjustified deaths, and call `pagar` on death or retreat. All
 * of this shares static fields that assume a single `atual` fight, including the per-tick damage
 * bookkeeping used between the damage and death handlers.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Sombras;
import com.dragonminez.champions.colheita.comum.ColheitaAcertoCalc;
import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.criatura.ColheitaCriaturas;
import com.dragonminez.champions.colheita.criatura.ColheitaModelos;
import com.dragonminez.champions.colheita.rede.ColheitaChefeS2C;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.rede.DsCueS2C;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaEspecie;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Luta com chefe: horarios, nascimento, IA dos golpes, protecao da vida exata
 * do boss e premiacao dos lutadores.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ColheitaChefes {

    /**
     * Every member is static and Forge calls the handlers directly, so the class is never
     * instantiated.
     */
    private ColheitaChefes() {}

    // ---- timings da cena ----
    static final long CENA_MS = 2600 + 3000 + 1400 + 600;
    /** stun de ~4s ao estourar uma ult. */
    static final long ATORDOADO_MS = 4_000L;
    static final double HF = 1.0;

    /**
     * The stages run in order: `AVISO` counts down to the spawn, `CENA` plays the summon scene,
     * and `LUTA` is the fight itself. After the fight comes either `MORTE` (boss killed) or
     * `RECUO` (time ran out or the arena is empty); both lead to `FIM`, after which `tique` drops
     * the fight.
     */
    enum Etapa { AVISO, CENA, LUTA, MORTE, RECUO, FIM }

    /**
     * One unseeded generator is shared by target scoring, the weighted attack draw, cooldown
     * jitter, marked-player shuffling and random arena points.
     */
    private static final Random RND = new Random();

    /** Luta ativa (no maximo uma). */
    static Luta atual;
    /** horarios ja disparados (chave "data hora"). */
    static final Set<String> FEITOS = new HashSet<>();
    /** jogadores de teste (golpesTeste): viram alvo mesmo em criativo. */
    static final Set<UUID> TESTE = new HashSet<>();
    /**
     * This is the wall-clock millisecond before which `tique` skips the schedule scan, so the scan
     * runs at most about once per second. `limpar` resets it to 0.
     */
    private static long proximaChecagem;
    /**
     * This counter only grows. It is combined with a base-36 timestamp to build each `Luta.id`, so
     * two fights started in the same millisecond still get different ids.
     */
    private static int seq;

    // protecao da vida do boss contra golpes desproporcionais
    /** Vida exata antes do golpe exato em curso (null = nenhum). */
    private static BigDecimal antesDoGolpe;
    /**
     * This is the game tick at which `tetoExato` recorded `antesDoGolpe`. `morteGuarda` treats a
     * death as coming from an exact hit only when this matches the boss's current tick.
     */
    private static long tickDoGolpe = Long.MIN_VALUE;
    /** Tick da soma de dano usada pelo teto por tick. */
    private static long tickSoma = Long.MIN_VALUE;
    /**
     * This holds the exact damage already accepted during `tickSoma`. `permitido` resets it to
     * zero whenever the tick changes, and `tetoConfirmado` and `morteGuarda` add to it.
     */
    private static BigDecimal somaNoTick = BigDecimal.ZERO;
    /** Dano de golpe letal contido, descontado no proximo passo da luta. */
    private static BigDecimal descontoPendente = BigDecimal.ZERO;

    /** Ultima vida exata lida do boss (atualizada a cada passo da luta). */
    private static BigDecimal vidaConhecida;
    /** Morte forcada por matar() em andamento: morteGuarda nao interfere. */
    private static boolean matando;
    /** Golpe letal capturado: quem deu e a vida que o boss tinha. */
    private static ServerPlayer letalDe;
    /**
     * This is the boss's exact life just before the lethal hit. `morte` credits this amount rather
     * than the raw hit, so overkill does not inflate the killer's score.
     */
    private static BigDecimal letalValor;
    /**
     * `morte` and `dano` only use the captured lethal hit when this tick equals the boss's current
     * game tick, so a stale capture from an earlier tick is ignored.
     */
    private static long letalTick = Long.MIN_VALUE;
    /** Golpe letal ja creditado na morte: a confirmacao do mesmo golpe nao conta de novo. */
    private static boolean letalContado;

    /**
     * Every caller reads configuration through this method at the time of use; no config value is
     * stored in the fight.
     */
    static ColheitaConfig cfg() { return ColheitaConfig.get(); }

    // ---- estruturas ----

    /** Lutador: contribuicao individual na luta. */
    static final class Parte {
        final UUID id;
        /**
         * This is refreshed from the player's profile name on every `parte` call, so the ranking
         * shows the latest name.
         */
        String nome = "";
        /**
         * This is the sum of hit-equivalents from `contar`, each capped at 3. It ranks players in
         * `pagar`, decides the `golpesMinimos` eligibility and sets the prize weight.
         */
        double golpes;
        /** Contribuicao recente (decai com o tempo), usada na escolha do alvo. */
        double ameaca;
        /**
         * This grows in `presenca` only while the player is inside `raioLuta` and not idle, by at
         * most 2000 ms per update. `pagar` compares it with `presencaMinimaSegundos`.
         */
        long presencaMs;
        /**
         * This is the last wall-clock time the player was in the arena or landed a hit. A 5-second
         * window on it decides who counts as an active fighter and whether the arena is empty.
         */
        long ultimoVisto;
        /** Ja somou sua parte na vida do boss (1x por luta). */
        boolean escalou;
        /**
         * Created with zero score by `parte` through `computeIfAbsent`, keyed by the player's
         * UUID.
         */
        Parte(UUID id) { this.id = id; }
    }

    /** Efeito de impacto centrado num lugar, que vira dano no fim do tempo. */
    record Impacto(Vec3 pos, long em, double raio, double mult, String fx) {}

    /** Uma luta acontecendo. */
    static final class Luta {
        /**
         * The format is `chefe<seq>_<base36 millis>`. It is stored in the boss's persistent data
         * as `colheita_luta` so `entrou` can cancel a boss whose fight no longer exists.
         */
        final String id;
        final String chefe;
        final ColheitaConfig.ChefeDef def;
        final ColheitaModelos.Def corpo;
        /**
         * The dimension id as a string. `noEvento`, `perto` and `avisar` compare it with the
         * player's dimension location string.
         */
        final String dim;
        /**
         * This is the arena centre. `raioArena` only widens the random points from `aleatorio`;
         * combat range, targeting and FX all use `raioLuta()` instead.
         */
        final Vec3 arena;
        final double raioArena;

        /**
         * A fight starts in `AVISO` even when started with `semCena`; the first `passo` after
         * `sobeEm` spawns the boss.
         */
        Etapa etapa = Etapa.AVISO;
        /**
         * This is the absolute wall-clock millisecond of the spawn. `AVISO` counts down to it, and
         * `estado` sends the remaining time as `sobeMs`.
         */
        long sobeEm;
        long cenaFim;
        /**
         * This is when `LUTA` began. The fight's duration limit, `restanteMs` and the duration in
         * the payout log are all measured from here.
         */
        long inicio;
        /** Pos-vitoria/recuo ativo: quando encerra de verdade. */
        long fimEm;
        /**
         * These timestamps throttle `estado` broadcasts (every 0.5–1 s depending on the stage) and
         * `presenca` updates (at least 250 ms apart).
         */
        long ultimoEstado;
        long ultimoPresenca;
        /** Inicio da janela "arena vazia" (0 = alguem dentro). Expira em 90s. */
        long vazioDesde;
        /**
         * A bitmask with bit i set once warning i of `avisos` has been sent or skipped. Setting it
         * to -1 marks every bit, so no scheduled warning fires.
         */
        int avisosDados;

        ColheitaCriatura boss;
        /**
         * This is the boss's exact maximum life as last known here. `nascer` sets it and
         * `presenca` raises it when a late fighter adds their share.
         */
        BigDecimal maxVida = BigDecimal.ZERO;
        final Map<UUID, Parte> partes = new LinkedHashMap<>();

        // golpe atual
        String golpe = "";
        /**
         * This is the wall-clock start of the current attack. `andar` receives `agora - golpeT0`
         * as the attack's elapsed time `t`.
         */
        long golpeT0;
        /**
         * No new attack is drawn before this time. `fim` and `atordoar` push it forward; the first
         * value is 1.5 s after the fight starts.
         */
        long proximoGolpe;
        long atordoadoAte;
        /**
         * This is a bitmask of attack steps already done, managed by `uma`. The ultimates also
         * keep a wave counter in bits 8 and up, leaving the low byte for the step bits.
         */
        int passos;
        /**
         * This is the last 250 ms window in which `marca` refreshed the mark positions; -1 forces
         * a refresh on the first step.
         */
        int janela = -1;
        /**
         * This is the horizontal unit direction the current attack aims at. `comecar` sets it,
         * falling back to (0, 0, -1) when no direction can be derived.
         */
        Vec3 dir = new Vec3(0, 0, -1);
        /** Extremos da foice (ida/volta) + quem ja levou o acerto da ida. */
        Vec3 de = Vec3.f_82478_, ate = Vec3.f_82478_;
        /**
         * Each player is hit at most once on the outward sweep of `arremesso`. `comecar` clears
         * the set for every new attack.
         */
        final Set<UUID> atingidos = new HashSet<>();
        /** Quem ja levou o acerto da volta. */
        final Set<UUID> atingidos2 = new HashSet<>();
        /**
         * These are the UUIDs chosen by `marca`; `marcas` holds their latest positions. The burst
         * uses the positions frozen at 1.8 s, not where the players are at 2.4 s.
         */
        final List<UUID> marcados = new ArrayList<>();
        final List<Vec3> marcas = new ArrayList<>();
        /**
         * These are delayed area hits waiting for their time. `impactos` fires and removes them;
         * `comecar` and `atordoar` discard any still pending.
         */
        final List<Impacto> impactos = new ArrayList<>();
        /**
         * Maps an attack name to the wall-clock time it may be drawn again. `lutar` skips entries
         * still in the future.
         */
        final Map<String, Long> recarga = new HashMap<>();

        /**
         * Phase 2 starts at half life. It makes cooldowns 25% shorter, gaps between attacks
         * shorter, and movement faster.
         */
        int fase = 1;
        /** Ults automaticas por limiar: disparam uma vez cada. */
        boolean ult1, ult2;
        /** O proximo golpe vira a ultimate. */
        boolean ultPendente;
        /** Alvo atual + quando reavaliar. */
        UUID alvo;
        /**
         * This is the wall-clock time after which `alvo` may replace a still-valid target.
         */
        long trocaAlvo;
        /**
         * The result sent to the HUD: `venceu`, `recuou`, or the reason passed to `encerrar`.
         */
        String resultado = "";
        /** Origem da invocacao (aparece no log). */
        String origem = "";

        // ---- overrides por instancia — -1 = usa a config global ----
        double golpesPorJogador = -1;
        /**
         * This is the starting life as a fraction of the maximum. `iniciarEm` clamps it to
         * 0.05..1; `nascer` only applies it when it is below 1.
         */
        double vidaInicial = 1.0;
        /**
         * A value of -1 (or any non-positive value) makes `duracaoMax` fall back to the global
         * `duracaoMaxSegundos`.
         */
        long duracaoMaxMs = -1;
        /**
         * When set, `pagar` still ranks players but sends no result packets, grants no prizes,
         * adds no community souls and broadcasts no chat message.
         */
        boolean semPagamento;
        /** Nasce direto em luta, sem a cena de invocacao. */
        boolean semCena;

        /**
         * Any non-positive override, such as the default -1 or a 0, falls back to the global
         * `golpesPorJogador`.
         */
        double golpesPor() { return golpesPorJogador > 0 ? golpesPorJogador : cfg().chefes.golpesPorJogador; }
        /**
         * The config holds seconds, so 300 becomes 300000 ms; a positive instance override in ms
         * wins.
         */
        long duracaoMax() { return duracaoMaxMs > 0 ? duracaoMaxMs : cfg().chefes.duracaoMaxSegundos * 1000L; }
        /**
         * A non-positive value means `raioLuta()` uses the global `raioLuta` from the config.
         */
        double raioLutaOverride = -1;
        double raioLuta() { return raioLutaOverride > 0 ? raioLutaOverride : cfg().chefes.raioLuta; }

        Luta(String chefe, ColheitaConfig.ChefeDef def, String dim, Vec3 arena, double raioArena) {
            // Pre-increments the shared `seq` counter, so ids start at `chefe1_`.
            this.id = "chefe" + (++seq) + "_" + Long.toString(System.currentTimeMillis(), 36);
            this.chefe = chefe;
            this.def = def;
            // The model definition (`corpo`) supplies flight (`voa`) and the length of the death
            // animation (`morteTicks`).
            this.corpo = ColheitaModelos.de(chefe);
            this.dim = dim;
            this.arena = arena;
            this.raioArena = raioArena;
        }

        /** Vida atual como fracao (0..1), pela vida exata quando houver. */
        double vida() {
            // Before the boss exists, the fight reports full life, so the HUD shows 100% during
            // `AVISO`.
            if (boss == null) return 1;
            // This reads the exact life from the health service and divides with 6 decimals,
            // rounding half up, clamped to 0..1. For example, 250 out of 1000 gives 0.25. Any
            // runtime error or missing value falls through to the entity's float values.
            try {
                BigDecimal val = ChampionsExactHealthService.current(boss);
                BigDecimal max = ChampionsExactHealthService.maximum(boss);
                if (val != null && max != null && max.signum() > 0)
                    return Math.max(0, Math.min(1, val.divide(max, 6, RoundingMode.HALF_UP).doubleValue()));
            } catch (RuntimeException ignored) {
            }
            // A zero or negative denominator yields 0 rather than dividing by it.
            return boss.m_21233_() <= 0 ? 0 : boss.m_21223_() / boss.m_21233_();
        }
    }

    // =========================================================================
    //  TICK
    // =========================================================================

    static void tique(MinecraftServer server, boolean modoO) {
        // With a fight active, this only advances it and never scans the schedule, so no second
        // fight can start. Any runtime error inside `passo` ends the fight through `encerrar` with
        // no payout.
        long agora = System.currentTimeMillis();
        ColheitaConfig.Chefes cf = cfg().chefes;

        if (atual != null) {
            try {
                passo(server, atual, agora);
            } catch (RuntimeException ex) {
                // erro na luta: encerra sem pagamento
                ColheitaConfig.LOG.error("[Colheita] boss fight failed, ending it", ex);
                encerrar(server, atual, false, "erro");
            }
            // The fight is dropped here once `passo` or `encerrar` leaves it at `FIM`. `encerrar`
            // already clears `atual` when it ends the active fight.
            if (atual != null && atual.etapa == Etapa.FIM) atual = null;
            return;
        }

        // Scheduled fights only start when the feature is active, `modoO` is true and the
        // once-per-second check is due.
        if (!cf.ativo || !modoO || agora < proximaChecagem) return;
        // While `AmanhecerServico.suspendeHorarios()` reports true, the scan is skipped without
        // moving `proximaChecagem`, so it retries on the next call.
        if (AmanhecerServico.suspendeHorarios()) return;
        proximaChecagem = agora + 1000L;

        // horarios: dispara o primeiro cuja janela de aviso abriu
        ZonedDateTime agoraZ = ZonedDateTime.now(cfg().zona());
        // The largest warning (default 60 when the list is empty) decides how early the window
        // opens, so the first warning of the countdown can still fire.
        int maxAviso = cf.avisos.stream().mapToInt(Integer::intValue).max().orElse(60);
        for (ColheitaConfig.Horario hr : cf.horarios) {
            LocalTime lt;
            try {
                // Entries whose `hora` does not parse as a `LocalTime` are skipped silently.
                lt = LocalTime.parse(hr.hora.trim());
            } catch (RuntimeException ex) {
                continue;
            }
            ZonedDateTime alvo = agoraZ.toLocalDate().atTime(lt).atZone(cfg().zona());
            long alvoMs = alvo.toInstant().toEpochMilli();
            // The key is the date plus the raw `hora` text, so `FEITOS` lets each configured time
            // fire at most once per day until `limpar` clears it.
            String chave = alvo.toLocalDate() + " " + hr.hora;
            // The window runs from `maxAviso` seconds before the target time until 60 s after it.
            // For example, with hora 20:00 and maxAviso 300, it opens at 19:55. A trigger at 19:57
            // gives `iniciar` a 180 s countdown; one at 20:00:30 is clamped to 3 s. The key is
            // marked first, so an error string from `iniciar` does not cause a retry that day.
            if (agora >= alvoMs - maxAviso * 1000L && agora <= alvoMs + 60_000L && !FEITOS.contains(chave)) {
                FEITOS.add(chave);
                iniciar(server, hr.chefe, Math.max(3, (alvoMs - agora) / 1000.0));
                // Only the first matching entry starts per scan; another due entry waits for a
                // later scan, when it starts only if no fight is active.
                break;
            }
        }
    }

    // =========================================================================
    //  COMANDOS / ADMIN
    // =========================================================================

    /** Inicia um chefe agora ("" = ok, senao mensagem de erro).
     * Usa a arena do chefe (ou a primeira arena marcada); sem nenhuma arena,
     * usa a primeira zona com raio 10. */
    public static String iniciar(MinecraftServer server, String chefeId, double segundos) {
        // Returns a message rather than throwing; an empty string means the fight was queued.
        if (server == null) return "servidor indispon\u00edvel";
        if (atual != null) return "j\u00e1 existe um chefe (" + atual.chefe + ", " + atual.etapa + ")";
        // Minion ids are refused here. `iniciarEm` additionally refuses NPC models.
        if (!ColheitaModelos.existe(chefeId) || ColheitaModelos.lacaio(chefeId))
            return "chefe desconhecido: " + chefeId + " (ceifador | lorde)";

        // A boss without its own config entry gets `ChefeDef.padrao` for its id.
        ColheitaConfig.ChefeDef def = cfg().chefes.defs.getOrDefault(chefeId, ColheitaConfig.ChefeDef.padrao(chefeId));
        ColheitaMapa.Estado mapa = ColheitaMapa.get();
        ColheitaMapa.Arena arena = ColheitaMapa.arena(def.arena);
        if (arena == null && !mapa.arenas().isEmpty()) arena = mapa.arenas().get(0); // sem arena propria: usa a primeira
        Vec3 centro;
        double raio;
        if (arena != null) {
            centro = new Vec3(arena.x(), arena.y(), arena.z());
            raio = arena.raio();
        } else if (!mapa.zonas().isEmpty()) {
            ColheitaMapa.Zona z = mapa.zonas().get(0);
            centro = new Vec3(z.x(), z.y(), z.z());
            raio = 10.0;
        } else return "sem arena (MARKERS arenas) nem zona";

        Luta l = new Luta(chefeId, def, mapa.dimensao(), centro, raio);
        // The countdown is at least 3 s, so a request of 0 s still spawns 3 s later. `avisosDados`
        // stays 0, so scheduled warnings can fire.
        l.sobeEm = System.currentTimeMillis() + Math.round(Math.max(3, segundos) * 1000);
        atual = l;
        ColheitaConfig.LOG.info("[Colheita] boss {} rises in {} s at {} {}", chefeId, Long.valueOf(Math.round(segundos)), mapa.dimensao(), centro);
        return "";
    }

    /**
     * Invocacao instanciada: boss numa dimensao e arena dadas, com overrides de golpes
     * por jogador, vida inicial (fracao) e duracao maxima, e sem pagamento proprio.
     * atrasoSeg <= 0 entra direto na luta, sem cena. null se nao subiu.
     */
    static Luta iniciarEm(MinecraftServer server, String chefeId, double atrasoSeg,
                          String dim, Vec3 centro, double raio,
                          double golpesPorJogador, double vidaInicial, long duracaoMaxMs, String origem) {
        // Returns null when another fight is active, when there is no server, or when the centre
        // is missing.
        if (server == null || atual != null || centro == null) return null;
        if (!ColheitaModelos.existe(chefeId) || ColheitaModelos.lacaio(chefeId)
            || ColheitaModelos.npc(chefeId)) return null;

        ColheitaConfig.ChefeDef def = cfg().chefes.defs.getOrDefault(chefeId, ColheitaConfig.ChefeDef.padrao(chefeId));
        // A null or blank dimension falls back to the map's own dimension.
        Luta l = new Luta(chefeId, def, dim != null && !dim.isBlank() ? dim : ColheitaMapa.get().dimensao(), centro, raio);
        l.origem = origem == null ? "" : origem;
        l.golpesPorJogador = golpesPorJogador;
        // For example, 0 becomes 0.05 and 1.4 becomes 1.0. `nascer` then sets the current life to
        // that fraction of the maximum.
        l.vidaInicial = Math.max(0.05, Math.min(1.0, vidaInicial));
        l.duracaoMaxMs = duracaoMaxMs;
        l.semPagamento = true;
        // A negative delay is treated as 0, so the boss spawns on the next `passo`.
        l.sobeEm = System.currentTimeMillis() + Math.round(Math.max(0, atrasoSeg) * 1000);
        l.semCena = atrasoSeg <= 0; // sem atraso: entra direto na luta
        l.avisosDados = -1;         // sem avisos de horario
        atual = l;
        ColheitaConfig.LOG.info("[Colheita] guardian {} ({}) rises in {} s at {}", chefeId, l.origem, Long.valueOf(Math.round(atrasoSeg)), centro);
        return l;
    }

    /** Encerra o chefe ativo sem premio. */
    public static String cancelar(MinecraftServer server) {
        if (atual == null) return "nenhum chefe";
        // `encerrar` removes the boss, sends the `cancelado` result and clears `atual`; no payout
        // happens.
        encerrar(server, atual, false, "cancelado");
        atual = null;
        return "";
    }

    public static String status() {
        Luta l = atual;
        if (l == null) {
            StringBuilder sb = new StringBuilder("nenhum chefe agora \u00b7 hor\u00e1rios: ");
            for (ColheitaConfig.Horario hr : cfg().chefes.horarios) sb.append(hr.hora).append(' ').append(hr.chefe).append("  ");
            return sb.toString();
        }
        // Reports life as a percentage from `vida()`, which uses exact life when it is available.
        return String.format(Locale.ROOT,
            "%s \u00b7 %s \u00b7 vida %.1f%% \u00b7 fase %d \u00b7 %d lutadores \u00b7 golpe %s \u00b7 arena %.0f %.0f %.0f",
            l.chefe, l.etapa, l.vida() * 100, l.fase, l.partes.size(),
            l.golpe.isEmpty() ? "-" : l.golpe, l.arena.f_82479_, l.arena.f_82480_, l.arena.f_82481_);
    }

    /** Define a vida do boss como fracao da vida maxima exata (teste). */
    public static String vida(double fracao) {
        Luta l = atual;
        if (l == null || l.boss == null) return "nenhum chefe em luta";
        try {
            BigDecimal max = ChampionsExactHealthService.maximum(l.boss);
            if (max == null) return "sem vida exata";
            // The fraction is clamped to 0.001..1 and the result to at least 1. For example, with
            // a maximum of 5000, a request of 0 sets 5, and 0.5 sets 2500.
            ChampionsExactHealthService.setCurrent(l.boss, max.multiply(BigDecimal.valueOf(Math.max(0.001, Math.min(1.0, fracao)))).max(BigDecimal.ONE));
        } catch (RuntimeException ex) {
            return ex.toString();
        }
        return "";
    }

    /** Forca um golpe do chefe atual ou a "ultimate". */
    public static String forcar(String golpe) {
        Luta l = atual;
        if (l == null || l.boss == null || l.etapa != Etapa.LUTA) return "nenhum chefe em luta";
        // `ultimate` only sets the pending flag. `lutar` starts it once `proximoGolpe` has passed
        // and the boss is neither stunned nor frozen.
        if (golpe.equals("ultimate")) {
            l.ultPendente = true;
            return "";
        }
        if (!golpes(l.chefe).contains(golpe)) return "golpes: " + golpes(l.chefe) + " | ultimate";
        // This starts immediately, even mid-attack. The interrupted attack is replaced without
        // going through `fim`, so no cooldown is recorded for it.
        comecar(l, golpe, System.currentTimeMillis());
        return "";
    }

    /** Soma golpes e presenca suficiente a um jogador sem mexer na vida do boss (teste). */
    public static String golpesTeste(ServerPlayer p, double qtd) {
        Luta l = atual;
        if (l == null) return "nenhum chefe";
        Parte pp = parte(l, p);
        pp.golpes += qtd;
        // Raising presence to the minimum plus 1 s makes the presence check in `pagar` pass.
        pp.presencaMs = Math.max(pp.presencaMs, cfg().chefes.presencaMinimaSegundos * 1000L + 1000L);
        pp.ultimoVisto = System.currentTimeMillis();
        // Test players stay valid targets in creative mode, in `alvo` and `alvos` alike.
        TESTE.add(p.m_20148_());
        return "";
    }

    /** Mata o boss pelo caminho normal de morte (teste). */
    public static String matar() {
        Luta l = atual;
        if (l == null || l.boss == null || l.etapa != Etapa.LUTA) return "nenhum chefe em luta";
        ColheitaCriatura boss = l.boss;
        try {
            // Exact life is zeroed first, then the entity's float health, before the death call.
            ChampionsExactHealthService.setCurrent(boss, BigDecimal.ZERO);
        } catch (RuntimeException ignored) {
        }
        boss.m_21153_(0.0F);
        // While `matando` is true, `morteGuarda` returns early, so this forced death reaches
        // `morte` and pays as a win. The `finally` resets the flag even if the death call throws.
        matando = true;
        try {
            boss.m_6667_(boss.m_269291_().m_287172_());
        } finally {
            matando = false;
        }
        return "";
    }

    // =========================================================================
    //  CATALOGO DE GOLPES
    // =========================================================================

    static List<String> golpes(String chefe) {
        // Ultimates are not listed, so the weighted draw in `lutar` never picks them; only
        // `ultPendente` or `forcar` starts one.
        return "lorde".equals(chefe)
            ? List.of("chicote", "giro", "lanternas")
            : List.of("ceifa", "arremesso", "marca");
    }

    // =========================================================================
    //  LOOP DA LUTA
    // =========================================================================

    static void passo(MinecraftServer server, Luta l, long agora) {
        // If the fight's dimension is not loaded, the fight ends without payout as `sem_mundo`.
        ServerLevel sl = ColheitaServico.nivel(server, l.dim);
        if (sl == null) {
            encerrar(server, l, false, "sem_mundo");
            return;
        }
        switch (l.etapa) {
            case AVISO -> {
                List<Integer> avisos = cfg().chefes.avisos;
                long falta = l.sobeEm - agora;
                // For example, with warnings [300, 60, 10], warning 60 is sent when the remaining
                // time falls in (58 s, 60 s]. If a step arrives only at 57 s, its bit is set with
                // no message, so a late start never sends out-of-date warnings.
                for (int i = 0; i < avisos.size(); i++) {
                    int seg = avisos.get(i);
                    if ((l.avisosDados & (1 << i)) == 0 && falta <= seg * 1000L && falta > (seg - 2) * 1000L) {
                        l.avisosDados |= 1 << i;
                        avisar(server, l, seg);
                    } else if ((l.avisosDados & (1 << i)) == 0 && falta <= (seg - 2) * 1000L) {
                        l.avisosDados |= 1 << i; // ja passou da janela: marca sem avisar
                    }
                }
                if (agora - l.ultimoEstado > 1000) estado(server, l, agora);
                // Spawning switches the stage to `CENA`, or directly to `LUTA` when `semCena` is
                // set.
                if (falta <= 0) nascer(server, sl, l, agora);
            }
            case CENA -> {
                // Presence time starts to accumulate during the scene, but life scaling in
                // `presenca` only happens in `LUTA`.
                presenca(server, l, agora);
                if (agora - l.ultimoEstado > 500) estado(server, l, agora);
                if (l.boss == null || !l.boss.m_6084_()) { encerrar(server, l, false, "sumiu"); break; }
                if (agora >= l.cenaFim) {
                    l.etapa = Etapa.LUTA;
                    l.inicio = agora;
                    // Back to the idle state, with the first attack 1.5 s after the fight begins.
                    l.boss.estado(0);
                    l.proximoGolpe = agora + 1500;
                    estado(server, l, agora);
                }
            }
            case LUTA -> {
                // boss morrendo: a morte segue pelo evento; sumido: encerra
                if (l.boss == null || !l.boss.m_6084_() || l.boss.m_213877_()) {
                    // A boss that is no longer alive but for which `m_21224_` reports true is left
                    // alone, so the death event can finish and pay. Any other disappearance ends
                    // the fight with no payout.
                    if (l.boss != null && l.boss.m_21224_()) break;
                    encerrar(server, l, false, "sumiu");
                    break;
                }
                // desconta o dano de golpe letal contido por morteGuarda
                if (descontoPendente.signum() > 0) {
                    try {
                        BigDecimal atualValor = ChampionsExactHealthService.current(l.boss);
                        ChampionsExactHealthService.setCurrent(l.boss,
                            atualValor.subtract(descontoPendente).max(BigDecimal.ONE));
                    } catch (RuntimeException ignored) {
                    }
                    descontoPendente = BigDecimal.ZERO;
                }
                // ultima vida exata conhecida (restaurada por morteGuarda)
                try {
                    // `morteGuarda` restores this value when life hits zero without an exact hit;
                    // a read failure keeps the previous value.
                    vidaConhecida = ChampionsExactHealthService.current(l.boss);
                } catch (RuntimeException stale) {
                }
                presenca(server, l, agora);
                lutar(server, sl, l, agora);
                if (agora - l.ultimoEstado > 500) estado(server, l, agora);
                long limite = l.duracaoMax();
                // With no parts at all, `noneMatch` is true, so an arena nobody ever entered also
                // counts as empty.
                boolean vazio = l.partes.values().stream().noneMatch(p -> agora - p.ultimoVisto < 5000L);
                if (!vazio) l.vazioDesde = 0;
                else if (l.vazioDesde == 0) l.vazioDesde = agora;
                // For example, if the last fighter leaves at 10:00:00, the window starts at the
                // first step after 10:00:05, and the boss retreats about 90 s later. The duration
                // limit triggers the same retreat.
                if (agora - l.inicio > limite
                    || (l.vazioDesde > 0 && agora - l.vazioDesde > 90_000L)) recuar(server, l, agora);
            }
            case MORTE, RECUO -> {
                if (agora - l.ultimoEstado > 1000) estado(server, l, agora);
                // The boss is removed only if still present; the `FIM` state is broadcast once
                // more so clients close the HUD.
                if (agora >= l.fimEm) {
                    // fim da animacao: remove o boss
                    if (l.boss != null && l.boss.m_6084_() && !l.boss.m_213877_()) l.boss.m_146870_();
                    l.etapa = Etapa.FIM;
                    estado(server, l, agora);
                }
            }
            default -> { /* FIM e consumido pelo handler de tique */ }
        }
    }

    /** Jogadores presentes no evento, na mesma dimensao (qualquer distancia). */
    static List<ServerPlayer> noEvento(MinecraftServer server, Luta l) {
        // Only the dimension matters here; arena distance is checked separately by `perto`.
        List<ServerPlayer> fora = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (p.m_9236_().m_46472_().m_135782_().toString().equals(l.dim)) fora.add(p);
        return fora;
    }

    /**
     * The range is a horizontal circle plus a vertical band of 60. For example, with radius 30, a
     * player 20 and 25 blocks off on x and z has 400 + 625 = 1025 > 900, so they are out.
     */
    static boolean perto(ServerPlayer p, Luta l, double raio) {
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(l.dim)) return false;
        double dx = p.m_20185_() - l.arena.f_82479_, dz = p.m_20189_() - l.arena.f_82481_;
        return dx * dx + dz * dz <= raio * raio
            && Math.abs(p.m_20186_() - l.arena.f_82480_) < 60;
    }

    // ---- aviso ----

    static void avisar(MinecraftServer server, Luta l, int seg) {
        MutableComponent nome = Component.m_237115_("colheita.chefe." + l.chefe);
        // For example, 300 gives "5 min", 90 gives "1 min" (integer division) and 45 gives "45 s".
        String tempo = seg >= 60 ? (seg / 60) + " min" : seg + " s";
        MutableComponent msg = Component.m_237110_("colheita.chefe.aviso",
            nome, tempo, Component.m_237115_("colheita.arena." + l.def.arena));
        // avisos de 1 min ou mais vao a todos; os curtos so a quem esta na dimensao
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Warnings of at least one minute go to every online player; shorter ones go only to
            // players in the fight's dimension.
            if (p.m_9236_().m_46472_().m_135782_().toString().equals(l.dim) || seg >= 60)
                p.m_213846_(msg);
        }
    }

    // ---- nascimento e cena ----

    static void nascer(MinecraftServer server, ServerLevel sl, Luta l, long agora) {
        // Ends the fight as `sem_entidade` if the entity type cannot create an instance.
        ColheitaCriatura boss = (ColheitaCriatura) ((EntityType<?>) ColheitaCriaturas.CRIATURA.get()).m_20615_(sl);
        if (boss == null) {
            encerrar(server, l, false, "sem_entidade");
            return;
        }
        boss.configurar(l.chefe, 1.0F);
        // no centro da arena, virado para o ponto de chegada
        ColheitaMapa.Ponto entrada = ColheitaMapa.get().chegada();
        // Faces the boss toward the arrival point by taking atan2 of the offset in degrees, minus
        // 90.
        float yaw = (float) (Mth.m_14136_(entrada.z() - l.arena.f_82481_, entrada.x() - l.arena.f_82479_)
            * (180.0F / (float) Math.PI)) - 90;
        // Flying models start 0.6 above the arena centre.
        double y = l.arena.f_82480_ + (l.corpo.voa() ? 0.6 : 0.0);
        boss.m_7678_(l.arena.f_82479_, y, l.arena.f_82481_, yaw, 0);
        boss.m_5616_(yaw);
        boss.m_5618_(yaw);

        // vida = golpe mais forte de cada lutador proximo x golpes por jogador
        List<ServerPlayer> lutadores = new ArrayList<>();
        // Fighters are players alive and not spectating within `raioLuta` + 20. If none qualify,
        // every player in the dimension is used instead.
        for (ServerPlayer p : noEvento(server, l))
            if (perto(p, l, l.raioLuta() + 20) && p.m_6084_() && !p.m_5833_())
                lutadores.add(p);
        if (lutadores.isEmpty()) lutadores.addAll(noEvento(server, l)); // ninguem perto: conta todos da dimensao
        BigDecimal vida = BigDecimal.ZERO;
        double golpes = l.golpesPor();
        int nivelBoss = 1;
        for (ServerPlayer p : lutadores) {
            // Life is the sum, over fighters, of max(strongest hit, 1) × hits per player. For
            // example, strongest hits of 1000 and 4000 at 30 hits each give 150000. Each fighter
            // is marked as already scaled, so `presenca` does not add them again.
            vida = vida.add(PercentHpGuard.strongestHit(p).max(BigDecimal.ONE).multiply(BigDecimal.valueOf(golpes)));
            parte(l, p).escalou = true;
            // The boss level is the highest fair level among the fighters, starting at 1.
            nivelBoss = Math.max(nivelBoss, ColheitaMobs.nivelJusto(p, FaunaEntity.fatorVida(FaunaEspecie.ESPREITADOR)));
        }
        // Covers the case with no fighters at all: for example, 30 hits per player gives 30000.
        if (vida.signum() <= 0) vida = BigDecimal.valueOf(1000 * Math.round(golpes));
        PlanetPower.Stats base = PlanetPower.creature(nivelBoss, 1.0, 1.0, "boss");
        // Only the computed life replaces the base creature life; melee, ki and reward factor come
        // from the level-based stats.
        PlanetPower.tag(boss, null, nivelBoss, new PlanetPower.Stats(vida, base.melee(), base.ki(), base.rewardFactor()), "colheita_chefe", "boss");
        boss.getPersistentData().m_128379_("dmz_planet_rewarded", true);
        // This tag ties the entity to this fight id, which `entrou` checks when the entity joins a
        // level later.
        boss.getPersistentData().m_128359_("colheita_luta", l.id);
        boss.m_6593_(Component.m_237115_("colheita.chefe." + l.chefe));
        boss.m_20340_(false);
        boss.estado(1); // cena de invocacao
        // If the level refuses the entity, the fight ends as `nao_nasceu` before `l.boss` is set.
        if (!sl.m_7967_(boss)) {
            encerrar(server, l, false, "nao_nasceu");
            return;
        }
        l.boss = boss;
        // vida maxima exata, ou a calculada se indisponivel
        try {
            // After tagging, the service's exact maximum is preferred; the computed life is the
            // fallback on null or error.
            BigDecimal exata = ChampionsExactHealthService.maximum(boss);
            l.maxVida = exata == null ? vida : exata;
        } catch (RuntimeException ex) {
            l.maxVida = vida;
        }
        // For example, with a maximum of 200000 and `vidaInicial` 0.4, current life becomes 80000,
        // and never less than 1.
        if (l.vidaInicial < 1.0) {
            try {
                ChampionsExactHealthService.setCurrent(boss,
                    l.maxVida.multiply(BigDecimal.valueOf(l.vidaInicial)).max(BigDecimal.ONE));
            } catch (RuntimeException ignored) {
            }
        }

        if (l.semCena) {
            // sem cena: entra na luta na hora
            boss.estado(0);
            l.etapa = Etapa.LUTA;
            l.inicio = agora;
            l.proximoGolpe = agora + 1500;
            estado(server, l, agora);
            ColheitaConfig.LOG.info("[Colheita] guardian {} entered the fight: life {} for {} fighter(s)", l.chefe, vida.toPlainString(), Integer.valueOf(lutadores.size()));
            return;
        }

        // The scene packet (type 1) goes to everyone in the dimension, carrying the entity id,
        // yaw, duration and start time so clients can play the intro.
        l.etapa = Etapa.CENA;
        l.cenaFim = agora + CENA_MS;
        JsonObject d = base(l);
        d.addProperty("ent", boss.m_19879_());
        d.addProperty("yaw", yaw);
        d.addProperty("dur", CENA_MS);
        d.addProperty("t0", agora);
        ColheitaChefeS2C cena = new ColheitaChefeS2C(1, d.toString());
        for (ServerPlayer p : noEvento(server, l))
            NetworkHandler.sendToPlayer(cena, p);
        estado(server, l, agora);
        ColheitaConfig.LOG.info("[Colheita] boss {} rose: life {} for {} fighter(s)", l.chefe, vida.toPlainString(), Integer.valueOf(lutadores.size()));
    }

    static Parte parte(Luta l, ServerPlayer p) {
        // Creates a zero-score part on first contact, so any caller also registers the player as a
        // participant in the ranking.
        Parte pp = l.partes.computeIfAbsent(p.m_20148_(), Parte::new);
        pp.nome = p.m_36316_().getName();
        return pp;
    }

    /**
     * Presenca: soma o tempo de quem esta na arena e, na primeira vez em luta,
     * aumenta a vida do boss pela parte do lutador novo.
     */
    static void presenca(MinecraftServer server, Luta l, long agora) {
        // The elapsed time is taken before the throttle and capped at 2000 ms; the first call
        // gives 0. For example, calls at 1000 and 1300 add 300 ms, and a 5 s gap adds only 2000
        // ms.
        long dt = l.ultimoPresenca == 0 ? 0 : Math.min(2000, agora - l.ultimoPresenca);
        if (agora - l.ultimoPresenca < 250) return; // no maximo ~4x por segundo
        l.ultimoPresenca = agora;
        double raio = l.raioLuta();
        for (ServerPlayer p : noEvento(server, l)) {
            // Only living, non-spectating players inside `raioLuta` count; being in the dimension
            // is not enough.
            if (!p.m_6084_() || p.m_5833_() || !perto(p, l, raio)) continue;
            Parte pp = parte(l, p);
            pp.ultimoVisto = agora;
            // Presence grows only while `ColheitaServico.ocioso` returns less than 30 for the
            // player.
            if (ColheitaServico.ocioso(p) < 30) pp.presencaMs += dt; // ocioso nao soma presenca
            // lutador novo aumenta a vida do boss enquanto ela estiver acima de 30%
            if (!pp.escalou && l.etapa == Etapa.LUTA && l.boss != null && l.vida() > 0.30) {
                pp.escalou = true;
                try {
                    BigDecimal novo = PercentHpGuard.strongestHit(p).max(BigDecimal.ONE).multiply(BigDecimal.valueOf(l.golpesPor()));
                    BigDecimal max = ChampionsExactHealthService.maximum(l.boss);
                    BigDecimal atual = ChampionsExactHealthService.current(l.boss);
                    if (max != null && atual != null) {
                        ChampionsExactHealthService.setMaximum(l.boss, max.add(novo));
                        ChampionsExactHealthService.setCurrent(l.boss, atual.add(novo));
                        l.maxVida = max.add(novo);
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        // a ameaca decai com o tempo
        for (Parte pp : l.partes.values())
            pp.ameaca *= Math.pow(0.85, dt / 1000.0);
    }

    // =========================================================================
    //  IA DA LUTA
    //  Alvo escolhido por ameaca/proximidade.
    // =========================================================================

    static void lutar(MinecraftServer server, ServerLevel sl, Luta l, long agora) {
        ColheitaCriatura boss = l.boss;
        // The life fraction is read once per step, before the phase and ultimate checks, which
        // both depend on it.
        double vida = l.vida();

        // transicao de fase (50% da vida)
        if (l.fase == 1 && vida <= 0.5) {
            l.fase = 2;
            boss.tocar("atordoado"); // grito de fase
            fx(server, l, "furia", null);
        }

        // ults por limiar de vida (uma vez cada)
        double lim1 = "lorde".equals(l.chefe) ? 0.55 : 0.62;
        double lim2 = "lorde".equals(l.chefe) ? 0.20 : 0.25;
        if (!l.ult1 && vida <= lim1) { l.ult1 = true; l.ultPendente = true; }
        if (!l.ult2 && vida <= lim2) { l.ult2 = true; l.ultPendente = true; }

        // stun de ult: fica parado/atordoado
        if (l.atordoadoAte > agora) {
            parar(boss);
            return;
        }
        // congelado pelas sombras: fica parado
        if (AmV4Sombras.congelado(l.id)) {
            parar(boss);
            return;
        }
        // State 4 is set by `atordoar`; the first step after the stun ends resets it to idle.
        if (boss.estado() == 4) boss.estado(0); // saiu do atordoamento

        // Called every step because it can change `l.alvo`, which `comecar` reads to aim the next
        // attack.
        ServerPlayer alvo = alvo(server, l, agora);
        // During an attack, `andar` alone controls the boss; it does not chase the target.
        if (!l.golpe.isEmpty()) {
            andar(server, sl, l, agora - l.golpeT0, agora);
            return;
        }
        // fora de golpe: corre pro alvo (ou volta pro centro se nao tem ninguem)
        if (alvo != null) mover(sl, l, alvo, agora);
        else voltarAoCentro(sl, l);

        if (agora < l.proximoGolpe) return;

        // ultimate pendente vira o proximo golpe
        if (l.ultPendente) {
            l.ultPendente = false;
            comecar(l, "lorde".equals(l.chefe) ? "lua" : "eclipse", agora);
            return;
        }
        if (alvo == null) return;

        // sorteio ponderado entre os golpes livres no alcance do alvo
        double distancia = Math.sqrt(boss.m_20280_(alvo));
        List<String> opcoes = new ArrayList<>();
        int peso = 0;
        for (String g : golpes(l.chefe)) {
            if (l.recarga.getOrDefault(g, 0L) > agora) continue;
            double[] faixa = alcance(g);
            if (distancia < faixa[0] || distancia > faixa[1]) continue;
            opcoes.add(g);
            peso += peso(g);
        }
        if (opcoes.isEmpty()) return;
        // `Math.max` keeps `nextInt` from receiving 0; the empty case already returned above.
        int r = RND.nextInt(Math.max(1, peso));
        for (String g : opcoes) {
            r -= peso(g);
            if (r < 0) { comecar(l, g, agora); return; }
        }
    }

    static double[] alcance(String golpe) {
        // Returns {min, max} distance to the target for the attack to be eligible.
        return switch (golpe) {
            case "ceifa" -> new double[]{0.0, 8.5};
            case "chicote" -> new double[]{0.0, 13.0};
            case "giro" -> new double[]{0.0, 7.0};
            case "arremesso" -> new double[]{5.0, 22.0};
            default -> new double[]{0.0, 60.0}; // marca, lanternas: qualquer distancia
        };
    }

    static int peso(String golpe) {
        return switch (golpe) {
            case "ceifa", "chicote" -> 3;
            default -> 2;
        };
    }

    static long recargaMs(Luta l, String golpe) {
        long base = switch (golpe) {
            case "ceifa", "chicote" -> 5500;
            case "arremesso", "giro" -> 8500;
            default -> 13_000;
        };
        // For example, ceifa and chicote go from 5500 to 4125 ms, arremesso and giro from 8500 to
        // 6375, and the others from 13000 to 9750.
        return l.fase >= 2 ? Math.round(base * 0.75) : base; // fase 2: cooldowns caem 25%
    }

    /** Alvo atual = o mais ameacador; so reavalia apos 4 a 6,5 s, salvo se ele deixar de ser valido. */
    static ServerPlayer alvo(MinecraftServer server, Luta l, long agora) {
        // The current target is kept while still valid until `trocaAlvo`. Death, spectating,
        // creative mode without test status, leaving `raioLuta`, or protection forces a rescan on
        // any call.
        ServerPlayer atual = l.alvo == null ? null : server.m_6846_().m_11259_(l.alvo);
        boolean valido = atual != null && atual.m_6084_() && !atual.m_5833_()
            && (!atual.m_7500_() || TESTE.contains(atual.m_20148_()))
            && perto(atual, l, l.raioLuta()) && !ColheitaServico.protegido(atual);
        if (valido && agora < l.trocaAlvo) return atual;

        ServerPlayer novo = null;
        double melhor = -1;
        for (Parte pp : l.partes.values()) {
            ServerPlayer p = server.m_6846_().m_11259_(pp.id);
            if (p == null || !p.m_6084_() || p.m_5833_()
                || (p.m_7500_() && !TESTE.contains(p.m_20148_()))
                || !perto(p, l, l.raioLuta()) || ColheitaServico.protegido(p)) continue;
            // The score is threat, plus 30 / (1 + distance), plus noise in 0..2. For example, a
            // player 4 blocks away with no threat scores about 6–8; one 15 blocks away with threat
            // 5 scores about 6.9–8.9.
            double score = pp.ameaca + 30.0 / (1 + Math.sqrt(p.m_20280_(l.boss))) + RND.nextDouble() * 2;
            if (score > melhor) { melhor = score; novo = p; }
        }
        l.alvo = novo == null ? null : novo.m_20148_();
        // The next re-evaluation comes 4000–6499 ms later. With no candidate, `alvo` becomes null.
        l.trocaAlvo = agora + 4000 + RND.nextInt(2500);
        return novo;
    }

    static void olhar(ColheitaCriatura boss, Vec3 alvo) {
        // Turns yaw toward the point by atan2 of the horizontal offset minus 90, and applies the
        // same angle to all three rotations.
        float yaw = (float) (Mth.m_14136_(alvo.f_82481_ - boss.m_20189_(), alvo.f_82479_ - boss.m_20185_())
            * (180.0F / (float) Math.PI)) - 90;
        boss.m_146922_(yaw);
        boss.m_5616_(yaw);
        boss.m_5618_(yaw);
    }

    static void parar(ColheitaCriatura boss) {
        // Flyers coast to a stop by halving their velocity on each call; the other branch handles
        // bosses that do not fly.
        if (boss.def().voa()) boss.m_20256_(boss.m_20184_().m_82490_(0.5));
        else boss.m_21573_().m_26573_();
    }

    /** Altura do chao em (x,z); sem chao usa ref. */
    static double chao(ServerLevel sl, double x, double z, double ref) {
        // The heightmap used ignores leaves. A result at or just above the level's minimum height
        // is treated as no ground, and the reference height is used instead.
        int y = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mth.m_14107_(x), Mth.m_14107_(z));
        return y <= sl.m_141937_() + 1 ? ref : y; // sem bloco: usa a referencia
    }

    /** Caminha (terrestre) ou plana (voador) ate o alvo, sem sair da arena. */
    static void mover(ServerLevel sl, Luta l, ServerPlayer alvo, long agora) {
        ColheitaCriatura boss = l.boss;
        olhar(boss, alvo.m_20182_());
        // The chase point is held 4 blocks inside `raioLuta`. For example, with radius 30, a
        // player 40 blocks from the centre is projected onto the 26-block circle.
        double max = l.raioLuta() - 4.0;
        double velocidade = l.fase >= 2 ? 0.42 : 0.34;
        Vec3 pos = alvo.m_20182_();
        Vec3 daCentro = new Vec3(pos.f_82479_ - l.arena.f_82479_, 0, pos.f_82481_ - l.arena.f_82481_);
        if (daCentro.m_82553_() > max) pos = l.arena.m_82549_(daCentro.m_82541_().m_82490_(max));
        if (boss.def().voa()) {
            // voador: paira a 5.5 blocos do alvo, do lado em que ja esta, acima do
            // chao local (+0.6) e no maximo 1 bloco abaixo da altura do jogador
            Vec3 aLi = new Vec3(boss.m_20185_() - pos.f_82479_, 0, boss.m_20189_() - pos.f_82481_);
            if (aLi.m_82556_() < 1e-4) aLi = new Vec3(0, 0, 1);
            pos = pos.m_82549_(aLi.m_82541_().m_82490_(5.5));
            double solo = chao(sl, pos.f_82479_, pos.f_82481_, l.arena.f_82480_) + 0.6;
            double altura = Math.max(solo, alvo.m_20186_() - 1.0);
            Vec3 passo = new Vec3(pos.f_82479_ - boss.m_20185_(), altura - boss.m_20186_(), pos.f_82481_ - boss.m_20189_());
            double d = passo.m_82553_();
            boss.m_20256_(d < 0.3 ? Vec3.f_82478_ : passo.m_82490_(Math.min(velocidade, d) / d));
        } else {
            // A walking boss repaths only when more than 4.5 blocks from the chase point, faster
            // in phase 2; otherwise it stops.
            if (Math.sqrt(boss.m_20238_(pos)) > 4.5)
                boss.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, l.fase >= 2 ? 1.25 : 1.0);
            else boss.m_21573_().m_26573_();
        }
    }

    static void voltarAoCentro(ServerLevel sl, Luta l) {
        ColheitaCriatura boss = l.boss;
        // Within 3 blocks of the centre (9 squared), the boss just stops.
        if (boss.m_20238_(l.arena) < 9.0) { parar(boss); return; }
        if (boss.def().voa()) {
            // A flyer heads for 0.6 above the centre, at most 0.3 per step.
            Vec3 aLi = l.arena.m_82520_(0, 0.6, 0).m_82546_(boss.m_20182_());
            boss.m_20256_(aLi.m_82541_().m_82490_(Math.min(0.3, aLi.m_82553_())));
        } else boss.m_21573_().m_26519_(l.arena.f_82479_, l.arena.f_82480_, l.arena.f_82481_, 1.0);
    }

    // =========================================================================
    //  GOLPES (tempo -> dano + FX)
    // =========================================================================

    static void comecar(Luta l, String golpe, long agora) {
        ColheitaCriatura boss = l.boss;
        // Resets all per-attack state, so leftover marks, sweeps or pending impacts from the
        // previous attack never carry over.
        l.golpe = golpe;
        l.golpeT0 = agora;
        l.passos = 0;
        l.janela = -1;
        l.atingidos.clear();
        l.atingidos2.clear();
        l.marcados.clear();
        l.marcas.clear();
        l.impactos.clear();
        parar(boss);
        // as ultimates tocam a propria animacao no primeiro passo delas
        if (!"eclipse".equals(golpe) && !"lua".equals(golpe)) boss.tocar(golpe);
        MinecraftServer server = boss.m_20194_();
        ServerPlayer alvo = l.alvo == null || server == null ? null : server.m_6846_().m_11259_(l.alvo);
        // The aim is the horizontal direction to the current target, or the boss's look vector
        // without one. A zero-length result falls back to (0, 0, -1).
        Vec3 d = alvo == null ? boss.m_20154_() : alvo.m_20182_().m_82546_(boss.m_20182_());
        l.dir = new Vec3(d.f_82479_, 0, d.f_82481_);
        if (l.dir.m_82556_() < 1e-4) l.dir = new Vec3(0, 0, -1);
        else l.dir = l.dir.m_82541_();
        if (alvo != null) olhar(boss, alvo.m_20182_());
        if (server != null) fx(server, l, "golpe", golpe);
    }

    /** Marca o passo de um golpe e diz se e a primeira vez. */
    static boolean uma(Luta l, int bit) {
        // Test-and-set on the step mask. For example, with `passos` 0, `uma(l, 2)` returns true
        // and sets bit 2, and a second call returns false.
        if ((l.passos & bit) != 0) return false;
        l.passos |= bit;
        return true;
    }

    static void fim(Luta l, long agora) {
        // Records the cooldown, then schedules the next attack 2200–3099 ms later in phase 1 or
        // 1400–2299 ms in phase 2.
        l.recarga.put(l.golpe, agora + recargaMs(l, l.golpe));
        l.golpe = "";
        // fase 2: intervalo menor entre golpes
        l.proximoGolpe = agora + (l.fase >= 2 ? 1400 : 2200) + RND.nextInt(900);
        // State 3, used by the ultimates, reverts to idle when an attack ends.
        if (l.boss != null && l.boss.estado() == 3) l.boss.estado(0);
    }

    /**
     * `t` is the milliseconds since `comecar`. Each case acts on thresholds of `t` guarded by
     * `uma` bits, so a step that runs late still fires each event once.
     */
    static void andar(MinecraftServer server, ServerLevel sl, Luta l, long t, long agora) {
        ColheitaCriatura boss = l.boss;
        Vec3 pos = boss.m_20182_();
        switch (l.golpe) {
            case "ceifa" -> {
                parar(boss);
                // The telegraph appears on the first step. Damage comes at 1 s to players within
                // 9.5 blocks and 65° of the aim, matching the 130° cone that is drawn.
                if (uma(l, 1)) aviso(l, "cone", pos, pos.m_82549_(l.dir.m_82490_(9)), 9, 20, 0xFFB48CFF, 130);
                if (t >= 1000 && uma(l, 2)) {
                    for (ServerPlayer p : alvos(server, l))
                        if (noCone(p.m_20182_(), pos, l.dir, 9.5, 65)) ferir(l, p, 1.2);
                    fx(server, l, "corte", null);
                }
                if (t >= 1700) fim(l, agora);
            }
            case "arremesso" -> {
                parar(boss);
                if (uma(l, 1)) {
                    // trajeto da foice: da altura da mao ate 22 blocos a frente
                    l.de = pos.m_82520_(0, 2.5, 0);
                    l.ate = l.de.m_82549_(l.dir.m_82490_(22));
                    aviso(l, "linha", pos, pos.m_82549_(l.dir.m_82490_(22)), 22, 15, 0xFFB48CFF, 0, 3.2);
                }
                if (t >= 750 && uma(l, 2)) {
                    JsonObject d = new JsonObject();
                    d.add("de", vec(l.de));
                    d.add("ate", vec(l.ate));
                    d.addProperty("ida", 300);
                    d.addProperty("volta", 280);
                    fx(server, l, "foice", d);
                }
                // dano na ida e na volta, um acerto em cada
                if (t >= 750 && t <= 1050) varrer(server, l, l.de.m_165921_(l.ate, (t - 750) / 300.0), 2.3, l.atingidos, 1.0);
                if (t > 1050 && t <= 1330) varrer(server, l, l.ate.m_165921_(l.de, (t - 1050) / 280.0), 2.3, l.atingidos2, 0.9);
                if (t >= 1500) fim(l, agora);
            }
            case "marca" -> {
                // marca ate 3 alvos; os circulos seguem os marcados ate 1,8 s e estouram aos 2,4 s
                parar(boss);
                if (uma(l, 1)) {
                    List<ServerPlayer> todos = new ArrayList<>(alvos(server, l));
                    Collections.shuffle(todos, RND);
                    // Up to 3 distinct players are chosen at random from the current valid
                    // targets.
                    for (int i = 0; i < Math.min(3, todos.size()); i++) l.marcados.add(todos.get(i).m_20148_());
                }
                // atualiza as marcas a cada 250 ms
                int janela = (int) (t / 250);
                // Until 1.8 s, the marks follow the players every 250 ms and are redrawn; after
                // that, the last positions stay fixed. The telegraph duration shrinks with time
                // left, for example 48 ticks at t = 0 and 13 at t = 1750.
                if ((t < 1800 && janela != l.janela) || l.marcas.isEmpty()) {
                    l.janela = janela;
                    l.marcas.clear();
                    for (int i = 0; i < l.marcados.size(); i++) {
                        ServerPlayer p = server.m_6846_().m_11259_(l.marcados.get(i));
                        Vec3 pp = p == null ? pos : p.m_20182_();
                        l.marcas.add(pp);
                        if (t < 1800) aviso(l, "circulo", pp, Vec3.f_82478_, 4, (int) Math.max(4, (2400 - t) / 50), 0xFFC48CFF, 0, 0, "colheita_marca_" + i);
                    }
                }
                // At 2.4 s, each mark bursts with radius 4 (16 squared). A player inside two
                // overlapping marks is hit once per mark.
                if (t >= 2400 && uma(l, 2)) {
                    for (Vec3 m : l.marcas) {
                        for (ServerPlayer p : alvos(server, l))
                            if (p.m_20182_().m_82557_(m) <= 16) ferir(l, p, 1.0);
                        JsonObject mr = new JsonObject();
                        mr.add("em", vec(m));
                        mr.addProperty("r", 4);
                        fx(server, l, "estouro", mr);
                    }
                }
                if (t >= 2700) fim(l, agora);
            }
            case "eclipse" -> eclipse(server, sl, l, t, agora);
            case "chicote" -> {
                parar(boss);
                // Aims a 15-block line that is 3.6 wide; `naLinha` allows 0.6 extra on each side
                // when the hit lands at 950 ms.
                if (uma(l, 1)) aviso(l, "linha", pos, pos.m_82549_(l.dir.m_82490_(15)), 15, 19, 0xFFFF8A2B, 0, 3.6);
                if (t >= 950 && uma(l, 2)) {
                    for (ServerPlayer p : alvos(server, l))
                        if (naLinha(p.m_20182_(), pos, pos.m_82549_(l.dir.m_82490_(15)), 3.6)) ferir(l, p, 1.3);
                    JsonObject ld = new JsonObject();
                    ld.add("de", vec(pos));
                    ld.add("ate", vec(pos.m_82549_(l.dir.m_82490_(15))));
                    fx(server, l, "chicote", ld);
                }
                if (t >= 1800) fim(l, agora);
            }
            case "giro" -> {
                parar(boss);
                if (uma(l, 1)) aviso(l, "circulo", pos, Vec3.f_82478_, 7.5, 10, 0xFFFF8A2B, 0, 0);
                // Three waves of radius 7.5 (56.25 squared) at 500, 900 and 1300 ms, using step
                // bits 2, 4 and 8 via `2 << i`.
                int[] ondas = {500, 900, 1300};
                for (int i = 0; i < ondas.length; i++) {
                    if (t >= ondas[i] && uma(l, 2 << i)) {
                        for (ServerPlayer p : alvos(server, l))
                            if (p.m_20182_().m_82557_(pos) <= 56.25) ferir(l, p, 0.55);
                        JsonObject gd = new JsonObject();
                        gd.add("em", vec(pos));
                        gd.addProperty("r", 7.5);
                        fx(server, l, "anel_fogo", gd);
                    }
                }
                if (t >= 2000) fim(l, agora);
            }
            case "lanternas" -> {
                parar(boss);
                // At 0.5 s, lanterns target up to 8 player positions plus 3 random arena points.
                // Each explodes 1.4 s later with radius 3, before the attack ends at 2.4 s.
                if (t >= 500 && uma(l, 1)) {
                    // ate 8 jogadores + 3 pontos aleatorios
                    List<Vec3> alvosPos = new ArrayList<>();
                    for (ServerPlayer p : alvos(server, l)) {
                        if (alvosPos.size() >= 8) break;
                        alvosPos.add(p.m_20182_());
                    }
                    for (int i = 0; i < 3; i++) alvosPos.add(aleatorio(sl, l));
                    for (int i = 0; i < alvosPos.size(); i++) {
                        Vec3 ponto = alvosPos.get(i);
                        Impacto imp = new Impacto(ponto, agora + 1400, 3.0, 1.0, "lanterna");
                        l.impactos.add(imp);
                        aviso(l, "circulo", ponto, Vec3.f_82478_, 3.0, 28, 0xFFFFC857, 0, 0, "colheita_lant_" + i);
                        JsonObject md = new JsonObject();
                        md.add("em", vec(ponto));
                        md.addProperty("ms", 1400);
                        fx(server, l, "lanterna", md);
                    }
                }
                impactos(server, l, agora);
                if (t >= 2400) fim(l, agora);
            }
            case "lua" -> lua(server, sl, l, t, agora);
            // An unknown attack name ends at once and gets the default cooldown.
            default -> fim(l, agora);
        }
    }

    // ---- ultimates ----

    /** Ultimate do ceifador — eclipse: vai ao centro, chove orbes e estoura ao redor aos 10,2 s; depois fica atordoado. */
    static void eclipse(MinecraftServer server, ServerLevel sl, Luta l, long t, long agora) {
        ColheitaCriatura boss = l.boss;
        if (uma(l, 1)) {
            boss.tocar("eclipse");
            JsonObject d = new JsonObject();
            d.addProperty("on", true);
            d.addProperty("ms", 10_200);
            fx(server, l, "eclipse", d);
            anunciar(server, l, "colheita.chefe.ult.eclipse");
        }
        // During the whole ultimate, the boss drifts toward 0.6 above the arena centre at up to
        // 0.35 per step, and stops within 0.5 of it.
        Vec3 destino = l.arena.m_82520_(0, 0.6, 0);
        Vec3 passo = destino.m_82546_(boss.m_20182_());
        boss.m_20256_(passo.m_82556_() < 0.25 ? Vec3.f_82478_ : passo.m_82541_().m_82490_(Math.min(0.35, passo.m_82553_())));
        if (t >= 2200 && uma(l, 2)) boss.estado(3);

        // Orb waves run every 450 ms from 2.2 s to 8.7 s, giving waves 0–14. The counter in bits 8
        // and up stores wave + 1; for example, at t = 3100, wave 2 stores 3. Each wave adds one
        // orb near a random target (with Gaussian offset) and two random arena points, each
        // landing 1.1 s later with multiplier 0.8.
        if (t >= 2200 && t < 8700) {
            long onda = (t - 2200) / 450L;
            if (onda >= 0 && (l.passos >> 8) < onda + 1) {
                l.passos = (l.passos & 0xFF) | ((int) (onda + 1) << 8);
                List<ServerPlayer> vivos = alvos(server, l);
                List<Vec3> pontos = new ArrayList<>();
                if (!vivos.isEmpty()) pontos.add(vivos.get(RND.nextInt(vivos.size())).m_20182_()
                    .m_82520_(RND.nextGaussian(), 0, RND.nextGaussian()));
                pontos.add(aleatorio(sl, l));
                pontos.add(aleatorio(sl, l));
                for (Vec3 ponto : pontos) {
                    Impacto imp = new Impacto(ponto, agora + 1100, 3.0, 0.8, "orbe");
                    l.impactos.add(imp);
                    aviso(l, "circulo", ponto, Vec3.f_82478_, 3.0, 22, 0xFF8EEBFF, 0, 0, "colheita_orbe_" + RND.nextInt(1 << 20));
                    JsonObject od = new JsonObject();
                    od.add("em", vec(ponto));
                    od.addProperty("ms", 1100);
                    fx(server, l, "orbe", od);
                }
            }
        }
        impactos(server, l, agora);
        // The final ring is telegraphed 1.5 s before the 10.2 s burst of radius 7.5 with
        // multiplier 1.6. The ultimate then ends through `atordoar` rather than `fim`.
        if (t >= 8700 && uma(l, 4)) aviso(l, "circulo", boss.m_20182_(), Vec3.f_82478_, 7.5, 30, 0xFFB48CFF, 0, 0);
        if (t >= 10_200 && uma(l, 8)) {
            for (ServerPlayer p : alvos(server, l))
                if (p.m_20182_().m_82557_(boss.m_20182_()) <= 56.25) ferir(l, p, 1.6);
            JsonObject ed = new JsonObject();
            ed.add("em", vec(boss.m_20182_()));
            ed.addProperty("r", 7.5);
            fx(server, l, "estouro_grande", ed);
            // desliga o efeito do eclipse
            JsonObject off = new JsonObject();
            off.addProperty("on", false);
            fx(server, l, "eclipse", off);
            atordoar(server, l, agora);
        }
    }

    /** Ultimate do lorde — lua: puxa os jogadores, chove lanternas e estoura ao redor aos 7,6 s; depois fica atordoado. */
    static void lua(MinecraftServer server, ServerLevel sl, Luta l, long t, long agora) {
        ColheitaCriatura boss = l.boss;
        parar(boss);
        if (uma(l, 1)) {
            boss.tocar("lua");
            JsonObject d = new JsonObject();
            d.addProperty("on", true);
            d.addProperty("ms", 7600);
            fx(server, l, "lua", d);
            anunciar(server, l, "colheita.chefe.ult.lua");
        }
        if (t >= 2600 && uma(l, 2)) boss.estado(3);

        if (t >= 2600 && t < 7400) {
            // puxa aos poucos quem esta entre 4,5 e 30 blocos e nao esta se afastando
            for (ServerPlayer p : alvos(server, l)) {
                Vec3 aLi = boss.m_20182_().m_82546_(p.m_20182_());
                double d = aLi.m_165924_();
                if (d < 4.5 || d > 30) continue;
                Vec3 dir = new Vec3(aLi.f_82479_, 0, aLi.f_82481_).m_82541_();
                if (p.m_20184_().f_82479_ * dir.f_82479_ + p.m_20184_().f_82481_ * dir.f_82481_ > 0.2) continue;
                p.m_20256_(p.m_20184_().m_82549_(dir.m_82490_(0.035)));
                p.f_19864_ = true;
            }
            // Lantern waves come every 900 ms, giving waves 0–5. Each drops two lanterns on random
            // living targets, or on random arena points if none are left, landing 1.4 s later.
            long onda = (t - 2600) / 900L;
            if ((l.passos >> 8) < onda + 1) {
                l.passos = (l.passos & 0xFF) | ((int) (onda + 1) << 8);
                List<ServerPlayer> vivos = alvos(server, l);
                for (int i = 0; i < 2; i++) {
                    Vec3 ponto = vivos.isEmpty() ? aleatorio(sl, l)
                        : vivos.get(RND.nextInt(vivos.size())).m_20182_();
                    Impacto imp = new Impacto(ponto, agora + 1400, 3.0, 0.8, "lanterna");
                    l.impactos.add(imp);
                    aviso(l, "circulo", ponto, Vec3.f_82478_, 3.0, 28, 0xFFFFC857, 0, 0, "colheita_lua_" + RND.nextInt(1 << 20));
                    JsonObject md = new JsonObject();
                    md.add("em", vec(ponto));
                    md.addProperty("ms", 1400);
                    fx(server, l, "lanterna", md);
                }
            }
        }
        impactos(server, l, agora);
        // A 9-block ring is shown 2 s before the 7.6 s burst, which hits players within 9 (81
        // squared) with multiplier 1.7.
        if (t >= 5600 && uma(l, 4)) aviso(l, "circulo", boss.m_20182_(), Vec3.f_82478_, 9, 40, 0xFFFF8A2B, 0, 0);
        if (t >= 7600 && uma(l, 8)) {
            for (ServerPlayer p : alvos(server, l))
                if (p.m_20182_().m_82557_(boss.m_20182_()) <= 81) ferir(l, p, 1.7);
            JsonObject ed = new JsonObject();
            ed.add("em", vec(boss.m_20182_()));
            ed.addProperty("r", 9);
            fx(server, l, "estouro_grande", ed);
            JsonObject off = new JsonObject();
            off.addProperty("on", false);
            fx(server, l, "lua", off);
            atordoar(server, l, agora);
        }
    }

    /** Atordoamento apos a ultimate. */
    static void atordoar(MinecraftServer server, Luta l, long agora) {
        // The ultimate's own name gets a 60 s cooldown. It ends without `fim`, so the regular
        // next-attack timing is replaced below.
        l.recarga.put(l.golpe, agora + 60_000); // a ultimate so volta depois de 60 s
        l.golpe = "";
        l.impactos.clear();
        l.atordoadoAte = agora + ATORDOADO_MS;
        // The stun lasts 4 s and the next attack comes 1.2 s later, so the boss stays passive for
        // 5.2 s after the burst.
        l.proximoGolpe = l.atordoadoAte + 1200;
        l.boss.estado(4);
        fx(server, l, "atordoado", null);
        AmCombate.atordoado(l);
    }

    static void impactos(MinecraftServer server, Luta l, long agora) {
        // The iterator removal lets due impacts be dropped while scanning; impacts not yet due
        // stay for a later step.
        Iterator<Impacto> it = l.impactos.iterator();
        while (it.hasNext()) {
            Impacto i = it.next();
            if (agora < i.em()) continue;
            it.remove();
            for (ServerPlayer p : alvos(server, l))
                if (p.m_20182_().m_82557_(i.pos()) <= i.raio() * i.raio()) ferir(l, p, i.mult());
            JsonObject d = new JsonObject();
            d.add("em", vec(i.pos()));
            d.addProperty("r", i.raio());
            d.addProperty("de", i.fx());
            fx(server, l, "estouro", d);
        }
    }

    /** Ponto aleatorio na arena (raio + 8), com o Y no chao. */
    static Vec3 aleatorio(ServerLevel sl, Luta l) {
        double a = RND.nextDouble() * Math.PI * 2;
        // The square root of the uniform draw spreads points evenly over the disc of radius
        // `raioArena` + 8, instead of crowding the centre.
        double r = Math.sqrt(RND.nextDouble()) * (l.raioArena + 8);
        double x = l.arena.f_82479_ + Math.cos(a) * r;
        double z = l.arena.f_82481_ + Math.sin(a) * r;
        return new Vec3(x, chao(sl, x, z, l.arena.f_82480_), z);
    }

    static void varrer(MinecraftServer server, Luta l, Vec3 ponto, double raio, Set<UUID> jaAtingidos, double mult) {
        for (ServerPlayer p : alvos(server, l)) {
            if (jaAtingidos.contains(p.m_20148_())) continue;
            // The distance is measured from the player's mid-height, so a sweep 2.5 above the
            // ground still reaches standing players.
            if (p.m_20182_().m_82520_(0, p.m_20206_() / 2.0, 0).m_82557_(ponto) <= raio * raio) {
                jaAtingidos.add(p.m_20148_());
                ferir(l, p, mult);
            }
        }
    }

    static boolean noCone(Vec3 p, Vec3 origem, Vec3 dir, double alcance, double anguloMax) {
        Vec3 d = new Vec3(p.f_82479_ - origem.f_82479_, 0, p.f_82481_ - origem.f_82481_);
        double dist = d.m_82553_();
        // The range is horizontal, with a vertical band of 6. Anyone within 1.2 is hit regardless
        // of angle.
        if (dist > alcance || Math.abs(p.f_82480_ - origem.f_82480_) > 6) return false;
        if (dist < 1.2) return true;
        // The angle comes from acos of the clamped dot product. For example, a player directly
        // ahead is at 0°, while one to the side at 90° is outside 65°.
        double ang = Math.toDegrees(Math.acos(Mth.m_14008_(d.m_82490_(1 / dist).m_82526_(dir), -1, 1)));
        return ang <= anguloMax;
    }

    static boolean naLinha(Vec3 p, Vec3 de, Vec3 ate, double espessura) {
        Vec3 eixo = new Vec3(ate.f_82479_ - de.f_82479_, 0, ate.f_82481_ - de.f_82481_);
        Vec3 rel = new Vec3(p.f_82479_ - de.f_82479_, 0, p.f_82481_ - de.f_82481_);
        double comp2 = eixo.m_82556_();
        if (comp2 < 1e-6 || Math.abs(p.f_82480_ - de.f_82480_) > 6) return false;
        // The projection must fall between the two ends. The side distance limit is half the width
        // plus 0.6; for example, 3.6 gives 2.4.
        double t = rel.m_82526_(eixo) / comp2;
        if (t < 0 || t > 1) return false;
        return rel.m_82546_(eixo.m_82490_(t)).m_82553_() <= espessura / 2 + 0.6;
    }

    static List<ServerPlayer> alvos(MinecraftServer server, Luta l) {
        List<ServerPlayer> vivos = new ArrayList<>();
        // Hits reach 6 blocks beyond `raioLuta`, a wider band than target choice, so players at
        // the edge can still be hit.
        double raio = l.raioLuta() + 6;
        for (ServerPlayer p : noEvento(server, l))
            if (p.m_6084_() && !p.m_5833_() && (!p.m_7500_() || TESTE.contains(p.m_20148_())) && perto(p, l, raio) && !ColheitaServico.protegido(p))
                vivos.add(p);
        return vivos;
    }

    /** Dano do boss num jogador, escalado pelo nivel justo dele. */
    static void ferir(Luta l, ServerPlayer p, double mult) {
        // Protected players and dodges handled by `AmCombate.esquivou` take nothing.
        if (l.boss == null || ColheitaServico.protegido(p)) return;
        if (AmCombate.esquivou(l, p)) return;
        try {
            // Damage scales with the victim's own fair level and `danoFator`. The attack
            // multiplier is clamped to 0..2.5, and a non-positive result sends no hit.
            int nivel = ColheitaMobs.nivelJusto(p, FaunaEntity.fatorVida(FaunaEspecie.ESPREITADOR));
            PlanetPower.Stats base = PlanetPower.creature(nivel, 1.0, cfg().chefes.danoFator, "boss");
            BigDecimal dano = base.melee().multiply(BigDecimal.valueOf(Mth.m_14008_(mult, 0.0, 2.5)));
            if (dano.signum() <= 0) return;
            ChampionsCombatDamageGateway.hurt(l.boss, p, dano, true, "STRIKE", BigDecimal.ZERO,
                l.boss.m_269291_().m_269333_(l.boss));
        } catch (RuntimeException ex) {
            ColheitaConfig.LOG.debug("[Colheita] boss hit failed: {}", ex.toString());
        }
    }

    // =========================================================================
    //  FX E AVISOS
    // =========================================================================

    static void aviso(Luta l, String forma, Vec3 origem, Vec3 destino, double tamanho, int ticks, int cor, double anguloGraus) {
        // Uses a default telegraph height of 3.0.
        aviso(l, forma, origem, destino, tamanho, ticks, cor, anguloGraus, 3.0);
    }

    static void aviso(Luta l, String forma, Vec3 origem, Vec3 destino, double tamanho, int ticks, int cor, double anguloGraus, double y) {
        // The default id is built from boss and attack, so repeated telegraphs of one attack share
        // it; marks, lanterns and orbs pass their own ids.
        aviso(l, forma, origem, destino, tamanho, ticks, cor, anguloGraus, y, "colheita_" + l.chefe + "_" + l.golpe);
    }

    static void aviso(Luta l, String forma, Vec3 origem, Vec3 destino, double tamanho, int ticks, int cor, double anguloGraus, double y, String id) {
        // telegrafo do combate do amanhecer + cue de aviso pra quem ve o boss
        AmCombate.telegrafo(l, forma, origem, destino, tamanho, ticks, anguloGraus, y, id);
        // The cue goes only to players who can see the boss; any runtime or linkage error is
        // swallowed, so the fight continues.
        try {
            DsCue cue = "cone".equals(forma)
                ? Deixas.aviso(id, l.boss, origem, destino, tamanho, ticks, cor, forma, y, 6, "", l.golpe, false,
                    "angulo", Double.valueOf(anguloGraus))
                : Deixas.aviso(id, l.boss, origem, destino, tamanho, ticks, cor, forma, y, 6, "", l.golpe, false);
            DsRede.paraQuemVe(new DsCueS2C(cue), l.boss);
        } catch (RuntimeException | LinkageError e) {
            // falha no cue nao interrompe a luta
        }
    }

    static JsonArray vec(Vec3 v) {
        JsonArray a = new JsonArray();
        a.add(round(v.f_82479_));
        a.add(round(v.f_82480_));
        a.add(round(v.f_82481_));
        return a;
    }

    /**
     * Rounds to two decimals; for example, 1234.56 / 100 gives 12.35.
     */
    static double round(double v) { return Math.round(v * 100) / 100.0; }

    static JsonObject base(Luta l) {
        // These fields are common to every packet, so the client can match packets to the fight
        // and arena.
        JsonObject d = new JsonObject();
        d.addProperty("id", l.id);
        d.addProperty("chefe", l.chefe);
        d.addProperty("arena", l.def.arena);
        d.add("pos", vec(l.arena));
        d.addProperty("raio", l.raioLuta());
        return d;
    }

    static void fx(MinecraftServer server, Luta l, String tipo, Object extra) {
        JsonObject d = base(l);
        d.addProperty("fx", tipo);
        // entidade do boss pro cliente seguir
        if (l.boss != null) d.addProperty("ent", l.boss.m_19879_());
        // A `JsonObject` extra is nested under `d`; any other non-null extra becomes the string
        // `g`.
        if (extra instanceof JsonObject j) d.add("d", j);
        else if (extra != null) d.addProperty("g", extra.toString());
        ColheitaChefeS2C pacote = new ColheitaChefeS2C(2, d.toString());
        // FX go only to players in the dimension within 160 blocks of the arena.
        for (ServerPlayer p : noEvento(server, l))
            if (perto(p, l, 160)) NetworkHandler.sendToPlayer(pacote, p);
    }

    static void anunciar(MinecraftServer server, Luta l, String chaveFrase) {
        // The message goes to the same players as FX, sent with the true flag.
        MutableComponent msg = Component.m_237110_(chaveFrase, Component.m_237115_("colheita.chefe." + l.chefe));
        for (ServerPlayer p : noEvento(server, l))
            if (perto(p, l, 160)) p.m_5661_(msg, true);
    }

    /** Estado da luta pro HUD de cada jogador na dimensao. */
    static void estado(MinecraftServer server, Luta l, long agora) {
        l.ultimoEstado = agora;
        double minimos = cfg().chefes.golpesMinimos;
        // cheio: 60% do denominador efetivo
        double cheios = l.golpesPor() * 0.6;
        long presencaMin = cfg().chefes.presencaMinimaSegundos * 1000L;
        // Each player gets their own packet (type 0), because it carries their hits and presence.
        for (ServerPlayer p : noEvento(server, l)) {
            JsonObject d = base(l);
            d.addProperty("etapa", l.etapa.name().toLowerCase(Locale.ROOT));
            d.addProperty("sobeMs", Math.max(0, l.sobeEm - agora));
            d.addProperty("vida", ColheitaAcertoCalc.vida4(l.vida()));
            d.addProperty("fase", l.fase);
            d.addProperty("lutadores", (int) l.partes.values().stream().filter(pt -> agora - pt.ultimoVisto < 5000).count());
            if (l.boss != null) d.addProperty("ent", l.boss.m_19879_());
            Parte me = l.partes.get(p.m_20148_());
            d.addProperty("meus", me == null ? 0 : round(me.golpes));
            d.addProperty("min", minimos);
            d.addProperty("cheio", round(cheios));
            d.addProperty("presenca", me == null ? 0 : me.presencaMs / 1000);
            d.addProperty("presencaMin", presencaMin / 1000);
            // The remaining time is only meaningful during `LUTA`; every other stage sends 0.
            d.addProperty("restanteMs", l.etapa == Etapa.LUTA
                ? Math.max(0, l.duracaoMax() - (agora - l.inicio)) : 0);
            d.addProperty("atordoado", l.atordoadoAte > agora);
            d.addProperty("resultado", l.resultado);
            NetworkHandler.sendToPlayer(new ColheitaChefeS2C(0, d.toString()), p);
        }
    }

    // =========================================================================
    //  FIM
    // =========================================================================

    /** Recuo: tempo esgotado ou arena vazia; paga a parte e o boss some apos 2,6 s. */
    static void recuar(MinecraftServer server, Luta l, long agora) {
        // Pays as a retreat, so elegible fighters still get 35% of their weight. The boss plays
        // its ultimate animation and is removed by `passo` 2.6 s later.
        l.etapa = Etapa.RECUO;
        l.resultado = "recuou";
        l.fimEm = agora + 2600;
        if (l.boss != null) {
            l.boss.estado(1);
            l.boss.tocar("lorde".equals(l.chefe) ? "lua" : "eclipse");
        }
        fx(server, l, "recuo", null);
        pagar(server, l, false);
        estado(server, l, agora);
    }

    /** Encerra a luta na hora, sem cena de morte nem pagamento. */
    static void encerrar(MinecraftServer server, Luta l, boolean venceu, String motivo) {
        // Removes the boss at once; if the HUD update fails, `atual` is still cleared.
        if (l.boss != null && l.boss.m_6084_() && !l.boss.m_213877_()) l.boss.m_146870_();
        l.etapa = Etapa.FIM;
        l.resultado = motivo;
        if (server != null) {
            try { estado(server, l, System.currentTimeMillis()); } catch (RuntimeException ignored) { }
        }
        if (atual == l) atual = null;
        ColheitaConfig.LOG.info("[Colheita] boss fight {} ended: {}", l.chefe, motivo);
    }

    /**
     * Runs at LOW priority, after `morteGuarda` at HIGHEST has had its chance to cancel; a
     * cancelled death is ignored here.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void morte(LivingDeathEvent e) {
        Luta l = atual;
        if (l == null || l.boss == null || e.getEntity() != l.boss || e.isCanceled()) return;
        MinecraftServer server = l.boss.m_20194_();
        if (server == null) return;
        long agora = System.currentTimeMillis();
        l.etapa = Etapa.MORTE;
        l.resultado = "venceu";
        // For example, a 40-tick death animation gives 40 × 50 + 400 = 2400 ms before removal.
        l.fimEm = agora + l.corpo.morteTicks() * 50L + 400;
        l.boss.estado(2); // animacao de morte

        // desliga o efeito de ultimate que possa estar ligado
        JsonObject off = new JsonObject();
        off.addProperty("on", false);
        // Turns off whichever ultimate effect this boss owns, in case it died mid-ultimate.
        fx(server, l, "lorde".equals(l.chefe) ? "lua" : "eclipse", off);

        fx(server, l, "morte", null);
        // credita o golpe letal capturado em capturaLetal (com a vida que restava);
        // dano() ignora a confirmacao desse mesmo golpe
        if (letalDe != null && letalTick == l.boss.m_9236_().m_46467_() && !letalContado) {
            contar(l, letalDe, letalValor);
            letalContado = true;
        }
        pagar(server, l, true);
        estado(server, l, agora);
    }

    /** Resultado pra cada lutador: ranking, elegibilidade e premio; na vitoria soma almas a barra da comunidade. */
    static void pagar(MinecraftServer server, Luta l, boolean venceu) {
        ColheitaConfig.Chefes cf = cfg().chefes;
        long agora = System.currentTimeMillis();
        List<Parte> ranking = new ArrayList<>(l.partes.values());
        // Sorts by hits, highest first; `LinkedHashMap` order breaks ties, so the earliest
        // participant ranks first.
        ranking.sort(Comparator.comparingDouble((Parte p) -> -p.golpes));

        JsonArray top = new JsonArray();
        // Only players with more than zero hits enter the top three.
        for (int i = 0; i < Math.min(3, ranking.size()); i++) {
            if (ranking.get(i).golpes <= 0) break;
            JsonArray linha = new JsonArray();
            linha.add(ranking.get(i).nome);
            linha.add(round(ranking.get(i).golpes));
            top.add(linha);
        }
        long almasTotal = 0;
        int premiados = 0;
        for (int pos = 0; pos < ranking.size(); pos++) {
            Parte pp = ranking.get(pos);
            ServerPlayer p = server.m_6846_().m_11259_(pp.id); // null = offline: sem premio

            JsonObject d = base(l);
            d.addProperty("venceu", venceu);
            d.add("top", top);
            d.addProperty("pos", pos + 1);
            d.addProperty("golpes", round(pp.golpes));
            // Eligibility needs both minimum hits and minimum presence. The reported reason is
            // hits whenever hits fall short, even if presence does too.
            boolean elegivel = pp.golpes >= cf.golpesMinimos && pp.presencaMs >= cf.presencaMinimaSegundos * 1000L;
            d.addProperty("elegivel", elegivel);
            if (!elegivel) d.addProperty("motivo", pp.golpes < cf.golpesMinimos ? "golpes" : "presenca");
            if (elegivel && p != null && !l.semPagamento) {
                // peso pela fracao dos golpes cheios (60% do denominador global)
                double peso = Math.min(1.0, pp.golpes / Math.max(1.0, cf.golpesPorJogador * 0.6));
                JsonObject pr = ColheitaPremios.chefe(p, l.chefe, l.def, venceu ? peso : peso * 0.35,
                    venceu && pos < 3, venceu, l.id);
                d.add("premio", pr);
                almasTotal += pr.has("almas") ? pr.get("almas").getAsLong() : 0;
                premiados++;
            }
            if (p != null && !l.semPagamento) NetworkHandler.sendToPlayer(new ColheitaChefeS2C(3, d.toString()), p);
        }
        if (venceu && !l.semPagamento) {
            // Community souls are (base + total player souls × bar multiplier) × rhythm, rounded,
            // and are added only on a win of a paid fight.
            long comunidade = Math.round((cf.almasComunidade + almasTotal * cfg().barra.multiplicador)
                * ColheitaServico.ritmo());
            ColheitaServico.somarAlmas(comunidade);
        }
        MutableComponent msg = Component.m_237110_(venceu ? "colheita.chefe.caiu" : "colheita.chefe.recuou",
            Component.m_237115_("colheita.chefe." + l.chefe), premiados);
        if (!l.semPagamento) for (ServerPlayer p : noEvento(server, l)) p.m_213846_(msg);
        ColheitaConfig.LOG.info("[Colheita] boss {} {}: {} fighter(s), {} rewarded in {} ms",
            l.chefe, venceu ? "killed" : "retreated", Integer.valueOf(ranking.size()), Integer.valueOf(premiados), Long.valueOf(agora - l.inicio));
    }

    // =========================================================================
    //  DANO NO BOSS
    // =========================================================================

    /** Dano confirmado no boss: conta os golpes de quem bateu. */
    @SubscribeEvent
    public static void dano(ChampionsDamageCommittedEvent e) {
        // Counts every confirmed hit on the boss by a player.
        Luta l = atual;
        if (l == null || l.boss == null || e.getTarget() != l.boss
            || !(e.getAttacker() instanceof ServerPlayer p)) return;
        // golpe letal ja creditado na morte
        if (letalContado && p == letalDe && letalTick == l.boss.m_9236_().m_46467_()) {
            letalContado = false;
            letalDe = null;
            return;
        }
        ColheitaAcerto.golpe(l, p, contar(l, p, e.getAmount()));
    }

    /** Converte dano em golpes (dano / golpe mais forte do jogador, no maximo 3) e soma a parte dele. */
    static double contar(Luta l, ServerPlayer p, BigDecimal valor) {
        try {
            // A hit counts as damage divided by the player's strongest hit, capped at 3. For
            // example, with a strongest hit of 2000, a 5000 hit counts 2.5 and a 10000 hit counts
            // 3. Threat grows by the same amount.
            double golpes = Math.min(3.0,
                valor.divide(PercentHpGuard.strongestHit(p).max(BigDecimal.ONE), 6, RoundingMode.HALF_UP).doubleValue());
            Parte pp = parte(l, p);
            pp.golpes += golpes;
            pp.ameaca += golpes;
            pp.ultimoVisto = System.currentTimeMillis();
            return golpes;
        } catch (RuntimeException ex) {
            return 0.0;
        }
    }

    /** Guarda quem deu um golpe exato letal e a vida que o boss tinha antes dele. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capturaLetal(ChampionsExactDamageEvent e) {
        // A hit counts as lethal when its amount is at least the boss's current exact life. Only
        // hits in `LUTA` that were not cancelled are recorded.
        Luta l = atual;
        if (l == null || l.boss == null || e.target() != l.boss || l.etapa != Etapa.LUTA
            || e.isCanceled()) return;
        if (!(e.attacker() instanceof ServerPlayer p)) return;
        try {
            BigDecimal vida = ChampionsExactHealthService.current(l.boss);
            if (e.amount().compareTo(vida) < 0) return;
            letalDe = p;
            letalValor = vida;
            letalTick = l.boss.m_9236_().m_46467_();
            letalContado = false;
        } catch (RuntimeException ignored) {
        }
    }

    // =========================================================================
    //  PROTECOES
    // =========================================================================

    // boss intocavel fora da luta ou congelado, sem kill instantaneo; jogadores
    // perto da arena intocaveis durante a cena
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        // The boss cannot be hurt while frozen or outside `LUTA`, and with protection on it
        // refuses instant-kill sources. Players near the arena cannot be hurt during the scene.
        Luta l = atual;
        if (l == null) return;
        if (l.boss != null && e.getEntity() == l.boss && AmV4Sombras.congelado(l.id)) {
            e.setCanceled(true);
            return;
        }
        if (l.boss != null && e.getEntity() == l.boss && l.etapa != Etapa.LUTA) {
            e.setCanceled(true);
            return;
        }
        if (l.boss != null && e.getEntity() == l.boss && cfg().chefes.protecao && killInstantaneo(e.getSource())) {
            e.setCanceled(true);
            ColheitaConfig.LOG.warn("[Colheita] instant kill on the boss refused: {} by {}",
                e.getSource().m_19385_(), e.getSource().m_7639_());
            return;
        }
        if (l.etapa == Etapa.CENA && e.getEntity() instanceof ServerPlayer p
            && perto(p, l, l.raioLuta() + 20)) {
            e.setCanceled(true);
        }
    }

    /**
     * Applies the same freeze, stage and scene protections to exact damage, at HIGHEST priority so
     * the capping handlers see only accepted hits.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent e) {
        Luta l = atual;
        if (l == null) return;
        if (l.boss != null && e.target() == l.boss && AmV4Sombras.congelado(l.id)) {
            e.setCanceled(true);
            return;
        }
        if (l.boss != null && e.target() == l.boss && l.etapa != Etapa.LUTA) {
            e.setCanceled(true);
            return;
        }
        if (l.etapa == Etapa.CENA && e.target() instanceof ServerPlayer p
            && perto(p, l, l.raioLuta() + 20)) {
            e.setCanceled(true);
        }
    }

    static boolean killInstantaneo(DamageSource source) {
        // True for one specific damage type or a damage type tag. A null source is never an
        // instant kill.
        return source != null && (source.m_276093_(DamageTypes.f_286979_)
            || source.m_269533_(DamageTypeTags.f_268738_));
    }

    /** Quanto o boss ainda pode perder: teto por golpe e, se ativo, o que resta do teto por tick. */
    static BigDecimal permitido(Luta l) {
        // For example, with a maximum of 1000000, `tetoGolpe` 0.05 and `tetoTick` 0.08, the first
        // hit may take 50000. After 50000 is accepted in that tick, the limit drops to 30000, then
        // to 0. A new tick resets the sum.
        BigDecimal max = ChampionsExactHealthService.maximum(l.boss);
        BigDecimal teto = max.multiply(BigDecimal.valueOf(cfg().chefes.tetoGolpe));
        if (cfg().chefes.tetoTick <= 0) return teto;
        long tick = l.boss.m_9236_().m_46467_();
        if (tick != tickSoma) { tickSoma = tick; somaNoTick = BigDecimal.ZERO; }
        return teto.min(max.multiply(BigDecimal.valueOf(cfg().chefes.tetoTick)).subtract(somaNoTick).max(BigDecimal.ZERO));
    }

    /** Limita cada golpe exato ao permitido e recusa absorcao racial e kill instantaneo. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tetoExato(ChampionsExactDamageEvent e) {
        Luta l = atual;
        if (l == null || l.boss == null || e.target() != l.boss || l.etapa != Etapa.LUTA
                || e.isCanceled() || !cfg().chefes.protecao) return;
        try {
            String habilidade = e.ability();
            // Abilities whose name contains `racial_absorption`, and instant kills, are refused
            // outright.
            if (habilidade != null && habilidade.contains("racial_absorption")
                || killInstantaneo(e.source())) {
                e.setCanceled(true);
                ColheitaConfig.LOG.warn("[Colheita] {} on the boss refused (attacker {})",
                    habilidade, e.attacker());
                return;
            }
            BigDecimal teto = permitido(l);
            // Once the tick's budget is used up, further exact hits that tick are cancelled.
            if (teto.signum() <= 0) { e.setCanceled(true); return; }
            if (e.amount().compareTo(teto) > 0) e.setAmount(teto);
            // Records the life before the hit and its tick, so `morteGuarda` can tell a lethal
            // exact hit from an unexplained zero.
            antesDoGolpe = ChampionsExactHealthService.current(l.boss);
            tickDoGolpe = l.boss.m_9236_().m_46467_();
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tetoConfirmado(ChampionsDamageCommittedEvent e) {
        Luta l = atual;
        // Clearing `antesDoGolpe` before any return means it only spans the gap between an exact
        // hit and its confirmation.
        antesDoGolpe = null; // zera sempre, antes de qualquer retorno
        if (l == null || l.boss == null || e.getTarget() != l.boss
            || l.etapa != Etapa.LUTA || !l.boss.m_6084_() || !cfg().chefes.protecao) return;
        try {
            // Rebuilds the pre-hit life from the current life plus the amount. For example, with
            // life 900 after a 300 hit and 200 allowed, the prior life is 1200, and life is reset
            // to 1000 (never below 1).
            BigDecimal antes = ChampionsExactHealthService.current(l.boss).add(e.getAmount());
            BigDecimal aceito = e.getAmount().min(permitido(l)).max(BigDecimal.ZERO);
            somaNoTick = somaNoTick.add(aceito);
            // dano acima do permitido: devolve o excedente
            if (e.getAmount().compareTo(aceito) > 0)
                ChampionsExactHealthService.setCurrent(l.boss, antes.subtract(aceito).max(BigDecimal.ONE));
        } catch (RuntimeException ignored) {
        }
    }

    /** Ultima guarda: recusa a morte do boss se a vida exata ainda e positiva, se a vida
     *  zerou fora de um golpe exato, ou se o golpe letal veio fora da luta ou acima do teto. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morteGuarda(LivingDeathEvent e) {
        // Runs first among the death handlers. A forced death from `matar`, disabled protection,
        // and stages other than `LUTA` or `CENA` pass through untouched.
        Luta l = atual;
        if (l == null || l.boss == null || e.getEntity() != l.boss || matando
            || !cfg().chefes.protecao || (l.etapa != Etapa.LUTA && l.etapa != Etapa.CENA)) return;
        int finaliza = l.etapa == Etapa.LUTA ? 1 : 0;
        try {
            BigDecimal vida = ChampionsExactHealthService.current(l.boss);
            BigDecimal max = ChampionsExactHealthService.maximum(l.boss);
            // houve golpe exato neste mesmo tick
            boolean golpeAgora = antesDoGolpe != null && tickDoGolpe == l.boss.m_9236_().m_46467_();
            String motivo = null;
            // The checks run in order: positive exact life refuses the death; zero life with no
            // exact hit this tick restores `vidaConhecida` (or the maximum); a lethal hit during
            // `CENA` is refused; and in `LUTA` a lethal hit is refused only when the prior life
            // exceeds the cap.
            if (vida.signum() > 0) {
                motivo = "exact life > 0";
                ChampionsExactHealthService.setCurrent(l.boss, vida);
            } else if (!golpeAgora) {
                // restaura a ultima vida conhecida (ou a maxima)
                motivo = "life zeroed outside an exact hit";
                ChampionsExactHealthService.setCurrent(l.boss, vidaConhecida == null || vidaConhecida.signum() <= 0 ? max : vidaConhecida);
            } else if (finaliza == 0) {
                motivo = "lethal hit outside the fight";
            } else {
                BigDecimal cap = permitido(l);
                // For example, with a prior life of 80000 and a cap of 50000, life returns to
                // 80000, and 50000 is queued for `passo` to subtract, leaving 30000.
                if (antesDoGolpe.compareTo(cap) > 0) {
                    motivo = "lethal hit above the cap";
                    ChampionsExactHealthService.setCurrent(l.boss, antesDoGolpe);
                    descontoPendente = descontoPendente.add(cap);
                    somaNoTick = somaNoTick.add(cap);
                }
            }
            // With no reason set, the death goes ahead and `morte` pays the win.
            if (motivo == null) return;
            // The throwable only attaches a stack trace to the warning log; it is not thrown.
            e.setCanceled(true);
            ColheitaConfig.LOG.warn("[Colheita] boss death refused ({}): source {} by {}",
                motivo, e.getSource().m_19385_(), e.getSource().m_7639_(), new Throwable("boss death stack"));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Cancels joins, on the server side, of creatures tagged with a fight id other than the active
     * fight's.
     */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof ColheitaCriatura boss)) return;
        String vinculo = boss.getPersistentData().m_128461_("colheita_luta");
        // An empty tag means the creature is not a boss of any fight.
        if (vinculo.isEmpty()) return;           // criatura sem vinculo com luta
        Luta l = atual;
        // boss de uma luta que nao existe mais (ex.: carregado apos reinicio): nao entra
        if (l == null || !l.id.equals(vinculo)) e.setCanceled(true);
    }

    // =========================================================================
    //  CICLO DE VIDA
    // =========================================================================

    static void limpar() {
        // Clears the active fight, the day's fired schedule keys, test players, the scan throttle
        // and the lethal-hit capture, then asks `ColheitaAcerto` to clear its own state.
        atual = null;
        FEITOS.clear();
        TESTE.clear();
        proximaChecagem = 0;
        letalDe = null;
        letalContado = false;
        ColheitaAcerto.limpar();
    }

    /** Musica da luta pra quem esta perto da arena ("" = nenhuma). */
    static String musica(ServerPlayer p) {
        Luta l = atual;
        if (l == null || (l.etapa != Etapa.CENA && l.etapa != Etapa.LUTA && l.etapa != Etapa.MORTE)) return "";
        // Players within `raioLuta` + 25 hear `caos` during the scene, the fight and the death.
        return perto(p, l, l.raioLuta() + 25) ? "caos" : "";
    }

}
