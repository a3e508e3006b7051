package com.dragonminez.champions.eventos;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Janelas reservadas para os eventos do mundo.
 *
 * <p>Ordem de prioridade (maior para menor): <b>show</b> > <b>boss</b> > <b>demais</b> ({@code NORMAL} &gt;
 * {@code MENOR}).</p>
 *
 * <p>Regras:</p>
 * <ul>
 *   <li><b>Show:</b> só conflita com outro show que cruze a janela.</li>
 *   <li><b>Boss:</b> conflita com show ou outro boss que cruze a janela.</li>
 *   <li><b>Demais eventos:</b> não cruzam show; precisam terminar antes da margem que antecede um boss; perdem para
 *       reserva de prioridade igual ou maior que cruze a janela. Com as regras de mundo ligadas, não começam depois
 *       do corte de dia de show num dia coberto por um show que não seja do torneio.</li>
 * </ul>
 *
 * <p>Horários de relógio são sempre lidos no fuso {@link #BRT}.</p>
 *
 * <p>Eventos registram: {@link #reservar}/{@link #liberar}; consultam: {@link #livre} e {@link #proximas}; podem
 * cadastrar uma {@link #sonda} para que janelas de outros sistemas também sejam checadas.</p>
 */
public final class AgendaEventos {

    private AgendaEventos() {
    }

    /** Prioridades em ordem crescente: {@code SHOW} é a maior. */
    public enum Prioridade {
        /**
         * Declaration order is the priority order. conflito compares ordinal() values, so
         * reordering these constants changes who blocks whom.
         */
        MENOR,
        NORMAL,
        BOSS,
        SHOW
    }

    /** Janela reservada por algum sistema. O {@code sistema} ("torneio", ...) identifica o dono. */
    public record Reserva(String id, String sistema, Prioridade prioridade, long inicioMs, long fimMs, String rotulo) {}

    /** Sonda opcional que devolve janelas vigentes de outro sistema. Exceções lançadas por ela são ignoradas. */
    public interface Sonda {
        List<Reserva> janelas(long agoraMs);
    }

    /**
     * Tipos conhecidos do mundo: prioridade e sistema canônicos centralizados aqui. Cada sistema usa seu tipo via
     * {@link #pedirVaga(Tipo, long, long)} (ou a chave string), e toda prioridade fica num lugar só.
     * O sistema do enum também é o sistema da reserva criada em {@link #reservar}.
     */
    public enum Tipo {
        OPERACAO("operacao", Prioridade.NORMAL),
        ESCARAMUCA("escaramuca", Prioridade.NORMAL),
        FENDA_MAIOR("fenda_maior", Prioridade.NORMAL),
        INVASAO("invasao", Prioridade.NORMAL),
        GARIMPO("garimpo", Prioridade.NORMAL),
        SENTENCA("sentenca", Prioridade.MENOR),
        CONTRATO_ELITE("contrato_elite", Prioridade.MENOR);

        public final String sistema;
        public final Prioridade prioridade;

        Tipo(String sistema, Prioridade p) {
            this.sistema = sistema;
            this.prioridade = p;
        }

        /** Resolve um tipo por texto ("contrato elite"→"contrato_elite", "invasão"→"invasao"). Null se desconhecido. */
        public static Tipo de(String s) {
            if (s == null) {
                return null;
            }
            // Accents are stripped after NFD decomposition, and hyphens and spaces become
            // underscores. Example: " Contrato-Elite " gives "contrato_elite".
            String n = Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
            for (Tipo t : values()) {
                if (t.sistema.equals(n)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Resultado de um pedido de vaga. {@code ok} indica se a janela foi concedida; quando não foi, {@code motivo}
     * traz a chave curta do bloqueio ("show", "boss", "evento", "dia_de_show" ou "invalido"). Em caso de sucesso,
     * o {@code id} é útil para {@link #liberar(String)} (cancelar) depois.
     */
    public record Vaga(boolean ok, String id, String motivo) {
        static Vaga nao(String m) {
            return new Vaga(false, "", m);
        }
    }

    /** Fuso de referência (horário de Brasília). Converter horário de relógio BRT <-> epoch sempre por aqui. */
    public static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");

    /** Corte padrão: 17:00 BRT, em minutos desde a meia-noite. */
    public static final int CORTE_PADRAO_MIN = 17 * 60;

    /**
     * All of this state is static and shared, and every method that touches it synchronizes on the
     * class.
     */
    private static int corteMin = CORTE_PADRAO_MIN;
    private static boolean regrasMundo = true;
    /**
     * Insertion order decides which conflicting reservation is found first. Stored reservations
     * are checked before probe windows.
     */
    private static final Map<String, Reserva> RESERVAS = new LinkedHashMap<>();
    private static final Map<String, Sonda> SONDAS = new LinkedHashMap<>();
    private static long sequencia = 0L;
    /** Antecedência padrão (40 min) antes de um boss em que os demais eventos já precisam ter terminado. */
    public static final long MARGEM_PADRAO_MS = 40L * 60_000L;

    private static long margemMs = MARGEM_PADRAO_MS;
    private static LongSupplier relogio = System::currentTimeMillis;

    /**
     * Verifica se um pedido de janela [inicio, fim) com a {@code prioridade} dada pode ser aceito considerando as
     * reservas vigentes, as sondas e as regras do mundo (dia de show). Reservas do próprio {@code sistemaIgnorado}
     * não bloqueiam (usa o {@link Reserva#sistema()} como identidade).
     *
     * @return "" se livre; caso contrário a chave do que bloqueou ("show", "boss", "evento" ou "dia_de_show").
     */
    public static synchronized String livre(String sistemaIgnorado, Prioridade p, long inicioMs, long fimMs) {
        // vigentes also deletes expired reservations, so even a read-only check changes RESERVAS.
        List<Reserva> vig = vigentes(relogio.getAsLong());
        for (Reserva r : vig) {
            // A request never conflicts with reservations of its own system. A null
            // sistemaIgnorado matches nothing, so then every reservation counts.
            if (r.sistema().equals(sistemaIgnorado)) {
                continue;
            }
            String motivo = conflito(p, inicioMs, fimMs, r);
            if (!motivo.isEmpty()) {
                return motivo;
            }
        }
        // This runs only after every reservation passed conflito, so a conflict reason always wins
        // over "dia_de_show". SHOW and BOSS are never subject to the cutoff.
        if (regrasMundo && (p == Prioridade.NORMAL || p == Prioridade.MENOR)
            && depoisDoCorte(inicioMs, vig)) {
            return "dia_de_show";
        }
        return "";
    }

    /**
     * Pede uma janela de execução para um evento e a reserva se estiver livre.
     *
     * <p>Combina {@link #livre} + registro em um lugar só, para um evento não precisar repetir essa lógica em
     * vários handlers diferentes.</p>
     *
     * @param tipo        tipo do evento ({@link Tipo}) ou {@code null} se desconhecido
     * @param inicioMs    epoch (ms) do início proposto da janela
     * @param duracaoMs   duração da janela em ms
     * @return vaga com {@code ok} e {@code id} se concedida, ou {@code ok=false} com {@code motivo} se bloqueada:
     *         "show" / "boss" / "evento" (conflito com outro evento), "dia_de_show" (regra do corte) ou "invalido"
     *         ({@code tipo} desconhecido, duração ≤ 0, fim ≤ agora ou reserva recusada).
     */
    public static synchronized Vaga pedirVaga(Tipo tipo, long inicioMs, long duracaoMs) {
        if (tipo == null || duracaoMs <= 0L) {
            return Vaga.nao("invalido");
        }
        long fim = inicioMs + duracaoMs;
        // a janela fecharia no passado
        if (fim <= relogio.getAsLong()) {
            return Vaga.nao("invalido");
        }
        String motivo = livre(tipo.sistema, tipo.prioridade, inicioMs, fim);
        if (!motivo.isEmpty()) {
            return Vaga.nao(motivo);
        }
        // reservar repeats the livre check, so an empty id means the same rules refused it.
        String id = reservar(tipo.sistema, tipo.prioridade, inicioMs, fim, tipo.sistema);
        return id.isEmpty() ? Vaga.nao("invalido") : new Vaga(true, id, "");
    }

    /** {@link #pedirVaga(Tipo, long, long)} pela chave string do tipo ("contrato elite", "operacao", ...). */
    public static Vaga pedirVaga(String tipo, long inicioMs, long duracaoMs) {
        return pedirVaga(Tipo.de(tipo), inicioMs, duracaoMs);
    }

    /**
     * Checa prioridade e dia de show como {@link #pedirVaga}, mas <b>não registra nada</b> e não recusa janelas
     * que já terminaram. Serve para responder "esse tipo de evento pode ser agendado?" sem criar uma reserva.
     * O {@code id} da vaga sai vazio; use {@link #pedirVaga} se quiser de fato marcar o horário.
     */
    public static synchronized Vaga consultarVaga(Tipo tipo, long inicioMs, long duracaoMs) {
        if (tipo == null || duracaoMs <= 0L) {
            return Vaga.nao("invalido");
        }
        // Unlike pedirVaga, there is no check against the clock here.
        String motivo = livre(tipo.sistema, tipo.prioridade, inicioMs, inicioMs + duracaoMs);
        return motivo.isEmpty() ? new Vaga(true, "", "") : Vaga.nao(motivo);
    }

    /** {@link #consultarVaga(Tipo, long, long)} pela chave string do tipo. */
    public static Vaga consultarVaga(String tipo, long inicioMs, long duracaoMs) {
        return consultarVaga(Tipo.de(tipo), inicioMs, duracaoMs);
    }

    /** Define o horário (relógio BRT) a partir do qual vale a regra de dia de show. */
    public static synchronized void definirCorteDiaDeShow(int hora, int minuto) {
        // The value is clamped to 0..1440, and minutes are not limited to 0..59. Example: (10, 90)
        // gives 690, which is 11:30, and negative parts count as 0.
        corteMin = Math.max(0, Math.min(24 * 60, Math.max(0, hora) * 60 + Math.max(0, minuto)));
    }

    /**
     * {@link #definirCorteDiaDeShow(int, int)} a partir de "HH:mm" (ex.: "17:00"). Texto inválido ou fora da faixa
     * volta para 17:00.
     */
    public static void definirCorteDiaDeShow(String hhmm) {
        int h = 17;
        int m = 0;
        try {
            // A null or non-numeric text throws here and falls back to 17:00 through the catch.
            String[] p = hhmm.trim().split(":");
            h = Integer.parseInt(p[0].trim());
            m = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
            // Hour 24 is accepted, so "24:30" gives 1470, which is then clamped to 1440.
            if (h < 0 || h > 24 || m < 0 || m > 59) {
                h = 17;
                m = 0;
            }
        } catch (RuntimeException ignorado) {
            h = 17;
            m = 0;
        }
        definirCorteDiaDeShow(h, m);
    }

    /** Corte de dia de show do mundo, em minutos desde a meia-noite BRT. */
    public static synchronized int corteDiaDeShowMin() {
        return corteMin;
    }

    /** Liga/desliga por completo as regras de mundo (corte de dia de show). */
    public static synchronized void definirRegrasMundo(boolean ligadas) {
        regrasMundo = ligadas;
    }

    /** Se as regras de mundo (corte de dia de show) estão ativas. */
    public static synchronized boolean regrasMundo() {
        return regrasMundo;
    }

    /**
     * True se {@code inicioMs} cai no horário de corte BRT ou depois E o dia BRT dele está coberto por alguma
     * reserva de show que não seja do torneio.
     */
    private static boolean depoisDoCorte(long inicioMs, List<Reserva> vig) {
        ZonedDateTime z = Instant.ofEpochMilli(inicioMs).atZone(BRT);
        // With corteMin at 1440 this never passes, because the latest minute of a day is 1439.
        // That setting switches the cutoff off in practice.
        if (z.getHour() * 60 + z.getMinute() < corteMin) {
            return false;
        }
        LocalDate dia = z.toLocalDate();
        for (Reserva r : vig) {
            // Tournament shows still block through conflito. They only do not trigger the
            // day-of-show cutoff.
            if (r.prioridade() != Prioridade.SHOW || "torneio".equals(r.sistema())) {
                continue;
            }
            LocalDate a = Instant.ofEpochMilli(r.inicioMs()).atZone(BRT).toLocalDate();
            // The end is exclusive, so fimMs - 1 is the last covered instant. A show ending
            // exactly at midnight does not cover the next day. The max keeps b from falling before
            // a when a window has fim <= inicio.
            LocalDate b = Instant.ofEpochMilli(Math.max(r.inicioMs(), r.fimMs() - 1L)).atZone(BRT).toLocalDate();
            if (!dia.isBefore(a) && !dia.isAfter(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registra a reserva da janela se estiver livre. Retorna o id da reserva, ou a string vazia se houve conflito
     * (mesma checagem de {@link #livre}). O id devolvido serve para {@link #liberar(String)}.
     */
    public static synchronized String reservar(String sistema, Prioridade p, long inicioMs, long fimMs, String rotulo) {
        if (sistema == null || sistema.isBlank() || p == null || fimMs <= inicioMs) {
            return "";
        }
        if (!livre(sistema, p, inicioMs, fimMs).isEmpty()) {
            return "";
        }
        // The counter is never reset, not even by limpar, so an id is never handed out twice while
        // the class is loaded.
        String id = sistema + "#" + (++sequencia);
        RESERVAS.put(id, new Reserva(id, sistema, p, inicioMs, fimMs, rotulo == null ? "" : rotulo));
        return id;
    }

    /** Libera uma reserva pelo id devolvido em {@link #reservar}. Inexistente é ignorado. */
    public static synchronized void liberar(String idReserva) {
        if (idReserva != null) {
            RESERVAS.remove(idReserva);
        }
    }

    /** Libera todas as reservas de um sistema (ex.: "cancelar tudo do torneio"). */
    public static synchronized void liberarSistema(String sistema) {
        if (sistema != null) {
            RESERVAS.values().removeIf(r -> sistema.equals(r.sistema()));
        }
    }

    /** Reservas vigentes que começam até {@code ateMs}, ordenadas por início. */
    public static synchronized List<Reserva> proximas(long ateMs) {
        List<Reserva> saida = new ArrayList<>();
        for (Reserva r : vigentes(relogio.getAsLong())) {
            if (r.inicioMs() <= ateMs) {
                saida.add(r);
            }
        }
        // Ties break on the id compared as text, so "x#10" sorts before "x#2".
        saida.sort(Comparator.comparingLong(Reserva::inicioMs).thenComparing(Reserva::id));
        return saida;
    }

    /** Cadastra/substitui a sonda de um sistema; {@code null} remove. Consultada a cada checagem da agenda. */
    public static synchronized void sonda(String sistema, Sonda s) {
        if (s == null) {
            SONDAS.remove(sistema);
        } else {
            SONDAS.put(sistema, s);
        }
    }

    /** Antecedência (em ms) antes de um boss em que os demais eventos já precisam ter terminado. */
    public static synchronized void definirMargemMs(long ms) {
        margemMs = Math.max(0L, ms);
    }

    /** Apaga dados em memória (reservas e sondas) e volta a antecedência padrão. O corte de show NÃO é resetado;
     *  use {@link #padraoMundo()} para isso. */
    public static synchronized void limpar() {
        RESERVAS.clear();
        SONDAS.clear();
        // limpar leaves the cutoff, the rules switch, the clock and the id counter untouched.
        margemMs = MARGEM_PADRAO_MS;
    }

    /** Restaura as regras de mundo ao padrão (corte 17:00 BRT, regras ligadas). */
    public static synchronized void padraoMundo() {
        corteMin = CORTE_PADRAO_MIN;
        regrasMundo = true;
    }

    /** Substitui o relógio (ex.: testes); null restaura o do sistema. */
    public static synchronized void definirRelogio(LongSupplier r) {
        relogio = r == null ? System::currentTimeMillis : r;
    }

    /** Motivo deste evento estar bloqueado pela reserva {@code r}, ou "" se não conflita. */
    private static String conflito(Prioridade p, long ini, long fim, Reserva r) {
        // Windows are half-open [inicio, fim), so [10:00, 11:00) and [11:00, 12:00) do not cross.
        boolean cruza = ini < r.fimMs() && r.inicioMs() < fim;
        return switch (p) {
            case SHOW -> r.prioridade() == Prioridade.SHOW && cruza ? "show" : "";
            case BOSS -> {
                if (!cruza) {
                    yield "";
                }
                yield r.prioridade() == Prioridade.SHOW ? "show"
                    : r.prioridade() == Prioridade.BOSS ? "boss" : "";
            }
            case NORMAL, MENOR -> {
                if (r.prioridade() == Prioridade.SHOW) {
                    yield cruza ? "show" : "";
                }
                if (r.prioridade() == Prioridade.BOSS) {
                    // A boss also blocks the run-up before it. Example: boss at 20:00 with the 40
                    // min margin, so the event must end by 19:20. Ending at 19:30 returns "boss",
                    // while ending exactly at 19:20 passes because the end is exclusive. An event
                    // that starts after the boss has ended is not blocked.
                    boolean margem = ini < r.fimMs() && r.inicioMs() - margemMs < fim;
                    yield margem ? "boss" : "";
                }
                // Reserva de prioridade igual ou maior bloqueia; uma menor não.
                yield cruza && r.prioridade().ordinal() >= p.ordinal() ? "evento" : "";
            }
        };
    }

    /** Descarta as reservas já encerradas e junta as restantes com as janelas das sondas. */
    private static List<Reserva> vigentes(long agora) {
        // Only stored reservations are pruned. Windows returned by probes are used as given,
        // including ones already over.
        RESERVAS.values().removeIf(r -> r.fimMs() <= agora);
        List<Reserva> todas = new ArrayList<>(RESERVAS.values());
        for (java.util.Map.Entry<String, Sonda> e : SONDAS.entrySet()) {
            try {
                // Probes are called under the class lock on every check, and their failures are
                // swallowed. A probe that throws simply contributes no windows.
                List<Reserva> js = e.getValue().janelas(agora);
                if (js != null) {
                    todas.addAll(js);
                }
            } catch (RuntimeException | LinkageError ignorado) {
                // sonda ausente/quebrada não derruba a checagem
            }
        }
        return todas;
    }
}
