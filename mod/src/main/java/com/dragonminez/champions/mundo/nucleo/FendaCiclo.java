package com.dragonminez.champions.mundo.nucleo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//maquina de estados pura, sem host nem tick de mundo. Avanca chamando tick com o tempo atual
public final class FendaCiclo {

    public enum Tipo { MAIOR, MENOR }
    public enum Fase { SINAIS, ABERTA, ESCALADA, CHEFE, CONSEQUENCIA, ENCERRADA }

    /**
     * Phase lengths with the defaults: 20 min, 60 min, 30 min, 15 min and 2 h.
     */
    public static final class Regras {
        // duracao de cada fase
        public long   sinaisMs        = 20L * 60 * 1000;
        public long   abertaMs        = 60L * 60 * 1000;
        public long   escaladaMs      = 30L * 60 * 1000;
        public long   chefeMs         = 15L * 60 * 1000;
        public long   consequenciaMs  = 2L  * 60 * 60 * 1000;

        //limites globais
        public int  maxMaior             = 1;
        public int  maxMenor             = 2;
        public int  minOnline            = 3;
        public long cooldownPontoMs      = 6L * 60 * 60 * 1000;

        // recompensa
        public int minMaior = 12, maxMaiorPremio = 20;
        public int minMenor = 6,  maxMenorPremio = 12;
        public int ecoMin   = 3,  ecoMax         = 6;
        public int tetoSemanal = 250;        // teto de premio por participante por semana

        // pesos da divisao dos premios
        public double pesoObjetivos = 0.40;
        public double pesoDano      = 0.30;
        public double pesoSuporte   = 0.30;
        // teto da fatia de dano de um participante
        public double tetoFatiaDano = 0.35;

        // piso relativo: quem faz menos que essa fracao da media do grupo perde a fatia
        public double pisoRelativo       = 0.05;
        // anti-AFK: tempo ativo minimo para contar presenca
        public long   minAtivoMs         = 3L * 60 * 1000;
        // o minimo cresce com a duracao da sessao: fica "essa fracao do tempo que ela existiu", teto em minAtivoMs
        public double fracaoPresenca     = 0.25;
        // quem nao patrulha recebe esse multiplicador dos pontos
        public double fatorNaoPatrulha   = 0.5;
    }

    /**
     * fase and inicioFase change only through ir, tick, objetivosConcluidos and chefeResultado.
     */
    public static final class Fenda {
        public final String id;
        public final String ponto;
        public final Tipo   tipo;
        public Fase  fase = Fase.SINAIS;
        public long  inicioFase;
        public boolean vitoria;     // venceu o chefe
        public boolean eco;         // perdeu o chefe ou estourou o tempo, vira eco

        public Fenda(String id, Tipo tipo, String ponto, long agora) {
            this.id = id; this.tipo = tipo; this.ponto = ponto; this.inicioFase = agora;
        }
    }

    private final Regras r;
    public FendaCiclo(Regras r) { this.r = r; }

    /**
     * tick returns on ENCERRADA before adding, so inicioFase plus Long.MAX_VALUE is never
     * computed.
     */
    long duracao(Fase f) {
        return switch (f) {
            case SINAIS       -> r.sinaisMs;
            case ABERTA       -> r.abertaMs;
            case ESCALADA     -> r.escaladaMs;
            case CHEFE        -> r.chefeMs;
            case CONSEQUENCIA -> r.consequenciaMs;
            case ENCERRADA    -> Long.MAX_VALUE;
        };
    }

    private void ir(Fenda f, Fase n, long t) { f.fase = n; f.inicioFase = t; }

    //avanca as fases apenas por tempo
    public void tick(Fenda f, long agora) {
        // Each pass advances one phase, and at most 5 are needed, so a late tick catches up in a
        // single call. Each phase starts at the previous scheduled end, not at agora. For example,
        // from SINAIS with a tick at 180 min, the timeout lands at 110 min and CONSEQUENCIA runs
        // until 230 min.
        for (int guarda = 0; guarda < 8; guarda++) {
            if (f.fase == Fase.ENCERRADA) return;
            long fim = f.inicioFase + duracao(f.fase);
            if (agora < fim) return;
            switch (f.fase) {
                case SINAIS   -> ir(f, Fase.ABERTA, fim);
                case ABERTA   -> ir(f, Fase.ESCALADA, fim);
                // Running out of time in ESCALADA or CHEFE counts as a defeat.
                case ESCALADA, CHEFE -> { // estourou o tempo: derrota, vira eco
                    f.vitoria = false; f.eco = true;
                    ir(f, Fase.CONSEQUENCIA, fim);
                }
                case CONSEQUENCIA -> ir(f, Fase.ENCERRADA, fim);
                default -> { return; }
            }
        }
    }

    // os objetivos da fenda foram todos concluidos ABERTA|ESCALADA -> CHEFE
    public boolean objetivosConcluidos(Fenda f, long agora) {
        // Ends the timer early. CHEFE starts at agora.
        if (f.fase != Fase.ABERTA && f.fase != Fase.ESCALADA) return false;
        ir(f, Fase.CHEFE, agora);
        return true;
    }

    // resultado do chefe (so vale na CHEFE). CHEFE -> CONSEQUENCIA
    public boolean chefeResultado(Fenda f, boolean venceu, long agora) {
        // Only valid during CHEFE. A boss timeout is handled by tick instead.
        if (f.fase != Fase.CHEFE) return false;
        f.vitoria = venceu; f.eco = !venceu;
        ir(f, Fase.CONSEQUENCIA, agora);
        return true;
    }

