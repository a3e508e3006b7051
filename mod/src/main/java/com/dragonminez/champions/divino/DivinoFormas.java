/*
 * Injects each race's Divino form and its tier-two (II) companion into the race → group →
 * FormConfig map, and decides whether a player may use them. aplicar creates any missing group or
 * form by deep-copying a template form, rewrites the stat multipliers on every run, then calls
 * impor to pin the tier and unlock fields and aplicarII to build and reorder the II form. impor
 * can also run alone to reassert those fields over config that already exists. The unlock checks
 * read the player's race and the receipts that gravar writes, moving an entry through earned,
 * selected and granted.
 */
package com.dragonminez.champions.divino;

import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.patamar2.servidor.Recibos2;
import com.dragonminez.champions.divino.visual.patamar2.logica.AparenciaII;
import com.dragonminez.champions.forms.ChampionsRacialProgression;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.FormConfig.FormData;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Materialização das formas-Divino no agrupamento por raça das configurações de formas.
 * {@link #aplicar} cria grupos e formas que faltam e define os multiplicadores; {@link #impor} fixa a
 * identidade (tier, requisitos de desbloqueio). A trava de desbloqueio fica em {@link #desbloqueada}.
 */
public final class DivinoFormas {
    private DivinoFormas() {}

    /**
     * Champions tier given to every Divino form; imporII gives II forms TIER + 1, which is 10.
     */
    public static final int     TIER            = 9;

    /**
     * Used only for deep copies: serialising a FormData to JSON and reading it back gives a new
     * object that shares no mutable state with its template.
     */
    private static final Gson GSON = new Gson();

    /**
     * Group and form whose appearance the Freeza-clan Divino form copies when aplicar first
     * creates it.
     */
    public static final String FREEZA_APARENCIA_GRUPO = "evolutionforms";
    public static final String FREEZA_APARENCIA_FORMA = "final";

    public static void aplicar(final Map<String, Map<String, FormConfig>> todasFormas) {
        aplicar(todasFormas, Divino.atual());
    }

    public static void aplicar(final Map<String, Map<String, FormConfig>> todasFormas, final DivinoConfig cfg) {
        // A null map, a null config or forms switched off leave the map untouched.
        if (todasFormas == null || cfg == null || !cfg.formasLigadas()) return;

        for (final RacaDivina r : RacaDivina.values()) {
            // Inactive races are skipped here, but impor still rewrites any existing tier-one form
            // of an inactive race.
            if (!cfg.racaAtiva(r)) continue;
            final Map<String, FormConfig> grupos = todasFormas.get(r.raca);
            // A race missing from the map is not added; only the group inside an existing race is
            // created.
            if (grupos == null) continue;

            FormConfig fc = grupos.get(r.grupo);
            if (fc == null) {
                fc = new FormConfig();
                fc.setGroupName(r.grupo);
                fc.setFormType(r.tipoGrupo);
                fc.setForms(new LinkedHashMap<>());
                grupos.put(r.grupo, fc);
            }

            FormData divino = fc.getForm(r.forma);
            if (divino == null) {
                final FormData molde = molde(grupos, r);
                if (molde != null) {
                    // The template is deep-copied so that later setters do not alter the
                    // tier-eight form it came from.
                    divino = GSON.fromJson(GSON.toJson(molde), FormData.class);
                } else {
                    divino = new FormData();
                }
                divino.setName(r.forma);
                divino.setDisplayName("");
                divino.setAuraColor(r.corAura);
                divino.setHasLightnings(false);

                // Freeza's clan overrides the copied look with that of its final evolution form.
                if (r == RacaDivina.CLA_FREEZA) aparenciaDaFinal(grupos, divino);

                // The new form is inserted into a fresh copy of the forms map and goes at its end;
                // aplicarII then moves it to the front.
                final Map<String, FormData> formas = new LinkedHashMap<>(fc.getForms());
                formas.put(r.forma, divino);
                fc.setForms(formas);
            }

            // Multipliers are set on every run, including for forms that already existed, so a
            // changed config value always takes effect. The max-stats multiplier is pinned to 1.0
            // and mastery sharing is cleared.
            final double m = cfg.multiplicador;
            divino.setStrMultiplier(m);
            divino.setSkpMultiplier(m);
            divino.setDefMultiplier(m);
            divino.setPwrMultiplier(m);
            divino.setMaxStatsMultiplier(1.0);
            divino.setShareMasteryWith(List.of());
            pisoDeMaestria(divino, cfg);

            // impor runs before aplicarII because a newly created II form is cloned from divino
            // and so inherits the tier-one fields set here.
            impor(r, divino);
            aplicarII(r, fc, divino, cfg);
        }
    }

    static void aplicarII(final RacaDivina r, final FormConfig fc,
                          final FormData divino, final DivinoConfig cfg) {
        final FormaII f2 = FormaII.daRaca(r);
        final ConfigII cf2 = configII();
        // Nothing happens when the race has no II form or the II config is missing or switched
        // off.
        if (f2 == null || cf2 == null || !cf2.ativo || fc == null || divino == null) return;

        FormData ii = fc.getForm(f2.forma);
        if (ii == null) {
            // The II form starts as a copy of the Divino form; name, aura and look are then
            // replaced, and the multipliers are overwritten below.
            ii = GSON.fromJson(GSON.toJson(divino), FormData.class);
            ii.setName(f2.forma);
            ii.setDisplayName("");
            ii.setAuraColor(f2.cor);
            ii.setHasLightnings(false);
            AparenciaII.aplicar(r, ii);
        }

        // A forma-Divino e a forma II ficam à frente das demais formas do grupo
        final Map<String, FormData> formas = new LinkedHashMap<>();
        formas.put(r.forma, divino);
        formas.put(f2.forma, ii);
        // putIfAbsent keeps the first two slots and leaves the other forms in their existing
        // order, e.g. {ssj, ssg, divino, ii} becomes {divino, ii, ssj, ssg}.
        for (final Map.Entry<String, FormData> e : fc.getForms().entrySet())
            formas.putIfAbsent(e.getKey(), e.getValue());
        fc.setForms(formas);

        // The II multiplier is a percentage of the Divino one, e.g. 4.0 × 150 / 100 = 6.0.
        final double m = cfg.multiplicador * cf2.multiplicador / 100.0;
        ii.setStrMultiplier(m);
        ii.setSkpMultiplier(m);
        ii.setDefMultiplier(m);
        ii.setPwrMultiplier(m);
        ii.setMaxStatsMultiplier(1.0);
        ii.setShareMasteryWith(List.of());

        imporII(ii, cf2);
    }

    /**
     * Unlike pisoDeMaestria, this always replaces mastery per hit with the II config value,
     * whether it is higher or lower.
     */
    static void imporII(final FormData divino, final ConfigII cf2) {
        divino.setChampionsTier(TIER + 1);
        divino.setChampionsComingSoon(false);
        divino.setChampionsRewardChoice("");
        divino.setChampionsRewardOption("");
        divino.setChampionsLegendaryStack(0);

        divino.setUnlockQuest("");
        divino.setUnlockOnSkillLevel(0);
        divino.setFormRequisite("");
        divino.setUnlockOnMastery(0.0);
        divino.setAllowFreeTransformOnMastery(0.0);
        divino.setFormStackable(false);

        divino.setMaxMastery(100.0);
        divino.setMasteryPerHitDealt(cf2.maestriaPorGolpe);
        divino.setMasteryPerHitReceived(0.0);
        divino.setPassiveMasteryEveryFiveSeconds(0.0);

        // !(x >= 0.0) is true for negative values and for NaN, so both are reset to 0.0 along with
        // null.
        if (divino.getEnergyDrain() == null || !(divino.getEnergyDrain() >= 0.0)) {
            divino.setEnergyDrain(0.0);
        }
    }

    /**
     * Any runtime exception or linkage error while reading the server II config turns into null,
     * which every caller treats as II disabled.
     */
    static ConfigII configII() {
        try {
            return ConfigII.servidor();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Mastery per hit is only raised, never lowered: e.g. with a floor of 0.5, a value of 0.2 or
     * null becomes 0.5 and 0.8 stays. A floor of 0 or less turns this off.
     */
    static void pisoDeMaestria(final FormData divino, final DivinoConfig cfg) {
        if (divino == null || cfg == null || cfg.maestriaPorGolpeMinimo <= 0.0) return;
        final Double m = divino.getMasteryPerHitDealt();
        if (m == null || m < cfg.maestriaPorGolpeMinimo)
            divino.setMasteryPerHitDealt(cfg.maestriaPorGolpeMinimo);
    }

    public static void impor(final Map<String, Map<String, FormConfig>> todosFormas) {
        impor(todosFormas, Divino.atual());
    }

    public static void impor(final Map<String, Map<String, FormConfig>> todosFormas, final DivinoConfig cfg) {
        if (todosFormas == null || cfg == null || !cfg.formasLigadas()) return;

        for (final RacaDivina r : RacaDivina.values()) {
            // Unlike aplicar, this walks every race without checking racaAtiva; a missing race,
            // group or form just skips the tier-one step.
            final Map<String, FormConfig> grupos = todosFormas.get(r.raca);
            final FormConfig fc = grupos == null ? null : grupos.get(r.grupo);
            final FormData forma = fc == null ? null : fc.getForm(r.forma);

            if (forma != null) {
                // For races other than Saiyajin, the group type is reset to the race's tipoGrupo
                // unless it already contains "god" in any letter case. The Saiyajin group type is
                // never touched.
                if (r != RacaDivina.SAIYAJIN) {
                    final String tipo = fc.getFormType().toLowerCase(Locale.ROOT);
                    if (!tipo.contains("god")) fc.setFormType(r.tipoGrupo);
                }
                impor(r, forma);
            }

            final FormaII f2 = FormaII.daRaca(r);
            final FormData formaII = fc == null || f2 == null ? null : fc.getForm(f2.forma);
            // The II config is only read when an II form actually exists.
            final ConfigII cf2 = formaII == null ? null : configII();
            if (formaII != null && cf2 != null && cf2.ativo && cfg.racaAtiva(r)) {
                imporII(formaII, cf2);
            }
        }
    }

    /**
     * Clears the quest, form, mastery and reward requirements, so unlocking is left to
     * desbloqueada.
     */
    static void impor(final RacaDivina r, final FormData f) {
        f.setChampionsTier(TIER);
        f.setChampionsComingSoon(false);
        f.setChampionsRewardChoice("");
        f.setChampionsRewardOption("");
        f.setChampionsLegendaryStack(0);

        f.setUnlockQuest("");
        // Saiyajin keeps a skill-level requirement of 1; every other race gets 0.
        f.setUnlockOnSkillLevel(r == RacaDivina.SAIYAJIN ? 1 : 0);
        f.setFormRequisite("");
        f.setUnlockOnMastery(0.0);
        f.setAllowFreeTransformOnMastery(0.0);
        f.setFormStackable(false);

        if (f.getEnergyDrain() == null || !(f.getEnergyDrain() >= 0.0)) {
            f.setEnergyDrain(0.0);
        }
    }

    /**
     * Copies the listed appearance fields from the final evolution form. If that group or form is
     * absent, the values come from a fresh FormData, so defaults replace the copied template's
     * look.
     */
    static void aparenciaDaFinal(final Map<String, FormConfig> grupos, final FormData divino) {
        final FormConfig gf = grupos.get(FREEZA_APARENCIA_GRUPO);
        final FormData finalF = gf == null ? null : gf.getForm(FREEZA_APARENCIA_FORMA);
        final FormData ap = finalF == null ? new FormData() : finalF;

        divino.setCustomModel(ap.getCustomModel());
        divino.setKeepBaseFormHeadBones(ap.isKeepBaseFormHeadBones());
        divino.setBodyColor1(ap.getBodyColor1());
        divino.setBodyColor2(ap.getBodyColor2());
        divino.setBodyColor3(ap.getBodyColor3());
        divino.setExtraFormLayer(ap.getExtraFormLayer());
        divino.setExtraFormColor(ap.getExtraFormColor());
        divino.setHairType(ap.getHairType());
        divino.setForcedHairCode(ap.getForcedHairCode());
        divino.setHairColor(ap.getHairColor());
        divino.setEye1Color(ap.getEye1Color());
        divino.setEye2Color(ap.getEye2Color());
        divino.setTintColor(ap.getTintColor());
        divino.setTintIntensity(ap.getTintIntensity());
        // The scaling array is cloned so that the two forms do not share one array.
        divino.setModelScaling(ap.getModelScaling() == null ? null : ap.getModelScaling().clone());
    }

    /**
     * When neither the tier-eight form nor, for Androide, the peak form is found, the template is
     * the seventh step (index 6) of the race's progression path, written as "group/form". A path
     * shorter than seven steps gives null, and aplicar then starts from a blank FormData.
     */
    private static FormData molde(final Map<String, FormConfig> grupos, final RacaDivina r) {
        // T8 first; Androide instead reads "androidforms/androidpeak".
        final FormConfig fc8 = grupos.get(r.grupoT8);
        final FormData t8 = fc8 == null ? null : fc8.getForm(r.formaT8);
        if (t8 != null) return t8;
        if (r == RacaDivina.ANDROIDE) {
            final FormConfig fc = grupos.get("androidforms");
            return fc == null ? null : fc.getForm("androidpeak");
        }
        final List<String> chain = ChampionsRacialProgression.PATHS.get(r.raca);
        if (chain == null || chain.size() < 7) return null;
        final String[] gf = chain.get(6).split("/");
        final FormConfig fcb = grupos.get(gf[0]);
        return fcb == null ? null : fcb.getForm(gf[1]);
    }

    /**
     * The race comes from the character's race name together with the android-upgraded flag.
     */
    public static RacaDivina racaDe(final StatsData data) {
        if (data == null) return null;
        return RacaDivina.de(data.getCharacter().getRaceName(), data.getStatus().isAndroidUpgraded());
    }

    public static boolean ehSua(final StatsData data, final String grupo, final String forma) {
        final RacaDivina r = racaDe(data);
        return r != null && r.ehForma(grupo, forma);
    }

    public static boolean ascendido(final StatsData data, final RacaDivina racaDivina) {
        if (data == null || racaDivina == null) return false;
        return ascendido(data.getPlayerQuestData().getRewardChoices(), racaDivina);
    }

    /**
     * Ascension is a receipt keyed by RECIBO_ASCENSAO plus the race id; only the GRANTED state
     * counts.
     */
    public static boolean ascendido(final RewardChoiceData rewards, final RacaDivina racaDivina) {
        if (rewards == null || racaDivina == null) return false;
        final RewardChoiceData.Entry e = rewards.entry(RECIBO_ASCENSAO + racaDivina.id);
        return e != null && e.state() == RewardChoiceData.State.GRANTED;
    }

    public static final String RECIBO_ASCENSAO = "champions:divino_ascensao/";

    /**
     * The option id is "champions:" plus the race id with underscores turned into hyphens, e.g.
     * "a_b" becomes "champions:a-b".
     */
    public static boolean gravarAscensao(final RewardChoiceData rewards, final RacaDivina racaDivina) {
        return gravar(rewards, RECIBO_ASCENSAO + racaDivina.id,
                "champions:" + racaDivina.id.replace('_', '-'));
    }

    public static final String RECIBO_DEGRAU = "champions:divino_degrau/";

    public static final String SKILL_ESPELHO = "formadivina";

    public static boolean gravarDegrau(final RewardChoiceData rewards, final String idRewardDefinition) {
        // Ids must be 1 to 40 characters of lowercase letters, digits, '_', '.' or '-'; anything
        // else is refused before any receipt is written.
        if (idRewardDefinition == null || !idRewardDefinition.matches("[a-z0-9_.-]{1,40}")) return false;
        return gravar(rewards, RECIBO_DEGRAU + idRewardDefinition, "champions:degrau");
    }

    /**
     * Counts granted receipts whose id starts with the step prefix; earned or pending ones are
     * ignored.
     */
    public static int degraus(final RewardChoiceData rewards) {
        if (rewards == null) return 0;
        int tron = 0;
        for (final RewardChoiceData.Entry e : rewards.entries().values()) {
            if (e.definitionId().startsWith(RECIBO_DEGRAU)
                    && e.state() == RewardChoiceData.State.GRANTED) tron++;
        }
        return tron;
    }

    public static boolean gravarRecibo(final RewardChoiceData rewards,
                                       final String idDefinition, final String opcao) {
        return gravar(rewards, idDefinition, opcao);
    }

    /**
     * Takes an entry from missing, through earned and pending with an option selected, to granted.
     * It returns false for a null store, an invalid id, an entry that is already granted, or when
     * any step fails, so it reports true only when this call grants the entry.
     */
    private static boolean gravar(final RewardChoiceData rewards,
                                  final String idDefinition, final String opcao) {
        if (rewards == null
                || !RewardChoiceData.validId(idDefinition)
                || !RewardChoiceData.validId(opcao)) return false;
        RewardChoiceData.Entry e = rewards.entry(idDefinition);

        if (e != null && e.state() == RewardChoiceData.State.GRANTED) return false;

        if (e == null) {
            rewards.earn(idDefinition);
            // The entry is read again after earn because earn does not return it.
            e = rewards.entry(idDefinition);
        }
        if (e == null) return false;

        // Only a PENDING entry gets the option selected; an entry in any other state goes straight
        // to markGranted with the option it already holds.
        if (e.state() == RewardChoiceData.State.PENDING) {
            rewards.select(idDefinition, e.receipt(), opcao);
        }

        // Reread so that markGranted receives the receipt and option as they stand after select.
        e = rewards.entry(idDefinition);
        return e != null
                && rewards.markGranted(idDefinition, e.receipt(), e.optionId());
    }

    public static boolean desbloqueada(final StatsData data, final FormData forma) {
        return desbloqueada(data, forma, Divino.atual());
    }

    public static boolean desbloqueada(final StatsData data, final FormData forma, final DivinoConfig cfg) {
        if (data == null || forma == null || cfg == null || !cfg.formasLigadas()) return false;
        final RacaDivina r = racaDe(data);
        // The form name must match the race's Divino form, ignoring case, and the race must be
        // active in the config.
        if (r == null || !cfg.racaAtiva(r) || !r.forma.equalsIgnoreCase(forma.getName())) return false;
        if (ascendido(data, r)) return true;
        // Without an ascension receipt, only a Saiyajin can unlock, and only through the legacy
        // path: the config flag plus godforms skill level 1 or higher.
        return r == RacaDivina.SAIYAJIN && cfg.legadoSsjDeusPorSkill
                && data.getSkills().getSkillLevel("godforms") >= 1;
    }

    public static boolean desbloqueadaII(final StatsData data, final FormData forma) {
        return desbloqueadaII(data, forma, Divino.atual(), configII());
    }

    public static boolean desbloqueadaII(final StatsData data, final FormData forma,
                                         final DivinoConfig cfg, final ConfigII cf2) {
        if (data == null || forma == null || cfg == null || cf2 == null
                || !cfg.formasLigadas() || !cf2.ativo) return false;
        final RacaDivina r = racaDe(data);
        final FormaII f2 = FormaII.daRaca(r);
        if (r == null || f2 == null || !cfg.racaAtiva(r)
                || !f2.forma.equalsIgnoreCase(forma.getName())) return false;
        final RewardChoiceData rewards = data.getPlayerQuestData().getRewardChoices();
        // The II form needs both the ascension receipt and the tier-two receipt; the Saiyajin
        // legacy path instead needs godforms level 2 or higher.
        if (ascendido(rewards, r) && Recibos2.temPatamar2(rewards, r)) return true;
        return r == RacaDivina.SAIYAJIN && cfg.legadoSsjDeusPorSkill
                && data.getSkills().getSkillLevel("godforms") >= 2;
    }

}
