package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Regras dos artefatos em funcoes puras (sem mundo nem rede). */
public final class ArtefatosRegras {

    private ArtefatosRegras() {}

    /** Id do conjunto exclusivo do mod de realidades. */
    public static final String CONJUNTO_DIVERGENTE = "divergente";

    /** Fonte do conjunto divergente; {@link #soDasRealidades} a usa para que {@link #ocultos} esconda o
     *  conjunto enquanto o mod de realidades estiver desligado. */
    public static final String FONTE_REALIDADES = "realidades";

    /** Quando definido, substitui a consulta por reflexao ao mod de realidades (usado nos testes). */
    static volatile java.util.function.BooleanSupplier realidadesLigadoTeste;
    private static volatile java.lang.reflect.Method realidadesAtivo;

    /** Custo de um recurso: (moeda, quantia). */
    public record Custo(String moeda, long quantia) {}

    /** Resultado de {@link #planoEvoluir}: quantos niveis cabem nos fundos e o que cada um custa. */
    public record Plano(int niveis, long fragmentos, Map<String, Long> externos, String parouPor) {}

    // STATS: o que a peça RENDE

    /** Valor do principal no nivel atual da peça. */
    public static double valorPrincipal(ArtefatosConfig.Values cfg, PecaArtefato peca) {
        return valorPrincipal(cfg, peca, peca.nivel);
    }

    /** Valor do principal no nivel informado (limitado a [0, nivelMax] da raridade). */
    public static double valorPrincipal(ArtefatosConfig.Values cfg, PecaArtefato peca, int nivel) {
        ArtefatosConfig.Raridade raridade = cfg.raridade(peca.raridade);
        ArtefatosConfig.Stat stat = cfg.stat(peca.principal);
        if (raridade == null || stat == null) return 0D;
        // Levels beyond the rarity cap earn nothing more, and negative levels count as 0.
        int nv = Math.max(0, Math.min(nivel, raridade.nivelMax));
        return (raridade.principalBase + raridade.principalPorNivel * nv) * stat.escala;
    }

    /** Valor EFETIVO de uma rolagem especifica: [rolagemMin..rolagemMax] x fatorSecundaria x escala do
     *  stat. */
    public static double valorRolagem(ArtefatosConfig.Values cfg, PecaArtefato peca, String stat, float rolagem) {
        ArtefatosConfig.Raridade raridade = cfg.raridade(peca.raridade);
        ArtefatosConfig.Stat s = cfg.stat(stat);
        if (raridade == null || s == null) return 0D;
        // Rolls are clamped to [0,1]. Example: min 0.8, max 1.2, roll 0.5 gives 1.0 times
        // fatorSecundaria times escala.
        double r = Math.max(0F, Math.min(1F, rolagem));
        return (cfg.secundarias.rolagemMin + r * (cfg.secundarias.rolagemMax - cfg.secundarias.rolagemMin))
                * raridade.fatorSecundaria * s.escala;
    }

    /** Soma dos valores efetivos de todas as rolagens de uma linha secundária (rolagem nula vale 0.5). */
    public static double valorSecundaria(ArtefatosConfig.Values cfg, PecaArtefato peca, PecaArtefato.Secundaria sec) {
        double total = 0D;
        // 0.5 is the midpoint of the roll range.
        for (Float r : sec.rolagens()) total += valorRolagem(cfg, peca, sec.stat(), r == null ? 0.5F : r);
        return total;
    }

    /** Nivel maximo de upgrade que a peça pode alcancar (da raridade). */
    public static int nivelMax(ArtefatosConfig.Values cfg, PecaArtefato peca) {
        ArtefatosConfig.Raridade raridade = cfg.raridade(peca.raridade);
        return raridade == null ? 0 : raridade.nivelMax;
    }

    /**
     * Quantas revelacoes a peça AINDA pode fazer agora: uma a cada niveisPorRevelacao, contando o nivel
     * limitado ao MAXIMO da raridade, menos as ja feitas. Artefato zerado = 0.
     */
    public static int revelacoesDisponiveis(ArtefatosConfig.Values cfg, PecaArtefato peca) {
        int a = Math.min(peca.nivel, nivelMax(cfg, peca));
        int passo = Math.max(1, cfg.secundarias.niveisPorRevelacao);
        // passo is at least 1, so a zero config cannot divide by zero. Example: every 4 levels,
        // nivel 9, 1 done gives 9/4 - 1 = 1.
        return Math.max(0, a / passo - peca.revelacoes);
    }

