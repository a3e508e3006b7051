/*
 * Keeps copies of jar scenarios in memory, each a new scene with its own id, dimension, origin and
 * turn, and turns them into extra CenarioDef entries for a client package. Copies enter through
 * por, which rejects any that fail valida, and leave through tirar or limpar. chave lists the ids
 * of copies whose area holds a point, and daChave turns that string back into the copies that
 * still exist. pacote and derivar clone each copy's base definition, move it to the copy's place
 * and can cut its renders down to the footprint.
 */
package com.dragonminez.champions.cenario.servidor;

import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.dragonminez.champions.cenario.comum.CenarioGiro;
import com.dragonminez.champions.cenario.comum.CenarioPacote;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Cópias em memória de cenários-padrão: cada uma é uma cena nova, com id, dimensão,
 * origem e giro próprios e, opcionalmente, uma pegada menor. Não mexe no config.
 */
public final class CenarioCopias {

    /**
     * Used by derivar for its deep copy through a JSON round trip.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Caps the radius of every derived definition; a non-finite base radius becomes this value.
     */
    public static final double RAIO_MAX = 768.0;

    /**
     * area and pegada are boxes {minX, minZ, maxX, maxZ}, as read by caixa and dentro; tirar
     * checks dono.
     */
    public record Copia(String id, String base, String dono,
                         String dimensao, int[] origem, int giro,
                         double[] area, double[] pegada) {
        /**
         * The dimension must match exactly and the box is half-open: with area {0,0,16,16}, x=15.9
         * is inside and x=16 is not.
         */
        public boolean ve(String dim, double x, double z) {
            return dimensao.equals(dim) && dentro(area, x, z);
        }
    }

    /**
     * Insertion order fixes the order of ids in chave; putting an id again replaces the copy but
     * keeps its place.
     */
    private final Map<String, Copia> copias = new LinkedHashMap<>();
    public synchronized boolean vazia() { return copias.isEmpty(); }
    public synchronized List<Copia> todas() { return new ArrayList<>(copias.values()); }
    public synchronized Copia copia(String id) { return copias.get(id); }

    /**
     * An invalid copy leaves the map unchanged; a valid one replaces any copy with the same id.
     */
    public synchronized boolean por(Copia c) {
        if (!valida(c)) return false;
        copias.put(c.id(), c);
        return true;
    }

    /**
     * A null dono removes the copy whoever owns it; a null or unknown id returns false.
     */
    public synchronized boolean tirar(String id, String dono) {
        Copia velha = id == null ? null : copias.get(id);
        if (velha != null && (dono == null || dono.equals(velha.dono()))) {
            copias.remove(id);
            return true;
        }
        return false;
    }

    public synchronized void limpar() { copias.clear(); }

    /** ids, separados por vírgula, das cópias cuja área contém o ponto. */
    public synchronized String chave(String dim, double x, double z) {
        // An empty string means no copy covers the point.
        if (copias.isEmpty() || dim == null) return "";
        StringBuilder s = new StringBuilder();
        for (Copia c : copias.values()) {
            if (c.ve(dim, x, z)) {
                if (s.length() > 0) s.append(',');
                s.append(c.id());
            }
        }
        return s.toString();
    }

    /** As cópias dos ids da chave que ainda existem. */
    public synchronized List<Copia> daChave(String chave) {
        List<Copia> achadas = new ArrayList<>();
        if (chave == null || chave.isEmpty()) return achadas;
        // Ids already removed are skipped, so a stale key just gives fewer copies.
        for (String id : chave.split(",")) {
            Copia c = copias.get(id);
            if (c != null) achadas.add(c);
        }
        return achadas;
    }

