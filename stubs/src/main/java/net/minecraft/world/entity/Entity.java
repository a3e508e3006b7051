// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Works on plain fields with no synced data, so nothing the game does on a synced-data change
 * happens here: a new pose from m_20124_ leaves the size and eye height as they were until m_6210_
 * is called.
 */
public abstract class Entity extends net.minecraftforge.common.capabilities.CapabilityProvider<Entity> {
	public static final AtomicInteger f_19843_ = new AtomicInteger();

	private final EntityType<?> type;
	private Level level;
	private int id = f_19843_.incrementAndGet();
	protected UUID uuid = UUID.randomUUID();
	protected String stringUUID = uuid.toString();
	private Vec3 position = Vec3.f_82478_;
	private BlockPos blockPosition = BlockPos.f_121853_;
	private Vec3 deltaMovement = Vec3.f_82478_;
	private float yRot;
	private float xRot;
	private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
	private EntityDimensions dimensions;
	private float eyeHeight;
	private Pose pose = Pose.STANDING;
	private boolean onGround;
	private boolean noGravity;
	private boolean invulnerable;
	private boolean invisible;
	private boolean silent;
	private boolean glowing;
	private boolean shiftKeyDown;
	private boolean sprinting;
	private boolean swimming;
	private boolean customNameVisible;
	private int remainingFireTicks;
	private int airSupply = 300;
	private int ticksFrozen;
	private Component customName;
	private RemovalReason removalReason;
	private final Set<String> tags = new HashSet<>();
	private CompoundTag persistentData;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();
	private boolean addedToWorld;
	@Nullable
	private java.util.Collection<ItemEntity> capturedDrops;

	protected final SynchedEntityData f_19804_;
	public int f_19797_;
	/** The tick count under its readable name; follows f_19797_ each tick. */
	public int tickCount;
	public boolean f_19864_;
	/** f_19864_ under its readable name (velocity changed, to be sent); the stand-in sends nothing and reads neither. */
	public boolean hurtMarked;
	public double f_19854_;
	public double f_19855_;
	public double f_19856_;
	public double f_19790_;
	public double f_19791_;
	public double f_19792_;
	public float f_19859_;
	public float f_19860_;
	/** f_19860_ under its readable name, set with it. */
	public float xRotO;
	public boolean f_19812_;
	public boolean f_19794_;
	public int f_19802_;
	public float f_19789_;
	/** The fall distance under its readable name; a write to either name is taken up when the entity moves or saves. */
	public float fallDistance;
	private float fallSeen;
	public boolean f_19862_;
	public boolean f_19863_;
	public boolean f_19811_;
	public float f_19787_;
	protected final RandomSource f_19796_ = RandomSource.m_216327_();
	protected boolean f_19798_;

	public Entity(EntityType<?> type, Level level) {
		super(Entity.class);
		this.type = type;
		this.level = level;
		this.dimensions = type == null ? EntityDimensions.m_20398_(0.6F, 1.8F) : type.m_20680_();
		// No Forge event is posted while the entity is built; the game's constructor lets the size
		// event reset size and eye height, then posts EntityConstructing.
		this.eyeHeight = m_6431_(Pose.STANDING, this.dimensions);
		this.m_6034_(0.0, 0.0, 0.0);
		this.f_19804_ = new SynchedEntityData(this);
		this.m_8097_();
	}

	// ----- identity -----

	public EntityType<?> m_6095_() {
		return type;
	}

	public EntityType<?> getType() {
		return m_6095_();
	}

	public int m_19879_() {
		return id;
	}

	public int getId() {
		return m_19879_();
	}

	public void m_20234_(int id) {
		this.id = id;
	}

	public UUID m_20148_() {
		return uuid;
	}

	public UUID getUUID() {
		return m_20148_();
	}

	public void m_20084_(UUID uuid) {
		this.uuid = uuid;
		this.stringUUID = uuid.toString();
	}

	public String m_20149_() {
		return stringUUID;
	}

	public String getStringUUID() {
		return m_20149_();
	}

	public String m_6302_() {
		return stringUUID;
	}

	public Level m_9236_() {
		return level;
	}

	public Level level() {
		return m_9236_();
	}

	public void m_284535_(Level level) {
		this.level = level;
	}

	public void setLevel(Level level) {
		m_284535_(level);
	}

	@Nullable
	public net.minecraft.server.MinecraftServer m_20194_() {
		return level == null ? null : level.m_7654_();
	}

	@Nullable
	public net.minecraft.server.MinecraftServer getServer() {
		return m_20194_();
	}

	public net.minecraft.world.damagesource.DamageSources m_269291_() {
		return level.m_269111_();
	}

	public net.minecraft.world.damagesource.DamageSources damageSources() {
		return m_269291_();
	}

	public boolean m_7306_(Entity other) {
		return this == other;
	}

	// ----- name -----

	public Component m_7755_() {
		Component custom = m_7770_();
		return custom != null ? custom : m_6867_();
	}

	public Component getName() {
		return m_7755_();
	}

	protected Component m_6867_() {
		return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_();
	}

	public Component m_5446_() {
		// The name comes back bare here; the game formats it for the entity's team and adds a
		// hover text and the UUID as insertion.
		return m_7755_();
	}

