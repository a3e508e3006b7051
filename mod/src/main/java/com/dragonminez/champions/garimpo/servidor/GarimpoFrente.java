/*
 * Holds and advances the live state of one parallel front of the mining event: ore veins,
 * extractor towers, the capsules they eject, stones lying on the ground, the Katchin, and the
 * shrinking collapse ring. The owning event drives it through passo on each frequent tick and
 * segundo once per second, and it forwards player actions to golpearVeio, golpearKatchin,
 * soltarPorTecla and soltarPedras. Every state change is queued in pendentes, keyed per object, so
 * that only the latest entry per object survives until enviarMundo flushes them to the front's
 * online players at a capped rate. completo builds a full snapshot instead. The split, capture,
 * cadence and collapse-radius arithmetic comes from GarimpoRegras, CapsulaRegras and DocaRegras.
 */
package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.garimpo.comum.GarimpoFase;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.CapsulaEstado;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.ExtratoraEstado;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.KatchinEstado;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.MundoKind;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.Objetivo;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.Papel;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.PedraOrigem;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.VeioEstado;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos.VeioTipo;
import com.dragonminez.champions.garimpo.comum.Minerio;
import com.dragonminez.champions.garimpo.config.GarimpoConfig;
import com.dragonminez.champions.garimpo.config.GarimpoNivel;
import com.dragonminez.champions.garimpo.rede.GarimpoAvisoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoCargaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoFxS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMundoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.garimpo.regras.CapsulaRegras;
import com.dragonminez.champions.garimpo.regras.DocaRegras;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Uma frente paralela do evento: os seus jogadores, os seus veios, as suas extratoras, as suas
 * cápsulas. O GarimpoEvento decide quantas há e quem vai para onde; o estado da frente vive aqui,
 * e as regras puras vivem em GarimpoRegras.
 */
final class GarimpoFrente {

    /**
     * Owning event: the source of config, phase, start time, player lookup, statistics and
     * external notifications for every step of this front.
     */
    final GarimpoEvento ev;
    /**
     * Level settings read throughout: slot count, vein target, yield per ore, capsule contents,
     * wave timing and Katchin amounts.
     */
    final GarimpoNivel nivel;
    /**
     * Front number within the event. It goes into the instance string, the random seed and every
     * packet built here, so clients can tell fronts apart.
     */
    final int n;
    /**
     * Both identifiers are built from the event id, the level id and the front number with
     * different separators. instancia is the value sent as "frente" in notifications.
     */
    final String instancia;
    final String contexto;

    /**
     * Members in join order. Because this is a LinkedHashMap, loops such as capsule and stone
     * pickup serve the earliest-joined eligible player first.
     */
    final Map<UUID, GarimpoJogador> membros = new LinkedHashMap<>();
    /**
     * Seeded in the constructor from the event id, the level id and n, so the same front replays
     * the same draws for the same sequence of calls.
     */
    final Random rnd;

    /** O mapa desta frente. */
    final GarimpoMapa.Dados mapa = GarimpoMapa.dados();

    /** Estado de cada veio do mapa (índice = idx do mapa). */
    final VeioSt[] veios;
    /** Estado de cada extratora do mapa. */
    final ExtSt[] ext;

    /**
     * Live state of one spawned vein. The veios array holds null in a slot with no vein, and the
     * entry is discarded when the vein breaks or finishes leaving.
     */
    static final class VeioSt {
        final int idx;
        VeioEstado estado;
        VeioTipo tipo;
        Minerio minerio;
        int vida;
        int vidaMax;
        /** Direção da fratura (vetor unitário). */
        double fx, fy, fz;
        /**
         * Counts fracture changes modulo 256 so the value fits the byte sent to clients. It tells
         * them the direction changed even when the vector looks similar.
         */
        int fraturaSeq;
        /**
         * Hits since the last fracture change. golpearVeio calls novaFratura once this reaches
         * fraturaTrocaGolpes, which resets it to zero.
         */
        int golpesDesdeFratura;
        /** Quem bateu e quantas vezes — decide a divisão. */
        final Map<UUID, Integer> golpes = new HashMap<>();
        /** Seguidas-na-fratura por jogador. */
        final Map<UUID, Integer> seguidas = new HashMap<>();
        /** Quando o veio muda de estado (brotando → ativo, sumindo → some). */
        long mudaMs;

        VeioSt(int idx) { this.idx = idx; }
    }

    /**
     * Live state of one extractor. cap holds capture progress and the owning group. estado is
     * recomputed on every passoExtratoras step from cap and the clock.
     */
    static final class ExtSt {
        final int idx;
        final GarimpoRegras.Captura cap = new GarimpoRegras.Captura();
        ExtratoraEstado estado = ExtratoraEstado.SELADA;
        /** Próxima cápsula automática. */
        long proximaCapsulaMs;
        /**
         * Time of the latest takeover. ejetar compares it across a group's extractors, and only
         * the earliest-held one produces capsules at full size.
         */
        long dominadaDesdeMs;
        /**
         * True when the owning group holds two or more extractors that are not switched off. It
         * only drives the effect and the warning here. Capsule shrinking is decided separately in
         * ejetar.
         */
        boolean superaquecida;
        /**
         * Head counts inside the ring from the last step: members of the owning group versus all
         * others. With no owner, everyone present counts as an enemy.
         */
        int aliados;
        int inimigos;
        /** Quem está carregando Ki dentro do anel. */
        final List<UUID> carregando = new ArrayList<>();
        /** Presença de cada pessoa do grupo dominante (ms) — divide a cápsula. */
        final Map<UUID, Double> presenca = new HashMap<>();
        /** Última equipe que dominou (para "perdeu"). */
        String ultimoDono = "";

        ExtSt(int idx) { this.idx = idx; }
    }

    /**
     * One capsule on the front. id comes from proxCapsula. ext is the extractor index it returns
     * to when it expires.
     */
    static final class CapSt {
        final int id;
        final int ext;
        /**
         * Lifecycle: NA_TORRE during ejection, NO_CHAO on the ground, CARREGADA while held, then
         * ENTREGUE or VOLTOU just before it leaves the capsulas map.
         */
        CapsulaEstado estado = CapsulaEstado.NA_TORRE;
        double x, y, z;
        /**
         * Deadline for returning to the extractor while on the ground. Zero means no deadline,
         * which is the case right after leaving the tower and after a return.
         */
        long expiraMs;
        /** Quando a cápsula termina de sair da torre. */
        long torreAteMs;
        /**
         * Units per ore index 0 to 6. floor rounding in ejetar can leave some entries at zero.
         */
        final int[] conteudo = new int[7];
        /** Parte de cada um do grupo na captura. */
        final Map<UUID, Long> partes = new HashMap<>();
        /**
         * Group that owned the extractor at ejection. At delivery, a carrier from another group
         * takes the whole content as loot.
         */
        String grupo = "";
        /** Quem carrega (quando CARREGADA). */
        UUID portador = GarimpoMundoS2C.NINGUEM;

        CapSt(int id, int ext) { this.id = id; this.ext = ext; }
    }

    /**
     * A stack of one ore lying on the ground. qtd shrinks as players pick up partial amounts, and
     * the stack is removed at zero or at expiraMs.
     */
    static final class PedraSt {
        final int id;
        final PedraOrigem origem;
        final Minerio minerio;
        int qtd;
        final double x, y, z;
        /** Quando a pedra some. */
        final long expiraMs;
        /** IP de quem a soltou (filtro de multi-conta). */
        final String ipDono;
        /** UUID de quem a soltou — a chuva não tem dono (null). */
        final UUID dono;

        /**
         * A null IP is stored as an empty string, so the IP filter in passoPedras can rely on
         * isEmpty and never compare against null.
         */
        PedraSt(int id, PedraOrigem origem, Minerio minerio, int qtd, double x, double y, double z, long expiraMs, String ipDono, UUID dono) {
            this.id = id; this.origem = origem; this.minerio = minerio; this.qtd = qtd;
            this.x = x; this.y = y; this.z = z; this.expiraMs = expiraMs; this.ipDono = ipDono == null ? "" : ipDono;
            this.dono = dono;
        }
    }

    /**
     * Maps keyed by id in creation order. Stepping and the snapshot visit older objects first. Ids
     * start at 1 and only grow, so a new object never reuses an id.
     */
    final Map<Integer, CapSt> capsulas = new LinkedHashMap<>();
    final Map<Integer, PedraSt> pedras = new LinkedHashMap<>();
    int proxCapsula = 1;
    int proxPedra = 1;

    // Katchin
    KatchinEstado katEstado = KatchinEstado.FECHADO;
    /**
     * Set when the Katchin opens: the larger of katchinVidaMin and katchinVidaPorJogador times
     * active players. It drops by one per punch, or by kiGolpes per Ki hit.
     */
    int katVida;
    int katVidaMax;
    /**
     * Absolute opening time, set ahead of time during the warning. katFechaMs is the end of the
     * open window. Both are sent to clients.
     */
    long katAbreMs;
    long katFechaMs;
    long chuvaAteMs;
    /**
     * Damage per player in this front's Katchin. It weights the reward split, picks the top hitter
     * and adds up to the hit total shown to clients.
     */
    final Map<UUID, Integer> katGolpes = new HashMap<>();

    /** Reserva desta frente, em unidades. */
    final int[] reserva = new int[7];
    /** Já se anunciou que a reserva acabou (uma vez por frente). */
    boolean avisouEsgotando;
    /** Quando vem a próxima onda de veios. */
    long proximaOndaMs;
    /** Última etapa do desabamento já aplicada a esta frente. */
    int etapaDes;
    /** Raio atual do desabamento (∞ até abrir). */
    double raioDes = Double.MAX_VALUE;

    /**
     * Packet counter. It is incremented for every full snapshot and every delta slice, so clients
     * can order the messages of this front.
     */
    long seq;
    /** Mudanças acumuladas desde o último envio do estado do mundo. */
    final Map<String, GarimpoMundoS2C.Entrada> pendentes = new LinkedHashMap<>();
    /**
     * Time of the last delta sent, used as the rate limit in enviarMundo. encerrarObjetos resets
     * it to 0 to force the final flush.
     */
    long ultimoMundoMs;

    /**
     * Vein slots start empty and are filled by preencherVeios on the per-second tick. Extractors
     * exist from the start, one per map extractor, in the SELADA state.
     */
    GarimpoFrente(GarimpoEvento ev, GarimpoNivel nivel, int n) {
        this.ev = ev;
        this.nivel = nivel;
        this.n = n;
        this.instancia = "garimpo:" + ev.id + "/" + nivel.id + "/f" + n;
        this.contexto = "garimpo:" + ev.id + ":" + nivel.id + ":" + n;
        // Mixes the two id hashes and the front number into a long, so parallel fronts of the same
        // event and level draw different sequences.
        this.rnd = new Random(ev.id.hashCode() * 31L + nivel.id.hashCode() * 7L + n);
        GarimpoMapa.Dados m = mapa;
        this.veios = new VeioSt[m.veios.size()];
        this.ext = new ExtSt[m.extratoras.size()];
        for (int i = 0; i < ext.length; i++) ext[i] = new ExtSt(i);
    }

    // -------- vez --------

    GarimpoConfig.Geral cfg() { return ev.cfg; }
    /**
     * Wall-clock time for the helpers that are not given a time: marks, warnings and effects. The
     * tick methods receive agora from the caller.
     */
    long agora() { return System.currentTimeMillis(); }

    /** Vagas livres nesta frente. */
    int vagas() {
        // A slot is freed only when a member is marked saiuCedo. Example: vagas 10 with 7 members
        // of whom 2 left early gives 5 free slots.
        int ocupadas = 0;
        for (GarimpoJogador j : membros.values()) if (!j.saiuCedo) ocupadas++;
        return nivel.vagas - ocupadas;
    }

    /** Jogadores online na frente. */
    List<ServerPlayer> online() {
        // Players who are on the front, not disconnected, and resolvable on the server. Front-wide
        // packets and pushes go only to this list.
        List<ServerPlayer> out = new ArrayList<>();
        for (GarimpoJogador j : membros.values()) {
            if (!j.naFrente() || j.desconectado) continue;
            ServerPlayer sp = ev.jogador(j.uuid);
            if (sp != null) out.add(sp);
        }
        return out;
    }

    /** Quantos ainda estão ativos aqui. */
    int ativosNaFrente() {
        // Count of members on the front and connected, whether or not they are online as players.
        // It scales capsule cadence, Katchin life and the Katchin reward.
        int n = 0;
        for (GarimpoJogador j : membros.values()) if (j.naFrente() && !j.desconectado) n++;
        return n;
    }

    /**
     * Counts members of a group, including disconnected ones, as long as they did not leave early.
     * grupoId is dereferenced, so it must not be null.
     */
    int doClaNaFrente(String grupoId) {
        int n = 0;
        for (GarimpoJogador j : membros.values()) if (!j.saiuCedo && grupoId.equals(j.grupo)) n++;
        return n;
    }

    /** Soma a reserva da frente: cada um coloca uma fração do seu teto. */
    void somarReserva(GarimpoJogador j) {
        // Adds round(teto(m) × reservaFrente) per ore from the joining player's ceilings. Example:
        // a ceiling of 200 with reservaFrente 0.25 adds 50 units of that ore.
        for (int m = 0; m < 7; m++) {
            reserva[m] += (int) Math.round(j.carga.teto(m) * cfg().reservaFrente);
        }
    }

    // -------- tick --------

    /** Passo frequente: veios, extratoras, cápsulas, pedras, Katchin, desabamento e jogadores. */
    void passo(long agora, long dtMs) {
        // Order matters. Vein timers resolve first, so later steps see settled states. Extractors
        // run before capsules, so a capsule ejected this step starts in the tower. Players run
        // last, over a copy of the member list, so the loop is not disturbed if membros changes
        // during a player's step.
        GarimpoFase fase = ev.fase;
        double tempoS = ev.tempoS(agora);

        // Veios: brotando → ativo; sumindo → some.
        for (VeioSt v : veios) {
            if (v == null) continue;
            // mudaMs at 0 means no pending change. Only BROTANDO and SUMINDO veins get a non-zero
            // time, from brotar, onda or passoDesabamento.
            if (v.mudaMs > 0 && agora >= v.mudaMs) {
                if (v.estado == VeioEstado.BROTANDO) {
                    v.estado = VeioEstado.ATIVO;
                    v.mudaMs = 0;
                    sujo(v);
                } else if (v.estado == VeioEstado.SUMINDO) {
                    // The removal entry is queued before the slot is cleared. The slot can be
                    // reused by brotar on the next second tick.
                    remover(MundoKind.VEIO, v.idx);
                    veios[v.idx] = null;
                }
            }
        }

        passoExtratoras(agora, dtMs, fase, tempoS);
        passoCapsulas(agora, dtMs);
        passoPedras(agora);
        passoKatchin(agora, fase, tempoS);
        passoDesabamento(agora, tempoS);

        // Movimento e doca, por jogador.
        for (GarimpoJogador j : new ArrayList<>(membros.values())) passoJogador(j, agora);
    }