    // CUSTOS

    /**
     * Os custos efetivos de UM passo de {@code tipo} na peça, por raridade. {@code situacao} e o que ja foi
     * feito (evolucao o nivel, revelacao as revelacoes, rerrolagem os rerrols): base + taxa x situacao,
     * arredondado.
     */
    public static List<Custo> custos(ArtefatosConfig.Values cfg, PecaArtefato peca, String tipo) {
        // An unknown tipo prices at situacao 0.
        int situacao = switch (tipo) {
            case "evoluir" -> peca.nivel;
            case "revelar" -> peca.revelacoes;
            case "rerrolar" -> peca.rerrolagens;
            default -> 0;
        };
        return custosNo(cfg, peca.raridade, tipo, situacao);
    }

    /**
     * MESMA formula de {@link #custos}, mas sobre a raridade informada em vez da da peça. So entram
     * quantias positivas.
     */
    @SuppressWarnings("unchecked")
    public static List<Custo> custosNo(ArtefatosConfig.Values cfg, String raridade, String tipo, int situacao) {
        List<Custo> out = new ArrayList<>();
        Map<?, ?> porRaridade = cfg.custos == null ? null : cfg.custos.de(tipo);
        // Assumes the config stores a double[] per currency under each rarity. A missing tipo,
        // rarity or cfg.custos gives an empty list.
        Map<String, double[]> porMoeda = porRaridade == null ? null : (Map<String, double[]>) porRaridade.get(raridade);
        if (porMoeda == null) return out;
        for (Map.Entry<String, double[]> e : porMoeda.entrySet()) {
            double[] bh = e.getValue();
            // A one-element array is a flat cost, and a negative situacao counts as 0. Example:
            // {10, 2.5} with situacao 3 gives 17.5, which rounds to 18.
            double quantia = bh[0] + (bh.length > 1 ? bh[1] : 0D) * Math.max(0, situacao);
            // Amounts that round to zero or below are dropped, so callers never see a free or
            // negative line.
            long q = Math.round(quantia);
            if (q > 0) out.add(new Custo(e.getKey(), q));
        }
        return out;
    }

    /** A parte de uma moeda numa lista de custos (0 se ausente). */
    public static long quantia(List<Custo> custos, String moeda) {
        long q = 0L;
        // Repeated entries for one currency are summed.
        for (Custo c : custos) if (c.moeda().equals(moeda)) q += c.quantia();
        return q;
    }

    /** Custos NAO-fragmentos (e positivos) de uma conta. */
    public static List<Custo> externos(List<Custo> custos) {
        List<Custo> out = new ArrayList<>();
        for (Custo c : custos) if (!"fragmentos".equals(c.moeda()) && c.quantia() > 0) out.add(c);
        return out;
    }

