/*
 * Global loot modifier that clears every drop whose origin lies in a mirror photo area not yet
 * released for drops. This happens only while the mirrored strip is protected.
 */
package com.dragonminez.champions.cosmos;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/**
 * While the mirrored strip is protected, empties loot whose origin lies in a mirror photo that has
 * not been released for drops.
 */
public class FaixaFotoSemLoot extends LootModifier {

    /**
     * The codec reads only the base loot conditions; memoizing builds it once, on first use.
     */
    public static final Supplier<Codec<FaixaFotoSemLoot>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst -> codecStart(inst).apply(inst, FaixaFotoSemLoot::new))
    );

    public FaixaFotoSemLoot(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> drops, LootContext context) {
        // Empty drops or protection switched off return the list untouched.
        if (drops.isEmpty() || !FaixaEspelhadaConfig.protegida()) {
            return drops;
        }
        Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
        // Loot with no origin position cannot be placed in the world, so it is left as is.
        if (origin == null) {
            return drops;
        }
        ServerLevel level = context.m_78952_();
        BlockPos source = BlockPos.m_274446_(origin);
        // The origin is rounded to its block, and the list is cleared in place only when that
        // block is in a photo and not released.
        if (CosmosSeamMirror.foto(level, source) && !CosmosSeamMirror.dropLiberado(level, source)) {
            drops.clear();
        }
        return drops;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