    /** Tick de 1 s: onda, reposição de veios, presença nas extratoras. */
    void segundo(long agora) {
        // Runs on a one-second cadence, separate from passo, for the coarse work: vein waves,
        // refilling the vein target, and counting ring presence as activity.
        GarimpoFase fase = ev.fase;
        double tempoS = ev.tempoS(agora);

        if (fase.dentro()) {
            // Waves run only from VEIOS_FUNDOS up to just before DESABAMENTO. A zero proximaOndaMs
            // keeps them off, and onda reschedules itself each time it runs.
            if (fase.ordinal() >= GarimpoFase.VEIOS_FUNDOS.ordinal()
                && fase.ordinal() < GarimpoFase.DESABAMENTO.ordinal()
                && agora >= proximaOndaMs && proximaOndaMs > 0) {
                onda(agora);
            }
            // Refilling happens in every phase inside the event, including collapse, where brotar
            // limits spawns to inside the ring.
            preencherVeios(agora, fase, tempoS);
        }

        // Presença nas extratoras conta como ação (anti-AFK).
        for (ExtSt e : ext) {
            // Each second spent in the ring of an active extractor adds one action per player, so
            // holding a point counts toward the activity minimum.
            if (e.estado == ExtratoraEstado.SELADA || e.estado == ExtratoraEstado.DESLIGADA) continue;
            for (UUID u : presentes(e)) {
                GarimpoJogador j = membros.get(u);
                if (j != null) j.acoes++;
            }
        }
    }

    // -------- veios --------

    private int alvoVeios() {
        // Example in reduced mode: veiosAtivos 12 with veiosMult 0.5 gives 6, while veiosAtivos 6
        // would give 3 and is raised to the floor of 4. The result never exceeds the map's slot
        // count.
        int alvo = nivel.veiosAtivos;
        if (ev.reduzido) alvo = (int) Math.max(4, Math.round(alvo * cfg().veiosMult));
        return Math.min(alvo, veios.length);
    }

    /** Repõe os veios até bater o alvo de veios visíveis. */
    void preencherVeios(long agora, GarimpoFase fase, double tempoS) {
        // BROTANDO and SUMINDO veins still count as alive. A wave therefore creates no
        // replacements until the leaving veins are actually removed.
        int vivos = 0;
        for (VeioSt v : veios) if (v != null && v.estado != VeioEstado.QUEBRADO) vivos++;
        int faltam = alvoVeios() - vivos;
        // Na chegada o mapa nasce cheio, sem a animação de brotar.
        boolean nasceCheio = fase == GarimpoFase.CHEGADA && vivos == 0;
        for (int i = 0; i < faltam; i++) {
            // Stops at the first failure: either no valid slot is left, or no ore has reserve.
            // Further attempts in the same second would fail the same way.
            if (!brotar(agora, fase, tempoS, nasceCheio)) break;
        }
    }

    /**
     * Faz um veio brotar numa zona sorteada (55% externo, 35% meio, 10% centro). Até a superfície
     * só nasce na zona externa e sem minério raro; no desabamento prefere o centro e evita o que
     * está perto da borda do raio.
     */
    private boolean brotar(long agora, GarimpoFase fase, double tempoS, boolean nasceCheio) {
        // Returns false without changing anything when there is no free valid slot. It also
        // returns false after the one-time warning when escolherMinerio finds no ore with reserve.
        GarimpoMapa.Dados mapa = this.mapa;
        // Up to SUPERFICIE only the outer zone and no rare ore are allowed. From DESABAMENTO on,
        // the preferred zone is always the centre.
        boolean semRaro = fase.ordinal() <= GarimpoFase.SUPERFICIE.ordinal();
        boolean temDesab = fase.ordinal() >= GarimpoFase.DESABAMENTO.ordinal();
        // Sorteia a zona primeiro.
        String zonaA;
        if (semRaro) zonaA = "externo";
        else if (temDesab) zonaA = "centro";
        else {
            // Example: a draw of 0.60 lands in "meio" because it is at least 0.55 and below 0.90.
            // A draw of 0.95 lands in "centro".
            double z = rnd.nextDouble();
            zonaA = z < 0.55 ? "externo" : (z < 0.90 ? "meio" : "centro");
        }

        // Locais livres, primeiro os da zona sorteada, depois os outros válidos.
        List<Integer> daZona = new ArrayList<>();
        List<Integer> validos = new ArrayList<>();
        for (GarimpoMapa.Veio o : mapa.veios) {
            if (veios[o.idx()] != null) continue;
            // During collapse, slots farther than raioDes − 4 from the centre are skipped. With
            // radius 30, a slot 27 blocks out is excluded.
            if (temDesab && distDes(o.pos().x(), o.pos().y(), o.pos().z()) > raioDes - 4) continue;
            if (semRaro && !o.zona().equals("externo")) continue;
            validos.add(o.idx());
            if (o.zona().equals(zonaA)) daZona.add(o.idx());
        }
        // If the drawn zone has no free slot, any valid slot is used, so a full zone does not stop
        // spawning.
        List<Integer> escolha = daZona.isEmpty() ? validos : daZona;
        if (escolha.isEmpty()) return false;
        GarimpoMapa.Veio onde = mapa.veios.get(escolha.get(rnd.nextInt(escolha.size())));

        Minerio min = escolherMinerio(onde.zona(), semRaro);
        // Happens when every ore the level allows has run out of front reserve or has zero yield.
        // The warning goes out once per front, and later calls just fail quietly.
        if (min == null) {
            if (!avisouEsgotando) {
                avisouEsgotando = true;
                avisoFrente("garimpo.aviso.esgotando", "", 0);
            }
            return false;
        }

        VeioSt v = new VeioSt(onde.idx());
        v.minerio = min;
        // A rare ore always makes a RARO vein. Otherwise, from ERUPCAO on, instavelChance turns a
        // common vein into INSTAVEL.
        v.tipo = raro(min) ? VeioTipo.RARO
            : (!semRaro && fase.ordinal() >= GarimpoFase.ERUPCAO.ordinal()
                && rnd.nextDouble() < cfg().instavelChance ? VeioTipo.INSTAVEL : VeioTipo.COMUM);
        v.vidaMax = v.vida = nivel.vidaGolpes;
        novaFratura(v, onde);
        v.estado = nasceCheio ? VeioEstado.ATIVO : VeioEstado.BROTANDO;
        // A sprouting vein becomes ATIVO in passo after avisoVeioMs. Until then golpearVeio
        // ignores it.
        v.mudaMs = nasceCheio ? 0 : agora + cfg().avisoVeioMs;
        veios[onde.idx()] = v;
        sujo(v);
        return true;
    }

    private static boolean raro(Minerio m) { return m == Minerio.DIAMANTE || m == Minerio.ESMERALDA; }

    /**
     * If any ore has a positive mistura, the mistura values become the weights, so ores with zero
     * mistura are never drawn. Otherwise each eligible ore weighs 1. Example without mistura:
     * three eligible ores with diamond in "meio" at pesoRaroMeio 0.5 gives weights 1, 1 and 0.5,
     * so diamond has a 20% chance. A negative result from sortear becomes null.
     */
    private Minerio escolherMinerio(String zona, boolean semRaro) {
        double[] pesos = new double[7];
        boolean usaMistura = false;
        for (int m = 0; m < pesos.length; m++) if (nivel.mistura[m] > 0) usaMistura = true;
        for (Minerio m : Minerio.todos()) {
            int idx = m.ordinal();
            if (!nivel.temMinerio(idx)) continue;
            if (reserva[idx] <= 0) continue;
            if (nivel.rende[idx] <= 0) continue;
            double p = usaMistura ? nivel.mistura[idx] : 1.0;
            if (raro(m)) {
                p *= semRaro ? 0.0 : (zona.equals("meio") ? cfg().pesoRaroMeio : zona.equals("externo") ? cfg().pesoRaroExterno : 1.0);
            }
            pesos[idx] = p;
        }
        int sorteado = GarimpoRegras.sortear(pesos, rnd.nextDouble());
        return sorteado < 0 ? null : Minerio.de(sorteado);
    }

    /**
     * Builds two unit vectors t and b perpendicular to the wall normal n, then tilts n by 25° to
     * 65° toward a random heading. Example: n = (0,1,0) uses u = (1,0,0), giving t = (0,0,1) and b
     * = (1,0,0). A heading of 0 and a tilt of 45° give (0, 0.707, 0.707). The result is unit
     * length when n is.
     */
    private void novaFratura(VeioSt v, GarimpoMapa.Veio deste) {
        // Direção da fratura: a normal da parede inclinada numa direção sorteada.
        double nx = deste.nx(), ny = deste.ny(), nz = deste.nz();
        // qualquer vetor não-paralelo
        double ux, uy, uz;
        // The helper axis is x unless the normal is within about 25° of the x axis (|nx| ≥ 0.9).
        // In that case y is used, so the cross product never gets close to zero length.
        if (Math.abs(nx) < 0.9) { ux = 1; uy = 0; uz = 0; } else { ux = 0; uy = 1; uz = 0; }
        // t = u × n
        double tx = uy * nz - uz * ny, ty = uz * nx - ux * nz, tz = ux * ny - uy * nx;
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        tx /= tl; ty /= tl; tz /= tl;
        // b = n × t
        double bx = ny * tz - nz * ty, by = nz * tx - nx * tz, bz = nx * ty - ny * tx;
        // Inclina a normal entre 25° e 65°, em torno dela num ângulo sorteado.
        double ang = rnd.nextDouble() * Math.PI * 2.0;
        double passo = Math.toRadians(25 + rnd.nextDouble() * 40);
        double cp = Math.cos(ang), sp = Math.sin(ang), cs = Math.cos(passo), ss = Math.sin(passo);
        v.fx = nx * cs + (tx * cp + bx * sp) * ss;
        v.fy = ny * cs + (ty * cp + by * sp) * ss;
        v.fz = nz * cs + (tz * cp + bz * sp) * ss;
        v.fraturaSeq = (v.fraturaSeq + 1) & 0xFF;
        v.golpesDesdeFratura = 0;
    }

    /**
     * The next wave is rescheduled first, at ondaSeg seconds. Example: 10 active veins with
     * ondaTroca 0.3 sends round(3.0) = 3 random ones to SUMINDO, and they vanish after
     * avisoVeioMs.
     */
    private void onda(long agora) {
        proximaOndaMs = agora + nivel.ondaSeg * 1000L;
        // Some uma porcentagem dos veios ATIVOS.
        List<VeioSt> ativos = new ArrayList<>();
        for (VeioSt v : veios) if (v != null && v.estado == VeioEstado.ATIVO) ativos.add(v);
        Collections.shuffle(ativos, rnd);
        int troca = (int) Math.round(ativos.size() * nivel.ondaTroca);
        for (int i = 0; i < troca; i++) {
            VeioSt v = ativos.get(i);
            v.estado = VeioEstado.SUMINDO;
            v.mudaMs = agora + cfg().avisoVeioMs;
            sujo(v);
        }
        fxFrente("onda_veios", 0, 0, 0, 0xFFFFFF, 1f, 0, GarimpoFxS2C.extra("n", troca));
        avisoFrente("garimpo.aviso.onda", String.valueOf(cfg().avisoVeioMs / 1000), 0);
    }

    // -------- vida do veio (golpe) --------

    /**
     * Um golpe em um veio (soco ou Ki). Acertar a fratura vale mais, e seguidas certas abrem o veio.
     */
    void golpearVeio(GarimpoJogador j, ServerPlayer sp, int idx, boolean ki, Vec3 na, long agora) {
        // The checks come before any damage: an invalid index, a vein that is not active, a player
        // not inside, a full ore ceiling or a full load. In each case the hit does nothing, so a
        // player who cannot collect also cannot wear down a vein.
        if (idx < 0 || idx >= veios.length) return;
        VeioSt v = veios[idx];
        if (v == null || v.estado != VeioEstado.ATIVO) return;
        if (!j.dentro()) return;

        // Teto deste minério cheio.
        if (j.carga.tetoCheio(v.minerio.ordinal())) {
            avisoJogador(sp, j, "garimpo.aviso.teto_minerio", v.minerio.lang(), 0, 2500);
            return;
        }
        // Toda a carga.
        if (j.carga.cheia()) {
            avisoJogador(sp, j, "garimpo.aviso.carga_cheia", "", 2, 2500);
            return;
        }

        GarimpoMapa.Veio lugar = mapa.veios.get(idx);
        int golpes;
        boolean naFratura = false;
        if (ki) {
            // A Ki hit always deals kiGolpes, with at least 1, and ignores the fracture. A punch
            // deals fraturaMult on the fracture and 1 anywhere else.
            golpes = Math.max(1, cfg().kiGolpes);
        } else {
            naFratura = na != null && GarimpoRegras.naFratura(na.f_82479_, na.f_82480_, na.f_82481_,
                lugar.pos().x(), lugar.pos().y(), lugar.pos().z(),
                v.fx, v.fy, v.fz, cfg().fraturaAngulo);
            golpes = naFratura ? cfg().fraturaMult : 1;
        }

        j.acoes++;
        // Lowers cascaAteMs to now at most, so any running casca time ends with the first hit.
        // marca then stops setting flag 4 for this player.
        j.cascaAteMs = Math.min(j.cascaAteMs, agora);
        v.vida -= golpes;
        v.golpes.merge(j.uuid, golpes, Integer::sum);

        // Bônus por seguidas certas.
        boolean aberto = false;
        if (!ki) {
            // Streaks are per player. Each fracture hit adds 1, a non-fracture punch resets to 0,
            // and Ki hits leave the streak untouched. Example with abertoSeguidas 3: the third
            // consecutive fracture hit opens the vein and resets the streak.
            int seguidas = naFratura ? v.seguidas.merge(j.uuid, 1, Integer::sum) : 0;
            if (!naFratura) v.seguidas.put(j.uuid, 0);
            if (naFratura && seguidas >= cfg().abertoSeguidas) {
                v.seguidas.put(j.uuid, 0);
                aberto = true;
                int m = v.minerio.ordinal();
                // The bonus is capped by the front reserve first. Then only what fits in the
                // player's load is taken from the reserve.
                int bonus = Math.min(cfg().abertoBonus, reserva[m]);
                int ganhou = j.carga.minerar(m, bonus);
                reserva[m] -= ganhou;
                if (ganhou > 0) {
                    fxJogador(sp, j, "ganho", GarimpoFxS2C.extra("minerio", v.minerio.chave, "qtd", ganhou));
                    ev.cargaSuja(j);
                }
                fxFrente("veio_aberto", lugar.pos().x(), lugar.pos().y(), lugar.pos().z(), v.minerio.cor, 1f, 600,
                    GarimpoFxS2C.extra("veio", idx));
                j.momento("garimpo.momento.veio_aberto", v.minerio.lang(), 2);
            }
        }

        // A fratura muda a cada tantos golpes.
        v.golpesDesdeFratura++;
        // The current hit counts toward the swap. After fraturaTrocaGolpes hits a new direction is
        // drawn, and fraturaSeq tells clients about the change.
        if (v.golpesDesdeFratura >= cfg().fraturaTrocaGolpes) novaFratura(v, lugar);

        // Efeito pra perto.
        fxPerto(48, "veio_golpe", na == null ? lugar.pos().x() : na.f_82479_, na == null ? lugar.pos().y() : na.f_82480_,
            na == null ? lugar.pos().z() : na.f_82481_, v.minerio.cor, 1f, 0,
            GarimpoFxS2C.extra("veio", idx, "fratura", naFratura ? 1 : 0, "ki", ki ? 1 : 0));

        // Breaking queues the vein's own QUEBRADO entry, so the ordinary update is needed only
        // while the vein survives.
        if (v.vida <= 0) quebrar(v, lugar, j, agora);
        else sujo(v);

        ev.stats.golpes++;
        if (aberto) ev.stats.abertos++;
    }

