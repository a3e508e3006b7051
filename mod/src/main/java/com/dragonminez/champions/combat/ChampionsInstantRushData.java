/*
 * Supplies the fixed script for one 280-tick sequence as a list of timed cues, named scalar
 * curves, two camera vector curves, and tables of hits and afterimage ghosts. Thirteen contacts
 * come first, with gaps shrinking from 12 ticks to 3, ending in a heavy finisher at 108. A
 * teleport, a charge from 116, a release at 136, an impact at 160 and a climax at 166 follow. The
 * pieces are tied together only by tick values: CONTACT cue k fires at HITS[k].tick, and each
 * CAMERA_CUT tick has a pair of camera keys 0.01 apart. cues(), tracks() and camera() build new
 * collections on every call, while HITS, GHOSTS and GHOST_STEPS are single static arrays shared by
 * every reader.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Cannot be instantiated and exposes only static members, and package-private access limits it to
 * com.dragonminez.champions.combat. Cue ticks are ints, but track keys and ghost ticks are
 * doubles. That lets a key sit between ticks, as in the 0.01-tick gaps used for hard camera cuts
 * and the quarter-tick shake samples.
 */
final class ChampionsInstantRushData {

    /**
     * Length of the sequence in ticks. Every scalar track except beam.radius and charge.radius
     * ends with a key at exactly 280, both camera tracks end at 279.99, and the latest cue
     * (RECOVERY) is at 242, so all cue and key times here fall within 0 to 280.
     */
    static final int DURATION = 280;

    /**
     * Blocks instantiation; everything is reached through the class itself.
     */
    private ChampionsInstantRushData() {}

