package com.dragonminez.champions.mercado;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.artefatos.ArtefatoItem;
import com.dragonminez.champions.artefatos.ArtefatosConfig;
import com.dragonminez.champions.artefatos.PecaArtefato;

import java.text.Normalizer;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Tier dos artefatos no /ah, derivado da raridade da peça. Liga-se ao core só
 * se ele estiver carregado (a ligação fica numa classe à parte,
 * {@link MercadoArtefatoTierNucleo}, resolvida somente nesse caso); sem o core
 * nada é feito.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MercadoArtefatoTier {

    private MercadoArtefatoTier() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        boolean core;
        try {
            // ModList can be missing or throw this early in startup; either case counts as the
            // core being absent, so nothing is installed.
            core = ModList.get() != null && ModList.get().isLoaded("championscore");
        } catch (RuntimeException noList) {
            core = false;
        }
        if (!core) return;
        // Runs on the main thread after setup. The core-side class is resolved only inside this
        // task, so without the core its types are never loaded. LinkageError covers core classes
        // that cannot be linked.
        event.enqueueWork(() -> {
            try {
                MercadoArtefatoTierNucleo.instalar();
            } catch (RuntimeException | LinkageError noCore) {
                LogUtil.warn(Env.COMMON, "[AH1] raridade dos artefatos no /ah desligada: {}", noCore.toString());
            }
        });
    }

    /**
     * Tier do item no /ah: o da raridade da peça de artefato; {@code -1} para o
     * que não é artefato ou não tem peça legível.
     */
    public static int tier(ItemStack s) {
        if (!ArtefatoItem.eArtefato(s)) return -1;
        PecaArtefato p = PecaArtefato.de(s);
        return p == null ? -1 : tierDaRaridade(p.raridade, ArtefatosConfig.get());
    }

    /**
     * Raridade → tier 0..6. Reconhece os nomes em PT-BR e em inglês (sem
     * acentos, sem diferenciar maiúsculas); senão usa a posição da raridade na
     * configuração (até 6). Desconhecido → tier 0.
     */
    public static int tierDaRaridade(String raridade, ArtefatosConfig.Values v) {
        // Accents are stripped and the text lower-cased before matching, e.g. "Lendário" →
        // "lendario" → tier 4. Null becomes "" and falls through to the configuration lookup.
        String r = raridade == null ? "" : Normalizer.normalize(raridade, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        if (r.contains("exot") || r.contains("divin")) return 6;
        if (r.contains("mitic") || r.contains("mythic")) return 5;
        if (r.contains("lendar") || r.contains("legend")) return 4;
        if (r.contains("epic")) return 3;
        // Must come before the "comum"/"common" check, which would also match "incomum"/"uncommon"
        // and give 0 instead of 1.
        if (r.contains("incomum") || r.contains("uncommon")) return 1;
        if (r.startsWith("rar") || r.equals("rare")) return 2;
        if (r.contains("comum") || r.contains("common")) return 0;
        if (v != null && v.raridades != null) {
            for (int i = 0; i < v.raridades.size(); i++) {
                // Compares the raw id, not the normalized text. The position is capped, e.g. index
                // 9 → tier 6.
                if (v.raridades.get(i).id.equals(raridade)) return Math.min(6, i);
            }
        }
        return 0;
    }
}
