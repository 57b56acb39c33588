package net.minecraft.client;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.Loader;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.shader.ShadersRenderer;
import net.minecraft.client.render.window.GameWindow;

import org.lwjgl.glfw.GLFW;

import turniplabs.halplibe.util.ClientStartEntrypoint;

/**
 * Stand-in for the game client: starts the mods, opens the window, creates the settings and
 * renderers (which compile the post shader), then renders frames until the window is closed.
 */
public class Minecraft {
	public GameSettings gameSettings;
	public GameWindow gameWindow;
	public WorldRenderer worldRenderer;
	public ShadersRenderer renderer;
	private final int width;
	private final int height;

	public Minecraft(int width, int height) {
		this.width = width;
		this.height = height;
		Loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
	}

	public void startGame() {
		Loader.getEntrypoints("beforeClientStart", ClientStartEntrypoint.class).forEach(ClientStartEntrypoint::beforeClientStart);
		gameWindow = new GameWindow(width, height);
		gameSettings = new GameSettings();
		worldRenderer = new WorldRenderer();
		renderer = new ShadersRenderer(this);
		Loader.getEntrypoints("afterClientStart", ClientStartEntrypoint.class).forEach(ClientStartEntrypoint::afterClientStart);
	}

	/**
	 * Renders one frame into the window's back buffer.
	 */
	public void render() {
		renderer.setupFramebuffer();
		renderer.beginRenderWorld();
		worldRenderer.render();
		renderer.endRenderWorld(1.0f);
	}

	public static void main(String[] args) {
		Minecraft mc = new Minecraft(854, 480);
		mc.startGame();
		while (!GLFW.glfwWindowShouldClose(mc.gameWindow.handle)) {
			mc.render();
			GLFW.glfwSwapBuffers(mc.gameWindow.handle);
			GLFW.glfwPollEvents();
		}
	}
}
