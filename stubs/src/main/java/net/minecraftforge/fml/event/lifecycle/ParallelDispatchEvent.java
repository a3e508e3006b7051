// Stand-in for Forge: a loading event whose listeners may queue work to run on the main thread after it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {

	private final List<Runnable> work = new ArrayList<>();

	public CompletableFuture<Void> enqueueWork(Runnable runnable) {
		CompletableFuture<Void> f = new CompletableFuture<>();
		work.add(() -> {
			try {
				runnable.run();
				f.complete(null);
			} catch (RuntimeException | Error e) {
				f.completeExceptionally(e);
				throw e;
			}
		});
		return f;
	}

	public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
		CompletableFuture<T> f = new CompletableFuture<>();
		work.add(() -> {
			try {
				f.complete(supplier.get());
			} catch (RuntimeException | Error e) {
				f.completeExceptionally(e);
				throw e;
			}
		});
		return f;
	}

	/** Host side: runs the queued work, in order, once the event has been posted. */
	public void runEnqueuedWork() {
		List<Runnable> todo = new ArrayList<>(work);
		work.clear();
		for (Runnable r : todo) r.run();
	}
}
