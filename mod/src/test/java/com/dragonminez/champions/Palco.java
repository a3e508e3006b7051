package com.dragonminez.champions;

import com.dragonminez.champions.mundo.rede.MundoAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A started server and players added behind the login's official build check, which turns every joining player away here. */
public final class Palco {
	private Palco() {
	}

	public static MinecraftServer servidor() {
		return Launcher.start("Visitor").server();
	}

	/** A player of that name (a new account each run, so saved data of earlier runs does not carry over). */
	public static ServerPlayer jogador(MinecraftServer server, String nome, int op) {
		return jogador(server, nome, op, "10.0.0." + (1 + Math.floorMod(nome.hashCode(), 250)));
	}

	/** As above, connected from that address (each player its own, as on a real server). */
	public static ServerPlayer jogador(MinecraftServer server, String nome, int op, String ip) {
		GameProfile profile = new GameProfile(UUID.randomUUID(), nome);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile) {
			@Override
			public String m_9239_() {
				return ip;
			}
		};
		server.getPlayerList().addPlayer(player);
		if (op > 0) server.getPlayerList().op(profile, op);
		return player;
	}

	/** Messages to the server come from this player from now on (the host sends them as the first listed player). */
	public static void remetente(ServerPlayer player) {
		List<ServerPlayer> players = player.server.getPlayerList().getPlayers();
		Collections.swap(players, 0, players.indexOf(player));
	}

	/** The player joins universe 1, picks the path on its page, and staff make him a candidate at step 4. */
	public static void candidato(ServerPlayer staff, ServerPlayer player, String caminho) {
		String nome = player.m_36316_().getName();
		Launcher.runCommand(staff, "/admmundo universos " + nome + " definir 1");
		remetente(player);
		NetworkHandler.sendToServer(new MundoAcaoC2S("universos", "caminho", caminho));
		Launcher.runCommand(staff, "/admmundo caminho degrau " + nome + " 4");
		Launcher.runCommand(staff, "/admmundo caminho candidato " + nome);
	}

	public static void ticks(MinecraftServer server, int n) {
		for (int i = 0; i < n; i++) Launcher.tick(server);
	}

	/** Everything the player was sent, one message a line. */
	public static String falas(ServerPlayer player) {
		return player.receivedMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
	}

	public static String ultima(ServerPlayer player) {
		List<Component> all = player.receivedMessages();
		return all.isEmpty() ? "" : all.get(all.size() - 1).getString();
	}
}