    /**
     * Quantos niveis a peça consegue subir de uma vez: para em {@code niveisDesejados}, no nivelMax da
     * raridade, quando os fragmentos acumulados passariam de {@code fragmentosDisponiveis} ou quando a
     * soma de alguma moeda externa passaria do {@code saldoExterno}. {@code parouPor} diz a moeda que faltou.
     */
    public static Plano planoEvoluir(ArtefatosConfig.Values cfg, PecaArtefato peca,
                                     int niveisDesejados, long fragmentosDisponiveis, Map<String, Long> saldoExterno) {
        // A negative request, or a piece already at nivelMax, runs zero iterations and yields
        // Plano(0, 0, {}, null).
        int alvo = Math.max(0, Math.min(niveisDesejados, nivelMax(cfg, peca) - peca.nivel));
        long f = 0L;
        Map<String, Long> ext = new java.util.LinkedHashMap<>();
        int nv = 0;
        String parouPor = null;
        for (int i = 0; i < alvo; i++) {
            // Each level is priced at the level it starts from. Example: base 10, rate 5,
            // peca.nivel 2 gives 20 for the first step and 25 for the next.
            List<Custo> custosDoNivel = custosNo(cfg, peca.raridade, "evoluir", peca.nivel + i);
            long fDoNivel = quantia(custosDoNivel, "fragmentos");
            // Fragments are checked before external currencies, so when both run short, parouPor
            // reports "fragmentos".
            if (f + fDoNivel > fragmentosDisponiveis) { parouPor = "fragmentos"; break; }
            // Externos acumulados ate este nivel, checados contra o saldo antes de aceitar o nivel.
            Map<String, Long> proximoPacote = new java.util.LinkedHashMap<>(ext);
            for (Custo c : externos(custosDoNivel)) proximoPacote.merge(c.moeda(), c.quantia(), Long::sum);
            String faltando = falta(saldoExterno, proximoPacote);
            if (faltando != null) { parouPor = faltando; break; }
            // Totals advance only after every check passes. f, ext and nv always describe the same
            // accepted levels.
            f += fDoNivel;
            ext = proximoPacote;
            nv++;
        }
        return new Plano(nv, f, ext, parouPor);
    }

    /**
     * A primeira moeda numa conta que passa do {@code saldo}. Moedas ausentes do saldo nao limitam;
     * {@code null} = pode pagar.
     */
    public static String falta(Map<String, Long> saldo, Map<String, Long> conta) {
        if (saldo == null || conta == null) return null;
        for (Map.Entry<String, Long> e : conta.entrySet()) {
            Long s = saldo.get(e.getKey());
            // A currency absent from saldo never limits. A null saldo or conta means it can be
            // paid.
            if (s != null && e.getValue() > s) return e.getKey();
        }
        return null;
    }

    /** Fragmentos JA gastos na peça (niveis + revelacoes + rerrolagens). */
    public static long fragmentosInvestidos(ArtefatosConfig.Values cfg, PecaArtefato peca) {
        long q = 0L;
        // Step i is priced with situacao = i, the count done before it, which matches what custos
        // charged at that step. The refund follows what was actually paid.
        for (int i = 0; i < peca.nivel; i++) q += quantia(custosNo(cfg, peca.raridade, "evoluir", i), "fragmentos");
        for (int i = 0; i < peca.revelacoes; i++) q += quantia(custosNo(cfg, peca.raridade, "revelar", i), "fragmentos");
        for (int i = 0; i < peca.rerrolagens; i++) q += quantia(custosNo(cfg, peca.raridade, "rerrolar", i), "fragmentos");
        return q;
    }

    /** Quanto o desmontar devolve: o valor daquela raridade + o investido x taxa de devolucao. */
    public static long fragmentosAoDesmontar(ArtefatosConfig.Values cfg, PecaArtefato peca) {
        ArtefatosConfig.Raridade raridade = cfg.raridade(peca.raridade);
        long base = raridade == null ? 1L : raridade.fragmentosAoDesmontar;
        // The refund share is floored. Example: base 5, 101 invested, rate 0.5 gives 5 + 50 = 55.
        // An unknown rarity uses a base of 1.
        return base + (long) Math.floor(fragmentosInvestidos(cfg, peca) * cfg.desmontar.devolucaoInvestido);
    }

    // GERACAO da peça

    public static PecaArtefato novaPeca(ArtefatosConfig.Values cfg, Random rng, String conjunto, String tipo,
                                        String raridade, PecaArtefato.Origem origem, java.util.UUID id) {
        ArtefatosConfig.Raridade raridade_ = cfg.raridade(raridade);
        Map<String, Integer> poolPrincipal = cfg.principais.get(tipo);
        // A missing or empty pool gives principal "".
        String principal = poolPrincipal == null || poolPrincipal.isEmpty() ? "" : sortear(poolPrincipal, rng, List.of());
        List<PecaArtefato.Secundaria> sec = new ArrayList<>();
        // Initial lines never exceed the global secondary cap.
        int n = raridade_ == null ? 0 : Math.min(raridade_.secundariasIniciais, cfg.secundarias.max);
        for (int i = 0; i < n; i++) {
            String stat = novaSecundaria(cfg, rng, principal, sec);
            // Stops once the pool has no free stat, so a piece can start with fewer lines than
            // secundariasIniciais.
            if (stat == null) break;
            sec.add(new PecaArtefato.Secundaria(stat, List.of(rng.nextFloat())));
        }
        return new PecaArtefato(id == null ? java.util.UUID.randomUUID().toString() : id.toString(),
                conjunto, tipo, raridade, 0, principal, sec, 0, 0, false, origem);
    }

