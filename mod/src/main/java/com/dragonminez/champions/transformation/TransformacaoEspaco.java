/*
 * Decides whether a server player has room to play a transformation cutscene. requisito combines
 * the scene family, the target form's scale and the server's gameplay multipliers into a Requisito
 * of distances. motivo checks the player against that Requisito and returns a short reason text
 * when space is lacking, or null when there is room. Its checks run in order: riding, water, lava,
 * a collision box around the body, a ray up from the head, then horizontal rays from the eyes.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TransformacaoEspaco {

    public static final double RAIO = 1.5;
    public static final double ALTURA = 3.5;

    public static final double TETO = 2.5;

    public static final double ALCANCE = 3.5;

    static final double BASE_DA_CAIXA = 1.05;

    public static final int DIRECOES = 8;

    public static final int LIVRES_MIN = 5;

    static final double ESCALA_NORMAL = 0.9375;

    static final double ESCALA_MAX = 2.5;

    public record Fator(double raio, double altura) {}

    /**
     * Keyed by the scene name before '@' (see familia); raio scales radius and reach, and altura
     * scales height and ceiling. Unlisted scenes use 1.0 for both.
     */
    public static final Map<String, Fator> GRANDES = Map.of(
            "ssj3",                  new Fator(1.6, 1.3),
            "instinto_superior",     new Fator(1.5, 1.5),
            "instinto_superior_sinal", new Fator(1.3, 1.5),
            "divina",                new Fator(1.2, 1.3),
            "divina_blue",           new Fator(1.2, 1.3),
            "gigante",               new Fator(1.3, 1.8),
            "namek_gigante",         new Fator(1.3, 1.8)
    );

    /**
     * checaLados and checaAltura are false when the matching server multiplier is zero or below.
     */
    public record Requisito(double raio, double altura, double teto, double alcance,
                            boolean checaLados, boolean checaAltura) {

        public boolean desligado() {
            return !checaLados && !checaAltura;
        }
    }

    private TransformacaoEspaco() {
    }

    /**
     * For example, "ssj3@x" gives "ssj3"; a name without '@' is returned whole and null gives "".
     */
    static String familia(@Nullable String cena) {
        if (cena == null) return "";
        int arroba = cena.indexOf('@');
        return arroba < 0 ? cena : cena.substring(0, arroba);
    }

    /**
     * If the config read throws, both multipliers stay 1.0. Example: "ssj3", no alvo and
     * multipliers of 1 give raio 2.4, altura 4.55, teto 3.25 and alcance 5.6.
     */
    public static Requisito requisito(@Nullable String cena, @Nullable FormConfig.FormData alvo) {
        double mr = 1.0, ma = 1.0;
        try {
            GeneralServerConfig.GameplayConfig jogo = ConfigManager.getServerConfig().getGameplay();
            if (jogo != null) {
                mr = jogo.getTransformationCutsceneSpaceRadius();
                ma = jogo.getTransformationCutsceneSpaceHeight();
            }
        } catch (RuntimeException ignored) {
        }

        Fator f = GRANDES.getOrDefault(familia(cena), new Fator(1.0, 1.0));
        // Target scale relative to ESCALA_NORMAL, clamped to [1, ESCALA_MAX]; escalaMax 1.875
        // gives 2.0. Radius and reach then grow by half the excess (factor 1.5), while heights
        // grow by the full 2.0.
        double escala = (alvo == null) ? 1.0 : Mth.m_14008_(
                TransformacaoCatalogo.escalaMax(alvo) / ESCALA_NORMAL, 1.0, ESCALA_MAX);
        // Keeps the distances finite if the scale computation yields NaN or infinity.
        if (!Double.isFinite(escala)) escala = 1.0;

        double raio = RAIO * f.raio() * mr * (1.0 + (escala - 1.0) * 0.5);
        double altura = ALTURA * f.altura() * ma * escala;
        double teto = TETO * f.altura() * ma * escala;
        double alcance = ALCANCE * f.raio() * mr * (1.0 + (escala - 1.0) * 0.5);

        return new Requisito(raio, altura, teto, alcance, mr > 0.0, ma > 0.0);
    }

    @Nullable
    public static String motivo(ServerPlayer p, @Nullable String cena, @Nullable FormConfig.FormData alvo) {
        if (p == null) return "fora do jogo";
        Requisito r = requisito(cena, alvo);
        // When both checks are disabled, returns null before the riding, water and lava tests, so
        // even a mounted player passes.
        if (r.desligado()) return null;
        try {

            if (p.m_20159_()) return "montado";
            if (p.m_20072_()) return "na água";
            if (p.m_20077_()) return "na lava";

            ServerLevel nivel = p.m_284548_();
            Vec3 pes = p.m_20182_();

            // Half-width of the box is the player's half-width plus 0.05, or the required radius
            // if that is larger and the sides are checked.
            double meio = Math.max(p.m_20205_() / 2.0 + 0.05, r.checaLados() ? r.raio() : 0.0);
            double topo = r.checaAltura() ? Math.max(r.altura(), p.m_20206_() + 0.2) : p.m_20206_() + 0.2;
            // The box starts BASE_DA_CAIXA above the feet, so the floor and low blocks do not
            // count; it is skipped when the top does not reach that base.
            if (topo > BASE_DA_CAIXA) {
                AABB caixa = new AABB(pes.f_82479_ - meio, pes.f_82480_ + BASE_DA_CAIXA, pes.f_82481_ - meio,
                        pes.f_82479_ + meio, pes.f_82480_ + topo, pes.f_82481_ + meio);
                if (!nivel.m_45756_(p, caixa)) return "sem espaço em volta";
            }

            if (r.checaAltura() && r.teto() > 0.0) {
                Vec3 cabeca = pes.m_82520_(0.0, p.m_20206_(), 0.0);
                if (livre(nivel, p, cabeca, cabeca.m_82520_(0.0, r.teto(), 0.0)) < 1) {
                    return "sem teto";
                }
            }

            // Needs LIVRES_MIN clear rays out of DIRECOES and stops once enough are found. With 4
            // of 8 directions clear, the result is "fechado dos lados".
            if (r.checaLados() && r.alcance() > 0.0) {
                Vec3 olho = p.m_146892_();
                int livres = 0;
                for (int i = 0; i < DIRECOES; i++) {
                    double a = i * (Math.PI * 2.0 / DIRECOES);
                    Vec3 fim = olho.m_82520_(Math.cos(a) * r.alcance(), 0.0, Math.sin(a) * r.alcance());
                    if (livre(nivel, p, olho, fim) >= 1) livres++;

                    if (livres >= LIVRES_MIN) break;
                }
                if (livres < LIVRES_MIN) return "fechado dos lados";
            }
            return null;
        } catch (RuntimeException erro) {

            return "sem espaço (erro: " + erro.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Returns 1 when the ray meets no block collider (fluids are ignored), else 0.
     */
    private static int livre(ServerLevel nivel, ServerPlayer p, Vec3 de, Vec3 ate) {
        HitResult hit = nivel.m_45547_(new ClipContext(de, ate,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_6662_() == HitResult.Type.MISS ? 1 : 0;
    }
}
