// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** A screen: keeps its title, size, children and renderables; init() runs when it is set on the client. */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
	protected final Component f_96539_;
	protected final Component title;
	private final List<GuiEventListener> f_96540_ = new ArrayList<>();
	private final List<NarratableEntry> f_96538_ = new ArrayList<>();
	public final List<Renderable> f_169369_ = new ArrayList<>();
	protected Minecraft f_96541_;
	protected Minecraft minecraft;
	public int f_96543_;
	public int f_96544_;
	public int width;
	public int height;
	protected Font f_96547_;
	private boolean initialized;

	protected Screen(Component title) {
		this.f_96539_ = title;
		this.title = title;
	}

	public Component m_96636_() {
		return f_96539_;
	}

	public Component getTitle() {
		return m_96636_();
	}

	/** What the narrator reads for this screen: its title. */
	public Component m_142562_() {
		return m_96636_();
	}

	/** A click on a styled piece of text: handled when the style carries a click event. */
	public boolean m_5561_(Style style) {
		// This only checks that a click event is present; unlike the game's screen, it neither
		// opens links nor runs commands.
		return style != null && style.m_131182_() != null;
	}

	public Minecraft getMinecraft() {
		return f_96541_;
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		for (Renderable r : f_169369_) {
			r.m_88315_(graphics, mouseX, mouseY, partialTick);
		}
	}

	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		m_88315_(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Only the close key is handled before the focused child gets the key, while the game's
		// screen also moves focus with the tab and arrow keys.
		if (keyCode == 256 && m_6913_()) {
			m_7379_();
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	public boolean m_6913_() {
		return true;
	}

	public void m_7379_() {
		if (f_96541_ != null) {
			f_96541_.m_91152_(null);
		}
	}

	protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
		f_169369_.add(widget);
		return m_7787_(widget);
	}

	protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T listener) {
		f_96540_.add(listener);
		f_96538_.add(listener);
		return listener;
	}

	protected void m_169411_(GuiEventListener listener) {
		if (listener instanceof Renderable) {
			f_169369_.remove(listener);
		}
		f_96540_.remove(listener);
		f_96538_.remove(listener);
	}

	protected void m_169413_() {
		f_169369_.clear();
		f_96540_.clear();
		f_96538_.clear();
	}

	@Override
	public List<? extends GuiEventListener> m_6702_() {
		return f_96540_;
	}

	/** Sets the client, the size, and runs init(): the first time, and after each resize. */
	public final void m_6575_(Minecraft minecraft, int width, int height) {
		this.f_96541_ = this.minecraft = minecraft;
		this.f_96547_ = minecraft.f_91062_;
		this.f_96543_ = this.width = width;
		this.f_96544_ = this.height = height;
		if (!initialized) {
			m_7856_();
		} else {
			m_232761_();
		}
		initialized = true;
	}

	public final void init(Minecraft minecraft, int width, int height) {
		m_6575_(minecraft, width, height);
	}

	protected void m_232761_() {
		m_169413_();
		m_7522_(null);
		m_7856_();
	}

	protected void m_7856_() {
	}

	protected void init() {
		m_7856_();
	}

	public void m_6574_(Minecraft minecraft, int width, int height) {
		m_6575_(minecraft, width, height);
	}

	public void m_86600_() {
	}

	public void tick() {
		m_86600_();
	}

	public void m_7861_() {
	}

	public void removed() {
		m_7861_();
	}

	/**
	 * No background is drawn here.
	 */
	public void m_280273_(GuiGraphics graphics) {
	}

	public boolean m_7043_() {
		return true;
	}

	public boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) {
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	private static boolean down(int first, int second) {
		long window = Minecraft.m_91087_().m_91268_().m_85439_();
		return InputConstants.m_84830_(window, first) || InputConstants.m_84830_(window, second);
	}

	/**
	 * The same key pair is checked on every system, while the game's version checks another pair
	 * on macOS.
	 */
	public static boolean m_96637_() {
		return down(341, 345);
	}

	public static boolean m_96638_() {
		return down(340, 344);
	}

	public static boolean hasShiftDown() {
		return m_96638_();
	}

	public static boolean m_96639_() {
		return down(342, 346);
	}

	public static boolean m_96630_(int keyCode) {
		return keyCode == 67 && m_96637_() && !m_96638_() && !m_96639_();
	}

	public static boolean m_96634_(int keyCode) {
		return keyCode == 86 && m_96637_() && !m_96638_() && !m_96639_();
	}
}
