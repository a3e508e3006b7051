package com.dragonminez.champions.desafios.servidor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * A GEOMETRIA de uma sala já resolvida: tudo em {@link Vec3}.
 *
 * <p>A lista {@link #extras()} guarda pontos nomeados por tipo ({@code "altar"}, …); um módulo pede
 * SUA lista pelo tipo.</p>
 */
public final class DsPontosSala {

    private final String arena;
    private final int etapa;
    private final Vec3 centro;
    private final Vec3 entrada;
    private final Vec3 saida;
    private final List<Vec3> slots;
    private final Map<String, List<Vec3>> extras;
    /** Caminho da jornada, ou {@code null} se a sala não tem trilho. */
    @Nullable
    private final List<Vec3> percurso;

    public DsPontosSala(String arena, int etapa, Vec3 centro, Vec3 entrada, Vec3 saida,
                        List<Vec3> slots, Map<String, List<Vec3>> extras, @Nullable List<Vec3> percurso) {
        // Null inputs become defaults, so the getters never return null, except percurso.
        this.arena = arena == null ? "" : arena;
        this.etapa = etapa;
        this.centro = centro == null ? Vec3.f_82478_ : centro;
        // Uses this.centro, which is already defaulted, so this assignment must stay after it.
        this.entrada = entrada == null ? this.centro : entrada;
        this.saida = saida == null ? this.centro : saida;
        // List.copyOf throws on null elements. Slots and each extras list must not contain null,
        // and a null list value in extras also throws.
        this.slots = slots == null ? List.of() : List.copyOf(slots);
        Map<String, List<Vec3>> e = new LinkedHashMap<>();
        if (extras != null) for (Map.Entry<String, List<Vec3>> x : extras.entrySet()) e.put(x.getKey(), List.copyOf(x.getValue()));
        this.extras = Collections.unmodifiableMap(e);
        // null is kept here, because it is the marker for a room with no trail.
        this.percurso = percurso == null ? null : List.copyOf(percurso);
    }

    public String arena() { return arena; }
    public int etapa() { return etapa; }
    public Vec3 centro() { return centro; }
    public Vec3 entrada() { return entrada; }
    public Vec3 saida() { return saida; }
    public List<Vec3> slots() { return slots; }
    public Map<String, List<Vec3>> extras() { return extras; }

    /** A lista de um tipo de extra, vazia se não foi marcado. */
    public List<Vec3> extras(String tipo) {
        return extras.getOrDefault(tipo, List.of());
    }

    /** Os NÓS da jornada, em ordem, ou {@code null}. */
    @Nullable
    public List<Vec3> percurso() {
        return percurso;
    }

    /** Tem jornada utilizável? Uma parada só não sustenta caminho nenhum. */
    public boolean temPercurso() {
        // A trail needs at least two nodes to have a segment.
        return percurso != null && percurso.size() >= 2;
    }

    /** O altar desta sala — o primeiro {@code "altar"} dos extras, ou o {@code centro} se não foi marcado. */
    public Vec3 altar() {
        List<Vec3> a = extras("altar");
        return a.isEmpty() ? centro : a.get(0);
    }

    /**
     * Até {@code k} posições bem ESPALHADAS: primeiro as do extra {@code tipo}, na ordem; depois os
     * slots, um a um, o mais longe possível dos já escolhidos (o primeiro, do centro). Para quando o
     * melhor candidato fica a menos de {@code distMin} dos escolhidos.
     *
     * @param distMin distância mínima entre itens escolhidos
     */
    public List<Vec3> espalhados(String tipo, int k, double distMin) {
        List<Vec3> escolhidos = new ArrayList<>();
        // 1) PRÉ-ESCOLHA: os pontos do extra (tipo) têm PRIORIDADE, na ordem, até k
        for (Vec3 p : extras(tipo)) if (escolhidos.size() < k) escolhidos.add(p);
        // A working copy, so removing picks does not touch slots.
        List<Vec3> livres = new ArrayList<>(slots);
        // 2) PREENCHIMENTO: cada escolha maximiza a menor distância às já escolhidas
        while (escolhidos.size() < k && !livres.isEmpty()) {
            int melhor = -1;
            double melhorD = -1;
            for (int i = 0; i < livres.size(); i++) {
                Vec3 s = livres.get(i);
                // sem escolhidos: maximiza a distância ao CENTRO
                double d = escolhidos.isEmpty() ? s.m_82557_(centro) : menorDist2(s, escolhidos);
                // The 1e-9 tolerance makes near-equal candidates count as ties, and the earlier
                // slot wins.
                if (d > melhorD + 1e-9) { melhorD = d; melhor = i; } // estritamente maior = empate resolvido pela ordem
            }
            if (melhor < 0) break;
            Vec3 s = livres.remove(melhor);
            // The first pick, when nothing is chosen yet, is never held to distMin. Example:
            // distMin 3 and best value 4 give sqrt 2 < 3, so the loop stops.
            if (!escolhidos.isEmpty() && Math.sqrt(melhorD) < distMin) break; // tudo colado demais
            escolhidos.add(s);
        }
        return List.copyOf(escolhidos);
    }

    /** Os slots a pelo menos {@code distMin} de um ponto. */
    public List<Vec3> longeDe(Vec3 de, double distMin) {
        List<Vec3> l = new ArrayList<>();
        // Compared against distMin squared to avoid square roots. For example, distMin 5 gives 25.
        double d2 = distMin * distMin;
        for (Vec3 s : slots) if (s.m_82557_(de) >= d2) l.add(s);
        return List.copyOf(l);
    }

    /** O slot MAIS LONGE de um ponto, ou o {@code centro} se não houver slot. */
    public Vec3 maisLonge(Vec3 de) {
        Vec3 m = centro;
        double md = -1;
        for (Vec3 s : slots) {
            double d = s.m_82557_(de);
            // md starts at -1, so the first slot is always taken. On ties the earlier slot is
            // kept.
            if (d > md) {
                md = d;
                m = s;
            }
        }
        return m;
    }

    /** O slot MAIS PERTO de um ponto, ou o {@code centro} se não houver slot. */
    public Vec3 maisPerto(Vec3 de) {
        Vec3 m = centro;
        double md = Double.MAX_VALUE;
        for (Vec3 s : slots) {
            double d = s.m_82557_(de);
            if (d < md) {
                md = d;
                m = s;
            }
        }
        return m;
    }

    /** Quantos GRAUS em volta de {@code de} os slots cobrem: 360 menos o MAIOR vão entre ângulos
     *  adjacentes. {@code 0} com menos de dois slots. */
    public double coberturaGraus(Vec3 de) {
        if (slots.size() < 2) return 0;
        List<Double> ang = new ArrayList<>();
        // atan2 of (z difference, x difference) gives angles in -180..180 degrees around de.
        for (Vec3 s : slots) ang.add(Math.toDegrees(Math.atan2(s.f_82481_ - de.f_82481_, s.f_82479_ - de.f_82479_)));
        Collections.sort(ang);
        // Example: slots at -170 and 170 degrees. The wrap gap is 360 - 340 = 20 and the adjacent
        // gap is 340, so the coverage is 360 - 340 = 20.
        double maiorVao = 360.0 - (ang.get(ang.size() - 1) - ang.get(0)); // o fechamento, através do ±180
        for (int i = 1; i < ang.size(); i++) maiorVao = Math.max(maiorVao, ang.get(i) - ang.get(i - 1));
        return 360.0 - maiorVao;
    }

    /**
     * Returns the smallest m_82557_ value, not its square root.
     */
    private static double menorDist2(Vec3 p, List<Vec3> l) {
        double m = Double.MAX_VALUE;
        for (Vec3 q : l) m = Math.min(m, p.m_82557_(q));
        return m;
    }
}
