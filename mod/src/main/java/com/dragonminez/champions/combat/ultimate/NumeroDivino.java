/*
 * Splits a hit's floating damage number in two. The existing number for the attacker-victim pair
 * is rewritten with the normal part, or removed if there is none. A gold number with the divine
 * part is shown at the same position and anchor, and a sound plays. Gold styling and its impact
 * and presentation presets come from vestir, with stronger presets when pdef is set. The divine
 * labels for English, Portuguese and French are read once from embedded lang JSON, falling back to
 * fixed words.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dbchampions.core.api.model.FloatingText;
import com.dbchampions.core.api.model.FloatingTextImpactOptions;
import com.dbchampions.core.api.model.FloatingTextPresentation;
import com.dbchampions.core.server.visual.FloatingTextService;
import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class NumeroDivino {

    private NumeroDivino() {}

    public static final int OURO = 0xFFC83D;
    public static final int BRANCO = 0xFFFFFF;
    public static final int OURO_FUNDO = 0xFFB000;
    public static final int CONTORNO = 0x4A2E00;

    // Alcance do número visível a todos.
    static final double RAIO = 48.0;

    /**
     * Each lang file is read from this classpath folder as the lowercased locale plus ".json".
     */
    private static final String LANG = "/assets/dmz_ultimates_divinas/lang/";
    // Rótulos por idioma, carregados uma vez.
    private static String en;
    private static String pt;
    private static String fr;

    public static String idDoNumero(LivingEntity atacante, LivingEntity vitima) {
        // Must match the id of the normal number already shown, one per attacker-victim pair.
        return "champions:combat_" + atacante.m_19879_() + "_" + vitima.m_19879_();
    }

    public static String texto(String fio, String rotulo) {
        // For example, "1500" with "DIVINE" gives "+1500 DIVINE".
        return "+" + fio + " " + rotulo;
    }

 
    public static FloatingText vestir(FloatingText t, boolean pdef) {
        // Scale is raised and clamped to [0.1, 8]: 2.0 with pdef becomes 2.4.
        float s = Math.min(8.0f, Math.max(0.1f, t.scale() * (pdef ? 1.2f : 1.05f)));
        return t.withStyle(OURO, s, t.throughWalls(), t.shrink())
                .withTextStyle(FloatingText.TextStyle.OUTLINE)
                .withImpact(impacto(pdef))
                .withPresentation(apresentacao(pdef));
    }

    public static FloatingTextImpactOptions impacto(boolean pdef) {
        return pdef
                ? new FloatingTextImpactOptions(0.45f, 1.7f, 0.0f, 2.6f,
                        6, true, true, 3, 0.08f, 0.0f, 0.15f, 0.0f)
                : new FloatingTextImpactOptions(0.4f, 1.55f, 0.0f, 2.0f,
                        4, true, true, 2, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    public static FloatingTextPresentation apresentacao(boolean pdef) {
        return pdef
                ? new FloatingTextPresentation(true, true, BRANCO, OURO_FUNDO, CONTORNO,
                        7.0f, 0.42f, 3, 9, 12, 1.5f, 14)
                : new FloatingTextPresentation(true, true, BRANCO, OURO_FUNDO, CONTORNO,
                        4.0f, 0.38f, 3, 8, 8, 1.15f, 10);
    }

    // Número dourado no mesmo lugar (e na mesma âncora) do número normal.
    public static FloatingText dourado(FloatingText numero, LivingEntity vitima, String fio,
            boolean pdef) {
        carregarRotulos();
        // The gold number is keyed by the victim only. It copies the original's dimension,
        // position, scale and wall flags, lasts at least one tick, and carries texts in all three
        // languages with English as the default.
        FloatingText base = FloatingText.at(
                "champions:divino_" + vitima.m_19879_(), texto(fio, en),
                numero.dimension(), numero.x(), numero.y(), numero.z(),
                OURO, numero.scale(), Math.max(1, numero.durationTicks()),
                numero.throughWalls(), numero.shrink())
                .withLocalizedTexts(texto(fio, en), texto(fio, pt), texto(fio, fr));
        // An entity anchor is copied only if the original number had one.
        if (numero.entity() != null) {
            base = base.withEntityAnchor(numero.entity(), numero.dimension(),
                    numero.x(), numero.y(), numero.z());
        }
        return vestir(base, pdef);
    }

    // Troca o número normal do golpe pela parte normal e mostra a parte divina em dourado.
    public static void mostrar(LivingEntity atacante, LivingEntity vitima,
            boolean pdef, boolean privado, BigDecimal dano, BigDecimal restante) {
        // Nothing happens without a positive divine part.
        if (restante == null || restante.signum() <= 0) return;
        try {
            // The private scope is used only when privado is set and the attacker is a server
            // player; every other case uses the global scope "g".
            String esc = privado && atacante instanceof ServerPlayer sp
                    ? FloatingTextService.privateScope(sp) : "g";
            String id = idDoNumero(atacante, vitima);
            FloatingText atual = FloatingTextService.get(esc, id);
            // Without the existing normal number there is no position to copy, so nothing is
            // shown.
            if (atual == null) return;
            String escrito = formatar(restante);
            // A positive normal part replaces the old text; otherwise the normal number is removed
            // and only the gold one remains.
            if (dano != null && dano.signum() > 0) {
                String fioDano = formatar(dano);
                FloatingTextService.update(esc, id,
                        t -> t.withText(fioDano));
            } else {
                FloatingTextService.remove(esc, id);
            }
            FloatingText mostrar = dourado(atual, vitima, escrito, pdef);
            // Global numbers go to those near the victim within RAIO; private ones only to the
            // attacker's scope.
            if ("g".equals(esc)) {
                FloatingTextService.showNearby(mostrar, vitima, atacante, RAIO);
            } else {
                FloatingTextService.show(esc, mostrar, true, false);
            }
            som(atacante, vitima, pdef, privado);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    static String formatar(BigDecimal v) {
        try {
            // Formatter output is used only when it is non-blank and at most 64 characters.
            String f = ChampionsNumericApi.format(v.toPlainString());
            if (f != null && !f.isBlank() && f.length() <= 64) return f;
        } catch (RuntimeException | LinkageError ignored) {
        }
        // Sem formatador: texto plano, ou 5 dígitos significativos se for longo demais.
        String plano = v.stripTrailingZeros().toPlainString();
        // A 70-digit value, for instance, is rounded to 5 significant digits and printed by
        // BigDecimal.toString, which may use an exponent such as 1.2346E+69.
        return plano.length() <= 64 ? plano : v.round(new java.math.MathContext(5)).toString();
    }

    // Privado: só o atacante ouve; senão toca no mundo, na altura do meio da vítima.
    private static void som(LivingEntity atacante, LivingEntity vitima, boolean pdef, boolean privado) {
        // pdef hits are louder and lower pitched than ordinary ones.
        float vol = pdef ? 0.9f : 0.5f;
        float pit = pdef ? 1.05f : 1.5f;
        if (privado && atacante instanceof ServerPlayer sp) {
            sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, vol, pit);
        } else {
            vitima.m_9236_().m_6263_(null, vitima.m_20185_(),
                    vitima.m_20186_() + vitima.m_20206_() * 0.5, vitima.m_20189_(),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, vol, pit);
        }
    }

    static synchronized void carregarRotulos() {
        // Method-level locking makes the load happen once. en is assigned last, so a non-null en
        // means all three labels are set.
        if (en != null) return;
        pt = lerRotulo("pt_br", "DIVINO");
        fr = lerRotulo("fr_fr", "DIVIN");
        en = lerRotulo("en_us", "DIVINE");
    }

    // Lê o rótulo do lang embutido; usa a alternativa se faltar, estiver vazio ou passar de 24 caracteres.
    static String lerRotulo(String localidade, String alternativa) {
        try (InputStream in = NumeroDivino.class.getResourceAsStream(
                LANG + localidade.toLowerCase(Locale.ROOT) + ".json")) {
            // A missing resource uses the fallback word.
            if (in == null) return alternativa;
            JsonObject raiz = JsonParser.parseString(
                            new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A missing key gives an empty string and so the fallback; the value is trimmed.
            String v = raiz.has(CHAVE_ROTULO) ? raiz.get(CHAVE_ROTULO).getAsString().trim() : "";
            return v.isEmpty() || v.length() > 24 ? alternativa : v;
        } catch (Exception e) {
            // Any read, parse or type error also falls back.
            return alternativa;
        }
    }

    /**
     * Key looked up in each lang file's top-level JSON object.
     */
    public static final String CHAVE_ROTULO = "ultimates_divinas.dano_divino.rotulo";
}
