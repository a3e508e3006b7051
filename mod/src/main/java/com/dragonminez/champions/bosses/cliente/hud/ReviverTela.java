package com.dragonminez.champions.bosses.cliente.hud;

/**
 * A projecao de um ponto, ja no sistema da camera, na tela, e o que acontece quando ele cai fora: o ponto
 * e levado na direcao do centro ate a fronteira de uma caixa de margens, onde a seta senta.
 */
public final class ReviverTela {

    private ReviverTela() {}

    /** Margem das laterais da tela. */
    public static final int MARGEM_LADO = 26;
    /** Margem de cima, limitada a um terco da altura. */
    public static final int MARGEM_TOPO = 46;
    /** Margem de baixo, limitada a um terco da altura. */
    public static final int MARGEM_PE = 66;

    /**
     * @param naTela  o ponto caiu dentro da caixa de margens.
     * @param angulo  pra onde a seta aponta, no espaco de tela (dx pra direita, dy pra baixo); so conta fora
     *                da tela.
     */
    public record Ponto(float x, float y, boolean naTela, float angulo) {}

    /**
     * Projeta o ponto na tela de {@code gw} por {@code gh}.
     *
     * @param dx o ponto no sistema da camera (y pra cima, z pra frente); com {@code dz} nao positivo, o ponto
     *           esta atras da camera e vai direto para a borda
     */
    public static Ponto projetar(double dx, double dy, double dz, int gw, int gh) {
        double cx = gw / 2.0;
        double cy = gh / 2.0;
        double lado = MARGEM_LADO;
        double lx = gw - MARGEM_LADO;
        // Top and bottom margins are capped at a third of the height so they cannot cross; with gh
        // 120, ty is 40 and ly is 80.
        double ty = Math.min(MARGEM_TOPO, gh / 3.0);
        double ly = gh - Math.min(MARGEM_PE, gh / 3.0);

        // The 1e-3 floor keeps the divisions below away from a near-zero dz.
        if (dz > 1e-3) {
            // A frente da camera: dentro da caixa o ponto fica onde projetou, fora dela vai para a borda.
            double marcaX = (dx / dz * 0.5 + 0.5) * gw;
            double marcaY = (0.5 - dy / dz * 0.5) * gh;
            if (marcaX >= lado && marcaX <= lx && marcaY >= ty && marcaY <= ly)
                return new Ponto((float) marcaX, (float) marcaY, true, 0);
            return borda(marcaX - cx, marcaY - cy, cx, cy, lado, lx, ty, ly);
        }
        // Behind the camera only the direction of dx and dy matters, with abs(dz) floored to avoid
        // dividing by zero.
        double longe = Math.max(1e-3, Math.abs(dz));
        double ox = dx / longe * 0.5 * gw;
        double oy = -dy / longe * 0.5 * gh;
        // A point straight behind the camera has no direction, so it is sent to the bottom.
        if (Math.abs(ox) < 1e-3 && Math.abs(oy) < 1e-3) oy = 1;
        return borda(ox, oy, cx, cy, lado, lx, ty, ly);
    }

    /**
     * A fronteira na direcao dos offsets {@code ox oy}, partindo de {@code cx cy} e mantida na caixa de
     * {@code lado .. lx, ty .. ly}.
     */
    static Ponto borda(double ox, double oy, double cx, double cy, double lado, double lx, double ty, double ly) {
        double comp = Math.hypot(ox, oy);
        if (comp < 1e-9) { ox = 0; oy = 1; comp = 1; }
        double ux = ox / comp;
        double uy = oy / comp;
        // O menor escalar que pousa o ponto na fronteira da caixa.
        double t = Double.MAX_VALUE;
        // Each candidate is the distance from the centre to one side along the unit vector, and
        // the smallest is the first side hit. With a 400x300 screen and ux 1, t is 174, giving x
        // 374.
        if (ux > 1e-9)  t = Math.min(t, (lx - cx) / ux);
        if (ux < -1e-9) t = Math.min(t, (lado - cx) / ux);
        if (uy > 1e-9)  t = Math.min(t, (ly - cy) / uy);
        if (uy < -1e-9) t = Math.min(t, (ty - cy) / uy);
        // If no side is reachable, or the box lies behind the centre on a tiny screen, the point
        // stays at the centre.
        if (t == Double.MAX_VALUE || t < 0) t = 0;
        // The clamp keeps rounding from pushing the point past the box.
        double cxo = Math.max(lado, Math.min(lx, cx + ux * t));
        double cyo = Math.max(ty, Math.min(ly, cy + uy * t));
        // Angulo no espaco de tela, com y pra baixo.
        return new Ponto((float) cxo, (float) cyo, false, (float) Math.atan2(uy, ux));
    }

}
