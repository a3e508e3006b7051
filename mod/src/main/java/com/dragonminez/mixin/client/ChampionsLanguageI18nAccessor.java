/*
 * Gives static access to I18n's setLanguage, so other code can install a different Language as the
 * active source of translations.
 */
package com.dragonminez.mixin.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(I18n.class)
public interface ChampionsLanguageI18nAccessor {

	@Invoker("setLanguage")
	static void champions$setLanguage(Language language) {
		throw new AssertionError();
	}
}
