/*
 * Changes two behaviours of GeckoLib's MolangParser. After the class initialiser finishes, its
 * static variable registry is replaced with a ConcurrentHashMap holding the same entries, allowing
 * concurrent reads and writes. Every name passed to getVariable is first mapped through
 * GeckoLibMolangAliases.canonical.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.client.render.util.GeckoLibMolangAliases;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.molang.LazyVariable;
import software.bernie.geckolib.core.molang.MolangParser;

@Mixin(value = MolangParser.class, remap = false)
public abstract class GeckoLibMolangParserMixin {

    @Shadow
    @Final
    @Mutable
    private static Map<String, LazyVariable> VARIABLES;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void dmz$useConcurrentVariableRegistry(CallbackInfo ci) {
        // A map that is already a ConcurrentHashMap is kept as it is.
        if (!(VARIABLES instanceof ConcurrentHashMap)) {
            // The copy keeps every entry registered during class initialisation; ConcurrentHashMap
            // rejects null keys and values, so any null entry would throw here.
            VARIABLES = new ConcurrentHashMap<>(VARIABLES);
        }
    }

    /**
     * HEAD with argsOnly rewrites the name parameter before the method body reads it, so the whole
     * body sees the canonical name.
     */
    @ModifyVariable(
            method = "getVariable(Ljava/lang/String;)Lsoftware/bernie/geckolib/core/molang/LazyVariable;",
            at = @At("HEAD"),
            argsOnly = true)
    private String dmz$queryShorthand(String name) {
        return GeckoLibMolangAliases.canonical(name);
    }
}