    /**
     * Builds the cue list anew on each call, with new Cue objects, so one caller's changes to its
     * list never reach a later call. SOUND cues carry a sound id as the fourth argument and always
     * 0 as the int. TELEPORT and CONTACT use the int as a running index (0 to 14 and 0 to 12), and
     * every other kind passes 0. Cues that share a tick are added next to each other.
     */
    static List<ChampionsUltimateTimeline.Cue> cues() {
        // A plain ArrayList, handed back as is, so the caller may add, remove or reorder entries.
        List<ChampionsUltimateTimeline.Cue> cues = new ArrayList<>();
        // Tick 0 opens with a sound alone; the first visual cue is the cut at 12, though fov,
        // energy and light.intensity already change from tick 0.
        cues.add(new ChampionsUltimateTimeline.Cue(0, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:aura_start"));

        // First cut: camera.position and camera.focus both jump between their 11.99 and 12 keys,
        // from the wide opening shot to one looking along -x toward (-7, 1.62, 0).
        cues.add(new ChampionsUltimateTimeline.Cue(12, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // TELEPORT 0 has no CONTACT after it. It is paired with GHOSTS[0] at 18.5, which sits at
        // (-7, 0, 0), directly below the point the camera watches from 12 to 18.99.
        cues.add(new ChampionsUltimateTimeline.Cue(18, ChampionsUltimateTimeline.Kind.TELEPORT, 0));
        // tp_short plays only here; later teleports use zanzoken or champions_zanzoken_tight,
        // except the one at 114, which uses tp.
        cues.add(new ChampionsUltimateTimeline.Cue(18, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:tp_short"));
        // Cut one tick after the teleport. From 19 to 31.99, camera.position stays at focus plus
        // (0, -0.55, 3.4). For example, focus (-0.22, 1.0, -0.021) at 19 gives position (-0.22,
        // 0.45, 3.379).
        cues.add(new ChampionsUltimateTimeline.Cue(19, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // From TELEPORT 1 on, every teleport but the last is followed by a CONTACT. The gap is 3
        // ticks for the first four (21 to 24 through 54 to 57), 2 ticks for the next four, and 1
        // tick for the four from 92. It returns to 3 ticks for the finisher, 105 to 108.
        cues.add(new ChampionsUltimateTimeline.Cue(21, ChampionsUltimateTimeline.Kind.TELEPORT, 1));
        // Every teleport from 21 to 85 plays zanzoken, as does the one at 105; only the 1-tick
        // teleports from 92 to 101 switch to champions_zanzoken_tight.
        cues.add(new ChampionsUltimateTimeline.Cue(21, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        // CONTACT index k lines up with HITS[k]: this cue at 24 matches HITS[0].tick, and the same
        // holds for all thirteen contacts through index 12 at 108. An fov pulse to 1.01 and a
        // camera.shake pulse of 0.55 also peak on this tick.
        cues.add(new ChampionsUltimateTimeline.Cue(24, ChampionsUltimateTimeline.Kind.CONTACT, 0));
        // Each contact gets one punch sound. punch1, punch3, punch5 and punch6 each play twice
        // across the contacts, and punch2 and punch4 once each.
        cues.add(new ChampionsUltimateTimeline.Cue(24, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch1"));

        // Cut before the second strike. From 32 to 52.99, position keeps the offset (0, -0.45,
        // 3.7) from focus; for example, focus (3.554, 2.755, 0.210) at 32 gives (3.554, 2.305,
        // 3.910).
        cues.add(new ChampionsUltimateTimeline.Cue(32, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // The gap between contacts is 12 ticks here (24 to 36) and shrinks by one tick per strike
        // down to 6 (81 to 87).
        cues.add(new ChampionsUltimateTimeline.Cue(33, ChampionsUltimateTimeline.Kind.TELEPORT, 2));
        cues.add(new ChampionsUltimateTimeline.Cue(33, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        // First heavy hit (HITS[1].heavy is true). screen.impact_frame holds 1.0 from 36 to 37.2;
        // it pulses only at 36, 57, 108, 137 and 160.
        cues.add(new ChampionsUltimateTimeline.Cue(36, ChampionsUltimateTimeline.Kind.CONTACT, 1));
        // critic_punch1 plays only on the heavy hits at 36 and 57.
        cues.add(new ChampionsUltimateTimeline.Cue(36, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:critic_punch1"));

        // No cut before this teleport, so the 32-to-52.99 shot covers two contacts, 36 and 47.
        cues.add(new ChampionsUltimateTimeline.Cue(44, ChampionsUltimateTimeline.Kind.TELEPORT, 3));
        cues.add(new ChampionsUltimateTimeline.Cue(44, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        // HITS[2] is struck from -x. Its attacker x of 0.095 becomes GHOSTS[3] at x 0.210, a shift
        // of 0.115 along +x, appearing at 51.5.
        cues.add(new ChampionsUltimateTimeline.Cue(47, ChampionsUltimateTimeline.Kind.CONTACT, 2));
        cues.add(new ChampionsUltimateTimeline.Cue(47, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch3"));

        // Cut to a low shot. From 53 to 70.99, position equals focus plus (0.5, -2.6, 3.4), so the
        // camera sits well below the focus point; for example, focus (3.078, 5.352, 0.019) at 53
        // gives (3.578, 2.752, 3.419).
        cues.add(new ChampionsUltimateTimeline.Cue(53, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // Cuts from 32 on come just before a teleport: 32 before 33, 53 before 54, 71 before 72,
        // 90 before 92 and 104 before 105. Each new shot is therefore in place when the teleport
        // fires.
        cues.add(new ChampionsUltimateTimeline.Cue(54, ChampionsUltimateTimeline.Kind.TELEPORT, 4));
        cues.add(new ChampionsUltimateTimeline.Cue(54, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        // Second heavy hit. Like 36, it gets critic_punch1, an fov pulse to 1.01, a 0.55 shake
        // pulse and a 1.2-tick impact frame.
        cues.add(new ChampionsUltimateTimeline.Cue(57, ChampionsUltimateTimeline.Kind.CONTACT, 3));
        cues.add(new ChampionsUltimateTimeline.Cue(57, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:critic_punch1"));

        // The teleport-to-contact gap drops to 2 ticks here (64 to 66) and stays at 2 through 85
        // to 87.
        cues.add(new ChampionsUltimateTimeline.Cue(64, ChampionsUltimateTimeline.Kind.TELEPORT, 5));
        cues.add(new ChampionsUltimateTimeline.Cue(64, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        cues.add(new ChampionsUltimateTimeline.Cue(66, ChampionsUltimateTimeline.Kind.CONTACT, 4));
        cues.add(new ChampionsUltimateTimeline.Cue(66, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch5"));

        // Cut to the shot used from 71 to 89.99. Its x and z offsets from focus vary, but position
        // always sits 0.3 below focus in y, for example 4.849 against 5.149 at 71.
        cues.add(new ChampionsUltimateTimeline.Cue(71, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(72, ChampionsUltimateTimeline.Kind.TELEPORT, 6));
        cues.add(new ChampionsUltimateTimeline.Cue(72, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        // HITS[5] is struck from +x, with attacker x 6.028 against victim x 4.0; that 2.028 is the
        // widest attacker-to-victim x gap in HITS.
        cues.add(new ChampionsUltimateTimeline.Cue(74, ChampionsUltimateTimeline.Kind.CONTACT, 5));
        cues.add(new ChampionsUltimateTimeline.Cue(74, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch6"));

        // No cut for this teleport or the one at 85; the 71-to-89.99 shot covers the contacts at
        // 74, 81 and 87.
        cues.add(new ChampionsUltimateTimeline.Cue(79, ChampionsUltimateTimeline.Kind.TELEPORT, 7));
        cues.add(new ChampionsUltimateTimeline.Cue(79, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        // GHOSTS[k] for k of 1 or more appears after contact k-1 and before teleport k+1. For this
        // contact (index 6), GHOSTS[7] appears at 83.5, before TELEPORT 8 at 85.
        cues.add(new ChampionsUltimateTimeline.Cue(81, ChampionsUltimateTimeline.Kind.CONTACT, 6));
        cues.add(new ChampionsUltimateTimeline.Cue(81, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch1"));

        cues.add(new ChampionsUltimateTimeline.Cue(85, ChampionsUltimateTimeline.Kind.TELEPORT, 8));
        cues.add(new ChampionsUltimateTimeline.Cue(85, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        cues.add(new ChampionsUltimateTimeline.Cue(87, ChampionsUltimateTimeline.Kind.CONTACT, 7));
        cues.add(new ChampionsUltimateTimeline.Cue(87, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch2"));

        // Cut to an orbit. From 90 to 103.99, focus is fixed at (2.5, 5.9, 0) and position stays
        // at y 6.6 on a horizontal circle of radius 4.4 around it. For example, at 92 the xz
        // offset (2.568, 3.573) gives 2.568 squared plus 3.573 squared, about 19.36, which is 4.4
        // squared.
        cues.add(new ChampionsUltimateTimeline.Cue(90, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // The four tight teleports at 92, 95, 98 and 101 each come 1 tick before their contact, 3
        // ticks apart, and the single orbiting shot covers all of them.
        cues.add(new ChampionsUltimateTimeline.Cue(92, ChampionsUltimateTimeline.Kind.TELEPORT, 9));
        cues.add(new ChampionsUltimateTimeline.Cue(92, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:champions_zanzoken_tight"));
        // This contact and the next three pulse fov to 0.97 instead of 1.01. Keys at 95.99, 98.99
        // and 101.99 drop it back to 0.92 just before each following pulse.
        cues.add(new ChampionsUltimateTimeline.Cue(93, ChampionsUltimateTimeline.Kind.CONTACT, 8));
        cues.add(new ChampionsUltimateTimeline.Cue(93, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch3"));

        cues.add(new ChampionsUltimateTimeline.Cue(95, ChampionsUltimateTimeline.Kind.TELEPORT, 10));
        cues.add(new ChampionsUltimateTimeline.Cue(95, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:champions_zanzoken_tight"));
        // HITS[9] is the first hit along z: from is +z and direction is (0, 0, -1), with attacker
        // z 1.345 against victim z 0.
        cues.add(new ChampionsUltimateTimeline.Cue(96, ChampionsUltimateTimeline.Kind.CONTACT, 9));
        cues.add(new ChampionsUltimateTimeline.Cue(96, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch4"));

        cues.add(new ChampionsUltimateTimeline.Cue(98, ChampionsUltimateTimeline.Kind.TELEPORT, 11));
        // All four 1-tick teleports share champions_zanzoken_tight.
        cues.add(new ChampionsUltimateTimeline.Cue(98, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:champions_zanzoken_tight"));
        // HITS[10]'s victim (2.510, 4.954, -0.041) lies within 0.06 of (2.5, 4.9, 0), as do the
        // victims of every hit from 93 to 108. That point is 1.0 below the orbit's fixed focus.
        cues.add(new ChampionsUltimateTimeline.Cue(99, ChampionsUltimateTimeline.Kind.CONTACT, 10));
        cues.add(new ChampionsUltimateTimeline.Cue(99, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch5"));

        // Last tight teleport; the orbit shot ends at 103.99, so the contact at 102 is the last
        // one it covers.
        cues.add(new ChampionsUltimateTimeline.Cue(101, ChampionsUltimateTimeline.Kind.TELEPORT, 12));
        cues.add(new ChampionsUltimateTimeline.Cue(101, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:champions_zanzoken_tight"));
        // HITS[11] comes from -z with direction (0, 0, 1), the only hit pushed along +z.
        cues.add(new ChampionsUltimateTimeline.Cue(102, ChampionsUltimateTimeline.Kind.CONTACT, 11));
        cues.add(new ChampionsUltimateTimeline.Cue(102, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:punch6"));

        // Cut to a held shot: camera.position and camera.focus repeat the same key at 104, 105,
        // 106, 107 and 108. The camera stays at (1.2, 5.6, 4.0), looking at (2.3, 6.0, 0), until
        // the finisher lands.
        cues.add(new ChampionsUltimateTimeline.Cue(104, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // TELEPORT 13 returns to the 3-tick gap and the plain zanzoken sound for the finisher.
        cues.add(new ChampionsUltimateTimeline.Cue(105, ChampionsUltimateTimeline.Kind.TELEPORT, 13));
        cues.add(new ChampionsUltimateTimeline.Cue(105, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:zanzoken"));
        // Third heavy hit and the last CONTACT (index 12). It is the only contact with two sounds,
        // and screen.speed_lines rises from 0 here to 0.9 at 109.5.
        cues.add(new ChampionsUltimateTimeline.Cue(108, ChampionsUltimateTimeline.Kind.CONTACT, 12));
        // critic_punch2 plays only here.
        cues.add(new ChampionsUltimateTimeline.Cue(108, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:critic_punch2"));
        // camera.shake jumps to 1.0 on this tick, its highest value, reached again only at 166.
        cues.add(new ChampionsUltimateTimeline.Cue(108, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:knockback_character"));

        // TELEPORT 14 has no contact; a camera cut and the tp sound share its tick, and GHOSTS[13]
        // at 111.5 is the last afterimage before it.
        cues.add(new ChampionsUltimateTimeline.Cue(114, ChampionsUltimateTimeline.Kind.TELEPORT, 14));
        // Between 108 and 113.99, camera.position eases from (1.2, 5.6, 4.0) to (3.2, 6.1, 5.0).
        // Its per-tick x steps are 0.071, 0.349, 0.58, 0.58, 0.349 and 0.071, slow at both ends,
        // and this cut then jumps it to (26.3, 7.45, -1.6).
        cues.add(new ChampionsUltimateTimeline.Cue(114, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // tp plays only here.
        cues.add(new ChampionsUltimateTimeline.Cue(114, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:tp"));

        // CHARGE starts 2 ticks after the teleport. charge.radius leaves 0.05 here and grows to
        // 0.36 by 135, while energy dips to 0.70 at 116 before climbing to 1.40 at 136.
        cues.add(new ChampionsUltimateTimeline.Cue(116, ChampionsUltimateTimeline.Kind.CHARGE, 0));
        // ki_burning_charge starts with CHARGE; ki_burning_fire follows at RELEASE, 20 ticks
        // later.
        cues.add(new ChampionsUltimateTimeline.Cue(116, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:ki_burning_charge"));
        // Cuts at 124 and 132 split the charge into three shots: 114 to 123.99, 124 to 131.99 and
        // 132 to 139.99, each two SMOOTH keys in both camera tracks.
        cues.add(new ChampionsUltimateTimeline.Cue(124, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // The third charge shot runs past RELEASE at 136, so the release is seen from this angle
        // before the beam shot starts at 140.
        cues.add(new ChampionsUltimateTimeline.Cue(132, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));

        // RELEASE changes many tracks at once. fov jumps from 0.84 at 135 to 1.14, screen.flash
        // reaches 0.55, camera.shake 0.80 and light.intensity 1.40, and beam.radius starts growing
        // from 0.30.
        cues.add(new ChampionsUltimateTimeline.Cue(136, ChampionsUltimateTimeline.Kind.RELEASE, 0));
        cues.add(new ChampionsUltimateTimeline.Cue(136, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:ki_burning_fire"));
        // This impact sound lands one tick after RELEASE, on the same tick as the
        // screen.impact_frame pulse at 137.
        cues.add(new ChampionsUltimateTimeline.Cue(137, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:ki_explosion_impact"));
        // From 140 to 161.99, position equals focus plus (4, 0.8, 6.6). Focus moves along a
        // straight line from (15.824, 6.662, 0) to (1.4, 0.7, 0), with each y step 0.413 times its
        // x step, and speeds up: x moves 0.729 from 140 to 142 but 2.032 from 158 to 160.
        cues.add(new ChampionsUltimateTimeline.Cue(140, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));

        // IMPACT lands on the tick the moving focus reaches (1.4, 0.7, 0), which is then held to
        // 161.99. beam.radius peaks at 0.95, screen.impact_frame pulses, and speed_lines fall from
        // 0.70 at 159 to 0 at 161.
        cues.add(new ChampionsUltimateTimeline.Cue(160, ChampionsUltimateTimeline.Kind.IMPACT, 0));
        // anchor_slam plays only on IMPACT.
        cues.add(new ChampionsUltimateTimeline.Cue(160, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:anchor_slam"));
        // Cut to a wide shot with position near (10.5 to 11, 4.2 to 5.4, 10.5 to 11.5), aimed at x
        // 1.4, z 0, with the aim rising from y 2.0 to 2.6 by 191.99.
        cues.add(new ChampionsUltimateTimeline.Cue(162, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));

        // CLIMAX: screen.flash reaches 1.0, fov 1.16, energy 1.60 and light.intensity 1.50, each
        // the largest value in its track, and camera.shake returns to 1.0. beam.radius starts
        // shrinking from 0.80 to 0 at 172.
        cues.add(new ChampionsUltimateTimeline.Cue(166, ChampionsUltimateTimeline.Kind.CLIMAX, 0));
        // champions_ultimate_explosion plays only on CLIMAX.
        cues.add(new ChampionsUltimateTimeline.Cue(166, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:champions_ultimate_explosion"));
        // The second ki_explosion_impact, 2 ticks after CLIMAX, falls where screen.flash is at
        // 0.85, before it fades to 0 at 174.
        cues.add(new ChampionsUltimateTimeline.Cue(168, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:ki_explosion_impact"));

        // Cut to a low shot, position near (17 to 17.5, 1.0 to 1.25, 2.7 to 3), aimed toward x 21,
        // held until 213.99.
        cues.add(new ChampionsUltimateTimeline.Cue(192, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // champions_ground_impact plays 14 ticks into that low shot; no track key sits at 206.
        cues.add(new ChampionsUltimateTimeline.Cue(206, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:champions_ground_impact"));

        // RECOVERY comes at 242, 38 ticks before DURATION. By then fov and camera.shake have held
        // 1.0 and 0 since 212, while energy and light.intensity keep fading toward 0 at 280.
        cues.add(new ChampionsUltimateTimeline.Cue(242, ChampionsUltimateTimeline.Kind.RECOVERY, 0));
        // Final cut to the closing shot. camera.position jumps from (17.5, 1.0, 2.7) to (24.8,
        // 1.5, 2.5) between its 213.99 and 214 keys, then drifts to (23.6, 1.6, 1.5) by 279.99.
        cues.add(new ChampionsUltimateTimeline.Cue(214, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
        // Returned in the order the cues were added above.
        return cues;
    }

    /**
     * Builds the named scalar curves. Each is a ScalarTrack of Keys given as a time in ticks
     * (possibly fractional), a value and an easing, and every track lists its keys in increasing
     * time. Seven tracks span 0 to 280, while beam.radius stops at 172 and charge.radius at 136. A
     * new HashMap is built on every call, so iteration order follows hashing, not the order of the
     * put calls.
     */
    static Map<String, ChampionsUltimateTimeline.ScalarTrack> tracks() {
        // Keyed by track name; HashMap.get returns null for any name not put here.
        Map<String, ChampionsUltimateTimeline.ScalarTrack> tracks = new HashMap<>();

        // fov stays between 0.84 and 1.16. Each of the first eight contacts gets the same pulse:
        // 0.92 half a tick before, 1.01 on the contact and 0.92 three ticks later (23.5, 24, 27).
        // The four tight contacts from 93 pulse to 0.97, and the 108 finisher returns to 1.01.
        // Release jumps from 0.84 at 135 to 1.14 at 136, and the track settles at 1.0 from 212.
        tracks.put("fov", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(12, 0.90, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(18, 0.96, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(23.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(24, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(27, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(35.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(36, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(39, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(46.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(47, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(50, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(56.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(57, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(60, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(65.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(66, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(69, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(73.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(74, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(77, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(80.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(81, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(84, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(86.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(87, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(90, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(92.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(93, 0.97, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(95.99, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(96, 0.97, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(98.99, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(99, 0.97, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(101.99, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(102, 0.97, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(105, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(107.5, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(108, 1.01, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(111, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(114, 1.00, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(120, 0.92, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(135, 0.84, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136, 1.14, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(160, 1.08, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(166, 1.16, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(212, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(280, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // energy has ten SMOOTH keys. It rises to 0.80 at 10, drops to 0.50 at 18 and climbs
        // through the combo to 1.00 at the 108 finisher. It dips to 0.70 as the charge starts at
        // 116, peaks at 1.60 on CLIMAX, then falls to 0.35 at 212 and 0 at 280.
        tracks.put("energy", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.30, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(10, 0.80, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(18, 0.50, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(90, 0.90, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(108, 1.00, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(116, 0.70, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136, 1.40, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(166, 1.60, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(212, 0.35, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(280, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // light.intensity starts like energy at lower values but holds low through the combo: 0.25
        // at 18 and 0.30 at 116. It then jumps to 1.10 at 135 and 1.40 at 136, peaks at 1.50 at
        // 166 and ends at 0.
        tracks.put("light.intensity", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.20, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(10, 0.60, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(18, 0.25, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(116, 0.30, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(135, 1.10, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136, 1.40, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(166, 1.50, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(212, 0.20, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(280, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // camera.shake is 0 outside its pulses. Eight 0.55 pulses on the contacts from 24 to 87
        // rise from a 0 key 0.1 tick earlier and fall to 0 four ticks later. A 0.35 pulse at 93
        // decays until 96.99. Three more start at 97, 100 and 103 from 0.3138 and fall through
        // twelve LINEAR keys a quarter tick apart. Their steps are largest mid-way (0.0406) and
        // smallest at the end (0.0008), and at 98, 101 and 104 they read 0.1750, half of 0.35.
        tracks.put("camera.shake", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(23.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(24, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(28, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(35.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(36, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(40, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(46.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(47, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(51, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(56.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(57, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(61, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(65.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(66, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(70, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(73.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(74, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(78, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(80.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(81, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(85, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(86.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(87, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(91, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(92.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(93, 0.35, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(96.99, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(97, 0.3138, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(97.25, 0.2870, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(97.5, 0.2537, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(97.75, 0.2156, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(98, 0.1750, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(98.25, 0.1344, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(98.5, 0.0963, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(98.75, 0.0630, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(99, 0.0362, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(99.25, 0.0171, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(99.5, 0.0056, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(99.75, 0.0008, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(99.99, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(100, 0.3138, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(100.25, 0.2870, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(100.5, 0.2537, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(100.75, 0.2156, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(101, 0.1750, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(101.25, 0.1344, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(101.5, 0.0963, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(101.75, 0.0630, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(102, 0.0362, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(102.25, 0.0171, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(102.5, 0.0056, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(102.75, 0.0008, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(102.99, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(103, 0.3138, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(103.25, 0.2870, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(103.5, 0.2537, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(103.75, 0.2156, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(104, 0.1750, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(104.25, 0.1344, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(104.5, 0.0963, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(104.75, 0.0630, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(105, 0.0362, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(105.25, 0.0171, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(105.5, 0.0056, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(105.75, 0.0008, ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.Key(106, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),

                new ChampionsUltimateTimeline.Key(107.9, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(108, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(112, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(135, 0.20, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136, 0.80, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(160, 0.60, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(166, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(180, 0.15, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(212, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(280, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // beam.radius holds 0.30 until RELEASE at 136, widens to 0.80 in three ticks and reaches
        // 0.95 at IMPACT (160). It then shrinks to 0 at 172, six ticks after CLIMAX; no key
        // follows 172.
        tracks.put("beam.radius", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.30, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136, 0.30, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(139, 0.80, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(160, 0.95, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(166, 0.80, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(172, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // charge.radius holds 0.05 until CHARGE at 116, then grows by about 0.1 every 6 or 7 ticks
        // to 0.36 at 135. Its last key, 0.30 at 136, equals the value beam.radius holds on that
        // tick.
        tracks.put("charge.radius", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.05, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(116, 0.05, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(122, 0.16, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(128, 0.26, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(135, 0.36, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136, 0.30, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // screen.impact_frame is 0 or 1 apart from 0.02-tick ramps: each pulse reads 0 at t-0.02,
        // 1.0 at t and t+1.2, and 0 at t+1.22. The five pulses sit at the heavy hits (36, 57,
        // 108), one tick after RELEASE (137) and on IMPACT (160); the first spans 35.98 to 37.22.
        tracks.put("screen.impact_frame", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(35.98, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(36, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(37.2, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(37.22, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(56.98, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(57, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(58.2, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(58.22, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(107.98, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(108, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(109.2, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(109.22, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136.98, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(137, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(138.2, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(138.22, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(159.98, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(160, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(161.2, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(161.22, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(280, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // screen.flash fires twice. At RELEASE (136) it reaches 0.55 from 0 in half a tick and is
        // gone by 139. At CLIMAX (166) it reaches 1.0, eases to 0.85 at 168 and returns to 0 at
        // 174.
        tracks.put("screen.flash", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(135.5, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(136, 0.55, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(139, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(165.5, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(166, 1.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(168, 0.85, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(174, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(280, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // screen.speed_lines covers two moves. After the 108 finisher it rises to 0.90 at 109.5
        // and clears by 115, one tick after TELEPORT 14. During the beam shot it rises from 0 at
        // 137 to 0.60 at 139 and 0.70 at 159, then clears at 161, one tick after IMPACT.
        tracks.put("screen.speed_lines", new ChampionsUltimateTimeline.ScalarTrack(
                new ChampionsUltimateTimeline.Key(0, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(108, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(109.5, 0.90, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(113, 0.70, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(115, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(137, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(139, 0.60, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(159, 0.70, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(161, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.Key(280, 0.0, ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // Nine entries: fov, energy, light.intensity, camera.shake, beam.radius, charge.radius,
        // screen.impact_frame, screen.flash and screen.speed_lines.
        return tracks;
    }

    /**
     * Builds the two camera paths as VectorTracks of VectorKeys, each a time, a Vec3 and an
     * easing. camera.position and camera.focus use the same key times and the same easing at each
     * key, so position and aim always change together. The hit shots and the beam shot use LINEAR
     * keys every 1 or 2 ticks. The opening, charge, climax and closing shots use two SMOOTH keys
     * each.
     */
    static Map<String, ChampionsUltimateTimeline.VectorTrack> camera() {
        // A new HashMap on each call. Every cut is a key pair 0.01 tick apart (11.99 and 12, 18.99
        // and 19, through 213.99 and 214), one pair for each of the fourteen CAMERA_CUT cues. The
        // jump between shots therefore spans only a hundredth of a tick.
        Map<String, ChampionsUltimateTimeline.VectorTrack> camera = new HashMap<>();
        // The orbit from 90 to 103.99 turns about 170 degrees around focus. Its xz offset starts
        // at (3.811, 2.2), about 30 degrees, and ends at (-4.138, -1.496), about 200 degrees,
        // which is roughly 12 degrees per tick at a constant radius of 4.4. The opening keys at 0
        // and 11.99 stay near (-9.3, 1.95, 1.45), farther from focus than any later shot before
        // the charge.
        camera.put("camera.position", new ChampionsUltimateTimeline.VectorTrack(
                new ChampionsUltimateTimeline.VectorKey(0, new Vec3(-9.30, 1.95, 1.45), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(11.99, new Vec3(-9.00, 1.90, 1.30), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(12, new Vec3(-5.60, 1.62, 0.50), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(18.99, new Vec3(-5.75, 1.62, 0.40), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(19, new Vec3(-0.22, 0.45, 3.379), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(21, new Vec3(-0.349, 0.45, 3.365), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(23, new Vec3(-0.356, 0.521, 3.36), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(25, new Vec3(0.045, 0.806, 3.386), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(27, new Vec3(0.994, 1.287, 3.457), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(29, new Vec3(2.110, 1.762, 3.530), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(31, new Vec3(3.279, 2.160, 3.599), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(31.99, new Vec3(3.784, 2.294, 3.629), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(32, new Vec3(3.554, 2.305, 3.910), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(34, new Vec3(4.260, 2.541, 3.943), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(36, new Vec3(4.178, 2.618, 3.905), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(38, new Vec3(3.706, 2.723, 3.829), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(40, new Vec3(2.888, 2.854, 3.743), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(42, new Vec3(2.104, 3.009, 3.655), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(44, new Vec3(1.372, 3.176, 3.574), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(46, new Vec3(0.926, 3.374, 3.529), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(48, new Vec3(1.330, 3.677, 3.572), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(50, new Vec3(2.006, 4.021, 3.627), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(52, new Vec3(2.724, 4.372, 3.688), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(52.99, new Vec3(3.077, 4.551, 3.718), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(53, new Vec3(3.578, 2.752, 3.419), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(55, new Vec3(4.163, 3.082, 3.483), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(57, new Vec3(4.254, 3.222, 3.568), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(59, new Vec3(3.781, 3.099, 3.615), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(61, new Vec3(3.156, 2.891, 3.670), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(63, new Vec3(2.575, 2.700, 3.716), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(65, new Vec3(2.361, 2.616, 3.683), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(67, new Vec3(2.638, 2.620, 3.581), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(69, new Vec3(3.257, 2.661, 3.440), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(70.99, new Vec3(3.970, 2.748, 3.300), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(71, new Vec3(4.935, 4.849, 3.188), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(73, new Vec3(4.872, 5.051, 3.233), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(75, new Vec3(4.373, 5.219, 3.329), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(77, new Vec3(3.607, 5.281, 3.468), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(79, new Vec3(2.779, 5.402, 3.587), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(81, new Vec3(2.372, 5.531, 3.629), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(83, new Vec3(2.216, 5.582, 3.603), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(85, new Vec3(2.310, 5.620, 3.514), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(87, new Vec3(2.264, 5.707, 3.412), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(89, new Vec3(2.132, 5.749, 3.293), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(89.99, new Vec3(1.952, 5.754, 3.319), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(90, new Vec3(6.311, 6.600, 2.200), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(92, new Vec3(5.068, 6.600, 3.573), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(94, new Vec3(3.372, 6.600, 4.313), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(96, new Vec3(1.521, 6.600, 4.290), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(98, new Vec3(-0.157, 6.600, 3.507), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(100, new Vec3(-1.364, 6.600, 2.104), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(102, new Vec3(-1.888, 6.600, 0.329), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(103.99, new Vec3(-1.638, 6.600, -1.496), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(104, new Vec3(1.200, 5.600, 4.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(105, new Vec3(1.200, 5.600, 4.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(106, new Vec3(1.200, 5.600, 4.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(107, new Vec3(1.200, 5.600, 4.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(108, new Vec3(1.200, 5.600, 4.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(109, new Vec3(1.271, 5.618, 4.035), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(110, new Vec3(1.620, 5.705, 4.210), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(111, new Vec3(2.200, 5.850, 4.500), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(112, new Vec3(2.780, 5.995, 4.790), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(113, new Vec3(3.129, 6.082, 4.965), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(113.99, new Vec3(3.200, 6.100, 5.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(114, new Vec3(26.30, 7.45, -1.60), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(123.99, new Vec3(26.00, 7.35, -1.30), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(124, new Vec3(21.60, 7.25, -1.85), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(131.99, new Vec3(21.85, 7.30, -1.65), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(132, new Vec3(26.10, 7.10, 1.50), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(139.99, new Vec3(26.50, 7.25, 1.90), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(140, new Vec3(19.824, 7.462, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(142, new Vec3(19.095, 7.161, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(144, new Vec3(18.164, 6.776, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(146, new Vec3(17.057, 6.318, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(148, new Vec3(15.792, 5.795, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(150, new Vec3(14.379, 5.212, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(152, new Vec3(12.830, 4.571, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(154, new Vec3(11.152, 3.878, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(156, new Vec3(9.351, 3.133, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(158, new Vec3(7.432, 2.340, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(160, new Vec3(5.400, 1.500, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(161.99, new Vec3(5.400, 1.500, 6.600), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(162, new Vec3(10.50, 4.20, 10.50), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(191.99, new Vec3(11.00, 5.40, 11.50), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(192, new Vec3(17.00, 1.25, 3.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(213.99, new Vec3(17.50, 1.00, 2.70), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(214, new Vec3(24.80, 1.50, 2.50), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(279.99, new Vec3(23.60, 1.60, 1.50), ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // From 19 to 52.99, focus shares x with position, because the offset there has zero x.
        // From 90 to 103.99 it holds (2.5, 5.9, 0), and from 104 to 108 it holds (2.3, 6.0, 0)
        // before swinging to (7.035, 6.945, 0) by 113.99, most of that between 110 and 113. Focus
        // z is 0 in every key before 19 and from 90 on.
        camera.put("camera.focus", new ChampionsUltimateTimeline.VectorTrack(
                new ChampionsUltimateTimeline.VectorKey(0, new Vec3(-2.00, 1.20, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(11.99, new Vec3(-1.60, 1.25, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(12, new Vec3(-7.00, 1.62, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(18.99, new Vec3(-7.00, 1.62, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(19, new Vec3(-0.22, 1.000, -0.021), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(21, new Vec3(-0.349, 1.000, -0.034), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(23, new Vec3(-0.356, 1.071, -0.040), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(25, new Vec3(0.045, 1.356, -0.014), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(27, new Vec3(0.994, 1.837, 0.057), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(29, new Vec3(2.110, 2.312, 0.130), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(31, new Vec3(3.279, 2.710, 0.199), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(31.99, new Vec3(3.784, 2.844, 0.229), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(32, new Vec3(3.554, 2.755, 0.210), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(34, new Vec3(4.260, 2.991, 0.243), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(36, new Vec3(4.178, 3.068, 0.205), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(38, new Vec3(3.706, 3.173, 0.129), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(40, new Vec3(2.888, 3.304, 0.043), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(42, new Vec3(2.104, 3.459, -0.045), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(44, new Vec3(1.372, 3.626, -0.126), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(46, new Vec3(0.926, 3.824, -0.171), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(48, new Vec3(1.330, 4.127, -0.128), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(50, new Vec3(2.006, 4.471, -0.073), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(52, new Vec3(2.724, 4.822, -0.012), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(52.99, new Vec3(3.077, 5.001, 0.018), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(53, new Vec3(3.078, 5.352, 0.019), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(55, new Vec3(3.663, 5.682, 0.083), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(57, new Vec3(3.754, 5.822, 0.168), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(59, new Vec3(3.281, 5.699, 0.215), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(61, new Vec3(2.656, 5.491, 0.270), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(63, new Vec3(2.075, 5.300, 0.316), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(65, new Vec3(1.861, 5.216, 0.283), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(67, new Vec3(2.138, 5.220, 0.181), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(69, new Vec3(2.757, 5.261, 0.040), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(70.99, new Vec3(3.470, 5.348, -0.100), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(71, new Vec3(3.471, 5.149, -0.100), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(73, new Vec3(3.678, 5.351, -0.163), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(75, new Vec3(3.457, 5.519, -0.153), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(77, new Vec3(2.975, 5.581, -0.076), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(79, new Vec3(2.436, 5.702, 0.004), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(81, new Vec3(2.319, 5.831, 0.029), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(83, new Vec3(2.454, 5.882, 0.011), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(85, new Vec3(2.837, 5.920, -0.047), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(87, new Vec3(3.077, 6.007, -0.095), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(89, new Vec3(3.226, 6.049, -0.137), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(89.99, new Vec3(3.182, 6.054, -0.064), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(90, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(92, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(94, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(96, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(98, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(100, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(102, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(103.99, new Vec3(2.500, 5.900, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(104, new Vec3(2.300, 6.000, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(105, new Vec3(2.300, 6.000, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(106, new Vec3(2.300, 6.000, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(107, new Vec3(2.300, 6.000, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(108, new Vec3(2.300, 6.000, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(109, new Vec3(2.303, 5.998, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(110, new Vec3(2.509, 6.007, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(111, new Vec3(3.632, 6.195, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(112, new Vec3(5.115, 6.497, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(113, new Vec3(6.129, 6.731, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(113.99, new Vec3(7.035, 6.945, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(114, new Vec3(16.00, 6.70, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(123.99, new Vec3(17.00, 6.90, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(124, new Vec3(24.00, 7.60, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(131.99, new Vec3(24.00, 7.65, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(132, new Vec3(17.40, 6.90, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(139.99, new Vec3(17.00, 6.80, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(140, new Vec3(15.824, 6.662, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(142, new Vec3(15.095, 6.361, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(144, new Vec3(14.164, 5.976, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(146, new Vec3(13.057, 5.518, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(148, new Vec3(11.792, 4.995, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(150, new Vec3(10.379, 4.412, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(152, new Vec3(8.830, 3.771, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(154, new Vec3(7.152, 3.078, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(156, new Vec3(5.351, 2.333, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(158, new Vec3(3.432, 1.540, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(160, new Vec3(1.400, 0.700, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(161.99, new Vec3(1.400, 0.700, 0.000), ChampionsUltimateTimeline.Easing.LINEAR),
                new ChampionsUltimateTimeline.VectorKey(162, new Vec3(1.40, 2.00, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(191.99, new Vec3(1.40, 2.60, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(192, new Vec3(21.00, 1.80, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(213.99, new Vec3(21.00, 1.30, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(214, new Vec3(14.00, 1.45, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH),
                new ChampionsUltimateTimeline.VectorKey(279.99, new Vec3(16.00, 1.45, 0.00), ChampionsUltimateTimeline.Easing.SMOOTH)
        ));
        // Holds exactly the two tracks put above.
        return camera;
    }

    /**
     * One strike of the combo, whose tick equals that of the CONTACT cue with the same index. For
     * every entry, from names the side of the attacker on that axis: for -x the attacker's x is
     * below the victim's (HITS[0]: -1.159 against 0), for +x above, and likewise for z. direction
     * points away from that side, and push equals direction in all thirteen entries. contact lies
     * higher in y than both attacker and victim, for example 0.776 for HITS[0].
     */
    record Hit(int tick, String kind, String from, boolean heavy, Vec3 attacker, Vec3 direction, Vec3 victim, Vec3 contact, Vec3 push) {}

    /**
     * Thirteen entries in tick order, 24 to 108, one per CONTACT cue. heavy is true only at 36, 57
     * and 108, the ticks that also get critic_punch sounds and impact_frame pulses. soco_dir,
     * soco_giro, chute_reto and joelhada each appear twice as kind. Early victims range over x 0
     * to 4.3 and y 0 to 4.7, while those from 93 on stay within 0.06 of (2.5, 4.9, 0).
     */
    static final Hit[] HITS = {
            new Hit(24, "soco_barriga", "-x", false, new Vec3(-1.159, 0.000, -0.124), new Vec3(1, 0, 0), new Vec3(0.000, 0.000, 0.000), new Vec3(-0.168, 0.776, 0.000), new Vec3(1, 0, 0)),
            new Hit(36, "chute_lado", "+x", true, new Vec3(5.382, 1.870, 0.218), new Vec3(-1, 0, 0), new Vec3(4.200, 1.500, 0.300), new Vec3(4.539, 2.548, 0.190), new Vec3(-1, 0, 0)),
            new Hit(47, "joelhada", "-x", false, new Vec3(0.095, 2.552, -0.245), new Vec3(1, 0, 0), new Vec3(0.900, 2.600, -0.200), new Vec3(0.375, 3.323, -0.124), new Vec3(1, 0, 0)),
            new Hit(57, "martelo", "+x", true, new Vec3(4.481, 4.815, 0.032), new Vec3(-1, 0, 0), new Vec3(4.300, 4.300, 0.200), new Vec3(3.324, 5.481, 0.031), new Vec3(-1, 0, 0)),
            new Hit(66, "chute_reto", "-x", false, new Vec3(0.788, 3.571, 0.416), new Vec3(1, 0, 0), new Vec3(1.300, 3.400, 0.400), new Vec3(1.141, 4.565, 0.522), new Vec3(1, 0, 0)),
            new Hit(74, "soco_giro", "+x", false, new Vec3(6.028, 4.050, -0.491), new Vec3(-1, 0, 0), new Vec3(4.000, 4.000, -0.300), new Vec3(5.023, 5.365, -0.492), new Vec3(-1, 0, 0)),
            new Hit(81, "soco_dir", "-x", false, new Vec3(0.302, 4.758, 0.278), new Vec3(1, 0, 0), new Vec3(1.500, 4.400, 0.200), new Vec3(1.404, 5.994, 0.409), new Vec3(1, 0, 0)),
            new Hit(87, "soco_esq", "+x", false, new Vec3(5.023, 4.497, -0.331), new Vec3(-1, 0, 0), new Vec3(3.600, 4.700, -0.200), new Vec3(3.921, 5.733, -0.200), new Vec3(-1, 0, 0)),
            new Hit(93, "soco_dir", "-x", false, new Vec3(1.230, 4.822, -0.050), new Vec3(1, 0, 0), new Vec3(2.500, 4.900, 0.000), new Vec3(2.333, 6.059, 0.081), new Vec3(1, 0, 0)),
            new Hit(96, "soco_giro", "+z", false, new Vec3(2.410, 5.073, 1.345), new Vec3(0, 0, -1), new Vec3(2.541, 4.840, 0.000), new Vec3(2.411, 6.388, 0.340), new Vec3(0, 0, -1)),
            new Hit(99, "chute_reto", "+x", false, new Vec3(2.975, 5.052, 0.086), new Vec3(-1, 0, 0), new Vec3(2.510, 4.954, -0.041), new Vec3(2.622, 6.046, -0.020), new Vec3(-1, 0, 0)),
            new Hit(102, "joelhada", "-z", false, new Vec3(2.564, 5.162, -0.494), new Vec3(0, 0, 1), new Vec3(2.462, 4.862, -0.010), new Vec3(2.442, 5.932, -0.213), new Vec3(0, 0, 1)),
            new Hit(108, "chute_forte", "-x", true, new Vec3(2.101, 5.013, -0.066), new Vec3(1, 0, 0), new Vec3(2.500, 4.900, 0.000), new Vec3(2.277, 6.047, 0.040), new Vec3(1, 0, 0))
    };

    /**
     * One afterimage. tick is fractional and poseTick is its whole part in every entry (18.5 and
     * 18, 28.5 and 28). For k of 1 or more, GHOSTS[k] has HITS[k-1]'s direction and its attacker
     * position moved 0 to 0.116 along that direction. For example, GHOSTS[1] has x -1.043 from
     * HITS[0]'s -1.159. life is 8 in every entry.
     */
    record Ghost(double tick, int poseTick, Vec3 position, Vec3 direction, int life) {}

    /**
     * Fourteen entries in tick order. GHOSTS[0] follows TELEPORT 0 by half a tick and matches no
     * hit. Each later one comes after its contact by 4.5 ticks for the first three, 3.5 for the
     * fourth, 2.5 for the next four, 1.5 for the tight four and 3.5 after the finisher. Each still
     * appears before the next teleport, as with 28.5 after 24 and before 33.
     */
    static final Ghost[] GHOSTS = {
            new Ghost(18.5, 18, new Vec3(-7.000, 0.000, 0.000), new Vec3(1, 0, 0), 8),
            new Ghost(28.5, 28, new Vec3(-1.043, 0.000, -0.124), new Vec3(1, 0, 0), 8),
            new Ghost(40.5, 40, new Vec3(5.266, 1.870, 0.218), new Vec3(-1, 0, 0), 8),
            new Ghost(51.5, 51, new Vec3(0.210, 2.552, -0.245), new Vec3(1, 0, 0), 8),
            new Ghost(60.5, 60, new Vec3(4.374, 4.815, 0.032), new Vec3(-1, 0, 0), 8),
            new Ghost(68.5, 68, new Vec3(0.848, 3.571, 0.416), new Vec3(1, 0, 0), 8),
            new Ghost(76.5, 76, new Vec3(5.968, 4.050, -0.491), new Vec3(-1, 0, 0), 8),
            new Ghost(83.5, 83, new Vec3(0.362, 4.758, 0.278), new Vec3(1, 0, 0), 8),
            new Ghost(89.5, 89, new Vec3(4.963, 4.497, -0.331), new Vec3(-1, 0, 0), 8),
            new Ghost(94.5, 94, new Vec3(1.230, 4.822, -0.050), new Vec3(1, 0, 0), 8),
            new Ghost(97.5, 97, new Vec3(2.410, 5.073, 1.345), new Vec3(0, 0, -1), 8),
            new Ghost(100.5, 100, new Vec3(2.975, 5.052, 0.086), new Vec3(-1, 0, 0), 8),
            new Ghost(103.5, 103, new Vec3(2.564, 5.162, -0.494), new Vec3(0, 0, 1), 8),
            new Ghost(111.5, 111, new Vec3(2.209, 5.013, -0.066), new Vec3(1, 0, 0), 8)
    };

    /**
     * Three rows of three numbers. The first two columns chain into the ranges 0 to 3, 3 to 6 and
     * 6 to 8, and that last end equals the life of 8 every ghost has. The third column falls from
     * 0.59 to 0.41 to 0.25 across them.
     */
    static final double[][] GHOST_STEPS = {
            {0.0, 3.0, 0.59}, {3.0, 6.0, 0.41}, {6.0, 8.0, 0.25}
    };
}
