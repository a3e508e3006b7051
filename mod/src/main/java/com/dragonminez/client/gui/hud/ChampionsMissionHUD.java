/*
 * Builds and draws the mission tracker overlay: a stack of up to four cards for tracked missions,
 * native quests and API tasks, placed under a journey header and closed by a gold rule. measure
 * gathers the entries into the shared measured list and keeps per-id Motion timers, and
 * measuredHeight reports the space those entries need. The HUD_MISSIONS overlay only draws the
 * list that measure last stored. An entry that disappears stays listed for 800 ms while it fades
 * out, and each progress bar eases toward its target value.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsCoreHudLayoutBridge;
import com.dragonminez.champions.client.ChampionsMissionClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.ChampionsVisualClientState;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.fala.Apresentacao;
import com.dragonminez.champions.divino.cliente.DivinoMissaoCliente;
import com.dragonminez.champions.missoes.cliente.MissoesRastreio;
import com.dragonminez.champions.sintonia.cliente.SintoniaCliente;
import com.dragonminez.champions.tutorial.cliente.JornadaRastreio;
import com.dragonminez.client.events.ChampionsPanelPolicy;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.S2C.SagaGuidanceS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class ChampionsMissionHUD {
    /**
     * Default card width in pixels; drawing and height math use measuredWidth.
     */
    private static final int WIDTH = 208;
    private static final int ROW_GAP = 3;
    /**
     * Cap on cards per measure pass, shared by tracked missions, API tasks and lingering removed
     * entries.
     */
    private static final int MAX_ENTRIES = 4;
    private static final Style FONT_STYLE = Style.f_131099_.m_131150_(ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth"));
    /**
     * Entries from the last measure call; the overlay and measuredHeight only read this list.
     */
    private static List<Entry> measured = List.of();
    private static int measuredWidth = 240;
    private static boolean compact;
    /**
     * Animation timers keyed by entry id; they survive between measure calls and are cleared when
     * the client world object changes or the tracker becomes hidden.
     */
    private static final Map<String, Motion> motion = new HashMap<>();
    /**
     * Last seen client world, compared by identity so that timers reset on a world switch.
     */
    private static Object world;

    /**
     * Draws the cached entries into the "tracker" slot box, then reserves the area it covered so
     * that other HUD layout can avoid it.
     */
    public static final IGuiOverlay HUD_MISSIONS = (gui, graphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing while a screen is open, when either option flag is set, when there is no
        // player, or when the tracker is hidden.
        if (mc.f_91080_ != null || mc.f_91066_.f_92063_ || mc.f_91074_ == null || !ChampionsMissionClientState.trackerVisible())
            return;
        OverlayPacking.Box box = ChampionsOverlayFrame.slot("tracker");
        if (box == null || mc.f_91066_.f_92062_)
            return;
        float trackerReveal = Apresentacao.rastreador();
        // Below 1% reveal nothing is drawn, but the whole slot box is still reserved, so
        // neighbouring panels do not move into it during the intro.
        if (trackerReveal < 0.01f) { ChampionsCoreHudLayoutBridge.reserve(new ChampionsPanelPolicy.Rect(box.x(), box.y(), box.x() + box.width(), box.y() + box.height())); return; }
        int x = box.x();
        int y = box.y();
        // While the tracker is partly revealed, the cards are pushed right by (1 - reveal) * 48
        // pixels with the reveal as alpha; at 0.5 reveal that is 24 pixels and half alpha. The
        // pose is pushed here and popped after the cards.
        if (trackerReveal < 1f) {
            graphics.m_280262_();
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(Math.round((1f - trackerReveal) * 48f), 0, 0);
            graphics.m_280246_(1f, 1f, 1f, trackerReveal);
        }
        int cursorY = y;
        // The journey header comes first; a zero height means it drew nothing and adds no gap.
        int trackerHeight = JornadaRastreio.desenhar(graphics, x, cursorY, measuredWidth, temSaga(), 1f);
        if (trackerHeight > 0)
            cursorY += trackerHeight + ROW_GAP;
        for (Entry entry : measured) {
            int entryHeight = renderEntry(graphics, mc, entry, x, cursorY);
            cursorY += entryHeight + ROW_GAP;
        }
        if (trackerReveal < 1f) {
            graphics.m_280262_();
            graphics.m_280246_(1f, 1f, 1f, 1f);
            graphics.m_280168_().m_85849_();
        }
        // The trailing gap after the last card is removed, so the rule and the reserved rectangle
        // end at the card's bottom edge.
        int rodape = cursorY - ROW_GAP;
        filete(graphics, mc, x, rodape);
        ChampionsCoreHudLayoutBridge.reserve(new ChampionsPanelPolicy.Rect(x, y, x + measuredWidth, rodape));
    };

    private ChampionsMissionHUD() {
    }

    /**
     * Sets the width, floored at 1, and the compact flag; compact collapses focused cards to the
     * one-line form.
     */
    public static void layout(int width, boolean compact) {
        measuredWidth = Math.max(1, width);
        ChampionsMissionHUD.compact = compact;
    }

    /**
     * Rebuilds measured in this order: tracked missions with the focused one first, then API
     * tasks, then lingering removed entries while there is room. measure resets compact to false,
     * so a compact layout must be applied after it.
     */
    public static void measure(int width) {
        layout(width, false);
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            world = mc.f_91073_;
            motion.clear();
        }
        // With no player or a hidden tracker, both the list and the timers are emptied, so
        // animations restart when the tracker comes back.
        if (mc.f_91074_ == null || !ChampionsMissionClientState.trackerVisible()) {
            measured = List.of();
            motion.clear();
            return;
        }
        List<Entry> entries = new ArrayList<>();
        for (String id : orderedTracked()) {
            if (id.startsWith("native:"))
                addNative(entries, id.substring("native:".length()));
            else
                addExternal(entries, id);
            // The cap is checked after each id, and an id may add no entry, so fewer than four
            // missions can still leave room for tasks.
            if (entries.size() >= MAX_ENTRIES) break;
        }
        for (ChampionsVisualClientState.Task task : ChampionsVisualClientState.tasks()) {
            if (entries.size() >= MAX_ENTRIES) break;
            // An API task is marked focused only if it is the first entry overall.
            entries.add(new Entry("api:" + task.id(), task.title(), task.description(), task.progress(), task.required(), entries.isEmpty(), false));
        }
        Set<String> current = new HashSet<>();
        for (Entry entry : entries) {
            current.add(entry.id);
            // A new id starts with its displayed value equal to its progress, so the bar does not
            // animate up from zero on its first frame. A present entry clears its removal time.
            Motion state = motion.computeIfAbsent(entry.id, id -> new Motion(entry.progress));
            state.last = entry;
            state.removed = 0;
            // The change timestamp drives the 450 ms highlight strip drawn above the bar.
            if (state.progress != entry.progress) {
                state.progress = entry.progress;
                state.changed = System.nanoTime();
            }
        }
        long now = System.nanoTime();
        var entryIterator = motion.entrySet().iterator();
        while (entryIterator.hasNext()) {
            var state = entryIterator.next();
            Motion item = state.getValue();
            // Entries still present are skipped; the remaining timers belong to entries that
            // vanished this pass.
            if (current.contains(state.getKey())) continue;
            if (item.removed == 0) item.removed = now;
            // A vanished entry is dropped 800 ms after it was first missed, matching the fade-out
            // in renderEntry.
            if (now - item.removed > 800_000_000L || item.last == null) { entryIterator.remove(); continue; }
            // Lingering entries go after the current ones. A completed one is shown with the
            // complete text and progress equal to required, for example 5 / 5, so its bar reads
            // full.
            if (entries.size() < MAX_ENTRIES) {
                Entry last = item.last;
                entries.add(completed(last.id)
                        ? new Entry(last.id, last.title, Component.m_237115_("gui.dragonminez.champions.tracker.complete").getString(), last.required, last.required, last.focused, last.saga)
                        : last);
            }
        }
        measured = List.copyOf(entries);
    }
    /**
     * A native id is looked up in the player's quest data; any other id counts as done when its
     * client mission status is COMPLETED or CLAIMED. A missing mission or missing stats counts as
     * not done.
     */
    private static boolean completed(String id) {
        if (id.startsWith("native:"))
            return StatsProvider.get(StatsCapability.INSTANCE, Minecraft.m_91087_().f_91074_)
                    .map(data -> data.getPlayerQuestData().isQuestCompleted(id.substring("native:".length())))
                    .orElse(false);
        var mission = ChampionsMissionClientState.find(id);
        return mission != null && ("COMPLETED".equals(mission.status()) || "CLAIMED".equals(mission.status()));
    }
    /**
     * Sums the card heights with 3-pixel gaps between them, then adds the header and a gap after
     * each part. With a 20-pixel header and two collapsed cards: missions = 27 + 3 + 27 = 57,
     * total = 20 + 3 + 57 + 3 = 83.
     */
    public static int measuredHeight() {
        int missions = Math.max(0, measured.stream().mapToInt(entry -> entryHeight(entry) + ROW_GAP).sum() - ROW_GAP);
        int tracker = ChampionsMissionClientState.trackerVisible() ? JornadaRastreio.altura(temSaga()) : 0;
        if (tracker <= 0) return missions;
        if (missions <= 0) return tracker + ROW_GAP;
        return tracker + ROW_GAP + missions + ROW_GAP;
    }

    /**
     * The header receives whether any measured entry is a saga quest.
     */
    private static boolean temSaga() {
        return measured.stream().anyMatch(entry -> entry.saga);
    }

    /**
     * Only a focused entry outside compact mode gets the tall layout with its header line,
     * description and extra block.
     */
    private static boolean expanded(Entry entry) { return entry.focused && !compact; }
    private static Component styled(String text) { return Component.m_237113_(text == null ? "" : text).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font())); }

    /**
     * The description is hidden when it matches the title after trimming, ignoring case.
     */
    private static boolean redundant(Entry entry) {
        return entry.title.strip().equalsIgnoreCase(entry.description.strip());
    }
    /**
     * Must agree with the layout in renderEntry. A collapsed card is a fixed 27 pixels. An
     * expanded card is 25 plus 9 per line for up to two title lines and two description lines,
     * plus 18 for a bar and the extra block. Two title lines, one description line and a bar give
     * 25 + 18 + 9 + 18 = 70.
     */
    private static int entryHeight(Entry entry) {
        Font font = Minecraft.m_91087_().f_91062_;
        if (!expanded(entry)) return 18 + 9;
        int title = Math.min(2, font.m_92923_(styled(entry.title), Math.max(20, measuredWidth - 24)).size());
        int description = entry.focused && !redundant(entry) && !entry.description.isBlank()
                ? Math.min(2, font.m_92923_(styled(entry.description), Math.max(20, measuredWidth - 24)).size()) : 0;
        return 25 + title * 9 + description * 9
                + (entry.required > 0 ? 18 : 0)
                + MissoesRastreio.altura(missoesExtra(entry));
    }
    /**
     * Draws the growing gold rule under the last card with a "new objective" label; a negative
     * progress value means no rule is drawn.
     */
    private static void filete(GuiGraphics graphics, Minecraft minecraft, int x, int y) {
        float progress = Apresentacao.filete();
        if (progress < 0f) return;
        // The line reaches full width at progress 1/1.8 (about 0.56) and fades over the last 30%:
        // at 0.85 it is full width at alpha 0.15 / 0.30 = 0.5.
        float emergingProgress = Math.min(1f, progress * 1.8f);
        float alpha = progress > 0.70f ? (1f - progress) / 0.30f : 1f;
        int right = x + Math.round(measuredWidth * emergingProgress);
        graphics.m_280509_(x + 2, y + 1, right, y + 2,
                ChampionsMenuTheme.alpha(0xEBC568, 0.90f * alpha));
        graphics.m_280509_(Math.max(x + 2, right - 10), y, right, y + 3,
                ChampionsMenuTheme.alpha(0xFFE7B0, 0.50f * alpha));
        Component status = Component.m_237115_("missoes.ui.novo_objetivo")
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
        int statusWidth = minecraft.f_91062_.m_92852_(status);
        // The label is drawn right-aligned and skipped once alpha is at or below 0.05.
        if (alpha > 0.05f) graphics.m_280614_(minecraft.f_91062_, status, x + measuredWidth - statusWidth - 2, y + 4,
                FadeAlpha.text(0xEBC568, alpha), true);
    }

    /**
     * The focused id is placed first only if it is also tracked; the linked set keeps insertion
     * order and drops the duplicate when the full tracked list is added.
     */
    private static List<String> orderedTracked() {
        Set<String> ordered = new LinkedHashSet<>();
        String focused = ChampionsMissionClientState.focused();
        if (focused != null && ChampionsMissionClientState.tracked().contains(focused)) ordered.add(focused);
        ordered.addAll(ChampionsMissionClientState.tracked());
        return List.copyOf(ordered);
    }

    /**
     * Adds one card for an ACTIVE client mission, showing its first objective whose progress is
     * below its requirement. Missing progress values count as 0, and a mission with no objectives
     * shows its description with required 0, so no bar is drawn.
     */
    private static void addExternal(List<Entry> entries, String id) {
        var mission = ChampionsMissionClientState.find(id);
        if (mission == null || !"ACTIVE".equals(mission.status())) return;
        int objective = 0;
        for (int index = 0; index < mission.objectives().size(); index++) {
            int progress = index < mission.progress().size() ? mission.progress().get(index) : 0;
            if (progress < mission.objectives().get(index).required()) { objective = index; break; }
        }
        String text = objective < mission.objectives().size()
                ? ChampionsMissionClientState.selectedText(mission.objectives().get(objective).text())
                : ChampionsMissionClientState.selectedText(mission.description());
        int progress = objective < mission.progress().size() ? mission.progress().get(objective) : 0;
        int required = objective < mission.objectives().size() ? mission.objectives().get(objective).required() : 0;
        entries.add(new Entry(id, ChampionsMissionClientState.selectedText(mission.title()), text, progress, required, idEqualsFocused(id), false));
    }

    /**
     * Adds a native quest card from the player's stats. An unaccepted saga quest still appears
     * with guidance text and 0 / 0, so it has no bar. An unaccepted non-saga quest and an unknown
     * quest id add nothing.
     */
    private static void addNative(List<Entry> entries, String questId) {
        StatsProvider.get(StatsCapability.INSTANCE, Minecraft.m_91087_().f_91074_).ifPresent(stats -> {
            PlayerQuestData data = stats.getPlayerQuestData();
            Quest quest = QuestRegistry.getClientQuest(questId);
            if (quest == null) {
                return;
            }
            if (!data.isQuestAccepted(questId)) {
                if (!quest.isSagaQuest()) return;
                String guidance = guidanceText(questId, Minecraft.m_91087_());
                entries.add(new Entry("native:" + questId, LocalizationUtil.localizedOrReadableText(quest.getTitle()),
                        guidance, 0, 0, idEqualsFocused("native:" + questId), true)); return;
            }
            // When every objective is done, the last objective stays selected, so its text and
            // full progress remain visible.
            int index = firstNativeIncompleteObjective(quest, data, questId);
            int required = index < quest.getObjectives().size() ? quest.getObjectiveRequired(data, questId, index) : 0;
            entries.add(new Entry("native:" + questId, LocalizationUtil.localizedOrReadableText(quest.getTitle()),
                SintoniaCliente.rastreador(questId, index < quest.getObjectives().size() ? quest.getObjectives().get(index) : null,
                    LocalizationUtil.localizedOrReadableText(index < quest.getObjectives().size() ? DivinoMissaoCliente.texto(quest.getObjectives().get(index)) : quest.getDescription())),
                    data.getObjectiveProgress(questId, index), required, idEqualsFocused("native:" + questId), true));
        });
    }

    private static boolean idEqualsFocused(String id) { return id != null && id.equals(ChampionsMissionClientState.focused()); }

    /**
     * Turns the latest saga guidance into a status line; guidance for a different quest reads as
     * searching.
     */
    private static String guidanceText(String questId, Minecraft minecraft) {
        SagaGuidanceS2C guidance = SagaGuidanceClientState.get();
        if (!questId.equals(guidance.questId()))
            return Component.m_237115_("gui.dragonminez.story.hud.searching").getString();
        return switch (guidance.state()) {
            case SEARCHING -> Component.m_237115_("gui.dragonminez.story.hud.searching").getString();
            case NOT_FOUND -> Component.m_237110_("gui.dragonminez.story.hud.not_found", readable(guidance.locationLabel())).getString();
            case WRONG_DIMENSION -> Component.m_237110_("gui.dragonminez.story.hud.dimension", readable(guidance.dimension())).getString();
            case READY -> Component.m_237115_("gui.dragonminez.story.hud.ready").getString();
            // With a target, the distance is the player's straight-line distance to the centre of
            // the target block, rounded to whole blocks.
            case TRAVEL -> guidance.target() == null
                    ? Component.m_237110_("gui.dragonminez.story.hud.travel", readable(guidance.locationLabel())).getString()
                    : Component.m_237110_("gui.dragonminez.story.hud.travel_distance",
                    readable(guidance.locationLabel()),
                    Math.round(minecraft.f_91074_.m_20182_().m_82554_(Vec3.m_82512_(guidance.target())))).getString();
            default -> Component.m_237115_("gui.dragonminez.story.hud.searching").getString();
        };
    }

    /**
     * Null or blank labels become an empty component, so the message has no placeholder text.
     */
    private static Component readable(String raw) {
        return raw == null || raw.isBlank() ? Component.m_237119_() : LocalizationUtil.localizedOrReadable(raw);
    }

    /**
     * Returns the first objective below its requirement, otherwise the last index, or 0 for a
     * quest with no objectives.
     */
    private static int firstNativeIncompleteObjective(Quest quest, PlayerQuestData data, String questId) {
        for (int index = 0; index < quest.getObjectives().size(); index++)
            if (data.getObjectiveProgress(questId, index) < quest.getObjectiveRequired(data, questId, index))
                return index;
        return Math.max(0, quest.getObjectives().size() - 1);
    }

    /**
     * Draws one card at the height entryHeight gives and returns that height. The header line,
     * title, description, extra block, count and eased bar are drawn in that order, all scaled by
     * the appear fade.
     */
    private static int renderEntry(GuiGraphics graphics, Minecraft minecraft, Entry entry, int x, int y) {
        int height = entryHeight(entry);
        int width = measuredWidth;
        int accent = entry.saga ? 0xFFEB9B7D : 0xFF92CBA8;
        Motion state = motion.computeIfAbsent(entry.id, id -> new Motion(entry.progress));
        long now = System.nanoTime();
        boolean reducedMotion = ConfigManager.getUserConfig().isChampionsReducedMotion();
        // The card fades in over 180 ms from its timer's creation, and a removed card fades back
        // out over 800 ms; reduced motion skips the fade-in only.
        float appear = reducedMotion ? 1f : Math.min(1f, (now - state.created) / 180_000_000f);
        if (state.removed > 0) appear *= Math.max(0f, 1f - (now - state.removed) / 800_000_000f);
        ChampionsMenuTheme.panel(graphics, x, y, width, height, accent, (entry.focused ? 1f : 0.82f) * appear);
        Font font = minecraft.f_91062_;
        var extra = missoesExtra(entry);
        if (expanded(entry) && extra != null) graphics.m_280614_(font, extra.cabecalho().m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font())), x + 10, y + 7, fade(accent, appear), false);
        else if (expanded(entry)) graphics.m_280614_(font, Component.m_237115_(entry.saga ? "gui.dragonminez.champions.tracker.saga" : "gui.dragonminez.champions.tracker.mission").m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font())),
                x + 10, y + 7, fade(accent, appear), false);
        int textY = y + (expanded(entry) ? 20 : 6);
        String count = entry.progress + " / " + entry.required;
        Component countComponent = styled(ellipsize(font, count, expanded(entry) ? width - 20 : Math.max(1, (width - 24) / 2)));
        // In collapsed form the count shares the title row, so the title wraps to the width left
        // after the count plus 10 pixels.
        int titleWidth = !expanded(entry) && entry.required > 0 ? font.m_92852_(countComponent) + 10 : 0;
        List<FormattedCharSequence> title = font.m_92923_(styled(entry.title), Math.max(1, width - 24 - titleWidth)).stream().limit(expanded(entry) ? 2 : 1).toList();
        for (FormattedCharSequence line : title) {
            graphics.m_280649_(font, line, x + 10, textY, fade(0xFFE4EDF3, appear), false);
            textY += 9;
        }
        if (expanded(entry) && !redundant(entry)) {
        List<FormattedCharSequence> description = font.m_92923_(styled(entry.description), Math.max(1, width - 24)).stream().limit(2).toList();
        for (FormattedCharSequence line : description) {
            graphics.m_280649_(font, line, x + 10, textY, fade(0xFF8C9DAC, appear), false);
            textY += 9;
        }
        }
        if (extra != null) textY += MissoesRastreio.desenhar(graphics, font, extra, x + 10, textY + 1, width - 20, appear);
        if (entry.required > 0) {
            graphics.m_280614_(font, countComponent, x + width - 10 - font.m_92852_(countComponent),
                    y + (expanded(entry) ? height - 16 : 6), fade(accent, appear), false);
            // The frame delta is clamped to 0..0.25 s, and the first draw assumes 1/60 s. Easing
            // then moves the displayed value by 1 - e^(-11.9 dt), about 18% per 60 fps frame:
            // displayed 2 toward 5 becomes about 2.54.
            float dt = state.drawn == 0 ? 1f / 60f : Math.min(.25f, Math.max(0f, (now - state.drawn) / 1_000_000_000f));
            state.drawn = now;
            state.displayed = reducedMotion ? entry.progress : state.displayed
                    + (entry.progress - state.displayed) * (1f - (float) Math.exp(-11.9f * dt));
            // The fill ratio is clamped to 0..1; half progress on a 208-pixel card fills 94 of the
            // 188-pixel track.
            int fillRight = x + 10 + Math.round((width - 20) * Mth.m_14036_(state.displayed / entry.required, 0f, 1f));
            graphics.m_280509_(x + 10, y + height - 4, x + width - 10, y + height - 3, fade(0xFF263744, appear));
            graphics.m_280509_(x + 10, y + height - 4, fillRight, y + height - 3, fade(accent, appear));
            if (!reducedMotion && now - state.changed < 450_000_000L)
                graphics.m_280509_(x + 10, y + height - 6, fillRight, y + height - 4, fade(0x5592CBA8, appear));
        }
        return height;
    }

    /**
     * Trims one code point at a time until the text plus "…" fits the width. If even "…" alone is
     * too wide, the result is empty.
     */
    private static String ellipsize(Font font, String value, int width) {
        if (value == null) return "";
        if (font.m_92852_(styled(value)) <= width) return value;
        String ellipsis = "…";
        while (!value.isEmpty() && font.m_92852_(styled(value + ellipsis)) > width)
            value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        return font.m_92852_(styled(ellipsis)) <= width ? value + ellipsis : "";
    }

    /**
     * Scales only the alpha byte and never lets it fall below 4: 0xFF at appear 0.5 gives 127, and
     * appear 0 gives 4.
     */
    private static int fade(int colour, float appear) {
        return (Math.max(4, (int) ((colour >>> 24) * appear)) << 24) | (colour & 0xFFFFFF);
    }

    /**
     * Only expanded native saga cards get an extra block. Runtime and linkage errors from the
     * lookup are treated as no extra, so the layout falls back to the plain card.
     */
    private static MissoesRastreio.Extra missoesExtra(Entry entry) {
        if (!entry.saga || !entry.id.startsWith("native:") || !expanded(entry)) return null;
        try { return MissoesRastreio.extra(entry.id.substring("native:".length())); }
        catch (RuntimeException | LinkageError ignored) { return null; }
    }

    /**
     * id carries a "native:" or "api:" prefix, or a bare client mission id. saga marks native
     * quests and selects the warm accent colour.
     */
    private record Entry(String id, String title, String description, int progress, int required, boolean focused, boolean saga) {
    }

    /**
     * Per-id animation state: the last known progress and when it changed, the creation and
     * removal times in nanoseconds, the last draw time, the eased bar value, and the last entry
     * for replay after removal.
     */
    private static final class Motion {
        int progress;
        long changed = System.nanoTime();
        long created = changed;
        long removed;
        long drawn;
        float displayed;
        Entry last;

        Motion(int progress) {
            this.progress = progress;
            this.displayed = progress;
        }
    }
}
