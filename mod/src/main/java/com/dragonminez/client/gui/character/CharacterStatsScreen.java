package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.UpgradeFeedback;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.UpgradeStatC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;

import java.math.BigInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The attributes page: the six attributes with their values and an upgrade button each, the
 * batch of points one press buys (1, 5, 10, 50 or 100, times ten with the multiplier on), and the
 * attribute points left. A press asks the server for the batch when the points cover its cost;
 * the sync that shows the attribute raised confirms it.
 */
public class CharacterStatsScreen extends BaseMenuScreen {
    /** The batch sizes, in slot order; the multiplier takes the last slot. */
    public static final int[] BATCHES = {1, 5, 10, 50, 100};
    public static final int MULTIPLIER = 10;

    /** An upgrade the page asks the server for: the attribute id and how many points. */
    public record UpgradeRequest(String stat, int amount) {
    }

    private int batch = 1;
    private boolean multiplied;
    private final UpgradeFeedback[] feedback = new UpgradeFeedback[Stats.IDS.length];
    private CharacterStatsLayout layout;
    /** Per attribute, the value a press asked for and the sync has not shown yet; null when none. */
    private final BigInteger[] awaited = new BigInteger[Stats.IDS.length];

    public CharacterStatsScreen() {
        super(Component.m_237115_("gui.dragonminez.hub.stats"));
        for (int i = 0; i < feedback.length; i++) {
            feedback[i] = new UpgradeFeedback();
        }
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.STATS;
    }

    @Override
    protected int getMinGuiWidth() {
        return 640;
    }

    @Override
    protected int getMinGuiHeight() {
        return 360;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        layout = new CharacterStatsLayout(getUiWidth(), getUiHeight());
    }

    /** Selects one of the batch sizes; false (and nothing changes) for any other amount. */
    public boolean selectUpgradeBatch(int amount) {
        for (int b : BATCHES) {
            if (b == amount) {
                batch = amount;
                return true;
            }
        }
        return false;
    }

    public void toggleMultiplier() {
        multiplied = !multiplied;
    }

    /** Points one press buys now. */
    public int effectiveBatch() {
        return multiplied ? batch * MULTIPLIER : batch;
    }

    /**
     * What a press on an attribute's upgrade button asks for: the batch, when the player's points
     * cover the cost of raising the attribute that far; null when they do not.
     */
    public static UpgradeRequest upgradeRequest(StatsData data, int statIndex, int amount) {
        if (data == null || statIndex < 0 || statIndex >= Stats.IDS.length || amount <= 0) {
            return null;
        }
        String stat = Stats.IDS[statIndex];
        BigInteger current = data.getStats().getStatExact(stat);
        BigInteger cost = data.calculateRecursiveCostExact(current.add(BigInteger.valueOf(amount)), current);
        if (data.getResources().getPendingAttributePointsExact().compareTo(cost) < 0) {
            return null;
        }
        return new UpgradeRequest(stat, amount);
    }

    /** Presses an attribute's upgrade button: the server buys the points (UpgradeStatC2S). */
    public UpgradeRequest pressUpgrade(int statIndex) {
        StatsData data = localStats();
        UpgradeRequest request = upgradeRequest(data, statIndex, effectiveBatch());
        if (request != null) {
            feedback[statIndex].press(System.nanoTime());
            awaited[statIndex] = data.getStats().getStatExact(request.stat()).add(BigInteger.valueOf(request.amount()));
            NetworkHandler.sendToServer(new UpgradeStatC2S(request.stat(), request.amount()));
        }
        return request;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        StatsData data = localStats();
        for (int i = 0; i < awaited.length && data != null; i++) {
            if (awaited[i] != null && data.getStats().getStatExact(Stats.IDS[i]).compareTo(awaited[i]) >= 0) {
                feedback[i].confirm(System.nanoTime());
                awaited[i] = null;
            }
        }
    }

    private static StatsData localStats() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (layout != null && button == 0 && !isMenuTransitioning()) {
            int x = (int) toUiX(mouseX);
            int y = (int) toUiY(mouseY);
            for (int i = 0; i < Stats.IDS.length; i++) {
                if (layout.upgrade(i).contains(x, y)) {
                    pressUpgrade(i);
                    return true;
                }
            }
            for (int i = 0; i < BATCHES.length; i++) {
                if (layout.batch(i).contains(x, y)) {
                    selectUpgradeBatch(BATCHES[i]);
                    return true;
                }
            }
            if (layout.multiplier().contains(x, y)) {
                toggleMultiplier();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        StatsData data = localStats();
        if (layout != null && data != null) {
            beginUiScale(graphics);
            for (int i = 0; i < Stats.IDS.length; i++) {
                CharacterStatsLayout.Rect card = layout.card(i);
                graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.dragonminez.stats." + Stats.IDS[i].toLowerCase(java.util.Locale.ROOT)),
                        card.x() + 4, card.y() + 4, 0xFFE4EDF3, false);
                graphics.m_280614_(this.f_96547_, Component.m_237113_(data.getStats().getStatExact(Stats.IDS[i]).toString()),
                        card.x() + 4, card.y() + 16, 0xFFEBC568, false);
            }
            graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.dragonminez.stats.points",
                            data.getResources().getPendingAttributePointsExact().toString()),
                    layout.attributes.x() + 10, layout.attributes.y() + 10, 0xFF8C9DAC, false);
            endUiScale(graphics);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
