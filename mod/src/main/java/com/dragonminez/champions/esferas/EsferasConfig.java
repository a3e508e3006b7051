package com.dragonminez.champions.esferas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Preferências client-only das esferas (câmera da queda, etc.), gravadas em
 * config/dragonminez/esferas-cliente.json. Comando /esferascliente pra alternar cada uma.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EsferasConfig {

    private EsferasConfig() {}

    /**
     * Loaded lazily by d() and kept for the whole session.
     */
    private static Dados dados;

    /** Preferências gravadas no arquivo; cada efeito desliga em separado. */
    static final class Dados {
        boolean cameraQueda = true;
        boolean farois = true;
        boolean brilhoCarregador = true;
        boolean brilhoBaus = true;
        boolean mao3d = true;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("esferas-cliente.json");
    }

    /**
     * A missing file, a read or parse error, or JSON that parses to null all fall back to
     * defaults. Gson builds Dados with its constructor, so fields missing from the JSON stay true.
     * Defaults cached after a bad file are written over it on the next save.
     */
    private static Dados d() {
        if (dados != null) return dados;
        try {
            Path f = arquivo();
            dados = Files.exists(f)
                    ? GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Dados.class)
                    : null;
        } catch (Exception ignorado) { dados = null; }
        if (dados == null) dados = new Dados();
        return dados;
    }

    private static void salvar() {
        try {
            // config/dragonminez may not exist yet.
            Files.createDirectories(arquivo().getParent());
            // Writes every field at once, including values changed only in memory.
            Files.writeString(arquivo(), GSON.toJson(d()), StandardCharsets.UTF_8);
        } catch (Exception ignorado) { /* falha ao gravar é ignorada */ }
    }

    public static boolean cameraQueda() { return d().cameraQueda; }
    /** Faróis das esferas ligados. */
    public static boolean farois() { return d().farois; }
    /** Brilho da esfera no carregador. */
    public static boolean brilhoCarregador() { return d().brilhoCarregador; }
    /** Brilho da esfera nos baús. */
    public static boolean brilhoBaus() { return d().brilhoBaus; }
    /** Esfera da mão em 3D; desliga no /esferascliente mao ou com a propriedade
     *  de sistema dragonminez.esferas.mao3d=false. */
    public static boolean mao3d() { return d().mao3d && !"false".equalsIgnoreCase(System.getProperty("dragonminez.esferas.mao3d", "true")); }
    /** Altera a esfera 3D da mão só em memória, sem salvar (prévia). */
    public static void previaMao3d(boolean v) { d().mao3d = v; }

    @SubscribeEvent
    public static void comandos(RegisterClientCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> raiz = Commands.m_82127_("esferascliente");
        // Cada opção: /esferascliente <opcao> <true|false>.
        for (String opcao : new String[] { "camera", "farois", "carregador", "baus", "mao", "pedra" }) {
            raiz.then(Commands.m_82127_(opcao)
                    .then(Commands.m_82129_("ligado", BoolArgumentType.bool())
                            .executes(c -> {
                                boolean v = BoolArgumentType.getBool(c, "ligado");
                                switch (opcao) {
                                    case "camera" -> d().cameraQueda = v;
                                    case "farois" -> d().farois = v;
                                    case "carregador" -> d().brilhoCarregador = v;
                                    case "baus" -> d().brilhoBaus = v;
                                    case "mao" -> d().mao3d = v;
                                    // A pedra não fica no arquivo, só na linha do tempo.
                                    case "pedra" -> EsferasLinhaTempo.comPedra = v;
                                }
                                salvar();
                                c.getSource().m_288197_(() -> Component.m_237110_(
                                        "gui.dragonminez.esferas.opcao", new Object[] { opcao,
                                        Component.m_237115_(v
                                                ? "gui.dragonminez.esferas.ligado" : "gui.dragonminez.esferas.desligado") }), false);
                                // Brigadier treats 1 as one successful execution.
                                return 1;
                            })));
        }
        e.getDispatcher().register(raiz);
    }

}
