package com.dragonminez.champions.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Tira a ligação das teclas do Oculus que, no padrão, batem com teclas do DMZ.
 *
 * Só roda com o Oculus carregado, uma única vez (marcada por um arquivo na pasta de config),
 * e pode ser desligado pela propriedade de sistema abaixo. A tecla do Oculus continua
 * existindo; só a ligação some e pode ser refeita na lista de teclas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class OculusTeclas {

    private OculusTeclas() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Desligável com -Ddragonminez.champions.oculusTeclas=false. */
    private static final boolean ATIVO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.oculusTeclas", "true"));

    static final String MOD_OCULUS = "oculus";
    /** Guarda "já fiz isso", pra rodar uma vez só. */
    static final String MARCA = "dragonminez/champions_oculus_teclas.feito";
    /** Tecla "não atribuída": não disputa com ninguém. */
    static final String SEM_TECLA = "key.keyboard.unknown";

    /**
     * Set on the first eligible tick even when disabled or Oculus is absent, so the check runs
     * once per session.
     */
    private static boolean visto;

    /** Uma ligação: nome da tecla, se está no padrão, tecla e modificador. */
    record Tecla(String nome, boolean noPadrao, String tecla, String modificador) {}

    /** Nomes das teclas do Oculus, ainda no padrão, cuja tecla e modificador batem com
     *  alguma tecla atribuída do DMZ. */
    static List<String> aDesligar(List<Tecla> todas) {
        // Keys are compared as "<tecla>|<modificador>", so the same key with a different modifier
        // is no clash.
        Set<String> nossas = new HashSet<>();
        // DMZ keys are recognised by the key.dragonminez. and key.championscore. prefixes. Unbound
        // ones are left out.
        for (Tecla outra : todas)
            if ((outra.nome().startsWith("key.dragonminez.") || outra.nome().startsWith("key.championscore."))
                    && !SEM_TECLA.equals(outra.tecla()))
                nossas.add(outra.tecla() + "|" + outra.modificador());

        List<String> saida = new ArrayList<>();
        // Only Oculus keys still on their default are cleared, so a binding the player chose is
        // kept even when it clashes.
        for (Tecla outra : todas)
            if (outra.nome().startsWith("iris.keybind.") && outra.noPadrao()
                    && !SEM_TECLA.equals(outra.tecla())
                    && nossas.contains(outra.tecla() + "|" + outra.modificador()))
                saida.add(outra.nome());
        return saida;
    }

    /** Espera o primeiro tique sem overlay e com as opções carregadas, e só então ajusta. */
    @SubscribeEvent
    public static void aoTique(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the check runs once per tick.
        if (visto || event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Waits while an overlay is up or the options are not loaded yet.
        if (mc.m_91265_() != null || mc.f_91066_ == null) return;
        // Marked before the checks below, so later ticks return at once.
        visto = true;

        if (!ATIVO || !ModList.get().isLoaded(MOD_OCULUS)) return;

        try {
            aplicar(mc);
        } catch (Exception | LinkageError falha) {
            LOG.warn("[OculusTeclas] não consegui ajustar as teclas", falha);
        }
    }

    private static void aplicar(Minecraft mc) throws Exception {
        Path marca = FMLPaths.CONFIGDIR.get().resolve(MARCA);
        // já feito numa execução anterior: nada muda
        if (Files.exists(marca)) {
            LOG.info("[OculusTeclas] já feito antes: nada muda");
            return;
        }

        List<Tecla> todas = new ArrayList<>();
        boolean temOculus = false;
        for (KeyMapping k : mc.f_91066_.f_92059_) {
            temOculus |= k.m_90860_().startsWith("iris.keybind.");
            todas.add(new Tecla(k.m_90860_(), k.m_90864_(), k.getKey().m_84874_(), k.getKeyModifier().name()));
        }
        // No Oculus keys means no marker, so a later launch checks again.
        if (!temOculus) return;

        List<String> desligar = aDesligar(todas);
        for (KeyMapping k : mc.f_91066_.f_92059_)
            if (desligar.contains(k.m_90860_()))
                k.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.f_84822_);

        if (!desligar.isEmpty()) {
            KeyMapping.m_90854_();          // repor o mapa de ligações ao que a ligação diz
            mc.f_91066_.m_92169_();         // e escrever o options.txt com o que fizemos
        }

        // The marker is written even when nothing was cleared, e.g. "desligadas: []", so the run
        // happens once per config folder.
        Files.createDirectories(marca.getParent());
        Files.writeString(marca, "desligadas: " + desligar + "\n");
        LOG.info("[OculusTeclas] sem ligação agora (batiam com teclas do DMZ): {}", desligar);
    }
}
