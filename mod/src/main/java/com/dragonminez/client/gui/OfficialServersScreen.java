/*
 * Lists one centred button per endpoint of the Champions endpoint policy, but only while
 * ChampionsSecurity reports that policy as trusted; otherwise a single placeholder button with an
 * empty press handler appears. Clicking an endpoint builds a ServerAddress and a ServerData entry
 * from its host and port and hands them to ConnectScreen, with this screen passed as the one to
 * return to. A back button near the bottom returns to the parent screen given at construction.
 */
package com.dragonminez.client.gui;

import com.dragonminez.champions.security.ChampionsEndpointPolicy;
import com.dragonminez.champions.security.ChampionsSecurity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public final class OfficialServersScreen extends Screen {
    private final Screen parent;

    public OfficialServersScreen(Screen parent) {
        super(Component.m_237115_("gui.dragonminez.official_servers"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Buttons start 42 pixels down, below the title drawn at y 18, and each takes 24 pixels:
        // 20 high plus a 4 pixel gap, so the third starts at 90.
        int y = 42;
        // An untrusted policy yields an empty list, so none of its endpoints is shown.
        List<ChampionsEndpointPolicy.Endpoint> endpoints = ChampionsSecurity.policyIsTrusted()
                ? ChampionsSecurity.policy().endpoints() : List.of();
        for (ChampionsEndpointPolicy.Endpoint endpoint : endpoints) {
            String address = endpoint.host() + ":" + endpoint.port();
            this.m_142416_(Button.m_253074_(Component.m_237113_(address),
                    btn -> connect(endpoint)).m_252987_(this.f_96543_ / 2 - 100, y, 200, 20).m_253136_());
            y += 24;
        }
        // With no endpoints y is still 42, so the placeholder sits where the first endpoint button
        // would be.
        if (endpoints.isEmpty()) {
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.official_servers.empty"),
                    btn -> { }).m_252987_(this.f_96543_ / 2 - 100, y, 200, 20).m_253136_());
        }
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.dragonminez.back"),
                btn -> this.f_96541_.m_91152_(this.parent)).m_252987_(this.f_96543_ / 2 - 100,
                this.f_96544_ - 28, 200, 20).m_253136_());
    }

    private void connect(ChampionsEndpointPolicy.Endpoint endpoint) {
        ServerAddress address = new ServerAddress(endpoint.host(), endpoint.port());
        ServerData data = new ServerData(endpoint.host(), address.toString(), false);
        ConnectScreen.m_278792_(this, Minecraft.m_91087_(), address, data, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_,
                this.f_96543_ / 2, 18, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }
}