	public Component getDisplayName() {
		return m_5446_();
	}

	@Nullable
	public Component m_7770_() {
		return customName;
	}

	public void m_6593_(@Nullable Component name) {
		this.customName = name;
	}

	public boolean m_8077_() {
		return customName != null;
	}

	public void m_20340_(boolean visible) {
		this.customNameVisible = visible;
	}

	public boolean m_20151_() {
		return customNameVisible;
	}

	public void m_213846_(Component message) {
	}

	public void sendSystemMessage(Component message) {
		m_213846_(message);
	}

	public boolean m_20310_(int level) {
		return false;
	}

	// ----- tags and data -----

	public Set<String> m_19880_() {
		return tags;
	}

	public boolean m_20049_(String tag) {
		// No cap on the count here; the game refuses a new tag once 1024 are held.
		return tags.add(tag);
	}

	public boolean m_20137_(String tag) {
		return tags.remove(tag);
	}

	public CompoundTag getPersistentData() {
		if (persistentData == null) persistentData = new CompoundTag();
		return persistentData;
	}

	// ----- position -----

	public Vec3 m_20182_() {
		return position;
	}

	public Vec3 position() {
		return m_20182_();
	}

	public double m_20185_() {
		return position.f_82479_;
	}

	public double getX() {
		return m_20185_();
	}

	public double m_20186_() {
		return position.f_82480_;
	}

	public double getY() {
		return m_20186_();
	}

	public double m_20189_() {
		return position.f_82481_;
	}

	public double getZ() {
		return m_20189_();
	}

	public int m_146903_() {
		return blockPosition.m_123341_();
	}

	public int m_146904_() {
		return blockPosition.m_123342_();
	}

	public int m_146907_() {
		return blockPosition.m_123343_();
	}

	public BlockPos m_20183_() {
		return blockPosition;
	}

