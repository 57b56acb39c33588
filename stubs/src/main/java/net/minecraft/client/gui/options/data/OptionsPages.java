package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's list of options pages.
 */
public final class OptionsPages {
	public static final List<OptionsPage> PAGES = new ArrayList<>();

	private OptionsPages() {}

	public static OptionsPage register(OptionsPage page) {
		PAGES.add(page);
		return page;
	}
}
