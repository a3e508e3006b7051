// Plain stand-in for an outside mod, CustomNPCs: the events its NPCs post on WrapperNpcAPI.EVENT_BUS.
package noppes.npcs.api.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.eventbus.api.Event;

import noppes.npcs.api.wrapper.NpcWrapper;

public class NpcEvent extends Event {
	public final NpcWrapper npc;

	public NpcEvent(NpcWrapper npc) {
		this.npc = npc;
	}

	/** Posted once when an NPC is killed. */
	public static class DiedEvent extends NpcEvent {
		public final DamageSource source;

		public DiedEvent(NpcWrapper npc, DamageSource source) {
			super(npc);
			this.source = source;
		}
	}
}
