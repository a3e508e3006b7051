package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.racas.sphinxian.PredadorDivino;
import com.dragonminez.champions.divino.visual.logica.PainelRecursoSphinxian;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Ponte CLIENTE p/ o painel Sphinxian: o angulo do jogador em relacao ao alvo (via {@link LadoGolpe})
 * e o bote minimo do instinto lido da config do Divino. O alvo e achado por UUID varrendo as
 * entidades do client-level, com cache do id e throttle da varredura. Qualquer falha de leitura
 * cai no valor neutro (NaN / padrao).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PainelSphinxianCliente implements PainelRecursoSphinxian.Mundo {

    private PainelSphinxianCliente() {}

    /** Registra o painel Sphinxian na moldura durante o setup do cliente. */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            MolduraDivina.registrar("sphinxian", new PainelRecursoSphinxian(new PainelSphinxianCliente()));
        });
    }

    private long alto;
    private long baixo;
    private boolean temUuid;
    private int idGuardado = -1;
    /**
     * temUuid starts false, so the first lookup always scans whatever this holds.
     */
    private long ultimaBusca = -4611686018427387904L;

    @Override
    public double angulo(long altoUuid, long baixoUuid) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            // No player or level means no angle; NaN is the neutral value the panel receives.
            if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return Double.NaN;
            Entity entity = alvo(minecraft.f_91073_, altoUuid, baixoUuid);
            // A missing target, or a target that is the player itself, has no angle.
            if (entity == null || entity == minecraft.f_91074_) return Double.NaN;
            double dx = minecraft.f_91074_.m_20185_() - entity.m_20185_();
            double dz = minecraft.f_91074_.m_20189_() - entity.m_20189_();
            // The squared horizontal distance is under 1e-8 (under 0.0001 apart), so there is no
            // usable direction.
            if (dx * dx + dz * dz < 1.0E-8D) return Double.NaN;
            return LadoGolpe.angulo(entity.m_146908_(), entity.m_20185_(), entity.m_20189_(),
                    minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20189_());
        } catch (RuntimeException | LinkageError indisponivel) {
            return Double.NaN;
        }
    }

    /** Resolve o uuid em entidade varrendo o client-level - throttle de 250 + cache do id (alvo q nao
     * muda nao re-varre). Troca de alvo re-varre na hora. */
    private Entity alvo(ClientLevel level, long alto, long baixo) {
        // Fast path for the same uuid: fetch by the cached id, then re-check the uuid so a
        // different entity under that id is never returned.
        if (temUuid && alto == this.alto && baixo == this.baixo && idGuardado >= 0) {
            Entity g = level.m_6815_(idGuardado);
            if (g != null && g.m_20148_().getMostSignificantBits() == alto
                    && g.m_20148_().getLeastSignificantBits() == baixo) return g;
            idGuardado = -1;
        }
        long agora = DivinoCliente.agora();
        // A repeat miss on the same uuid within 250 of the last scan (DivinoCliente.agora() units)
        // returns null without scanning. A new uuid always scans at once.
        if (temUuid && alto == this.alto && baixo == this.baixo && agora - ultimaBusca < 250L) return null;
        // Set before the loop, so a scan that finds nothing also starts the throttle window.
        ultimaBusca = agora;
        this.alto = alto;
        this.baixo = baixo;
        temUuid = true;
        idGuardado = -1;
        for (Entity candidato : level.m_104735_()) {
            UUID uuid = candidato.m_20148_();
            if (uuid.getMostSignificantBits() == alto && uuid.getLeastSignificantBits() == baixo) {
                idGuardado = candidato.m_19879_();
                return candidato;
            }
        }
        return null;
    }

    @Override
    public int boteMin(boolean ativo) {
        try {
            return (int) Divino.atual()
                    .numero(RacaDivina.SPHINXIAN, "boteInstintoMin", ativo, PredadorDivino.padraoDe("boteInstintoMin"));
        } catch (RuntimeException | LinkageError indisponivel) {
            // Fallback when the config can't be read.
            return 3;
        }
    }
}
