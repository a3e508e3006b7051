// Plain stand-in for an outside mod, CustomNPCs: the API's one instance and the mod's own event bus, on which
// its NPCs post their events (NpcEvent.DiedEvent when one is killed).
package noppes.npcs.api.wrapper;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

import noppes.npcs.api.NpcAPI;
import noppes.npcs.entity.NpcEntity;

public class WrapperNpcAPI extends NpcAPI {
	public static final IEventBus EVENT_BUS = new EventBus("customnpcs");
	public static final WrapperNpcAPI INSTANCE = new WrapperNpcAPI();

	private final Map<ServerLevel, WorldWrapper> worlds = new WeakHashMap<>();

	@Override
	public synchronized WorldWrapper getIWorld(ServerLevel level) {
		return worlds.computeIfAbsent(level, WorldWrapper::new);
	}

	@Override
	public NpcWrapper getIEntity(Entity entity) {
		return entity instanceof NpcEntity npc ? new NpcWrapper(npc) : null;
	}
}
