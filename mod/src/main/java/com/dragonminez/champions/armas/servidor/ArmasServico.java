/*
 * Connects the per-level weapon logic to live entities on the server. At the END phase of each
 * server level tick, a MundoNivel is created on demand, once an eligible player or a registered
 * NPC near a player exists. The tick refreshes the slots (vagas) and copies entity state into each
 * Lutador. It then runs ChampionsCombatClock.steps() logic steps, feeding per-step input before
 * each one. Afterwards it turns logic events into damage, posture, teleport, scene effects and
 * network packets, writes position, velocity and ki back, keeps projectile mirror entities in step
 * and sends state snapshots. The static maps MUNDOS and NPCS are keyed by level identity, and the
 * flags dentroDoTick and processandoEventos stop external hits and posture breaks from re-entering
 * while steps or events run. A world is dropped after more than 200 empty ticks, on level unload,
 * on server stop, when the config is disabled or when new data arrives.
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
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.combat.MeleeCadence;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.lutadivina.LutaDivinaMotor;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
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

/**
 * A ponte no servidor entre a logica das armas e as entidades do Minecraft.
 *
 * <p>Cada nivel onde alguem combate ganha o seu {@code MundoNivel}, com o seu {@link Mundo}, ticado no fim do tick do
 * nivel: le as entidades, roda os passos da logica, aplica os eventos e devolve posicao, velocidade e estado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArmasServico {

    /**
     * Only static members are used; no instance is ever created.
     */
    private ArmasServico() {
    }

    /** Ouvintes dos eventos da logica. */
    static final List<ArmasOuvinte> OUVINTES = new CopyOnWriteArrayList<>();
    /** Porta de dano externa; sem ela o dano cai no {@code finisherHit}. */
    static volatile ArmasPortaDano PORTA;

    /** Um mundo de armas por nivel. */
    static final Map<ServerLevel, MundoNivel> MUNDOS = new IdentityHashMap<>();
    /** NPCs registrados com estilos, por nivel. */
    static final Map<ServerLevel, Set<LivingEntity>> NPCS = new IdentityHashMap<>();

    /** Verdadeiro enquanto os passos da logica rodam. */
    static boolean dentroDoTick;

    /** Verdadeiro enquanto os eventos do tick sao aplicados. */
    static boolean processandoEventos;

    /** Evita reentrar pela quebra de postura enquanto ela e aplicada. */
    static boolean aplicandoPostura;

    /** Raio de envio dos pacotes aos jogadores. */
    static final double RAIO_REDE = 64.0;

    /** Cada falha e avisada no log uma vez so. */
    private static final Set<String> AVISADOS = new HashSet<>();

    // --- soberania e adocao --------------------------------------------------------------------------------------

    /** O lutador da vaga desta entidade, ou {@code null}. */
    public static Lutador lutador(LivingEntity e) {
        // The lookup goes through the entity's level world and then its numeric id, so the result
        // is null when the level has no world or the entity has no slot.
        MundoNivel.Vaga v = vaga(e);
        return v == null ? null : v.L;
    }

    /** Se o servico responde por esta entidade: vaga ativa ou, sem vaga, elegivel. */
    public static boolean dono(LivingEntity e) {
        // Null entities and entities whose e.m_9236_().m_5776_() is true never belong to the
        // service. An existing slot answers by its active flag alone, even if the entity is no
        // longer eligible. Only without a slot does eligibility against the current data decide.
        if (e == null || e.m_9236_().m_5776_()) return false;
        MundoNivel.Vaga v = vaga(e);
        if (v != null) return v.ativo;
        return elegivel(e, ArmasDados.atual());
    }

    /** Se o combate normal deve ceder agora para o servico. */
    public static boolean cedeAgora(LivingEntity e) {
        // Ownership is needed but not enough. An owner that is still eligible yields at once. An
        // owner that is no longer eligible yields only while its fighter holds a scene or sits in
        // estado 11.
        if (!dono(e)) return false;
        if (elegivel(e, ArmasDados.atual())) return true;
        MundoNivel.Vaga v = vaga(e);
        return v != null && v.L != null && (v.L.cena != null || v.L.estado == 11);
    }

    /** Se a entidade esta numa cena. */
    public static boolean emCena(LivingEntity e) {
        // Without a slot the answer is false; with one, it depends only on the fighter holding a
        // scene reference.
        MundoNivel.Vaga v = vaga(e);
        return v != null && v.L.cena != null;
    }

    /** Dash vindo do jogador; vale no proximo passo da vaga ativa. */
    public static void aoDash(ServerPlayer p, boolean tras) {
        // Players who cannot act, or whose downed state blocks offense, are dropped before any
        // slot lookup.
        if (!ChampionsCombatEligibility.canAct(p) || ChampionsCombatEligibility.blocksDownedOffense(p)) return;
        MundoNivel.Vaga v = vaga(p);
        if (v == null || !v.ativo) return;
        // The dash is only flagged here. entradaDoPasso injects it into the next step and then
        // clears it, so a second dash before that step just overwrites the direction.
        v.dashPendente = true;
        v.dashTras = tras;
    }

    /**
     * Chegada de entrada da rede. Se o jogador ainda nao tem vaga e e elegivel, ela e aberta aqui. Sem carimbo do
     * cliente usa {@code System.nanoTime()}.
     */
    public static void aoEntrada(ServerPlayer p, ArmasEntradaC2S c, long agoraCliente) {
        // The same gate as aoDash; input from a player who cannot act is discarded, not queued.
        if (!ChampionsCombatEligibility.canAct(p) || ChampionsCombatEligibility.blocksDownedOffense(p)) return;
        MundoNivel.Vaga v = vaga(p);
        // A newly eligible player gets a slot on their first packet, so that packet is queued
        // rather than lost; garantir also promotes a passive slot it finds.
        if (v == null && p.m_9236_() instanceof ServerLevel nivel && elegivel(p, ArmasDados.atual())) {
            v = garantir(nivel, p);
        }
        // Passive or missing slots drop the input.
        if (v == null || !v.ativo) return;
        // Fila limitada: a chegada mais antiga sai quando enche.
        ArrayDeque<ArmasEntradas.Chegada> fila = v.entradas.fila;
        // The queue holds at most 32 arrivals. At 32, the oldest is removed before the new one is
        // appended, so a burst of 40 packets leaves only the newest 32.
        if (fila.size() >= 32) fila.pollFirst();
        // A client timestamp of 0 is treated as absent and replaced by the server's
        // System.nanoTime().
        fila.addLast(new ArmasEntradas.Chegada(c, agoraCliente != 0L ? agoraCliente : System.nanoTime()));

        // Input with flag 1 set is also reported as an "ataque" action to the public boss
        // encounter, but only while the boss key is on.
        if (c.tem(1) && BossesChave.ligada()) EncontroPublico.acaoJogador(p, "ataque");
    }

    // --- ganchos finos -------------------------------------------------------------------------------------------

    public static void ouvir(ArmasOuvinte o) {
        // Null listeners are ignored. The copy-on-write list lets processarEventos iterate while
        // listeners are added.
        if (o != null) OUVINTES.add(o);
    }

    /**
     * Replaces any earlier port. Passing null makes dano fall back to
     * ChampionsCombatService.finisherHit. The field is volatile, so the tick thread reads the
     * latest assignment.
     */
    public static void porta(ArmasPortaDano p) {
        PORTA = p;
    }

    /** Abre o contra-ataque do alvo diante de um ataque de fora. */
    public static void paradaExterna(LivingEntity alvo, LivingEntity alie, boolean reversao) {
        // Three gates: the target must not be downed-blocked, the attacker must be allowed to
        // target it, and the target must hold an active slot.
        if (ChampionsCombatEligibility.blocksDownedOffense(alvo)) return;
        if (!ChampionsCombatEligibility.canTarget(alie, alvo)) return;
        MundoNivel.Vaga v = vaga(alvo);
        if (v == null || !v.ativo) return;
        // cfg is non-null here because vaga(alvo) already found a slot through the same level
        // lookup. The attacker needs no slot; without one, abrirContra gets a null opposing
        // fighter.
        MundoNivel cfg = mundo(alvo);
        MundoNivel.Vaga av = vaga(alie);
        ArmasLogica.abrirContra(cfg.M, v.L, av == null ? null : av.L, reversao);
    }

    // --- montagens reutilizadas pelo acerto externo ----------------------------------------------------------------

    private static final Lutador EXT_A = new Lutador();
    /**
     * Scratch objects shared by every acertoExterno call instead of fresh allocations; each call
     * overwrites the fields it uses, so they only ever hold the latest call's values.
     */
    private static final Passo EXT_P = new Passo();
    private static final Acerto EXT_H = new Acerto();
    static final int BATIDA_PASSOS = 5;

    /** Acerto vindo de fora da logica; devolve -1 quando o servico nao responde por ele. */
    public static int acertoExterno(LivingEntity carrasco, LivingEntity vitima, int empurrarTipo, boolean empurrarEhLinear) {
        // -1 means the service does not handle this hit, and the caller falls back to its own
        // path.
        if (carrasco == null || vitima == null || carrasco.m_9236_().m_5776_()) return -1;
        // Nada de acerto aninhado dentro do proprio tick ou dos eventos.
        if (dentroDoTick || processandoEventos) return -1;
        // canTarget is asked with the victim first and the attacker second.
        if (!ChampionsCombatEligibility.canTarget(vitima, carrasco)) return -1;
        MundoNivel cfg = mundo(carrasco);
        MundoNivel.Vaga cv = vaga(carrasco);
        // Only the attacker must hold an active slot; the victim may have any slot or none.
        if (cfg == null || cv == null || !cv.ativo) return -1;
        // A downed attacker's pending offense is cancelled through ArmasOffenseLock, but the hit
        // is still computed below.
        if (ChampionsCombatEligibility.blocksDownedOffense(carrasco)) {
            ArmasOffenseLock.cancel(cfg.M, cv.L);
        }
        // A victim without a slot is stood in for by EXT_A: id -1, plus the victim's current
        // position and yaw.
        MundoNivel.Vaga vv = vaga(vitima);
        Lutador aln = vv != null ? vv.L : EXT_A;
        if (vv == null) {
            EXT_A.id = -1; EXT_A.x = vitima.m_20185_(); EXT_A.y = vitima.m_20186_();
            EXT_A.z = vitima.m_20189_(); EXT_A.yaw = vitima.m_146908_();
        }
        // The npc flag of the scratch victim is true for any non-player.
        if (vv == null) EXT_A.npc = !(vitima instanceof Player);
        // Unit horizontal vector from victim to attacker. For example, the attacker 3 blocks
        // further along x and 4 along z gives n = 5 and direction (0.6, 0.8).
        double dx = carrasco.m_20185_() - vitima.m_20185_(), dz = carrasco.m_20189_() - vitima.m_20189_();
        double n = Math.sqrt(dx * dx + dz * dz);
        // When both stand within 1e-6 horizontally, the direction is zero rather than a division
        // by a near-zero length.
        EXT_H.dx = n > 1e-6 ? dx / n : 0; EXT_H.dz = n > 1e-6 ? dz / n : 0;
        // Any push type of 1 or more maps to reaction 1, anything lower to 0. Push strength is
        // reset to 0 on each call.
        EXT_P.reacao = empurrarTipo >= 1 ? 1 : 0;
        EXT_P.empurra = 0;
        // An exception from the logic is logged once per site and reported as -1, the same result
        // as "not handled".
        try { return ArmasLogica.acertoExterno(cfg.M, cv.L, aln, EXT_P, EXT_H); }
        catch (RuntimeException e) { aviso("acertoExterno", e); return -1; }
    }

    // ------------------------------------------------------------------------------------------------------------

    /** Se este espelho ainda e o registrado no seu indice. */
    static boolean espelhoVivo(ArmasCrescente c) {
        // A mirror is live only while its level still has a world and the slot at its index is
        // this exact instance. A replaced or cleared slot, or an index outside the array, makes it
        // stale.
        if (!(c.m_9236_() instanceof ServerLevel nivel)) return false;
        MundoNivel cfg = MUNDOS.get(nivel);
        return cfg != null && c.indice >= 0 && c.indice < cfg.espelhos.length && cfg.espelhos[c.indice] == c;
    }

    /**
     * Null for null entities and for entities outside a ServerLevel. Otherwise the world is looked
     * up by level identity.
     */
    static MundoNivel mundo(Entity e) {
        return e == null || !(e.m_9236_() instanceof ServerLevel n) ? null : MUNDOS.get(n);
    }

    static MundoNivel.Vaga vaga(Entity e) {
        // Slots are keyed by the entity's numeric id (m_19879_), not by the entity object.
        MundoNivel cfg = mundo(e);
        return cfg == null ? null : cfg.porEntidade.get(e.m_19879_());
    }

    /** Quem pode ter uma vaga ativa de combate. */
    static boolean elegivel(LivingEntity e, DadosArmas dados) {
        // Checked in order: able to act, weapons config on for the entity, not suspended. Any
        // failure makes the entity ineligible.
        if (!ChampionsCombatEligibility.canAct(e)) return false;
        if (!ArmasConfig.ligado(e)) return false;
        if (suspenso(e)) return false;
        if (e instanceof ServerPlayer p) {
            // A weapon-forced style qualifies at once, whatever the roster holds.
            if (ArmasArma.estiloForcado(p) >= 0) return true;
            MundoNivel cfg = mundo(p);
            int[] ids = ArmasEstilosJogador.estilosDaLogica(p);
            for (int id : ids) {
                // cfg may be null here; mecDe then reads the mechanic from the JSON data instead
                // of the compiled world.
                int mec = mecDe(cfg, dados, id);
                if (mec >= 0 && ArmasArma.aceita(mec, p)) return true;
            }
            // With no accepted roster style, a base choice with a style index of 0 or more still
            // qualifies.
            return ArmasBase.escolher(p).estilo() >= 0;
        }
        // Non-players qualify only when the server enables NPC styles and their persistent data
        // has dmz_armas_estilos as tag type 8, a string in NBT.
        return ArmasConfig.servidor().npcStyles && e.getPersistentData().m_128425_("dmz_armas_estilos", 8);
    }

    /** Mecanica do estilo no indice; sem mundo, lida direto do json. */
    static int mecDe(MundoNivel cfg, DadosArmas dados, int idx) {
        // With a world, the index is read from its compiled style list; an index outside that list
        // gives -1.
        if (cfg != null) return idx >= 0 && idx < cfg.M.estilos.size() ? cfg.M.estilos.get(idx).mec : -1;
        // Without a world, an index outside the JSON ids gives -1. A style with no "mecanica" key
        // gives mechanic 0. Otherwise K.indice maps the name to its index in K.MEC_NOMES.
        List<String> ids = dados.estilosIds();
        if (idx < 0 || idx >= ids.size()) return -1;
        JsonObject o = dados.estilos.getAsJsonObject("estilos").getAsJsonObject(ids.get(idx));
        return o == null || !o.has("mecanica") ? 0 : K.indice(K.MEC_NOMES, o.get("mecanica").getAsString());
    }

    static boolean suspenso(LivingEntity e) {
        // A compat failure is logged once and counted as not suspended, so an exception here
        // cannot keep an entity out of combat.
        try { return ArmasCompat.suspenso(e); } catch (RuntimeException t) { aviso("ArmasCompat.suspenso", t); return false; }
    }

    static boolean semEntrada(LivingEntity e) {
        // A compat failure is logged once and counted as input allowed.
        try { return ArmasCompat.semEntrada(e); } catch (RuntimeException t) { aviso("ArmasCompat.semEntrada", t); return false; }
    }

    static MundoNivel.Vaga garantir(ServerLevel nivel, ServerPlayer p) {
        // Creates the level world on demand with the current data; a later call on the same level
        // reuses it.
        MundoNivel cfg = MUNDOS.computeIfAbsent(nivel, n -> new MundoNivel(n, ArmasDados.atual()));
        MundoNivel.Vaga v = cfg.porEntidade.get(p.m_19879_());
        int[] ids = ArmasEstilosJogador.estilosDaLogica(p);
        if (v == null) {
            // A new player slot opens active. An empty roster opens with style 0. cfg.abrir may
            // return null, and then nothing is synced.
            v = cfg.abrir(p, true, ids.length > 0 ? ids : new int[]{0}, false);
            // New slots sync with muda and esquecer both true. Styles are then applied even
            // mid-action and without a previous style to transition from.
            if (v != null) sincronizarEstilos(cfg, v, p, true, true);
        } else if (!v.ativo) promover(cfg, v, p, ids);
        return v;
    }

    /**
     * Mantem os estilos do lutador iguais aos do jogador: estilo forcado pela arma, roster salvo ou base escolhida.
     * Fora de {@code muda}, so age com o lutador parado em guarda.
     */
    static void sincronizarEstilos(MundoNivel cfg, MundoNivel.Vaga v, ServerPlayer p, boolean muda, boolean esquecer) {
        Lutador l = v.L;
        Mundo M = cfg.M;
        // Without muda, the sync waits until the fighter is in estado 0, its transition has ended
        // (transicaoAte not past relogio) and it is outside a scene.
        if (!muda && (l.estado != 0 || l.transicaoAte > l.relogio || l.cena != null)) return;

        // A forced style counts only if it indexes an existing world style. The style list is then
        // just that one style, at index 0.
        int force = ArmasArma.estiloForcado(p);
        boolean forcadoOk = force >= 0 && force < M.estilos.size();
        int[] atuais = forcadoOk ? new int[]{force} : ArmasEstilosJogador.estilosDaLogica(p);
        // An empty roster falls back to the single style 0.
        int[] lista = atuais.length > 0 ? atuais : new int[]{0};
        int idx = -1;
        if (forcadoOk) {
            idx = 0;
        } else if (atuais.length > 0) {
            // A partir do ativo salvo, o primeiro estilo do roster que a arma aceita.
            int k = Math.max(0, Math.min(ArmasEstilosJogador.ativo(p), atuais.length - 1));
            // The scan wraps once around the roster, starting at the clamped saved index. For
            // example, a roster of 3 with a saved index of 5 gives k = 2 and checks 2, 0, 1 in
            // that order, stopping at the first style the weapon accepts.
            for (int n = 0; n < atuais.length && idx < 0; n++) {
                int j = (k + n) % atuais.length;
                if (atuais[j] < M.estilos.size() && ArmasArma.aceita(M.estilos.get(atuais[j]).mec, p)) idx = j;
            }
        }
        // The base choice is consulted only when no roster style was accepted. A base style beyond
        // the world's list is discarded as NENHUMA.
        ArmasBase.Escolha escolha = idx < 0 ? ArmasBase.escolher(p) : ArmasBase.Escolha.NENHUMA;
        if (escolha.estilo() >= M.estilos.size()) escolha = ArmasBase.Escolha.NENHUMA;

        // Reach comes from the base choice when one is active, else it resets to 1.0.
        l.alcance = escolha.estilo() >= 0 ? escolha.alcance() : 1.0;

        // Nothing is re-applied when the list, the chosen index (if any) and the base all match.
        // With esquecer the comparison is skipped and the style is always re-applied.
        boolean igual = !esquecer && Arrays.equals(l.estilos, lista) && (idx < 0 || l.estiloIdx == idx) && l.base == escolha.estilo();
        if (igual) return;
        // The previous style is captured before any field changes, so aplicarEstilo can transition
        // from it. With esquecer it is null.
        Estilo anterior = esquecer ? null : ArmasLogica.estiloDe(M, l);
        l.estilos = lista;
        // With no roster pick the old index is kept but clamped to the new list. For example,
        // index 2 with a one-style list becomes 0.
        if (idx >= 0) l.estiloIdx = idx; else l.estiloIdx = Math.min(l.estiloIdx, lista.length - 1);
        l.base = escolha.estilo();
        ArmasLogica.aplicarEstilo(M, l, anterior);

        // A base slot takes the weapon from the base choice, others the held weapon. A valid id
        // also cancels any deferred swap.
        int arma = l.base >= 0 ? escolha.arma() : ArmasArma.armaDe(p);
        if (arma >= 0) {
            l.arma = arma;
            l.armaDepois = -1; // cancela a troca adiada
        }

        // A fighter in estado 0 re-enters guard, so the new style's guard applies at once.
        if (l.estado == 0) ArmasLogica.entrarGuarda(M, l);
    }

    /** Se a troca para o proximo estilo do roster e permitida. */
    static boolean podeTrocar(MundoNivel cfg, MundoNivel.Vaga v, ServerPlayer p) {
        Lutador l = v.L;
        // No swap while a base style is active, with fewer than two roster styles, or when the
        // weapon blocks swapping.
        if (l.base >= 0 || l.estilos.length < 2 || ArmasArma.trocaBloqueada(p)) return false;
        // The next roster entry wraps around; for example, index 1 in a two-style roster checks
        // entry 0. That style must exist in the world and be accepted by the weapon.
        int nxt = l.estilos[(l.estiloIdx + 1) % l.estilos.length];
        return nxt < cfg.M.estilos.size() && ArmasArma.aceita(cfg.M.estilos.get(nxt).mec, p);
    }

    static void promover(MundoNivel cfg, MundoNivel.Vaga v, ServerPlayer p, int[] ids) {
        // The slot is marked active before syncing. esquecer false keeps the old style for the
        // transition, and muda true applies the change even mid-action.
        v.ativo = true;
        sincronizarEstilos(cfg, v, p, true, false);
    }

    /** Volta a vaga a passiva, limpando entrada, estilo e base. */
    static void rebaixar(MundoNivel cfg, MundoNivel.Vaga v) {
        // Every pending input is cleared: queue, dash, retained attack, held guard, held attack,
        // deferred attack and buffered command. None of it carries into passive mode.
        v.ativo = false;
        v.entradas.limpar();
        v.dashPendente = false;
        v.retido.clear();
        v.trocou = false;
        v.L.ent.segura = false;
        v.L.ent.guardaSegura = false;
        v.L.segurandoAtaque = false;
        v.L.ataqueAdiado = false;
        v.L.bufCmd = 0;
        // The style change to empty is announced while the old style id is still recorded on the
        // slot.
        avisarEstilo(v, "", false);
        v.L.base = -1;
        v.L.alcance = 1.0;
        v.L.estilos = new int[]{0};
        v.L.estiloIdx = 0;
        // The fighter is forced back to guard unless it is in estado 0, 8 or 9 or in a scene. Any
        // other running action is cut off.
        if (v.L.estado != 0 && v.L.estado != 8
                && v.L.estado != 9 && v.L.cena == null) {
            ArmasLogica.entrarGuarda(cfg.M, v.L);
        }
        // Nearby clients are told the entity left, and the snapshot markers are reset so a later
        // promotion sends a fresh snapshot.
        mandarSaiu(cfg, v);
    }

    static void aoEquipar(ServerPlayer p) {
        MundoNivel cfg = mundo(p);
        MundoNivel.Vaga v = vaga(p);
        // Only active slots react to an equipment change.
        if (cfg == null || v == null || !v.ativo) return;
        // A player who is no longer eligible is demoted at once. Otherwise styles resync with muda
        // true, even mid-action.
        if (!elegivel(p, cfg.dados)) {
            rebaixar(cfg, v);
            return;
        }
        sincronizarEstilos(cfg, v, p, true, false);
    }

    /** Cancela a cena do lutador e remove os espelhos dos projeteis dele. */
    static void esquecerLutador(MundoNivel cfg, Lutador l) {
        // Any scene the fighter is in is cancelled before its projectile mirrors are removed.
        ArmasCenaServidor.cancelarSe(cfg, l);
        for (int i = 0; i < cfg.espelhos.length; ++i) {
            Projetil pr = cfg.M.projeteis[i];
            // A mirror belongs to the fighter when the projectile at the same index is active and
            // its owner equals the fighter id.
            if (!pr.ativo || pr.dono != l.id) continue;
            if (cfg.espelhos[i] != null) {
                // removidaPeloServico is set before removal, so espelhos does not read the
                // vanished mirror as an outside removal that ends the projectile.
                cfg.espelhos[i].removidaPeloServico = true;
                cfg.espelhos[i].m_146870_();
                cfg.espelhos[i] = null;
            }
        }
    }

    /** Abre, promove, rebaixa e fecha as vagas do nivel. */
    static void atualizarVagas(MundoNivel cfg) {
        ServerLevel nivel = cfg.nivel;
        // The game tick written by tick() is the clock used for the 60-tick passive expiry below.
        long agora = cfg.tickJogo;

        for (ServerPlayer p : nivel.m_6907_()) {
            MundoNivel.Vaga v = cfg.porEntidade.get(p.m_19879_());
            // An active player who is no longer eligible is either demoted or kept active for a
            // while; an inactive one is skipped.
            if (!elegivel(p, cfg.dados)) {
                if (v == null || !v.ativo) continue;
                Lutador vl = v.L;
                // ArmasDivinoVaga can demand an immediate demotion; that also releases the
                // player's lock by UUID.
                if (ArmasDivinoVaga.rebaixaNaHora(true, false, ArmasDivinoVaga.baseDivino(cfg.M, vl), vl.cena != null)) {
                    rebaixar(cfg, v);
                    ArmasDivinoVaga.soltarTrava(p.m_20148_());
                    continue;
                }
                boolean segura;
                // With the swap gate on, losing eligibility counts as a weapon swap. Cadence is
                // dropped, input is cleared, and trocou is set so the combo counters reset once
                // the player is active and eligible again.
                if (MeleeCadence.swapGate()) {
                    ArmasCadencia.largarNaTroca(cfg.M, vl);
                    v.entradas.limpar();
                    v.retido.clear();
                    v.trocou = true;
                    segura = ArmasCadencia.segueAtivoNaTroca(vl);
                } else {
                    // Without the gate, the slot stays active only in estado 1, 2 or 11 or in a
                    // scene.
                    segura = vl.estado == 1 || vl.estado == 2
                            || vl.estado == 11 || vl.cena != null;
                }
                // Even a held slot is demoted when the player is suspended or can no longer act.
                if (!segura || suspenso(p)
                        || !ChampionsCombatEligibility.canAct(p)) rebaixar(cfg, v);
                continue;
            }
            // An eligible player without a slot gets one; a passive one is promoted. Each case
            // ends that player's turn for this tick.
            if (v == null) {
                garantir(nivel, p);
                continue;
            }
            if (!v.ativo) {
                promover(cfg, v, p, ArmasEstilosJogador.estilosDaLogica(p));
                continue;
            }
            // After a swap, combo index, air index and rhythm level restart from 0, once.
            if (v.trocou) {
                v.trocou = false;
                v.L.comboIdx = 0; v.L.arIdx = 0;
                v.L.ritmoNivel = 0;
            }
        }

        Set<LivingEntity> proprios = NPCS.get(nivel);
        // A copy is iterated because stale NPCs are removed from the set inside the loop.
        if (proprios != null) for (LivingEntity k : new ArrayList<>(proprios)) {
            // NPCs that are removed, dead or now in another level are dropped from the
            // registration.
            if (k.m_213877_() || !k.m_6084_() || k.m_9236_() != nivel) {
                proprios.remove(k);
                continue;
            }
            // Any existing slot, active or passive, means no new slot is opened for this NPC.
            if (cfg.porEntidade.containsKey(k.m_19879_())) continue;
            if (!ChampionsCombatEligibility.canAct(k) || suspenso(k)) continue;
            // So com algum jogador a ate 48 blocos.
            if (nivel.m_45930_(k, 48.0) == null) continue;
            // A null result from ArmasNpc.estilos means no usable styles, so no slot.
            int[] ids = ArmasNpc.estilos(k, cfg.M);
            if (ids == null) continue;

            // The NPC opens active and flagged as an NPC. It gets its style with no predecessor
            // and is put straight into guard.
            MundoNivel.Vaga nv = cfg.abrir(k, true, ids, true);
            if (nv == null) continue;
            ArmasLogica.aplicarEstilo(cfg.M, nv.L, null);
            ArmasLogica.entrarGuarda(cfg.M, nv.L);
        }

        // Entidades perto de vagas ativas ou de projeteis ganham vaga passiva.
        List<AABB> proxima = new ArrayList<>();
        // Search boxes: each active slot's bounding box grown by 8 blocks.
        for (MundoNivel.Vaga v : cfg.vagas)
            if (v != null && v.ativo) proxima.add(v.e.m_20191_().m_82400_(8.0));
        // Each live projectile also gets a box around its point, grown by 3 plus its radius.
        for (Projetil p : cfg.M.projeteis)
            if (p.ativo) proxima.add(new AABB(p.x, p.y, p.z, p.x, p.y, p.z).m_82400_(3.0 + p.raio));
        for (AABB area : proxima) for (LivingEntity alvo : nivel.m_6443_(LivingEntity.class, area,
                a -> a.m_6084_() && !a.m_5833_() && !(a instanceof ArmorStand))) {
            // An entity that already has a slot only gets its ultimoAtivoPerto refreshed, which
            // keeps a passive slot from expiring.
            MundoNivel.Vaga v = cfg.porEntidade.get(alvo.m_19879_());
            if (v != null) { v.ultimoAtivoPerto = agora; continue; }
            // Slotless entities that can act and are not suspended open passive with style 0,
            // flagged as NPC unless they are players.
            if (ChampionsCombatEligibility.canAct(alvo) && !suspenso(alvo))
                cfg.abrir(alvo, false, new int[]{0}, !(alvo instanceof Player));
        }

        // The colossal-body hook runs only when enabled. A failure is logged once and does not
        // stop the closing pass.
        if (ArmasCorpoColossal.ligado()) try {
            ArmasCorpoColossal.vagas(cfg, agora);
        } catch (RuntimeException t) { aviso("ArmasCorpoColossal.vagas", t); }

        // Fecha vagas de entidades que sumiram, nao podem agir, ficaram passivas longe de tudo ou foram suspensas.
        for (MundoNivel.Vaga v : cfg.vagas) {
            if (v == null) continue;
            LivingEntity e = v.e;
            // A slot closes when its entity is removed or dead, in another level, flagged by
            // m_5833_, or unable to act. It also closes when it is passive with no active
            // neighbour for more than 60 ticks, or suspended outside a scene.
            boolean caiu = e.m_213877_() || !e.m_6084_() || e.m_9236_() != nivel
                    || e.m_5833_() || !ChampionsCombatEligibility.canAct(e)
                    || (!v.ativo && agora - v.ultimoAtivoPerto > 60L)
                    || (v.L.cena == null && suspenso(e));
            if (!caiu) continue;
            fecharVaga(cfg, v);
        }
    }

    /** Tick do nivel no servidor: cria o mundo quando preciso, roda o tick e descarta o mundo vazio. */
    @SubscribeEvent
    public static void aoTickDoNivel(TickEvent.LevelTickEvent evento) {
        // Runs once per server level tick, at the END phase only.
        if (evento.phase != TickEvent.Phase.END || evento.level.m_5776_()
                || !(evento.level instanceof ServerLevel nivel)) return;
        // A disabled config tears down every world once; while it stays disabled with no worlds,
        // this just returns.
        if (!ArmasConfig.servidor().enabled) {
            if (!MUNDOS.isEmpty()) desligarTudo();
            return;
        }
        // A world is created only when some player is eligible, or a registered NPC is alive in
        // this level with a player within 48 blocks.
        MundoNivel cfg = MUNDOS.get(nivel);
        if (cfg == null) {
            // So abre o mundo se houver jogador elegivel ou NPC registrado com jogador perto.
            boolean ha = false;
            for (ServerPlayer p : nivel.m_6907_())
                if (elegivel(p, ArmasDados.atual())) { ha = true; break; }
            if (!ha && NPCS.get(nivel) != null) for (LivingEntity npc : NPCS.get(nivel))
                if (!npc.m_213877_() && npc.m_6084_() && npc.m_9236_() == nivel
                        && nivel.m_45930_(npc, 48.0) != null) {
                    ha = true;
                    break;
                }
            if (!ha) return;
            cfg = new MundoNivel(nivel, ArmasDados.atual());
            MUNDOS.put(nivel, cfg);
        }

        // A tick failure is logged once and swallowed. The empty-world bookkeeping below still
        // runs.
        try { tick(cfg); }
        catch (RuntimeException t) { aviso("o tick das armas", t); }

        // vazioDesde records the first empty tick, and any non-empty tick resets it to -1. For
        // example, empty since tick 5000 means the world is dropped at tick 5201, after its
        // mirrors are removed.
        if (!cfg.vazio()) cfg.vazioDesde = -1;
        else if (cfg.vazioDesde < 0) cfg.vazioDesde = cfg.tickJogo;
        // Vazio por mais de 200 ticks: o mundo e descartado.
        else if (cfg.tickJogo - cfg.vazioDesde > 200) {
            limparEspelhos(cfg);
            MUNDOS.remove(nivel);
        }
    }

    /** Um tick do servidor: ler as entidades, rodar os passos da logica, aplicar os eventos e escrever de volta. */
    static void tick(MundoNivel cfg) {
        // Game time for this level is the reference for slot expiry and the ground grace window.
        cfg.tickJogo = cfg.nivel.m_46467_();
        // Scenes are validated before slots are refreshed.
        ArmasCenaServidor.validar(cfg);
        atualizarVagas(cfg);
        // A world with no slots stops here: no steps, no events, no packets.
        if (cfg.vazio()) return;
        Mundo M = cfg.M;
        // World-wide tuning is applied to the world's parameters before any step runs.
        PveCleave.applyWeapons(M.P);
        LutaDivinaMotor.aplicar();

        // Entity state is copied in once per tick, not once per step.
        for (MundoNivel.Vaga v : cfg.vagas) {
            if (v == null) continue;
            entrada(cfg, v);
        }

        // Scene target health is rescaled before the steps, so the logic reads it in its own
        // units.
        vidasDaCena(cfg);

        // The combat clock may ask for several steps per server tick. Each step first feeds input
        // to every slot, then advances the logic once.
        int passos = ChampionsCombatClock.steps();
        long ini = ChampionsCombatClock.spanStartNs(), fim = ChampionsCombatClock.spanEndNs();
        // While this flag is set, acertoExterno and aoQuebrar return early. The finally clears it
        // and sets passo to -1 even if a step throws.
        dentroDoTick = true;
        cfg.passos = passos;
        try {
            for (int i = 0; i < passos; ++i) {
                cfg.passo = i;
                for (MundoNivel.Vaga v : cfg.vagas) {
                    if (v == null) continue;
                    entradaDoPasso(cfg, v, i, passos, ini, fim);
                }
                ArmasLogica.tick(M);
            }
        } finally { dentroDoTick = false; cfg.passo = -1; }
        // Weapon locks are published against the end of the tick's time span.
        publicarTravas(cfg, fim);
        // Per-slot flags, indexed by slot id, set when an event touched that slot this tick. saida
        // reads them to decide whether to push velocity to an active player.
        boolean[] moveu = new boolean[64];
        processarEventos(cfg, moveu);

        for (MundoNivel.Vaga v : cfg.vagas) {
            if (v == null) continue;
            saida(cfg, v, moveu[v.id]);
        }

        // Mirrors and snapshots come last, so they reflect the state just written back.
        espelhos(cfg);
        retratos(cfg);
    }

    /** Copia o estado da entidade para o lutador antes dos passos. */
    static void entrada(MundoNivel cfg, MundoNivel.Vaga v) {
        Mundo M = cfg.M;
        LivingEntity e = v.e;
        Lutador l = v.L;
        // Em cena a posicao e da logica.
        boolean emCena = l.cena != null;
        if (!emCena) { l.x = e.m_20185_(); l.y = e.m_20186_(); l.z = e.m_20189_(); }
        Vec3 mov = e.m_20184_();
        l.vx = mov.f_82479_; l.vy = mov.f_82480_; l.vz = mov.f_82481_;
        l.voando = ArmasArma.voando(e);

        // Ground contact is read only after the grace window that saida sets in semChaoAte. pousou
        // fires once, on the change to grounded, and leaving the ground just clears noChao.
        if (!emCena && cfg.tickJogo >= v.semChaoAte) {
            if (e.m_20096_()) { if (!l.noChao) ArmasLogica.pousou(M, l); }
            else l.noChao = false;
        }

        // Active slots keep the yaw the logic derived from input; passive ones follow the entity.
        if (!v.ativo) l.yaw = e.m_146908_();
        // Only players give a vertical aim; every other entity gets 0.
        l.pitch = e instanceof Player pl ? ArmasLogica.miraVertical(pl.m_146909_()) : 0.0;
        // Height and width both have a floor of 0.5.
        l.altura = Math.max(0.5, e.m_20206_());
        // Largura relativa ao jogador padrao (0,6).
        l.largura = Math.max(0.5, e.m_20205_() / 0.6);

        if (v.ativo && e instanceof ServerPlayer sp) {
            // The per-tick sync runs without muda, so it only changes styles when the fighter is
            // settled in guard.
            sincronizarEstilos(cfg, v, sp, false, false);
        }

        // Active players re-read their weapon each tick unless a deferred swap is pending. A slot
        // with a base style reads the base weapon.
        if (v.ativo && e instanceof Player && l.armaDepois < 0) {
            int a = l.base >= 0 ? ArmasArma.armaDoBase(e) : ArmasArma.armaDe(e);
            if (a >= 0) l.arma = a;
        }

        if (ChampionsPostureService.isSupported(e)) {
            // The posture percent is multiplied by the fighter's posturaMax.
            l.postura = ChampionsPostureService.percent(e).doubleValue() * l.posturaMax;
        }

        // Ki convertido para a escala do mundo.
        if (e instanceof ServerPlayer sj) {
            StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, sj).orElse(null);
            if (sd != null) {
                double energiaMaximaLutador = sd.getMaxEnergy();
                l.kiMax = M.P.kiMax;
                // Energy is rescaled to the world's kiMax. For example, 300 of 1200 energy with
                // kiMax 100 gives ki 25. Zero max energy gives ki 0 instead of a division by zero.
                l.ki = energiaMaximaLutador > 0 ? M.P.kiMax * sd.getResources().getCurrentEnergy() / energiaMaximaLutador : 0.0;
            }
        }

        // Linha de partida comparada na saida.
        v.x0 = l.x; v.y0 = l.y; v.z0 = l.z; v.vx0 = l.vx; v.vy0 = l.vy; v.vz0 = l.vz; v.ki0 = l.ki;
        // semEntrada is read once per tick and reused by every step.
        v.semEntrada = semEntrada(e);
        // With input suppressed and the entity unable to act or downed-blocked, queued input, dash
        // and retained attack are dropped. Any scene is cancelled and offense is locked off.
        if (v.semEntrada && (!ChampionsCombatEligibility.canAct(e) || ChampionsCombatEligibility.blocksDownedOffense(e))) {
            v.entradas.limpar();
            v.dashPendente = false;
            v.retido.clear();
            if (l.cena != null) ArmasCenaServidor.cancelarSe(cfg, l);
            ArmasOffenseLock.cancel(M, l);
        }
    }

    /** Entrada de um passo: jogador ativo pela fila da rede, jogador passivo pela guarda, NPC ativo pela IA. */
    static void entradaDoPasso(MundoNivel cfg, MundoNivel.Vaga v, int idx, int total, long ini, long fim) {
        Mundo M = cfg.M;
        LivingEntity e = v.e;
        Lutador l = v.L;
        // Active player: the queue is given this step's index and count, the tick's time span and
        // the ping clamped to 0..compMaxMs. The lambda lets it ask whether a style swap is allowed
        // right then.
        if (v.ativo && e instanceof ServerPlayer p) {
            double ping = Math.max(0, Math.min(p.f_8943_, ArmasPonte.compMaxMs()));
            v.entradas.passo(l.ent, M.agora, idx, total, ini, fim, ping, () -> podeTrocar(cfg, v, p));
            // A pending dash enters exactly one step; a backward dash also sets frente to -1.
            if (v.dashPendente) { l.ent.dash = true; if (v.dashTras) l.ent.frente = -1; v.dashPendente = false; }
            // The attack this step may be held back by melee cadence.
            reterAtaque(v, p, idx, total, ini, fim);
        } else if (e instanceof ServerPlayer pj) {
            // Passive players feed only guard, read from their stats.
            guardaPassiva(cfg, v, pj);
        } else if (v.ativo) {
            // Active NPCs decide through ArmasNpc; passive NPCs get no input at all.
            ArmasNpc.pensar(cfg, v);
        }
        // Sem entrada: tudo zerado, mas a soltura de um ataque segurado ainda conta.
        if (v.semEntrada) {
            Lutador.Entrada en = l.ent;
            en.ataque = false; en.soltouAtaque = en.segura ? true : en.soltouAtaque; en.segura = false;
            en.guarda = false; en.dash = false; l.ataqueAdiado = false; en.troca = false; en.pulo = false;
            en.frente = 0; en.lado = 0;
        }
    }

    /** Segura o ataque enquanto a cadencia corpo a corpo ainda nao o libera. */
    static void reterAtaque(MundoNivel.Vaga v, ServerPlayer p, int i, int n, long a, long b) {
        // Only with the swap gate on, and only when there is an attack this step or one already
        // retained.
        if (!MeleeCadence.swapGate()) return;
        Lutador.Entrada en = v.L.ent;
        if (!en.ataque && !v.retido.holding()) return;
        MeleeCadence.Schedule sc = MeleeCadence.existing(p.m_20148_());
        // With no existing schedule, Long.MIN_VALUE is passed as the free time.
        long escudo = sc == null ? Long.MIN_VALUE : sc.dmzFreeMs();
        // This step's instant, interpolated across the span. For example, step 2 of 4 over 0..100
        // ns gives 50.
        long quando = a + (long) ((double) (b - a) * i / Math.max(1, n));
        // The retainer decides whether the attack fires now. The finisher flag is set only when it
        // fires and the retained attack was a finisher.
        boolean quero = v.retido.pass(en.ataque, en.finaliza, ChampionsCombatClock.msOf(quando), escudo);
        en.ataque = quero;
        en.finaliza = quero && v.retido.finisher();
    }

    /** Publica na cadencia corpo a corpo ate quando a arma de cada jogador ativo segue travada. */
    static void publicarTravas(MundoNivel cfg, long fim) {
        // Nothing is published unless the swap gate is on.
        if (!MeleeCadence.swapGate()) return;
        long fimMs = ChampionsCombatClock.msOf(fim);
        for (MundoNivel.Vaga v : cfg.vagas) {
            if (v == null || !v.ativo || !(v.e instanceof ServerPlayer p)) continue;
            // A lock that is not positive, including NaN, publishes Long.MIN_VALUE. An infinite
            // lock publishes span end + 150 ms. Otherwise it is the span end plus the lock rounded
            // up; for example, 12.3 ms at an end of 1000 ms gives 1013.
            double fugu = ArmasCadencia.travaMs(v.L);
            long trave = !(fugu > 0) ? Long.MIN_VALUE
                : Double.isInfinite(fugu) ? fimMs + 150L
                : fimMs + (long) Math.ceil(fugu);
            MeleeCadence.schedule(p.m_20148_()).weaponLock(trave);
        }
    }

    /** Guarda do jogador passivo lida do bloqueio dos stats. */
    static void guardaPassiva(MundoNivel cfg, MundoNivel.Vaga v, ServerPlayer p) {
        StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // A player without stats gets no guard input this step.
        if (sd == null) return;
        Lutador.Entrada en = v.L.ent;
        // Yaw and held guard mirror the player and the stats' blocking state on every step.
        en.yaw = p.m_146908_();
        en.guardaSegura = sd.getStatus().isBlocking();
        // Um bloqueio novo abre a guarda, recuada pelo ping.
        long cd = sd.getStatus().getLastBlockTime();
        // A changed last-block time is consumed once. If the player is still blocking, guard opens
        // with its start time backdated by the ping clamped to compMaxMs.
        if (cd != v.blockVisto) { v.blockVisto = cd; if (en.guardaSegura) {
            en.guarda = true;
            en.tGuarda = cfg.M.agora - Math.max(0, Math.min(p.f_8943_, ArmasPonte.compMaxMs()));
        } }
    }

    /** Vida do alvo da cena medida no dano de finalizacao que ele tomaria. */
    static void vidasDaCena(MundoNivel cfg) {
        for (MundoNivel.Vaga v : cfg.vagas) {
            // Only fighters in a scene and in estado 11 rescale their partner.
            if (v == null || v.L.cena == null || v.L.estado != 11) continue;
            MundoNivel.Vaga alvo = cfg.vaga(v.L.cenaOutro);
            if (alvo == null) continue;
            // The partner's health is set so that one finisher hit from this fighter equals 40
            // units. For example, 20 health against finisher damage 5 gives vida 160, and 40 max
            // health gives vidaMax 320.
            double fatal = Math.max(1e-6, ChampionsCombatService.finisherDamage(v.e, alvo.e));
            // Damage has a floor of 1e-6, health 0 and max health 1, so neither value divides by
            // zero or goes negative.
            alvo.L.vida = Math.max(0f, alvo.e.m_21223_()) * 40.0F / fatal;
            alvo.L.vidaMax = Math.max(1f, alvo.e.m_21233_()) * 40.0F / fatal;
        }
    }

    static void processarEventos(MundoNivel cfg, boolean[] moveu) {
        Mundo M = cfg.M;
        // No maximo os 512 eventos mais recentes.
        if (M.evN - cfg.evProcessado > 512) cfg.evProcessado = M.evN - 512;
        Map<ServerPlayer, List<ArmasEventoS2C.Ev>> porJogador = new HashMap<>();
        List<ServerPlayer> elenco = cfg.nivel.m_6907_();

        // While this flag is set, nested external hits and posture breaks return early; the
        // finally clears it.
        processandoEventos = true;
        try {
            while (cfg.evProcessado < M.evN) {
                Evento ev = M.evento(cfg.evProcessado);
                LivingEntity de = cfg.entidade(ev.de), para = cfg.entidade(ev.para);
                // The target of any event is marked as moved. A target id outside the 64 flags is
                // not marked.
                if (ev.para >= 0 && ev.para < moveu.length) moveu[ev.para] = true;
                // Events of tipo 15 also mark their source.
                if (ev.tipo == 15 && ev.de >= 0) moveu[ev.de] = true;
                // Order per event: world effects, then a parry announcement for tipo 4 or 5 with a
                // known source, then the listeners.
                efeitos(cfg, ev, de, para);
                if ((ev.tipo == 4 || ev.tipo == 5) && de != null) avisarParry(
                    cfg, ev, de, para);

                // A failing listener is logged once per listener class and does not stop the other
                // listeners or the packet.
                for (ArmasOuvinte o : OUVINTES) try {
                    o.evento(cfg.nivel, ev, de, para);
                } catch (RuntimeException t) { aviso("ouvinte " + o.getClass().getName(), t); }

                // Eventos de cena nao vao para a rede por aqui.
                if (ev.tipo != 38 && ev.tipo != 39 && ev.tipo != 40 && ev.tipo != 41 && ev.tipo != 50) {
                    ArmasEventoS2C.Ev pacote = new ArmasEventoS2C.Ev(
                            ev.tipo,
                            de != null ? de.m_19879_() : -1, para != null ? para.m_19879_() : -1, (float) ev.x, (float) ev.y, (float) ev.z, (float) ev.dx, (float) ev.dy, (float) ev.dz,
                            ev.classe, (float) ev.valor, ev.passo != null ? ev.passo.indice : -1, ev.janela, ev.ponta, ev.cleave > 0);
                    for (ServerPlayer p : elenco) {
                        double dx = p.m_20185_() - ev.x, dz = p.m_20189_() - ev.z;
                        // Squared distance against 64 squared, 4096, so no square root is needed.
                        if (dx * dx + dz * dz > RAIO_REDE * RAIO_REDE) continue;
                        porJogador.computeIfAbsent(p, k -> new ArrayList<>()).add(pacote);
                    }
                }
                cfg.evProcessado++;
            }
        } finally { processandoEventos = false; }
        // Each player gets at most one packet per tick, holding all their entries, stamped with
        // the game tick.
        for (Map.Entry<ServerPlayer, List<ArmasEventoS2C.Ev>> e : porJogador.entrySet())
            ArmasRede.paraJogador(new ArmasEventoS2C(cfg.tickJogo, e.getValue()), e.getKey());
    }

    /** Efeitos de um evento no mundo: dano, quebra de postura, teleporte e cenas. */
    static void efeitos(MundoNivel cfg, Evento ev, LivingEntity de, LivingEntity para) {
        switch (ev.tipo) {
            // Events of tipo 2 and 24 apply damage only.
            case 2, 24 -> dano(de, para, ev);
            case 6, 18 -> {
                // Tipos 6 and 18 break posture only when the target supports posture and it is not
                // already broken.
                if (para != null && ChampionsPostureService.isSupported(para) && !ChampionsPostureService.isBroken(para)) ChampionsPostureService.breakPosture(para);
            }
            case 7 -> {
                // Tipo 7 damages, and when it carries a scene it is also forwarded to scene
                // handling.
                dano(de, para, ev);
                if (ev.cena != null) ArmasCenaServidor.evento(cfg, ev, de, para);
            }
            case 29 -> {
                // Tipo 29 moves a player source to its fighter's logic position and yaw.
                // Non-players are left to saida.
                Lutador vd = cfg.M.lutador(ev.de);
                if (de instanceof ServerPlayer p && vd != null) {
                    CombatTeleport.move(p, vd.x, vd.y, vd.z, (float) vd.yaw);
                }
            }
            // Tipo 38 opens a scene; 39, 40 and 41 feed an existing one.
            case 38 -> ArmasCenaServidor.abrir(cfg, ev, de, para);
            case 39, 40, 41 -> ArmasCenaServidor.evento(cfg, ev, de, para);
            case 52 -> {
                // Tipo 52 stamps the current tick on the target slot, so saida skips writing its
                // velocity this tick.
                MundoNivel.Vaga v = cfg.vaga(ev.para);
                if (v != null) v.semSaidaEm = cfg.tickJogo;
            }
            default -> {
            }
        }
    }

    /** Aplica o dano do evento pela porta de dano ou, sem ela, pelo dano de finalizacao. */
    static void dano(LivingEntity de, LivingEntity para, Evento ev) {
        // Needs both entities, a positive value and a target for which m_6084_() is true.
        if (de == null || para == null || ev.valor <= 0 || !para.m_6084_()) return;
        // A logica conta vida em unidades de 40.
        double ponto = ev.valor / 40.0;
        // PORTA is read once into a local, so the null check and the call use the same port.
        ArmasPortaDano p = PORTA;
        try {
            if (p != null) p.acerto(de, para, ponto, ev); else ChampionsCombatService.finisherHit(de, para, ponto);
        }
        catch (RuntimeException t) { aviso("a porta de dano", t); }
    }

    /** Escreve de volta na entidade o que os passos mudaram. */
    static void saida(MundoNivel cfg, MundoNivel.Vaga v, boolean moveu) {
        Lutador l = v.L;
        LivingEntity e = v.e;
        // Nothing is written back to an entity for which m_6084_() is false.
        if (!e.m_6084_()) return;
        boolean jogador = e instanceof ServerPlayer;
        boolean emCena = l.cena != null;

        // Non-players immune to TELEPORTE skip the whole write-back.
        if (!jogador && BossImunidade.imune(e, BossImunidadeRegras.Tipo.TELEPORTE)) return;

        if (!jogador) {
            double dx = l.x - e.m_20185_(), dy = l.y - e.m_20186_(), dz = l.z - e.m_20189_();
            // Position changes with a squared length up to 1e-8 are ignored.
            if (dx * dx + dy * dy + dz * dz > 1e-8) {
                // Em cena ou com deslocamento horizontal maior que 1,5 bloco, teleporta; senao move.
                if (emCena || dx * dx + dz * dz > 2.25) CombatTeleport.move(e, l.x, l.y, l.z); else e.m_6478_(MoverType.SELF,
                new Vec3(dx, dy, dz));
            }
            // Active or in-scene non-players take the logic yaw through all three rotation
            // setters.
            if (v.ativo || emCena) { e.m_146922_((float) l.yaw); e.m_5616_((float) l.yaw); e.m_5618_((float) l.yaw); }
        }

        // Velocity counts as changed only if some axis differs from the start-of-tick copy by more
        // than 1e-6.
        boolean velocidadeMudou = Math.abs(l.vx - v.vx0) > 1e-6 || Math.abs(l.vy - v.vy0) > 1e-6
                || Math.abs(l.vz - v.vz0) > 1e-6;
        // Velocity is written only outside a scene, when no tipo 52 event hit this slot this tick,
        // and when not suspended. For an active player it is also written only if an event marked
        // the slot as moved.
        if (v.semSaidaEm != cfg.tickJogo && velocidadeMudou && !emCena && (!jogador || !v.ativo || moveu)
                && !ArmasCompat.suspenso(e)) {
            e.m_20334_(l.vx, l.vy, l.vz);
            e.f_19812_ = true; e.f_19864_ = true;
        }

        // Ignora o chao por alguns ticks, mais o ping do jogador.
        if (!l.noChao && e.m_20096_())
            v.semChaoAte = cfg.tickJogo + 3L + (jogador ? Math.round(((ServerPlayer) e).f_8943_ / 50.0) : 0L);

        // Ki gasto na logica sai da energia do jogador.
        if (jogador && l.ki < v.ki0 - 1e-9) {
            StatsData sd = StatsProvider.get(StatsCapability.INSTANCE, (ServerPlayer) e).orElse(null);
            if (sd != null && !((ServerPlayer) e).m_7500_()) sd.getResources().removeEnergy((float)
            ((v.ki0 - l.ki) / cfg.M.P.kiMax * sd.getMaxEnergy()));
        }

        // Active players with a multi-style roster save the current index, so the next sync starts
        // from it.
        if (jogador && v.ativo && l.estilos.length > 1)
            ArmasEstilosJogador.definirAtivo((ServerPlayer) e, l.estiloIdx);

        // The style change is announced, flagged as forced when the weapon forces a style.
        if (v.ativo) avisarEstilo(v, idEmUso(cfg, l), jogador && ArmasArma.estiloForcado(e) >= 0);
    }

    /** Mantem as entidades espelho dos projeteis da logica, com colisao em blocos e em projeteis de ki. */
    static void espelhos(MundoNivel cfg) {
        Mundo M = cfg.M;

        for (int i = 0; i < M.projeteis.length; ++i) {
            Projetil p = M.projeteis[i];
            ArmasCrescente c = cfg.espelhos[i];
            // An inactive projectile removes its mirror, flagged as a service removal.
            if (!p.ativo) {
                if (c != null) {
                    c.removidaPeloServico = true;
                    c.m_146870_();
                    cfg.espelhos[i] = null;
                }
                continue;
            }

            // Espelho removido por fora encerra o projetil.
            if (c != null && c.m_213877_() && !c.removidaPeloServico && c.geracao == p.geracao) {
                ArmasLogica.encerrarProjetil(M, p, true);
                cfg.espelhos[i] = null;
                continue;
            }

            Vec3 agora = new Vec3(p.x, p.y, p.z);
            // Sweep start: the current mirror's feet position raised by the radius to the
            // projectile centre. With no current mirror, the start is one step back along velocity
            // scaled by 50, the same scale the mirror's motion uses.
            Vec3 antes = (c == null || c.m_213877_() || c.geracao != p.geracao)
                ? agora.m_82492_(p.vx * 50, p.vy * 50, p.vz * 50)
                : new Vec3(c.m_20185_(), c.m_20186_() + p.raio, c.m_20189_());
            LivingEntity dono = cfg.entidade(p.dono);

            // The ray stops at block colliders, ignores fluids and excludes the owner.
            HitResult parede = cfg.nivel.m_45547_(new ClipContext(antes, agora,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dono));
            // Hitting a block ends the projectile, with false, and removes its mirror.
            if (parede.m_6662_() == HitResult.Type.BLOCK) {
                ArmasLogica.encerrarProjetil(M, p, false);
                if (c != null) {
                    c.removidaPeloServico = true;
                    c.m_146870_();
                    cfg.espelhos[i] = null;
                }
                continue;
            }

            // Um projetil de ki alheio no caminho anula os dois.
            boolean anulou = false;
            // The search box is the radius plus 2. A ki projectile counts only if it is not a
            // mirror, not removed, not owned by this owner (m_19749_) and within the radius plus
            // half its size. The first match is removed and the scan stops.
            for (AbstractKiProjectile outro : cfg.nivel.m_45976_(AbstractKiProjectile.class,
                new AABB(agora, agora).m_82400_(p.raio + 2))) {
                if (outro instanceof ArmasCrescente || outro.m_213877_()) continue;
                if (dono != null && outro.m_19749_() == dono) continue;
                if (outro.m_20182_().m_82554_(agora) > p.raio + outro.getSize() * 0.5) continue;

                outro.m_146870_();
                anulou = true;
                break;
            }
            // A cancellation ends the projectile, with true, and removes its mirror.
            if (anulou) {
                ArmasLogica.encerrarProjetil(M, p, true);
                if (c != null) {
                    c.removidaPeloServico = true;
                    c.m_146870_();
                    cfg.espelhos[i] = null;
                }
                continue;
            }

            // Until the registry is ready, projectiles run in the logic with no mirror.
            if (!ArmasRegistro.pronto()) continue;

            // A new mirror is spawned when there is none, it was removed, or the generation
            // changed. A stale mirror still alive is removed first.
            if (c == null || c.m_213877_() || c.geracao != p.geracao) {
                if (c != null && !c.m_213877_()) {
                    c.removidaPeloServico = true;
                    c.m_146870_();
                }
                ArmasCrescente novo = new ArmasCrescente(ArmasRegistro.CRESCENTE.get(), cfg.nivel);
                novo.indice = i;
                novo.geracao = p.geracao;
                if (dono != null) novo.m_5602_(dono);
                // Forma: agulha 1, retorno 2, perfurante 3, comum 0.
                boolean curto = p.passo != null && p.passo.id.endsWith(".agulha.projetil");
                // Checked in order needle, return, piercing, so a projectile that both returns and
                // pierces is shown as return.
                int corte = curto ? 1
                    : p.voltaEm >= 0 ? 2
                    : p.perfura > 0 ? 3
                    : 0;
                // The size passed is the diameter.
                novo.ajustar(p.nivel, corte, (float) (p.raio * 2.0));
                novo.m_6034_(p.x, p.y - p.raio, p.z);   // altura dos pes, nao do centro
                novo.m_20334_(p.vx * 50, p.vy * 50, p.vz * 50);
                cfg.espelhos[i] = novo;
                cfg.nivel.m_7967_(novo);
                continue;
            }

            // An existing mirror is moved to the feet position and given the scaled velocity every
            // tick.
            c.m_6034_(p.x, p.y - p.raio, p.z);
            c.m_20334_(p.vx * 50, p.vy * 50, p.vz * 50);
        }
    }

    /** Envia o estado do lutador quando muda, e a cada 5 ticks para vagas ativas. */
    static void retratos(MundoNivel cfg) {
        // Periodic sends use combat clock ticks, not game time.
        long agora = ChampionsCombatClock.ticks();
        for (MundoNivel.Vaga v : cfg.vagas) {
            if (v == null) continue;
            Lutador l = v.L;
            // A snapshot is sent when the visual sequence, state or style index changed; active
            // slots also send one every 5 ticks.
            boolean mudou = l.vis.seq != v.visSeqEnviado || l.estado != v.estadoEnviado || l.estiloIdx != v.estiloEnviado;
            boolean periodico = v.ativo && agora - v.retratoEm >= 5;
            if (!mudou && !periodico) continue;
            // The markers are updated before sending, so the next comparison starts from what was
            // just sent.
            v.visSeqEnviado = l.vis.seq; v.estadoEnviado = l.estado; v.estiloEnviado = l.estiloIdx;
            v.retratoEm = agora;
            // The snapshot carries the last processed input sequence of the slot's queue.
            ArmasEstadoS2C pacote = ArmasEstadoS2C.de(v.e.m_19879_(), l, v.entradas.seqProcessada, cfg.dados);
            // Recipients: the entity itself plus players within 64 blocks, compared as squared
            // distance against 4096.
            for (ServerPlayer p : cfg.nivel.m_6907_())
                if (p == v.e || p.m_20280_(v.e) <= RAIO_REDE * RAIO_REDE) ArmasRede.paraJogador(pacote, p);
        }
    }

    /** Avisa os jogadores proximos que a entidade saiu do combate. */
    static void mandarSaiu(MundoNivel cfg, MundoNivel.Vaga v) {
        // Same audience as retratos: the entity itself and players within 64 blocks.
        ArmasEstadoS2C pacote = ArmasEstadoS2C.saiu(v.e.m_19879_());
        for (ServerPlayer p : cfg.nivel.m_6907_())
            if (p == v.e || p.m_20280_(v.e) <= RAIO_REDE * RAIO_REDE) ArmasRede.paraJogador(pacote, p);
        v.visSeqEnviado = -1; v.estadoEnviado = -1;   // forca um retrato novo se a vaga voltar
    }

    static void fecharVaga(MundoNivel cfg, MundoNivel.Vaga v) {
        // The slot is closed before the notification, so a failed send, logged once, cannot leave
        // it open.
        cfg.fechar(v);
        try {
            mandarSaiu(cfg, v);
        } catch (RuntimeException t) {
            aviso("mandarSaiu", t);
        }
    }

    /** Quebra de postura vinda de fora da logica. */
    @SubscribeEvent
    public static void aoQuebrar(ChampionsPostureBreakEvent evento) {
        // Breaks raised while steps or events run are ignored, so a break coming from efeitos
        // during event processing is not fed back into the logic.
        if (dentroDoTick || processandoEventos || aplicandoPostura) return;
        MundoNivel cfg = mundo(evento.target());
        MundoNivel.Vaga alvo = vaga(evento.target());
        if (cfg == null || alvo == null) return;
        Lutador l = alvo.L;
        // Fighters in estado 9 or 12 or in a scene are not broken again. The attacker's fighter is
        // passed only when it has a slot.
        if (l.estado != 9 && l.estado != 12 && l.cena == null) {
            MundoNivel.Vaga ratante = vaga(evento.attacker());
            ArmasLogica.quebrar(cfg.M, l,
                ratante == null ? null : ratante.L);
        }
    }

    // --- ciclo de vida das entidades e dos niveis -----------------------------------------------------------------

    @SubscribeEvent
    public static void aoEntrarNoNivel(EntityJoinLevelEvent evento) {
        // Only living entities joining a server level are considered.
        if (evento.getLevel().m_5776_() || !(evento.getLevel() instanceof ServerLevel nivel)
                || !(evento.getEntity() instanceof LivingEntity e)) return;
        // Non-players whose persistent data has the string styles key are registered as NPCs.
        if (!(e instanceof Player) && e.getPersistentData().m_128425_("dmz_armas_estilos", 8))
            registrarNpc(e);
    }

    /**
     * On leaving a level, the entity's scenes are cancelled, and its slot is closed only if that
     * slot still holds this exact entity, because slots are keyed by id.
     */
    @SubscribeEvent
    public static void aoSairDoNivel(EntityLeaveLevelEvent evento) {
        if (!(evento.getLevel() instanceof ServerLevel nivel) || !(evento.getEntity() instanceof LivingEntity e)) return;
        MundoNivel cfg = MUNDOS.get(nivel);
        if (cfg != null) {
            ArmasCenaServidor.cancelarEntidade(cfg, e);
            MundoNivel.Vaga v = cfg.porEntidade.get(e.m_19879_());
            if (v != null && v.e == e) fecharVaga(cfg, v);
        }
        Set<LivingEntity> proprios = NPCS.get(nivel);
        // The NPC registration for that level is dropped in every case.
        if (proprios != null) proprios.remove(e);
    }

    /**
     * LOWEST priority plus the canceled check: scenes are cancelled only when no earlier handler
     * cancelled the travel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoViajarParaDimensao(EntityTravelToDimensionEvent evento) {
        if (evento.isCanceled()) return;
        if (evento.getEntity() instanceof LivingEntity e && e.m_9236_() instanceof ServerLevel atual) {
            // Only scenes are cancelled here; the slot itself closes through the level-leave
            // handler.
            MundoNivel cfg = MUNDOS.get(atual);
            if (cfg != null)
                ArmasCenaServidor.cancelarEntidade(cfg, e);
        }
    }

    @SubscribeEvent
    public static void aoDescarregarNivel(LevelEvent.Unload evento) {
        if (!(evento.getLevel() instanceof ServerLevel nivel)) return;
        // The world and NPC set are removed from the maps first, then the removed world is shut
        // down.
        MundoNivel cfg = MUNDOS.remove(nivel);
        NPCS.remove(nivel);
        if (cfg != null) desligarNivel(cfg);
    }

    /**
     * Registra ou tira um NPC conforme a chave de estilos; uma vaga fora de cena e fechada para ser reaberta com os
     * estilos atuais.
     */
    public static void registrarNpc(LivingEntity e) {
        // Players, null and entities outside a ServerLevel are ignored.
        if (e == null || e instanceof Player || !(e.m_9236_() instanceof ServerLevel nivel)) return;
        MundoNivel cfg = MUNDOS.get(nivel);
        MundoNivel.Vaga v = cfg == null ? null : cfg.porEntidade.get(e.m_19879_());
        // A slot outside a scene is closed, announcing an empty style if it was active, so the
        // next refresh reopens it with the current styles. A slot in a scene is kept.
        if (v != null && v.L.cena == null) {
            if (v.ativo) avisarEstilo(v, "", false);
            fecharVaga(cfg, v);
        }
        // The per-level set is backed by a WeakHashMap, so an NPC that is no longer referenced
        // elsewhere drops out by itself.
        if (e.getPersistentData().m_128425_("dmz_armas_estilos", 8))
            NPCS.computeIfAbsent(nivel, n -> Collections.newSetFromMap(new WeakHashMap<>())).add(e);
        else {
            // An entity without the key is unregistered.
            Set<LivingEntity> proprios = NPCS.get(nivel);
            if (proprios != null) proprios.remove(e);
        }
    }

    /** Envia config e estilos ao jogador que entra. */
    @SubscribeEvent
    public static void aoEntrar(PlayerEvent.PlayerLoggedInEvent evento) {
        if (evento.getEntity() instanceof ServerPlayer p) {
            // Config goes before the style roster.
            ArmasConfig.enviar(p);
            ArmasEstilosJogador.enviar(p);
        }
    }

    /** Reenvia config e estilos ao mudar de dimensao. */
    @SubscribeEvent
    public static void aoMudarDeDimensao(PlayerEvent.PlayerChangedDimensionEvent evento) {
        if (evento.getEntity() instanceof ServerPlayer p) {
            // The same pair is sent again after a dimension change.
            ArmasConfig.enviar(p);
            ArmasEstilosJogador.enviar(p);
        }
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppingEvent evento) {
        // Shutdown tears down every world and forgets all NPC registrations.
        desligarTudo();
        NPCS.clear();
    }

    /** Novos dados: todos os mundos sao desligados e recriados depois. */
    static void dadosMudaram(DadosArmas d) {
        // The data is installed first, so worlds created on later ticks are built from it.
        ArmasDados.definir(d);
        desligarTudo();
    }

    /** Derruba todos os mundos de armas do servidor. */
    public static void desligarTudo() {
        try {
            // Copia antes de iterar.
            for (MundoNivel cfg : new ArrayList<>(MUNDOS.values())) desligarNivel(cfg);
        } finally {
            // The clear is in the finally, so MUNDOS ends empty even if a level fails to shut
            // down.
            MUNDOS.clear();
        }
    }

    /** Fecha cenas, vagas e espelhos de um nivel. */
    static void desligarNivel(MundoNivel cfg) {
        // Each scene is closed on its own; a failure is logged once and the next one is still
        // tried.
        for (Integer cenaId : new ArrayList<>(cfg.cenas.keySet())) try {
            ArmasCenaServidor.fechar(cfg, cenaId, true);
        } catch (RuntimeException t) {
            aviso("desligarCena", t);
        }
        for (MundoNivel.Vaga v : cfg.vagas) {
            if (v == null) continue;
            // Active slots announce an empty style before they close.
            if (v.ativo) avisarEstilo(v, "", false);
            fecharVaga(cfg, v);
        }
        try {
            // Mirrors are removed last; a failure is logged rather than thrown.
            limparEspelhos(cfg);
        } catch (RuntimeException t) {
            aviso("limparEspelhos", t);
        }
    }

    static void limparEspelhos(MundoNivel cfg) {
        for (int i = 0; i < cfg.espelhos.length; ++i) {
            if (cfg.espelhos[i] == null) continue;
            // Each mirror is flagged as a service removal before it goes.
            cfg.espelhos[i].removidaPeloServico = true;
            cfg.espelhos[i].m_146870_();
            cfg.espelhos[i] = null;
        }
    }

    // --- sinalizadores para o resto do servidor ----------------------------------------------------------------

    /** Id do estilo em uso pelo lutador, ou vazio. */
    static String idEmUso(MundoNivel cfg, Lutador l) {
        // Any failure resolving the style yields the empty string instead of an exception.
        try { Estilo e = ArmasLogica.estiloDe(cfg.M, l); return e == null || e.id == null ? "" : e.id; }
        catch (RuntimeException t) { return ""; }
    }

    /** Publica {@link WeaponStyleChangeEvent} quando o estilo em uso da vaga muda. */
    private static void avisarEstilo(MundoNivel.Vaga v, String para, boolean forcado) {
        // A null recorded style counts as empty, so announcing empty on a slot that never had a
        // style posts nothing.
        String de = v.estiloEmUso == null ? "" : v.estiloEmUso;
        if (de.equals(para)) return;
        // The new id is stored before posting, so a listener that throws does not cause the same
        // change to be posted again.
        v.estiloEmUso = para;
        try { MinecraftForge.EVENT_BUS.post(new WeaponStyleChangeEvent(v.e, de, para, forcado)); }
        catch (RuntimeException t) { aviso("WeaponStyleChangeEvent", t); }
    }

    /** Publica {@link WeaponParryEvent} com o estilo de quem aparou. */
    private static void avisarParry(MundoNivel cfg, Evento ev, LivingEntity de, LivingEntity ps) {
        // The style id is given only when the parrying source has an active slot; otherwise it is
        // empty.
        MundoNivel.Vaga vv = cfg.vaga(ev.de);
        String mecanica = vv == null || !vv.ativo ? "" : idEmUso(cfg, vv.L);
        // The event's flag is true exactly for tipo 5.
        try { MinecraftForge.EVENT_BUS.post(new WeaponParryEvent(de, ps, ev.tipo == 5, mecanica)); }
        catch (RuntimeException t) { aviso("WeaponParryEvent", t); }
    }

    /** Se a entidade tem vaga ativa. */
    public static boolean ativo(LivingEntity e) {
        // False without a slot; otherwise the slot's active flag.
        MundoNivel.Vaga v = vaga(e);
        return v != null && v.ativo;
    }

    /** Id do estilo em uso pela entidade, ou vazio sem vaga ativa. */
    public static String estiloEmUso(LivingEntity e) {
        MundoNivel cfg = mundo(e);
        MundoNivel.Vaga v = vaga(e);
        // Empty without a world, without a slot, or with a passive slot.
        return cfg == null || v == null || !v.ativo ? "" : idEmUso(cfg, v.L);
    }

    static void aviso(String o, RuntimeException t) {
        // Failures are deduplicated by site label only. The first one per label is logged with its
        // stack trace, and later ones under that label are dropped, even if the exception differs.
        if (AVISADOS.add(o))
            LogUtils.getLogger().warn("[armas] {} falhou: {}", o, t.toString(), t);
    }
}
