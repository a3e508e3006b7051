/*
 * Runs one fight's stage changes as a small state machine over the stage list held by its
 * `TrocaPalcoRegras`. While idle it waits for the next stage's trigger. It then announces the
 * change, waits out the warning, moves `indice` to the target partway through the transition, and
 * returns to idle when the transition ends. Each `passo` call reports what happened as `Evento`s
 * stamped with the scheduled instant rather than the call time. Separately it tracks which entity
 * ids were already brought to the current stage and which still need moving, a record cleared on
 * every teleport.
 */
package com.dragonminez.champions.sagamotor.logica;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class TrocaPalcoPlano {
    public enum Etapa {PARADO, AVISO, TRANSICAO}
    public enum Tipo {AVISO, TRANSICAO, TELEPORTE, CHEGOU}

    /**
     * `ms` is the scheduled instant of the step, not the `now` of the call. `seq` is bumped once
     * when a warning starts and is shared by that change's later events.
     */
    public record Evento(Tipo tipo, int indice, long ms, int seq) {
    }

    public record Contexto(boolean emCena, boolean ultimate, int fase,
                           double progresso, long tempoLutaMs, Set<String> cenasAcabadas) {
    }

    private final TrocaPalcoRegras regras;
    private int indice;
    private int alvo = -1;
    private int seq;
    private TrocaPalcoPlano.Etapa etapa = TrocaPalcoPlano.Etapa.PARADO;
    private long etapaDesde;
    /**
     * `Long.MIN_VALUE` means no ultimate wait is running.
     */
    private long esperandoDesde = Long.MIN_VALUE;
    /**
     * Stays `Long.MIN_VALUE` until the first teleport.
     */
    private long trocouEm = Long.MIN_VALUE;
    private boolean teleportou;
    /**
     * `levados` holds ids already placed on the current stage, and `pendentes` holds ids still
     * waiting to be moved there.
     */
    private final Set<UUID> levados = new HashSet();
    private final Set<UUID> pendentes = new HashSet();

    public TrocaPalcoPlano(TrocaPalcoRegras regras) {
        this.regras = regras;
    }

    public TrocaPalcoRegras regras() {
        return this.regras;
    }

    public int indice() {
        return this.indice;
    }

    public int alvo() {
        return this.alvo;
    }

    public TrocaPalcoPlano.Etapa etapa() {
        return this.etapa;
    }

    public int seq() {
        return this.seq;
    }

    public TrocaPalcoRegras.Palco atual() {
        return this.regras.palcos.get(this.indice);
    }

    public TrocaPalcoRegras.Palco destino() {
        return this.alvo < 0 ? null : this.regras.palcos.get(this.alvo);
    }

    public boolean teleportou() {
        return this.teleportou;
    }

    public long trocouEm() {
        return this.trocouEm;
    }

    public boolean ocupado() {
        return this.etapa != TrocaPalcoPlano.Etapa.PARADO;
    }

    public boolean segura() {
        return this.etapa == TrocaPalcoPlano.Etapa.TRANSICAO;
    }

    public long desdeMs() {
        return this.etapaDesde;
    }

    /**
     * Returns the internal set itself, so callers see later changes and their changes affect this
     * plan.
     */
    public Set<UUID> pendentes() {
        return this.pendentes;
    }

    /**
     * `NENHUM` never fires, so the plan cannot advance past a stage whose successor has no
     * trigger. The 1e-9 slack lets progress that falls just short by rounding still count. For
     * `TEMPO`, `tempoS` 2.5 means 2500 ms of fight time. `CENA` with a null set is false.
     */
    boolean gatilhoVale(TrocaPalcoRegras.Palco p, TrocaPalcoPlano.Contexto c) {
        TrocaPalcoRegras.Gatilho gatilho = p.gatilho();
        return switch(gatilho) {
            case NENHUM -> false;
            case FASE -> c.fase() >= p.fase();
            case PROGRESSO -> c.progresso() >= p.progresso() - 1.0E-9;
            case TEMPO -> c.tempoLutaMs() >= Math.round(p.tempoS() * 1000.0);
            case CENA -> c.cenasAcabadas() != null && c.cenasAcabadas().contains(p.cena());
        };
    }

    /**
     * Each inner step returns true only when it emitted an event, so the loop stops at the first
     * step with nothing to do. With `avisoS` 0 and `now` past the whole transition, one call
     * returns `AVISO`, `TRANSICAO`, `TELEPORTE` and `CHEGOU`.
     */
    public List<TrocaPalcoPlano.Evento> passo(long now, TrocaPalcoPlano.Contexto c) {
        List<TrocaPalcoPlano.Evento> out = new ArrayList(2);

        // avanca no maximo 4 etapas por chamada
        for(int i = 0; i < 4 && this.passo(now, c, out); ++i) {
        }

        return out;
    }

    private boolean passo(long now, TrocaPalcoPlano.Contexto c, List<TrocaPalcoPlano.Evento> out) {
        TrocaPalcoRegras.Transicao tr;
        long troca;
        long fim;
        // Ordinals 0, 1 and 2 are `PARADO`, `AVISO` and `TRANSICAO`.
        switch(this.etapa.ordinal()) {
            case 0:
                if (this.indice + 1 >= this.regras.palcos.size()) {
                    return false;
                } else if (!this.gatilhoVale(this.regras.palcos.get(this.indice + 1), c)) {
                    // A trigger that stops holding also resets any ultimate wait already running.
                    this.esperandoDesde = Long.MIN_VALUE;
                    return false;
                } else if (c.emCena()) {
                    return false;
                } else {
                    // An ultimate delays the start by at most `esperaMaxS`. With 20, the change
                    // starts 20000 ms after the first step that saw both the trigger and the
                    // ultimate.
                    if (c.ultimate()) {
                        if (this.esperandoDesde == Long.MIN_VALUE) {
                            this.esperandoDesde = now;
                        }

                        if (now - this.esperandoDesde < Math.round(this.regras.esperaMaxS * 1000.0)) {
                            return false;
                        }
                    }

                    this.esperandoDesde = Long.MIN_VALUE;
                    this.alvo = this.indice + 1;
                    ++this.seq;
                    this.teleportou = false;
                    this.etapa = TrocaPalcoPlano.Etapa.AVISO;
                    this.etapaDesde = now;
                    out.add(new TrocaPalcoPlano.Evento(TrocaPalcoPlano.Tipo.AVISO, this.alvo, now, this.seq));
                    return true;
                }
            case 1:
                tr = this.destino().transicao();
                // Counting from `etapaDesde` rather than `now` keeps the schedule independent of
                // how often `passo` is called.
                fim = this.etapaDesde + tr.avisoMs();
                if (now < fim) {
                    return false;
                }

                this.etapa = TrocaPalcoPlano.Etapa.TRANSICAO;
                this.etapaDesde = fim;
                out.add(new TrocaPalcoPlano.Evento(TrocaPalcoPlano.Tipo.TRANSICAO, this.alvo, fim, this.seq));
                return true;
            case 2:
                tr = this.destino().transicao();
                // With `durS` 3.0 and `trocaEm` 0.5, the teleport comes 1500 ms and the arrival
                // 3000 ms after the transition began.
                troca = this.etapaDesde + tr.trocaMs();
                fim = this.etapaDesde + tr.durMs();
                if (!this.teleportou && now >= troca) {
                    this.teleportou = true;
                    // `indice` changes here, so `atual()` already returns the new stage during the
                    // second half of the transition.
                    this.indice = this.alvo;
                    this.trocouEm = troca;
                    // Clearing `levados` makes every entity count as not yet brought to the new
                    // stage.
                    this.levados.clear();
                    out.add(new TrocaPalcoPlano.Evento(TrocaPalcoPlano.Tipo.TELEPORTE, this.alvo, troca, this.seq));
                    return true;
                } else if (this.teleportou && now >= fim) {
                    this.etapa = TrocaPalcoPlano.Etapa.PARADO;
                    this.etapaDesde = fim;
                    int destino = this.alvo;
                    // After arrival `destino()` returns null until the next warning.
                    this.alvo = -1;
                    out.add(new TrocaPalcoPlano.Evento(TrocaPalcoPlano.Tipo.CHEGOU, destino, fim, this.seq));
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Forces the plan idle and jumps straight to any pending target. It emits no event and leaves
     * `seq`, `levados` and `pendentes` untouched.
     */
    public void pular() {
        if (this.alvo >= 0) {
            this.indice = this.alvo;
        }

        this.alvo = -1;
        this.etapa = TrocaPalcoPlano.Etapa.PARADO;
        this.teleportou = false;
    }

    public void levou(UUID id) {
        this.levados.add(id);
        this.pendentes.remove(id);
    }

    public void pendente(UUID id) {
        // Ids already brought to this stage are never marked pending again.
        if (!this.levados.contains(id)) {
            this.pendentes.add(id);
        }

    }

    public void saiu(UUID id) {
        this.levados.remove(id);
        this.pendentes.remove(id);
    }

    public boolean foiLevado(UUID id) {
        return this.levados.contains(id);
    }

    /**
     * On the first stage, and before the teleport of a running transition, nothing is moved.
     * Otherwise an id within `raio` counts as brought and returns false, while one farther away is
     * marked pending and returns true. For example, with `raio` 24, distance 30 returns true and
     * distance 10 returns false.
     */
    public boolean precisaRecolocar(UUID id, double distancia) {
        if (this.indice != 0 || this.etapa == TrocaPalcoPlano.Etapa.TRANSICAO && this.teleportou) {
            if (this.etapa == TrocaPalcoPlano.Etapa.TRANSICAO && !this.teleportou) {
                return false;
            } else if (distancia <= this.regras.raio) {
                this.levados.add(id);
                this.pendentes.remove(id);
                return false;
            } else {
                this.pendentes.add(id);
                return true;
            }
        } else {
            return false;
        }
    }
}
