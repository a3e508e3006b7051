// Stand-in for Forge: fired when a player uses an empty or filled bucket.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
@Event.HasResult
public class FillBucketEvent extends PlayerEvent {

	private final Level level;
	private final HitResult target;

	/**
	 * The held bucket is ignored here, while Forge returns it from getEmptyBucket.
	 */
	public FillBucketEvent(Player player, ItemStack current, Level level, HitResult target) {
		super(player);
		this.level = level;
		this.target = target;
	}

	public Level getLevel() {
		return level;
	}

	public HitResult getTarget() {
		return target;
	}
}
