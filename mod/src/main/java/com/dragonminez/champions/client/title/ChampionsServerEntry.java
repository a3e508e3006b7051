package com.dragonminez.champions.client.title;

import com.dragonminez.champions.security.ChampionsEndpointPolicy;
import com.dragonminez.champions.security.ChampionsSecurity;
import com.dragonminez.common.config.ConfigManager;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class ChampionsServerEntry {
    public static final String OFFICIAL_HOST = "official-server.example";
    public static final String OFFICIAL_NAME = "DMZ CHAMPIONS";
    /** Nome do atalho do servidor de testes. */
    public static final String TEST_NAME = "DMZ CHAMPIONS (TESTE)";
    /** Porta padrão do Minecraft. */
    public static final int PORT = 25565;

    private ChampionsServerEntry() {
    }

    /** Opção do usuário para o servidor de testes de admin. */
    public static boolean adminTestServer() {
        return ConfigManager.getUserConfig().getChampionsAdminTestServer();
    }

    /** Primeiro host da política confiável que não é o oficial e é permitido na porta padrão, ou null. */
    @Nullable
    public static String testHost() {
        if (!ChampionsSecurity.policyIsTrusted()) return null;
        for (ChampionsEndpointPolicy.Endpoint ep : ChampionsSecurity.policy().endpoints()) {
            String host = ep.host();
            if (host != null && !host.isBlank() && !host.equalsIgnoreCase(OFFICIAL_HOST)
                    && ChampionsSecurity.allowsAddress(host, PORT)) {
                return host;
            }
        }
        return null;
    }

    public static void connectOfficial(Screen parent) {
        connect(parent, OFFICIAL_NAME, OFFICIAL_HOST);
    }

    /** Abre a tela de conexão para o host dado. */
    public static void connect(Screen parent, String name, String host) {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerAddress address = ServerAddress.m_171864_(host);
        ServerData data = new ServerData(name, host, false);
        ConnectScreen.m_278792_(parent, minecraft, address, data, false);
    }
}
