package com.dragonminez.champions.fusion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The pending fusion invites, kept in memory: one slot per target, one live invite per inviter,
 * and a cooldown between invites sent by the same player.
 */
public final class FusionInviteBook {
    public static final int TTL = 300;     // ticks an invite stays open
    public static final int SPAM = 30;     // ticks between two invites from the same player

    private final Map<UUID, Invite> byTarget = new HashMap<>();
    /**
     * Entries are removed only by forget() or clear().
     */
    private final Map<UUID, Long> lastSent = new HashMap<>();

    /** Tries to send an invite; any invite within the cooldown is refused, and a live invite to the target blocks a new one. */
    public Offer offer(final UUID from, final UUID to, final int type, final long now) {
        if (from.equals(to)) {
            return Offer.SELF;
        }

        final Long last = lastSent.get(from);
        if (last != null && now - last < SPAM) {
            return Offer.COOLDOWN;
        }

        final Invite cur = byTarget.get(to);
        if (cur != null && cur.alive(now)) {
            return cur.from().equals(from) ? Offer.ALREADY_SENT : Offer.TARGET_PENDING;
        }

        // One live invite per inviter.
        byTarget.values().removeIf(i -> i.from().equals(from));
        byTarget.put(to, new Invite(from, to, type, now));
        lastSent.put(from, now);

        return Offer.OK;
    }

    /** Removes the invite pending for that player and returns it if it was still alive. */
    public Invite answer(final UUID to, final long now) {
        // An expired invite is removed too, yet null is returned for it.
        final Invite i = byTarget.remove(to);
        return (i != null && i.alive(now)) ? i : null;
    }

    /** The live invite waiting for that player, or null. */
    public Invite pendingFor(final UUID to, final long now) {
        final Invite i = byTarget.get(to);
        return (i != null && i.alive(now)) ? i : null;
    }

    /** The live invite sent by that player, or null. */
    public Invite sentBy(final UUID from, final long now) {
        // offer() keeps at most one invite per inviter, so the first match is the only one.
        for (Invite i : byTarget.values()) {
            if (i.from().equals(from) && i.alive(now)) {
                return i;
            }
        }

        return null;
    }

    /** Removes and returns the invites that have run out. */
    public List<Invite> expire(final long now) {
        final List<Invite> out = new ArrayList<>();
        final Iterator<Invite> it = byTarget.values().iterator();
        while (it.hasNext()) {
            final Invite i = it.next();
            if (!i.alive(now)) {
                out.add(i);
                it.remove();
            }
        }

        return out;
    }

    /** Removes and returns every invite sent by or to that player. */
    public List<Invite> drop(final UUID player) {
        final List<Invite> out = new ArrayList<>();
        final Iterator<Invite> it = byTarget.values().iterator();
        while (it.hasNext()) {
            final Invite i = it.next();
            if (i.from().equals(player) || i.to().equals(player)) {
                out.add(i);
                it.remove();
            }
        }

        return out;
    }

    // Clears the player's invite cooldown.
    public void forget(final UUID player) {
        lastSent.remove(player);
    }

    public boolean isEmpty() {
        return byTarget.isEmpty();
    }

    public void clear() {
        byTarget.clear();
        lastSent.clear();
    }

    public enum Offer { OK, SELF, TARGET_PENDING, ALREADY_SENT, COOLDOWN }

    public record Invite(UUID from, UUID to, int type, long created) {
        public long expires() {
            // Created at 1000, the invite expires at 1300 and is alive through tick 1299.
            return created + TTL;
        }

        public boolean alive(final long now) {
            return now < expires();
        }

        public int ticksLeft(final long now) {
            // Clamped so an expired invite reports 0, not a negative count.
            return (int) Math.max(0, expires() - now);
        }
    }
}
