package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

// Regras puras do sistema de artefatos: tudo aqui recebe dados e devolve números/listas,
// sem tocar em level, inventário ou UI. O rng é recebido por parâmetro. Sem estado estático.
public final class ArtefatosRegras {

    private ArtefatosRegras() {
    }

    public record Custo(String moeda, long quantia) {
    }

    // Valor da principal na escala de exibição ((base + por_nivel * nível) * escala do stat).
    public static double valorPrincipal(ArtefatosConfig.Values c, PecaArtefato p) {
        return valorPrincipal(c, p, p.nivel);
    }

    // Variante para um nível arbitrário. Clampa ao teto da raridade e não desce de 0.
    public static double valorPrincipal(ArtefatosConfig.Values c, PecaArtefato p, int nivel) {
        ArtefatosConfig.Raridade r = c.raridade(p.raridade);
        ArtefatosConfig.Stat s = c.stat(p.principal);
        if (r == null || s == null) return 0.0;
        // The level is clamped into [0, nivelMax], so levels above the rarity cap add nothing and
        // negative levels give the base value. With base 5, por_nivel 1.5, nivelMax 20 and escala
        // 1, level 25 yields 5 + 1.5 * 20 = 35.
        int n = Math.max(0, Math.min(nivel, r.nivelMax));
        return (r.principalBase + r.principalPorNivel * n) * s.escala;
    }

    // Valor de UMA rolagem numa secundária: a faixa da config × fator da raridade.
    public static double valorRolagem(ArtefatosConfig.Values c, PecaArtefato p, String stat, float q) {
        ArtefatosConfig.Raridade r = c.raridade(p.raridade);
        ArtefatosConfig.Stat s = c.stat(stat);
        if (r == null || s == null) return 0.0;
        // The quality is forced into [0, 1] before interpolating. With rolagemMin 2, rolagemMax 4
        // and q 0.25, pts is 2.5, which is then multiplied by the rarity factor and the stat
        // scale.
        double qq = Math.max(0f, Math.min(1f, q));
        double pts = c.secundarias.rolagemMin + qq * (c.secundarias.rolagemMax - c.secundarias.rolagemMin);
        return pts * r.fatorSecundaria * s.escala;
    }

    // Valor TOTAL de uma secundária = soma das suas rolagens.
    public static double valorSecundaria(ArtefatosConfig.Values c, PecaArtefato p, PecaArtefato.Secundaria sec) {
        double v = 0.0;
        // A null roll counts as the midpoint 0.5. A secondary with no rolls is worth 0.
        for (Float q : sec.rolagens()) v += valorRolagem(c, p, sec.stat(), q == null ? 0.5f : q);
        return v;
    }

    public static int nivelMax(ArtefatosConfig.Values c, PecaArtefato p) {
        ArtefatosConfig.Raridade r = c.raridade(p.raridade);
        return r == null ? 0 : r.nivelMax;
    }

    // Quantas revelações o nível atual permite e ainda não usou.
    public static int revelacoesDisponiveis(ArtefatosConfig.Values c, PecaArtefato p) {
        // Levels past the rarity cap unlock nothing. The divisor is at least 1 so a zero in the
        // config cannot divide by zero. At level 12 with 4 levels per reveal and 1 reveal used,
        // this gives 12 / 4 - 1 = 2. The result is never negative.
        int liberadas = Math.min(p.nivel, nivelMax(c, p)) / Math.max(1, c.secundarias.niveisPorRevelacao);
        return Math.max(0, liberadas - p.revelacoes);
    }

    // Custo da próxima ação (arredonda, não trunca).
    public static List<Custo> custos(ArtefatosConfig.Values c, PecaArtefato p, String acao) {
        // The step is how many times the action was already done. An unknown action uses step 0,
        // which leaves only the base cost.
        int nivel = switch (acao) {
            case "evoluir" -> p.nivel;
            case "revelar" -> p.revelacoes;
            case "rerrolar" -> p.rerrolagens;
            default -> 0;
        };
        return custosNo(c, p.raridade, acao, nivel);
    }

