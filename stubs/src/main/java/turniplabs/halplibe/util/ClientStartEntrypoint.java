package turniplabs.halplibe.util;

/**
 * Stand-in for the options library's entrypoint: called first and last thing in the game's start.
 */
public interface ClientStartEntrypoint {
	void beforeClientStart();

	void afterClientStart();
}
