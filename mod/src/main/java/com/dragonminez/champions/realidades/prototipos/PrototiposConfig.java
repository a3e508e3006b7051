/*
 * Holds the prototype configuration loaded from the prototipos data file through DadosJar, with
 * draw settings, overload settings and per-prototype definitions. atual normalizes whatever was
 * loaded against the fixed CONTRATO table of ids and levels. After that, callers get non-null
 * sections and a definition for every listed id. param and bonus then read per-level and combo
 * values, falling back to the caller's default.
 */
package com.dragonminez.champions.realidades.prototipos;

import com.dragonminez.champions.realidades.salas.DadosJar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PrototiposConfig {

    public int versao = 1;
    public Sorteio sorteio = new Sorteio();
    public Sobrecarga sobrecarga = new Sobrecarga();

    public List<Def> prototipos = new ArrayList<>();

    public static final class Sobrecarga {
        public String divergencia = "prototipos_sobrecarregados";
        public double recargaFator = 1.5;
        public double efeitoFator = 0.6;
    }

    public static final class Sorteio {
        public int opcoes = 3;
        public double pesoCombina = 1.5;
        /**
         * Default values for labPara, keyed by the lab level written as a string.
         */
        public Map<String, Integer> labNivel = new LinkedHashMap<>(Map.of("1", 1, "2", 2, "3", 6, "4", 10));
        public int levarNivel = 7;
    }

    public static final class Def {
        public String id = "";
        public int nivel = 1;
        public String gatilho = "";

        public List<String> combina = new ArrayList<>();

        /**
         * One map of parameter values per mk level, with the first entry used for mk 1.
         */
        public List<Map<String, Double>> mk = new ArrayList<>();

        public Map<String, Double> combinaBonus = new LinkedHashMap<>();
    }

    /**
     * Fixed id-to-level table; completar keeps only definitions whose id appears here and
     * overwrites their nivel with the value here.
     */
    public static final Map<String, Integer> CONTRATO = new LinkedHashMap<>();
    public static final int OBRA_PRIMA = 4;
    static {
        for (String id : new String[]{"luva_gravidade", "isca_holografica", "radar_nexo",
                "botas_propulsoras", "lanterna_aura", "leitor_rota"}) CONTRATO.put(id, 1);
        for (String id : new String[]{"motor_maquina", "torreta_capsula", "coletor_ki",
                "gancho_retorno", "fixador_molecular"}) CONTRATO.put(id, 2);
        for (String id : new String[]{"campo_estase", "sinalizador_bulma",
                "amortecedor_inercial"}) CONTRATO.put(id, 3);
        for (String id : new String[]{"maquina_tempo_portatil", "canhao_nexo"}) CONTRATO.put(id, 4);
    }

    public static final DadosJar<PrototiposConfig> DADOS =
            new DadosJar<>("prototipos", PrototiposConfig.class, PrototiposConfig::new);

    public static PrototiposConfig atual() {
        PrototiposConfig cfg = DADOS.get();
        // A missing loaded config is replaced with defaults before being completed.
        return (cfg == null ? new PrototiposConfig() : cfg).completar();
    }

    PrototiposConfig completar() {
        if (sorteio == null) sorteio = new Sorteio();
        if (sorteio.labNivel == null || sorteio.labNivel.isEmpty()) sorteio.labNivel = new Sorteio().labNivel;
        if (sorteio.opcoes <= 0) sorteio.opcoes = 3;
        if (sobrecarga == null) sobrecarga = new Sobrecarga();

        if (prototipos == null) prototipos = new ArrayList<>();
        // Definitions with a null or unknown id are dropped before levels are forced from
        // CONTRATO.
        prototipos.removeIf(d -> d == null || d.id == null || !CONTRATO.containsKey(d.id));
        for (Def def : prototipos) {

            def.nivel = CONTRATO.get(def.id);
            if (def.combina == null) def.combina = new ArrayList<>();
            if (def.mk == null) def.mk = new ArrayList<>();
            if (def.combinaBonus == null) def.combinaBonus = new LinkedHashMap<>();
        }

        // Each CONTRATO id without a definition gets a default one with an empty mk list, so param
        // returns the caller's default for it; duplicate ids are kept and def returns the first.
        for (Map.Entry<String, Integer> e : CONTRATO.entrySet()) {
            if (def(e.getKey()) == null) {
                Def novo = new Def();
                novo.id = e.getKey();
                novo.nivel = e.getValue();
                prototipos.add(novo);
            }
        }
        return this;
    }

    public Def def(String id) {
        if (prototipos != null) {
            for (Def d : prototipos) {
                if (d != null && id != null && id.equals(d.id)) return d;
            }
        }
        return null;
    }

    public int labPara(int labNivel) {
        Integer v = sorteio.labNivel.get(Integer.toString(labNivel));
        // Configured values win; otherwise 1 maps to 1, 2 to 2, 3 to 6 and any other level to 10.
        return v != null ? v : switch (labNivel) { case 1 -> 1; case 2 -> 2; case 3 -> 6; default -> 10; };
    }

    public double param(String id, int mk, String chave, double padrao) {
        Def def = def(id);
        if (def == null || def.mk.isEmpty()) return padrao;
        // The level index is clamped to the list: mk 5 with three levels reads index 2, and mk 0
        // reads index 0.
        int idx = Math.max(0, Math.min(def.mk.size() - 1, mk - 1));
        Map<String, Double> nivel = def.mk.get(idx);
        Double v = nivel == null ? null : nivel.get(chave);
        // Missing, NaN or infinite values fall back to padrao.
        return v == null || !Double.isFinite(v) ? padrao : v;
    }

    public double bonus(String id, String rotulo, double padrao) {
        Def def = def(id);
        // Reads combinaBonus without a null check, so it relies on completar having replaced a
        // null map.
        Double v = def == null ? null : def.combinaBonus.get(rotulo);
        return v == null ? padrao : v;
    }
}
