/*
 * Re-centres a clan's frame on where its members actually stand. For member i of n, the expected
 * spot is x + fx*s0 - fz*s1 and z + fz*s0 + fx*s1, with s0 and s1 taken from slot(n, i) and y
 * taken from the frame as is. The mean gap between the actual and expected spots is added to x, y
 * and z, while fx, fz and k are kept. An empty list returns the frame unchanged.
 */
package com.dragonminez.champions.duel.client;

import com.dragonminez.champions.network.DuelCinematicS2C;

import java.util.List;

final class DuelCameraAnchors {

    private DuelCameraAnchors() {}

    static DuelCinematicS2C.Frame clan(DuelCinematicS2C.Clan clan) {
        DuelCinematicS2C.Frame f = clan.frame();
        List<DuelCinematicS2C.Member> members = clan.members();
        if (members.isEmpty()) return f;
        double dx = 0, dy = 0, dz = 0;
        for (int i = 0; i < members.size(); i++) {
            DuelCinematicS2C.Member m = members.get(i);
            float[] slot = DuelCinematicTimelines.slot(members.size(), i);
            dx += m.x() - (f.x() + f.fx() * slot[0] - f.fz() * slot[1]);
            dy += m.y() - f.y();
            dz += m.z() - (f.z() + f.fz() * slot[0] + f.fx() * slot[1]);
        }
        int n = members.size();
        return new DuelCinematicS2C.Frame(f.x() + dx / n, f.y() + dy / n, f.z() + dz / n,
            f.fx(), f.fz(), f.k());
    }

}
