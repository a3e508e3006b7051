package com.dragonminez.champions.planetabills;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

/**
 * A condição do datapack que diz se a dimensão existe. Ela pergunta só o {@code ativo} lido
 * <em>agora</em> do arquivo de regras (ver {@link #ligada()}).
 */
public final class PlanetaBillsCondicao implements ICondition {
    /** Id da condição no datapack. */
    public static final ResourceLocation ID =
            new ResourceLocation(PlanetaBillsIds.MOD, "planeta_bills_ligado");

    /** Instância única. */
    public static final PlanetaBillsCondicao INSTANCIA = new PlanetaBillsCondicao();

    @Override
    public ResourceLocation getID() {
        return ID;
    }

    @Override
    public boolean test(IContext context) {
        // Ignores the context and reads the file on every call instead of the rules in memory, so
        // the answer follows the file as it is when the datapack loads.
        return ligada();
    }

    /** True se o arquivo der {@code ativo: true}; registra no log o que decidiu. */
    public static boolean ligada() {
        // Logs on every call, one line per evaluation.
        boolean ativo = PlanetaBillsConfig.lerAgora().ativo;
        PlanetaBillsConfig.LOG.info(
                "{} dimensão {}: {}", PlanetaBillsIds.LOG, PlanetaBillsIds.DIMENSAO, ativo
                        ? "REGISTRADA (ligado; para desligar: config/dragonminez/planeta_bills.json"
                                + " com {\"ativo\": false} e reiniciar)"
                        : "NÃO registrada pelo datapack (ativo"
                                + ": false no config/dragonminez/planeta_bills.json; num mundo que"
                                + " já a tinha, ela fica pelo level.dat, vazia de gente)");
        return ativo;
    }

    @Override
    public String toString() {
        // Same text as ID, so the condition reads the same in logs and in the datapack.
        return PlanetaBillsIds.CONDICAO;
    }

    /** O serializador que o Forge registra (ver {@code PlanetaBillsRegistro}). */
    public static final IConditionSerializer<PlanetaBillsCondicao> SERIALIZADOR =
            new IConditionSerializer<>() {
                // Nothing to write: the condition carries no fields.
                @Override
                public void write(JsonObject json, PlanetaBillsCondicao value) {
                }

                @Override
                public PlanetaBillsCondicao read(JsonObject json) {
                    // Any JSON gives the single instance; extra fields are ignored.
                    return INSTANCIA;
                }

                @Override
                public ResourceLocation getID() {
                    return ID;
                }
    };
}
