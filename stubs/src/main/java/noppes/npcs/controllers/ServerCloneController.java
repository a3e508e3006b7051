// Plain stand-in for an outside mod, CustomNPCs: the server's stored NPC clones, kept by tab and name as the
// NPC's saved data, and made again (in a level, or spawned into it) from that data.
package noppes.npcs.controllers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import noppes.npcs.CustomNpcsMod;
import noppes.npcs.api.wrapper.NpcWrapper;
import noppes.npcs.api.wrapper.WorldWrapper;
import noppes.npcs.entity.NpcEntity;

public class ServerCloneController {
	public static ServerCloneController Instance = new ServerCloneController();

	private final Map<Integer, Map<String, CompoundTag>> clones = new HashMap<>();

	public synchronized boolean hasClone(int tab, String name) {
		Map<String, CompoundTag> inTab = clones.get(tab);
		return inTab != null && inTab.containsKey(name);
	}

	/** A new NPC made from the clone in the wrapped level, not added to it; null when there is no such clone. */
	public synchronized NpcWrapper get(int tab, String name, WorldWrapper world) {
		Map<String, CompoundTag> inTab = clones.get(tab);
		CompoundTag data = inTab == null ? null : inTab.get(name);
		if (data == null) return null;
		ServerLevel level = world.getMCLevel();
		NpcEntity npc = CustomNpcsMod.CUSTOM_NPC.get().m_20615_(level);
		if (npc == null) return null;
		npc.m_20258_(data);
		npc.m_20084_(UUID.randomUUID());
		return new NpcWrapper(npc);
	}

	/** Makes the clone at x, y, z and adds it to the wrapped level; null when there is no such clone. */
	public NpcWrapper spawn(double x, double y, double z, int tab, String name, WorldWrapper world) {
		NpcWrapper npc = get(tab, name, world);
		if (npc == null) return null;
		npc.getMCEntity().m_6034_(x, y, z);
		return world.getMCLevel().m_7967_(npc.getMCEntity()) ? npc : null;
	}
}
