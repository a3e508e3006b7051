package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.api.divino.DeusVerdadeiroEvent;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaPortas;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.patamar2.Lapidacao;
import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.troca.ConfigTroca;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;

/**
 * O serviço do patamar 2: o segundo rito, o deus verdadeiro, a lapidação, a maestria da forma II
 * e o pagamento de pontos divinos por rito e por marco de maestria.
 */
public final class Patamar2Servico {
    private Patamar2Servico() {}

    // ---- razões devolvidas -------------------------------------------------------------------

    public static final String SEM_RACA = "raca";
    public static final String DESLIGADO = "desligado";
    public static final String SEM_RITO = "sem_rito";
    public static final String SEM_PATAMAR2 = "sem_patamar2";
    /** A lapidação só sobe. */
    public static final String SO_SOBE = "so_sobe";
    /** O {@code op} já foi aplicado. */
    public static final String OP_REPETIDO = "op_repetido";
    /** O deus verdadeiro é só do SAIYAJIN. */
    public static final String SO_SAIYAJIN = "so_saiyajin";

    /** A {@code source} do darPontos do rito. */
    public static final String FONTE_RITO = "rito";
    /** A {@code source} do darPontos do marco da maestria. */
    public static final String FONTE_MAESTRIA = "maestria";

    /** A fila dos {@code op} já vistos, nos dados persistentes do jogador. */
    static final String TAG_OPS = "dmz_patamar2_ops";
    /**
     * The op queue keeps only the newest 64 hashes. An op pushed out of it counts as new again.
     */
    static final int OPS_MAX = 64;

    static StatsData dados(ServerPlayer p) {
        // A missing capability gives null, so every caller checks the data before using it.
        return p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /** {@code null} sem dados. */
    static RewardChoiceData ledger(StatsData d) {
        return d == null ? null : d.getPlayerQuestData().getRewardChoices();
    }

    // ---- config ------------------------------------------------------------------------------

    /** Reaplica a config no servidor atual. */
    public static void aposMudarConfig() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        try {
            DivinoServico.aplicarConfig(s, null);
        } catch (RuntimeException | LinkageError e) {
            log("aplicarConfig falhou: " + e);
        }
    }

