package com.dragonminez.champions.combat;

import java.util.UUID;

/** Five-bar battle meter whose full charge can be reserved and committed for an ultimate. */
public final class ChampionsBattleMeter {
    public static final int BARS=5,POINTS_PER_BAR=100,MAXIMUM=500;
    /**
     * Long.MIN_VALUE means no gain yet and no penalty. Any setPoints call clears refundableCommit,
     * which ends the one-time rollback.
     */
    private int points;private long lastGain=Long.MIN_VALUE,gainPenaltyUntil=Long.MIN_VALUE;private UUID reservation,refundableCommit;
    public int points(){return points;}public int bars(){return points/POINTS_PER_BAR;}public boolean reserved(){return reservation!=null;}
    /** Sets the points directly; refused while reserved or out of range. */
    public boolean setPoints(int value){if(reserved()||value<0||value>MAXIMUM)return false;points=value;refundableCommit=null;return true;}

    /** Adds points clamped to the meter range, under the same rules as setPoints. */
    public boolean addPoints(int amount){long value=(long)points+amount;return setPoints((int)Math.max(0L,Math.min(MAXIMUM,value)));}

    /** Removes the given points only if that many are available. */
    public boolean tryConsumePoints(int amount){return amount>=0&&amount<=points&&setPoints(points-amount);}
    /**
     * Bars are clamped to 0..5. At five bars, damage is x1.75 and speed is x1.40.
     */
    public static double damageMultiplier(int bars){return 1+0.15*clampBars(bars);}public static double speedMultiplier(int bars){return 1+0.08*clampBars(bars);}private static int clampBars(int bars){return Math.max(0,Math.min(BARS,bars));}

    public boolean gain(int requested,long tick){
        // A gain within 5 ticks after the last one is refused. A tick earlier than lastGain is not
        // throttled.
        if(requested<=0||(lastGain!=Long.MIN_VALUE&&tick>=lastGain&&tick-lastGain<5))return false;
        // Each gain is capped at 20, and during the penalty it is quartered with a minimum of 1.
        // For example, a request of 60 gives 20, or 15 under penalty. On a full meter this returns
        // false but still records lastGain.
        int before=points;int capped=Math.min(20,tick<gainPenaltyUntil?Math.max(1,requested/4):requested);
        points=Math.min(MAXIMUM,points+capped);lastGain=tick;return points!=before;
    }
    /**
     * Returns -1 when an ultimate cannot fire, 0 for a normal spend while reserved, and otherwise
     * the whole bars spent. For example, 370 points spends 3 bars, keeps 70, and starts a 40-tick
     * gain penalty.
     */
    public int spend(boolean ultimate,long tick){
        if(reservation!=null)return ultimate?-1:0;int stocks=bars();if(ultimate&&stocks<BARS)return-1;
        if(stocks>0){points-=stocks*POINTS_PER_BAR;gainPenaltyUntil=tick+40;}return stocks;
    }

    /** Reserves full Ki without spending it; caller must later commit or release this exact id. */
    public boolean reserve(UUID id){if(id==null||bars()<BARS)return false;if(reservation!=null)return reservation.equals(id);reservation=id;return true;}

    /** Spends all bars for the reserved id and remembers it so the spend can be rolled back once. */
    public boolean commit(UUID id,long tick){if(id==null||!id.equals(reservation)||bars()<BARS)return false;reservation=null;boolean consumed=spend(true,tick)==BARS;if(consumed)refundableCommit=id;return consumed;}
    /**
     * An id that does not match the reservation is ignored.
     */
    public void release(UUID id){if(id!=null&&id.equals(reservation))reservation=null;}

    /** Refills the meter once for the last committed id. */
    public boolean rollbackCommitted(UUID id){if(id==null||!id.equals(refundableCommit))return false;refundableCommit=null;points=MAXIMUM;return true;}
}
