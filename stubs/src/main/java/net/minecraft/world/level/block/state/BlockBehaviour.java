// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
	protected final boolean f_60443_;
	protected final Properties f_60439_;

	public BlockBehaviour(Properties properties) {
		this.f_60439_ = properties;
		this.f_60443_ = properties.hasCollision;
	}

	public abstract Item m_5456_();

	public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
	}

	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
	}

	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
	}

	public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}

	public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) {
		return state;
	}

	public BlockState m_6843_(BlockState state, Rotation rotation) {
		return state;
	}

	public BlockState m_6943_(BlockState state, Mirror mirror) {
		return state;
	}

	public RenderShape m_7514_(BlockState state) {
		return RenderShape.MODEL;
	}

	public FluidState m_5888_(BlockState state) {
		return Fluids.f_76191_.m_76145_();
	}

	public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.m_83144_();
	}

	public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
	}

	public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return m_5939_(state, level, pos, context);
	}

	public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
		// Only occlusion decides here; the game lets skylight through only when the shape is not a
		// full block and the state holds no fluid.
		return !state.m_60815_();
	}

	public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
		// The game returns 15 only for solid-render states, and 1 rather than 0 for other states
		// that do not let skylight pass.
		return state.m_60815_() ? 15 : 0;
	}

	public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
		// Fixed here; the game returns a darker value for states whose collision shape is a full
		// block.
		return 1.0F;
	}

	public boolean m_6104_(BlockState state, BlockState adjacent, Direction side) {
		return false;
	}

	public long m_7799_(BlockState state, BlockPos pos) {
		// This mix of the position is not the game's seed function, so anything derived from it
		// differs from the game.
		return pos.m_121878_() * 3129871L ^ 0x6A09E667L;
	}

	public static class Properties {
		boolean hasCollision = true;
		SoundType soundType = SoundType.f_56742_;
		ToIntFunction<BlockState> lightEmission = s -> 0;
		float explosionResistance;
		float destroyTime;
		boolean requiresCorrectToolForDrops;
		boolean isRandomlyTicking;
		float friction = 0.6F;
		float speedFactor = 1.0F;
		float jumpFactor = 1.0F;
		boolean canOcclude = true;
		boolean isAir;
		boolean replaceable;
		boolean liquid;
		boolean forceSolidOn;
		PushReaction pushReaction = PushReaction.NORMAL;
		Function<BlockState, MapColor> mapColor = s -> MapColor.f_283808_;
		StatePredicate isRedstoneConductor = (s, g, p) -> s.m_60838_(g, p);
		StatePredicate isSuffocating = (s, g, p) -> s.m_280555_() && s.m_60838_(g, p);
		StatePredicate isViewBlocking = (s, g, p) -> s.m_280555_() && s.m_60838_(g, p);
		StatePredicate hasPostProcess = (s, g, p) -> false;
		StatePredicate emissiveRendering = (s, g, p) -> false;
		StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, g, p, t) -> true;

		private Properties() {
		}

		public static Properties m_284310_() {
			return new Properties();
		}

		public static Properties of() {
			return m_284310_();
		}

		public static Properties m_60926_(BlockBehaviour behaviour) {
			Properties from = behaviour.f_60439_;
			Properties p = new Properties();
			p.hasCollision = from.hasCollision;
			p.soundType = from.soundType;
			p.lightEmission = from.lightEmission;
			p.explosionResistance = from.explosionResistance;
			p.destroyTime = from.destroyTime;
			p.requiresCorrectToolForDrops = from.requiresCorrectToolForDrops;
			p.isRandomlyTicking = from.isRandomlyTicking;
			p.friction = from.friction;
			p.speedFactor = from.speedFactor;
			p.jumpFactor = from.jumpFactor;
			p.canOcclude = from.canOcclude;
			p.isAir = from.isAir;
			p.replaceable = from.replaceable;
			p.liquid = from.liquid;
			p.pushReaction = from.pushReaction;
			p.mapColor = from.mapColor;
			p.isRedstoneConductor = from.isRedstoneConductor;
			p.isSuffocating = from.isSuffocating;
			p.isViewBlocking = from.isViewBlocking;
			p.hasPostProcess = from.hasPostProcess;
			p.emissiveRendering = from.emissiveRendering;
			p.isValidSpawn = from.isValidSpawn;
			return p;
		}

		public Properties m_284180_(MapColor color) {
			this.mapColor = s -> color;
			return this;
		}

		public Properties m_60910_() {
			this.hasCollision = false;
			this.canOcclude = false;
			return this;
		}

		public Properties m_60955_() {
			this.canOcclude = false;
			return this;
		}

		public Properties m_60918_(SoundType sound) {
			this.soundType = sound;
			return this;
		}

		public Properties m_60953_(ToIntFunction<BlockState> light) {
			this.lightEmission = light;
			return this;
		}

		public Properties m_60913_(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = Math.max(0.0F, explosionResistance);
			return this;
		}

		public Properties m_60978_(float strength) {
			return m_60913_(strength, strength);
		}

		/**
		 * Random ticking stays switched off here, unlike the game's method, which sets the flag.
		 */
		public Properties m_222994_() {
			return this;
		}

		public Properties m_60996_() {
			this.isAir = true;
			return this;
		}

		public Properties m_60922_(StateArgumentPredicate<EntityType<?>> predicate) {
			this.isValidSpawn = predicate;
			return this;
		}

		public Properties m_60960_(StatePredicate predicate) {
			this.isSuffocating = predicate;
			return this;
		}

		public Properties m_60971_(StatePredicate predicate) {
			this.isViewBlocking = predicate;
			return this;
		}

		public Properties m_60991_(StatePredicate predicate) {
			this.emissiveRendering = predicate;
			return this;
		}

		public Properties m_60999_() {
			this.requiresCorrectToolForDrops = true;
			return this;
		}

		public Properties m_278166_(PushReaction reaction) {
			this.pushReaction = reaction;
			return this;
		}

		public Properties m_246721_() {
			return this;
		}

		public Properties m_280574_() {
			this.replaceable = true;
			return this;
		}

		public Properties m_278183_() {
			this.liquid = true;
			return this;
		}

	}

	@FunctionalInterface
	public interface StatePredicate {
		boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);

		default boolean test(BlockState state, BlockGetter level, BlockPos pos) {
			return m_61035_(state, level, pos);
		}
	}

	@FunctionalInterface
	public interface StateArgumentPredicate<A> {
		boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A arg);

		default boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg) {
			return m_61030_(state, level, pos, arg);
		}
	}

	/** A block with a set of property values; states of one block are shared, so == compares them. */
	public abstract static class BlockStateBase {
		private final Block owner;
		private final Map<Property<?>, Comparable<?>> values;

		protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
			this.owner = owner;
			this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
		}

		protected abstract BlockState m_7160_();

		public Block m_60734_() {
			return owner;
		}

		public Holder<Block> m_204297_() {
			return BuiltInRegistries.f_256975_.m_263177_(owner);
		}

		public Map<Property<?>, Comparable<?>> m_61148_() {
			return values;
		}

		public boolean m_61138_(Property<?> property) {
			return values.containsKey(property);
		}

		public <T extends Comparable<T>> T m_61143_(Property<T> property) {
			Comparable<?> v = values.get(property);
			if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
			return property.m_61709_().cast(v);
		}

		/** The state with the property set; a property the block does not declare is added to the state. */
		public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
			// Unlike the game, there is no check that the block declares the property or that the
			// value is one the property allows; the game throws in either case.
			if (java.util.Objects.equals(values.get(property), value)) return m_7160_();
			Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
			next.put(property, value);
			return owner.stateFor(next);
		}

		public boolean m_60629_(net.minecraft.world.item.context.BlockPlaceContext context) {
			return m_247087_() && (context.m_43722_().m_41619_() || !context.m_43722_().m_150930_(owner.m_5456_()));
		}

		public long m_60726_(BlockPos pos) {
			return owner.m_7799_(m_7160_(), pos);
		}

		public boolean isSolid() {
			return m_280296_();
		}

		public java.util.stream.Stream<TagKey<Block>> m_204343_() {
			return m_204297_().m_203616_();
		}

		public boolean m_60713_(Block block) {
			return owner == block;
		}

		public boolean is(Block block) {
			return m_60713_(block);
		}

		public boolean m_204336_(TagKey<Block> tag) {
			return m_204297_().m_203656_(tag);
		}

		public boolean is(TagKey<Block> tag) {
			return m_204336_(tag);
		}

		public boolean m_60795_() {
			return owner.f_60439_.isAir;
		}

		public boolean isAir() {
			return m_60795_();
		}

		public boolean hasCollision() {
			return owner.f_60443_;
		}

		public boolean m_60815_() {
			return owner.f_60439_.canOcclude;
		}

		public boolean m_280555_() {
			return owner.f_60443_ && !m_60795_();
		}

		public boolean m_280296_() {
			return m_280555_() || owner.f_60439_.forceSolidOn;
		}

		public boolean m_247087_() {
			return owner.f_60439_.replaceable || m_60795_();
		}

		public MapColor getMapColor(BlockGetter level, BlockPos pos) {
			return m_284242_(level, pos);
		}

		public MapColor m_284242_(BlockGetter level, BlockPos pos) {
			return owner.f_60439_.mapColor.apply(m_7160_());
		}

		public int m_60791_() {
			return owner.f_60439_.lightEmission.applyAsInt(m_7160_());
		}

		public float m_60800_(BlockGetter level, BlockPos pos) {
			return owner.f_60439_.destroyTime;
		}

		public boolean m_60834_() {
			return owner.f_60439_.requiresCorrectToolForDrops;
		}

		public FluidState m_60819_() {
			return owner.m_5888_(m_7160_());
		}

		public RenderShape m_60799_() {
			return owner.m_7514_(m_7160_());
		}

		public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
			return m_60651_(level, pos, CollisionContext.m_82749_());
		}

		public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
			return owner.m_5940_(m_7160_(), level, pos, context);
		}

		public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
			return owner.m_5939_(m_7160_(), level, pos, CollisionContext.m_82749_());
		}

		public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
			return m_60812_(level, pos);
		}

		public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
			return owner.m_5939_(m_7160_(), level, pos, context);
		}

		/**
		 * A simplified full-block test that checks only for collision, air and fluid, where the
		 * game compares the collision shape with a full cube.
		 */
		public boolean m_60838_(BlockGetter level, BlockPos pos) {
			return owner.f_60443_ && !m_60795_() && m_60819_().m_76178_();
		}

		public boolean m_60804_(BlockGetter level, BlockPos pos) {
			return m_60838_(level, pos);
		}

		public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction) {
			// The direction is ignored, where the game tests the sturdiness of that one face.
			return m_60838_(level, pos);
		}

		public int m_60739_(BlockGetter level, BlockPos pos) {
			return owner.m_7753_(m_7160_(), level, pos);
		}

		public boolean m_60710_(LevelReader level, BlockPos pos) {
			return owner.m_7898_(m_7160_(), level, pos);
		}

		public BlockState m_60717_(Rotation rotation) {
			return owner.m_6843_(m_7160_(), rotation);
		}

		public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
			return owner.m_6227_(m_7160_(), level, hit.m_82425_(), player, hand, hit);
		}

		public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean moved) {
			owner.m_6807_(m_7160_(), level, pos, oldState, moved);
		}

		public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean moved) {
			owner.m_6810_(m_7160_(), level, pos, newState, moved);
		}

		public boolean m_155947_() {
			return owner instanceof net.minecraft.world.level.block.EntityBlock;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("Block{").append(BuiltInRegistries.f_256975_.m_7981_(owner)).append("}");
			if (!values.isEmpty()) {
				sb.append('[');
				boolean first = true;
				for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
					if (!first) sb.append(',');
					first = false;
					sb.append(e.getKey().m_61708_()).append('=').append(e.getValue());
				}
				sb.append(']');
			}
			return sb.toString();
		}
	}
}
