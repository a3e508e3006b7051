// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
	ProfilerFiller EMPTY = new ProfilerFiller() {
	};

	default void m_6180_(String name) {
	}

	default void push(String name) {
		m_6180_(name);
	}

	default void m_7238_() {
	}

	default void pop() {
		m_7238_();
	}

}
