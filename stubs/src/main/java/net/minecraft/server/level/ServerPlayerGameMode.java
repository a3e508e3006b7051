// Stand-in for the game (Minecraft): a player's game mode (survival, creative, ...).
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

public class ServerPlayerGameMode {
	protected final ServerPlayer f_9245_;
	private GameType gameModeForPlayer = GameType.SURVIVAL;

	public ServerPlayerGameMode(ServerPlayer player) {
		this.f_9245_ = player;
	}

	public GameType m_9290_() {
		return gameModeForPlayer;
	}

	public GameType getGameModeForPlayer() {
		return m_9290_();
	}

	/** Changes the mode; false when it already was that mode. */
	public boolean m_143473_(GameType type) {
		if (type == gameModeForPlayer) return false;
		gameModeForPlayer = type;
		Abilities abilities = f_9245_.m_150110_();
		boolean creative = type == GameType.CREATIVE;
		boolean spectator = type == GameType.SPECTATOR;
		abilities.f_35936_ = creative || spectator;
		abilities.f_35937_ = creative;
		abilities.f_35934_ = creative || spectator;
		if (!abilities.f_35936_) abilities.f_35935_ = false;
		if (spectator) abilities.f_35935_ = true;
		f_9245_.m_6885_();
		return true;
	}

	/**
	 * The player uses the item in the hand: nothing in spectator or while the item cools down; Forge's
	 * RightClickItem first (cancelled, its result), then the item's use; the stack it gives back goes into the hand.
	 */
	public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
		if (gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
		PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
		if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
		InteractionResultHolder<ItemStack> used = stack.m_41720_().m_7203_(level, player, hand);
		ItemStack result = used.m_19095_();
		if (result != stack || result.m_41619_()) player.m_8061_(slot(hand), result.m_41619_() ? ItemStack.f_41583_ : result);
		return used.m_19089_();
	}

	/**
	 * The player uses the item in the hand on a block: Forge's RightClickBlock first (cancelled, its result); the
	 * item's onItemUseFirst; the block's use unless the player sneaks holding an item; then the item's useOn, unless it
	 * cools down.
	 */
	public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
		PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit);
		if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
		if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
		UseOnContext context = new UseOnContext(player, hand, hit);
		if (event.getUseItem() != Event.Result.DENY) {
			InteractionResult first = stack.m_41720_().onItemUseFirst(stack, context);
			if (first != InteractionResult.PASS) return first;
		}
		boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
		if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !(player.m_6144_() && holding)) {
			InteractionResult used = level.m_8055_(hit.m_82425_()).m_60664_(level, player, hand, hit);
			if (used.m_19077_()) return used;
		}
		if (event.getUseItem() == Event.Result.DENY) return InteractionResult.PASS;
		if (event.getUseItem() == Event.Result.ALLOW || !stack.m_41619_() && !player.m_36335_().m_41519_(stack.m_41720_())) {
			int count = stack.m_41613_();
			InteractionResult used = stack.m_41720_().m_6225_(context);
			if (gameModeForPlayer == GameType.CREATIVE) stack.m_41764_(count);
			return used;
		}
		return InteractionResult.PASS;
	}

	/**
	 * The player interacts with an entity (the player's interactOn): nothing in spectator; Forge's EntityInteract first
	 * (cancelled, its result), then the entity's interact.
	 */
	public InteractionResult interactOn(Entity entity, InteractionHand hand) {
		if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
		PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(f_9245_, hand, entity);
		if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
		return entity.m_6096_(f_9245_, hand);
	}

	/**
	 * The player interacts with a point of an entity: Forge's EntityInteractSpecific (cancelled, its result); no entity
	 * here answers the point itself.
	 */
	public InteractionResult interactAt(Entity entity, Vec3 at, InteractionHand hand) {
		PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(f_9245_, hand, entity, at);
		return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : InteractionResult.PASS;
	}

	private static EquipmentSlot slot(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
	}
}
