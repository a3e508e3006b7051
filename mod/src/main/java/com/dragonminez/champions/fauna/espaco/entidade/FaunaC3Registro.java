/*
 * Wires fauna bodies into the shared fauna system during common setup. The work installs an entity
 * factory, the weak-point factory and type, the C3 behaviour for each listed species, and the body
 * config section's default, validator and reload hook. The section is read on every reload and
 * again when a server is about to start, and each returned warning is logged.
 */
package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoEntidades;
import com.dragonminez.champions.fauna.espaco.comportamento.ComportamentoC3;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;

import java.util.List;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaC3Registro {

    public static final String SECAO = "corpo";

    private FaunaC3Registro() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent e) {
        e.enqueueWork(FaunaC3Registro::ligar);
    }

    /** corpo real só para espécies com corpo definido; as demais não recebem entidade daqui */
    static void ligar() {
        FaunaEspaco.fabrica((tipo, nivel, d) -> {
            if (d == null || !Corpos.existe(d.id())) {
                return null;
            }
            // Species flagged as predators get the Enemy-marked subclass; any other species with a
            // body gets the plain entity.
            return Corpos.predador(d.id())
                    ? new FaunaEspacoPredador(tipo, nivel)
                    : new FaunaEspacoEntity(tipo, nivel);
        });
        FaunaEspaco.fabricaPontoFraco(FaunaPontoFraco::new);
        FaunaPontoFraco.TIPO = FaunaEspacoEntidades::pontoFraco;
        for (String id : ComportamentoC3.ESPECIES) {
            FaunaEspaco.comportamento(id, ComportamentoC3.INSTANCIA);
        }

        FaunaEspacoConfig.padraoDaSecao(SECAO, ConfigCorpo::padraoJson);
        // The validator accepts anything, so the section is only checked by ConfigCorpo.carregar,
        // whose warnings lerConfig logs.
        FaunaEspacoConfig.validador(SECAO, (s, a) -> { });
        FaunaEspacoConfig.aoRecarregar(FaunaC3Registro::lerConfig);
        // LOW priority lets normal-priority server-start listeners run first, so the section is
        // read after them.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, (ServerAboutToStartEvent ev) -> lerConfig());
    }

    /**
     * Relê a secção do corpo e registra cada aviso devolvido; uma falha ao ler
     * vira só aviso.
     */
    static void lerConfig() {
        try {
            List<String> avisos = ConfigCorpo.carregar(FaunaEspacoConfig.secao(SECAO));
            for (String a : avisos) {
                LoggerFactory.getLogger("DMZ/Fauna").warn("[fauna c3] config: {}", a);
            }
        } catch (RuntimeException | LinkageError falha) {
            // Catching LinkageError as well keeps a missing or mismatched class from aborting a
            // reload or a server start.
            FaunaEspacoEntity.aviso("config", falha);
        }
    }
}
