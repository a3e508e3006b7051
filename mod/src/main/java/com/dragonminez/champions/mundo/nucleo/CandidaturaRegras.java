package com.dragonminez.champions.mundo.nucleo;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rules for choosing a path, earning merit and becoming a candidate. The tunables are mutable
 * instance fields, and the per-player data lives in Estado.
 */
public final class CandidaturaRegras {

    // Os caminhos da candidatura
    public enum Caminho { DESTRUICAO, ANJO, KAIOSHIN }

    // Estagio da candidatura
    public enum Estagio { NENHUM, ASPIRANTE, PROVACAO, CANDIDATO }

    //Itens da prova divina, nessa ordem
    public static final List<String> ITENS = List.of("mecI", "tecI", "mecII", "tecII");
    /**
     * States with esquema below this value are upgraded by migrar. trocar and resetar stamp it as
     * well.
     */
    public static final int ESQUEMA = 2;

    /**
     * Returns false for null or already-current states. An upgrade clears the candidacy and
     * recharge but keeps caminho and merit.
     */
    public static boolean migrar(Estado e) {
        if (e == null || e.esquema >= ESQUEMA) return false;
        if (e.congelados == null) e.congelados = new LinkedHashSet<>();
        e.candidato = null; e.candidatoEm = 0L; e.recargaAte = 0L; // candidatura e recarga zeradas
        e.esquema = ESQUEMA;
        return true;
    }

    // Tetos e ritmo
    public double meritoTeto = 10000;                       // o 10/10 do merito
    /**
     * A source missing from this map gets a cap of 0 in creditar, so it never adds merit.
     */
    public final Map<String, Integer> tetoSemanalFonte = new java.util.HashMap<>(Map.of(
            "chefe", 600, "suporte",600, "reparo",600,
            "faccao", 400, "diaria",  70,  "treino",  200
    ));

    public double legadoPorEstagio = 500;
    /**
     * With the defaults, legacy caps at 0.2 * 10000 = 2000, which is reached at 4 stages of 500.
     */
    public double legadoTetoFracao = 0.2;   // o legado dá no máximo 20% do 10/10
    /**
     * The 30L keeps the product in long. 30 days is 2,592,000,000 ms, which overflows int.
     */
    public long   cooldownTrocaMs  = 30L * 24 * 60 * 60 * 1000;

    //obtencao dos itens:
    public double[] degraus = {1000, 2000, 3500, 6000, 10000};
    public long    recargaLivreMs    = 7L  * 24 * 60 * 60 * 1000;
    public double  perdaTroca        = 0.20;

    /**
     * custoZeni examples: a balance of 50M costs 5M, a balance of 0 costs the 1M minimum, and 2B
     * is capped at 100M.
     */
    public double zeniFracao = 0.10;
    public long   zeniMin    = 1_000_000;
    public long   zeniMax    = 100_000_000;

    // Quantos degraus o merito alcanca
    public int degrau(double merito) {
        int d = 0;
        for (double lim : degraus) { if (merito >= lim) d++; else break; }
        return d;
    }

    /**
     * Without a chosen path this is 0. Otherwise legacy is counted through meritoTotal.
     */
    public int degrau(Estado e, int estagioLegado) {
        return e == null || e.caminho == null
                ? 0 : degrau(meritoTotal(e, e.caminho, estagioLegado));
    }

    //merito do proximo degrau, ou -1 se ja esta no topo
    public double proximo(int degrauAtual) {
        return degrauAtual >= 0 && degrauAtual < degraus.length ? degraus[degrauAtual] : -1;
    }

    // Degrau MINIMO em que um item da prova fica ACESSIVEL
    public static int degrauDoItem(String item) {
        if (item == null) return -1;
        return switch (item) {
            case MEC_I -> 2;
            case TEC_I -> 3;
            case MEC_II -> 4;
            case TEC_II -> 5;
            default -> -1;
        };
    }
    /**
     * The switch labels need compile-time constants. These match the entries of ITENS.
     */
    public static final String MEC_I = "mecI",  TEC_I = "tecI",  MEC_II = "mecII",  TEC_II = "tecII";

    /**
     * Candidacy counts only on the path where the trial was passed. trocar clears it on every
     * switch.
     */
    public static boolean candidato(Estado e) {
        return e != null && e.caminho != null && e.caminho == e.candidato;
    }