    /** Nova linha secundaria: sorteada do pool sem repetir o principal nem as linhas existentes. */
    static String novaSecundaria(ArtefatosConfig.Values cfg, Random rng, String principal,
                                 java.util.Collection<PecaArtefato.Secundaria> existentes) {
        List<String> excluidos = new ArrayList<>();
        // The main stat is excluded so a secondary line never repeats it.
        excluidos.add(principal);
        for (PecaArtefato.Secundaria s : existentes) excluidos.add(s.stat());
        return sortear(cfg.secundarias.pool, rng, excluidos);
    }

    /** Revelar: adiciona uma linha nova ou, sem espaco (ou sem stat livre), uma rolagem a uma linha existente. */
    public static PecaArtefato revelar(ArtefatosConfig.Values cfg, Random rng, PecaArtefato peca) {
        List<PecaArtefato.Secundaria> sec = new ArrayList<>(peca.secundarias);
        // A new line is tried only below max. With a full piece or an exhausted pool it falls back
        // to an extra roll on a random line.
        String novo = sec.size() < cfg.secundarias.max ? novaSecundaria(cfg, rng, peca.principal, sec) : null;
        if (novo != null) {
            sec.add(new PecaArtefato.Secundaria(novo, List.of(rng.nextFloat())));
        } else if (!sec.isEmpty()) {
            int i = rng.nextInt(sec.size());
            sec.set(i, sec.get(i).comRolagem(rng.nextFloat()));
        }
        // The reveal counter advances even when a piece with no lines changed nothing.
        return peca.comSecundarias(sec, peca.revelacoes + 1);
    }

    /**
     * Rerrolar: redefine as linhas. Preserva a contagem de linhas E o total de rolagens - as rolagens alem
     * de uma por linha caem em linhas sorteadas. Usa o mesmo sorteio das secundarias do drop
     * ({@link #novaSecundaria}).
     */
    public static PecaArtefato rerrolar(ArtefatosConfig.Values cfg, Random rng, PecaArtefato peca) {
        int linhas = peca.secundarias.size();
        int totalRolagens = 0;
        for (PecaArtefato.Secundaria s : peca.secundarias) totalRolagens += s.rolagens().size();
        List<PecaArtefato.Secundaria> nova = new ArrayList<>();
        for (int i = 0; i < linhas; i++) {
            // Exclusion is checked against the new lines only, so a reroll can bring back old
            // stats but never duplicates within itself.
            String stat = novaSecundaria(cfg, rng, peca.principal, nova); // sem repetir principal/linha
            if (stat == null) break;
            nova.add(new PecaArtefato.Secundaria(stat, List.of(rng.nextFloat())));
        }
        // O total de rolagens nao diminui: as rolagens extras caem em linhas sorteadas.
        for (int extra = totalRolagens - nova.size(); extra > 0 && !nova.isEmpty(); extra--) {
            int idx = rng.nextInt(nova.size());
            PecaArtefato.Secundaria s = nova.get(idx);
            nova.set(idx, s.comRolagem(rng.nextFloat()));
        }
        return peca.comRerrolagem(nova);
    }

    // ROLAGEM do drop

