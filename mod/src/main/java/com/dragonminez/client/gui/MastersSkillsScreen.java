package com.dragonminez.client.gui;

import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * A master's training page: shadow training (the shadow dummy, which every master's page asks of
 * Popo), healing where the master heals (Dende, Piccolo), the player's skills, and Back.
 */
public class MastersSkillsScreen extends Screen {
    public static final int BUTTON_W = 200;
    public static final int BUTTON_H = 20;
    public static final int GAP = 4;

    /** A service of the page: the NPC and action number sent, or none for a page link. */
    public record Service(String key, String npcId, int action) {
    }

    private final String npcId;
    private final LivingEntity master;

    public MastersSkillsScreen(String npcId, LivingEntity master) {
        super(Component.m_237115_("gui.dragonminez.masters.title"));
        this.npcId = npcId == null ? "" : npcId;
        this.master = master;
    }

    public LivingEntity master() {
        return master;
    }

    /** The services a master's page offers. */
    public static List<Service> services(String npcId) {
        List<Service> out = new ArrayList<>();
        out.add(new Service("shadow_training", "popo", 1));
        if ("dende".equals(npcId) || "piccolo".equals(npcId)) {
            out.add(new Service("heal", npcId, 1));
        }
        return out;
    }

    /** The message a service sends. */
    public static NPCActionC2S message(Service service) {
        return new NPCActionC2S(service.npcId(), service.action());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        List<Service> services = services(npcId);
        int rows = services.size() + 2;
        int x = (this.f_96543_ - BUTTON_W) / 2;
        int y = (this.f_96544_ - rows * (BUTTON_H + GAP)) / 2;
        for (Service service : services) {
            m_142416_(new Button(x, y, BUTTON_W, BUTTON_H, Component.m_237115_("gui.dragonminez.masters." + service.key()), b -> {
                NetworkHandler.sendToServer(message(service));
                m_7379_();
            }));
            y += BUTTON_H + GAP;
        }
        m_142416_(new Button(x, y, BUTTON_W, BUTTON_H, Component.m_237115_("gui.dragonminez.masters.skills"),
                b -> Minecraft.m_91087_().m_91152_(new SkillsMenuScreen())));
        y += BUTTON_H + GAP;
        m_142416_(new Button(x, y, BUTTON_W, BUTTON_H, Component.m_237115_("gui.dragonminez.masters.back"), b -> m_7379_()));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
