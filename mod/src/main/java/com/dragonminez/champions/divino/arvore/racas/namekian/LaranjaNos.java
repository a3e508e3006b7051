/*
 * Adds the Laranja branch nodes on top of the LaranjaII mechanic, with each node's numbers taken
 * from the table below. While a node is active, numero swaps config values; aoEvento and passo
 * react to splits, falls and chorus events; habilidade runs the two active abilities. Per-player
 * progress lives in Jogador. A fall recorded by aoEvento stays pending until passo either consumes
 * it or lets it expire.
 */
package com.dragonminez.champions.divino.arvore.racas.namekian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.JogadorNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.MecanicaNos;
import com.dragonminez.champions.divino.racas2.namekian.LaranjaII;
import com.dragonminez.champions.divino.racas2.namekian.PonteLaranja;
import com.dragonminez.champions.divino.racas2.namekian.PortaLaranja;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Nós da árvore do ramo Laranja, aplicados por cima da mecânica {@link LaranjaII}.
 */
public final class LaranjaNos extends MecanicaNos<LaranjaII.Estado, LaranjaII, LaranjaNos.Jogador> {

    /**
     * Node ids, also used as keys into the table. RETORNO and E_RETORNO share the same text, and
     * so do PINCA and ID_PINCA.
     */
    public static final String CORPO_JUNTO = "corpo_junto";
    public static final String PINCA = "pinca_laranja";
    public static final String RETORNO = "retorno_laranja";
    public static final String CERCO = "cerco_dos_tres";
    public static final String COLOSSO = "duplo_colosso";
    public static final String UNISSONO = "em_unissono";
    public static final String MUITOS = "muitos_corpos";

    /**
     * Event names that eventosDosNos returns and that provou or contar report.
     */
    public static final String E_CORPO_JUNTO = "corpo_junto_ok";
    public static final String E_PINCA = "pinca_acertou";
    public static final String E_RETORNO = "retorno_laranja";
    public static final String E_CERCO = "cerco_fechado";
    public static final String E_UNISSONO = "coro_em_unissono";

    public static final String ID_PINCA = "pinca_laranja";

    /**
     * Reasons that habilidade returns when an ability cannot run. A successful run returns an
     * empty string.
     */
    static final String R_SEM_DUPLOS = "na_sem_duplos";
    static final String R_SEM_ALVO = "na_sem_alvo";

    /**
     * Each key holds two values; n(pvp, ...) picks one of them.
     */
    private static Map<String, Map<String, DivinoConfig.Par>> tabela() {
        Map<String, Map<String, DivinoConfig.Par>> t = new LinkedHashMap<>();
        t.put(CORPO_JUNTO, numeros("lado", 0.8, 0.8, "demo.divisoes", 3, 3));
        t.put(PINCA, numeros("recargaS", 10, 14, "alcance", 5, 5, "porDuplo", 0.5, 0.3));
        t.put(RETORNO, numeros("esperaS", 1.0, 1.0, "janelaS", 3, 3));
        t.put(CERCO, numeros("raio", 4, 4, "demo.acertos", 3, 3));
        t.put(COLOSSO, numeros("fracao", 1.5, 1.25, "golpesForte", 2, 1));
        t.put(UNISSONO, numeros("danoPorCoro", 1.5, 1.25, "demo.coro", 3, 2));
        t.put(MUITOS, numeros("coroMax", 1, 0));
        return t;
    }

    public LaranjaNos(PonteLaranja base) {
        super(new LaranjaII(base), tabela());
    }

    /** Estado por jogador dos nós do ramo Laranja. */
    public static final class Jogador extends JogadorNos<LaranjaII.Estado> {
        /**
         * caiuEm holds the agoraMs time when the last double fell, and 0 means no return window is
         * pending. divisoes counts splits toward the CORPO_JUNTO proof.
         */
        long caiuEm;
        int divisoes, cercoAcertos;
        Jogador(UUID alma) { super(alma); }
        @Override
        protected void limparModos() {
            caiuEm = 0;
            divisoes = cercoAcertos = 0;
        }
    }

    @Override
    protected Jogador novoJogador(UUID alma) { return new Jogador(alma); }

    @Override
    public List<String> eventosDosNos() {
        return List.of(E_CORPO_JUNTO, E_PINCA, E_RETORNO, E_CERCO, E_UNISSONO);
    }

    // Números que esta mecânica troca enquanto o nó vale

    @Override
    protected double numero(Jogador j, String chave, boolean pvp, double base) {
        // Each case changes a value only while its node is active; any other key keeps base. lado
        // uses min, so it can only shorten: base 2.0 becomes 0.8, while base 0.5 stays 0.5. fracao
        // multiplies, so base 0.4 with 1.5 gives 0.6. coroMax adds, clamped to at least 0, so a
        // negative table value never lowers the base.
        return switch (chave) {
            // corpo junto: os duplos nascem mais perto
            case "recurso.ladoBlocos" -> vale(j, CORPO_JUNTO, pvp) ? Math.min(base, n(pvp, CORPO_JUNTO, "lado")) : base;
            case "dom.fracaoDano" -> vale(j, COLOSSO, pvp) ? base * n(pvp, COLOSSO, "fracao") : base;
            case "recurso.golpesForte" -> vale(j, COLOSSO, pvp) ? Math.max(base, n(pvp, COLOSSO, "golpesForte")) : base;
            case "domSegurar.danoPorCoro" -> vale(j, UNISSONO, pvp) ? base * n(pvp, UNISSONO, "danoPorCoro") : base;
            case "domSegurar.coroMax" -> vale(j, MUITOS, pvp) ? base + Math.max(0, n(pvp, MUITOS, "coroMax")) : base;
            default -> base;
        };
    }

