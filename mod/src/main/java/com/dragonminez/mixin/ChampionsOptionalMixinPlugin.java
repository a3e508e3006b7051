/*
 * Mixin config plugin that makes some compat mixins depend on one exact version of another mod.
 * Mixin calls shouldApplyMixin for each mixin class. The scene bridge mixin applies only with
 * oculus 1.8.0 loaded, and the three Armourer's Workshop mixins only with armourers_workshop
 * 2.1.4. Every other mixin always applies, and the remaining hooks do nothing.
 */
package com.dragonminez.mixin;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ChampionsOptionalMixinPlugin implements IMixinConfigPlugin {

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Mixins are matched by the end of the class name, so the package does not matter.
		if (mixinClassName.endsWith(".OculusSceneBridgeMixin")) {
			var mods = FMLLoader.getLoadingModList();
			// If the loading mod list is not available, the optional mixin is left out.
			if (mods == null) {
				return false;
			}
			// The version must match as an exact string: a loaded 1.8.1 does not match, so the
			// mixin is skipped.
			return mods.getMods().stream().anyMatch(mod ->
					"oculus".equals(mod.getModId())
							&& "1.8.0".equals(mod.getVersion().toString()));
		}
		if (mixinClassName.endsWith(".ArmourersSkinRendererMixin")
				|| mixinClassName.endsWith(".ArmourersVisibilityMixin")
				|| mixinClassName.endsWith(".ArmourersModelVisibilityMixin")) {
			var mods = FMLLoader.getLoadingModList();
			if (mods == null) {
				return false;
			}
			return mods.getMods().stream().anyMatch(mod ->
					"armourers_workshop".equals(mod.getModId())
							&& "2.1.4".equals(mod.getVersion().toString()));
		}
		return true;
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those listed in the config.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
			IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
			IMixinInfo mixinInfo) {
	}
}