    /** Manda o recorte da config a {@code p} (tipo 6). */
    public static void enviarConfig(ServerPlayer p) {
        if (p == null) return;
        String json = ConfigII.servidor().recorte;
        try {
            DivinoRedeSaga.configII(p, json);
            // The logged size is the UTF-8 byte length of the slice; a null slice logs 0.
            LogManager.getLogger("dragonminez").info("[sf2 patamar2] recorte (tipo 6) enviado a {}: {}"
                    + " B", p.m_36316_().getName(),
                    json == null ? 0 : json.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
        } catch (RuntimeException | LinkageError e) {
            log("configII falhou: " + e);
        }
    }

    /**
     * Ao jogador entrar: manda a config, espelha o patamar 2 na skill {@code formadivina2} e paga
     * os pontos pendentes.
     */
    public static void entrou(ServerPlayer p) {
        // The config is sent first, so the client has it before the skill and progress syncs that
        // follow.
        StatsData d = dados(p);
        enviarConfig(p);
        espelharII(p, d);
        pagarPendentes(p, d);
    }

    // ---- ritos -------------------------------------------------------------------------------

    /**
     * Concede o segundo rito: grava o patamar 2 (e, para o SAIYAJIN, o deus verdadeiro), paga o
     * rito e espelha a skill. Idempotente.
     *
     * @return a razão; {@code ""} concedeu
     */
    public static String concederSegundoRito(ServerPlayer p, String origem) {
        StatsData d = dados(p);
        RacaDivina raca = DivinoFormas.racaDe(d);
        // The order of checks decides which reason wins: race first, then the on/off switches,
        // then the first rite.
        if (d == null || raca == null || FormaII.daRaca(raca) == null) return SEM_RACA;
        if (!Divino.servidor().ativo || !ConfigII.servidor().ativo) return DESLIGADO;
        if (!DivinoFormas.ascendido(d, raca)) return SEM_RITO;

        RewardChoiceData choices = ledger(d);
        boolean rito = Recibos2.gravarPatamar2(choices, raca);
        // Short-circuit: for any race other than SAIYAJIN, the true-god receipt is never written.
        boolean deus = raca == RacaDivina.SAIYAJIN && Recibos2.gravarDeusVerdadeiro(choices);
        if (rito || deus) sincronizarProgresso(p);
        // Called on every grant, new or repeated, with the same per-race receipt id each time.
        pagarRito(p, raca);
        espelharII(p, d);
        // The notice and message go out only when gravarPatamar2 returned true on this call.
        if (rito) {
            Avisos.emitir("divino.patamar2.ascendeu", p.m_20149_(), p.m_36316_().getName(),
                    "raca", raca.id);
            mensagem(p, "message.dragonminez.patamar2.ascendeu",
                    Component.m_237115_(nomeForma(FormaII.daRaca(raca))));
        }
        if (deus) deusVerdadeiroConcedido(p, "rito");
        DivinoServico.recibosMudaram(p);
        return "";
    }

    /**
     * Concede o deus verdadeiro (só SAIYAJIN). Grava o recibo e, se era novo, dispara o efeito.
     *
     * @return a razão; {@code ""} sem erro
     */
    public static String concederDeusVerdadeiro(ServerPlayer p, String origem, String tag) {
        StatsData d = dados(p);
        RacaDivina raca = DivinoFormas.racaDe(d);
        if (d == null) return SEM_RACA;
        // Only the data and the race are checked here; the on/off switches and the first rite are
        // not.
        if (raca != RacaDivina.SAIYAJIN) return SO_SAIYAJIN;
        // The effects fire only when the receipt write returns true. A repeat call returns "" with
        // nothing else done.
        if (Recibos2.gravarDeusVerdadeiro(ledger(d))) {
            sincronizarProgresso(p);
            deusVerdadeiroConcedido(p, origem);
            DivinoServico.recibosMudaram(p);
        }
        return "";
    }

    /** O efeito da concessão do deus verdadeiro: evento, aviso e mensagem. */
    static void deusVerdadeiroConcedido(ServerPlayer p, String origem) {
        // Only "staff" and "api" pass through unchanged. Any other origin, null included, is
        // reported as "rito".
        String via = "staff".equals(origem) || "api".equals(origem) ? origem : FONTE_RITO;
        try {
            MinecraftForge.EVENT_BUS.post(new DeusVerdadeiroEvent(p, via));
        } catch (RuntimeException e) {
            log("DeusVerdadeiroEvent: " + e);
        }
        Avisos.emitir("divino.deus_verdadeiro", p.m_20149_(), p.m_36316_().getName(), "origem", via);
        mensagem(p, "message.dragonminez.patamar2.deus_verdadeiro",
                Component.m_237115_("patamar2.deus_verdadeiro.nome"));
    }

    /** O deus verdadeiro aparece se {@code comPosturaAlta} e a config o permite. */
    public static boolean deusVerdadeiroVisivel(boolean comPosturaAlta, ConfigII cfg) {
        return comPosturaAlta && cfg != null && cfg.ativo && cfg.deusVerdadeiroAtivo;
    }

    // ---- lapidação ---------------------------------------------------------------------------

    public static int lapidacao(ServerPlayer p) {
        StatsData d = dados(p);
        return Recibos2.lapidacao(ledger(d), DivinoFormas.racaDe(d));
    }

    /**
     * Define a lapidação ({@code 0..3}). Só sobe; o mesmo valor é aceito sem nova gravação.
     *
     * @return a razão; {@code ""} sem erro
     */
    public static String definirLapidacao(ServerPlayer p, int nivel, String op) {
        StatsData d = dados(p);
        RacaDivina raca = DivinoFormas.racaDe(d);
        if (d == null || raca == null) return SEM_RACA;
        // The range is checked before the ledger, so an out-of-range level returns valor_invalido
        // even without patamar 2.
        if (nivel < 0 || nivel > 3) return "valor_invalido";
        RewardChoiceData choices = ledger(d);
        if (!Recibos2.temPatamar2(choices, raca)) return SEM_PATAMAR2;
        int atual = Recibos2.lapidacao(choices, raca);
        if (nivel < atual) return SO_SOBE;
        // The same level counts as success, with no write, no sync and no notice.
        if (nivel == atual) return "";
        Recibos2.gravarLapidacao(choices, raca, nivel);
        sincronizarProgresso(p);
        // For example, going from 1 to 3 emits notices for levels 2 and 3; the message names only
        // the final level.
        for (int n = atual + 1; n <= nivel; n++) {    // um aviso por nível cruzado
            Avisos.emitir("divino.patamar2.lapidou", p.m_20149_(), p.m_36316_().getName(),
                    "raca", raca.id, "nivel", n);
        }
        mensagem(p, "message.dragonminez.patamar2.lapidou",
                Component.m_237115_("patamar2.lapidacao."
                        + Lapidacao.de(nivel).name().toLowerCase(Locale.ROOT)));
        DivinoServico.recibosMudaram(p);
        return "";
    }

    // ---- maestria ----------------------------------------------------------------------------

    /** A maestria inteira (truncada) da forma II da raça do jogador. */
    public static int maestriaII(ServerPlayer p) {
        StatsData d = dados(p);
        // For example, 49.9 becomes 49.
        return (int) Math.floor(maestria(d, DivinoFormas.racaDe(d)));
    }

    /** A maestria atual da forma II da {@code raca}, limitada a {@code 0..100}; {@code 0} em erro. */
    public static double maestria(StatsData d, RacaDivina raca) {
        FormaII forma = FormaII.daRaca(raca);
        if (d == null || forma == null) return 0.0;
        try {
            double bruto = d.getCharacter().getFormMasteries().getMastery(forma.grupo(), forma.forma);
            // Raw values outside 0..100 are clamped; for example, 120 reads as 100.
            return Math.max(0.0, Math.min(100.0, bruto));
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    /**
     * Soma {@code delta} (de {@code -100} a {@code 100}) à maestria II, uma vez por {@code op}.
     *
     * @return a razão; {@code ""} somou
     */
    public static String somarMaestriaII(ServerPlayer p, int delta, String op) {
        StatsData d = dados(p);
        RacaDivina raca = DivinoFormas.racaDe(d);
        if (d == null || raca == null || FormaII.daRaca(raca) == null) return SEM_RACA;
        // The delta range is checked before the op is recorded, so a rejected delta does not use
        // up its op.
        if (delta < -100 || delta > 100) return "valor_invalido";
        if (!Recibos2.temPatamar2(ledger(d), raca)) return SEM_PATAMAR2;
        // The op is recorded before the sum, so it is spent even if the sum changes nothing.
        if (!opNovo(p, op)) return OP_REPETIDO;
        somarMaestria(p, d, raca, delta);
        return "";
    }

    /** O resultado de uma soma de maestria. */
    public record Soma(double antes, double depois, int marco) {
        public boolean mudou() { return depois != antes; }
    }

    /**
     * A conta da maestria: limita a {@code 0..100}, trata NaN e infinito como zero, e devolve o
     * maior marco cruzado ({@code antes} abaixo e {@code depois} no ou acima dele).
     */
    public static Soma conta(double antes, double delta, int[] marcos) {
        // Example with marcos {25, 50, 75}: antes 48 and delta 30 give depois 78 and marco 75, the
        // largest mark crossed. Antes 90 and delta 20 give 100. Starting exactly on a mark does
        // not cross it again.
        double a = Math.max(0.0, Math.min(100.0, Double.isFinite(antes) ? antes : 0.0));
        double d = Double.isFinite(delta) ? delta : 0.0;
        double depois = Math.max(0.0, Math.min(100.0, a + d));
        int marco = 0;
        if (marcos != null) {
            for (int m : marcos) if (a < m && depois >= m) marco = Math.max(marco, m);
        }
        return new Soma(a, depois, marco);
    }

    /**
     * Soma {@code delta} à maestria da forma II, grava, sincroniza, paga cada marco cruzado e avisa.
     */
    public static Soma somarMaestria(ServerPlayer p, StatsData d, RacaDivina raca, double delta) {
        FormaII forma = FormaII.daRaca(raca);
        ConfigII cfg = ConfigII.servidor();
        Soma s = conta(maestria(d, raca), delta, cfg.marcos);
        // No change (for example, already at 100 with a positive delta) means no write, no sync,
        // no payment and no notice.
        if (forma == null || !s.mudou()) return s;
        d.getCharacter().getFormMasteries().setMastery(forma.grupo(), forma.forma, s.depois(), 100.0);
        // A failed sync is ignored; the mastery has already been written.
        try { NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p); }
        catch (RuntimeException | LinkageError e) { }
        // Cada marco cruzado paga; a mensagem diz se houve pontos pagos.
        boolean recibo = false;
        for (int m : cfg.marcos) {
            // Every crossed mark is paid, not only the largest. darPontos also returns "" when
            // pdPorMarco is 0 or less, so the pdPorMarco check keeps that case from counting as
            // paid.
            if (s.antes() < m && s.depois() >= m) recibo |= pagarMarco(p, raca, m, cfg).isEmpty()
                    && cfg.pdPorMarco > 0;
        }
        // A notice goes out when the whole part changes or a mark is crossed. For example, 48.2 to
        // 48.9 stays silent.
        if ((int) Math.floor(s.depois()) != (int) Math.floor(s.antes()) || s.marco() > 0) {
            Avisos.emitir("divino.maestria2.subiu", p.m_20149_(), p.m_36316_().getName(),
                    "raca", raca.id, "valor", (int) Math.floor(s.depois()),
                    "marco", s.marco() > 0 ? String.valueOf(s.marco()) : "");
            if (s.marco() > 0) mensagem(p, recibo ? "message.dragonminez.patamar2.marco_pd"
                    : "message.dragonminez.patamar2.marco", s.marco());
            if (abriuDireto(s)) {
                mensagem(p, "message.dragonminez.patamar2.direto");
            }
        }
        DivinoServico.maestriaMudou(p);
        return s;
    }

    /** A troca ficou desperta nesta soma, e não antes dela. */
    private static boolean abriuDireto(Soma s) {
        try {
            ConfigTroca t = ConfigTroca.servidor();
            // True only on the sum that takes the trade from not awake to awake.
            return t.ativo && !t.desperto(s.antes()) && t.desperto(s.depois());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * O {@code op} ainda não foi visto? Guarda o hash truncado numa fila de até {@link #OPS_MAX}
     * entradas nos dados persistentes do jogador.
     */
    static boolean opNovo(ServerPlayer p, String op) {
        // A missing player, or a null or blank op, counts as already seen, so somarMaestriaII
        // returns OP_REPETIDO.
        if (p == null || op == null || op.isBlank()) return false;
        // The op is trimmed, so "a" and " a " are the same op.
        String h = hash(op.trim());
        CompoundTag tag = p.getPersistentData();
        ListTag fila = tag.m_128437_(TAG_OPS, Tag.TAG_STRING);
        for (int i = 0; i < fila.size(); i++) {
            if (h.equals(fila.m_128778_(i))) return false;
        }
        // Entries are appended newest-last, and the oldest are dropped once the queue passes
        // OPS_MAX.
        fila.add(StringTag.m_129297_(h));
        while (fila.size() > OPS_MAX) fila.remove(0);
        tag.m_128365_(TAG_OPS, fila);
        return true;
    }

    /** SHA-256 do {@code op}, truncado em 12 bytes hex, o que se guarda na fila. */
    static String hash(String op) {
        try {
            byte[] dig = MessageDigest.getInstance("SHA-256")
                    .digest(op.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(24);
            // 12 bytes give 24 hex characters, which is the builder's capacity.
            for (int i = 0; i < 12; i++) sb.append(String.format(Locale.ROOT, "%02x", dig[i]));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this fallback is not expected to run.
            // Its values would not match the SHA-256 form.
            return Integer.toHexString(op.hashCode());
        }
    }

    // ---- pagamento ---------------------------------------------------------------------------

    /** Paga o rito: 2 pontos, com o recibo de rito da raça. */
    static String pagarRito(ServerPlayer p, RacaDivina raca) {
        // The rite always pays 2 points, regardless of config.
        return darPontos(p, 2, FONTE_RITO, ArvoreDivinaIds.reciboRito(raca));
    }

    /** Paga um marco: {@link ConfigII#pdPorMarco} pontos, com o recibo de maestria do marco. */
    static String pagarMarco(ServerPlayer p, RacaDivina raca, int marco, ConfigII cfg) {
        return darPontos(p, cfg.pdPorMarco, FONTE_MAESTRIA, ArvoreDivinaIds.reciboMaestria(raca, marco));
    }

    /** Dá pontos pela árvore divina: a resposta dela, {@code "erro"} em falha, {@code ""} sem nada a dar. */
    static String darPontos(ServerPlayer p, int quanto, String source, String carteira) {
        // A zero or negative amount, or a missing player, does nothing and reports "".
        if (quanto <= 0 || p == null) return "";
        try {
            return ArvoreDivinaPortas.arvore().darPontos(p, quanto, source, carteira);
        } catch (RuntimeException | LinkageError e) {
            log("darPontos " + carteira + ": " + e);
            // Failures are logged and reported as "erro", never thrown.
            return "erro";
        }
    }

    /**
     * Paga, por raça com patamar 2, o rito e cada marco já alcançado. Depende de a árvore estar
     * instalada.
     */
    static void pagarPendentes(ServerPlayer p, StatsData d) {
        RewardChoiceData choices = ledger(d);
        // Without the tree installed nothing is paid, and everything stays pending for a later
        // call.
        if (choices == null || !ArvoreDivinaPortas.instalada()) return;
        ConfigII cfg = ConfigII.servidor();
        // Every race with patamar 2 is paid, not only the player's current one, each against its
        // own mastery.
        for (RacaDivina raca : RacaDivina.values()) {
            if (!Recibos2.temPatamar2(choices, raca)) continue;
            pagarRito(p, raca);
            for (int m : cfg.marcos) {
                if (maestria(d, raca) >= m) pagarMarco(p, raca, m, cfg);
            }
        }
    }

    // ---- espelho na skill --------------------------------------------------------------------

    /**
     * Espelha o patamar 2 na skill {@code formadivina2}: nível {@code 1} com patamar 2, {@code 0}
     * sem. Não cria a skill se ela falta e o nível seria {@code 0}. Idempotente.
     */
    public static void espelharII(ServerPlayer p, StatsData d) {
        if (p == null || d == null || !Divino.servidor().ativo) return;
        RacaDivina raca = DivinoFormas.racaDe(d);
        boolean com2 = raca != null && Recibos2.temPatamar2(ledger(d), raca);
        int alvo = com2 ? 1 : 0;
        Skills sk = d.getSkills();
        Skill linha = sk.getSkill("formadivina2");
        // A missing skill is not created just to hold level 0.
        if (linha == null && alvo == 0) return;
        // Already in step: the level matches and the max level allows level 1.
        if (linha != null && linha.getLevel() == alvo && linha.getMaxLevel() >= 1) return;
        if (linha == null) {
            // The skill is set to 0 and read again, so the row can be adjusted below.
            sk.setSkillLevel("formadivina2", 0);
            linha = sk.getSkill("formadivina2");
        }
        // If the skill still cannot be read, nothing is changed or synced.
        if (linha == null) return;
        // The max level is raised to at least 1 before the level is set, so level 1 always fits.
        linha.setMaxLevel(Math.max(1, linha.getMaxLevel()));
        linha.setLevel(alvo);
        sincronizarProgresso(p);
    }

    /** A chave de tradução do nome de uma forma II ({@code race.dragonminez.<raca>.form.<grupo>.<forma>}). */
    public static String nomeForma(FormaII f) {
        return f == null ? "" : "race.dragonminez." + f.raca.raca
                + ".form." + f.grupo() + "." + f.forma;
    }

    /**
     * Sync failures are swallowed, and callers carry on as if the sync was sent.
     */
    static void sincronizarProgresso(ServerPlayer p) {
        try {
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        } catch (RuntimeException | LinkageError e) { }
    }

    static void mensagem(ServerPlayer p, String chave, Object... args) {
        try {
            p.m_213846_(Component.m_237110_(chave, args));
        } catch (RuntimeException ignorado) { }
    }

    static void log(String msg) {
        try {
            LogManager.getLogger("dragonminez").warn("[sf2 patamar2] {}", msg);
        } catch (RuntimeException | LinkageError ignorado) { }
    }
}
