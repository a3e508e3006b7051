/*
 * Holds one player's mutable state in the mining event: identity, level, front and role, cargo,
 * millisecond timestamps, counters and the highest-weighted "momento" seen so far. The methods
 * derive status only from the role, front and timestamps; podeFx keeps its own per-second counter
 * in fxSegundo and fxNoSegundo.
 */
package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import com.dragonminez.champions.garimpo.regras.Carga;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Estado de um jogador no evento do garimpo. */
final class GarimpoJogador {

    final UUID uuid;
    String nome;
    final String nivelId;
    GarimpoFrente frente;
    GarimpoTipos.Papel papel = GarimpoTipos.Papel.FORA;

    final Carga carga;

    String grupo = "";
    String ip = "";

    long primeiroLoginMs;
    long jogadoMs;
    int acoes;

    long movimentoMs;
    double ux = Double.NaN, uy, uz;
    long ultimoMovimentoMs;

    long cascaAteMs;
    long reaparecerMs;
    long chegaMs;
    long saiMs;
    long ultimoGolpeMs;
    long ultimoKiMs;
    long ultimoAtaqueMs;
    long ultimoDanoMs;
    int seqGolpe = -1;
    int tentativasChegada;
    long ultimoPedidoMapaMs;
    int quedasSeguidas;
    long ultimaQuedaMs;
    long saqueadorAteMs;

    long docaDesdeMs;
    long docaParadoDesdeMs;
    int docaIdx = -1;

    boolean primeiraVez = true;
    boolean cartoesVistos;
    boolean desconectado;
    boolean saiuCedo;
    boolean resultadoEnviado;

    int capsula = -1;
    double cx, cy, cz;

    boolean soltouAtivo;
    double soltouX, soltouY, soltouZ;
    long soltouAteMs;
    long avisoSolteMs;

    final Map<UUID, ArrayDeque<Long>> abates = new HashMap<>();
    int veiosQuebrados, capsulasEntregues, golpesKatchin, quedas;

    String momentoLang = "";
    String momentoArgs = "";
    int momentoPeso;
    long ultimaFaixaMs;

    boolean pago;
    int bonusFimPct;
    int bonusFimEstado;

    // Contagem de efeitos por segundo (ver podeFx).
    int fxNoSegundo;
    long fxSegundo;

    boolean foraOk;
    double foraX, foraY, foraZ;
    long travaDocaMs;

    long dicaDocaMs;

    long barreiraFxMs;
    final long[] saida = new long[2];

    int barradas;

    GarimpoJogador(UUID uuid, String nome, String nivelId, Carga c) {
        this.uuid = uuid;
        this.nome = nome;
        this.nivelId = nivelId;
        this.carga = c;
    }

    boolean dentro() {
        return papel == GarimpoTipos.Papel.DENTRO;
    }

    /**
     * True only when a front is set and the role is DENTRO, ABATIDO or CHEGANDO; FORA or any other
     * role gives false even with a front.
     */
    boolean naFrente() {
        return frente != null && (papel == GarimpoTipos.Papel.DENTRO
                || papel == GarimpoTipos.Papel.ABATIDO || papel == GarimpoTipos.Papel.CHEGANDO);
    }

    /**
     * Strict comparison, so the shield is over once agora equals cascaAteMs; with the default of 0
     * it is off for any positive agora.
     */
    boolean comCasca(long agora) {
        return agora < cascaAteMs;
    }

    /**
     * Keeps the highest weight only: momentoPeso starts at 0, so a weight of 0 or less never
     * records, and a tie keeps the earlier message. A null args is stored as "".
     */
    void momento(String lang, String args, int peso) {
        if (peso > momentoPeso) {
            momentoPeso = peso;
            momentoLang = lang;
            momentoArgs = args == null ? "" : args;
        }
    }

    // Limita os efeitos a 20 por segundo.
    boolean podeFx(long agora) {
        // For example, agora 5300 gives second 5. The first call in a new second resets the count,
        // and the 21st call in that same second returns false. The counter still rises on refused
        // calls.
        long seg = agora / 1000L;
        if (seg != fxSegundo) {
            fxSegundo = seg;
            fxNoSegundo = 0;
        }
        return ++fxNoSegundo <= 20;
    }
}
