// Stand-in for Forge's registries: fired on the mod bus once per registry; listeners add their entries to it.
package net.minecraftforge.registries;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {

	private final ForgeRegistry<?> registry;

	public RegisterEvent(ForgeRegistry<?> registry) {
		this.registry = registry;
	}

	/**
	 * Host side: fires registration on the mod bus for every registry, blocks and items first; a registry first named
	 * while this runs gets its event too. A registry whose listeners fail is reported, and the others still register.
	 */
	public static void postAll(IEventBus modBus) {
		java.util.Set<ForgeRegistry<?>> done = new java.util.HashSet<>();
		while (true) {
			List<ForgeRegistry<?>> todo = RegistryManager.all();
			todo.removeAll(done);
			if (todo.isEmpty()) return;
			for (ForgeRegistry<?> r : todo) {
				done.add(r);
				try {
					modBus.post(new RegisterEvent(r));
				} catch (RuntimeException e) {
					System.out.println("[host] registration of " + r.getRegistryName() + " failed: " + e);
					e.printStackTrace(System.out);
				}
			}
		}
	}

	public ResourceKey<? extends Registry<?>> getRegistryKey() {
		return registry.getRegistryKey();
	}

	@SuppressWarnings("unchecked")
	public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
		if (!registry.getRegistryKey().equals(registryKey)) return;
		ForgeRegistry<T> target = (ForgeRegistry<T>) registry;
		consumer.accept(target::register);
	}

	@FunctionalInterface
	public interface RegisterHelper<T> {

		void register(ResourceLocation name, T value);
	}
}
