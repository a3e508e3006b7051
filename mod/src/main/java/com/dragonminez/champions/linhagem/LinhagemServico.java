/*
 * Connects the lineage passives to server combat, ki, movement, healing and lifecycle events. Each
 * handler turns its event into a call on every active Passiva in the player's
 * LinhagemRuntime.Jogador and applies the combined answer. Four fan-outs build the answer: cada
 * runs every passive, produto multiplies their factors, dobra threads one value through them in
 * order, and algum stops at the first yes. A hit passes through golpe, then camada or
 * legacyCamada, then tetoMorte or legacyTeto, then confirmar. All of these share one Golpe per
 * target per tick through EM_CURSO. The END phase of the server tick confirms queued legacy
 * damage, clears the per-tick caches, and runs per-player upkeep, fight tracking, hidden-body
 * expiry and tree reconciliation.
 */
package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.api.event.ChampionsCombatImpactEvent;
import com.dragonminez.champions.api.event.ChampionsInstanceEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.api.linhagem.ChampionsLinhagemEvent;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatApproach;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.troca.servidor.TrocaServico;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.forms.ChampionsRacialProgression;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemRuntime.Jogador;
import com.dragonminez.champions.linhagem.net.LinhagemEstadoS2C;
import com.dragonminez.champions.sagamotor.SagaMotorApi;
import com.dragonminez.champions.sintonia.servidor.SintoniaGanchos;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Liga as passivas da linhagem aos eventos do jogo: traduz cada evento,
 * pergunta às passivas ativas e aplica a resposta.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class LinhagemServico {
    private LinhagemServico() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Keys are a passive id or hook name joined with the exception's class name, so each distinct
     * failure type is logged once. parada does not clear this set, so the deduplication lasts as
     * long as the class stays loaded.
     */
    private static final Set<String> FALHAS = new HashSet<>();

    /**
     * Window in ticks after the last exchange during which ultimoOponente still counts as the
     * fight opponent. Both oponenteDaLuta and luta use it; at the 20 ticks per second the file
     * assumes elsewhere, 240 ticks is 12 seconds.
     */
    private static final int LUTA_SEM_ELO = 240;
    /**
     * fatorCustoChampions ignores an action recorded by acaoChampions once agora - acaoTick
     * exceeds this. pagouChampions consumes the action whatever its age.
     */
    private static final int ACAO_VALIDADE = 60;           // o recibo envelhece em 3s
    /**
     * Cap on legacy damage entries queued in one tick. legacyTeto drops entries beyond it, and
     * those hits are never confirmed to the passives.
     */
    private static final int MAX_LEGACY = 1024;
    /**
     * confirmar sets g.conta only when the confirmed damage is at least this fraction of the
     * target's max health. For example, a target with 2000 max health needs a hit of 10 or more to
     * count.
     */
    private static final double MULTI_HIT_MIN = 0.005;     // fração da vida máxima abaixo da qual o golpe não conta
    /**
     * Keyed by target UUID. It holds the Golpe built in the current tick, so the layer, death-cap,
     * posture and commit steps of one hit read and write the same object. tick() clears it after
     * every server tick.
     */
    private static final Map<UUID, Golpe> EM_CURSO = new HashMap<>();

    /**
     * Snapshot of a block: who was blocked, whether it was a parry, and the tick it happened.
     */
    private record Bloqueio(UUID atacante, boolean parry, long tick) {}

    /**
     * Written by bloqueio for every block and keyed by the victim. golpe marks a hit as blocked
     * only for the same tick and attacker; fatorPostura needs only the attacker, relying on the
     * per-tick clear.
     */
    private static final Map<UUID, Bloqueio> BLOQUEIOS = new HashMap<>();

    /**
     * Latest combat-impact ability and mode for an attacker, with the tick it was posted.
     */
    private record Impacto(String habilidade, String modo, long tick) {}

    /**
     * Filled by impacto. classificar only trusts an entry at most one tick old, and tick() empties
     * the map every second tick.
     */
    private static final Map<UUID, Impacto> IMPACTOS = new HashMap<>();
    /**
     * Attacker UUID mapped to whether the current finisher contact is the last one. Any entry
     * makes classificar return FINALIZACAO, and a TRUE value exempts the hit from the death cap
     * through isento. The map is cleared each tick, so finalizacaoContato must run in the same
     * tick as the damage.
     */
    private static final Map<UUID, Boolean> FINALIZANDO = new HashMap<>();

    /**
     * A legacy damage event waiting for tick end, with its Golpe and the target's health read
     * before the damage applied.
     */
    private record Pendente(LivingDamageEvent evento, Golpe golpe, float antes) {}

    /**
     * Side-effect callback used by cada; the return values of passives are ignored.
     */
    @FunctionalInterface
    interface Acao {
        void em(Passiva ps, LinhagemCtx c);
    }

    /**
     * Factor callback combined multiplicatively by produto.
     */
    @FunctionalInterface
    interface Fator {
        double em(Passiva ps, LinhagemCtx c);
    }

    /**
     * Fold callback. dobra feeds each passive the value returned by the previous one.
     */
    @FunctionalInterface
    interface Dobra {
        int em(Passiva ps, LinhagemCtx c, int v);
    }

    /**
     * Predicate callback for algum, which stops at the first true.
     */
    @FunctionalInterface
    interface Teste {
        boolean em(Passiva ps, LinhagemCtx c);
    }

    /** Danos legacy aguardando confirmação no fim do tick. */
    private static final List<Pendente> LEGACY = new ArrayList<>();
    /** Reconciliações pendentes: uma por jogador, não uma por quest. */
    private static final Set<UUID> RECONCILIAR = new HashSet<>();
    // {inicioDaJanela, contagem, ultimaReconciliacao, ultimoSync}
    private static final Map<UUID, long[]> ACOES = new HashMap<>();
    /**
     * acao accepts at most this many menu requests in each 20-tick window per player. Extra
     * requests return without any reply.
     */
    static final int ACOES_POR_SEGUNDO = 6;
    /**
     * Minimum gap in ticks between two honoured sync requests (menu type 2) from one player.
     */
    static final int SYNC_MIN_TICKS = 10;
    /**
     * Minimum gap in ticks between story-point reconciliations triggered by sync requests.
     */
    static final int RECONCILIAR_MIN_TICKS = 200;
    /**
     * UUIDs of players suspended one by one; suspensa checks this set first.
     */
    private static final Set<UUID> SUSPENSOS = new HashSet<>();
    /**
     * World keys, stored trimmed and lower-cased by suspenderMundo, where every player's passives
     * are suspended.
     */
    private static final Set<String> MUNDOS_SUSPENSOS = new HashSet<>();
    /**
     * Instance ids, stored trimmed, whose players have suspended passives.
     */
    private static final Set<String> INSTANCIAS_SUSPENSAS = new HashSet<>();
    /* Diagnóstico do compositor: quando preenchido, o produto anota "id=fator"
     * para cada passiva que não devolveu 1.0. */
    private static StringBuilder TRACO;

    // ---------- acolhimento ----------

    static StatsData dados(Player p) {
        // Returns null for a null player or a player without the stats capability. Callers treat
        // null stats as "no race".
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * Creates the runtime on first access and runs atualizar right away, so raca, desbloqueadas
     * and ativas are filled before the first caller reads them.
     */
    static Jogador rt(ServerPlayer p) {
        Jogador j = LinhagemRuntime.JOGADORES.get(p.m_20148_());
        if (j == null) { j = LinhagemRuntime.jogador(p.m_20148_()); atualizar(p, j); }
        return j;
    }

    /** Só devolve o runtime de quem já o tem e possui passivas ativas. */
    private static Jogador comArvore(LivingEntity e) {
        // Never creates a runtime, unlike rt. A player with no runtime, or with an empty ativas
        // array because of suspension or no unlocked nodes, yields null, and every fan-out treats
        // null as "no passives, neutral answer".
        if (!(e instanceof ServerPlayer sp) || sp.m_5833_()) return null;
        Jogador j = LinhagemRuntime.jogadorSeExiste(sp.m_20148_());
        return j != null && j.ativas.length > 0 ? j : null;
    }

    /** O recálculo: troca de árvore, suspensão e passivas ativas. */
    static void atualizar(ServerPlayer p, Jogador j) {
        // Recomputes the player's lineage state from StatsData. It switches the stored tree to the
        // current race, handles entering suspension, and rebuilds ativas and the per-node state.
        StatsData d = dados(p);
        int ra = LinhagemIds.racaDe(d);
        if (d != null && ra >= 0) {
            RacialTreeData rt = d.getRacialTree();
            int gastoAntes = rt.gasto();
            int ramoAntes = rt.arvore();
            long mascaraAntes = rt.desbloqueadas();
            // trocarArvore returns true only when the tree actually changed. The refund is the
            // spent count before minus after: 12 points spent before and 4 after reports 8
            // returned.
            if (rt.trocarArvore(ra)) {
                int devolvidos = gastoAntes - rt.gasto();
                LOG.info("[Linhagem] {}: árvore {} -> {} (nós {} -> {}, {} PR devolvidos, {} PR no total)",
                        p.m_36316_().getName(), ramoAntes < 0 ? "nenhuma" : LinhagemIds.RACAS[ramoAntes],
                        LinhagemIds.RACAS[ra], Long.toBinaryString(mascaraAntes),
                        Long.toBinaryString(rt.desbloqueadas()), devolvidos, rt.total());
                // Só avisa quando algum PR voltou.
                if (devolvidos > 0)
                    p.m_5661_(ra == 1
                            ? Component.m_237110_("message.dragonminez.racial_tree.androide", devolvidos)
                            : Component.m_237110_("message.dragonminez.racial_tree.trocou", devolvidos), false);
            }
            // Runs even when the tree did not change, so stored tree data is sanitised on every
            // recalculation.
            rt.sanear();
        }
        // Entering suspension is a one-shot transition. It fires only when the player becomes
        // suspended while not yet marked suspended and still holding passives.
        boolean suspensa = suspensa(p);
        if (suspensa && !j.suspensa && j.ativas.length > 0) {
            // Passives get their leave-fight hook before the runtime is wiped, while they still
            // see their fight state.
            if (j.emLuta) cada(p, null, (ps, l) -> ps.saiuLuta(l));
            revelar(p, j);
            LinhagemRuntime.limpar(p.m_20148_());
            LinhagemEfeitos.limparAtivas(d);
        }
        j.suspensa = suspensa;
        // Per-node state belongs to one race's tree, so a race change discards all of it before
        // the node filter below.
        if (j.raca != ra) j.estados.clear();
        j.raca = ra;
        j.desbloqueadas = d == null || ra < 0 ? 0L : d.getRacialTree().desbloqueadas();
        // A suspended player gets an empty array, which makes comArvore return null and turns off
        // every hook.
        j.ativas = suspensa ? new Passiva[0] : LinhagemRegistro.ativas(ra, j.desbloqueadas);
        // Descarta o estado dos nós que não estão mais ativos.
        long comprado = 0L;
        // Builds a bitmask of active node indices. For active nodes 0 and 3 it is 0b1001, so
        // stored state for node 2 is dropped on the next line.
        for (Passiva ps : j.ativas) comprado |= 1L << ps.no();
        final long manter = comprado;
        j.estados.keySet().removeIf(no -> no == null || (manter >>> no & 1L) == 0);

        // Marks the runtime as changed so the next state push sends fresh data.
        j.sujo = true;
        // Suspensa: o cliente recebe o estado vazio na hora.
        if (suspensa && p.f_8906_ != null && !j.enviado.isEmpty()) {
            j.enviado = List.of();
            NetworkHandler.sendToPlayer(new LinhagemEstadoS2C(List.of()), p);
        }
    }

    /**
     * Null-safe entry point. For a player without a runtime, rt already ran atualizar once, so
     * this pass is a second recompute.
     */
    public static void atualizar(ServerPlayer p) {
        if (p != null) atualizar(p, rt(p));
    }

    /**
     * The target a passive context sees. It is the explicit target unless that is null or the
     * player itself, in which case the current fight opponent is used.
     */
    private static LivingEntity op(ServerPlayer p, Jogador j, LivingEntity alvo) {
        return alvo == null || alvo == p ? oponenteDaLuta(p, j) : alvo;
    }

    // ==================== OS FAN-OUTS ====================

    /** Todas as ativas reagem. */
    static void cada(ServerPlayer p, LivingEntity alvo, Acao acao) {
        Jogador j = comArvore(p);
        if (j == null) return;
        StatsData d = dados(p);
        LivingEntity e = op(p, j, alvo);
        long agora = LinhagemRelogio.agora();
        for (Passiva ps : j.ativas) {
            try { acao.em(ps, new CtxServidor(p, d, j, ps, e, agora)); }
            catch (RuntimeException ex) { falha(ps, ex); }
        }
    }

    /** O produto dos fatores de todas as ativas; fatores negativos ou não finitos são ignorados. */
    static double produto(ServerPlayer p, LivingEntity alvo, Fator fator) {
        Jogador j = comArvore(p);
        if (j == null) return 1.0;
        StatsData d = dados(p);
        LivingEntity e = op(p, j, alvo);
        long agora = LinhagemRelogio.agora();
        double r = 1.0;
        for (Passiva ps : j.ativas) {
            try {
                double f = fator.em(ps, new CtxServidor(p, d, j, ps, e, agora));
                if (Double.isFinite(f) && f >= 0) r *= f;
                // When TRACO is set by camada for a traced target, every factor other than 1.0 is
                // written, including ones that were ignored because they were negative or not
                // finite.
                if (TRACO != null && f != 1.0)
                    TRACO.append(' ').append(ps.id()).append('=').append(String.format(Locale.ROOT, "%.4f", f));
            } catch (RuntimeException ex) { falha(ps, ex); }
        }
        return r;
    }

    /**
     * Tracing is diagnostic only. Any runtime or linkage error makes the answer false so combat
     * continues untraced.
     */
    private static boolean rastro(LivingEntity e) {
        try { return e != null && ChampionsDamageTrace.active(e); }
        catch (RuntimeException | LinkageError ig) { return false; }
    }

    /**
     * Same guard as rastro. A failing trace write is swallowed.
     */
    private static void rastrear(LivingEntity e, String linha) {
        try { ChampionsDamageTrace.record(e, linha); }
        catch (RuntimeException | LinkageError ig) { /* diagnóstico não derruba combate */ }
    }

    /** A dobra: cada ativa recebe o valor da anterior. */
    static int dobra(ServerPlayer p, LivingEntity alvo, int base, Dobra dobra) {
        Jogador j = comArvore(p);
        if (j == null) return base;
        StatsData d = dados(p);
        LivingEntity e = op(p, j, alvo);
        long agora = LinhagemRelogio.agora();
        int v = base;
        for (Passiva ps : j.ativas) {
            try { v = dobra.em(ps, new CtxServidor(p, d, j, ps, e, agora), v); }
            catch (RuntimeException ex) { falha(ps, ex); }
        }
        return v;
    }

    /** O teste: verdadeiro se alguma ativa disser sim. */
    static boolean algum(ServerPlayer p, LivingEntity alvo, Teste teste) {
        Jogador j = comArvore(p);
        if (j == null) return false;
        StatsData d = dados(p);
        LivingEntity e = op(p, j, alvo);
        long agora = LinhagemRelogio.agora();
        for (Passiva ps : j.ativas) {
            try { if (teste.em(ps, new CtxServidor(p, d, j, ps, e, agora))) return true; }
            catch (RuntimeException ex) { falha(ps, ex); }
        }
        return false;
    }

    /** Todo jogador com árvore, no mesmo mundo e a até 64 blocos, que está lutando com a entidade. */
    static void paraQuemLuta(LivingEntity e, BiConsumer<ServerPlayer, Jogador> fn) {
        MinecraftServer srv = e == null ? null : e.m_20194_();
        if (srv == null) return;
        // Iterates over a copy because fn runs passive hooks that may add or remove runtimes while
        // the loop runs.
        for (Jogador j : List.copyOf(LinhagemRuntime.JOGADORES.values())) {
            // Skips runtimes with no passives and the entity's own runtime, so an entity is never
            // told about its own action.
            if (j.ativas.length == 0 || j.id.equals(e.m_20148_())) continue;
            ServerPlayer jogador = srv.m_6846_().m_11259_(j.id);
            if (jogador == null || jogador.m_9236_() != e.m_9236_()) continue;
            if (jogador.m_20270_(e) > 64.0F) continue;

            // An entity counts when it is the player's current or last opponent, or, failing both,
            // a combat IT partner. It must still pass oponente before fn runs.
            boolean contado = e.m_20148_().equals(j.oponente) || e.m_20148_().equals(j.ultimoOponente);
            if (!contado) {
                try { contado = CombatITService.ehParceiro(jogador, e); }
                catch (RuntimeException ig) { /* permanece não contado */ }
            }
            if (contado && oponente(jogador, e)) fn.accept(jogador, j);
        }
    }

    /**
     * Logs a passive's failure once per passive id and exception class. The same passive failing
     * later with another exception type logs again.
     */
    private static void falha(Passiva ps, RuntimeException ex) {
        if (FALHAS.add(ps.id() + ex.getClass().getName()))
            LOG.warn("[Linhagem] a passiva {} falhou: {}", ps.id(), ex.toString(), ex);
    }

    /**
     * Same once-only logging as falha, keyed by the hook name instead of a passive id.
     */
    private static void falhaUmaVez(String gancho, RuntimeException ex) {
        if (FALHAS.add(gancho + ex.getClass().getName()))
            LOG.warn("[Linhagem] gancho {} falhou: {}", gancho, ex.toString(), ex);
    }

    // ==================== A RELAÇÃO ====================

    public static boolean oponente(LivingEntity eu, LivingEntity outro) {
        // Requires both entities in the same level and the target on the non-client side of the
        // level flag checked here.
        if (eu == null || outro == null || outro.m_9236_().f_46443_ || eu.m_9236_() != outro.m_9236_()) return false;
        if (eu == outro) return false;
        if (eu instanceof MastersEntity || outro instanceof MastersEntity) return false;
        if (eu instanceof PunchMachineEntity || outro instanceof PunchMachineEntity) return false;
        if (boneco(eu) || boneco(outro)) return false;
        if (eu instanceof ArmorStand || outro instanceof ArmorStand) return false;
        // Allied entities are excluded unless both are players in the same party with party PvP
        // enabled, which lets training bouts count.
        if (eu.m_7307_(outro) && !treinoEmParty(eu, outro)) return false;
        // A hidden body is never a valid target, which stops passives reacting to it.
        if (corpoOculto(outro)) return false;
        if (eu instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        if (outro instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        // For players, TargetHelper must report HOSTILE from the player's side; the next line
        // applies the same rule from the other side.
        if (eu instanceof Player p && TargetHelper.getRelation(p, outro) != TargetHelper.Relation.HOSTILE) return false;
        if (outro instanceof Player p && TargetHelper.getRelation(p, eu) != TargetHelper.Relation.HOSTILE) return false;
        return true;
    }

    /** Boneco de sombra só conta como oponente quando marcado como corpo do cajado. */
    private static boolean boneco(LivingEntity e) {
        return e instanceof ShadowDummyEntity && !e.getPersistentData().m_128471_("DmzCajadoCorpo");
    }

    /**
     * True only for two players in the same party when party PvP is enabled for the first one.
     */
    private static boolean treinoEmParty(LivingEntity eu, LivingEntity outro) {
        return eu instanceof Player p && outro instanceof Player o
                && PartyManager.areInSameParty(p, o) && PartyManager.isPartyPvpEnabled(p);
    }

    /**
     * Every player counts as a boss. Other entities count when their max health reaches the
     * configured minimum.
     */
    public static boolean chefe(LivingEntity e) {
        if (e == null) return false;
        if (e instanceof Player) return true;
        return LinhagemEfeitos.vidaMax(e).doubleValue() >= LinhagemConfig.get().derrotas.chefeVidaMinima;
    }

    /**
     * Clamps a combined damage factor. A non-finite input becomes 1.0. With an attacker the range
     * is [camada.min, camada.max]; without one it is [0, 1], so environmental damage can only be
     * reduced. For example, 1.5 with no attacker becomes 1.0.
     */
    public static double teto(double f, boolean comAtacante) {
        LinhagemConfig.Camada camada = LinhagemConfig.get().camada;
        if (!Double.isFinite(f)) return 1.0;
        return comAtacante ? Math.max(camada.min, Math.min(camada.max, f)) : Math.max(0.0, Math.min(1.0, f));
    }

    /**
     * A stun can be cut to no less than half its base, rounded up. Base 7 and a requested 2 give
     * max(4, 2) = 4.
     */
    public static int pisoAtordoamento(int base, int valor) {
        return Math.max((base + 1) / 2, valor);
    }

    /**
     * Resolves the attacker in order: the explicit attacker, then the source's causing entity if
     * it is living, then the owner of a projectile direct source.
     */
    static LivingEntity resolverAtacante(LivingEntity atacante, DamageSource fonte) {
        if (atacante != null) return atacante;
        if (fonte == null) return null;
        if (fonte.m_7639_() instanceof LivingEntity le) return le;
        if (fonte.m_7640_() instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono) return dono;
        return null;
    }

    /**
     * Uses the current opponent. Failing that, it uses the last opponent only if the last exchange
     * was within LUTA_SEM_ELO ticks. The UUID must still resolve to a living, alive entity in the
     * player's level.
     */
    static LivingEntity oponenteDaLuta(ServerPlayer p, Jogador j) {
        if (p == null || j == null) return null;
        UUID alvo = j.oponente != null ? j.oponente : (agora(p) - j.ultimaTroca <= LUTA_SEM_ELO ? j.ultimoOponente : null);
        if (alvo == null) return null;
        return p.m_284548_().m_8791_(alvo) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /**
     * The locked-on entity id takes priority while it resolves to an alive living entity;
     * otherwise the fight opponent is used.
     */
    static LivingEntity alvoTravado(ServerPlayer p, Jogador j) {
        if (p != null && j != null && j.travadoId >= 0
                && p.m_284548_().m_6815_(j.travadoId) instanceof LivingEntity e && e.m_6084_()) return e;
        return oponenteDaLuta(p, j);
    }

    /**
     * The entity argument is not read. Every caller shares the single LinhagemRelogio clock.
     */
    private static long agora(LivingEntity e) { return LinhagemRelogio.agora(); }

    // ==================== CLASSIFICADOR ====================

    static TipoGolpe classificar(LivingEntity atacante, DamageSource fonte, String tipo) {
        if (atacante == null) return TipoGolpe.AMBIENTE;
        if (FINALIZANDO.containsKey(atacante.m_20148_())) return TipoGolpe.FINALIZACAO;
        if (fonte != null && MainDamageTypes.isStrikeAttackDamage(fonte)) return TipoGolpe.STRIKE;
        if (fonte != null && MainDamageTypes.isKiblastDamage(fonte)) return TipoGolpe.KI;
        String t = tipo == null ? "" : tipo.toLowerCase(Locale.ROOT);
        Impacto im = IMPACTOS.get(atacante.m_20148_());
        // The impact's ability name is added to the text only if it was posted in this tick or the
        // previous one. A PERFECT_VANISH mode short-circuits to CONTRA.
        if (im != null && LinhagemRelogio.agora() - im.tick() <= 1) {
            t += "|" + im.habilidade().toLowerCase(Locale.ROOT);
            if ("PERFECT_VANISH".equals(im.modo())) return TipoGolpe.CONTRA;
        }
        // Substring tests run in this order, so a token such as "heavy_grab" is classified as
        // AGARRAO, not FORTE.
        if (t.contains("grab")) return TipoGolpe.AGARRAO;
        if (t.contains("finisher")) return TipoGolpe.FINALIZACAO;
        if (t.contains("counter") || t.contains("vanish") || ZanzokenDefense.active(atacante)) return TipoGolpe.CONTRA;
        if (t.contains("super_dash") || t.contains("superdash") || t.contains("heavy")) return TipoGolpe.FORTE;
        if (atacante instanceof Player pj && HeavyAttack.active(pj)) return TipoGolpe.FORTE;
        if (t.contains("flow")) return TipoGolpe.COMBO;
        if (fonte != null && (fonte.m_276093_(DamageTypes.f_268464_) || fonte.m_276093_(DamageTypes.f_268566_)
                || fonte.m_276093_(DamageTypes.f_268511_))) return TipoGolpe.COMBO;
        return TipoGolpe.OUTRO;
    }

    /** A assinatura distingue técnicas e animações dentro do mesmo tipo de golpe. */
    static String assinatura(LivingEntity atacante, DamageSource fonte, TipoGolpe causa) {
        try {
            if (causa == TipoGolpe.KI && fonte != null
                    && fonte.m_7640_() instanceof AbstractKiProjectile k)
                return "ki:" + k.getTechniqueId();
            if (causa == TipoGolpe.COMBO && atacante instanceof Player_DMZ pd) {
                AttackHand ah = pd.getCurrentAttack();
                if (ah != null && ah.attack() != null && ah.attack().animation() != null)
                    return "combo:" + ah.attack().animation();
            }
        } catch (RuntimeException ig) { /* vale a causa sozinha */ }
        return causa.name().toLowerCase(Locale.ROOT);
    }

    /** O golpe do tick: reaproveitado enquanto alvo, atacante e tick forem os mesmos. */
    static Golpe golpe(LivingEntity atacante, LivingEntity alvo, DamageSource fonte, String tipo, BigDecimal dano) {
        long agora = LinhagemRelogio.agora();
        Golpe em = EM_CURSO.get(alvo.m_20148_());
        // Reuse requires the same tick and the very same attacker object. A second attacker
        // hitting the same target in one tick replaces the cached record.
        if (em != null && em.tick == agora && em.atacante == atacante) return em;

        TipoGolpe causa = classificar(atacante, fonte, tipo);
        Boolean ultima = atacante == null ? null : FINALIZANDO.get(atacante.m_20148_());

        // fracaoAntes is captured here, at the first step of the hit, so later steps compare
        // against health before any of this tick's damage.
        Golpe g = new Golpe(atacante, alvo, causa, assinatura(atacante, fonte, causa),
                atacante != null && oponente(atacante, alvo),
                atacante instanceof ServerPlayer && alvo instanceof ServerPlayer,
                atacante != null && ChampionsCinematicService.isActive(atacante),
                Boolean.TRUE.equals(ultima),
                agora, LinhagemEfeitos.fracaoVida(alvo));
        g.dano = dano == null ? BigDecimal.ZERO : dano;
        // The proposed damage as a fraction of max health, before any layer factor is applied.
        g.fracaoProposta = LinhagemEfeitos.fracao(g.dano, LinhagemEfeitos.vidaMax(alvo));
        if (g.corpoACorpo() && atacante instanceof Player_DMZ pd) {
            try {
                AttackHand ah = pd.getCurrentAttack();
                if (ah != null && ah.combo() != null) {
                    g.golpeDoCombo = ah.combo().current();
                    g.totalDoCombo = ah.combo().total();
                    // A hit is the last of the combo only if the combo has more than one step and
                    // the current step has reached the total. A single-hit combo is never marked
                    // last.
                    g.ultimoDoCombo = g.totalDoCombo > 1 && g.golpeDoCombo >= g.totalDoCombo;
                }
            } catch (RuntimeException ig) { /* sem posição no combo */ }
        }
        Bloqueio bq = BLOQUEIOS.get(alvo.m_20148_());
        // Blocked only when bloqueio recorded a block by this same attacker in this same tick.
        g.bloqueado = bq != null && bq.tick() == agora && atacante != null && atacante.m_20148_().equals(bq.atacante());
        // LinhagemPecas.danoProprio is set while a passive deals its own damage. Such hits are
        // flagged so fatorCamada and confirmar do not feed them back to the passives.
        g.dePassiva = LinhagemPecas.danoProprio;
        g.fonte = fonte == null ? "" : fonte.m_19385_();

        if (atacante != null) g.angulo = LinhagemPecas.angulo(alvo, atacante.m_20182_());
        if (fonte != null && fonte.m_7640_() instanceof AbstractKiProjectile kp) {
            try {
                g.tecnica = kp.getTechniqueId();
                g.kiTipo = kp.getKiType() == null ? null : kp.getKiType().name();
            } catch (RuntimeException ig) { /* sem técnica */ }
            // A carga da última técnica disparada viaja junto com o golpe, se for a mesma técnica e recente.
            Jogador jAtk = atacante == null ? null : LinhagemRuntime.jogadorSeExiste(atacante.m_20148_());
            // Charge data from registrarDisparo is attached only when the projectile carries the
            // same technique id fired within the last 200 ticks.
            if (jAtk != null && g.tecnica != null && g.tecnica.equals(jAtk.ultimaTecnica)
                    && agora - jAtk.ultimaTecnicaTick <= 200L) {
                g.carga = jAtk.ultimaCargaTecnica;
                g.carregado = jAtk.ultimaCarregada;
                g.cargaFracao = jAtk.ultimaCargaFracao;
                g.cargaTicks = jAtk.ultimaCargaTicks;
            }
        }

        EM_CURSO.put(alvo.m_20148_(), g);
        return g;
    }

    // ==================== O COMPOSITOR ====================

    static double fatorCamada(Golpe g) {
        if (g.dePassiva) return 1.0;
        double k = 1.0;
        double verao = 1.0;
        // verao collects pass-through fractions applied outside the teto clamp. Here it takes the
        // fraction recorded by furaBarreira for this same target, tick and attacker.
        LinhagemRuntime.Passou pv = LinhagemRuntime.PASSOU.get(g.alvoId);
        if (pv != null && pv.tick() == g.tick && g.atacanteId != null && g.atacanteId.equals(pv.atacante()))
            verao *= pv.fracao();
        // The attacker's passives scale damage dealt only against a real opponent. The target's
        // passives on the next branch apply to every source.
        if (g.deOponente && g.atacante instanceof ServerPlayer ap)
            k *= produto(ap, g.alvo, (ps, c) -> ps.danoCausado(c, g));
        if (g.alvo instanceof ServerPlayer ap) {
            k *= produto(ap, g.atacante, (ps, c) -> ps.danoRecebido(c, g));
            // Aliados por perto podem reduzir o dano e desviar até 50% dele para si.
            if (g.deOponente) {
                // The total redirected share across all allies is capped at 0.50. With allies
                // offering 0.3 and 0.4, the first takes 0.3 and the second takes min(0.2, 0.4) =
                // 0.2, so verao drops by half.
                double jaDesfeito = 0.0;
                for (ServerPlayer pa : partyPerto(ap, 32.0)) {
                    k *= produto(pa, g.atacante, (ps, c) -> ps.danoRecebidoAliado(c, ap, g));
                    double r = Math.max(0.0, Math.min(0.50 - jaDesfeito,
                            somaRedirecionar(pa, ap, g)));
                    if (r <= 0.0 || g.dano.signum() <= 0) continue;
                    jaDesfeito += r;
                    // Redirected damage is only queued here. tick() hands it to desvios, which
                    // deals it to each ally at the end of the tick.
                    LinhagemRuntime.DESVIOS.add(new LinhagemRuntime.Desvio(
                            pa.m_20148_(), g.dano.multiply(BigDecimal.valueOf(r))));
                }
                verao *= 1.0 - jaDesfeito;
            }
        }
        // k is clamped by teto before verao is applied, so barrier pass-through and ally
        // redirection can lower damage below camada.min.
        return teto(k, g.atacante != null) * verao;
    }

    /** Quanto do golpe as passivas do aliado redirecionam para ele. */
    private static double somaRedirecionar(ServerPlayer pa, ServerPlayer alvo, Golpe g) {
        Jogador j = comArvore(pa);
        if (j == null) return 0.0;
        StatsData d = dados(pa);
        long agora = LinhagemRelogio.agora();
        double soma = 0.0;
        for (Passiva ps : j.ativas) {
            try {
                double r = ps.redirecionarAliado(new CtxServidor(pa, d, j, ps, g.atacante, agora), alvo, g);
                if (Double.isFinite(r) && r > 0) soma += r;
            } catch (RuntimeException e) { falha(ps, e); }
        }
        return soma;
    }

    /**
     * Exact-number entry for the damage layer. Returns the damage unchanged for a missing target,
     * non-positive damage, a bypass-tagged source, a failure, or when no side has lineage state
     * and the target is not a server player.
     */
    public static BigDecimal camada(LivingEntity atacante, LivingEntity alvo, BigDecimal dano, DamageSource fonte,
            String tipo) {
        if (alvo == null || dano == null || dano.signum() <= 0 || alvo.m_9236_().m_5776_()) return dano;
        if (furaTudo(fonte)) return dano;
        try {
            LivingEntity atk = resolverAtacante(atacante, fonte);
            if (comArvore(atk) == null && comArvore(alvo) == null && !(alvo instanceof ServerPlayer)) return dano;
            Golpe g = golpe(atk, alvo, fonte, tipo, dano);
            boolean rastro = rastro(alvo);
            // TRACO is set before fatorCamada so that produto can append each passive's factor.
            // The finally block writes the trace even if the layer throws and then clears TRACO.
            if (rastro) TRACO = new StringBuilder();
            double k = 1.0;
            try {
                k = fatorCamada(g);
            } finally {
                if (rastro) {
                    rastrear(alvo, String.format(Locale.ROOT,
                            "LINHAGEM camada fator=%.4f tipo=%s assinatura=%s deOponente=%s pvp=%s passivas:%s",
                            k, g.tipo, g.assinatura, g.deOponente, g.pvp,
                            TRACO.length() == 0 ? " nenhuma" : TRACO));
                    TRACO = null;
                }
            }
            // A factor of exactly 1.0 returns the same instance untouched; otherwise the product
            // is normalised by ExactNumericPolicy.
            return k == 1.0 ? dano : ExactNumericPolicy.normalizeComputedDecimal(dano.multiply(BigDecimal.valueOf(k)));
        } catch (RuntimeException ex) {
            falhaUmaVez("camada", ex);
            return dano;
        }
    }

    /**
     * Float counterpart of camada for targets not on the exact-health path. The isExact guard
     * keeps one hit from being layered by both paths.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void legacyCamada(LivingDamageEvent ev) {
        LivingEntity alvo = ev.getEntity();
        if (alvo.m_9236_().m_5776_() || ChampionsExactHealthService.isExact(alvo) || ev.isCanceled()
                || !Float.isFinite(ev.getAmount()) || ev.getAmount() <= 0.0F || furaTudo(ev.getSource())) return;
        try {
            LivingEntity atk = resolverAtacante(null, ev.getSource());
            if (comArvore(atk) == null && comArvore(alvo) == null && !(alvo instanceof ServerPlayer)) return;
            // The float amount is passed as the Golpe damage, so legacyTeto later in the same
            // event finds this record through EM_CURSO.
            double k = fatorCamada(golpe(atk, alvo, ev.getSource(), null, BigDecimal.valueOf(ev.getAmount())));
            if (k != 1.0) ev.setAmount((float) (ev.getAmount() * k));
        } catch (RuntimeException ex) {
            falhaUmaVez("camada legacy", ex);
        }
    }

    /**
     * Final cap on damage to a server player. Order: exemption, invulnerability window, shield,
     * graze factor, then the once-per-fight save when the hit is lethal. With a 30-point shield
     * and 50 damage, 20 remains; a graze factor of 0.5 leaves 10.
     */
    public static BigDecimal tetoMorte(LivingEntity atacante, LivingEntity alvo, BigDecimal vida, BigDecimal dano,
            DamageSource fonte, boolean letal) {
        if (alvo instanceof ServerPlayer p && dano != null && dano.signum() > 0 && vida != null) {
            try {
                Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
                if (j == null) return dano;
                if (isento(atacante, fonte)) return dano;
                long agora = agora(p);
                // The invulnerability window is checked before the active-passive test, so it
                // applies even when the player currently has no passives.
                if (j.invulneravelAte > agora) return BigDecimal.ZERO;
                if (j.ativas.length == 0) return dano;
                LivingEntity atk = resolverAtacante(atacante, fonte);
                Golpe g = golpe(atk, alvo, fonte, null, dano);
                BigDecimal resto = dano;
                if (j.escudoVida.signum() > 0 && j.escudoAte > agora) {
                    BigDecimal absorvido = j.escudoVida.min(resto);
                    j.escudoVida = j.escudoVida.subtract(absorvido);
                    resto = resto.subtract(absorvido);
                    if (resto.signum() <= 0) return BigDecimal.ZERO;
                }
                // The graze factor is clamped to [0, 1], so it can only reduce the remaining
                // damage.
                double raspao = Math.max(0.0, Math.min(1.0, produto(p, atk, (ps, c) -> ps.raspao(c, g))));
                if (raspao < 1.0) resto = resto.multiply(BigDecimal.valueOf(raspao));
                // Non-lethal calls, and hits leaving health above zero, skip the save.
                // DivinoServico receives the saved amount and decides the final value.
                if (!letal || resto.compareTo(vida) < 0) return resto;
                return DivinoServico.salvouDaMorte(p, resto,
                        salvar(p, j, g, vida, LinhagemEfeitos.vidaMax(p), resto));
            } catch (RuntimeException ex) {
                falhaUmaVez("teto de morte", ex);
                return dano;
            }
        }
        return dano;
    }

    /**
     * Exempt when the source carries the bypass tag or the attacker is on the final contact of a
     * finisher.
     */
    public static boolean isento(LivingEntity atacante, DamageSource fonte) {
        if (furaTudo(fonte)) return true;
        LivingEntity atk = resolverAtacante(atacante, fonte);
        return atk != null && Boolean.TRUE.equals(FINALIZANDO.get(atk.m_20148_()));
    }

    /**
     * A tag check that throws counts as not bypassing.
     */
    static boolean furaTudo(DamageSource fonte) {
        try { return fonte != null && fonte.m_269533_(DamageTypeTags.f_268738_); }
        catch (RuntimeException ex) { return false; }
    }

    /** Uma vez por luta, a passiva de salvamento de maior prioridade limita o dano letal. */
    static BigDecimal salvar(ServerPlayer p, Jogador j, Golpe g, BigDecimal vida, BigDecimal vidaMax, BigDecimal dano) {
        if (j.salvouNaLuta || g.finalFinalizacao || !g.deOponente || FINALIZANDO.containsKey(g.atacanteId)) return dano;
        StatsData d = dados(p);
        long agora = agora(p);
        LivingEntity e = op(p, j, g.atacante);
        Salvamento melhor = null;
        Passiva dona = null;
        for (Passiva ps : j.ativas) {
            try {
                Salvamento s = ps.salvamento(new CtxServidor(p, d, j, ps, e, agora), g);
                // Only a strictly higher priority replaces the current best, so ties keep the
                // passive that comes first in ativas.
                if (s != null && (melhor == null || s.prioridade() > melhor.prioridade())) {
                    melhor = s;
                    dona = ps;
                }
            } catch (RuntimeException ex) { falha(ps, ex); }
        }
        if (melhor == null) return dano;
        // The flag is set before the depois callback runs, so a callback that fails still uses up
        // the fight's save.
        j.salvouNaLuta = true;
        BigDecimal teto = melhor.teto(vida, vidaMax, dano);
        CtxServidor c = new CtxServidor(p, d, j, dona, e, agora);
        try {
            if (melhor.depois() != null) melhor.depois().accept(c);
        } catch (RuntimeException ex) { falha(dona, ex); }
        // Telemetry records the prevented amount as incoming damage minus the cap.
        LinhagemTelemetria.log(p, dona.global(), e, c.pvp(), "salvamento",
                "evitou " + dano.subtract(teto).toPlainString(), agora);
        return teto;
    }

    /**
     * Runs at LOWEST, after legacyCamada at LOW, so the amount it caps already includes the layer
     * factor.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void legacyTeto(LivingDamageEvent ev) {
        LivingEntity alvo = ev.getEntity();
        if (alvo.m_9236_().m_5776_() || ChampionsExactHealthService.isExact(alvo) || ev.isCanceled()
                || !Float.isFinite(ev.getAmount()) || ev.getAmount() <= 0.0F) return;
        try {
            LivingEntity atk = resolverAtacante(null, ev.getSource());
            if (comArvore(atk) == null && !(alvo instanceof ServerPlayer)) return;
            Golpe g = golpe(atk, alvo, ev.getSource(), null, BigDecimal.valueOf(ev.getAmount()));
            if (alvo instanceof ServerPlayer p) {
                // Uses the player's health before this damage lands as the life value, and always
                // treats the hit as potentially lethal.
                BigDecimal teto = tetoMorte(atk, alvo, BigDecimal.valueOf(p.m_21223_()),
                        BigDecimal.valueOf(ev.getAmount()), ev.getSource(), true);
                // A zero cap, from a shield, invulnerability or a full save, cancels the event
                // instead of setting zero damage.
                if (teto.signum() <= 0) {
                    ev.setCanceled(true);
                    return;
                }
                ev.setAmount(teto.floatValue());
            }
            // The hit is queued only if it matters to a passive. tick() confirms it only if health
            // actually dropped below the stored value.
            if ((g.deOponente || comArvore(alvo) != null) && LEGACY.size() < MAX_LEGACY)
                LEGACY.add(new Pendente(ev, g, alvo.m_21223_()));
        } catch (RuntimeException ex) {
            falhaUmaVez("teto legacy", ex);
        }
    }

    /**
     * Commit entry for the exact-health path, called once damage has been applied. Failures are
     * logged once and swallowed.
     */
    public static void confirmado(LivingEntity atacante, LivingEntity alvo, BigDecimal dano, DamageSource fonte) {
        try { confirmar(resolverAtacante(atacante, fonte), alvo, dano, fonte, null); }
        catch (RuntimeException ex) { falhaUmaVez("commit", ex); }
    }

    /**
     * Finalises the hit after damage lands and tells both sides' passives. pronto lets the legacy
     * queue pass the Golpe it already built.
     */
    static void confirmar(LivingEntity atacante, LivingEntity alvo, BigDecimal dano, DamageSource fonte, Golpe pronto) {
        if (alvo == null || dano == null || dano.signum() <= 0 || alvo.m_9236_().m_5776_()) return;
        Golpe g = pronto != null ? pronto : golpe(atacante, alvo, fonte, null, dano);
        BigDecimal max = LinhagemEfeitos.vidaMax(alvo);
        g.dano = dano;
        g.fracaoDepois = LinhagemEfeitos.fracaoVida(alvo);
        g.fracaoDano = LinhagemEfeitos.fracao(dano, max);
        // conta is false for passive-made damage and for chip damage under MULTI_HIT_MIN of max
        // health.
        g.conta = !g.dePassiva && dano.compareTo(max.multiply(BigDecimal.valueOf(MULTI_HIT_MIN))) >= 0;
        if (rastro(alvo))
            rastrear(alvo, String.format(Locale.ROOT,
                    "LINHAGEM commit tipo=%s deOponente=%s conta=%s vida=%.3f->%.3f atacanteComArvore=%s alvoComArvore=%s",
                    g.tipo, g.deOponente, g.conta, g.fracaoAntes, g.fracaoDepois,
                    comArvore(atacante) != null, comArvore(alvo) != null));
        // Only opponent hits with a known attacker update fight state. Uses rt, so a player in the
        // fight gets a runtime even without passives.
        if (!g.deOponente || atacante == null) return;
        long agora = agora(alvo);
        if (alvo instanceof ServerPlayer pv) {
            Jogador j = rt(pv);
            j.ultimoGolpeRecebido = agora;
            j.ultimaTroca = agora;
            j.ultimoOponente = atacante.m_20148_();
            cada(pv, atacante, (ps, c) -> ps.aoReceber(c, g));
        }
        // Passive-made damage does not refresh the attacker's exchange time or fire aoCausar,
        // which stops passives triggering each other in a loop.
        if (atacante instanceof ServerPlayer pa && !g.dePassiva) {
            Jogador j = rt(pa);
            j.ultimaTroca = agora;
            j.ultimoOponente = alvo.m_20148_();
            cada(pa, alvo, (ps, c) -> ps.aoCausar(c, g));
        }
    }

    // ==================== GUARDA E POSTURA ====================

    static double fatorGuarda(LivingEntity atacante, LivingEntity alvo, boolean bloqueou, TipoGolpe tipo) {
        double k = 1.0;
        if (atacante instanceof ServerPlayer pa && oponente(atacante, alvo))
            k *= produto(pa, alvo, (ps, c) -> ps.guardaCausada(c, alvo, bloqueou, tipo));
        if (alvo instanceof ServerPlayer pv)
            k *= produto(pv, atacante, (ps, c) -> ps.guardaRecebida(c, atacante, bloqueou, tipo));
        LinhagemRuntime.Alvo a = alvo == null ? null : LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        if (a != null && a.guardaRecebidaAte > agora(alvo)) k *= a.guardaRecebidaFator;
        return Math.max(0.25, Math.min(3.0, k));
    }

    /**
     * Guard factor for posture damage. The hit counts as blocked if the caller says so or a block
     * by this attacker was recorded this tick. The hit type is used only when the hit in progress
     * came from the same attacker.
     */
    public static double fatorPostura(LivingEntity atacante, LivingEntity alvo, boolean bloqueou) {
        if (alvo == null || atacante == alvo || alvo.m_9236_().m_5776_()) return 1.0;
        if (comArvore(atacante) == null && comArvore(alvo) == null
                && LinhagemRuntime.alvoSeExiste(alvo.m_20148_()) == null) return 1.0;
        try {
            Bloqueio bq = BLOQUEIOS.get(alvo.m_20148_());
            boolean bloq = bloqueou || bq != null && atacante != null && atacante.m_20148_().equals(bq.atacante());
            Golpe g = EM_CURSO.get(alvo.m_20148_());
            return fatorGuarda(atacante, alvo, bloq, g != null && g.atacante == atacante ? g.tipo : null);
        } catch (RuntimeException ex) {
            falhaUmaVez("fator da postura", ex);
            return 1.0;
        }
    }

    /**
     * Only a server player with passives can change the posture damage. Parry punishment and
     * self-damage pass through untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void postura(ChampionsPostureDamageEvent ev) {
        LivingEntity atacante = ev.attacker();
        LivingEntity alvo = ev.target();
        if (ev.isCanceled() || alvo == null || atacante == alvo || ev.parryPunishment()
                || alvo.m_9236_().m_5776_()) return;
        if (comArvore(alvo) == null) return;
        try {
            BigDecimal valor = ev.amount();
            if (alvo instanceof ServerPlayer p && comArvore(p) != null) {
                BigDecimal resta = ChampionsPostureService.remaining(alvo);
                // Uma passiva pode segurar a guarda com 1 de postura em vez de quebrar.
                if (valor.compareTo(resta) >= 0 && resta.compareTo(BigDecimal.ONE) > 0
                        && algum(p, atacante, (ps, c) -> ps.segurarGuarda(c, atacante)))
                    valor = resta.subtract(BigDecimal.ONE);
            }
            ev.setAmount(valor);
        } catch (RuntimeException ex) {
            falhaUmaVez("postura", ex);
        }
    }

    /**
     * Guard factor for the legacy block path. It returns 1.0 in EXACT mode for exact-health
     * targets, since their posture goes through fatorPostura.
     */
    public static double fatorGuardaBloqueio(Entity fonteEnt, LivingEntity alvo, DamageSource fonte) {
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT && ChampionsExactHealthService.isExact(alvo))
            return 1.0;
        LivingEntity atk = fonteEnt instanceof LivingEntity le ? le
                : fonteEnt instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono ? dono : null;
        if (comArvore(atk) == null && comArvore(alvo) == null) return 1.0;
        try {
            return fatorGuarda(atk, alvo, true, classificar(atk, fonte, null));
        } catch (RuntimeException ex) {
            falhaUmaVez("guarda legacy", ex);
            return 1.0;
        }
    }

    /**
     * The attacker is passed only when the source entity is itself living; projectile owners are
     * not resolved here.
     */
    public static boolean segurarGuardaBloqueio(LivingEntity alvo, Entity fonteEnt) {
        LivingEntity atk = fonteEnt instanceof LivingEntity le ? le : null;
        return alvo instanceof ServerPlayer p && algum(p, atk, (ps, c) -> ps.segurarGuarda(c, atk));
    }

    /**
     * A no-regen window wins over everything and returns 0. Otherwise a timed factor applies while
     * active, and 1.0 when nothing is set.
     */
    public static double fatorRegenGuarda(LivingEntity e) {
        LinhagemRuntime.Alvo a = e == null ? null : LinhagemRuntime.alvoSeExiste(e.m_20148_());
        if (a == null) return 1.0;
        long agora = agora(e);
        if (a.semRegenGuardaAte > agora) return 0.0;
        return a.regenGuardaAte > agora ? a.regenGuardaFator : 1.0;
    }

    /**
     * Falls back to ultimoAtacante when no attacker is given, so passives still know who caused
     * the break.
     */
    public static boolean ignorarQuebra(LivingEntity alvo, LivingEntity atacante) {
        if (alvo instanceof ServerPlayer p && comArvore(p) != null) {
            LivingEntity atk = atacante != null ? atacante : ultimoAtacante(p);
            return algum(p, atk, (ps, c) -> ps.ignorarQuebra(c, atk));
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void quebraPostura(ChampionsPostureBreakEvent ev) {
        quebra(ev.target(), ev.attacker(), TipoQuebra.POSTURA);
    }

    /**
     * Only outside EXACT numeric mode. In EXACT mode this call reports nothing.
     */
    public static void quebraGuardaLegacy(LivingEntity alvo) {
        if (ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.EXACT) quebra(alvo, null, TipoQuebra.GUARDA);
    }

    /**
     * Tells the victim's passives about the break, then the attacker's if the victim is an
     * opponent. Party allies within 24 blocks of the attacker get an "quebra" ally action.
     */
    static void quebra(LivingEntity alvo, LivingEntity atacante, TipoQuebra tipo) {
        if (alvo == null || alvo.m_9236_().m_5776_()) return;
        try {
            LivingEntity atk = atacante != null ? atacante : ultimoAtacante(alvo);
            if (alvo instanceof ServerPlayer pv) cada(pv, atk, (ps, c) -> ps.quebraSofrida(c, atk, tipo));
            if (atk instanceof ServerPlayer pa && oponente(pa, alvo)) {
                Golpe g = EM_CURSO.get(alvo.m_20148_());
                TipoGolpe causa = g != null && g.atacante == atk ? g.tipo : null;
                cada(pa, alvo, (ps, c) -> ps.quebraCausada(c, alvo, tipo, causa));
                for (ServerPlayer aliado : partyPerto(pa, 24.0))
                    cada(aliado, alvo, (ps, c) -> ps.aliadoAgiu(c, pa, alvo, "quebra"));
            }
        } catch (RuntimeException ex) {
            falhaUmaVez("quebra", ex);
        }
    }

    /**
     * Prefers the entity's last attacker as reported by the entity, if alive. Otherwise it reads
     * the persistent id under dmz_last_attacker_id, where 0 means none.
     */
    static LivingEntity ultimoAtacante(LivingEntity e) {
        if (e == null) return null;
        LivingEntity atk = e.m_21188_();
        if (atk != null && atk.m_6084_()) return atk;
        int id = e.getPersistentData().m_128451_("dmz_last_attacker_id");
        return id != 0 && e.m_9236_().m_6815_(id) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /**
     * Knockback is left alone during finisher, zanzoken, flow-victim and grab states. Otherwise
     * the passive factor is clamped to [0.4, 1.0], so knockback can be cut by at most 60%.
     */
    public static Vec3 empurrao(LivingEntity alvo, Vec3 vec) {
        if (vec != null && alvo instanceof ServerPlayer p && comArvore(p) != null) {
            try {
                if (FinisherService.active(p) || ZanzokenDefense.active(p)
                        || ChampionsCombatService.isFlowVictim(p) || ChampionsCombatService.isGrabActive(p)) return vec;
                LivingEntity atk = ultimoAtacante(p);
                double forca = vec.m_82553_();
                double k = Math.max(0.4, Math.min(1.0, produto(p, atk, (ps, c) -> ps.empurrao(c, atk, forca))));
                return k == 1.0 ? vec : vec.m_82490_(k);
            } catch (RuntimeException ex) {
                falhaUmaVez("empurrão", ex);
                return vec;
            }
        }
        return vec;
    }

    /** Converte a reação atual em nível 0..2, deixa as passivas mexerem e devolve a reação correspondente. */
    public static int reacao(LivingEntity alvo, LivingEntity atacante, int atual, int leve, int media, int pesada) {
        int nivel = atual == leve ? 0 : atual == media ? 1 : atual == pesada ? 2 : -2;
        if (nivel == -2 || comArvore(alvo) == null && comArvore(atacante) == null) return atual;
        int fim;
        try {
            int r = nivel;
            if (atacante instanceof ServerPlayer pa && oponente(pa, alvo)) {
                int antes = r;
                r = Reacao.limitar(dobra(pa, alvo, r, (ps, c, v) -> ps.reacaoCausada(c, alvo, v)));
                // The attacker's fold may only raise the level; a lower result is reset to the
                // starting level.
                if (r < antes) r = antes;
            }
            if (alvo instanceof ServerPlayer pv)
                r = dobra(pv, atacante, r, (ps, c, v) -> v < 0 ? v : ps.reacao(c, atacante, v));
            if (r < 0) {
                // A negative level means the reaction is cancelled. Velocity is scaled to 15% and
                // -1 is returned instead of a reaction constant.
                amortecer(alvo, 0.15);
                return -1;
            }
            fim = Reacao.limitar(r);
            // A heavy reaction downgraded by the defender scales velocity to 35%.
            if (nivel == 2 && fim < 2) amortecer(alvo, 0.35);
            if (fim == 2 && alvo instanceof ServerPlayer pv)
                cada(pv, atacante, (ps, c) -> ps.reacaoPesada(c, atacante));
        } catch (RuntimeException ex) {
            falhaUmaVez("reação", ex);
            return atual;
        }
        return fim == 0 ? leve : fim == 1 ? media : pesada;
    }

    /**
     * Scales the entity's motion by f and sets the entity flag written here together with the new
     * motion.
     */
    private static void amortecer(LivingEntity e, double f) {
        e.m_20256_(e.m_20184_().m_82490_(f));
        e.f_19864_ = true;
    }

    /**
     * Attacker passives can only lengthen a stun, by at most 5 ticks. Defender passives can only
     * shorten it, down to half the original. With 20 ticks, the attacker raises it to 25, the
     * defender asks for 6, and pisoAtordoamento returns 10.
     */
    public static int atordoamento(LivingEntity alvo, int ticks, OrigemStun origem) {
        if (alvo == null || ticks <= 0 || origem == null || alvo.m_9236_().m_5776_()) return ticks;
        try {
            long agora = agora(alvo);
            LivingEntity atk = ultimoAtacante(alvo);
            int r = ticks;
            if (atk instanceof ServerPlayer pa && oponente(pa, alvo) && comArvore(pa) != null) {
                int base = r;
                r = Math.max(base, Math.min(base + 5,
                        dobra(pa, alvo, base, (ps, c, v) -> ps.atordoamentoCausado(c, alvo, origem, v))));
                for (ServerPlayer aliado : partyPerto(pa, 24.0))
                    cada(aliado, alvo, (ps, c) -> ps.aliadoAgiu(c, pa, alvo, "atordoou"));
            }
            if (alvo instanceof ServerPlayer pv && comArvore(pv) != null) {
                int base = r;
                r = pisoAtordoamento(ticks,
                        Math.min(base, dobra(pv, atk, base, (ps, c, v) -> ps.atordoamento(c, origem, v))));
                final int fim = r;
                cada(pv, atk, (ps, c) -> ps.atordoado(c, origem, fim, atk));
            }
            // Stores the stun on the target's runtime so tiquePlayer can fire atordoamentoTerminou
            // once stunAte passes.
            LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
            a.stun = origem;
            a.stunQuem = atk == null ? null : atk.m_20148_();
            a.stunAte = agora + r;
            return r;
        } catch (RuntimeException ex) {
            falhaUmaVez("atordoamento", ex);
            return ticks;
        }
    }

    /**
     * Defender passives may shorten a slow but not lengthen it; the result is clamped to [0,
     * ticks].
     */
    public static int lentidao(LivingEntity alvo, int ticks, String tipo) {
        if (alvo instanceof ServerPlayer p && comArvore(p) != null && ticks > 0)
            return Math.max(0, Math.min(ticks,
                    dobra(p, ultimoAtacante(p), ticks, (ps, c, v) -> ps.lentidao(c, tipo, v))));
        return ticks;
    }

    // ==================== KI E TÉCNICAS ====================

    public static double fatorCustoTecnica(Player pl) {
        if (pl instanceof ServerPlayer p && comArvore(p) != null)
            return Math.max(0.0, Math.min(2.0, produto(p, null, (ps, c) -> ps.custoTecnica(c))));
        return 1.0;
    }

    /**
     * Compares the missing ki with current energy. If energy covers it, the answer is true at
     * once. If the need is 100 and energy is 70, passives are asked to cover the remaining 30.
     */
    public static boolean cobrirFaltaKi(ServerPlayer p, StatsData ctx, BigDecimal falta) {
        if (p == null || ctx == null || falta == null || comArvore(p) == null) return false;
        BigDecimal restante = falta.subtract(ctx.getResources().getCurrentEnergyExact());
        if (restante.signum() <= 0) return true;
        return algum(p, null, (ps, c) -> ps.cobrirFaltaKi(c, restante));
    }

    /**
     * No active cooldown counts as ignorable. Otherwise a passive saying yes removes the stored
     * cooldown before true is returned.
     */
    public static boolean ignorarRecarga(ServerPlayer p, StatsData ctx, String chave) {
        if (p == null || ctx == null || chave == null || comArvore(p) == null) return false;
        String k = "TechniqueCooldown_" + chave;
        int agora = ctx.getCooldowns().getCooldown(k);
        if (agora <= 0) return true;
        if (!algum(p, null, (ps, c) -> ps.ignorarRecarga(c, chave, agora))) return false;
        ctx.getCooldowns().removeCooldown(k);
        return true;
    }

    /**
     * Fold the ki cooldown through the passives, but keep it at least 1 tick. Firing is recorded
     * for every player so charge data can travel with the hit.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void kiDisparo(DMZEvent.KiAttackFireEvent ev) {
        if (!(ev.getPlayer() instanceof ServerPlayer p)) return;
        if (comArvore(p) == null) {
            registrarDisparo(p, ev);
            return;
        }
        ev.setCooldownTicks(Math.max(1,
                dobra(p, null, ev.getCooldownTicks(), (ps, c, v) -> ps.kiDisparo(c, ev.getKiAttack(), v))));
        registrarDisparo(p, ev);
        // Firing an ultimate also runs the charge hooks, with type ULTIMATE.
        if (ChampionsUltimateAttacks.isUltimate(ev.getKiAttack())) carga(p, TipoCarga.ULTIMATE);
    }

    /** Guarda a carga da técnica disparada para o golpe que ela causar. */
    private static void registrarDisparo(ServerPlayer p, DMZEvent.KiAttackFireEvent ev) {
        String tecnica = ev.getKiAttack() == null ? null : ev.getKiAttack().getId();
        Jogador j = rt(p);
        j.ultimaTecnica = tecnica;
        j.ultimaCargaTecnica = ev.getChargeMultiplier();
        j.ultimaTecnicaTick = agora(p);
        float pct = 0.0F;
        try {
            pct = ev.getStatsData() == null ? 0.0F : ev.getStatsData().getTechniques().getTechniqueChargePercent();
        } catch (RuntimeException ig) { /* sem carga */ }
        j.ultimaCarregada = pct > 0.0F;
        j.ultimaCargaFracao = pct > 0.0F ? Math.min(pct, 175.0F) / 100.0 : 0.0;
        long duracao = j.ultimaTecnicaTick - j.inicioCargaTecnica;
        j.ultimaCargaTicks = j.ultimaCarregada && duracao > 0L && duracao < 1200L ? (int) duracao : 0;
        // Players fighting the shooter are told which technique was fired.
        if (tecnica != null)
            paraQuemLuta(p, (outro, jo) -> cada(outro, p, (ps, c) -> ps.oponenteDisparou(c, p, tecnica)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void kiCarga(DMZEvent.KiAttackCastEvent ev) {
        if (!(ev.getPlayer() instanceof ServerPlayer p)) return;
        // The charge start is marked for every player, as registrarDisparo records every shot.
        rt(p).inicioCargaTecnica = agora(p);
        carga(p, TipoCarga.TECNICA);
    }

    public static void cargaForte(ServerPlayer p) {
        carga(p, TipoCarga.FORTE);
    }

    /**
     * Runs the player's own charge hooks first, then tells players fighting them.
     */
    static void carga(ServerPlayer p, TipoCarga tipo) {
        try {
            cada(p, null, (ps, c) -> ps.cargaIniciada(c, tipo));
            paraQuemLuta(p, (outro, jo) -> cada(outro, p, (ps, c) -> ps.oponenteCarrega(c, p, tipo)));
        } catch (RuntimeException ex) {
            falhaUmaVez("carga", ex);
        }
    }

    /**
     * The interruption hook fires only while the stats report an active charge or a held charge.
     */
    public static void cargaInterrompida(Player pl) {
        if (pl instanceof ServerPlayer p && comArvore(p) != null) {
            StatsData d = dados(p);
            if (d != null && (d.getTechniques().isTechniqueCharging() || d.getTechniques().isChargeHolding()))
                cada(p, null, (ps, c) -> ps.cargaInterrompida(c));
        }
    }

    /**
     * A timed factor on the player applies except to heavy charges, then passive factors. The
     * result is clamped to [0.5, 2.0].
     */
    public static double velocidadeCarga(ServerPlayer p, TipoCarga tipo) {
        if (p == null) return 1.0;
        double k = 1.0;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
        if (tipo != TipoCarga.FORTE && a != null && a.cargaAte > agora(p)) k *= a.cargaFator;
        if (comArvore(p) != null) k *= produto(p, null, (ps, c) -> ps.velocidadeCarga(c, tipo));
        return Math.max(0.5, Math.min(2.0, k));
    }

    // ==================== DASH E MOVIMENTO ====================

    public static Dash dash(ServerPlayer p, boolean opcaoA, boolean opcaoB, float lado, float frente,
            double distancia, int ki, int vigor) {
        if (p == null) return new Dash(opcaoA, opcaoB, null, null, false, false, distancia, ki, vigor);
        Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        Vec3 frenteV = Vec3.m_82498_(0.0F, p.m_146908_()).m_82541_();
        Vec3 ladoV = frenteV.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 pedido = frenteV.m_82490_(frente).m_82549_(ladoV.m_82490_(lado));
        Vec3 direcao = pedido.m_82556_() < 1e-06 ? frenteV : pedido.m_82541_();
        LivingEntity alvo = j == null ? null : alvoTravado(p, j);
        // Cosseno entre a direção do dash e o alvo no plano horizontal.
        double cos = 0.0;
        if (alvo != null) {
            Vec3 delta = alvo.m_20182_().m_82546_(p.m_20182_());
            Vec3 plano = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
            if (plano.m_82556_() > 1e-06) cos = direcao.m_82526_(plano.m_82541_());
        }
        Dash dash = new Dash(opcaoA, opcaoB, direcao, alvo, cos > 0.5, cos < -0.5, distancia, ki, vigor);
        // Cost steps run in a fixed order: timed flee cost for an away dash, then one-shot
        // rigidity, then passives, then the single-flee tax.
        if (dash.paraLonge) fuga(p, dash);
        rigidez(p, dash);
        long agora = agora(p);
        if (j != null) {
            // The extra-dash flag from dashExtra counts only if it was set in this same tick. It
            // is cleared either way.
            dash.extra = j.dashExtraPendente && j.dashExtraTick == agora;
            j.dashExtraPendente = false;
            j.dashTick = agora;
        }
        if (j != null && j.ativas.length != 0) {
            try {
                cada(p, alvo, (ps, c) -> ps.custoDash(c, dash));
                dash.ki = Math.max(0, dash.ki);
                dash.vigor = Math.max(0, dash.vigor);
                // Passives may change distance only within half to double the requested value. Ki
                // and stamina cannot go negative.
                dash.distancia = Math.max(distancia * 0.5, Math.min(distancia * 2.0, dash.distancia));
            } catch (RuntimeException ex) {
                falhaUmaVez("custo do dash", ex);
            }
            // A refused dash clears the stored dash before returning, so direcaoDoDash and
            // dashFeito ignore it.
            if (dash.recusado) {
                j.dash = null;
                return dash;
            }
            if (dash.paraLonge) fugaUnicaNoDash(p, dash);
            j.dash = dash;
            return dash;
        }
        if (dash.paraLonge) fugaUnicaNoDash(p, dash);
        return dash;
    }

    /**
     * Consumes the single-flee mark and scales costs, rounding up. Ki 15 with factor 1.5 becomes
     * 23.
     */
    private static void fugaUnicaNoDash(ServerPlayer p, Dash dash) {
        double f = fugaUnica(p, Movimento.DASH_PARA_LONGE, true);
        if (f == 1.0) return;
        dash.ki = (int) Math.ceil(dash.ki * f);
        dash.vigor = (int) Math.ceil(dash.vigor * f);
    }

    /**
     * Overrides the dash vector only when a passive set a new direction and direcaoFinal resolves
     * one.
     */
    public static Vec3 direcaoDoDash(ServerPlayer p, Vec3 vec) {
        Jogador j = p == null ? null : LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        if (j != null && j.dash != null && j.dash.novaDirecao != null) {
            Vec3 dir = j.dash.direcaoFinal();
            return dir == null ? vec : dir;
        }
        return vec;
    }

    public static boolean dashRecusado(Dash dash) {
        return dash != null && dash.recusado;
    }

    /**
     * One-shot modifier. If active, it scales distance and costs, rounding costs up, then clears
     * dashAte so only one dash is affected.
     */
    private static void rigidez(ServerPlayer p, Dash dash) {
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
        if (a != null && a.dashAte > agora(p)) {
            dash.distancia *= a.dashDistanciaFator;
            dash.ki = (int) Math.ceil(dash.ki * a.dashCustoFator);
            dash.vigor = (int) Math.ceil(dash.vigor * a.dashCustoFator);
            a.dashAte = 0L;
        }
    }

    /**
     * While the dash is being redirected, the original movement vector is replaced by zero.
     */
    public static Vec3 movimentoDoDash(ServerPlayer p, Vec3 vec) {
        Jogador j = p == null ? null : LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        return j != null && j.dash != null && j.dash.redirecionar ? Vec3.f_82478_ : vec;
    }

    /**
     * Read-once flag: returns whether the last finished dash was extra and clears it.
     */
    public static boolean dashFoiExtra(ServerPlayer p) {
        Jogador j = p == null ? null : LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        boolean extra = j != null && j.ultimoDashExtra;
        if (j != null) j.ultimoDashExtra = false;
        return extra;
    }

    /** Taxa de fuga única: com consumir, a marca é gasta e a passiva dona é avisada. */
    static double fugaUnica(LivingEntity e, Movimento movimento, boolean consumir) {
        LinhagemRuntime.Alvo a = e == null ? null : LinhagemRuntime.alvoSeExiste(e.m_20148_());
        if (a == null || a.fugaUnicaAte <= agora(e) || a.fugaUnicaDono == null) return 1.0;
        double fator = a.fugaUnicaFator;
        if (!consumir) return fator;
        UUID dono = a.fugaUnicaDono;
        int global = a.fugaUnicaGlobal;
        a.fugaUnicaAte = 0L;
        a.fugaUnicaDono = null;
        a.fugaUnicaGlobal = -1;
        MinecraftServer srv = e.m_20194_();
        ServerPlayer p = srv == null ? null : srv.m_6846_().m_11259_(dono);
        Jogador j = p == null ? null : comArvore(p);
        if (j != null) {
            for (Passiva ps : j.ativas) {
                if (ps.global() != global) continue;
                try {
                    ps.fugaTaxada(new CtxServidor(p, dados(p), j, ps, e, agora(p)), e, movimento);
                } catch (RuntimeException ex) { falha(ps, ex); }
            }
        }
        return fator;
    }

    /**
     * The IT preparation cost consumes the single-flee mark.
     */
    public static BigDecimal custoIt(ServerPlayer p, BigDecimal custo) {
        if (p == null || custo == null || custo.signum() <= 0) return custo;
        double f = fugaUnica(p, Movimento.IT_PREPARO, true);
        return f == 1.0 ? custo : custo.multiply(BigDecimal.valueOf(f));
    }

    /**
     * Timed flee cost for an away dash. Unlike the single-flee mark, it is not consumed.
     */
    private static void fuga(ServerPlayer p, Dash dash) {
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
        if (a != null && a.custoFugaAte > agora(p) && a.custoFugaFator != 1.0) {
            dash.ki = (int) Math.ceil(dash.ki * a.custoFugaFator);
            dash.vigor = (int) Math.ceil(dash.vigor * a.custoFugaFator);
        }
    }

    /**
     * Uses the stored dash only if it was prepared this same tick. The runtime's dash state is
     * reset either way.
     */
    public static void dashFeito(ServerPlayer p) {
        if (p == null) return;
        try {
            Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
            Dash dash = j != null && j.dashTick == agora(p) ? j.dash : null;
            if (j != null) {
                j.dash = null;
                j.dashExtraPendente = false;
                j.ultimoDashExtra = dash != null && dash.extra;
            }
            Vec3 dir = dash == null ? null : dash.direcaoFinal();
            // A passive step of up to 8 blocks along the final direction. If passoPara reports
            // success, the player's motion is zeroed.
            if (dash != null && dash.passo > 0.0 && dir != null
                    && LinhagemPecas.passoPara(p, p.m_20182_().m_82549_(dir.m_82490_(Math.min(8.0, dash.passo))))) {
                p.m_20256_(Vec3.f_82478_);
                p.f_19864_ = true;
            }
            if (dash != null && j.ativas.length > 0) cada(p, dash.alvo, (ps, c) -> ps.aoDash(c, dash));
            // Nearby fighters are told about the dash, with a destination of current position plus
            // direction times distance.
            movimento(p, dash != null && dash.paraLonge ? Movimento.DASH_PARA_LONGE : Movimento.DASH,
                    dir != null ? p.m_20182_().m_82549_(dir.m_82490_(dash.distancia)) : null);
        } catch (RuntimeException ex) {
            falhaUmaVez("dash", ex);
        }
    }

    /**
     * Clears every dash flag so a later dash starts clean.
     */
    public static void dashCancelado(ServerPlayer p) {
        Jogador j = p == null ? null : LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        if (j == null) return;
        j.dash = null;
        j.dashExtraPendente = false;
        j.ultimoDashExtra = false;
    }

    public static boolean dashExtra(ServerPlayer p, boolean opcao) {
        return dashExtra(p, opcao, 0.0F, 0.0F);
    }

    /**
     * Direction is given to passives only when there is input. If any passive grants an extra
     * dash, it is marked pending for this tick and dash picks it up.
     */
    public static boolean dashExtra(ServerPlayer p, boolean opcao, float lado, float frente) {
        if (comArvore(p) == null) return false;
        Vec3 dir = null;
        if (lado != 0.0F || frente != 0.0F) {
            Vec3 frenteV = Vec3.m_82498_(0.0F, p.m_146908_()).m_82541_();
            Vec3 ladoV = frenteV.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
            Vec3 pedido = frenteV.m_82490_(frente).m_82549_(ladoV.m_82490_(lado));
            dir = pedido.m_82556_() < 1e-06 ? null : pedido.m_82541_();
        }
        final Vec3 direcao = dir;
        if (!algum(p, null, (ps, c) -> ps.dashExtra(c, opcao, direcao))) return false;
        Jogador j = rt(p);
        j.dashExtraPendente = true;
        j.dashExtraTick = agora(p);
        return true;
    }

    /**
     * Broadcasts a movement to every player fighting the entity.
     */
    static void movimento(LivingEntity e, Movimento movimento, Vec3 destino) {
        paraQuemLuta(e, (outro, jo) -> cada(outro, e, (ps, c) -> ps.oponenteMoveu(c, e, movimento, destino)));
    }

    // ==================== AÇÕES CHAMPIONS ====================

    public static void acaoChampions(ServerPlayer p, AcaoChampions acao, LivingEntity alvo) {
        if (p == null) return;
        Jogador j = rt(p);
        j.acao = acao;
        j.acaoAlvo = alvo;
        j.acaoTick = agora(p);
    }

    public static float fatorCustoChampions(ServerPlayer p) {
        if (p == null) return 1.0F;
        Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        // Neutral when no action is pending or the record is older than ACAO_VALIDADE.
        if (j == null || j.acao == null || agora(p) - j.acaoTick > ACAO_VALIDADE) return 1.0F;
        AcaoChampions acao = j.acao;
        LivingEntity alvo = j.acaoAlvo;
        double k = j.ativas.length == 0 ? 1.0 : produto(p, alvo, (ps, c) -> ps.custoChampions(c, acao, alvo));
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
        // Defensive actions also take the timed flee cost and a peek at the single-flee factor,
        // which is not consumed here. The total is clamped to [0, 2].
        if (acao.defensiva() && a != null && a.custoFugaAte > agora(p)) k *= a.custoFugaFator;
        if (acao.defensiva())
            k *= fugaUnica(p, acao == AcaoChampions.ZANZOKEN ? Movimento.ZANZOKEN : Movimento.VANISH, false);
        return (float) Math.max(0.0, Math.min(2.0, k));
    }

    /**
     * Consumes the pending action. A defensive action spends the single-flee mark; then passives
     * are notified and the movement is broadcast.
     */
    public static void pagouChampions(ServerPlayer p) {
        if (p == null) return;
        Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        if (j == null || j.acao == null) return;
        AcaoChampions acao = j.acao;
        LivingEntity alvo = j.acaoAlvo;
        j.acao = null;
        j.acaoAlvo = null;
        try {
            if (acao.defensiva())
                fugaUnica(p, acao == AcaoChampions.ZANZOKEN ? Movimento.ZANZOKEN : Movimento.VANISH, true);
            if (j.ativas.length > 0) cada(p, alvo, (ps, c) -> ps.aoAcaoChampions(c, acao, alvo));
            if (acao == AcaoChampions.VANISH || acao == AcaoChampions.VANISH_DEFENSIVO)
                movimento(p, Movimento.VANISH, null);
            else if (acao == AcaoChampions.PERSEGUICAO)
                movimento(p, Movimento.PERSEGUICAO, alvo == null ? null : alvo.m_20182_());
            else if (acao == AcaoChampions.ZANZOKEN)
                movimento(p, Movimento.ZANZOKEN, null);
        } catch (RuntimeException ex) {
            falhaUmaVez("ação Champions", ex);
        }
    }

    /**
     * The action is recorded first so fatorCustoChampions sees it. The ki cost is rounded and kept
     * non-negative.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void esquiva(DMZEvent.PlayerEvasionEvent ev) {
        ServerPlayer p = ev.getPlayer();
        if (ev.isCanceled() || p == null || comArvore(p) == null) return;
        acaoChampions(p, AcaoChampions.ESQUIVA, ev.getAttacker());
        float f = fatorCustoChampions(p);
        if (f != 1.0F) ev.setKiCost(Math.max(0, Math.round(ev.getKiCost() * f)));
    }

    // ==================== CUSTOS ====================

    /** Custo do boost de voo: passivas, taxa de fuga única e aviso aos oponentes. */
    public static int custoVoo(ServerPlayer p, int base) {
        if (p == null || base <= 0) return base;
        int r = custoVoo(p, base, true);
        double f = fugaUnica(p, Movimento.BOOST, true);
        if (f != 1.0) r = (int) Math.ceil(r * f);
        try { movimento(p, Movimento.BOOST, null); }
        catch (RuntimeException ig) { falhaUmaVez("boost", ig); }
        return r;
    }

    /**
     * Passive-only cost with factor clamped to [0, 2] and the result rounded.
     */
    public static int custoVoo(ServerPlayer p, int base, boolean opcao) {
        if (base <= 0 || comArvore(p) == null) return base;
        return (int) Math.round(base * Math.max(0.0, Math.min(2.0,
                produto(p, null, (ps, c) -> ps.custoVoo(c, opcao)))));
    }

    /**
     * Gauge gain from passive-made damage is zero. Otherwise passives fold the gain, clamped to
     * [0, 3 times the original].
     */
    public static int ganhoBarra(ServerPlayer p, int ganho, LivingEntity alvo) {
        if (LinhagemPecas.danoProprio) return 0;
        if (comArvore(p) != null && ganho > 0)
            return Math.max(0, Math.min(ganho * 3, dobra(p, alvo, ganho, (ps, c, v) -> ps.ganhoBarra(c, v))));
        return ganho;
    }

    // ==================== REGENERAÇÃO E CURA ====================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenVida(DMZEvent.HealthRegenEvent ev) {
        regen(ev, Recurso.VIDA);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenKi(DMZEvent.EnergyRegenEvent ev) {
        regen(ev, Recurso.KI);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenVigor(DMZEvent.StaminaRegenEvent ev) {
        regen(ev, Recurso.VIGOR);
    }

    /**
     * Builds the regen factor in order: the health no-regen window, the timed factor for the
     * resource, the guard-regen factor for stamina on non-exact targets, then the passives. The
     * result is clamped to [0, 3].
     */
    private static void regen(DMZEvent.ResourceRegenEvent ev, Recurso recurso) {
        if (ev.isCanceled() || !(ev.getPlayer() instanceof ServerPlayer p) || ev.getAmount() <= 0.0) return;
        try {
            long agora = agora(p);
            LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(p.m_20148_());
            double k = 1.0;
            if (recurso == Recurso.VIDA && a != null && a.semRegenVidaAte > agora) k = 0.0;
            if (a != null && a.regenAte[recurso.ordinal()] > agora) k *= a.regenFator[recurso.ordinal()];
            if (recurso == Recurso.VIGOR && !ChampionsExactHealthService.isExact(p)) k *= fatorRegenGuarda(p);
            Jogador j = comArvore(p);
            if (j != null) {
                // While semCuraAte is active, health regen is zero and passive factors are
                // skipped; other resources still get them.
                if (recurso == Recurso.VIDA && j.semCuraAte > agora) k = 0.0;
                else if (k > 0.0) k *= produto(p, null, (ps, c) -> ps.regen(c, recurso));
            }
            if (k != 1.0) ev.setAmount(ev.getAmount() * Math.max(0.0, Math.min(3.0, k)));
        } catch (RuntimeException ex) {
            falhaUmaVez("regen", ex);
        }
    }

    /**
     * Form drain multiplier clamped to [0, 2].
     */
    public static double fatorDrenoForma(ServerPlayer p) {
        if (comArvore(p) == null) return 1.0;
        return Math.max(0.0, Math.min(2.0, produto(p, null, (ps, c) -> ps.drenoForma(c))));
    }

    public static boolean formaNaoCai(ServerPlayer p) {
        return comArvore(p) != null && algum(p, null, (ps, c) -> ps.formaNaoCai(c));
    }

    /**
     * Applies the heal factor, then sends the result through LinhagemPecas.pagarDivida, which
     * returns what is left to apply.
     */
    public static BigDecimal curaExata(LivingEntity e, BigDecimal cura) {
        if (e == null || cura == null || cura.signum() <= 0 || e.m_9236_().m_5776_()) return cura;
        try {
            double k = fatorCura(e, LinhagemEfeitos.fracao(cura, LinhagemEfeitos.vidaMax(e)));
            return LinhagemPecas.pagarDivida(e, k == 1.0 ? cura : cura.multiply(BigDecimal.valueOf(k)));
        } catch (RuntimeException ex) {
            falhaUmaVez("cura", ex);
            return cura;
        }
    }

    /**
     * Float path. The fraction uses max health floored at 1 to avoid dividing by zero. The amount
     * is only rewritten when it changed.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void curaLegacy(LivingHealEvent ev) {
        LivingEntity e = ev.getEntity();
        if (e.m_9236_().m_5776_() || ev.isCanceled() || ChampionsExactHealthService.isExact(e)
                || !(ev.getAmount() > 0.0F)) return;
        try {
            double k = fatorCura(e, ev.getAmount() / Math.max(1.0F, e.m_21233_()));
            BigDecimal resto = LinhagemPecas.pagarDivida(e,
                    BigDecimal.valueOf(Math.max(0.0F, (float) (ev.getAmount() * k))));
            if (resto.floatValue() != ev.getAmount()) ev.setAmount(Math.max(0.0F, resto.floatValue()));
        } catch (RuntimeException ex) {
            falhaUmaVez("cura legacy", ex);
        }
    }

    /**
     * Combines the timed heal factor and passives into [0, 2]. A no-heal window returns 0 before
     * marks are checked, so mark owners are not told.
     */
    private static double fatorCura(LivingEntity e, double fracao) {
        double k = 1.0;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(e.m_20148_());
        if (a != null && a.curaAte > agora(e)) k *= a.curaFator;
        Jogador j = comArvore(e);
        if (j != null) {
            if (j.semCuraAte > agora(e)) return 0.0;
            k = Math.max(0.0, Math.min(2.0, k * produto((ServerPlayer) e, null, (ps, c) -> ps.cura(c, fracao))));
        }
        LinhagemRuntime.Alvo marcado = LinhagemRuntime.alvoSeExiste(e.m_20148_());
        // Owners of marks on the healed entity hear about the effective fraction, which is the
        // fraction times the factor.
        if (marcado != null && !marcado.marcas.isEmpty() && k > 0.0) avisarCura(e, marcado, fracao * k);
        return k;
    }

    /** Avisa os donos das marcas ativas no alvo que ele se curou. */
    private static void avisarCura(LivingEntity e, LinhagemRuntime.Alvo a, double fracao) {
        MinecraftServer srv = e.m_20194_();
        if (srv == null) return;
        long agora = agora(e);
        for (LinhagemRuntime.Marca m : List.copyOf(a.marcas.values())) {
            if (m.ate() <= agora) continue;
            ServerPlayer dono = srv.m_6846_().m_11259_(m.dono());
            Jogador j = dono == null ? null : comArvore(dono);
            if (j == null) continue;
            for (Passiva ps : j.ativas) {
                if (ps.global() != m.global()) continue;
                try {
                    ps.alvoCurou(new CtxServidor(dono, dados(dono), j, ps, e, agora), e, fracao);
                } catch (RuntimeException ex) { falha(ps, ex); }
            }
        }
    }

    /**
     * Passives thread the factor, and the result is clamped to [base, 1.0], so it can only rise
     * toward 1.
     */
    public static double fatorLentidao(LivingEntity alvo, String tipo, double base) {
        if (alvo instanceof ServerPlayer p && comArvore(p) != null) {
            LivingEntity atk = ultimoAtacante(p);
            double[] acc = {base};
            cada(p, atk, (ps, c) -> acc[0] = ps.fatorLentidao(c, tipo, acc[0]));
            return Math.max(base, Math.min(1.0, acc[0]));
        }
        return base;
    }

    /**
     * Transformation cost multiplier clamped to [0, 2].
     */
    public static double fatorCustoTransformacao(ServerPlayer p) {
        if (comArvore(p) == null) return 1.0;
        return Math.max(0.0, Math.min(2.0, produto(p, null, (ps, c) -> ps.custoTransformacao(c))));
    }

    /**
     * Drain on a player with passives can only shrink; the factor is clamped to [0, 1].
     */
    public static BigDecimal dreno(LivingEntity quem, LivingEntity alvo, Recurso recurso, BigDecimal valor) {
        if (valor != null && alvo instanceof ServerPlayer p && comArvore(p) != null) {
            double k = Math.max(0.0, Math.min(1.0, produto(p, quem, (ps, c) -> ps.drenoRecebido(c, recurso, quem))));
            return k == 1.0 ? valor : valor.multiply(BigDecimal.valueOf(k));
        }
        return valor;
    }

    /**
     * Notifies the drainer's passives after a drain.
     */
    public static void drenou(LivingEntity quem, LivingEntity alvo, Recurso recurso) {
        if (quem instanceof ServerPlayer p && comArvore(p) != null)
            cada(p, alvo, (ps, c) -> ps.drenou(c, alvo, recurso));
    }

    // ==================== CORPO A CORPO ====================

    public static double alcanceExtra(ServerPlayer p, Entity alvo) {
        return alcanceExtra(p, alvo, 3.0);
    }

    /**
     * Hit type is FORTE while a heavy attack is active, otherwise COMBO. Non-positive or
     * non-finite reach falls back to 3. The summed bonus is clamped to [0, 3].
     */
    public static double alcanceExtra(ServerPlayer p, Entity alvo, double alcance) {
        if (comArvore(p) == null) return 0.0;
        TipoGolpe tipo = HeavyAttack.active(p) ? TipoGolpe.FORTE : TipoGolpe.COMBO;
        LivingEntity le = alvo instanceof LivingEntity l ? l : null;
        double base = Double.isFinite(alcance) && alcance > 0.0 ? alcance : 3.0;
        double[] soma = {0.0};
        cada(p, le, (ps, c) -> soma[0] += Math.max(0.0, ps.alcanceExtra(c, tipo, base)));
        return Math.max(0.0, Math.min(3.0, soma[0]));
    }

    public static void agarrado(LivingEntity alvo, LivingEntity quem) {
        if (alvo instanceof ServerPlayer p && comArvore(p) != null)
            cada(p, quem, (ps, c) -> ps.agarrado(c, quem));
    }

    /**
     * Grab duration multiplier clamped to [0.5, 1.0], so a passive can at most halve it.
     */
    public static double fatorAgarrao(LivingEntity alvo, LivingEntity quem) {
        if (alvo instanceof ServerPlayer p && comArvore(p) != null)
            return Math.max(0.5, Math.min(1.0, produto(p, quem, (ps, c) -> ps.duracaoAgarrao(c, quem))));
        return 1.0;
    }

    /**
     * True unless any passive of the target refuses.
     */
    public static boolean podeSerFinalizado(LivingEntity alvo, LivingEntity quem) {
        if (alvo instanceof ServerPlayer p && comArvore(p) != null)
            return !algum(p, quem, (ps, c) -> !ps.podeSerFinalizado(c, quem));
        return true;
    }

    // ==================== BARREIRAS E PROJÉTEIS ====================

    public static double furaBarreira(DamageSource fonte, LivingEntity alvo, float dano) {
        LivingEntity atk = resolverAtacante(null, fonte);
        if (atk instanceof ServerPlayer p && comArvore(p) != null && alvo != null) {
            Golpe g = golpe(atk, alvo, fonte, null, BigDecimal.valueOf(Math.max(0.0F, dano)));
            double[] maior = {0.0};
            cada(p, alvo, (ps, c) -> maior[0] = Math.max(maior[0], ps.furaBarreira(c, g)));
            double fracao = Math.max(0.0, Math.min(0.9, maior[0]));
            if (fracao > 0.0)
                LinhagemRuntime.PASSOU.put(alvo.m_20148_(),
                        new LinhagemRuntime.Passou(atk.m_20148_(), fracao, agora(alvo)));
            return fracao;
        }
        return 0.0;
    }

    /**
     * The attacker's factor against the protected owner is clamped to [0, 3]. The barrier owner's
     * passive with the matching global id then scales absorption in [0, 2].
     */
    public static float desgasteBarreira(KiBarrierEntity barreira, float dano, Entity fonteEnt) {
        if (barreira == null || dano <= 0.0F) return dano;
        LivingEntity atk = fonteEnt instanceof LivingEntity le ? le
                : fonteEnt instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity lanc ? lanc : null;
        float r = dano;
        try {
            LivingEntity protegido = barreira.m_19749_() instanceof LivingEntity pe ? pe : null;
            if (atk instanceof ServerPlayer pa && protegido != null && comArvore(pa) != null
                    && oponente(pa, protegido)) {
                final float base = r;
                r = (float) (r * Math.max(0.0, Math.min(3.0,
                        produto(pa, protegido, (ps, c) -> ps.danoNaBarreira(c, protegido, base)))));
            }
        } catch (RuntimeException ex) {
            falhaUmaVez("dano na barreira", ex);
        }
        LinhagemRuntime.Barreira b = LinhagemRuntime.BARREIRAS.get(barreira.m_19879_());
        if (b == null || r <= 0.0F) return r;
        MinecraftServer srv = barreira.m_20194_();
        ServerPlayer dono = srv == null ? null : srv.m_6846_().m_11259_(b.dono());
        if (dono == null || comArvore(dono) == null) return r;
        final float absorver = r;
        return (float) (r * Math.max(0.0, Math.min(2.0,
                produto(dono, atk, (ps, c) -> ps.global() == b.global()
                        ? ps.barreiraAbsorve(c, atk, absorver) : 1.0))));
    }

    /**
     * A projectile passes through hidden bodies and anything LinhagemPecas lets it cross.
     */
    public static boolean atravessa(AbstractKiProjectile proj, Entity e) {
        return corpoOculto(e) || LinhagemPecas.atravessa(proj, e);
    }

    /**
     * With zenkaiSoOponente set, a zenkai counts only if the player was hit within the configured
     * window, converted from seconds to ticks.
     */
    public static boolean zenkaiConta(ServerPlayer p) {
        LinhagemConfig.Valores v = LinhagemConfig.get();
        if (v.zenkaiSoOponente && p != null) {
            Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
            return j != null && agora(p) - j.ultimoGolpeRecebido <= v.zenkaiJanelaSegundos * 20L;
        }
        return true;
    }

    // ==================== DEFESA ====================

    public static void defesaPerfeita(ServerPlayer p, LivingEntity atacante, TipoDefesa defesa) {
        if (defesa != TipoDefesa.PARRY) SagaMotorApi.defesaPerfeita(p, atacante);
        if (defesa != TipoDefesa.PARRY) DivinoServico.defesaPerfeita(p, atacante, defesa);
        if (defesa == TipoDefesa.ZANZOKEN) SintoniaGanchos.defesaPerfeita(p, atacante, "zanzoken");
        if (p == null || comArvore(p) == null) return;
        try {
            cada(p, atacante, (ps, c) -> ps.defesaPerfeita(c, defesa, atacante));
        } catch (RuntimeException ex) {
            falhaUmaVez("defesa perfeita", ex);
        }
    }

    /**
     * The attacker is the source entity, or the owner of a projectile source, or the last attacker
     * when there is no source entity. Non-negative contributions are summed into [0, 60] ms.
     */
    public static int janelaExtraMs(LivingEntity alvo, TipoDefesa defesa, Entity fonteEnt, DamageSource fonte) {
        if (alvo instanceof ServerPlayer p && comArvore(p) != null) {
            try {
                LivingEntity atk = fonteEnt instanceof LivingEntity le ? le
                        : fonteEnt instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono ? dono
                        : fonteEnt == null ? ultimoAtacante(p) : null;
                TipoGolpe tipo = fonte == null ? null : classificar(atk, fonte, null);
                return Math.max(0, Math.min(60, dobra(p, atk, 0,
                        (ps, c, v) -> v + Math.max(0, ps.janelaDefesaMs(c, defesa, atk, tipo)))));
            } catch (RuntimeException ex) {
                falhaUmaVez("janela", ex);
                return 0;
            }
        }
        return 0;
    }

    /** Consome a marca de "sem parry" deixada no alvo contra este atacante. */
    public static boolean semParry(LivingEntity alvo, Entity fonteEnt) {
        if (alvo == null) return false;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvoSeExiste(alvo.m_20148_());
        if (a == null || a.semParry.isEmpty()) return false;
        LivingEntity atk = fonteEnt instanceof LivingEntity le ? le
                : fonteEnt instanceof Projectile pr && pr.m_19749_() instanceof LivingEntity dono ? dono : null;
        if (atk == null) return false;
        Long ate = a.semParry.remove(atk.m_20148_());
        return ate != null && ate > agora(alvo);
    }

    /**
     * Extra counter-attack window: contributions are summed and clamped to [0, 40].
     */
    public static int janelaContraExtra(ServerPlayer p, LivingEntity alvo) {
        if (comArvore(p) == null) return 0;
        return Math.max(0, Math.min(40,
                dobra(p, alvo, 0, (ps, c, v) -> v + Math.max(0, ps.janelaContraAtaque(c, alvo)))));
    }

    /**
     * Damage source from the hurt event, stamped with its tick.
     */
    private record Fonte(DamageSource fonte, long tick) {}

    /**
     * Filled at HIGHEST priority so bloqueio, later in the same tick, can classify the blocked
     * hit. Capped at 1024 entries and cleared every tick.
     */
    private static final Map<UUID, Fonte> FONTES = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fonteDoGolpe(LivingHurtEvent ev) {
        LivingEntity e = ev.getEntity();
        if (e instanceof ServerPlayer && !e.m_9236_().m_5776_() && FONTES.size() < 1024)
            FONTES.put(e.m_20148_(), new Fonte(ev.getSource(), agora(e)));
    }

    /**
     * The block is recorded for every victim, even without passives, because golpe and
     * fatorPostura read it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bloqueio(DMZEvent.PlayerBlockEvent ev) {
        if (ev.isCanceled()) return;
        ServerPlayer vitima = ev.getVictim();
        LivingEntity atacante = ev.getAttacker();
        boolean parry = ev.isParry();
        BLOQUEIOS.put(vitima.m_20148_(),
                new Bloqueio(atacante == null ? null : atacante.m_20148_(), parry, agora(vitima)));
        try {
            if (comArvore(vitima) == null && (!(atacante instanceof ServerPlayer pa) || comArvore(pa) == null)) return;
            Fonte f = FONTES.get(vitima.m_20148_());
            // The stored source is used only if it was recorded this tick; otherwise the block is
            // classified from the attacker alone.
            TipoGolpe tipo = classificar(atacante, f != null && f.tick() == agora(vitima) ? f.fonte() : null, null);
            if (comArvore(vitima) != null) {
                // The damage prevented by the block, original minus final, never negative.
                BigDecimal evitado = BigDecimal.valueOf(Math.max(0.0F, ev.getOriginalDamage() - ev.getFinalDamage()));
                cada(vitima, atacante, (ps, c) -> ps.bloqueou(c, atacante, parry, evitado, tipo));
                // A parry also fires the passives' perfect-defense hook with type PARRY.
                if (parry) cada(vitima, atacante, (ps, c) -> ps.defesaPerfeita(c, TipoDefesa.PARRY, atacante));
            }
            if (atacante instanceof ServerPlayer pa && comArvore(pa) != null)
                cada(pa, vitima, (ps, c) -> ps.foiBloqueado(c, vitima, parry, tipo));
        } catch (RuntimeException ex) {
            falhaUmaVez("bloqueio", ex);
        }
    }

    /**
     * Asks passives whether to deflect a ki projectile, but only from an opponent.
     */
    public static boolean desviarProjetil(Player pl, DamageSource fonte) {
        if (pl instanceof ServerPlayer p && comArvore(p) != null && fonte != null
                && fonte.m_7640_() instanceof AbstractKiProjectile kp) {
            LivingEntity atk = kp.m_19749_() instanceof LivingEntity le ? le : null;
            if (atk != null && oponente(atk, p)) return algum(p, atk, (ps, c) -> ps.projetilChegando(c, atk));
            return false;
        }
        return false;
    }

    /**
     * Owner of a projectile direct source, or null.
     */
    public static LivingEntity atirador(DamageSource fonte) {
        return fonte != null && fonte.m_7640_() instanceof Projectile pr
                && pr.m_19749_() instanceof LivingEntity le ? le : null;
    }

    /**
     * Tells the player's passives which projectile was parried and who fired it.
     */
    public static void kiAparado(Player pl, DamageSource fonte, LivingEntity atirador) {
        if (pl instanceof ServerPlayer p && comArvore(p) != null && fonte != null) {
            Entity proj = fonte.m_7640_();
            cada(p, atirador, (ps, c) -> ps.kiAparado(c, proj, atirador));
        }
    }

    /**
     * Lets the shooter's passives react to each new ki projectile as it enters the level.
     */
    @SubscribeEvent
    public static void projetilNasceu(EntityJoinLevelEvent ev) {
        if (ev.getLevel().m_5776_() || !(ev.getEntity() instanceof AbstractKiProjectile kp)) return;
        if (kp.m_19749_() instanceof ServerPlayer p && comArvore(p) != null) {
            try {
                cada(p, null, (ps, c) -> ps.projetilDisparado(c, kp));
            } catch (RuntimeException ex) {
                falhaUmaVez("projétil", ex);
            }
        }
    }

    /**
     * Records every impact, even for attackers without passives, so classificar can read it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void impacto(ChampionsCombatImpactEvent ev) {
        if (ev.isCanceled() || ev.attacker() == null) return;
        IMPACTOS.put(ev.attacker().m_20148_(),
                new Impacto(ev.ability() == null ? "" : ev.ability(),
                        ev.impactMode() == null ? "" : ev.impactMode(), agora(ev.attacker())));
    }

    /**
     * ativo false clears the finisher state. Otherwise the last-contact flag is stored for
     * classificar, isento and golpe, and passives are notified.
     */
    public static void finalizacaoContato(ServerPlayer p, LivingEntity alvo, boolean ultimo, boolean ativo) {
        if (p == null) return;
        if (!ativo) {
            FINALIZANDO.remove(p.m_20148_());
            return;
        }
        FINALIZANDO.put(p.m_20148_(), ultimo);
        if (comArvore(p) != null) cada(p, alvo, (ps, c) -> ps.finalizacao(c, alvo, ultimo));
    }

    public static void clashVencido(LivingEntity vencedor, LivingEntity perdedor) {
        if (vencedor instanceof ServerPlayer p && comArvore(p) != null)
            cada(p, perdedor, (ps, c) -> ps.clashVencido(c, perdedor));
    }

    public static void flowPerfeito(LivingEntity quem, LivingEntity alvo, int acertos) {
        if (quem instanceof ServerPlayer p && comArvore(p) != null)
            cada(p, alvo, (ps, c) -> ps.flowPerfeito(c, alvo, acertos));
    }

    public static void comboBreaker(ServerPlayer p) {
        if (comArvore(p) != null) cada(p, null, (ps, c) -> ps.comboBreaker(c));
    }

    public static void itPreparo(ServerPlayer p, LivingEntity alvo) {
        try {
            if (comArvore(p) != null) cada(p, alvo, (ps, c) -> ps.itPreparo(c, alvo));
            movimento(p, Movimento.IT_PREPARO, null);
        } catch (RuntimeException ex) {
            falhaUmaVez("IT preparo", ex);
        }
    }

    public static void itChegada(ServerPlayer p, LivingEntity alvo) {
        try {
            if (comArvore(p) != null) cada(p, alvo, (ps, c) -> ps.itChegada(c, alvo));
            movimento(p, Movimento.IT_CHEGADA, p.m_20182_());
        } catch (RuntimeException ex) {
            falhaUmaVez("IT chegada", ex);
        }
    }

    /**
     * Ignores repeated ids. A negative id clears the lock and passives get a null target.
     */
    public static void aoTravar(ServerPlayer p, int travadoId) {
        if (p == null) return;
        Jogador j = rt(p);
        if (j.travadoId == travadoId) return;
        j.travadoId = travadoId;
        if (j.ativas.length == 0) return;
        LivingEntity alvo = travadoId >= 0 && p.m_284548_().m_6815_(travadoId) instanceof LivingEntity le ? le : null;
        cada(p, alvo, (ps, c) -> ps.alvoTravado(c, alvo));
    }

    /**
     * The last error is stored on the entity's runtime target, then sent to the entity's passives
     * and to players fighting it.
     */
    public static void erro(LivingEntity quem, LivingEntity alvo, ErroCombate erro) {
        if (quem == null || erro == null || quem.m_9236_().m_5776_()) return;
        try {
            LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(quem.m_20148_(), agora(quem));
            a.erro = erro;
            a.erroTick = agora(quem);
            if (quem instanceof ServerPlayer p && comArvore(p) != null) cada(p, alvo, (ps, c) -> ps.aoErrar(c, erro));
            paraQuemLuta(quem, (outro, jo) -> cada(outro, quem, (ps, c) -> ps.oponenteErrou(c, quem, erro)));
        } catch (RuntimeException ex) {
            falhaUmaVez("erro", ex);
        }
    }

    /**
     * Form swaps made by TrocaServico are ignored. A non-empty new form means a transformation. An
     * empty new form after a non-empty old one means a reversion, and comKi tells passives whether
     * more than 1% ki remains.
     */
    @SubscribeEvent
    public static void forma(DMZEvent.FormChangeEvent ev) {
        ServerPlayer p = ev.getPlayer();
        if (p == null || comArvore(p) == null) return;
        if (TrocaServico.ehTroca(ev)) return;
        try {
            if (!ev.getNewForm().isEmpty()) {
                cada(p, null, (ps, c) -> ps.transformou(c, ev.getOldForm(), ev.getNewForm()));
            } else if (!ev.getOldForm().isEmpty()) {
                boolean comKi = LinhagemEfeitos.fracaoKi(dados(p)) > 0.01;
                cada(p, null, (ps, c) -> ps.destransformou(c, ev.getOldForm(), comKi));
            }
        } catch (RuntimeException ex) {
            falhaUmaVez("forma", ex);
        }
    }

    /** Golpe leve: prefere o alvo travado entre os atingidos, senão o primeiro atingido. */
    public static void golpeLeve(ServerPlayer p, List<LivingEntity> atingidos) {
        if (p == null || comArvore(p) == null || HeavyAttack.active(p)) return;
        try {
            LivingEntity travado = alvoTravado(p, rt(p));
            LivingEntity escolhido = null;
            if (atingidos != null) {
                for (LivingEntity e : atingidos) {
                    if (e == travado) {
                        escolhido = e;
                        break;
                    }
                    if (escolhido == null) escolhido = e;
                }
            }
            if (escolhido == null) escolhido = travado;
            LivingEntity alvo = escolhido;
            cada(p, alvo, (ps, c) -> ps.golpeLeve(c, alvo));
        } catch (RuntimeException ex) {
            falhaUmaVez("golpe leve", ex);
        }
    }

    public static void agarraoAcabou(LivingEntity agarrador, LivingEntity agarrado, boolean opcaoA, boolean opcaoB) {
        try {
            if (agarrador instanceof ServerPlayer p && comArvore(p) != null)
                cada(p, agarrado, (ps, c) -> ps.agarraoAcabou(c, agarrado, true, opcaoA, opcaoB));
            if (agarrado instanceof ServerPlayer p && comArvore(p) != null)
                cada(p, agarrador, (ps, c) -> ps.agarraoAcabou(c, agarrador, false, opcaoA, opcaoB));
        } catch (RuntimeException ex) {
            falhaUmaVez("fim do agarrão", ex);
        }
    }

    public static void levantou(LivingEntity e, boolean opcao) {
        if (e == null || e.m_9236_().m_5776_()) return;
        try {
            paraQuemLuta(e, (outro, jo) -> cada(outro, e, (ps, c) -> ps.alvoLevantou(c, e, opcao)));
        } catch (RuntimeException ex) {
            falhaUmaVez("levantou", ex);
        }
    }

    /**
     * Last body-impact tick per entity. Cleared every 200 ticks, or when it reaches 1024 entries.
     */
    private static final Map<UUID, Long> IMPACTOS_CORPO = new HashMap<>();
    /**
     * Persistent-data flag placed on a ki projectile when it touches an entity; projetilSaiu reads
     * it.
     */
    static final String TOCOU = "LinhagemTocou";

    /** Impacto do corpo no chão ou na parede, no máximo um a cada 10 ticks por entidade. */
    public static void impactoCorpo(LivingEntity e, boolean parede) {
        if (e == null || e.m_9236_().m_5776_()) return;
        long agora = agora(e);
        Long ultimo = IMPACTOS_CORPO.get(e.m_20148_());
        // Impacts within 10 ticks of the last one are dropped. A negative gap, with the clock
        // behind the stored tick, is not throttled.
        if (ultimo != null && agora - ultimo >= 0L && agora - ultimo < 10L) return;
        if (IMPACTOS_CORPO.size() >= 1024) IMPACTOS_CORPO.clear();
        IMPACTOS_CORPO.put(e.m_20148_(), agora);
        TipoImpacto tipo = parede ? TipoImpacto.PAREDE : TipoImpacto.CHAO;
        try {
            LivingEntity atk = ultimoAtacante(e);
            if (e instanceof ServerPlayer p && comArvore(p) != null)
                cada(p, atk, (ps, c) -> ps.impactoSofrido(c, atk, tipo));
            if (atk instanceof ServerPlayer pa && comArvore(pa) != null && oponente(pa, e))
                cada(pa, e, (ps, c) -> ps.impactoCausado(c, e, tipo));
        } catch (RuntimeException ex) {
            falhaUmaVez("impacto", ex);
        }
    }

    /**
     * Chase speed factor clamped to [0.8, 1.5]. Only acceleration and max speed are scaled;
     * standoff and distances are kept.
     */
    public static ChampionsCombatApproach.Parameters perseguicao(LivingEntity e,
            ChampionsCombatApproach.Parameters params) {
        if (e instanceof ServerPlayer p && params != null && comArvore(p) != null) {
            try {
                LivingEntity alvo = alvoTravado(p, rt(p));
                double k = Math.max(0.8, Math.min(1.5,
                        produto(p, alvo, (ps, c) -> ps.velocidadePerseguicao(c, alvo))));
                if (k == 1.0) return params;
                return new ChampionsCombatApproach.Parameters(params.acceleration() * k, params.maxSpeed() * k,
                        params.standoff(), params.arrivalDistance(), params.maxDistance());
            } catch (RuntimeException ex) {
                falhaUmaVez("velocidade da perseguição", ex);
                return params;
            }
        }
        return params;
    }

    /**
     * With no position given, the entity's current position is used as the arrival point for both
     * passives and the broadcast.
     */
    public static void perseguicaoChegou(LivingEntity e, LivingEntity alvo, Vec3 pos) {
        if (e == null || e.m_9236_().m_5776_()) return;
        try {
            Vec3 chegada = pos != null ? pos : e.m_20182_();
            if (e instanceof ServerPlayer p && comArvore(p) != null)
                cada(p, alvo, (ps, c) -> ps.perseguicaoChegou(c, alvo, chegada));
            movimento(e, Movimento.PERSEGUICAO_CHEGADA, chegada);
        } catch (RuntimeException ex) {
            falhaUmaVez("chegada da perseguição", ex);
        }
    }

    /**
     * Marks the projectile as having touched an entity, so leaving the level is not counted as a
     * miss.
     */
    public static void projetilTocou(AbstractKiProjectile kp, LivingEntity alvo) {
        if (kp == null || kp.m_9236_().m_5776_() || alvo == null) return;
        if (!kp.getPersistentData().m_128471_(TOCOU)) kp.getPersistentData().m_128379_(TOCOU, true);
    }

    /**
     * Tells the shooter's passives that a healing projectile reached an entity.
     */
    public static void curaTocou(AbstractKiProjectile kp, LivingEntity alvo) {
        if (kp != null && alvo != null && kp.m_19749_() instanceof ServerPlayer p && comArvore(p) != null) {
            try {
                cada(p, null, (ps, c) -> ps.curaTocou(c, alvo, kp));
            } catch (RuntimeException ex) {
                falhaUmaVez("cura tocou", ex);
            }
        }
    }

    /** Projétil disparado que saiu do mundo sem tocar ninguém conta como erro. */
    @SubscribeEvent
    public static void projetilSaiu(EntityLeaveLevelEvent ev) {
        if (ev.getLevel().m_5776_() || !(ev.getEntity() instanceof AbstractKiProjectile kp)
                || kp instanceof KiBarrierEntity) return;
        // Only projectiles fired by a player with passives are checked.
        if (!(kp.m_19749_() instanceof ServerPlayer p) || comArvore(p) == null) return;
        Entity.RemovalReason motivo = kp.m_146911_();
        // Counts a miss only for the removal reason's check used here, while the projectile is
        // still firing and never touched anything.
        if (motivo != null && motivo.m_146965_() && kp.isFiring() && !kp.getPersistentData().m_128471_(TOCOU)) {
            try {
                cada(p, null, (ps, c) -> ps.projetilErrou(c, kp));
            } catch (RuntimeException ex) {
                falhaUmaVez("projétil errou", ex);
            }
        }
    }

    /**
     * One-shot posture return. It applies the stored fraction, extends the no-guard-regen window
     * if one is set, and resets all fields so only one call is affected.
     */
    public static BigDecimal voltaDaPostura(LivingEntity e, BigDecimal valor) {
        LinhagemRuntime.Alvo a = e == null ? null : LinhagemRuntime.alvoSeExiste(e.m_20148_());
        long agora = agora(e);
        if (a == null || valor == null || a.voltaAte <= agora) return valor;
        double fracao = a.voltaFracao;
        if (a.voltaSemRegen > 0) a.semRegenGuardaAte = Math.max(a.semRegenGuardaAte, agora + a.voltaSemRegen);
        a.voltaAte = 0L;
        a.voltaFracao = 1.0;
        a.voltaSemRegen = 0;
        return fracao >= 1.0 ? valor : valor.multiply(BigDecimal.valueOf(fracao));
    }

    // ==================== CORPO OCULTO ====================

    public static boolean corpoOculto(Entity e) {
        if (e == null || LinhagemRuntime.OCULTOS.isEmpty() || !LinhagemRuntime.OCULTOS.contains(e.m_20148_()))
            return false;
        Jogador j = LinhagemRuntime.jogadorSeExiste(e.m_20148_());
        return j != null && j.ocultoAte > LinhagemRelogio.agora();
    }

    /**
     * Zero or negative ticks reveals instead. Duration is capped at 400 ticks.
     */
    static void esconderCorpo(ServerPlayer p, Jogador j, int global, int ticks) {
        if (p == null || j == null) return;
        long agora = agora(p);
        if (ticks <= 0) {
            revelar(p, j);
            return;
        }
        int dur = Math.min(400, ticks);
        // Só remove a invisibilidade depois se foi a linhagem que a aplicou.
        if (j.ocultoAte <= agora) j.ocultoEfeito = !p.m_21023_(MobEffects.f_19609_);
        j.ocultoAte = agora + dur;
        j.ocultoGlobal = global;
        j.sujo = true;
        LinhagemRuntime.OCULTOS.add(p.m_20148_());
        // The effect runs 2 ticks longer than the hiding window. Nearby mobs targeting the player
        // are made to drop it.
        if (j.ocultoEfeito)
            p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, dur + 2, 0, false, false, false));
        largarAlvo(p);
        LinhagemRede.cena(p, null, global, 5, dur, p.m_20182_());
    }

    /**
     * Nothing to do if the player is neither timed nor listed as hidden. A scene is sent only for
     * a valid global id and a living player.
     */
    static void revelar(ServerPlayer p, Jogador j) {
        if (p == null || j == null
                || j.ocultoAte == 0L && !LinhagemRuntime.OCULTOS.contains(p.m_20148_())) return;
        int global = j.ocultoGlobal;
        if (j.ocultoEfeito) p.m_21195_(MobEffects.f_19609_);
        j.ocultoAte = 0L;
        j.ocultoGlobal = -1;
        j.ocultoEfeito = false;
        j.sujo = true;
        LinhagemRuntime.OCULTOS.remove(p.m_20148_());
        if (global >= 0 && p.m_6084_()) LinhagemRede.cena(p, null, global, 5, 0, p.m_20182_());
    }

    /**
     * Clears the target of mobs in a 48-block box that are currently targeting this player.
     */
    private static void largarAlvo(ServerPlayer p) {
        for (Mob m : p.m_284548_().m_6443_(Mob.class, p.m_20191_().m_82400_(48.0), mob -> mob.m_5448_() == p))
            m.m_6710_(null);
    }

    /**
     * Stops mobs from picking a hidden body as a new target.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void mirar(LivingChangeTargetEvent ev) {
        if (ev.getNewTarget() != null && corpoOculto(ev.getNewTarget())) ev.setNewTarget(null);
    }

    /**
     * Cancels attacks with a causing entity against a hidden body; damage without a causing entity
     * still lands.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void atacarOculto(LivingAttackEvent ev) {
        if (!LinhagemRuntime.OCULTOS.isEmpty() && ev.getSource().m_7639_() != null && corpoOculto(ev.getEntity()))
            ev.setCanceled(true);
    }

    /**
     * Cancels projectile hits on a hidden body.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void projetilNoOculto(ProjectileImpactEvent ev) {
        if (!LinhagemRuntime.OCULTOS.isEmpty() && ev.getRayTraceResult() instanceof EntityHitResult r
                && corpoOculto(r.m_82443_()))
            ev.setCanceled(true);
    }

    public static boolean naoTrava(Entity e) {
        return corpoOculto(e);
    }

    /**
     * Runs every 5 ticks from tick(). It drops entries for offline players, keeps mobs off
     * still-hidden players, and reveals the rest.
     */
    private static void ocultos(MinecraftServer srv) {
        if (LinhagemRuntime.OCULTOS.isEmpty()) return;
        for (UUID id : List.copyOf(LinhagemRuntime.OCULTOS)) {
            ServerPlayer p = srv.m_6846_().m_11259_(id);
            Jogador j = LinhagemRuntime.jogadorSeExiste(id);
            if (p == null || j == null) {
                LinhagemRuntime.OCULTOS.remove(id);
                continue;
            }
            if (p.m_6084_() && j.ocultoAte > agora(p)) largarAlvo(p);
            else revelar(p, j);
        }
    }

    // ==================== CICLO DE VIDA ====================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent ev) {
        if (ev.isCanceled()) return;
        LivingEntity morto = ev.getEntity();
        if (morto.m_9236_().m_5776_()) return;
        try {
            LivingEntity atk = resolverAtacante(null, ev.getSource());
            // Falls back to the entity's kill credit when the source has no living attacker.
            if (atk == null) atk = morto.m_21232_();
            if (atk instanceof ServerPlayer pa && comArvore(pa) != null && oponente(pa, morto)
                    && derrotaValida(pa, morto))
                cada(pa, morto, (ps, c) -> ps.derrota(c, morto));
            if (morto instanceof ServerPlayer pm) {
                for (ServerPlayer aliado : partyPerto(pm, 24.0))
                    cada(aliado, null, (ps, c) -> ps.aliadoCaiu(c, pm));
                revelar(pm, LinhagemRuntime.jogadorSeExiste(pm.m_20148_()));
                LinhagemRuntime.limpar(pm.m_20148_());
            }
        } catch (RuntimeException ex) {
            falhaUmaVez("morte", ex);
        }
    }

    /** Derrotas em PvP contam uma vez por alvo dentro do intervalo configurado. */
    static boolean derrotaValida(ServerPlayer p, LivingEntity morto) {
        if (!(morto instanceof ServerPlayer)) return true;
        long agora = agora(p);
        String chave = p.m_20148_() + ":" + morto.m_20148_();
        Long ate = LinhagemRuntime.DERROTAS.get(chave);
        if (ate != null && ate > agora) return false;
        LinhagemRuntime.DERROTAS.put(chave, agora + LinhagemConfig.get().derrotas.pvpPorAlvoSegundos * 20L);
        return true;
    }

    /**
     * Runtime and active effects are cleared first. Reconciliation runs before atualizar so story
     * points are counted before passives are rebuilt.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent ev) {
        if (!(ev.getEntity() instanceof ServerPlayer p)) return;
        LinhagemRuntime.limpar(p.m_20148_());
        StatsData d = dados(p);
        LinhagemEfeitos.limparAtivas(d);
        if (d != null) {
            reconciliar(p, d);
            atualizar(p, rt(p));
            LinhagemRede.sync(p, d, (byte) 0);
        }
    }

    /**
     * Reveals the player, clears effects and forgets runtime, telemetry, rate-limit state and
     * individual suspension.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent ev) {
        if (ev.getEntity() instanceof ServerPlayer p) revelar(p, LinhagemRuntime.jogadorSeExiste(p.m_20148_()));
        LinhagemEfeitos.limparAtivas(dados(ev.getEntity()));
        LinhagemRuntime.esquecer(ev.getEntity().m_20148_());
        LinhagemTelemetria.esquecer(ev.getEntity().m_20148_());
        ACOES.remove(ev.getEntity().m_20148_());
        SUSPENSOS.remove(ev.getEntity().m_20148_());
    }

    /**
     * Only clones after death clear runtime and active effects.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone ev) {
        if (!ev.isWasDeath()) return;
        LinhagemRuntime.limpar(ev.getEntity().m_20148_());
        LinhagemEfeitos.limparAtivas(dados(ev.getEntity()));
    }

    /**
     * Rebuilds passives and resyncs after respawn.
     */
    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent ev) {
        if (ev.getEntity() instanceof ServerPlayer p) {
            atualizar(p, rt(p));
            LinhagemRede.sync(p, dados(p), (byte) 0);
        }
    }

    /**
     * Leaving a world ends the fight for passives, reveals the player, and wipes runtime and
     * effects.
     */
    @SubscribeEvent
    public static void mundo(PlayerEvent.PlayerChangedDimensionEvent ev) {
        if (ev.getEntity() instanceof ServerPlayer p) {
            Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
            if (j != null && j.emLuta) cada(p, null, (ps, c) -> ps.saiuLuta(c));
            revelar(p, j);
            LinhagemRuntime.limpar(p.m_20148_());
            LinhagemEfeitos.limparAtivas(dados(p));
        }
    }

    /**
     * Binding, unbinding or membership changes of an instance reveal the actor and clear their
     * runtime state.
     */
    @SubscribeEvent
    public static void instancia(ChampionsInstanceEvent ev) {
        if (ev.actor() != null && (ev.type() == ChampionsInstanceEvent.Type.ENTITY_BOUND
                || ev.type() == ChampionsInstanceEvent.Type.ENTITY_UNBOUND
                || ev.type() == ChampionsInstanceEvent.Type.MEMBERSHIP_CHANGED)) {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer p = srv == null ? null : srv.m_6846_().m_11259_(ev.actor());
            if (p != null) revelar(p, LinhagemRuntime.jogadorSeExiste(p.m_20148_()));
            LinhagemRuntime.limpar(ev.actor());
        }
    }

    /**
     * Wipes every static map and set when the server stops.
     */
    @SubscribeEvent
    public static void parada(ServerStoppedEvent ev) {
        LinhagemRuntime.limparTudo();
        EM_CURSO.clear();
        BLOQUEIOS.clear();
        IMPACTOS.clear();
        FINALIZANDO.clear();
        LEGACY.clear();
        RECONCILIAR.clear();
        FONTES.clear();
        IMPACTOS_CORPO.clear();
        ACOES.clear();
        SUSPENSOS.clear();
        MUNDOS_SUSPENSOS.clear();
        INSTANCIAS_SUSPENSAS.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(TickEvent.ServerTickEvent ev) {
        // Only the END phase is used, so every damage event of the tick has already run.
        if (ev.phase != TickEvent.Phase.END) return;
        MinecraftServer srv = ev.getServer();
        // Confirma os danos legacy que de fato tiraram vida.
        try {
            // A queued legacy hit is confirmed only if the event stayed valid and health actually
            // dropped. The confirmed amount is capped at the health held before the hit.
            for (Pendente pd : List.copyOf(LEGACY)) {
                LivingDamageEvent e = pd.evento();
                if (!e.isCanceled() && Float.isFinite(e.getAmount()) && e.getAmount() > 0.0F
                        && e.getEntity().m_21223_() < pd.antes())
                    confirmar(pd.golpe().atacante, e.getEntity(),
                            BigDecimal.valueOf(Math.min(e.getAmount(), pd.antes())), e.getSource(), pd.golpe());
            }
        } catch (RuntimeException ex) {
            falhaUmaVez("fila legacy", ex);
        }
        // The per-tick caches are cleared after confirmation, because confirmation still reads the
        // queued Golpe objects.
        LEGACY.clear();
        EM_CURSO.clear();
        BLOQUEIOS.clear();
        FONTES.clear();
        FINALIZANDO.clear();
        LinhagemRuntime.PASSOU.clear();
        if (!LinhagemRuntime.DESVIOS.isEmpty()) desvios(srv);
        try {
            LinhagemPecas.vencerVelocidades();
        } catch (RuntimeException ex) {
            falhaUmaVez("velocidades", ex);
        }
        int t = srv.m_129921_();
        // Impacts live for at most two ticks, matching the one-tick tolerance in classificar.
        if (t % 2 == 0) IMPACTOS.clear();
        if (t % 200 == 0 && !IMPACTOS_CORPO.isEmpty()) IMPACTOS_CORPO.clear();
        if (t % 5 == 0) {
            try {
                ocultos(srv);
            } catch (RuntimeException ex) {
                falhaUmaVez("corpo escondido", ex);
            }
        }
        // Quest completions queued this tick are reconciled once per player, whatever the number
        // of quests.
        if (!RECONCILIAR.isEmpty()) {
            for (UUID id : List.copyOf(RECONCILIAR)) {
                ServerPlayer p = srv.m_6846_().m_11259_(id);
                StatsData d = dados(p);
                if (d != null && reconciliar(p, d)) LinhagemRede.sync(p, d, (byte) 0);
            }
            RECONCILIAR.clear();
        }
        // Everything below runs only on ticks that are multiples of 5. The 100 and 600 tick checks
        // below are multiples of 5, so they still fire.
        if (t % 5 != 0) return;
        boolean reconciliarTodos = t % 600 == 0;
        for (ServerPlayer p : srv.m_6846_().m_11314_()) {
            try {
                tiquePlayer(p, reconciliarTodos);
            } catch (RuntimeException ex) {
                falhaUmaVez("tique", ex);
            }
        }
        long agora = LinhagemRelogio.agora();
        try {
            LinhagemPecas.queimar(srv, agora);
            LinhagemPecas.fugir(srv, agora);
        } catch (RuntimeException ex) {
            falhaUmaVez("chama/zona/medo", ex);
        }
        if (t % 100 == 0) {
            // Esquece barreiras cuja entidade não existe em nenhum mundo.
            LinhagemRuntime.BARREIRAS.keySet().removeIf(id -> {
                for (ServerLevel lv : srv.m_129785_()) {
                    if (lv.m_6815_(id) != null) return false;
                }
                return true;
            });
        }
        // Expired marks are removed and each removal is sent out.
        for (Map.Entry<UUID, LinhagemRuntime.Marca> en : LinhagemRuntime.vencerMarcas(agora))
            LinhagemRede.marcaRemovida(en.getKey(), en.getValue(), srv);
        if (t % 600 == 0) LinhagemRuntime.podar(agora);
    }

    /**
     * Deals each redirected share to its ally as passive-made damage under the linhagem:vinculo
     * label. Shares of offline or dead allies are discarded.
     */
    private static void desvios(MinecraftServer srv) {
        for (LinhagemRuntime.Desvio dv : List.copyOf(LinhagemRuntime.DESVIOS)) {
            ServerPlayer p = srv.m_6846_().m_11259_(dv.dono());
            if (p != null && p.m_6084_())
                LinhagemPecas.danoDePassiva(p, p, dv.valor(), "linhagem:vinculo", false);
        }
        LinhagemRuntime.DESVIOS.clear();
    }

    /**
     * Per-player upkeep every 5 ticks. It rebuilds and syncs when race, unlocked nodes or
     * suspension changed, ends stuns, collects debt, tracks fights, ticks passives and pushes
     * state.
     */
    private static void tiquePlayer(ServerPlayer p, boolean reconciliarAgora) {
        StatsData d = dados(p);
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return;
        Jogador j = rt(p);
        if (reconciliarAgora && reconciliar(p, d)) LinhagemRede.sync(p, d, (byte) 0);
        if (LinhagemIds.racaDe(d) != j.raca || d.getRacialTree().desbloqueadas() != j.desbloqueadas
                || suspensa(p) != j.suspensa) {
            atualizar(p, j);
            LinhagemRede.sync(p, d, (byte) 0);
        }
        long agora = agora(p);
        LinhagemRuntime.Alvo st = LinhagemRuntime.alvoSeExiste(p.m_20148_());
        // A stun is finished once the clock reaches stunAte. It is cleared, the exit tick is
        // stored, and passives hear who caused it.
        if (st != null && st.stun != null && agora >= st.stunAte) {
            OrigemStun origem = st.stun;
            LivingEntity quem = st.stunQuem == null ? null
                    : p.m_284548_().m_8791_(st.stunQuem) instanceof LivingEntity le ? le : null;
            st.stun = null;
            st.saiuStunTick = agora;
            if (j.ativas.length > 0) cada(p, quem, (ps, c) -> ps.atordoamentoTerminou(c, origem, quem));
        }
        if (j.divida.signum() > 0) LinhagemPecas.cobrarDivida(p, j, agora);
        if (j.ativas.length != 0 && p.m_6084_()) {
            luta(p, j, agora);
            cada(p, null, (ps, c) -> ps.tique(c));
            LinhagemRede.estado(p, j, d, agora);
        }
    }

    /** Entra e sai de luta conforme o parceiro do combat IT ou o último oponente recente. */
    private static void luta(ServerPlayer p, Jogador j, long agora) {
        LivingEntity rival = null;
        try {
            for (UUID id : CombatITService.parceiros(p)) {
                if (p.m_284548_().m_8791_(id) instanceof LivingEntity le && le.m_6084_() && oponente(p, le)) {
                    rival = le;
                    break;
                }
            }
        } catch (RuntimeException ig) { /* sem parceiros */ }
        if (rival == null && j.ultimoOponente != null && agora - j.ultimaTroca <= LUTA_SEM_ELO
                && p.m_284548_().m_8791_(j.ultimoOponente) instanceof LivingEntity le && le.m_6084_())
            rival = le;
        if (rival != null && !j.emLuta) {
            j.emLuta = true;
            j.inicioLuta = agora;
            j.oponente = rival.m_20148_();
            final LivingEntity alvo = rival;
            cada(p, rival, (ps, c) -> ps.entrouLuta(c, alvo));
        } else if (rival == null && j.emLuta) {
            cada(p, null, (ps, c) -> ps.saiuLuta(c));
            j.limparLuta();
        } else if (rival != null) {
            j.oponente = rival.m_20148_();
        }
    }

    /**
     * True when any story quest in ChampionsRacialProgression.QUESTS added points.
     */
    static boolean reconciliar(ServerPlayer p, StatsData d) {
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return false;
        return LinhagemRecibos.reconciliarHistoria(d.getRacialTree(), ChampionsRacialProgression.QUESTS,
                q -> d.getPlayerQuestData().isQuestCompleted(q), LinhagemConfig.get().pontos.story) > 0;
    }

    /**
     * Queues reconciliation for tick(); completions are not processed inline.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void quest(DMZEvent.QuestCompletedEvent ev) {
        if (!ev.isCanceled() && ev.getPlayer() != null) RECONCILIAR.add(ev.getPlayer().m_20148_());
    }

    /** Pedido do menu: 0 desbloqueia um nó, 1 redistribui grátis, 2 pede sincronização. */
    public static void acao(ServerPlayer p, byte tipo, byte no) {
        StatsData d = dados(p);
        if (d == null || p.m_20194_() == null) return;
        if (tipo != 0 && tipo != 1 && tipo != 2) return;
        long t = p.m_20194_().m_129921_();
        // Window starts at Long.MIN_VALUE / 2 so t minus it is large and positive without
        // overflowing. The first request always opens a new window.
        long[] janela = ACOES.computeIfAbsent(p.m_20148_(),
                id -> new long[]{Long.MIN_VALUE / 2, 0L, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2});
        if (t - janela[0] >= 20L) {
            janela[0] = t;
            janela[1] = 0L;
        }
        if (++janela[1] > ACOES_POR_SEGUNDO) return;
        int resultado = 0;
        int ra = LinhagemIds.racaDe(d);
        if (tipo == 2) {
            // Throttled sync requests return without replying; reconciliation runs at most every
            // RECONCILIAR_MIN_TICKS.
            if (t - janela[3] < SYNC_MIN_TICKS) return;
            janela[3] = t;
            if (t - janela[2] >= RECONCILIAR_MIN_TICKS) {
                janela[2] = t;
                reconciliar(p, d);
            }
        } else if (LinhagemConfig.get().enabled && ra >= 0) {
            if (CharacterSlotGuards.blockKey(p, d) != null) {
                resultado = 3;
            } else if (tipo == 0) {
                RacialTreeData arvore = d.getRacialTree();
                // Ensures the stored tree matches the race before checking the node.
                arvore.trocarArvore(ra);
                if (no >= 0 && no < 20) {
                    if (LinhagemArvore.tem(arvore.desbloqueadas(), no)) {
                        resultado = 5;
                    } else if (!LinhagemConfig.habilitada(LinhagemIds.global(ra, no))) {
                        resultado = 6;
                    } else if (!LinhagemArvore.requisitos(arvore.desbloqueadas(), no)) {
                        resultado = 2;
                    } else if (!arvore.desbloquear(no)) {
                        resultado = 1;
                    } else {
                        atualizar(p, rt(p));
                        LinhagemRede.cena(p, null, LinhagemIds.global(ra, no), 4, 0);
                        LinhagemTelemetria.log(p, LinhagemIds.global(ra, no), null, false, "desbloqueou", "",
                                agora(p));
                        eventoDesbloqueio(p, ra, no, "menu");
                    }
                } else {
                    resultado = 2;
                }
            } else {
                if (tipo != 1) return;
                RacialTreeData arvore = d.getRacialTree();
                // A free redistribution is allowed only when no respec was used yet and the config
                // grants the first one free.
                if (arvore.respecs() <= 0 && LinhagemConfig.get().respec.gratisPrimeira) {
                    long antes = arvore.desbloqueadas();
                    int gasto = arvore.gasto();
                    arvore.redistribuir(true);
                    atualizar(p, rt(p));
                    eventoRespec(p, "gratis", antes, gasto);
                } else {
                    resultado = 1;
                }
            }
        } else {
            resultado = 4;
        }
        LinhagemRede.sync(p, d, (byte) resultado);
    }

    /**
     * Slot guards block every origin except "admin". A blocked player gets result code 3.
     */
    public static boolean redistribuir(ServerPlayer p, String origem, boolean opcao) {
        StatsData d = dados(p);
        if (d == null) return false;
        if (CharacterSlotGuards.blockKey(p, d) != null && !"admin".equals(origem)) {
            LinhagemRede.sync(p, d, (byte) 3);
            return false;
        }
        long antes = d.getRacialTree().desbloqueadas();
        int gasto = d.getRacialTree().gasto();
        d.getRacialTree().redistribuir(opcao);
        atualizar(p, rt(p));
        LinhagemRede.sync(p, d, (byte) 0);
        LOG.info("[Linhagem] {} redistribuiu a árvore ({})", p.m_36316_().getName(), origem);
        eventoRespec(p, origem, antes, gasto);
        return true;
    }

    /**
     * Clears runtime state before rebuilding, so no state from the previous race survives the
     * conversion.
     */
    public static void conversaoAndroide(ServerPlayer p) {
        if (p == null) return;
        LinhagemRuntime.limpar(p.m_20148_());
        atualizar(p, rt(p));
        LinhagemRede.sync(p, dados(p), (byte) 0);
    }

    /**
     * Clears the tree. A respec event is posted only if nodes were unlocked, and a player without
     * a server-player reference only gets the data reset.
     */
    public static void resetTotal(StatsData d) {
        if (d == null) return;
        long antes = d.getRacialTree().desbloqueadas();
        int gasto = d.getRacialTree().gasto();
        d.getRacialTree().limpar();
        if (d.getPlayer() instanceof ServerPlayer p) {
            if (antes != 0L) eventoRespec(p, "reset", antes, gasto);
            LinhagemRuntime.limpar(p.m_20148_());
            atualizar(p, rt(p));
            LinhagemRede.sync(p, d, (byte) 0);
        }
    }

    /**
     * Tells every other passive of the player that node no went on cooldown; the passive on that
     * node is skipped.
     */
    static void emRecarga(ServerPlayer p, Jogador j, int no) {
        if (p == null || j == null) return;
        LivingEntity e = oponenteDaLuta(p, j);
        StatsData d = dados(p);
        long agora = agora(p);
        for (Passiva ps : j.ativas) {
            if (ps.no() == no) continue;
            try {
                ps.outraEmRecarga(new CtxServidor(p, d, j, ps, e, agora), no);
            } catch (RuntimeException ex) { falha(ps, ex); }
        }
    }

    /** Membros vivos da party no mesmo mundo e dentro do raio, com ou sem árvore. */
    static List<ServerPlayer> partyTodos(ServerPlayer p, double raio) {
        List<ServerPlayer> lista = new ArrayList<>();
        if (p == null) return lista;
        try {
            for (ServerPlayer m : PartyManager.getAllPartyMembers(p)) {
                if (m != p && m.m_6084_() && m.m_9236_() == p.m_9236_() && m.m_20270_(p) <= raio) lista.add(m);
            }
        } catch (RuntimeException ig) { /* sem party */ }
        return lista;
    }

    /** Membros vivos da party no mesmo mundo e dentro do raio, só os com árvore. */
    static List<ServerPlayer> partyPerto(ServerPlayer p, double raio) {
        List<ServerPlayer> lista = new ArrayList<>();
        try {
            for (ServerPlayer m : PartyManager.getAllPartyMembers(p)) {
                if (m != p && m.m_6084_() && m.m_9236_() == p.m_9236_() && m.m_20270_(p) <= raio
                        && comArvore(m) != null) lista.add(m);
            }
        } catch (RuntimeException ig) { /* sem party */ }
        return lista;
    }

    // ==================== SUSPENSÃO ====================

    public static boolean suspensa(ServerPlayer p) {
        if (p == null) return false;
        if (!SUSPENSOS.isEmpty() && SUSPENSOS.contains(p.m_20148_())) return true;
        if (!MUNDOS_SUSPENSOS.isEmpty()
                && MUNDOS_SUSPENSOS.contains(p.m_9236_().m_46472_().m_135782_().toString())) return true;
        if (!INSTANCIAS_SUSPENSAS.isEmpty()) {
            try {
                String inst = ChampionsInstanceService.instanceId(p);
                return inst != null && INSTANCIAS_SUSPENSAS.contains(inst);
            } catch (RuntimeException | LinkageError ig) {
                return false;
            }
        }
        return false;
    }

    /**
     * Updates the set and rebuilds the player only if their suspension actually changed.
     */
    public static void suspenderJogador(ServerPlayer p, boolean suspender) {
        if (p == null) return;
        if (suspender) SUSPENSOS.add(p.m_20148_());
        else SUSPENSOS.remove(p.m_20148_());
        reaplicarSuspensao(p);
    }

    /**
     * World keys are trimmed and lower-cased, so " Minecraft:Overworld " and "minecraft:overworld"
     * are the same key.
     */
    public static void suspenderMundo(String mundo, boolean suspender, MinecraftServer srv) {
        if (mundo == null || mundo.isBlank()) return;
        String chave = mundo.trim().toLowerCase(Locale.ROOT);
        if (suspender) MUNDOS_SUSPENSOS.add(chave);
        else MUNDOS_SUSPENSOS.remove(chave);
        if (srv != null) {
            for (ServerPlayer p : srv.m_6846_().m_11314_()) reaplicarSuspensao(p);
        }
    }

    /**
     * Instance ids are trimmed but keep their case.
     */
    public static void suspenderInstancia(String instancia, boolean suspender, MinecraftServer srv) {
        if (instancia == null || instancia.isBlank()) return;
        if (suspender) INSTANCIAS_SUSPENSAS.add(instancia.trim());
        else INSTANCIAS_SUSPENSAS.remove(instancia.trim());
        if (srv != null) {
            for (ServerPlayer p : srv.m_6846_().m_11314_()) reaplicarSuspensao(p);
        }
    }

    public static boolean jogadorSuspenso(ServerPlayer p) {
        return p != null && SUSPENSOS.contains(p.m_20148_());
    }

    public static boolean mundoSuspenso(String mundo) {
        return mundo != null && MUNDOS_SUSPENSOS.contains(mundo.trim().toLowerCase(Locale.ROOT));
    }

    public static boolean instanciaSuspensa(String instancia) {
        return instancia != null && INSTANCIAS_SUSPENSAS.contains(instancia.trim());
    }

    /**
     * Skips work when the runtime already matches. A player without a runtime is always rebuilt
     * and synced.
     */
    private static void reaplicarSuspensao(ServerPlayer p) {
        Jogador j = LinhagemRuntime.jogadorSeExiste(p.m_20148_());
        if (j != null && j.suspensa == suspensa(p)) return;
        atualizar(p, rt(p));
        LinhagemRede.sync(p, dados(p), (byte) 0);
    }

    /** Recarrega a config e atualiza todos os jogadores; devolve -1 se o JSON era inválido. */
    public static int recarregar(MinecraftServer srv) {
        boolean ok = LinhagemConfig.recarregar();
        int atualizados = 0;
        if (srv != null) {
            for (ServerPlayer p : srv.m_6846_().m_11314_()) {
                try {
                    atualizar(p, rt(p));
                    LinhagemRede.sync(p, dados(p), (byte) 0);
                    atualizados++;
                } catch (RuntimeException ex) {
                    falhaUmaVez("recarregar", ex);
                }
            }
        }
        LOG.info("[Linhagem] config recarregada ({}): {} jogador(es) atualizado(s)",
                ok ? "ok" : "JSON inválido, padrão do jar", atualizados);
        return ok ? atualizados : -1;
    }

    // ==================== EVENTOS PÚBLICOS ====================

    static void eventoAtivou(ServerPlayer p, int global, int modo, LivingEntity alvo) {
        if (p == null || modo != 0 && modo != 3) return;
        try {
            MinecraftForge.EVENT_BUS.post(new ChampionsLinhagemEvent.PassiveActivated(p,
                    LinhagemIds.texto(global / 20, global % 20), global, modo == 3 ? "salvou" : "ativou",
                    alvo == null ? null : alvo.m_20148_()));
        } catch (RuntimeException ex) {
            falhaUmaVez("evento ativou", ex);
        }
    }

    /**
     * Posts the public unlock event with the node's text id, global id, cost and origin.
     */
    static void eventoDesbloqueio(ServerPlayer p, int raca, int no, String origem) {
        try {
            MinecraftForge.EVENT_BUS.post(new ChampionsLinhagemEvent.NodeUnlocked(p, LinhagemIds.texto(raca, no),
                    LinhagemIds.global(raca, no), LinhagemArvore.custo(no), origem));
        } catch (RuntimeException ex) {
            falhaUmaVez("evento desbloqueio", ex);
        }
    }

    /**
     * A null origin is posted as an empty string.
     */
    static void eventoRespec(ServerPlayer p, String origem, long antes, int gasto) {
        try {
            MinecraftForge.EVENT_BUS.post(new ChampionsLinhagemEvent.Respec(p, origem == null ? "" : origem, antes, gasto));
        } catch (RuntimeException ex) {
            falhaUmaVez("evento respec", ex);
        }
    }

    /**
     * Runtime lookup that never creates one.
     */
    public static Jogador runtime(ServerPlayer p) {
        return p == null ? null : LinhagemRuntime.jogadorSeExiste(p.m_20148_());
    }

    /**
     * Runtime lookup that creates and fills one if missing.
     */
    public static Jogador runtimeOuNovo(ServerPlayer p) {
        return p == null ? null : rt(p);
    }

    /**
     * One rebuild and sync for the batch, then one telemetry entry and event for each of the 20
     * node bits set in nos.
     */
    public static void desbloqueouAdmin(ServerPlayer p, long nos, String origem) {
        if (p == null || nos == 0L) return;
        StatsData d = dados(p);
        int ra = LinhagemIds.racaDe(d);
        atualizar(p, rt(p));
        LinhagemRede.sync(p, d, (byte) 0);
        for (int no = 0; no < 20; no++) {
            if (!LinhagemArvore.tem(nos, no)) continue;
            LinhagemTelemetria.log(p, LinhagemIds.global(ra, no), null, false, "desbloqueou", origem, agora(p));
            eventoDesbloqueio(p, ra, no, origem);
        }
    }

    /**
     * Finds an online player by name, or returns null with no server or no name.
     */
    public static ServerPlayer porNome(String nome) {
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        return srv != null && nome != null ? srv.m_6846_().m_11255_(nome) : null;
    }
}
