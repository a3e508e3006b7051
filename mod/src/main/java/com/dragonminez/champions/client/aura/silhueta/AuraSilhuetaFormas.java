/*
 * Works out which silhouette aura profile applies, either for a player or for configured race,
 * group and form ids. For a player, daForma checks the active stack form first, then ritual tiers
 * through AuraPatamar, then the racial form. Each form goes through de, which uses the form's own
 * silhouette settings first, then the fixed Ultra Instinct profiles, then a divine palette guessed
 * from the form type, name and colours. Four 16-slot ring caches return the same instance for
 * equal inputs, and each is locked on its own array. That reuse is what lets de match adjustments
 * by reference.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.divino.visual.aura.AuraPatamar;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

public final class AuraSilhuetaFormas {

    private AuraSilhuetaFormas() {}

    /**
     * Perfil devolvido pelas fontes de dados.
     *
     * @param paleta    id da paleta
     * @param cor      RGB tingindo a silhueta, ou {@code null}
     * @param intensidade intensidade do perfil
     * @param intensidadeParado intensidade do perfil parado
     * @param sempre   aplica mesmo sem aura de energia
     * @param substitui esconde a aura classica pra a silhueta entrar no lugar
     * @param contorno desenha o contorno
     * @param aro      desenha o aro
     * @param calor    desenha o calor
     * @param faiscas  desenha as faiscas
     * @param brilhoCorpo quanto da cor passa para o corpo
     * @param formato  formato; {@code null} usa o padrao
     * @param ajustes  ajustes da base divina; {@code null} quando nao ha
     */
    public record Config(String paleta, @Nullable float[] cor, float intensidade,
                         float intensidadeParado, boolean sempre, boolean substitui, boolean contorno,
                         boolean aro, boolean calor, boolean faiscas, float brilhoCorpo,
                         @Nullable String formato, @Nullable Ajustes ajustes) {

        /**
         * Shorter constructor for profiles without divine adjustments; ajustes is left null.
         */
        public Config(String paleta, @Nullable float[] cor, float intensidade,
                      float intensidadeParado, boolean sempre, boolean substitui, boolean contorno,
                      boolean aro, boolean calor, boolean faiscas, float brilhoCorpo,
                      @Nullable String formato) {
            this(paleta, cor, intensidade, intensidadeParado, sempre, substitui, contorno, aro,
                    calor, faiscas, brilhoCorpo, formato, null);
        }

        /**
         * A null shape returns this same instance with no allocation. Otherwise it copies every
         * field, ajustes included, with only formato replaced.
         */
        Config comFormato(@Nullable String f) {
            return f == null ? this : new Config(paleta, cor, intensidade, intensidadeParado,
                    sempre, substitui, contorno, aro, calor, faiscas, brilhoCorpo, f, ajustes);
        }

        /**
         * Works like comFormato: null keeps the receiver, and otherwise only ajustes changes in
         * the copy.
         */
        Config comAjustes(@Nullable Ajustes a) {
            return a == null ? this : new Config(paleta, cor, intensidade, intensidadeParado,
                    sempre, substitui, contorno, aro, calor, faiscas, brilhoCorpo, formato, a);
        }
    }

    /**
     * Modificadores da palheta divina. Valores neutros mantem a paleta original.
     */
    public static final class Ajustes {
        /**
         * Normalized base: trimmed and lower-cased with Locale.ROOT, or null when blank. For
         * example, "  Rose " becomes "rose".
         */
        @Nullable public final String base;
        /**
         * The unnormalized base is kept so that ajustesDe can match cached instances against the
         * raw config string.
         */
        @Nullable final String baseCrua;
        public final float altura, largura, turbulencia, velocidade, nucleo, glitter, brasas,
                linha, calor;
        /**
         * One-entry memo for aplicar, keyed on the identity of the input palette. Unlike the
         * fields used by paleta, it is not read under a lock.
         */
        private AuraSilhuetaPaleta ultimaEntrada, ultimaSaida;
        /**
         * A packed rgb is never negative, so -1 never matches a real colour, and the first call
         * always builds the id.
         */
        private int ultimoRgb = -1;
        private String ultimoId;

        public Ajustes(@Nullable String base, float altura, float largura, float turbulencia,
                float velocidade, float nucleo, float glitter, float brasas, float linha,
                float calor) {
            this.baseCrua = base;
            this.base = base == null || base.isBlank() ? null : base.trim().toLowerCase(Locale.ROOT);
            this.altura = altura;
            this.largura = largura;
            this.turbulencia = turbulencia;
            this.velocidade = velocidade;
            this.nucleo = nucleo;
            this.glitter = glitter;
            this.brasas = brasas;
            this.linha = linha;
            this.calor = calor;
        }

        /**
         * Returns an id only for the "divina" palette when a base is set and at least three
         * channels exist; every other case returns the input palette. Channels are clamped to 0..1
         * and rounded to bytes. For example, base "rose" with {1.0, 0.5, 0} gives r=255, g=128,
         * b=0 and the id "rose#ff8000".
         */
        public String paleta(String paleta, @Nullable float[] cor) {
            if (base == null || !"divina".equals(paleta) || cor == null || cor.length < 3) {
                return paleta;
            }
            int r = Math.round(c01(cor[0]) * 255f), g = Math.round(c01(cor[1]) * 255f),
                    b = Math.round(c01(cor[2]) * 255f), rgb = (r << 16) | (g << 8) | b;
            // ultimoRgb and ultimoId are read and written together under this lock so a thread
            // never pairs one colour with another's id.
            synchronized (this) {
                if (rgb != ultimoRgb || ultimoId == null) {
                    ultimoId = base + String.format(Locale.ROOT, "#%02x%02x%02x", r, g, b);
                    ultimoRgb = rgb;
                }
                return ultimoId;
            }
        }

        /**
         * Null and non-divine palettes pass through unchanged. When ajustada returns the same
         * divina object, the original palette is reused rather than wrapped in a new one.
         */
        public AuraSilhuetaPaleta aplicar(AuraSilhuetaPaleta p) {
            if (p == null || !p.ehDivina()) return p;
            if (p == ultimaEntrada && ultimaSaida != null) return ultimaSaida;
            var d = p.divina.ajustada(altura, largura, turbulencia, velocidade, nucleo, glitter,
                    brasas, linha, calor);
            var out = d == p.divina ? p : AuraSilhuetaPaleta.divina(p.id, d, p.formato);
            ultimaEntrada = p;
            ultimaSaida = out;
            return out;
        }

        /**
         * Clamps to 0..1 so that multiplying by 255 and rounding stays inside a byte.
         */
        private static float c01(float v) { return Math.max(0f, Math.min(1f, v)); }
    }

    /** Estados do Instinto Superior. */
    public static final Config UI_SINAL =
            new Config("instinto_sinal", null, 1f, .45f, true, true, true, true, true, true, 0f, null);
    /**
     * Differs from UI_SINAL only in idle intensity (.50 instead of .45) and a small body glow of
     * .05.
     */
    public static final Config UI_DOMINADO =
            new Config("instinto_dominado", null, 1f, .50f, true, true, true, true, true, true, .05f, null);

    /** Palheta dos Deuses. */
    public static final Config DEUS =
            new Config("deus", null, 1f, .35f, true, true, true, true, true, true, 0f, null);

    /** Palheta Blue. */
    public static final Config BLUE =
            new Config("blue", null, 1f, .35f, true, true, true, true, true, true, 0f, null);

    /**
     * A forma ativa tem silhueta que aparece sempre, mesmo parada.
     */
    public static boolean temPresenca(@Nullable Player player) {
        // A profile counts only when it is always on and its idle intensity is above .001, so an
        // idle value of 0 means no standing presence.
        if (player == null) return false;
        Config cfg = daForma(player);
        return cfg != null && cfg.sempre() && cfg.intensidadeParado() > .001f;
    }

    @Nullable
    public static Config daForma(Player player) {
        // A player without the stats capability gets no profile.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return null;
        com.dragonminez.common.stats.character.Character ch = data.getCharacter();
        if (ch == null) return null;

        // A stack wins while active.
        if (ch.hasActiveStackForm()) {
            // This value is the active stack form's name, and it is passed to de as the forma
            // argument.
            String raca = ch.getActiveStackForm();
            // The group type is looked up as a stack group. If de yields nothing, the search goes
            // on to ritual tiers instead of returning.
            var cfg = de(ch.getActiveStackFormData(), ch.getActiveStackFormGroup(), raca, ch,
                    tipoDoGrupo(null, ch.getActiveStackFormGroup(), true));
            if (cfg != null) return cfg;
        }

        // Ritual tiers come next.
        Config patamar = AuraPatamar.configDe(data);
        if (patamar != null) return patamar;

        // Then the racial form.
        FormConfig.FormData fd = ch.hasActiveForm() ? ch.getActiveFormData() : null;
        if (fd == null) return null;
        // The racial group type is looked up with the character's race, so the divine guess can
        // use it.
        return de(fd, ch.getActiveFormGroup(), ch.getActiveForm(), ch,
                tipoDoGrupo(ch.getRaceName(), ch.getActiveFormGroup(), false));
    }

    /**
     * O mesmo perfil calculado a partir de identificadores configurados; procura a forma
     * racial e, se nao houver, a forma de stack.
     */
    @Nullable
    public static Config deForma(String raca, String grupo, String forma) {
        // Tries the racial form first, then the stack form in the same group. A RuntimeException
        // from any lookup leaves data null but keeps a tipo that was already found.
        FormConfig.FormData data = null;
        String tipo = "";
        try {
            data = ConfigManager.getForm(raca, grupo, forma);
            tipo = tipoDoGrupo(raca, grupo, false);
            if (data == null) {
                data = ConfigManager.getStackForm(grupo, forma);
                if (data != null) tipo = tipoDoGrupo(null, grupo, true);
            }
        } catch (RuntimeException ignored) {
            data = null;
        }
        // No character is passed, so the colour fallback to the character's aura is skipped. An
        // empty or null type falls back to the group name, so a group named with "god" can still
        // yield a divine palette.
        return de(data, grupo, forma, null, tipo != null && !tipo.isEmpty() ? tipo : grupo);
    }

    /**
     * Returns an empty string when the group is not found or the lookup throws, which makes the
     * divine guess fail its type check.
     */
    private static String tipoDoGrupo(@Nullable String raca, String grupo, boolean pilha) {
        try {
            FormConfig grupo_ = pilha ? ConfigManager.getStackFormGroup(grupo)
                    : ConfigManager.getFormGroup(raca, grupo);
            return grupo_ != null ? grupo_.getFormType() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Passes an empty type, so divinaAutomaticaConta returns null for the type check and only the
     * JSON and Ultra Instinct rules can produce a profile.
     */
    @Nullable
    private static Config de(@Nullable FormConfig.FormData fd,
                             String grupo, String forma, com.dragonminez.common.stats.character.Character ch) {
        return de(fd, grupo, forma, ch, "");
    }

    @Nullable
    private static Config de(@Nullable FormConfig.FormData fd,
                             String grupo, String forma, com.dragonminez.common.stats.character.Character ch,
                             @Nullable String tipo) {
        // Order: explicit JSON settings, then fixed Ultra Instinct profiles, then the automatic
        // divine palette.
        if (fd != null) {
            FormConfig.FormData.SilhouetteAuraConfig sa = fd.getSilhouetteAura();
            // A three-state flag. FALSE turns off every fallback below, TRUE builds from JSON, and
            // null falls through to the automatic rules.
            Boolean habilitado = sa.getEnabled();
            if (Boolean.FALSE.equals(habilitado)) return null;
            if (Boolean.TRUE.equals(habilitado)) {
                // Colour priority: the silhouette's own colour, then the form's aura colour, then
                // the character's. It can stay null when deForma gives no character.
                float[] cor = sa.hasColor() ? sa.getRgbColor()
                        : (fd.getRgbAuraColor() != null ? fd.getRgbAuraColor()
                        : (ch != null ? ch.getRgbAuraColor() : null));
                String paleta = sa.getPalette();
                String formato = sa.getShape();
                float i = (float) sa.getIntensity();
                float iH = (float) sa.getIdleIntensity();
                float cB = (float) sa.getBodyGlow();
                boolean s = sa.isAlwaysOn();
                boolean u = sa.isReplaceClassicAura();
                boolean co = sa.isOutline();
                boolean ar = sa.isRim();
                boolean c = sa.isHeat();
                boolean f = sa.isSparkles();
                Ajustes aj = ajustesDe(sa);
                // Colour and adjustments are compared by reference, and floats by bit pattern.
                // Reusing a cached instance therefore needs the same colour array object and the
                // same cached Ajustes.
                synchronized (DO_JSON) {
                    for (Config e : DO_JSON) {
                        if (e != null && e.cor() == cor && e.paleta().equals(paleta)
                                && Objects.equals(e.formato(), formato) && e.ajustes() == aj
                                && igual(e.intensidade(), i) && igual(e.intensidadeParado(), iH)
                                && igual(e.brilhoCorpo(), cB) && e.sempre() == s
                                && e.substitui() == u && e.contorno() == co && e.aro() == ar
                                && e.calor() == c && e.faiscas() == f) return e;
                    }
                    Config novo = new Config(paleta, cor, i, iH, s, u,
                            co, ar, c, f, cB, formato, aj);
                    // Ring insert: the 17th distinct profile overwrites slot 0, and proximoJson
                    // wraps from 15 back to 0.
                    DO_JSON[proximoJson] = novo;
                    proximoJson = (proximoJson + 1) % DO_JSON.length;
                    return novo;
                }
            }
        }

        // Instinto Superior: sinal e dominado usam perfis fixos.
        if ("ultrainstinct".equalsIgnoreCase(grupo)) {
            String formato = fd != null ? fd.getSilhouetteAura().getShape() : null;
            if ("sign".equalsIgnoreCase(forma)) return UI_SINAL.comFormato(formato);
            if ("mastered".equalsIgnoreCase(forma)) return UI_DOMINADO.comFormato(formato);
        }

        // Formas divinas deduzidas do tipo do grupo, do nome e das cores.
        String divina = divinaAutomatica(tipo, forma, fd != null ? fd.getHairColor() : null,
                fd != null ? fd.getAuraColor() : null);
        if (divina != null) {
            String formato = fd != null ? fd.getSilhouetteAura().getShape() : null;
            // Adjustments come from the form's divine block. Without form data there is neither a
            // shape nor adjustments.
            var aj = fd != null ? ajustesDe(fd.getSilhouetteAura()) : null;
            synchronized (DIVINAS) {
                for (Config e : DIVINAS) {
                    if (e != null && e.paleta().equals(divina)
                            && Objects.equals(e.formato(), formato) && e.ajustes() == aj) return e;
                }
            }
            // "blue" and "blue_evolucao" copy BLUE's numbers, while "rose" and "deus" copy DEUS's.
            // The palette name is then replaced by the guessed one.
            Config base = "blue".equals(divina) || "blue_evolucao".equals(divina) ? BLUE : DEUS;
            Config novo = new Config(divina, null, base.intensidade(), base.intensidadeParado(),
                    base.sempre(), base.substitui(), base.contorno(), base.aro(), base.calor(),
                    base.faiscas(), base.brilhoCorpo(), null);
            // Both copies return this instance when their argument is null, so a form without a
            // shape or adjustments allocates nothing more.
            if (fd != null) novo = novo.comFormato(formato).comAjustes(aj);
            synchronized (DIVINAS) {
                DIVINAS[proximaDivina] = novo;
                proximaDivina = (proximaDivina + 1) % DIVINAS.length;
            }
            return novo;
        }
        // Null means the form has no silhouette and the caller keeps the classic aura.
        return null;
    }

    /**
     * Ring caches of profiles built from JSON and divine guesses. The next-slot indices are
     * changed only while the matching array is locked.
     */
    private static final Config[] DO_JSON = new Config[16];
    private static int proximoJson;
    private static final Config[] DIVINAS = new Config[16];
    private static int proximaDivina;

    /**
     * DIVINO finds "god" anywhere, case-insensitive; for example, "GodForms" matches.
     */
    private static final java.util.regex.Pattern DIVINO =
            java.util.regex.Pattern.compile("god", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern AZUL =
            java.util.regex.Pattern.compile("blue|azul", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Matches "rose", "rosa" and the accented "rosé".
     */
    private static final java.util.regex.Pattern ROSA =
            java.util.regex.Pattern.compile("ros[ea\u00e9]", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * A prefix match, so "Evolution" and "evolucao" both hit.
     */
    private static final java.util.regex.Pattern EVOLUCAO =
            java.util.regex.Pattern.compile("evolu", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Paleta divina deduzida, ou {@code null}; guarda os ultimos resultados.
     */
    @Nullable
    public static String divinaAutomatica(@Nullable String formType, @Nullable String nome,
            @Nullable String hairColor, @Nullable String auraColor) {
        // The cache is keyed on all four inputs, nulls included, and null results are cached too.
        // The computation runs outside the lock, between the lookup and the insert.
        synchronized (AUTOMATICAS) {
            for (var a : AUTOMATICAS) {
                if (a != null && Objects.equals(a.formType, formType)
                        && Objects.equals(a.nome, nome) && Objects.equals(a.hair, hairColor)
                        && Objects.equals(a.aura, auraColor)) return a.paleta;
            }
        }
        String paleta = divinaAutomaticaConta(formType, nome, hairColor, auraColor);
        synchronized (AUTOMATICAS) {
            AUTOMATICAS[proximaAutomatica] = new Automatica(formType, nome, hairColor, auraColor,
                    paleta);
            proximaAutomatica = (proximaAutomatica + 1) % AUTOMATICAS.length;
        }
        return paleta;
    }

    /**
     * One cached guess: the four inputs and the palette found, which may be null.
     */
    private record Automatica(@Nullable String formType, @Nullable String nome,
                              @Nullable String hair, @Nullable String aura,
                              @Nullable String paleta) {
    }

    private static final Automatica[] AUTOMATICAS = new Automatica[16];
    private static int proximaAutomatica;

    /**
     * Checked in order: a type containing "god", then a rose name, then blue by colour or name,
     * else "deus". For example, type "god", name "Blue Evolution" and hair "#1E90FF" give a hue of
     * about 209.6, which is blue, and the name has "Evolu", so the result is "blue_evolucao".
     */
    @Nullable
    static String divinaAutomaticaConta(@Nullable String formType, @Nullable String nome,
                                        @Nullable String hairColor, @Nullable String auraColor) {
        if (formType == null || !DIVINO.matcher(formType).find()) return null;
        String n = nome == null ? "" : nome;
        if (ROSA.matcher(n).find()) return "rose";
        if (azulado(n, hairColor, auraColor)) {
            return EVOLUCAO.matcher(n).find() ? "blue_evolucao" : "blue";
        }
        return "deus";
    }

    /**
     * Azul pela primeira cor valida (cabelo, depois aura); sem cor valida, pelo nome.
     */
    static boolean azulado(String nome, @Nullable String hairColor, @Nullable String auraColor) {
        // The first colour that parses decides the answer, even when it is not blue. Hair
        // "#FF0000" returns false without looking at the aura or the name, while white hair is
        // achromatic and is skipped.
        for (String cor : new String[]{hairColor, auraColor}) {
            double h = matiz(cor);
            if (!Double.isNaN(h)) return h >= 160 && h <= 250;
        }
        return AZUL.matcher(nome).find();
    }

    /** Matiz em graus de uma cor hexadecimal, ou {@code NaN} quando escura, acromatica ou invalida. */
    static double matiz(@Nullable String cor) {
        // Accepts an optional leading "#" and exactly six hex digits, so a short form like "fff"
        // yields NaN.
        String h = (cor == null ? "" : cor).strip();
        if (h.startsWith("#")) h = h.substring(1);
        if (!hex6(h)) return Double.NaN;
        int rgb = Integer.parseInt(h, 16);
        double r = ((rgb >> 16) & 0xFF) / 255.0, g = ((rgb >> 8) & 0xFF) / 255.0,
                b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b)), delta = max - Math.min(r, Math.min(g, b));
        // Too dark when the brightest channel is under .15 (for example, #202020 has max .125).
        // Too grey when saturation, delta over max, is under .20.
        if (max < .15 || delta / max < .20) return Double.NaN;
        // This is HSV hue. In the red branch, % keeps the sign, so for #FF0080 it gives -30.1,
        // which becomes 329.9 after the correction below.
        double hue = max == r ? 60 * (((g - b) / delta) % 6)
                : max == g ? 60 * (((b - r) / delta) + 2)
                : 60 * (((r - g) / delta) + 4);
        return hue < 0 ? hue + 360 : hue;
    }

    /**
     * Digits and hex letters of either case are allowed, and any length other than 6 is rejected.
     */
    static boolean hex6(String texto) {
        if (texto.length() != 6) return false;
        for (int i = 0; i < 6; i++) {
            char c = texto.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) return false;
        }
        return true;
    }

    @Nullable
    static Ajustes ajustesDe(FormConfig.FormData.SilhouetteAuraConfig sa) {
        // A missing or neutral divine block gives null, so de stores no adjustments and aplicar is
        // never reached for them.
        var d = sa.getDivine();
        if (d == null || d.isNeutral()) return null;
        String base = d.getBase();
        float altura = (float) d.getHeight(), largura = (float) d.getWidth(),
                turbulencia = (float) d.getTurbulence(), velocidade = (float) d.getSpeed(),
                nucleo = (float) d.getCore(), glitter = (float) d.getGlitter(),
                brasas = (float) d.getEmbers(), linha = (float) d.getEdgeLine(),
                calor = (float) d.getHeat();
        // Cached instances are matched on the raw base and bit-equal floats. Identical settings
        // therefore share one Ajustes, which keeps the reference checks in de working.
        synchronized (AJUSTES) {
            for (Ajustes a : AJUSTES) {
                if (a != null && Objects.equals(a.baseCrua, base)
                        && igual(a.altura, altura) && igual(a.largura, largura)
                        && igual(a.turbulencia, turbulencia) && igual(a.velocidade, velocidade)
                        && igual(a.nucleo, nucleo) && igual(a.glitter, glitter)
                        && igual(a.brasas, brasas) && igual(a.linha, linha)
                        && igual(a.calor, calor)) return a;
            }
            Ajustes novo = new Ajustes(base, altura, largura, turbulencia, velocidade, nucleo,
                    glitter, brasas, linha, calor);
            AJUSTES[proximoAjuste] = novo;
            proximoAjuste = (proximoAjuste + 1) % AJUSTES.length;
            return novo;
        }
    }

    /**
     * Ring of up to 16 distinct adjustment sets. Once the ring is full, the oldest set is
     * overwritten.
     */
    private static final Ajustes[] AJUSTES = new Ajustes[16];
    private static int proximoAjuste;

    /**
     * A bit-pattern comparison, so NaN equals NaN but 0f and -0f differ, unlike ==.
     */
    private static boolean igual(float a, float b) {
        return Float.floatToIntBits(a) == Float.floatToIntBits(b);
    }

    /**
     * Cor RGB da aura da forma ativa: a stack tem prioridade sobre a forma racial, que tem
     * prioridade sobre a cor do personagem.
     */
    @Nullable
    public static float[] corDaForma(Player player) {
        // A stack or racial form without an aura colour falls through to the next source. Ritual
        // tiers and silhouette colours are not consulted here.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || data.getCharacter() == null) return null;
        var ch = data.getCharacter();
        if (ch.hasActiveStackForm()) {
            FormConfig.FormData fd = ch.getActiveStackFormData();
            if (fd != null && fd.getRgbAuraColor() != null) return fd.getRgbAuraColor();
        }
        if (ch.hasActiveForm()) {
            FormConfig.FormData ff = ch.getActiveFormData();
            if (ff != null && ff.getRgbAuraColor() != null) return ff.getRgbAuraColor();
        }
        return ch.getRgbAuraColor();
    }
}