    /**
     * Sorteia a raridade de uma fonte. So entram raridades que EXISTEM e estao ATIVAS; sem nenhuma, null.
     * Se a fonte tem tematico com bonus e o conjunto sorteado e o do tematico, o peso da raridade de
     * MAIOR indice da fonte e multiplicado por (1 + bonusRaridade).
     */
    public static String rolarRaridade(ArtefatosConfig.Values cfg, ArtefatosConfig.Fonte fonte, Random rng,
                                       String conjuntoFinal) {
        Map<String, Integer> pesos = new LinkedHashMap<>();
        String raridadeAlta = null;
        int altoIdx = -1;
        for (Map.Entry<String, Integer> e : fonte.raridades.entrySet()) {
            ArtefatosConfig.Raridade raridade = cfg.raridade(e.getKey());
            if (raridade == null || !raridade.ativo) continue;
            pesos.put(e.getKey(), e.getValue());
            int idx = cfg.indiceRaridade(e.getKey());
            // On equal indices the first entry in source order stays the boosted rarity.
            if (idx > altoIdx) { altoIdx = idx; raridadeAlta = e.getKey(); }
        }
        if (pesos.isEmpty()) return null;
        // The bonus applies only when the themed set is the one drawn. An empty theme set never
        // matches, so a "" argument never boosts.
        if (raridadeAlta != null && fonte.tematico != null && fonte.tematico.bonusRaridade > 0D
                && !fonte.tematico.conjunto.isEmpty() && fonte.tematico.conjunto.equals(conjuntoFinal)) {
            // Limita o peso inflado para o cast para int nao estourar.
            long boosted = Math.round(pesos.get(raridadeAlta) * (1D + fonte.tematico.bonusRaridade));
            // Clamps the boosted weight so the int cast cannot wrap negative. Example: weight 10
            // with bonus 0.5 becomes 15.
            pesos.put(raridadeAlta, (int) Math.min(Integer.MAX_VALUE / 4L, boosted));
        }
        return sortear(pesos, rng, List.of());
    }

    // PISO de raridade

    /**
     * Normaliza o piso de raridade: null, vazio ou "-" = sem piso (""). Senao normaliza o id e valida
     * contra as raridades da tabela - exato ou trocando o "a" final por "o". Id malformado ou
     * desconhecido = null.
     */
    public static String piso(ArtefatosConfig.Values cfg, String peso) {
        // Callers tell "" (no floor, full roll) apart from null (bad or unknown id).
        if (peso == null || peso.isBlank() || "-".equals(peso.trim())) return ""; // sem piso = chance inteira
        String normalizado = ArtefatosIds.id(peso);
        if (normalizado == null) return null; // keyword malformada
        if (cfg.raridade(normalizado) != null) return normalizado;
        // Forma -a -> -o, validada contra a tabela.
        String virada = normalizado.endsWith("a") ? normalizado.substring(0, normalizado.length() - 1) + "o" : null;
        if (virada != null && cfg.raridade(virada) != null) return virada;
        return null; // desconhecido
    }

    /**
     * {@code rolarRaridade} com piso: piso "" e a rolagem plena de sempre; piso conhecido e ativo filtra o
     * pool da fonte a {@code indice >= piso} (pool filtrado vazio devolve o proprio piso); piso
     * desconhecido, inativo ou fonte nula retorna null - o caller decide.
     */
    public static String rolarRaridadeComPiso(ArtefatosConfig.Values cfg, ArtefatosConfig.Fonte fonte, Random rng,
                                              String raridadeMinima) {
        String minNorm = piso(cfg, raridadeMinima);
        if (minNorm == null || fonte == null) return null;
        // Passing "" means the no-floor path never gets the themed rarity bonus.
        if (minNorm.isEmpty()) return rolarRaridade(cfg, fonte, rng, "");
        ArtefatosConfig.Raridade minDef = cfg.raridade(minNorm);
        if (minDef == null || !minDef.ativo) return null;
        int minIdx = cfg.indiceRaridade(minNorm);
        java.util.Map<String, Integer> filtrado = new LinkedHashMap<>();
        for (java.util.Map.Entry<String, Integer> e : fonte.raridades.entrySet()) {
            ArtefatosConfig.Raridade raridade = cfg.raridade(e.getKey());
            // Null or non-positive weights are filtered here too, so a source with only zero
            // weights at or above the floor returns the floor itself, not null.
            if (raridade == null || !raridade.ativo || e.getValue() == null || e.getValue() <= 0) continue;
            if (cfg.indiceRaridade(e.getKey()) >= minIdx) filtrado.put(e.getKey(), e.getValue());
        }
        // The floor is returned even when the source does not list it.
        if (filtrado.isEmpty()) return minNorm;
        return sortear(filtrado, rng, List.of());
    }

