package com.dragonminez.mixin.common;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.SignedMessageBody;
import net.minecraft.network.chat.SignedMessageChain;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Evita o kick por assinatura de chat inválida ("multiplayer.disconnect.unsigned_chat").
 *    1) {@code @Redirect} no {@code Decoder.unpack} dentro de {@code getSignedMessage}: tenta o decode normal; se falhar
 *       por assinatura inválida, aceita a mensagem sem assinatura. As demais DecodeExceptions são relançadas.
 *    2) {@code @Inject} HEAD em {@code handleMessageDecodeFailure}: se a falha ainda for de assinatura inválida,
 *       descarta a mensagem com um aviso ao jogador em vez de desconectá-lo.
 *  Ambos com require=0: se o alvo não for encontrado, o comportamento original é mantido. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ChatAssinaturaMixin {

    private static Logger champions$log() { return LoggerFactory.getLogger("DMZ-Chat"); }

    /** Aceita sem assinatura a mensagem cuja decodificação falhou por assinatura inválida. */
    @Redirect(
            method = "getSignedMessage",
            require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/chat/SignedMessageChain$Decoder;unpack(Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/network/chat/SignedMessageBody;)Lnet/minecraft/network/chat/PlayerChatMessage;")
    )
    private PlayerChatMessage champions$aceitaSemAssinatura(SignedMessageChain.Decoder decoder,
                                                            MessageSignature signature, SignedMessageBody body)
            throws SignedMessageChain.DecodeException {
        try {
            return decoder.m_240945_(signature, body); // caminho normal
        } catch (SignedMessageChain.DecodeException e) {
            if (!champions$assinaturaInvalida(e)) throw e;
            ServerPlayer player = champions$jogador();
            champions$log().info("[Chat] assinatura fora de ordem de {}: mensagem aceita sem assinatura (sem kick)", player.m_36316_().getName());
            // mensagem sem assinatura com o conteúdo recebido
            return PlayerChatMessage.m_247615_(player.m_20148_(), body.f_240856_());
        }
    }

    /** Última rede de segurança: se a falha de decode for de assinatura inválida, descarta a mensagem com um aviso
     *  e cancela antes da desconexão. */
    @Inject(method = "handleMessageDecodeFailure", require = 0, at = @At("HEAD"), cancellable = true)
    private void champions$naoDerruba(SignedMessageChain.DecodeException e, CallbackInfo info) {
        if (!champions$assinaturaInvalida(e)) return; // demais causas: segue o comportamento original.
        ServerPlayer player = champions$jogador();
        champions$log().info("[Chat] assinatura inv\u00e1lida de {}: mensagem descartada sem kick", player.m_36316_().getName());
        player.m_213846_(Component.m_237113_("Mensagem n\u00e3o enviada (chat r\u00e1pido demais). Mande de novo. / Message not sent, please send it again.")
                .m_130940_(ChatFormatting.GRAY));
        info.cancel();
    }

    private ServerPlayer champions$jogador() {
        return ((ServerGamePacketListenerImpl)(Object) this).f_9743_;
    }

    /** True quando a exceção desconectaria o jogador com a chave de tradução "multiplayer.disconnect.unsigned_chat". */
    private static boolean champions$assinaturaInvalida(SignedMessageChain.DecodeException e) {
        return e != null && e.m_246459_() && (Object) e.m_237308_().m_214077_() instanceof TranslatableContents contents
                && "multiplayer.disconnect.unsigned_chat".equals(contents.m_237508_());
    }
}