    /**
     * Example: rende 20 for an unstable vein (multInstavel 1.5) in the centre during collapse
     * (multCentro 2) gives round(60) = 60, capped to 45 if the reserve holds 45. That amount is
     * split by GarimpoRegras.dividir using each player's hit count as the weight.
     */
    private void quebrar(VeioSt v, GarimpoMapa.Veio lugar, GarimpoJogador dono, long agora) {
        int m = v.minerio.ordinal();
        double mult = v.tipo == VeioTipo.INSTAVEL ? cfg().multInstavel : 1.0;
        // No desabamento, o veio do centro rende mais.
        if (ev.fase.ordinal() >= GarimpoFase.DESABAMENTO.ordinal() && lugar.zona().equals("centro")) {
            mult *= cfg().multCentro;
        }
        int rendeu = (int) Math.round(nivel.rende[m] * mult);
        rendeu = Math.min(rendeu, reserva[m]);

        // Divide pelos golpes.
        List<UUID> donos = new ArrayList<>(v.golpes.keySet());
        long[] pesos = new long[donos.size()];
        for (int i = 0; i < donos.size(); i++) pesos[i] = v.golpes.getOrDefault(donos.get(i), 0);
        int[] partes = GarimpoRegras.dividir(rendeu, pesos);

        int tirado = 0;
        for (int i = 0; i < donos.size(); i++) {
            GarimpoJogador j = membros.get(donos.get(i));
            if (j == null || partes[i] <= 0) continue;
            // Shares for players who are missing or off the front are skipped. Since only tirado
            // leaves the reserve, those units stay available for later veins.
            if (!j.naFrente()) continue; // fora da frente não recebe
            int ganhou = j.carga.minerar(m, partes[i]);
            tirado += ganhou;
            ServerPlayer sp = ev.jogador(j.uuid);
            if (ganhou > 0 && sp != null) {
                fxJogador(sp, j, "ganho", GarimpoFxS2C.extra("minerio", v.minerio.chave, "qtd", ganhou));
                ev.cargaSuja(j);
            }
            if (ganhou < partes[i] && sp != null) {
                avisoJogador(sp, j, j.carga.cheia() ? "garimpo.aviso.carga_cheia" : "garimpo.aviso.teto_minerio",
                    j.carga.cheia() ? "" : v.minerio.lang(), 0, 2500);
            }
        }
        // Só sai da reserva o que de fato entrou nas cargas.
        reserva[m] -= tirado;

        // dono is whoever landed the breaking hit. They get the break count and the rare-ore
        // moment, even if others dealt more hits.
        dono.veiosQuebrados++;
        if (raro(v.minerio)) dono.momento("garimpo.momento.raro", v.minerio.lang(), 1);

        v.estado = VeioEstado.QUEBRADO;
        sujo(v);
        // The QUEBRADO entry is queued before the slot is cleared, so clients see the break before
        // preencherVeios puts something in that slot.
        veios[v.idx] = null;

        fxFrente("veio_quebrou", lugar.pos().x(), lugar.pos().y(), lugar.pos().z(), v.minerio.cor,
            v.tipo == VeioTipo.RARO ? 1.4f : 1.0f, 0,
            GarimpoFxS2C.extra("veio", v.idx, "minerio", v.minerio.chave, "qtd", rendeu, "para", dono.uuid));

        // Veio instável empurra quem está perto.
        if (v.tipo == VeioTipo.INSTAVEL) empurrar(lugar.pos().vec(), 4.5, 0.9);

        ev.stats.veios++;
        if (ev.ouvindo("garimpo.veio")) {
            ev.aviso("garimpo.veio", dono, "frente", instancia, "minerio", v.minerio.chave, "qtd", rendeu, "tipo", v.tipo.name());
        }
    }

    /** Afasta quem está perto de um ponto. */
    private void empurrar(Vec3 boca, double raio, double forca) {
        // The push is strongest near the point and falls off linearly to zero at raio, always with
        // an extra 0.25 upward. Example: raio 4.5 and forca 0.9 at distance 2.25 give 0.45
        // outward. Players within 0.001 are skipped to avoid dividing by zero.
        for (ServerPlayer sp : online()) {
            Vec3 de = sp.m_20182_().m_82546_(boca);
            double d = de.m_82553_();
            if (d > raio || d < 0.001) continue;
            Vec3 impulso = de.m_82490_(forca * (1.0 - d / raio) / d).m_82520_(0, 0.25, 0);
            sp.m_20256_(sp.m_20184_().m_82549_(impulso));
            sp.f_19864_ = true;
        }
    }

    // -------- extratoras --------

    private List<UUID> presentes(ExtSt e) {
        // The ring is a vertical cylinder: the horizontal distance must be within raioAnel, and
        // the height from 1.5 below the base up to alturaAnel + 0.5. Example: raioAnel 5 and
        // alturaAnel 3 accept a player 4 blocks out and 2 up. Only members inside the event and
        // connected are considered.
        List<UUID> out = new ArrayList<>();
        if (e.idx >= mapa.extratoras.size()) return out;
        GarimpoMapa.Extratora lugar = mapa.extratoras.get(e.idx);
        for (GarimpoJogador j : membros.values()) {
            if (!j.dentro() || j.desconectado) continue;
            ServerPlayer sp = ev.jogador(j.uuid);
            if (sp == null) continue;
            double dx = sp.m_20185_() - lugar.pos().x();
            double dz = sp.m_20189_() - lugar.pos().z();
            double dy = sp.m_20186_() - lugar.pos().y();
            if (dx * dx + dz * dz <= lugar.raioAnel() * lugar.raioAnel()
                && dy >= -1.5 && dy <= lugar.alturaAnel() + 0.5) out.add(j.uuid);
        }
        return out;
    }

    /**
     * Shutdown time in event seconds for each extractor. Indexes 0 and 1 have their own settings,
     * and every other index uses desligaC.
     */
    private double desligaEm(int idx) {
        return idx == 0 ? cfg().desligaA : (idx == 1 ? cfg().desligaB : cfg().desligaC);
    }

    /**
     * First counts, per owning group, the extractors that are not off. Each extractor then goes
     * through sealing, shutdown, capture, presence, takeover notices, state, overheating and
     * ejection, in that order.
     */
    private void passoExtratoras(long agora, long dtMs, GarimpoFase fase, double tempoS) {
        GarimpoMapa.Dados mapa = this.mapa;
        // Contagem de extratoras por equipe, para o superaquecimento.
        Map<String, Integer> porGrupo = new HashMap<>();
        for (ExtSt e : ext) {
            if (!e.cap.dono.isEmpty() && e.estado != ExtratoraEstado.DESLIGADA) {
                porGrupo.merge(e.cap.dono, 1, Integer::sum);
            }
        }

        for (ExtSt e : ext) {
            ExtratoraEstado antes = e.estado;
            boolean superAntes = e.superaquecida;
            int alinantes = e.aliados, inimig = e.inimigos;
            double progAntes = e.cap.progresso;

            // Before the extractor time, or in phases without extractors, the extractor is SELADA.
            // Once past ULTIMA_REMESSA it is DESLIGADA instead. No capture runs in either case.
            if (!fase.extratoras() || tempoS < cfg().tempos.extratorasSeg()) {
                e.estado = fase.ordinal() > GarimpoFase.ULTIMA_REMESSA.ordinal()
                    ? ExtratoraEstado.DESLIGADA : ExtratoraEstado.SELADA;
                if (antes != e.estado) sujo(e);
                continue;
            }

            // Past its own shutdown time the extractor stays DESLIGADA. The effect fires only on
            // the step where it switches.
            if (tempoS >= desligaEm(e.idx)) {
                if (antes != ExtratoraEstado.DESLIGADA) {
                    e.estado = ExtratoraEstado.DESLIGADA;
                    sujo(e);
                    fxFrente("extratora_desliga", mapa.extratoras.get(e.idx).pos().x(), mapa.extratoras.get(e.idx).pos().y(), mapa.extratoras.get(e.idx).pos().z(),
                        0xFF3B2F, 1f, 0, GarimpoFxS2C.extra("extratora", e.idx));
                }
                continue;
            }

            // antes is SELADA only on the first active step after opening, so the unlock effect
            // fires once per extractor.
            if (antes == ExtratoraEstado.SELADA) {
                fxFrente("extratora_destrava", mapa.extratoras.get(e.idx).pos().x(), mapa.extratoras.get(e.idx).pos().y(), mapa.extratoras.get(e.idx).pos().z(),
                    0xFFFFFF, 1f, 1500, GarimpoFxS2C.extra("extratora", e.idx));
            }

            // Conta a equipe de cada um dentro do anel + quem carrega o Ki.
            Map<String, int[]> conta = new HashMap<>();
            // conta maps each group to two counts: members in the ring, and how many of them are
            // charging Ki. The carregando list sent to clients is capped at 64.
            e.carregando.clear();
            List<UUID> dentro = presentes(e);
            for (UUID u : dentro) {
                GarimpoJogador j = membros.get(u);
                ServerPlayer sp = ev.jogador(u);
                int[] c = conta.computeIfAbsent(j.grupo, k -> new int[2]);
                c[0]++;
                if (sp != null && GarimpoServico.carregandoKi(sp)) {
                    c[1]++;
                    if (e.carregando.size() < 64) e.carregando.add(u);
                }
            }

            // cap.passo advances the capture using the configured speeds. The code here treats a
            // non-empty return as the group that has just taken the extractor.
            String dominador = e.cap.passo(conta, dtMs,
                cfg().capturaSeg, cfg().velBase, cfg().velPorAliado, cfg().kiBonus, cfg().velMax);
            e.aliados = 0;
            e.inimigos = 0;
            for (var c : conta.entrySet()) {
                if (c.getKey().equals(e.cap.dono)) e.aliados += c.getValue()[0];
                else e.inimigos += c.getValue()[0];
            }

            // Presença de quem está no anel do grupo dominante — divide a cápsula.
            double decai = Math.exp(-dtMs / (cfg().presencaJanelaSeg * 1000.0));
            e.presenca.replaceAll((u, t) -> t * decai);
            e.presenca.values().removeIf(t -> t < 1);
            if (!e.cap.dono.isEmpty()) {
                for (UUID u : dentro) {
                    GarimpoJogador j = membros.get(u);
                    if (j != null && j.grupo.equals(e.cap.dono)) e.presenca.merge(u, (double) dtMs, Double::sum);
                }
            }

            if (!dominador.isEmpty()) {
                // On a takeover the capsule clock restarts. The new group waits a full cadence
                // before its first capsule, and the members then present start with 1000 presence
                // each.
                e.dominadaDesdeMs = agora;
                e.proximaCapsulaMs = agora + cadencia(agora);
                GarimpoMapa.Extratora lugar = mapa.extratoras.get(e.idx);
                fxFrente("extratora_dominada", lugar.pos().x(), lugar.pos().y(), lugar.pos().z(), 0xF5C542, 1f, 0,
                    GarimpoFxS2C.extra("extratora", e.idx, "grupo", dominador));
                String nome = lugar.id();
                for (GarimpoJogador j : membros.values()) {
                    ServerPlayer sp = ev.jogador(j.uuid);
                    if (sp == null) continue;
                    if (j.grupo.equals(dominador)) {
                        avisoJogador(sp, j, "garimpo.aviso.extratora_sua", nome, 1, 0);
                        j.momento("garimpo.momento.extratora", nome, 1);
                    } else if (j.grupo.equals(e.ultimoDono)) {
                        avisoJogador(sp, j, "garimpo.aviso.extratora_perdida", nome, 2, 0);
                    }
                }
                if (ev.ouvindo("garimpo.extratora")) {
                    ev.aviso("garimpo.extratora", membros.get(dentro.get(0)), "frente", instancia, "extratora", nome, "grupo", dominador);
                }
                e.ultimoDono = dominador;
                e.presenca.clear();
                for (UUID u : dentro) e.presenca.put(u, 1_000.0); // quem tomou começa com uma parte
            }
            // Clearing ultimoDono when the extractor has no owner means a group that lost it
            // through neutralisation gets no "lost" notice on a later takeover.
            if (e.cap.dono.isEmpty() && !e.ultimoDono.isEmpty()) e.ultimoDono = "";

            // Priority: DISPUTADA overrides DOMINADA, which overrides CAPTURANDO, which overrides
            // NEUTRA.
            e.estado = e.cap.disputada ? ExtratoraEstado.DISPUTADA
                : (!e.cap.dono.isEmpty() ? ExtratoraEstado.DOMINADA
                : (!e.cap.capturando.isEmpty() ? ExtratoraEstado.CAPTURANDO : ExtratoraEstado.NEUTRA));
            if (e.estado == ExtratoraEstado.DISPUTADA && antes != ExtratoraEstado.DISPUTADA) {
                for (UUID u : dentro) {
                    ServerPlayer sp = ev.jogador(u);
                    GarimpoJogador j = membros.get(u);
                    if (sp != null) avisoJogador(sp, j, "garimpo.aviso.extratora_disputada",
                        mapa.extratoras.get(e.idx).id(), 2, 4000);
                }
            }
            // Overheating needs the owning group to hold at least two extractors that are not off.
            // The warning is throttled to once every 8 s per player.
            e.superaquecida = !e.cap.dono.isEmpty()
                && porGrupo.getOrDefault(e.cap.dono, 0) >= 2;
            if (e.superaquecida && !superAntes) {
                GarimpoMapa.Extratora lugar = mapa.extratoras.get(e.idx);
                fxFrente("extratora_superaquece", lugar.pos().x(), lugar.pos().y(), lugar.pos().z(), 0xFF3B2F, 1f, 0,
                    GarimpoFxS2C.extra("extratora", e.idx, "grupo", e.cap.dono));
                for (GarimpoJogador j : membros.values()) {
                    if (j.grupo.equals(e.cap.dono)) {
                        ServerPlayer sp = ev.jogador(j.uuid);
                        if (sp != null) avisoJogador(sp, j, "garimpo.aviso.superaquecida", "", 2, 8000);
                    }
                }
            }

            // Ejeção da cápsula: no relógio, e com no máximo 2 ativas por extratora.
            if (e.estado == ExtratoraEstado.DOMINADA && agora >= e.proximaCapsulaMs) {
                // ENTREGUE and VOLTOU capsules leave the map in the same step, so this counts the
                // capsules in the tower, on the ground or carried. With 2 already out, the slot is
                // skipped and the clock still restarts, so the next try waits a full cadence.
                long noChao = capsulas.values().stream()
                    .filter(c -> c.ext == e.idx && c.estado != CapsulaEstado.ENTREGUE && c.estado != CapsulaEstado.VOLTOU)
                    .count();
                if (noChao < 2) ejetar(e, agora, porGrupo.getOrDefault(e.cap.dono, 1));
                e.proximaCapsulaMs = agora + cadencia(agora);
            }

            // Only real changes queue an update, except that an extractor with anyone charging Ki
            // is re-sent on every step.
            if (e.estado != antes || e.superaquecida != superAntes || e.aliados != alinantes
                || e.inimigos != inimig || Math.abs(e.cap.progresso - progAntes) > 1e-6 || !e.carregando.isEmpty()) {
                sujo(e);
            }
        }
    }

