package com.dragonminez.champions.sagarof.figurantes.cliente;

import com.dragonminez.champions.sagarof.figurantes.RofFigurantes;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.Optional;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;

/**
 * Tinta por entidade dos figurantes, calculada da luz de bloco e de ceu e
 * aplicada na textura inteira pelo {@link FiguranteDesenho}. O peso vem da
 * propriedade de sistema {@code dragonminez.champions.rofFigLuz} ou, sem ela,
 * de {@code figurantes/luz.json} nos recursos.
 */
public final class FiguranteLuz implements ResourceManagerReloadListener {

    /** Peso padrao, usado sem arquivo ou com valor invalido. */
    public static final float PADRAO = 0.12f;

    /** Luz fixa com que o figurante e desenhado. */
    public static final int LUZ = 0xF00000;

    /** Peso lido do arquivo de recursos. */
    private static volatile float doArquivo = PADRAO;

    /** Peso atual: a propriedade de sistema, se valida, senao o do arquivo. */
    public static float peso() {
        // The property is read on every call, so a change applies the next time a tint is
        // computed, with no reload. A valid property always wins over the file.
        String sobra = System.getProperty("dragonminez.champions.rofFigLuz");
        if (sobra != null) {
            try {
                return limita(Float.parseFloat(sobra.trim()));
            } catch (NumberFormatException ignorado) {
                // valor invalido na propriedade: fica o do arquivo
            }
        }
        // An unparsable property falls back to the file value, not to PADRAO.
        return doArquivo;
    }

    /**
     * Nivel de luz 0-15 levado a 0-1 por uma curva que escurece mais os
     * niveis baixos.
     */
    public static float brilho(int luz) {
        float fatia = Math.max(0, Math.min(15, luz)) / 15f;
        // For example, level 15 gives 1, level 10 gives 0.667/2 ≈ 0.33, level 5 gives 0.333/3 ≈
        // 0.11, and level 0 gives 0.
        return fatia / (4f - 3f * fatia);
    }

    /** Tinta para a luz empacotada, com o peso atual. */
    public static float tinta(int luz) {
        return tinta(luz, peso());
    }

    /** Escurece por {@code sobra} o que falta ao maior brilho (bloco ou ceu). */
    public static float tinta(int luz, float sobra) {
        // Sky light sits in bits 20-23 and block light in bits 4-7 of the packed value. With peso
        // 0.12, darkness gives 0.88 and full light gives 1, so the tint stays within [1 - peso,
        // 1].
        float brilho = Math.max(brilho(luz >> 20 & 0xF), brilho(luz >> 4 & 0xF));
        return 1f - limita(sobra) * (1f - brilho);
    }

    private static float limita(float v) {
        // NaN or infinite values become PADRAO. Other values are clamped to 0-1, so a property of
        // "2" acts as 1.
        return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : PADRAO;
    }

    @Override
    public void m_6213_(ResourceManager gerente) {
        // A missing file, bad JSON or a non-object root all reset the weight to PADRAO instead of
        // keeping the previous value. A missing "peso" key also yields PADRAO.
        float achado = PADRAO;
        try {
            Optional<Resource> arquivo =
                    gerente.m_213713_(RofFigurantes.id("figurantes/luz.json"));
            if (arquivo.isPresent()) {
                try (Reader ondule = arquivo.get().m_215508_()) {
                    JsonObject firme = JsonParser.parseReader(ondule).getAsJsonObject();
                    achado = limita(GsonHelper.m_13820_(firme, "peso", PADRAO));
                }
            }
        } catch (Exception estoure) {
            achado = PADRAO;
        }
        // The field is volatile, so a value written on reload is seen by threads calling peso().
        doArquivo = achado;
    }
}
