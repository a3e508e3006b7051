/*
 * Decides whether two fusion members form a valid pair.
 */
package com.dragonminez.champions.fusion;

import java.util.UUID;

public final class FusionRolePolicy {

    private FusionRolePolicy() {}

    public record Member(UUID id, UUID partner, boolean fused, boolean leader, boolean available) {}

    /**
     * Both must be present, distinct, available and fused, exactly one must lead, and each must
     * name the other as partner.
     */
    public static boolean paired(Member a, Member b) {
        return a != null
                && b != null
                && a.id() != null
                && b.id() != null
                && !a.id().equals(b.id())
                && a.available()
                && b.available()
                && a.fused()
                && b.fused()
                && a.leader() != b.leader()
                && a.id().equals(b.partner())
                && b.id().equals(a.partner());
    }
}
