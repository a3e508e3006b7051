/*
 * Lists everything the player can abandon and sends a drop request for the one they confirm.
 * Active, abandonable champion missions come from the client mission state, and accepted quests
 * come from the player's stats capability. The list is built once in init. Each visible row gets a
 * Drop button that stores the row id in pending and rebuilds the widgets, which adds a confirm
 * button. Confirming sends a DROP action with that id and returns to the parent screen. Rendering
 * places rows in the same 28-pixel steps as the buttons, so text and buttons stop at the same row.
 */
package com.dragonminez.client.gui.character;

import com.dragonminez.champions.client.ChampionsMissionClientState;
import com.dragonminez.champions.network.MissionActionC2S;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MissionDropScreen extends BaseMenuScreen {
    private final Screen parent;
    /**
     * Id of the row waiting for confirmation; while it is null no confirm button is built.
     */
    private String pending;
    /**
     * Snapshot taken in init, so missions that change while the screen is open appear only after
     * init runs again.
     */
    private List<Entry> entries = List.of();

    public MissionDropScreen(Screen parent) {
        super(Component.m_237115_("gui.dragonminez.missions.drop_title"));
        this.parent = parent;
    }

    protected void m_7856_() {
        super.m_7856_();
        // Widgets are cleared first so running init again does not stack duplicate buttons.
        this.m_169413_();
        this.entries = activeEntries();
        this.rebuildDropWidgets();
    }

    private void rebuildDropWidgets() {
        Layout layout = this.layout();
        int y = layout.rowY();

        for (Entry entry : this.entries) {
            // Copied into a local so each button's lambda keeps its own row id.
            String id = entry.id;
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.missions.drop"), button -> {
                this.pending = id;
                // Rebuilding after setting pending is what adds the confirm button; picking
                // another row only replaces the id.
                this.m_169413_();
                this.rebuildDropWidgets();
            }).m_252987_(layout.right() - 57, y, 49, 17).m_253136_());
            // The button is added before this check, and render uses the same cutoff, so both show
            // the same rows. For height 174, rowY is top+51 and the cutoff is top+130: rows sit at
            // 51, 79 and 107, and the next step (135) ends the loop, giving 3 rows.
            if ((y += 28) > layout.footerY() - 22) {
                break;
            }
        }

        if (this.pending != null) {
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.missions.confirm_drop"), button -> {
                // The screen leaves right after sending and does not wait for the server's answer.
                NetworkHandler.sendToServer(new MissionActionC2S(MissionActionC2S.Action.DROP, this.pending));
                this.pending = null;
                this.returnToParent();
            }).m_252987_(layout.left() + 76, layout.footerY() - 20, 106, 17).m_253136_());
        }

        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> this.returnToParent())
                .m_252987_(layout.right() - 57, layout.footerY(), 49, 17).m_253136_());
    }

    public void m_7379_() {
        this.returnToParent();
    }

    private void returnToParent() {
        // Falls back to the default close when there is no client or no parent screen.
        if (this.f_96541_ != null && this.parent != null) {
            this.f_96541_.m_91152_(this.parent);
        } else {
            super.m_7379_();
        }

    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.isNotAnimating()) {
            this.m_280273_(graphics);
        }

        // Mouse coordinates are converted into UI space so widgets laid out there are hit-tested
        // against the scaled position.
        int uiMouseX = (int)Math.round(this.toUiX((double)mouseX));
        int uiMouseY = (int)Math.round(this.toUiY((double)mouseY));
        this.beginUiScale(graphics);
        this.applyZoom(graphics, partialTick);
        Layout layout = this.layout();
        graphics.m_280509_(layout.left - 3, layout.top - 3, layout.right() + 3, layout.bottom() + 3, -872084707);
        graphics.m_280509_(layout.left, layout.top, layout.right(), layout.bottom(), -385412823);
        graphics.m_280509_(layout.left + 6, layout.top + 6, layout.right() - 6, layout.top + 7, -13349758);
        graphics.m_280430_(this.f_96547_, this.tr("gui.dragonminez.missions.drop_title"), layout.left + 9, layout.top + 9, -15043);
        graphics.m_280430_(this.f_96547_, this.tr("gui.dragonminez.missions.drop_warning"), layout.left + 9, layout.top + 23, -4667936);
        int y = layout.rowY();

        for (Entry entry : this.entries) {
            if (y > layout.footerY() - 22) {
                break;
            }

            graphics.m_280509_(layout.left + 8, y - 2, layout.right() - 63, y + 21, -15193520);
            // Leaves room for the 57-pixel Drop button column and the left inset.
            int textWidth = layout.right() - layout.left - 78;
            graphics.m_280430_(this.f_96547_, this.txt(this.limit(entry.title, textWidth)), layout.left + 14, y + 1, -1511687);
            graphics.m_280430_(this.f_96547_, this.txt(this.limit(entry.id, textWidth)), layout.left + 14, y + 12, -7233085);
            y += 28;
        }

        if (this.entries.isEmpty()) {
            graphics.m_280653_(this.f_96547_, this.tr("gui.dragonminez.missions.no_active"), layout.left + layout.width() / 2, layout.rowY() + 42, -6378292);
        }

        if (this.pending != null) {
            graphics.m_280653_(this.f_96547_, this.tr("gui.dragonminez.missions.confirm_text"), layout.left + layout.width() / 2, layout.footerY() - 34, -34953);
        }

        super.m_88315_(graphics, uiMouseX, uiMouseY, partialTick);
        this.endUiScale(graphics);
    }

    private Layout layout() {
        // Width is clamped to 280..304 and height to 174..194. With a UI width of 400, width is
        // 304 and left is (400-304)/2 = 48. The extra 34 taken from the height shifts the panel
        // upward.
        int width = Math.min(304, Math.max(280, this.getUiWidth() - 12));
        int height = Math.min(194, Math.max(174, this.getUiHeight() - 38));
        int left = Math.max(6, (this.getUiWidth() - width) / 2);
        int top = Math.max(6, (this.getUiHeight() - height - 34) / 2);
        // rowY leaves room below the title and warning lines, and footerY holds the Back button 22
        // pixels above the bottom.
        return new Layout(left, top, width, height, top + 51, top + height - 22);
    }

    private static List<Entry> activeEntries() {
        List<Entry> result = new ArrayList<>();
        ChampionsMissionClientState.missions().forEach((mission) -> {
            if ("ACTIVE".equals(mission.status()) && mission.abandonable()) {
                result.add(new Entry(mission.id(), ChampionsMissionClientState.selectedText(mission.title())));
            }

        });
        // Quests are skipped when there is no local player or the stats capability is absent,
        // leaving only champion missions.
        if (Minecraft.m_91087_().f_91074_ != null) {
            StatsProvider.get(StatsCapability.INSTANCE, Minecraft.m_91087_().f_91074_).ifPresent(data -> {
                PlayerQuestData quests = data.getPlayerQuestData();
                QuestRegistry.getClientQuests().values().forEach((quest) -> {
                    String id = quest.getEffectiveId();
                    if (quests.isQuestAccepted(id)) {
                        result.add(new Entry(id, LocalizationUtil.localizedOrReadableText(quest.getTitle())));
                    }

                });
            });
        }

        return result;
    }

    /**
     * Null becomes an empty string. Text that fits is returned unchanged. Otherwise it is trimmed
     * to the width minus the ellipsis (at least 1 pixel) and "..." is appended.
     */
    private String limit(String value, int maxWidth) {
        if (value == null) {
            return "";
        } else if (this.f_96547_.m_92895_(value) <= maxWidth) {
            return value;
        } else {
            String shortened = this.f_96547_.m_92834_(value, Math.max(1, maxWidth - this.f_96547_.m_92895_("...")));
            return shortened + "...";
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static record Entry(String id, String title) {
    }

    @OnlyIn(Dist.CLIENT)
    private static record Layout(int left, int top, int width, int height, int rowY, int footerY) {
        int right() {
            return this.left + this.width;
        }

        int bottom() {
            return this.top + this.height;
        }
    }
}
