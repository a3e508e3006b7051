/*
 * Builds a reproducible match plan from a seed: it draws the mutators first, then the rooms (Rift)
 * or waves (Last Stand), picking encounter types, bosses, durations and elite affix lists, and
 * packs them into a DsPlano. Every draw comes from a DsAleatorio seeded by DsAleatorio.derivar on
 * the match seed plus a text label, so the same Entrada always yields the same plan. planejar
 * retries with new labels to avoid signatures in the recent list. Helpers draw card offers and a
 * single initial pick the same way, and build default Rift and Last Stand definitions as JSON for
 * tiers 1 to 5.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsRaridade;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.servidor.dados.DsAfixoDef;
import com.dragonminez.champions.desafios.servidor.dados.DsChefeRef;
import com.dragonminez.champions.desafios.servidor.dados.DsEconomiaDef;
import com.dragonminez.champions.desafios.servidor.dados.DsEncontroDef;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsLastStandDef;
import com.dragonminez.champions.desafios.servidor.dados.DsMutadorDef;
import com.dragonminez.champions.desafios.servidor.dados.DsRiftDef;
import com.dragonminez.champions.desafios.servidor.dados.DsSorteioDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Sorteio de um plano de partida: escolhe o tipo de cada encontro entre os
 * elegiveis, sorteia mutadores e afixos e produz um DsPlano imutavel.
 * Deterministico: a mesma semente gera o mesmo plano.
 *
 * Variedade entre partidas: ate TENTATIVAS sorteios; se todos colidirem com
 * a assinatura de uma das partidas recentes, devolve o ultimo.
 */
public final class DsPlanejador {

    /** Tentativas para evitar repetir uma partida recente. */
    public static final int TENTATIVAS = 8;
    /** Listas de afixos de elite sorteadas por sala. */
    public static final int ELITES_POR_SALA = 3;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private DsPlanejador() {
    }

    /**
     * Entrada do sorteio. Os predicados de elegibilidade permitem filtrar
     * tipos de encontro que nao podem ser sorteados.
     */
    public record Entrada(
            DsSistema sistema,
            long semente,
            DsRiftDef rift,
            DsLastStandDef ls,
            Map<String, DsEncontroDef> encontros,
            Map<String, DsMutadorDef> mutadores,
            Map<String, DsAfixoDef> afixos,
            DsEconomiaDef economia,
            Predicate<String> implementado,
            BiPredicate<Integer, String> valido,
            Collection<String> recentes
    ) {
        /** Construtor canonico com defaults seguros. */
        public Entrada {
            // Null maps and the null recent list become empty ones, so later lookups, loops and
            // contains calls never meet null. A null predicate becomes one that accepts every id.
            encontros = encontros == null ? Map.of() : encontros;
            mutadores = mutadores == null ? Map.of() : mutadores;
            afixos = afixos == null ? Map.of() : afixos;
            implementado = implementado == null ? id -> true : implementado;
            valido = valido == null ? (etapa, id) -> true : valido;
            recentes = recentes == null ? List.of() : recentes;
        }

        /** Tier da arena de partida. */
        public int tier() {
            // Only the definition matching sistema().rift() is read, so that one must be non-null
            // while the other may be absent. The same choice is made in arena() and tema().
            return sistema.rift() ? rift.tier() : ls.tier();
        }

        /** Id da arena de partida. */
        public String arena() {
            return sistema.rift() ? rift.arena() : ls.arena();
        }

        /** Id do tema da partida. */
        public String tema() {
            return sistema.rift() ? rift.tema().id() : ls.tema().id();
        }
    }

    /** Sorteia um plano nao repetido. */
    public static DsPlano planejar(Entrada entrada) {
        // Each attempt i gets its own derived seed inside sortear, so the attempts differ yet stay
        // reproducible. The first plan whose signature is not in recentes wins.
        DsPlano ultimo = null;
        for (int i = 0; i < TENTATIVAS; i++) {
            ultimo = sortear(entrada, i);
            if (!entrada.recentes().contains(ultimo.assinatura())) {
                return ultimo;
            }
        }
        // ultimo is never null here because TENTATIVAS is positive. With 8 attempts it holds the
        // plan from attempt 7.
        return ultimo; // Todas as tentativas repetiram: aceita uma repeticao.
    }

    /** Um sorteio unico, ja com a tentativa indicada no plano. */
    public static DsPlano sortear(Entrada entrada, int tentativa) {
        // The label "plano:" plus the attempt number gives each attempt its own stream. Mutators,
        // then rooms, then affixes all take values from this one stream in order, so reordering
        // these calls changes every plan for a given seed.
        DsAleatorio rng = new DsAleatorio(DsAleatorio.derivar(entrada.semente(), "plano:" + tentativa));
        // The mutator draw settings come from the Rift or the Last Stand definition, depending on
        // the system.
        List<String> modificadores = sortearMutadores(rng, entrada.sistema().rift()
                        ? entrada.rift().mutadores() : entrada.ls().mutadores(), entrada.mutadores(),
                entrada.sistema().id(), entrada.tema());
        // Mutators are drawn before the rooms because their affixosExtra bonus sets how many
        // affixes each elite list gets. For example, a tier base of 2 plus one mutator adding 1
        // gives 3 per elite.
        int afixosPorElite = DsTempos.afixosPorElite(entrada.tier()) + afixosExtra(modificadores, entrada.mutadores());
        List<DsPlano.Sala> salas = entrada.sistema().rift()
                ? salasRift(entrada, rng, afixosPorElite)
                : ondasLs(entrada, rng, afixosPorElite);
        // The signature is the room sequence, a pipe, then the mutator ids in draw order, e.g.
        // "t1,t2:c1+c2|m1,m2". Durations and affixes are not part of it, so plans that differ only
        // in those count as repeats.
        StringBuilder assinatura = new StringBuilder(sequencia(salas));
        assinatura.append('|').append(String.join(",", modificadores));
        // Both lists are copied, so later changes to the local lists cannot reach the plan.
        return new DsPlano(entrada.sistema(), entrada.arena(), entrada.tier(), entrada.semente(), tentativa,
                List.copyOf(modificadores), List.copyOf(salas), assinatura.toString());
    }

