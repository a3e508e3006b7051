package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.rede.RealidadesEstadoS2C;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Esconde a etiqueta de nome de entidades vivas (nao jogadores) durante a run quando
 * o nome ocuparia uma fracao grande demais da largura da tela.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NomePerto {

    /** Fracao da largura da tela a partir da qual o nome e escondido. */
    static final double FRACAO_MAX = 0.5;

    /** Blocos por pixel de texto da etiqueta, multiplicado pela escala da entidade. */
    static final double ESCALA = 0.025;

    private NomePerto() {
    }

    /**
     * LOW priority runs after normal-priority handlers, so their DENY is already visible here.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nome(RenderNameTagEvent event) {
        try {
            // Ja negado por outro: nao mexe.
            if (event.getResult() == Event.Result.DENY) {
                return;
            }
            Entity entidade = event.getEntity();
            // Players always keep their name tag.
            if (!(entidade instanceof LivingEntity viva) || entidade instanceof Player) {
                return;
            }
            // So dentro da run ativa.
            RealidadesEstadoS2C estado = RealidadesDados.estado();
            if (estado == null || !estado.ativo) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // Escala da entidade, presa em 0.1..10.
            double alturaEntidade = Math.max(0.1, Math.min(10.0f, viva.m_6134_()));
            Vec3 base = entidade.m_20318_(event.getPartialTick())
                    .m_82520_(0, alturaEntidade * entidade.m_278726_(), 0);
            double distancia = mc.f_91063_.m_109153_().m_90583_().m_82554_(base);
            // Largura do nome em blocos no mundo.
            double largura = mc.f_91062_.m_92852_(event.getContent()) * ESCALA * alturaEntidade;
            int larguraTela = mc.m_91268_().m_85441_();
            int alturaTela = mc.m_91268_().m_85442_();
            // Falls back to 16:9 when a window dimension is zero or negative, so the ratio is
            // never a division by zero.
            double aspecto = larguraTela > 0 && alturaTela > 0
                    ? (double) larguraTela / alturaTela : 16.0 / 9.0;
            if (grandeDemais(largura, distancia,
                    mc.f_91066_.m_231837_().m_231551_(),
                    aspecto,
                    FRACAO_MAX)) {
                event.setResult(Event.Result.DENY);
            }
        } catch (RuntimeException | LinkageError ignorado) {
            // falha aqui nao pode quebrar a renderizacao
        }
    }

    /**
     * {@code true} se o nome, na distancia dada, cobre mais que {@code fracaoMax} da
     * largura da tela, considerando FOV e aspecto.
     */
    static boolean grandeDemais(double largura, double distancia, double fovGraus,
            double aspecto, double fracaoMax) {
        // The negated test also sends NaN to "keep the name".
        if (!(largura > 0)) {
            return false; // sem nome nenhum, nada a esconder
        }
        // Colado na camera: esconde sem fazer a conta.
        if (!(distancia > 0.05)) {
            return true;
        }
        // FOV is clamped to 1..170 degrees, so tan(fov/2) stays finite and positive.
        double fov = Math.toRadians(Math.max(1.0, Math.min(170.0, fovGraus)));
        // Half the visible width per block of distance. Example: FOV 70, aspect 16/9:
        // tan(35°)≈0.700, times 1.778 ≈ 1.245.
        double porCima = Math.tan(fov / 2)
                * Math.max(0.1, aspecto);
        // With that 1.245, a 3-block name at distance 1 covers 3/2.49 ≈ 1.20 of the width and is
        // hidden. At distance 4 it covers 0.30 and is shown. Exactly fracaoMax is still shown.
        return largura / (2 * distancia * porCima) > fracaoMax;
    }
}
