package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.core.item.ItemStack;

/**
 * Stand-in for the game's options page: a title, an icon and its categories.
 */
public class OptionsPage {
	public final String key;
	public final ItemStack icon;
	public final List<OptionsCategory> categories = new ArrayList<>();

	public OptionsPage(String key, ItemStack icon) {
		this.key = key;
		this.icon = icon;
	}

	public OptionsPage withComponent(OptionsCategory category) {
		categories.add(category);
		return this;
	}
}
