// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class MobEffectUtil {
	private MobEffectUtil() {
	}

	/** The remaining time as m:ss (h:mm:ss past an hour), or "infinite". */
	public static Component m_267641_(MobEffectInstance effect, float durationFactor) {
		if (effect.m_267577_()) return Component.m_237115_("effect.duration.infinite");
		int ticks = Mth.m_14143_(effect.m_19557_() * durationFactor);
		int seconds = ticks / 20;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		int secs = seconds % 60;
		String text = hours > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs) : String.format(java.util.Locale.ROOT, "%d:%02d", minutes, secs);
		return Component.m_237113_(text);
	}
}
