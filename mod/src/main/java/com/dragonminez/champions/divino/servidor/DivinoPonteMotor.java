package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.api.divino.DivinoDomUsadoEvent;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.sagamotor.SagaMotorApi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;

/**
 * Ponte entre o sistema divino e o motor de miss\u00f5es: registra o painel divino, a disponibilidade do Dom e
 * repassa o uso do Dom ao motor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DivinoPonteMotor {
    private DivinoPonteMotor() {
    }

    /** Registra os ganchos no motor quando o servidor come\u00e7a. */
    @SubscribeEvent
    public static void iniciando(ServerStartingEvent evento) {
        try {
            SagaMotorApi.registrarPainelDivino((jogador, suprimir) ->
                    ChampionsDivinoApi.suprimir(jogador, suprimir == null ? 0L : suprimir));
            SagaMotorApi.registrarDomDisponivel(DivinoPonteMotor::domDisponivel);
            sincronizarDom();
        } catch (RuntimeException | LinkageError e) {
            LogManager.getLogger("dragonminez").warn("[V15-A divino] ponte com o motor de miss\u00e3o falhou: {}", e.toString());
        }
    }

    /** O Dom est\u00e1 dispon\u00edvel para a ra\u00e7a divina atual do jogador? */
    static boolean domDisponivel(ServerPlayer jogador) {
        return domDisponivel(Divino.servidor(), DivinoFormas.racaDe(DivinoServico.dados(jogador)));
    }

    /** Predicado puro: exige o item do Dom; Majin exige também o dano adiado ativo. */
    public static boolean domDisponivel(com.dragonminez.champions.divino.DivinoConfig config, RacaDivina raca) {
        // With no config or no race nothing is denied, so the Dom counts as available.
        if (config == null || raca == null) return true; // sem config ou raça não há o que negar
        if (!config.item(raca, ItemKit.DOM)) return false;
        // Every other race needs only the Dom item; Majin also needs the delayed damage to be
        // active.
        return raca != RacaDivina.MAJIN || config.danoAdiadoAtivo;
    }

    /** Registra ou desregistra o Dom no motor conforme a config do servidor. */
    public static void sincronizarDom() {
        try {
            if (Divino.servidor().ativo) SagaMotorApi.registrarDom();
            else SagaMotorApi.desregistrarDom();
        } catch (RuntimeException | LinkageError e) {
            // Both error kinds are wrapped, so falha always receives a RuntimeException.
            DivinoServico.falha("ponte dom", new RuntimeException(e));
        }
    }

    /** Repassa ao motor o uso do Dom. */
    @SubscribeEvent
    public static void domSaiu(DivinoDomUsadoEvent evento) {
        try {
            SagaMotorApi.domUsado(evento.jogador(), evento.raca());
        } catch (RuntimeException | LinkageError e) {
            DivinoServico.falha("ponte domUsado", new RuntimeException(e));
        }
    }
}
