// Stand-in for Forge's capabilities: one Capability per type name, registered when RegisterCapabilitiesEvent names it.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {

	private static final Map<String, Capability<?>> PROVIDERS = new ConcurrentHashMap<>();

	private CapabilityManager() {
	}

	public static <T> Capability<T> get(CapabilityToken<T> type) {
		return get(type.getType());
	}

	@SuppressWarnings("unchecked")
	static <T> Capability<T> get(String realName) {
		return (Capability<T>) PROVIDERS.computeIfAbsent(realName.intern(), Capability::new);
	}
}
