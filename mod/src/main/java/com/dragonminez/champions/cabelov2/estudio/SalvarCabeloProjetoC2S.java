/*
 * Takes a hair project sent by the client as raw bytes and, on the server thread, writes it onto
 * the sender's character only after four gates: a time-based throttle, an access check, processing
 * by EstudioServidor.assar, and that call's validation result. Every gate failure goes through
 * AppearanceIngress.reject and stops. On success only the four values returned by assar reach the
 * Character, and then the appearance is marked and published.
 */
package com.dragonminez.champions.cabelov2.estudio;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.C2S.guard.AppearanceIngress;
import com.dragonminez.common.network.C2S.guard.ServerAppearanceRules;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.wishes.ReCustomizeToken;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Aplica o projeto do Estudio. Fluxo: freio por tempo -> acesso (Popo ou desejo) -> assa contra os
 * limites do servidor -> valida -> so entao toca no Character do jogador.
 */
public class SalvarCabeloProjetoC2S {
    /**
     * The bytes as they arrived; they never touch the Character directly, only through the result
     * of assar.
     */
    private final byte[] projeto;

    public SalvarCabeloProjetoC2S(byte[] projeto) {
        this.projeto = projeto;
    }

    public static void encode(SalvarCabeloProjetoC2S msg, FriendlyByteBuf buf) {
        buf.m_130087_(msg.projeto);
    }

    public static SalvarCabeloProjetoC2S decode(FriendlyByteBuf buf) {
        return new SalvarCabeloProjetoC2S(buf.m_130101_(49152));
    }

    /**
     * All checks run inside the queued task, while setPacketHandled is called right away, before
     * that task runs.
     */
    public static void handle(SalvarCabeloProjetoC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A missing sender or a missing stats capability ends silently, with no reject sent.
            if (player == null) return;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) return;
            String nome = player.m_36316_().getName();
            long now = System.currentTimeMillis();

            // The throttle runs first, before the access check and before any work on the bytes.
            if (!EstudioServidor.permitir(player.m_20148_(), now)) {
                AppearanceIngress.reject(player, "SalvarCabeloProjetoC2S", "rápido demais (1 a cada 2 s, 20 por minuto)");
                return;
            }

            // acesso: com personagem criado, so passa com desejo de Re-Customizar ativo
            // ou com um Popo ao alcance.
            CompoundTag wish = data.getDragonWishState();
            boolean criado = data.getStatus().isHasCreatedCharacter();
            // This is only true once a character exists. With criado false, the test on the next
            // line is false and the packet goes on without a wish or a Popo.
            boolean recustomizando = criado && ReCustomizeToken.active(wish, now);
            if (criado && !recustomizando && !ServerAppearanceRules.popoHaircutInRange(player)) {
                // diagnostico pro admin: uma linha com Popos a 8 blocos + o bloqueio real.
                Component bloqueio = NpcDispositionService.getServiceBlocker(player, "popo");
                // The count only feeds the log line below and never changes the decision.
                int popos = player.m_284548_().m_6443_(MastersEntity.class,
                        player.m_20191_().m_82400_(8.0),
                        n -> n.m_6084_() && "popo".equals(n.getMasterName())).size();
                LogUtil.warn(Env.SERVER,
                        "[Estudio] recusado de '{}': Popos a 8 blocos = {}, bloqueio do Popo = {}, sem desejo",
                        nome, popos, bloqueio != null ? bloqueio.getString() : "nenhum");
                AppearanceIngress.reject(player, "SalvarCabeloProjetoC2S", "hair studio without Popo in reach / wish");
                return;
            }

            // assa contra os limites do servidor
            EstudioServidor.Resultado r = EstudioServidor.assar(msg.projeto);
            // On failure the same erro text is both logged and sent as the reject reason.
            if (!r.ok()) {
                LogUtil.warn(Env.SERVER, "[Estudio] recusado de '{}': {}", nome, r.erro());
                AppearanceIngress.reject(player, "SalvarCabeloProjetoC2S", r.erro());
                return;
            }

            // aplica o resultado assado e so ele
            com.dragonminez.common.stats.character.Character ch = data.getCharacter();
            // Indices 0 to 3 of v5 fill base, SSJ, SSJ2 and SSJ3, in that order.
            ch.setHairBase(r.v5()[0]);
            ch.setHairSSJ(r.v5()[1]);
            ch.setHairSSJ2(r.v5()[2]);
            ch.setHairSSJ3(r.v5()[3]);
            // The hair id is set to 0 whenever a studio project is applied.
            ch.setHairId(0);
            // The wish is touched only when access came through it, not when a Popo allowed it.
            if (recustomizando) ReCustomizeToken.touch(wish, now);
            LogUtil.info(Env.SERVER, "[Estudio] salvo de '{}': {} bytes, {} ajuste(s) dos limites",
                    nome, r.bytes(), r.ajustes());
            // The appearance is marked first and then published at once.
            AppearanceIngress.markAppearance(player, false);
            AppearanceIngress.publishNow(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
