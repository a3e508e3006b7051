/*
 * Pure helpers that classify what the client observes into Angel kit signals, without touching
 * game state. som matches specific player-category sound ids played at the kit's volume and pitch.
 * ehPasso and sozinho judge movement from 3-element position arrays. daBarra and promocaoAnjo
 * match message keys, and ladoDeslize picks a sideways direction from yaw.
 */
package com.dragonminez.champions.caminho.visual.anjo;

public final class AnjoSinais {

    private AnjoSinais() {
    }

    public static final float VOL_KIT = 0.8f;
    public static final float TOM_KIT = 1.2f;

    public enum Tipo {PASSO, INSTINTO, REBOBINAR}

    public enum Som {TELEPORTE, GUARDA, SENTENCA, VITORIA_PROVA}

    public static Som som(String id, String categoria, float vol, float tom) {
        if (id == null || !"players".equalsIgnoreCase(categoria)) return null;
        // kit uses the 0.8/1.2 pair for three sounds; the amethyst case checks its own 1.0/1.2
        // pair.
        boolean kit = perto(vol, VOL_KIT) && perto(tom, TOM_KIT);
        switch (id) {
            case "minecraft:entity.enderman.teleport":
                return kit ? Som.TELEPORTE : null;
            case "minecraft:block.beacon.activate":
                return kit ? Som.GUARDA : null;
            case "minecraft:block.anvil.land":
                return kit ? Som.SENTENCA : null;
            case "minecraft:block.amethyst_block.resonate":
                return perto(vol, 1.0f) && perto(tom, 1.2f) ? Som.VITORIA_PROVA : null;
            default:
                return null;
        }
    }

    // A negative value means "unknown" and always matches.
    static boolean perto(float v, float alvo) {
        // Tolerance is 0.06: against 1.2, a pitch of 1.25 matches but 1.27 does not.
        return v < 0 || Math.abs(v - alvo) <= 0.06f;
    }

    /**
     * Two samples at most 2 ticks apart, in either order, whose distance lies in 0.9–11.5 count as
     * a step.
     */
    public static boolean ehPasso(double[] a, double[] b, long tiqueA, long tiqueB) {
        double d = dist(a, b);
        return Math.abs(tiqueB - tiqueA) <= 2 && d >= 0.9 && d <= 11.5;
    }

    public static Tipo sozinho(double[] som, double[] saltoAntes) {
        // A jump sample at least 1.5 away from the sound position means REBOBINAR; no jump sample,
        // or a closer one, means INSTINTO.
        if (saltoAntes != null && dist(saltoAntes, som) >= 1.5) return Tipo.REBOBINAR;
        return Tipo.INSTINTO;
    }

    public static Tipo daBarra(String chave) {
        if (chave == null) return null;
        switch (chave) {
            case "caminho.kits.passo.usou":
                return Tipo.PASSO;
            case "caminho.kits.instinto.anulou":
                return Tipo.INSTINTO;
            case "caminho.kits.rebobinar.voltou":
                return Tipo.REBOBINAR;
            default:
                return null;
        }
    }

    public static boolean promocaoAnjo(String chave, String chaveCaminho) {
        return "mundo.caminho.anuncio.candidato".equals(chave)
                && "mundo.caminho.anjo".equals(chaveCaminho);
    }

    /**
     * Horizontal unit vector from yaw, flipped for odd entity ids: yaw 0 gives (1, 0) for id 4 and
     * (-1, 0) for id 5.
     */
    public static double[] ladoDeslize(float yawGraus, int entidade) {
        double y = Math.toRadians(yawGraus);
        double s = (entidade & 1) == 0 ? 1.0 : -1.0;
        return new double[]{Math.cos(y) * s, Math.sin(y) * s};
    }

    /**
     * Both arrays need at least three elements.
     */
    public static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