    /** Sequencia de tipos e chefes para a assinatura de anti-repeticao. */
    public static String sequencia(List<DsPlano.Sala> salas) {
        // Joins the type ids with commas and adds each room's bosses after a colon, joined by '+'.
        // For example, a room t1 with no bosses and a room t2 with bosses c1 and c2 give
        // "t1,t2:c1+c2". An empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (DsPlano.Sala sala : salas) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(sala.tipo().id());
            if (!sala.chefes().isEmpty()) {
                sb.append(':');
                for (int i = 0; i < sala.chefes().size(); i++) {
                    if (i > 0) {
                        sb.append('+');
                    }
                    sb.append(sala.chefes().get(i).chefe());
                }
            }
        }
        return sb.toString();
    }

    // --- Rift -------------------------------------------------------------

    /**
     * Escolhe uma opcao de sala por peso, relaxando as restricoes em cascata:
     * na rodada 0 exige "apos" compativel e nenhum chefe ja usado, na rodada 1
     * aceita chefe repetido e na rodada 2 ignora tambem o "apos".
     * Devolve o indice da opcao ou -1.
     */
    private static int opcao(DsAleatorio rng, List<DsRiftDef.Opcao> opcoes, String anterior, Set<String> usados) {
        // Pass 0 applies both filters, pass 1 drops the used-boss filter and pass 2 also drops the
        // "apos" filter. A later pass only runs when the stricter one left no candidate.
        for (int relaxamento = 0; relaxamento < 3; relaxamento++) {
            Map<String, Integer> pesos = new LinkedHashMap<>();
            for (int i = 0; i < opcoes.size(); i++) {
                DsRiftDef.Opcao opc = opcoes.get(i);
                // Options with zero or negative weight are excluded in every pass, so if every
                // weight is like that the result is -1.
                if (opc.peso() <= 0) {
                    continue;
                }
                // An empty "apos" list allows the option after any type. At the first room the
                // previous id is empty, so an option with a non-empty list passes only if that
                // list holds the empty string, or in pass 2.
                if (relaxamento < 2 && !opc.apos().isEmpty() && !opc.apos().contains(anterior)) {
                    continue;
                }
                if (relaxamento < 1 && opc.chefes().stream().anyMatch(ref -> usados.contains(ref.chefe()))) {
                    continue;
                }
                // The weight map is keyed by the option's index as text, and the LinkedHashMap
                // keeps list order, so the same seed picks the same option.
                pesos.put(Integer.toString(i), opc.peso());
            }
            if (!pesos.isEmpty()) {
                String id = rng.peso(pesos);
                return id == null ? -1 : Integer.parseInt(id);
            }
        }
        return -1;
    }

    /**
     * Builds one plan room per template room, in order. anterior and chefesUsados carry over from
     * room to room, so each room's draw depends on the ones before it.
     */
    private static List<DsPlano.Sala> salasRift(Entrada entrada, DsAleatorio rng, int afixosPorElite) {
        DsRiftDef rift = entrada.rift();
        List<DsPlano.Sala> salas = new ArrayList<>();
        // Starts empty, so the first room has no previous type to avoid.
        String anterior = "";
        Set<String> chefesUsados = new HashSet<>();
        for (int i = 0; i < rift.salas().size(); i++) {
            DsRiftDef.Sala modelo = rift.salas().get(i);
            String papel = modelo.papel();
            List<DsChefeRef> chefes = modelo.chefes();
            Map<String, Integer> torcao = modelo.torcao();
            Map<String, Integer> pool = null;
            List<DsRiftDef.Opcao> opcoes = modelo.opcoes();
            // A picked option replaces the template's role, bosses, twist weights and pool. When
            // opcao returns -1, the template's own values stay.
            if (!opcoes.isEmpty()) {
                int indiceOpcao = opcao(rng, opcoes, anterior, chefesUsados);
                if (indiceOpcao >= 0) {
                    DsRiftDef.Opcao escolhida = opcoes.get(indiceOpcao);
                    papel = escolhida.papel();
                    chefes = escolhida.chefes();
                    torcao = escolhida.torcao();
                    pool = rift.pool(escolhida);
                }
            }
            // Template bosses are recorded too, so option draws in later rooms avoid them during
            // opcao's first pass.
            for (DsChefeRef ref : chefes) {
                chefesUsados.add(ref.chefe());
            }
            String torcaoId = "";
            DsTipo tipo;
            // A guardian room draws its twist id by weight from torcao. A null pick leaves an
            // empty twist id.
            if ("guardiao".equals(papel)) {
                tipo = DsTipo.GUARDIAO;
                String sorteada = rng.peso(torcao);
                torcaoId = sorteada == null ? "" : sorteada;
            } else if ("chefe".equals(papel)) {
                tipo = DsTipo.CHEFE;
            } else {
                // An option's pool, when set, takes precedence over the template's pool.
                if (pool == null) {
                    pool = rift.pool(modelo);
                }
                // The first try excludes the previous room's type. The fallback below drops that
                // rule rather than leave the room without a type.
                Map<String, Integer> cand = candidatosRift(pool, entrada, modelo.etapa(), anterior);
                if (cand.isEmpty()) {
                    // Nenhum candidato diferente do anterior: aceita repetir o tipo.
                    cand = candidatosRift(pool, entrada, modelo.etapa(), "");
                }
                // A null pick or an unknown id both fall back to COMBATE, so every regular room
                // always has a real type.
                String id = rng.peso(cand);
                tipo = id == null ? DsTipo.COMBATE : DsTipo.porId(id, false);
                if (tipo == DsTipo.NENHUM) {
                    tipo = DsTipo.COMBATE;
                }
            }
            // The previous id is updated for guardian and boss rooms as well. The next room's
            // "apos" and no-repeat checks therefore see those types.
            anterior = tipo.id();
            DsEncontroDef def = entrada.encontros().get(tipo.id());
            // Without a DsEncontroDef for the type, the duration range and the budget come from
            // duracaoPadrao and orcamentoPadrao.
            int[] duracao = def != null ? new int[]{def.duracaoMin(), def.duracaoMax()} : duracaoPadrao(tipo);
            // The duration is drawn from the shared stream even when min equals max, so every draw
            // after it keeps the same position.
            int duracaoSorteada = rng.faixa(duracao[0], duracao[1]);
            double orcamento = def != null ? def.orcamento() : orcamentoPadrao(tipo);
            List<List<String>> afixosSala = new ArrayList<>();
            // Each room gets ELITES_POR_SALA separate affix lists, drawn one after another from
            // the same stream.
            for (int k = 0; k < ELITES_POR_SALA; k++) {
                afixosSala.add(sortearAfixos(rng, afixosPorElite, entrada.afixos(), entrada.tier()));
            }
            // The room's own seed is derived from the match seed and the room index only, not the
            // attempt. The same index therefore gets the same room seed in every retry.
            salas.add(new DsPlano.Sala(i, modelo.etapa(), tipo, papel, chefes, torcaoId,
                    modelo.altarDepois(), i + 1, 0, 1, orcamento, duracaoSorteada, List.copyOf(afixosSala),
                    DsAleatorio.derivar(entrada.semente(), "sala:" + i)));
        }
        return salas;
    }

    /** Candidatos de um pool: elegiveis (implementados e validos na etapa), != anterior. */
    private static Map<String, Integer> candidatosRift(Map<String, Integer> pool, Entrada entrada, int etapa, String anterior) {
        // Keeps pool entries in pool order, so weighted picks over the result are reproducible.
        Map<String, Integer> saida = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entrada2 : pool.entrySet()) {
            DsTipo tipo = DsTipo.porId(entrada2.getKey(), false);
            // Types that are not Rift types, or that are guardian, boss or altar, are skipped, so
            // a pool cannot hand out those roles.
            if (tipo == DsTipo.NENHUM || !tipo.rift() || tipo == DsTipo.GUARDIAO || tipo == DsTipo.CHEFE
                    || tipo == DsTipo.ALTAR) {
                continue; // Chefe/guardiao/altar so entram por papel fixo.
            }
            // Null, zero and negative weights are dropped so they can never be picked.
            if (entrada2.getValue() == null || entrada2.getValue() <= 0) {
                continue;
            }
            // Both the implementado check and the valido check for this stage must pass.
            if (!entrada.implementado().test(tipo.id()) || !entrada.valido().test(etapa, tipo.id())) {
                continue;
            }
            if (tipo.id().equals(anterior)) {
                continue; // Nao repetir o tipo da sala imediatamente anterior.
            }
            saida.put(tipo.id(), entrada2.getValue());
        }
        return saida;
    }

    // --- Last Stand -------------------------------------------------------

    private static List<DsPlano.Sala> ondasLs(Entrada entrada, DsAleatorio rng, int afixosPorElite) {
        // Builds one plan room per wave, in wave order. Drawn types and used bosses carry forward,
        // so later waves can avoid them.
        DsLastStandDef ls = entrada.ls();
        List<DsPlano.Sala> salas = new ArrayList<>();
        // Maps wave number n to its chosen type id, so diferenteDe can refer to any earlier wave
        // by its number.
        Map<Integer, String> tiposSorteados = new LinkedHashMap<>();
        Set<String> chefesUsados = new HashSet<>();
        // economia may be null, in which case every wave uses its template weight.
        DsEconomiaDef.LastStand stand = entrada.economia() == null ? null : entrada.economia().lastStand();
        for (int i = 0; i < ls.ondas().size(); i++) {
            DsLastStandDef.Onda modelo = ls.ondas().get(i);
            DsTipo tipo;
            // A fixed wave type is used as is unless it is not a Last Stand type, in which case
            // ONDA_HORDA takes its place.
            if (!modelo.tipo().isBlank()) {
                tipo = DsTipo.porId(modelo.tipo(), true);
                if (!tipo.lastStand()) {
                    tipo = DsTipo.ONDA_HORDA;
                }
            } else {
                // diferenteDe names the wave whose type must not be repeated. If that wave has not
                // been drawn yet, or the value is 0 or less, nothing is excluded.
                String anterior = modelo.diferenteDe() > 0
                        ? tiposSorteados.getOrDefault(modelo.diferenteDe(), "") : "";
                Map<String, Integer> cand = candidatosLs(modelo.pool(), entrada, anterior);
                if (cand.isEmpty()) {
                    cand = candidatosLs(modelo.pool(), entrada, "");
                }
                String id = rng.peso(cand);
                tipo = id == null ? DsTipo.ONDA_HORDA : DsTipo.porId(id, true);
                if (!tipo.lastStand()) {
                    tipo = DsTipo.ONDA_HORDA;
                }
            }
            // The type is recorded only after it is chosen, so a wave cannot refer to its own
            // number to exclude itself.
            tiposSorteados.put(modelo.n(), tipo.id());
            // ls.chefe gives the default boss. A drawn option below can replace it.
            DsChefeRef chefeOnda = ls.chefe(modelo);
            List<DsLastStandDef.OpcaoChefe> opcoes = modelo.opcoes();
            // Only the first boss of each option counts, both for the used-boss check and as the
            // boss that is picked.
            if (!opcoes.isEmpty()) {
                // Primeira rodada evita chefes ja usados; a segunda aceita repeticao.
                for (int relaxamento = 0; relaxamento < 2; relaxamento++) {
                    Map<String, Integer> pesosOpc = new LinkedHashMap<>();
                    for (int op = 0; op < opcoes.size(); op++) {
                        DsLastStandDef.OpcaoChefe opc = opcoes.get(op);
                        if (opc.peso() <= 0 || opc.chefes().isEmpty()) {
                            continue;
                        }
                        if (relaxamento == 0 && chefesUsados.contains(opc.chefes().get(0).chefe())) {
                            continue;
                        }
                        pesosOpc.put(Integer.toString(op), opc.peso());
                    }
                    // An empty first pass moves on to the pass that allows repeats. A non-empty
                    // pass ends the loop even if the pick is null, which keeps the default boss.
                    if (pesosOpc.isEmpty()) {
                        continue;
                    }
                    String id = rng.peso(pesosOpc);
                    if (id != null) {
                        chefeOnda = opcoes.get(Integer.parseInt(id)).chefes().get(0);
                    }
                    break;
                }
            }
            // Recording the boss lets later waves' first pass skip options that start with it.
            if (chefeOnda != null) {
                chefesUsados.add(chefeOnda.chefe());
            }
            // The economy weights are used only when their array has at least one entry per wave.
            // For example, 10 waves need 10 or more entries, and otherwise modelo.peso() is used.
            int peso = stand != null && stand.pesos().length >= ls.ondas().size()
                    ? stand.peso(modelo.n()) : modelo.peso();
            List<List<String>> afixosSala = new ArrayList<>();
            for (int k = 0; k < ELITES_POR_SALA; k++) {
                afixosSala.add(sortearAfixos(rng, afixosPorElite, entrada.afixos(), entrada.tier()));
            }
            // Strips the "onda_" prefix to form the role, so "onda_x" becomes "x". An id without
            // the prefix is kept whole.
            String papel = tipo.id().startsWith("onda_") ? tipo.id().substring("onda_".length()) : tipo.id();
            // Last Stand rooms always use stage 1, no twist and no altar after them. Wave number,
            // act, weight, budget and duration come from the wave template.
            salas.add(new DsPlano.Sala(i, 1, tipo, papel,
                    chefeOnda == null ? List.of() : List.of(chefeOnda), "", false,
                    modelo.n(), modelo.ato(), peso, modelo.orcamento(), modelo.duracao(),
                    List.copyOf(afixosSala), DsAleatorio.derivar(entrada.semente(), "sala:" + i)));
        }
        return salas;
    }

    /**
     * Keeps Last Stand types with a positive weight that pass implementado and differ from
     * anterior, in pool order.
     */
    private static Map<String, Integer> candidatosLs(Map<String, Integer> pool, Entrada entrada, String anterior) {
        Map<String, Integer> saida = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entrada2 : pool.entrySet()) {
            DsTipo tipo = DsTipo.porId(entrada2.getKey(), true);
            if (!tipo.lastStand() || entrada2.getValue() == null || entrada2.getValue() <= 0) {
                continue;
            }
            if (!entrada.implementado().test(tipo.id()) || tipo.id().equals(anterior)) {
                continue;
            }
            saida.put(tipo.id(), entrada2.getValue());
        }
        return saida;
    }

    // --- Mutadores --------------------------------------------------------

    /**
     * Sorteio de mutadores: entram os sem definicao e os que valem no sistema
     * e tema. Com n=1, um mutador qualquer. Com n>=2 o primeiro sorteio
     * prefere um mutador de pressao e o segundo um que nao seja de pressao,
     * recorrendo ao pool completo se nao houver; o resto vem do pool.
     */
    public static List<String> sortearMutadores(DsAleatorio rng, DsSorteioDef sorteio,
                                                Map<String, DsMutadorDef> definicoes, String sistema, String tema) {
        List<String> resultado = new ArrayList<>();
        // A null draw setting or a count of zero or less yields an empty list with no random draw.
        if (sorteio == null || sorteio.n() <= 0) {
            return resultado;
        }
        Map<String, Integer> pool = new LinkedHashMap<>();
        // Mutators with no definition are kept. Only defined ones that do not apply to this system
        // and theme are dropped.
        for (Map.Entry<String, Integer> entrada : sorteio.pool().entrySet()) {
            DsMutadorDef def = definicoes.get(entrada.getKey());
            if (def != null && !def.valeEm(sistema, tema)) {
                continue;
            }
            pool.put(entrada.getKey(), entrada.getValue());
        }
        if (pool.isEmpty()) {
            return resultado;
        }
        // With a count of 1 the single draw uses the whole pool, with no pressure preference.
        if (sorteio.n() == 1) {
            String id = rng.peso(pool);
            if (id != null) {
                resultado.add(id);
            }
            return resultado;
        }
        // If no pressure mutator is present, the first draw falls back to the whole pool.
        Map<String, Integer> pressao = filtrar(pool, definicoes, true);
        String primeiro = rng.peso(pressao.isEmpty() ? pool : pressao);
        if (primeiro == null) {
            return resultado;
        }
        resultado.add(primeiro);
        // Each chosen id is removed from the pool so that no later draw can repeat it.
        pool.remove(primeiro);
        // Non-pressure mutators include those with no definition, following filtrar.
        Map<String, Integer> complementares = filtrar(pool, definicoes, false);
        String segundo = rng.peso(complementares.isEmpty() ? pool : complementares);
        if (segundo != null) {
            resultado.add(segundo);
            pool.remove(segundo);
        }
        // The loop starts from the number already chosen and fills up to n from what is left. For
        // example, with n=3 and 5 eligible mutators, it draws a pressure one, then a non-pressure
        // one, then one more from the remaining 3.
        for (int i = resultado.size(); i < sorteio.n() && !pool.isEmpty(); i++) {
            String id = rng.peso(pool);
            if (id == null) {
                break;
            }
            resultado.add(id);
            pool.remove(id);
        }
        return resultado;
    }

    /**
     * A mutator with no definition counts as non-pressure, so it lands only in the
     * wantPressao=false result.
     */
    private static Map<String, Integer> filtrar(Map<String, Integer> pool, Map<String, DsMutadorDef> definicoes, boolean wantPressao) {
        Map<String, Integer> saida = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entrada : pool.entrySet()) {
            DsMutadorDef def = definicoes.get(entrada.getKey());
            boolean pressao = def != null && def.pressao();
            if (pressao == wantPressao) {
                saida.put(entrada.getKey(), entrada.getValue());
            }
        }
        return saida;
    }

    /** Quantos afixos de elite extras os mutadores sorteados somam por elite. */
    public static int afixosExtra(List<String> mutadores, Map<String, DsMutadorDef> definicoes) {
        // A defined "afixosExtra" value counts for at least zero, so a negative value cannot lower
        // the total. For example, elite_dupla without the parameter plus a mutator with
        // afixosExtra 2 gives 3.
        int extra = 0;
        for (String id : mutadores) {
            DsMutadorDef def = definicoes.get(id);
            if (def != null && DsJson.tem(def.parametros(), "afixosExtra")) {
                extra += Math.max(0, DsJson.i(def.parametros(), "afixosExtra", 0));
            } else if ("elite_dupla".equals(id)) {
                extra += 1; // Sem parametro, Elite Dupla soma um afixo.
            }
        }
        return extra;
    }

    /** N afixos distintos por peso, com tier valido e sem incompativeis. */
    public static List<String> sortearAfixos(DsAleatorio rng, int quantidade, Map<String, DsAfixoDef> definicoes, int tier) {
        // With no affix definitions, the ten default ids each get weight 10. Otherwise only
        // affixes allowed at this tier and with a positive weight enter.
        Map<String, Integer> pool = new LinkedHashMap<>();
        if (definicoes.isEmpty()) {
            for (String id : AFIXOS_PADRAO) {
                pool.put(id, 10); // Sem definicoes: catalogo padrao com peso igual.
            }
        } else {
            for (DsAfixoDef def : definicoes.values()) {
                if (def.tierMin() <= tier && def.peso() > 0) {
                    pool.put(def.id(), def.peso());
                }
            }
        }
        List<String> sorteados = new ArrayList<>();
        // Stops at the requested count or when the pool runs dry, so the result may be shorter
        // than asked. A count of 0 or less gives an empty list.
        while (sorteados.size() < quantidade && !pool.isEmpty()) {
            String id = rng.peso(pool);
            if (id == null) {
                break;
            }
            sorteados.add(id);
            pool.remove(id);
            // Incompatibility is removed both ways: the ids the chosen affix lists, and any
            // remaining candidate that lists the chosen one. With the default catalog there are no
            // definitions, so nothing is removed this way.
            DsAfixoDef escolhido = definicoes.get(id);
            if (escolhido != null) {
                for (String proibido : escolhido.incompativeis()) {
                    pool.remove(proibido);
                }
            }
            pool.keySet().removeIf(candidato -> {
                DsAfixoDef def = definicoes.get(candidato);
                return def != null && def.incompativeis().contains(id);
            });
        }
        return List.copyOf(sorteados);
    }

    /** Catalogo padrao de afixos. */
    public static final List<String> AFIXOS_PADRAO = List.of("blindado", "veloz", "vampirico", "explosivo",
            "invocador", "kiai", "furioso", "escudeiro", "gigante", "espelho");

    // --- Escolhas ---------------------------------------------------------

    /** Uma carta/opcao oferecida: id + raridade ja sorteada. */
    public record Oferta(String id, DsRaridade raridade) {
    }

    /**
     * Sorteio de cartas/opcoes por peso sem repeticao. O contexto e a sala
     * diferenciam as telas para cada uma ser reproduzivel.
     * Quando raridadeAleatoria, cada carta rola sua raridade na distribuicao.
     */
    public static List<Oferta> ofertas(long semente, String contexto, int sala, boolean raridadeAleatoria,
                                       Map<String, Integer> pesos, int quantidade, Set<String> excluidos) {
        // The seed depends on the match seed, the context and the room, not on a plan attempt. The
        // same inputs always show the same cards.
        DsAleatorio rng = new DsAleatorio(DsAleatorio.derivar(semente, "escolha:" + contexto + ":" + sala));
        Map<String, Integer> restante = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entrada : pesos.entrySet()) {
            // Excluded ids and entries with null or non-positive weights never reach the draw.
            if (excluidos != null && excluidos.contains(entrada.getKey())) {
                continue;
            }
            if (entrada.getValue() == null || entrada.getValue() <= 0) {
                continue;
            }
            restante.put(entrada.getKey(), entrada.getValue());
        }
        List<Oferta> saida = new ArrayList<>();
        // Each pick is removed from the pool, so no card appears twice. Fewer than quantidade come
        // back when the pool runs out.
        while (saida.size() < quantidade && !restante.isEmpty()) {
            String id = rng.peso(restante);
            if (id == null) {
                break;
            }
            restante.remove(id);
            // When raridadeAleatoria is on, the rarity roll takes a value from the same generator
            // right after each pick. When it is off, every card is COMUN.
            saida.add(new Oferta(id, raridadeAleatoria ? DsRaridade.sortear(rng.u()) : DsRaridade.COMUM));
        }
        return saida;
    }

    /** Escolha inicial unica por pesos. */
    public static String inicial(long semente, String contexto, Map<String, Integer> pesos) {
        // Uses its own "inicial:" label, so this pick does not shift the offer streams for the
        // same seed.
        DsAleatorio rng = new DsAleatorio(DsAleatorio.derivar(semente, "inicial:" + contexto));
        return rng.peso(pesos);
    }

    // --- Defaults de duracao/orcamento por tipo ---------------------------

    /** Faixa de duracao padrao em segundos ([min,max]) por tipo. */
    public static int[] duracaoPadrao(DsTipo tipo) {
        // Builds a new array on each call. PERIGO and CACADA have min equal to max, so their drawn
        // duration is exactly that value.
        return switch (tipo) {
            case COMBATE, ESCOLTA -> new int[]{70, 90};
            case EMBOSCADA, ELITE -> new int[]{50, 60};
            case PERIGO -> new int[]{45, 45};
            case CACADA -> new int[]{40, 40};
            case PILARES -> new int[]{80, 100};
            case GUARDIAO -> new int[]{60, 80};
            case CHEFE -> new int[]{150, 200};
            default -> new int[]{60, 90};
        };
    }

    /** Orcamento de soma padrao por tipo. */
    public static double orcamentoPadrao(DsTipo tipo) {
        // Used by salasRift when the type has no DsEncontroDef. Any type not listed gets 10.
        return switch (tipo) {
            case COMBATE, ESCOLTA -> 12;
            case PERIGO -> 10;
            case CACADA -> 10;
            case EMBOSCADA -> 10;
            case ELITE -> 9;
            case PILARES -> 16;
            case GUARDIAO -> 4;
            default -> 10;
        };
    }

    // --- Geradores de defaults por tier -----------------------------------

    /** Unidades padrao de cada tier do Rift. */
    private static final String[][] RIFT_UNIDADES = {
            {"RR Soldier - [Rift]", "RR Soldier Robot - [Rift]"},
            {"Saibaman - [Rift]", "Saibaman Power - [Rift]", "Saibaman Full Power - [Rift]"},
            {"Frieza Soldier - [Rift]", "Frieza Soldier Power - [Rift]", "Frieza Soldier Full Power - [Rift]"},
            {"Cell. Jr - [Rift]"},
            {"Buu Minion - [Rift]"}
    };

    /** Tema padrao por tier. */
    private static final String[] TEMAS = {"red_ribbon", "saiyajin", "namek", "cell", "boo"};

    /** Perigo padrao por tier. */
    private static final String[] PERIGOS = {"minas", "naves", "meteoros", "kamehamehas", "doces"};

    /** Se existe definicao padrao gerada para a arena (tiers 1-5). */
    public static boolean temReserva(String arena, boolean rift) {
        // The regex must match the whole id, so only "rift_1" to "rift_5", or "sobrevivencia_1" to
        // "sobrevivencia_5", qualify.
        return arena != null && arena.matches(rift ? "rift_[1-5]" : "sobrevivencia_[1-5]");
    }

    /**
     * Definicao padrao do Rift para um tier 1-5, montada no formato de
     * rift.json. Arenas fora do padrao usam o tier 1.
     */
    public static JsonObject riftPadrao(String arena) {
        // The digit at index 5 follows "rift_", so "rift_3" gives 3. Any other arena, including
        // null, uses tier 1, and tier - 1 then indexes the five-entry tables.
        int tier = arena != null && arena.matches("rift_[1-5]") ? arena.charAt(5) - '0' : 1;
        JsonObject rift = new JsonObject();
        rift.addProperty("arena", "rift_" + tier);
        rift.addProperty("tier", tier);
        rift.addProperty("titulo", "dsc.rift." + TEMAS[tier - 1]);
        JsonObject tema = new JsonObject();
        tema.addProperty("id", TEMAS[tier - 1]);
        rift.add("tema", tema);
        // Picks this tier's entry from the inline per-tier array.
        rift.addProperty("tempoPar", new int[]{330, 600, 600, 510, 510}[tier - 1]);
        // Esqueleto de salas: "meio" e sorteado no pool, o guardiao carrega
        // chefe e torcao, e "altarDepois" coloca um altar apos a sala.
        JsonArray salas = new JsonArray();
        // Added to every boss clone name in the Rift defaults.
        String salufixo = " - [Boss] [Rift]";
        // Tiers 1 to 4 have their own layout. The default branch is only reached for tier 5, since
        // tier is always between 1 and 5.
        switch (tier) {
            case 1 -> {
                // Passing null extras gives a room with only stage, role and, when set, the altar
                // flag.
                sala(salas, 1, "abertura", null, false);
                sala(salas, 2, "meio", null, true);
                sala(salas, 3, "chefe", chefe("bandido", "Bandit" + salufixo), false);
            }
            case 2 -> {
                sala(salas, 1, "abertura", null, false);
                sala(salas, 2, "meio", null, false);
                sala(salas, 3, "meio", null, true);
                guardiao(salas, 4, chefe("raditz", "Raditz" + salufixo), false);
                guardiao(salas, 5, chefe("nappa", "Nappa" + salufixo), true);
                sala(salas, 6, "chefe", chefe("vegeta", "Vegeta" + salufixo), false);
            }
            case 3 -> {
                sala(salas, 1, "abertura", null, false);
                sala(salas, 2, "meio", null, false);
                sala(salas, 3, "meio", null, true);
                guardiao(salas, 4, chefe("dodoria", "Dodoria" + salufixo), false);
                guardiao(salas, 5, chefe("zarbon", "Zarbon" + salufixo), true);
                sala(salas, 6, "chefe", chefe("freeza", "Frieza" + salufixo), false);
            }
            case 4 -> {
                sala(salas, 1, "abertura", null, false);
                // Guardiao com dois chefes na mesma sala.
                JsonObject duo = new JsonObject();
                duo.addProperty("etapa", 2);
                duo.addProperty("papel", "guardiao");
                JsonArray duoChefes = new JsonArray();
                duoChefes.add(chefe("a17", "Android 17" + salufixo));
                duoChefes.add(chefe("a18", "Android 18" + salufixo));
                duo.add("chefes", duoChefes);
                duo.add("torcao", torcao());
                salas.add(duo);
                sala(salas, 3, "meio", null, true);
                sala(salas, 4, "chefe", chefe("cell", "Perfect Cell" + salufixo), false);
            }
            default -> {
                sala(salas, 1, "abertura", null, false);
                guardiao(salas, 2, chefe("dabura", "Dabura" + salufixo), false);
                guardiao(salas, 3, chefe("majin_vegeta", "Majin Vegeta" + salufixo), true);
                sala(salas, 4, "chefe", chefe("kid_boo", "Kid Buu" + salufixo), false);
            }
        }
        rift.add("salas", salas);
        // Todos os grupos de unidades recebem a mesma lista do tier.
        JsonObject unidades = new JsonObject();
        JsonArray grupo = new JsonArray();
        for (String id : RIFT_UNIDADES[tier - 1]) {
            grupo.add(id);
        }
        // Each group gets its own deep copy. Adding one JsonArray to several parents would share a
        // single instance among them.
        unidades.add("massa", grupo.deepCopy());
        unidades.add("normal", grupo.deepCopy());
        unidades.add("forte", grupo.deepCopy());
        unidades.add("eliteDe", grupo.deepCopy());
        unidades.add("ouro", grupo.deepCopy());
        rift.add("unidades", unidades);
        rift.addProperty("perigo", PERIGOS[tier - 1]);
        // Fixed event weights, the same for every tier.
        JsonObject eventos = new JsonObject();
        eventos.addProperty("reforco", 30);
        eventos.addProperty("orbe", 20);
        eventos.addProperty("perigo", 25);
        eventos.addProperty("eco_chefe", 15);
        eventos.addProperty("mensageiro", 10);
        rift.add("eventos", eventos);
        JsonObject mutadores = new JsonObject();
        JsonObject pool = new JsonObject();
        // Each base mutator starts with weight 10. Tier 2 also adds lua_cheia below.
        for (String id : List.of("horda_densa", "vidro", "gravidade", "elite_dupla", "fenda_instavel",
                "ki_volatil", "ecos", "fenda_generosa", "bencao_fenda")) {
            pool.addProperty(id, 10);
        }
        if (tier == 2) {
            // Lua Cheia so no tier 2.
            pool.addProperty("lua_cheia", 15);
        }
        mutadores.add("pool", pool);
        rift.add("mutadores", mutadores);
        return rift;
    }

    /** Unidades padrao por tier do Last Stand. */
    private static final String[][] LS_UNIDADES = {
            {"RR Soldier - [Last Stand]"},
            {"Saibaman - [Last Stand]", "Saibaman Angry - [Last Stand]", "Saibaman Power - [Last Stand]"},
            {"Frieza Soldier - [Last Stand]", "Frieza Soldier Power - [Last Stand]",
                    "Frieza Soldier Full Power - [Last Stand]"},
            {"Cell. Jr - [Last Stand]"},
            {"Pui Pui - [Last Stand]", "Mini Buu - [Last Stand]"}
    };

    /** Chefes por tier do Last Stand, em pares (id do chefe, nome do clone). */
    private static final String[][] LS_CHEFES = {
            {"rr_robot", "RR Robot", "rr_robot_power", "RR Robot Power", "gero", "RR Gero"},
            {"raditz", "Raditz", "nappa", "Nappa", "oozaru_vegeta", "Oozaru Vegeta"},
            {"burter", "Burter", "ginyu", "Ginyu", "freeza", "Frieza"},
            {"a17", "Android 17", "a18", "Android 18", "cell", "Perfect Cell"},
            {"majin_vegeta", "Majin Vegeta", "majin_buu", "Majin Buu", "kid_boo", "Kid Buu"}
    };

    /** Tema padrao por tier do Last Stand. */
    private static final String[] LS_TEMAS = {"classico", "saiyajin", "freeza", "androids", "majin_boo"};

    /** Perigo padrao por tier do Last Stand. */
    private static final String[] LS_PERIGOS = {"bombardeio", "nave", "meteoro", "kamehameha", "doces"};

    /**
     * Definicao padrao do Last Stand para um tier 1-5: unidades, chefes,
     * perigo e pool de mutadores. Arenas fora do padrao usam o tier 1.
     */
    public static JsonObject lastStandPadrao(String arena) {
        // Takes the last character, so "sobrevivencia_4" gives 4. Any other arena, including null,
        // uses tier 1.
        int tier = arena != null && arena.matches("sobrevivencia_[1-5]")
                ? arena.charAt(arena.length() - 1) - '0' : 1;
        JsonObject ls = new JsonObject();
        ls.addProperty("arena", "sobrevivencia_" + tier);
        ls.addProperty("tier", tier);
        ls.addProperty("titulo", "dsc.ls." + LS_TEMAS[tier - 1]);
        JsonObject tema = new JsonObject();
        tema.addProperty("id", LS_TEMAS[tier - 1]);
        ls.add("tema", tema);
        // Mesmas unidades para todos os grupos.
        JsonObject unidades = new JsonObject();
        JsonArray unid = new JsonArray();
        for (String nome : LS_UNIDADES[tier - 1]) {
            unid.add(nome);
        }
        // Only four unit groups are filled here, so unlike the Rift default there is no "forte"
        // group.
        for (String grupo : List.of("massa", "normal", "eliteDe", "ouro")) {
            unidades.add(grupo, unid.deepCopy());
        }
        ls.add("unidades", unidades);
        JsonArray chefes = new JsonArray();
        String[] plantel = LS_CHEFES[tier - 1];
        // The roster holds id and name pairs, so it steps by 2. The name plus the suffix becomes
        // the clone name.
        for (int i = 0; i < plantel.length; i += 2) {
            chefes.add(chefe(plantel[i], plantel[i + 1] + " - [Boss] [Last Stand]"));
        }
        ls.add("chefes", chefes);
        ls.addProperty("perigo", LS_PERIGOS[tier - 1]);
        JsonObject mutadores = new JsonObject();
        JsonObject pool = new JsonObject();
        // This pool has fewer base mutators than the Rift default and lacks "ecos" and
        // "fenda_generosa".
        for (String id : List.of("horda_densa", "vidro", "gravidade", "elite_dupla", "fenda_instavel",
                "ki_volatil", "bencao_fenda")) {
            pool.addProperty(id, 10);
        }
        if (tier == 2) {
            // Lua Cheia so no tier 2.
            pool.addProperty("lua_cheia", 15);
        }
        mutadores.add("pool", pool);
        ls.add("mutadores", mutadores);
        return ls;
    }

    /**
     * Builds a boss reference object with the boss id and its clone name.
     */
    private static JsonObject chefe(String id, String clone) {
        JsonObject j = new JsonObject();
        j.addProperty("chefe", id);
        j.addProperty("clone", clone);
        return j;
    }

    /**
     * A new object is built on each call, so guardian rooms never share one twist map.
     */
    private static JsonObject torcao() {
        JsonObject torcao = new JsonObject();
        torcao.addProperty("lacaios", 40);
        torcao.addProperty("pilares", 30);
        torcao.addProperty("perigo", 30);
        return torcao;
    }

    /**
     * The extras are deep-copied, so a boss object passed in is not changed. Stage and role are
     * set after the copy, so they override any keys of the same name in extras.
     */
    private static void sala(JsonArray salas, int etapa, String papel, JsonObject extras, boolean altarDepois) {
        JsonObject item = extras == null ? new JsonObject() : extras.deepCopy();
        item.addProperty("etapa", etapa);
        item.addProperty("papel", papel);
        if (altarDepois) {
            item.addProperty("altarDepois", true);
        }
        salas.add(item);
    }

    /**
     * The boss's keys are copied flat into the room object, and stage, the guardian role and a new
     * twist map are set after them.
     */
    private static void guardiao(JsonArray salas, int etapa, JsonObject chefe, boolean altarDepois) {
        JsonObject item = chefe.deepCopy();
        item.addProperty("etapa", etapa);
        item.addProperty("papel", "guardiao");
        item.add("torcao", torcao());
        if (altarDepois) {
            item.addProperty("altarDepois", true);
        }
        salas.add(item);
    }

}