    /**
     * Uses capsulaSegErupcao from ERUPCAO on and capsulaSeg before. GarimpoRegras scales it by the
     * active head count against lotacaoRef.
     */
    private long cadencia(long agora) {
        return GarimpoRegras.cadenciaCapsulaMs(
            (ev.fase.ordinal() >= GarimpoFase.ERUPCAO.ordinal() ? nivel.capsulaSegErupcao : nivel.capsulaSeg) * 1000L,
            ativosNaFrente(), cfg().lotacaoRef);
    }

    /**
     * The group's earliest-held extractor that is not off gets factor 1. Any other one is scaled
     * by fatorSuperaquecimento from the group's extractor count. Example: a 10-unit ore at factor
     * 0.6 becomes floor(6.0) = 6. If every ore floors to 0, nothing is ejected, but the id is
     * already used up.
     */
    private void ejetar(ExtSt e, long agora, int donos) {
        GarimpoMapa.Extratora lugar = mapa.extratoras.get(e.idx);
        boolean primeira = true;
        for (ExtSt outra : ext) {
            if (outra != e && outra.cap.dono.equals(e.cap.dono) && outra.estado != ExtratoraEstado.DESLIGADA
                && outra.dominadaDesdeMs < e.dominadaDesdeMs) primeira = false;
        }
        double fator = primeira ? 1.0 : GarimpoRegras.fatorSuperaquecimento(donos, cfg().superaquecimento);

        CapSt c = new CapSt(proxCapsula++, e.idx);
        int total = 0;
        for (int i = 0; i < 7; i++) {
            c.conteudo[i] = (int) Math.floor(nivel.capsula[i] * fator);
            total += c.conteudo[i];
        }
        if (total <= 0) return;

        c.grupo = e.cap.dono;
        // Shares come from presence milliseconds, rounded and raised to at least 1, so any present
        // member keeps a non-zero weight.
        for (var en : e.presenca.entrySet()) c.partes.put(en.getKey(), Math.max(1, Math.round(en.getValue())));
        c.x = lugar.ejecao().x();
        c.y = lugar.ejecao().y();
        c.z = lugar.ejecao().z();
        // The capsule sits at the ejection point in the tower for 1.5 s. During that time it
        // cannot be picked up.
        c.torreAteMs = agora + 1500;
        capsulas.put(c.id, c);
        sujo(c);

        fxFrente("capsula_ejetada", lugar.pos().x(), lugar.pos().y(), lugar.pos().z(), 0xFFFFFF, 1f, 1500,
            GarimpoFxS2C.extra("capsula", c.id, "extratora", e.idx));
        ev.stats.capsulas++;
    }

    private void passoCapsulas(long agora, long dtMs) {
        GarimpoMapa.Dados mapa = this.mapa;
        // Iterates over a copy because voltar and entregar remove entries from capsulas during the
        // loop.
        for (CapSt c : new ArrayList<>(capsulas.values())) {
            switch (c.estado) {
                case NA_TORRE -> {
                    if (agora >= c.torreAteMs) {
                        // Saiu da torre: fica no chão sem prazo.
                        c.estado = CapsulaEstado.NO_CHAO;
                        // A capsule fresh from the tower has no deadline. Only a capsule dropped
                        // through soltar gets one.
                        c.expiraMs = 0;
                        sujo(c);
                    }
                }
                case NO_CHAO -> {
                    if (c.expiraMs > 0 && agora >= c.expiraMs) {
                        voltar(c);
                        continue;
                    }
                    // O primeiro jogador dentro do raio pega.
                    double lado = cfg().pegarRaio * cfg().pegarRaio;
                    for (GarimpoJogador j : membros.values()) {
                        if (!j.dentro() || j.capsula >= 0 || j.desconectado) continue;
                        ServerPlayer sp = ev.jogador(j.uuid);
                        if (sp == null) continue;
                        // A player who dropped a capsule by key cannot pick one up again until
                        // CapsulaRegras allows it from their distance to the drop point and the
                        // 1.5 s window. soltouAtivo is cleared once allowed.
                        if (j.soltouAtivo) {
                            if (!CapsulaRegras.liberaRepegar(sp.m_20275_(j.soltouX, j.soltouY, j.soltouZ),
                                    cfg().pegarRaio, agora, j.soltouAteMs)) continue;
                            j.soltouAtivo = false;
                        }
                        if (sp.m_20275_(c.x, c.y + 0.5, c.z) > lado + 1) continue;
                        if (GarimpoServico.emCena(sp)) continue;
                        // The first eligible member in join order takes it. The break ends the
                        // search, so a capsule never gets two carriers.
                        c.estado = CapsulaEstado.CARREGADA;
                        c.portador = j.uuid;
                        c.expiraMs = 0;
                        j.capsula = c.id;
                        j.acoes++;
                        // Records the carrier's position. The anti-teleport check in the CARREGADA
                        // branch measures the next step's movement from here.
                        j.cx = sp.m_20185_(); j.cy = sp.m_20186_(); j.cz = sp.m_20189_();
                        GarimpoServico.lentidao(sp, true);
                        avisoJogador(sp, j, "garimpo.aviso.capsula_lenta", "", 0, 0);
                        fxFrente("capsula_pega", c.x, c.y, c.z, 0xFFFFFF, 1f, 0,
                            GarimpoFxS2C.extra("capsula", c.id, "extratora", c.ext));
                        sujo(c);
                        marca(j);
                        ev.cargaSuja(j);
                        break;
                    }
                }
                case CARREGADA -> {
                    GarimpoJogador j = membros.get(c.portador);
                    ServerPlayer sp = j == null ? null : ev.jogador(j.uuid);
                    // A carrier who is missing, offline, outside or disconnected drops the capsule
                    // where it last was, and its ground deadline starts.
                    if (j == null || sp == null || !j.dentro() || j.desconectado) {
                        soltar(c, j, agora);
                        continue;
                    }
                    // Anti-teleporte: cápsula não viaja junto com o jogador.
                    double dx = sp.m_20185_() - j.cx, dy = sp.m_20186_() - j.cy, dz = sp.m_20189_() - j.cz;
                    // Allowed travel per step is 40 blocks per second of step time, but never less
                    // than 14. Example: a 50 ms step allows 14 blocks, and a 1 s stall allows 40.
                    double permitido = Math.max(14.0, 40.0 * dtMs / 1000.0);
                    if (dx * dx + dy * dy + dz * dz > permitido * permitido || GarimpoServico.emCena(sp)) {
                        // salto grande ou cena: a cápsula cai no último ponto válido
                        c.x = j.cx; c.y = j.cy; c.z = j.cz;
                        soltar(c, j, agora);
                        continue;
                    }
                    j.cx = sp.m_20185_(); j.cy = sp.m_20186_(); j.cz = sp.m_20189_();
                    // The stored position follows the carrier only when it drifts more than 0.6
                    // (0.36 squared). It is then placed 1.1 above the carrier, which keeps packets
                    // down while walking slowly.
                    if ((c.x - sp.m_20185_()) * (c.x - sp.m_20185_())
                        + (c.z - sp.m_20189_()) * (c.z - sp.m_20189_())
                        + (c.y - sp.m_20186_()) * (c.y - sp.m_20186_()) > 0.36) {
                        c.x = sp.m_20185_(); c.y = sp.m_20186_() + 1.1; c.z = sp.m_20189_();
                        sujo(c);
                    }
                    GarimpoServico.semBoost(sp);
                    GarimpoServico.travaCarga(sp, true);

                    // The first dock whose radius contains the carrier takes the delivery. The
                    // capsule leaves the map inside entregar.
                    for (GarimpoMapa.Doca d : mapa.docas) {
                        if (sp.m_20275_(d.pos().x(), d.pos().y(), d.pos().z()) <= d.raio() * d.raio()) {
                            entregar(c, j, sp, d, agora);
                            break;
                        }
                    }
                }
                default -> { }
            }
        }
    }

    /**
     * A capsule that expired on the ground is replaced under a new id at the ejection point, with
     * the same contents, shares and group, and no deadline. The old id is sent as VOLTOU.
     */
    private void voltar(CapSt c) {
        c.estado = CapsulaEstado.VOLTOU;
        sujo(c);
        capsulas.remove(c.id);
        GarimpoMapa.Extratora lugar = mapa.extratoras.get(c.ext);
        CapSt nova = new CapSt(proxCapsula++, c.ext);
        System.arraycopy(c.conteudo, 0, nova.conteudo, 0, 7);
        nova.partes.putAll(c.partes);
        nova.grupo = c.grupo;
        nova.x = lugar.ejecao().x();
        nova.y = lugar.ejecao().y();
        nova.z = lugar.ejecao().z();
        nova.estado = CapsulaEstado.NO_CHAO;
        capsulas.put(nova.id, nova);
        sujo(nova);
    }

    /** Solta a cápsula no ponto (saiu da frente, deslogou, teleportou, deu largar). */
    void soltar(CapSt c, GarimpoJogador j, long agora) {
        // j may be null when the carrier left membros. Only the capsule is reset then.
        if (j != null) {
            j.capsula = -1;
            marca(j);
            ev.cargaSuja(j);
            ServerPlayer sp = ev.jogador(j.uuid);
            if (sp != null) GarimpoServico.lentidao(sp, false);
        }
        noChao(c, agora, cfg().chaoSeg);
        sujo(c);
    }

    /** A cápsula cai no chão e começa a contar o prazo para voltar à extratora. */
    static void noChao(CapSt c, long agora, double vidaCurtaSeg) {
        // Static so it can be used without a front instance. The deadline is chaoSeg-based through
        // CapsulaRegras.expiraNoChao when called from soltar.
        c.estado = CapsulaEstado.NO_CHAO;
        c.portador = GarimpoMundoS2C.NINGUEM;
        c.expiraMs = CapsulaRegras.expiraNoChao(agora, vidaCurtaSeg);
    }

    /**
     * Only the current carrier of a CARREGADA capsule can drop it. The drop point becomes the
     * player's position and feeds the short no-repick window.
     */
    void soltarPorTecla(GarimpoJogador j, ServerPlayer sp, long agora) {
        CapSt c = j.capsula >= 0 ? capsulas.get(j.capsula) : null;
        if (c == null || c.estado != CapsulaEstado.CARREGADA || !j.uuid.equals(c.portador)) return;
        c.x = sp.m_20185_();
        c.y = sp.m_20186_();
        c.z = sp.m_20189_();
        soltar(c, j, agora);
        marcarSoltou(j, c.x, c.y, c.z, agora);
    }

    /** Anota onde o jogador soltou, para não repegar logo em seguida (por até 1,5 s). */
    static void marcarSoltou(GarimpoJogador j, double x, double y, double z, long agora) {
        // The pickup loop in passoCapsulas reads these fields and clears soltouAtivo once
        // CapsulaRegras.liberaRepegar allows another pickup.
        j.soltouAtivo = true;
        j.soltouX = x;
        j.soltouY = y;
        j.soltouZ = z;
        j.soltouAteMs = agora + 1500L;
    }

