/*
 * Carries a RewardChoiceView from server to client. encode writes the view fields, then each
 * choice and its options in a fixed order with a maximum length per string, and decodeView reads
 * them back in the same order with the same limits. Counts are checked before lists are allocated,
 * and handle hands the decoded view to the client on the work queue.
 */
package com.dragonminez.champions.rewards;

import com.dragonminez.champions.rewards.client.RewardChoiceClient;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record RewardChoiceSnapshotS2C(RewardChoiceView view) {
	public RewardChoiceSnapshotS2C(FriendlyByteBuf buf) { this(decodeView(buf)); }

	public void encode(FriendlyByteBuf buf) {
		buf.m_130077_(view.playerId());
		// Each string limit here must equal the one used in decodeView, or reading fails; tokens
		// and receipts use 36, ids and titles 128, descriptions and artwork 256.
		buf.m_130072_(view.characterToken(), 36);
		buf.m_130103_(view.requestId());
		buf.m_130072_(view.resultKey(), 128);
		buf.m_130130_(view.choices().size());
		for (var choice : view.choices()) {
			buf.m_130072_(choice.id(), 128); buf.m_130072_(choice.receipt(), 36);
			buf.m_130072_(choice.titleKey(), 128); buf.m_130072_(choice.descriptionKey(), 256);
			buf.m_130068_(choice.state()); buf.m_130072_(choice.selectedOption(), 128);
			buf.m_130130_(choice.options().size());
			for (var option : choice.options()) {
				buf.m_130072_(option.id(), 128); buf.m_130072_(option.titleKey(), 128);
				buf.m_130072_(option.descriptionKey(), 256); buf.m_130072_(option.artwork(), 256);
				buf.m_130072_(option.previewRace(), 128); buf.m_130072_(option.previewGroup(), 128);
				buf.m_130072_(option.previewForm(), 128); buf.writeBoolean(option.available());
			}
		}
	}

	private static RewardChoiceView decodeView(FriendlyByteBuf buf) {
		UUID playerId = buf.m_130259_(); String token = buf.m_130136_(36); long request = buf.m_130258_();
		// Choice counts above 64 and option counts above 16 throw before a list is sized from
		// them.
		String result = buf.m_130136_(128); int choices = bounded(buf.m_130242_(), 64);
		var choiceBuilder = new ArrayList<RewardChoiceView.Choice>(choices);
		for (int i = 0; i < choices; i++) {
			String id = buf.m_130136_(128), receipt = buf.m_130136_(36);
			String title = buf.m_130136_(128), desc = buf.m_130136_(256);
			RewardChoiceData.State state = buf.m_130066_(RewardChoiceData.State.class);
			String selected = buf.m_130136_(128); int optionCount = bounded(buf.m_130242_(), 16);
			var options = new ArrayList<RewardChoiceView.Option>(optionCount);
			// Java evaluates arguments left to right, so these reads fill the Option components in
			// exactly the order encode wrote them.
			for (int j = 0; j < optionCount; j++) options.add(new RewardChoiceView.Option(
					buf.m_130136_(128), buf.m_130136_(128), buf.m_130136_(256), buf.m_130136_(256),
					buf.m_130136_(128), buf.m_130136_(128), buf.m_130136_(128), buf.readBoolean()));
			choiceBuilder.add(new RewardChoiceView.Choice(id, receipt, title, desc, state, selected, options));
		}
		return new RewardChoiceView(playerId, token, request, choiceBuilder, result);
	}

	/**
	 * For example, bounded(65, 64) and bounded(-1, 64) throw, while bounded(0, 64) returns 0 and
	 * yields an empty list.
	 */
	private static int bounded(int value, int limit) {
		if (value < 0 || value > limit) throw new IllegalArgumentException("Invalid reward catalog count");
		return value;
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		var context = supplier.get();
		// The work runs only on the client dist, so RewardChoiceClient is never invoked on a
		// dedicated server.
		context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> RewardChoiceClient.accept(view)));
		context.setPacketHandled(true);
	}
}
