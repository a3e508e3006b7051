package com.dragonminez.champions.mundo.dia;

import com.dragonminez.champions.mundo.nucleo.BandeirasRegras;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Regras puras do Setor Quente: quando ele conta, de quem vale e como suas missões
 * encaixam no contrato do dia. Sem mundo nem jogador por trás.
 *
 * <p>Ids de setor são aceitos com ou sem o prefixo {@code setor_}.
 */
public final class SetorQuenteRegras {

    /** Situação que a HUD mostra e que decide se o contador anda. */
    public enum Situacao { CONTANDO, PARADO, FORA, OUTRA_DIMENSAO, SEM_SETOR, SEM_TAREFA, PRONTA, DESLIGADO }

    public static final int SEG_POR_MINUTO = 60;

    private SetorQuenteRegras() {}

    /** Tira o prefixo {@code setor_}. */
    public static String semPrefixo(String id) {
        // Null becomes an empty string, so callers can compare the result without a null check.
        // The id is trimmed before the prefix test, so " setor_a " gives "a".
        if (id == null) return "";
        String n = id.trim();
        if (n.startsWith("setor_")) n = n.substring("setor_".length());
        return n;
    }

    /**
     * Resolve um id para o setor que existe de fato.
     * Aceita com ou sem prefixo; um id que não está cadastrado e nem existe na forma
     * curta não vira outro setor: fica de fora.
     */
    public static String resolver(String id, Predicate<String> existe) {
        if (id == null || id.isBlank() || existe == null) return "";
        String direto = id.trim();
        // The id as given wins over its short form. "setor_a" stays "setor_a" when that id exists,
        // and becomes "a" only when it doesn't but "a" does.
        if (existe.test(direto)) return direto;
        String curto = semPrefixo(direto);
        // When nothing was stripped, the same id is not tested twice.
        if (!curto.equals(direto) && existe.test(curto)) return curto;
        return "";
    }

    /**
     * De qual setor uma missão vale: o definido na facção, se ele existe;
     * senão o do mapa, se existe.
     */
    public static String vale(String setorDoMapa, String setorDaFaccao, Predicate<String> existe) {
        String daFaccao = resolver(setorDaFaccao, existe);
        // The faction's sector takes priority only when it resolves. An unknown faction id falls
        // back to the map's sector instead of yielding nothing.
        return !daFaccao.isEmpty() ? daFaccao : resolver(setorDoMapa, existe);
    }

    /** Setores em que a missão vale, do mais específico ao do mapa. */
    public static List<String> candidatos(String setorDoMapa, String setorDaFaccao, Predicate<String> existe) {
        List<String> r = new ArrayList<>();
        String v = vale(setorDoMapa, setorDaFaccao, existe);
        if (!v.isEmpty()) r.add(v);
        String doMapa = resolver(setorDoMapa, existe);
        // The list holds at most two entries. When both ids resolve to the same sector, it appears
        // once.
        if (!doMapa.isEmpty() && !r.contains(doMapa)) r.add(doMapa);
        return r;
    }

    /** Dimensão comparada por nome normalizado. */
    public static String dimensao(String d) {
        return MapaDoDiaRegras.normalizarCorpo(d);
    }

    /** Se duas marcas estão no mesmo mundo. */
    public static boolean mesmaDimensao(String a, String b) {
        String na = dimensao(a);
        // A name that normalizes to empty never matches, not even another empty one.
        return !na.isEmpty() && na.equals(dimensao(b));
    }

    /** Se um ponto cai na área quadrada do setor (ortogonal). */
    public static boolean noRetangulo(int ax, int az, int bx, int bz, double x, double z) {
        // Edges are inclusive and the two corners may come in any order.
        return x >= Math.min(ax, bx) && x <= Math.max(ax, bx)
                && z >= Math.min(az, bz) && z <= Math.max(az, bz);
    }

    /**
     * Se o jogador conta para o Setor Quente agora. Mesma regra de
     * {@link BandeirasRegras#conta}.
     */
    public static boolean ativo(boolean espectador, boolean fantasma, boolean vivo,
                                long ultimoMovimentoMs, long agoraMs, long afkMs) {
        return BandeirasRegras.conta(espectador, fantasma, vivo, ultimoMovimentoMs, agoraMs, afkMs);
    }

    /**
     * O que a HUD e o contador veem. Nesta ordem, porque missão pronta manda no
     * resto: ela já não pede setor nem movimento.
     */
    public static Situacao situacao(boolean ativoReal, boolean valeEm, MapaDoDiaRegras.Tarefa tarefa,
                                    boolean mesmaDimensao, boolean dentroDoSetor, boolean ativo) {
        if (!ativoReal) return Situacao.DESLIGADO;
        if (tarefa == null) return Situacao.SEM_TAREFA;
        if (tarefa.pronta()) return Situacao.PRONTA;
        if (!valeEm) return Situacao.SEM_SETOR;
        if (!dentroDoSetor) return mesmaDimensao ? Situacao.FORA : Situacao.OUTRA_DIMENSAO;
        return ativo ? Situacao.CONTANDO : Situacao.PARADO;
    }

    /** A missão do setor, a primeira que haja. */
    public static MapaDoDiaRegras.Tarefa tarefaSetor(List<MapaDoDiaRegras.Tarefa> tarefas) {
        if (tarefas == null) return null;
        for (MapaDoDiaRegras.Tarefa t : tarefas) {
            if (t != null && "setor".equals(t.tipo)) return t;
        }
        return null;
    }

    /**
     * Acrescenta um segundo contado. No minuto cheio, sobra o resto e o chamador
     * credita 1. Devolve {@code {segundos, minutos completados}}.
     */
    public static int[] somarSegundo(int segundosAtuais) {
        // Negative input counts as zero. 10 gives {11, 0}, 59 gives {0, 1}, and 70 gives {11, 1},
        // because only one minute is taken per call.
        int s = Math.max(0, segundosAtuais) + 1;
        if (s >= SEG_POR_MINUTO) return new int[]{s - SEG_POR_MINUTO, 1};
        return new int[]{s, 0};
    }
}
