// Stand-in for Forge's capabilities: the capability side of game objects (Forge's Entity extends it). On first use,
// or when the object calls gatherCapabilities(), it fires AttachCapabilitiesEvent<B> and keeps what listeners attach.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B> implements ICapabilityProvider {

	private final Class<B> baseClass;
	private Map<ResourceLocation, ICapabilityProvider> capabilities;
	private List<Runnable> invalidationListeners = List.of();
	private boolean valid = true;

	protected CapabilityProvider(Class<B> baseClass) {
		this.baseClass = baseClass;
	}

	/** Fires AttachCapabilitiesEvent for this object (once); getCapability does it too if it has not run. */
	@SuppressWarnings("unchecked")
	protected final synchronized void gatherCapabilities() {
		if (capabilities != null) return;
		capabilities = new LinkedHashMap<>();
		AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
		MinecraftForge.EVENT_BUS.post(event);
		capabilities.putAll(event.getCapabilities());
		invalidationListeners = new ArrayList<>(event.getListeners());
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		gatherCapabilities();
		if (!valid) return LazyOptional.empty();
		for (ICapabilityProvider p : new ArrayList<>(capabilities.values())) {
			LazyOptional<T> found = p.getCapability(cap, side);
			if (found.isPresent()) return found;
		}
		return LazyOptional.empty();
	}

	public void invalidateCaps() {
		valid = false;
		for (Runnable r : invalidationListeners) r.run();
	}

	public void reviveCaps() {
		valid = true;
	}

	/** The attached providers that save to NBT, each under its key. */
	@SuppressWarnings("unchecked")
	protected final CompoundTag serializeCaps() {
		gatherCapabilities();
		CompoundTag tag = new CompoundTag();
		for (Map.Entry<ResourceLocation, ICapabilityProvider> e : capabilities.entrySet()) {
			if (e.getValue() instanceof INBTSerializable<?> s) {
				tag.m_128365_(e.getKey().toString(), ((INBTSerializable<Tag>) s).serializeNBT());
			}
		}
		return tag;
	}

	@SuppressWarnings("unchecked")
	protected final void deserializeCaps(CompoundTag tag) {
		gatherCapabilities();
		for (Map.Entry<ResourceLocation, ICapabilityProvider> e : capabilities.entrySet()) {
			String key = e.getKey().toString();
			if (e.getValue() instanceof INBTSerializable<?> s && tag.m_128441_(key)) {
				((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128423_(key));
			}
		}
	}
}
