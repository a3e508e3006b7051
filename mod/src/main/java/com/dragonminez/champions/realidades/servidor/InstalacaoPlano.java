package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.config.RealidadesConfig;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Funções puras da instalação dos cenários: diário, escolha do próximo cenário, retomada,
 * âncora, ms por tique e a fração mostrada pela porta.
 */
public final class InstalacaoPlano {

    private InstalacaoPlano() {}

    // ==================== DIÁRIO ====================

    /** O que já foi instalado em cada cenário neste mundo. */
    public static final class Estado {
        public int versao = 1;
        public String _leia =
                "Gravado pelo jar (instalação automática das Realidades). Não editar. "
              + "Apagar = o jar confere cada cenário de novo (o que já está colado e bate não é colado outra vez).";
        public Map<String, Feito> feitos = new LinkedHashMap<>();
        public Andamento andamento;   // o pedaço em que paramos
    }

    public static final class Feito {
        public String hash = "";
        public int[] ancora;
        public String como = "";
        public long em;
        public int blocos;
        public long ms;
        /** Ainda não confirmado: ver {@link #confirmarPendentes} e {@link #soltarPendentes}. */
        public boolean pendente;
    }

    /** O pedaço mais recente que avançou — a retomada parte daqui, não do zero. */
    public static final class Andamento {
        public String cenario = "";
        public String hash = "";
        public int[] ancora;
        public int pedaco;            // o próximo a colar
        public int pedacos;           // total do plano naquele momento (mudou = parte do zero)
        /** Só com {@code limpo} a retomada continua do pedaço guardado. */
        public boolean limpo;
        public long desde;
    }

    /** Feito vale só com o mesmo hash (sem diferenciar maiúsculas) e a mesma âncora; sem hash nada vale. */
    public static boolean valido(Feito feito, String hash, int[] ancora) {
        // A null or empty hash, or a null anchor, never matches, so such a scenario is never
        // counted as done.
        return feito != null
                && hash != null && !hash.isEmpty()
                && hash.equalsIgnoreCase(feito.hash)
                && ancora != null && Arrays.equals(ancora, feito.ancora);
    }

    /** Quantos dos cenários do plano estão feitos e válidos. */
    public static int prontos(Estado estado, List<String> planos,
                              Map<String, String> hashesAtuais, Map<String, int[]> ancoras) {
        if (estado == null || estado.feitos == null) return 0;
        int n = 0;
        for (String cenario : planos) {
            if (valido(estado.feitos.get(cenario), hashesAtuais.get(cenario), ancoras.get(cenario))) n++;
        }
        return n;
    }

    /**
     * O PRÓXIMO a instalar — ou {@code null} (fila terminada). Primeiro a preferência, depois o
     * andamento ainda não válido, e então a ordem do plano. Ignorados e sem-hash são pulados.
     */
    public static String proximo(Estado estado, List<String> planos,
                                 Map<String, String> hashesAtuais, Map<String, int[]> ancoras,
                                 Set<String> ignorados, String preferencia) {
        // The preference is returned even when it is already valid, which makes it the next one to
        // install again.
        if (preferencia != null && planos.contains(preferencia) && !ignorados.contains(preferencia)
                && temHash(hashesAtuais, preferencia)) return preferencia;
        Map<String, Feito> tabela = estado == null || estado.feitos == null ? Map.of() : estado.feitos;
        Andamento andamento = estado == null ? null : estado.andamento;
        // The interrupted scenario comes next only while it is not yet valid. Once it is recorded
        // as valid, plan order takes over.
        if (andamento != null && planos.contains(andamento.cenario)
                && !ignorados.contains(andamento.cenario) && temHash(hashesAtuais, andamento.cenario)
                && !valido(tabela.get(andamento.cenario), hashesAtuais.get(andamento.cenario),
                           ancoras.get(andamento.cenario))) {
            return andamento.cenario;
        }
        // This returns the first scenario in plan order that lacks a valid record. Scenarios with
        // an empty hash are never chosen.
        for (String cenario : planos) {
            if (ignorados.contains(cenario) || !temHash(hashesAtuais, cenario)) continue;
            if (!valido(tabela.get(cenario), hashesAtuais.get(cenario), ancoras.get(cenario))) return cenario;
        }
        return null;
    }

    static boolean temHash(Map<String, String> hashesAtuais, String cenario) {
        String hash = hashesAtuais.get(cenario);
        return hash != null && !hash.isEmpty();
    }

    /** Pedaço de onde começar: o do andamento SÓ se ele é limpo e deste cenário (mesmo hash + canto). */
    public static int pedacoInicial(Andamento andamento, String cenario, String hash, int[] ancora, int pedacos) {
        // Unlike retomando, this requires limpo. A stop that was not clean restarts at piece 0
        // even for the same scenario.
        if (andamento == null || !andamento.limpo || !cenario.equals(andamento.cenario)
                || hash == null || !hash.equalsIgnoreCase(andamento.hash)
                || !Arrays.equals(ancora, andamento.ancora)) return 0;
        // Plano mudou de tamanho ou pedaço fora do intervalo: recomeça do 0.
        if (andamento.pedacos != pedacos || andamento.pedaco < 0 || andamento.pedaco > pedacos) return 0;
        // A pedaco equal to pedacos is accepted and means every piece was already placed.
        return andamento.pedaco;
    }