    // CONJUNTOS elegiveis + PASSIVAS (por quantas pecas do set)

    /** Conjunto elegivel a uma fonte: ativo, pecas definidas, e (se exclusivo) a fonte esta na lista dele. */
    public static boolean elegivel(ArtefatosConfig.Conjunto conjunto, ArtefatosConfig.Fonte fonte) {
        if (conjunto == null || !conjunto.ativo || conjunto.pecas == null || conjunto.pecas.isEmpty()) return false;
        if (!conjunto.exclusivo) return true;
        return fonte != null && conjunto.fontes != null && conjunto.fontes.contains(fonte.id);
    }

    /** Conjuntos sorteaveis numa fonte (ativos, com pecas, elegiveis a ela). */
    public static List<ArtefatosConfig.Conjunto> sorteaveis(ArtefatosConfig.Values cfg, ArtefatosConfig.Fonte fonte) {
        List<ArtefatosConfig.Conjunto> out = new ArrayList<>();
        for (ArtefatosConfig.Conjunto c : cfg.conjuntos) if (elegivel(c, fonte)) out.add(c);
        return out;
    }

    /**
     * Se o conjunto pode ser ESCOLHIDO num drop: ativo, com pecas, e (se exclusivo) elegivel a alguma fonte
     * ativa que aceite preferencia.
     */
    public static boolean escolhivel(ArtefatosConfig.Values cfg, ArtefatosConfig.Conjunto conjunto) {
        if (conjunto == null || !conjunto.ativo || conjunto.pecas == null || conjunto.pecas.isEmpty()) return false;
        if (!conjunto.exclusivo) return true;
        for (ArtefatosConfig.Fonte f : cfg.fontes) {
            if (f.ativo && f.preferencia && elegivel(conjunto, f)) return true;
        }
        return false;
    }

    /**
     * Escolhe conjunto e peca de um drop. Se a fonte aceita preferencia, usa o conjunto pedido (se
     * elegivel) e a peca pedida (se ela for do conjunto, senao uma sorteada dele). Sem preferencia ou
     * com pedido invalido, sorteia um conjunto elegivel e uma peca dele; nenhum elegivel = null.
     */
    public static Escolha escolherDrop(ArtefatosConfig.Values cfg, ArtefatosConfig.Fonte fonte,
                                       String conjuntoPedido, String pecaPedida, Random rng) {
        // Without preference, both requested set and piece are ignored.
        String peca = fonte.preferencia ? pecaPedida : "";
        ArtefatosConfig.Conjunto escolhido = fonte.preferencia ? cfg.conjunto(conjuntoPedido) : null;
        if (!elegivel(escolhido, fonte)) escolhido = null;
        // A null or foreign requested piece is replaced by a random piece from the chosen set.
        if (escolhido != null && (peca == null || !escolhido.pecas.contains(peca)))
            peca = escolhido.pecas.get(rng.nextInt(escolhido.pecas.size()));

        if (escolhido == null) {
            List<ArtefatosConfig.Conjunto> lista = sorteaveis(cfg, fonte);
            if (lista.isEmpty()) return null;
            escolhido = lista.get(rng.nextInt(lista.size()));
            // In the random fallback the requested piece is discarded as well.
            peca = escolhido.pecas.get(rng.nextInt(escolhido.pecas.size()));
        }
        return new Escolha(escolhido.id, peca);
    }

    /** Conjunto e tipo de peca escolhidos para um drop. */
    public record Escolha(String conjunto, String tipo) {}

