/*
 * Decides on the client which display elements to hide. Each sem* check needs the current
 * presentation keys to be both active and in staging, and then defers to the matching flag on the
 * director. painelNaCor reads the client state JSON on its own, without that gate.
 */
package com.dragonminez.champions.sintonia.cliente;

import com.dragonminez.champions.sintonia.apresentacao.ApresentacaoChaves;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SintoniaTelaLimpa {

	private SintoniaTelaLimpa() {
	}

	private static boolean ligada() {
		ApresentacaoChaves chaves = SintoniaApresentacaoCliente.chavesAtuais();
		return chaves.ativo() && chaves.encenacao();
	}

	public static boolean semAura(Entity entidade) {
		// Aura is hidden only for the one entity held in the f_91074_ field of the client
		// instance; a null or any other entity keeps its aura.
		return ligada() && SintoniaApresentacaoCliente.diretor().semAura()
				&& entidade != null && entidade == Minecraft.m_91087_().f_91074_;
	}

	public static boolean semKi() {
		return ligada() && SintoniaApresentacaoCliente.diretor().semKi();
	}

	public static boolean semAviso() {
		return ligada() && SintoniaApresentacaoCliente.diretor().semAviso();
	}

	public static boolean painelNaCor() {
		try {
			JsonObject estado = SintoniaCliente.estado();
			// A missing array or one with fewer than three seals means false. Wrong types or a
			// throwing estado() also fall into the catch and give false.
			if (!estado.has("selos") || estado.getAsJsonArray("selos").size() < 3) {
				return false;
			}
			return estado.getAsJsonArray("selos").get(2).getAsJsonObject().get("grau").getAsInt() >= 3;
		} catch (RuntimeException ignorado) {
			return false;
		}
	}
}
