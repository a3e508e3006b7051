// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/** A key binding: reports the key and the press state set on it. */
public class KeyMapping implements Comparable<KeyMapping> {
	private static final List<KeyMapping> ALL = new ArrayList<>();
	private final String name;
	private final InputConstants.Key defaultKey;
	private final String category;
	private InputConstants.Key key;
	private boolean isDown;
	private int clickCount;
	private IKeyConflictContext keyConflictContext = KeyConflictContext.UNIVERSAL;
	private KeyModifier keyModifier = KeyModifier.NONE;

	public KeyMapping(String name, int keyCode, String category) {
		this(name, InputConstants.Type.KEYSYM, keyCode, category);
	}

	public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
		this.name = name;
		this.key = type.m_84895_(keyCode);
		this.defaultKey = this.key;
		this.category = category;
		ALL.add(this);
	}

	public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode, String category) {
		this(name, type, keyCode, category);
		this.keyConflictContext = keyConflictContext;
	}

	/** Sets the pressed state of every mapping bound to the key; a press counts one click. */
	public static void m_90837_(InputConstants.Key key, boolean down) {
		for (KeyMapping k : ALL) {
			if (k.key.equals(key)) {
				k.m_7249_(down);
			}
		}
	}

	public static void m_90835_(InputConstants.Key key) {
		for (KeyMapping k : ALL) {
			if (k.key.equals(key)) {
				k.clickCount++;
			}
		}
	}

	/**
	 * Empty in this stub; in the game it releases every mapping, clearing both its pressed state
	 * and its pending clicks.
	 */
	public static void m_90854_() {
	}

	/** Host use: the mapping of that name (e.g. "key.inventory"), or null. */
	public static KeyMapping byName(String name) {
		for (KeyMapping k : ALL) {
			if (k.name.equals(name)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * Unlike the game, where setDown only sets the state and clicks come from click, a press here
	 * also counts a click.
	 */
	public void m_7249_(boolean down) {
		if (down && !isDown) {
			clickCount++;
		}
		this.isDown = down;
	}

	public boolean m_90857_() {
		return isDown;
	}

	public boolean isDown() {
		return m_90857_();
	}

	public boolean m_90859_() {
		if (clickCount == 0) {
			return false;
		}
		clickCount--;
		return true;
	}

	public String m_90860_() {
		return name;
	}

	public String getName() {
		return m_90860_();
	}

	public InputConstants.Key getKey() {
		return key;
	}

	/** Whether the mapping is on its default key. */
	public boolean m_90864_() {
		return key.equals(defaultKey);
	}

	public boolean isDefault() {
		return m_90864_();
	}

	public boolean m_90862_() {
		return key.equals(InputConstants.f_84822_);
	}

	public boolean isUnbound() {
		return m_90862_();
	}

	public Component m_90863_() {
		return key.m_84875_();
	}

	public Component getTranslatedKeyMessage() {
		return m_90863_();
	}

	public boolean m_90832_(int keyCode, int scanCode) {
		if (keyCode == -1) {
			return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
		}
		return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
	}

	public boolean m_90830_(int button) {
		return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
	}

	public boolean m_90850_(KeyMapping other) {
		return key.equals(other.key);
	}

	public boolean same(KeyMapping other) {
		return m_90850_(other);
	}

	@Override
	public int compareTo(KeyMapping other) {
		int c = category.compareTo(other.category);
		return c != 0 ? c : name.compareTo(other.name);
	}

	public KeyModifier getKeyModifier() {
		return keyModifier;
	}

	public void setKeyModifierAndCode(KeyModifier keyModifier, InputConstants.Key key) {
		this.keyModifier = keyModifier;
		this.key = key;
	}

	/** Whether this mapping is bound to the key and its context is active. */
	public boolean isActiveAndMatches(InputConstants.Key key) {
		// Unlike Forge, which also needs the key modifier to be active in this context, this stub
		// ignores the modifier.
		return !m_90862_() && this.key.equals(key) && keyConflictContext.isActive();
	}
}