    public static List<Custo> custosNo(ArtefatosConfig.Values c, String raridade, String acao, int nivel) {
        List<Custo> l = new ArrayList<>();
        Map<String, Map<String, double[]>> tabela = c.custos == null ? null : c.custos.de(acao);
        Map<String, double[]> porMoeda = tabela == null ? null : tabela.get(raridade);
        if (porMoeda == null) return l;
        for (var e : porMoeda.entrySet()) {
            double[] f = e.getValue();
            // f[0] is the base and the optional f[1] is the per-step increase, so every array
            // needs at least one element. A negative step counts as 0. {10, 2.5} at step 3 gives
            // 17.5, which rounds to 18. Amounts of 0 or less are left out.
            long q = Math.round(f[0] + (f.length > 1 ? f[1] : 0) * Math.max(0, nivel));
            if (q > 0) l.add(new Custo(e.getKey(), q));
        }
        return l;
    }

    public static long quantia(List<Custo> l, String moeda) {
        long t = 0;
        for (Custo x : l) if (x.moeda().equals(moeda)) t += x.quantia();
        return t;
    }

    public static List<Custo> externos(List<Custo> l) {
        List<Custo> out = new ArrayList<>();
        // This keeps every currency except fragments and drops zero amounts.
        for (Custo x : l) if (!"fragmentos".equals(x.moeda()) && x.quantia() > 0) out.add(x);
        return out;
    }

    // Fragmentos investidos: soma dos custos em fragmentos de cada ação feita, nível a nível.
    public static long fragmentosInvestidos(ArtefatosConfig.Values c, PecaArtefato p) {
        long t = 0;
        // Steps 0 to count-1 are exactly the steps charged by custos, because it prices at the
        // current count before the count grows.
        for (int n = 0; n < p.nivel; n++) t += quantia(custosNo(c, p.raridade, "evoluir", n), "fragmentos");
        for (int n = 0; n < p.revelacoes; n++) t += quantia(custosNo(c, p.raridade, "revelar", n), "fragmentos");
        for (int n = 0; n < p.rerrolagens; n++) t += quantia(custosNo(c, p.raridade, "rerrolar", n), "fragmentos");
        return t;
    }

    public static long fragmentosAoDesmontar(ArtefatosConfig.Values c, PecaArtefato p) {
        ArtefatosConfig.Raridade r = c.raridade(p.raridade);
        // An unknown rarity still refunds 1 fragment.
        long base = r == null ? 1 : r.fragmentosAoDesmontar;
        // The refund share is floored. 45 invested at 0.5 returns 22 on top of the base.
        return base + (long) Math.floor(fragmentosInvestidos(c, p) * c.desmontar.devolucaoInvestido);
    }

    // === Rolamento ===

    // Monta uma peça nova no nível 0 com as secundárias iniciais da raridade.
    // 'id' opcional: sem ele, gera um UUID aleatório.
    public static PecaArtefato novaPeca(ArtefatosConfig.Values c, Random rng, String conjunto,
                                        String tipo, String raridade, PecaArtefato.Origem origem, UUID id) {
        ArtefatosConfig.Raridade r = c.raridade(raridade);
        Map<String, Integer> pool = c.principais.get(tipo);
        // A missing or empty pool leaves the main stat as "". That value is still excluded when
        // secondaries are drawn.
        String principal = (pool == null || pool.isEmpty()) ? "" : sortear(pool, rng, List.of());
        List<PecaArtefato.Secundaria> sec = new ArrayList<>();
        // A piece never starts with more secondaries than secundarias.max.
        int iniciais = r == null ? 0 : Math.min(r.secundariasIniciais, c.secundarias.max);
        for (int i = 0; i < iniciais; i++) {
            String s = novaSecundaria(c, rng, principal, sec);
            if (s == null) break; // pool esgotado
            sec.add(new PecaArtefato.Secundaria(s, List.of(rng.nextFloat())));
        }
        return new PecaArtefato((id == null ? UUID.randomUUID() : id).toString(), conjunto, tipo, raridade, 0,
                principal, sec, 0, 0, false, origem);
    }

    // Sorteia um stat do pool sem repetir as secundárias existentes nem a principal.
    static String novaSecundaria(ArtefatosConfig.Values c, Random rng, String principal,
                                 Collection<PecaArtefato.Secundaria> ja) {
        List<String> fora = new ArrayList<>();
        fora.add(principal);
        for (PecaArtefato.Secundaria s : ja) fora.add(s.stat());
        return sortear(c.secundarias.pool, rng, fora);
    }

