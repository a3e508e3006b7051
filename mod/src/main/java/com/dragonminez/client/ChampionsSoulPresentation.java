/*
 * Publishes DragonMineZ client visuals to the optional Core Soul screens, which are reached only
 * through reflection so this mod needs no compile-time link to them. register builds a dynamic
 * proxy for the Soul preview factory and hands it to the Soul registry. Only if that succeeds does
 * it go on to panels, and only after panels to menu components, all sharing the
 * SoulImprovePresentation registry class. A missing class at any stage silently ends that stage
 * and every later one. Each proxy answers toString, hashCode and equals itself with identity
 * semantics and rejects any other unexpected method.
 */
package com.dragonminez.client;

import com.dragonminez.champions.npc.ChampionsCoreSoulBackend;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.champions.npc.ChampionsNpcProfile;
import com.dragonminez.client.gui.buttons.CustomTextureButton;
import com.dragonminez.client.gui.character.util.CharacterPanels;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEntities;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Proxy;

import net.minecraft.client.gui.GuiGraphics;

public final class ChampionsSoulPresentation {
    private ChampionsSoulPresentation() {
    }

    public static void register() {
        try {
            Class<?> registry = Class.forName("com.dbchampions.core.client.soul.SoulPresentation");
            Class<?> factory = Class.forName("com.dbchampions.core.client.soul.SoulPresentation$Factory");
            // The factory's create receives a client level, two strings and an integer. It
            // resolves a Champions profile from the last three and yields null when none matches,
            // so no entity is made.
            Object adapter = Proxy.newProxyInstance(factory.getClassLoader(), new Class<?>[]{factory}, (proxy, method, args) -> switch (method.getName()) {
                case "create" -> {
                    ChampionsNpcProfile profile = ChampionsCoreSoulBackend.presentationProfile((String)args[1], (String)args[2], (Integer)args[3]);
                    if (profile == null) yield null;
                    // The fresh entity may be null, so the profile and both flags are applied only
                    // when it exists.
                    ChampionsNpcFighterEntity entity = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_((net.minecraft.client.multiplayer.ClientLevel)args[0]);
                    if (entity != null) {
                        entity.applyProfile(profile);
                        entity.m_21557_(true);
                        entity.m_6853_(true);
                    }
                    yield entity;
                }
                case "toString" -> "DMZ Soul editor preview";
                // Proxies send Object methods through this handler too, so identity hash and
                // reference equality keep each proxy equal only to itself.
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> throw new UnsupportedOperationException(method.getName());
            });
            // The factory is keyed by "dragonminez:champions_npc". Improvement panels are
            // attempted only after this register call returns normally.
            registry.getMethod("register", String.class, factory).invoke(null, "dragonminez:champions_npc", adapter);
            registerImprovementPanels();
        } catch (ClassNotFoundException ignored) {
            // Core Soul classes are not present; nothing to register.
        } catch (ReflectiveOperationException | LinkageError failure) {
            // Any other reflective or linkage failure, including those raised by the panel and
            // component stages, is logged rather than thrown, so a changed Soul API cannot break
            // client startup.
            LogUtils.getLogger().error("Unable to register Core Soul editor preview", failure);
        }
    }

