package com.dragonminez.champions.fight.heavy;

/**
 * Leitura do ataque forte: soltar antes do limiar de hold dá ataque leve; segurar além dele
 * inicia a carga, e soltar durante a carga dispara o forte.
 */
public final class HeavyPress {

    public enum Action {NONE, LIGHT, CHARGE, HEAVY}

    private enum State {IDLE, PRESSED, CHARGING, SPENT}

    private State state = State.IDLE;
    private int pressedAt = -100;
    /** O limiar foi alcançado enquanto a carga ainda não estava liberada. */
    private boolean recoveryDeferred;

    public void press(int tick) {
        // A press counts only from IDLE, so pressing again while held, charging or cancelled never
        // restarts the timer.
        if (this.state == State.IDLE) {
            this.pressedAt = tick;
            this.recoveryDeferred = false;
            this.state = State.PRESSED;
        }
    }

    public Action poll(boolean physicalDown, int tick, int holdTicks) {
        return poll(physicalDown, tick, holdTicks, true);
    }

    /**
     * Consome {@code physicalDown}: soltar ainda pressionada dá ataque leve, soltar em carga dá o
     * forte; no limiar do hold evolui uma vez para carga. Enquanto {@code chargeReady} for falso a
     * evolução espera.
     */
    public Action poll(boolean physicalDown, int tick, int holdTicks, boolean chargeReady) {
        // Any release returns to IDLE. A release after cancel (SPENT), or with no press, yields
        // NONE.
        if (!physicalDown) {
            State released = this.state;
            this.state = State.IDLE;
            return released == State.PRESSED ? Action.LIGHT : released == State.CHARGING ? Action.HEAVY : Action.NONE;
        }
        // Leaving PRESSED here means the charge starts at most once per press.
        if (this.state == State.PRESSED && tick - this.pressedAt >= holdTicks) {
            if (!chargeReady) {
                this.recoveryDeferred = true;
                return Action.NONE;
            }
            if (this.recoveryDeferred) {
                // O hold retido conta só até o limiar: a carga começa a contar a partir de agora.
                this.pressedAt = tick - holdTicks;
            }
            this.state = State.CHARGING;
            return Action.CHARGE;
        }
        return Action.NONE;
    }

    /** Descarta a pressão atual: o soltar seguinte não gera ação. */
    public void cancel() {
        if (this.state != State.IDLE) this.state = State.SPENT;
    }

    /**
     * pressedAt is kept.
     */
    public void reset() { this.state = State.IDLE; this.recoveryDeferred = false; }

    public boolean active() { return this.state != State.IDLE; }

    /** Aceita modificadores só enquanto pressionada ou em carga, nunca depois de cancelada. */
    public boolean acceptsModifiers() { return this.state == State.PRESSED || this.state == State.CHARGING; }

    public int pressedAt() { return this.pressedAt; }
}
