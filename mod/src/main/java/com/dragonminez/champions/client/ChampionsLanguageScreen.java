/*
 * Shows a language picker with four fixed choices and a Done button. Picking a language only
 * records its code, and Done passes it to ChampionsLanguageManager.selectAndReload, returning to
 * the parent screen on success or showing an error line on failure. The applying flag blocks
 * further picks and repeated Done presses while a reload is running. When the screen is opened as
 * required, it refuses to close until the manager reports a configured language. The current
 * choice is drawn as a gold frame behind its button.
 */
package com.dragonminez.champions.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChampionsLanguageScreen extends Screen {
    private final Screen parent;
    private final boolean required;
    /**
     * Language code shown as the current choice. It starts from the manager's stored code and is
     * only sent when Done is pressed.
     */
    private String selected;
    /**
     * True from the Done press until the reload's callback or finishFromServer runs; select and
     * finish ignore input while it is set.
     */
    private boolean applying;
    /**
     * Message drawn above the selection line after a failed reload; the next pick clears it.
     */
    private Component error;
    /**
     * Kept in the same order as the codes en_us, pt_br, fr_fr, es_es, so render can map each
     * button back to its code by index.
     */
    private final List<Button> languageButtons = new ArrayList<>();

    public ChampionsLanguageScreen(Screen parent, boolean required) {
        super(Component.m_237115_("gui.dragonminez.language.title"));
        // Initialized before selectedCode is read so the starting choice reflects the stored
        // setting.
        ChampionsLanguageManager.initialize(Minecraft.m_91087_());
        this.parent = parent;
        this.required = required;
        this.selected = ChampionsLanguageManager.selectedCode();
    }

    @Override
    protected void m_7856_() {
        // Widget setup can run more than once, for example on resize, so the list is emptied to
        // avoid keeping stale buttons.
        this.languageButtons.clear();
        int width = 220;
        int left = this.f_96543_ / 2 - width / 2;
        // The block of four buttons starts 48 px above the vertical centre but never nearer than
        // 48 px to the top; on a 200 px tall screen, top is max(48, 52) = 52.
        int top = Math.max(48, this.f_96544_ / 2 - 48);

        this.languageButtons.add(this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.language.english"),
                button -> select("en_us")).m_252987_(left, top, width, 20).m_253136_()));
        this.languageButtons.add(this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.language.portuguese"),
                button -> select("pt_br")).m_252987_(left, top + 24, width, 20).m_253136_()));
        this.languageButtons.add(this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.language.french"),
                button -> select("fr_fr")).m_252987_(left, top + 48, width, 20).m_253136_()));
        this.languageButtons.add(this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.language.spanish"),
                button -> select("es_es")).m_252987_(left, top + 72, width, 20).m_253136_()));

        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.language.done"),
                button -> finish()).m_252987_(left, this.f_96544_ - 38, width, 20).m_253136_());
    }

    private void select(String code) {
        if (this.applying) return;
        this.selected = code;
        this.error = null;
    }

    private void finish() {
        if (this.applying) return;
        this.applying = true;
        // Success returns to the parent, while failure keeps the screen open with the error so the
        // user can retry.
        ChampionsLanguageManager.selectAndReload(this.selected, () -> {
            this.applying = false;
            if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
        }, throwable -> {
            this.applying = false;
            this.error = Component.m_237115_("gui.dragonminez.language.reload_failed");
        });
    }

    boolean isRequired() {
        return this.required;
    }

    void finishFromServer() {
        this.applying = false;
        if (this.f_96541_ != null && this.parent != null) this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_7379_() {
        // Closing is ignored until a language is configured, so a required prompt cannot be
        // dismissed.
        if (this.required && !ChampionsLanguageManager.isConfigured()) {
            return;
        }
        if (this.f_96541_ != null && this.parent != null) this.f_96541_.m_91152_(this.parent);
        else super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        for (Button button : this.languageButtons) {
            // Button order in the list matches the language code order.
            int index = this.languageButtons.indexOf(button);
            // Must stay in step with the add order in the widget setup; index 2 gives fr_fr, and
            // any index other than 1, 2 or 3 falls back to en_us.
            String code = index == 1 ? "pt_br" : index == 2 ? "fr_fr" : index == 3 ? "es_es" : "en_us";
            boolean active = code.equals(this.selected);
            // The frame is 2 px larger on each side and is drawn before the widgets, so the button
            // covers its middle and leaves a gold border.
            if (active) graphics.m_280509_(button.m_252754_() - 2, button.m_252907_() - 2, button.m_252754_() + button.m_5711_() + 2, button.m_252907_() + button.m_93694_() + 2, 0xFFFFC53D);
        }
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("gui.dragonminez.language.subtitle"), this.f_96543_ / 2, 36, 0xD0D0D0);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("gui.dragonminez.language.selected", languageName(this.selected)), this.f_96543_ / 2, this.f_96544_ - 58, 0xA0A0A0);
        // The error sits 18 px above the selection line.
        if (this.error != null) graphics.m_280653_(this.f_96547_, this.error, this.f_96543_ / 2, this.f_96544_ - 76, 0xFFFF7070);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Unknown codes are named as English.
     */
    private Component languageName(String code) {
        return switch (code) {
            case "pt_br" -> Component.m_237115_("gui.dragonminez.language.portuguese");
            case "fr_fr" -> Component.m_237115_("gui.dragonminez.language.french");
            case "es_es" -> Component.m_237115_("gui.dragonminez.language.spanish");
            default -> Component.m_237115_("gui.dragonminez.language.english");
        };
    }
}
