/*
 * Clears the fighter's attack, movement and guard input and its pending command flags. If the
 * fighter is in GOLPE, CARGA, DASH or AGUARDAR, it then returns to guard through
 * ArmasLogica.entrarGuarda. Every other state, such as DESVIO or REACAO, keeps running.
 */
package com.dragonminez.champions.armas.logica;

/** Cancels pending offense input and returns attacking states to guard. */
public final class ArmasOffenseLock {
    private ArmasOffenseLock() { }

    public static void cancel(Mundo world, Lutador actor) {
        Lutador.Entrada input = actor.ent;
        input.finaliza = false;
        input.soltouAtaque = false;
        input.segura = false;
        input.ataque = false;
        input.pulo = false;
        input.troca = false;
        input.dash = false;
        input.guardaSegura = false;
        input.guarda = false;
        input.lado = 0;
        input.frente = 0;
        // The input is cleared before the state check, so by the time entrarGuarda runs, no
        // attack, dash or direction input is still set.
        actor.bufCmd = K.CMD.NADA;
        actor.segurandoAtaque = false;
        actor.ataqueAdiado = false;
        actor.apertoPendente = false;
        actor.guardaSegura = false;
        actor.tGuardaApertou = -1;

        if (actor.estado == K.EST.GOLPE || actor.estado == K.EST.CARGA
                || actor.estado == K.EST.DASH || actor.estado == K.EST.AGUARDAR) {
            ArmasLogica.entrarGuarda(world, actor);
        }
    }
}