    /**
     * A carrier from the capsule's own group splits the contents by presence. Any other carrier,
     * or a capsule with no shares, means the carrier takes everything. remeter returns what was
     * accepted, and only accepted units are reported.
     */
    private void entregar(CapSt c, GarimpoJogador j, ServerPlayer sp, GarimpoMapa.Doca doca, long agora) {
        c.estado = CapsulaEstado.ENTREGUE;
        sujo(c);
        capsulas.remove(c.id);
        j.capsula = -1;
        marca(j);
        GarimpoServico.lentidao(sp, false);

        // Do próprio grupo: divide pelas partes. Fora do grupo é saque.
        Map<UUID, Integer> recebidos = new HashMap<>();
        if (j.grupo.equals(c.grupo) && !c.partes.isEmpty()) {
            List<UUID> dos = new ArrayList<>();
            // Multi-conta: IPs iguais não recebem parte da mesma cápsula.
            Set<String> ips = new HashSet<>();
            for (UUID u : c.partes.keySet()) {
                GarimpoJogador m = membros.get(u);
                if (m == null) continue;
                // Among shares with the same non-empty IP that is not on the ignore list, only the
                // first met keeps a share. That order follows HashMap iteration of partes. Members
                // no longer in membros are dropped as well.
                if (!m.ip.isEmpty() && !GarimpoRegras.ipIgnorado(m.ip, cfg().ipsIgnorados) && !ips.add(m.ip)) continue;
                dos.add(u);
            }
            long[] pesos = new long[dos.size()];
            for (int i = 0; i < pesos.length; i++) pesos[i] = c.partes.get(dos.get(i));
            for (int m = 0; m < 7; m++) {
                if (c.conteudo[m] <= 0) continue;
                int[] partes = GarimpoRegras.dividir(c.conteudo[m], pesos);
                for (int i = 0; i < dos.size(); i++) {
                    GarimpoJogador m2 = membros.get(dos.get(i));
                    int remetido = m2.carga.remeter(m, partes[i]);
                    if (remetido > 0) recebidos.merge(m2.uuid, remetido, Integer::sum);
                }
                // Bônus de quem carregou.
                int bonus = GarimpoRegras.bonusPortador(c.conteudo[m], cfg().bonusPortador);
                int extra = j.carga.remeter(m, bonus);
                if (extra > 0) recebidos.merge(j.uuid, extra, Integer::sum);
            }
        } else {
            // Saque: tudo para quem entregou.
            for (int m = 0; m < 7; m++) {
                int remetido = j.carga.remeter(m, c.conteudo[m]);
                if (remetido > 0) recebidos.merge(j.uuid, remetido, Integer::sum);
            }
        }
        // Each recipient gets one notice with their total units across all ores from this capsule.
        for (var r : recebidos.entrySet()) {
            GarimpoJogador m = membros.get(r.getKey());
            if (m == null) continue;
            ev.cargaSuja(m);
            ServerPlayer msp = ev.jogador(m.uuid);
            if (msp != null) avisoJogador(msp, m, "garimpo.aviso.guardou", String.valueOf(r.getValue()), 1, 0);
        }

        j.capsulasEntregues++;
        j.acoes++;
        ev.remessaSuja = true;
        j.momento("garimpo.momento.capsula", "", 2);
        fxFrente("capsula_entregue", doca.pos().x(), doca.pos().y(), doca.pos().z(), 0x8FF0FF, 1f, 0,
            GarimpoFxS2C.extra("capsula", c.id, "extratora", c.ext, "doca", doca.idx()));
        if (ev.ouvindo("garimpo.capsula")) {
            ev.aviso("garimpo.capsula", j, "frente", instancia, "extratora", c.ext, "grupo", c.grupo,
                "roubada", j.grupo.equals(c.grupo) ? "0" : "1");
        }
        ev.stats.capsulasEntregues++;
    }

    // -------- pedras --------

    /** Espalha no chão as pedras que um jogador perdeu. */
    void soltarPedras(GarimpoJogador j, int[] snapshot, double x, double y, double z, long agora) {
        // One stone per ore with a positive amount. Each is scattered up to ±1.25 horizontally and
        // 0.6 to 1.6 above the given point, lasts chaoSeg seconds, and carries the loser's IP and
        // UUID for the pickup filter.
        for (int m = 0; m < 7; m++) {
            if (snapshot[m] <= 0) continue;
            PedraSt p = new PedraSt(proxPedra++, PedraOrigem.QUEDA, Minerio.de(m), snapshot[m],
                x + (rnd.nextDouble() - 0.5) * 2.5, y + 0.6 + rnd.nextDouble(), z + (rnd.nextDouble() - 0.5) * 2.5,
                agora + (long) (cfg().chaoSeg * 1000), j.ip, j.uuid);
            pedras.put(p.id, p);
            sujo(p);
        }
    }

    /**
     * Pedras no chão: somem no prazo; quem passa perto pega o que couber na carga. Pedras de queda
     * não vão para outra conta no mesmo IP de quem as soltou.
     */
    private void passoPedras(long agora) {
        // The pickup radius is pegarRaio + 0.5. Example: pegarRaio 2 gives 2.5 blocks. A player
        // may take part of a stack, and the rest stays for the next eligible member in join order
        // on the same step.
        if (pedras.isEmpty()) return;
        double lado = (cfg().pegarRaio + 0.5) * (cfg().pegarRaio + 0.5);
        for (PedraSt p : new ArrayList<>(pedras.values())) {
            if (agora >= p.expiraMs) {
                pedras.remove(p.id);
                remover(MundoKind.PEDRA, p.id);
                continue;
            }
            for (GarimpoJogador j : membros.values()) {
                if (!j.dentro() || j.desconectado) continue;
                // Only QUEDA stones are filtered. The dropper can always take them back, and rain
                // stones have no owner or IP, so the filter never applies to them.
                if (p.origem == PedraOrigem.QUEDA) {
                    // Filtro de multi-conta por IP; o próprio dono sempre pode pegar.
                    if (!j.uuid.equals(p.dono) && !p.ipDono.isEmpty() && p.ipDono.equals(j.ip)
                        && !GarimpoRegras.ipIgnorado(j.ip, cfg().ipsIgnorados)) continue;
                }
                ServerPlayer sp = ev.jogador(j.uuid);
                if (sp == null) continue;
                if (sp.m_20275_(p.x, p.y, p.z) > lado) continue;
                Minerio m = p.minerio;
                int ganhou = j.carga.minerar(m.ordinal(), p.qtd);
                if (ganhou <= 0) continue; // não coube nada
                p.qtd -= ganhou;
                j.acoes++;
                ev.cargaSuja(j);
                fxJogador(sp, j, "ganho", GarimpoFxS2C.extra("minerio", m.chave, "qtd", ganhou));
                if (p.qtd <= 0) {
                    pedras.remove(p.id);
                    remover(MundoKind.PEDRA, p.id);
                    // An emptied stack is removed and the member loop stops, since nothing is left
                    // to give.
                    break;
                }
                sujo(p);
            }
        }
    }

    // -------- Katchin --------

    private void passoKatchin(long agora, GarimpoFase fase, double tempoS) {
        // Katchin states move FECHADO → AVISO → ABERTO, then RACHADO if broken or FALHOU
        // otherwise. Example: katchinSeg 600, a 15 s warning and 60 s open give AVISO from 585 s,
        // ABERTO from 600 to 660 s, and FALHOU at 660 s.
        GarimpoMapa.Dados mapa = this.mapa;
        GarimpoRegras.Tempos tp = cfg().tempos;

        // Aviso antes de abrir.
        if (katEstado == KatchinEstado.FECHADO
            && tempoS >= tp.katchinSeg() - cfg().katchinAvisoSeg && tempoS < tp.katchinSeg()) {
            katEstado = KatchinEstado.AVISO;
            // The opening time is computed as the absolute moment of katchinSeg, so clients can
            // count down during the warning.
            katAbreMs = ev.inicioMs + tp.katchinSeg() * 1000L;
            sujoKatchin();
            avisoFrente("garimpo.aviso.katchin_abre", String.valueOf(Math.max(1, Math.round(tp.katchinSeg() - tempoS))), 3);
        }
        // Abre.
        if ((katEstado == KatchinEstado.FECHADO || katEstado == KatchinEstado.AVISO)
            && tempoS >= tp.katchinSeg() && tempoS < tp.katchinSeg() + tp.katchinAbertoSeg()) {
            katEstado = KatchinEstado.ABERTO;
            katAbreMs = agora;
            katFechaMs = ev.inicioMs + (tp.katchinSeg() + tp.katchinAbertoSeg()) * 1000L;
            // Example: katchinVidaMin 50 and katchinVidaPorJogador 8 with 10 active players give
            // max(50, 80) = 80 hits to break.
            katVida = Math.max(cfg().katchinVidaMin, cfg().katchinVidaPorJogador * Math.max(1, ativosNaFrente()));
            katVidaMax = katVida;
            sujoKatchin();
            fxFrente("katchin_abre", mapa.katchin.x(), mapa.katchin.y(), mapa.katchin.z(), 0xFFA83A, 1f, 2000, "");
            if (ev.ouvindo("garimpo.katchin")) {
                ev.aviso("garimpo.katchin", null, "frente", instancia, "estado", "aberto", "vida", katVidaMax);
            }
        }
        // A janela passou ainda no aviso: falhou.
        if (katEstado == KatchinEstado.AVISO && tempoS >= cfg().tempos.katchinSeg() + cfg().tempos.katchinAbertoSeg()) {
            katEstado = KatchinEstado.FALHOU;
            sujoKatchin();
        }
        // A Katchin still open at katFechaMs fails. The effect reports the hits dealt so far.
        if (katEstado == KatchinEstado.ABERTO && agora >= katFechaMs) {
            katEstado = KatchinEstado.FALHOU;
            sujoKatchin();
            fxFrente("katchin_falhou", mapa.katchin.x(), mapa.katchin.y(), mapa.katchin.z(), 0x553322, 1f, 0,
                GarimpoFxS2C.extra("golpes", somaGolpesKatchin()));
            if (ev.ouvindo("garimpo.katchin")) {
                ev.aviso("garimpo.katchin", null, "frente", instancia, "estado", "falhou", "vida", katVida);
            }
        }
    }

    /**
     * Sums all players' damage. Used in effects, notifications and the client entry.
     */
    int somaGolpesKatchin() {
        int t = 0;
        for (int g : katGolpes.values()) t += g;
        return t;
    }

    /**
     * Um ponto para a pedra da chuva nascer: um dos pontos marcados no mapa, ou, sem eles, um ponto
     * sorteado em volta do Katchin, de preferência no ar.
     */
    private double[] pontoDaChuva(GarimpoMapa.Dados mapa) {
        // Map rain points win, with a small horizontal jitter of ±0.3. Otherwise it makes up to 10
        // random tries in a ring katchinRaio+3 to katchinRaio+18 out and ±12 in height, keeping
        // the first whose block passes the server check. With no level, the first draw is used.
        if (!mapa.chuva.isEmpty()) {
            GarimpoMapa.Ponto p = mapa.chuva.get(rnd.nextInt(mapa.chuva.size()));
            return new double[]{p.x() + (rnd.nextDouble() - 0.5) * 0.6, p.y(), p.z() + (rnd.nextDouble() - 0.5) * 0.6};
        }
        ServerLevel nivel = GarimpoServico.nivel(ev.servidor);
        double[] ar = null;
        for (int tentativa = 0; tentativa < 10; tentativa++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double raio = mapa.katchinRaio + 3 + rnd.nextDouble() * 15;
            double subida = (rnd.nextDouble() - 0.5) * 24;
            ar = new double[]{ mapa.katchin.x() + Math.cos(ang) * raio,
                               mapa.katchin.y() + subida,
                               mapa.katchin.z() + Math.sin(ang) * raio };
            if (nivel == null) return ar;
            var bs = BlockPos.m_274561_(ar[0], ar[1], ar[2]);
            if (nivel.m_8055_(bs).m_60795_()) return ar; // ar: a pedra nasce num bloco livre
        }
        return ar; // nenhum livre: usa o último sorteado
    }

    /**
     * Works only while ABERTO and only for players inside. A Ki hit deals kiGolpes with at least
     * 1. Like vein hits, it ends any running casca time for this player.
     */
    void golpearKatchin(GarimpoJogador j, ServerPlayer sp, boolean ki, long agora) {
        if (katEstado != KatchinEstado.ABERTO || !j.dentro()) return;
        int dano = ki ? Math.max(1, cfg().kiGolpes) : 1;
        katVida -= dano;
        katGolpes.merge(j.uuid, dano, Integer::sum);
        j.golpesKatchin += dano;
        j.acoes++;
        j.cascaAteMs = Math.min(j.cascaAteMs, agora);
        GarimpoMapa.Dados mapa = this.mapa;
        fxPerto(80, "katchin_golpe", sp.m_20185_(), sp.m_20188_(), sp.m_20189_(), 0xFFA83A, 1f, 0,
            GarimpoFxS2C.extra("golpes", somaGolpesKatchin()));
        if (katVida <= 0) rachar(agora, mapa);
        else sujoKatchin();
        ev.cargaSuja(j);
    }

    /**
     * For each ore the reward base is katchinPorJogador × active players, and katchinContribuicao
     * of it is shared. Example: 5 per player with 8 active gives 40, and a contribution of 0.5
     * shares 20 through boloKatchin using hit counts and the floor katchinPisoGolpes.
     */
    private void rachar(long agora, GarimpoMapa.Dados mapa) {
        katVida = 0;
        katEstado = KatchinEstado.RACHADO;
        chuvaAteMs = agora + (long) (cfg().chuvaSeg * 1000);
        int ativos = Math.max(1, ativosNaFrente());
        // Bolo dividido pelos golpes de cada um, com piso de golpes.
        List<UUID> donos = new ArrayList<>(katGolpes.keySet());
        int[] golpes = new int[donos.size()];
        for (int i = 0; i < golpes.length; i++) golpes[i] = katGolpes.get(donos.get(i));
        for (int m = 0; m < 7; m++) {
            // Bolo proporcional aos ativos da frente.
            int bolo = nivel.katchinPorJogador[m] * ativos;
            if (bolo <= 0) continue;
            int meu = (int) Math.round(bolo * nivel.katchinContribuicao);
            int[] parte = GarimpoRegras.boloKatchin(meu, golpes, nivel.katchinPisoGolpes);
            for (int i = 0; i < donos.size(); i++) {
                GarimpoJogador j = membros.get(donos.get(i));
                if (j == null || parte[i] <= 0) continue;
                j.carga.remeter(m, parte[i]);
                ev.cargaSuja(j);
                ev.remessaSuja = true;
            }
        }
        // Chuva de pedras: cada minério vira pedras na proporção do que rende.
        int maxPedras = Math.max(1, (int) Math.round(cfg().chuvaPedras * (ev.reduzido ? cfg().pedrasMult : 1.0)));
        List<int[]> itens = new ArrayList<>();
        for (int m = 0; m < 7; m++) {
            int meu = (int) Math.round(nivel.katchinPorJogador[m] * ativos * nivel.katchinChuva);
            if (meu > 0) itens.add(new int[]{ m, meu });
        }
        int somaItens = 0;
        for (int[] it : itens) somaItens += it[1];
        // Stones per ore follow each ore's share of the rain total, with at least 1 and never more
        // than its units. Example: 40 and 10 units with 15 stones give 12 and 3 stones, and the 40
        // units are split into 12 equal-weight stacks.
        for (int[] it : itens) {
            // Número de pedras deste minério ∝ quanto ele rende, no máximo uma por unidade.
            int qtdPedras = Math.max(1, (int) Math.round(maxPedras * ((double) it[1] / Math.max(1, somaItens))));
            qtdPedras = Math.min(qtdPedras, it[1]);
            long[] pesos = new long[qtdPedras];
            Arrays.fill(pesos, 1);
            int[] partes = GarimpoRegras.dividir(it[1], pesos);
            for (int q : partes) {
                if (q <= 0) continue;
                double[] ponto = pontoDaChuva(mapa);
                PedraSt p = new PedraSt(proxPedra++, PedraOrigem.CHUVA, Minerio.de(it[0]), q,
                    ponto[0], ponto[1], ponto[2], chuvaAteMs, "", null);
                pedras.put(p.id, p);
                sujo(p);
            }
        }
        // Momento: quem mais bateu.
        UUID melhor = null;
        int most = -1;
        // Strictly greater keeps the first top scorer met in HashMap order when there is a tie.
        // That player gets the level-4 moment and every other hitter level 3.
        for (var en : katGolpes.entrySet()) if (en.getValue() > most) { most = en.getValue(); melhor = en.getKey(); }
        for (GarimpoJogador j : membros.values()) {
            if (katGolpes.containsKey(j.uuid)) j.momento("garimpo.momento.katchin", "", j.uuid.equals(melhor) ? 4 : 3);
        }
        sujoKatchin();
        fxFrente("katchin_rachou", mapa.katchin.x(), mapa.katchin.y(), mapa.katchin.z(), 0xFFA83A, 1.5f,
            (int) (cfg().chuvaSeg * 1000), GarimpoFxS2C.extra("golpes", somaGolpesKatchin()));
        if (ev.ouvindo("garimpo.katchin")) {
            ev.aviso("garimpo.katchin", null, "frente", instancia, "estado", "rachado", "golpes", somaGolpesKatchin());
        }
        ev.stats.katchins++;
    }