    // checa a admissao. null = pode abrir, senao o codigo do motivo do bloqueio
    public String podeAbrir(Collection<Fenda> ativas, Tipo tipo, String ponto,
                            boolean pontoProtegido, int online,
                            Map<String, Long> ultimoUsoPonto, long agora) {
        if (pontoProtegido) return "protegido";
        if (online < r.minOnline) return "online";
        int maiores = 0, menores = 0;
        for (Fenda f : ativas) {
            if (f.fase == Fase.ENCERRADA) continue;
            if (f.ponto.equals(ponto)) return "ponto_ocupado";
            if (f.tipo == Tipo.MAIOR) maiores++; else menores++;
        }
        if (tipo == Tipo.MAIOR && maiores >= r.maxMaior) return "limite_maior";
        if (tipo == Tipo.MENOR && menores >= r.maxMenor) return "limite_menor";
        Long u = ultimoUsoPonto.get(ponto);
        if (u != null && agora - u < r.cooldownPontoMs) return "cooldown";
        return null;
    }

    // participante da sessao pra distribuicao; valores negativos viram zero
    public static final class Participante {
        public final String conta;
        public final double objetivos, dano, suporte;
        public final long   ativoMs;
        public final boolean patrulha;
        public Participante(String conta, double objetivos, double dano, double suporte, long ativoMs, boolean patrulha) {
            this.conta = conta;
            this.objetivos = Math.max(0, objetivos);
            this.dano      = Math.max(0, dano);
            this.suporte   = Math.max(0, suporte);
            this.ativoMs   = ativoMs;
            this.patrulha  = patrulha;
        }
    }

    // chamada compativel: sem duracao da sessao, o minimo vira o teto fixo
    public Map<String, Double> pontuar(List<Participante> ps) {
        return pontuar(ps, 0);
    }

    // minimo de presenca de uma sessao de `duracaoMs`
    public long minimoPresenca(long duracaoMs) {
        // A 10 min session needs 150 s. From 12 min upward the minimum is the 3 min cap.
        return duracaoMs <= 0 ? r.minAtivoMs
                : Math.min(r.minAtivoMs, Math.round(duracaoMs * r.fracaoPresenca));
    }

    private static boolean presente(Participante p, long minimo) {
        // Any objective or damage counts as present regardless of time. Support alone does not.
        return p.ativoMs >= minimo || p.objetivos > 0 || p.dano > 0;
    }

    // divide as tres fontes entre quem atingiu o minimo de presenca na sessao
    public Map<String, Double> pontuar(List<Participante> ps, long duracaoMs) {
        long minimo = minimoPresenca(duracaoMs);
        double so = 0, sd = 0, ss = 0;
        // Only present participants enter the totals, so absent ones do not dilute the shares.
        for (Participante p : ps) if (presente(p, minimo)) { so += p.objetivos; sd += p.dano; ss += p.suporte; }
        Map<String, Double> out = new LinkedHashMap<>();
        double soma = 0; int n = 0;
        for (Participante p : ps) {
            double v = 0;
            if (presente(p, minimo)) {
                double fd = sd > 0 ? Math.min(r.tetoFatiaDano, p.dano / sd) : 0;
                v = r.pesoObjetivos * (so > 0 ? p.objetivos / so : 0)
                  + r.pesoDano      * fd
                  + r.pesoSuporte   * (ss > 0 ? p.suporte / ss : 0);
                if (!p.patrulha) v *= r.fatorNaoPatrulha;
                soma += v; n++;
            }
            // Absent participants still get a 0.0 entry.
            out.put(p.conta, v);
        }
        // piso relativo: quem ficou abaixo da fracao da media do grupo
        // perde a fatia (no mundo aberto o minimo absoluto quase nao filtra)
        double media = n > 0 ? soma / n : 0;
        out.replaceAll((k, valor) -> valor < media * r.pisoRelativo ? 0.0 : valor);
        return out;
    }

    // premio por participante. jaRecebidoSemana garante o teto semanal
    public Map<String, Integer> recompensa(Fenda f, List<Participante> ps, Map<String, Integer> jaRecebidoSemana) {
        return recompensa(f, ps, jaRecebidoSemana, 0);
    }

    // a de cima com duracao da sessao
    public Map<String, Integer> recompensa(Fenda f, List<Participante> ps,
                                           Map<String, Integer> jaRecebidoSemana, long duracaoMs) {
        // The best score receives faixaMax and the others scale linearly. For a MAIOR rift, half
        // the best score gives 12 + 8 * 0.5 = 16.
        Map<String, Double> pts = pontuar(ps, duracaoMs);
        double melhor = 0;
        for (double v : pts.values()) melhor = Math.max(melhor, v);
        int faixaMin, faixaMax;
        // Eco takes precedence over the rift type.
        if (f.eco)              { faixaMin = r.ecoMin;   faixaMax = r.ecoMax; }
        else if (f.tipo == Tipo.MAIOR) { faixaMin = r.minMaior; faixaMax = r.maxMaiorPremio; }
        else                    { faixaMin = r.minMenor; faixaMax = r.maxMenorPremio; }
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : pts.entrySet()) {
            int v = 0;
            // A score of 0 earns 0, not faixaMin.
            if (e.getValue() > 0 && melhor > 0) {
                v = (int) Math.round(faixaMin + (faixaMax - faixaMin) * (e.getValue() / melhor));
            }
            int ja = jaRecebidoSemana.getOrDefault(e.getKey(), 0);
            // Limited to what remains of the weekly cap, and never negative. The map is only read
            // here.
            v = Math.max(0, Math.min(v, r.tetoSemanal - ja));
            out.put(e.getKey(), v);
        }
        return out;
    }
}
