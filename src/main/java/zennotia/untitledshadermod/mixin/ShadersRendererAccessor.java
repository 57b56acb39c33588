/*
 * Exposes ShadersRenderer's matrix buffer, which ShadersRendererMixin uploads as the
 * projectionInverse uniform.
 */
package zennotia.untitledshadermod.mixin;

import java.nio.FloatBuffer;

import net.minecraft.client.render.shader.ShadersRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ShadersRenderer.class, remap = false)
public interface ShadersRendererAccessor {
    @Accessor
    FloatBuffer getMatrixBuffer();
}
