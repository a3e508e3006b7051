package com.dragonminez.champions.almas.prova;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.rede.TmCueS2C;
import com.dragonminez.champions.treinamentomental.rede.TmRecompensaS2C;
import com.dragonminez.champions.treinamentomental.rede.TmRede;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;
import com.dragonminez.champions.treinamentomental.servidor.TmSessao;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigGeral;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Servidor da prova das Almas na Arena Mental: entrada, gravacao da vitoria no Core,
 * encerramento e concessao por comando.
 */
public final class AlmaProvaServico {

    /**
     * Cue id sent to the client with the refusal reason.
     */
    public static final String CUE_RECUSA = "prova_recusa";

    private AlmaProvaServico() {}

    /**
     * A borda do contrato com o Core: o unico ponto que conhece o {@code ChampionsAlmaApi}. Sem o
     * Core, {@link #disponivel()} responde falso em vez de propagar o {@code LinkageError}. Os
     * testes podem trocar o {@link #razao} por outra implementacao.
     */
    public interface Razao {
        boolean disponivel();
        AlmaView.Alma alma(UUID contabil, String definicao);
        AlmaView.Cotacao cotacao(ServerPlayer jogador, String definicao);
        ResultCode registrarProva(String definicao, int estrelaNova, String recibo);
    }

    /**
     * Only disponivel catches LinkageError. The other methods must be called only after disponivel
     * returned true, as every caller here does.
     */
    private static final Razao CORE = new Razao() {
        public boolean disponivel() {
            try {
                return ChampionsAlmaApi.disponivel();
            } catch (LinkageError semCore) {
                return false;
            }
        }
        public AlmaView.Alma alma(UUID contabil, String definicao) {
            return ChampionsAlmaApi.alma(contabil, definicao);
        }
        public AlmaView.Cotacao cotacao(ServerPlayer jogador, String definicao) {
            return ChampionsAlmaApi.cotacao(jogador, definicao);
        }
        public ResultCode registrarProva(String definicao, int estrelaNova, String recibo) {
            return ChampionsAlmaApi.registrarProva(definicao, estrelaNova, recibo);
        }
    };

    /**
     * Volatile so that swapping the implementation is seen by every thread.
     */
    public static volatile Razao razao = CORE;

    /** Volta a usar a borda real do Core. */
    public static void usarRazaoPadrao() {
        razao = CORE;
    }

    /**
     * Os dados da alma que entrou na prova. O {@code gravado} guarda o resultado da gravacao
     * da vitoria no Core.
     */
    public static final class Dados {
        public final String almaId;
        public final String definicao;
        public final String nome;
        public final String icone;
        public final int raridade;
        public final int estrelaNova;
        /**
         * Null until gravar runs. Any value other than SUCCESS allows another attempt.
         */
        public ResultCode gravado;

        public Dados(String almaId, String definicao, String nome, String icone, int raridade, int estrelaNova) {
            this.almaId = almaId;
            this.definicao = definicao;
            this.nome = nome;
            this.icone = icone;
            this.raridade = raridade;
            this.estrelaNova = estrelaNova;
        }

        public boolean foiGravada() {
            return gravado == ResultCode.SUCCESS;
        }
    }

    // ===== espera depois de uma prova sem gravacao

    /** Ate quando (em ms desde a epoca) cada jogador espera para entrar de novo. */
    private static final Map<UUID, Long> ESPERA = new HashMap<>();

    /** Quanto ainda falta de espera (0 quando esta livre); remove a entrada vencida. */
    static long esperaMs(UUID jogador) {
        Long ate = ESPERA.get(jogador);
        if (ate == null) return 0;
        long falta = ate - System.currentTimeMillis();
        // An expired deadline is removed when read, so it never blocks an entry.
        if (falta <= 0) {
            ESPERA.remove(jogador);
            return 0;
        }
        return Math.max(0, falta);
    }

    public static void limparEspera(UUID jogador) {
        ESPERA.remove(jogador);
    }

    private static void marcarEspera(UUID jogador, int segundos) {
        // Zero or negative seconds in the config means no wait at all.
        if (segundos <= 0) return;
        // mapa grande: descarta primeiro as esperas ja vencidas
        if (ESPERA.size() > 1024) ESPERA.values().removeIf(ate -> ate <= System.currentTimeMillis());
        // Using 1000L makes the product a long. For example, 3,000,000 s times 1000 would overflow
        // an int.
        ESPERA.put(jogador, System.currentTimeMillis() + segundos * 1000L);
    }

    // ===== campo publico

    /** A sala abre quando a Arena Mental e a prova estao ativas na configuracao. */
    public static boolean salaAberta() {
        TmConfigGeral g = TmDados.retrato().geral();
        return g.ativo && g.prova.ativa;
    }

