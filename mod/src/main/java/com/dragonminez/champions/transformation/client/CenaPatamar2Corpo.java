package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.visual.cena.CenaPatamar2Catalogo;
import com.dragonminez.champions.divino.visual.cena.CenasPatamar2;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.dragonminez.champions.transformation.motor.TfCenaII;
import com.dragonminez.champions.transformation.motor.TransformacaoInterprete;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.world.entity.Entity;

/**
 * O que uma cena do Patamar 2 muda no corpo e em volta dele: cor do cabelo, peças acesas,
 * paleta no degrau, luz da plateia e tingimento do céu.
 */
public final class CenaPatamar2Corpo {

    /**
     * Static helpers only; never instantiated.
     */
    private CenaPatamar2Corpo() {}

    /** O JSON da cena em execução, se for do Patamar 2 e o motor for o interpretador; senão null. */
    private static JsonObject cena(String raca) {
        // Null unless the id is a Patamar 2 scene and the running engine is the interpreter.
        if (!CenasPatamar2.eh(raca)
                || !(TransformacaoCenas.atual() instanceof TransformacaoInterprete interp)) return null;
        return interp.cena(raca);
    }

    // ── Cor de cabelo ─────────────────────────────────────────────────────────

    /** Canal {@code morph.cabeloCor} da cena, até 1; -1 quando não há cena ou canal. */
    public static float corDoCabelo(Entity entity, float partialTick) {
        try {
            TransformacaoClient.Sessao s = TransformacaoClient.sessao(entity);
            // A revealed session no longer drives hair colour.
            if (s == null || s.revelado()) return -1f;
            JsonObject json = cena(s.cena);
            if (json == null) return -1f;
            double canal = TfCenaII.canal(json, "morph", "cabeloCor", s.t(partialTick),
                    s.ctx(entity, partialTick), -1.0);
            // A negative result means the channel is absent. Only the top is clamped, so results
            // lie in 0..1.
            if (canal < 0) return -1f;
            return (float) Math.min(1.0, canal);
        } catch (RuntimeException | LinkageError e) {
            return -1f;
        }
    }

    // ── Peças ─────────────────────────────────────────────────────────────────

    /**
     * {@code degrau} vem do {@code grau} da cena (até 3), {@code n} de {@code pecas.valores}
     * (-1 = sem canal) e {@code max} de {@code pecas.max}.
     */
    public record Pecas(int degrau, int n, int max) {
        /** Os valores das peças nesta cena; sem canal, os recebidos. */
        public int[] valores(int[] valores) {
            // With no channel, the same array that was passed in is returned.
            return n < 0 ? valores : TfCenaII.pecas(valores, n, max, degrau);
        }
    }

    /** As peças da cena do corpo (ou dublê), ou null se ela não define grau nem peças. */
    public static Pecas pecas(Entity entity, float partialTick) {
        try {
            TransformacaoClient.Sessao cena = TransformacaoClient.sessaoDoCorpoOuDuble(entity);
            // An ended session is treated like no scene.
            JsonObject json = cena == null || cena.encerrada ? null : cena(cena.cena);
            if (json == null) return null;
            int degrau = json.has("grau") ? json.get("grau").getAsInt() : -1;
            double indice = TfCenaII.degrau(json, "pecas", "valores", cena.t(partialTick), cena.ctx(entity, partialTick));
            // `!(indice >= 0)` is also true for NaN, so a NaN channel counts as absent. Null is
            // returned only when grau and the channel are both missing.
            if (degrau < 0 && !(indice >= 0)) return null;
            // The step is capped at 3, but -1 survives when only the pieces channel exists.
            // Math.round takes 2.5 to 3. max falls back to 0 when pecas is not an object or has no
            // max.
            return new Pecas(Math.min(3, degrau), indice >= 0 ? (int) Math.round(indice) : -1,
                    json.get("pecas") instanceof JsonObject corpo && corpo.has("max")
                            ? corpo.get("max").getAsInt() : 0);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    // ── Paleta ────────────────────────────────────────────────────────────────

    /** A paleta ajustada ao degrau da raça divina da cena; sem raça ou em erro, a recebida. */
    static String paleta(TransformacaoClient.Sessao s, String paleta) {
        // A null palette is returned unchanged.
        if (s != null && CenasPatamar2.eh(s.cena) && paleta != null) {
            try {
                RacaDivina divina = CenaPatamar2Catalogo.raca(s.cena);
                return divina == null ? paleta
                        : TfCenaII.paletaNoDegrau(paleta, divina.id, JogadorII.degrau(s.entidade, divina));
            } catch (RuntimeException | LinkageError e) {
                return paleta;
            }
        }
        return paleta;
    }

    // ── Vista de fora ─────────────────────────────────────────────────────────

    /** Cena do Patamar 2 vista de fora: sessão alheia ou sem a câmera da transformação. */
    static boolean deFora(TransformacaoClient.Sessao s) {
        // Any one of these makes it an outside view: another player's session, camera not wanted,
        // or camera inactive.
        return s != null && CenasPatamar2.eh(s.cena)
                && (!s.dono || !s.cameraQuer() || !TransformacaoCamera.ativa());
    }

    /** Canal {@code plateia.luz} da cena (0..1) para quem a vê de fora; 0 sem cena ou canal. */
    static float luzDeFora(TransformacaoClient.Sessao s, Entity entity, float partialTick) {
        if (!deFora(s)) return 0f;
        try {
            JsonObject json = cena(s.cena);
            if (json == null) return 0f;
            return (float) TfBase.clamp(TfCenaII.canal(json, "plateia", "luz",
                    s.t(partialTick), s.ctx(entity, partialTick), 0.0), 0.0, 1.0);
        } catch (RuntimeException | LinkageError e) {
            return 0f;
        }
    }

    // ── Cor ───────────────────────────────────────────────────────────────────

    public static float[] paraCor(float[] de, float[] para, float t, float forca) {
        return TfCenaII.paraCor(de, para, t, forca);
    }

    /**
     * Tinta do céu da cena: RGB de {@code tela.corCeu} (ou da aura do alvo) e a força de
     * {@code tela.tingeCeu}; null quando a força é desprezível ou não há cor.
     */
    static double[] ceu(TransformacaoClient.Sessao s, Entity entity, float partialTick) {
        // No try/catch here, so errors reach the caller. s must not be null.
        JsonObject json = cena(s.cena);
        if (json == null) return null;
        TransformacaoCenas.Ctx ctx = s.ctx(entity, partialTick);
        double t = s.t(partialTick);
        double forca = TfBase.clamp(TfCenaII.canal(json, "tela", "tingeCeu", t, ctx, 0.0), 0.0, 1.0);
        // Strengths up to 0.002 count as no tint; for example, 0.001 returns null.
        if (forca <= 0.002) return null;
        double[] cor = TfCenaII.cor(json, "tela", "corCeu", t, ctx);
        // Without corCeu, the target's aura colour is used.
        if (cor == null) cor = TfBase.cor(new JsonPrimitive("alvo.aura"), ctx, null);
        // Four entries: RGB, then the strength in 0..1.
        return cor == null ? null : new double[]{cor[0], cor[1], cor[2], forca};
    }
}
