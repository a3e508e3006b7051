// Stand-in for the game (Minecraft): a task queued for the server thread, with the tick it was queued on.
package net.minecraft.server;

public class TickTask implements Runnable {
	private final int tick;
	private final Runnable runnable;

	public TickTask(int tick, Runnable runnable) {
		this.tick = tick;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		runnable.run();
	}
}
