package com.dragonminez.champions.bosses.voragem.cliente;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Aplica o campo da Voragem no movimento do jogador local e guarda a ultima saida do modelo
 * para a HUD.
 *
 * @see com.dragonminez.champions.bosses.voragem.VoragemCampo#calcular
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VoragemFisica {

    private VoragemFisica() {}

    /** Altura do centro do jogador acima dos pes. */
    private static final double CENTRO_Y = 0.9;

    /** Por quanto tempo a ultima saida ainda serve para a HUD. */
    private static final long VALE_MS = 400L;

    /** Saida do ultimo calculo. */
    private static final com.dragonminez.champions.bosses.voragem.VoragemCampo.Saida SAIDA =
            new com.dragonminez.champions.bosses.voragem.VoragemCampo.Saida();
    /**
     * Output buffer reused every tick and written by VoragemFisicaCalc.aplicar.
     */
    private static final double[] VELOCIDADE = new double[3];
    private static long saidaNanos;
    private static boolean temSaida;

    /** Saida para a HUD, ou null se nao ha uma recente. */
    public static com.dragonminez.champions.bosses.voragem.VoragemCampo.Saida ultima() {
        // 400 ms is about 8 ticks at 20 per second. nanoTime keeps this safe from wall-clock
        // jumps.
        return temSaida && System.nanoTime() - saidaNanos < VALE_MS * 1_000_000L ? SAIDA : null;
    }

    /** Descarta a ultima saida. */
    static void esquecer() {
        temSaida = false;
    }

    /** O mundo e a dimensao dragonminez:fenda. */
    static boolean naFenda(Level mundo) {
        if (mundo == null) return false;
        ResourceLocation id = mundo.m_46472_().m_135782_();
        // Both parts of the id must match.
        return "fenda".equals(id.m_135815_()) && "dragonminez".equals(id.m_135827_());
    }

    /** Se a leitura do voo do DMZ falhou, fica desligada pelo resto da sessao. */
    private static boolean vooQuebrado;

    /** Voo = voo de criativo, elytra ou a skill "fly" do DMZ ativa. */
    static boolean voando(LocalPlayer jogador) {
        if (jogador.m_150110_().f_35935_ || jogador.m_21255_()) return true;
        // Once set, only the first two checks decide.
        if (vooQuebrado) return false;
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                    .map(d -> {
                        Skill voo = d.getSkills().getSkill("fly");
                        return voo != null && voo.isActive();
                    })
                    .orElse(false);
        } catch (RuntimeException | LinkageError e) {
            vooQuebrado = true;
            LoggerFactory.getLogger("DMZ/Bosses")
                    .warn("[voragem] leitura do voo do DMZ desligada nesta sess\u00e3o: {}", e.toString());
            return false;
        }
    }

    /**
     * LOWEST runs after other handlers, and START sets the velocity before this tick's movement.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aoTique(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        if (!e.player.m_9236_().m_5776_()) return;

        com.dragonminez.champions.bosses.voragem.VoragemCampo.Estado c =
                com.dragonminez.champions.bosses.voragem.cliente.VoragemCliente.campo();

        if (c == null || !c.ativa) {
            // Clearing temSaida hides the HUD tag at once instead of after VALE_MS.
            temSaida = false;
            return;
        }

        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        // Only the local player is affected.
        if (jogador == null || e.player != jogador) return;
        // Fora da fenda, espectador, montado, morto ou durante a camera da cena: nada e aplicado.
        if (!naFenda(jogador.m_9236_()) || jogador.m_5833_() || jogador.m_20159_() || !jogador.m_6084_()
                || VoragemPonteCliente.cameraDaCena()) {
            temSaida = false;
            return;
        }

        Vec3 v = jogador.m_20184_();
        // py is the body center, CENTRO_Y above the feet.
        boolean aplicar = VoragemFisicaCalc.aplicar(c,
                com.dragonminez.champions.bosses.voragem.cliente.VoragemCliente.agoraServidor(),
                jogador.m_20185_(), jogador.m_20186_() + CENTRO_Y, jogador.m_20189_(),
                v.f_82479_, v.f_82480_, v.f_82481_,
                voando(jogador), jogador.m_20096_(),
                com.dragonminez.champions.bosses.voragem.cliente.VoragemCliente.caido(), SAIDA, VELOCIDADE);

        saidaNanos = System.nanoTime();
        // Follows the system property, so with the physics off the HUD shows nothing even though
        // the model ran.
        temSaida = VoragemFisicaCalc.ligada();

        if (aplicar) jogador.m_20334_(VELOCIDADE[0], VELOCIDADE[1], VELOCIDADE[2]);
    }
}
