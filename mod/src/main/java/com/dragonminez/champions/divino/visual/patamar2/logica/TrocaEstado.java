/*
 * Tracks one timed transition for rendering: when it started, its length, its direction and
 * whether it was broken off partway. Callers feed events through comecar, visivel and virou, and
 * read progress with u and inteira. They must also poll viva, which is what switches the
 * transition off once it has finished. A broken transition freezes its progress and fades out over
 * 260 ms.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

public final class TrocaEstado {

    private boolean ativa, subindo, quebrou;
    private boolean chegada;
    private int totalMs = 1;
    private int ultimo;
    private int esquemaInicio;
    private long inicioMs, quebraMs;
    // bem no passado, sem risco de estouro ao subtrair
    private long chegouMs = -4611686018427387904L;
    private float uQuebra;

    public void comecar(boolean subindo, int duracaoMs, int esquemaAgora, long agora) {
        // Restarting in the same direction while an unbroken run is below full progress is
        // ignored, so repeated triggers do not reset the timer.
        if (this.ativa && !this.quebrou && this.subindo == subindo && u(agora) < 1f) return;
        this.ativa = true;
        this.quebrou = false;
        this.chegada = false;
        this.subindo = subindo;
        this.totalMs = Math.max(50, duracaoMs);
        this.inicioMs = agora;
        this.esquemaInicio = esquemaAgora;
    }

    public void visivel(int v, int esquemaAgora, RecorteDef recorteCfg, long agora) {
        int anterior = this.ultimo;
        this.ultimo = v;
        // Visibility dropping to zero ends a running transition early. If the scheme changed since
        // it began, it counts as arrived; otherwise it breaks, unless progress had already reached
        // 0.9.
        if (v == 0) {
            if (anterior == 0 || !this.ativa || this.quebrou || this.chegada) return;
            if (this.esquemaInicio != 0 && esquemaAgora != this.esquemaInicio) chegou(agora);
            else if (u(agora) < 0.9f) quebrar(agora);
            return;
        }
        if (VisivelTroca.quebrou(v)) {
            if (this.ativa && !this.quebrou && u(agora) < 1f) quebrar(agora);
            return;
        }
        if (anterior == v && this.ativa) return;
        comecar(VisivelTroca.subindo(v),
                VisivelTroca.deixa(v) ? recorteCfg.troca.deixaMs() : recorteCfg.animacaoMs(VisivelTroca.degrau(v)),
                esquemaAgora, agora);
    }

    public void virou(boolean subindo, long agora) {
        if (this.ativa && !this.quebrou && this.subindo == subindo && !this.chegada) {
            chegou(agora);
            return;
        }

        // A second arrival within 520 ms of the last is ignored.
        if (agora - this.chegouMs < 520L)
            return;
        this.ativa = true;
        this.quebrou = false;
        this.chegada = true;
        this.subindo = subindo;
        this.totalMs = 520;
        // Starts 228.8 ms into a 520 ms run, so progress begins at 44%.
        this.inicioMs = agora - Math.round(228.8f);
        this.esquemaInicio = 0;
        this.chegouMs = agora;
    }

    private void chegou(long agora) {
        // Moves the start back one full duration so elapsed time equals totalMs; a run already at
        // 0.94 or more is left alone.
        if (u(agora) < 0.94f) this.inicioMs = agora - this.totalMs;
        this.chegouMs = agora;
    }

    public void quebrar(long agora) {
        if (!this.ativa || this.quebrou) return;
        this.uQuebra = Math.min(1f, u(agora));
        this.quebrou = true;
        this.quebraMs = agora;
    }

    public void acabar() {
        this.ativa = false;
    }

    public float u(long agora) {
        // -1 signals that no transition is active.
        if (!this.ativa) return -1f;
        if (this.quebrou) return this.uQuebra;
        return TrocaTempo.u(agora - this.inicioMs, this.totalMs);
    }

    public float inteira(long agora) {
        if (!this.quebrou) return 1f;
        return TrocaTempo.quebra(agora - this.quebraMs);
    }

    public boolean viva(long agora) {
        if (!this.ativa) return false;
        if (this.quebrou ? agora - this.quebraMs >= 260L
                         : u(agora) >= TrocaTempo.fim(this.totalMs)) {
            this.ativa = false;
        }
        return this.ativa;
    }

    public boolean subindo() {
        return this.subindo;
    }

    public boolean quebrou() {
        return this.quebrou;
    }

    public boolean inteiraDesdeOComeco() {
        return !this.chegada;
    }

    public int totalMs() {
        return this.totalMs;
    }
}
