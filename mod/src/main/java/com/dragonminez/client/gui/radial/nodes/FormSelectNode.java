package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.FormPreview;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A transformation form to select as the one the transform key goes to. A group entry (no form
 * given) previews its first form and lists each of its forms under it.
 */
public class FormSelectNode extends AbstractRadialNode {
	/** The selection a form entry makes: group, form and whether it is a stack form. */
	public record Selection(String group, String form, boolean stack) {
	}

	private final String group;
	private final String form;
	private final boolean stack;

	public FormSelectNode(String group, String form, boolean stack) {
		this.group = group == null ? "" : group;
		this.form = form == null ? "" : form;
		this.stack = stack;
	}

	/** A whole group: its forms are its children. */
	public static FormSelectNode group(String group, boolean stack) {
		return new FormSelectNode(group, "", stack);
	}

	public boolean isGroup() {
		return form.isEmpty();
	}

	private FormConfig config(StatsData stats) {
		return stack ? ConfigManager.getStackFormGroup(group)
				: ConfigManager.getFormGroup(stats.getCharacter().getRaceName(), group);
	}

	/** The form names of the group, in config order. */
	List<String> formNames(StatsData stats) {
		FormConfig config = config(stats);
		return config == null || config.getForms() == null ? List.of() : new ArrayList<>(config.getForms().keySet());
	}

	private String shownForm(StatsData stats) {
		if (!isGroup()) {
			return form;
		}
		List<String> names = formNames(stats);
		return names.isEmpty() ? "" : names.get(0);
	}

	@Override
	public Component label(StatsData stats) {
		String key = isGroup() ? "dmz.forms." + group + ".name" : "dmz.forms." + group + "." + form + ".name";
		return Component.m_237113_(LocalizationUtil.localizedOrReadableText(key.replace(".name", "")));
	}

	@Override
	public ResourceLocation icon(StatsData stats) {
		return icon("form");
	}

	@Override
	public boolean visible(StatsData stats) {
		return stats != null && config(stats) != null && (isGroup() || config(stats).getForm(form) != null);
	}

	@Override
	public boolean active(StatsData stats) {
		Character c = stats.getCharacter();
		if (stack) {
			return group.equals(c.getSelectedStackFormGroup());
		}
		return group.equals(c.getActiveFormGroup()) && (isGroup() || form.equals(c.getActiveForm()));
	}

	@Override
	protected List<RadialNode> buildChildren(StatsData stats) {
		if (!isGroup()) {
			return List.of();
		}
		List<RadialNode> out = new ArrayList<>();
		for (String name : formNames(stats)) {
			out.add(new FormSelectNode(group, name, stack));
		}
		return out;
	}

	@Override
	public FormPreview preview(StatsData stats) {
		String shown = shownForm(stats);
		return shown.isEmpty() ? null : new FormPreview(group, shown, stack);
	}

	@Override
	public Component actionHint(StatsData stats) {
		return Component.m_237115_("gui.dragonminez.utility.form.hint");
	}

	/** What choosing the entry selects. */
	public Selection selection(StatsData stats) {
		return new Selection(group, shownForm(stats), stack);
	}

	/** Selects the form: the server makes the action key go to it (ExecuteActionC2S). */
	@Override
	public void onSelect(StatsData stats) {
		NetworkHandler.sendToServer(new ExecuteActionC2S(ExecuteActionC2S.ActionType.SELECT_FORM, group, stack));
		playClick();
	}

	@Override
	public String orderKey() {
		return (stack ? "stack_" : "form_") + group + (isGroup() ? "" : "_" + form);
	}
}
