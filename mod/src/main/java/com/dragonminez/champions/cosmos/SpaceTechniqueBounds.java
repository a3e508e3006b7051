/*
 * Sets the vertical range and chunk-loading checks for techniques, and widens them when a server
 * level counts as space and the "tecnicas" config section is active. At mod common setup it
 * registers that section's defaults (active, ceiling 12,800) through FaunaEspacoConfig, deferred
 * with enqueueWork. Every other method goes through expandido. When that is false, they use the
 * level's own bounds and load checks. When it is true, the floor comes from
 * LeviataForge.withdrawalY, the ceiling comes from config, and load checks look only at horizontal
 * chunk columns.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.leviata.LeviataForge;
import com.dragonminez.common.util.ChunkPresence;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpaceTechniqueBounds {
    private static final String SECAO = "tecnicas";
    /**
     * Ceiling used whenever the config gives no usable value, and also the default written for
     * altura_maxima.
     */
    private static final double MAXIMO_PADRAO = 12_800.0d;

    private SpaceTechniqueBounds() {}

    @SubscribeEvent
    public static void registrarConfig(FMLCommonSetupEvent evento) {
        evento.enqueueWork(() -> FaunaEspacoConfig.padraoDaSecao(SECAO, () -> {
            JsonObject config = new JsonObject();
            config.addProperty("ativo", true);
            config.addProperty("altura_maxima", MAXIMO_PADRAO);
            return config;
        }));
    }

    public static boolean expandido(Level nivel) {
        // Client levels are never expanded, which is what lets carregado and colunaCarregada cast
        // the level to ServerLevel.
        return nivel instanceof ServerLevel && SpaceZeroGravity.inSpace(nivel)
                && FaunaEspacoConfig.logico(SECAO, "ativo", true);
    }

    public static double minimo(Level nivel) {
        return expandido(nivel) ? LeviataForge.withdrawalY() : nivel.m_141937_();
    }

    public static double maximo(Level nivel) {
        if (!expandido(nivel)) return nivel.m_151558_();
        // Example: a configured ceiling of 5,000 with withdrawalY above 5,000, or a NaN value,
        // yields 12,800, while a value exactly equal to withdrawalY is kept.
        double maximo = FaunaEspacoConfig.numero(SECAO, "altura_maxima", MAXIMO_PADRAO);
        // An invalid or too low configured ceiling falls back to the default
        return Double.isFinite(maximo) && maximo >= LeviataForge.withdrawalY() ? maximo : MAXIMO_PADRAO;
    }

    public static boolean dentro(Level nivel, AABB caixa) {
        // The whole vertical extent of the box must lie inside the range; fora is the complement
        // and is true as soon as either end crosses a bound.
        return caixa.f_82289_ >= minimo(nivel) && caixa.f_82292_ <= maximo(nivel);
    }

    public static boolean fora(Level nivel, AABB caixa) {
        return caixa.f_82289_ < minimo(nivel) || caixa.f_82292_ > maximo(nivel);
    }

    public static boolean origemValida(Level nivel, AABB caixa) {
        // Outside expanded space every origin passes; inside it, the origin box must lie fully
        // within the range.
        return !expandido(nivel) || dentro(nivel, caixa);
    }

    public static boolean carregado(Level nivel, AABB caixa) {
        // In expanded space only the horizontal chunk columns matter
        if (expandido(nivel)) return ChunkPresence.readyArea((ServerLevel) nivel,
                Mth.m_14107_(caixa.f_82288_), Mth.m_14107_(caixa.f_82290_),
                Mth.m_14107_(caixa.f_82291_), Mth.m_14107_(caixa.f_82293_));
        return nivel.m_46832_(BlockPos.m_274561_(caixa.f_82288_, caixa.f_82289_, caixa.f_82290_),
                BlockPos.m_274561_(caixa.f_82291_, caixa.f_82292_, caixa.f_82293_));
    }

    public static boolean colunaCarregada(ServerLevel nivel, BlockPos bloco) {
        // The arithmetic shift turns block x and z into chunk indices and rounds down for
        // negatives: x = 37 gives 2, x = -1 gives -1.
        return expandido(nivel) ? ChunkPresence.ready(nivel, bloco.m_123341_() >> 4, bloco.m_123343_() >> 4)
                : nivel.m_46749_(bloco);
    }
}
