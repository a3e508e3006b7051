package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import net.minecraft.network.chat.Component;

/** The sagas page: the quest tree of the sagas the player follows. */
public class QuestTreeScreen extends BaseMenuScreen {
    public QuestTreeScreen() {
        super(Component.m_237115_("gui.dragonminez.hub.quests"));
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.QUESTS;
    }
}
