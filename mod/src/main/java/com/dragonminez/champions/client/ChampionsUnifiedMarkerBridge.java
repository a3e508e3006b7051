/*
 * Mirrors mission objectives and API markers into the championscore waypoint renderer whenever
 * that mod is loaded. At the end of each client tick it syncs the reduced-motion setting and
 * registers the menu theme once. Every fifth tick that has a player and a level, it rebuilds the
 * set of waypoint ids to show and upserts each one. It then sends a remove for every id shown on
 * the previous pass but not on this one, and that previous set is the only memory kept between
 * passes.
 */
package com.dragonminez.champions.client;

import com.dbchampions.core.api.waypoint.Waypoint;
import com.dbchampions.core.api.waypoint.WaypointOptions;
import com.dbchampions.core.api.waypoint.WaypointPresentation;
import com.dbchampions.core.client.ChampionsPresentationTheme;
import com.dbchampions.core.client.ui.UiMotionStyle;
import com.dbchampions.core.client.visual.WaypointRenderer;
import com.dbchampions.core.network.WaypointPacket;
import com.dragonminez.champions.api.mission.MissionMarker;
import com.dragonminez.champions.network.MissionSnapshotS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

public final class ChampionsUnifiedMarkerBridge {

    /**
     * Holds the ids upserted on the last completed pass. It is emptied whenever the level instance
     * changes, so a new level starts with nothing to remove.
     */
    private static final Set<ResourceLocation> previous = new HashSet<>();
    /**
     * Stored as Object and compared only by reference, to detect a change of level.
     */
    private static Object world;
    private static int ticks;

    private static boolean themed;

    private ChampionsUnifiedMarkerBridge() {}

    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !ModList.get().isLoaded("championscore")) {
            return;
        }
        UiMotionStyle.reducedMotion(ConfigManager.getUserConfig().isChampionsReducedMotion());
        // The theme is registered once per client run, whatever the player or level state.
        if (!themed) {
            ChampionsPresentationTheme.register(new ChampionsPresentationTheme.Adapter() {
                @Override
                public ResourceLocation font() {
                    return ChampionsMenuTheme.font();
                }

                @Override
                public void panel(GuiGraphics g, int x, int y, int w, int h, int c, float a) {
                    ChampionsMenuTheme.panel(g, x, y, w, h, c, a);
                }
            });
            themed = true;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            previous.clear();
            world = mc.f_91073_;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Passes run on counted ticks 5, 10, 15 and so on, and the skipped ticks leave previous
        // untouched.
        if (++ticks % 5 != 0) {
            return;
        }

        Set<ResourceLocation> shown = new HashSet<>();

        if (ChampionsMissionClientState.trackerVisible()) {
            String focused = ChampionsMissionClientState.focused();

            for (String id : ChampionsMissionClientState.tracked()) {
                if (id.startsWith("native:")) {
                    continue;
                }

                MissionSnapshotS2C.WireMission mission = ChampionsMissionClientState.find(id);
                if (mission == null || !mission.status().equals("ACTIVE")) {
                    continue;
                }

                // Mark only the first objective that is not yet complete
                for (int i = 0; i < mission.objectives().size(); i++) {
                    MissionSnapshotS2C.WireObjective objective = mission.objectives().get(i);
                    // A missing progress entry counts as incomplete. For example, progress [3, 1]
                    // against required 3, 2, 5 picks index 1. If that objective has no marker the
                    // mission shows nothing, since the loop stops either way.
                    if (i >= mission.progress().size() || mission.progress().get(i) < objective.required()) {
                        if (objective.marker() != null) {
                            show(shown, "mission:" + id, objective.marker(),
                                    Component.m_237113_(ChampionsMissionClientState.selectedText(mission.title())),
                                    id.equals(focused));
                        }
                        break;
                    }
                }
            }
        }

        for (ChampionsVisualClientState.Marker marker : ChampionsVisualClientState.markers()) {
            // API markers get an empty title, which also turns off the title-dependent flag in
            // their options.
            show(shown, "api:" + marker.id(), marker.marker(), Component.m_237119_(), false);
        }

        // Removals go out only for ids that dropped out. Ids still present were already upserted
        // on this pass, which replaced their old waypoint.
        for (ResourceLocation id : previous) {
            if (!shown.contains(id)) {
                WaypointRenderer.accept(WaypointPacket.remove(id));
            }
        }
        previous.clear();
        previous.addAll(shown);
    }

    private static void show(Set<ResourceLocation> shown, String identity, MissionMarker marker,
                             Component title, boolean focused) {
        Minecraft mc = Minecraft.m_91087_();

        // A null dimension falls back to the current level's dimension, and a dimension string
        // that parses to null causes the marker to be skipped.
        ResourceLocation dimension = marker.dimension() == null
                ? mc.f_91073_.m_46472_().m_135782_()
                : ResourceLocation.m_135820_(marker.dimension());

        // A skipped marker is not added to shown, so any waypoint it showed earlier is removed at
        // the end of the pass.
        if (dimension == null || !Double.isFinite(marker.x()) || !Double.isFinite(marker.y())
                || !Double.isFinite(marker.z())) {
            return;
        }

        // A name-based UUID of the identity string, such as "mission:" plus the mission id, gives
        // the same id on every pass. Upserts therefore replace waypoints rather than duplicate
        // them, and duplicate identities collapse into one entry.
        ResourceLocation id = new ResourceLocation("dmz_markers",
                UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString());

        // The beam value is 24 or 0, the arrival radius is at least 0.7, and the title-dependent
        // flag is true only for a non-empty title.
        WaypointOptions options = new WaypointOptions(
                marker.color(),
                0.85F,
                marker.beam() ? 24F : 0F,
                (float) Math.max(0.7, marker.arrivalRadius()),
                100_000D,
                true,
                !title.getString().isEmpty(),
                true,
                true);

        WaypointPresentation metadata = new WaypointPresentation(
                Component.m_237119_(),
                marker.icon(),
                0D,
                marker.entityId(),
                focused ? 100 : 0,
                focused,
                40);

        WaypointRenderer.accept(WaypointPacket.upsert(id, new Waypoint(
                ResourceKey.m_135785_(Registries.f_256858_, dimension),
                BlockPos.m_274561_(marker.x(), marker.y(), marker.z()),
                title,
                options,
                metadata)));
        shown.add(id);
    }
}
