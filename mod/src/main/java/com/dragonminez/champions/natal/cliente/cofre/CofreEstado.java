package com.dragonminez.champions.natal.cliente.cofre;

/**
 * Estado de apresentacao do cofre: os dias do calendario, a selecao e a cena.
 */
public final class CofreEstado {

    // ---- estados do calendario ----
    public static final int ABERTO = 0;
    public static final int HOJE = 1;
    public static final int ATRASADO = 2;
    public static final int ATRASADO_ESPERA = 3;
    public static final int TRANCADO = 4;

    /** Linha visual de um dia. */
    public static final class Dia {
        public int d;
        public int emb = 0;
        public int vis = 0;
        public int estado = TRANCADO;
        public boolean brilho;
        public long libera;
    }

    /**
     * There are 29 entries, the 28 calendar days and one extra, so dias[i] is day i + 1.
     */
    public final Dia[] dias = new Dia[29];
    public int hoje;
    public int total = 28;
    public int amanha;
    public double geloAmanha;
    public int selecionado;

    // ---- cena ----
    public double tempo;

    public CofreEstado() {
        for (int i = 0; i < 29; i++) {
            dias[i] = new Dia();
            dias[i].d = i + 1;
        }
        // The extra entry starts with vis and emb at 5. All the others start at 0.
        dias[28].vis = 5;
        dias[28].emb = 5;
    }

    // ---- raridades ----
    public static final int COMUM = 0;
    public static final int INCOMUM = 1;
    public static final int RARO = 2;
    public static final int EPICO = 3;
    public static final int LENDARIO = 4;
    public static final int ESPECIAL = 5;
    public static final String[] RARIDADES = {"comum", "incomum", "raro", "epico", "lendario", "especial"};
    /**
     * This array is indexed like RARIDADES, so both must keep the same six entries in the same
     * order.
     */
    public static final int[] COR_RARIDADE = {0xC9D6E2, 0x6FDC8C, 0x58B8FF, 0xB98CFF, 0xFFD76A, 0xFF9A4A};

    public static int raridade(String nome) {
        // An unknown or null name gives COMUM.
        for (int i = 0; i < RARIDADES.length; i++) if (RARIDADES[i].equals(nome)) return i;
        return COMUM;
    }

    public static int estado(String valor) {
        if (valor == null) return TRANCADO;
        return switch (valor) {
            case "aberto" -> ABERTO;
            case "hoje" -> HOJE;
            case "atrasado" -> ATRASADO;
            case "atrasado_espera" -> ATRASADO_ESPERA;
            // Unknown values give TRANCADO, the same as null.
            default -> TRANCADO;
        };
    }

    // ---- clima ----
    public int semana = 1;
    public String fase = "ABERTO";
    public boolean degelado;
    public boolean estrelaPartida = true;
    public double comunidade;
    public final boolean[] marcos = new boolean[4];

    /** Estagio do gelo de amanha, de 0 a 4. */
    public int estagioGelo() {
        // Example: 0.6 gives stage 2. Stage 4 starts at 0.999.
        if (geloAmanha >= 0.999) return 4;
        if (geloAmanha >= 0.85) return 3;
        if (geloAmanha >= 0.55) return 2;
        if (geloAmanha >= 0.25) return 1;
        return 0;
    }

    public double calor() {
        if (degelado) return 1.0;
        // Week is clamped to 1..4, giving 0, 1/3, 2/3 or 1, so the base heat is at most 0.75.
        // Example: week 3 with comunidade 0.4 gives 0.5 + 0.25 * 0.4 * 0.5 = 0.55.
        double sem = (Math.max(1, Math.min(4, semana)) - 1) / 3.0;
        double e = sem * 0.75;
        // These phases force 1.0, and then comunidade adds nothing.
        if ("NATAL".equals(fase) || "PRAZO_EXTRA".equals(fase)) e = 1.0;
        // A comunidade preenche no maximo um quarto da lacuna restante.
        e += 0.25 * comunidade * (1.0 - e);
        return Math.min(1.0, e);
    }

    /** Chave que muda quando muda o estado do clima. */
    public String chaveParada() {
        return semana + "|" + fase + "|" + degelado + "|" + estrelaPartida + "|"
                + Math.round(comunidade * 20.0) + "|" + marcos[0] + marcos[1] + marcos[2] + marcos[3];
    }

    /** Chave que muda quando muda a selecao ou o estado de algum presente. */
    public String chavePresentes() {
        StringBuilder sb = new StringBuilder().append(hoje).append('|').append(amanha).append('|')
                .append(selecionado).append('|').append(rei).append('|');
        for (Dia dia : dias) {
            // The key covers all 29 entries, including the extra one.
            sb.append(dia.estado).append(dia.emb).append(dia.brilho ? 'b' : '.');
        }
        return sb.toString();
    }

    /** Dia selecionado ou, sem selecao, o de hoje se ainda estiver para abrir; 0 se nenhum. */
    public int noPedestal() {
        // A selection wins no matter what state its day is in.
        if (selecionado > 0) return selecionado;
        // hoje outside 1..28 gives 0, so the extra entry is never chosen through hoje.
        return hoje > 0 && hoje <= 28 && dias[hoje - 1].estado == HOJE ? hoje : 0;
    }

    // ---- selecao ----
    /** Indice do presente sob o mouse. */
    public int sobMouse;
    public double giro;
    public double giroX;
    public double chacoalha;

    // ---- a vitrine ----
    public boolean rei;

    /** Abertura da porta; negativo = ainda nao se abriu. */
    public double abrirT = -1.0;
    public double olhosRei;
    public String vitrine;
    /** -1 = sem estilhaco. */
    public double estilhaco = -1;
}