    @Override
    protected void aoEvento(ContextoDivino ctx, LaranjaII.Estado s, Jogador j, int tipo, int forca, int nivel) {
        long agora = ctx.agoraMs();
        switch (tipo) {
            case LaranjaII.EV_DIVIDIR -> {
                // The pre-increment runs only while the node is active. With a demo.divisoes value
                // of 3, the third split proves the node and resets the count, so each proof needs
                // three more splits.
                if (vale(ctx, j, CORPO_JUNTO) && ++j.divisoes >= ni(ctx, CORPO_JUNTO, "demo.divisoes")) {
                    j.divisoes = 0;
                    provou(j, s, CORPO_JUNTO, E_CORPO_JUNTO, agora);
                }
            }
            case LaranjaII.EV_CAIU -> {
                // o último duplo caiu pelo alvo: abre a janela do retorno
                if (forca == 0 && nivel == 1 && vale(ctx, j, RETORNO)) j.caiuEm = agora;
            }
            case LaranjaII.EV_CORO -> {
                // forca is compared against the demo.coro threshold, so one large enough chorus
                // event proves the node on its own.
                if (vale(ctx, j, UNISSONO) && forca >= ni(ctx, UNISSONO, "demo.coro")) provou(j, s, UNISSONO, E_UNISSONO, agora);
            }
            default -> {}
        }
    }

    @Override
    protected void passo(ContextoDivino ctx, LaranjaII.Estado s, Jogador j, long agora, long real, boolean segurando) {
        // Does nothing unless the player is holding and a fall is pending.
        if (!segurando || j.caiuEm <= 0) return;
        // Retorno: apertar na janela depois de perder o último duplo devolve um
        long em = j.caiuEm + ms(ctx, RETORNO, "esperaS");
        // Suppose ms gives 1000 for esperaS and 3000 for janelaS. A fall at 10000 then accepts a
        // press between 11000 and 14000.
        if (j.apertouEntre(em, em + ms(ctx, RETORNO, "janelaS"))) {
            j.caiuEm = 0;
            // The pending fall and partidoAte are cleared on any press inside the window. The
            // counter and the screen cue happen only when aoLado returns more than 0.
            s.partidoAte = 0;
            if (PortaLaranja.aoLado(ctx, s, agora) > 0) {
                contar(s, E_RETORNO);
                tela(ctx, RETORNO, 3);
            }
        } else if (agora > em + ms(ctx, RETORNO, "janelaS")) j.caiuEm = 0;
    }

    @Override
    protected String habilidade(ContextoDivino ctx, LaranjaII.Estado s, Jogador j, String id, int nivel, long agora) {
        return switch (id) {
            case PINCA -> {
                // os duplos vivos golpeiam juntos o alvo à frente
                if (s.duplos.isEmpty()) yield R_SEM_DUPLOS;
                double alcance = n(ctx, PINCA, "alcance");
                ContextoDivino.AlvoVisto alvo = ctx.alvoNaFrente(alcance, 60.0);
                if (alvo == null) yield R_SEM_ALVO;
                int acertos = 0;
                // Makes one golpear call per living double, each with the porDuplo share. The node
                // is proved only with at least two hits, and the screen cue is 3 with any hit and
                // 2 without.
                for (int i = 0; i < s.duplos.size(); i++) {
                    if (ctx.golpear(alvo.id(), n(ctx, PINCA, "porDuplo"), TipoGolpe.COMBO, ID_PINCA)) acertos++;
                }
                if (acertos >= 2) provou(j, s, PINCA, E_PINCA, agora);
                tela(ctx, PINCA, acertos > 0 ? 3 : 2);
                yield "";
            }
            case CERCO -> {
                // cerco: com dois duplos vivos, golpeia os oponentes em volta
                if (s.duplos.size() < 2) yield R_SEM_DUPLOS;
                // Takes at most 8 opponents within raio, and each one is struck for a fixed 0.3
                // that does not come from the table.
                List<ContextoDivino.AlvoVisto> perto = ctx.oponentesPerto(ctx.posicao(), n(ctx, CERCO, "raio"), 8);
                if (perto.isEmpty()) yield R_SEM_ALVO;
                int acertos = 0;
                for (ContextoDivino.AlvoVisto a : perto) {
                    if (ctx.golpear(a.id(), 0.3, TipoGolpe.COMBO, CERCO)) acertos++;
                }
                if (acertos >= ni(ctx, CERCO, "demo.acertos")) provou(j, s, CERCO, E_CERCO, agora);
                tela(ctx, CERCO, 3);
                yield "";
            }
            default -> "sem_mecanica";
        };
    }

    @Override
    protected void aoDesligar(Jogador j, String id) {
        // Clears only the progress of the node being turned off.
        if (RETORNO.equals(id)) j.caiuEm = 0;
        if (CORPO_JUNTO.equals(id)) j.divisoes = 0;
    }
}