    // -------- desabamento --------

    /** Distância ao centro do desabamento; 0 se o mapa não tem centro. */
    double distDes(double x, double y, double z) {
        GarimpoMapa.Ponto c = mapa.desCentro;
        if (c == null) return 0;
        double dx = x - c.x(), dy = y - c.y(), dz = z - c.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The stage is 1 plus the number of later markers already passed. Example with markers 600,
     * 700 and 800 at 750 s: stage 2. On each stage change, active veins beyond the radius
     * belonging to the next marker start leaving now, so veins clear ahead of the ring. The last
     * stage uses the last marker.
     */
    private void passoDesabamento(long agora, double tempoS) {
        double[] raios = cfg().desRaios;
        double[] marcos = cfg().desMarcosSeg;
        if (tempoS < marcos[0]) {
            raioDes = Double.MAX_VALUE; // ainda não começou
            return;
        }
        raioDes = GarimpoRegras.raioDesabamento(tempoS, raios, marcos);
        int etapa = 1;
        for (int i = 1; i < marcos.length; i++) if (tempoS >= marcos[i]) etapa = i + 1;
        if (etapa != etapaDes) {
            etapaDes = etapa;
            sujoDes(agora);
            GarimpoMapa.Ponto c = mapa.desCentro;
            fxFrente("desabamento", c.x(), c.y(), c.z(), 0xC8A070, 1f, 0, GarimpoFxS2C.extra("etapa", etapa, "raio", Math.round(raioDes)));
            for (VeioSt v : veios) {
                if (v == null || v.estado != VeioEstado.ATIVO) continue;
                GarimpoMapa.Veio o = mapa.veios.get(v.idx);
                if (distDes(o.pos().x(), o.pos().y(), o.pos().z()) > GarimpoRegras.raioDesabamento(marcos[Math.min(etapa, marcos.length - 1)], raios, marcos)) {
                    v.estado = VeioEstado.SUMINDO;
                    v.mudaMs = agora + cfg().avisoVeioMs;
                    sujo(v);
                }
            }
        }
    }

    /** Dano e empurrão para o centro em quem está fora do raio do desabamento. */
    void danoDesabamento(long agora) {
        // Skipped until the collapse starts. Members outside the radius and outside any dock take
        // a per-stage percentage damage and a 0.6 pull toward the centre, with the warning
        // throttled to every 5 s.
        if (raioDes == Double.MAX_VALUE) return;
        GarimpoMapa.Dados mapa = this.mapa;
        GarimpoMapa.Ponto c = mapa.desCentro;
        for (GarimpoJogador j : membros.values()) {
            if (!j.dentro() || j.desconectado) continue;
            ServerPlayer sp = ev.jogador(j.uuid);
            if (sp == null) continue;
            if (distDes(sp.m_20185_(), sp.m_20186_(), sp.m_20189_()) <= raioDes) continue;
            if (naDoca(sp)) continue; // na doca não há dano
            // Dano percentual conforme a etapa.
            GarimpoServico.danoPercentual(sp, DocaRegras.pctEtapa(
                GarimpoConfig.geral().danoPctEtapas, etapaDes, cfg().danoPctSeg));
            // Empurra para o centro.
            Vec3 dentro = new Vec3(c.x() - sp.m_20185_(), c.y() - sp.m_20186_(), c.z() - sp.m_20189_())
                .m_82541_().m_82490_(0.6);
            sp.m_20256_(sp.m_20184_().m_82549_(dentro));
            sp.f_19864_ = true;
            fxJogador(sp, j, "dano_fora", "");
            avisoJogador(sp, j, "garimpo.aviso.fora_da_casca", "", 2, 5000);
        }
    }

    // -------- jogador --------

    private void passoJogador(GarimpoJogador j, long agora) {
        // Movement is tracked before the downed and inside checks, so it continues even then. A
        // move of more than 1 block adds at most 1 s of movement time, and only counts while the
        // player is inside.
        if (j.desconectado || !j.naFrente()) return;
        ServerPlayer sp = ev.jogador(j.uuid);
        if (sp == null) return;
        if (!GarimpoServico.naDimensao(sp)) return;
        // Tempo em movimento, medido antes das outras checagens.
        if (Double.isNaN(j.ux)) {
            j.ux = sp.m_20185_(); j.uy = sp.m_20186_(); j.uz = sp.m_20189_();
            j.ultimoMovimentoMs = agora;
        }
        double ddx = sp.m_20185_() - j.ux, ddy = sp.m_20186_() - j.uy, ddz = sp.m_20189_() - j.uz;
        boolean moveu = ddx * ddx + ddy * ddy + ddz * ddz > 1.0;
        if (moveu) {
            // conta no máximo 1 s desde o último movimento
            if (j.dentro()) j.movimentoMs += Math.min(1000, agora - j.ultimoMovimentoMs);
            j.ux = sp.m_20185_(); j.uy = sp.m_20186_(); j.uz = sp.m_20189_();
            j.ultimoMovimentoMs = agora;
        } else if (agora - j.ultimoMovimentoMs > 1000) {
            // While standing still, the reference time trails by at most 1 s. Example: after 5 s
            // standing, the next move adds 1000 ms, not 5000.
            j.ultimoMovimentoMs = agora - 1000; // parado: a referência fica no máximo 1 s para trás
        }
        if (j.papel == Papel.ABATIDO) return;
        if (!j.dentro()) return;
        // Leaving the map bounds hands the player to ev.resgatar and skips all dock logic for this
        // step.
        if (GarimpoMapa.foraDosLimites(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) {
            ev.resgatar(j, sp);
            return;
        }

        GarimpoMapa.Doca encosta = null;
        for (GarimpoMapa.Doca d : mapa.docas) {
            if (sp.m_20275_(d.pos().x(), d.pos().y(), d.pos().z()) <= d.raio() * d.raio()) {
                encosta = d;
                break;
            }
        }

        GarimpoConfig.Geral geral = GarimpoConfig.geral();
        // Outside every dock: dock timers reset, the last outside point is saved for the barrier,
        // and any hold-to-leave in progress is cancelled through saidaPasso.
        if (encosta == null) {
            if (j.docaIdx >= 0) {
                j.docaIdx = -1;
                ev.cargaSuja(j);
            }
            j.docaDesdeMs = 0;
            j.docaParadoDesdeMs = 0;
            j.foraOk = true;
            j.foraX = sp.m_20185_(); j.foraY = sp.m_20186_(); j.foraZ = sp.m_20189_();
            saidaPasso(j, sp, false, geral, agora); // fora da doca: a saída é cancelada
            return;
        }

        // The barrier is checked only when entering a different dock. Players already inside are
        // not thrown out by later combat, and are handled by the push below instead.
        if (j.docaIdx != encosta.idx() && barrar(j, sp, encosta, geral, agora)) return;

        // On entering, the store and idle timers restart and the hold state resets. The exit hint
        // is sent at most once every 60 s.
        if (j.docaIdx != encosta.idx()) {
            j.docaIdx = encosta.idx();
            j.docaDesdeMs = agora;
            j.docaParadoDesdeMs = agora;
            ev.cargaSuja(j);
            j.saida[0] = 0;
            j.saida[1] = 0;
            // Dica de como sair ao entrar na doca, no máximo uma vez por minuto.
            if (geral.docaDica && geral.saidaSegurar && agora - j.dicaDocaMs > 60_000) {
                j.dicaDocaMs = agora;
                avisoTexto(sp, j, "coleta.srv.doca_dica", 0, 4500, 0, fmtSeg(geral.saidaSegurarSeg));
            }
        }

        if (moveu) j.docaParadoDesdeMs = agora;

        // Once the player has been in the dock for guardarMs, any cargo is stored on each step on
        // which it is non-zero, and the remittance is flagged for the event.
        if (agora - j.docaDesdeMs >= cfg().guardarMs && j.carga.totalCarga() > 0) {
            int guardou = j.carga.guardar();
            ev.remessaSuja = true;
            fxFrente("doca_guardou", encosta.pos().x(), encosta.pos().y(), encosta.pos().z(), 0x8FF0FF, 1f, 0,
                GarimpoFxS2C.extra("doca", encosta.idx(), "total", guardou));
            avisoJogador(sp, j, "garimpo.aviso.guardou", String.valueOf(guardou), 1, 0);
            ev.cargaSuja(j);
            if (ev.ouvindo("garimpo.remessa")) ev.aviso("garimpo.remessa", j, "total", guardou, "remessa", j.carga.totalRemessa());
        }

        // Atacou há pouco e está na doca: empurra para fora.
        if (j.ultimoAtaqueMs > 0 && agora - j.ultimoAtaqueMs < cfg().empurrarSeg * 1000.0) {
            Vec3 de = sp.m_20182_().m_82546_(encosta.pos().vec());
            double dd = Math.max(0.1, de.m_82553_());
            Vec3 imp = de.m_82490_(0.8 / dd).m_82520_(0, 0.2, 0);
            sp.m_20256_(sp.m_20184_().m_82549_(imp));
            sp.f_19864_ = true;
            avisoJogador(sp, j, "garimpo.aviso.doca_empurrado", "", 2, 3000);
        }

        // AFK parado na doca.
        if (agora - j.docaParadoDesdeMs > cfg().afkSeg * 1000.0) {
            avisoJogador(sp, j, "garimpo.aviso.afk_doca", "", 2, 0);
            ev.sairDoEvento(j, sp, false, "afk");
            return;
        }

        // Na doca não se ataca.
        if (geral.docaTravaTicks > 0 && agora - j.travaDocaMs >= 500) {
            j.travaDocaMs = agora;
            try { ChampionsStagger.semAtacar(sp, geral.docaTravaTicks); } catch (RuntimeException ignorado) { }
        }

        saidaPasso(j, sp, true, geral, agora);
    }

    /** "2" para 2.0, "1.5" para 1.5. */
    static String fmtSeg(double s) {
        // Rounds to one decimal. Examples: 2.0 gives "2", 1.5 gives "1.5", and 1.26 rounds to 13
        // tenths and gives "1.3".
        long dec = Math.round(s * 10);
        return dec % 10 == 0 ? String.valueOf(dec / 10) : (dec / 10) + "." + (dec % 10);
    }

    /**
     * Barreira da doca: quem chega em combate é levado para fora do raio e empurrado para longe.
     * Devolve true se barrou.
     */
    private boolean barrar(GarimpoJogador j, ServerPlayer sp, GarimpoMapa.Doca d, GarimpoConfig.Geral geral, long agora) {
        // A player still in combat, per DocaRegras, is moved to a point 1.5 to 12 blocks outside
        // the radius, based on the last point seen outside. They are then pushed outward. Returns
        // false when the barrier is off or combat has ended.
        if (!geral.docaBarreira) return false;
        long falta = DocaRegras.combateRestanteMs(agora, j.ultimoAtaqueMs, j.ultimoDanoMs, geral.combateMs());
        if (falta <= 0) return false; // sem combate, entra normal
        // Destino fora do raio, a partir do último ponto fora da doca.
        double[] f = DocaRegras.destinoBarreira(d.pos().x(), d.pos().y(), d.pos().z(), d.raio(),
            sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
            j.foraOk, j.foraX, j.foraY, j.foraZ, 1.5, 12.0);
        double nx = f[0], ny = f[1], nz = f[2];
        // Procura de +0 a +4 blocos acima do destino um lugar onde o jogador caiba.
        boolean couEncostandoNele = false;
        // Tries the target and up to 4 blocks above it for a free space. The teleport happens only
        // if one is found, but the outward push and the notice apply either way.
        for (int k = 0; k <= 4 && !couEncostandoNele; k++) {
            net.minecraft.world.phys.AABB futuro = sp.m_20191_()
                .m_82386_(nx - sp.m_20185_(), (ny + k) - sp.m_20186_(), nz - sp.m_20189_());
            if (sp.m_9236_().m_45756_(sp, futuro)) { ny += k; couEncostandoNele = true; }
        }
        if (couEncostandoNele) CombatTeleport.move(sp, nx, ny, nz);
        // Empurrão horizontal para fora da doca, com um pouco de subida.
        double bx = nx - d.pos().x(), bz = nz - d.pos().z(); // rumo para fora da doca
        // If the target is exactly over the dock centre there is no outward direction, so +x is
        // used to avoid normalising a zero vector.
        net.minecraft.world.phys.Vec3 fora = (bx * bx + bz * bz) < 1e-6
            ? new net.minecraft.world.phys.Vec3(1, 0, 0)
            : new net.minecraft.world.phys.Vec3(bx, 0, bz).m_82541_();
        sp.m_20256_(fora.m_82490_(0.7).m_82520_(0, 0.2, 0));
        sp.f_19864_ = true;
        j.barradas++;
        long seg = DocaRegras.segundos(falta);
        avisoTexto(sp, j, "coleta.srv.doca_combate", 2, 2000, 1500, seg);
        // Partículas e som na borda da doca, no máximo a cada 400 ms.
        if (agora - j.barreiraFxMs >= 400) {
            j.barreiraFxMs = agora;
            if (sp.m_9236_() instanceof net.minecraft.server.level.ServerLevel snv) {
                net.minecraft.world.phys.Vec3 muro = new net.minecraft.world.phys.Vec3(d.pos().x(), sp.m_20186_() + 1, d.pos().z())
                    .m_82549_(fora.m_82490_(d.raio()));
                snv.m_8767_(ParticleTypes.f_175830_,
                    muro.f_82479_, muro.f_82480_, muro.f_82481_,
                    14, 0.5, 0.8, 0.5, 0.05);
                snv.m_6263_(null, muro.f_82479_, muro.f_82480_, muro.f_82481_,
                    SoundEvents.f_12346_, SoundSource.PLAYERS, 0.8f, 1.4f);
            }
            fxJogador(sp, j, "doca_barrada", GarimpoFxS2C.extra("doca", d.idx(), "seg", seg));
        }
        if (ev.ouvindo("garimpo.doca.barrada")) ev.aviso("garimpo.doca.barrada", j, "frente", instancia, "doca", d.idx(), "restanteSeg", seg);
        return true;
    }

    /**
     * O motivo pelo qual não dá para sair agora — vazio se dá. Ordem: cápsula, combate, casca.
     */
    String motivoSemSaida(GarimpoJogador j, GarimpoConfig.Geral geral, long agora) {
        // Checks run in the order carried capsule, combat time left, then casca or arrival less
        // than 5 s ago. Only the first matching reason is returned.
        if (j.capsula >= 0) return "capsula";
        if (DocaRegras.combateRestanteMs(agora, j.ultimoAtaqueMs, j.ultimoDanoMs, geral.combateMs()) > 0) return "combate";
        // Casca ativa ou chegada há menos de 5 s.
        if (j.comCasca(agora) || agora - j.chegaMs < 5_000) return "casca";
        return "";
    }

    /**
     * DocaRegras.passoSaida returns 1 when holding starts, 2 when it is cancelled and 3 when it
     * completes. Otherwise saida[1] > 0 means a hold in progress, and the progress bar is redrawn
     * from agora − saida[1]. Outside a dock no block reason is computed, so the rules decide only
     * from the dock flag.
     */
    private void saidaPasso(GarimpoJogador j, ServerPlayer sp, boolean naDoca, GarimpoConfig.Geral geral, long agora) {
        if (!geral.saidaSegurar) {
            j.saida[0] = 0;
            j.saida[1] = 0;
            return;
        }
        long ms = (long) (geral.saidaSegurarSeg * 1000);
        boolean agachado = sp.m_6144_() && !sp.m_5833_();
        String bloqueio = naDoca ? motivoSemSaida(j, geral, agora) : "";
        // Se já estava segurando antes deste passo.
        boolean emCurso = j.saida[1] > 0;
        int passo = DocaRegras.passoSaida(j.saida, naDoca, agachado, bloqueio.isEmpty(), agora, ms);
        if (passo == 1) {
            // Começou a segurar.
            avisoTexto(sp, j, "coleta.srv.saida_segurando", 0, (int) Math.max(1500, ms), 0, fmtSeg(geral.saidaSegurarSeg));
            fxJogador(sp, j, "saida_segura", GarimpoFxS2C.extra("ms", ms));
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11737_, SoundSource.PLAYERS, 0.7f, 1.6f);
            barra(sp, geral, 0, ms);
        } else if (passo == 3) {
            barra(sp, geral, ms, ms); // barra cheia e sai
            ev.sairDoEvento(j, sp, false, "segurar");
        } else if (passo == 2) {
            // Cancelou: o aviso diz a causa.
            if (geral.saidaBarra) sp.m_5661_(Component.m_237119_(), true);
            fxJogador(sp, j, "saida_cancelada", "");
            if (bloqueio.equals("combate")) avisoTexto(sp, j, "coleta.srv.saida_combate", 2, 2000, 1500,
                DocaRegras.segundos(DocaRegras.combateRestanteMs(agora, j.ultimoAtaqueMs, j.ultimoDanoMs, geral.combateMs())));
            else if (bloqueio.equals("capsula")) avisoTexto(sp, j, "coleta.srv.saida_capsula", 2, 2000, 1500);
            else avisoTexto(sp, j, "coleta.srv.saida_cancelada", 0, 1500, 0);
        } else if (emCurso && j.saida[1] > 0) {
            // Segurando: atualiza a barra com o tempo corrido.
            barra(sp, geral, agora - j.saida[1], ms);
        } else if (naDoca && agachado && j.saida[0] == 1 && !bloqueio.isEmpty() && !bloqueio.equals("casca")) {
            // Agachado na doca mas bloqueado: explica o motivo.
            if (bloqueio.equals("combate"))
                avisoTexto(sp, j, "coleta.srv.saida_combate", 2, 2000, 1500,
                    DocaRegras.segundos(DocaRegras.combateRestanteMs(agora, j.ultimoAtaqueMs, j.ultimoDanoMs, geral.combateMs())));
            else
                avisoTexto(sp, j, "coleta.srv.saida_capsula", 2, 2000, 1500);
        }
    }

    /** A barra de progresso da saída, no ActionBar. */
    private void barra(ServerPlayer sp, GarimpoConfig.Geral geral, long decorridoMs, long totalMs) {
        // A 20-segment bar: DocaRegras.cheios gives the green count, and the rest is drawn dark
        // gray after the translated label.
        if (!geral.saidaBarra) return;
        int n = 20;
        int cheios = DocaRegras.cheios(decorridoMs, totalMs, n);
        MutableComponent barra = Component.m_237113_(GarimpoTextosServidor.t(sp, "coleta.srv.barra_saida") + "  ")
            .m_130940_(ChatFormatting.AQUA);
        barra.m_7220_(Component.m_237113_("|".repeat(cheios)).m_130940_(ChatFormatting.GREEN));
        barra.m_7220_(Component.m_237113_("|".repeat(n - cheios)).m_130940_(ChatFormatting.DARK_GRAY));
        sp.m_5661_(barra, true);
    }

    /** Um aviso traduzido no servidor, na língua de quem recebe; cortado em 250 caracteres. */
    void avisoTexto(ServerPlayer sp, GarimpoJogador j, String chave, int tipo, int dur, long moveMs, Object... p) {
        // Throttled per player and key when moveMs > 0, sharing ultimoAviso with avisoJogador.
        // Text is translated for the receiving player and cut to 250 characters.
        if (sp == null) return;
        if (moveMs > 0) {
            String kq = sp.m_20148_() + chave;
            long ag = agora();
            Long ant = ultimoAviso.get(kq);
            if (ant != null && ag - ant < moveMs) return;
            ultimoAviso.put(kq, ag);
        }
        String s = GarimpoTextosServidor.t(sp, chave, p);
        if (s.length() > 250) s = s.substring(0, 250);
        GarimpoRede.enviar(sp, new GarimpoAvisoS2C("gui.dragonminez.planet_boss_bar", s, tipo, dur));
    }

    /** Se o jogador está dentro do raio de alguma doca. */
    boolean naDoca(ServerPlayer sp) {
        // True if the player is inside the radius of any dock. Used to spare dock players from
        // collapse damage and from the return-to-zone objective.
        GarimpoMapa.Dados mapa = this.mapa;
        for (GarimpoMapa.Doca d : mapa.docas) {
            if (sp.m_20275_(d.pos().x(), d.pos().y(), d.pos().z()) <= d.raio() * d.raio()) return true;
        }
        return false;
    }

    // -------- consultas --------

    /** A doca com menos jogadores de outros grupos por perto. */
    GarimpoMapa.Doca docaSegura(GarimpoJogador j) {
        // Counts players inside the event from other groups within raioAnti of each dock. The
        // shuffle plus the strict "<" means ties go to a random dock. Returns null when the map
        // has no docks.
        GarimpoMapa.Doca melhor = null;
        int melhorRuim = Integer.MAX_VALUE;
        List<GarimpoMapa.Doca> docas = new ArrayList<>(mapa.docas);
        Collections.shuffle(docas, rnd); // empates saem sorteados
        for (GarimpoMapa.Doca d : docas) {
            int rivais = 0;
            for (GarimpoJogador m : membros.values()) {
                if (m == j || !m.dentro() || m.grupo.equals(j.grupo)) continue;
                ServerPlayer sp = ev.jogador(m.uuid);
                if (sp != null && sp.m_20275_(d.pos().x(), d.pos().y(), d.pos().z()) <= cfg().raioAnti * cfg().raioAnti) rivais++;
            }
            if (rivais < melhorRuim) {
                melhorRuim = rivais;
                melhor = d;
            }
        }
        return melhor;
    }

    /** A doca mais próxima do jogador. */
    GarimpoMapa.Doca docaMaisPerto(ServerPlayer sp) {
        // Plain squared-distance minimum. Returns null with no docks, and objetivo then uses index
        // 0.
        GarimpoMapa.Doca melhor = null;
        double melhorD = Double.MAX_VALUE;
        for (GarimpoMapa.Doca d : mapa.docas) {
            double dd = sp.m_20275_(d.pos().x(), d.pos().y(), d.pos().z());
            if (dd < melhorD) { melhorD = dd; melhor = d; }
        }
        return melhor;
    }

    /** Objetivo atual do jogador — calculado aqui porque depende do estado da frente. */
    int[] objetivo(GarimpoJogador j, ServerPlayer sp, long agora) {
        // Returns the objective ordinal and a target index. Priority runs: tutorial (first time,
        // first 30 s of truce), carried capsule, outside the ring, last remittance with cargo,
        // full load, open Katchin, rain, load at 70% (70 of 100), escorting an ally's capsule,
        // taking an extractor, and finally breaking veins.
        if (j.papel != Papel.DENTRO || sp == null) return new int[]{ Objetivo.NENHUM.ordinal(), 0 };
        GarimpoFase fase = ev.fase;
        // A doca mais próxima.
        GarimpoMapa.Doca segura = docaMaisPerto(sp);
        int docaIdx = segura == null ? 0 : segura.idx();
        // Principiante: no início da trégua da primeira vez.
        if (j.primeiraVez && !j.cartoesVistos && fase == GarimpoFase.TREGUA && ev.tempoS(agora) < 30) {
            return new int[]{ Objetivo.TREGUA_APRENDA.ordinal(), 0 };
        }
        if (j.capsula >= 0) return new int[]{ Objetivo.LEVE_CAPSULA.ordinal(), docaIdx };
        // Fora do raio do desabamento: o alvo é voltar.
        if (raioDes != Double.MAX_VALUE
            && distDes(sp.m_20185_(), sp.m_20186_(), sp.m_20189_()) > raioDes && !naDoca(sp)) {
            return new int[]{ Objetivo.VOLTE_A_ZONA_SEGURA.ordinal(), 0 };
        }
        // Última remessa: guardar tudo.
        if (fase == GarimpoFase.ULTIMA_REMESSA && j.carga.totalCarga() > 0) {
            return new int[]{ Objetivo.GUARDE_TUDO.ordinal(), docaIdx };
        }
        if (j.carga.cheia()) return new int[]{ Objetivo.CARGA_CHEIA.ordinal(), docaIdx };
        if (katEstado == KatchinEstado.ABERTO) return new int[]{ Objetivo.BATA_NO_KATCHIN.ordinal(), 0 };
        if (katEstado == KatchinEstado.RACHADO && agora < chuvaAteMs && !pedras.isEmpty()) {
            return new int[]{ Objetivo.PEGUE_A_CHUVA.ordinal(), 0 };
        }
        // Carga a partir de 70%: levar à doca.
        if (j.carga.totalCarga() >= j.carga.capacidade() * 0.7) {
            return new int[]{ Objetivo.LEVE_A_DOCA.ordinal(), docaIdx };
        }
        // Proteger a cápsula do aliado.
        for (CapSt c : capsulas.values()) {
            if (c.estado == CapsulaEstado.CARREGADA && !c.portador.equals(j.uuid)) {
                GarimpoJogador p = membros.get(c.portador);
                if (p != null && p.grupo.equals(j.grupo)) return new int[]{ Objetivo.PROTEJA_CAPSULA.ordinal(), 0 };
            }
        }
        if (fase.extratoras() && ev.tempoS(agora) >= cfg().tempos.extratorasSeg()) {
            boolean doClaVip = false;
            int alvoExt = -1;
            double melhor = Double.MAX_VALUE;
            for (ExtSt e : ext) {
                if (e.estado == ExtratoraEstado.DESLIGADA || e.estado == ExtratoraEstado.SELADA) continue;
                if (e.cap.dono.equals(j.grupo)) doClaVip = true;
                GarimpoMapa.Extratora lugar = mapa.extratoras.get(e.idx);
                double dd = sp.m_20275_(lugar.pos().x(), lugar.pos().y(), lugar.pos().z());
                if (dd < melhor) { melhor = dd; alvoExt = e.idx; }
            }
            // Suggests the nearest active extractor only when the player's group owns none of the
            // active ones and their load is below 30%.
            if (!doClaVip && alvoExt >= 0 && j.carga.totalCarga() < j.carga.capacidade() * 0.3) {
                return new int[]{ Objetivo.DOMINE_EXTRATORA.ordinal(), alvoExt };
            }
        }
        return new int[]{ Objetivo.QUEBRE_VEIOS.ordinal(), 0 };
    }

    // -------- estado do mundo --------

    private void sujo(VeioSt v) {
        // Keyed "v" plus index, so several changes to one vein inside a send window collapse into
        // the latest entry.
        GarimpoMapa.Veio lugar = mapa.veios.get(v.idx);
        pendentes.put("v" + v.idx, entrada(v, lugar));
    }

    /**
     * Life values are clamped to 0 to 255, and direction vectors are scaled by 127 into bytes.
     * Example: 0.707 becomes 90.
     */
    private static GarimpoMundoS2C.Veio entrada(VeioSt v, GarimpoMapa.Veio lugar) {
        return new GarimpoMundoS2C.Veio(
            v.idx, v.estado.ordinal(), v.tipo.ordinal(), v.minerio.ordinal(),
            lugar.pos().x(), lugar.pos().y(), lugar.pos().z(), (float) lugar.raio(),
            Math.max(0, Math.min(255, v.vida)), Math.min(255, v.vidaMax),
            (byte) Math.round(v.fx * 127), (byte) Math.round(v.fy * 127), (byte) Math.round(v.fz * 127),
            v.fraturaSeq, v.mudaMs,
            (byte) Math.round(lugar.nx() * 127), (byte) Math.round(lugar.ny() * 127), (byte) Math.round(lugar.nz() * 127));
    }

    private void sujo(ExtSt e) {
        pendentes.put("e" + e.idx, entrada(e));
    }

    /**
     * Sends the absolute extractor opening time. The next capsule time is sent only while
     * DOMINADA, and 0 otherwise.
     */
    private GarimpoMundoS2C.Extratora entrada(ExtSt e) {
        // Hora em que as extratoras abrem.
        long faltaSoltar = ev.inicioMs + cfg().tempos.extratorasSeg() * 1000L;
        return new GarimpoMundoS2C.Extratora(e.idx, e.estado.ordinal(), (float) e.cap.progresso,
            e.cap.dono, e.cap.capturando, (float) e.cap.velocidade, e.aliados, e.inimigos,
            e.superaquecida, e.estado == ExtratoraEstado.DOMINADA ? e.proximaCapsulaMs : 0,
            faltaSoltar, List.copyOf(e.carregando));
    }

    private void sujo(CapSt c) {
        pendentes.put("c" + c.id, entrada(c));
    }

    private static GarimpoMundoS2C.Capsula entrada(CapSt c) {
        return new GarimpoMundoS2C.Capsula(c.id, c.estado.ordinal(), c.ext, c.x, c.y, c.z, c.portador, c.expiraMs);
    }

    private void sujo(PedraSt p) {
        pendentes.put("p" + p.id, entrada(p));
    }

    private static GarimpoMundoS2C.Pedra entrada(PedraSt p) {
        return new GarimpoMundoS2C.Pedra(p.id, p.origem.ordinal(), p.minerio.ordinal(), p.qtd, p.x, p.y, p.z, p.expiraMs);
    }

    private void sujoKatchin() {
        pendentes.put("k", entradaKatchin());
    }

    /**
     * The fraction stays at 1 until katVidaMax is set on opening. Negative life is shown as 0.
     */
    private GarimpoMundoS2C.Katchin entradaKatchin() {
        // Fração da vida restante (cheia enquanto não abriu).
        float frac = katVidaMax <= 0 ? 1f : Math.max(0, katVida) / (float) katVidaMax;
        return new GarimpoMundoS2C.Katchin(katEstado.ordinal(), frac, katAbreMs, katFechaMs, somaGolpesKatchin());
    }

    private void sujoDes(long agora) {
        pendentes.put("d", entradaDes());
    }

    /**
     * Before the collapse, or with no centre, it sends the first radius as both the current and
     * target radius with stage 0. Later stages send the stage's target radius and the absolute
     * time of its marker.
     */
    private GarimpoMundoS2C.Desabamento entradaDes() {
        GarimpoMapa.Ponto c = mapa.desCentro;
        double[] raios = cfg().desRaios;
        double[] marcos = cfg().desMarcosSeg;
        if (raioDes == Double.MAX_VALUE || c == null) {
            // Ainda não começou (ou sem centro): manda o primeiro raio, sem etapa.
            return new GarimpoMundoS2C.Desabamento(c == null ? 0 : c.x(), c == null ? 0 : c.y(), c == null ? 0 : c.z(),
                (float) raios[0], (float) raios[0], 0, 0);
        }
        int etapa = Math.min(etapaDes, marcos.length - 1);
        return new GarimpoMundoS2C.Desabamento(c.x(), c.y(), c.z(),
            (float) raioDes, (float) raios[etapa], ev.inicioMs + (long) (marcos[etapa] * 1000), etapaDes);
    }

    /** Marca o jogador (cápsula / saque / casca). */
    void marca(GarimpoJogador j) {
        // Bit 1 means a carried capsule, bit 2 active loot time and bit 4 active casca. ate is the
        // later of the active deadlines.
        int flags = 0;
        long ate = 0;
        long agora = agora();
        if (j.capsula >= 0) flags |= 1;
        if (j.saqueadorAteMs > agora) { flags |= 2; ate = j.saqueadorAteMs; }
        if (j.cascaAteMs > agora) { flags |= 4; ate = Math.max(ate, j.cascaAteMs); }
        pendentes.put("m" + j.uuid, new GarimpoMundoS2C.Marca(j.uuid, flags, ate));
    }

    /**
     * Keyed by the kind name's first letter plus "x" and the id, for example "Px7" for stone 7.
     * The removal therefore never overwrites the object's own entry under "p7".
     */
    private void remover(MundoKind kind, int id) {
        pendentes.put(kind.name().charAt(0) + "x" + id, new GarimpoMundoS2C.Remover(kind.ordinal(), id));
    }

    /** Snapshot completo (entrou agora). */
    GarimpoMundoS2C completo() {
        // Builds every live object, plus marks for members with an active flag, into one packet
        // flagged as full. The list is capped at 4000 entries.
        List<GarimpoMundoS2C.Entrada> itens = new ArrayList<>();
        GarimpoMapa.Dados mapa = this.mapa;
        for (VeioSt v : veios) if (v != null) itens.add(entrada(v, mapa.veios.get(v.idx)));
        for (ExtSt e : ext) itens.add(entrada(e));
        for (CapSt c : capsulas.values()) itens.add(entrada(c));
        for (PedraSt p : pedras.values()) itens.add(entrada(p));
        itens.add(entradaKatchin());
        itens.add(entradaDes());
        long agora = agora();
        for (GarimpoJogador j : membros.values()) {
            if (j.capsula >= 0 || j.saqueadorAteMs > agora || j.cascaAteMs > agora) {
                int flags = (j.capsula >= 0 ? 1 : 0) | (j.saqueadorAteMs > agora ? 2 : 0) | (j.cascaAteMs > agora ? 4 : 0);
                itens.add(new GarimpoMundoS2C.Marca(j.uuid, flags, Math.max(j.saqueadorAteMs, j.cascaAteMs)));
            }
        }
        if (itens.size() > 4_000) itens = itens.subList(0, 4_000);
        return new GarimpoMundoS2C(n, ++seq, true, itens);
    }

    /** Manda as mudanças pendentes (respeita a taxa de atualização e o modo reduzido). */
    void enviarMundo(long agora) {
        // Sends at most mundoHz times per second, halved in reduced mode, and never less often
        // than every 2 s. Example: 10 Hz reduced to 5 Hz needs 200 ms between sends. 4500 pending
        // entries go out as slices of 2000, 2000 and 500, each with its own seq.
        if (pendentes.isEmpty()) return;
        double hz = cfg().mundoHz * (ev.reduzido ? 0.5 : 1.0);
        if (agora - ultimoMundoMs < 1000.0 / Math.max(0.5, hz)) return;
        ultimoMundoMs = agora;
        List<GarimpoMundoS2C.Entrada> itens = new ArrayList<>(pendentes.values());
        pendentes.clear();
        // Fatia em pacotes de até 2000 entradas.
        while (!itens.isEmpty()) {
            int corte = itens.size() > 2_000 ? 2_000 : itens.size();
            List<GarimpoMundoS2C.Entrada> fatia = itens.size() > 2_000 ? itens.subList(0, 2_000) : itens;
            GarimpoRede.enviar(online(), new GarimpoMundoS2C(n, ++seq, false, new ArrayList<>(fatia)));
            if (corte >= itens.size()) break;
            itens = new ArrayList<>(itens.subList(corte, itens.size()));
        }
    }

    /** Mapa para o cliente desenhar os marcos. */
    GarimpoMapaS2C mapa() {
        // Missing map parts fall back: the anchor to the origin, the Katchin to the anchor, and
        // the collapse centre to the Katchin, so the client always gets coordinates.
        GarimpoMapa.Dados mapa = this.mapa;
        List<GarimpoMapaS2C.Doca> docas = new ArrayList<>();
        for (GarimpoMapa.Doca d : mapa.docas) docas.add(new GarimpoMapaS2C.Doca(d.idx(), d.id(), d.pos().x(), d.pos().y(), d.pos().z(), d.pos().yaw(), (float) d.raio()));
        List<GarimpoMapaS2C.Extratora> ext = new ArrayList<>();
        for (GarimpoMapa.Extratora e : mapa.extratoras) ext.add(new GarimpoMapaS2C.Extratora(e.idx(), e.pos().x(), e.pos().y(), e.pos().z(),
            (float) e.raioAnel(), (float) e.alturaAnel(), e.ejecao().x(), e.ejecao().y(), e.ejecao().z()));
        List<Float> raios = new ArrayList<>();
        for (double r : cfg().desRaios) raios.add((float) r);
        GarimpoMapa.Ancora a = mapa.ancora == null ? new GarimpoMapa.Ancora(0, 0, 0, 0) : mapa.ancora;
        GarimpoMapa.Ponto katchin = mapa.katchin == null ? new GarimpoMapa.Ponto(a.x(), a.y(), a.z(), 0) : mapa.katchin;
        GarimpoMapa.Ponto desCentro = mapa.desCentro == null ? katchin : mapa.desCentro;
        return new GarimpoMapaS2C(mapa.nome, mapa.versao, a.x(), a.y(), a.z(), a.rotacao(), docas, ext,
            katchin.x(), katchin.y(), katchin.z(), (float) mapa.katchinRaio,
            desCentro.x(), desCentro.y(), desCentro.z(), raios,
            mapa.min[0], mapa.min[1], mapa.min[2], mapa.max[0], mapa.max[1], mapa.max[2], mapa.ambiente);
    }

    /** A barra de carga do jogador. */
    GarimpoCargaS2C carga(GarimpoJogador j, ServerPlayer sp, long agora) {
        // Flag bits: 1 means the activity minimum is not yet met, 2 a carried capsule, 4 the event
        // refusing to pay this player, 8 every ore at its ceiling, and 16 standing in a dock.
        List<GarimpoCargaS2C.Linha> linhas = new ArrayList<>();
        for (int m = 0; m < 7; m++) {
            linhas.add(new GarimpoCargaS2C.Linha(m, j.carga.carga[m], j.carga.remessa[m], j.carga.teto(m)));
        }
        int flags = 0;
        // Ainda não bateu o mínimo de ações e movimento.
        if (!GarimpoRegras.ativo(j.acoes, j.movimentoMs, cfg().acoesMin, (long) (cfg().movimentoMinSeg * 1000))) flags |= 1;
        if (j.capsula >= 0) flags |= 2;
        if (!ev.podeReceber(j)) flags |= 4;
        if (j.carga.tudoNoTeto()) flags |= 8;
        if (j.docaIdx >= 0) flags |= 16;
        int[] obj = objetivo(j, sp, agora);
        return new GarimpoCargaS2C(linhas, j.carga.totalCarga(), j.carga.capacidade(), flags,
            j.acoes, (int) (j.movimentoMs / 1000), cfg().acoesMin, (int) cfg().movimentoMinSeg, obj[0], obj[1], j.golpesKatchin);
    }

    // -------- efeitos --------

    void fxFrente(String tipo, double x, double y, double z, int cor, float fator, int vidaMs, String extra) {
        // Sent to every online player of the front, stamped with the current time so clients can
        // time vidaMs.
        GarimpoFxS2C m = new GarimpoFxS2C(tipo, n, x, y, z, cor, fator, agora(), vidaMs, extra);
        GarimpoRede.enviar(online(), m);
    }

    /**
     * Sent only to online players within raio, and skipped for members whose per-player effect
     * gate is closed.
     */
    void fxPerto(double raio, String tipo, double x, double y, double z, int cor, float fator, int vidaMs, String extra) {
        GarimpoFxS2C m = new GarimpoFxS2C(tipo, n, x, y, z, cor, fator, agora(), vidaMs, extra);
        double raio2 = raio * raio;
        for (ServerPlayer sp : online()) {
            if (sp.m_20275_(x, y, z) > raio2) continue;
            GarimpoJogador j = membros.get(sp.m_20148_());
            if (j != null && !j.podeFx(agora())) continue;
            GarimpoRede.enviar(sp, m);
        }
    }

    /**
     * One effect at the player's own position, subject to the same per-player effect gate.
     */
    void fxJogador(ServerPlayer sp, GarimpoJogador j, String tipo, String extra) {
        if (sp == null || (j != null && !j.podeFx(agora()))) return;
        GarimpoRede.enviar(sp, new GarimpoFxS2C(tipo, n, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), 0xFFFFFF, 1f, agora(), 0, extra));
    }

