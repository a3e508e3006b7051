package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The skills page: the player's skills by category (skills, ki attacks, strikes, ultimate
 * attacks), each with its level and whether it is switched on.
 */
public class SkillsMenuScreen extends BaseMenuScreen {
    public enum Category {
        SKILLS, KI_ATTACKS, STRIKES, ULTIMATES
    }

    private Category category;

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