    // Revelar: ADICIONA um stat novo (até o máximo); com o slot cheio rola valor extra em um existente.
    public static PecaArtefato revelar(ArtefatosConfig.Values c, Random rng, PecaArtefato p) {
        List<PecaArtefato.Secundaria> sec = new ArrayList<>(p.secundarias);
        // A new stat is added only while below max and while the pool has one left. Otherwise an
        // existing stat gets an extra roll. With no secondaries at all, only the reveal counter
        // advances.
        String nova = sec.size() < c.secundarias.max ? novaSecundaria(c, rng, p.principal, sec) : null;
        if (nova != null) {
            sec.add(new PecaArtefato.Secundaria(nova, List.of(rng.nextFloat())));
        } else if (!sec.isEmpty()) {
            int i = rng.nextInt(sec.size());
            sec.set(i, sec.get(i).comRolagem(rng.nextFloat()));
        }
        // The counter advances even when nothing was rolled.
        return p.comSecundarias(sec, p.revelacoes + 1);
    }

    // Rerrolar: regenera os stats da peça mantendo quantidade E rolagens.
    public static PecaArtefato rerrolar(ArtefatosConfig.Values c, Random rng, PecaArtefato p) {
        int n = p.secundarias.size();
        int rolagens = 0;
        for (PecaArtefato.Secundaria s : p.secundarias) rolagens += s.rolagens().size();
        List<PecaArtefato.Secundaria> sec = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String s = novaSecundaria(c, rng, p.principal, sec);
            if (s == null) break;
            sec.add(new PecaArtefato.Secundaria(s, List.of(rng.nextFloat())));
        }
        // Rolls that could not become new stats are handed out as extra rolls on random stats, so
        // the total roll count is kept. For example, 4 stats with 6 rolls become 4 new stats with
        // 2 extra rolls. With no stats, the rolls are lost.
        for (int extra = rolagens - sec.size(); extra > 0 && !sec.isEmpty(); extra--) {
            int i = rng.nextInt(sec.size());
            sec.set(i, sec.get(i).comRolagem(rng.nextFloat()));
        }
        return p.comRerrolagem(sec);
    }

    // Raridade de um drop: pesos da fonte; se o conjunto escolhido é o tema da fonte, o bônus
    // temático multiplica o peso da raridade mais alta entre as ativas.
    public static String rolarRaridade(ArtefatosConfig.Values c, ArtefatosConfig.Fonte f, Random rng,
                                       String conjuntoEscolhido) {
        Map<String, Integer> pesos = new LinkedHashMap<>();
        String topo = null;
        int idxTopo = -1;
        for (var e : f.raridades.entrySet()) {
            ArtefatosConfig.Raridade r = c.raridade(e.getKey());
            if (r == null || !r.ativo) continue;
            pesos.put(e.getKey(), e.getValue());
            // The top rarity is the one with the highest config index, not the last one in the
            // source map.
            int i = c.indiceRaridade(e.getKey());
            if (i > idxTopo) {
                idxTopo = i;
                topo = e.getKey();
            }
        }
        if (pesos.isEmpty()) return null;
        if (topo != null && f.tematico != null && f.tematico.bonusRaridade > 0
                && !f.tematico.conjunto.isEmpty() && f.tematico.conjunto.equals(conjuntoEscolhido)) {
            // The boosted weight is capped at 536870911 so it stays inside int. A weight of 10
            // with bonus 0.5 becomes 15.
            pesos.put(topo, (int) Math.min(536870911L,
                    Math.round(pesos.get(topo) * (1.0 + f.tematico.bonusRaridade))));
        }
        return sortear(pesos, rng, List.of());
    }

    // Sorteio proporcional por pesos inteiros, ignorando chaves em `fora`.
    public static String sortear(Map<String, Integer> pesos, Random rng, Collection<String> fora) {
        long total = 0;
        for (var e : pesos.entrySet()) {
            if (e.getValue() != null && e.getValue() > 0 && !fora.contains(e.getKey())) total += e.getValue();
        }
        if (total <= 0) return null;
        // x falls in [0, total). Both passes skip the same entries, so the running subtraction
        // matches the total. With A=3 and B=1, x from 0 to 2 picks A and x 3 picks B.
        long x = (long) Math.floor(rng.nextDouble() * total);
        for (var e : pesos.entrySet()) {
            if (e.getValue() == null || e.getValue() <= 0 || fora.contains(e.getKey())) continue;
            x -= e.getValue();
            if (x < 0) return e.getKey();
        }
        return null;
    }

    // === Conjuntos / agregação ===

    public static Map<String, Integer> contarConjuntos(ArtefatosConfig.Values c, Collection<PecaArtefato> equipadas) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (PecaArtefato p : equipadas) {
            ArtefatosConfig.Conjunto cj = c.conjunto(p.conjunto);
            // Only pieces whose type belongs to the set and whose rarity exists are counted.
            if (cj == null || !cj.ativo || !cj.pecas.contains(p.tipo) || c.raridade(p.raridade) == null) continue;
            m.merge(p.conjunto, 1, Integer::sum);
        }
        return m;
    }

    // Passivas cujo limiar foi atingido pelas peças equipadas de cada conjunto.
    public static List<ArtefatosConfig.Conjunto> passivasAtivas(ArtefatosConfig.Values c, Map<String, Integer> contagem) {
        List<ArtefatosConfig.Conjunto> l = new ArrayList<>();
        for (var e : contagem.entrySet()) {
            ArtefatosConfig.Conjunto cj = c.conjunto(e.getKey());
            if (cj == null || !cj.ativo || cj.passiva == null) continue;
            if (e.getValue() >= cj.passiva.pecas) l.add(cj);
        }
        return l;
    }

    // === Totais ===

    // Agrega o set inteiro: principais + secundárias, bônus de conjuntos atingidos,
    // limites (teto por stat; stats de atributo limitados ao máximo de atributo), e piso.
    public static Map<String, Double> totais(ArtefatosConfig.Values c, Collection<PecaArtefato> equipadas) {
        Map<String, Double> t = new LinkedHashMap<>();
        for (PecaArtefato p : equipadas) {
            if (c.raridade(p.raridade) == null) continue;
            ArtefatosConfig.Conjunto cj = c.conjunto(p.conjunto);
            // Stats count even when the piece type is not listed in the set. Only the set bonus
            // depends on contarConjuntos.
            if (cj == null || !cj.ativo) continue; // conjunto removido/desativado não conta
            if (c.stat(p.principal) != null) t.merge(p.principal, valorPrincipal(c, p), Double::sum);
            for (PecaArtefato.Secundaria s : p.secundarias) {
                if (c.stat(s.stat()) != null) t.merge(s.stat(), valorSecundaria(c, p, s), Double::sum);
            }
        }
        for (var e : contarConjuntos(c, equipadas).entrySet()) {
            ArtefatosConfig.Conjunto cj = c.conjunto(e.getKey());
            // Inactive sets never reach here, because contarConjuntos already drops them.
            if (cj == null || e.getValue() < cj.pecasBonus) continue;
            for (ArtefatosConfig.Bonus b : cj.bonus) t.merge(b.stat, b.valor, Double::sum);
        }
        for (var e : t.entrySet()) {
            ArtefatosConfig.Stat s = c.stat(e.getKey());
            double v = e.getValue();
            // A teto of 0 or less means the stat has no cap.
            if (s != null && s.teto > 0) v = Math.min(v, s.teto);
            if (s != null && "atributo".equals(s.efeito)) v = Math.min(v, c.limites.atributoMax);
            e.setValue(Math.max(-90.0, v)); // piso: redução nunca chega a -100%
        }
        return t;
    }

    // Os totais agrupados por efeito (stats de atributo somados sob o nome do próprio atributo).
    public static Map<String, Double> porEfeito(ArtefatosConfig.Values c, Map<String, Double> totais) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (var e : totais.entrySet()) {
            ArtefatosConfig.Stat s = c.stat(e.getKey());
            if (s == null) continue;
            // Attribute stats group under their attribute name and other stats under their effect
            // name, so several stats can merge into one key.
            m.merge("atributo".equals(s.efeito) ? s.atributo : s.efeito, e.getValue(), Double::sum);
        }
        return m;
    }
}
