/*
 * Gathers the fixed identifiers of the mental training in one place: resource ids under the
 * "dragonminez" namespace built by id, the world keys for the "mente" dimension, entity ids, NBT
 * tag names and translation keys. Level names and their lookup come from TmNiveis, so both share
 * one ordering.
 */
package com.dragonminez.champions.treinamentomental.comum;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Identificadores do treino mental num único lugar.
 */
public final class TmIds {

    private TmIds() {}

    public static final String MOD = "dragonminez";
    public static final String LANG = "treinamento_mental";

    public static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath(MOD, caminho);
    }

    // === Mundo ===
    public static final ResourceLocation DIMENSAO_ID = id("mente");
    /**
     * The same "mente" id keys both the level and its dimension type, and the dimension effects
     * reuse it too.
     */
    public static final ResourceKey<Level> DIMENSAO =
            ResourceKey.m_135785_(Registries.f_256858_, DIMENSAO_ID);
    public static final ResourceKey<DimensionType> TIPO_DIMENSAO =
            ResourceKey.m_135785_(Registries.f_256787_, DIMENSAO_ID);

    // === Efeitos e entidades ===
    public static final ResourceLocation EFEITOS_DIMENSAO = id("mente");
    public static final ResourceLocation CORPO = id("corpo_mental");
    public static final ResourceLocation VILAO = id("mente_vilao");
    public static final ResourceLocation GIGANTE = id("mente_gigante");
    public static final ResourceLocation ALVO = id("alvo_mental");

    // === Instância ===
    public static final String INSTANCIA_PREFIXO = "champions:treino_mental/";

    // === Sessão ===
    public static final String NBT_ANCORA = "DmzTreinoMentalAncora";
    public static final String NBT_SESSAO = "DmzTreinoMentalSessao";

    /** Chave de tradução com o prefixo do treino mental. */
    public static String chave(String sufixo) {
        // The literal prefix equals LANG plus a dot, so changing one without the other splits the
        // keys.
        return "treinamento_mental." + sufixo;
    }

    /** Níveis de dificuldade do treino mental. */
    public static final String[] NIVEIS = TmNiveis.NIVEIS;

    /**
     * Gives -1 for unknown or null names, because equalsIgnoreCase with null is false.
     */
    public static int indiceNivel(String nivel) {
        return TmNiveis.indice(nivel);
    }
}