    public static boolean retomando(Andamento andamento, String cenario, String hash, int[] ancora) {
        // This checks the same scenario, the hash ignoring case, and the anchor. limpo is not
        // checked here.
        return andamento != null && cenario.equals(andamento.cenario)
                && hash != null && hash.equalsIgnoreCase(andamento.hash)
                && Arrays.equals(ancora, andamento.ancora);
    }

    /** Tira a marca de pendente de todos os feitos; true = algum mudou. */
    public static boolean confirmarPendentes(Estado estado) {
        if (estado == null || estado.feitos == null) return false;
        boolean mexeu = false;
        // Confirming keeps the pending records as done. soltarPendentes instead drops them from
        // feitos.
        for (Feito feito : estado.feitos.values()) {
            if (feito != null && feito.pendente) { feito.pendente = false; mexeu = true; }
        }
        return mexeu;
    }

    /** Remove os feitos ainda pendentes; devolve quantos saíram. */
    public static int soltarPendentes(Estado estado) {
        if (estado == null || estado.feitos == null) return 0;
        int soltas = 0;
        Iterator<Feito> it = estado.feitos.values().iterator();
        while (it.hasNext()) {
            Feito feito = it.next();
            // Removal goes through the iterator so the values view is not modified during the
            // loop.
            if (feito != null && feito.pendente) { it.remove(); soltas++; }
        }
        return soltas;
    }

    // ==================== ÂNCORA ====================

    /** Chão de cada coordenada. */
    public static int[] ancora(double[] padrao) {
        // Math.floor rounds toward negative infinity: -0.5 gives -1, whereas a plain int cast
        // would give 0.
        return new int[]{(int) Math.floor(padrao[0]), (int) Math.floor(padrao[1]), (int) Math.floor(padrao[2])};
    }

    /** O canto: ponto menos padrão, eixo a eixo. */
    public static int[] canto(int[] ponto, int[] padrao) {
        return new int[]{ponto[0] - padrao[0], ponto[1] - padrao[1], ponto[2] - padrao[2]};
    }

    /** Metade de x e z; y sempre 0. */
    public static int[] celulaPadrao(int x, int y, int z) {
        // Integer division truncates toward zero: x = -3 gives -1 and x = 3 gives 1. The y
        // argument is dropped.
        return new int[]{x / 2, 0, z / 2};
    }

    // ==================== CALIBRAÇÃO ====================

    /** ms de instalação para este tique, conforme jogadores online e a duração do tique. */
    public static double msDoTique(RealidadesConfig.Geral geral, int jogadores, double tps) {
        RealidadesConfig.Instalacao instalacao = geral != null && geral.instalacao != null
                ? geral.instalacao : new RealidadesConfig.Instalacao();
        // With nobody online the empty-server budget is used whatever the tick time.
        if (jogadores <= 0) return instalacao.msServidorVazio;
        // até 50 ms por tique conta como 20 TPS; acima disso, 1000 / ms
        double turno = tps <= 50.0 ? 20.0 : 1000.0 / tps;
        // Without tetos the floor is 18.0.
        double piso = geral != null && geral.tetos != null ? geral.tetos.tpsBaixo : 18.0;
        return turno < piso ? instalacao.msTpsBaixo : instalacao.msPorTique;
    }

    // ==================== PORTA ====================
    // Último valor de prontos/total informado; a porta fica aberta sem valor ou com tudo pronto.

    private static volatile int prontosPorta = -1;   // -1 = ainda não informado
    private static volatile int totalPorta = RealidadesMapa.CENARIOS.size();

    public static void definirPorta(int prontos, int total) {
        // total is written before prontos. A reader that sees the new prontos through the volatile
        // read also sees this total.
        totalPorta = total;
        prontosPorta = prontos;
    }

    /**
     * Only prontos is reset. The last total stays.
     */
    public static void esquecerPorta() { prontosPorta = -1; }

    /** Último valor informado; antes disso, zero. */
    public static int prontosPorta() { return Math.max(0, prontosPorta); }

    public static int totalPorta() { return totalPorta; }

    /** true = porta aberta: sem guarda, sem valor informado ou todos prontos. */
    public static boolean portaAberta(boolean guarda) {
        int prontos = prontosPorta;
        // prontos is read once into a local, so all checks use a single value.
        if (!guarda || prontos < 0 || prontos >= totalPorta) return true;
        return false;
    }

    /** "prontos/total". */
    public static String fracao() { return prontosPorta() + "/" + totalPorta; }
}