    public static JsonElement campo(ServerPlayer jogador) {
        JsonObject o = new JsonObject();
        // When the room is closed and the Core is also unavailable, INDISPONIVEL is reported, the
        // same priority that motivo uses.
        boolean aberta = razao.disponivel() && salaAberta();
        o.addProperty("aberta", aberta);
        // por que a sala nao abre: fechada na configuracao ou Core indisponivel
        o.addProperty("motivo", aberta ? "" : razao.disponivel()
                ? AlmaProvaRegras.MOTIVO_FECHADA : AlmaProvaRegras.MOTIVO_INDISPONIVEL);
        return o;
    }

    // ===== acao de entrada

    /** Entrada pela acao registrada: nunca forca. */
    public static String entrar(ServerPlayer p, String campos, String operacao) {
        // The operacao argument is ignored, and this path always passes forcar false.
        return entrar(p, campos, false);
    }

    public static String entrar(ServerPlayer p, String campos, boolean forcar) {
        // Returns the code without sending any cue to the player.
        if (p == null || p.m_20194_() == null || !p.m_20194_().m_18695_()) return ResultCode.WRONG_THREAD.name();
        AlmaProvaRegras.Pedido pedido = AlmaProvaRegras.lerPedido(campos);
        // An unreadable request is shown to the player as MOTIVO_MUDOU, with the INVALID code.
        if (pedido == null) return recusar(p, AlmaProvaRegras.MOTIVO_MUDOU, ResultCode.INVALID);

        TmSessao atual = TmServico.sessaoDe(p.m_20148_());
        // a mesma prova ja em andamento nao e iniciada de novo
        if (atual != null && atual.prova != null
                && atual.prova.almaId.equals(pedido.alma()) && atual.prova.estrelaNova == pedido.estrela()) {
            return ResultCode.SUCCESS.name();
        }

        boolean disponivel = razao.disponivel();
        // a cotacao que vale e a calculada aqui, na hora
        AlmaView.Alma a = disponivel ? razao.alma(p.m_20148_(), pedido.alma()) : null;
        AlmaView.Cotacao c = a == null ? null : razao.cotacao(p, pedido.alma());
        VilaoDef vilao = a == null ? null : AlmaProvaDados.vilao(AlmaProvaRegras.vilaoDe(a.definicao()));
        String motivo = AlmaProvaRegras.motivo(new AlmaProvaRegras.Entrada(
                disponivel, salaAberta(), a != null && c != null,
                pedido.estrela(), c == null ? -1 : c.estrelaNova(),
                c != null && c.provaPrecisa(), c != null && c.provaFeita(),
                vilao != null,
                // a entrada forcada ignora a espera
                forcar ? 0 : esperaMs(p.m_20148_())));
        if (!motivo.isEmpty()) return recusar(p, motivo, codigo(motivo));

        // Here a, c and vilao are non-null, because an empty motivo requires almaDoDono and
        // temVilao.
        Dados dados = new Dados(pedido.alma(), a.definicao(), a.nome(), a.icone(),
                a.raridade(), pedido.estrela());
        // iniciarProva returns "" when it starts, otherwise the reason it refused.
        String m = TmServico.iniciarProva(p, vilao, AlmaProvaRegras.nivelDe(pedido.estrela()), dados, forcar);
        return m.isEmpty() ? ResultCode.SUCCESS.name() : recusar(p, m, ResultCode.INVALID_STATE);
    }

    private static ResultCode codigo(String motivo) {
        // NAO_PRECISA, FEITA and ESPERA all fall to INVALID_STATE.
        return switch (motivo) {
            case AlmaProvaRegras.MOTIVO_INDISPONIVEL -> ResultCode.PROVIDER_UNAVAILABLE;
            case AlmaProvaRegras.MOTIVO_ALMA -> ResultCode.NOT_FOUND;
            case AlmaProvaRegras.MOTIVO_FECHADA, AlmaProvaRegras.MOTIVO_SEM_VILAO -> ResultCode.DENIED;
            case AlmaProvaRegras.MOTIVO_MUDOU -> ResultCode.CONFLICT;
            default -> ResultCode.INVALID_STATE;
        };
    }

    private static String recusar(ServerPlayer p, String motivo, ResultCode rc) {
        // The code is returned whether or not the cue is sent.
        if (p.f_8906_ != null) {
            TmRede.paraJogador(new TmCueS2C(CUE_RECUSA, motivo, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, ""), p);
        }
        return rc.name();
    }

    // ===== gravacao e encerramento (chamados pelo TmServico)

    /** Na vitoria a prova e gravada no Core. */
    public static void aoVencer(TmSessao s) {
        gravar(s);
    }