    /**
     * Os ids dos conjuntos ativos que ficam ocultos ao jogador.
     *
     * <ul>
     *   <li>{@code nunca} - oculto SEMPRE.</li>
     *   <li>{@code auto} (PADRAO) - oculto enquanto o chefe de {@code boss} nao foi vencido. Sem
     *       {@code boss} = visivel.</li>
     * </ul>
     * Alem disso, com {@code auto}, um conjunto so das realidades fica oculto enquanto o mod de
     * realidades estiver desligado. Qualquer outro valor = visivel.
     * {@code predVencido} diz se o chefe do conjunto ja foi vencido.
     */
    public static List<String> ocultos(ArtefatosConfig.Values cfg, java.util.function.Predicate<String> predVencido) {
        List<String> ids = new ArrayList<>();
        for (ArtefatosConfig.Conjunto c : cfg.conjuntos) {
            if (!c.ativo) continue;
            String v = c.visivel == null ? "auto" : c.visivel;
            boolean escondido;
            if ("nunca".equals(v)) {
                escondido = true;
            } else if ("auto".equals(v) && c.boss != null && !c.boss.isEmpty()) {
                // oculto ate vencer o chefe
                escondido = predVencido == null || !predVencido.test(c.boss);
            } else {
                // v=="auto" sem boss ou qualquer valor desconhecido -> visivel
                escondido = false;
            }
            // Conjunto so das realidades: oculto enquanto o mod de realidades estiver desligado.
            if (escondido || "auto".equals(v) && soDasRealidades(c) && !realidadesLigado()) ids.add(c.id);
        }
        return ids;
    }

    /**
     * Se o conjunto e exclusivo e todas as suas fontes (ao menos uma) sao {@link #FONTE_REALIDADES}.
     */
    static boolean soDasRealidades(ArtefatosConfig.Conjunto c) {
        if (c == null || !c.exclusivo || c.fontes == null || c.fontes.isEmpty()) return false;
        for (String f : c.fontes) if (!FONTE_REALIDADES.equals(f)) return false;
        return true;
    }

