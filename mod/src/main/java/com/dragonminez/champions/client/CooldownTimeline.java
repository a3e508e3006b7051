package com.dragonminez.champions.client;

/** Predicts remaining cooldown ticks on the client from the last authoritative value. */
public final class CooldownTimeline {
    private CooldownTimeline(){}

    public static long deadline(long clientTick, int remaining){
        // Remaining is clamped to 0..72000 ticks before it is added.
        return clientTick+Math.max(0,Math.min(72_000,remaining));
    }

    public static int remaining(long deadline,long clientTick,long lastAuthority,int maximum){
        int projected=(int)Math.max(0,Math.min(maximum,deadline-clientTick));
        // Within 100 ticks of the last server value, at least 1 is shown, so the cooldown does not
        // read as finished early.
        return Math.max(clientTick-lastAuthority<=100?1:0,projected);
    }
}
