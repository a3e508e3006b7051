// Stand-in for the game (Minecraft): a byte budget for reading NBT; reading more fails.
package net.minecraft.nbt;

public class NbtAccounter {
	public static final NbtAccounter f_128917_ = new NbtAccounter(0L) {
		@Override
		public void m_6800_(long bytes) {
		}
	};

	private final long quota;
	private long usage;

	public NbtAccounter(long quota) {
		this.quota = quota;
	}

	public void m_6800_(long bytes) {
		usage += bytes;
		if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
	}

}
