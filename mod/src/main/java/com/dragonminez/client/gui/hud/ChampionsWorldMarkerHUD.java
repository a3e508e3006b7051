/*
 * Draws a text row near the top centre of the screen that points the player toward the focused
 * mission's current target, with a turn arrow and a distance. Only the focused mission is
 * considered, and only while it is tracked. Ids prefixed "native:" are resolved from the player's
 * quest data. Other ids use the first unfinished objective in the snapshot state. When a native
 * mission yields no marker, saga guidance state supplies a block target instead, and each drawn
 * row goes through renderMarker into draw.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.api.mission.MissionMarker;
import com.dragonminez.champions.client.ChampionsMissionClientState;
import com.dragonminez.champions.client.NativeMissionMarkerResolver;
import com.dragonminez.champions.network.MissionSnapshotS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.quest.StoryNotificationManager;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.network.S2C.SagaGuidanceS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.fml.ModList;

public final class ChampionsWorldMarkerHUD {
    /**
     * Each early return hides the whole overlay: an open screen, a hidden GUI or tracker, the
     * championscore mod being loaded, or a notification already using the top-right area.
     */
    public static final IGuiOverlay HUD_MARKERS = (gui, graphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null || mc.options.hideGui || !ChampionsMissionClientState.trackerVisible()) return;
        if (ModList.get().isLoaded("championscore")) return;
        if (StoryNotificationManager.isTopRightOccupied()) return;
        // Rows start 28 px down and stack 26 px apart. Rendered counts only rows actually drawn,
        // so a skipped mission leaves no gap, and the loop stops at four rows.
        int y = 28;
        int rendered = 0;
        String focused = ChampionsMissionClientState.focused();
        if (focused == null || !ChampionsMissionClientState.tracked().contains(focused)) return;
        // These one-element arrays let the capability lambda below report results, since captured
        // locals must be effectively final.
        boolean[] focusedRendered = new boolean[]{false};
        // orderedTracked yields at most the focused id, so this loop runs zero or one time.
        for (String missionId : orderedTracked()) {
            if (missionId.startsWith("native:")) {
                boolean[] rowRendered = new boolean[]{false};
                // The row's y is fixed before the lambda runs, because rendered only advances
                // after it returns.
                int markerY = y + rendered * 26;
                StatsProvider.get(StatsCapability.INSTANCE, mc.player).ifPresent(data -> {
                    String questId = missionId.substring("native:".length());
                    Quest quest = QuestRegistry.getClientQuest(questId);
                    PlayerQuestData questData = data.getPlayerQuestData();
                    // A quest unknown to the client registry, or not accepted, draws nothing and
                    // leaves the guidance fallback to try.
                    if (quest == null || !questData.isQuestAccepted(questId)) return;
                    MissionMarker marker = NativeMissionMarkerResolver.resolve(questId, quest, questData, mc.level, mc.player);
                    if (marker != null) {
                        renderNativeMarker(graphics, mc, quest, marker, width, markerY);
                        rowRendered[0] = true;
                        if (missionId.equals(focused)) focusedRendered[0] = true;
                    }
                });
                if (rowRendered[0]) rendered++;
                if (rendered >= 4) break;
                continue;
            }
            MissionSnapshotS2C.WireMission mission = ChampionsMissionClientState.find(missionId);
            // Snapshot missions need status ACTIVE and an unfinished objective that carries a
            // marker; otherwise the row is skipped.
            if (mission == null || !"ACTIVE".equals(mission.status())) continue;
            MissionMarker marker = marker(mission);
            if (marker == null) continue;
            renderMarker(graphics, mc, mission, marker, width, y + rendered * 26);
            rendered++;
            if (rendered >= 4) break;
        }
        // The guidance fallback runs only for a native focused mission that drew nothing, while
        // fewer than four rows are drawn.
        if (rendered >= 4 || focusedRendered[0] || focused == null || !focused.startsWith("native:")) return;
        SagaGuidanceS2C guidance = SagaGuidanceClientState.get();
        String questId = focused.substring("native:".length());
        // Guidance must name this quest, carry a target, match the player's current dimension and
        // not be in the WRONG_DIMENSION state.
        if (!questId.equals(guidance.questId()) || guidance.target() == null || mc.level == null
            || !mc.level.dimension().location().toString().equals(guidance.dimension())
            || guidance.state() == SagaGuidanceS2C.State.WRONG_DIMENSION) return;
        Quest quest = QuestRegistry.getClientQuest(guidance.questId());
        String title = quest == null ? guidance.locationLabel() : LocalizationUtil.localizedOrReadableText(quest.getTitle());
        BlockPos target = guidance.target();
        // Adding 0.5 aims at the block centre, so target (10, 64, -3) becomes (10.5, 64.5, -2.5).
        MissionMarker marker = new MissionMarker(guidance.dimension(), target.getX() + 0.5d, target.getY() + 0.5d,
            target.getZ() + 0.5d, null, 0xFFFFC53D, "saga", true, 2.0d);
        // A placeholder mission carries only the title, under en_us, so that renderMarker can draw
        // it like a snapshot mission.
        MissionSnapshotS2C.WireMission fallback = new MissionSnapshotS2C.WireMission(
            focused, "saga", java.util.Map.of("en_us", title), java.util.Map.of(), 0L, true,
            "ACTIVE", java.util.List.of(), java.util.List.of());
        renderMarker(graphics, mc, fallback, marker, width, y + rendered * 26);
    };

    private ChampionsWorldMarkerHUD() {}

    private static java.util.List<String> orderedTracked() {
        String focused = ChampionsMissionClientState.focused();
        return focused != null && ChampionsMissionClientState.tracked().contains(focused) ? java.util.List.of(focused) : java.util.List.of();
    }

    /**
     * Walks the objectives in order and returns the marker of the first one whose progress is
     * below its required count; a missing progress entry counts as 0. Progress [5] with required
     * [5, 3] returns the second objective's marker, and it returns null once all are met.
     */
    private static MissionMarker marker(MissionSnapshotS2C.WireMission mission) {
        for (int i = 0; i < mission.objectives().size(); i++) {
            int progress = i < mission.progress().size() ? mission.progress().get(i) : 0;
            if (progress < mission.objectives().get(i).required()) return mission.objectives().get(i).marker();
        }
        return null;
    }

    private static void renderMarker(GuiGraphics graphics, Minecraft mc, MissionSnapshotS2C.WireMission mission,
                                     MissionMarker marker, int width, int y) {
        String title = ChampionsMissionClientState.selectedText(mission.title());
        // Entity markers look the UUID up among the entities the client is rendering, and show the
        // title with a question mark if it is absent.
        if (marker.isEntity()) {
            Entity found = null;
            if (mc.level != null) {
                for (Entity entity : mc.level.entitiesForRendering()) {
                    if (marker.entityId().equals(entity.getUUID())) {
                        found = entity;
                        break;
                    }
                }
            }
            if (found == null) draw(graphics, title + "  ?", width / 2 - 90, y, marker.color());
            else drawDistance(graphics, title, mc.player.distanceTo(found), width, y, marker.color());
            return;
        }
        // A non-blank dimension that differs from the current one shows an other-world label
        // instead of a bearing.
        String currentDimension = mc.level == null ? "" : mc.level.dimension().location().toString();
        if (marker.dimension() != null && !marker.dimension().isBlank() && !marker.dimension().equals(currentDimension)) {
            draw(graphics, title + "  * " + Component.translatable("gui.dragonminez.missions.other_world").getString(), width / 2 - 90, y, marker.color());
            return;
        }
        double dx = marker.x() - mc.player.getX();
        double dz = marker.z() - mc.player.getZ();
        // Distance is horizontal only, so Y is ignored: dx 3 and dz 4 show 5m.
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Converts the offset into the player's yaw convention. A target due south (dx 0, dz 1)
        // gives 90 - 90 = 0.
        double target = Math.atan2(dz, dx) * 180d / Math.PI - 90d;
        double delta = Mth.wrapDegrees(target - mc.player.getYRot());
        // Within 20 degrees the arrow is ^, a positive wrapped delta gives >, and a negative one
        // gives <. Facing south (yaw 0) with the target due east gives delta -90, so <.
        String direction = Math.abs(delta) < 20d ? "^" : delta > 0d ? ">" : "<";
        draw(graphics, direction + "  " + title + "  " + String.format(Locale.ROOT, "%.0fm", distance), width / 2 - 90, y, marker.color());
    }

    /**
     * Entity rows use a fixed > prefix and the distance from distanceTo.
     */
    private static void drawDistance(GuiGraphics graphics, String title, double distance, int width, int y, int color) {
        draw(graphics, ">  " + title + "  " + String.format(Locale.ROOT, "%.0fm", distance), width / 2 - 90, y, color);
    }

    private static void renderNativeMarker(GuiGraphics graphics, Minecraft mc, Quest quest,
                                           MissionMarker marker, int width, int y) {
        // Wraps a native quest as a WireMission with its localized title so that it renders
        // through renderMarker.
        MissionSnapshotS2C.WireMission mission = new MissionSnapshotS2C.WireMission(
            quest.getEffectiveId(), "saga", java.util.Map.of("en_us", LocalizationUtil.localizedOrReadableText(quest.getTitle())), java.util.Map.of(),
            0L, true, "ACTIVE", java.util.List.of(), java.util.List.of());
        renderMarker(graphics, mc, mission, marker, width, y);
    }

    private static void draw(GuiGraphics graphics, String text, int x, int y, int color) {
        // The backdrop spans 188 by 15 px, starting 4 px left of the text. Callers pass x = width
        // / 2 - 90, which roughly centres the row.
        graphics.fill(x - 4, y - 3, x + 184, y + 12, 0xA0101A30);
        graphics.drawString(Minecraft.getInstance().font,
            Component.literal(text).withStyle(Style.EMPTY.withFont(ChampionsMenuTheme.font())),
            x, y, color, false);
    }
}
