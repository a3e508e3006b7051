/*
 * Turns a control name (atacar, defender, esquivar, ki, mover) into the text of its bound key for
 * on-screen hints. Null or unknown names give an empty string. Any runtime or linkage failure is
 * also swallowed into an empty string.
 */
package com.dragonminez.champions.sintonia.cliente;

import com.dragonminez.client.util.KeyBinds;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TeclasSintonia {

	private TeclasSintonia() {
	}

	public static String nome(String campo) {
		try {
			Minecraft jogo = Minecraft.m_91087_();
			var tecla = switch (campo == null ? "" : campo) {
				case "atacar" -> jogo.f_91066_.f_92096_;
				case "defender" -> KeyBinds.BLOCK_KEY;
				case "esquivar" -> KeyBinds.DASH_KEY;
				case "ki" -> KeyBinds.KI_CHARGE;
				case "mover" -> null;
				default -> null;
			};
			// mover joins four movement keys, each shortened by curto, so names W, A, S, D yield
			// "WASD".
			if ("mover".equals(campo)) {
				return curto(jogo.f_91066_.f_92085_) + curto(jogo.f_91066_.f_92086_)
						+ curto(jogo.f_91066_.f_92087_) + curto(jogo.f_91066_.f_92088_);
			}
			if (tecla == null) {
				return "";
			}
			if (tecla.m_90862_()) {
				return "—";
			}
			return tecla.m_90863_().getString();
		} catch (RuntimeException | LinkageError ignorado) {
			return "";
		}
	}

	private static String curto(KeyMapping tecla) {
		String nome = tecla == null || tecla.m_90862_() ? "" : tecla.m_90863_().getString();
		// Names of up to two characters stay whole, and longer ones keep only their first
		// character, so "Space" becomes "S".
		return nome.length() <= 2 ? nome : nome.substring(0, 1);
	}
}
