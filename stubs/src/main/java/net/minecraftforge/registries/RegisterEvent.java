// Stand-in for Forge's registries: fired on the mod bus once per registry; listeners add their entries to it.
package net.minecraftforge.registries;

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

	/** Host side: fires registration on the mod bus for every registry, blocks and items first. */
	public static void postAll(IEventBus modBus) {
		for (ForgeRegistry<?> r : RegistryManager.all()) modBus.post(new RegisterEvent(r));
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
