package com.dragonminez.champions.torneio.servidor.dominio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Colocação final de cada jogador num torneio, calculada a partir da chave.
 *
 * Em chaves de eliminação, quem saiu numa rodada mais tardia fica à frente; quem saiu na
 * mesma rodada divide o mesmo lugar. Em chaves de baterias, o topo vem da bateria decisiva e
 * o resto pelo ranking classificatório.
 */
public final class Colocacao {

    private Colocacao() {}

    /** Chaves de posição — o que se guarda e o que o lang lê. */
    public static final String CAMPEAO = "1";
    public static final String VICE = "2";
    public static final String SEMI = "semi";
    public static final String QUARTAS = "quartas";
    public static final String OITAVAS = "oitavas";
    public static final String TOP32 = "top32";
    public static final String TOP64 = "top64";
    public static final String TOP128 = "top128";
    public static final String PARTICIPACAO = "participacao";

    /** A ordem do campeão até a participação. */
    public static final List<String> ORDEM = List.of(CAMPEAO, VICE, SEMI, QUARTAS, OITAVAS,
            TOP32, TOP64, TOP128, PARTICIPACAO);

    /**
     * Faixa de quem perdeu, indexada por quantas rodadas faltavam até o total; o que passar da
     * tabela cai em {@link #TOP128}.
     */
    private static final String[] POR_GRUPO =
            {CAMPEAO, VICE, SEMI, QUARTAS, OITAVAS, TOP32, TOP64, TOP128};

    public static String deQuemPerdeuNa(int rodada, int totalRodadas) {
        int g = totalRodadas - rodada;
        // g counts rounds from the total. With 5 rounds, rodada 4 gives g=1 (VICE) and rodada 2
        // gives g=3 (QUARTAS). g of 0 or below, or 8 and above, falls to TOP128.
        return g >= 1 && g < POR_GRUPO.length ? POR_GRUPO[g] : TOP128;
    }

    /** A chave lang da posição ("torneio.posicao.1"). */
    public static String chaveLang(String posicao) {
        return "torneio.posicao." + posicao;
    }

    /** O número puro da posição (1, 2, 3, 5, 9...) — faixa colapsa no melhor número dela. */
    public static int numero(String posicao) {
        // A null position reads as "" and so gets 0.
        return switch (posicao == null ? "" : posicao) {
            case CAMPEAO -> 1;
            case VICE -> 2;
            case SEMI -> 3;
            case QUARTAS -> 5;
            case OITAVAS -> 9;
            case TOP32 -> 17;
            case TOP64 -> 33;
            case TOP128 -> 65;
            default -> 0; // participacao e chaves desconhecidas não têm número
        };
    }

    /** Normaliza um texto de posição ("1", "3º", "top64", "campeão"...) para a chave canônica, ou null se não reconhece. */
    public static String normalizar(String s) {
        if (s == null) return null;
        // "3º" becomes "3" and "3_4" becomes "3-4". Accents are not stripped, so both spellings of
        // campeão are listed.
        String k = s.trim().toLowerCase(java.util.Locale.ROOT)
                .replace('º', ' ').replace('°', ' ')
                .replace(" ", "").replace('_', '-');
        return switch (k) {
            case "1", "campeao", "campeão", "primeiro" -> CAMPEAO;
            case "2", "vice", "segundo" -> VICE;
            case "3", "3-4", "semi", "semifinal" -> SEMI;
            case "5", "5-8", "quartas" -> QUARTAS;
            case "9", "9-16", "oitavas" -> OITAVAS;
            case "17", "17-32", "top32" -> TOP32;
            case "33", "33-64", "top64" -> TOP64;
            case "65", "65-128", "top128" -> TOP128;
            case "participacao", "participação", "todos" -> PARTICIPACAO;
            default -> null;
        };
    }

    /** Converte um lugar numérico na faixa de posição que o contém. */
    public static String doLugar(int lugar) {
        // Any lugar of 1 or less, including 0, maps to CAMPEAO. Lugar 5 gives QUARTAS.
        if (lugar <= 1) return CAMPEAO;
        if (lugar == 2) return VICE;
        if (lugar <= 4) return SEMI;
        if (lugar <= 8) return QUARTAS;
        if (lugar <= 16) return OITAVAS;
        if (lugar <= 32) return TOP32;
        if (lugar <= 64) return TOP64;
        return TOP128;
    }

    /**
     * A tabela inteira ({@link #lugares}) num map uuid → posição. Sem semente usa 0.
     */
    public static Map<UUID, String> calcular(Chave chave) {
        return calcular(chave, 0L);
    }

    public static Map<UUID, String> calcular(Chave chave, long semente) {
        Map<UUID, String> r = new LinkedHashMap<>();
        for (var e : lugares(chave, semente).entrySet()) r.put(e.getKey(), doLugar(e.getValue()));
        return r;
    }

