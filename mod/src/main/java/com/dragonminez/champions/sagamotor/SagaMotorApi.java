package com.dragonminez.champions.sagamotor;

import com.dragonminez.champions.bossfight.BossMotor15Ganchos;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fachada estavel que o {@code saga_dom} usa para abastecer o motor 15.
 *
 * <p>Cada metodo valida as entradas; sem predicado de dom registrado, o dom
 * conta como sempre disponivel.
 */
public final class SagaMotorApi {
    /**
     * Mapa achatado {@code chave_de_saga -> escolha}, no PersistentData do
     * jogador.
     */
    public static final String NBT_ESCOLHAS = "champions_saga_escolhas";

    /**
     * Lista achatada de ids de feito.
     */
    public static final String NBT_FEITOS = "champions_saga_feitos";

    /**
     * Callback do painel divino, acionado com {@code (jogador, durMs)}. Nulo
     * ate {@link #registrarPainelDivino} ser chamado.
     */
    private static volatile BiConsumer<ServerPlayer, Long> painelDivino;

    /**
     * Se o {@code saga_dom} esta registrado.
     */
    private static volatile boolean domExiste;

    /**
     * Gate por-jogador para dominios. Nulo ate
     * {@link #registrarDomDisponivel(Predicate)}.
     */
    private static volatile Predicate<ServerPlayer> domDisponivel;

    private SagaMotorApi() {
    }

    /**
     * O {@code saga_dom} confirma que esta presente.
     */
    public static void registrarDom() {
        domExiste = true;
    }

    /**
     * O {@code saga_dom} saiu.
     */
    public static void desregistrarDom() {
        domExiste = false;
    }

    /**
     * Se o {@code saga_dom} esta ativo nesta sessao.
     */
    public static boolean domExiste() {
        return domExiste;
    }

    /**
     * Predicado por-jogador de "este dominio pode abrir agora".
     */
    public static void registrarDomDisponivel(Predicate<ServerPlayer> predicado) {
        domDisponivel = predicado;
    }

    /**
     * Se o jogador pode abrir um dominio agora; verdadeiro sem predicado
     * registrado, sem jogador ou se o predicado falhar.
     */
    public static boolean domDisponivel(ServerPlayer jogador) {
        // Read the volatile field once so the null check and the test use the same predicate even
        // if another thread registers a new one in between.
        Predicate<ServerPlayer> p = domDisponivel;
        if (p == null || jogador == null) {
            return true;
        }
        try {
            return p.test(jogador);
        } catch (RuntimeException | LinkageError erro) {
            return true;
        }
    }

    /**
     * Chamado a cada ativacao de dom bem-sucedida (ver
     * {@link ObjetivosMotor#domUsado}).
     *
     * @param dominio id do dominio; nulo vira vazio
     */
    public static void domUsado(ServerPlayer jogador, String dominio) {
        if (jogador == null) {
            return;
        }
        try {
            ObjetivosMotor.domUsado(jogador, dominio == null ? "" : dominio);
        } catch (RuntimeException erro) {
            LogUtils.getLogger().warn("[DMZ saga_motor] domUsado: {}", erro.toString());
        }
    }

    /**
     * Repassa uma defesa perfeita ao
     * {@link BossMotor15Ganchos#defesaPerfeita}, se o interesse estiver ligado.
     */
    public static void defesaPerfeita(ServerPlayer jogador, LivingEntity agressor) {
        // interesse() is also false whenever the whole motor is off.
        if (jogador == null || agressor == null || !SagaMotorConfig.interesse()) {
            return;
        }
        try {
            BossMotor15Ganchos.defesaPerfeita(jogador, agressor);
        } catch (RuntimeException | LinkageError ignorado) {
            // Falhas do gancho sao ignoradas.
        }
    }

    /**
     * Registra a acao do painel divino.
     */
    public static void registrarPainelDivino(BiConsumer<ServerPlayer, Long> acao) {
        painelDivino = acao;
    }

