package com.dragonminez.client.gui.quest;

import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The classic NPC dialogue: one button per quest the NPC offers (accept), per quest to turn in
 * here (turn in), the quests under way shown greyed, the master's training when the NPC is a
 * master, and Goodbye. Accepting and turning in tell the server and close the dialogue.
 */
public class QuestNPCDialogueScreen extends Screen {
    public static final int BUTTON_W = 220;
    public static final int BUTTON_H = 20;
    public static final int GAP = 4;

    /** What an option does. */
    public enum Kind {
        ACCEPT, TURN_IN, IN_PROGRESS, TRAINING, GOODBYE
    }

    /** One option of the dialogue: what it does, the quest it names (or ""), and its text. */
    public record Option(Kind kind, String questId, Component text) {
        public boolean enabled() {
            return kind != Kind.IN_PROGRESS;
        }
    }

    private final String npcId;
    private final List<String> offers;
    private final List<String> deliveries;
    private final List<String> inProgress;
    private final boolean master;
    private final int entityId;
    private List<Option> options = List.of();

    public QuestNPCDialogueScreen(String npcId, List<String> offers, List<String> deliveries, List<String> inProgress,
                                  boolean master, int entityId) {
        super(Component.m_237115_("gui.dragonminez.npc." + npcId));
        this.npcId = npcId == null ? "" : npcId;
        this.offers = offers == null ? List.of() : List.copyOf(offers);
        this.deliveries = deliveries == null ? List.of() : List.copyOf(deliveries);
        this.inProgress = inProgress == null ? List.of() : List.copyOf(inProgress);
        this.master = master;
        this.entityId = entityId;
    }

    public String npcId() {
        return npcId;
    }

    /** The options, in order: turn-ins, offers, quests under way, training, goodbye. */
    public static List<Option> options(List<String> offers, List<String> deliveries, List<String> inProgress, boolean master) {
        List<Option> out = new ArrayList<>();
        for (String id : deliveries) {
            out.add(new Option(Kind.TURN_IN, id, Component.m_237110_("gui.dragonminez.dialogue.turn_in", title(id))));
        }
        for (String id : offers) {
            out.add(new Option(Kind.ACCEPT, id, Component.m_237110_("gui.dragonminez.dialogue.accept", title(id))));
        }
        for (String id : inProgress) {
            out.add(new Option(Kind.IN_PROGRESS, id, Component.m_237110_("gui.dragonminez.dialogue.in_progress", title(id))));
        }
        if (master) {
            out.add(new Option(Kind.TRAINING, "", Component.m_237115_("gui.dragonminez.dialogue.training")));
        }
        out.add(new Option(Kind.GOODBYE, "", Component.m_237115_("gui.dragonminez.dialogue.goodbye")));
        return out;
    }

    /** A quest's title, readable even when its key has no translation. */
    static String title(String questId) {
        Quest quest = QuestRegistry.getClientQuest(questId);
        return LocalizationUtil.localizedOrReadableText(quest == null || quest.getTitle() == null ? questId : quest.getTitle());
    }

    /** The message an option sends to the server, or null for one that sends none. */
    public QuestActionC2S message(Option option) {
        return switch (option.kind()) {
            case ACCEPT -> new QuestActionC2S(QuestActionC2S.ActionType.START, option.questId(), "");
            case TURN_IN -> new QuestActionC2S(QuestActionC2S.ActionType.TURN_IN, option.questId(), npcId);
            default -> null;
        };
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        options = options(offers, deliveries, inProgress, master);
        int total = options.size() * (BUTTON_H + GAP) - GAP;
        int x = (this.f_96543_ - BUTTON_W) / 2;
        int y = Math.max(8, this.f_96544_ - total - 16);
        for (Option option : options) {
            Button button = m_142416_(new Button(x, y, BUTTON_W, BUTTON_H, option.text(), b -> choose(option)));
            button.f_93623_ = option.enabled();
            y += BUTTON_H + GAP;
        }
    }

    /** Builds the options again, as the NPC's offers changed while the dialogue is open. */
    public void recarregarOpcoes() {
        m_169413_();
        m_7856_();
    }

    public List<Option> currentOptions() {
        return options;
    }

    /** Does what an option says. */
    public void choose(Option option) {
        Minecraft mc = Minecraft.m_91087_();
        switch (option.kind()) {
            case ACCEPT, TURN_IN -> {
                NetworkHandler.sendToServer(message(option));
                m_7379_();
            }
            case TRAINING -> mc.m_91152_(new MastersSkillsScreen(npcId, entity()));
            case GOODBYE -> m_7379_();
            case IN_PROGRESS -> {
            }
        }
    }

    private LivingEntity entity() {
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        return e instanceof LivingEntity living ? living : null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
