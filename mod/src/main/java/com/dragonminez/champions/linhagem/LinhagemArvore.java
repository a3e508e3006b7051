package com.dragonminez.champions.linhagem;

/**
 * Regras puras da arvore: 4 caminhos de 5 nos (20 no total), guardados como bitmask.
 * A posicao 0 e a raiz do caminho; 1 e 2 dependem dela; 3 depende de 1 ou 2; 4 depende de 3.
 */
public final class LinhagemArvore {
    private LinhagemArvore() { }

    /** Custo por posicao do no no caminho. */
    public static final int[] CUSTO = {1, 1, 1, 1, 3};

    public static final int ATIVA = 0;
    public static final int DISPONIVEL = 1;
    /** Requisitos cumpridos, mas os pontos livres nao bastam. */
    public static final int PONTOS = 2;
    public static final int BLOQUEADA = 3;

    /**
     * The low 20 bits are set, one bit per node from 0 to 19.
     */
    public static final long TODOS = (1L << 20) - 1;

    public static boolean tem(long desbloqueadas, int no) {
        return no >= 0 && no < 20 && ((desbloqueadas >>> no) & 1L) != 0;
    }

    /** Regra pura do grafo, sem custo. */
    public static boolean requisitos(long desbloqueadas, int no) {
        // Out-of-range nodes have no requirements and can never be unlocked.
        if (no < 0 || no >= 20) return false;
        int base = LinhagemIds.caminho(no) * 5;
        switch (LinhagemIds.posicao(no)) {
            case 0: return true;
            case 1:
            case 2: return tem(desbloqueadas, base);
            case 3: return tem(desbloqueadas, base + 1) || tem(desbloqueadas, base + 2);
            default: return tem(desbloqueadas, base + 3);
        }
    }

    public static int custo(int no) {
        // MAX_VALUE for a node outside the tree means no point total can pay for it.
        return no < 0 || no >= 20 ? Integer.MAX_VALUE : CUSTO[LinhagemIds.posicao(no)];
    }

    public static int gasto(long desbloqueadas) {
        int soma = 0;
        for (int no = 0; no < 20; no++) {
            if (tem(desbloqueadas, no)) soma += CUSTO[LinhagemIds.posicao(no)];
        }
        return soma;
    }

    public static int keystones(long desbloqueadas) {
        int n = 0;
        for (int c = 0; c < 4; c++) {
            if (tem(desbloqueadas, LinhagemIds.no(c, 4))) n++;
        }
        return n;
    }

    public static boolean podeDesbloquear(long desbloqueadas, int no, int pontosLivres) {
        // All three checks must pass: the node is not yet owned, its parent rule holds, and the
        // free points cover its cost.
        return no >= 0 && no < 20 && !tem(desbloqueadas, no)
                && requisitos(desbloqueadas, no)
                && pontosLivres >= CUSTO[LinhagemIds.posicao(no)];
    }

    public static int estado(long desbloqueadas, int no, int total) {
        // The node is not range-checked here. An out-of-range node fails requisitos and is
        // reported as BLOQUEADA.
        if (tem(desbloqueadas, no)) return ATIVA;
        if (!requisitos(desbloqueadas, no)) return BLOQUEADA;
        // Free points are total minus spent. Example: total 5 with 4 spent leaves 1, so a keystone
        // costing 3 is PONTOS.
        return total - gasto(desbloqueadas) >= custo(no) ? DISPONIVEL : PONTOS;
    }

    /**
     * Bitmask valida: nenhum bit fora da arvore e nenhum filho sem pai.
     */
    public static boolean valida(long desbloqueadas) {
        // Bits above 19 make the mask invalid before the graph is checked.
        if ((desbloqueadas & ~TODOS) != 0) return false;
        for (int no = 0; no < 20; no++) {
            // Any one owned node whose parent rule fails rejects the whole mask.
            if (tem(desbloqueadas, no) && !requisitos(desbloqueadas, no)) return false;
        }
        return true;
    }
}
