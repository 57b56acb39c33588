package net.minecraft.core.item;

/**
 * Stand-in for the game's item registry: only the item the mod names.
 */
public final class Items {
	public static final Item PAINTBRUSH = new Item();

	private Items() {}
}
