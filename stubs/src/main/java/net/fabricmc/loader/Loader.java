/*
 * Runs before main as a Java agent. It boots Mixin and reads each fabric.mod.json for its id, its
 * entrypoint class names by key and its mixin configs. It then creates the transformer, boots
 * MixinExtras, enters the default phase and registers a transformer for each class with a non-null
 * loader. getEntrypoints makes new instances on every call.
 */
package net.fabricmc.loader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for the Fabric-style mod loader, run as a java agent: reads every fabric.mod.json on
 * the class path, applies the mods' mixin configs with the real Mixin and MixinExtras while
 * classes load, and hands out entrypoints by key.
 */
public final class Loader {
	public static final List<String> MOD_IDS = new ArrayList<>();
	private static final Map<String, List<String>> ENTRYPOINTS = new HashMap<>();

	private Loader() {}

	public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
		MixinBootstrap.init();
		for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
				MOD_IDS.add(mod.get("id").getAsString());
				for (Map.Entry<String, JsonElement> entry : mod.getAsJsonObject("entrypoints").entrySet()) {
					for (JsonElement name : entry.getValue().getAsJsonArray())
						ENTRYPOINTS.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(name.getAsString());
				}
				for (JsonElement config : mod.getAsJsonArray("mixins"))
					Mixins.addConfiguration(config.getAsString());
			}
		}
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		HostMixinService service = (HostMixinService) MixinService.getService();
		IMixinTransformer transformer = service.createTransformer();
		MixinExtrasBootstrap.init();
		service.enterDefaultPhase();
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (loader == null || className == null)
					return null;
				try {
					String name = className.replace('/', '.');
					byte[] transformed = transformer.transformClassBytes(name, name, bytes);
					return transformed == bytes ? null : transformed;
				} catch (Throwable throwable) {
					// The JVM would swallow this and load the class unpatched.
					throwable.printStackTrace();
					Runtime.getRuntime().halt(1);
					return null;
				}
			}
		});
	}

	/**
	 * A new instance of each class that the mods list under the key.
	 */
	public static <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		for (String name : ENTRYPOINTS.getOrDefault(key, List.of())) {
			try {
				entrypoints.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Entrypoint " + name + " for " + key + " cannot be created", e);
			}
		}
		return entrypoints;
	}
}
