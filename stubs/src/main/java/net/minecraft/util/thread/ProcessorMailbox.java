// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.util.thread;

import java.util.function.Consumer;

/** A queue of tasks for one worker; the stand-in hands each task to the worker at once. */
public class ProcessorMailbox<T> {
	private final Consumer<? super T> worker;

	public ProcessorMailbox(Consumer<? super T> worker) {
		this.worker = worker;
	}

	public void m_6937_(T task) {
		worker.accept(task);
	}
}