    /**
     * Desliga o painel divino por {@code durMs}; aciona o callback registrado e
     * envia a mensagem de rede ao cliente.
     */
    public static void desligarPainelDivino(ServerPlayer jogador, long durMs) {
        // Zero or negative durations do nothing: no callback, no message.
        if (jogador == null || durMs <= 0L) {
            return;
        }
        BiConsumer<ServerPlayer, Long> acao = painelDivino;
        if (acao != null) {
            try {
                acao.accept(jogador, durMs);
            } catch (RuntimeException erro) {
                LogUtils.getLogger().warn("[DMZ saga_motor] painel: {}", erro.toString());
            }
        }
        // The client message goes out even when no callback is registered or the callback threw,
        // so the client is told either way.
        JsonObject corpo = new JsonObject();
        corpo.addProperty("ms", durMs);
        SagaMotorRede.enviar(jogador, new SagaMotorS2C((byte) 7, corpo));
    }

    /**
     * A micro-escolha que o jogador ja fez em {@code chaveSaga}, ou vazio.
     */
    public static String escolha(Player jogador, String chaveSaga) {
        if (jogador == null || chaveSaga == null) {
            return "";
        }
        return pers(jogador).m_128469_(NBT_ESCOLHAS).m_128461_(chaveSaga);
    }

    /**
     * Se o feito {@code feitoId} ja foi marcado neste jogador.
     */
    public static boolean temFeito(Player jogador, String feitoId) {
        // An empty id never counts as done.
        if (jogador == null || feitoId == null || feitoId.isEmpty()) {
            return false;
        }
        // 8 = tipo de tag string
        ListTag lista = pers(jogador).m_128437_(NBT_FEITOS, 8);
        for (int i = 0; i < lista.size(); i++) {
            if (feitoId.equals(lista.m_128778_(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always a new list, never null; empty for a null player, in stored order.
     */
    public static List<String> feitos(Player jogador) {
        List<String> out = new ArrayList<>();
        if (jogador == null) {
            return out;
        }
        ListTag lista = pers(jogador).m_128437_(NBT_FEITOS, 8);
        for (int i = 0; i < lista.size(); i++) {
            out.add(lista.m_128778_(i));
        }
        return out;
    }

    /**
     * Grava a micro-escolha {@code escolha} para {@code chaveSaga} e, se
     * {@code feitoId} for novo, marca o feito e dispara {@link SagaFeitoEvent}.
     */
    static void gravarEscolha(ServerPlayer jogador, String chaveSaga, String escolha, String feitoId) {
        // No null checks here, so callers must pass a player and a non-null chaveSaga and escolha;
        // a later choice under the same key replaces the earlier one.
        CompoundTag raiz = jogador.getPersistentData();
        CompoundTag pers = raiz.m_128469_("PlayerPersisted");
        CompoundTag mapa = pers.m_128469_(NBT_ESCOLHAS);
        mapa.m_128359_(chaveSaga, escolha);
        pers.m_128365_(NBT_ESCOLHAS, mapa);

        // temFeito runs before the add, so a feito is stored at most once and SagaFeitoEvent is
        // posted only the first time; a repeated choice still overwrites the stored escolha.
        if (feitoId != null && !feitoId.isEmpty() && !temFeito(jogador, feitoId)) {
            ListTag lista = pers.m_128437_(NBT_FEITOS, 8);
            lista.add(StringTag.m_129297_(feitoId));
            pers.m_128365_(NBT_FEITOS, lista);
            MinecraftForge.EVENT_BUS.post(new SagaFeitoEvent(jogador, feitoId, chaveSaga));
        }
        raiz.m_128365_("PlayerPersisted", pers);
    }

    /**
     * Same "PlayerPersisted" compound that gravarEscolha writes, so reads see what was saved.
     */
    private static CompoundTag pers(Player jogador) {
        return jogador.getPersistentData().m_128469_("PlayerPersisted");
    }

    /**
     * Um feito foi marcado. Posto no EventBus Forge; {@code questKey} e a chave
     * de saga da escolha que o marcou.
     */
    public static final class SagaFeitoEvent extends Event {
        private final ServerPlayer jogador;
        private final String feitoId;
        private final String chaveSaga;

        public SagaFeitoEvent(ServerPlayer jogador, String feitoId, String chaveSaga) {
            this.jogador = jogador;
            this.feitoId = feitoId;
            this.chaveSaga = chaveSaga;
        }

        public ServerPlayer jogador() {
            return jogador;
        }

        public String feito() {
            return feitoId;
        }

        public String questKey() {
            return chaveSaga;
        }
    }
}
