/*
 * Gives client-created entities ids from an atomic counter, counting down from -1,000,000,000 to
 * Integer.MIN_VALUE + 1 and then restarting at the first value.
 */
package com.dragonminez.champions.client;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

public final class ClientOnlyEntityIds {
    private static final int FIRST = -1_000_000_000;
    private static final AtomicInteger NEXT = new AtomicInteger(FIRST);

    private ClientOnlyEntityIds() {
    }

    public static int next() { return NEXT.getAndUpdate(id -> id <= Integer.MIN_VALUE + 1 ? FIRST : id - 1); }
    public static <T extends Entity> T assign(T body) { body.m_20234_(next()); return body; }
}
