// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
	public static final int UPDATE_CLIENTS = 2;

	private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
	private static final Map<BlockState, Integer> IDS = new HashMap<>();

	protected final StateDefinition<Block, BlockState> f_49792_;
	private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
	private BlockState defaultBlockState;
	@Nullable
	private String descriptionId;
	@Nullable
	private Item item;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		m_7926_(builder);
		this.f_49792_ = builder.create(this::stateFor);
		Map<Property<?>, Comparable<?>> initial = new java.util.LinkedHashMap<>();
		for (Property<?> p : builder.properties()) initial.put(p, p.m_6908_().iterator().next());
		m_49959_(stateFor(initial));
	}

	/** The one state of this block with exactly these values. */
	public synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
		return states.computeIfAbsent(Map.copyOf(values), v -> {
			BlockState s = new BlockState(this, values);
			synchronized (STATES_BY_ID) {
				// Ids follow the order in which this method first builds each state, counted
				// across all blocks, not a registration pass as in the game, so they change if
				// blocks are built in another order.
				IDS.put(s, STATES_BY_ID.size());
				STATES_BY_ID.add(s);
			}
			return s;
		});
	}

	public static int m_49956_(@Nullable BlockState state) {
		if (state == null) return 0;
		synchronized (STATES_BY_ID) {
			Integer id = IDS.get(state);
			return id == null ? 0 : id;
		}
	}

	public static int getId(@Nullable BlockState state) {
		return m_49956_(state);
	}

	public static BlockState m_49803_(int id) {
		synchronized (STATES_BY_ID) {
			return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.f_50016_.m_49966_();
		}
	}

	public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) {
		return Shapes.m_83048_(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
	}

	public static boolean m_49916_(VoxelShape shape) {
		// Only a single box equal to the unit cube counts as full here, whereas the game compares
		// the whole shape with a full block, so several boxes covering it would pass there.
		return !shape.m_83281_() && shape.m_83299_().size() == 1 && shape.m_83215_().equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
	}

	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
	}

	/** The shape the function gives for each state of this block. */
	protected com.google.common.collect.ImmutableMap<BlockState, VoxelShape> m_152458_(java.util.function.Function<BlockState, VoxelShape> shapeFor) {
		com.google.common.collect.ImmutableMap.Builder<BlockState, VoxelShape> out = com.google.common.collect.ImmutableMap.builder();
		for (BlockState state : f_49792_.m_61056_()) out.put(state, shapeFor.apply(state));
		return out.build();
	}

	public StateDefinition<Block, BlockState> m_49965_() {
		return f_49792_;
	}

	protected final void m_49959_(BlockState state) {
		this.defaultBlockState = state;
	}

	public final BlockState m_49966_() {
		return defaultBlockState;
	}

	@Nullable
	public BlockState m_5573_(BlockPlaceContext context) {
		return m_49966_();
	}

	public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
	}

	public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
	}

	public void m_214162_(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {
	}

	public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
	}

	public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, net.minecraft.world.level.material.FluidState fluid) {
		return level.m_7731_(pos, fluid.m_76188_(), level.m_5776_() ? 11 : 3);
	}

	public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
		return true;
	}

	protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	public MutableComponent m_49954_() {
		return Component.m_237115_(m_7705_());
	}

	public MutableComponent getName() {
		return m_49954_();
	}

	public String m_7705_() {
		if (descriptionId == null) {
			ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
			descriptionId = key == null ? "block.unregistered" : "block." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
		}
		return descriptionId;
	}

	@Override
	public Item m_5456_() {
		// When no block item is found nothing is cached, so each call scans the registry again and
		// may find an item registered later; the game keeps its first answer, air included.
		if (item == null) {
			for (Item i : BuiltInRegistries.f_257033_) {
				if (i instanceof BlockItem b && b.m_40614_() == this) {
					item = i;
					break;
				}
			}
		}
		return item == null ? Items.f_41852_ : item;
	}

	public ResourceLocation m_60589_() {
		ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(this);
		return key == null ? new ResourceLocation("empty") : new ResourceLocation(key.m_135827_(), "blocks/" + key.m_135815_());
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
	}
}
