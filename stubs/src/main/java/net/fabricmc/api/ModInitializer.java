package net.fabricmc.api;

/**
 * Stand-in for the mod loader's main entrypoint: the loader calls it at launch.
 */
public interface ModInitializer {
	void onInitialize();
}
