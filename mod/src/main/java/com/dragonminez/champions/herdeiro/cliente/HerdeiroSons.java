/*
 * Plays the Tree screen's interface sounds by trigger name, with several layers per trigger
 * sounding at once. Each layer first tries a sound under the dmz_ensinamentos namespace and falls
 * back to a default sound. Unknown triggers, sounds that cannot be found and failures are all
 * silent.
 */
package com.dragonminez.champions.herdeiro.cliente;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Sons da tela da Arvore do Herdeiro. */
@OnlyIn(Dist.CLIENT)
public final class HerdeiroSons {
    private HerdeiroSons() {}

    /** Camadas de som por gatilho: {id proprio, som padrao, volume, tom}; todas tocam juntas. */
    private static final Map<String, List<Object[]>> CAMADAS = Map.of(
        "u.tela.clique",   List.<Object[]>of(new Object[]{"u.tela.clique", "dragonminez:pip_menu", 0.55f, 1.10f}),
        "u.tela.aba",      List.<Object[]>of(new Object[]{"u.tela.aba",    "dragonminez:ui_menu_switch", 0.50f, 1.00f}),
        "u.tela.fio",      List.<Object[]>of(new Object[]{"u.tela.fio",   "dragonminez:champions_orbs_converge", 0.45f, 1.35f}),
        "u.tela.liberar",  List.of(
            new Object[]{"u.tela.liberar",   "dragonminez:confirm_menu",                   0.85f, 1f},
            new Object[]{"u.tela.brilho",    "minecraft:block.amethyst_block.chime", 0.9f,  1.3f}
        ),
        "u.tela.apice",    List.of(
            new Object[]{"u.tela.apice",     "dragonminez:aura_start",                    0.80f, 1.10f},
            new Object[]{"u.tela.liberar",   "dragonminez:confirm_menu",                   0.85f, 0.90f},
            new Object[]{"u.tela.brilho",    "minecraft:block.amethyst_block.chime", 1.0f, 1.10f}
        )
    );

    /** Toca as camadas do gatilho: o som proprio de dmz_ensinamentos, se existir, com volume e tom cheios;
     *  senao o som padrao com o volume e o tom da camada. */
    public static void ui(String gatilho) {
        // An unknown trigger plays nothing.
        List<Object[]> c = CAMADAS.get(gatilho);
        if (c == null) return;
        for (Object[] snd : c) {
            // The layer id becomes the path of the own sound, so "u.tela.brilho" looks for
            // dmz_ensinamentos:u.tela.brilho.
            ResourceLocation proprio = new ResourceLocation("dmz_ensinamentos", (String) snd[0]);
            ResourceLocation vanilla = ResourceLocation.m_135820_((String) snd[1]);
            // The array holds boxed Float values, so these casts rely on the float literals in
            // CAMADAS.
            float vol = (float) snd[2], pitch = (float) snd[3];
            // Failures are caught per layer, so one failing layer does not stop the rest of the
            // loop.
            try {
                SoundManager sm = Minecraft.m_91087_().m_91106_();
                // The own sound is used when m_120384_ returns non-null for it; otherwise the
                // default, if it parsed and m_120384_ finds it; otherwise the layer is skipped.
                ResourceLocation r = sm.m_120384_(proprio) != null ? proprio
                        : (vanilla != null && sm.m_120384_(vanilla) != null ? vanilla : null);
                if (r == null) continue;
                // Reference equality is enough because r is always one of the two objects built
                // above.
                boolean proprioAchou = (r == proprio);
                // An own sound plays at volume and pitch 1.0, which discards the layer's values,
                // so the 0.90 pitch of "u.tela.liberar" under "u.tela.apice" applies only to the
                // default sound.
                sm.m_120367_(new SimpleSoundInstance(r,
                    SoundSource.MASTER, proprioAchou ? 1.0f : vol, proprioAchou ? 1.0f : pitch,
                    RandomSource.m_216327_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true));
            } catch (RuntimeException | LinkageError falha) { /* sem audio: silencio */ }
        }
    }
}
