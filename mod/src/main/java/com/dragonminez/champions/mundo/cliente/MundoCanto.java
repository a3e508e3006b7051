package com.dragonminez.champions.mundo.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A ponte entre o canto do menu e o Hoje/Agora do mundo, só carregada no cliente.
 */
@OnlyIn(Dist.CLIENT)
public final class MundoCanto {
    private MundoCanto() { }

    /** Abre o Hoje/Agora na página pedida; false se não abriu ou se algo falhou. */
    public static boolean abrir(String pagina) {
        // Any runtime or linkage failure is reported as false instead of propagating to the menu.
        try {
            return HojeAgora.abrirDoCanto(pagina);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
