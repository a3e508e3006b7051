package com.dragonminez.champions.treinamentomental.cliente.render;

import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Model do vilão do treino. A textura vem do nome dado pelo vilão (ou do nome do modelo) na pasta
 * das sagas e cai numa textura reserva quando o arquivo não existe.
 */
public class VilaoMentalModel extends DBSagaModel<MenteVilaoEntity> {

    /**
     * This is a plain static HashMap with no removal. A name that missed keeps mapping to RESERVA
     * for the life of the class, even if the file appears later.
     */
    private static final Map<String, ResourceLocation> CACHE = new HashMap<>();
    private static final ResourceLocation RESERVA = ResourceLocation
            .fromNamespaceAndPath("dragonminez", "textures/entity/enemies/robotxv.png");

    @Override
    public ResourceLocation getTextureResource(MenteVilaoEntity vilao) {
        String nome = vilao.textura();
        // A null or blank texture name falls back to the model name. The result is then used both
        // as the cache key and as the file name under textures/entity/sagas/.
        if (nome == null || nome.isBlank()) nome = vilao.getGeckolibModelName();
        // a existência do arquivo é verificada uma vez por nome
        return CACHE.computeIfAbsent(nome, n -> {
            ResourceLocation alvo = ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", "textures/entity/sagas/" + n + ".png");
            // Misses are stored as RESERVA rather than skipped, so an absent file costs one lookup
            // per name, not one per frame.
            return Minecraft.m_91087_().m_91098_().m_213713_(alvo).isPresent() ? alvo : RESERVA;
        });
    }
}
