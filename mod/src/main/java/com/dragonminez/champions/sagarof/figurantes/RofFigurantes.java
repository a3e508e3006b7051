package com.dragonminez.champions.sagarof.figurantes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Fichas dos figurantes e registro de um {@link EntityType} por ficha.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RofFigurantes {

    /** JSON unico com todos os clipes dos figurantes. */
    public static final String CLIPES = "animations/entity/figurantes/rof_fig.animation.json";

    private RofFigurantes() {
    }

    /** Familias de clipes declaradas em rof_fig.animation.json. */
    public enum Familia {
        /**
         * The first clip of each family is its rest clip, so every family needs at least one clip
         * and the order of the clips matters.
         */
        PELUCIA("pelucia", "parado", "marcha", "danca", "acena", "comemora", "vira"),
        ANJINHO("anjinho", "voa", "canta", "danca", "festa"),
        FADA("fada", "voa", "canta", "danca", "festa"),
        CASULO("casulo", "balanca", "acorda", "grita", "sacode");

        public final String prefixo;
        private final java.util.List<String> clipes;

        Familia(String prefixo, String... clipes) {
            this.prefixo = prefixo;
            this.clipes = java.util.List.of(clipes);
        }
    }

    /**
     * Ficha de um figurante. {@code instrumento} nao vazio acrescenta os
     * clipes "toca_" e "marcha_" com o instrumento; vazio = sem esses clipes.
     */
    public record Ficha(String id, Familia familia, float largura, float altura,
                        String instrumento) {

        /** Clipes prontos (familia + nome), na ordem declarada. */
        public List<String> clipes() {
            // The list is rebuilt on every call. For example, PELUCIA with "tambor" gives the six
            // family clips, then "pelucia.toca_tambor" and "pelucia.marcha_tambor". instrumento
            // must not be null.
            java.util.List<String> out = new java.util.ArrayList<>();
            for (String nome : familia.clipes) out.add(familia.prefixo + "." + nome);
            if (!instrumento.isEmpty()) {
                out.add(familia.prefixo + ".toca_" + instrumento);
                out.add(familia.prefixo + ".marcha_" + instrumento);
            }
            return java.util.Collections.unmodifiableList(out);
        }

        /** Clipe de repouso: o primeiro declarado da familia. */
        public String repouso() {
            return familia.prefixo + "." + familia.clipes.get(0);
        }

        /**
         * Nome completo do clipe (aceita nome curto ou completo), ou null se o
         * figurante nao o tem; nome nulo ou vazio da o clipe de repouso.
         */
        public String clipe(String nome) {
            if (nome == null || nome.isEmpty()) return repouso();
            // Any name with a dot is taken as already full, so a clip with another family's prefix
            // returns null. For example, "danca" on PELUCIA becomes "pelucia.danca".
            String full = nome.indexOf('.') >= 0 ? nome : familia.prefixo + "." + nome;
            return clipes().contains(full) ? full : null;
        }
    }

    /**
     * Insertion order is declaration order, and both fichas() and registration follow it. Putting
     * a repeated id replaces the record but keeps the first position.
     */
    private static final Map<String, Ficha> FICHAS = new LinkedHashMap<>();

    /** Tipos registrados por ficha (id -> tipo), para o renderer do cliente. */
    public static final Map<String, EntityType<FiguranteEntity>> TIPOS = new LinkedHashMap<>();

    static {
        ficha("rof_fig_casulo", Familia.CASULO, 1.6f, 10.5f, "");
        ficha("rof_fig_urso_amarelo", Familia.PELUCIA, 0.8f, 1.7f, "tambor");
        ficha("rof_fig_coelha_rosa", Familia.PELUCIA, 0.8f, 2.1f, "trompete");
        ficha("rof_fig_elefante_azul", Familia.PELUCIA, 0.9f, 1.6f, "bumbo");
        ficha("rof_fig_gato_bege", Familia.PELUCIA, 0.8f, 1.7f, "");
        ficha("rof_fig_urso_preto", Familia.PELUCIA, 0.8f, 1.7f, "pratos");
        ficha("rof_fig_leao", Familia.PELUCIA, 0.9f, 1.8f, "");
        ficha("rof_fig_panda_roxo", Familia.PELUCIA, 0.8f, 1.7f, "");
        ficha("rof_fig_urso_rosado", Familia.PELUCIA, 0.8f, 1.7f, "");
        ficha("rof_fig_urso_marrom", Familia.PELUCIA, 0.8f, 1.7f, "");
        ficha("rof_fig_sapo_verde", Familia.PELUCIA, 0.8f, 1.6f, "");
        // This adds five angel ids, one per colour, such as "rof_fig_anjinho_rosa".
        for (String cor : new String[]{"vermelho", "verde", "amarelo", "roxo", "rosa"}) {
            ficha("rof_fig_anjinho_" + cor, Familia.ANJINHO, 0.6f, 1.1f, "");
        }
        ficha("rof_fig_fada", Familia.FADA, 0.6f, 2.0f, "");
    }

    private static void ficha(String id, Familia familia, float w, float h, String instrumento) {
        FICHAS.put(id, new Ficha(id, familia, w, h, instrumento));
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
    }

    /** Todas as fichas, na ordem de declaracao. */
    public static List<Ficha> fichas() {
        // This is an immutable snapshot, so later changes to FICHAS don't show up in it.
        return List.copyOf(FICHAS.values());
    }

    /**
     * Ficha por id completo ou curto (sem o prefixo "rof_fig_"). Um namespace
     * na frente ("ns:caminho") e ignorado.
     */
    public static Ficha ficha(String idOuChave) {
        if (idOuChave == null) return null;
        // Without a colon, indexOf gives -1 and the whole string is kept. "dragonminez:leao"
        // becomes "leao", which the second lookup turns into "rof_fig_leao".
        String caminho = idOuChave.substring(idOuChave.indexOf(':') + 1);
        Ficha f = FICHAS.get(caminho);
        if (f != null) return f;
        return FICHAS.get("rof_fig_" + caminho);
    }

    @SubscribeEvent
    public static void registrar(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            for (Ficha ficha : FICHAS.values()) {
                // The ficha's width and height go into the builder, and the same namespaced id
                // names both the builder and the registry entry.
                EntityType<FiguranteEntity> tipo = EntityType.Builder.<FiguranteEntity>m_20704_(
                                FiguranteEntity::new, MobCategory.MISC)
                        .m_20699_(ficha.largura(), ficha.altura())
                        .m_20716_()
                        .m_20719_()
                        .m_20702_(8)
                        .m_20717_(20)
                        .m_20712_(id(ficha.id()).toString());
                helper.register(id(ficha.id()), tipo);
                // TIPOS is filled only here, so lookups made before entity registration find
                // nothing.
                TIPOS.put(ficha.id(), tipo);
            }
        });
    }
}
