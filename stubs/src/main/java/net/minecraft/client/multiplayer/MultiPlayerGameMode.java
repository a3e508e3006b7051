// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client's game mode: the client's own step of an attack, interaction or use, then the packet that hands it to
 * the player on the server, whose handling is done here at once: the server's player list by the player's UUID.
 * The client is sent no copies of the entities around it; it aims at the server's own, and an entity's own answer to
 * the client's step comes only from an entity in the client's level.
 */
public class MultiPlayerGameMode {
	private final Minecraft minecraft;
	private GameType gameMode = GameType.SURVIVAL;

	public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
		this.minecraft = minecraft;
	}

	public GameType m_105295_() {
		return gameMode;
	}

	/** Whether the player can be hurt: in survival and adventure. */
	public boolean m_105205_() {
		return gameMode.m_46410_();
	}

	/** Whether the player has experience to show: in survival and adventure. */
	public boolean m_105288_() {
		return gameMode.m_46410_();
	}

	/** Whether a block is being broken: none is, here. */
	public boolean m_105296_() {
		return false;
	}

	public void m_105276_() {
	}

	public void tick() {
		m_105276_();
	}

	/**
	 * Attacks the entity: the player's attack on the client (on an entity the client has no copy of, Forge's
	 * AttackEntityEvent alone) and the attack charge starts again; the server player attacks it (not an item, an
	 * experience orb, an arrow or itself).
	 */
	public void m_105223_(Player player, Entity target) {
		if (gameMode != GameType.SPECTATOR) {
			if (target.m_9236_() == player.m_9236_()) {
				player.m_5706_(target);
			} else {
				MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
			}
			player.m_36334_();
		}
		ServerPlayer server = server(player);
		Entity onServer = server == null ? null : server.m_284548_().m_6815_(target.m_19879_());
		if (onServer == null || onServer == server || onServer instanceof ItemEntity || onServer instanceof ExperienceOrb
				|| onServer instanceof AbstractArrow) return;
		server.m_5706_(onServer);
	}

	/**
	 * Interacts with the entity: on the client Forge's EntityInteract (cancelled, its result), then the entity's
	 * interact; then the server player's interaction with it.
	 */
	public InteractionResult m_105226_(Player player, Entity entity, InteractionHand hand) {
		InteractionResult result = InteractionResult.PASS;
		if (gameMode != GameType.SPECTATOR) {
			PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, entity);
			if (MinecraftForge.EVENT_BUS.post(event)) {
				result = event.getCancellationResult();
			} else if (entity.m_9236_() == player.m_9236_()) {
				result = entity.m_6096_(player, hand);
			}
		}
		ServerPlayer server = server(player);
		Entity onServer = server == null ? null : server.m_284548_().m_6815_(entity.m_19879_());
		if (onServer != null) swing(server, hand, server.f_8941_.interactOn(onServer, hand));
		return result;
	}

	/**
	 * Interacts with the point of the entity aimed at: on the client Forge's EntityInteractSpecific (cancelled, its
	 * result); then the server player's interaction with that point.
	 */
	public InteractionResult m_105230_(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
		Vec3 at = hit.m_82450_().m_82492_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
		InteractionResult result = InteractionResult.PASS;
		if (gameMode != GameType.SPECTATOR) {
			PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity, at);
			if (MinecraftForge.EVENT_BUS.post(event)) result = event.getCancellationResult();
		}
		ServerPlayer server = server(player);
		Entity onServer = server == null ? null : server.m_284548_().m_6815_(entity.m_19879_());
		if (onServer != null) swing(server, hand, server.f_8941_.interactAt(onServer, at, hand));
		return result;
	}

	/**
	 * Uses the item in the hand on the block aimed at: on the client Forge's RightClickBlock (cancelled, its result),
	 * the item's onItemUseFirst, the block's use unless the player sneaks holding an item, then the item's useOn unless
	 * it cools down; then the server player's game mode does the same in its level.
	 */
	public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
		InteractionResult result = useItemOn(player, hand, hit);
		ServerPlayer server = server(player);
		if (server != null) {
			swing(server, hand, server.f_8941_.m_7179_(server, server.m_284548_(), server.m_21120_(hand), hand, hit));
		}
		return result;
	}

	private InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
		ItemStack stack = player.m_21120_(hand);
		PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit);
		if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
		if (gameMode == GameType.SPECTATOR) return InteractionResult.SUCCESS;
		UseOnContext context = new UseOnContext(player, hand, hit);
		if (event.getUseItem() != Event.Result.DENY) {
			InteractionResult first = stack.m_41720_().onItemUseFirst(stack, context);
			if (first != InteractionResult.PASS) return first;
		}
		boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
		if (event.getUseBlock() == Event.Result.ALLOW || event.getUseBlock() != Event.Result.DENY && !(player.m_6144_() && holding)) {
			InteractionResult used = minecraft.f_91073_.m_8055_(hit.m_82425_()).m_60664_(minecraft.f_91073_, player, hand, hit);
			if (used.m_19077_()) return used;
		}
		if (event.getUseItem() == Event.Result.DENY) return InteractionResult.PASS;
		if (event.getUseItem() == Event.Result.ALLOW || !stack.m_41619_() && !player.m_36335_().m_41519_(stack.m_41720_())) {
			int count = stack.m_41613_();
			InteractionResult used = stack.m_41720_().m_6225_(context);
			if (gameMode == GameType.CREATIVE) stack.m_41764_(count);
			return used;
		}
		return InteractionResult.PASS;
	}

	/**
	 * Uses the item in the hand: on the client, unless it cools down, Forge's RightClickItem (cancelled, its result),
	 * then the item's use, whose stack goes into the hand; then the server player's game mode uses the server
	 * player's item.
	 */
	public InteractionResult m_233721_(Player player, InteractionHand hand) {
		if (gameMode == GameType.SPECTATOR) return InteractionResult.PASS;
		InteractionResult result = InteractionResult.PASS;
		ItemStack stack = player.m_21120_(hand);
		if (!player.m_36335_().m_41519_(stack.m_41720_())) {
			PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
			if (MinecraftForge.EVENT_BUS.post(event)) {
				result = event.getCancellationResult();
			} else {
				InteractionResultHolder<ItemStack> used = stack.m_41720_().m_7203_(minecraft.f_91073_, player, hand);
				if (used.m_19095_() != stack) player.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, used.m_19095_());
				result = used.m_19089_();
			}
		}
		ServerPlayer server = server(player);
		if (server != null) swing(server, hand, server.f_8941_.m_6261_(server, server.m_284548_(), server.m_21120_(hand), hand));
		return result;
	}

	/** The server player swings the hand when the server's step succeeded, as the packets' handler does. */
	private static void swing(ServerPlayer server, InteractionHand hand, InteractionResult result) {
		if (result.m_19080_()) server.m_21011_(hand, true);
	}

	/** The player on the server that the client's packets reach. */
	private static ServerPlayer server(Player player) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		return server == null ? null : server.getPlayerList().getPlayer(player.m_20148_());
	}
}
