/*
 * Opens a GLFW window with a current GL context; reads its framebuffer size.
 */
package net.minecraft.client.render.window;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Stand-in for the game's window: a GLFW window whose GL context is current on this thread.
 */
public class GameWindow {
	public final long handle;

	public GameWindow(int width, int height) {
		if (!GLFW.glfwInit())
			throw new IllegalStateException("GLFW cannot start: is there an X display?");
		handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0, 0);
		if (handle == 0)
			throw new IllegalStateException("GLFW cannot open a window");
		GLFW.glfwMakeContextCurrent(handle);
		GL.createCapabilities();
	}

	public int getWidthPixels() {
		int[] width = new int[1];
		GLFW.glfwGetFramebufferSize(handle, width, null);
		return width[0];
	}

	public int getHeightPixels() {
		int[] height = new int[1];
		GLFW.glfwGetFramebufferSize(handle, null, height);
		return height[0];
	}
}