    /** Se o mod de realidades esta ligado. Le a API opcional via reflexao (o metodo e guardado);
     *  ausente ou com erro = {@code false}. */
    static boolean realidadesLigado() {
        // The volatile field is read once into a local. The test hook wins over reflection.
        java.util.function.BooleanSupplier t = realidadesLigadoTeste;
        if (t != null) return t.getAsBoolean();
        try {
            java.lang.reflect.Method m = realidadesAtivo;
            if (m == null) {
                Class<?> api = Class.forName("com.dragonminez.champions.api.realidades.ChampionsRealidadesApi");
                m = api.getMethod("ativo");
                // Concurrent first calls may each resolve the method; any of them storing it gives
                // the same lookup.
                realidadesAtivo = m;
            }
            return Boolean.TRUE.equals(m.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Quantas pecas equipadas de cada conjunto (conta so pecas cuja raridade existe no pacote). */
    public static Map<String, Integer> contarConjuntos(ArtefatosConfig.Values cfg, Collection<PecaArtefato> vestidas) {
        Map<String, Integer> contagem = new LinkedHashMap<>();
        for (PecaArtefato p : vestidas) {
            ArtefatosConfig.Conjunto conjunto = cfg.conjunto(p.conjunto);
            // Only pieces whose type belongs to an active set count.
            if (conjunto == null || !conjunto.ativo || !conjunto.pecas.contains(p.tipo)) continue;
            if (cfg.raridade(p.raridade) == null) continue;        // raridade fora da tabela: ignora
            contagem.merge(p.conjunto, 1, Integer::sum);
        }
        return contagem;
    }

    /** As passivas DESBLOQUEADAS (conjuntos com pecas >= minimo da passiva). */
    public static List<ArtefatosConfig.Conjunto> passivasAtivas(ArtefatosConfig.Values cfg, Map<String, Integer> contagem) {
        List<ArtefatosConfig.Conjunto> ativas = new ArrayList<>();
        for (Map.Entry<String, Integer> e : contagem.entrySet()) {
            ArtefatosConfig.Conjunto conjunto = cfg.conjunto(e.getKey());
            if (conjunto == null || !conjunto.ativo || conjunto.passiva == null) continue;   // so conjunto com passiva conta
            if (e.getValue() >= conjunto.passiva.pecas) ativas.add(conjunto);
        }
        return ativas;
    }

    // AGREGACAO dos stats rendidos (soma por stat)

    /**
     * Todos os bonus que as peças vestidas rendem, SOMADOS por stat (principais+secundarias+bonus dos
     * conjuntos). Conjuntos inativos/raridade ausente ignorados.
     */
    public static Map<String, Double> totais(ArtefatosConfig.Values cfg, Collection<PecaArtefato> vestidas) {
        Map<String, Double> total = new LinkedHashMap<>();
        for (PecaArtefato p : vestidas) {
            if (cfg.raridade(p.raridade) == null) continue;          // raridade fora da tabela
            ArtefatosConfig.Conjunto conjunto = cfg.conjunto(p.conjunto);
            if (conjunto == null || !conjunto.ativo) continue;
            if (cfg.stat(p.principal) != null)
                total.merge(p.principal, valorPrincipal(cfg, p), Double::sum);
            for (PecaArtefato.Secundaria s : p.secundarias)
                if (cfg.stat(s.stat()) != null) total.merge(s.stat(), valorSecundaria(cfg, p, s), Double::sum);
        }
        // Bonus de conjunto: soma nos mesmos stats, so a partir de pecasBonus pecas do conjunto.
        for (Map.Entry<String, Integer> e : contarConjuntos(cfg, vestidas).entrySet()) {
            ArtefatosConfig.Conjunto conjunto = cfg.conjunto(e.getKey());
            // contarConjuntos already skipped inactive sets. The bonus is added once per set at
            // the threshold, not once per piece.
            if (conjunto == null || e.getValue() < conjunto.pecasBonus) continue;
            for (ArtefatosConfig.Bonus b : conjunto.bonus) total.merge(b.stat, b.valor, Double::sum);
        }
        // Limites: teto por stat, teto global de atributo e piso de -90.
        for (Map.Entry<String, Double> e : total.entrySet()) {
            ArtefatosConfig.Stat s = cfg.stat(e.getKey());
            double v = e.getValue();
            if (s != null && s.teto > 0D) v = Math.min(v, s.teto);                     // teto POR STAT (0 = sem teto)
            if (s != null && "atributo".equals(s.efeito)) v = Math.min(v, cfg.limites.atributoMax);  // global so de atributo
            e.setValue(Math.max(-90D, v));                                             // piso -90
        }
        return total;
    }

    /**
     * {@link #totais} re-chaveado pelo EFEITO: atributo -> chave = nome do atributo; demais efeitos -> a
     * propria chave-efeito. Stats desconhecidos ficam de fora.
     */
    public static Map<String, Double> porEfeito(ArtefatosConfig.Values cfg, Map<String, Double> totais) {
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : totais.entrySet()) {
            ArtefatosConfig.Stat s = cfg.stat(e.getKey());
            if (s == null) continue;
            // Caps apply per stat in totais, so several stats feeding one key can sum past any
            // single cap.
            String chave = "atributo".equals(s.efeito) ? s.atributo : s.efeito;
            out.merge(chave, e.getValue(), Double::sum);
        }
        return out;
    }

    // PRIMITIVA: sorteio ponderado

    /**
     * Sorteia uma chave ponderada por PESO INTEIRO, pulando nulos, zerados, negativos e excluidos.
     * Soma 0 (tudo bloqueado/excluido) -> null. Acumula em long para a soma dos pesos nao transbordar.
     */
    public static String sortear(Map<String, Integer> pesos, Random rng, Collection<String> excluir) {
        long soma = 0L;
        for (Map.Entry<String, Integer> e : pesos.entrySet()) {
            if (e.getValue() != null && e.getValue() > 0 && !excluir.contains(e.getKey())) soma += e.getValue();
        }
        if (soma <= 0L) return null;
        // nextDouble is below 1, so r falls in [0, soma). The second loop subtracts weights in map
        // order, and the first entry that drives r below zero wins. Example: a=3, b=1, soma=4. r=3
        // leaves 0 after a and -1 after b, so b is chosen.
        long r = (long) Math.floor(rng.nextDouble() * soma);    // [0, soma)
        for (Map.Entry<String, Integer> e : pesos.entrySet()) {
            // This must skip exactly the entries the first loop skipped. If the rules differ, r
            // can outlast every entry and fall through to null.
            if (e.getValue() == null || e.getValue() <= 0 || excluir.contains(e.getKey())) continue;
            r -= e.getValue();
            if (r < 0) return e.getKey();
        }
        // Both passes share one skip rule, so a drawn r always lands inside some entry. This
        // return is only a fallback.
        return null;
    }
}
