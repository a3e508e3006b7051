package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.servidor.api.DivergenciaAjustes;

import java.util.ArrayList;
import java.util.List;

/**
 * Regras puras da ficha: progressão, vidas, liberação de rotas,
 * custos e vestígios. Os parâmetros vêm do {@code Geral}.
 */
public final class Contas {

    private Contas() {
    }

    /**
     * Nível do Laboratório pelos limiares de XP: cada limiar atingido
     * dá o nível seguinte, entre 1 e 10.
     */
    public static int nivelLab(int xp, int[] limiares) {
        // The loop does not stop at the first miss; the highest index met wins. With {0,100,300}
        // and xp 150 the level is 2. An empty array gives 1, and the result is clamped to 1..10.
        int nivel = 1;
        for (int i = 0; i < limiares.length; i++) {
            if (xp >= limiares[i]) {
                nivel = i + 1;
            }
        }
        return Math.max(1, Math.min(10, nivel));
    }

    /** XP do próximo nível, ou {@code -1} no nível máximo. */
    public static int proximoNivelXp(int nivel, int[] limiares) {
        // nivel is 1-based, so limiares[nivel] is the threshold for the next level. With
        // {0,100,300}, nivel 2 gives 300 and nivel 3 gives -1.
        if (nivel >= limiares.length) {
            return -1;
        }
        return limiares[nivel];
    }

    /**
     * Vidas: {@code vidas} base, com +1 a partir de {@code vidaExtraNivel}
     * no Laboratório, até {@code vidasMax}. Ajustes com vidas fixas mandam.
     */
    public static int vidas(int nivelLab, RealidadesConfig.Geral g, DivergenciaAjustes ajustes) {
        // Fixed lives skip both the bonus and the vidasMax cap.
        if (ajustes != null && ajustes.vidasFixas() > 0) {
            return ajustes.vidasFixas();
        }
        int v = g.vidas;
        if (nivelLab >= g.vidaExtraNivel) {
            v += 1;
        }
        // The result is never below 1, even if vidasMax is lower. With vidas 3 and vidaExtraNivel
        // reached, it is 4, then capped by vidasMax.
        return Math.max(1, Math.min(g.vidasMax, v));
    }

    /**
     * Rota liberada = aberta no {@code Geral} e com um gate cumprido
     * (Rift, um final na rota indicada, ou número de rotas com final).
     * Gates com valor {@code <= 0} ficam desligados.
     */
    public static boolean liberada(Rota rota, Ficha ficha, int rift, RealidadesConfig.Geral g) {
        RealidadesConfig.Liberacao l = g.liberacao.get(rota.chave());
        if (l == null || !l.aberta) {
            return false;
        }
        // Any one gate is enough; they are checked in order.
        if (l.rift > 0 && rift >= l.rift) {
            return true;
        }
        if (!l.fin().isEmpty() && ficha.finais(l.fin()) > 0) {
            return true;
        }
        return l.finais > 0 && ficha.rotasComFinal() >= l.finais;
    }

    /** Se a rota está aberta no {@code Geral}. */
    public static boolean aberta(Rota rota, RealidadesConfig.Geral g) {
        RealidadesConfig.Liberacao l = g.liberacao.get(rota.chave());
        return l != null && l.aberta;
    }

    /** Verdadeiro enquanto nenhum gate de liberação vale sem o Rift. */
    public static boolean precisaRift(Rota rota, Ficha ficha, RealidadesConfig.Geral g) {
        // A rift of -1 never meets a positive rift gate, so only final-based gates count here. A
        // closed route also returns true.
        return !liberada(rota, ficha, -1, g);
    }

    /** As rotas sem final que ainda faltam, na ordem. */
    public static List<String> faltamVerdadeiro(Ficha ficha) {
        List<String> faltam = new ArrayList<>();
        for (Rota r : Rota.TRES) {
            if (ficha.finais(r.chave()) == 0) {
                faltam.add(r.chave());
            }
        }
        return faltam;
    }

    /** Portão do atalho: nível do Laboratório e finais na rota. */
    public static boolean atalhoPermitido(Rota rota, Ficha ficha, RealidadesConfig.Geral g) {
        return rota.temRealidades()
                && ficha.lab.nivel >= g.laboratorio.atalhoNivel
                && ficha.finais(rota.chave()) >= g.laboratorio.atalhoFinais;
    }

    /** Custo da entrada, {@code -1} quando indisponível. */
    public static int custo(String realidadeId, boolean atalho, RealidadesConfig.Geral g) {
        int base = g.custo.de(realidadeId);
        if (base < 0) {
            return -1;
        }
        // The cost rounds up: base 10 with fator 0.55 gives 5.5, which becomes 6.
        return atalho ? (int) Math.ceil(base * g.custo.atalhoFator) : base;
    }

    /** Vestígios numa realidade, com os fatores das variantes. */
    public static int vestigiosRealidade(String realidadeId, boolean instavel, boolean somente, RealidadesConfig.Geral g) {
        double v = g.vestigios.realidade.de(realidadeId);
        if (instavel) {
            v *= g.vestigios.instavelFator;
        }
        if (somente) {
            v *= g.vestigios.divergenciaFator;
        }
        // Factors multiply, then the value rounds half up. Base 10 × 1.5 × 0.5 = 7.5, which
        // becomes 8.
        return (int) Math.round(v);
    }

    /** Vestígios no final de uma rota. */
    public static int vestigiosFinal(String chaveRota, boolean somente, RealidadesConfig.Geral g) {
        double v = g.vestigios.fin.de(chaveRota);
        if (somente) {
            v *= g.vestigios.divergenciaFator;
        }
        return (int) Math.round(v);
    }

    /** Vestígios extras, reduzidos pelo fator de divergência. */
    public static int vestigiosExtra(int base, boolean somente, RealidadesConfig.Geral g) {
        // A negative base counts as 0.
        return (int) Math.round(Math.max(0, base)
                * (somente ? g.vestigios.divergenciaFator : 1.0));
    }

    /** Vestígios pela primeira vitória. */
    public static int primeiraVitoria(String tipo, boolean errante, RealidadesConfig.Geral g) {
        RealidadesConfig.Primeira p = g.vestigios.primeira;
        // errante overrides the type; unknown types give 0.
        if (errante) {
            return p.errante;
        }
        return switch (tipo) {
            case "maquina" -> p.maquina;
            case "poder" -> p.poder;
            case "magia" -> p.magia;
            default -> 0;
        };
    }

    /** Estrelas, limitadas entre zero e três. */
    public static int nota(int estrelas) {
        return Math.min(3, Math.max(0, estrelas));
    }
}
