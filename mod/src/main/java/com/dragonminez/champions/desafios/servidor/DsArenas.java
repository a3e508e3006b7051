/*
 * Keeps per-arena spawn data in static maps, filled through destino, ponto, checkpoint and extra,
 * plus a table from clone names to tab numbers. pontos turns one stage of that data into a
 * DsPontosSala and derives the centre, entry, exit and optional escort path when they were not
 * given. pontosRefinados then snaps the centre to the ground and traces a walkable path in a live
 * level. valido checks a stage against an encounter's requirements. auditar prints a per-stage
 * report and can queue particle markers, which tickAuditorias draws for the requesting player
 * until they expire. A stage resolves only once it has slots, a centro extra or a destination.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.servidor.dados.DsEncontroDef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DsArenas {

    /**
     * Where players are sent for the arena: dimension name, position and yaw; pos() gives the
     * position alone.
     */
    public record Destino(String dimensao, double x, double y, double z, float yaw) {
        public Vec3 pos() {
            return new Vec3(x, y, z);
        }
    }

    /**
     * Raw data for one arena. Every map is a TreeMap keyed by stage, so stages and slot numbers
     * iterate in ascending order. Extras are nested by stage, then type, then index.
     */
    private static final class Arena {
        Destino destino;
        final Map<Integer, TreeMap<Integer, Vec3>> slots = new TreeMap<>();
        final Map<Integer, Vec3> checkpoints = new TreeMap<>();
        final Map<Integer, Map<String, TreeMap<Integer, Vec3>>> extras = new TreeMap<>();
    }

    /**
     * Insertion-ordered, so iteration follows the order in which arenas were first written.
     */
    private static final Map<String, Arena> ARENAS = new LinkedHashMap<>();
    /**
     * Maps a trimmed clone name to its tab number.
     */
    private static final Map<String, Integer> ABAS = new LinkedHashMap<>();

    private DsArenas() {}

    /**
     * Creates the arena on first write; a null id is stored under the empty string.
     */
    private static Arena arenaPara(String id) { return ARENAS.computeIfAbsent(id == null ? "" : id, k -> new Arena()); }

    public static void destino(String arena, String dim, double x, double y, double z, float yaw) {
        arenaPara(arena).destino = new Destino(dim, x, y, z, yaw);
    }

    public static void ponto(String arena, int etapa, int slot, double x, double y, double z) {
        // Writing the same stage and slot again replaces the earlier point.
        arenaPara(arena).slots.computeIfAbsent(etapa, k -> new TreeMap<>()).put(slot, new Vec3(x, y, z));
    }

    public static void checkpoint(String arena, int etapa, double x, double y, double z) {
        arenaPara(arena).checkpoints.put(etapa, new Vec3(x, y, z));
    }

    public static void extra(String arena, int etapa, String tipo, int n, double x, double y, double z) {
        // Within a stage, types keep first-seen order while indices are sorted, so each type's
        // list comes out in index order whatever order points were pushed in.
        arenaPara(arena).extras.computeIfAbsent(etapa, k -> new LinkedHashMap<>())
                .computeIfAbsent(tipo, k -> new TreeMap<>()).put(n, new Vec3(x, y, z));
    }

    /**
     * Drops the destination, slots, checkpoints and extras together; clone tabs in ABAS are left
     * as they are.
     */
    public static void limpar(String arena) { ARENAS.remove(arena); }

    public static void clone(String nome, int aba) {
        // Null or blank names are ignored; a repeated name overwrites its tab.
        if (nome != null && !nome.isBlank()) ABAS.put(nome.trim(), aba);
    }

    public static int aba(String clone) {
        // Returns -1 for an unknown clone or a null name; the name is trimmed the same way clone()
        // stores it.
        return clone == null ? -1 : ABAS.getOrDefault(clone.trim(), -1);
    }

    public static boolean existe(String arena) { return ARENAS.containsKey(arena); }

    @Nullable
    public static Destino destino(String arena) {
        Arena ar = ARENAS.get(arena);
        return ar == null ? null : ar.destino;
    }

    public static List<Integer> etapas(String arena) {
        Arena ar = ARENAS.get(arena);
        // Lists only stages with at least one slot, in ascending order; a stage that has only a
        // checkpoint or extras is left out.
        return ar == null ? List.of() : List.copyOf(ar.slots.keySet());
    }

    @Nullable
    public static DsPontosSala pontos(String arena, int etapa) {
        Arena ar = ARENAS.get(arena);
        if (ar == null) return null;
        List<Vec3> slots = new ArrayList<>(ar.slots.getOrDefault(etapa, new TreeMap<>()).values());
        Map<String, List<Vec3>> extras = new LinkedHashMap<>();
        for (Map.Entry<String, TreeMap<Integer, Vec3>> ent : ar.extras.getOrDefault(etapa, Map.of()).entrySet()) {
            extras.put(ent.getKey(), new ArrayList<>(ent.getValue().values()));
        }
        // Centre precedence: the first "centro" extra by index, else the mean of the slots, else
        // the destination, else give up. For example, slots (0,64,0) and (10,64,4) average to
        // (5,64,2).
        Vec3 centro;
        List<Vec3> centros = extras.get("centro");
        if (centros != null && !centros.isEmpty()) {
            centro = centros.get(0);
        } else if (!slots.isEmpty()) {
            double sx = 0, sy = 0, sz = 0;
            for (Vec3 p : slots) {
                sx += p.f_82479_;
                sy += p.f_82480_;
                sz += p.f_82481_;
            }
            centro = new Vec3(sx / slots.size(), sy / slots.size(), sz / slots.size());
        } else if (ar.destino != null) {
            centro = ar.destino.pos();
        } else {
            return null;
        }
        // Provisional object with entry and exit set to the centre, so that maisPerto and
        // maisLonge can be asked about this stage's points before the real entry and exit are
        // known.
        DsPontosSala provisorio = new DsPontosSala(arena, etapa, centro, centro, centro, slots, extras, null);
        Vec3 entrada = ar.checkpoints.get(etapa);
        if (entrada == null) {
            // Without a checkpoint, the entry is whatever provisorio picks as nearest to the
            // previous stage's exit, which recurses down stage by stage to 1. Stage 1 falls back
            // to the destination, and a stage with no usable previous stage falls back to the
            // centre.
            DsPontosSala anterior = etapa > 1 ? pontos(arena, etapa - 1) : null;
            entrada = anterior != null ? provisorio.maisPerto(anterior.saida())
                    : ar.destino != null && etapa == 1 ? ar.destino.pos() : centro;
        }
        // The exit is the next stage's checkpoint, so consecutive stages share that point; without
        // one it is whatever lies farthest from the entry.
        Vec3 saida = ar.checkpoints.get(etapa + 1);
        if (saida == null) saida = provisorio.maisLonge(entrada);
        List<Vec3> esc = extras.get("escolta");
        // An escort path needs at least two points; a single escolta point stays in extras but
        // yields no path.
        List<Vec3> percurso = esc != null && esc.size() >= 2 ? esc : null;
        return new DsPontosSala(arena, etapa, centro, entrada, saida, slots, extras, percurso);
    }

    public static boolean semCheckpoint(String arena, int etapa) {
        Arena ar = ARENAS.get(arena);
        // True only for a stage that has slots and no checkpoint, that is, one whose entry pontos
        // must derive.
        return ar != null && !ar.checkpoints.containsKey(etapa) && ar.slots.containsKey(etapa);
    }

    public static boolean temCheckpoint(String arena, int etapa) {
        Arena ar = ARENAS.get(arena);
        return ar != null && ar.checkpoints.containsKey(etapa);
    }

    // Desce a partir de dois blocos acima de p procurando um bloco sólido com espaço livre em cima.
    public static Vec3 chao(ServerLevel lvl, Vec3 p) {
        if (lvl == null || p == null) return p;
        int x = (int) Math.floor(p.f_82479_);
        int z = (int) Math.floor(p.f_82481_);
        int topo = (int) Math.floor(p.f_82480_) + 2;
        for (int y = topo; y >= topo - 8; y--) {
            BlockPos b = new BlockPos(x, y, z);
            VoxelShape forma = lvl.m_8055_(b).m_60812_(lvl, b);
            if (!forma.m_83281_() && lvl.m_8055_(b.m_7494_()).m_60812_(lvl, b.m_7494_()).m_83281_()) {
                return new Vec3(p.f_82479_, y + forma.m_83297_(Direction.Axis.Y) + 0.05, p.f_82481_);
            }
        }
        return p;
    }

    private static boolean livre(ServerLevel lvl, Vec3 p) {
        // Samples 0.1 above p so that a point resting on a surface tests the block it stands in;
        // both that block and the one above must have empty collision shapes.
        BlockPos b = BlockPos.m_274561_(p.f_82479_, p.f_82480_ + 0.1, p.f_82481_);
        return lvl.m_8055_(b).m_60812_(lvl, b).m_83281_()
                && lvl.m_8055_(b.m_7494_()).m_60812_(lvl, b.m_7494_()).m_83281_();
    }

    @Nullable
    public static DsPontosSala pontosRefinados(ServerLevel lvl, String arena, int etapa) {
        DsPontosSala p = pontos(arena, etapa);
        if (p == null || lvl == null) return p;
        // Only a derived centre is grounded, because an averaged one can float or sink. An
        // explicit centro extra is used exactly, and entry and exit are never grounded here.
        Vec3 centro = p.extras("centro").isEmpty() ? chao(lvl, p.centro()) : p.centro();
        List<Vec3> percurso = p.percurso();
        // A configured escort path takes precedence; otherwise one is traced, and the traced
        // result may still be null.
        if (percurso == null) percurso = percurso(lvl, p);
        return new DsPontosSala(arena, etapa, centro, p.entrada(), p.saida(), p.slots(), p.extras(), percurso);
    }

    // Caminho em linha reta da entrada até o ponto mais distante, seguindo o chão;
    // nulo se a distância fugir de 18..45 ou se houver degrau alto ou bloqueio.
    @Nullable
    static List<Vec3> percurso(ServerLevel lvl, DsPontosSala p) {
        Vec3 entrada = p.entrada();
        Vec3 longe = p.maisLonge(entrada);
        // Uses the same 18..45 range that valido applies when it has no level to trace in.
        double dist = entrada.m_82554_(longe);
        if (dist < 18 || dist > 45) {
            return null;
        }
        List<Vec3> pontos = new ArrayList<>();
        Vec3 ultimo = chao(lvl, entrada);
        pontos.add(ultimo);
        // Takes about one sample per block: a distance of 20.3 gives 21 steps and 22 points,
        // counting the grounded start.
        int passos = (int) Math.ceil(dist);
        for (int i = 1; i <= passos; i++) {
            Vec3 ponto = entrada.m_165921_(longe, (double) i / passos);
            // Each sample is grounded starting one block above the last height, so chao scans from
            // up to three blocks above it. A rise or drop over 1.5, or a spot without two clear
            // blocks, aborts the whole path.
            Vec3 cand = chao(lvl, new Vec3(ponto.f_82479_, ultimo.f_82480_ + 1.0, ponto.f_82481_));
            if (Math.abs(cand.f_82480_ - ultimo.f_82480_) > 1.5 || !livre(lvl, cand)) {
                return null;
            }
            pontos.add(cand);
            ultimo = cand;
        }
        return pontos;
    }

    /**
     * Checks a stage against encounter requirements using stored data only, without a level; a
     * null definition or a stage with no points is accepted.
     */
    public static boolean valido(String arena, int etapa, @Nullable DsEncontroDef def) {
        if (def == null) {
            return true;
        }
        DsPontosSala p = pontos(arena, etapa);
        if (p == null) {
            return true;
        }
        DsEncontroDef.Requisito req = def.requisito();
        if (req.slots() > 0 && p.slots().size() < req.slots()) {
            return false;
        }
        // Spread check: espalhados must return the full slot count of "pilar" points at the
        // required minimum distance.
        if (req.distMin() > 0 && req.slots() > 0 && p.espalhados("pilar", req.slots(), req.distMin()).size() < req.slots()) {
            return false;
        }
        if (req.cobertura() > 0 && p.coberturaGraus(p.centro()) < req.cobertura()) {
            return false;
        }
        // Without an escort path, the requirement is judged only by the distance from the entry to
        // the farthest point, not by tracing the ground as percurso does.
        if (req.percurso() && !p.temPercurso()) {
            double d = p.entrada().m_82554_(p.maisLonge(p.entrada()));
            if (d < 18 || d > 45) {
                return false;
            }
        }
        return true;
    }

    public static String auditar(String arena, Map<String, DsEncontroDef> encontros, @Nullable ServerPlayer quem) {
        Arena ar = ARENAS.get(arena);
        // An unknown arena yields a text message instead of a report.
        if (ar == null) return "arena " + arena + " sem dados: o Skript ainda nao empurrou (/admrift arena e o load da ponte)";
        StringBuilder sb = new StringBuilder();
        sb.append(arena).append(": destino=").append(ar.destino == null ? "(nenhum)"
                : ar.destino.dimensao() + " " + fmt(ar.destino.pos()));
        // Reports only stages with slots; a stage whose pontos is null is skipped without a line.
        for (int etapa : ar.slots.keySet()) {
            DsPontosSala p = pontos(arena, etapa);
            if (p == null) continue;
            sb.append("\n etapa ").append(etapa)
                    .append(": ").append(p.slots().size()).append(" slots, centro ").append(fmt(p.centro()))
                    .append(", entrada ").append(fmt(p.entrada()))
                    .append(ar.checkpoints.containsKey(etapa) ? " (checkpoint)" : " (derivada)")
                    .append(", saida ").append(fmt(p.saida()))
                    .append(", cobertura ").append((int) p.coberturaGraus(p.centro())).append(" graus");
            List<String> ok = new ArrayList<>();
            List<String> nao = new ArrayList<>();
            // Tests every encounter against every stage and sorts it by name into the ok or nao
            // list.
            for (Map.Entry<String, DsEncontroDef> enc : encontros.entrySet()) {
                (valido(arena, etapa, enc.getValue()) ? ok : nao).add(enc.getKey());
            }
            sb.append("\n   validos: ").append(ok.isEmpty() ? "(sem encontros.json)" : String.join(", ", ok));
            if (!nao.isEmpty()) sb.append("\n   nao cabem: ").append(String.join(", ", nao));
            // When a player is given, each reported stage queues markers that expire 400 ticks
            // after the current server tick.
            if (quem != null) AUDITORIAS.add(new Object[]{quem.m_20148_(), p, quem.f_8924_.m_129921_() + 400});
        }
        return sb.toString();
    }

    /**
     * Rounds each axis to a whole number, with Locale.ROOT keeping the digits locale-independent;
     * null prints as "-".
     */
    private static String fmt(Vec3 v) {
        return v == null ? "-" : String.format(Locale.ROOT, "%.0f %.0f %.0f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    // Cada entrada: {UUID do jogador, DsPontosSala, tick em que expira}.
    private static final List<Object[]> AUDITORIAS = new ArrayList<>();

    /**
     * Draws the queued audit markers, working only on every tenth tick and only when something is
     * queued.
     */
    public static void tickAuditorias(MinecraftServer servidor) {
        if (AUDITORIAS.isEmpty() || servidor.m_129921_() % 10 != 0) return;
        // Expired entries are removed before drawing, and an entry survives through the tick equal
        // to its expiry.
        AUDITORIAS.removeIf(au -> (Integer) au[2] < servidor.m_129921_());
        for (Object[] dado : AUDITORIAS) {
            ServerPlayer jogador = servidor.m_6846_().m_11259_((UUID) dado[0]);
            // Offline players, or players not in a server level, are skipped but stay queued until
            // their entry expires.
            if (jogador == null || !(jogador.m_9236_() instanceof ServerLevel lvl)) continue;
            DsPontosSala p = (DsPontosSala) dado[1];
            // Sends particles to the queued player only, half a block above each point: a small
            // puff per slot, plus a larger, distinct kind each for entry, exit and centre.
            for (Vec3 v : p.slots()) {
                lvl.m_8624_(jogador, ParticleTypes.f_123810_, true, v.f_82479_, v.f_82480_ + 0.5, v.f_82481_, 2, 0.1, 0.4, 0.1, 0);
            }
            lvl.m_8624_(jogador, ParticleTypes.f_123748_, true, p.entrada().f_82479_, p.entrada().f_82480_ + 0.5, p.entrada().f_82481_, 6, 0.3, 0.6, 0.3, 0);
            lvl.m_8624_(jogador, ParticleTypes.f_123745_, true, p.saida().f_82479_, p.saida().f_82480_ + 0.5, p.saida().f_82481_, 6, 0.3, 0.6, 0.3, 0);
            lvl.m_8624_(jogador, ParticleTypes.f_175828_, true, p.centro().f_82479_, p.centro().f_82480_ + 0.5, p.centro().f_82481_, 6, 0.3, 0.6, 0.3, 0);
        }
    }
}
