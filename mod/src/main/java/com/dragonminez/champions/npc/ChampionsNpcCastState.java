/*
 * Describes one skill cast by its start, release and end ticks, and turns an age in ticks into an
 * animation frame. Before release the frame climbs toward the skill's release frame; after release
 * it advances one frame per tick up to a cap. skillFor maps a ki technique prefix to its skill
 * number, or to the caller's fallback.
 */
package com.dragonminez.champions.npc;

/** Timing for ranged NPC skill casts and release frames. */
public record ChampionsNpcCastState(int skill, long startedAt, long releaseAt, long endsAt,
                                    boolean released) {
    public static final ChampionsNpcCastState IDLE = new ChampionsNpcCastState(0, 0L, 0L, 0L, false);

    public boolean active(double ageTicks) {
        // Only skills 1..21 count, and a cast is active from two ticks before startedAt until just
        // before endsAt.
        return skill > 0 && skill <= 21 && ageTicks >= startedAt - 2L && ageTicks < endsAt;
    }

    public double animationTick(double ageTicks) {
        double contact = releaseFrame(skill);
        // Before release the frame scales linearly from 0 to just under contact: skill 14 (contact
        // 22.5) halfway between start and release gives 11.25. max(1, ...) avoids dividing by zero
        // when release equals start.
        if (!released) return Math.max(0D, Math.min(contact - 0.05D,
                ((ageTicks - startedAt) / Math.max(1L, releaseAt - startedAt)) * contact));
        // Skills 4, 11, 13 and 19 have a short animation capped at 9.5 frames; all others stop at
        // 58.
        double max = skill == 4 || skill == 11 || skill == 13 || skill == 19 ? 9.5D : 58D;
        return Math.max(contact, Math.min(max, contact + ageTicks - releaseAt));
    }

    public static double releaseFrame(int skill) {
        return switch (skill) {
            case 4, 11, 13, 19 -> 5.0D;
            case 18 -> 38.333D;
            case 3, 15 -> 32.5D;
            case 14 -> 22.5D;
            default -> 36.666D;
        };
    }

    public static int skillFor(String prefix, int fallback) {
        if (prefix == null) return fallback;
        return switch (prefix) {
            case "ki.kameha" -> 1;
            case "ki.galick" -> 2;
            case "ki.makkako" -> 3;
            case "ki.masenko" -> 16;
            case "ki.bigbang" -> 17;
            case "ki.finalflash" -> 18;
            case "ki.kienzan" -> 14;
            case "ki.large_ball", "ki.supernova", "ki.genki_dama" -> 15;
            case "ki.barrage" -> 10;
            default -> fallback;
        };
    }
}
