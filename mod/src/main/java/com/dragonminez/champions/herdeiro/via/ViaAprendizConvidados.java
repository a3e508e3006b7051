package com.dragonminez.champions.herdeiro.via;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Convidados da Via: quem entrou no grupo de um herdeiro, ate quando fica, e o que decidir
    em cada varredura (ficar, avisar ou sair, e por que). */
public final class ViaAprendizConvidados {
    private ViaAprendizConvidados() {
    }

    /** Um convite em andamento. "devolvendo" marca que a devolucao ja foi pedida, na hora
        tentativaMs, mas ainda nao se concluiu. */
    public record Convidado(UUID quem, UUID herdeiro, long ateMs, boolean avisado,
            boolean devolvendo, long tentativaMs) {

        Convidado comAviso() {
            return new Convidado(quem, herdeiro, ateMs, true, devolvendo, tentativaMs);
        }

        Convidado devolvendo(long agora) {
            return new Convidado(quem, herdeiro, ateMs, avisado, true, agora);
        }
    }

    private static final Map<UUID, Convidado> MAPA = new ConcurrentHashMap<>();

    /** intervalo minimo entre duas tentativas de devolucao do mesmo convidado */
    public static final long NOVA_TENTATIVA_MS = 1000L;

    public static boolean convidado(UUID quem) {
        return quem != null && !MAPA.isEmpty() && MAPA.containsKey(quem);
    }

    public static Convidado de(UUID quem) {
        return quem == null ? null : MAPA.get(quem);
    }

    public static void registrar(UUID quem, UUID herdeiro, long ateMs) {
        if (quem == null || herdeiro == null) {
            return;
        }
        // Registering again replaces the entry and resets avisado and devolvendo.
        MAPA.put(quem, new Convidado(quem, herdeiro, ateMs, false, false, 0L));
    }

    public static Convidado tirar(UUID quem) {
        return quem == null ? null : MAPA.remove(quem);
    }

    public static Collection<Convidado> todos() {
        // This returns a snapshot, so callers can iterate while entries change.
        return List.copyOf(MAPA.values());
    }

    public static int quantos() {
        return MAPA.size();
    }

    public static void limpar() {
        MAPA.clear();
    }

    static void marcarAviso(UUID quem) {
        // computeIfPresent does not bring back a guest removed in the meantime.
        MAPA.computeIfPresent(quem, (k, c) -> c.comAviso());
    }

    static void marcarDevolvendo(UUID quem, long agora) {
        MAPA.computeIfPresent(quem, (k, c) -> c.devolvendo(agora));
    }

    /** Desfechos de uma varredura. */
    public enum Fim {
        /** sem motivo pra sair */
        NADA,
        /** janela de aviso: avisa, NÃO sai */
        AVISO,
        SAIU,
        TEMPO,
        HERDEIRO_SAIU,
        HERDEIRO_FORA,
        HERDEIRO_SEM_TECNICA,
        LUTA,
        DESLIGADO;

        /** Se o convidado deve ser devolvido (a frase vem de chave()). */
        public boolean devolve() {
            // SAIU does not return the guest, because the guest is absent or has no entry.
            return this != NADA && this != AVISO && this != SAIU;
        }

        public String chave() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** A decisao pura (sem servidor), com as causas na ordem de prioridade. */
    public static Fim decidir(Convidado c, long agora, boolean presente,
            boolean emLuta, boolean viaLigada, boolean herdeiroPresente, boolean herdeiroNoGrupo,
            boolean herdeiroComTecnica, long avisoMs) {
        // The first matching cause wins. A guest in combat whose time is up gets LUTA, not TEMPO.
        if (c == null || !presente) {
            return Fim.SAIU;
        }
        if (emLuta) {
            return Fim.LUTA;
        }
        if (!viaLigada) {
            return Fim.DESLIGADO;
        }
        if (!herdeiroPresente) {
            return Fim.HERDEIRO_FORA;
        }
        if (!herdeiroNoGrupo) {
            return Fim.HERDEIRO_SAIU;
        }
        if (!herdeiroComTecnica) {
            return Fim.HERDEIRO_SEM_TECNICA;
        }
        // TEMPO comes before AVISO, so an expired guest gets no warning.
        if (agora >= c.ateMs()) {
            return Fim.TEMPO;
        }
        // The warning is given once, and only when avisoMs > 0. With ateMs 60000 and avisoMs 10000
        // it applies from 50000 to 59999.
        if (!c.avisado() && avisoMs > 0L && agora >= c.ateMs() - avisoMs) {
            return Fim.AVISO;
        }
        return Fim.NADA;
    }

    /** Pode tentar a devolucao agora: ainda nao tentou, ou ja passou o intervalo da ultima. */
    public static boolean tentarDeNovo(Convidado c, long agora) {
        // With tentativaMs 5000, the next attempt is allowed from 6000.
        return c != null && (!c.devolvendo() || agora - c.tentativaMs() >= NOVA_TENTATIVA_MS);
    }
}
