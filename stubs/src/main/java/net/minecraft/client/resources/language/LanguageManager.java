// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.language;

public class LanguageManager {
	private String selected;

	public LanguageManager(String selected) {
		this.selected = selected;
	}

	public String m_264236_() {
		return selected;
	}

	public void m_264110_(String code) {
		this.selected = code;
	}

	public void setSelected(String code) {
		m_264110_(code);
	}
}
