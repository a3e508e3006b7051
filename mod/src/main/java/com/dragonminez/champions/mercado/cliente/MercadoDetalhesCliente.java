package com.dragonminez.champions.mercado.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Registra os detalhes por categoria de item do /ah quando o championscore esta carregado.
 *  A visual 3D so e instalada com o Armourer's Workshop 2.1.4. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MercadoDetalhesCliente {

    private MercadoDetalhesCliente() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Without championscore nothing is registered at all.
        if (!carregado("championscore")) return;
        // AW is checked here, before the queued work runs. Any AW version other than 2.1.4 leaves
        // out both the 3D look and the skin lines.
        boolean aw = aw214();
        // enqueueWork runs the installation on the main thread after parallel setup.
        event.enqueueWork(() -> {
            // LinkageError covers classes of optional mods that fail to load when first linked.
            try { MercadoDetalhesNucleo.instalar(aw); }
            catch (RuntimeException | LinkageError erro) {
                // falha na instalacao so desliga os detalhes; o resto segue
                LogUtil.warn(Env.CLIENT, "[AH1] detalhes do /ah desligados (o painel fica como antes): {}", erro.toString());
            }
        });
    }

    /** Se o mod esta carregado; false se o ModList ainda nao existe ou falha. */
    static boolean carregado(String mod) {
        try { return ModList.get() != null && ModList.get().isLoaded(mod); }
        catch (RuntimeException e) { return false; }
    }

    /** Se o Armourer's Workshop carregado e exatamente a versao 2.1.4. */
    static boolean aw214() {
        // Exact string match, so 2.1.4 with any suffix counts as another version.
        try { return ModList.get() != null && ModList.get().getModContainerById("armourers_workshop")
                .map(c -> "2.1.4".equals(c.getModInfo().getVersion().toString())).orElse(false); }
        catch (RuntimeException e) { return false; }
    }
}