    /**
     * Lugar numérico de cada jogador. Quem saiu na mesma rodada fica empatado no mesmo lugar:
     * 1 + quantos saíram depois dele.
     */
    public static Map<UUID, Integer> lugares(Chave chave, long semente) {
        Map<UUID, Integer> r = new LinkedHashMap<>();
        if (chave == null) return r;
        // Type 4 takes the heat-based path and never uses elimination rounds.
        if (chave.tipo() == 4) return lugaresBaterias(chave, semente);
        Map<UUID, Integer> onda = new LinkedHashMap<>(); // uuid → rodada da saída (MAX_VALUE para o campeão)
        UUID campeao = chave.campeao();
        // MAX_VALUE keeps the champion alone at place 1 and stops any later putIfAbsent from
        // overwriting it.
        if (campeao != null) onda.put(campeao, Integer.MAX_VALUE);
        for (Confronto c : chave.todos()) {
            for (UUID u : chave.eliminadosPor(c)) onda.putIfAbsent(u, c.rodada);
        }
        // Mata-mata semeado: quem não se classificou nos grupos sai na onda anterior ao mata-mata.
        if (chave.tipo() == 2 && chave.mataMataSemeado()) {
            List<UUID> classificados = chave.classificadosDosGrupos();
            for (Chave.Grupo g : chave.grupos()) for (UUID u : g.membros()) {
                // Players eliminated in groups rank just behind the first knockout wave. Players
                // already placed keep their round.
                if (!classificados.contains(u)) onda.putIfAbsent(u, chave.ondaMataMata() - 1);
            }
        }
        for (Map.Entry<UUID, Integer> e : onda.entrySet()) {
            int depois = 0; // quantos saíram numa onda posterior
            // With the champion at MAX, a finalist at round 3 and two semifinalists at round 2,
            // the places are 1, 2, 3 and 3.
            for (int w : onda.values()) if (w > e.getValue()) depois++;
            r.put(e.getKey(), 1 + depois);
        }
        return r;
    }

    /**
     * Lugares de uma chave de baterias: o topo vem das colocações da bateria decisiva; o resto,
     * pelo ranking classificatório, com empate de pontos e KOs dividindo o lugar.
     */
    private static Map<UUID, Integer> lugaresBaterias(Chave chave, long semente) {
        Map<UUID, Integer> r = new LinkedHashMap<>();
        var d = chave.decisiva();
        if (d == null || !d.concluido()) return r;
        int ultimo = 0;
        for (var x : d.colocacoes) {
            r.put(x.uuid(), Math.max(1, x.colocacao()));
            ultimo = Math.max(ultimo, x.colocacao());
        }
        if (chave.ondaMataMata() == 0) return r; // a decisiva é o torneio todo
        // Non-decisive players start after the decisive places and at least after its number of
        // sides. With 8 sides and a last place of 8, they start at 9.
        int lugar = Math.max(ultimo, d.lados.size()) + 1;
        int i = 0;
        Chave.Total anterior = null;
        int lugarAnterior = lugar;
        for (var t : chave.rankingClassificatorio(semente)) {
            if (r.containsKey(t.uuid())) continue; // já tem lugar (decisiva)
            // Ties on points and KOs share the previous place. i still advances, so places run 9,
            // 9, 11.
            int este = (anterior != null && anterior.pontos() == t.pontos() && anterior.kos() == t.kos())
                    ? lugarAnterior : lugar + i;
            r.put(t.uuid(), este);
            anterior = t;
            lugarAnterior = este;
            i++;
        }
        return r;
    }

    /**
     * O pódio resolvido: um jogador por lugar, 1º a 2º a 3º ({@code null} onde não há ninguém;
     * nulos do fim são removidos). Entre empatados, vem primeiro quem perdeu para o campeão;
     * depois, o desempate determinístico da chave.
     */
    public static List<UUID> podio(Chave chave, long semente) {
        List<UUID> r = new ArrayList<>();
        if (chave == null) return r;
        Map<UUID, Integer> l = lugares(chave, semente);
        UUID campeao = chave.campeao();
        for (int lugar = 1; lugar <= 3; lugar++) {
            final int L = lugar;
            List<UUID> nesse = new ArrayList<>();
            for (var e : l.entrySet()) if (e.getValue() == L) nesse.add(e.getKey());
            nesse.sort(Comparator
                    .comparingInt((UUID u) -> perdeuPara(chave, u, campeao) ? 0 : 1)
                    .thenComparingLong(u -> Chave.desempate(semente, u)));
            // A null keeps the slot, so index + 1 is always the place. Only trailing nulls are
            // removed.
            r.add(nesse.isEmpty() ? null : nesse.get(0));
        }
        while (!r.isEmpty() && r.get(r.size() - 1) == null) r.remove(r.size() - 1);
        return r;
    }

    /** Se {@code u} perdeu algum confronto concluído (fora de bateria) para {@code vencedor}. */
    private static boolean perdeuPara(Chave chave, UUID u, UUID vencedor) {
        if (vencedor == null) return false;
        for (Confronto c : chave.todos()) {
            // Unfinished matches, heats and matches with vencedor 0 are skipped.
            if (!c.concluido() || c.ehBateria() || c.vencedor == 0) continue;
            var p = c.perdedorLado();
            var v = c.vencedorLado();
            if (p != null && v != null && p.de(u) && v.de(vencedor)) return true;
        }
        return false;
    }

}
