/*
 * Runs a step-based weapon combat simulation (Mundo and Lutador, advanced by ArmasLogica) on top
 * of Minecraft server levels, keeping one MundoNivel per level in MUNDOS. At the end of each level
 * tick, tick copies entity state into fighters and runs ArmasLogica.tick once per
 * ChampionsCombatClock step. Each step's input comes from queued client packets, NPC AI or a
 * passive player's real block state. The resulting events are turned into damage, posture breaks,
 * scenes, Forge events and batched network packets, and positions, velocity and ki are written
 * back. Simulated projectiles get ArmasCrescente entities as mirrors. The flags dentroDoTick and
 * processandoEventos let the re-entrant hooks acertoExterno and aoQuebrar ignore effects the
 * service caused itself, and desligarTudo tears every level down when the config disables the
 * service, the data change or the server stops.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.api.combat.WeaponParryEvent;
import com.dragonminez.champions.api.combat.WeaponStyleChangeEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.logica.Acerto;
import com.dragonminez.champions.armas.logica.ArmasCadencia;
import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.ArmasOffenseLock;
import com.dragonminez.champions.armas.logica.Estilo;
import com.dragonminez.champions.armas.logica.Evento;
import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.logica.Projetil;
import com.dragonminez.champions.armas.rede.ArmasEntradaC2S;
import com.dragonminez.champions.armas.rede.ArmasEstadoS2C;
import com.dragonminez.champions.armas.rede.ArmasEventoS2C;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.MeleeCadence;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArmasServico {

    /**
     * Only static state and static methods; the class is never instantiated.
     */
    private ArmasServico() {}

    /**
     * Every processed event is passed to each listener here in processarEventos. Copy-on-write
     * lets ouvir add entries while that loop iterates without a ConcurrentModificationException.
     */
    static final List<ArmasOuvinte> OUVINTES = new CopyOnWriteArrayList<>();
    /**
     * When null, dano falls back to ChampionsCombatService.finisherHit. dano reads the field once
     * into a local, so one call uses a single value even if porta swaps it meanwhile.
     */
    static volatile ArmasPortaDano PORTA = null;

    /** Um IdentityHashMap: cada nível é chave pela identidade. */
    static final Map<ServerLevel, MundoNivel> MUNDOS = new IdentityHashMap<>();

    /** Mobs registrados por nível — {@link #registrarNpc}. */
    static final Map<ServerLevel, Set<LivingEntity>> NPCS = new IdentityHashMap<>();

    /**
     * Set only while tick runs the ArmasLogica.tick step loop. acertoExterno and aoQuebrar return
     * early while it holds, so hits and breaks the simulation produces are not fed back into it.
     */
    static boolean dentroDoTick    = false;
    /**
     * Same guard for the event phase, where dano and breakPosture may trigger external hooks that
     * call back into this service.
     */
    static boolean processandoEventos = false;
    /**
     * Checked by aoQuebrar together with the other two flags.
     */
    static boolean aplicandoPostura   = false;

    /** Raio da rede de estado. */
    static final double RAIO_REDE = 64.0D;

    /**
     * Locations already logged by aviso; because add returns false for repeats, each location logs
     * only its first failure for the life of the class.
     */
    private static final Set<String> AVISADOS = new HashSet<>();

    // =====================================================================
    // CONSULTAS
    // =====================================================================

    public static Lutador lutador(LivingEntity e) {
        // Null when the entity's level has no MundoNivel or the entity has no seat there.
        MundoNivel.Vaga v = vaga(e);
        return v == null ? null : v.L;
    }

    /**
     * <b>Esta</b> entidade é conduzida pelo serviço?
     */
    public static boolean dono(LivingEntity e) {
        // Null entities and client-side entities are never owned.
        if (e == null || e.m_9236_().m_5776_()) return false;
        // An existing seat answers with its ativo flag, which may lag eligibility changes until
        // the next atualizarVagas.
        MundoNivel.Vaga v = vaga(e);
        if (v != null) return v.ativo;
        // Sem vaga ainda: decide pela elegibilidade, sem criar lutador nesta consulta.
        return elegivel(e, ArmasDados.atual());
    }

    /**
     * O assento já deve estar livre?
     */
    public static boolean cedeAgora(LivingEntity e) {
        // Only owned entities can cede; an owned entity that is still eligible cedes at once.
        if (!dono(e)) return false;
        if (elegivel(e, ArmasDados.atual())) return true;
        // Otherwise it cedes only while its fighter is in a scene or in state 11.
        MundoNivel.Vaga v = vaga(e);
        return v != null && v.L != null && (v.L.cena != null || v.L.estado == 11);
    }

    public static boolean emCena(LivingEntity e) {
        MundoNivel.Vaga v = vaga(e);
        return v != null && v.L.cena != null;
    }

    /**
     * Adaptador de rede: "no passo seguinte aperte dash".
     */
    public static void aoDash(ServerPlayer p, boolean tras) {
        // The dash is not performed here. It is stored in dashPendente and consumed on the next
        // step by entradaDoPasso, where dashTras turns it backward by setting frente to -1.
        if (!ChampionsCombatEligibility.canAct(p)) return;
        if (ChampionsCombatEligibility.blocksDownedOffense(p)) return; // derrubado não ataca
        MundoNivel.Vaga v = vaga(p);
        if (v == null || !v.ativo) return;
        v.dashPendente = true;
        v.dashTras     = tras;
    }

    /**
     * Adaptador de rede: enfileira um {@code ArmasEntradaC2S} com o instante de recepção.
     */
    public static void aoEntrada(ServerPlayer p, ArmasEntradaC2S m, long chegouNs) {
        // Players who cannot act or are downed send nothing into the queue.
        if (!ChampionsCombatEligibility.canAct(p)) return;
        if (ChampionsCombatEligibility.blocksDownedOffense(p)) return; // derrubado não ataca.
        MundoNivel.Vaga v = vaga(p);
        // An eligible player without a seat gets one through garantir, so the first packet is not
        // dropped while waiting for atualizarVagas.
        if (v == null && p.m_9236_() instanceof ServerLevel nivel && elegivel(p, ArmasDados.atual())) {
            v = garantir(nivel, p);
        }
        if (v == null || !v.ativo) return;
        ArrayDeque<ArmasEntradas.Chegada> fila = v.entradas.fila;
        // The queue holds at most 32 arrivals; a 33rd packet before the steps drain it pushes out
        // the oldest one.
        if (fila.size() >= 32) fila.pollFirst(); // não cresce sem limite
        // A receive time of 0 is replaced by the current nanoTime, so ArmasEntradas always has a
        // timestamp to place the input within the tick span.
        fila.addLast(new ArmasEntradas.Chegada(m, chegouNs != 0 ? chegouNs : System.nanoTime()));
    }

    // =====================================================================
    // INTEGRAÇÃO
    // =====================================================================

    public static void ouvir(ArmasOuvinte o) { if (o != null) OUVINTES.add(o); }

    /** Porta de dano externa; sem ela o dano vai direto ao ChampionsCombatService. */
    public static void porta(ArmasPortaDano p) { PORTA = p; }

    /**
     * O defensor bloqueou ou aparou <b>em outro sistema</b>; o motor abre o contra-ataque.
     */
    public static void paradaExterna(LivingEntity def, LivingEntity atk, boolean perfeito) {
        // A downed defender, or a pair that canTarget rejects, opens no counter.
        if (ChampionsCombatEligibility.blocksDownedOffense(def)) return;
        if (!ChampionsCombatEligibility.canTarget(atk, def)) return;
        MundoNivel.Vaga d = vaga(def);
        if (d == null || !d.ativo) return;
        MundoNivel.Vaga a = vaga(atk);
        // mundo(def) is non-null here because vaga(def) already found a seat in it; an unmanaged
        // attacker is passed as a null fighter.
        ArmasLogica.abrirContra(mundo(def).M, d.L, a == null ? null : a.L, perfeito);
    }

    /**
     * Scratch objects reused by every acertoExterno call instead of allocating; each call
     * overwrites the fields it needs before handing them to ArmasLogica.
     */
    private static final Lutador   EXT_A = new Lutador();
    private static final Passo     EXT_P = new Passo();
    private static final Acerto    EXT_H = new Acerto();

    static final int BATIDA_PASSOS = 5;

    /**
     * Um acerto que deu em outro sistema passa pelo motor do defensor.
     * @return -1 se o defensor não é nosso.
     */
    public static int acertoExterno(LivingEntity def, LivingEntity atk, int peso, boolean ki) {
        // -1 is the "not ours" answer for null entities, client-side defenders, re-entrant calls,
        // rejected targets and defenders without an active seat.
        if (def == null || atk == null || def.m_9236_().m_5776_()) return -1;
        if (dentroDoTick || processandoEventos) return -1;
        if (!ChampionsCombatEligibility.canTarget(atk, def)) return -1;
        MundoNivel n = mundo(def);
        MundoNivel.Vaga v = vaga(def);
        if (n == null || v == null || !v.ativo) return -1;
        // A downed defender has its pending offense canceled first, but the incoming hit is still
        // applied.
        if (ChampionsCombatEligibility.blocksDownedOffense(def)) ArmasOffenseLock.cancel(n.M, v.L);

        MundoNivel.Vaga va = vaga(atk);
        // A managed attacker is passed as its own fighter; otherwise EXT_A stands in for it.
        Lutador A = va != null ? va.L : EXT_A;
        if (va == null) { // atacante não gerenciado: usa a posição dele
            // Only id (-1), position and yaw are refreshed; other EXT_A fields keep whatever
            // earlier calls left there.
            EXT_A.id = -1; EXT_A.x = atk.m_20185_(); EXT_A.y = atk.m_20186_(); EXT_A.z = atk.m_20189_();
            EXT_A.yaw = atk.m_146908_();
        }
        // Horizontal unit vector from attacker to defender: attacker at x=0,z=0 and defender at
        // x=3,z=4 give d=5, dx=0.6, dz=0.8. Two entities on the same column (d ≤ 1e-6) give a zero
        // vector.
        double dx = def.m_20185_() - atk.m_20185_(), dz = def.m_20189_() - atk.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        EXT_H.dx = d > 1e-6 ? dx / d : 0;  // de onde o golpe VEM
        EXT_H.dz = d > 1e-6 ? dz / d : 0;
        // Peso 1 ou mais reage; sem empurrão.
        EXT_P.reacao = peso >= 1 ? 1 : 0;
        EXT_P.empurra = 0;
        // A RuntimeException from the logic is logged once and reported as -1, the same answer as
        // an unmanaged defender.
        try {
            return ArmasLogica.acertoExterno(n.M, v.L, A, EXT_P, EXT_H);
        } catch (RuntimeException ex) { aviso("acertoExterno", ex); return -1; }
    }

    // =====================================================================
    // ESPELHOS
    // =====================================================================

    /** O espelho ainda é o de fato deste projétil? {@code !m_213877_()} não basta — pode ter sido substituído. */
    static boolean espelhoVivo(ArmasCrescente c) {
        // A mirror counts as live only if its own level's mirror array holds this exact object at
        // its index; replaced or cleared mirrors fail the identity test even if not yet removed.
        if (!(c.m_9236_() instanceof ServerLevel nivel)) return false;
        MundoNivel n = MUNDOS.get(nivel);
        return n != null && c.indice >= 0 && c.indice < n.espelhos.length && n.espelhos[c.indice] == c;
    }

    // =====================================================================
    // VAGAS E ESTILOS
    // =====================================================================

    static MundoNivel mundo(Entity e) {
        // Null for a null entity, a client level, or a level without a MundoNivel.
        return e == null || !(e.m_9236_() instanceof ServerLevel nivel) ? null : MUNDOS.get(nivel);
    }

    static MundoNivel.Vaga vaga(Entity e) {
        MundoNivel n = mundo(e);
        // Seats are keyed by the entity's numeric id.
        return n == null ? null : n.porEntidade.get(e.m_19879_());
    }

    /**
     * A entidade pode ser conduzida pelas armas? Jogador: estilo forçado, algum estilo que a
     * arma aceita, ou a arma-base. NPC: a tag de estilos.
     */
    static boolean elegivel(LivingEntity e, DadosArmas d) {
        // Checks run in order: able to act, service enabled for the entity, not suspended by
        // compat, then the player or NPC rule.
        if (!ChampionsCombatEligibility.canAct(e)) return false;
        if (!ArmasConfig.ligado(e)) return false;
        if (suspenso(e)) return false;
        if (e instanceof ServerPlayer p) {
            // A forced style makes the player eligible regardless of the held weapon.
            if (ArmasArma.estiloForcado(p) >= 0) return true;
            MundoNivel n = mundo(p);
            // The first of the player's styles whose mechanism the weapon accepts is enough;
            // styles that mecDe maps to -1 are skipped.
            for (int i : ArmasEstilosJogador.estilosDaLogica(p)) {
                int mec = mecDe(n, d, i);
                if (mec >= 0 && ArmasArma.aceita(mec, p)) return true;
            }
            // With no usable style, the player is eligible only if a base weapon supplies a style.
            return ArmasBase.escolher(p).estilo() >= 0; // sem nada: a arma-base comanda, se houver
        }
        // NPCs need npcStyles enabled in the server config and a dmz_armas_estilos entry of NBT
        // tag type 8, the string type.
        return ArmasConfig.servidor().npcStyles
                && e.getPersistentData().m_128425_("dmz_armas_estilos", 8);
    }

    /** Mecânica do estilo: do mundo, se existir; senão dos dados brutos. */
    static int mecDe(MundoNivel n, DadosArmas d, int estilo) {
        // With a live world, the style table already parsed in n.M is used; an index outside it
        // yields -1.
        if (n != null)
            return estilo >= 0 && estilo < n.M.estilos.size() ? n.M.estilos.get(estilo).mec : -1;
        // Without a world, the raw JSON is read: the style id at that index looks up an object
        // under "estilos".
        List<String> ids = d.estilosIds();
        if (estilo < 0 || estilo >= ids.size()) return -1;
        JsonObject e = d.estilos.getAsJsonObject("estilos").getAsJsonObject(ids.get(estilo));
        // A missing style object or missing "mecanica" key yields mechanism 0, not -1; otherwise
        // the name is looked up in K.MEC_NOMES.
        return e != null && e.has("mecanica") ? K.indice(K.MEC_NOMES, e.get("mecanica").getAsString()) : 0;
    }

    /** Consulta blindada: falha na integração não derruba o motor. */
    static boolean suspenso(LivingEntity e) {
        // A failing integration counts as "not suspended", so fighters keep running; the failure
        // is logged once.
        try { return ArmasCompat.suspenso(e); }
        catch (RuntimeException ex) { aviso("ArmasCompat.suspenso", ex); return false; }
    }

    /** Mesma blindagem para a política de entrada. */
    static boolean semEntrada(LivingEntity e) {
        // A failing check counts as "input allowed"; the failure is logged once.
        try { return ArmasCompat.semEntrada(e); }
        catch (RuntimeException ex) { aviso("ArmasCompat.semEntrada", ex); return false; }
    }

    /**
     * Creates the level's world with the current data if absent, then opens or promotes the
     * player's seat. Returns null if abrir opens nothing, so callers must check.
     */
    static MundoNivel.Vaga garantir(ServerLevel nivel, ServerPlayer p) {
        MundoNivel n = MUNDOS.computeIfAbsent(nivel, l -> new MundoNivel(l, ArmasDados.atual()));
        MundoNivel.Vaga v = n.porEntidade.get(p.m_19879_());
        int[] est = ArmasEstilosJogador.estilosDaLogica(p);
        if (v == null) {
            // A new seat is active from the start. A player with no styles is seated with style 0,
            // and a forced, new sync sets styles, weapon and guard at once.
            v = n.abrir(p, true, est.length > 0 ? est : new int[]{0}, false);
            if (v != null) sincronizarEstilos(n, v, p, true, true);
        } else if (!v.ativo) {
            promover(n, v, p, est);
        }
        return v;
    }

    /**
     * Pareia os estilos do {@link ArmasEstilosJogador} (a fonte) com a lógica.
     */
    static void sincronizarEstilos(MundoNivel n, MundoNivel.Vaga v, ServerPlayer p, boolean forcar, boolean novo) {
        Lutador L = v.L;
        Mundo M = n.M;
        // Unforced syncs wait while the fighter is busy (state not 0, mid-transition, or in a
        // scene), so style changes land only from idle.
        if (!forcar && (L.estado != 0
                     || L.transicaoAte > L.relogio || L.cena != null)) return;

        int forcado = ArmasArma.estiloForcado(p);
        // A forced style outside the world's style table is ignored, and the player's own list is
        // used instead.
        boolean forca = forcado >= 0 && forcado < M.estilos.size();
        int[] eq = forca ? new int[]{forcado} : ArmasEstilosJogador.estilosDaLogica(p);
        // The list given to the fighter is never empty; [0] stands in when the player has none.
        int[] est = eq.length > 0 ? eq : new int[]{0};
        int idx = -1;
        if (forca) {
            idx = 0;
        } else if (eq.length > 0) {
            // Starts at the player's preferred slot, clamped into range, and wraps. With 3 styles
            // and preference 2, it checks slots 2, 0, 1 and stops at the first whose mechanism the
            // weapon accepts.
            int pref = Math.max(0, Math.min(ArmasEstilosJogador.ativo(p), eq.length - 1));
            for (int k = 0; k < eq.length && idx < 0; k++) {      // preferido; senão cai pro próximo que a arma aceita
                int i = (pref + k) % eq.length;
                if (eq[i] < M.estilos.size() && ArmasArma.aceita(M.estilos.get(eq[i]).mec, p)) idx = i;
            }
        }

        // The base weapon is consulted only when no style slot could be chosen.
        ArmasBase.Escolha b = idx < 0 ? ArmasBase.escolher(p) : ArmasBase.Escolha.NENHUMA;
        // A base style index past the table is discarded, as if there were no base.
        if (b.estilo() >= M.estilos.size()) b = ArmasBase.Escolha.NENHUMA; // estilo fora da tabela
        // Reach comes from the base weapon only when it commands; otherwise it resets to 1.0.
        L.alcance = b.estilo() >= 0 ? b.alcance() : 1.0D;

        // A sync with nothing changed returns here and leaves the fighter untouched, so per-tick
        // calls from entrada are cheap.
        boolean mudou = novo || !Arrays.equals(L.estilos, est) || (idx >= 0 && L.estiloIdx != idx) || L.base != b.estilo();
        if (!mudou) return;

        // `novo`: não há estilo anterior a considerar.
        Estilo antes = novo ? null : ArmasLogica.estiloDe(M, L);
        // The previous Estilo was captured before these assignments, so aplicarEstilo can
        // transition from the old style.
        L.estilos = est;
        // Without a chosen slot, the current index is clamped to the new list: index 2 with a new
        // 2-style list becomes 1.
        if (idx >= 0) L.estiloIdx = idx;
        else          L.estiloIdx = Math.min(L.estiloIdx, est.length - 1);
        L.base = b.estilo();
        ArmasLogica.aplicarEstilo(M, L, antes);

        // Arma: da arma-base quando ela comanda; senão do item do jogador.
        int a = L.base >= 0 ? b.arma() : ArmasArma.armaDe(p);
        // -1 leaves the current weapon in place. A valid weapon also clears armaDepois, dropping
        // any pending weapon change.
        if (a >= 0) { L.arma = a; L.armaDepois = -1; }

        // A fighter idle in state 0 re-enters guard so the new style's guard takes effect.
        if (L.estado == 0) ArmasLogica.entrarGuarda(M, L);
    }

    /** A troca de estilo pode acontecer agora? */
    static boolean podeTrocar(MundoNivel n, MundoNivel.Vaga v, ServerPlayer p) {
        Lutador L = v.L;
        // Checks the style that follows in the cycle: with estilos [4,7] at index 1, the next
        // style is 4. That style must exist in the table and be accepted by the weapon.
        if (L.base >= 0) return false;                 // arma-base não troca
        if (L.estilos.length < 2) return false;        // só com mais de um estilo
        if (ArmasArma.trocaBloqueada(p)) return false;
        // O próximo estilo precisa ser aceito pela arma.
        int outro = L.estilos[(L.estiloIdx + 1) % L.estilos.length];
        return outro < n.M.estilos.size() && ArmasArma.aceita(n.M.estilos.get(outro).mec, p);
    }

    /**
     * Marks the seat active and forces a sync without novo, so the current style is passed to
     * aplicarEstilo as the previous one.
     */
    static void promover(MundoNivel n, MundoNivel.Vaga v, ServerPlayer p, int[] est) {
        v.ativo = true;
        sincronizarEstilos(n, v, p, true, false);
    }

    /**
     * A vaga continua na simulação, mas deixa de ser conduzida: entradas e estilos voltam ao padrão.
     */
    static void rebaixar(MundoNivel n, MundoNivel.Vaga v) {
        // Clears queued input, pending dash, held attack, swap flag and held-button state, so
        // nothing from driven mode leaks into passive mode.
        v.ativo = false;
        v.entradas.limpar();
        v.dashPendente = false;
        v.retido.clear();
        v.trocou = false;
        v.L.ent.segura = false; v.L.ent.guardaSegura = false;
        v.L.segurandoAtaque = false; v.L.ataqueAdiado = false; v.L.bufCmd = 0;
        // Announcing the empty id posts a WeaponStyleChangeEvent only if a style was in use.
        avisarEstilo(v, "", false);
        Lutador L = v.L;
        // A passive seat runs as a single style 0 with no base and reach 1.0.
        L.base   = -1; L.alcance = 1.0D;
        L.estilos = new int[]{0}; L.estiloIdx = 0;
        // Fighters outside states 0, 8 and 9 and not in a scene are put back in guard; scenes and
        // those states are left to finish on their own.
        if (L.estado != 0 && L.estado != 8
                && L.estado != 9 && L.cena == null) {
            ArmasLogica.entrarGuarda(n.M, L);
        }
        // Clients are told the entity left driven mode, and the sent markers are reset so the next
        // snapshot is sent in full.
        mandarSaiu(n, v);
    }

    /** Troca de equipamento: rebaixa quem deixou de ser elegível, ressincroniza os demais. */
    static void aoEquipar(ServerPlayer p) {
        // Only active seats react to equipment changes.
        MundoNivel n = mundo(p);
        MundoNivel.Vaga v = vaga(p);
        if (n == null || v == null || !v.ativo) return;
        // Unlike atualizarVagas, this demotes immediately even if the fighter is mid-attack.
        if (!elegivel(p, n.dados)) { rebaixar(n, v); return; }
        sincronizarEstilos(n, v, p, true, false);
    }

    /** Cancela a cena que envolva o lutador e remove os espelhos dos projéteis dele. */
    static void esquecerLutador(MundoNivel n, Lutador L) {
        // Only projectiles that are still active and owned by this fighter's id lose their
        // mirrors.
        ArmasCenaServidor.cancelarSe(n, L);
        for (int i = 0; i < n.espelhos.length; i++) {
            Projetil P = n.M.projeteis[i];
            if (!P.ativo || P.dono != L.id || n.espelhos[i] == null) continue;
            // The flag is set before discard so espelhos does not treat the removal as external
            // and end the projectile a second time.
            n.espelhos[i].removidaPeloServico = true;
            n.espelhos[i].m_146870_();
            n.espelhos[i] = null;
        }
    }

    static void atualizarVagas(MundoNivel n) {
        ServerLevel nivel = n.nivel;
        // Game time used for the silhouette timeout below.
        long t = n.tickJogo;

        // Jogadores: abre, promove ou rebaixa conforme a elegibilidade.
        for (ServerPlayer p : nivel.m_6907_()) {
            MundoNivel.Vaga v = n.porEntidade.get(p.m_19879_());
            boolean el = elegivel(p, n.dados);

            if (el) {
                if (v == null) {
                    // garantir opens the seat and syncs its styles.
                    garantir(nivel, p);
                } else if (v.ativo) {
                    // trocou is set when the swap gate demoted this seat earlier; regaining
                    // eligibility then restarts the combo, air index and rhythm level.
                    if (v.trocou) {
                        v.trocou = false; // combo do aparelho anterior é descartado
                        v.L.comboIdx = 0; v.L.arIdx = 0; v.L.ritmoNivel = 0;
                    }
                } else {
                    // A passive seat of a now eligible player is promoted.
                    promover(n, v, p, ArmasEstilosJogador.estilosDaLogica(p));
                }
                continue;
            }

            // An ineligible player with no seat, or only a passive one, needs nothing.
            if (v == null || !v.ativo) continue;
            Lutador L = v.L;
            // Ocupado: só rebaixa quando o golpe ou a cena terminar.
            boolean ocupado;
            // With the swap gate on, held input is dropped at once, and trocou marks the seat so
            // its combo resets if eligibility returns. ArmasCadencia decides whether the fighter
            // is still busy.
            if (MeleeCadence.swapGate()) {
                ArmasCadencia.largarNaTroca(n.M, L);
                v.entradas.limpar();
                v.retido.clear();
                v.trocou = true;
                ocupado = ArmasCadencia.segueAtivoNaTroca(L);
            } else {
                // Without the gate, states 1, 2 and 11 and scenes count as busy.
                ocupado = L.estado == 1 || L.estado == 2
                        || L.estado == 11 || L.cena != null;
            }
            // A busy fighter keeps its seat this tick unless it became suspended or unable to act;
            // the check repeats next tick.
            if (ocupado && !suspenso(p) && ChampionsCombatEligibility.canAct(p)) continue;
            rebaixar(n, v);
        }

        // NPCs registrados: abrem vaga quando há jogador por perto.
        Set<LivingEntity> npcs = NPCS.get(nivel);
        // Iterates a copy because dead entries are removed from the set inside the loop.
        if (npcs != null) {
            for (LivingEntity e : new ArrayList<>(npcs)) {
                // Removed, dead or relocated NPCs leave the registry.
                if (e.m_213877_() || !e.m_6084_() || e.m_9236_() != nivel) { npcs.remove(e); continue; }
                // A registered NPC gets an active seat only if it has none, can act, is not
                // suspended, and some player is within 48 blocks.
                if (!n.porEntidade.containsKey(e.m_19879_())
                        && ChampionsCombatEligibility.canAct(e) && !suspenso(e)
                        && nivel.m_45930_(e, 48.0D) != null) {
                    int[] est = ArmasNpc.estilos(e, n.M);
                    // A null style list from ArmasNpc means no usable styles, so no seat is
                    // opened.
                    if (est != null) {
                        MundoNivel.Vaga v = n.abrir(e, true, est, true);
                        if (v != null) {
                            // The new NPC fighter takes its style with no previous one and starts
                            // in guard.
                            ArmasLogica.aplicarEstilo(n.M, v.L, null);
                            ArmasLogica.entrarGuarda(n.M, v.L);
                        }
                    }
                }
            }
        }

        // Silhuetas: entidades vivas perto de lutadores ativos ou de projéteis.
        List<AABB> zonas = new ArrayList<>();
        // Active fighters' bounding boxes grown by 8 blocks define where bystanders are tracked.
        for (MundoNivel.Vaga v : n.vagas) if (v != null && v.ativo)
            zonas.add(v.e.m_20191_().m_82400_(8.0D));
        // Each active projectile adds a point box grown by 3 plus its radius; radius 0.5 gives a
        // 3.5-block reach.
        for (Projetil P : n.M.projeteis) if (P.ativo)
            zonas.add(new AABB(P.x, P.y, P.z, P.x, P.y, P.z).m_82400_(3.0D + P.raio));

        // Living, non-spectator entities other than armor stands are found in each zone.
        // Overlapping zones can list one entity twice; the second time it already has a seat and
        // is only refreshed.
        for (AABB z : zonas) for (LivingEntity e : nivel.m_6443_(LivingEntity.class, z,
                x -> x.m_6084_() && !x.m_5833_() && !(x instanceof ArmorStand))) {
            MundoNivel.Vaga v = n.porEntidade.get(e.m_19879_());
            // Being near activity keeps an existing seat alive.
            if (v != null) { v.ultimoAtivoPerto = t; continue; }
            if (!ChampionsCombatEligibility.canAct(e) || suspenso(e)) continue;
            // Bystanders get passive seats with style 0; the last flag is true for non-players.
            n.abrir(e, false, new int[]{0}, !(e instanceof Player));
        }

        // Closing pass over every seat, including seats just opened.
        for (MundoNivel.Vaga v : n.vagas) {
            if (v == null) continue;
            LivingEntity e = v.e;
            // Removed, dead, relocated, spectating or unable-to-act entities leave at once.
            // Passive seats go after more than 60 ticks without nearby activity; suspended
            // entities leave only when out of a scene.
            boolean sai = e.m_213877_() || !e.m_6084_() || e.m_9236_() != nivel || e.m_5833_()
                    || !ChampionsCombatEligibility.canAct(e)
                    || (!v.ativo && t - v.ultimoAtivoPerto > 60L)   // silhueta isolada por 3s sai
                    || (v.L.cena == null && suspenso(e));
            if (sai) fecharVaga(n, v);
        }
    }

    // =====================================================================
    // TICK
    // =====================================================================

    @SubscribeEvent
    public static void aoTickDoNivel(TickEvent.LevelTickEvent ev) {
        // Runs once per level tick, at END, on server levels only.
        if (ev.phase != TickEvent.Phase.END) return;
        if (ev.level.m_5776_()) return;
        if (!(ev.level instanceof ServerLevel nivel)) return;

        // With the service disabled, every world is torn down once, and later ticks only return.
        if (!ArmasConfig.servidor().enabled) {
            if (!MUNDOS.isEmpty()) desligarTudo();
            return;
        }

        MundoNivel n = MUNDOS.get(nivel);
        // A world is built lazily, only when the level holds an eligible player or a live
        // registered NPC with a player within 48 blocks.
        if (n == null) {
            // Só monta o mundo se houver quem precise dele.
            boolean algum = false;
            // ArmasDados.atual() is read directly because no MundoNivel exists yet to supply its
            // data.
            for (ServerPlayer p : nivel.m_6907_()) if (elegivel(p, ArmasDados.atual())) { algum = true; break; }
            if (!algum) {
                Set<LivingEntity> npcs = NPCS.get(nivel);
                if (npcs != null) for (LivingEntity e : npcs)
                    if (!e.m_213877_() && e.m_6084_() && e.m_9236_() == nivel
                            && nivel.m_45930_(e, 48.0D) != null) { algum = true; break; }
            }
            if (!algum) return;
            n = new MundoNivel(nivel, ArmasDados.atual());
            MUNDOS.put(nivel, n);
        }

        // A failing tick is logged once and swallowed, so the level keeps ticking and the
        // empty-world timer below still runs.
        try { tick(n); }
        catch (RuntimeException ex) { aviso("o tick das armas", ex); }

        // The empty timer is -1 while any seat exists. The first empty tick stamps the time; after
        // more than 200 empty ticks, mirrors are discarded and the world is dropped. Empty from
        // tick 1000 means removal at 1201.
        if (!n.vazio()) n.vazioDesde = -1L;
        else if (n.vazioDesde < 0) n.vazioDesde = n.tickJogo;
        else if (n.tickJogo - n.vazioDesde > 200L) { // ~10s vazio: solta espelhos e o mundo
            limparEspelhos(n);
            MUNDOS.remove(nivel);
        }
    }

    /**
     * Um tick deste serviço:
     *   1. valida as cenas e atualiza as vagas;
     *   2. entidade → lutador, para cada vaga;
     *   3. {@link ArmasLogica#tick} em {@code S} passos, com a entrada de cada passo;
     *   4. travas publicadas e eventos processados;
     *   5. lutador → entidade;
     *   6. espelhos e retratos.
     */
    static void tick(MundoNivel n) {
        // Game time of the level, used for timeouts and as the stamp on event packets.
        n.tickJogo = n.nivel.m_46467_();
        // Scenes are validated before seats change, so closing seats sees current scene state.
        ArmasCenaServidor.validar(n);
        atualizarVagas(n);
        // When no seat remains after the update, nothing is simulated this tick.
        if (n.vazio()) return;

        Mundo M = n.M;
        // PveCleave receives the world's parameter object every tick, before any step runs.
        PveCleave.applyWeapons(M.P);

        // Entity to fighter runs once per tick for every seat, active or passive, before any step.
        for (MundoNivel.Vaga v : n.vagas) if (v != null) entrada(n, v);

        // Scene target health is refreshed after entrada and before the steps consume it.
        vidasDaCena(n);

        // The number of steps and the nanosecond span they cover both come from
        // ChampionsCombatClock for this tick.
        int S = ChampionsCombatClock.steps();
        long iniNs = ChampionsCombatClock.spanStartNs();
        long fimNs = ChampionsCombatClock.spanEndNs();

        // The finally block clears the flag and resets passo to -1 even if a step throws; the
        // exception still reaches aoTickDoNivel.
        dentroDoTick = true;
        n.passos = S;
        try {
            for (int k = 0; k < S; k++) {
                n.passo = k;
                // Every seat's input for step k is written before ArmasLogica.tick advances the
                // whole world by that one step.
                for (MundoNivel.Vaga v : n.vagas) if (v != null) entradaDoPasso(n, v, k, S, iniNs, fimNs);
                ArmasLogica.tick(M);
            }
        } finally {
            dentroDoTick = false;
            n.passo = -1;
        }

        // Locks are published after the steps, measured from the end of the span.
        publicarTravas(n, fimNs);

        // Indexed by fighter id and filled during event processing, it lets saida write velocity
        // back onto active players who were hit this tick.
        boolean[] alvo = new boolean[64];
        processarEventos(n, alvo);

        // Write-back runs after events, so damage and teleports from events happen before
        // positions and velocity are applied.
        for (MundoNivel.Vaga v : n.vagas) if (v != null) saida(n, v, alvo[v.id]);

        // Mirrors and snapshots come last, so they reflect the final state of the tick.
        espelhos(n);
        retratos(n);
    }

    /** Entidade → lutador: posição, velocidade, chão, medidas, postura e ki, uma vez por tick. */
    static void entrada(MundoNivel n, MundoNivel.Vaga v) {
        Mundo M = n.M;
        LivingEntity e = v.e;
        Lutador L = v.L;
        boolean emCena = L.cena != null;
        // In a scene, position belongs to the logic and is not overwritten from the entity;
        // velocity is always copied.
        if (!emCena) { L.x = e.m_20185_(); L.y = e.m_20186_(); L.z = e.m_20189_(); }
        Vec3 dm = e.m_20184_();
        L.vx = dm.f_82479_; L.vy = dm.f_82480_; L.vz = dm.f_82481_;
        L.voando = ArmasArma.voando(e);
        // Ground is read only outside scenes and after semChaoAte. saida sets that to 3 ticks plus
        // latency in ticks after a landing the logic had not seen (120 ms gives round(2.4)=2, so 5
        // ticks). pousou fires only on the air-to-ground transition.
        if (!emCena && n.tickJogo >= v.semChaoAte) {
            boolean chao = e.m_20096_();
            if (chao) { if (!L.noChao) ArmasLogica.pousou(M, L); }
            else L.noChao = false;
        }
        // Passive seats follow the entity's yaw; active ones keep the yaw driven by input.
        if (!v.ativo) L.yaw = e.m_146908_();
        // Height is floored at 0.5. Width is divided by 0.6, so a 0.6-wide entity reads 1.0 and a
        // 1.2-wide one reads 2.0, also floored at 0.5.
        L.altura  = Math.max(0.5D, e.m_20206_());
        L.largura = Math.max(0.5D, e.m_20205_() / 0.6D);
        // An unforced sync every tick picks up style changes, skipped while the fighter is busy.
        if (v.ativo && e instanceof ServerPlayer sp) sincronizarEstilos(n, v, sp, false, false);
        // While no weapon change is pending (armaDepois < 0), the weapon follows the base weapon
        // or the held item.
        if (v.ativo && e instanceof Player && L.armaDepois < 0) {
            int a = L.base >= 0 ? ArmasArma.armaDoBase(e) : ArmasArma.armaDe(e);
            if (a >= 0) L.arma = a;
        }
        // Posture comes in as a fraction and is scaled to the fighter's posturaMax.
        if (ChampionsPostureService.isSupported(e))
            L.postura = ChampionsPostureService.percent(e).doubleValue() * L.posturaMax;
        if (e instanceof ServerPlayer p) {
            StatsData st = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (st != null) {
                double max = st.getMaxEnergy();
                L.kiMax = M.P.kiMax;
                // Ki is rescaled to the world's kiMax: kiMax 100 with 250 of 1000 energy gives 25.
                // A maximum energy of 0 gives 0.
                L.ki = max > 0.0D ? M.P.kiMax * st.getResources().getCurrentEnergy() / max : 0.0D;
            }
        }
        // Referência para detectar o que os passos mudaram.
        v.x0 = L.x; v.y0 = L.y; v.z0 = L.z;
        // These baselines let saida tell which velocity changes the steps made.
        v.vx0 = L.vx; v.vy0 = L.vy; v.vz0 = L.vz;
        // Baseline for the energy deduction in saida; only decreases are charged.
        v.ki0 = L.ki;
        // Evaluated once per tick; entradaDoPasso applies it on every step.
        v.semEntrada = semEntrada(e);
        // Without input, and also unable to act or downed, everything pending is dropped: queue,
        // dash, held attack, the entity's scene and its current offense.
        if (v.semEntrada && (!ChampionsCombatEligibility.canAct(e) || ChampionsCombatEligibility.blocksDownedOffense(e))) {
            v.entradas.limpar();
            v.dashPendente = false;
            v.retido.clear();
            if (L.cena != null) ArmasCenaServidor.cancelarSe(n, L);
            ArmasOffenseLock.cancel(M, L);
        }
    }

    /** Fase de entrada, uma vez por passo do Mundo. `k`/`S`/`iniNs`/`fimNs` posicionam o
     * passo dentro deste tick. */
    static void entradaDoPasso(MundoNivel n, MundoNivel.Vaga v, int k, int S, long iniNs, long fimNs) {
        Mundo M = n.M;
        LivingEntity e = v.e;
        Lutador L = v.L;
        if (v.ativo && e instanceof ServerPlayer p) {
            // The player's f_8943_ value, clamped to between 0 and ArmasPonte.compMaxMs() and used
            // in milliseconds; 180 with a cap of 150 gives 150.
            double comp = Math.max(0.0D, Math.min(p.f_8943_, ArmasPonte.compMaxMs()));
            // ArmasEntradas fills L.ent for step k from queued arrivals that fall in this step's
            // slice. The lambda lets it check podeTrocar at that exact step.
            v.entradas.passo(L.ent, M.agora, k, S, iniNs, fimNs, comp,
                    () -> podeTrocar(n, v, p));
            // The dash overrides queued input for this one step and is then cleared, so it fires
            // once.
            if (v.dashPendente) {
                L.ent.dash = true;
                if (v.dashTras) L.ent.frente = -1.0;
                v.dashPendente = false;
            }
            // Runs after the queue and dash, so it can hold back an attack they produced.
            reterAtaque(v, p, k, S, iniNs, fimNs);
        } else if (e instanceof ServerPlayer passivo) {
            // Players without driven mode only mirror their real block state.
            guardaPassiva(n, v, passivo);
        } else if (v.ativo) {
            // Active NPCs get their step input from ArmasNpc.
            ArmasNpc.pensar(n, v); // NPC não manda pacote: a IA preenche L.ent direto
        }
        if (v.semEntrada) {
            // Applied last, it overrides whatever the branches above wrote for this step.
            Lutador.Entrada I = L.ent;
            // Sem entrada: zera toda a intenção deste passo.
            I.ataque = false;
            // A held attack forced off is reported as released; if nothing was held, the previous
            // release flag is kept.
            I.soltouAtaque = !I.segura ? I.soltouAtaque : true;
            I.segura = false; I.guarda = false;
            I.dash = false; L.ataqueAdiado = false; I.troca = false; I.pulo = false;
            I.frente = 0; I.lado = 0;
        }
    }

    /**
     * Retém o ataque até o MeleeCadence liberar a fatia deste passo.
     */
    static void reterAtaque(MundoNivel.Vaga v, ServerPlayer p, int k, int S, long iniNs, long fimNs) {
        // Only acts when MeleeCadence's swap gate is on.
        if (!MeleeCadence.swapGate()) return;
        Lutador.Entrada I = v.L.ent;
        // Nothing to do without a new attack and without a held one.
        if (!I.ataque && !v.retido.holding()) return;
        MeleeCadence.Schedule s = MeleeCadence.existing(p.m_20148_());
        // No schedule means Long.MIN_VALUE, which never blocks.
        long livre = s == null ? Long.MIN_VALUE : s.dmzFreeMs();
        // Start of step k's slice: ini + (fim - ini)·k/S. A 50,000,000 ns span with S=5 and k=2
        // starts 20,000,000 ns in; Math.max guards S=0.
        long fatiaNs = iniNs + (long) ((double) (fimNs - iniNs) * k / Math.max(1, S));
        // retido decides whether the attack goes out now; the finisher flag is taken from retido
        // only when it does.
        boolean vai = v.retido.pass(I.ataque, I.finaliza,
                ChampionsCombatClock.msOf(fatiaNs), livre);
        I.ataque = vai; I.finaliza = vai && v.retido.finisher();
    }

    /** Publica no MeleeCadence até quando a arma de cada jogador trava. */
    static void publicarTravas(MundoNivel n, long fimNs) {
        // Only acts when the swap gate is on.
        if (!MeleeCadence.swapGate()) return;
        long fimMs = ChampionsCombatClock.msOf(fimNs);
        for (MundoNivel.Vaga v : n.vagas) {
            if (v == null || !v.ativo || !(v.e instanceof ServerPlayer p)) continue;
            double ms = ArmasCadencia.travaMs(v.L);
            // A lock of 0 or less, or NaN, publishes Long.MIN_VALUE (no lock). An infinite lock
            // becomes 150 ms past the span end; otherwise it is rounded up, so fimMs 1000 and 32.2
            // ms give 1033.
            long ate = !(ms > 0.0D) ? Long.MIN_VALUE : Double.isInfinite(ms)
                    ? fimMs + 150L : fimMs + (long) Math.ceil(ms);
            MeleeCadence.schedule(p.m_20148_()).weaponLock(ate);
        }
    }

    /** Jogador não conduzido: a guarda segue o bloqueio real dos stats. */
    static void guardaPassiva(MundoNivel n, MundoNivel.Vaga v, ServerPlayer p) {
        // Without stats, the passive input is left as it was.
        StatsData st = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (st == null) return;
        Lutador.Entrada I = v.L.ent;
        I.yaw = p.m_146908_();
        // The held guard follows isBlocking on every step.
        I.guardaSegura = st.getStatus().isBlocking();
        long t = st.getStatus().getLastBlockTime();
        // A fresh press is detected once per distinct lastBlockTime. It sets guarda and backdates
        // tGuarda by the clamped latency, so the logic times the guard from when the client
        // pressed it.
        if (t != v.blockVisto) {
            v.blockVisto = t;
            if (I.guardaSegura) { I.guarda = true; I.tGuarda = n.M.agora - Math.max(0.0D, Math.min(p.f_8943_, ArmasPonte.compMaxMs())); }
        }
    }

    /** A vida do alvo da cena vem da entidade, na escala do dano de finisher. */
    static void vidasDaCena(MundoNivel n) {
        // Only seats in a scene and in state 11 refresh their scene partner's health.
        for (MundoNivel.Vaga v : n.vagas) {
            if (v == null) continue;
            if (v.L.cena == null || v.L.estado != 11) continue;
            MundoNivel.Vaga d = n.vaga(v.L.cenaOutro);
            if (d == null) continue;
            // Health is scaled so one finisher hit of base damage equals 40 units, the same 40
            // dano divides by. A finisher of 5 against 20 health gives vida 160; the floor on base
            // avoids division by zero.
            double base = Math.max(1.0E-6D, ChampionsCombatService.finisherDamage(v.e, d.e));
            d.L.vida    = Math.max(0, d.e.m_21223_()) * 40.0F / base;
            // Maximum health is floored at 1 before scaling.
            d.L.vidaMax = Math.max(1, d.e.m_21233_()) * 40.0F / base;
        }
    }

    // =====================================================================
    // EVENTOS
    // =====================================================================

    static void processarEventos(MundoNivel n, boolean[] alvo) {
        // Events live in a 512-slot ring; with evN 1000 and 400 processed, processing skips ahead
        // to 488, losing the overwritten ones.
        Mundo M = n.M;
        // Atraso maior que o anel: pula o que já foi sobrescrito.
        if (M.evN - n.evProcessado > 512) n.evProcessado = M.evN - 512;

        // One batch per player, so each player gets at most one event packet per tick.
        Map<ServerPlayer, List<ArmasEventoS2C.Ev>> lotes = new HashMap<>();
        List<ServerPlayer> jogadores = n.nivel.m_6907_();

        // The finally block clears the flag even if an effect throws.
        processandoEventos = true;
        try {
            while (n.evProcessado < M.evN) {
                Evento e = M.evento(n.evProcessado);
                LivingEntity de   = n.entidade(e.de);
                LivingEntity para = n.entidade(e.para);
                // The target of each event is marked as hit for saida; type 15 marks the source
                // instead.
                if (e.para >= 0 && e.para < alvo.length) alvo[e.para] = true;
                if (e.tipo == 15 && e.de >= 0) alvo[e.de] = true;

                // Entity effects run before listeners and before the network copy, in ring order.
                efeitos(n, e, de, para);

                // Types 4 and 5 post WeaponParryEvent; type 5 is sent as the perfect flag.
                if ((e.tipo == 4 || e.tipo == 5) && de != null)
                    avisarParry(n, e, de, para);

                // A throwing listener is logged once per listener class and does not stop the
                // remaining listeners.
                for (ArmasOuvinte o : OUVINTES) try { o.evento(n.nivel, e, de, para); }
                    catch (RuntimeException ex) { aviso("ouvinte " + o.getClass().getName(), ex); }

                // Estes tipos não vão para os clientes.
                if (e.tipo != 38 && e.tipo != 39 && e.tipo != 40 && e.tipo != 41 && e.tipo != 50) {
                    // Fighter ids become entity ids (-1 when absent), doubles are narrowed to
                    // floats, and the step is sent as its index (-1 without one).
                    ArmasEventoS2C.Ev r = new ArmasEventoS2C.Ev(e.tipo, de == null ? -1 : de.m_19879_(),
                            para == null ? -1 : para.m_19879_(), (float) e.x, (float) e.y, (float) e.z,
                            (float) e.dx, (float) e.dy, (float) e.dz, e.classe, (float) e.valor,
                            e.passo == null ? -1 : e.passo.indice, e.janela, e.ponta, e.cleave > 0.0D);

                    // Só para quem está dentro do raio da rede.
                    for (ServerPlayer p : jogadores) {
                        // Recipients are chosen by horizontal distance only, within 64 blocks
                        // (squared 4096).
                        double dx = p.m_20185_() - e.x, dz = p.m_20189_() - e.z;
                        if (dx * dx + dz * dz <= 64.0D * 64.0D)
                            lotes.computeIfAbsent(p, k -> new ArrayList<>()).add(r);
                    }
                }
                // The counter advances after each event, so an event is not processed twice across
                // ticks.
                n.evProcessado++;
            }
        } finally {
            processandoEventos = false;
        }

        // Batches are sent after the whole ring is drained, stamped with the level's game time.
        for (Map.Entry<ServerPlayer, List<ArmasEventoS2C.Ev>> e : lotes.entrySet())
            ArmasRede.paraJogador(new ArmasEventoS2C(n.tickJogo, e.getValue()), e.getKey());
    }

    /**
     * Efeitos que dependem de entidade real.
     */
    static void efeitos(MundoNivel n, Evento e, LivingEntity de, LivingEntity para) {
        // Types 2 and 24 deal damage. Types 6 and 18 break a supported, unbroken posture. Type 7
        // deals damage and feeds its scene. Type 29 teleports a player to the logic position. Type
        // 38 opens a scene, types 39 to 41 feed one, and type 52 suppresses velocity write-back.
        switch (e.tipo) {
            case 2, 24 -> dano(de, para, e);
            case 6, 18 ->
                    { if (para != null && ChampionsPostureService.isSupported(para) && !ChampionsPostureService.isBroken(para)) ChampionsPostureService.breakPosture(para); }
            case 7  -> { dano(de, para, e); if (e.cena != null) ArmasCenaServidor.evento(n, e, de, para); }
            case 29 -> {
                Lutador D = n.M.lutador(e.de);
                if (de instanceof ServerPlayer p && D != null) CombatTeleport.move(p, D.x, D.y, D.z, (float) D.yaw);
            }
            case 38 -> ArmasCenaServidor.abrir(n, e, de, para);
            case 39, 40, 41
                    -> ArmasCenaServidor.evento(n, e, de, para);
            case 52 -> {
                MundoNivel.Vaga d = n.vaga(e.para);
                // saida compares semSaidaEm with the current tick and skips the velocity write for
                // this seat.
                if (d != null) d.semSaidaEm = n.tickJogo;
            }
            default -> {}
        }
    }

    /**
     * Dano pela porta externa; sem porta, pelo finisher do ChampionsCombatService.
     */
    static void dano(LivingEntity de, LivingEntity para, Evento e) {
        // No damage without both entities, with a non-positive value, or against a dead target.
        if (de == null || para == null || e.valor <= 0.0D || !para.m_6084_()) return;
        // Logic damage is expressed in units of 40; a value of 20 becomes 0.5 of a finisher hit.
        double fr = e.valor / 40.0D;
        ArmasPortaDano porta = PORTA;
        try {
            // Failures from either path are logged once and swallowed, so event processing
            // continues.
            if (porta != null) porta.acerto(de, para, fr, e);
            else ChampionsCombatService.finisherHit(de, para, fr);
        } catch (RuntimeException ex) { aviso("a porta de dano", ex); }
    }

    // =====================================================================
    // SAÍDA
    // =====================================================================

    static void saida(MundoNivel n, MundoNivel.Vaga v, boolean foiAlvo) {
        Lutador L = v.L;
        LivingEntity e = v.e;
        // Dead entities receive nothing back.
        if (!e.m_6084_()) return;
        boolean jogador = e instanceof ServerPlayer;
        boolean emCena = L.cena != null;

        // NPC positions are applied directly on the server.
        if (!jogador) { // NPC não tem rede de posição — aplica na hora
            double dx = L.x - e.m_20185_(), dy = L.y - e.m_20186_(), dz = L.z - e.m_20189_();
            // Offsets under 1e-4 blocks (squared 1e-8) are ignored.
            if (dx * dx + dy * dy + dz * dz > 1.0E-8D) {
                // In a scene, or with a horizontal gap over 1.5 blocks, the NPC is teleported;
                // otherwise it moves with collision.
                if (emCena || dx * dx + dz * dz > 1.5 * 1.5)         // em cena ou longe: teleporta
                    CombatTeleport.move(e, L.x, L.y, L.z);
                else
                    e.m_6478_(MoverType.SELF, new Vec3(dx, dy, dz));
            }
            // Yaw is copied to the entity's three rotation setters only for active or in-scene
            // fighters.
            if (v.ativo || emCena) {
                e.m_146922_((float) L.yaw); e.m_5616_((float) L.yaw); e.m_5618_((float) L.yaw);
            }
        }

        // Impulso: só quando os passos mudaram a velocidade.
        boolean mudou = v.semSaidaEm != n.tickJogo
                && (Math.abs(L.vx - v.vx0) > 1.0E-6 || Math.abs(L.vy - v.vy0) > 1.0E-6
                 || Math.abs(L.vz - v.vz0) > 1.0E-6);
        // Velocity is written only when the steps changed it, no type 52 event came this tick, the
        // fighter is out of a scene and the entity is not suspended. Active players qualify only
        // when hit this tick, since their own motion comes from the client.
        if (mudou && !emCena && (!jogador || !v.ativo || foiAlvo) && !ArmasCompat.suspenso(e)) {
            e.m_20334_(L.vx, L.vy, L.vz);
            e.f_19812_ = true;
            e.f_19864_ = true;
        }
        // Pouso: ignora o chão por alguns ticks, mais a latência do jogador.
        if (!L.noChao && e.m_20096_())
            v.semChaoAte = n.tickJogo + 3L
                    + (jogador ? Math.round(((ServerPlayer) e).f_8943_ / 50.0D) : 0L);

        // Ki gasto nos passos sai da energia do jogador.
        if (jogador && L.ki < v.ki0 - 1e-9) {
            // Ki spent is charged as energy: 10 of kiMax 100 with 1000 maximum energy removes 100.
            // Gains are never added back, and nothing is charged when m_7500_ holds.
            StatsData st = StatsProvider.get(StatsCapability.INSTANCE, (ServerPlayer) e).orElse(null);
            if (st != null && !((ServerPlayer) e).m_7500_())
                st.getResources().removeEnergy((float) ((v.ki0 - L.ki) / n.M.P.kiMax * st.getMaxEnergy()));
        }

        // The active style index is stored back on the player only when there is more than one
        // style.
        if (jogador && v.ativo && L.estilos.length > 1)
            ArmasEstilosJogador.definirAtivo((ServerPlayer) e, L.estiloIdx);

        // Posts WeaponStyleChangeEvent only when the style id changed, flagged as forced when a
        // forced style applies.
        if (v.ativo) avisarEstilo(v, idEmUso(n, L), jogador && ArmasArma.estiloForcado(e) >= 0);
    }

    // =====================================================================
    // ESPELHOS
    // =====================================================================

    static void espelhos(MundoNivel n) {
        Mundo M = n.M;
        // Mirror slots match projectile slots one to one.
        for (int i = 0; i < M.projeteis.length; i++) {
            Projetil P = M.projeteis[i];
            ArmasCrescente c = n.espelhos[i];

            // An inactive projectile loses its mirror, flagged first so the removal is not taken
            // as external.
            if (!P.ativo) {
                if (c != null) { c.removidaPeloServico = true; c.m_146870_(); n.espelhos[i] = null; }
                continue;
            }
            // A mirror of this generation removed by something other than the service ends its
            // projectile, with true as the second argument.
            if (c != null && c.m_213877_() && !c.removidaPeloServico && c.geracao == P.geracao) {
                // Removida por fora nesta geração: o projétil acaba junto.
                ArmasLogica.encerrarProjetil(M, P, true);
                n.espelhos[i] = null;
                continue;
            }

            // The swept segment ends at the logic position. It starts at the live mirror's
            // position, raised by the radius back to the center, or else at the position one tick
            // earlier, velocity times 50.
            Vec3 agora = new Vec3(P.x, P.y, P.z);
            // Anterior: o espelho vivo desta geração; sem ele, a velocidade × 50ms.
            Vec3 antes = c != null && !c.m_213877_() && c.geracao == P.geracao
                    ? new Vec3(c.m_20185_(), c.m_20186_() + P.raio, c.m_20189_())
                    : agora.m_82492_(P.vx * 50, P.vy * 50, P.vz * 50);
            // The owner is excluded from the block clip and lets the mirror skip the owner's ki
            // projectiles.
            LivingEntity dono = n.entidade(P.dono);

            // Blocks are checked along the segment; fluids are ignored.
            BlockHitResult bateu = n.nivel.m_45547_(new ClipContext(antes, agora,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dono));
            if (bateu.m_6662_() != HitResult.Type.BLOCK) {
                // Choque com projétil de ki de outro dono encerra os dois.
                boolean chocou = false;
                // Searches ki projectiles within radius plus 2 blocks, skipping mirrors, removed
                // ones and the owner's own. The first whose center lies within P.raio plus half
                // its size is discarded, and this projectile ends too.
                for (AbstractKiProjectile k : n.nivel.m_45976_(AbstractKiProjectile.class,
                        new AABB(agora, agora).m_82400_(P.raio + 2.0D))) {
                    if (k instanceof ArmasCrescente || k.m_213877_() || (dono != null && k.m_19749_() == dono)) continue;
                    if (k.m_20182_().m_82554_(agora) <= P.raio + k.getSize() * 0.5D) { k.m_146870_(); chocou = true; break; }
                }
                if (chocou) {
                    ArmasLogica.encerrarProjetil(M, P, true);
                    if (c != null) { c.removidaPeloServico = true; c.m_146870_(); n.espelhos[i] = null; }
                    continue;
                }
                // Sem registro, o projétil segue sem espelho.
                if (!ArmasRegistro.pronto()) continue;
                // A new mirror replaces a missing, removed or older-generation one, and the stale
                // live one is discarded first. Without a ready registry, the projectile runs on
                // with no mirror.
                if (c == null || c.m_213877_() || c.geracao != P.geracao) {
                    if (c != null && !c.m_213877_()) { c.removidaPeloServico = true; c.m_146870_(); }
                    c = new ArmasCrescente((EntityType<ArmasCrescente>) ArmasRegistro.CRESCENTE.get(), n.nivel);
                    c.indice = i;
                    c.geracao = P.geracao;
                    if (dono != null) c.m_5602_(dono);
                    // The visual kind is checked in order: 1 for a step id ending
                    // ".agulha.projetil", 2 when voltaEm ≥ 0, 3 when perfura > 0, else 0. The size
                    // is the diameter.
                    c.ajustar(P.nivel, P.passo != null && P.passo.id.endsWith(".agulha.projetil") ? 1
                            : P.voltaEm >= 0.0D ? 2 : P.perfura > 0 ? 3 : 0, (float) (P.raio * 2.0D));
                    // Placed at the body's base, radius below the center; logic velocity times 50
                    // gives the entity's velocity.
                    c.m_6034_(P.x, P.y - P.raio, P.z);
                    c.m_20334_(P.vx * 50.0D, P.vy * 50.0D, P.vz * 50.0D);
                    n.espelhos[i] = c;
                    n.nivel.m_7967_(c);
                    // A freshly spawned mirror already has its position, so the update below is
                    // skipped.
                    continue;
                }
                c.m_6034_(P.x, P.y - P.raio, P.z); // base do corpo, não o centro
                c.m_20334_(P.vx * 50.0D, P.vy * 50.0D, P.vz * 50.0D);
            } else {
                // A block hit ends the projectile with false and removes its mirror.
                ArmasLogica.encerrarProjetil(M, P, false);
                if (c != null) { c.removidaPeloServico = true; c.m_146870_(); n.espelhos[i] = null; }
            }
        }
    }

    static void limparEspelhos(MundoNivel n) {
        // Each mirror is flagged before discard, so espelhosVivo and espelhos treat it as the
        // service's own removal.
        for (int i = 0; i < n.espelhos.length; i++)
            if (n.espelhos[i] != null) { n.espelhos[i].removidaPeloServico = true; n.espelhos[i].m_146870_(); n.espelhos[i] = null; }
    }

    // =====================================================================
    // RETRATOS
    // =====================================================================

    /** Envia o estado quando mudou, e de lutadores ativos a cada 5 ticks. */
    static void retratos(MundoNivel n) {
        // Throttling uses ChampionsCombatClock ticks, not level game time.
        long agora = ChampionsCombatClock.ticks();
        for (MundoNivel.Vaga v : n.vagas) {
            if (v == null) continue;
            Lutador L = v.L;
            // A snapshot is due when the visual sequence, the state or the style index differs
            // from the last one sent.
            boolean mudou = L.vis.seq != v.visSeqEnviado
                    || L.estado != v.estadoEnviado || L.estiloIdx != v.estiloEnviado;
            // Unchanged passive seats send nothing; unchanged active ones resend every 5 clock
            // ticks.
            if (!mudou && (!v.ativo || (agora - v.retratoEm) < 5L)) continue;

            v.visSeqEnviado = L.vis.seq;
            v.estadoEnviado = L.estado;
            v.estiloEnviado = L.estiloIdx;
            v.retratoEm     = agora;

            // Carries the input queue's last processed sequence along with the fighter state.
            ArmasEstadoS2C m = ArmasEstadoS2C.de(v.e.m_19879_(), L, v.entradas.seqProcessada, n.dados);
            // The entity itself always receives it; others only within RAIO_REDE, measured in 3D
            // here rather than horizontally as for events.
            for (ServerPlayer p : n.nivel.m_6907_())
                if (p == v.e || p.m_20280_(v.e) <= RAIO_REDE * RAIO_REDE)
                    ArmasRede.paraJogador(m, p);
        }
    }

    static void mandarSaiu(MundoNivel n, MundoNivel.Vaga v) {
        // Same recipients as retratos: the entity itself and players within RAIO_REDE.
        ArmasEstadoS2C m = ArmasEstadoS2C.saiu(v.e.m_19879_());
        for (ServerPlayer p : n.nivel.m_6907_())
            if (p == v.e || p.m_20280_(v.e) <= RAIO_REDE * RAIO_REDE) ArmasRede.paraJogador(m, p);
        v.visSeqEnviado = -1; v.estadoEnviado = -1; // o próximo retrato tem de ir de novo
    }

    // =====================================================================
    // ENDEREÇOS
    // =====================================================================

    /** Fecha a vaga e avisa os clientes próximos da saída. */
    static void fecharVaga(MundoNivel n, MundoNivel.Vaga v) {
        // The seat is closed before the packet; a send failure is logged and does not undo the
        // close.
        n.fechar(v);
        try { mandarSaiu(n, v); }
        catch (RuntimeException ex) { aviso("mandarSaiu", ex); }
    }

    @SubscribeEvent
    public static void aoQuebrar(ChampionsPostureBreakEvent ev) {
        // Breaks raised by this service's own processing are ignored.
        if (dentroDoTick || processandoEventos || aplicandoPostura) return; // nosso
        MundoNivel n = mundo(ev.target());
        MundoNivel.Vaga v = vaga(ev.target());
        if (n == null || v == null) return;
        Lutador L = v.L;
        // States 9 and 12 and fighters in a scene do not react to external breaks.
        if (L.estado == 9 || L.estado == 12 || L.cena != null) return;
        MundoNivel.Vaga a = vaga(ev.attacker());
        // An unmanaged attacker is passed as a null fighter.
        ArmasLogica.quebrar(n.M, L, a == null ? null : a.L);
    }

    /** NPC com a tag de estilos entra no registro ao chegar ao nível. */
    @SubscribeEvent
    public static void aoEntrarNoNivel(EntityJoinLevelEvent ev) {
        // Only non-player living entities carrying the string tag are registered on the server.
        if (ev.getLevel().m_5776_()) return;
        if (!(ev.getLevel() instanceof ServerLevel)) return;
        if (!(ev.getEntity() instanceof LivingEntity e)) return;
        if (e instanceof Player || !e.getPersistentData().m_128425_("dmz_armas_estilos", 8)) return;
        registrarNpc(e);
    }

    /**
     * On leave, scenes involving the entity are canceled in its level.
     */
    @SubscribeEvent
    public static void aoSairDoNivel(EntityLeaveLevelEvent ev) {
        if (!(ev.getLevel() instanceof ServerLevel nivel)) return;
        if (!(ev.getEntity() instanceof LivingEntity e)) return;

        MundoNivel n0 = MUNDOS.get(nivel);
        if (n0 != null) {
            ArmasCenaServidor.cancelarEntidade(n0, e);
            MundoNivel.Vaga v = n0.porEntidade.get(e.m_19879_());
            // The seat closes only if it belongs to this exact entity object, not just the same
            // numeric id.
            if (v != null && v.e == e) fecharVaga(n0, v);
        }
        Set<LivingEntity> npcs = NPCS.get(nivel);
        // The entity also leaves the NPC registry of that level.
        if (npcs != null) npcs.remove(e);
    }

    /**
     * Viagem entre dimensões cancela a cena da entidade no nível de origem.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoViajarParaDimensao(EntityTravelToDimensionEvent ev) {
        // Runs at LOWEST priority and skips canceled travels, so only travels that go ahead cancel
        // scenes; the seat itself closes on leave.
        if (ev.isCanceled() || !(ev.getEntity() instanceof LivingEntity e)) return;
        if (!(e.m_9236_() instanceof ServerLevel nivel)) return;
        MundoNivel n = MUNDOS.get(nivel);
        if (n != null) ArmasCenaServidor.cancelarEntidade(n, e);
    }

    // =====================================================================
    // CICLO DE VIDA
    // =====================================================================

    /** Ao entrar, o jogador recebe a config e os estilos. */
    @SubscribeEvent
    public static void aoEntrar(PlayerEvent.PlayerLoggedInEvent ev) {
        // Config and styles are sent on login; the same pair is resent on each dimension change
        // below.
        if (ev.getEntity() instanceof ServerPlayer p) {
            ArmasConfig.enviar(p);
            ArmasEstilosJogador.enviar(p);
        }
    }

    /** Ao mudar de dimensão, reenvia a config e os estilos. */
    @SubscribeEvent
    public static void aoMudarDeDimensao(PlayerEvent.PlayerChangedDimensionEvent ev) {
        // Config and styles are resent after every dimension change.
        if (ev.getEntity() instanceof ServerPlayer p) {
            ArmasConfig.enviar(p);
            ArmasEstilosJogador.enviar(p);
        }
    }

    // =====================================================================
    // REGISTRO DE NPCS
    // =====================================================================

    /**
     * Registra (ou tira do registro) um NPC conforme a tag {@code dmz_armas_estilos} do
     * {@code getPersistentData()}. A vaga atual, fora de cena, é fechada para reabrir com os
     * estilos atuais.
     */
    public static void registrarNpc(LivingEntity e) {
        // Players, null entities and client levels are ignored.
        if (e == null || e instanceof Player || !(e.m_9236_() instanceof ServerLevel nivel)) return;
        MundoNivel n = MUNDOS.get(nivel);
        MundoNivel.Vaga v = n == null ? null : n.porEntidade.get(e.m_19879_());
        // A seat outside a scene is closed so it reopens with current styles, announcing no style
        // first if it was active. A seat in a scene is kept.
        if (v != null && v.L.cena == null) {
            if (v.ativo) avisarEstilo(v, "", false);
            fecharVaga(n, v);
        }
        // Weak keys, so unloaded NPCs do not stay referenced; without the tag, the NPC is dropped
        // from its level's set.
        if (e.getPersistentData().m_128425_("dmz_armas_estilos", 8))
            NPCS.computeIfAbsent(nivel, k -> Collections.newSetFromMap(new WeakHashMap<>())).add(e);
        else {
            Set<LivingEntity> s = NPCS.get(nivel);
            if (s != null) s.remove(e);
        }
    }

    // =====================================================================
    // DADOS, DESLIGAR, PARAR
    // =====================================================================

    @SubscribeEvent
    public static void aoParar(ServerStoppingEvent ev) { desligarTudo(); NPCS.clear(); }

    /** Dados novos: desliga os mundos, que renascem com eles. */
    static void dadosMudaram(DadosArmas d) { ArmasDados.definir(d); desligarTudo(); }

    /**
     * Also reached from aoParar and dadosMudaram; dadosMudaram installs the new data first, so
     * lazily rebuilt worlds use it.
     */
    public static void desligarTudo() {
        try {
            // Iterates a copy; the finally block empties MUNDOS even if a level's teardown throws.
            for (MundoNivel n : new ArrayList<>(MUNDOS.values())) desligarNivel(n);
        } finally {
            MUNDOS.clear();
        }
    }

    /** Fecha cenas, vagas e espelhos do nível; cada etapa isolada em try/catch. */
    static void desligarNivel(MundoNivel n) {
        // Iterates a copy of the scene keys because fechar removes entries; each scene fails on
        // its own without stopping the rest.
        for (Integer atk : new ArrayList<>(n.cenas.keySet())) {
            try { ArmasCenaServidor.fechar(n, atk, true); }
            catch (RuntimeException ex) { aviso("desligarCena", ex); }
        }
        // Active seats announce "no style" before closing, and every seat sends a leave packet.
        for (MundoNivel.Vaga v : n.vagas) if (v != null) {
            if (v.ativo) avisarEstilo(v, "", false);
            fecharVaga(n, v);
        }
        try { limparEspelhos(n); }
        catch (RuntimeException ex) { aviso("limparEspelhos", ex); }
    }

    // =====================================================================
    // AVISO DE ESTILO EM USO (WeaponStyleChangeEvent)
    // =====================================================================

    /** O id do estilo em uso agora em {@code L}, ou {@code ""}. Falhas viram {@code ""}. */
    static String idEmUso(MundoNivel n, Lutador L) {
        // Returns "" for a missing style or missing id; exceptions are swallowed without logging.
        try {
            Estilo S = ArmasLogica.estiloDe(n.M, L);
            return S == null || S.id == null ? "" : S.id;
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /**
     * Emite o {@code WeaponStyleChangeEvent} só quando o estilo em uso mudou.
     */
    private static void avisarEstilo(MundoNivel.Vaga v, String agora, boolean forcado) {
        // A null previous id counts as "", so nothing is posted for repeats. The id is stored
        // before posting, so a failing post is not retried for the same change.
        String antes = v.estiloEmUso == null ? "" : v.estiloEmUso;
        if (antes.equals(agora)) return;
        v.estiloEmUso = agora;
        try { MinecraftForge.EVENT_BUS.post(new WeaponStyleChangeEvent(v.e, antes, agora, forcado)); }
        catch (RuntimeException ex) { aviso("WeaponStyleChangeEvent", ex); }
    }

    /** Emite o {@code WeaponParryEvent} com o estilo de quem aparou. */
    private static void avisarParry(MundoNivel n, Evento e,
                                    LivingEntity defensor, LivingEntity atacante) {
        // The style reported is that of the event's source, the one who parried; an inactive or
        // missing seat reports "".
        MundoNivel.Vaga d = n.vaga(e.de);      // quem aparou
        String estilo = d == null || !d.ativo ? "" : idEmUso(n, d.L);
        try {
            MinecraftForge.EVENT_BUS.post(new WeaponParryEvent(defensor, atacante,
                    e.tipo == 5, estilo));
        } catch (RuntimeException ex) { aviso("WeaponParryEvent", ex); }
    }

    // =====================================================================
    // OUTRAS CONSULTAS
    // =====================================================================

    /** A vaga existe e está ativa agora. */
    public static boolean ativo(LivingEntity e) { MundoNivel.Vaga v = vaga(e); return v != null && v.ativo; }

    /**
     * O id do estilo em uso agora em {@code e}, ou {@code ""} se não é conduzido.
     */
    public static String estiloEmUso(LivingEntity e) {
        // "" whenever the entity has no world, no seat or only a passive seat.
        MundoNivel n = mundo(e);
        MundoNivel.Vaga v = vaga(e);
        return n == null || v == null || !v.ativo ? "" : idEmUso(n, v.L);
    }

    /** Registra a falha uma única vez por local. */
    static void aviso(String de, RuntimeException ex) {
        // Only the first failure per location is logged, with its stack trace; later ones are
        // silent.
        if (AVISADOS.add(de))
            LogUtils.getLogger().warn("[armas] {} falhou: {}", de, ex.toString(), ex);
    }
}