    /**
     * Last send time per player UUID and text key. It is shared by avisoJogador and avisoTexto for
     * their moveMs throttle.
     */
    private final Map<String, Long> ultimoAviso = new HashMap<>();

    /**
     * Checks the key against the parameter count, then throttles per player and key when moveMs >
     * 0. Level 3 notices last 4500 ms and the rest 3000 ms.
     */
    void avisoJogador(ServerPlayer sp, GarimpoJogador j, String chave, String param, int nivelAviso, long moveMs) {
        if (sp == null) return;
        GarimpoTextos.conferir(chave, GarimpoTextos.contar(param));
        if (moveMs > 0) {
            String k = sp.m_20148_() + chave;
            long ag = agora();
            Long ant = ultimoAviso.get(k);
            if (ant != null && ag - ant < moveMs) return;
            ultimoAviso.put(k, ag);
        }
        GarimpoRede.enviar(sp, new GarimpoAvisoS2C(chave, param, nivelAviso, nivelAviso == 3 ? 4500 : 3000));
    }

    /**
     * Same key check as avisoJogador but without a throttle, and sent to every online player of
     * the front.
     */
    void avisoFrente(String chave, String param, int nivelAviso) {
        GarimpoTextos.conferir(chave, GarimpoTextos.contar(param));
        GarimpoAvisoS2C m = new GarimpoAvisoS2C(chave, param, nivelAviso, nivelAviso == 3 ? 4500 : 3000);
        GarimpoRede.enviar(online(), m);
    }

