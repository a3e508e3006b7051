// Stand-in for Forge's client events: mod-bus event loading the mod's shaders.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {

	private final ResourceProvider resourceProvider;

	public RegisterShadersEvent(ResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
	}

	public ResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	/**
	 * Calls onLoaded at once here; Forge keeps the pair and calls it later.
	 */
	public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
		onLoaded.accept(shaderInstance);
	}
}
