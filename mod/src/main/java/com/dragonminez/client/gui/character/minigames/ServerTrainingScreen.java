/*
 * Runs a training minigame whose result the server checks. The screen asks the server to start a
 * session, rebuilds the game locally from the returned config and seed, and each client tick sends
 * the sampled keys and clicks to the server while stepping the local copy with the same values.
 * The request UUID ties server replies to this screen instance, and no input is sent until the
 * first reply supplies a session UUID. Ending the run sends one finish message, whether the game
 * finishes, Escape is pressed or the screen closes. A finished reply marks the reward as paid, and
 * any key or click then returns to the minigame menu. All play is drawn on a fixed 320 by 180
 * canvas scaled to fit the window.
 */
package com.dragonminez.client.gui.character.minigames;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.TrainingConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.training.TrainingGame;
import com.dragonminez.common.training.TrainingInputC2S;
import com.dragonminez.common.training.TrainingStateS2C;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class ServerTrainingScreen extends Screen {
    /**
     * Arrow glyphs indexed by direction: 0 left, 1 down, 2 up, 3 right. This is the same order
     * keyDirection yields and the game's direction fields index into.
     */
    private static final String[] ARROWS = {"←", "↓", "↑", "→"};

    private final String id;
    /**
     * Random per screen instance, and accept ignores or ends any reply whose request differs. A
     * reply to an earlier screen therefore cannot drive this one.
     */
    private final UUID request = UUID.randomUUID();
    /**
     * Server-assigned and null until the first reply arrives; ticking and finish both need it.
     */
    private UUID session;
    private TrainingGame game;
    private TrainingConfig config;
    /**
     * Starts at 0 and increments once per input packet sent.
     */
    private int sequence;
    /**
     * Bit mask of directions newly pressed since the last tick, where direction d is bit 1 << d;
     * it is cleared after each tick.
     */
    private int pressed;
    private int clickX;
    private int clickY;
    /**
     * Keys currently held, so key auto-repeat does not add the same press again.
     */
    private final Set<Integer> keysDown = new HashSet<>();
    private boolean sentStart;
    /**
     * Set once the run ends; it stops ticking and input and shows the status overlay.
     */
    private boolean closing;
    /**
     * Set only when the server reports the run finished.
     */
    private boolean paid;
    private boolean click;
    private String reward = "0";
    private String message = "";

    public ServerTrainingScreen(String id) {
        super(Component.m_237115_("gui.dragonminez.minigame." + id));
        this.id = id;
    }

    @Override
    protected void m_7856_() {
        // The guard stops a second start request when init runs again, as it does on resize.
        if (!this.sentStart) {
            this.sentStart = true;
            // Action codes: 0 = start, 1 = tick input, 2 = finish
            NetworkHandler.sendToServer(new TrainingInputC2S(0, this.id, this.request, 0, 0, 0, false, 0, 0));
        }
    }

    public static void accept(TrainingStateS2C packet) {
        // This reply belongs to a different screen or an earlier request. If it carries a config,
        // it started a session nobody is playing, so that session is finished at once.
        if (!(Minecraft.m_91087_().f_91080_ instanceof ServerTrainingScreen screen) || !screen.request.equals(packet.request())) {
            if (!packet.config().isEmpty())
                NetworkHandler.sendToServer(new TrainingInputC2S(2, "", packet.session(), 0, 0, 0, false, 0, 0));
            return;
        }
        screen.session = packet.session();
        // Only replies with a config rebuild the game; other replies just refresh session, reward
        // and message.
        if (!packet.config().isEmpty()) {
            screen.config = new Gson().fromJson(packet.config(), TrainingConfig.class);
            screen.game = new TrainingGame(screen.id, packet.seed(), screen.config);
        }
        screen.reward = packet.reward();
        screen.message = packet.message();
        // A finished reply means the server settled the run; paid lets the next key or click leave
        // the screen.
        if (packet.finished()) {
            screen.paid = true;
            screen.closing = true;
        }
    }

    @Override
    public void m_86600_() {
        // No input is sent before the game exists, after the run ends, or without a session.
        if (this.game == null || this.closing || this.session == null) return;
        int held = this.heldMask();
        // Sends the same held, pressed and click values the local game steps with below, tagged
        // with an increasing sequence number.
        NetworkHandler.sendToServer(new TrainingInputC2S(1, "", this.session, this.sequence++, held, this.pressed,
                this.click, this.clickX, this.clickY));
        this.game.step(held, this.pressed, this.click, this.clickX, this.clickY);
        // Presses and clicks are one-tick events, so they are cleared once used; held keys are
        // resampled every tick.
        this.pressed = 0;
        this.click = false;
        if (this.game.finished) this.finish();
    }

    /**
     * Twelve codes in three groups of four, each in direction order: arrow keys, WASD, then the
     * rhythm keybinds. This makes index % 4 the direction.
     */
    private int[] keys() {
        return new int[]{GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT,
                GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_D,
                KeyBinds.RHYTHM_LEFT.getKey().m_84873_(), KeyBinds.RHYTHM_DOWN.getKey().m_84873_(),
                KeyBinds.RHYTHM_UP.getKey().m_84873_(), KeyBinds.RHYTHM_RIGHT.getKey().m_84873_()};
    }

    /**
     * Returns the direction of the first matching entry, or -1 if the key maps to none. Example: W
     * is index 6, and 6 % 4 = 2, which is up.
     */
    private int keyDirection(int key) {
        int[] keys = this.keys();
        for (int i = 0; i < keys.length; i++) if (keys[i] == key) return i % 4;
        return -1;
    }

    /**
     * Reads live key state from GLFW instead of key events, skipping codes of 0 or below. Holding
     * W and Right sets bits 2 and 3, giving mask 12.
     */
    private int heldMask() {
        int mask = 0;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        for (int key : this.keys())
            if (key > 0 && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS) mask |= 1 << this.keyDirection(key);
        return mask;
    }

    /**
     * Sends the finish message at most once. Without a session no message is sent, but play still
     * stops.
     */
    private void finish() {
        if (this.closing) return;
        this.closing = true;
        if (this.session != null)
            NetworkHandler.sendToServer(new TrainingInputC2S(2, "", this.session, 0, 0, 0, false, 0, 0));
    }

    /**
     * Closing the screen mid-run also sends finish.
     */
    @Override
    public void m_7861_() {
        this.finish();
        super.m_7861_();
    }

    /**
     * Escape is handled in keyPressed instead, so it never closes the screen directly.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // After payout, any key returns to the minigame menu.
        if (this.paid) {
            Minecraft.m_91087_().m_91152_(new MinigamesScreen());
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Before a game exists, Escape leaves directly; during a run it only ends the run and
            // waits for the server's reply.
            if (this.game == null) Minecraft.m_91087_().m_91152_(new MinigamesScreen());
            else this.finish();
            return true;
        }
        int d = this.keyDirection(key);
        if (d >= 0 && !this.closing) {
            // add returns false for a key already held, so auto-repeat sets no new press bit.
            if (this.keysDown.add(key)) this.pressed |= 1 << d;
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_7920_(int key, int scan, int mods) {
        this.keysDown.remove(key);
        return super.m_7920_(key, scan, mods);
    }

    /**
     * Fits the 320x180 canvas inside a 16-pixel margin on each side and leaves 110 pixels of
     * vertical room, never going below 0.25. Example: a 672x470 window gives min(640 / 320, 360 /
     * 180) = 2.0.
     */
    private double scale() {
        return Math.max(0.25, Math.min((this.f_96543_ - 32) / 320.0, (this.f_96544_ - 110) / 180.0));
    }

    /**
     * Centres the scaled canvas; at scale 2.0 in a 672-wide window this gives (672 - 640) / 2 =
     * 16.
     */
    private double left() {
        return (this.f_96543_ - 320.0 * this.scale()) / 2.0;
    }

    /**
     * Kept at least 52 pixels down so the canvas clears the title and reward lines.
     */
    private double top() {
        return Math.max(52.0, (this.f_96544_ - 180.0 * this.scale()) / 2.0);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (this.paid) {
            Minecraft.m_91087_().m_91152_(new MinigamesScreen());
            return true;
        }
        if (this.closing || this.game == null) return true;
        // In gravity, a left click presses direction 0 (left) and a right click presses direction
        // 3 (right).
        if (this.id.equals("gravity")) {
            if (button == 0) this.pressed |= 1;
            if (button == 1) this.pressed |= 8;
        }
        // Only a left click inside the canvas counts, converted to canvas units. With left 16, top
        // 55 and scale 2, a click at (176, 135) gives (80, 40).
        if (this.id.equals("precision") && button == 0 && x >= this.left() && x < this.left() + 320.0 * this.scale()
                && y >= this.top() && y < this.top() + 180.0 * this.scale()) {
            this.click = true;
            this.clickX = (int) ((x - this.left()) / this.scale());
            this.clickY = (int) ((y - this.top()) / this.scale());
        }
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFF91D5CD);
        g.m_280653_(this.f_96547_, Component.m_237110_("gui.dragonminez.minigame.tps_so_far",
                new Object[]{ChampionsNumberFormatApi.numFormat(this.reward)}), this.f_96543_ / 2, 31, 0xFFD5E7E8);
        // The game is drawn in canvas units: the pose is translated to the canvas corner and
        // scaled, then restored before the screen-space bar and text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(this.left(), this.top(), 0);
        g.m_280168_().m_85841_((float) this.scale(), (float) this.scale(), 1);
        g.m_280509_(0, 0, 320, 180, 0xEC0D1D28);
        g.m_280509_(0, 0, 320, 1, 0xFF91D5CD);
        if (this.game != null && !this.closing) this.drawGame(g);
        g.m_280168_().m_85849_();
        if (this.game != null && !this.closing) {
            int barWidth = Math.min(240, this.f_96543_ - 32);
            int barX = (this.f_96543_ - barWidth) / 2;
            // Progress bar in screen space, 4 pixels tall and at most 240 wide, filled by the
            // game's level progress fraction.
            g.m_280509_(barX, this.f_96544_ - 49, barX + barWidth, this.f_96544_ - 45, 0xFF283B46);
            g.m_280509_(barX, this.f_96544_ - 49, barX + (int) (barWidth * this.game.levelProgress()), this.f_96544_ - 45, 0xFF91D5CD);
        }
        if (this.game != null)
            g.m_280653_(this.f_96547_, Component.m_237110_("gui.dragonminez.training.level", new Object[]{this.game.levels + 1}),
                    this.f_96543_ / 2, this.f_96544_ - 39, 0xFFD5E7E8);
        if (this.closing || this.game == null) {
            g.m_280509_(12, this.f_96544_ / 2 - 26, this.f_96543_ - 12, this.f_96544_ / 2 + 28, 0xF0102632);
            // A server message takes precedence, then the won amount after payout; otherwise a
            // validating notice shows while the reply is awaited.
            Component status = !this.message.isEmpty() ? Component.m_237115_(this.message)
                    : this.paid ? Component.m_237110_("gui.dragonminez.minigame.tps_won", new Object[]{ChampionsNumberFormatApi.numFormat(this.reward)})
                    : Component.m_237115_("gui.dragonminez.training.validating");
            g.m_280653_(this.f_96547_, status, this.f_96543_ / 2, this.f_96544_ / 2 - 8, 0xFF91D5CD);
            if (this.paid)
                g.m_280653_(this.f_96547_, Component.m_237115_("gui.dragonminez.minigame.continue"), this.f_96543_ / 2,
                        this.f_96544_ / 2 + 10, 0xFFC5D3DD);
        }
        // Only the first wrapped line of the how-to text is drawn.
        List<FormattedCharSequence> hint = this.f_96547_.m_92923_(Component.m_237115_("gui.dragonminez.minigame." + this.id + ".howto"), this.f_96543_ - 24);
        if (!hint.isEmpty())
            g.m_280648_(this.f_96547_, hint.get(0), 12, this.f_96544_ - 18, 0xFF91AAB8);
    }

    private void drawGame(GuiGraphics g) {
        switch (this.id) {
            case "rhythm" -> {
                // Two lanes at canvas y 57 and 117, with the hit line at x 160.
                for (int lane = 0; lane < 2; lane++) {
                    int y = 57 + lane * 60;
                    g.m_280509_(8, y + 12, 312, y + 13, 0xFF283B46);
                    g.m_280509_(159, y - 7, 161, y + 20, 0xFF438877);
                }
                for (TrainingGame.Target t : this.game.targets) {
                    // An unactivated target sits at 160 + x * distance, so a distance of 0 puts it
                    // on the hit line; activated targets are drawn on the line. t.y picks the
                    // lane.
                    int x = t.activated ? 160 : (int) (160.0 + t.x * t.distance);
                    g.m_280488_(this.f_96547_, ARROWS[t.direction], x - 4, 57 + t.y * 60, t.hold > 0 ? 0xFFF1E0A2 : 0xFFFFFFFF);
                    // Hold targets get a tinted underline.
                    if (t.hold > 0)
                        g.m_280509_(x - 6, 69 + t.y * 60, x + 6, 71 + t.y * 60, 0xFFF1E0A2);
                }
            }
            case "memory" -> {
                g.m_280653_(this.f_96547_, Component.m_237115_(this.game.showTicks > 0 ? "gui.dragonminez.training.observe" : "gui.dragonminez.training.repeat"), 160, 48, 0xFF91D5CD);
                // While the pattern shows, it is centred at 10 pixels per arrow; with 4 arrows the
                // first sits at 160 - 20 = 140. Afterwards only progress through the pattern is
                // shown.
                if (this.game.showTicks > 0)
                    for (int i = 0; i < this.game.pattern.size(); i++)
                        g.m_280488_(this.f_96547_, ARROWS[this.game.pattern.get(i)], 160 - this.game.pattern.size() * 5 + i * 10, 90, 0xFFFFFFFF);
                else g.m_280137_(this.f_96547_, this.game.patternIndex + " / " + this.game.pattern.size(), 160, 90, 0xFFE2DAA0);
            }
            case "precision" -> {
                for (TrainingGame.Target t : this.game.targets) {
                    // The outer circle's radius follows the target's distance and the inner one
                    // uses the configured target radius; both are at least 1.
                    int radius = Math.max(1, (int) t.distance);
                    PrecisionGameScreen.drawCircle(g, t.x, t.y, radius, 0xFF91D5CD);
                    int r = Math.max(1, this.config.getPrecision().getTargetRadius());
                    PrecisionGameScreen.drawCircle(g, t.x, t.y, r, 0xFFF1E0A2);
                }
            }
            case "gravity" -> {
                g.m_280509_(146, 15, 174, 165, 0xFF283B46);
                // The bar spans canvas y 15 to 165, and the shaded part runs from its top down to
                // the control-line fraction of those 150 pixels.
                int line = 15 + (int) (150.0 * this.config.getGravity().getControlLineFraction());
                g.m_280509_(146, 15, 174, line, 0xFF438877);
                // The marker is scaled from game units onto the 150-pixel bar, taking the bar
                // height as at least 40.
                int y = 15 + (int) (150.0 * this.game.marker / Math.max(40, this.config.getGravity().getBarHeight()));
                g.m_280509_(140, y, 180, y + 2, 0xFFF1E0A2);
                // The needed side's arrow is drawn left of the bar for side 0 and right of it
                // otherwise.
                g.m_280137_(this.f_96547_, ARROWS[this.game.neededSide], this.game.neededSide == 0 ? 110 : 210, 85, 0xFF91D5CD);
            }
            case "control" -> {
                // Maps game units onto the 280-pixel track starting at x 20, taking the bar width
                // as at least 40.
                double factor = 280 / Math.max(40, this.config.getControl().getBarWidth());
                g.m_280509_(20, 85, 300, 102, 0xFF283B46);
                // The zone is drawn centred on zone and zoneWidth units wide.
                g.m_280509_(20 + (int) ((this.game.zone - this.game.zoneWidth / 2.0) * factor), 85, 20 + (int) ((this.game.zone + this.game.zoneWidth / 2.0) * factor), 102, 0xFF438877);
                int x = 20 + (int) (this.game.marker * factor);
                g.m_280509_(x - 1, 79, x + 2, 108, 0xFFF1E0A2);
            }
        }
    }
}
