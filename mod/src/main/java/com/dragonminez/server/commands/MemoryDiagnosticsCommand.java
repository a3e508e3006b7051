/*
 * Exposes MemoryGrowthMonitor through the "dmzmem" command for sources holding
 * DMZPermissions.MEMORY_DIAGNOSTICS. The bare command and "status" print the monitor's status
 * text, and "snapshot" does the same with forceSnapshot set. "capture" prints what capture()
 * returns, and "on" and "off" switch the monitor. Every branch replies with plain text and returns
 * 1.
 */
package com.dragonminez.server.commands;

import com.dragonminez.server.diagnostics.MemoryGrowthMonitor;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class MemoryDiagnosticsCommand {
	private MemoryDiagnosticsCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("dmzmem")
			.requires(source -> DMZPermissions.hasPermission(source, DMZPermissions.MEMORY_DIAGNOSTICS))
			.executes(context -> status(context.getSource(), false))
			.then(Commands.m_82127_("status").executes(context -> status(context.getSource(), false)))
			.then(Commands.m_82127_("snapshot").executes(context -> status(context.getSource(), true)))
			.then(Commands.m_82127_("capture").executes(context -> {
				String result = MemoryGrowthMonitor.capture();
				context.getSource().m_288197_(() -> Component.m_237113_(result), false);
				return 1;
			}))
			.then(Commands.m_82127_("on").executes(context -> toggle(context.getSource(), true)))
			.then(Commands.m_82127_("off").executes(context -> toggle(context.getSource(), false))));
	}

	private static int status(CommandSourceStack source, boolean forceSnapshot) {
		// The monitor builds the whole report; this method only forwards m_81377_() and the flag
		// and shows the text as returned.
		String result = MemoryGrowthMonitor.status(source.m_81377_(), forceSnapshot);
		source.m_288197_(() -> Component.m_237113_(result), false);
		return 1;
	}

	private static int toggle(CommandSourceStack source, boolean enabled) {
		MemoryGrowthMonitor.setEnabled(enabled);
		// The listed paths are fixed text here, not read from MemoryGrowthMonitor, so they must be
		// kept in step with wherever the monitor writes its files.
		source.m_288197_(() -> Component.m_237113_(
			"DMZ memory monitor " + (enabled ? "enabled" : "disabled")
				+ "; files: logs/dmz-memory.csv, logs/dmz-memory-detail.ndjson, logs/dmz-memory-captures"
		), false);
		return 1;
	}
}
