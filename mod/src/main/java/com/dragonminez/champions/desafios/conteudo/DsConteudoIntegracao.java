/*
 * Hooks the content block into the Forge MOD event bus. Entity types and their attributes are
 * handed to DsEntidades as each registration event fires. Common setup queues conteudo, which
 * fills RegistroConteudo with encounter constructors by key, then the affix, mutator, blessing and
 * power-up registries and the boss factory, and logs a summary. Forge decides when each event
 * fires. The class keeps no state of its own and only has static handlers.
 */
package com.dragonminez.champions.desafios.conteudo;

import com.dragonminez.champions.desafios.conteudo.chefe.FabricaChefes;
import com.dragonminez.champions.desafios.conteudo.efeito.Afixos;
import com.dragonminez.champions.desafios.conteudo.efeito.Bencaos;
import com.dragonminez.champions.desafios.conteudo.efeito.Mutadores;
import com.dragonminez.champions.desafios.conteudo.efeito.PowerUps;
import com.dragonminez.champions.desafios.conteudo.encontro.EncCacada;
import com.dragonminez.champions.desafios.conteudo.encontro.EncChefe;
import com.dragonminez.champions.desafios.conteudo.encontro.EncCombate;
import com.dragonminez.champions.desafios.conteudo.encontro.EncElite;
import com.dragonminez.champions.desafios.conteudo.encontro.EncEmboscada;
import com.dragonminez.champions.desafios.conteudo.encontro.EncEscolta;
import com.dragonminez.champions.desafios.conteudo.encontro.EncGuardiao;
import com.dragonminez.champions.desafios.conteudo.encontro.EncPerigo;
import com.dragonminez.champions.desafios.conteudo.encontro.EncPilares;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaDefesa;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaDourados;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaElite;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaEnxame;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaGeradores;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaHorda;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaMiniChefe;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaPortais;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaTempestade;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaUltimoBastiao;
import com.dragonminez.champions.desafios.conteudo.encontro.OndaZonas;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.mojang.logging.LogUtils;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Integracao do bloco B com o barramento MOD do Forge:
 *
 * <ul>
 *   <li><b>registro</b> — {@code RegisterEvent}: os tipos de entidade do
 *       conteudo.</li>
 *   <li><b>atributos</b> — {@code EntityAttributeCreationEvent}: os atributos
 *       das entidades do conteudo.</li>
 *   <li><b>comum</b> — {@code FMLCommonSetupEvent}: o registro do conteudo,
 *       enfileirado na thread principal.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DsConteudoIntegracao {
    /**
     * Never instantiated. Forge calls only the static subscriber methods.
     */
    private DsConteudoIntegracao() {
    }

    /** Registro (barramento MOD) — os tipos de entidade do conteudo. */
    @SubscribeEvent
    public static void registrar(RegisterEvent e) {
        // Registration itself happens in DsEntidades. This handler receives every RegisterEvent,
        // so that method must act only on the registry it cares about.
        DsEntidades.registrar(e);
    }

    /** Atributos (barramento MOD) — os atributos das entidades do conteudo. */
    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent e) {
        // Forge fires attribute creation after registry events, so the entity types from the
        // register step already exist when their attributes are attached here.
        DsEntidades.atributos(e);
    }

    /** Setup comum (barramento MOD) — enfileira o registro do conteudo. */
    @SubscribeEvent
    public static void comum(FMLCommonSetupEvent e) {
        // Common setup handlers can run in parallel across mods. enqueueWork defers conteudo to
        // the main thread, so these registrations do not run on the setup worker thread.
        e.enqueueWork(DsConteudoIntegracao::conteudo);
    }

    /**
     * Registra os encontros, afixos, mutadores, bencaos, power-ups e a fabrica
     * de chefes, e registra no log o resumo do que entrou.
     */
    static void conteudo() {
        // Each call pairs a string key with a constructor reference, so the registry can build a
        // new encounter object whenever it invokes it. All keys in this list are distinct, and any
        // added key should stay distinct too.
        RegistroConteudo.encontro("combate", EncCombate::new );
        RegistroConteudo.encontro("emboscada", EncEmboscada::new );
        RegistroConteudo.encontro("pilares", EncPilares::new );
        RegistroConteudo.encontro("escolta", EncEscolta::new );
        RegistroConteudo.encontro("perigo", EncPerigo::new );
        RegistroConteudo.encontro("cacada", EncCacada::new );
        RegistroConteudo.encontro("elite", EncElite::new );
        RegistroConteudo.encontro("guardiao", EncGuardiao::new );
        RegistroConteudo.encontro("chefe", EncChefe::new );
        /* ondas */
        RegistroConteudo.encontro("onda_horda", OndaHorda::new );
        // Wave encounters go into the same key space as the plain encounters above and are told
        // apart only by the onda_ prefix.
        RegistroConteudo.encontro("onda_portais", OndaPortais::new );
        RegistroConteudo.encontro("onda_dourados", OndaDourados::new );
        RegistroConteudo.encontro("onda_enxame", OndaEnxame::new );
        RegistroConteudo.encontro("onda_elite", OndaElite::new );
        RegistroConteudo.encontro("onda_defesa", OndaDefesa::new );
        RegistroConteudo.encontro("onda_zonas", OndaZonas::new );
        RegistroConteudo.encontro("onda_geradores", OndaGeradores::new );
        RegistroConteudo.encontro("onda_minichefe", OndaMiniChefe::new );
        RegistroConteudo.encontro("onda_tempestade", OndaTempestade::new );
        RegistroConteudo.encontro("onda_ultimo", OndaUltimoBastiao::new );

        // These registries register themselves. They run after the encounters within the same
        // queued task, so anything they need from the encounter table is already in place.
        Afixos.registrar();
        Mutadores.registrar();
        Bencaos.registrar();
        PowerUps.registrar();
        /*executor de chefe do B*/
        RegistroConteudo.fabricaChefe( FabricaChefes.INSTANCIA );

        // The summary is read only after every registration above, so the log line reflects the
        // full content list.
        LogUtils.getLogger().info(
                "[Desafios/B] conte\u00fado registrado: {}", RegistroConteudo.resumo());
    }
}
