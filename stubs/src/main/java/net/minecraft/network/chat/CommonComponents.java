// Stand-in for the game (Minecraft): texts used in many places.
package net.minecraft.network.chat;

public class CommonComponents {
	public static final Component f_237098_ = Component.m_237119_();
	public static final Component f_263701_ = Component.m_237113_(" ");
	public static final Component f_130660_ = Component.m_237115_("gui.back");

	private CommonComponents() {
	}
}
