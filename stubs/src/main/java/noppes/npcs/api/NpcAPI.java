// Plain stand-in for an outside mod, CustomNPCs: the entry of its scripting API, reached by name from the
// dragonminez bridge (Instance(), the world and entity wrappers).
package noppes.npcs.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import noppes.npcs.api.wrapper.NpcWrapper;
import noppes.npcs.api.wrapper.WorldWrapper;
import noppes.npcs.api.wrapper.WrapperNpcAPI;

public abstract class NpcAPI {
	public static NpcAPI Instance() {
		return WrapperNpcAPI.INSTANCE;
	}

	/** The API's wrapper of a level. */
	public abstract WorldWrapper getIWorld(ServerLevel level);

	/** The API's wrapper of an entity, or null when it is not one of the mod's NPCs. */
	public abstract NpcWrapper getIEntity(Entity entity);
}
