package com.dragonminez.champions.divino.patamar2;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.Locale;

/// Catálogo dos ganchos genéricos que uma habilidade pode declarar como efeito.
///
/// Cada gancho tem uma direção (ENTRADA ou SAÍDA), um teto de valor por lado (PvE e PvP) e um teto
/// de duração por lado.
public enum GanchoII {

    // Entrada: com teto zero o valor passa sem corte.
    EMENDA(Direcao.ENTRADA, 0, 0, 0, 0),
    FINTA(Direcao.ENTRADA, 0, 0, 0, 0),
    REACAO_ALVO(Direcao.ENTRADA, 0, 0, 0, 0),

    // Saída: com teto zero o valor vira zero.
    INVOCAR_DUPLO(Direcao.SAIDA, 2, 2, 20000, 20000),
    /**
     * With both duration caps at zero, prenderMs only keeps the duration from going negative.
     */
    PROJETIL(Direcao.SAIDA, 6, 6, 0, 0),
    LACO(Direcao.SAIDA, 1, 1, 10000, 10000),
    ZONA(Direcao.SAIDA, 4, 4, 18000, 18000),

    /**
     * The PvP value cap is zero and the direction is SAIDA, so prender gives 0 in PvP. ATENCAO
     * behaves the same way.
     */
    FORMA_DO_ALVO(Direcao.SAIDA, 1, 0, 3000, 0),

    TECNICA_USADA(Direcao.ENTRADA, 0, 0, 0, 0),

    RECARGA_ALVO(Direcao.SAIDA, 1, 1, 3000, 1500),

    ATENCAO(Direcao.SAIDA, 12, 0, 5000, 0),
    MOVER_DONO(Direcao.SAIDA, 14, 8, 0, 0),
    PROJETIL_INIMIGO(Direcao.SAIDA, 40, 40, 0, 0),

    /**
     * This is an ENTRADA hook with a nonzero cap, so values are still cut to 6. Only a zero cap
     * lets ENTRADA pass unchanged. There is no duration cap in PvE and 10000 ms in PvP.
     */
    INTERCEPTAR(Direcao.ENTRADA, 6, 6, 0, 10000),

    EMPRESTAR_GRACA(Direcao.SAIDA, 1, 1, 10000, 6000);

    public enum Direcao {
        ENTRADA, SAIDA
    }

    /// Fonte externa de tetos: recebe o gancho e o teto cravado e devolve o teto a usar.
    public interface FonteTetos {
        int teto(GanchoII gancho, int cravada);
    }

    public static final int DUPLOS_MAX = 3;

    /// Duração máxima dos duplos.
    public static final int DUPLOS_MS_MAX = 30000;
    /// Teto máximo aceito da fonte para MOVER_DONO.
    public static final int MOVER_DONO_MAX = 20;

    public final Direcao direcao;
    /// Teto do valor em PvE.
    public final int tetoPve;
    /// Teto do valor em PvP.
    public final int tetoPvp;
    /// Teto da duração em PvE; zero deixa a duração sem teto.
    public final int tetoMsPve;
    /// Teto da duração em PvP; zero deixa a duração sem teto.
    public final int tetoMsPvp;

    /**
     * The field is volatile so that an install on one thread is seen by readers. teto reads it
     * once into a local, so a concurrent swap cannot land between the null check and the call.
     */
    private static volatile FonteTetos fonte = null;

    private GanchoII(Direcao direcao, int tetoPve, int tetoPvp, int tetoMsPve, int tetoMsPvp) {
        this.direcao = direcao;
        this.tetoPve = tetoPve;
        this.tetoPvp = tetoPvp;
        this.tetoMsPve = tetoMsPve;
        this.tetoMsPvp = tetoMsPvp;
    }

    /// Instala a fonte de tetos; null volta para os tetos cravados.
    public static void instalarTetos(FonteTetos nova) {
        GanchoII.fonte = nova;
    }

    /// O teto do valor no lado pedido. Com fonte instalada, só MOVER_DONO em PvE passa por ela,
    /// preso entre 0 e [#MOVER_DONO_MAX].
    public int teto(boolean pvp) {
        int cravado = pvp ? tetoPvp : tetoPve;
        FonteTetos resolvedor = fonte;
        if (resolvedor == null) return cravado;
        // The source result is clamped to 0..20: 50 becomes 20 and -3 becomes 0. PvP and every
        // other hook ignore the source.
        if (this == MOVER_DONO && !pvp) return Math.max(0, Math.min(MOVER_DONO_MAX, resolvedor.teto(this, cravado)));
        return cravado;
    }

    /// Teto de duração no lado pedido.
    public int tetoMs(boolean pvp) {
        return pvp ? tetoMsPvp : tetoMsPve;
    }

    /// Id minúsculo do gancho.
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /// Chave de config do gancho.
    public String chave() {
        return "ganchos." + id();
    }

    /// O gancho de mesmo nome em ContextoDivino.Gancho.
    public ContextoDivino.Gancho gancho() {
        // valueOf throws IllegalArgumentException if ContextoDivino.Gancho has no constant with
        // the same name, so the two enums must keep matching names.
        return ContextoDivino.Gancho.valueOf(name());
    }

    /// `false` só para ATENCAO.
    public boolean noPvp() {
        return this != ATENCAO;
    }

    /// Prende o valor pedido no teto do lado. Com teto zero, ENTRADA passa intacta e SAÍDA vira zero.
    public double prender(double dano, boolean pvp) {
        int teto = teto(pvp);
        // A zero or negative cap makes ENTRADA return dano unchanged, even when it is negative.
        // SAIDA returns 0.
        if (teto <= 0) return direcao == Direcao.ENTRADA ? dano : 0;
        // For example, ZONA in PvE: 7.5 becomes 4 and -1 becomes 0.
        return Math.max(0, Math.min(teto, dano));
    }

    /// Prende a duração pedida no teto do lado. Com teto zero só impede valor negativo.
    public long prenderMs(long pedidoMs, boolean pvp) {
        int teto = tetoMs(pvp);
        if (teto <= 0) return Math.max(0, pedidoMs);
        return Math.max(0, Math.min(teto, pedidoMs));
    }

    /// Busca pelo id, sem caixa e sem espaços nas pontas. `null` se não existe.
    public static GanchoII porId(String id) {
        if (id == null) return null;
        // " Mover_Dono " matches MOVER_DONO. Lowercasing uses Locale.ROOT, so the match does not
        // depend on the default locale.
        for (GanchoII g : values()) if (g.id().equals(id.trim().toLowerCase(Locale.ROOT))) return g;
        return null;
    }

}