    /**
     * CANDIDATO takes precedence over merit. Step 1 or higher without candidacy is PROVACAO.
     */
    public Estagio estagio(Estado e, int estagioLegado) {
        if (e == null || e.caminho == null) return Estagio.NENHUM;
        if (candidato(e))             return Estagio.CANDIDATO;
        return degrau(e, estagioLegado) >= 1 ? Estagio.PROVACAO : Estagio.ASPIRANTE;
    }

    // Liberada quando o merito alcanca o degrau 1. Abaixo disso segue como aspirante
    public boolean provacaoLiberada(Estado e, int estagioLegado) {
        // Once candidate, this is false, so passouProvacao cannot be repeated on the same path.
        return estagio(e, estagioLegado) == Estagio.PROVACAO;
    }

    //acessivel se candidato e no degrau do item
    public boolean desbloqueado(Estado e, String item, int estagioLegado) {
        // req > 0 rejects unknown items before the other checks.
        int req = degrauDoItem(item);
        return req > 0 && candidato(e) && degrau(e, estagioLegado) >= req;
    }

    // Registra a passagem -> vira candidato, elegivel as provas.
    public boolean passouProvacao(Estado e, int estagioLegado, long agora) {
        if (!provacaoLiberada(e, estagioLegado)) return false;
        e.candidato   = e.caminho;
        e.candidatoEm = agora;
        return true;
    }

    //Custo em zeni da troca: fracao do saldo, limitada entre zeniMin e zeniMax
    public long custoZeni(long saldo) {
        // A negative balance counts as 0, so the result is still at least zeniMin.
        long v = Math.round(Math.max(0, saldo) * zeniFracao);
        return Math.max(zeniMin, Math.min(zeniMax, v));
    }

    // Resultado de uma troca de caminho
    public record Troca(String codigo, boolean comCusto, long zeni,
                        double meritoPerdido, long recargaAte) { }

    /**
     * Only computes the result and never changes e. The checks run in order: invalid, same path,
     * recharge, then balance. Cost applies only when the player is a candidate on the current
     * path.
     */
    public Troca simularTroca(Estado e, Caminho c, long agora, long saldoZeni) {
        if (c == null)           return new Troca("invalido", false, 0, 0, 0);
        if (e.caminho == c)      return new Troca("mesmo",    false, 0, 0, e.recargaAte);
        boolean custo = candidato(e);
        long zeni = custo ? custoZeni(saldoZeni) : 0;
        // At a 0.20 loss, 8000 merit on the current path loses 1600.
        double perde = custo ? e.merito.getOrDefault(e.caminho, 0.0) * perdaTroca : 0;
        // The recharge blocks only when a path already exists, so the first choice is never
        // blocked.
        if (e.caminho != null && agora < e.recargaAte)
            return new Troca("recarga", custo, zeni, perde, e.recargaAte);
        if (custo && (saldoZeni < 0 || saldoZeni < zeni))
            return new Troca("zeni",    true,  zeni, perde, e.recargaAte);
        return new Troca("ok", custo, zeni, perde, 0);
    }

    // Efetiva a troca. Com custo, perde a fracao perdaTroca do merito atual,
    // congela o caminho antigo e inicia a recarga de cooldownTrocaMs. Sem
    // custo, apenas inicia a recarga de recargaLivreMs.
    public Troca trocar(Estado e, Caminho c, long agora, long saldoZeni) {
        // The same checks as the simulation. Any code other than "ok" returns without changing e.
        Troca t = simularTroca(e, c, agora, saldoZeni);
        if (!"ok".equals(t.codigo())) return t;

        Caminho antes = e.caminho;
        long ate = 0;
        // Older states may carry a null set.
        if (e.congelados == null) e.congelados = new LinkedHashSet<>();
        // On the first choice, ate stays 0 and no recharge starts.
        if (antes != null) {
            if (t.comCusto()) {
                e.merito.put(antes, e.merito.getOrDefault(antes, 0.0) * (1.0 - perdaTroca));
                e.congelados.add(antes);                       // merito antigo congela
                ate = agora + cooldownTrocaMs;
            } else {
                ate = agora + recargaLivreMs;                  // troca livre
            }
        }
        e.candidato   = null;     // perde a candidatura no novo caminho
        e.candidatoEm = 0;
        // Returning to a frozen path removes it from congelados.
        e.congelados.remove(c);
        e.caminho     = c;
        e.trocaEm     = agora;
        e.recargaAte  = ate;      // base comum da proxima troca
        e.esquema     = ESQUEMA;
        // Carries the new recargaAte, where the simulation reported 0.
        return new Troca("ok", t.comCusto(), t.zeni(), t.meritoPerdido(), ate);
    }

