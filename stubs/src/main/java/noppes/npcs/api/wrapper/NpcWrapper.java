// Plain stand-in for an outside mod, CustomNPCs: the API's wrapper of one NPC (its entity, stats and display;
// despawn removes it).
package noppes.npcs.api.wrapper;

import noppes.npcs.entity.NpcEntity;
import noppes.npcs.entity.data.DataDisplay;
import noppes.npcs.entity.data.DataStats;

public class NpcWrapper {
	private final NpcEntity npc;

	public NpcWrapper(NpcEntity npc) {
		this.npc = npc;
	}

	public NpcEntity getMCEntity() {
		return npc;
	}

	public DataStats getStats() {
		return npc.stats;
	}

	public DataDisplay getDisplay() {
		return npc.display;
	}

	public void despawn() {
		npc.m_146870_();
	}
}
