package net.minecraft.client.gui.options.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's options category: a titled group of components on a page.
 */
public class OptionsCategory {
	public final String key;
	public final List<OptionsComponent> components = new ArrayList<>();

	public OptionsCategory(String key) {
		this.key = key;
	}

	public OptionsCategory withComponent(OptionsComponent component) {
		components.add(component);
		return this;
	}
}