    // Reseta tudo pra rodar de novo
    public static void resetar(Estado e) {
        e.caminho = null; e.candidato = null; e.candidatoEm = 0;
        e.recargaAte = 0; e.trocaEm = 0;
        if (e.congelados != null) e.congelados.clear();
        e.esquema = ESQUEMA;     // marca o estado como ja no esquema atual
    }

    /**
     * The constructor fills every path with 0.0, so merito.get never returns null. creditar and
     * meritoTotal rely on this.
     */
    public static final class Estado {
        public Caminho caminho;                                       // null = ainda não escolheu
        public final EnumMap<Caminho, Double> merito = new EnumMap<>(Caminho.class);
        public final Set<String>     feitos = new LinkedHashSet<>();
        public long             trocaEm;
        /**
         * -1 makes the first creditar start a fresh week.
         */
        public long             semana = -1;
        public final Map<String, Integer> semanaFonte  = new java.util.HashMap<>();
        public Caminho candidato;
        public long    candidatoEm;
        public long    recargaAte;
        public Set<Caminho> congelados = new LinkedHashSet<>();
        public int esquema;

        public Estado() {
            for (Caminho c : Caminho.values()) merito.put(c, 0.0);
        }
    }

    /**
     * Returns null on success or on the same path, otherwise an error code. It does not touch
     * candidacy or recargaAte.
     */
    public String escolher(Estado e, Caminho c, long agora) {
        if (c == null) return "invalido";
        if (e.caminho == c) return null;                            // mesmo, idempotente
        // The cooldown applies only after a path exists and at least one feito is registered.
        if (e.caminho != null && !e.feitos.isEmpty() && agora - e.trocaEm < cooldownTrocaMs)
            return "cooldown";
        e.caminho = c; e.trocaEm = agora;
        return null;
    }

    //Acumula merito numa fonte na semana, respeitando o teto da fonte e o teto total
    public double creditar(Estado e, String fonte, int pontos, long semanaAtual) {
        if (e.caminho == null || pontos <= 0) return 0;
        // A new week clears the counters for every source.
        if (e.semana != semanaAtual) { e.semana = semanaAtual; e.semanaFonte.clear(); }
        int teto = tetoSemanalFonte.getOrDefault(fonte, 0);
        int ja   = e.semanaFonte.getOrDefault(fonte, 0);
        // For example, with the daily cap of 70, 50 already used and 40 offered, 20 fit.
        int cabe = Math.max(0, Math.min(pontos, teto - ja));
        double atual = e.merito.get(e.caminho);
        double entra = Math.max(0, Math.min((double) cabe, meritoTeto - atual));
        // The weekly counter advances by cabe even when the total cap lets less merit in.
        e.semanaFonte.put(fonte, ja + cabe);
        e.merito.put(e.caminho, atual + entra);
        return entra;
    }

    // Mérito total para o acesso a prova
    public double meritoTotal(Estado e, Caminho c, int estagioLegado) {
        // A negative stage counts as 0. Stage 3 gives 1500, and stage 6 is capped at 2000.
        double leg = Math.min(Math.max(0, estagioLegado) * legadoPorEstagio, legadoTetoFracao * meritoTeto);
        return Math.min(meritoTeto, e.merito.get(c) + leg);
    }

    // Se ja pode prestar a prova
    public boolean pronto(Estado e, Caminho c, int estagioLegado) {
        // Ready only at the full meritoTeto, with legacy included.
        return meritoTotal(e, c, estagioLegado) >= meritoTeto;
    }

    //Registra um feito, só conta feito uma vez
    public boolean registrarFeito(Estado e, String feito) {
        // Set.add returns false for a repeated feito, so it counts once.
        return feito != null && !feito.isBlank() && e.feitos.add(feito);
    }

    // Barreiras para o acesso a prova
    public boolean atribuicaoLiberada = false;
    /**
     * While this is blank, podeAssumir is always false.
     */
    public String  requisitoSaga = "";

    // Pode assumir a atribuição:
    public boolean podeAssumir(Estado e, Caminho c, int estagioLegado, boolean concluiuArcoSuper) {
        return atribuicaoLiberada && !requisitoSaga.isBlank()
                && concluiuArcoSuper && pronto(e, c, estagioLegado);
    }
}