    // -------- fim --------

    /** Encerra veios, cápsulas, pedras e extratoras e envia o estado final. */
    void encerrarObjetos() {
        // Marks veins ESGOTADO, capsules VOLTOU and extractors DESLIGADA, and queues removal of
        // every stone. It then clears the collections and forces an immediate flush.
        for (VeioSt v : veios) if (v != null) { v.estado = VeioEstado.ESGOTADO; sujo(v); }
        for (int i = 0; i < veios.length; i++) veios[i] = null;
        for (CapSt c : capsulas.values()) { c.estado = CapsulaEstado.VOLTOU; sujo(c); }
        capsulas.clear();
        for (PedraSt p : pedras.values()) remover(MundoKind.PEDRA, p.id);
        pedras.clear();
        for (ExtSt e : ext) { e.estado = ExtratoraEstado.DESLIGADA; sujo(e); }
        // zera o relógio do último envio para o estado final sair agora
        ultimoMundoMs = 0;
        enviarMundo(agora());
    }

    /** Distância do jogador ao veio. */
    double distanciaVeio(int idx, ServerPlayer sp) {
        // Euclidean distance from the player to the vein's anchor position in the map, whether or
        // not a vein is live in that slot.
        GarimpoMapa.Veio lugar = mapa.veios.get(idx);
        return sp.m_20182_().m_82554_(lugar.pos().vec());
    }
}