	public BlockPos m_20097_() {
		return BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2, position.f_82481_);
	}

	public double m_20188_() {
		return position.f_82480_ + eyeHeight;
	}

	public Vec3 m_146892_() {
		return new Vec3(m_20185_(), m_20188_(), m_20189_());
	}

	public Vec3 getEyePosition() {
		return m_146892_();
	}

	public Vec3 m_20299_(float partialTick) {
		double x = Mth.m_14139_(partialTick, f_19854_, m_20185_());
		double y = Mth.m_14139_(partialTick, f_19855_, m_20186_()) + eyeHeight;
		double z = Mth.m_14139_(partialTick, f_19856_, m_20189_());
		return new Vec3(x, y, z);
	}

	public Vec3 getEyePosition(float partialTick) {
		return m_20299_(partialTick);
	}

	public Vec3 m_20318_(float partialTick) {
		return new Vec3(Mth.m_14139_(partialTick, f_19854_, m_20185_()), Mth.m_14139_(partialTick, f_19855_, m_20186_()), Mth.m_14139_(partialTick, f_19856_, m_20189_()));
	}

	public Vec3 getPosition(float partialTick) {
		return m_20318_(partialTick);
	}

	public void m_20343_(double x, double y, double z) {
		if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
			this.position = new Vec3(x, y, z);
			this.blockPosition = BlockPos.m_274561_(x, y, z);
			if (level != null) level.entityMoved(this);
		}
	}

	public void m_6034_(double x, double y, double z) {
		m_20343_(x, y, z);
		m_20011_(m_142242_());
	}

	public void setPos(double x, double y, double z) {
		m_6034_(x, y, z);
	}

	public void m_146884_(Vec3 pos) {
		m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
	}

	public void m_6021_(double x, double y, double z) {
		// Runs on any level and leaves passengers where they are; the game's teleport acts only on
		// a server level and carries the passengers along.
		m_7678_(x, y, z, yRot, xRot);
	}

	public void teleportTo(double x, double y, double z) {
		m_6021_(x, y, z);
	}

	public void m_7678_(double x, double y, double z, float yRot, float xRot) {
		m_20219_(new Vec3(x, y, z));
		m_146922_(yRot);
		m_146926_(xRot);
		m_146867_();
		m_6034_(x, y, z);
	}

	public void m_19890_(double x, double y, double z, float yRot, float xRot) {
		// The pitch is not clamped to -90..90 here, which the game's version does before storing
		// it.
		m_19915_(yRot, xRot);
		m_6034_(x, y, z);
		m_146867_();
	}

	public void m_20219_(Vec3 pos) {
		this.f_19790_ = this.f_19854_ = pos.f_82479_;
		this.f_19791_ = this.f_19855_ = pos.f_82480_;
		this.f_19792_ = this.f_19856_ = pos.f_82481_;
	}

	public void m_146867_() {
		this.f_19854_ = m_20185_();
		this.f_19855_ = m_20186_();
		this.f_19856_ = m_20189_();
		this.f_19790_ = f_19854_;
		this.f_19791_ = f_19855_;
		this.f_19792_ = f_19856_;
		this.f_19859_ = yRot;
		this.f_19860_ = xRot;
		this.xRotO = xRot;
	}

	/** Turns by the mouse's movement (0.15 degrees a unit), the pitch kept within straight up and down. */
	public void turn(double yRot, double xRot) {
		float dx = (float) xRot * 0.15F, dy = (float) yRot * 0.15F;
		m_146926_(net.minecraft.util.Mth.m_14036_(m_146909_() + dx, -90.0F, 90.0F));
		m_146922_(m_146908_() + dy);
		this.f_19860_ = net.minecraft.util.Mth.m_14036_(f_19860_ + dx, -90.0F, 90.0F);
		this.xRotO = f_19860_;
		this.f_19859_ += dy;
	}

	public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
		m_6034_(x, y, z);
		m_19915_(yRot, xRot);
	}

	/** Moves by the vector, stopped by solid blocks unless the entity has no physics (f_19794_). */
	public void m_6478_(MoverType type, Vec3 movement) {
		if (f_19794_ || level == null) {
			m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
			return;
		}
		// No step-up here, even within the step height in f_19787_, and solid entities such as
		// boats do not block the move; the game's move does both.
		Vec3 allowed = m_198894_(this, movement, m_20191_(), level, List.of());
		this.f_19862_ = !Mth.m_14082_(movement.f_82479_, allowed.f_82479_) || !Mth.m_14082_(movement.f_82481_, allowed.f_82481_);
		this.f_19863_ = movement.f_82480_ != allowed.f_82480_;
		m_6853_(f_19863_ && movement.f_82480_ < 0.0);
		m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
		// Only vertical speed is stopped by a collision here; the game also zeroes the sideways
		// speed on the axis that hit a wall.
		if (f_19863_) m_20256_(new Vec3(deltaMovement.f_82479_, 0.0, deltaMovement.f_82481_));
		syncFallDistance();
		BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2, m_20189_());
		m_7840_(allowed.f_82480_, onGround, level.m_8055_(below), below);
		syncFallDistance();
	}

	/** Keeps f_19789_ and fallDistance equal: the one written since the last call wins. */
	private void syncFallDistance() {
		if (fallDistance != fallSeen) f_19789_ = fallDistance;
		fallDistance = fallSeen = f_19789_;
	}

	/** How far a box can move along the vector before blocks stop it: Y first, then X, then Z. */
	public static Vec3 m_198894_(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<net.minecraft.world.phys.shapes.VoxelShape> extra) {
		// The list of extra shapes is ignored here and the world border does not stop the box; the
		// game's version collides with both.
		double dx = movement.f_82479_, dy = movement.f_82480_, dz = movement.f_82481_;
		AABB moved = box;
		dy = clipAxis(level, entity, moved, 1, dy);
		moved = moved.m_82386_(0, dy, 0);
		// X always goes before Z here; the game moves along the axis with the larger distance
		// first, so a diagonal slide past a corner can end elsewhere.
		dx = clipAxis(level, entity, moved, 0, dx);
		moved = moved.m_82386_(dx, 0, 0);
		dz = clipAxis(level, entity, moved, 2, dz);
		return new Vec3(dx, dy, dz);
	}

	private static double clipAxis(Level level, @Nullable Entity entity, AABB box, int axis, double move) {
		if (Math.abs(move) < 1.0E-7) return 0.0;
		AABB swept = axis == 0 ? box.m_82363_(move, 0, 0) : axis == 1 ? box.m_82363_(0, move, 0) : box.m_82363_(0, 0, move);
		double allowed = move;
		for (net.minecraft.world.phys.shapes.VoxelShape shape : level.m_186434_(entity, swept)) {
			for (AABB part : shape.m_83299_()) {
				if (axis != 0 && (part.f_82291_ <= box.f_82288_ || part.f_82288_ >= box.f_82291_)) continue;
				if (axis != 1 && (part.f_82292_ <= box.f_82289_ || part.f_82289_ >= box.f_82292_)) continue;
				if (axis != 2 && (part.f_82293_ <= box.f_82290_ || part.f_82290_ >= box.f_82293_)) continue;
				double lo = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
				double hi = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
				double pLo = axis == 0 ? part.f_82288_ : axis == 1 ? part.f_82289_ : part.f_82290_;
				double pHi = axis == 0 ? part.f_82291_ : axis == 1 ? part.f_82292_ : part.f_82293_;
				if (allowed > 0 && pLo >= hi - 1.0E-7) allowed = Math.min(allowed, pLo - hi);
				else if (allowed < 0 && pHi <= lo + 1.0E-7) allowed = Math.max(allowed, pHi - lo);
			}
		}
		return allowed;
	}

	public void move(MoverType type, Vec3 movement) {
		m_6478_(type, movement);
	}

	// ----- rotation -----

	public float m_146908_() {
		return yRot;
	}

	public float getYRot() {
		return m_146908_();
	}

	public void m_146922_(float yRot) {
		if (Float.isFinite(yRot)) this.yRot = yRot;
	}

	public void setYRot(float yRot) {
		m_146922_(yRot);
	}

	public float m_146909_() {
		return xRot;
	}

	public float getXRot() {
		return m_146909_();
	}

	public void m_146926_(float xRot) {
		if (Float.isFinite(xRot)) this.xRot = xRot;
	}

	public void setXRot(float xRot) {
		m_146926_(xRot);
	}

	protected void m_19915_(float yRot, float xRot) {
		m_146922_(yRot % 360.0F);
		m_146926_(xRot % 360.0F);
	}

	public float m_5675_(float partialTick) {
		return partialTick == 1.0F ? yRot : Mth.m_14179_(partialTick, f_19859_, yRot);
	}

	public float getViewYRot(float partialTick) {
		return m_5675_(partialTick);
	}

	public float getViewXRot(float partialTick) {
		return m_5686_(partialTick);
	}

	public float m_5686_(float partialTick) {
		return partialTick == 1.0F ? xRot : Mth.m_14179_(partialTick, f_19860_, xRot);
	}

	public float m_6080_() {
		return 0.0F;
	}

	public void m_5616_(float yHeadRot) {
	}

	public void m_5618_(float yBodyRot) {
	}

	public Vec3 m_20154_() {
		return m_20171_(xRot, yRot);
	}

	public Vec3 getLookAngle() {
		return m_20154_();
	}

	public Vec3 m_20252_(float partialTick) {
		return m_20171_(m_5686_(partialTick), m_5675_(partialTick));
	}

	public Vec3 getViewVector(float partialTick) {
		return m_20252_(partialTick);
	}

	protected final Vec3 m_20171_(float xRot, float yRot) {
		return Vec3.m_82498_(xRot, yRot);
	}

	public Direction m_6350_() {
		return Direction.m_122364_(yRot);
	}

	public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
		Vec3 from = anchor.m_90377_(this);
		double dx = target.f_82479_ - from.f_82479_;
		double dy = target.f_82480_ - from.f_82480_;
		double dz = target.f_82481_ - from.f_82481_;
		double h = Math.sqrt(dx * dx + dz * dz);
		m_146926_(Mth.m_14177_((float) (-(Mth.m_14136_(dy, h) * (180.0 / Math.PI)))));
		m_146922_(Mth.m_14177_((float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F));
		m_5616_(m_146908_());
		this.f_19860_ = m_146909_();
		this.xRotO = f_19860_;
		this.f_19859_ = m_146908_();
	}

	public net.minecraft.world.level.ChunkPos m_146902_() {
		return new net.minecraft.world.level.ChunkPos(blockPosition);
	}

	public void m_6027_(double x, double y, double z) {
		m_7678_(x, y, z, yRot, xRot);
	}

	public boolean m_20163_() {
		return m_6144_();
	}

	public float m_278726_() {
		return m_20206_() + 0.5F;
	}

	/** What the entity looks at within the distance: the first block on its view ray, or a miss. */
	public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean hitFluids) {
		Vec3 from = m_20299_(partialTick);
		Vec3 to = from.m_82549_(m_20252_(partialTick).m_82490_(distance));
		return level.m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
				hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
	}

	@Nullable
	public net.minecraftforge.entity.PartEntity<?>[] getParts() {
		return null;
	}

	/**
	 * Moves the entity into another level, placed where the teleporter's portal info says (or where it stands);
	 * Forge's travel event may cancel it.
	 */
	@Nullable
	public Entity changeDimension(net.minecraft.server.level.ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
		if (level == null || m_213877_()) return null;
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
		net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination,
				dest -> new net.minecraft.world.level.portal.PortalInfo(m_20182_(), m_20184_(), yRot, xRot));
		if (info == null) return null;
		Level from = level;
		net.minecraft.server.level.ServerLevel current = from instanceof net.minecraft.server.level.ServerLevel s ? s : destination;
		// The same object moves into the destination here, still riding and carrying its
		// passengers; the game dismounts it, copies it into a new entity of its type and removes
		// the old one.
		return teleporter.placeEntity(this, current, destination, info.f_77678_, spawnPortal -> {
			from.removeEntity(this);
			this.level = destination;
			m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
			m_20256_(info.f_77677_);
			destination.m_7967_(this);
			return this;
		});
	}

	// ----- motion -----

	public Vec3 m_20184_() {
		return deltaMovement;
	}

	public void m_20256_(Vec3 motion) {
		this.deltaMovement = motion;
	}

	public void setDeltaMovement(Vec3 motion) {
		m_20256_(motion);
	}

	public void m_20334_(double x, double y, double z) {
		m_20256_(new Vec3(x, y, z));
	}

	public void m_5997_(double x, double y, double z) {
		m_20256_(m_20184_().m_82520_(x, y, z));
		this.f_19812_ = true;
	}

	/** Two entities that touch push each other apart, a little more the closer they stand (neither if one has no physics). */
	public void m_7334_(Entity other) {
		if (m_20365_(other) || other.f_19794_ || f_19794_) return;
		double dx = other.m_20185_() - m_20185_();
		double dz = other.m_20189_() - m_20189_();
		double far = Math.max(Math.abs(dx), Math.abs(dz));
		if (far < 0.01) return;
		double scale = 0.05 / Math.sqrt(far) * Math.min(1.0, 1.0 / Math.sqrt(far));
		dx *= scale;
		dz *= scale;
		if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0, -dz);
		if (!other.m_20160_() && other.m_6094_()) other.m_5997_(dx, 0.0, dz);
	}

	public void m_147240_(double strength, double x, double z) {
	}

	public boolean m_20096_() {
		return onGround;
	}

	public boolean onGround() {
		return m_20096_();
	}

	public void m_6853_(boolean onGround) {
		this.onGround = onGround;
	}

	public boolean m_20068_() {
		return noGravity;
	}

	public void m_20242_(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public void setNoGravity(boolean noGravity) {
		m_20242_(noGravity);
	}

	public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
		// Passengers take no fall damage from here; the game passes a landing vehicle's fall on to
		// each passenger.
		return false;
	}

	public void m_183634_() {
		this.f_19789_ = 0.0F;
	}

	public void resetFallDistance() {
		m_183634_();
	}

	/** After a move: landing ends the fall, with its damage; falling adds to the distance fallen. */
	protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
		if (onGround) {
			// The block landed on plays no part here; the game lets the block handle the landing,
			// so hay bales or slime lessen or cancel the damage.
			if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().m_269079_(net.minecraft.world.damagesource.DamageTypes.f_268671_));
			m_183634_();
		} else if (y < 0.0) {
			f_19789_ -= (float) y;
		}
	}

	public float m_274421_() {
		return f_19787_;
	}

	// ----- size -----

	public AABB m_20191_() {
		return bb;
	}

	public AABB getBoundingBox() {
		return m_20191_();
	}

	public void m_20011_(AABB bb) {
		this.bb = bb;
	}

	public AABB m_6921_() {
		return m_20191_().m_82400_(0.5);
	}

	protected AABB m_142242_() {
		return dimensions.m_20393_(position);
	}

	public float m_20205_() {
		return dimensions.f_20377_;
	}

	public float m_20206_() {
		return dimensions.f_20378_;
	}

	public float getBbHeight() {
		return m_20206_();
	}

	public EntityDimensions m_6972_(Pose pose) {
		return type == null ? dimensions : type.m_20680_();
	}

	/** Works the size out again from the pose; Forge's size event may change it and the eye height. */
	public void m_6210_() {
		Pose pose = m_20089_();
		EntityDimensions size = m_6972_(pose);
		net.minecraftforge.event.entity.EntityEvent.Size event = new net.minecraftforge.event.entity.EntityEvent.Size(this, pose, size, m_6431_(pose, size));
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
		this.dimensions = event.getNewSize();
		this.eyeHeight = event.getNewEyeHeight();
		m_20011_(m_142242_());
	}

	protected float m_6431_(Pose pose, EntityDimensions dimensions) {
		return dimensions.f_20378_ * 0.85F;
	}

	public float m_20192_() {
		return eyeHeight;
	}

	public float m_6143_() {
		return 0.0F;
	}

	public float m_20270_(Entity other) {
		return (float) Math.sqrt(m_20280_(other));
	}

	public float distanceTo(Entity other) {
		return m_20270_(other);
	}

	public double m_20280_(Entity other) {
		return position.m_82557_(other.m_20182_());
	}

	public double distanceToSqr(Entity other) {
		return m_20280_(other);
	}

	public double m_20275_(double x, double y, double z) {
		return position.m_82531_(x, y, z);
	}

	public double m_20238_(Vec3 pos) {
		return position.m_82557_(pos);
	}

	// ----- pose and flags -----

	public Pose m_20089_() {
		return pose;
	}

	public void m_20124_(Pose pose) {
		this.pose = pose;
	}

	public boolean m_6144_() {
		return shiftKeyDown;
	}

	public void m_20260_(boolean shiftKeyDown) {
		this.shiftKeyDown = shiftKeyDown;
	}

	public boolean m_6047_() {
		return pose == Pose.CROUCHING;
	}

	public boolean m_20142_() {
		return sprinting;
	}

	public void m_6858_(boolean sprinting) {
		this.sprinting = sprinting;
	}

	public boolean m_6069_() {
		return swimming;
	}

	public boolean m_20145_() {
		return invisible;
	}

	public void m_6842_(boolean invisible) {
		this.invisible = invisible;
	}

	public boolean m_20177_(Player player) {
		// The player is ignored here; in the game a spectator, or a teammate whose team sees
		// invisible friends, still sees the entity.
		return m_20145_();
	}

	public boolean m_20067_() {
		return silent;
	}

	public void m_20225_(boolean silent) {
		this.silent = silent;
	}

	public void m_146915_(boolean glowing) {
		this.glowing = glowing;
	}

	public boolean m_20147_() {
		return invulnerable;
	}

	public void m_20331_(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public boolean m_6673_(DamageSource source) {
		// Invulnerability also holds off creative-mode players here; the game's check lets their
		// damage through.
		return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
	}

	public boolean m_6469_(DamageSource source, float amount) {
		// Answers true whenever invulnerability lets the source through and sets no hurt mark; the
		// game's base version sets the mark and answers false.
		return !m_6673_(source);
	}

	public boolean m_6087_() {
		return false;
	}

	public boolean m_6094_() {
		return false;
	}

	public RandomSource m_217043_() {
		return f_19796_;
	}

	public RandomSource getRandom() {
		return m_217043_();
	}

	public void setYHeadRot(float yHeadRot) {
		m_5616_(yHeadRot);
	}

	public void setYBodyRot(float yBodyRot) {
		m_5618_(yBodyRot);
	}

	/** This entity's passengers, theirs, and so on (not the entity itself). */
	public Iterable<Entity> m_146897_() {
		List<Entity> all = new ArrayList<>();
		for (Entity passenger : passengers) {
			all.add(passenger);
			passenger.m_146897_().forEach(all::add);
		}
		return all;
	}

	/** A movement flag subclasses turn off; the stand-in reads it nowhere. */
	protected boolean m_20073_() {
		return true;
	}

	/** A flag subclasses turn off; the stand-in reads it nowhere. */
	public boolean m_142391_() {
		return true;
	}

	/** Whether this entity is sent to the given player; always, since nothing is sent. */
	public boolean m_6459_(net.minecraft.server.level.ServerPlayer player) {
		return true;
	}

	/** Called when a player starts tracking this entity. */
	public void m_6457_(net.minecraft.server.level.ServerPlayer player) {
	}

	/** Called when a player stops tracking this entity. */
	public void m_6452_(net.minecraft.server.level.ServerPlayer player) {
	}

	/** Called for a footstep on a block; no sound is played. */
	protected void m_7355_(BlockPos pos, BlockState state) {
	}

	public boolean m_6097_() {
		return true;
	}

	public boolean m_5825_() {
		return type != null && type.m_20672_();
	}

	public boolean m_5833_() {
		return false;
	}

	public boolean isSpectator() {
		return m_5833_();
	}

	public boolean m_20069_() {
		// Nothing here sets f_19798_, so it stays false unless a subclass or caller writes it; the
		// game works it out from nearby fluids each tick.
		return f_19798_;
	}

	public boolean m_20072_() {
		return m_20069_();
	}

	public boolean m_20077_() {
		return false;
	}

	public boolean m_6060_() {
		return remainingFireTicks > 0 && !m_5825_();
	}

	public void m_7311_(int ticks) {
		this.remainingFireTicks = ticks;
	}

	public void m_20095_() {
		m_7311_(0);
	}

	public int m_20146_() {
		return airSupply;
	}

	public void m_20301_(int air) {
		this.airSupply = air;
	}

	public int m_6062_() {
		return 300;
	}

	public boolean m_20143_() {
		return ticksFrozen >= 140;
	}

	public boolean m_6063_() {
		return true;
	}

	public boolean m_6072_() {
		return false;
	}

	public boolean m_142066_() {
		return false;
	}

	public boolean m_6783_(double distance) {
		double d = m_20191_().m_82309_();
		if (Double.isNaN(d)) d = 1.0;
		d *= 64.0;
		return distance < d * d;
	}

	public boolean m_6000_(double x, double y, double z) {
		return m_6783_(m_20275_(x, y, z));
	}

	public SynchedEntityData m_20088_() {
		return f_19804_;
	}

	public void m_7350_(EntityDataAccessor<?> key) {
	}

	// ----- teams -----

	@Nullable
	public net.minecraft.world.scores.Team m_5647_() {
		return level == null ? null : level.m_6188_().m_83500_(m_6302_());
	}

	public boolean m_7307_(Entity other) {
		net.minecraft.world.scores.Team team = m_5647_();
		return team != null && team.m_83536_(other.m_5647_());
	}

	// ----- life -----

	public boolean m_6084_() {
		return !m_213877_();
	}

	public boolean isAlive() {
		return m_6084_();
	}

	public boolean m_213877_() {
		return removalReason != null;
	}

	public boolean isRemoved() {
		return m_213877_();
	}

	@Nullable
	public RemovalReason m_146911_() {
		return removalReason;
	}

	@Nullable
	public RemovalReason getRemovalReason() {
		return m_146911_();
	}

	public void m_142687_(RemovalReason reason) {
		m_146912_(reason);
	}

	public void m_146912_(RemovalReason reason) {
		if (this.removalReason == null) this.removalReason = reason;
		if (reason.m_146965_()) m_8127_();
		m_20153_();
		if (level != null) level.removeEntity(this);
	}

	public void m_146870_() {
		m_142687_(RemovalReason.DISCARDED);
	}

	public void discard() {
		m_146870_();
	}

	public void m_6074_() {
		m_142687_(RemovalReason.KILLED);
	}

	public void m_6043_() {
	}

	public void m_8119_() {
		m_6075_();
	}

	public void tick() {
		m_8119_();
	}

	public void m_6075_() {
		m_146867_();
		this.f_19797_++;
		this.tickCount = f_19797_;
		// Fire only counts down here and never hurts; the game's base tick burns the entity every
		// 20 ticks, burns out fire-immune ones faster and kills one far below the world.
		if (remainingFireTicks > 0) remainingFireTicks--;
	}

	public void m_6083_() {
		m_20256_(Vec3.f_82478_);
		m_8119_();
		if (m_20159_()) vehicle.m_7332_(this);
	}

	public void onAddedToWorld() {
		this.addedToWorld = true;
	}

	public void onRemovedFromWorld() {
		this.addedToWorld = false;
	}

	public boolean isAddedToWorld() {
		return addedToWorld;
	}

	public boolean isMultipartEntity() {
		return false;
	}

	public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
		return new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(this);
	}

	public void m_7822_(byte event) {
	}

	public void m_8032_() {
	}

	// ----- riding -----

	public boolean m_20159_() {
		return vehicle != null;
	}

	public boolean isPassenger() {
		return m_20159_();
	}

	public boolean m_20160_() {
		return !passengers.isEmpty();
	}

	@Nullable
	public Entity m_20202_() {
		return vehicle;
	}

	@Nullable
	public Entity m_146895_() {
		return passengers.isEmpty() ? null : passengers.get(0);
	}

	public Entity m_20201_() {
		Entity e = this;
		while (e.m_20159_()) e = e.m_20202_();
		return e;
	}

	public List<Entity> m_20197_() {
		return passengers;
	}

	@Nullable
	public LivingEntity m_6688_() {
		return null;
	}

	public boolean m_20363_(Entity passenger) {
		return passengers.contains(passenger);
	}

	public boolean m_20365_(Entity other) {
		return m_20201_() == other.m_20201_();
	}

	public boolean m_20367_(Entity other) {
		for (Entity p : passengers) {
			if (p == other || p.m_20367_(other)) return true;
		}
		return false;
	}

	public boolean m_20329_(Entity vehicle) {
		return m_7998_(vehicle, false);
	}

	/** Starts riding the vehicle; Forge's mount event may cancel it. */
	public boolean m_7998_(Entity vehicle, boolean force) {
		// The force flag is ignored and the vehicle is never asked to take the rider; the game
		// refuses a vehicle already ridden, or one that declines, unless forced.
		if (vehicle == this || vehicle == null || vehicle.m_20365_(this) && vehicle.m_20201_() == this) return false;
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, true))) return false;
		if (m_20159_()) m_8127_();
		m_20124_(Pose.STANDING);
		this.vehicle = vehicle;
		vehicle.m_20348_(this);
		return true;
	}

	/** Stops riding; Forge's mount event (dismounting) may cancel it. */
	public void m_8127_() {
		if (vehicle != null) {
			if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, level, false))) return;
			Entity old = vehicle;
			this.vehicle = null;
			old.m_20351_(this);
		}
	}

	public void stopRiding() {
		m_8127_();
	}

	public void m_20153_() {
		for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).m_8127_();
	}

	protected void m_20348_(Entity passenger) {
		// Each passenger goes to the end here with no check; the game puts a player first on the
		// server and throws unless the passenger already names this vehicle.
		passengers.add(passenger);
	}

	protected void m_20351_(Entity passenger) {
		passengers.remove(passenger);
	}

	public void m_7332_(Entity passenger) {
		m_19956_(passenger, Entity::m_6034_);
	}

	protected void m_19956_(Entity passenger, MoveFunction move) {
		if (m_20363_(passenger)) {
			move.m_20372_(passenger, m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
		}
	}

	public double m_6048_() {
		return m_20206_() * 0.75;
	}

	public double m_6049_() {
		return 0.0;
	}

	public boolean m_7301_(Entity passenger) {
		return true;
	}

	// ----- items and interaction -----

	@Nullable
	public ItemEntity m_19998_(ItemLike item) {
		return m_19983_(new ItemStack(item));
	}

	@Nullable
	public ItemEntity m_19983_(ItemStack stack) {
		return m_5552_(stack, 0.0F);
	}

	/** Drops the stack where the entity stands; while drops are being caught, it is caught instead. */
	@Nullable
	public ItemEntity m_5552_(ItemStack stack, float yOffset) {
		if (stack.m_41619_() || level == null || level.m_5776_()) return null;
		// No pickup delay is set on the drop; the game gives it the default delay so it cannot be
		// picked up at once.
		ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
		if (capturedDrops != null) capturedDrops.add(item);
		else level.m_7967_(item);
		return item;
	}

	/** The drops being caught (on death), or null when drops fall straight into the level. */
	@Nullable
	public java.util.Collection<ItemEntity> captureDrops() {
		return capturedDrops;
	}

	/** Starts catching drops into the collection (null stops); returns the collection caught until now. */
	@Nullable
	public java.util.Collection<ItemEntity> captureDrops(@Nullable java.util.Collection<ItemEntity> value) {
		java.util.Collection<ItemEntity> old = capturedDrops;
		this.capturedDrops = value;
		return old;
	}

	public Iterable<ItemStack> m_6168_() {
		return List.of();
	}

	public void m_8061_(EquipmentSlot slot, ItemStack stack) {
	}

	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public boolean m_7313_(Entity attacker) {
		return false;
	}

	public void m_216990_(SoundEvent sound) {
		m_5496_(sound, 1.0F, 1.0F);
	}

	public void m_5496_(SoundEvent sound, float volume, float pitch) {
		if (!m_20067_() && level != null) {
			level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
		}
	}

	public net.minecraft.sounds.SoundSource m_5720_() {
		return net.minecraft.sounds.SoundSource.NEUTRAL;
	}

	// ----- saving -----

	public boolean m_20086_(CompoundTag tag) {
		// Any removed entity is refused here, even one unloaded to its chunk, which the game still
		// saves.
		if (m_213877_()) return false;
		String id = m_20078_();
		if (id == null) return false;
		tag.m_128359_("id", id);
		m_20240_(tag);
		return true;
	}

	public boolean save(CompoundTag tag) {
		return m_20086_(tag);
	}

	@Nullable
	public final String m_20078_() {
		return type == null ? null : EntityType.m_20613_(type) == null ? null : EntityType.m_20613_(type).toString();
	}

	public CompoundTag m_20240_(CompoundTag tag) {
		tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
		tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
		net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
		rotation.add(net.minecraft.nbt.FloatTag.m_128566_(yRot));
		rotation.add(net.minecraft.nbt.FloatTag.m_128566_(xRot));
		tag.m_128365_("Rotation", rotation);
		syncFallDistance();
		tag.m_128350_("FallDistance", f_19789_);
		tag.m_128376_("Fire", (short) remainingFireTicks);
		tag.m_128376_("Air", (short) airSupply);
		tag.m_128379_("OnGround", onGround);
		tag.m_128379_("Invulnerable", invulnerable);
		tag.m_128362_("UUID", uuid);
		// The name is kept as plain text, losing colors and translation, and read back as literal
		// text; the game stores it as JSON text.
		if (customName != null) tag.m_128359_("CustomName", customName.getString());
		if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
		if (silent) tag.m_128379_("Silent", true);
		if (noGravity) tag.m_128379_("NoGravity", true);
		if (glowing) tag.m_128379_("Glowing", true);
		if (!tags.isEmpty()) {
			net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
			for (String t : tags) list.add(net.minecraft.nbt.StringTag.m_129297_(t));
			tag.m_128365_("Tags", list);
		}
		if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
		CompoundTag caps = serializeCaps();
		if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
		// Passengers are not written here; the game adds a Passengers list holding each rider's
		// own save.
		m_7380_(tag);
		return tag;
	}

	public void m_20258_(CompoundTag tag) {
		net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
		net.minecraft.nbt.ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
		net.minecraft.nbt.ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
		if (pos.size() == 3) m_20343_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
		// Motion is taken as saved; the game zeroes any part above 10 in size and throws on a
		// position or rotation that is not finite.
		if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
		if (rotation.size() == 2) {
			m_146922_(rotation.m_128775_(0));
			m_146926_(rotation.m_128775_(1));
		}
		m_5616_(m_146908_());
		m_5618_(m_146908_());
		m_146867_();
		this.f_19789_ = tag.m_128457_("FallDistance");
		this.fallDistance = this.fallSeen = this.f_19789_;
		this.remainingFireTicks = tag.m_128448_("Fire");
		if (tag.m_128441_("Air")) this.airSupply = tag.m_128448_("Air");
		this.onGround = tag.m_128471_("OnGround");
		this.invulnerable = tag.m_128471_("Invulnerable");
		if (tag.m_128403_("UUID")) m_20084_(tag.m_128342_("UUID"));
		if (tag.m_128441_("CustomName")) this.customName = Component.m_237113_(tag.m_128461_("CustomName"));
		this.customNameVisible = tag.m_128471_("CustomNameVisible");
		this.silent = tag.m_128471_("Silent");
		this.noGravity = tag.m_128471_("NoGravity");
		this.glowing = tag.m_128471_("Glowing");
		if (tag.m_128441_("Tags")) {
			tags.clear();
			net.minecraft.nbt.ListTag list = tag.m_128437_("Tags", Tag.TAG_STRING);
			for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
		}
		if (tag.m_128441_("ForgeData")) this.persistentData = tag.m_128469_("ForgeData");
		if (tag.m_128425_("ForgeCaps", Tag.TAG_COMPOUND)) deserializeCaps(tag.m_128469_("ForgeCaps"));
		m_6034_(m_20185_(), m_20186_(), m_20189_());
		m_7378_(tag);
	}

	private static net.minecraft.nbt.ListTag doubles(double... values) {
		net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
		for (double v : values) list.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
		return list;
	}

	protected void m_8097_() {
	}

	protected void m_7378_(CompoundTag tag) {
	}

	protected void m_7380_(CompoundTag tag) {
	}

	public void m_20361_(Entity from) {
		CompoundTag tag = from.m_20240_(new CompoundTag());
		tag.m_128473_("Dimension");
		m_20258_(tag);
	}

	public void restoreFrom(Entity from) {
		m_20361_(from);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
	}

	@FunctionalInterface
	public interface MoveFunction {
		void m_20372_(Entity entity, double x, double y, double z);
	}

	public enum MovementEmission {
		NONE(false, false),
		SOUNDS(true, false),
		EVENTS(false, true),
		ALL(true, true);

		final boolean sounds;
		final boolean events;

		MovementEmission(boolean sounds, boolean events) {
			this.sounds = sounds;
			this.events = events;
		}

	}

	public enum RemovalReason {
		KILLED(true, false),
		DISCARDED(true, false),
		UNLOADED_TO_CHUNK(false, true),
		UNLOADED_WITH_PLAYER(false, false),
		CHANGED_DIMENSION(false, false);

		private final boolean destroy;
		private final boolean save;

		RemovalReason(boolean destroy, boolean save) {
			this.destroy = destroy;
			this.save = save;
		}

		public boolean m_146965_() {
			return destroy;
		}

	}
}
