/*
 * Widens and filters Level's two getEntities queries after vanilla has built its list. When
 * CosmosEntityGeometry gives offsets for the query box, the box is queried again at each offset.
 * Entities that share the query's active cell and pass the instance checks are merged into the
 * original result. The merged list is then filtered by instance rules. A per-thread flag keeps the
 * nested queries from running this logic again. The entity-based overload also enters
 * ChampionsInstanceContext for the excluded entity for the whole call.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceMode;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelInstanceQueryMixin {
	/**
	 * This is per thread, so a query running on another thread never sees this thread's flag. It
	 * stays true only while the offset loops run.
	 */
	@Unique private final ThreadLocal<Boolean> champions$queryingImages = ThreadLocal.withInitial(() -> false);

	@Inject(
			method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
			at = @At("RETURN"),
			cancellable = true
	)
	private void champions$filterContextQuery(Entity except, AABB bounds, Predicate<? super Entity> predicate, CallbackInfoReturnable<List<Entity>> cir) {
		// This early return sits outside the try, so a nested query never reaches the finally
		// block. That keeps the flag from being cleared while the outer loop is still running. The
		// nested result comes back unfiltered, and the outer loop checks each entity itself.
		if (this.champions$queryingImages.get()) return;
		// The context is entered only with a non-null except. Whether it was entered is kept so
		// that exit runs only when enter returned true.
		boolean entered = except != null && ChampionsInstanceContext.enter(except);
		try {
			Level level = (Level)(Object)this;
			List<Entity> result = cir.getReturnValue();
			List<Vec3> offsets = CosmosEntityGeometry.queryOffsets(level, bounds);
			if (!offsets.isEmpty()) {
				CosmosEntityGeometry.Cell cell = CosmosEntityGeometry.activeCell(level, bounds.m_82399_());
				// Original entities keep their order. An entity found again in the original list
				// or in more than one offset box appears only once.
				LinkedHashSet<Entity> combined = new LinkedHashSet<>(result);
				this.champions$queryingImages.set(true);
				for (Vec3 offset : offsets) {
					for (Entity entity : level.m_6249_(except, bounds.m_82383_(offset), predicate)) {
						// An entity found through an offset box is added only if three checks
						// pass. Its active cell must equal the cell computed for the level and
						// bounds.m_82399_(). It must pass the context interaction check. When
						// except is given, except must also be able to interact with it.
						if (cell.equals(CosmosEntityGeometry.activeCell(entity))
								&& ChampionsInstanceService.canInteractFromContext(entity)
								&& (except == null || ChampionsInstanceService.canInteract(except, entity))) {
							combined.add(entity);
						}
					}
				}
				result = new ArrayList<>(combined);
			}
			// This also filters the original entities, not only the merged ones.
			result = champions$filterQuery(result, except);
			// The return value is replaced only when a new list was built.
			if (result != cir.getReturnValue()) cir.setReturnValue(result);
		} finally {
			// The flag resets even if a query or check throws, so later queries on this thread are
			// not skipped.
			this.champions$queryingImages.set(false);
			if (entered) ChampionsInstanceContext.exit();
		}
	}

	@Inject(
			method = "getEntities(Lnet/minecraft/world/level/entity/EntityTypeTest;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
			at = @At("RETURN"),
			cancellable = true
	)
	private <T extends Entity> void champions$filterTypedContextQuery(EntityTypeTest<Entity, T> type, AABB bounds, Predicate<? super T> predicate, CallbackInfoReturnable<List<T>> cir) {
		if (this.champions$queryingImages.get()) return;
		try {
			Level level = (Level)(Object)this;
			List<T> result = cir.getReturnValue();
			List<Vec3> offsets = CosmosEntityGeometry.queryOffsets(level, bounds);
			if (!offsets.isEmpty()) {
				CosmosEntityGeometry.Cell cell = CosmosEntityGeometry.activeCell(level, bounds.m_82399_());
				LinkedHashSet<T> combined = new LinkedHashSet<>(result);
				this.champions$queryingImages.set(true);
				for (Vec3 offset : offsets) {
					for (T entity : level.m_142425_(type, bounds.m_82383_(offset), predicate)) {
						if (cell.equals(CosmosEntityGeometry.activeCell(entity))
								&& ChampionsInstanceService.canInteractFromContext(entity)) {
							combined.add(entity);
						}
					}
				}
				result = new ArrayList<>(combined);
			}
			result = champions$filterQuery(result, null);
			if (result != cir.getReturnValue()) cir.setReturnValue(result);
		} finally {
			this.champions$queryingImages.set(false);
		}
	}

	@Unique
	private static <T extends Entity> List<T> champions$filterQuery(List<T> result, Entity source) {
		// With a source and any active instance, each target is kept only if the source can
		// interact with it. Otherwise, a current mode other than GLOBAL keeps only targets that
		// pass the context check. Both branches always build a new list, so the caller replaces
		// the return value even when nothing was removed.
		if (source != null && ChampionsInstanceContext.anyActiveInstance()) {
			return result.stream().filter(target -> ChampionsInstanceService.canInteract(source, target)).collect(Collectors.toCollection(ArrayList::new));
		}
		if (ChampionsInstanceContext.current().mode() != ChampionsInstanceMode.GLOBAL) {
			return result.stream().filter(ChampionsInstanceService::canInteractFromContext).collect(Collectors.toCollection(ArrayList::new));
		}
		// The same list instance comes back here, which lets the identity check in the callers
		// skip setReturnValue.
		return result;
	}
}
