/*
 * Connects space-fauna game events to a per-world bestiary record and to title counting. On common
 * setup it registers itself as the fauna reward hook and installs the "avistamento" config
 * section, its validator and a reload callback. Sightings, revealed lures and qualifying kills
 * then go into FaunaBestiarioDados, which decides whether an entry is new, and on to FaunaTitulos.
 * Static queries let other code read an account's bestiary as JSON or as a completion fraction,
 * but only while disponivel holds.
 */
package com.dragonminez.champions.fauna.espaco.bestiario;

import com.dragonminez.champions.bosses.comum.Medalha;
import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoServico;
import com.dragonminez.champions.fauna.espaco.FaunaPremiosGancho;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.rede.FaunaEventoS2C;
import com.dragonminez.champions.fauna.espaco.rede.FaunaRede;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaBestiario implements FaunaPremiosGancho {

    private FaunaBestiario() {
    }

    @SubscribeEvent
    public static void registrarBestiario(FMLCommonSetupEvent evento) {
        // enqueueWork defers registration to the main thread instead of running it during the
        // parallel setup phase.
        evento.enqueueWork(() -> {
            FaunaEspaco.premios(new FaunaBestiario());
            FaunaEspacoConfig.padraoDaSecao("avistamento", FaunaAvistamento::padraoSecao);
            FaunaEspacoConfig.validador("avistamento", FaunaAvistamento::validar);
            FaunaEspacoConfig.aoRecarregar(FaunaAvistamento::esquecerTodos);
        });
    }

    /**
     * Returns the share of bestiary species this online account has recorded, clamped to [0, 1].
     * It returns -1 when the bestiary is unavailable, the id is not a UUID, the player is offline
     * or anything else throws. REMADOR_FILHOTE is left out of the total because its sightings are
     * filed under REMADOR. For example, with eight countable species and four listed entries the
     * result is 0.5.
     */
    public static double progressoConta(String conta) {
        if (!disponivel()) return -1.0;
        try {
            MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer jogador = servidor.m_6846_().m_11259_(UUID.fromString(conta));
            if (jogador == null) return -1.0;
            int total = 0;
            for (EspecieDef d : Especies.todas()) {
                if (d != Especies.REMADOR_FILHOTE) total++;
            }
            if (total == 0) return 0.0;
            // An empty selection canonicalises to "" and never matches an entry, so the block
            // carries only the species list.
            com.google.gson.JsonArray vistas = bloco(jogador, "").getAsJsonArray("especies");
            return Math.max(0.0, Math.min(1.0, (double) vistas.size() / (double) total));
        } catch (RuntimeException ignorada) {
            // Conta inválida ou estado transitório: sem progresso.
            return -1.0;
        }
    }

    /**
     * True only when the fauna feature switch is on, a server is running and the server's own
     * check passes. The account queries here return their empty value otherwise.
     */
    public static boolean disponivel() {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        return FaunaEspacoChave.ligada() && servidor != null && servidor.m_18695_();
    }

    /**
     * Uses the same lookup as progressoConta but signals failure with null instead of -1. A
     * malformed UUID is caught here, and an offline player also yields null.
     */
    public static JsonObject blocoConta(String conta, String selecionada) {
        if (!disponivel()) return null;
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer jogador;
        try {
            jogador = servidor.m_6846_().m_11259_(UUID.fromString(conta));
        } catch (IllegalArgumentException ignorada) {
            return null;
        }
        return jogador == null ? null : bloco(jogador, selecionada);
    }

    /**
     * Reads straight from the saved bestiary without checking disponivel, and stamps the block
     * with the current wall-clock time.
     */
    public static JsonObject bloco(ServerPlayer jogador, String selecionada) {
        return FaunaBestiarioDados.de(jogador.m_284548_().m_7654_()).bloco(jogador.m_20148_(), selecionada, System.currentTimeMillis());
    }

    @Override
    public void aoVer(ServerPlayer jogador, EspecieDef especie, long agoraMs) {
        ver(jogador, especie, agoraMs, false);
    }

    @Override
    public void aoAbate(FaunaPremiosGancho.Abate abate) {
        // Sem efeito aqui; abates confirmados passam por abateConfirmado.
    }

    /**
     * Credits a confirmed kill to the killer, and only to real players. abater refuses unknown
     * species and an unrevealed lure, and in that case no title progress is counted either.
     */
    public static void abateConfirmado(FaunaPremiosGancho.Abate abate) {
        ServerPlayer jogador = abate.matador();
        if (jogador == null || jogador instanceof FakePlayer) return;
        FaunaBestiarioDados dados = FaunaBestiarioDados.de(jogador.m_284548_().m_7654_());
        UUID conta = jogador.m_20148_();
        if (!dados.abater(conta, abate.especie().id(), abate.agoraMs())) return;
        FaunaTitulos.abate(conta, jogador.m_36316_().getName(), abate.especie(), dados.completo(conta));
    }

    @Override
    public void aoLutaGrande(FaunaPremiosGancho.LutaGrande luta) {
        // Big fights are credited through the space dimension's server. When that level is not
        // loaded, nothing is recorded.
        ServerLevel espaco = FaunaEspacoServico.espaco();
        if (espaco == null) return;
        FaunaBestiarioDados dados = FaunaBestiarioDados.de(espaco.m_7654_());
        for (FaunaPremiosGancho.Parte parte : luta.partes()) {
            // Only participants who earned a medal and landed hits get the kill, each on their own
            // account.
            if (parte.medalha() == Medalha.NENHUMA || parte.golpes() <= 0.0) continue;
            UUID conta = UUID.fromString(parte.conta());
            if (!dados.abater(conta, luta.especie().id(), luta.agoraMs())) continue;
            FaunaTitulos.abate(conta, parte.nome(), luta.especie(), dados.completo(conta));
        }
    }

    @Override
    public void aoEvento(ServerPlayer jogador, EspecieDef especie, String evento) {
        // Only the lure species reports these events; anything else is ignored.
        if (especie != Especies.ENGODO) return;
        if ("revelou".equals(evento)) {
            // Revelação sem avistamento anterior também preenche a ficha.
            ver(jogador, especie, System.currentTimeMillis(), true);
        } else if ("devorado".equals(evento)) {
            FaunaTitulos.devorado(jogador);
        }
    }

    /**
     * Records one sighting, filing juvenile rowers under the adult entry. For the lure, title
     * progress is counted only on a revealing event, because dados.ver refuses an unrevealed lure;
     * other species count every sighting. The card event reaches the client only when the entry is
     * first created and desenho.cartao is on.
     */
    private static void ver(ServerPlayer jogador, EspecieDef especie, long agoraMs, boolean revelou) {
        EspecieDef ficha = especie == Especies.REMADOR_FILHOTE ? Especies.REMADOR : especie;
        FaunaBestiarioDados dados = FaunaBestiarioDados.de(jogador.m_284548_().m_7654_());
        boolean primeira = dados.ver(jogador.m_20148_(), ficha.id(), agoraMs, revelou);
        if (ficha != Especies.ENGODO || revelou) {
            FaunaTitulos.visto(jogador, ficha, dados.completo(jogador.m_20148_()));
        }
        if (!primeira) return;
        if (FaunaEspacoConfig.logico("desenho", "cartao", true)) {
            FaunaRede.evento(jogador, new FaunaEventoS2C("cartao", ficha.indice(),
                    -1, 0.0, 0.0, 0.0, 0.0F, 0.0F, 0.0F, agoraMs, ""));
        }
    }
}
