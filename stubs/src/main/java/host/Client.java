// Stand-in for the game client's part of the host (Minecraft and Forge on the client): the client loading events, the
// joining player's client level and LocalPlayer, client ticks, and the lines a user types reaching the client as input.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

final class Client {

	private Client() {
	}

	/**
	 * The client's loading, in the game's order: key mappings, HUD overlays (over the game's own), entity and block
	 * renderers, particle providers, dimension effects, tooltip components, shaders, the client's resource reload
	 * (the game's language, then the mods' reload listeners), client commands, client setup.
	 */
	static void fireLoading(IEventBus modBus, String namespace) {
		Minecraft mc = Minecraft.m_91087_();
		List<String> fired = new ArrayList<>();
		step(fired, "RegisterKeyMappingsEvent", () -> modBus.post(new RegisterKeyMappingsEvent()));
		step(fired, "RegisterGuiOverlaysEvent", () -> {
			if (GuiOverlayManager.getOverlays().isEmpty()) {
				for (VanillaGuiOverlay o : VanillaGuiOverlay.values()) GuiOverlayManager.getOverlays().add(o.type());
			}
			modBus.post(new RegisterGuiOverlaysEvent(namespace, GuiOverlayManager.getOverlays()));
		});
		step(fired, "EntityRenderersEvent.RegisterRenderers", () -> modBus.post(new EntityRenderersEvent.RegisterRenderers()));
		step(fired, "RegisterParticleProvidersEvent", () -> modBus.post(new RegisterParticleProvidersEvent()));
		Map<ResourceLocation, DimensionSpecialEffects> effects = new LinkedHashMap<>();
		step(fired, "RegisterDimensionSpecialEffectsEvent", () -> modBus.post(new RegisterDimensionSpecialEffectsEvent(effects)));
		step(fired, "RegisterClientTooltipComponentFactoriesEvent", () -> modBus.post(new RegisterClientTooltipComponentFactoriesEvent()));
		step(fired, "RegisterShadersEvent", () -> modBus.post(new RegisterShadersEvent(mc.m_91098_())));
		RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
		step(fired, "RegisterClientReloadListenersEvent", () -> modBus.post(reload));
		Launcher.step("client language", () -> mc.m_91102_().m_6213_(mc.m_91098_()));
		Launcher.step("entity renderers", () -> mc.m_91290_().m_6213_(mc.m_91098_()));
		for (PreparableReloadListener listener : reload.getListeners()) {
			if (listener instanceof ResourceManagerReloadListener r) {
				Launcher.step("client reload listener " + listener.getClass().getName(), () -> r.m_6213_(mc.m_91098_()));
			} else {
				System.out.println("[host] client reload listener " + listener.getClass().getName() + " not run: only listeners of the ResourceManagerReloadListener kind are");
			}
		}
		step(fired, "RegisterClientCommandsEvent",
				() -> MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(ClientCommandHandler.getDispatcher())));
		step(fired, "FMLClientSetupEvent", () -> {
			FMLClientSetupEvent setup = new FMLClientSetupEvent();
			modBus.post(setup);
			setup.runEnqueuedWork();
		});
		System.out.println("[host] client loaded: " + String.join(", ", fired));
	}

	private static void step(List<String> fired, String event, Runnable r) {
		if (Launcher.step(event, r)) fired.add(event);
	}

	/** The server player's client joins: its level, its LocalPlayer (same profile and place), its connection. */
	static void connect(ServerPlayer player) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ != null) disconnect();
		ClientPacketListener connection = new ClientPacketListener();
		connection.connectTo(command -> Launcher.runCommand(player, command));
		ClientLevel level = new ClientLevel(player.m_9236_().m_46472_());
		LocalPlayer local = new LocalPlayer(mc, level, connection, player.m_36316_());
		// The client knows the player by the server's entity id, as the login packet tells it.
		local.m_20234_(player.m_19879_());
		local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
		level.m_7967_(local);
		MultiPlayerGameMode gameMode = new MultiPlayerGameMode(mc, connection);
		mc.join(level, local, connection, gameMode);
		MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, local, connection.m_104910_()));
		System.out.println("[host] client playing as " + player.m_36316_().getName());
	}

	/** The client leaves its level, as when the server closes the connection; a held key is let go. */
	static void disconnect() {
		Minecraft mc = Minecraft.m_91087_();
		if (held != null) {
			InputConstants.Key key = held;
			held = null;
			up(key, mc.f_91080_);
		}
		LocalPlayer local = mc.f_91074_;
		if (local == null) return;
		MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.f_91072_, local, local.f_108617_.m_104910_()));
		mc.m_91152_(null);
		mc.m_91395_();
		System.out.println("[host] client disconnected");
	}

	/** The server player the client plays as, while it is on the server. */
	private static ServerPlayer own() {
		Minecraft mc = Minecraft.m_91087_();
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (mc.f_91074_ == null || server == null) return null;
		return server.getPlayerList().getPlayer(mc.f_91074_.m_20148_());
	}

	/** The key held by a "hold" line, and the client ticks left before it is let go. */
	private static InputConstants.Key held;
	private static int heldTicks;

	/**
	 * One client tick (the game's, see Minecraft.m_91398_); a client whose player the server dropped disconnects. A
	 * held key is let go once its ticks have passed.
	 */
	static void tick() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ != null && own() == null) disconnect();
		mc.m_91398_();
		if (held != null && --heldTicks <= 0) {
			InputConstants.Key key = held;
			held = null;
			up(key, mc.f_91080_);
		}
	}

	/**
	 * A typed line as the player's input: "/command" (client commands first, then the server), "key NAME" (a key
	 * mapping's name or a key's name), "hold NAME TICKS" (the key held that many client ticks), "scroll DELTA" (the
	 * mouse wheel), "screen" (the open screen and its numbered buttons), "click N".
	 */
	static void type(String line) {
		Minecraft mc = Minecraft.m_91087_();
		String[] words = line.split("\\s+", 2);
		if (mc.f_91074_ == null) {
			System.out.println("[host] the client is not connected");
			return;
		}
		if (line.startsWith("/")) {
			String command = line.substring(1);
			if (!ClientCommandHandler.runCommand(command)) mc.f_91074_.f_108617_.m_246623_(command);
		} else if (words[0].equals("key") && words.length == 2) {
			press(words[1].trim());
		} else if (words[0].equals("hold") && words.length == 2 && words[1].trim().matches("\\S+\\s+\\d+")) {
			String[] args = words[1].trim().split("\\s+");
			hold(args[0], Integer.parseInt(args[1]));
		} else if (words[0].equals("scroll") && words.length == 2 && words[1].trim().matches("-?\\d+(\\.\\d+)?")) {
			mc.f_91067_.m_91526_(mc.m_91268_().m_85439_(), 0.0, Double.parseDouble(words[1].trim()));
		} else if (line.equals("screen")) {
			printScreen();
		} else if (words[0].equals("click") && words.length == 2) {
			click(words[1].trim());
		} else {
			System.out.println("[host] lines: /command, key <name>, hold <name> <ticks>, scroll <delta>, screen, click <number>, stop");
		}
	}

	/**
	 * Presses and lets go of a key, as the keyboard and mouse do: over a screen the screen gets the key, in game the
	 * key mappings on it are clicked; one client tick passes while it is held.
	 */
	static void press(String name) {
		InputConstants.Key key = key(name);
		if (key == null) return;
		Screen screen = down(key);
		tick();
		up(key, screen);
	}

	/** Presses a key and holds it down while that many client ticks pass (the launcher's or a test's), then lets go. */
	static void hold(String name, int ticks) {
		InputConstants.Key key = key(name);
		if (key == null) return;
		if (held != null) up(held, Minecraft.m_91087_().f_91080_);
		down(key);
		held = key;
		heldTicks = Math.max(1, ticks);
	}

	/** The key of a key mapping's name or a key's name; null (and said) if none is named so. */
	private static InputConstants.Key key(String name) {
		KeyMapping mapping = KeyMapping.byName(name);
		InputConstants.Key key = mapping != null ? mapping.getKey() : InputConstants.m_84851_(name);
		if (key == null || key.equals(InputConstants.f_84822_)) {
			System.out.println("[host] no key named " + name);
			return null;
		}
		return key;
	}

	/**
	 * The key goes down, as the game's MouseHandler and KeyboardHandler take it: a button's Forge MouseButton.Pre first
	 * (cancelled, nothing more), then over a screen the screen gets the key, in game the mappings on it are clicked; a
	 * key's Forge Key event last. The screen shown then.
	 */
	private static Screen down(InputConstants.Key key) {
		Minecraft mc = Minecraft.m_91087_();
		int code = key.m_84873_();
		boolean keyboard = key.m_84868_() == InputConstants.Type.KEYSYM;
		Screen screen = mc.f_91080_;
		if (keyboard) {
			InputConstants.setDown(code, true);
		} else if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(code, InputConstants.PRESS, 0))) {
			return screen;
		}
		if (screen != null) {
			if (keyboard) screen.m_7933_(code, 0, 0);
		} else if (keyboard && code == 256) {
			// Escape in game pauses it: the pause menu opens.
			mc.m_91152_(new net.minecraft.client.gui.screens.PauseScreen(true));
		} else {
			KeyMapping.m_90837_(key, true);
		}
		if (keyboard) MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, InputConstants.PRESS, 0));
		return screen;
	}

	/** The key goes up: a button's MouseButton.Pre first, the mappings on it let go, the screen it went down over; a key's Key event last. */
	private static void up(InputConstants.Key key, Screen screen) {
		int code = key.m_84873_();
		boolean keyboard = key.m_84868_() == InputConstants.Type.KEYSYM;
		if (keyboard) InputConstants.setDown(code, false);
		else MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(code, InputConstants.RELEASE, 0));
		KeyMapping.m_90837_(key, false);
		if (screen != null && keyboard) screen.m_7920_(code, 0, 0);
		if (keyboard) MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, InputConstants.RELEASE, 0));
	}

	/** The buttons of the open screen, in the order the screen holds them (nested containers included). */
	static List<AbstractWidget> buttons() {
		List<AbstractWidget> out = new ArrayList<>();
		Screen screen = Minecraft.m_91087_().f_91080_;
		if (screen != null) collect(screen, out);
		return out;
	}

	private static void collect(ContainerEventHandler container, List<AbstractWidget> out) {
		for (GuiEventListener child : container.m_6702_()) {
			if (child instanceof AbstractWidget w && w.f_93624_) out.add(w);
			if (child instanceof ContainerEventHandler c) collect(c, out);
		}
	}

	static void printScreen() {
		Screen screen = Minecraft.m_91087_().f_91080_;
		if (screen == null) {
			System.out.println("[screen] none");
			return;
		}
		System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.m_96636_().getString() + "\"");
		List<AbstractWidget> buttons = buttons();
		for (int i = 0; i < buttons.size(); i++) {
			AbstractWidget b = buttons.get(i);
			System.out.println("[screen] " + (i + 1) + ": " + b.m_6035_().getString() + (b.f_93623_ ? "" : " (inactive)"));
		}
	}

	/** Clicks the numbered button at its centre: the mouse moves there, is pressed and let go. */
	static void click(String number) {
		List<AbstractWidget> buttons = buttons();
		int n;
		try {
			n = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			n = -1;
		}
		if (n < 1 || n > buttons.size()) {
			System.out.println("[host] no button " + number + " (see \"screen\")");
			return;
		}
		AbstractWidget b = buttons.get(n - 1);
		double x = b.m_252754_() + b.m_5711_() / 2.0;
		double y = b.m_252907_() + b.m_93694_() / 2.0;
		Screen screen = Minecraft.m_91087_().f_91080_;
		screen.m_94757_(x, y);
		screen.m_6375_(x, y, 0);
		screen.m_6348_(x, y, 0);
		System.out.println("[host] clicked " + n + ": " + b.m_6035_().getString());
	}
}
