/*
 * Static facade that lets other code read and change a player's divine-form state, mostly by
 * handing off to DivinoServico, DivinoFormas, DivinoEfeitos and the Patamar2Portas tier and swap
 * ports. Many per-player methods have a PorNome twin that first looks up an online ServerPlayer by
 * name through ApiServidor. When no player is found, the twin returns a neutral value (false, -1,
 * 0, an empty string or a reason code). Multiplier hooks such as fatorForma, fatorCustoTecnica and
 * curaRecebida return 1.0 or the input unchanged when nothing applies, so callers can multiply
 * without branching. Config values are read and edited by dotted path: a patamar2: prefix routes
 * to the tier-2 config, and other paths walk the Divino server JSON. Edits are either written to
 * disk and reloaded, or applied in memory only.
 */
package com.dragonminez.champions.api.divino;

import com.dragonminez.champions.divino.AvaliacaoTreino;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.CuraReduzida;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.DivinoLimites;
import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.KiDivino;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.servidor.DivinoDano;
import com.dragonminez.champions.divino.servidor.DivinoEfeitos;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.troca.Resquicio;
import com.dragonminez.champions.divino.troca.servidor.ResquicioServico;
import com.dragonminez.champions.microdash.MicroDashRegras;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ChampionsDivinoApi {

    public static final String SKILL_FORMA_DIVINA = "formadivina";

    /**
     * The private constructor blocks instantiation; every member of the class is static.
     */
    private ChampionsDivinoApi() {}

    /**
     * Reads the active flag from the current server-side Divino config on each call, so nothing is
     * cached here across a reload.
     */
    public static boolean ativo() {
        return Divino.servidor().ativo;
    }

    /**
     * Returns null both for a null player and for one without the stats capability, so every
     * caller has to null-check the result.
     */
    private static StatsData dados(Player jogador) {
        return jogador == null ? null : StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
    }

    /**
     * Gives an empty string instead of null when DivinoFormas.racaDe yields no race.
     */
    public static String racaDivina(ServerPlayer jogador) {
        RacaDivina raca = DivinoFormas.racaDe(dados(jogador));
        return raca == null ? "" : raca.id;
    }

    /**
     * Reports progression only: the race's form has been ascended. It says nothing about whether
     * the form is active right now; that is emFormaDivina.
     */
    public static boolean temFormaDivinaDaRaca(ServerPlayer jogador) {
        StatsData dados = dados(jogador);
        return dados != null && DivinoFormas.ascendido(dados, DivinoFormas.racaDe(dados));
    }

    /**
     * Being in the form means DivinoServico holds a session for this player; stats are not
     * consulted.
     */
    public static boolean emFormaDivina(ServerPlayer jogador) {
        return jogador != null && DivinoServico.sessao(jogador.m_20148_()) != null;
    }

    /**
     * -1 is the sentinel for no player or no session.
     */
    public static int nivelKit(ServerPlayer jogador) {
        SessaoDivina sessao = jogador == null ? null : DivinoServico.sessao(jogador.m_20148_());
        return sessao == null ? -1 : sessao.nivelKit;
    }

    /**
     * Grants the race's divine form in three steps: record the ascension among the quest reward
     * choices, make sure the godforms skill is at least level 1, then sync and let DivinoServico
     * mirror and reconcile. The result only says whether the ascension record was new. The skill,
     * sync and reconcile steps run even when it was already recorded, so a repeat call re-syncs
     * without raising the skill further.
     */
    public static boolean concederAscensao(ServerPlayer jogador) {
        StatsData dados = dados(jogador);
        RacaDivina raca = DivinoFormas.racaDe(dados);
        if (dados == null || raca == null) return false;
        boolean novo = DivinoFormas.gravarAscensao(dados.getPlayerQuestData().getRewardChoices(), raca);
        Skills skills = dados.getSkills();
        // The level is set in the Skills map and on the Skill object. The max level is first
        // lifted to at least 1, so setLevel(1) never exceeds it. An existing higher level is left
        // alone.
        if (skills.getSkillLevel("godforms") < 1) {
            skills.setSkillLevel("godforms", 1);
            Skill skill = skills.getSkill("godforms");
            if (skill != null && skill.getLevel() < 1) {
                skill.setMaxLevel(Math.max(1, skill.getMaxLevel()));
                skill.setLevel(1);
            }
        }
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(jogador), jogador);
        DivinoServico.espelhar(jogador, dados);
        DivinoServico.reconciliar(jogador);
        return novo;
    }

    /**
     * Records a named step in the reward choices. Sync and the DivinoServico notification happen
     * only when the step is new, so repeat grants send no packets. The step name is not validated
     * here; concederDegrauPorNome does that.
     */
    public static boolean concederDegrau(ServerPlayer jogador, String degrau) {
        StatsData dados = dados(jogador);
        if (dados == null) return false;
        boolean novo = DivinoFormas.gravarDegrau(dados.getPlayerQuestData().getRewardChoices(), degrau);
        if (novo) {
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(jogador), jogador);
            DivinoServico.degrausMudaram(jogador);
        }
        return novo;
    }

    /**
     * Null players are ignored, and ms is passed through as given; suprimirPorNome is the variant
     * that clamps it.
     */
    public static void suprimir(ServerPlayer jogador, long ms) {
        if (jogador != null) DivinoServico.suprimir(jogador, ms);
    }

    /**
     * Neutral factor 1.0 for a null player; otherwise the drain factor the service keeps for that
     * player.
     */
    public static double fatorDreno(Player jogador) {
        return jogador == null ? 1.0D : DivinoServico.fatorDreno(jogador.m_20148_());
    }

    public static boolean kiDivinoOculto(StatsData dados, StatsData alvo) {
        return KiDivino.oculto(dados, alvo);
    }

    public static boolean senteKiDivino(StatsData dados) {
        return KiDivino.sente(dados);
    }

    public static boolean senteKiDivino(Player jogador) {
        return KiDivino.sente(dados(jogador));
    }

    /**
     * False when the name does not resolve to an online player.
     */
    public static boolean senteKiDivinoPorNome(String nome) {
        ServerPlayer jogador = jogador(nome);
        return jogador != null && senteKiDivino(jogador);
    }

    /**
     * Both names must resolve, otherwise false. The first player's stats go in as the sensing side
     * and the second's as the emitter.
     */
    public static boolean kiDivinoOcultoPorNome(String sentidoPorNome, String emissorPorNome) {
        ServerPlayer sentido = jogador(sentidoPorNome);
        ServerPlayer emissor = jogador(emissorPorNome);
        return sentido != null && emissor != null && kiDivinoOculto(dados(sentido), dados(emissor));
    }

    public static void registrar(MecanicaDivina<?> mecanica) {
        DivinoRegistro.registrar(mecanica);
    }

    /**
     * Adjusts an official stat multiplier by the current form strength. Null player or sigla
     * returns it unchanged. Unless Resquicio.nenhum() holds, ResquicioServico decides using the
     * strength already read. A strength of 1.0 or more keeps the official factor. Otherwise only
     * STR, SKP, PWR, DEF and RES (any case) go through DivinoLimites.formaEfetiva. For example,
     * sigla "str" at strength 0.5 is scaled, while "KI" at 0.5 returns fatorOficial.
     */
    public static double fatorForma(Player jogador, String sigla, double fatorOficial) {
        if (jogador == null || sigla == null) return fatorOficial;
        double forma = DivinoEfeitos.forma(jogador.m_20148_());
        if (!Resquicio.nenhum()) return ResquicioServico.forma(jogador, sigla, forma, fatorOficial);
        if (forma >= 1.0D) return fatorOficial;
        return switch (sigla.toUpperCase(Locale.ROOT)) {
            case "STR", "SKP", "PWR", "DEF", "RES" -> DivinoLimites.formaEfetiva(fatorOficial, forma);
            default -> fatorOficial;
        };
    }

    /**
     * Cost multiplier is 1 minus the ki discount, e.g. a discount of 0.25 gives 0.75; a null
     * player pays full cost.
     */
    public static double fatorCustoTecnica(Player jogador) {
        return jogador == null ? 1.0D : 1.0D - DivinoEfeitos.descontoKi(jogador.m_20148_());
    }

    /**
     * The pattern variable lets only ServerPlayer instances reach the service. Other players and
     * the no-sessions case return 1.0 before any per-player lookup.
     */
    public static double fatorCustoMovimento(Player jogador, Movimento movimento) {
        return jogador instanceof ServerPlayer sp && !DivinoServico.semSessoes()
                ? DivinoServico.fatorCustoMovimento(sp.m_20148_(), movimento) : 1.0D;
    }

    /**
     * Overrides a micro-dash verdict. Exhaustion blocks with ESTADO. A SEM_RECURSO refusal becomes
     * OK when the MICRO_DASH cost factor is zero or below, since the dash then costs nothing. Any
     * other verdict is kept, and null inputs return the original.
     */
    public static MicroDashRegras.Motivo microDash(ServerPlayer jogador, MicroDashRegras.Motivo original) {
        if (jogador == null || original == null) return original;
        if (DivinoEfeitos.exausto(jogador.m_20148_(), DivinoServico.agora())) return MicroDashRegras.Motivo.ESTADO;
        return original == MicroDashRegras.Motivo.SEM_RECURSO
                && fatorCustoMovimento(jogador, Movimento.MICRO_DASH) <= 0.0D
                ? MicroDashRegras.Motivo.OK : original;
    }

    /**
     * False for a null player; otherwise DivinoEfeitos decides whether guarding is forbidden.
     */
    public static boolean guardaProibida(Player jogador) {
        return jogador != null && DivinoEfeitos.semGuarda(jogador.m_20148_());
    }

    /**
     * Posture regeneration factor from DivinoEfeitos in the POSTURA context, with 1.0 for a null
     * entity.
     */
    public static double fatorRegenPostura(LivingEntity entidade) {
        return entidade == null ? 1.0D : DivinoEfeitos.regen(entidade.m_20148_(), ContextoDivino.Regen.POSTURA);
    }

    public static double fatorPostura(LivingEntity atacante, LivingEntity alvo) {
        return DivinoDano.fatorPostura(atacante, alvo);
    }

    /**
     * Scales incoming healing by the CuraReduzida factor for the current time. Null, zero or
     * negative amounts, and factors of 1 or more, return the input object as is. A smaller factor
     * multiplies it, with negatives floored to 0. Example: 100 healing at factor 0.4 becomes 40.0.
     */
    public static BigDecimal curaRecebida(LivingEntity entidade, BigDecimal cura) {
        if (entidade == null || cura == null || cura.signum() <= 0) return cura;
        double fator = CuraReduzida.fator(entidade.m_20148_(), DivinoServico.agora());
        return fator >= 1.0D ? cura : cura.multiply(BigDecimal.valueOf(Math.max(0.0D, fator)));
    }

    public static boolean exausto(Player jogador) {
        return jogador != null && DivinoEfeitos.exausto(jogador.m_20148_(), DivinoServico.agora());
    }

    /**
     * Null when there is no player; otherwise the visible data the service holds for that player.
     */
    public static VisivelDados estadoVisivel(ServerPlayer jogador) {
        return jogador == null ? null : DivinoServico.visivelDe(jogador.m_20148_());
    }

    /**
     * Returns the service's result string unchanged; iniciarTreinoPorNome maps a null result to an
     * empty string.
     */
    public static String iniciarTreino(ServerPlayer jogador, long ms) {
        return DivinoServico.iniciarTreino(jogador, ms);
    }

    public static boolean encerrarTreino(ServerPlayer jogador) {
        return DivinoServico.encerrarTreino(jogador);
    }

    public static boolean emTreino(ServerPlayer jogador) {
        return DivinoServico.emTreino(jogador);
    }

    public static AvaliacaoTreino avaliarTreino(ServerPlayer jogador) {
        return DivinoServico.avaliarTreino(jogador);
    }

    /**
     * A dotted config path has one to eight segments of letters, digits and underscores, e.g.
     * a.b.c. Spaces, dashes, empty segments and leading or trailing dots do not match.
     */
    private static final java.util.regex.Pattern CAMINHO =
            java.util.regex.Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+){0,7}");

    /**
     * Returns null when no online player matches the name; each caller turns that into its own
     * neutral result.
     */
    private static net.minecraft.server.level.ServerPlayer jogador(String nome) {
        return com.dragonminez.champions.api.comum.ApiServidor.jogador(nome);
    }

    public static String racaDivinaPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? "" : racaDivina(j);
    }

    public static boolean temFormaDivinaPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j != null && temFormaDivinaDaRaca(j);
    }

    public static boolean emFormaDivinaPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j != null && emFormaDivina(j);
    }

    public static int nivelKitPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? -1 : nivelKit(j);
    }

    public static boolean concederAscensaoPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j != null && concederAscensao(j);
    }

    /**
     * The step name must be 1 to 32 letters, digits or underscores, checked before the player
     * lookup, so malformed input fails without touching any player.
     */
    public static boolean concederDegrauPorNome(String nome, String degrau) {
        if (degrau == null || !degrau.matches("[A-Za-z0-9_]{1,32}")) return false;
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j != null && concederDegrau(j, degrau);
    }

    /**
     * Only suppresses a player who has an active session. Seconds must be finite and non-negative,
     * and become milliseconds capped at 1,800,000. Example: 2.5 s becomes 2500 ms, and 3600 s is
     * capped at 1800000.
     */
    public static boolean suprimirPorNome(String nome, double segundos) {
        if (!Double.isFinite(segundos) || segundos < 0) return false;
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null || DivinoServico.sessao(j.m_20148_()) == null) return false;
        suprimir(j, (long) Math.min(1_800_000D, segundos * 1000D));
        return true;
    }

    /**
     * Returns a reason code: valor_invalido for NaN, infinite or negative seconds, and
     * jogador_offline when the name does not resolve. Otherwise it returns the service's result
     * with null turned into an empty string. The duration uses the same 1,800,000 ms cap as
     * suppression.
     */
    public static String iniciarTreinoPorNome(String nome, double segundos) {
        if (!Double.isFinite(segundos) || segundos < 0) return "valor_invalido";
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return "jogador_offline";
        String r = iniciarTreino(j, (long) Math.min(1_800_000D, segundos * 1000D));
        return r == null ? "" : r;
    }

    public static boolean encerrarTreinoPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j != null && encerrarTreino(j);
    }

    /**
     * Snapshot of the live session as JSON text, or empty when the player is offline or has no
     * session. agora is read once, so remaining suppression and elapsed time share one instant.
     * Both are clamped at zero, so an expired suppression reports 0 rather than a negative number.
     */
    public static String sessaoJson(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        SessaoDivina s = j == null ? null : DivinoServico.sessao(j.m_20148_());
        if (s == null) return "";
        long agora = DivinoServico.agora();
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("raca", s.raca == null ? "" : s.raca.id);
        o.addProperty("nivelKit", s.nivelKit);
        o.addProperty("treino", s.treino);
        o.addProperty("suprimida", s.suprimida(agora));
        o.addProperty("suprimidaRestanteMs", Math.max(0L, s.suprimidoAte - agora));
        o.addProperty("fatorDreno", s.fatorDreno);
        o.addProperty("duracaoMs", Math.max(0L, agora - s.inicioMs));
        return o.toString();
    }

    public static String configJson() {
        return Divino.servidor().json;
    }

    public static String ultimoErro() {
        return Divino.ultimoErro();
    }

    /**
     * Reads a value by path and returns it as JSON text, so strings keep their quotes. It returns
     * empty for an invalid path, a missing key, or a segment that crosses a non-object. With
     * {"a":{"b":3}}, a.b gives 3, and a.b.c gives empty because 3 is not an object. patamar2:
     * paths are validated and answered by the tier-2 config instead.
     */
    public static String valor(String caminho) {
        if (ehPatamar2(caminho))
            return patamar2Caminho(caminho) == null ? "" : Patamar2Portas.config().valor(patamar2Caminho(caminho));
        if (caminho == null || !CAMINHO.matcher(caminho.trim()).matches()) return "";
        com.google.gson.JsonElement no = raiz(Divino.servidor().json);
        for (String parte : caminho.trim().split("\\.")) {
            if (no == null || !no.isJsonObject()) return "";
            no = no.getAsJsonObject().get(parte);
        }
        return no == null ? "" : no.toString();
    }

    /**
     * Writes a value at a path and returns an empty string on success or a reason code. Main flow:
     * validate the path, parse valorJson, require a server, edit a copy of the current JSON,
     * reject oversized results, then either save and reload or apply in memory. patamar2: paths
     * skip this flow and go to the tier-2 config after the server check.
     */
    public static String definirValor(String caminho, String valorJson, boolean persistir) {
        if (ehPatamar2(caminho)) {
            String sub = patamar2Caminho(caminho);
            if (sub == null) return "caminho_invalido";
            if (com.dragonminez.champions.api.comum.ApiServidor.servidor() == null) return "fora_da_thread";
            return Patamar2Portas.config().definirValor(sub, valorJson, persistir);
        }
        if (caminho == null || !CAMINHO.matcher(caminho.trim()).matches()) return "caminho_invalido";
        com.google.gson.JsonElement alvo;
        try {
            // A null valorJson parses as JSON null, which escrever treats as removing the key.
            alvo = com.google.gson.JsonParser.parseString(valorJson == null ? "null" : valorJson);
        } catch (RuntimeException e) {
            return "json_invalido";
        }
        net.minecraft.server.MinecraftServer servidor = com.dragonminez.champions.api.comum.ApiServidor.servidor();
        if (servidor == null) return "fora_da_thread";

        com.google.gson.JsonElement base = raiz(Divino.servidor().json);
        // Editing a deep copy leaves the live config untouched if a later step fails. A current
        // config that is missing, unparsable or not an object is replaced by an empty object, so
        // none of its content carries over.
        com.google.gson.JsonObject raiz = base != null && base.isJsonObject()
                ? base.getAsJsonObject().deepCopy() : new com.google.gson.JsonObject();
        // Fails when an intermediate segment holds a non-object value, e.g. setting a.b while a is
        // 5.
        if (!escrever(raiz, caminho.trim().split("\\."), alvo)) return "caminho_invalido";
        String novoJson = new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                .create().toJson(raiz);
        // The size limit counts the compact form, not the pretty-printed text that goes to disk.
        if (raiz.toString().length() > 65536) return "config_grande_demais";

        // Saving is refused while Divino reports a load error, and that error text is appended to
        // the code.
        if (persistir && !Divino.ultimoErro().isEmpty())
            return "arquivo_invalido: " + Divino.ultimoErro();
        if (persistir) {
            try {
                java.nio.file.Path arq = Divino.arquivo();
                java.nio.file.Files.createDirectories(arq.getParent());
                // The text is written to a .tmp sibling and moved over the file with ATOMIC_MOVE,
                // so the config is replaced whole. A file system that cannot move atomically
                // throws an IOException, reported as nao_salvou.
                java.nio.file.Path tmp = arq.resolveSibling(arq.getFileName() + ".tmp");
                java.nio.file.Files.writeString(tmp, novoJson, java.nio.charset.StandardCharsets.UTF_8);
                java.nio.file.Files.move(tmp, arq, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.io.IOException | RuntimeException e) {
                return "nao_salvou: " + e.getMessage();
            }
            // After saving, the service reloads from disk, and its error, or null for success,
            // becomes the result.
            String erro = DivinoServico.aposRecarregar(servidor);
            return erro == null ? "" : erro;
        }

        // In memory only: Divino must accept the compact JSON first, and only then is the config
        // applied to the running server. Nothing is written to disk.
        String erro = Divino.usarEmMemoria(raiz.toString());
        if (erro != null) return erro;
        DivinoServico.aplicarConfig(servidor, null);
        return "";
    }

    /**
     * Reloads the main config, then the tier-2 config. The second is skipped when the first
     * returns an error, and the tier-2 result is returned as is.
     */
    public static String recarregar() {
        net.minecraft.server.MinecraftServer servidor = com.dragonminez.champions.api.comum.ApiServidor.servidor();
        if (servidor == null) return "fora_da_thread";
        String erro = DivinoServico.aposRecarregar(servidor);
        if (erro != null) return erro;
        return Patamar2Portas.config().recarregar();
    }

    /**
     * Null, blank or unparsable text all give null, which callers treat as having no config
     * object.
     */
    private static com.google.gson.JsonElement raiz(String json) {
        if (json == null || json.isBlank()) return null;
        try { return com.google.gson.JsonParser.parseString(json); }
        catch (RuntimeException e) { return null; }
    }

    // Grava o valor no caminho, criando objetos intermediarios; valor nulo remove a chave.
    static boolean escrever(com.google.gson.JsonObject raiz, String[] partes, com.google.gson.JsonElement valor) {
        com.google.gson.JsonObject no = raiz;
        for (int i = 0; i < partes.length - 1; i++) {
            com.google.gson.JsonElement filho = no.get(partes[i]);
            // A JSON null in the way counts as a missing key and is replaced by a new object.
            if (filho == null || filho.isJsonNull()) {
                com.google.gson.JsonObject criado = new com.google.gson.JsonObject();
                no.add(partes[i], criado);
                no = criado;
            } else if (filho.isJsonObject()) {
                no = filho.getAsJsonObject();
            } else return false;
        }
        String ultima = partes[partes.length - 1];
        // Intermediate objects created above stay in place even when the final key is removed, and
        // removing an absent key changes nothing.
        if (valor == null || valor.isJsonNull()) no.remove(ultima);
        else no.add(ultima, valor);
        return true;
    }

    private static Patamar2Portas.Patamar patamar() { return Patamar2Portas.patamar(); }

    private static Patamar2Portas.Troca trocaPorta() { return Patamar2Portas.troca(); }

    /**
     * The prefix check tolerates surrounding whitespace but does not validate what follows.
     */
    private static boolean ehPatamar2(String c) { return c != null && c.trim().startsWith("patamar2:"); }

    /**
     * Call only after ehPatamar2 returned true, since c is dereferenced. The prefix is stripped
     * and the rest trimmed again, e.g. " patamar2: x.y " gives x.y. Anything not matching CAMINHO
     * gives null.
     */
    private static String patamar2Caminho(String c) {
        String sub = c.trim().substring("patamar2:".length()).trim();
        return CAMINHO.matcher(sub).matches() ? sub : null;
    }

    /**
     * Tier 1 is the race's divine form; tier 2 is asked of the tier port; any other number is
     * false.
     */
    public static boolean temPatamarPorNome(String nome, int patamar) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return false;
        if (patamar == 1) return temFormaDivinaDaRaca(j);
        return patamar == 2 && patamar().temPatamar(j, 2);
    }

    public static int patamarAtivoPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? 0 : patamar().patamarAtivo(j);
    }

    /**
     * Checks the player, then the operator string through ApiPortas.opValido, and passes the
     * trimmed operator on. The offline text comes from ApiPortas.semJogador, as in the other
     * operator-gated methods below.
     */
    public static String concederSegundoRitoPorNome(String nome, String op) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return com.dragonminez.champions.api.comum.ApiPortas.semJogador(nome);
        if (!com.dragonminez.champions.api.comum.ApiPortas.opValido(op)) return "op_invalido";
        return patamar().concederSegundoRito(j, op.trim());
    }

    public static int lapidacaoPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? 0 : patamar().lapidacao(j);
    }

    /**
     * The level must be 0 to 3, checked before the player is looked up.
     */
    public static String definirLapidacaoPorNome(String nome, int nivel, String op) {
        if (nivel < 0 || nivel > 3) return "valor_invalido";
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return com.dragonminez.champions.api.comum.ApiPortas.semJogador(nome);
        if (!com.dragonminez.champions.api.comum.ApiPortas.opValido(op)) return "op_invalido";
        return patamar().definirLapidacao(j, nivel, op.trim());
    }

    public static int maestriaIIPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? 0 : patamar().maestriaII(j);
    }

    public static String somarMaestriaIIPorNome(String nome, int delta, String op) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return com.dragonminez.champions.api.comum.ApiPortas.semJogador(nome);
        if (!com.dragonminez.champions.api.comum.ApiPortas.opValido(op)) return "op_invalido";
        return patamar().somarMaestriaII(j, delta, op.trim());
    }

    public static int recursoIIPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? 0 : patamar().recursoII(j);
    }

    public static boolean estadoAltoPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j != null && patamar().estadoAlto(j);
    }

    /**
     * Only tiers 1 and 2 are accepted, and the form id is trimmed and lowercased first, e.g. " Abc
     * " becomes abc.
     */
    public static String formaJson(String forma, int patamar) {
        if (forma == null || (patamar != 1 && patamar != 2)) return "";
        return patamar().formaJson(forma.trim().toLowerCase(java.util.Locale.ROOT), patamar);
    }

    public static String proezasJson(String forma) {
        if (forma == null) return "";
        return patamar().proezasJson(forma.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * A null form becomes an empty string, and the swap is attributed to the source "api".
     */
    public static String trocarFormaDivinaPorNome(String nome, String forma) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return com.dragonminez.champions.api.comum.ApiPortas.semJogador(nome);
        return trocaPorta().trocar(j, "api", forma == null ? "" : forma);
    }

    /**
     * lado must be 1 or 2; segundos is a flag passed straight to the port.
     */
    public static String forcarLadoDivinoPorNome(String nome, int lado, boolean segundos, String forma) {
        if (lado != 1 && lado != 2) return "valor_invalido";
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return com.dragonminez.champions.api.comum.ApiPortas.semJogador(nome);
        return trocaPorta().forcarLado(j, lado, segundos, forma == null ? "" : forma);
    }

    /**
     * Swapping is possible exactly when the port gives an empty reason string.
     */
    public static boolean podeTrocarPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j != null && trocaPorta().motivoSemTroca(j).isEmpty();
    }

    public static String motivoSemTrocaPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? com.dragonminez.champions.api.comum.ApiPortas.semJogador(nome) : trocaPorta().motivoSemTroca(j);
    }

    /**
     * A negative cooldown from the port is clamped to 0, as is an offline player.
     */
    public static long trocaRecargaMsPorNome(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? 0L : Math.max(0L, trocaPorta().recargaMs(j));
    }

    public static String trocaEstadoJson(String nome) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        return j == null ? "" : trocaPorta().estadoJson(j);
    }

    public static long resquicioRestanteMs(Player jogador) {
        return jogador == null ? 0L : ResquicioServico.restanteMs(jogador.m_20148_());
    }

    /**
     * An offline name passes null, which resquicioRestanteMs turns into 0.
     */
    public static long resquicioRestanteMsPorNome(String nome) {
        return resquicioRestanteMs(jogador(nome));
    }

    public static boolean deusVerdadeiro(ServerPlayer jogador) {
        return jogador != null && patamar().deusVerdadeiro(jogador);
    }

    public static boolean deusVerdadeiroPorNome(String nome) {
        return deusVerdadeiro(jogador(nome));
    }

    /**
     * Same player and operator checks as the other grant methods, with "api" as the source.
     */
    public static String concederDeusVerdadeiroPorNome(String nome, String op) {
        net.minecraft.server.level.ServerPlayer j = jogador(nome);
        if (j == null) return com.dragonminez.champions.api.comum.ApiPortas.semJogador(nome);
        if (!com.dragonminez.champions.api.comum.ApiPortas.opValido(op)) return "op_invalido";
        return patamar().concederDeusVerdadeiro(j, "api", op.trim());
    }
}
