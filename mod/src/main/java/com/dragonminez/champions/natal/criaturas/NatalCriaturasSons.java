/*
 * Maps each creature model to a fixed set of base-game sound events plus the pitch of its roar,
 * and keeps one warning sound shared by all of them. Lookups are by model id; a null or unknown id
 * returns null so the caller keeps its default sound.
 */
package com.dragonminez.champions.natal.criaturas;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** Sons das criaturas da Natal, por modelo (sons do jogo base com o tom de cada bicho). */
public final class NatalCriaturasSons {
    private NatalCriaturasSons() {}

    /** O conjunto de sons de uma criatura. */
    public record Sons(SoundEvent rugido, float tomRugido, SoundEvent ambiente, SoundEvent golpe,
                       SoundEvent impacto, SoundEvent dano, SoundEvent morte) {}

    /**
     * Builds a sound event from a base-game sound id, always under the "minecraft" namespace.
     */
    private static SoundEvent som(String id) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", id));
    }

    /**
     * Created once when the class loads, so every call to aviso() returns this same instance.
     */
    private static final SoundEvent AVISO = som("block.amethyst_block.chime");

    /**
     * The six keys match the creature ids in NatalBestiario. Map.of gives an immutable map and
     * rejects duplicate keys or null values. lanceiro_coroa uses the same stray sound for its roar
     * and its ambient sound.
     */
    private static final Map<String, Sons> SONS = Map.of(
            "lobo_gelo", new Sons(som("entity.wolf.growl"), 0.8F, som("entity.wolf.ambient"), som("entity.player.attack.sweep"),
                    som("block.glass.break"), som("entity.wolf.hurt"), som("entity.wolf.death")),
            "golem_neve", new Sons(som("entity.iron_golem.repair"), 0.6F, som("entity.snow_golem.ambient"), som("entity.iron_golem.attack"),
                    som("block.snow.break"), som("entity.snow_golem.hurt"), som("entity.snow_golem.death")),
            "espirito_aurora", new Sons(som("entity.allay.ambient_without_item"), 0.7F, som("entity.allay.ambient_with_item"), som("entity.vex.charge"),
                    som("block.amethyst_block.break"), som("entity.allay.hurt"), som("entity.allay.death")),
            "morcego_cristal", new Sons(som("entity.bat.takeoff"), 0.7F, som("entity.bat.ambient"), som("entity.phantom.bite"),
                    som("block.amethyst_cluster.break"), som("entity.bat.hurt"), som("entity.bat.death")),
            "urso_geleira", new Sons(som("entity.polar_bear.warning"), 0.8F, som("entity.polar_bear.ambient"), som("entity.polar_bear.step"),
                    som("block.glass.break"), som("entity.polar_bear.hurt"), som("entity.polar_bear.death")),
            "lanceiro_coroa", new Sons(som("entity.stray.ambient"), 0.7F, som("entity.stray.ambient"), som("item.trident.throw"),
                    som("block.glass.break"), som("entity.stray.hurt"), som("entity.stray.death")));

    /** Os sons do modelo; null sem sons cadastrados (vale o som padrão). */
    public static Sons de(String modelo) {
        // The null check is needed because get(null) on a Map.of map throws instead of returning
        // null.
        return modelo == null ? null : SONS.get(modelo);
    }

    /** O aviso da assinatura, igual para todas. */
    public static SoundEvent aviso() {
        return AVISO;
    }
}