    /** Pede ao Core o registro da prova, uma vez so. */
    private static void gravar(TmSessao s) {
        Dados d = s.prova;
        // Avoids recording twice. A previous failure still allows a new attempt.
        if (d == null || d.foiGravada()) return;
        if (!razao.disponivel()) {
            d.gravado = ResultCode.PROVIDER_UNAVAILABLE;
            return;
        }
        // a alma nao pertence mais ao jogador: nada e gravado
        if (razao.alma(s.jogadorId, d.almaId) == null) {
            // This status leaves foiGravada false, so fechar applies the wait.
            d.gravado = ResultCode.NOT_FOUND;
            return;
        }
        // The receipt depends only on soul and star, so repeated attempts reuse the same receipt.
        d.gravado = razao.registrarProva(d.almaId, d.estrelaNova,
                AlmaProvaRegras.recibo(d.almaId, d.estrelaNova));
        LogUtils.getLogger().info("[Almas] Prova vencida: jogador={} alma={} estrela={} luta={} passos resultado={}",
                s.jogadorId, d.almaId, d.estrelaNova, s.ticksLuta, d.gravado);
    }

    /**
     * Encerra a prova: na vitoria ainda nao gravada tenta gravar; sem gravacao marca a espera.
     * Envia o resultado ao cliente e posta o {@link AlmaProvaEvento}.
     */
    public static void fechar(TmSessao s, ServerPlayer p) {
        // s.prova must be non-null here. Unlike gravar, this method does not check it.
        Dados d = s.prova;
        TmResultado r = s.resultado();
        boolean vitoria = r == TmResultado.VITORIA;
        // Retries the record when the win is not yet recorded, for example when aoVencer failed.
        if (vitoria && !d.foiGravada()) gravar(s);
        // The wait is set on a loss and on a win whose record failed, but never on a recorded win.
        if (!vitoria || !d.foiGravada()) marcarEspera(s.jogadorId, s.dados.geral().prova.esperaSegundos);

        JsonObject j = new JsonObject();
        j.addProperty("prova", true);
        j.addProperty("resultado", r.name());
        j.addProperty("vilao", s.vilao.id);
        j.addProperty("almaId", d.almaId);
        j.addProperty("definicao", d.definicao);
        j.addProperty("nome", d.nome);
        j.addProperty("icone", d.icone);
        j.addProperty("raridade", d.raridade);
        j.addProperty("estrela", d.estrelaNova);
        j.addProperty("nivel", s.nivel);
        j.addProperty("ticksLuta", s.ticksLuta);
        j.addProperty("gravada", vitoria && d.foiGravada());
        if (p.f_8906_ != null) {
            com.dragonminez.champions.treinamentomental.rede.TmRede.paraJogador(
                    new com.dragonminez.champions.treinamentomental.rede.TmRecompensaS2C(j.toString()), p);
        }

        // The event is posted even when nothing was sent to the client.
        MinecraftForge.EVENT_BUS.post(new AlmaProvaEvento(p, d.almaId, d.definicao,
                d.estrelaNova, r.name(), vitoria && d.foiGravada()));
    }

    /**
     * Concessao por comando: as mesmas checagens da cotacao, gravada com o recibo de admin.
     * Devolve "" no sucesso, senao o motivo ou o codigo do Core.
     */
    public static String conceder(ServerPlayer alvo, String almaId, int estrelaNova, String quem) {
        // Same checks and order as motivo, but without the room, villain and wait checks, so a
        // grant works while the room is closed.
        if (!razao.disponivel()) return AlmaProvaRegras.MOTIVO_INDISPONIVEL;
        if (razao.alma(alvo.m_20148_(), almaId) == null) return AlmaProvaRegras.MOTIVO_ALMA;
        AlmaView.Cotacao c = razao.cotacao(alvo, almaId);
        if (c == null) return AlmaProvaRegras.MOTIVO_ALMA;
        if (c.estrelaNova() != estrelaNova) return AlmaProvaRegras.MOTIVO_MUDOU;
        if (!c.provaPrecisa()) return AlmaProvaRegras.MOTIVO_NAO_PRECISA;
        if (c.provaFeita()) return AlmaProvaRegras.MOTIVO_FEITA;
        // Uses the admin receipt, which never equals the fight receipt for the same soul and star.
        ResultCode rc = razao.registrarProva(almaId, estrelaNova,
                AlmaProvaRegras.reciboAdmin(almaId, estrelaNova));
        LogUtils.getLogger().warn("[Almas] Prova concedida por comando: por={} jogador={} alma={} estrela={} resultado={}",
                quem, alvo.m_20148_(), almaId, estrelaNova, rc);
        return rc == ResultCode.SUCCESS ? "" : rc.name();
    }

    /** Motivo para a tela: chave de traducao, ou o texto tal como veio. */
    public static Component texto(String motivo) {
        // Keys under "almas." are translated. Anything else, such as a ResultCode name, is shown
        // as literal text.
        return motivo.startsWith("almas.") ? Component.m_237115_(motivo) : Component.m_237113_(motivo);
    }
}