    private static void registerImprovementPanels() throws ReflectiveOperationException {
        try {
            Class<?> registry = Class.forName("com.dbchampions.core.client.soul.SoulImprovePresentation");
            Class<?> contract = Class.forName("com.dbchampions.core.client.soul.SoulImprovePresentation$Panels");
            Object panels = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract}, (proxy, method, args) -> {
                if (method.getName().equals("draw")) {
                    // The Soul screen supplies only graphics and two coordinates; the remaining
                    // CharacterPanels arguments are fixed at zero and false.
                    CharacterPanels.draw((GuiGraphics)args[0], (Integer)args[1], (Integer)args[2], 0, 0, 0, false);
                    return null;
                }
                return switch (method.getName()) {
                    case "toString" -> "DMZ shared character panels";
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                };
            });
            registry.getMethod("register", contract).invoke(null, panels);
            // Components are registered against the same registry class, and only once the panels
            // were accepted.
            registerImprovementComponents(registry);
        } catch (ClassNotFoundException ignored) {
            // Improve is optional; skip its panels when absent.
        }
    }

    private static void registerImprovementComponents(Class<?> registry) throws ReflectiveOperationException {
        try {
            Class<?> contract = Class.forName("com.dbchampions.core.client.soul.SoulImprovePresentation$Components");
            Object adapter = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[]{contract}, (proxy, method, args) -> switch (method.getName()) {
                // Returns the incoming text component with its style updated to the
                // dragonminez:smooth resource location.
                case "style" -> ((net.minecraft.network.chat.Component)args[0]).m_6881_().m_130938_(style -> style.m_131150_(new net.minecraft.resources.ResourceLocation("dragonminez", "smooth")));
                case "scale" -> {
                    // Fit against a 480x320 reference: for 960x640, available is 2, and with
                    // multiplier 1 the result is min(2, sqrt(2)·1) ≈ 1.414.
                    double available = Math.min((Integer)args[0] / 480.0D, (Integer)args[1] / 320.0D);
                    float multiplier = ConfigManager.getUserConfig().getMenuScaleMultiplier();
                    if (!Float.isFinite(multiplier)) multiplier = 1F;
                    // The multiplier is clamped to 0.25–3, and the result never exceeds available
                    // or drops below 0.01. For 240x320, available is 0.5 and sqrt(max(1, 0.5)) is
                    // 1, so 0.5 is returned.
                    yield Math.max(0.01D, Math.min(available, Math.sqrt(Math.max(1D, available)) * Math.max(0.25F, Math.min(3F, multiplier))));
                }
                case "navigation" -> {
                    // Tab index args[3] selects a horizontal texture offset here and must be 0–3.
                    int[] icons = {0, 120, 20, 100};
                    int tab = (Integer)args[3];
                    int u = icons[tab];
                    // A throwaway button with a no-op press handler is built on every call purely
                    // to draw it once with the shared button look.
                    CustomTextureButton button = new CustomTextureButton.Builder()
                            .position((Integer)args[1], (Integer)args[2]).size(20, 20)
                            .texture(new net.minecraft.resources.ResourceLocation("dragonminez", "textures/gui/buttons/menubuttons.png"))
                            .textureSize(20, 20).textureCoords(u, 0, u, 20).onPress(ignored -> {
                            }).build();
                    button.setSelected((Boolean)args[4]);
                    button.m_88315_((GuiGraphics)args[0], (Integer)args[5], (Integer)args[6], 0F);
                    yield null;
                }
                case "increment" -> {
                    GuiGraphics graphics = (GuiGraphics)args[0];
                    boolean enabled = (Boolean)args[3];
                    // Hover counts only when enabled, and selects the texture row 10 pixels down.
                    boolean hover = enabled && (Boolean)args[4];
                    graphics.m_280246_(1F, 1F, 1F, enabled ? 1F : 0.35F);
                    com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                    graphics.m_280218_(new net.minecraft.resources.ResourceLocation("dragonminez", "textures/gui/buttons/characterbuttons.png"), (Integer)args[1], (Integer)args[2], 0, hover ? 10 : 0, 10, 10);
                    // The shader colour is reset to opaque white so the 0.35 alpha of a disabled
                    // button does not tint later draws.
                    graphics.m_280246_(1F, 1F, 1F, 1F);
                    yield null;
                }
                case "dialog" -> {
                    GuiGraphics graphics = (GuiGraphics)args[0];
                    drawSoulDialog(graphics, (Integer)args[1], (Integer)args[2], (Integer)args[3], (Integer)args[4]);
                    yield null;
                }
                case "toString" -> "DMZ shared Soul menu components";
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> throw new UnsupportedOperationException(method.getName());
            });
            registry.getMethod("registerComponents", contract).invoke(null, adapter);
        } catch (ClassNotFoundException ignored) {
            // Components contract is not present; skip it.
        }
    }

    /**
     * Draws a nine-slice frame from menubig.png with 6-pixel borders, laid out for w and h of at
     * least 12.
     */
    private static void drawSoulDialog(GuiGraphics g, int x, int y, int w, int h) {
        net.minecraft.resources.ResourceLocation texture = new net.minecraft.resources.ResourceLocation("dragonminez", "textures/gui/menu/menubig.png");
        // The interior is tiled with 16x16 pieces, and the last piece on each axis is clipped. For
        // w = 40, tiles start at dx 6 and 22, and the second is min(16, 40 − 6 − 22) = 12 wide.
        for (int dy = 6; dy < h - 6; dy += 16) for (int dx = 6; dx < w - 6; dx += 16)
            g.m_280163_(texture, x + dx, y + dy, 16F, 16F, Math.min(16, w - 6 - dx), Math.min(16, h - 6 - dy), 256, 256);
        // Corners come from the four 6x6 texture cells at (0,0), (135,0), (0,207) and (135,207).
        g.m_280411_(texture, x, y, 6, 6, 0F, 0F, 6, 6, 256, 256);
        g.m_280411_(texture, x + w - 6, y, 6, 6, 135F, 0F, 6, 6, 256, 256);
        g.m_280411_(texture, x, y + h - 6, 6, 6, 0F, 207F, 6, 6, 256, 256);
        g.m_280411_(texture, x + w - 6, y + h - 6, 6, 6, 135F, 207F, 6, 6, 256, 256);
        // Edges stretch the 129-wide and 201-tall texture strips to span w − 12 and h − 12.
        g.m_280411_(texture, x + 6, y, w - 12, 6, 6F, 0F, 129, 6, 256, 256);
        g.m_280411_(texture, x + 6, y + h - 6, w - 12, 6, 6F, 207F, 129, 6, 256, 256);
        g.m_280411_(texture, x, y + 6, 6, h - 12, 0F, 6F, 6, 201, 256, 256);
        g.m_280411_(texture, x + w - 6, y + 6, 6, h - 12, 135F, 6F, 6, 201, 256, 256);
    }
}
