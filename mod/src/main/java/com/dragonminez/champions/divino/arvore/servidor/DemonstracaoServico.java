package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.EstadoNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.sintonia.cajado.CajadoPortas;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import net.minecraft.server.level.ServerPlayer;

/**
 * A demonstração que confirma o domínio de um nó da árvore: abre a sala de treino por meio de uma
 * {@link Sala} e guarda a pendência até o desfecho chegar.
 */
public final class DemonstracaoServico {

    /** Prefixo dos ids de exercício da árvore. */
    public static final String PREFIXO = "demo_";

    /** Motivos de recusa. */
    public static final String EM_CURSO = "demonstracao_em_curso";
    public static final String ESPERA = "espera";

    private DemonstracaoServico() {
    }

    /** Quem abre e fecha a sala de treino. A implementação padrão usa o cajado. */
    public interface Sala {
        /**
         * Grava o exercício do nó em {@code exercicio} e abre a sala. Devolve {@code ""} quando abriu,
         * ou o motivo da recusa.
         */
        String abrir(ServerPlayer jogador, RacaDivina raca, NoDivino no, String exercicio,
                     JsonObject config);

        /** Encerra a sala do jogador. */
        default void parar(ServerPlayer jogador) {
        }
    }

    /** A sala padrão: toda a ponte mora na {@link CajadoPortas}. */
    public static final Sala CAJADO = new Sala() {
        @Override
        public String abrir(ServerPlayer jogador, RacaDivina raca, NoDivino no, String exercicio,
                            JsonObject config) {
            CajadoPortas.Cajado cajado = CajadoPortas.cajado();
            if (!cajado.ativo()) {
                return "cajado_indisponivel";
            }
            String gravou = cajado.definirExercicioJson(raca.id, exercicio, config.toString(), false);
            if (!gravou.isEmpty()) {
                return gravou;
            }
            return cajado.iniciar(jogador, exercicio);
        }

        @Override
        public void parar(ServerPlayer jogador) {
            CajadoPortas.cajado().parar(jogador);
        }
    };

    /** Demonstração iniciada e ainda sem desfecho. */
    public record Pendente(String no, String raca, String exercicio, long desde) {
    }

    /**
     * Volatile so that a sala installed from one thread is seen by all others. It is never null,
     * because instalarSala falls back to CAJADO.
     */
    private static volatile Sala sala = CAJADO;
    private static final Map<UUID, Pendente> PENDENTES = new ConcurrentHashMap<>();
    /** Até quando o jogador tem de esperar após uma reprovação. */
    private static final Map<UUID, Long> ESPERA_ATE = new ConcurrentHashMap<>();
    /** Quando o jogador entrou na sala. */
    private static final Map<UUID, Long> NA_SALA = new ConcurrentHashMap<>();

    /**
     * Passing null puts the cajado sala back.
     */
    public static void instalarSala(Sala nova) {
        sala = nova == null ? CAJADO : nova;
    }

    /**
     * Id de exercício para um {@code no}. Cabe em 32 caracteres; quando não cabe, as 16 primeiras
     * letras do nó seguem com o CRC32 do id inteiro.
     */
    public static String exercicioDe(String no) {
        String id = PREFIXO + no;
        if (id.length() <= 32) {
            return id;
        }
        // This is only reached when the node id has more than 27 characters, so substring(0, 16)
        // cannot fail. The result is always 30 characters: 5 for the prefix, 16 for the node, 1
        // for the underscore and 8 hex digits. The CRC covers the node id alone, without the
        // prefix.
        CRC32 crc = new CRC32();
        crc.update(no.getBytes(StandardCharsets.UTF_8));
        return PREFIXO + no.substring(0, 16) + "_" + String.format("%08x", crc.getValue());
    }

    /**
     * Abre a sala de treino para o {@code no}. Devolve {@code ""} quando abriu, ou o motivo da recusa.
     */
    public static String iniciar(UUID uuid, ServerPlayer jogador, ArvoreEstado estado, ArvoreConfig config,
                                 ArvoreRegras.Requisitos requisitos, NoDivino no, long agora) {
        if (no == null) {
            return "no_desconhecido";
        }
        if (requisitos == null || requisitos.raca() == null) {
            return "sem_raca";
        }
        if (!ArvoreCatalogo.daRaca(no, requisitos.raca())) {
            return "outra_raca";
        }
        if (!config.ativa) {
            return "arvore_desligada";
        }
        if (!config.noAtivo(no)) {
            return "no_desligado";
        }
        EstadoNo guardado = ArvoreRegras.guardado(estado, requisitos.raca(), no.id());
        if (guardado == EstadoNo.LIBERADO) {
            return "ja_liberado";
        }
        if (guardado != EstadoNo.APRENDENDO) {
            return "nao_comprado";
        }
        if (requisitos.emLuta()) {
            return "em_luta";
        }
        // An open attempt blocks a new one. The wait after a failure is checked only when nothing
        // is pending.
        if (PENDENTES.containsKey(uuid)) {
            return EM_CURSO;
        }
        if (esperaS(uuid, agora) > 0) {
            return ESPERA;
        }

        String exercicio = exercicioDe(no.id());
        String r;
        try {
            // An exception or a null reply from the sala becomes the refusal "erro". A pending
            // entry is stored only after the sala opened.
            r = sala.abrir(jogador, requisitos.raca(), no, exercicio, config.demonstracaoOuPadrao(no));
        } catch (RuntimeException | LinkageError falha) {
            r = "erro";
        }

        // Presence stamps older than agora come from an earlier visit and are kept.
        if (r == null || !r.isEmpty()) {
            // A sala não abriu: desfaz a entrada registrada durante esta tentativa.
            NA_SALA.computeIfPresent(uuid, (k, v) -> v >= agora ? null : v);
            return r == null ? "erro" : r;
        }
        PENDENTES.put(uuid, new Pendente(no.id(), requisitos.raca().id, exercicio, agora));
        return "";
    }

