package com.dragonminez.champions.armas.logica;

/**
 * Cadencia das animacoes: calcula por quanto tempo um lutador pode seguir sem
 * evento agendado e decide quem segue ativo numa troca.
 */
public final class ArmasCadencia {
    /** Aberta: sem limite conhecido para travar este lutador. */
    public static final double ABERTA = Double.POSITIVE_INFINITY;

    private ArmasCadencia() { }

    /** Horizonte seguro deste lutador em ms, ou 0 se agora mesmo algo pode
     * mudar. {@link #ABERTA} quando o fim depende de entrada ou e desconhecido. */
    public static double travaMs(Lutador L) {
        // A missing or absent fighter gets 0, so nothing is held back for it.
        if (L == null || L.ausente) return 0;
        // A running scene keeps the fighter open whatever its state.
        if (L.cena != null) return ABERTA;
        // A negative parada counts as 0, so it never shortens the horizon.
        double parada = Math.max(0, L.parada);
        switch (L.estado) {
            case K.EST.GUARDA:
            case K.EST.DASH:
            case K.EST.AGUARDAR:
                return 0;
            case K.EST.GOLPE: {
                Passo p = L.passo; if (p == null) return 0;
                if (L.carregando) return ABERTA; // esperando o usuario soltar
                // Ate o proximo instante relevante do passo, limitado pela duracao.
                double alvo = Math.min(p.duracao,
                    ArmasLogica.ritmoSegura(p) ? p.ritmo0 : ArmasLogica.proximoDoAtaque(L, p));
                // Already at or past the target, so something can change right now.
                if (L.t >= alvo) return 0;
                // A speed that is zero, negative or NaN falls back to 1, so the division below
                // stays finite.
                double v = p.vel * L.velMult; if (!(v > 0) || Double.isNaN(v)) v = 1;
                // Se o passo cruza o ponto de segurar, soma a espera restante ate segurarAte.
                double aviso = (L.segurarAte >= 0 && p.segurar >= 0 && L.t <= p.segurar && alvo > p.segurar)
                    ? Math.max(0, L.segurarAte - L.relogio) : 0;
                // With parada 20, no aviso, alvo 300, t 100 and v 2, this gives 20 + 200 / 2 = 120
                // ms.
                return parada + aviso + (alvo - L.t) / v; }
            case K.EST.CARGA:
            case K.EST.FINAL:
            case K.EST.FINALIZADO:
                return ABERTA;
            case K.EST.DESVIO:
                // A negative desvioEmenda, or a clip already past it, leaves nothing to wait for.
                if (L.desvioEmenda < 0 || L.vis.t >= L.desvioEmenda) return 0;
                double v = L.vis.vel > 0 ? L.vis.vel : 1;
                return parada + (L.desvioEmenda - L.vis.t) / v;
            default: {
                // Sem durEstado o proximo evento do estado e desconhecido.
                if (!(L.durEstado > 0)) return ABERTA;
                // Clamped at 0 when tEstado has already passed durEstado.
                return parada + Math.max(0, L.durEstado - L.tEstado); }
        }
    }

    /** Este lutador segue ativo durante uma troca. */
    public static boolean segueAtivoNaTroca(Lutador L) {
        if (L == null) return false;
        if (L.cena != null) return true;
        switch (L.estado) {
            case K.EST.GOLPE: case K.EST.DESVIO: case K.EST.APARADO: case K.EST.ATORDOADO:
            case K.EST.BLOQUEIO: case K.EST.PARRY_VAZIO: case K.EST.FINAL: case K.EST.ZANZOKEN:
                return true;
            default: return false;
        }
    }

    /** Larga as intencoes de ataque na troca. */
    public static void largarNaTroca(Mundo M, Lutador L) {
        if (L == null) return;
        Lutador.Entrada I = L.ent;
        // Only attack intents are cleared here; movement and guard input stay as they are.
        I.ataque = false; I.segura = false; I.soltouAtaque = false; I.finaliza = false;
        if (L.bufCmd == K.CMD.ATAQUE) L.bufCmd = K.CMD.NADA;
        L.segurandoAtaque = false; L.ataqueAdiado = false;
        // Uma carga em andamento volta para a guarda.
        if (L.estado == K.EST.CARGA && L.cena == null) ArmasLogica.entrarGuarda(M, L);
    }
}
