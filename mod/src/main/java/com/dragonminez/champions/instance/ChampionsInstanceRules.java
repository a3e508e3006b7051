/*
 * Static checks that decide whether one instance membership can see or interact with another,
 * treating a null membership as GLOBAL. canSee lets a viewer see itself and lets administrative
 * viewers see everything, then decides by the target's mode, the viewer's mode and whether both
 * share a generation. canInteract refuses any pair that involves an OBSERVER or SHARED_VISUAL
 * member, and otherwise needs both sides to be GLOBAL or both to share a generation.
 */
package com.dragonminez.champions.instance;

public final class ChampionsInstanceRules {

    private ChampionsInstanceRules() {
    }

    public static boolean canSee(ChampionsInstanceMembership viewer, ChampionsInstanceMembership target, boolean self) {
        return canSee(viewer, target, self, false);
    }

    public static boolean canSee(ChampionsInstanceMembership viewer, ChampionsInstanceMembership target, boolean self, boolean administrativeViewer) {
        if (self) {
            return true;
        }
        viewer = viewer == null ? ChampionsInstanceMembership.GLOBAL : viewer;
        target = target == null ? ChampionsInstanceMembership.GLOBAL : target;
        if (administrativeViewer) {
            return true;
        }
        if (target.mode() == ChampionsInstanceMode.SHARED_VISUAL) return true;
        if (target.mode() == ChampionsInstanceMode.OBSERVER) return false;
        // A GLOBAL viewer sees only GLOBAL targets, so a GLOBAL viewer facing a PARTICIPANT target
        // gets false.
        if (viewer.mode() == ChampionsInstanceMode.GLOBAL) return target.mode() == ChampionsInstanceMode.GLOBAL;
        if (viewer.mode() != ChampionsInstanceMode.PARTICIPANT && viewer.mode() != ChampionsInstanceMode.OBSERVER) return false;
        // PARTICIPANT and OBSERVER viewers never see GLOBAL targets, only participants of their
        // own generation.
        return target.mode() == ChampionsInstanceMode.PARTICIPANT && viewer.sameGeneration(target);
    }

    public static boolean canInteract(ChampionsInstanceMembership source, ChampionsInstanceMembership target) {
        source = source == null ? ChampionsInstanceMembership.GLOBAL : source;
        target = target == null ? ChampionsInstanceMembership.GLOBAL : target;
        if (source.mode() == ChampionsInstanceMode.OBSERVER || target.mode() == ChampionsInstanceMode.OBSERVER) return false;
        if (source.mode() == ChampionsInstanceMode.SHARED_VISUAL || target.mode() == ChampionsInstanceMode.SHARED_VISUAL) return false;
        // GLOBAL never mixes with instanced members: a GLOBAL source and a PARTICIPANT target give
        // false.
        if (source.mode() == ChampionsInstanceMode.GLOBAL || target.mode() == ChampionsInstanceMode.GLOBAL) {
            return source.mode() == ChampionsInstanceMode.GLOBAL && target.mode() == ChampionsInstanceMode.GLOBAL;
        }
        // Both sides are PARTICIPANT at this point, so the generation match alone decides.
        return source.sameGeneration(target);
    }
}
