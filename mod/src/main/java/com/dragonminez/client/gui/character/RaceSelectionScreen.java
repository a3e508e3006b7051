package com.dragonminez.client.gui.character;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The first step of character creation: one button per race the server loaded. Choosing a race
 * puts the character on that race's defaults (build, face, colours, tail) and tells the server
 * the new appearance.
 */
public class RaceSelectionScreen extends Screen {
    public static final int BUTTON_W = 160;
    public static final int BUTTON_H = 20;
    public static final int GAP = 4;

    private final Character character;

    public RaceSelectionScreen(Character character) {
        super(Component.m_237115_("gui.dragonminez.customization.race"));
        this.character = character;
    }

    public Character character() {
        return character;
    }

    /** The races offered, in the server's order. */
    public static List<String> races() {
        List<String> loaded = ConfigManager.getLoadedRaces();
        return loaded == null ? List.of() : new ArrayList<>(loaded);
    }

    /**
     * Puts the character on a race and that race's defaults; with {@code sync}, the new
     * appearance is sent to the server.
     */
    public static void aplicarRaca(Character c, String race, boolean sync) {
        if (c == null || race == null || race.isBlank()) {
            return;
        }
        c.setRace(race);
        RaceCharacterConfig config = ConfigManager.getRaceCharacter(c.getRaceName());
        if (config != null) {
            c.setBodyType(config.getDefaultBodyType());
            c.setHairId(config.getDefaultHairType());
            c.setEyesType(config.getDefaultEyesType());
            c.setNoseType(config.getDefaultNoseType());
            c.setMouthType(config.getDefaultMouthType());
            c.setTattooType(config.getDefaultTattooType());
            c.setBodyColor(config.getDefaultBodyColor());
            c.setBodyColor2(config.getDefaultBodyColor2());
            c.setBodyColor3(config.getDefaultBodyColor3());
            c.setHairColor(config.getDefaultHairColor());
            c.setEye1Color(config.getDefaultEye1Color());
            c.setEye2Color(config.getDefaultEye2Color());
            c.setAuraColor(config.getDefaultAuraColor());
            c.setHasSaiyanTail(config.getHasSaiyanTail());
            c.setActiveHeadBone("");
        }
        if (sync) {
            NetworkHandler.sendToServer(new StatsSyncC2S(c));
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        List<String> races = races();
        int x = (this.f_96543_ - BUTTON_W) / 2;
        int y = (this.f_96544_ - races.size() * (BUTTON_H + GAP)) / 2;
        for (String race : races) {
            m_142416_(new Button(x, y, BUTTON_W, BUTTON_H, Component.m_237115_("race.dragonminez." + race), b -> {
                aplicarRaca(character, race, true);
                m_7379_();
            }));
            y += BUTTON_H + GAP;
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