    /** O jogador concluiu o exercício pendente. */
    public static Pendente concluiu(UUID uuid, String exercicio) {
        Pendente pendente = PENDENTES.get(uuid);
        if (pendente == null || exercicio == null || !pendente.exercicio().equals(exercicio)) {
            return null;
        }
        // The two-argument remove drops only this exact entry, so a newer attempt stored in the
        // meantime survives. Success also clears any wait.
        PENDENTES.remove(uuid, pendente);
        ESPERA_ATE.remove(uuid);
        return pendente;
    }

    /** O jogador falhou dentro da sala: começa a espera antes da próxima tentativa. */
    public static Pendente falhou(UUID uuid, long agora) {
        Pendente pendente = PENDENTES.get(uuid);
        if (pendente == null) {
            return null;
        }
        // The pending entry stays until terminou. Right after this call esperaS reports 15, and
        // new attempts are refused until the 15000 ms pass.
        ESPERA_ATE.put(uuid, agora + 15000L);
        return pendente;
    }

    /**
     * A visita à sala terminou. Devolve a pendência iniciada até {@code agora}, para o chamador
     * encerrar a demonstração.
     */
    public static Pendente terminou(UUID uuid, long agora) {
        Long presença = NA_SALA.get(uuid);
        // A stamp later than agora belongs to a later entry into the sala and is left in place.
        if (presença != null && presença <= agora) {
            NA_SALA.remove(uuid, presença);
        }
        Pendente pendente = PENDENTES.get(uuid);
        // Pendência mais nova que o sinal pertence a uma tentativa posterior.
        if (pendente == null || pendente.desde() > agora) {
            return null;
        }
        PENDENTES.remove(uuid, pendente);
        return pendente;
    }

    /** O jogador entrou na sala. */
    public static void entrouNaSala(UUID uuid, long agora) {
        NA_SALA.put(uuid, agora);
    }

    /** Se o jogador está na sala agora. */
    public static boolean naSala(UUID uuid) {
        return uuid != null && NA_SALA.containsKey(uuid);
    }

    /** A demonstração pendente deste jogador, ou {@code null}. */
    public static Pendente pendente(UUID uuid) {
        return uuid == null ? null : PENDENTES.get(uuid);
    }

    /**
     * Remaining wait in whole seconds, rounded up: 14001 ms left gives 15, and 1 ms gives 1. An
     * expired entry is removed here, but only if it is unchanged.
     */
    public static int esperaS(UUID uuid, long agora) {
        Long ate = uuid == null ? null : ESPERA_ATE.get(uuid);
        if (ate == null) {
            return 0;
        }
        long resto = ate - agora;
        if (resto <= 0) {
            ESPERA_ATE.remove(uuid, ate);
            return 0;
        }
        return (int) ((resto + 999L) / 1000L);
    }

    /**
     * Drops every trace of the player without closing the sala.
     */
    public static void esquecer(UUID uuid) {
        if (uuid == null) {
            return;
        }
        PENDENTES.remove(uuid);
        ESPERA_ATE.remove(uuid);
        NA_SALA.remove(uuid);
    }

    /** Descarta a pendência do jogador e, se havia uma, fecha a sala dele. */
    public static void cancelar(ServerPlayer jogador) {
        if (jogador == null) {
            return;
        }
        // The wait and the presence stamp are kept. A failure while closing is ignored, because
        // the pending entry is already gone.
        Pendente pendente = PENDENTES.remove(jogador.m_20148_());
        if (pendente != null) {
            try {
                sala.parar(jogador);
            } catch (RuntimeException | LinkageError ignorada) {
            }
        }
    }

    /**
     * Clears the state of all players without closing any sala.
     */
    public static void esquecerTudo() {
        PENDENTES.clear();
        ESPERA_ATE.clear();
        NA_SALA.clear();
    }
}
