package com.dragonminez.champions.sagasuper.itens.cliente;

import com.dragonminez.champions.sagasuper.SuperItens;

import java.util.List;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registra as propriedades de item do cliente para os itens de cena: {@code dragonminez:estrelas}
 * na esfera da festa e {@code dragonminez:itens_cena_2d} nos itens de {@link #COM_3D}
 * (0 = modelo 3D, 1 = chapa 2D).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class ItensDeCenaPropriedades {

    private ItensDeCenaPropriedades() {
    }

    /** Modelo 3D ligado por padrao; so a propriedade de sistema "false" o desliga. */
    public static final boolean MODELO_3D = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.itensCena.modelo3d"));

    /** Itens que tem a forma 3D alternavel. */
    public static final List<String> COM_3D = List.of(
            "pudim", "banquete_assado", "banquete_macarrao", "banquete_sushi", "wasabi", "cartela_bingo");

    @SubscribeEvent
    public static void preparar(FMLClientSetupEvent event) {
        // Registration is queued to the main thread because the client setup event runs in
        // parallel.
        event.enqueueWork(() -> {
            // esfera da festa: estrelas / 7
            net.minecraft.world.item.Item esfera = SuperItens.item("esfera_festa");
            if (esfera != null) {
                // The value is stars / 7, so 7 stars gives 1.0 and 3 gives about 0.43. Item ids
                // not found by SuperItens.item are skipped.
                ItemProperties.register(esfera,
                        ResourceLocation.fromNamespaceAndPath("dragonminez", "estrelas"),
                        (stack, level, holder, seed) ->
                                com.dragonminez.champions.sagasuper.itens.EsferaDaFesta.estrelas(stack) / 7.0F);
            }
            // 0 = modelo 3D, 1 = chapa 2D
            var chave = ResourceLocation.fromNamespaceAndPath("dragonminez", "itens_cena_2d");
            for (String id : COM_3D) {
                net.minecraft.world.item.Item item = SuperItens.item(id);
                // The value is fixed per run, so switching forms needs a restart with the property
                // changed.
                if (item != null) ItemProperties.register(item, chave,
                        (stack, level, holder, seed) -> MODELO_3D ? 0.0F : 1.0F);
            }
        });
    }
}
