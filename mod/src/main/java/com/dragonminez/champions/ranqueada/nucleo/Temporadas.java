package com.dragonminez.champions.ranqueada.nucleo;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Temporada: acabou, os prêmios saem, e todo mundo volta ao chão — menos a nota, que só se
 * aproxima do centro.
 */
public final class Temporadas {
    /**
     * Holder of static helpers only; never instantiated.
     */
    private Temporadas() {
    }

    /** O prêmio que um jogador leva ao fim da temporada. {@code titulo} vem vazio fora da fila solo
     *  ou abaixo do Elo mínimo de título. */
    public record Premio(String uuid, String nome, int fila, Elo elo, int louros, String titulo,
                         int temporada) {
    }

    /** A hora exata do fim, em epoch milli. */
    public static long fimMs(RanqRegras regras) {
        // An unparseable fim or zona falls back to a fixed instant in a fixed zone, so callers
        // always get a number instead of an exception.
        try {
            return LocalDateTime.parse(regras.temporada.fim)
                    .atZone(ZoneId.of(regras.zona)).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return LocalDateTime.of(2027, 3, 1, 0, 0)
                    .atZone(ZoneId.of("America/Sao_Paulo")).toInstant().toEpochMilli();
        }
    }

    /** O fim da próxima temporada: o fim atual somado à duração em meses. */
    public static String proximoFim(RanqRegras regras) {
        try {
            return LocalDateTime.parse(regras.temporada.fim)
                    .plusMonths(regras.temporada.duracaoMeses).toString();
        } catch (RuntimeException e) {
            // If fim can't be parsed, the next end is the current fim string unchanged, so the
            // season length doesn't advance.
            return regras.temporada.fim;
        }
    }

    /** O id do título de temporada para um Elo. */
    public static String tituloId(int temporada, Elo elo) {
        // Season 3 gives "ranq_t3_" followed by the Elo's id. Equal inputs always give the same
        // id, so the same title is shared by everyone at that Elo.
        return "ranq_t" + temporada + "_" + elo.id();
    }

    /**
     * O Elo que o jogador leva como prêmio ao fim da temporada — ou null se nem se colocou.
     *
     * Quem chegou ao Diamante ou acima mas jogou menos que o mínimo de partidas nas últimas duas
     * semanas leva o prêmio da Platina.
     */
    public static Elo eloDoPremio(RanqRegras regras, ContaRanq.EstadoFila fila, long agora) {
        // maiorDegrau -1 is the "never reached a rung" mark that virar leaves, so a placed player
        // who never climbed gets no prize.
        if (fila.colocado && fila.maiorDegrau >= 0) {
            // Reaching celestial at any point in the season outranks the highest rung.
            Elo elo = fila.celestialAlcancado ? Elo.CELESTIAL : Elo.doDegrau(fila.maiorDegrau);
            if (elo.ordinal() >= Elo.DIAMANTE.ordinal()) {
                // 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
                long desde = agora - 14L * 24 * 60 * 60 * 1000;
                if (fila.partidasDesde(desde) < regras.temporada.premioPartidasDuasSemanas) {
                    elo = Elo.PLATINA;
                }
            }
            return elo;
        }
        return null;
    }

    /** Encerra a temporada atual: gera o saldo de prêmios e zera todo mundo. */
    public static List<Premio> encerrar(RanqRegras regras, Collection<ContaRanq> contas, int temporada,
                                        long agora) {
        List<Premio> saldo = new ArrayList<>();
        Elo minTitulo = Elo.de(regras.premios.temporadaTituloDe);
        for (ContaRanq c : contas) {
            // Queue 0 is solo and queue 1 is teams, and each is rewarded independently.
            for (int fila : new int[]{0, 1}) {
                ContaRanq.EstadoFila f = c.fila(fila);
                // This must run before virar: virar clears colocado and sets maiorDegrau to -1,
                // which would make every prize null.
                Elo elo = eloDoPremio(regras, f, agora);
                if (elo != null) {
                    // Only solo awards titles. A null minTitulo means no one gets a title.
                    String titulo = (fila == 0 && minTitulo != null && elo.ordinal() >= minTitulo.ordinal())
                            ? tituloId(temporada, elo) : "";
                    saldo.add(new Premio(c.uuid, c.nome, fila, elo,
                            regras.lourosTemporada(elo), titulo, temporada));
                }
                // Every queue is reset, including those with no prize.
                virar(regras, f);
            }
        }
        return saldo;
    }

    /**
     * A virada de uma fila: degrau, colocação, prova, partidas e sequências zeram; a nota se
     * aproxima do centro na fração configurada.
     */
    public static void virar(RanqRegras regras, ContaRanq.EstadoFila f) {
        // This moves nota toward centro by the fraction voltaTemporada. With centro 1500, fraction
        // 0.5 and nota 1800, the result is 1650. A fraction of 0 keeps nota, and 1 snaps it to
        // centro.
        f.nota = f.nota + (regras.nota.centro - f.nota) * regras.nota.voltaTemporada;
        f.degrau = 0;
        f.pdl = 0;
        f.celestial = false;
        f.colocacao = 0;
        f.colocado = false;
        f.sequencia = 0;
        f.provaAtiva = false;
        f.provaV = 0;
        f.provaD = 0;
        f.protecao = 0;
        f.partidas = 0;
        f.vitorias = 0;
        f.derrotas = 0;
        f.zebras = 0;
        f.quebras = 0;
        f.maiorSequencia = 0;
        // -1, not 0, because 0 is a real rung and eloDoPremio treats >= 0 as "climbed".
        f.maiorDegrau = -1;
        f.celestialAlcancado = false;
        f.elosPagos = 0;
        f.reserva = 0;
        f.confrontos.clear();
        f.colocadoEm = 0;
    }

    /** O nome curto da temporada: "T2". */
    public static String rotulo(int temporada) {
        // Locale.ROOT keeps the digits ASCII whatever the server's default locale is.
        return String.format(Locale.ROOT, "T%d", temporada);
    }
}
