/*
 * Runs one non-beam ultimate along its authored timeline, one tick at a time, through a Host that
 * moves the fighters, applies damage, reports the phase and ends the move. Each tick first steers
 * the victim and the attacker, then advances a cue cursor. Contact cues pay weighted shares of the
 * total, and the climax cue pays whatever is left, so accepted hits add up to the total. A
 * recovery cue either recovers or cancels when no climax happened. Positions come from per-family
 * choreography placed relative to origin and axis, and divine scenes also drive an optional extra
 * act hit. The closed, climax and recovered flags only ever go from false to true.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.combat.ultimate.DanoDivino;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.world.phys.Vec3;

public final class ChampionsAuthoredUltimateExecution {
    /**
     * Callbacks the execution drives. The kind-taking damage overload maps STRIKE to dash=true and
     * calls the three-argument form, which by default drops collisionSafe and calls the
     * two-argument form, so an implementer needs only the abstract methods. A false result from
     * damage means the amount is not counted as applied. A false result from a move can cancel the
     * move, depending on where tick calls it.
     */
    public interface Host {
        boolean active();
        boolean moveAttacker(Vec3 position);
        default boolean moveVictim(Vec3 position) { return true; }
        default void teleport() {}
        boolean damage(BigDecimal amount, boolean dash);
        default boolean damage(BigDecimal amount, boolean dash, boolean collisionSafe) {
            return damage(amount, dash);
        }
        default boolean damage(BigDecimal amount, ChampionsUltimateDefinition.DamageKind kind, boolean collisionSafe) {
            return damage(amount, kind == ChampionsUltimateDefinition.DamageKind.STRIKE, collisionSafe);
        }
        void phase(String phase);
        default void climax(boolean damaged) { climax(); }
        void climax();
        void recover();
        void cancel(String reason);
    }

    private final ChampionsUltimateDefinition definition;
    private final Vec3 origin;
    private final Vec3 axis;
    private final BigDecimal total;
    /**
     * Consumes timeline cues up to a given tick. comecarEm advances it with an empty callback, so
     * cues skipped by a late start never run.
     */
    private final ChampionsUltimateTimeline.Cursor cursor = new ChampionsUltimateTimeline.Cursor();
    /**
     * The last tick processed, or -1 before any tick. tick ignores any elapsed at or below it,
     * which drops repeated or out-of-order ticks.
     */
    private int last = -1;
    private boolean closed;
    private boolean recovered;
    private boolean climax;
    private boolean teleportStep;
    /**
     * Set by comecarEm so that the first tick after a late start reports a teleport step. It is
     * cleared on the next tick.
     */
    private boolean corte;
    /**
     * The sum of the amounts the host accepted, across contacts, climax, the extra act and
     * pay-on-cancel.
     */
    private BigDecimal appliedDamage = BigDecimal.ZERO;
    private final CenaDivina divina;
    /**
     * The extra act damage armed through armarExtraAto. It stays zero until armed, and zero is
     * never paid.
     */
    private BigDecimal atoExtra = BigDecimal.ZERO;
    private boolean atoPago;
    /**
     * The last victim position the host accepted after the climax in a divine scene.
     */
    private Vec3 vitimaUltima;
    /**
     * Once set, the victim is pinned here instead of following its path.
     */
    private Vec3 vitimaParada;

    public ChampionsAuthoredUltimateExecution(ChampionsUltimateDefinition definition,
                                              Vec3 origin, Vec3 axis, BigDecimal total) {
        this.definition = Objects.requireNonNull(definition);
        if (definition.family() == ChampionsUltimateDefinition.Family.BEAM) {
            throw new IllegalArgumentException("Beam uses its existing adapter");
        }
        this.origin = Objects.requireNonNull(origin);
        this.axis = Objects.requireNonNull(axis);
        this.total = Objects.requireNonNull(total);
        // Only divine families get a scene; divina stays null for all others, and that null
        // selects the non-divine branches throughout.
        this.divina = ChampionsUltimateDefinition.isDivina(definition.family())
                ? CenasDivinas.de(definition) : null;
        // Rejects non-finite origin or axis values, an axis whose m_82556_ is below 1.0E-8, and a
        // negative total. A zero total is allowed: contacts then pay nothing and are skipped, and
        // the climax pays zero.
        if (!Double.isFinite(origin.m_82556_() + axis.m_82556_())
                || axis.m_82556_() < 1.0E-8 || total.signum() < 0) {
            throw new IllegalArgumentException("Invalid execution state");
        }
    }

    /** Entra tarde: avanca o cursor ate agora sem disparar os cues passados. */
    public void comecarEm(int t) {
        // Only works before the first tick and for t > 0. The target is clamped to the duration.
        // For example, t=50 with a duration of 300 sets last to 49, so tick(50) is the first tick
        // processed.
        if (last >= 0 || t <= 0) return;
        last = Math.min(t, definition.timeline().duration()) - 1;
        cursor.advance(definition.timeline(), last, c -> {});
        corte = true;
    }

    public void tick(int elapsed, Host host) {
        Objects.requireNonNull(host);
        if (closed || elapsed <= last || !host.active()) return;
        int previous = last;
        // Checks for teleport cues in the window (previous, elapsed]. For example, previous 10,
        // elapsed 13 and a cue at 12 gives true. A pending late start also forces true.
        teleportStep = definition.timeline().cues().stream().anyMatch(c ->
                c.kind() == ChampionsUltimateTimeline.Kind.TELEPORT
                        && c.tick() > previous && c.tick() <= elapsed) || corte;
        corte = false;
        last = elapsed;
        // Reaching the duration closes the move without paying any remaining damage, unlike the
        // obstruction cancels below.
        if (elapsed < 0 || elapsed >= definition.timeline().duration()) {
            closed = true;
            host.cancel("timeline_complete");
            return;
        }
        int recovery = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        boolean wave3 = ChampionsWave3UltimateChoreography.isWave3(definition.family());
        // Before the climax, DRAGON_RUSH moves the victim every tick, and other families move it
        // only on ticks their choreography marks. If the host refuses the step, the remaining
        // damage may be paid before the cancel.
        if (!climax && (definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                || ChampionsWave2UltimateChoreography.movesVictim(definition.family(), elapsed)
                || movesVictimWave3(elapsed))
                && !host.moveVictim(victimPosition(elapsed))) {
            // Runs before cancel, so the host sees any final damage and the climax report before
            // the cancel reason.
            pagarAoCancelar(host, "victim_path_obstructed");
            closed = true;
            host.cancel("victim_path_obstructed");
            return;
        }
        // The attacker follows its path only before the climax and before the recovery tick; a
        // refusal cancels the move the same way a victim refusal does.
        if (!climax && elapsed < recovery && !host.moveAttacker(attackerPosition(elapsed))) {
            pagarAoCancelar(host, "path_obstructed");
            closed = true;
            host.cancel("path_obstructed");
            return;
        }
        // Depois do climax, a Onda 3 segue movendo o atacante sem cancelar se o passo for recusado.
        if (wave3 && climax && elapsed < recovery) {
            host.moveAttacker(attackerPosition(elapsed));
        }
        // DRAGON_RUSH keeps carrying the victim after the climax up to tick 184, and ignores
        // refusals.
        if (climax && definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH && elapsed <= 184) {
            host.moveVictim(victimPosition(elapsed));
        }

        if (climax && divina != null && divina.vitimaDepoisDoClimax()
                && elapsed < recovery && host.active()) {
            // If the refusal happens before any step was accepted, vitimaUltima is still null, so
            // nothing is pinned and the path is tried again next tick.
            Vec3 alvo = vitimaParada == null ? victimPosition(elapsed) : vitimaParada;
            if (host.moveVictim(alvo)) {
                vitimaUltima = alvo;
            } else if (vitimaParada == null) {
                // Passo recusado: a vitima fica parada no ultimo ponto aceito.
                vitimaParada = vitimaUltima;
            }
        }

        // Each cue re-checks closed and active, because an earlier cue in the same tick, or the
        // host itself, may have ended the move.
        cursor.advance(definition.timeline(), elapsed, cue -> {
            if (closed || !host.active()) return;
            if (cue.kind() == ChampionsUltimateTimeline.Kind.TELEPORT) {
                host.teleport();
            } else if (cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT
                    && (definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                    || ChampionsWave2UltimateChoreography.hasPhysicalContacts(definition.family())
                    || (divina != null ? divina.temContatos()
                    : ChampionsWave3UltimateChoreography.hasPhysicalContacts(definition.family())))) {
                // A non-positive share is skipped without calling the host, and only accepted
                // shares count toward the climax remainder.
                BigDecimal amount = contactDamage(cue.index());
                if (amount.signum() > 0 && host.damage(amount,
                        definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                                ? ChampionsUltimateDefinition.DamageKind.STRIKE
                                : ChampionsUltimateDefinition.DamageKind.STRIKE, true)) {
                    appliedDamage = appliedDamage.add(amount);
                }
            } else if (cue.kind() == ChampionsUltimateTimeline.Kind.CLIMAX) {
                // O climax paga o que falta do total depois dos contatos.
                BigDecimal amount = total.subtract(appliedDamage).max(BigDecimal.ZERO);
                ChampionsUltimateDefinition.DamageKind kindFinal = finalKind();
                boolean damaged = forte(() -> host.damage(amount, kindFinal, false));
                if (damaged) {
                    appliedDamage = appliedDamage.add(amount);
                }
                // The climax is marked even when the host refuses the damage, so victim and
                // attacker movement switch to their post-climax rules.
                climax = true;
                host.climax(damaged);
            } else if (cue.kind() == ChampionsUltimateTimeline.Kind.RECOVERY && !recovered) {
                recovered = true;
                // A recovery reached without a climax cancels as missing_impact; each case runs at
                // most once.
                if (!climax) { closed = true; host.cancel("missing_impact"); }
                else host.recover();
            }
        });
        if (!closed && climax && divina != null && !atoPago
                && atoExtra.signum() > 0 && elapsed >= divina.atoBatida() && host.active()) {
            // Marked paid before the hit, so a refused extra act is not tried again on later
            // ticks.
            atoPago = true;
            if (forte(() -> host.damage(atoExtra, finalKind(), false))) {
                appliedDamage = appliedDamage.add(atoExtra);
            }
        }
        // Sent last so the reported phase already reflects a climax or recovery from this tick.
        if (!closed && host.active()) host.phase(phase(elapsed));
    }

    /**
     * Antes de cancelar sem climax, paga o dano restante quando a configuracao pede
     * e marca o climax.
     */
    private void pagarAoCancelar(Host host, String reason) {
        // Does nothing after a climax, when the config switch is off, or when nothing remains; in
        // that last case the climax stays unmarked. Otherwise it marks the climax even if the host
        // refuses the hit, and tells the host whether any damage at all has landed, not just this
        // hit.
        if (climax || !ChampionsCinematicService.ultimatePayOnCancel()) return;
        BigDecimal amount = total.subtract(appliedDamage).max(BigDecimal.ZERO);
        if (amount.signum() <= 0) return;
        ChampionsUltimateDefinition.DamageKind kind = finalKind(); // mesmo tipo do climax normal
        if (forte(() -> host.damage(amount, kind, false))) {
            appliedDamage = appliedDamage.add(amount);
        }
        climax = true;
        host.climax(appliedDamage.signum() > 0);
    }

    /** Cenas divinas: dano com enfase. Demais cenas: o golpe direto. */
    private boolean forte(BooleanSupplier golpe) {
        return divina != null ? DanoDivino.comEnfase(golpe) : golpe.getAsBoolean();
    }

    /** Arma o dano extra do ato enquanto a batida ainda nao passou; recusa valores nao positivos. */
    public boolean armarExtraAto(BigDecimal extra) {
        // Arming again before the beat replaces the earlier value. For example, with a beat of
        // 120, arming at last=119 succeeds and tick(120) pays it, while arming at last=120 is
        // refused.
        if (divina == null || closed || atoPago || extra == null || extra.signum() <= 0) return false;
        if (last >= divina.atoBatida()) return false;
        atoExtra = extra;
        return true;
    }

    public BigDecimal total() { return total; }
    public BigDecimal applied() { return appliedDamage; }
    public BigDecimal atoExtra() { return atoExtra; }
    public boolean atoPago() { return atoPago; }
    public CenaDivina divina() { return divina; }

    private ChampionsUltimateDefinition.DamageKind finalKind() {
        // Precedence is BURST_RUSH always KI, then the divine scene's kind, then the wave-3
        // finisher kind, then the definition's own kind.
        if (definition.family() == ChampionsUltimateDefinition.Family.BURST_RUSH) {
            return ChampionsUltimateDefinition.DamageKind.KI;
        }
        if (divina != null) return divina.tipoFinal();
        if (ChampionsWave3UltimateChoreography.isWave3(definition.family())) {
            return ChampionsWave3UltimateChoreography.finisherKind(definition.family());
        }
        return definition.damageKind();
    }

    private boolean movesVictimWave3(double t) {
        // Divine scenes replace the wave-3 victim-movement rule.
        return divina != null ? divina.moveVitima(t)
                : ChampionsWave3UltimateChoreography.movesVictim(definition.family(), t);
    }

    private BigDecimal contactDamage(int index) {
        // Each contact pays total times a per-index weight taken from the family's table, with
        // wave 2 as the fallback. For example, weight 0.1 on a total of 1000 gives 100.
        if (definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            return total.multiply(BigDecimal.valueOf(ChampionsDragonFistRework.contactWeight(index)));
        }
        if (divina != null) return total.multiply(BigDecimal.valueOf(divina.pesoContato(index)));
        if (ChampionsWave3UltimateChoreography.isWave3(definition.family())) {
            return total.multiply(BigDecimal.valueOf(
                    ChampionsWave3UltimateChoreography.contactWeight(definition.family(), index)));
        }
        return total.multiply(BigDecimal.valueOf(
                ChampionsWave2UltimateChoreography.contactWeight(definition.family(), index)));
    }

    public Vec3 attackerPosition(double time) {
        // Precedence is DRAGON_RUSH, wave 2, divine, wave 3, and finally two fixed spirit points
        // that switch at time 16. Only the divine branch replaces a non-finite time with 0.
        if (definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            return ChampionsUltimateDefinition.relative(origin, axis,
                    ChampionsUltimateDirection.dragonAttacker(time));
        }
        if (ChampionsWave2UltimateChoreography.isWave2(definition.family())) {
            return ChampionsUltimateDefinition.relative(origin, axis,
                    ChampionsWave2UltimateChoreography.attackerPosition(definition.family(), time));
        }
        if (divina != null) {
            return ChampionsUltimateDefinition.relative(origin, axis,
                    divina.atacante(Double.isFinite(time) ? time : 0));
        }
        if (ChampionsWave3UltimateChoreography.isWave3(definition.family())) {
            return ChampionsUltimateDefinition.relative(origin, axis,
                    ChampionsWave3UltimateChoreography.attackerPosition(definition.family(), time));
        }
        return ChampionsUltimateDefinition.relative(origin, axis,
                time < 16.0 ? ChampionsNextUltimateChoreography.SPIRIT_DEPARTURE
                        : ChampionsNextUltimateChoreography.SPIRIT_CAST);
    }

    /** Direcao horizontal e normalizada para onde o atacante olha no tick atual. */
    public Vec3 forwardAxis() {
        // Drops the vertical part of axis, then rotates it by the choreography's direction at the
        // last processed tick. The result is replaced by (1,0,0) when m_82556_ falls below 1.0E-8.
        Vec3 forward = new Vec3(axis.f_82479_, 0.0, axis.f_82481_);
        if (ChampionsWave2UltimateChoreography.isWave2(definition.family())) {
            forward = ChampionsUltimateDefinition.relative(Vec3.f_82478_, forward,
                    ChampionsWave2UltimateChoreography.attackerDirection(
                            definition.family(), last));
        } else if (divina != null) {
            // `last` comeca em -1 antes do primeiro tick; por isso o clamp.
            forward = ChampionsUltimateDefinition.relative(Vec3.f_82478_, forward,
                    divina.direcaoAtacante(Math.max(0, last)));
        } else if (ChampionsWave3UltimateChoreography.isWave3(definition.family())) {
            forward = ChampionsUltimateDefinition.relative(Vec3.f_82478_, forward,
                    ChampionsWave3UltimateChoreography.attackerDirection(
                            definition.family(), Math.max(0, last)));
        }
        return forward.m_82556_() < 1.0E-8 ? new Vec3(1.0, 0.0, 0.0) : forward.m_82541_();
    }

    /** True no tick que passou por um cue de teleporte ou logo apos um inicio tardio. */
    public boolean isTeleportStep() { return teleportStep; }

    public Vec3 victimPosition(double time) {
        // Any family not matched here, DRAGON_RUSH included, uses the dragon victim path.
        if (ChampionsWave2UltimateChoreography.isWave2(definition.family())) {
            return ChampionsUltimateDefinition.relative(origin, axis,
                    ChampionsWave2UltimateChoreography.victimPosition(definition.family(), time));
        }
        if (divina != null) {
            return ChampionsUltimateDefinition.relative(origin, axis, divina.vitima(
                    Double.isFinite(time) ? time : 0));
        }
        if (ChampionsWave3UltimateChoreography.isWave3(definition.family())) {
            return ChampionsUltimateDefinition.relative(origin, axis,
                    ChampionsWave3UltimateChoreography.victimPosition(definition.family(), time));
        }
        return ChampionsUltimateDefinition.relative(origin, axis,
                ChampionsUltimateDirection.dragonVictim(time));
    }

    /**
     * Posicao esperada da vitima no cursor atual: o ultimo ponto aceito depois do climax,
     * a origem quando a cena nao move a vitima, ou a trajetoria no tick atual.
     */
    public Vec3 expectedVictimPosition() {
        // Before the first tick, last is -1, which is what the movement checks receive; only the
        // path lookup clamps it to 0.
        if (vitimaUltima != null && climax) return vitimaUltima;
        if (definition.family() != ChampionsUltimateDefinition.Family.DRAGON_RUSH
                && !ChampionsWave2UltimateChoreography.movesVictim(definition.family(), last)
                && !movesVictimWave3(last)) {
            return origin;
        }
        return victimPosition(Math.max(0, last));
    }

    private String phase(int time) {
        // Checks run in this order, from latest phase to earliest. BOOST applies only to
        // SPIRIT_BOMB from tick 234. With no contact cues the minimum is Integer.MAX_VALUE, so
        // CONTACT is never reported.
        if (time >= definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY)) return "RECOVERY";
        if (climax) return "IMPACT";
        if (definition.family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB && time >= 234) return "BOOST";
        int contact = definition.timeline().cues().stream()
                .filter(c -> c.kind() == ChampionsUltimateTimeline.Kind.CONTACT)
                .mapToInt(ChampionsUltimateTimeline.Cue::tick).min().orElse(Integer.MAX_VALUE);
        if (time >= contact) return "CONTACT";
        if (time >= definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE)) return "RELEASE";
        if (time >= definition.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE)) return "CHARGE";
        return "INTRO";
    }
}
