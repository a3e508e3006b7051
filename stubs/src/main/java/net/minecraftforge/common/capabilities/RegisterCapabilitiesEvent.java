// Stand-in for Forge's capabilities: mod-bus event where the mod names the capability types it uses.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public final class RegisterCapabilitiesEvent extends Event {

	public <T> void register(Class<T> type) {
		CapabilityManager.<T>get(type.getName().replace('.', '/')).markRegistered();
	}
}
