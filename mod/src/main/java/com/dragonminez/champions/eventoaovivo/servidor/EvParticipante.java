package com.dragonminez.champions.eventoaovivo.servidor;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * O estado do lado do servidor de UM participante da sessão: botões, histórico de posições e a
 * contagem do que ele fez em cada medidor.
 */
public final class EvParticipante {

    public final UUID id;
    public String nome;
    public int vaga;

    /** id da entidade do jogador; -1 = ainda não conhecida. */
    public int entidade = -1;
    public boolean espectador;
    public double entrou;
    public double ancoraEm = Double.NaN;

    /** RTT recente (ms) e idade declarada da entrada (ms). */
    public double rttMs = 100.0, idadeEntradaMs = Double.NaN;
    public double segurouVortice = Double.NaN;
    public double segurouTunel = Double.NaN;

    public boolean online = true;
    public int botoes;                     // último byte recebido
    public int seqEntrada = -1;
    public int seqAcerto = -1;
    /** último tempo (s, jogo) em que o cliente mandou input. */
    public double ultimoInput = -1e9;
    public double botoesDesde = 0;

    public final EvHistorico historico = new EvHistorico();

    /** última posição conhecida do jogador. */
    public double[] ultimaPos;

    // ─── contadores que sobem no estado global ────────────────────────────
    public int almas, passos, aneis;
    /** 0/1/2 = nenhum/doces/ossos. */
    public int grupo;
    /** segundos segurando no ▸agarra e no ▸genki. */
    public double defesaSeg;
    public double kiSeg;
    public boolean firme;
    /**
     * intacto starts true and only a dragon fan hit clears it.
     */
    public boolean intacto = true, perfeito;
    /** botão de ki no tick anterior, para detectar a soltada. */
    public boolean kiAntes;

    public final Set<Long> acertados = new HashSet<>();

    public final Map<Integer, Boolean> passosVistos = new HashMap<>();

    /** balde de fichas de acerto (capacidade 12, reposição 8/s). */
    public double balde = 12.0, baldeEm;
    public boolean noPalco;
    public boolean noDestino;
    public boolean pousou;
    public boolean jogoTeleportado;
    public int ponto = -1;

    public int onda = 0;
    /** instante (s, jogo) do teleporte pendente; NaN enquanto não houver. */
    public double teleportarEm = Double.NaN;
    /** destino do teleporte pendente (null sem teleporte). */
    public String teleportarPara;
    public double segundos = 0.0;
    public double segundosBase = 0.0;
    public String ultimoTrecho = null;

    /**
     * A weak reference, so the participant does not keep the player object alive.
     */
    public WeakReference<ServerPlayer> visto;
    public int reposicoes;
    public double conferirDepois = -1e9;

    public EvParticipante(UUID id, String nome, int vaga, double entrou) {
        this.id = id; this.nome = nome; this.vaga = vaga; this.entrou = entrou;
    }

    /** ativo = presente, não espectador e com input nos últimos 60s. */
    public boolean ativo(double now) {
        // ultimoInput starts at -1e9, so a player stays inactive until their first input.
        return !espectador && online && (now - ultimoInput) <= 60.0;
    }
    /** este botão está apertado? */
    public boolean segura(int mask) { return (botoes & mask) != 0; }

    /** Puxa uma ficha do balde. {@code false} = sem ficha. */
    public boolean taxa(double agora) {
        // Example: an empty bucket refills 4 tokens after 0.5s. baldeEm starts at 0, and a clock
        // going backwards adds nothing.
        balde = Math.min(12.0, balde + Math.max(0, agora - baldeEm) * 8.0);
        baldeEm = agora;
        if (balde < 1) return false;
        balde -= 1;
        return true;
    }
}
