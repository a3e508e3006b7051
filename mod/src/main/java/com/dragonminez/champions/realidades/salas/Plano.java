/*
 * Builds the room sequence for one climb from the reality key, its content and the room config,
 * drawing every random choice from the supplied Random. Final realities get only a boss room, and
 * the reality named by VERDADEIRO gets a fixed three-room route. Any other reality gets two
 * weighted rooms and a boss, and a field test may replace the first room. filtrar narrows the
 * configured weights to the allowed room keys, and peso draws one key from them.
 */
package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.TipoSala;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Plano da subida: ordem das salas, sala base e desafio do teste de campo. */
public final class Plano {

    public static final String VERDADEIRO = "nexo_negro";

    private Plano() { }

    public record Resultado(List<TipoSala> salas, TipoSala base, String desafio) { }

    public static boolean ehFinal(String chave) {
        return chave != null && chave.startsWith("final_");
    }

    public static Resultado planejar(String realidadeId, ConteudoRealidade mundo,
                                     SalasConfig cfg, Random rng) {
        if (ehFinal(realidadeId)) return new Resultado(List.of(TipoSala.CHEFE), null, "");
        if (!VERDADEIRO.equals(realidadeId)) {
            TipoSala s1 = TipoSala.porChave(peso(filtrar(cfg.geral.sala1,
                    mundo == null ? List.of() : mundo.s1Tipos,
                    List.of("confronto", "cerco")), rng, "confronto"));
            TipoSala s2 = TipoSala.porChave(peso(filtrar(cfg.geral.sala2,
                    mundo == null ? List.of() : mundo.s2Tipos,
                    List.of("cacada", "encruzilhada", "cofre", "cerco")), rng, "cofre"));
            if (s1 == null) s1 = TipoSala.CONFRONTO;
            if (s2 == null) s2 = TipoSala.COFRE;
            // When the field test triggers it takes the first slot and the drawn first room
            // becomes the base instead; "relampago" is excluded when that base is CERCO.
            if (rng.nextDouble() < cfg.testeCampo.chance) {
                Map<String, Double> desafios = new LinkedHashMap<>(cfg.testeCampo.desafios);
                if (s1 == TipoSala.CERCO) desafios.remove("relampago");
                String desafio = peso(desafios, rng, "sem_dano");
                return new Resultado(List.of(TipoSala.TESTE_CAMPO, s2, TipoSala.CHEFE), s1, desafio);
            }
            // Without a test, the first room doubles as the base.
            return new Resultado(List.of(s1, s2, TipoSala.CHEFE), s1, "");
        }
        return new Resultado(List.of(TipoSala.CONFRONTO, TipoSala.ENCRUZILHADA, TipoSala.CHEFE),
                null, "");
    }

    /**
     * Keeps entries that are allowed, carry a positive weight and, when the content lists keys,
     * appear in that list; a null or empty content list places no restriction.
     */
    static Map<String, Double> filtrar(Map<String, Double> base, List<String> xmlChaves,
                                       List<String> permitidas) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : base.entrySet())
            if (permitidas.contains(e.getKey()) && e.getValue() != null && !(e.getValue() <= 0)
                    && (xmlChaves == null || xmlChaves.isEmpty() || xmlChaves.contains(e.getKey())))
                out.put(e.getKey(), e.getValue());
        // Sem pesos válidos: os tipos permitidos da lista entram com peso 1.
        if (out.isEmpty() && xmlChaves != null)
            for (String c : xmlChaves) if (permitidas.contains(c)) out.put(c, 1d);
        return out;
    }

    /**
     * Roulette draw: with {a=1, b=3}, total 4 and a roll of 0.5, roda starts at 2, drops to 1
     * after a and goes negative at b, so b is chosen. The last positive key is returned if
     * rounding never drives roda below zero, and the fallback when no weight is positive.
     */
    static String peso(Map<String, Double> pesos, Random rng, String fallback) {
        double total = 0;
        for (Double v : pesos.values()) if (v != null && v > 0) total += v;
        if (total <= 0) return fallback;
        double roda = rng.nextDouble() * total;
        String escolhido = fallback;
        for (Map.Entry<String, Double> e : pesos.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0) continue;
            escolhido = e.getKey();
            roda -= e.getValue();
            if (roda < 0) return e.getKey();
        }
        return escolhido;
    }

    static List<String> chaves(List<TipoSala> salas) {
        List<String> out = new ArrayList<>();
        for (TipoSala s : salas) out.add(s.chave());
        return out;
    }
}
