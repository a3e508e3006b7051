package com.dragonminez.champions.divino.visual;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;

/**
 * A ponte e o interruptor geral das estéticas divinas: a configuração visual em uso, a resposta para
 * <b>está ligada?</b> (geral, de cada parte e de cada ra&ccedil;a) e os ganchos que uma aura ou o
 * personagem usam para pedir um complemento.
 *
 * <p>A prova {@code -Ddragonminez.champions.divino.visual=false} desliga só esta camada.</p>
 */
public final class VisualDivino {

    private VisualDivino() {}

    /** A prova de desligar, só desta camada. */
    private static final boolean PROVA_DESLIGA = "false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.divino.visual", "true"));

    /** A última configuração construída, para refazer só quando o {@link DivinoConfig} mudou. */
    private static volatile Feita feita;

    /** A configuração visual montada para um {@link DivinoConfig} só. */
    private record Feita(DivinoConfig de, VisualConfig visual) { }

    /**
     * A configuração em uso. Construída uma vez por {@link DivinoConfig} e reaproveitada enquanto ele
     * não mudar.
     */
    public static VisualConfig config() {
        DivinoConfig de = Divino.atual();
        Feita f = feita;
        // The cache is keyed by identity, so a new DivinoConfig instance rebuilds even if its
        // content is equal. The field is read once so the check and the return use the same
        // record.
        if (f != null && f.de == de) return f.visual;
        VisualConfig visual = VisualConfig.doDivino(de.json);
        // Two threads can both build here. Whichever writes last stays cached, and each returns a
        // config built for the DivinoConfig it read.
        feita = new Feita(de, visual);
        return visual;
    }

    /**
     * Está em vigor? A prova, o interruptor do divino, o geral das formas e o interruptor da
     * configuração visual — nessa ordem.
     */
    public static boolean ligado() {
        // The property is read once, when the class loads, so setting it later has no effect. Only
        // the text false, in any letter case, turns the layer off.
        if (PROVA_DESLIGA) return false;
        DivinoConfig de = Divino.atual();
        // Because of the short circuit, config() is not built while the divine layer or its forms
        // are off.
        return de.ativo && de.formasLigadas() && config().ativo;
    }

    /** Está em vigor esta parte, para <b>todas as ra&ccedil;as</b>? */
    public static boolean ligado(VisualConfig.Parte parte) {
        return ligado() && config().ligada(parte);
    }

    /** O gancho pedido, no geral. Os ganchos de ra&ccedil;a passam por {@link #gancho(String, RacaDivina)}. */
    public static boolean gancho(String nome) {
        return ligado() && config().gancho(nome);
    }

    /** O gancho pedido por esta ra&ccedil;a, com o geral como mestre e a ra&ccedil;a precisando estar ativa. */
    public static boolean gancho(String nome, RacaDivina raca) {
        // The null check comes first because raca.id is read at the end.
        return raca != null
                && ligado()
                && Divino.atual().racaAtiva(raca)
                && config().gancho(nome, raca.id);
    }

    /** Está em vigor esta parte nesta ra&ccedil;a? Exige o geral e a ra&ccedil;a ativa. */
    public static boolean ligado(VisualConfig.Parte parte, RacaDivina raca) {
        return raca != null
                && ligado()
                && Divino.atual().racaAtiva(raca)
                && config().ligada(parte, raca.id);
    }
}
