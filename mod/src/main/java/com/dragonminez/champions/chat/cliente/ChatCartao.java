package com.dragonminez.champions.chat.cliente;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** O cartão que aparece sobre o nome do autor: quem, em que canal, quando e o que fazer. */
final class ChatCartao {

    private ChatCartao() {
    }

    /** As linhas do cartão; vazio para mensagens sem autor. */
    static List<Component> linhas(ChatLinha l) {
        List<Component> out = new ArrayList<>();
        if (l == null || l.autor == null) return out;
        out.add(Component.m_237113_(l.autor).m_130940_(ChatFormatting.GOLD));
        out.add(Component.m_237115_(l.canal.chaveLang()).m_130940_(ChatFormatting.GRAY));
        out.add(Component.m_237113_(new SimpleDateFormat("HH:mm:ss").format(new Date(l.recebidaMs)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        if (!l.minha) {
            out.add(Component.m_237115_("chat.dragonminez.cartao.dica").m_130940_(ChatFormatting.DARK_AQUA));
        }
        return out;
    }
}
