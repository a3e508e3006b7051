package com.dragonminez.champions.sagarof.cliente.como;

import com.dragonminez.champions.divino.comofunciona.PaginaFormaPintor;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;

import java.util.function.Function;

/**
 * O que a página "como funciona" de uma forma de segundo nível (II) mostra do jogador local: se
 * a forma é dele, a maestria, se é o lado lapidado e os números da saga. O cliente da saga
 * instala a fonte desses dados ({@link #instalar}); a página os lê por id de raça a cada chamada.
 */
public final class PaginaII {

    /** The player's data for the II form of one race. */
    public record Dados(boolean tem, double maestria, boolean lapidada, SagaEstado.NumerosII numeros) {
        /** No data: the form is not owned and the saga has sent nothing. */
        public static final Dados NENHUM = new Dados(false, Double.NaN, false, SagaEstado.NumerosII.NENHUM);
    }

    private static volatile Function<String, Dados> fonte = id -> Dados.NENHUM;

    private PaginaII() {
    }

    /** Sets where the data come from, given a race id. */
    public static void instalar(Function<String, Dados> nova) {
        fonte = nova == null ? id -> Dados.NENHUM : nova;
    }

    /** The data for the race id; {@link Dados#NENHUM} when the source fails or gives nothing. */
    public static Dados dados(String raca) {
        try {
            Dados d = fonte.apply(raca);
            return d == null ? Dados.NENHUM : d;
        } catch (RuntimeException e) {
            return Dados.NENHUM;
        }
    }

    /**
     * The legend under the II meter: the page's own first resource line, followed by the player's
     * standing with the form (mastery, lapidated side, awakened). Example: mastery 0.42 adds
     * "maestria 42%".
     */
    public static String legenda(PaginaFormaPintor.Vista vista) {
        String base = PaginaFormaPintor.texto(vista.t(), vista.n(), vista.forma().recurso().linhas().get(0));
        String raca = vista.forma().raca();
        Dados d = dados(raca);
        FormaII forma = FormaII.porId(raca);
        StringBuilder sb = new StringBuilder(base == null ? "" : base);
        if (!d.tem()) return sb.toString();
        if (!Double.isNaN(d.maestria())) {
            double m = Math.max(0.0, d.maestria());
            // Masteries at or below 1 are fractions; larger values are already percentages.
            long pct = Math.round(m <= 1.0 ? m * 100.0 : m);
            sb.append(sb.length() == 0 ? "" : " · ").append(vista.t().t("comofunciona.ii.maestria", pct));
        }
        if (forma != null) sb.append(" · ").append(vista.t().t("comofunciona.ii.max", forma.recursoMax));
        if (d.lapidada()) sb.append(" · ").append(vista.t().t("comofunciona.ii.lapidada"));
        if (d.numeros() != null && d.numeros().chegou()) sb.append(" · ").append(vista.t().t("comofunciona.ii.desperto"));
        return sb.toString();
    }
}