    /**
     * The id must already be in the form idValido returns, while base only has to yield a
     * non-empty id; origem needs three values, area is required and pegada is optional.
     */
    static boolean valida(Copia c) {
        return c != null
                && !CenarioDef.idValido(c.id()).isEmpty()
                && c.id().equals(CenarioDef.idValido(c.id()))
                && !CenarioDef.idValido(c.base()).isEmpty()
                && c.dimensao() != null && !c.dimensao().isBlank()
                && c.origem() != null && c.origem().length == 3
                && caixa(c.area())
                && (c.pegada() == null || caixa(c.pegada()));
    }

    /**
     * Each max must be strictly greater than its min, so a zero-width box fails.
     */
    static boolean caixa(double[] b) {
        return b != null && b.length == 4 && Double.isFinite(b[0]) && Double.isFinite(b[1])
                && Double.isFinite(b[2]) && Double.isFinite(b[3]) && b[2] > b[0] && b[3] > b[1];
    }

    static boolean dentro(double[] b, double x, double z) {
        return x >= b[0] && x < b[2] && z >= b[1] && z < b[3];
    }

    /** id nasce do par base-dono, cortado em 48 caracteres. */
    public static String idCopia(String base, String dono) {
        String b = CenarioDef.idValido(base);
        String d = CenarioDef.idValido(dono);
        if (b.isEmpty() || d.isEmpty()) return "";
        // Example: base "a" and dono "b" give "a-b"; longer results keep their first 48
        // characters.
        String id = b + "-" + d;
        return id.length() <= 48 ? id : id.substring(0, 48);
    }

    /** Acrescenta as cópias ao pacote do servidor; sem mudança ou acima do limite,
     *  devolve o pacote original. */
    public static String pacote(String json, List<Copia> copias,
                                Function<String, CenarioDef> buscar) {
        if (copias == null || copias.isEmpty()) return json;
        CenarioPacote pacote = CenarioPacote.ler(json);
        // An unreadable or switched-off package never gets copies.
        if (pacote == null || !pacote.ativo) return json;
        // Seeded with the package's ids, so a copy whose id clashes with a scenario or an earlier
        // copy is skipped.
        Set<String> ids = new HashSet<>();
        for (CenarioDef c : pacote.cenarios) ids.add(c.id);
        int antes = pacote.cenarios.size();
        for (Copia c : copias) {
            CenarioDef base = buscar == null ? null : buscar.apply(c.base());
            CenarioDef def = derivar(base, c);
            if (def != null && ids.add(def.id)) pacote.cenarios.add(def);
        }
        // Nothing added: the original string is returned as it was, not serialized again.
        if (pacote.cenarios.size() == antes) return json;
        String novo = pacote.json();
        // Over 262144 characters the whole enlarged package is dropped, not trimmed.
        return novo.length() > 262144 ? json : novo;
    }

    public static CenarioDef derivar(CenarioDef base, Copia c) {
        if (base == null || c == null || !base.ativo || !valida(c)) return null;
        // The deep copy keeps the base definition untouched by the edits below.
        CenarioDef d = GSON.fromJson(GSON.toJson(base), CenarioDef.class);
        d.id = c.id();
        d.dimensao = c.dimensao();
        d.origem = new double[]{c.origem()[0], c.origem()[1], c.origem()[2]};
        d.giro = CenarioDef.giroValido(c.giro());
        d.raio = Math.min(Double.isFinite(d.raio) ? d.raio : RAIO_MAX, RAIO_MAX);
        d.tema = "";
        // Runs before CenarioGiro.de, so the rotation is built from normalized fields.
        d.normalizar();
        if (c.pegada() != null) {
            CenarioGiro giro = CenarioGiro.de(d);
            // Each render's position is turned into world coordinates, and the render is kept only
            // if its x and z fall inside pegada.
            d.renders.removeIf(r -> {
                double[] p = giro.paraMundo(r.pos[0], r.pos[1], r.pos[2]);
                return !dentro(c.pegada(), p[0], p[2]);
            });
        }
        // A copy with no renders left, or with an error in problemas, yields null and is left out
        // of the package.
        return d.renders.isEmpty() || CenarioDef.temErro(d.problemas()) ? null : d;
    }
}
