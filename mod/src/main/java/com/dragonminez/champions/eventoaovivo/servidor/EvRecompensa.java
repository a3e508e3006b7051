package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.arquivos.SavedDataSeguro;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Recompensa de presença: concedida uma vez por conta ao atingir o mínimo.
 */
public final class EvRecompensa {

    private EvRecompensa() {
    }

    /** Concede a todos que cruzaram o mínimo, se a recompensa está ativa. */
    static void conceder(MinecraftServer server, EvSessao s) {
        EvConfig.Recompensa r = EvConfig.get().recompensa;
        if (!r.ativa) {
            return;
        }
        EvDados d = EvDados.de(server);
        int n = 0;
        for (Map.Entry<UUID, EvDados.Ficha> e : d.fichas.entrySet()) {
            if (concederA(server, d, e.getKey(), e.getValue(), r)) {
                n++;
            }
        }
        d.m_77762_();
        EvLog.info("recompensa de presença: {} participante(s) recompensado(s)", n);
    }

    /** Tenta de novo conceder a todos que cruzaram o mínimo; devolve quantos foram recompensados agora. */
    public static int reenviar(MinecraftServer server) {
        // Unlike conceder, this does not check whether the reward is active.
        EvConfig.Recompensa r = EvConfig.get().recompensa;
        EvDados d = EvDados.de(server);
        int n = 0;
        for (Map.Entry<UUID, EvDados.Ficha> e : d.fichas.entrySet()) {
            if (EvRecompensa.concederA(server, d, e.getKey(), e.getValue(), r)) {
                n++;
            }
        }
        d.m_77762_();
        return n;
    }

    /**
     * Concede a recompensa a uma conta. Devolve {@code true} só quando algo foi entregue agora;
     * conta já recompensada, abaixo do mínimo, com pagamento negado ou com cosmético pendente
     * devolve {@code false}.
     */
    static boolean concederA(MinecraftServer server, EvDados d, UUID id, EvDados.Ficha ficha, EvConfig.Recompensa r) {
        // recompensados is the per-account record. A ficha that lacks the flag but whose id is in
        // the set gets synced and is not paid again.
        if (!ficha.recompensado && d.recompensados.contains(id)) {
            ficha.recompensado = true;
            return false;
        }
        // Both values are in seconds. A ficha with 299 seconds against a minimum of 300 gets
        // nothing.
        if (ficha.recompensado || ficha.segundos < r.minimoSegundos) {
            return false;
        }
        // A veto marks nothing, so a later resend tries again.
        if (SavedDataSeguro.negarPagamento("dragonminez_evento_ao_vivo", "recompensa de presença de " + ficha.nome)) {
            return false;
        }
        // The cosmetic is granted before the commands run. If it fails, the ficha stays unmarked
        // and no command has run, so a retry does not repeat commands.
        String erro = EvCore.concederCosmetico(id, r.cosmetico);
        if (!erro.isEmpty()) {
            EvLog.aviso("o cosmético {} de {} ficou pendente: {}", r.cosmetico, ficha.nome, erro);
            return false; // fica pendente para a próxima tentativa
        }
        // A failed command is only logged. The ficha is still marked, so that command is never
        // retried.
        for (String cmd : r.comandosPorParticipante) {
            // For example, "give {jogador} x" becomes "give Alex x" when the ficha name is Alex.
            String lin = cmd.replace("{jogador}", ficha.nome).replace("{uuid}", id.toString());
            try {
                server.m_129892_().m_230957_(server.m_129893_().m_81324_(), lin);
            } catch (RuntimeException ex) {
                EvLog.aviso("comando da recompensa falhou: {} ({})", lin, ex.toString());
            }
        }
        ficha.recompensado = true;
        d.recompensados.add(id);
        // Offline players get the title when they next join, through aoEntrar.
        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null) {
            anotarTitulo(p, r.titulo);
            p.m_213846_(mensagemRecompensa(p));
        }
        return true;
    }

    /** A mensagem da recompensa na língua de quem a recebe. */
    static Component mensagemRecompensa(ServerPlayer p) {
        String pt = "§6[Evento] §fSua recompensa por participar do show foi entregue: confira seus cosméticos e títulos.";
        String en = "§6[Event] §fYour reward for taking part in the show was delivered: check your cosmetics and titles.";
        String esp = "§6[Evento] §fTu recompensa por participar en el show fue entregada: revisa tus cosméticos y títulos.";
        String fr = "§6[Événement] §fTa récompense de participation au show a été livrée : vérifie tes cosmétiques et titres.";
        String lingua;
        try {
            lingua = ChampionsLanguagePreference.get(p);
        } catch (RuntimeException | LinkageError ignorado) {
            lingua = "pt_br";
        }
        // A null or unknown language code falls back to Portuguese, as does a failed lookup.
        String txt = switch (lingua == null ? "" : lingua) {
            case "en_us" -> en;
            case "es_es" -> esp;
            case "fr_fr" -> fr;
            default -> pt;
        };
        return Component.m_237113_(txt);
    }

    /** Anota o título no NBT raiz de Champions, adicionando sem duplicar. */
    public static void anotarTitulo(ServerPlayer p, String titulo) {
        if (titulo == null || titulo.isBlank()) {
            return;
        }
        CompoundTag r = EvJuntar.raiz(p);
        // 8 is the NBT string tag type. Entries of another type are not read as titles.
        ListTag l = r.m_128437_("Titulos", 8);
        for (int i = 0; i < l.size(); i++) {
            if (l.m_128778_(i).equals(titulo)) {
                return;
            }
        }
        l.add(StringTag.m_129297_(titulo));
        // The list is written back under the same key, so it is stored even if it was not there
        // before.
        r.m_128365_("Titulos", l);
    }

    /** Reanota o título de quem já foi recompensado. */
    static void aoEntrar(ServerPlayer p) {
        EvDados d = EvDados.de(p.f_8924_);
        EvDados.Ficha f = d.fichas.get(p.m_20148_());
        // Either record is enough, so the title is restored even if only one of them was kept.
        if ((f != null && f.recompensado) || d.recompensados.contains(p.m_20148_())) {
            anotarTitulo(p, EvConfig.get().recompensa.titulo);
        }
    }
}
