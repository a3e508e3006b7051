package com.dragonminez.champions.rewards.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.forms.ChampionsSagaRewardForms;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.champions.rewards.RewardChoiceView;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The reward choice screen on the started client: opened, it asks for the list and shows the earned choice; choosing its option grants it. */
class RewardChoiceScreenJobTest {

	@Test
	void theScreenListsTheEarnedChoiceAndChoosingGrantsIt() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Premiado", 0);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setRace("human");
		RewardChoiceData ledger = data.getPlayerQuestData().getRewardChoices();
		// a human who finished the GT and Daima sagas
		for (int i = 1; i <= 46; i++) ledger.recordQuestCompletion("gt_saga:" + i);
		for (int i = 1; i <= 17; i++) ledger.recordQuestCompletion("daima_saga:" + i);
		Launcher.connectClient(p);
		Minecraft mc = Minecraft.m_91087_();
		try {
			passos(host, 3);
			RewardChoiceClient.open(null);
			assertInstanceOf(RewardChoiceScreen.class, mc.f_91080_);
			passos(host, 10);
			List<RewardChoiceView.Choice> choices = RewardChoiceClient.choices();
			RewardChoiceView.Choice choice = choices.stream().filter(c -> c.id().equals(ChampionsSagaRewardForms.CHOICE_ID)).findFirst().orElseThrow();
			RewardChoiceView.Option option = choice.options().stream().filter(o -> o.id().equals("champions:human_ancestral_spirit")).findFirst().orElseThrow();
			Thread.sleep(150); // the server takes one reward message per player every 100 ms
			RewardChoiceClient.select(choice, option);
			passos(host, 10);
			assertEquals(RewardChoiceData.State.GRANTED, ledger.entry(ChampionsSagaRewardForms.CHOICE_ID).state());
			assertEquals("gui.dragonminez.rewards.granted", RewardChoiceClient.resultKey());
		} finally {
			mc.m_91152_(null);
			host.stop();
		}
	}

	private static void passos(Launcher host, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
