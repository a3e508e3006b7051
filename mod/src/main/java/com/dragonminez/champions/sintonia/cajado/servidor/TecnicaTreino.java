/*
 * Runs, on the server, the technique side of a training bout: a divine training body winds up a
 * technique, plays its gesture, and then resolves a hit on the trainer. The rules are re-read from
 * the "tecnica" section of the bills config on every passo, so config edits apply at once.
 * escolher picks which technique comes next, and passo starts it once the body accepts the pause.
 * carregando then times the gesture and the contact, and afterwards schedules the next attempt.
 * The instance fields carry this state between calls, so each bout needs its own instance.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.corposdivinos.logica.Repertorio;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.servidor.DivinoTreino;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class TecnicaTreino {
    record Regras(boolean ativo, List<String> racas, boolean exames, double cadaMin, double cadaMax,
                  long cargaMs, long recargaMs, int repete, double alcance, List<String> whis, List<String> bills) {
        /**
         * A missing or bad cadaS (wrong size, b < a, a < 0.5 or b > 60) keeps the 1.5–2.0 s
         * defaults. Other numbers are clamped, not rejected; for example repete 25 becomes 10 and
         * cargaMs 100 becomes 300. With a null object, ativo is true and exames is false.
         */
        static Regras ler(JsonObject o) {
            double[] cada = {1.5, 2.0};
            if (o != null && o.has("cadaS") && o.get("cadaS").isJsonArray()
                    && o.getAsJsonArray("cadaS").size() == 2) {
                try {
                    double a = o.getAsJsonArray("cadaS").get(0).getAsDouble();
                    double b = o.getAsJsonArray("cadaS").get(1).getAsDouble();
                    if (a >= 0.5 && b >= a && b <= 60) cada = new double[]{a, b};
                } catch (RuntimeException ignored) {
                }
            }
            return new Regras(o == null || CajadoConfig.bool(o, "ativo", true),
                    lista(o, "racas", List.of("android", "bioandroid", "demon")),
                    o != null && CajadoConfig.bool(o, "exames", false),
                    cada[0], cada[1],
                    Math.round(lim(CajadoConfig.num(o, "cargaMs", 1000), 300, 4000)),
                    Math.round(lim(CajadoConfig.num(o, "recargaMs", 2000), 0, 30000)),
                    (int) lim(CajadoConfig.num(o, "repete", 2), 1, 10),
                    lim(CajadoConfig.num(o, "alcance", 6), 1, 16),
                    doRepertorio(lista(o, "whis", PADRAO_WHIS), true),
                    doRepertorio(lista(o, "bills", PADRAO_BILLS), false));
        }

        List<String> tecnicas(boolean whis) {
            return whis ? whis() : bills();
        }

        /**
         * When the second argument is true, the technique only runs if exames is enabled. An empty
         * racas array from config disables it for every race.
         */
        boolean vale(String raca, boolean regime) {
            return ativo && racas.contains(raca) && (exames || !regime);
        }
    }

    static final List<String> PADRAO_WHIS = List.of("palma_vento", "cajado", "toque");
    static final List<String> PADRAO_BILLS = List.of("palma", "cauda", "peteleco");

    /**
     * A NaN or infinite value falls to the lower bound a, not to a default.
     */
    private static double lim(double v, double a, double b) {
        return Double.isFinite(v) ? Math.max(a, Math.min(b, v)) : a;
    }

    /**
     * Keeps at most 10 distinct primitive entries, in order. A present but empty array yields an
     * empty list rather than the fallback.
     */
    private static List<String> lista(JsonObject o, String chave, List<String> fallback) {
        if (o == null || !o.has(chave) || !o.get(chave).isJsonArray()) return fallback;
        List<String> out = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(chave)) {
            if (e.isJsonPrimitive() && out.size() < 10 && !out.contains(e.getAsString())) out.add(e.getAsString());
        }
        return List.copyOf(out);
    }

    /**
     * Drops ids unknown to the matching repertoire. If none survive, it uses the built-in
     * defaults, so the list handed to escolher is never empty.
     */
    private static List<String> doRepertorio(List<String> ids, boolean whis) {
        List<String> bons = ids.stream().filter(Repertorio.de(whis)::containsKey).toList();
        return bons.isEmpty() ? (whis ? PADRAO_WHIS : PADRAO_BILLS) : bons;
    }

    /**
     * An empty string means no technique is charging. While it is non-empty, passo only advances
     * the charge.
     */
    private String atual = "";
    private long contatoMs;
    private long gestoMs;
    private long proximaMs;
    private int indice;
    private int usos;

    private static final long FOLGA_MS = 400L;

    String atual() {
        return atual;
    }

    // Repeats the current technique up to `repete` times, then rotates, skipping ones still on cooldown.
    String escolher(List<String> tecnicas, int repete, ToLongFunction<String> recarga) {
        if (tecnicas.isEmpty()) return null;
        if (usos >= repete) {
            indice++;
            usos = 0;
        }
        for (int tentou = 0; tentou < tecnicas.size(); tentou++) {
            String candidata = tecnicas.get(Math.floorMod(indice + tentou, tecnicas.size()));
            if (recarga.applyAsLong(candidata) <= 0) {
                if (tentou > 0) {
                    indice += tentou;
                    usos = 0;
                }
                return candidata;
            }
        }
        return null;
    }

    /**
     * Called by passo only after the gesture is accepted, so a refused cast does not count toward
     * repete.
     */
    void usou() {
        usos++;
    }

    void zerar(long agoraMs) {
        atual = "";
        // Gives a 1.5 s grace period before the first technique after a reset.
        proximaMs = agoraMs + 1500L;
        indice = 0;
        usos = 0;
    }

    void passo(ServerPlayer treinador, SessaoCajado sessao, long agoraMs) {
        CorpoDivinoEntity boneco = sessao.corpo;
        if (boneco == null || !boneco.m_6084_() || !sessao.lutando()) {
            zerar(agoraMs);
            return;
        }
        Regras regras = Regras.ler(CajadoConfig.obj(CajadoConfig.servidor().bills, "tecnica"));
        if (!regras.vale(sessao.raca.id, CajadoCorpos.ehBills(sessao.oponente))) {
            atual = "";
            return;
        }
        if (!atual.isEmpty()) {
            carregando(treinador, boneco, regras, agoraMs);
            return;
        }
        if (agoraMs < proximaMs || boneco.m_20270_(treinador) > regras.alcance()) return;

        String nome = escolher(regras.tecnicas(boneco.whis()), regras.repete(),
                tecnica -> DivinoTreino.recargaMs(boneco.m_20148_(), tecnica));
        // The pause asked for is the charge plus FOLGA_MS, so the body is still paused when
        // carregando checks contact.
        if (nome == null || !boneco.gestoDeTecnica(regras.cargaMs() + FOLGA_MS)) return;

        Repertorio.Golpe golpe = Repertorio.de(boneco.whis()).get(nome);
        atual = nome;
        usou();
        contatoMs = agoraMs + regras.cargaMs();
        // The gesture fires contatoS before contact. For example, with cargaMs 1000 and contatoS
        // 0.4, contact comes at +1000 and the gesture at +600. A missing golpe puts the gesture at
        // contact time. The value is capped so it never starts before now.
        gestoMs = contatoMs - Math.min(regras.cargaMs(),
                Math.round((golpe == null ? 0 : golpe.contatoS()) * 1000.0));
        treinador.m_5661_(Component.m_237115_("cajado.tecnica.aviso").m_130940_(ChatFormatting.AQUA), true);
        DivinoTreino.usou(treinador, boneco, GanchosII.Categoria.TECNICA, nome,
                regras.cargaMs(), regras.recargaMs());
    }

    private void carregando(ServerPlayer treinador, CorpoDivinoEntity boneco, Regras regras, long agoraMs) {
        // If the body leaves the pause early, the technique is dropped with no hit, and the next
        // attempt is rescheduled.
        if (!boneco.emPausa()) {
            atual = "";
            proximaMs = agoraMs + cada(boneco, regras);
            return;
        }
        // The same per-body delay pushes back both the gesture and the contact. Setting gestoMs to
        // 0 afterwards plays the clip only once.
        long folga = DivinoTreino.atrasoMs(boneco.m_20148_());
        if (gestoMs > 0 && agoraMs >= gestoMs + folga) {
            Repertorio.Golpe golpe = Repertorio.de(boneco.whis()).get(atual);
            if (golpe != null) boneco.gesto(golpe.clipe());
            gestoMs = 0;
        }
        if (agoraMs < contatoMs + folga) return;

        String conjurada = atual;
        atual = "";
        proximaMs = agoraMs + cada(boneco, regras);
        // The hit lands only if the trainer is still within alcance and the m_142582_ check passes
        // at contact time.
        if (boneco.m_20270_(treinador) <= regras.alcance() && boneco.m_142582_(treinador)) {
            DivinoTreino.acertou(treinador, boneco, conjurada);
        }
    }

    /**
     * Picks a uniform random interval between cadaMin and cadaMax seconds, in ms. For example,
     * 1.5, 2.0 and a roll of 0.5 give 1750.
     */
    private static long cada(CorpoDivinoEntity boneco, Regras regras) {
        return Math.round((regras.cadaMin()
                + (regras.cadaMax() - regras.cadaMin()) * boneco.m_217043_().m_188500_()) * 1000.0);
    }

    /**
     * Records a strong hit with zero charge and zero cooldown. It does nothing if either side is
     * null.
     */
    static void forte(ServerPlayer treinador, CorpoDivinoEntity boneco) {
        if (treinador == null || boneco == null) return;
        DivinoTreino.usou(treinador, boneco, GanchosII.Categoria.GOLPE_FORTE, "forte", 0, 0);
    }
}
