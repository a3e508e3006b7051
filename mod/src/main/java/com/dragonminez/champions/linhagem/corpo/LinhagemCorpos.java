/*
 * Registers the Linhagem body entity type on the mod event bus and keeps it in a static field that
 * tipo() hands out. tipo() throws until the registration callback has run, so code that may run
 * earlier should check registrado() first.
 */
package com.dragonminez.champions.linhagem.corpo;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Registro do tipo de entidade do corpo da Linhagem.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LinhagemCorpos {

    private LinhagemCorpos() {}

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "linhagem_corpo");
    private static EntityType<LinhagemCorpoEntity> tipo;

    /** Tipo registrado. Só seguro após o {@code RegisterEvent}. */
    public static EntityType<LinhagemCorpoEntity> tipo() {
        if (tipo == null) {
            throw new IllegalStateException("o corpo da Linhagem ainda não foi registrado");
        }
        return tipo;
    }

    /** {@code true} se o tipo já foi registrado. */
    public static boolean registrado() { return tipo != null; }

    @SubscribeEvent
    public static void registrar(RegisterEvent event) {
        // The callback runs only for the entity-type registry. It builds the type as
        // MobCategory.MISC from the LinhagemCorpoEntity constructor, named by the full id string.
        event.register(Registries.f_256939_, helper -> {
            tipo = EntityType.Builder.<LinhagemCorpoEntity>m_20704_(LinhagemCorpoEntity::new, MobCategory.MISC)
                    .m_20699_(0.6f, 0.6f).m_20702_(8).m_20717_(2).m_20719_()
                    .m_20712_(ID.toString());
            helper.register(ID, tipo);
        });
    }
}
