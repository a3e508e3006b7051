package com.dragonminez.champions.titulos.cliente;

import com.dragonminez.champions.titulos.comum.TituloCategoria;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.comum.TituloMeu;
import com.dragonminez.champions.titulos.rede.TituloAcaoC2S;
import com.dragonminez.champions.titulos.rede.TitulosS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Espelho dos dados de títulos no cliente: catálogo, quais títulos cada jogador equipa, o
 * conjunto de títulos do jogador local, e o código de um teste (a tela se abre nele).
 * Notifica ouvintes a cada pacote e cuida da limpeza ao deslogar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TitulosClienteEstado {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private TitulosClienteEstado() {}

    private static volatile Map<String, TituloDef> catalogo = Map.of();
    private static volatile List<TituloCategoria> categorias = List.of();
    /** Título equipado por cada jogador. */
    private static final Map<UUID, String> EQUIPADOS = new ConcurrentHashMap<>();
    /** Os títulos do jogador local. */
    private static volatile List<TituloMeu> meus = List.of();
    private static volatile String meuEquipado = "";
    private static volatile Map<String, Integer> progresso = Map.of();
    /** Código recebido num teste — a tela abre nele, depois zera. */
    private static volatile String teste = "";

    private static final List<Runnable> OUVINTES = new CopyOnWriteArrayList<>();

    // ===== consulta =====
    public static TituloDef def(String titleId) {
        return titleId == null || titleId.isEmpty() ? null : catalogo.get(titleId);
    }

    public static Map<String, TituloDef> catalogo() { return catalogo; }

    /** Categorias do catálogo. */
    public static List<TituloCategoria> categorias() { return categorias; }

    public static String equipadoDe(UUID player) {
        return player == null ? "" : EQUIPADOS.getOrDefault(player, "");
    }

    /** Nome do título no idioma do cliente, ou vazio se não houver. */
    public static String nome(String titleId) {
        TituloDef d = def(titleId);
        return d == null ? "" : d.nome(idioma());
    }

    /** Títulos do jogador local. */
    public static List<TituloMeu> meus() { return meus; }

    public static TituloMeu meu(String titleId) {
        for (TituloMeu t : meus) if (t.id().equals(titleId)) return t;
        return null;
    }

    public static String meuEquipado() { return meuEquipado; }

    /** Progresso do jogador local num título — 0 se não houver registro. */
    public static int progresso(String titleId) {
        return progresso.getOrDefault(titleId, 0);
    }

    public static boolean temNovo() {
        // Unseen titles missing from the catalogue are ignored. A pending test code also counts as
        // new.
        for (TituloMeu t : meus) if (!t.visto() && catalogo.containsKey(t.id())) return true;
        return !teste.isEmpty();
    }

    /** Código recebido num teste (vazio se nenhum). */
    public static String teste() { return teste; }

    /** A tela consumiu o flag de teste; a partir daqui volta ao normal. */
    public static void limparTeste() { teste = ""; }

    /** [tenho, total] — conta os listados e os que o jogador já tem. */
    public static int[] contagem() {
        int total = 0, tenho = 0;
        // Unlisted titles count only once owned. For example, 5 listed plus 2 unlisted, with 3
        // listed and 1 unlisted owned, gives [4, 6].
        for (TituloDef d : catalogo.values()) {
            boolean eu = meu(d.id()) != null;
            if (!d.listado() && !eu) continue;
            total++;
            if (eu) tenho++;
        }
        return new int[]{tenho, total};
    }

    // ===== ações C2S =====
    public static void equipar(String titleId) { NetworkHandler.sendToServer(new TituloAcaoC2S((byte) 0, titleId)); }

    /**
     * The byte is the action code: 0 equip, 1 unequip, 2 request, 3 mark all seen.
     */
    public static void desequipar() { NetworkHandler.sendToServer(new TituloAcaoC2S((byte) 1, "")); }

    public static void pedir() { NetworkHandler.sendToServer(new TituloAcaoC2S((byte) 2, "")); }

    /** Pede ao servidor que marque todos como vistos. */
    public static void vistos() {
        NetworkHandler.sendToServer(new TituloAcaoC2S((byte) 3, ""));
    }

    // ===== ouvintes =====
    public static void ouvir(Runnable ouvinte) {
        // Nulls and duplicates are ignored. The copy-on-write list lets a listener unsubscribe
        // while aplicar is iterating.
        if (ouvinte != null && !OUVINTES.contains(ouvinte)) OUVINTES.add(ouvinte);
    }

    public static void pararDeOuvir(Runnable ouvinte) {
        OUVINTES.remove(ouvinte);
    }

    /** Código {@code lang} do idioma do cliente (em minúsculas) — base das chaves de nome. */
    public static String idioma() {
        // If the language lookup throws, the code falls back to pt_br.
        try { return Minecraft.m_91087_().m_91102_().m_264236_().toLowerCase(Locale.ROOT); }
        catch (RuntimeException e) { return "pt_br"; }
    }

    /** Aplica um pacote S2C conforme as partes que ele traz. */
    public static void aplicar(TitulosS2C pacote) {
        if ((pacote.partes() & 1) != 0) {
            // LinkedHashMap keeps packet order. The volatile field is swapped in one step, so
            // readers see either the old map or the new one, never a half-built map.
            Map<String, TituloDef> mapa = new LinkedHashMap<>();
            for (TituloDef d : pacote.catalogo()) mapa.put(d.id(), d);
            catalogo = Collections.unmodifiableMap(mapa);
            categorias = pacote.categorias();
        }
        if ((pacote.partes() & 2) != 0) {
            EQUIPADOS.clear();
            pacote.equipados().forEach((id, titleId) -> {
                if (titleId != null && !titleId.isEmpty()) EQUIPADOS.put(id, titleId);
            });
        }
        if ((pacote.partes() & 4) != 0) {
            // This is a delta: an empty or null title removes the player's entry instead of
            // clearing the whole map.
            pacote.equipados().forEach((id, titleId) -> {
                if (titleId != null && !titleId.isEmpty()) EQUIPADOS.put(id, titleId);
                else EQUIPADOS.remove(id);
            });
        }
        if ((pacote.partes() & 8) != 0) {
            meus = pacote.meus();
            meuEquipado = pacote.meuEquipado();
            progresso = pacote.progresso();
        }
        // aviso de títulos desbloqueados
        if ((pacote.partes() & 0x10) != 0 && !pacote.novos().isEmpty()) {
            TitulosAviso.mostrar(pacote.novos(), false);
        }
        // teste: aviso + código guardado pra tela abrir nele
        if ((pacote.partes() & 0x40) != 0 && !pacote.novos().isEmpty()) {
            // Only the first new code is kept, and the screen opens on it.
            teste = pacote.novos().get(0);
            TitulosAviso.mostrar(pacote.novos(), true);
        }
        // Listeners run after every state change but before the screen opens. A listener that
        // throws is skipped so the rest still run.
        for (Runnable ouvinte : OUVINTES) {
            try { ouvinte.run(); }
            catch (RuntimeException ignored) {}
        }
        if ((pacote.partes() & 0x20) != 0) {
            // abre a tela só com o jogador no mundo e sem tela aberta (ou no chat)
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null && (mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen)) {
                mc.m_91152_(new TitulosTela());
            }
        }
    }

    // ===== ciclo de vida =====
    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut evento) {
        // All state is reset so data from the previous server never carries into the next session.
        catalogo = Map.of();
        categorias = List.of();
        EQUIPADOS.clear();
        meus = List.of();
        meuEquipado = "";
        progresso = Map.of();
        teste = "";
        TitulosAviso.limpar();
    }
}
