/*
 * Runs one non-beam ultimate along its authored timeline, tick by tick. Each tick moves the
 * attacker and victim along family-specific paths placed relative to origin and axis, and passes
 * the timeline cues due by then to the Host. Callers must give tick rising elapsed values, because
 * repeats and earlier values are ignored. The execution closes on any cancel, on reaching the
 * duration, or on a recovery cue that arrives with no impact. Contact cues deal weighted shares of
 * total. The climax cue deals the rest, floored at zero. The position and axis accessors read the
 * same last-tick state that tick updates.
 */
package com.dragonminez.champions.combat;

import java.math.BigDecimal;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class ChampionsAuthoredUltimateExecution {
    /**
     * Callbacks through which the execution acts on the world; boolean results say whether a move
     * or a hit was accepted. The default overloads delegate: climax(boolean) forwards to climax(),
     * the DamageKind overload maps STRIKE to true, and the three-argument boolean overload falls
     * back to damage(amount,strike) without suppressKnockback.
     */
    public interface Host {
        boolean active();
        boolean moveAttacker(Vec3 desired);
        default boolean moveVictim(Vec3 desired){return true;}
        default void teleport(){}
        void phase(String id);
        default void climax(boolean damageAccepted){climax();}
        boolean damage(BigDecimal amount, boolean strike);
        default boolean damage(BigDecimal amount, boolean strike, boolean suppressKnockback){return damage(amount,strike);}
        default boolean damage(BigDecimal amount, ChampionsUltimateDefinition.DamageKind kind, boolean suppressKnockback){return damage(amount,kind==ChampionsUltimateDefinition.DamageKind.STRIKE,suppressKnockback);}
        void climax();
        void recover();
        void cancel(String reason);
    }

    private final ChampionsUltimateDefinition definition;
    private final Vec3 origin;
    private final Vec3 axis;
    private final BigDecimal total;
    private final ChampionsUltimateTimeline.Cursor cursor=new ChampionsUltimateTimeline.Cursor();
    /**
     * Starts at -1 so that a first tick at elapsed 0 passes the guard in tick; forwardAxis and
     * expectedVictimPosition also read it.
     */
    private int last=-1;
    /**
     * closed makes every later tick a no-op; recovered keeps the recovery cue from acting twice;
     * climax switches off the obstruction checks and victim choreography.
     */
    private boolean closed,recovered,climax;
    private boolean teleportStep;
    /**
     * Counts only contact damage the host accepted, so a refused hit is added to the climax
     * remainder instead.
     */
    private BigDecimal appliedDamage=BigDecimal.ZERO;

    public ChampionsAuthoredUltimateExecution(ChampionsUltimateDefinition definition, Vec3 origin, Vec3 axis, BigDecimal total){
        this.definition=Objects.requireNonNull(definition);
        if(definition.family()==ChampionsUltimateDefinition.Family.BEAM) throw new IllegalArgumentException("Beam uses its existing adapter");
        this.origin=Objects.requireNonNull(origin);
        this.axis=Objects.requireNonNull(axis);
        this.total=Objects.requireNonNull(total);
        // Rejects a negative total, origin or axis values that fail the finiteness check, and an
        // axis under the 1.0E-8 threshold.
        if(!Double.isFinite(origin.m_82556_()+axis.m_82556_())||axis.m_82556_()<1.0E-8||total.signum()<0) throw new IllegalArgumentException("Invalid execution state");
    }

    public void tick(int elapsed, Host host){
        Objects.requireNonNull(host);
        // Duplicate or out-of-order calls do nothing: after tick(5), another tick(5) or tick(4)
        // returns at once.
        if(closed||elapsed<=last||!host.active()) return;
        int previous=last;
        // Uses previous before last is overwritten, so the window is (previous, elapsed]. With
        // previous 3 and elapsed 6, a teleport cue at 4, 5 or 6 counts but one at 3 does not.
        teleportStep=definition.timeline().cues().stream().anyMatch(cue->cue.kind()==ChampionsUltimateTimeline.Kind.TELEPORT&&cue.tick()>previous&&cue.tick()<=elapsed);
        last=elapsed;
        // Negative elapsed also closes the execution, and last has already been set.
        if(elapsed<0||elapsed>=definition.timeline().duration()){
            closed=true;
            host.cancel("timeline_complete");
            return;
        }
        int recoveryTick=definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        boolean attackerChoreo=ChampionsWave3UltimateChoreography.isWave3(definition.family());
        boolean victimChoreo=!climax&&(definition.family()==ChampionsUltimateDefinition.Family.DRAGON_RUSH
                ||ChampionsWave2UltimateChoreography.movesVictim(definition.family(),elapsed)
                ||ChampionsWave3UltimateChoreography.movesVictim(definition.family(),elapsed));
        // The victim move is checked before the attacker move, so a blocked victim cancels with
        // its own reason.
        if(victimChoreo&&!host.moveVictim(victimPosition(elapsed))){
            closed=true;
            host.cancel("victim_path_obstructed");
            return;
        }
        // Before the climax, the attacker follows its path until the recovery tick, and a refused
        // move cancels the execution.
        if(!climax&&elapsed<recoveryTick&&!host.moveAttacker(attackerPosition(elapsed))){
            closed=true;
            host.cancel("path_obstructed");
            return;
        }
        // After the climax, wave-3 attackers keep moving and dragon rush victims keep moving
        // through tick 184, but refused moves are ignored here.
        if(climax&&attackerChoreo&&elapsed<recoveryTick) host.moveAttacker(attackerPosition(elapsed));
        if(climax&&definition.family()==ChampionsUltimateDefinition.Family.DRAGON_RUSH
                &&elapsed<=184) host.moveVictim(victimPosition(elapsed));
        cursor.advance(definition.timeline(),elapsed,cue->{
            // Checked again for each cue because an earlier cue in the same batch may already have
            // closed the execution.
            if(closed||!host.active()) return;
            if(cue.kind()==ChampionsUltimateTimeline.Kind.TELEPORT) host.teleport();
            else if(cue.kind()==ChampionsUltimateTimeline.Kind.CONTACT&&(definition.family()==ChampionsUltimateDefinition.Family.DRAGON_RUSH
                    ||ChampionsWave2UltimateChoreography.hasPhysicalContacts(definition.family())
                    ||ChampionsWave3UltimateChoreography.hasPhysicalContacts(definition.family()))){
                // Only families with physical contacts deal damage on CONTACT cues; for other
                // families these cues do nothing here.
                BigDecimal contact=contactDamage(cue.index());
                if(contact.signum()>0&&host.damage(contact,
                        definition.family()==ChampionsUltimateDefinition.Family.DRAGON_RUSH
                                ?ChampionsUltimateDefinition.DamageKind.STRIKE:ChampionsUltimateDefinition.DamageKind.STRIKE,true))
                    appliedDamage=appliedDamage.add(contact);
            }
            else if(cue.kind()==ChampionsUltimateTimeline.Kind.CLIMAX){
                // Example: with total 100 and accepted contacts of 30 and 25, the climax deals 45.
                // If accepted contacts reach 100 or more, it deals 0.
                BigDecimal finalDamage=total.subtract(appliedDamage).max(BigDecimal.ZERO);
                ChampionsUltimateDefinition.DamageKind finalKind=definition.family()==ChampionsUltimateDefinition.Family.BURST_RUSH
                        ?ChampionsUltimateDefinition.DamageKind.KI
                        :ChampionsWave3UltimateChoreography.isWave3(definition.family())
                        ?ChampionsWave3UltimateChoreography.finisherKind(definition.family()):definition.damageKind();
                boolean accepted=host.damage(finalDamage,finalKind,false);
                // Set even when the final hit was refused, so recovery still proceeds normally.
                climax=true;
                host.climax(accepted);
            } else if(cue.kind()==ChampionsUltimateTimeline.Kind.RECOVERY&&!recovered){
                recovered=true;
                // If recovery arrives before any climax, the execution cancels with
                // "missing_impact" instead of recovering.
                if(!climax){closed=true;host.cancel("missing_impact");} else host.recover();
            }
        });
        if(!closed&&host.active()) host.phase(phase(elapsed));
    }

    /**
     * Multiplies total by the family's weight for this contact: total 200 with weight 0.1 gives
     * 20.
     */
    private BigDecimal contactDamage(int index){
        if(definition.family()==ChampionsUltimateDefinition.Family.DRAGON_RUSH)
            return total.multiply(BigDecimal.valueOf(ChampionsDragonFistRework.contactWeight(index)));
        if(ChampionsWave3UltimateChoreography.isWave3(definition.family()))
            return total.multiply(BigDecimal.valueOf(ChampionsWave3UltimateChoreography.contactWeight(definition.family(),index)));
        return total.multiply(BigDecimal.valueOf(ChampionsWave2UltimateChoreography.contactWeight(definition.family(),index)));
    }

    /**
     * Checks dragon rush first, then wave 2, then wave 3. Any other family gets SPIRIT_DEPARTURE
     * before elapsed 16 and SPIRIT_CAST from then on.
     */
    public Vec3 attackerPosition(double elapsed){
        if(definition.family()==ChampionsUltimateDefinition.Family.DRAGON_RUSH)
            return ChampionsUltimateDefinition.relative(origin,axis,ChampionsUltimateDirection.dragonAttacker(elapsed));
        if(ChampionsWave2UltimateChoreography.isWave2(definition.family()))
            return ChampionsUltimateDefinition.relative(origin,axis,ChampionsWave2UltimateChoreography.attackerPosition(definition.family(),elapsed));
        if(ChampionsWave3UltimateChoreography.isWave3(definition.family()))
            return ChampionsUltimateDefinition.relative(origin,axis,ChampionsWave3UltimateChoreography.attackerPosition(definition.family(),elapsed));
        return ChampionsUltimateDefinition.relative(origin,axis,elapsed<16?ChampionsNextUltimateChoreography.SPIRIT_DEPARTURE:ChampionsNextUltimateChoreography.SPIRIT_CAST);
    }
    /**
     * Keeps the f_82479_ and f_82481_ parts of axis with zero between them, turns that by the
     * choreography direction at last, and falls back to (1,0,0) under the 1.0E-8 threshold.
     */
    public Vec3 forwardAxis(){
        Vec3 value=new Vec3(axis.f_82479_,0,axis.f_82481_);
        if(ChampionsWave2UltimateChoreography.isWave2(definition.family()))
            value=ChampionsUltimateDefinition.relative(Vec3.f_82478_,value,
                    ChampionsWave2UltimateChoreography.attackerDirection(definition.family(),last));
        else if(ChampionsWave3UltimateChoreography.isWave3(definition.family()))
            value=ChampionsUltimateDefinition.relative(Vec3.f_82478_,value,
                    ChampionsWave3UltimateChoreography.attackerDirection(definition.family(),Math.max(0,last)));
        return value.m_82556_()<1.0E-8?new Vec3(1,0,0):value.m_82541_();
    }
    public boolean isTeleportStep(){return teleportStep;}
    public Vec3 victimPosition(double elapsed){
        if(ChampionsWave2UltimateChoreography.isWave2(definition.family()))
            return ChampionsUltimateDefinition.relative(origin,axis,ChampionsWave2UltimateChoreography.victimPosition(definition.family(),elapsed));
        if(ChampionsWave3UltimateChoreography.isWave3(definition.family()))
            return ChampionsUltimateDefinition.relative(origin,axis,ChampionsWave3UltimateChoreography.victimPosition(definition.family(),elapsed));
        return ChampionsUltimateDefinition.relative(origin,axis,ChampionsUltimateDirection.dragonVictim(elapsed));
    }
    /**
     * Gives the choreographed victim spot at last, clamped to 0, when the victim is moving;
     * otherwise gives origin.
     */
    public Vec3 expectedVictimPosition(){return definition.family()==ChampionsUltimateDefinition.Family.DRAGON_RUSH
            ||ChampionsWave2UltimateChoreography.movesVictim(definition.family(),last)
            ||ChampionsWave3UltimateChoreography.movesVictim(definition.family(),last)
            ? victimPosition(Math.max(0,last)):origin;}

    /**
     * The checks run in order and the first match wins. A SPIRIT_BOMB at 240 before its climax
     * reports BOOST even after contact. With no CONTACT cue the minimum is Integer.MAX_VALUE, so
     * CONTACT is never reported.
     */
    private String phase(int elapsed){
        if(elapsed>=definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY)) return "RECOVERY";
        if(climax) return "IMPACT";
        if(definition.family()==ChampionsUltimateDefinition.Family.SPIRIT_BOMB&&elapsed>=234) return "BOOST";
        int contact=definition.timeline().cues().stream().filter(cue->cue.kind()==ChampionsUltimateTimeline.Kind.CONTACT)
                .mapToInt(ChampionsUltimateTimeline.Cue::tick).min().orElse(Integer.MAX_VALUE);
        if(elapsed>=contact) return "CONTACT";
        if(elapsed>=definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE)) return "RELEASE";
        if(elapsed>=definition.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE)) return "CHARGE";
        return "INTRO";
    }
}
