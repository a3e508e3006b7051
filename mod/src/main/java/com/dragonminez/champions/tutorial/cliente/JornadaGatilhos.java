package com.dragonminez.champions.tutorial.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Dicas que a guia assume: quando o roteiro tem a fala "dica.&lt;id&gt;", ela diz a dica no lugar da placa. */
@OnlyIn(Dist.CLIENT)
public final class JornadaGatilhos {

    public static final String PREFIXO_DICA = "dica.";

    private JornadaGatilhos() {
    }

    /** True quando a guia vai dizer a dica (e a placa de dica não deve aparecer). */
    public static boolean dicaPelaGuia(String id) {
        if (id == null || id.isEmpty() || !JornadaFalas.ligada("dicas")) return false;
        String fala = PREFIXO_DICA + id;
        if (!JornadaFalas.dados().falas.containsKey(fala)) return false;
        JornadaFalas.enfileirar(fala, new Object[0]);
        return true;
    }
}
