package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Pontes da participa&#231;&#227;o do v4 para os sobrepostos, os vivos do combate
 * e a salva de PD resolvida.
 */
public final class AmV4ParticipaPonte {

    private AmV4ParticipaPonte() {}

    // ---- a ponta do Rei (rea&#231;&#245;es) --------------------------------------

    /** Dispara um sobreposto; {@code false} se j&#225; entrou ou se n&#227;o entrou. */
    public static boolean disparar(MinecraftServer s, String id, long epoca) {
        if (s == null || id == null) return false;
        AmanhecerDados d = AmanhecerDados.de(s);
        // An entry already present is left alone, so its epoch is never overwritten.
        if (d.sobrepostos.containsKey(id)) return false;
        AmanhecerServico.disparar(s, d, id, epoca);
        // The service may decline, so success is judged by the entry now existing.
        return d.sobrepostos.containsKey(id);
    }

    /** O {@link AmCombate#vivo}; {@code false} se n&#227;o h&#225; show ou o bloco n&#227;o existe. */
    public static boolean vivo(MinecraftServer s, String id, long epoca) {
        if (s == null || id == null) return false;
        AmShow S = AmShow.get();
        // Without a show or a matching block, VIVOS is not touched.
        if (S == null || S.bloco(id) == null) return false;
        AmCombate.vivo(s, AmanhecerDados.de(s), id, epoca, Map.of());
        long[] x = AmCombate.VIVOS.get(id);
        // False also when an entry exists with a different epoch.
        return x != null && x[0] == epoca;
    }

    /** A &#233;poca viva de uma fala ({@link Long#MIN_VALUE} se n&#227;o est&#225; viva). */
    public static long epocaViva(String id) {
        long[] x = AmCombate.VIVOS.get(id);
        // MIN_VALUE is the "not alive" sentinel the tests compare against.
        return x == null ? Long.MIN_VALUE : x[0];
    }

    // ---- a ponta da salva (PD) ---------------------------------------------

    /** A salva de PD resolvida: a chave, o id, os participantes, a plateia e o impacto. */
    public record SalvaPd(String chave, String id, boolean luta, int n, int plateia,
                          long impacto, boolean valeu) {
        /** A fra&#231;&#227;o dos participantes na plateia: 0 sem plateia, no m&#225;ximo 1. */
        public double frac() { return plateia <= 0 ? 0.0 : Math.min(1.0, (double) n / plateia); }
    }

    /** A salva da janela de combate resolvida, ou null se n&#227;o h&#225; uma. */
    public static SalvaPd salvaPd() {
        var j = AmCombate.janela;
        if (j == null || !j.resolvida) return null;
        var k = AmCombate.cfg().salva;
        boolean luta = !j.luta.isEmpty();
        // Both delays are in seconds and are converted before being added to the resolution time.
        long impacto = j.resolvidaMs + AmCombate.ms(k.visualAtrasoSegundos)
                + AmCombate.ms(k.impactoSegundos);
        // A salvo without a fight always counts. A fight salvo counts only while lutaEmLuta holds.
        boolean valeu = !luta || AmV4Ponte.lutaEmLuta();
        // The key joins the id with the opening time, so reusing an id with a new window gives a
        // new key.
        return new SalvaPd(j.id + "@" + j.de, j.id, luta, j.part.size(), j.plateia,
                impacto, valeu);
    }
}
