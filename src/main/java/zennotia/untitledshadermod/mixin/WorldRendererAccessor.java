/*
 * Exposes WorldRenderer's far plane distance, which ShadersRendererMixin passes as the farPlane
 * uniform.
 */
package zennotia.untitledshadermod.mixin;

import net.minecraft.client.render.WorldRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = WorldRenderer.class, remap = false)
public interface WorldRendererAccessor {
	@Accessor
	float getFarPlaneDistance();
}
