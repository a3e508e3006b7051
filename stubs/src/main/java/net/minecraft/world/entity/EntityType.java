// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
	public static final EntityType<ArmorStand> f_20529_ = m_20634_("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
	public static final EntityType<ItemEntity> f_20461_ = m_20634_("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
	public static final EntityType<Pig> f_20510_ = m_20634_("pig", Builder.m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9F, 0.9F));
	public static final EntityType<Zombie> f_20501_ = m_20634_("zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
	public static final EntityType<Player> f_20532_ = m_20634_("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20698_().m_20699_(0.6F, 1.8F));

	public static final EntityType<net.minecraft.world.entity.projectile.Snowball> f_20477_ = m_20634_("snowball",
			Builder.<net.minecraft.world.entity.projectile.Snowball>m_20704_(net.minecraft.world.entity.projectile.Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
	public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = m_20634_("arrow",
			Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
	public static final EntityType<net.minecraft.world.entity.vehicle.Boat> f_20552_ = m_20634_("boat",
			Builder.<net.minecraft.world.entity.vehicle.Boat>m_20704_(net.minecraft.world.entity.vehicle.Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F));
	public static final EntityType<LightningBolt> f_20465_ = m_20634_("lightning_bolt",
			Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20698_().m_20699_(0.0F, 0.0F));
	public static final EntityType<AreaEffectCloud> f_20476_ = m_20634_("area_effect_cloud",
			Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC).m_20719_().m_20699_(6.0F, 0.5F));

	private final EntityFactory<T> factory;
	private final boolean fireImmune;
	private final int clientTrackingRange;
	private final EntityDimensions dimensions;
	@Nullable
	private String descriptionId;

	/**
	 * Category, serialize, summon, canSpawnFarFromPlayer and updateInterval are taken but dropped
	 * here, so this stub can't return them; Minecraft's type stores each and has a getter for it.
	 */
	public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune, boolean canSpawnFarFromPlayer,
			EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
		this.factory = factory;
		this.fireImmune = fireImmune;
		this.dimensions = dimensions;
		this.clientTrackingRange = clientTrackingRange;
	}

	private static <T extends Entity> EntityType<T> m_20634_(String id, Builder<T> builder) {
		return Registry.m_122965_(BuiltInRegistries.f_256780_, id, builder.m_20712_(id));
	}

	public static ResourceLocation m_20613_(EntityType<?> type) {
		return BuiltInRegistries.f_256780_.m_7981_(type);
	}

	public static Optional<EntityType<?>> m_20632_(String id) {
		ResourceLocation loc = ResourceLocation.tryParse(id);
		return loc == null ? Optional.empty() : BuiltInRegistries.f_256780_.m_6612_(loc);
	}

	public static Optional<EntityType<?>> m_20637_(CompoundTag tag) {
		return m_20632_(tag.m_128461_("id"));
	}

	public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
		return m_20637_(tag).map(type -> type.m_20615_(level)).map(e -> {
			e.m_20258_(tag);
			return e;
		});
	}

	public static Optional<Entity> create(CompoundTag tag, Level level) {
		return m_20642_(tag, level);
	}

	/** Creates an entity (and its passengers) from a saved tag; the function may place or replace each. */
	@Nullable
	public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) {
		return m_20642_(tag, level).map(after).map(entity -> {
			if (tag.m_128425_("Passengers", Tag.TAG_LIST)) {
				net.minecraft.nbt.ListTag list = tag.m_128437_("Passengers", Tag.TAG_COMPOUND);
				for (int i = 0; i < list.size(); i++) {
					Entity passenger = m_20645_(list.m_128728_(i), level, after);
					if (passenger != null) passenger.m_7998_(entity, true);
				}
			}
			return entity;
		}).orElse(null);
	}

	@Nullable
	public T m_20615_(Level level) {
		return factory == null ? null : factory.m_20721_(this, level);
	}

	@Nullable
	public T create(Level level) {
		return m_20615_(level);
	}

	/** The short name of the type (the path of its registry name), for logs. */
	public String m_147048_() {
		net.minecraft.resources.ResourceLocation key = m_20613_(this);
		return key == null ? "unknown" : key.m_135815_();
	}

	public boolean m_20672_() {
		return fireImmune;
	}

	public String m_20675_() {
		if (descriptionId == null) {
			ResourceLocation key = m_20613_(this);
			descriptionId = key == null ? "entity.unregistered" : "entity." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
		}
		return descriptionId;
	}

	public String getDescriptionId() {
		return m_20675_();
	}

	public Component m_20676_() {
		return Component.m_237115_(m_20675_());
	}

	public EntityDimensions m_20680_() {
		return dimensions;
	}

	public float m_20678_() {
		return dimensions.f_20377_;
	}

	public float m_20679_() {
		return dimensions.f_20378_;
	}

	public int m_20681_() {
		return clientTrackingRange;
	}

	public boolean m_204039_(TagKey<EntityType<?>> tag) {
		return BuiltInRegistries.f_256780_.m_263177_(this).m_203656_(tag);
	}

	public boolean is(TagKey<EntityType<?>> tag) {
		return m_204039_(tag);
	}

	public String toShortString() {
		ResourceLocation key = m_20613_(this);
		return key == null ? "unregistered" : key.m_135815_();
	}

	@Override
	public String toString() {
		ResourceLocation key = m_20613_(this);
		return key == null ? "EntityType[unregistered]" : key.toString();
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T m_20721_(EntityType<T> type, Level level);

		default T create(EntityType<T> type, Level level) {
			return m_20721_(type, level);
		}
	}

	public static class Builder<T extends Entity> {
		public static final EntityType<net.minecraft.world.entity.projectile.Snowball> f_20477_ = m_20634_("snowball",
			Builder.<net.minecraft.world.entity.projectile.Snowball>m_20704_(net.minecraft.world.entity.projectile.Snowball::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
	public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = m_20634_("arrow",
			Builder.<net.minecraft.world.entity.projectile.Arrow>m_20704_(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
	public static final EntityType<net.minecraft.world.entity.vehicle.Boat> f_20552_ = m_20634_("boat",
			Builder.<net.minecraft.world.entity.vehicle.Boat>m_20704_(net.minecraft.world.entity.vehicle.Boat::new, MobCategory.MISC).m_20699_(1.375F, 0.5625F));
	public static final EntityType<LightningBolt> f_20465_ = m_20634_("lightning_bolt",
			Builder.<LightningBolt>m_20704_(LightningBolt::new, MobCategory.MISC).m_20698_().m_20699_(0.0F, 0.0F));
	public static final EntityType<AreaEffectCloud> f_20476_ = m_20634_("area_effect_cloud",
			Builder.<AreaEffectCloud>m_20704_(AreaEffectCloud::new, MobCategory.MISC).m_20719_().m_20699_(6.0F, 0.5F));

	private final EntityFactory<T> factory;
		private final MobCategory category;
		private boolean serialize = true;
		private boolean summon = true;
		private boolean fireImmune;
		private boolean canSpawnFarFromPlayer;
		private int clientTrackingRange = 5;
		private int updateInterval = 3;
		private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

		private Builder(EntityFactory<T> factory, MobCategory category) {
			this.factory = factory;
			this.category = category;
			this.canSpawnFarFromPlayer = category == MobCategory.CREATURE || category == MobCategory.MISC;
		}

		public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory, category);
		}

		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return m_20704_(factory, category);
		}

		public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
			return new Builder<>((type, level) -> null, category);
		}

		public Builder<T> m_20699_(float width, float height) {
			this.dimensions = EntityDimensions.m_20395_(width, height);
			return this;
		}

		public Builder<T> m_20698_() {
			this.summon = false;
			return this;
		}

		public Builder<T> m_20716_() {
			this.serialize = false;
			return this;
		}

		public Builder<T> m_20719_() {
			this.fireImmune = true;
			return this;
		}

		public Builder<T> m_20702_(int range) {
			this.clientTrackingRange = range;
			return this;
		}

		public Builder<T> m_20717_(int interval) {
			this.updateInterval = interval;
			return this;
		}

		public EntityType<T> m_20712_(String id) {
			return new EntityType<>(factory, category, serialize, summon, fireImmune, canSpawnFarFromPlayer, dimensions, clientTrackingRange, updateInterval);
		}
	}
}
