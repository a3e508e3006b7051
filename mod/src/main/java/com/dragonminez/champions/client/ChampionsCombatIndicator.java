/*
 * Draws the combat status popup and the compact cooldown rows just after the vanilla hotbar
 * overlay, reading everything from the shared static ChampionsCombatClientState. render gives an
 * active state precedence over a pending one, builds a title suffix, key or text parts, a seconds
 * label and a fill fraction, and passes them to CombatStatusPopup before handing the filtered
 * cooldown entries to CombatCooldownPopups. The cooldownName, cooldownLabel and cooldownAccent
 * helpers resolve a cooldown id through the same precedence: lineage ids first, then racial
 * passives, then technique ids, then the built-in combat kinds, then a readable fallback. logout
 * clears the client state and both popups, so nothing from one connection is drawn in the next.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.fight.ameaca.client.AmeacaClient;
import com.dragonminez.champions.fight.zanzoken.client.ZanzokenClient;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.client.util.TechniquePages;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered only on the physical client, so both static handlers receive Forge client events
 * without any manual registration.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCombatIndicator {

    /**
     * Key-glyph atlas read by drawEscapeKey as a 128x224 sheet of 16x16 cells.
     */
    private static final ResourceLocation KEYBOARD = new ResourceLocation(
            "dragonminez", "textures/gui/champions/keyboard_letters_and_symbols.png");

    private static final int FLOW_ACTIVE_TICKS = 120;
    private static final int GRAB_ACTIVE_TICKS = 80;
    private static final int CLASH_ACTIVE_TICKS = 54;
    private static int superDashActiveTicks() {
        return ConfigManager.getCombatConfig().getSuperDashV2().indicatorTicks();
    }
    private static final int FLOW_COOLDOWN_TICKS = 200;
    private static final int GRAB_COOLDOWN_TICKS = 140;
    /**
     * Fixed denominator for the pending bar, since a pending state carries no maximum of its own:
     * 6 ticks left fills 6/12, half the bar.
     */
    private static final int PENDING_TICKS = 12;

    private ChampionsCombatIndicator() {
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (TabListGate.hidesHud()) return;
        // The Post event fires once per overlay layer, so keeping only the hotbar draws the
        // indicator once per frame, on top of the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player, while any screen is open, or while the GUI is hidden
        // with F1.
        if (minecraft.player == null || minecraft.screen != null || minecraft.options.hideGui) {
            return;
        }

        int active = ChampionsCombatClientState.activeRemainingTicks();
        int pending = ChampionsCombatClientState.pendingRemainingTicks();
        int cooldown = ChampionsCombatClientState.cooldownRemainingTicks();
        // Technique cooldown entries are kept only when the compact-cooldowns or technique-popup
        // user option is on; every other id always passes the filter.
        List<ChampionsCombatClientState.CooldownEntry> cooldownEntries = ChampionsCombatClientState.cooldownEntries().stream()
                .filter(entry -> ConfigManager.getUserConfig().isCompactSkillCooldowns()
                        || ConfigManager.getUserConfig().isShowTechniqueCooldownPopups()
                        || !entry.id().startsWith("TechniqueCooldown_"))
                .toList();
        // With no active or pending state the popup gets a null status. The cooldown rows then
        // start 126 pixels above the bottom while the popup is still visible, otherwise 78. For a
        // scaled height of 240, that is a baseY of 114 or 162.
        if (active <= 0 && pending <= 0) {
            CombatStatusPopup.render(event.getGuiGraphics(), event.getWindow().getGuiScaledWidth(), event.getWindow().getGuiScaledHeight(), null);
            // Returns early only when there is no cooldown, no entry and no visible cooldown
            // popup, so rows that are still showing can finish drawing.
            if (cooldown <= 0 && cooldownEntries.isEmpty() && !CombatCooldownPopups.visible()) {
                return;
            }
            renderCooldownRows(event.getGuiGraphics(), event.getWindow().getGuiScaledWidth(), event.getWindow().getGuiScaledHeight(),
                    cooldownEntries, event.getWindow().getGuiScaledHeight() - (CombatStatusPopup.visible() ? 126 : 78));
            return;
        }
        var kind = active > 0 ? ChampionsCombatClientState.activeKind()
                : pending > 0 ? ChampionsCombatClientState.pendingKind()
                : ChampionsCombatClientState.cooldownKind();
        // Kinds outside these seven get no status popup, only the null status and cooldown rows at
        // the lower 78-pixel offset.
        if (kind != ChampionsCombatStateS2C.Kind.FLOW && kind != ChampionsCombatStateS2C.Kind.GRAB
                && kind != ChampionsCombatStateS2C.Kind.DASH_CLASH && kind != ChampionsCombatStateS2C.Kind.SUPER_DASH
                && kind != ChampionsCombatStateS2C.Kind.COMBAT_BURST && kind != ChampionsCombatStateS2C.Kind.MELEE_CLASH
                && kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP) {
            CombatStatusPopup.render(event.getGuiGraphics(), event.getWindow().getGuiScaledWidth(), event.getWindow().getGuiScaledHeight(), null);
            renderCooldownRows(event.getGuiGraphics(), event.getWindow().getGuiScaledWidth(), event.getWindow().getGuiScaledHeight(),
                    cooldownEntries, event.getWindow().getGuiScaledHeight() - 78);
            return;
        }
        boolean flow = kind == ChampionsCombatStateS2C.Kind.FLOW;
        boolean clash = kind == ChampionsCombatStateS2C.Kind.DASH_CLASH;
        boolean grab = kind == ChampionsCombatStateS2C.Kind.GRAB;
        boolean superDash = kind == ChampionsCombatStateS2C.Kind.SUPER_DASH;
        boolean burst = kind == ChampionsCombatStateS2C.Kind.COMBAT_BURST;
        boolean meleeClash = kind == ChampionsCombatStateS2C.Kind.MELEE_CLASH;
        boolean followup = kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP;
        int remaining = active > 0 ? active : pending > 0 ? pending : cooldown;
        // While a grab is active, its own timer can end before the general active timer, so the
        // smaller one is shown. Active 60 and grab 30 give 30 ticks.
        if (active > 0 && grab && ChampionsCombatClientState.grabRemainingTicks() > 0) {
            remaining = Math.min(remaining, ChampionsCombatClientState.grabRemainingTicks());
        }
        // The active maximum is raised to at least 1 so the fraction at the end never divides by
        // zero.
        int maximum = active > 0
                ? Math.max(1, ChampionsCombatClientState.activeMaximumTicks())
                : pending > 0 ? PENDING_TICKS : ChampionsCombatClientState.cooldownMaximumTicks(kind);

        // Ticks become seconds at 20 ticks per second: 30 ticks gives "1.5". Locale.ROOT keeps the
        // decimal point fixed whatever the client language.
        String seconds = String.format(Locale.ROOT, "%.1f", remaining / 20.0F);
        var phase = ChampionsCombatClientState.activePhase();
        List<CombatStatusPopup.Part> parts = new ArrayList<>();
        // -1 means no escape-key prompt. Only the grab-victim branch below sets a key.
        int prompt = -1;
        // Suffix of the gui.dragonminez.combat.hud.* translation key used as the popup heading.
        String title;
        // The branches are checked in order and the first match wins. A clash contest wins over
        // the pursuit phase, and a local follow-up defender wins over every follow-up phase.
        if (active > 0) {
            if (clash && ChampionsCombatClientState.isClashContest()) {
                title = "clash";
                parts.add(CombatStatusPopup.Part.text(Component.literal(
                        ChampionsCombatClientState.clashFirstValue() + " – "
                                + ChampionsCombatClientState.clashSecondValue())));
                // "B" is the label shown while the super-dash binding is still at its default; a
                // remapped key shows its real name.
                parts.add(CombatStatusPopup.Part.key(keyLabel("B", KeyBinds.SUPER_DASH), hud("mash")));
            } else if ((clash || superDash) && phase == ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW) {
                if (ChampionsCombatClientState.isPursuitWindow()) {
                    title = "pursuit";
                    parts.add(CombatStatusPopup.Part.key(dashKey(), hud("rush")));
                    parts.add(CombatStatusPopup.Part.key(vanishKey(), hud("vanish")));
                } else {
                    title = "recovery";
                    parts.add(CombatStatusPopup.Part.key(jumpKey(), hud("jump")));
                    parts.add(CombatStatusPopup.Part.key(vanishKey(), hud("recover")));
                }
            } else if (followup && ChampionsCombatClientState.isLocalFollowupDefender()) {
                title = "defense";
                // A dica de zanzoken so aparece quando nenhum outro aviso de defesa esta na tela.
                if (!ZanzokenClient.avisoNaTela() && !AmeacaClient.avisoNaTela()) {
                    parts.add(CombatStatusPopup.Part.key(vanishKey(), hud("zanzoken")));
                }
            } else if (followup && phase == ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE) {
                title = "followup";
                parts.add(CombatStatusPopup.Part.text(hud("strike_now")));
            } else if (followup && phase == ChampionsCombatStateS2C.Phase.COUNTER_WINDOW) {
                title = "counter";
                parts.add(CombatStatusPopup.Part.text(hud("strike_now")));
            } else if (followup && phase == ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL) {
                title = "followup";
                parts.add(CombatStatusPopup.Part.text(hud("approaching")));
            } else if (followup && ChampionsCombatClientState.isPursuitWindow()) {
                title = "pursuit";
                parts.add(CombatStatusPopup.Part.key(dashKey(), hud("knock_back")));
                // The shift and jump combinations fall back to translated default labels, so only
                // a remapped shift, jump or dash key shows raw key names.
                parts.add(CombatStatusPopup.Part.key(keyLabel(hud("key_shift_r").getString(), Minecraft.getInstance().options.keyShift, KeyBinds.DASH_KEY), hud("smash")));
                parts.add(CombatStatusPopup.Part.key(keyLabel(hud("key_space_r").getString(), Minecraft.getInstance().options.keyJump, KeyBinds.DASH_KEY), hud("skyward")));
                parts.add(CombatStatusPopup.Part.key(vanishKey(), hud("vanish")));
            } else if (followup) {
                title = "recovery";
                parts.add(CombatStatusPopup.Part.key(jumpKey(), hud("jump")));
                parts.add(CombatStatusPopup.Part.key(vanishKey(), hud("recover")));
            } else if (flow) {
                title = "flow";
            } else if (clash) {
                title = "clash";
                parts.add(CombatStatusPopup.Part.text(hud("impact")));
            } else if (superDash) {
                title = "super_dash";
            } else if (burst) {
                title = "burst";
                parts.add(CombatStatusPopup.Part.text(hud("recovering")));
            } else if (meleeClash) {
                title = "melee_clash";
                parts.add(CombatStatusPopup.Part.text(hud("impact")));
            } else if (ChampionsCombatClientState.isLocalHolder()) {
                title = "grab";
                parts.add(CombatStatusPopup.Part.text(hud("strikes", ChampionsCombatClientState.grabStrikesRemaining())));
                parts.add(CombatStatusPopup.Part.text(hud("escape_progress",
                        ChampionsCombatClientState.grabEscapeProgress(),
                        ChampionsCombatClientState.grabEscapeRequired())));
            } else if (ChampionsCombatClientState.isLocalVictim()) {
                title = "escape";
                parts.add(CombatStatusPopup.Part.text(hud("escape_progress",
                        ChampionsCombatClientState.grabEscapeProgress(),
                        ChampionsCombatClientState.grabEscapeRequired())));
                // The victim's required key goes to the popup as the prompt.
                prompt = ChampionsCombatClientState.grabPromptKey();
            } else {
                title = "grab";
            }
        } else {
            // While pending, only flow and super dash have their own titles; every other kind
            // reads as grab and shows the "preparing" text.
            title = flow ? "flow" : superDash ? "super_dash" : "grab";
            parts.add(CombatStatusPopup.Part.text(hud("preparing")));
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = event.getWindow().getGuiScaledWidth();
        int height = event.getWindow().getGuiScaledHeight();
        // The ARGB accent depends first on the state: the active state picks a per-kind colour,
        // with grab and super dash sharing the default, and the pending state has one colour for
        // flow and one for the rest.
        int accent = active > 0
                ? flow ? 0xFF63D9FF : clash ? 0xFFFF7A63 : burst ? 0xFF8AEEFF
                : meleeClash ? 0xFFFFD36A : followup ? 0xFFB987FF : 0xFFFFC44F
                : pending > 0 ? (flow ? 0xFF9CEBFF : 0xFFFFD98A) : 0xFFB5C4E8;
        // Clamped to at most 1 in case remaining exceeds the reported maximum: 30 remaining of 120
        // gives 0.25.
        float fraction = maximum <= 0 ? 0.0F : Math.min(1.0F, remaining / (float) maximum);
        // While only pending, the seconds text is blank, so the fixed 12-tick countdown is not
        // shown as a time.
        CombatStatusPopup.render(graphics, width, height, new CombatStatusPopup.Status(
                Component.translatable("gui.dragonminez.combat.hud." + title),
                parts, pending > 0 && active <= 0 ? "" : seconds, accent, fraction, prompt));
        // With a status shown, the cooldown rows always start at the higher 126-pixel offset so
        // they stay clear of the popup.
        renderCooldownRows(graphics, width, height, cooldownEntries, height - 126);
    }

    private static Component hud(String key, Object... arguments) {
        return Component.translatable("gui.dragonminez.combat.hud." + key, arguments);
    }

    /**
     * If every mapping is still at its default, the hand-written standard label is returned. If
     * any mapping is remapped, the uppercased current names of all the mappings are joined with
     * '+', so default keys stay in the label too. With no mappings, the standard label is
     * returned.
     */
    public static String keyLabel(String standard, KeyMapping... mappings) {
        boolean remapped = false; StringBuilder label = new StringBuilder();
        for (KeyMapping mapping : mappings) {
            if (!mapping.isDefault()) remapped = true;
            if (label.length() > 0) label.append('+');
            label.append(mapping.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT));
        }
        return remapped ? label.toString() : standard;
    }

    public static String vanishKey() {
        return keyLabel("S+R", Minecraft.getInstance().options.keyDown, KeyBinds.DASH_KEY);
    }

    private static String dashKey() { return keyLabel("R", KeyBinds.DASH_KEY); }
    private static String jumpKey() { return keyLabel(hud("key_space").getString(), Minecraft.getInstance().options.keyJump); }

    /**
     * Clears the static combat state and both popups, and resets the technique pages, so values
     * from the old server are not drawn after the next login.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ChampionsCombatClientState.clear();
        CombatCooldownPopups.clear();
        CombatStatusPopup.clear();
        TechniquePages.reset();
    }

    private static int withAlpha(int color, float alpha) {
        int newAlpha = Math.max(0, Math.min(255, Math.round(((color >>> 24) & 0xFF) * alpha)));
        return (newAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Thin forwarder; the layout and drawing of the rows happen inside CombatCooldownPopups.
     */
    private static void renderCooldownRows(GuiGraphics graphics, int width, int height,
                                           List<ChampionsCombatClientState.CooldownEntry> entries, int baseY) {
        CombatCooldownPopups.render(graphics, width, height, baseY, entries);
    }

    /**
     * Built-in ids are normalized before matching: "Champions_Super-Dash" is lowercased, its '_'
     * and '-' are removed to give "championssuperdash", and it maps to the compact "dash" key. An
     * unknown id falls through to readableCooldown, and a null id yields an empty component.
     */
    static net.minecraft.network.chat.Component cooldownName(String id) {
        if (com.dragonminez.champions.linhagem.client.hud.LinhagemRecargas.nossa(id)) {
            return com.dragonminez.champions.linhagem.client.hud.LinhagemRecargas.nome(id);
        }
        if (com.dragonminez.champions.forms.ChampionsRacialPassives.publicCooldown(id)) {
            return Component.translatable("skill.dragonminez.racial." + id);
        }
        if (id != null && id.startsWith("TechniqueCooldown_")) {
            return nomeTecnica(id.substring("TechniqueCooldown_".length()));
        }
        String key = id == null ? "" : id.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        String name = switch (key) {
            case "championsflowstate", "flow", "flowstate" -> "flow";
            case "championscombatgrab", "grab", "combatgrab" -> "grab";
            case "championssuperdash", "superdash" -> "dash";
            case "championscombatburst", "combatburst" -> "burst";
            case "championsmeleeclash", "meleeclash" -> "clash";
            case "championsfollowup", "followup" -> "followup";
            case "championscounterstep", "counterstep", "championsparryfollowup", "parryfollowup" -> "counter";
            default -> "";
        };
        return name.isEmpty() ? readableCooldown(id) : Component.translatable("gui.dragonminez.cooldown.compact." + name);
    }

    /**
     * The name lookup runs through four sources in order: the HUD player's unlocked techniques,
     * the predefined registry, the strike registry, and finally a technique.dragonminez.*
     * translation whose fallback is the readable form of the id. Blank names are skipped at each
     * step.
     */
    static net.minecraft.network.chat.Component nomeTecnica(String tecnica) {
        var player = FusionClient.hudPlayer();
        // The stats capability comes back as an optional; a missing capability turns into null and
        // skips straight to the registries.
        var stats = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        var technique = stats == null ? null : stats.getTechniques().getUnlockedTechniques().get(tecnica);
        if (technique != null && technique.getName() != null && !technique.getName().isBlank()) {
            return Component.translatable(technique.getName());
        }
        var predefined = PredefinedTechniques.REGISTRY.get(tecnica);
        if (predefined != null && predefined.getName() != null && !predefined.getName().isBlank()) {
            return Component.translatable(predefined.getName());
        }
        var strike = PredefinedTechniques.STRIKE_REGISTRY.get(tecnica);
        if (strike != null && strike.getName() != null && !strike.getName().isBlank()) {
            return Component.translatable(strike.getName());
        }
        return Component.translatableWithFallback("technique.dragonminez." + tecnica, readableCooldown(tecnica).getString());
    }

    /**
     * Builds a display fallback from the id itself. "ChampionsRacialInstinct" loses its prefix to
     * give "RacialInstinct", camel case is split into "Racial Instinct", and the first letter is
     * capitalized. The translation key still uses the full lowercased id.
     */
    private static Component readableCooldown(String id) {
        if (id == null || id.isBlank()) return Component.empty();
        // The prefix is cut only when something follows it, so a bare "Champions" stays as it is.
        String bare = id.startsWith("Champions") && id.length() > 9 ? id.substring(9) : id;
        String spaced = bare.replace('_', ' ').replace('-', ' ')
                .replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").trim();
        if (!spaced.isEmpty()) spaced = Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
        return Component.translatableWithFallback("gui.dragonminez.cooldown.id." + id.toLowerCase(Locale.ROOT), spaced);
    }

    /**
     * Follows the same id precedence as cooldownName but appends the remaining seconds. Technique
     * ids use a wider separator. The known combat kinds use their own translation with seconds as
     * the argument, and any other id renders as "Name: 3.0s".
     */
    static net.minecraft.network.chat.Component cooldownLabel(String id, String seconds) {
        if (com.dragonminez.champions.linhagem.client.hud.LinhagemRecargas.nossa(id)) {
            return com.dragonminez.champions.linhagem.client.hud.LinhagemRecargas.nome(id).copy()
                    .append(" · " + seconds + "s");
        }
        if (com.dragonminez.champions.forms.ChampionsRacialPassives.publicCooldown(id)) {
            return cooldownName(id).copy().append(" · " + seconds + "s");
        }
        if (id != null && id.startsWith("TechniqueCooldown_")) {
            return nomeTecnica(id.substring("TechniqueCooldown_".length())).copy()
                    .append("  ·  " + seconds + "s");
        }
        String key = id == null ? "" : id.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return switch (key) {
            case "championsflowstate", "flow", "flowstate" -> Component.translatable("gui.dragonminez.combat.flow_cooldown", seconds);
            case "championscombatgrab", "grab", "combatgrab" -> Component.translatable("gui.dragonminez.combat.grab_cooldown", seconds);
            case "championssuperdash", "superdash" -> Component.translatable("gui.dragonminez.combat.super_dash_cooldown", seconds);
            case "championscombatburst", "combatburst" -> Component.translatable("gui.dragonminez.combat.burst_cooldown", seconds);
            case "championsmeleeclash", "meleeclash" -> Component.translatable("gui.dragonminez.combat.melee_clash_cooldown", seconds);
            case "championsfollowup", "followup" -> Component.translatable("gui.dragonminez.combat.followup_cooldown", seconds);
            case "championscounterstep", "counterstep", "championsparryfollowup", "parryfollowup" -> Component.translatable("gui.dragonminez.combat.counter_step_cooldown", seconds);
            default -> readableCooldown(id).copy().append(": " + seconds + "s");
        };
    }

    /**
     * The substring checks run in order, so an id containing both "flow" and "dash" takes the flow
     * colour. The three racial ids must match exactly, and ids with no match get the neutral
     * default.
     */
    static int cooldownAccent(String id) {
        if (com.dragonminez.champions.linhagem.client.hud.LinhagemRecargas.nossa(id)) {
            return com.dragonminez.champions.linhagem.client.hud.LinhagemRecargas.cor(id);
        }
        if ("ChampionsRacialInstinct".equals(id)) return 0xFFD5AD65;
        if ("ChampionsRacialFervor".equals(id)) return 0xFFE58E58;
        if ("ChampionsRacialResolve".equals(id)) return 0xFFACB8D2;
        String key = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (key.contains("flow")) return 0xFF63D9FF;
        if (key.contains("grab")) return 0xFFFFC44F;
        if (key.contains("dash")) return 0xFF8AEEFF;
        if (key.contains("burst")) return 0xFF8AEEFF;
        if (key.contains("clash")) return 0xFFFFD36A;
        if (key.contains("follow") || key.contains("counter")) return 0xFFB987FF;
        return 0xFFB5C4E8;
    }

    /**
     * Draws the glyph at the default size of 20 pixels.
     */
    static void drawEscapeKey(GuiGraphics graphics, int x, int y, int key) {
        drawEscapeKey(graphics, x, y, key, 20);
    }

    /**
     * Each key index is mapped to one atlas cell, and its 16x16 region is scaled to size. Key 1
     * reads u=0, v=144; key 0 reads u=96, v=176; key 2 reads u=32, v=176; any other value reads
     * u=48, v=144.
     */
    static void drawEscapeKey(GuiGraphics graphics, int x, int y, int key, int size) {
        int column = switch (key) {
            case 1 -> 0; case 2 -> 2; case 0 -> 6; default -> 3;
        };
        int row = switch (key) {
            case 0, 2 -> 4; default -> 2;
        };
        graphics.blit(KEYBOARD, x, y, size, size, column * 16f, (row + 7) * 16f, 16, 16, 128, 224);
    }
}
