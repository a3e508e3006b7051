package com.dragonminez.champions.client.inventory;

import com.dragonminez.champions.consumable.client.ConsumableInventoryPanel;
import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Habillage « Champions » de l'inventaire vanilla : fond et titres redessinés, bouton du livre de
 * recettes remplacé, effets dessinés à côté du panneau et zones occupées exposées pour JEI.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsInventory {

	private ChampionsInventory() {/* static */}

	/** Réglage utilisateur ; actif par défaut si la config ne se lit pas. */
	public static boolean enabled() {
		// Any RuntimeException while reading the user config counts as enabled, so a config that
		// fails to load still gives the themed look.
		try {
			return ConfigManager.getUserConfig().getChampionsInventory();
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Classe exacte en plus de la config : les sous-classes d'InventoryScreen ne sont pas habillées. */
	public static boolean themed(Screen screen) {
		// The config is read last, so a null screen or any subclass returns false without touching
		// ConfigManager.
		return screen != null && screen.getClass() == InventoryScreen.class && enabled();
	}

	public static boolean themedNow() {
		return themed(Minecraft.m_91087_().f_91080_);
	}

	public static boolean renderBackground(InventoryScreen screen, GuiGraphics g, int mouseX, int mouseY,
			Slot hovered) {
		// False means nothing was painted here because the screen is not themed; otherwise the
		// painter's own result is returned as is.
		return themed(screen) && ChampionsInventoryPainter.background(screen, g, mouseX, mouseY, hovered);
	}

	public static boolean renderLabels(InventoryScreen screen, GuiGraphics g, Component title, int x, int y) {
		return themed(screen) && ChampionsInventoryPainter.labels(g, title, x, y);
	}

	@SubscribeEvent
	public static void init(ScreenEvent.Init.Post event) {
		if (!(event.getScreen() instanceof InventoryScreen screen) || !themed(screen)) {
			return;
		}
		// Le bouton vanilla du livre de recettes se reconnaît à sa taille et à sa position.
		ImageButton vanilla = null;
		for (GuiEventListener listener : event.getListenersList()) {
			// Only the first listener matching all four values is taken; with a guiLeft of 100 the
			// x check expects 204.
			if (listener instanceof ImageButton button
					&& button.m_5711_() == 20
					&& button.m_93694_() == 18
					&& button.m_252754_() == screen.getGuiLeft() + 104
					&& button.m_252907_() == screen.f_96544_ / 2 - 22) {
				vanilla = button;
				break;
			}
		}
		// If no listener matches, the screen is left unchanged and no replacement button is added.
		if (vanilla == null) {
			return;
		}
		// The vanilla button stays in the listener list and is handed to the replacement;
		// ImageButton is a Button subclass, so the cast always holds.
		vanilla.f_93624_ = false;
		event.addListener(new ChampionsRecipeButton(screen, (Button) vanilla));
	}

	@SubscribeEvent
	public static void beforeRender(ScreenEvent.Render.Pre event) {
		// Runs for every InventoryScreen, themed or not, so per-frame state is reset even when the
		// theme is off.
		if (event.getScreen() instanceof InventoryScreen) {
			ChampionsInventoryEffects.beginFrame();
		}
	}

	@SubscribeEvent
	public static void background(ContainerScreenEvent.Render.Background event) {
		if (event.getContainerScreen() instanceof InventoryScreen screen && themed(screen)) {
			ChampionsInventoryEffects.draw(screen, event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
		}
	}

	/**
	 * LOW priority lets normal-priority handlers cancel or compact the event first, so vanillaPass
	 * sees their choice.
	 */
	@SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
	public static void mobEffects(ScreenEvent.RenderInventoryMobEffects event) {
		// receiveCanceled : une annulation par un autre mod est notée pour ne pas dessiner par-dessus.
		ChampionsInventoryEffects.vanillaPass(event);
	}

	@SubscribeEvent
	public static void afterRender(ScreenEvent.Render.Post event) {
		// Runs for every InventoryScreen, so the area of the shifted vanilla effects is also
		// recorded when the theme is off.
		if (event.getScreen() instanceof InventoryScreen screen) {
			ChampionsInventoryEffects.endFrame(screen, event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
		}
	}

	/** Zones occupées par le panneau des consommables et par les effets, à exclure pour JEI. */
	public static List<Rect2i> extraAreas(InventoryScreen screen) {
		// Each array is read as x, y, width, height; the list is empty when neither source returns
		// one.
		List<Rect2i> areas = new ArrayList<>(2);
		int[] wing = ConsumableInventoryPanel.jeiArea(screen);
		if (wing != null) {
			areas.add(new Rect2i(wing[0], wing[1], wing[2], wing[3]));
		}
		int[] effects = ChampionsInventoryEffects.area(screen);
		if (effects != null) {
			areas.add(new Rect2i(effects[0], effects[1], effects[2], effects[3]));
		}
		return areas;
	}
}
