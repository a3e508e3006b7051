/*
 * Plays timed sound cues read from the "sons" section of LinhagemMalhas.objetos(). tocar turns
 * each entry under a piece's event into a queued record due at the current FightClock tick plus
 * the entry's offset. onTick then plays and drops each due record at the end of a client tick.
 * FILA is the only state shared between the two.
 */
package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.dragonminez.champions.fight.client.FightClock;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os sons marcados no tempo de cada peca: agendados por tique do jogo e, quando chega a hora,
 * tocados no lugar dado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class Sons {

	private record Agendado(long tique, String som, float vol, float tom, Vec3 pos) {}

	private static final List<Agendado> FILA = new ArrayList<>();

	private Sons() {}

    public static void tocar(String peca, String evento, Vec3 pos) {
		if (pos == null) return;
		try {
			JsonElement e = LinhagemMalhas.objetos().getAsJsonObject("sons")
					.getAsJsonObject(peca).get(evento);
			if (e == null) return;
			long agora = FightClock.tick();
			for (JsonElement x : e.getAsJsonArray()) {
				JsonArray a = x.getAsJsonArray();
				// Each entry is an array of sound name, tick offset, volume and pitch; for
				// example, an entry with offset 10 queued at tick 100 is due at tick 110. A
				// malformed entry throws into the catch, and the entries queued before it stay.
				FILA.add(new Agendado(agora + a.get(1).getAsInt(), a.get(0).getAsString(),
						a.get(2).getAsFloat(), a.get(3).getAsFloat(), pos));
			}
		} catch (RuntimeException e) { /* peca ou evento sem som — normal */ }
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event) {
		// so trabalha quando ha sons na fila
		if (event.phase != TickEvent.Phase.END || FILA.isEmpty()) return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			// With no level loaded, pending sounds are discarded rather than kept for later.
			FILA.clear();
			return;
		}
		long agora = FightClock.tick();
		FILA.removeIf(a -> {
			// Entries not yet due return false, so they stay in FILA for a later tick.
			if (a.tique() > agora) return false;
			SoundEvent ev = SoundEvent.m_262824_(
					ResourceLocation.fromNamespaceAndPath("dragonminez", a.som()));
			level.m_7785_(a.pos().f_82479_, a.pos().f_82480_, a.pos().f_82481_, ev, SoundSource.PLAYERS, a.vol(), a.tom(), false);
			return true;
		});
	}
}
