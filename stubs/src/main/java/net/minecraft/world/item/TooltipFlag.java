// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

public interface TooltipFlag {
	Default f_256752_ = new Default(false, false);
	Default NORMAL = f_256752_;
	Default f_256730_ = new Default(true, false);
	Default ADVANCED = f_256730_;

	boolean m_7050_();

	default boolean isAdvanced() {
		return m_7050_();
	}

	boolean m_257552_();

	record Default(boolean advanced, boolean creative) implements TooltipFlag {
		@Override
		public boolean m_7050_() {
			return advanced;
		}

		@Override
		public boolean m_257552_() {
			return creative;
		}

		public Default m_257777_() {
			return new Default(advanced, true);
		}
	}
}
