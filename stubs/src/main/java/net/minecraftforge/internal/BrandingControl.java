// Stand-in for Forge: the branding lines drawn on the title screen (game and loader versions).
package net.minecraftforge.internal;

import java.util.List;
import java.util.function.BiConsumer;

public class BrandingControl {

	private static final List<String> ABOVE_COPYRIGHT = List.of("Minecraft 1.20.1", "Forge 47.2.0");

	private BrandingControl() {
	}

	public static void forEachAboveCopyrightLine(BiConsumer<Integer, String> lineConsumer) {
		for (int i = 0; i < ABOVE_COPYRIGHT.size(); i++) lineConsumer.accept(i, ABOVE_COPYRIGHT.get(i));
	}
}
