package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;

/**
 * Desafio com janela de tempo sobre uma sala-base. A falha
 * só gera aviso; a realidade segue.
 */
public final class TesteCampo {

    public static final String SEM_DANO = "sem_dano";
    public static final String RELAMPAGO = "relampago";
    public static final String SO_CORPO = "so_corpo";

    /** A sala-base. */
    private final Sala sala;
    final String desafio;
    final long duracaoMs;

    private long inicio = -1L;
    private long fimJanela;
    private boolean falhou;
    private boolean avisouFim;
    /** Instante da vitória na sala, se houve. */
    private long vencidaEm = -1L;

    TesteCampo(Sala sala, String desafio, long duracaoMs) {
        this.sala = sala;
        // Null or empty becomes SEM_DANO. Other unknown names are kept as they are; no trigger
        // fails them.
        this.desafio = desafio == null || desafio.isEmpty()
                ? SEM_DANO : desafio;
        // The duration is at least 5 s, so 3000 becomes 5000.
        this.duracaoMs = Math.max(5_000L, duracaoMs);
    }

    /** Abre a janela e avisa o desafio. */
    void comecar(long agoraMs) {
        this.inicio = agoraMs;
        this.fimJanela = agoraMs + duracaoMs;
        sala.aviso("teste_campo", null, (int) duracaoMs, 0.0f,
                Sala.json("desafio", desafio, "duracaoMs", duracaoMs));
    }

    /** Chamado a cada tique; avisa o resultado uma vez. */
    void tique(long agoraMs, SalaExecucao.Estado estado) {
        // Nothing is tracked before comecar opens the window.
        if (inicio < 0L) {
            return;
        }
        if (estado == SalaExecucao.Estado.VENCIDA
                && vencidaEm < 0L) {
            vencidaEm = agoraMs;
        }
        // The result is reported once, at window end or when the room leaves ANDANDO, whichever
        // comes first. For sem_dano and so_corpo, a window that ends while the room is still
        // running reports ok.
        if (!avisouFim && (agoraMs >= fimJanela
                || estado != SalaExecucao.Estado.ANDANDO)) {
            avisouFim = true;
            boolean ok = cumpridoAte(agoraMs, estado);
            sala.aviso(ok ? "teste_campo.ok" : "teste_campo.falhou",
                    null, 2500, 0.0f,
                    Sala.json("desafio", desafio));
        }
    }

    void encerrar(SalaExecucao.Estado estado) {
        // nada a fazer: o resultado sai no tique
    }

    // ---- gatilhos vindos da Sala ----

    void danoRecebido() {
        if (SEM_DANO.equals(desafio) && dentro()) {
            falhou = true;
        }
    }

    void kiUsado() {
        if (SO_CORPO.equals(desafio) && dentro()) {
            falhou = true;
        }
    }

    private boolean dentro() {
        // Damage or ki after fimJanela no longer counts.
        return inicio >= 0L && sala.ctx.agoraMs() < fimJanela;
    }

    public boolean cumprido() {
        if (falhou || inicio < 0L || vencidaEm < 0L) {
            return false;
        }
        // A recorded victory is required. For relampago it must fall at or before fimJanela.
        if (RELAMPAGO.equals(desafio)) {
            return vencidaEm <= fimJanela;
        }
        return true; // SEM_DANO/SO_CORPO: sem falha = cumprido
    }

    private boolean cumpridoAte(long agoraMs, SalaExecucao.Estado est) {
        if (falhou) {
            return false;
        }
        if (RELAMPAGO.equals(desafio)) {
            return est == SalaExecucao.Estado.VENCIDA
                    && agoraMs <= fimJanela;
        }
        return est != SalaExecucao.Estado.FALHOU;
    }

    public boolean falhou() {
        return falhou;
    }
}
