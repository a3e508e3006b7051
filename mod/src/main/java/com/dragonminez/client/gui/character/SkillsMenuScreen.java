package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuNavButton;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The skills page: the player's skills by category (skills, ki attacks, strikes, ultimate
 * attacks), each with its level and whether it is switched on, and one button per unlocked
 * technique, each opening the modal that equips it in a slot.
 */
public class SkillsMenuScreen extends BaseMenuScreen {
    public enum Category {
        SKILLS, KI_ATTACKS, STRIKES, ULTIMATES
    }

    private Category category;

    static final int BUTTON_W = 120;
    static final int BUTTON_H = 24;
    static final int GAP = 6;

    public SkillsMenuScreen() {
        this(Category.SKILLS);
    }

    public SkillsMenuScreen(Category category) {
        super(Component.m_237115_("gui.dragonminez.hub.skills"));
        this.category = category == null ? Category.SKILLS : category;
    }

    /** The page opened on its ultimate attacks. */
    public static SkillsMenuScreen forUltimateAttacks() {
        return new SkillsMenuScreen(Category.ULTIMATES);
    }

    public boolean isUltimateCategory() {
        return category == Category.ULTIMATES;
    }

    public Category category() {
        return category;
    }

    public void selectCategory(Category next) {
        if (next != null) {
            category = next;
        }
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.SKILLS;
    }

    /** The unlocked techniques, one button each in a centred column, in the order learned. */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        Minecraft mc = Minecraft.m_91087_();
        StatsData data = mc.f_91074_ == null ? null : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        if (data == null) {
            return;
        }
        List<TechniqueData> techniques = new ArrayList<>(data.getTechniques().getUnlockedTechniques().values());
        int y = (this.f_96544_ - techniques.size() * (BUTTON_H + GAP) + GAP) / 2;
        for (TechniqueData t : techniques) {
            m_142416_(new ChampionsMenuNavButton((this.f_96543_ - BUTTON_W) / 2, y, BUTTON_W,
                    Component.m_237115_(t.getName()), false, b -> mc.m_91152_(new TechniqueEquipScreen(this, t.getId()))));
            y += BUTTON_H + GAP;
        }
    }

    /** The skill rows shown: name, "level/max" and whether on, sorted by name. */
    public static List<String> skillRows(StatsData data) {
        List<String> rows = new ArrayList<>();
        if (data == null) {
            return rows;
        }
        List<Skill> skills = new ArrayList<>(data.getSkills().getAllSkills().values());
        skills.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (Skill s : skills) {
            rows.add(String.format(Locale.ROOT, "%s %d/%d%s", s.getName(), s.getLevel(), s.getMaxLevel(), s.isActive() ? " *" : ""));
        }
        return rows;
    }
}
