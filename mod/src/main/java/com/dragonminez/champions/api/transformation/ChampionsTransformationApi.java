package com.dragonminez.champions.api.transformation;

import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformacaoEspaco;
import com.dragonminez.champions.transformation.TransformacaoModo;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Fachada pública do subsistema de Transformação Cinemática.
 *
 * <h3>Garantias</h3>
 * <ul>
 *   <li><b>Thread do servidor</b>: tudo que mexe em player/mundo roda na thread principal.</li>
 *   <li><b>Sem vazar exceção</b>: qualquer falha volta como valor inofensivo (boolean false, string
 *       vazia, {@code -1}) e fica em {@link #lastError()}.</li>
 *   <li><b>Dados do capability lidos DENTRO do {@code supplier}</b>, na thread do servidor.</li>
 *   <li><b>Espera o resultado</b>: {@link #call} aguarda a execução no servidor antes de devolver,
 *       com timeout de 5 segundos.</li>
 * </ul>
 */
public final class ChampionsTransformationApi {

    /**
     * Último erro da última chamada pública (compartilhado entre threads). Cada chamada pública que
     * passa por {@link #call} o zera ao começar.
     */
    private static volatile String lastError = "";

    /**
     * Static-only facade; never instantiated.
     */
    private ChampionsTransformationApi() {}

    /** O último erro ocorrido em qualquer chamada desta fachada. Vazio se a última correu bem. */
    public static String lastError() { return lastError; }

    // =================== ESTADO ATUAL ===================================================================

    /** {@code true} se o player está no meio de uma cutscene. */
    public static boolean isInCutscene(String playerRef) {
        return call(() -> TransformacaoCinematicService.emCena(need(playerRef)), false);
    }

    /** {@code true} se o serviço de cutscene está ocupado com o player. */
    public static boolean isCutsceneCharging(String playerRef) {
        return call(() -> TransformacaoCinematicService.ocupado(need(playerRef)), false);
    }

    /** {@code true} se o player está carregando uma ação de forma ou de stack. */
    public static boolean isCharging(String playerRef) {
        return call(() -> {
            var s = stats(need(playerRef));
            ActionMode modo = s.getStatus().getSelectedAction();
            // Charging in any other selected action mode reports false.
            return s.getStatus().isActionCharging()
                    && (modo == ActionMode.FORM || modo == ActionMode.STACK);
        }, false);
    }

    /**
     * Abandona a cutscene.
     *
     * @return {@code false} (e {@link #lastError} = "no cutscene") se não tinha nada em curso.
     */
    public static boolean cancel(String playerRef) {
        return call(() -> {
            boolean cancelou = TransformacaoCinematicService.cancelarCena(need(playerRef));
            // Set inside the body, after call has cleared lastError, so the reason reaches the
            // caller along with false.
            if (!cancelou) lastError = "no cutscene";
            return cancelou;
        }, false);
    }

    // =================== BLOQUEIO ======================================================================

    /** Bloqueia a transformação do player com um motivo e uma duração. */
    public static boolean block(String playerRef, String reason, int duracao) {
        return call(() -> {
            TransformacaoCinematicService.bloquear(need(playerRef), reason, duracao);
            return true;
        }, false);
    }

    /** Tira o bloqueio. {@code false} (lastError "not blocked") se não estava bloqueado. */
    public static boolean unblock(String playerRef) {
        return call(() -> {
            boolean tirou = TransformacaoCinematicService.desbloquear(need(playerRef));
            if (!tirou) lastError = "not blocked";
            return tirou;
        }, false);
    }

    /** O motivo do bloqueio atual do player, ou {@code ""}. */
    public static String blockReason(String playerRef) {
        return call(() -> TransformacaoCinematicService.bloqueio(need(playerRef)), "");
    }

    // ==================== ESPAÇO ======================================================================

    /** {@code true} se o player tem espaço para a cena onde está agora; senão o motivo vai para lastError. */
    public static boolean hasRoom(String playerRef) {
        return call(() -> {
            var p = need(playerRef);
            String problema = TransformacaoCinematicService.motivoDoEspaco(p, statsOrNull(p));
            // The reason is stored only when there is one. On success lastError stays empty from
            // call's reset.
            if (problema != null) lastError = problema;
            return problema == null;
        }, false);
    }

    /** {@code ""} se há espaço; senão o motivo. */
    public static String roomProblem(String playerRef) {
        return call(() -> {
            var p = need(playerRef);
            String problema = TransformacaoCinematicService.motivoDoEspaco(p, statsOrNull(p));
            return problema == null ? "" : problema;
        }, "");
    }

    /** A cena que o player veria agora, ou "" se nenhuma. */
    public static String sceneFor(String playerRef) {
        return call(() -> {
            var p = need(playerRef);
            String chave = TransformacaoCinematicService.cenaPrevista(p, stats(p));
            return chave == null ? "" : chave;
        }, "");
    }

    /** O motivo de o player não poder se transformar agora, ou "" se não há impedimento. */
    public static String whyNot(String playerRef) {
        return call(() -> {
            var p = need(playerRef);
            String motivo = TransformacaoCinematicService.motivoAgora(p, stats(p));
            return motivo == null ? "" : motivo;
        }, "");
    }

    /** Requisito de espaço de uma cena, como "raio;altura;teto;alcance". Id vazio usa o padrão. */
    public static String roomRequirement(String sceneId) {
        // A null or blank id is passed as null, which selects the default requirement. Other ids
        // are trimmed.
        var r = TransformacaoEspaco.requisito(
                (sceneId == null || sceneId.isBlank()) ? null : sceneId.trim(), null);
        return fmt(r.raio()) + ";" + fmt(r.altura()) + ";" + fmt(r.teto()) + ";" + fmt(r.alcance());
    }

    // ==================== CONFIG ======================================================================

    /** Interruptor global: ligado em tempo de execução E ligado no servidor. */
    public static boolean cutscenesEnabled() {
        // Both flags must be on. Turning off either one disables cutscenes.
        return TransformacaoCinematicService.ATIVA && TransformacaoCinematicService.ligadaNoServidor();
    }

    /** Liga/desliga as cutscenes em tempo de execução. */
    public static void setCutscenesEnabled(boolean enabled) {
        // Runs on the caller's thread without call, so lastError is cleared here by hand.
        TransformacaoCinematicService.ATIVA = enabled;
        lastError = "";
    }

    // ==================== LEITURAS DO ESTADO ==========================================================

    /** Resumo JSON da cutscene em curso do player. */
    public static String sceneState(String playerRef) {
        return call(() -> TransformacaoCinematicService.cenaAtualJson(need(playerRef)), "");
    }

    /** O nome da preferência de aparência do player, ou {@code ""} se não há. */
    public static String preference(String playerRef) {
        return call(() -> {
            var p = TransformacaoCinematicService.preferenciaDe(need(playerRef));
            return p == null ? "" : p.name();
        }, "");
    }

    /** Grava a preferência. Modos que não são preferência são recusados. */
    public static boolean setPreference(String playerRef, String preference) {
        return call(() -> {
            // valueOf throws IllegalArgumentException for an unknown name, including the empty
            // string used for null. call turns that into false plus the message. Matching ignores
            // case through Locale.ROOT.
            TransformacaoModo m = TransformacaoModo.valueOf(
                    preference == null ? "" : preference.trim().toUpperCase(java.util.Locale.ROOT));
            if (!m.preferencia()) {
                throw new IllegalArgumentException("not a preference: " + m);
            }
            TransformacaoCinematicService.preferencia(need(playerRef), m);
            return true;
        }, false);
    }

    /** Cenas que o player já viu. */
    public static String[] seenScenes(String playerRef) {
        return call(() -> TransformacaoCinematicService.cenasVistas(need(playerRef)).toArray(new String[0]),
                new String[0]);
    }

    /**
     * Esquece cenas vistas.
     *
     * @return o resultado do serviço; -1 em erro (ver {@link #lastError()}).
     */
    public static int forgetSeenScene(String playerRef, String sceneRef) {
        return call(() -> TransformacaoCinematicService.esquecerCenaVista(need(playerRef), sceneRef), -1);
    }

    // ==================== FORMAS ======================================================================

    /** As sub-skills de forma e de stack da config, em ordem. */
    public static String[] listFormSkills() {
        SkillsConfig cfg = ConfigManager.getSkillsConfig();
        // The TreeSet sorts the names and merges skills that appear in both lists, so each skill
        // is returned once.
        Set<String> nomes = new TreeSet<>(cfg.getFormSkills());
        nomes.addAll(cfg.getStackSkills());
        return nomes.toArray(new String[0]);
    }

    /**
     * As formas cadastradas de uma raça ou de {@code stack}, como "grupo/forma"; sem raça, devolve
     * vazio + {@link #lastError()} "no race".
     */
    public static String[] listForms(String race) {
        if (race == null || race.isBlank()) {
            lastError = "no race";
            return new String[0];
        }
        // "stack" matches in any letter case. Other race names are trimmed and lowercased before
        // lookup.
        boolean stack = "stack".equalsIgnoreCase(race.trim());
        Map<String, FormConfig> grupos = stack
                ? ConfigManager.getAllStackForms()
                : ConfigManager.getAllFormsForRace(race.trim().toLowerCase(java.util.Locale.ROOT));

        List<String> formas = new ArrayList<>();
        if (grupos != null) {
            for (Map.Entry<String, FormConfig> raca : grupos.entrySet()) {
                FormConfig fc = raca.getValue();
                // Groups with no config or no form map are skipped instead of failing the whole
                // listing.
                if (fc == null || fc.getForms() == null) continue;
                for (String forma : fc.getForms().keySet()) {
                    formas.add(raca.getKey() + "/" + forma);
                }
            }
        }
        formas.sort(null);
        // This method does not go through call, so it sets lastError itself on both outcomes. The
        // message keeps the race text exactly as given.
        lastError = formas.isEmpty() ? "no forms for " + race : "";
        return formas.toArray(new String[0]);
    }

    /**
     * A sub-skill de um grupo de formas da raça (ou de {@code stack}). {@code ""} se o grupo não
     * existe ou não tem {@code formType}.
     */
    public static String formSkillOf(String race, String form) {
        if (race == null || form == null) return "";
        boolean stack = "stack".equalsIgnoreCase(race.trim());
        FormConfig grupo = stack
                ? ConfigManager.getStackFormGroup(form.trim())
                : ConfigManager.getFormGroup(race.trim(), form.trim());
        if (grupo == null || grupo.getFormType() == null) {
            return "";
        }
        // Stack usa o próprio formType; formas de raça convertem o tipo no nome da skill.
        return stack
                ? grupo.getFormType().toLowerCase(java.util.Locale.ROOT)
                : TransformationsHelper.getSkillNameForType(grupo.getFormType())
                .toLowerCase(java.util.Locale.ROOT);
    }

    /** O nível atual da forma, ou -1 em erro (ver {@link #lastError()}). */
    public static int getFormLevel(String playerRef, String formName) {
        return call(() -> stats(need(playerRef)).getSkills().getSkillLevel(skill(formName)), -1);
    }

    /** O teto de nível da forma, ou -1 em erro (ver {@link #lastError()}). */
    public static int getFormMaxLevel(String playerRef, String formName) {
        return call(() -> stats(need(playerRef)).getSkills().getMaxSkillLevel(skill(formName)), -1);
    }

    /**
     * Define o NÍVEL da forma. Se o nível aplicado ficar diferente do pedido, devolve {@code false}
     * e {@link #lastError()} traz o valor real ("level capped at N").
     */
    public static boolean giveForm(String playerRef, String formName, int level) {
        return call(() -> {
            // Negative levels are rejected before any state changes.
            if (level < 0) throw new IllegalArgumentException("negative level");
            var p = need(playerRef);
            var s = stats(p);
            String skill = skill(formName);

            var skillsConfig = ConfigManager.getSkillsConfig();
            // Race limits are refreshed only for form skills, never for stack skills, so the cap
            // checked below reflects the player's current race.
            if (skillsConfig.getFormSkills().contains(skill)) {
                String raca = s.getCharacter().getRaceName();
                if (raca != null && !raca.isBlank()) s.updateTransformationSkillLimits(raca);
            }

            // The sync is sent before the capped check, so clients receive the applied level even
            // when the call returns false.
            s.getSkills().setSkillLevel(skill, level);
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);

            // Volta o nível que REALMENTE ficou, para o solicitante saber se o pedido foi alto demais.
            int aplicado = s.getSkills().getSkillLevel(skill);
            // The skill code may clamp the level. Asking for 10 with a maximum of 5 returns false,
            // and lastError reads "level capped at 5 (max 5)".
            if (aplicado != level) {
                lastError = "level capped at " + aplicado
                        + " (max " + s.getSkills().getMaxSkillLevel(skill) + ")";
                return false;
            }
            return true;
        }, false);
    }

    /** Remove a forma do player. {@code false} se ele não a tinha. */
    public static boolean removeForm(String playerRef, String formName) {
        return call(() -> {
            var p = need(playerRef);
            var s = stats(p);
            String skill = skill(formName);
            if (!s.getSkills().hasSkill(skill)) {
                lastError = "player does not have " + skill;
                return false;
            }
            s.getSkills().removeSkill(skill);
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
            return true;
        }, false);
    }

    // ==================== INTERNOS ====================================================================

    /** Roda o supplier na thread do servidor, ESPERA o resultado, captura erros. */
    private static <T> T call(Supplier<T> body, T falha) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            lastError = "no server";
            return falha;
        }
        try {
            // Cleared before the body runs, so a message the body sets itself (for example "no
            // cutscene") survives and is what the caller reads.
            lastError = "";
            // When the first check holds, the body runs inline on the calling thread; otherwise it
            // is handed to the server and waited on for at most 5 seconds. A null result is turned
            // into the fallback, so a body that returns null cannot be told apart from a failure.
            T resultado = server.m_18695_()
                    ? body.get()
                    : server.m_18691_(body).get(5, TimeUnit.SECONDS);
            return resultado == null ? falha : resultado;
        } catch (ExecutionException e) {
            // The body's own exception arrives wrapped in ExecutionException; reporting the cause
            // keeps messages like "player offline: X" instead of the wrapper's text.
            lastError = message(e.getCause() == null ? e : e.getCause());
            return falha;
        } catch (Exception e) { // TimeoutException / InterruptedException
            // Restores the interrupt flag that catching InterruptedException clears, so code
            // further up the caller's stack still sees the interrupt.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            lastError = message(e);
            return falha;
        }
    }

    private static String message(Throwable t) {
        // Exceptions with no message, or a blank one, are reported by simple class name. A bare
        // NullPointerException becomes "NullPointerException".
        return t.getMessage() != null && !t.getMessage().isBlank() ? t.getMessage() : t.getClass().getSimpleName();
    }

    /**
     * O player ONLINE da referência: UUID ou nome. Lança se offline/ausente (o
     * capturador da {@code call} devolve o fallback e preenche {@link #lastError}).
     */
    private static ServerPlayer need(String playerRef) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("no server");
        if (playerRef == null || playerRef.isBlank()) throw new IllegalArgumentException("no player");
        String ref = playerRef.trim();
        ServerPlayer p = null;
        // A UUID lookup is tried first. A string that is not a UUID makes fromString throw, and
        // that exception is swallowed here. A valid UUID with no matching online player also falls
        // through to the name lookup.
        try {
            p = server.m_6846_().m_11259_(UUID.fromString(ref)); // UUID
        } catch (IllegalArgumentException ignored) { // não é UUID
        }
        if (p == null) p = server.m_6846_().m_11255_(ref); // nome
        if (p == null) throw new IllegalArgumentException("player offline: " + ref);
        return p;
    }

    private static StatsData stats(ServerPlayer p) {
        StatsData s = statsOrNull(p);
        if (s == null) throw new IllegalStateException("no DMZ data for " + p.m_36316_().getName());
        return s;
    }

    /**
     * Returns null instead of throwing. hasRoom and roomProblem rely on this to pass missing stats
     * on to motivoDoEspaco, while the other readers go through stats() and fail.
     */
    private static StatsData statsOrNull(ServerPlayer p) {
        if (p == null) return null;
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /** Normaliza e VALIDA o nome de uma sub-skill de transformação (forma ou stack), com erro claro. */
    private static String skill(String formName) {
        String s = formName == null ? "" : formName.trim().toLowerCase(java.util.Locale.ROOT);
        var cfg = ConfigManager.getSkillsConfig();
        // Accepts only names listed as form or stack skills in the config. Input is trimmed and
        // lowercased with Locale.ROOT, so " SSJ " matches "ssj". Empty or null input is always
        // rejected.
        if (!s.isEmpty() && (cfg.getFormSkills().contains(s) || cfg.getStackSkills().contains(s))) {
            return s;
        }
        throw new IllegalArgumentException("unknown form skill: " + formName);
    }

    private static String fmt(double v) {
        // Rounds to two decimals with HALF_UP and drops trailing zeros. 3.456 gives "3.46", 2.50
        // gives "2.5". toPlainString keeps 10.0 as "10" instead of "1E+1".
        return java.math.BigDecimal.valueOf(v)
                .setScale(2, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }
}
