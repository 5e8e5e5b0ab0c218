// Stand-in for Minecraft's WorldRenderer (class_761): draws nothing but the sky, and goes through the
// layers, sky and clouds and the client world's entities (through the entity render dispatcher) so
// what hooks them runs once a frame. The framebuffer is cleared to transparent first; the sky paints
// it opaque sky blue.
package net.minecraft;

import org.joml.Matrix4f;

public class class_761 {
    private final class_310 client;
    private int framesDrawn;
    public final class_898 entities = new class_898();

    public class_761(class_310 client) { this.client = client; }

    void render(class_4184 camera) {
        Matrix4f m = new Matrix4f();
        class_243 p = camera.method_19326();
        client.method_1522().method_1236(0, 0, 0, 0);
        method_3257(m, m, 0, camera, false, () -> {});
        method_3251(class_1921.field_9178, p.field_1352, p.field_1351, p.field_1350, m, m);
        method_3259(new class_4587(), m, m, 0, p.field_1352, p.field_1351, p.field_1350);
        entities.drawn.clear();
        for (class_1297 e : client.field_1687.method_18112())
            if (entities.method_3950(e, new class_4604(), p.field_1352, p.field_1351, p.field_1350)) entities.render(e);
        framesDrawn++;
    }

    public void method_3257(Matrix4f view, Matrix4f projection, float tickDelta, class_4184 camera, boolean fog, Runnable fogCallback) {
        client.method_1522().method_1236(0x78 / 255f, 0xA7 / 255f, 1, 1);
    }

    public void method_3251(class_1921 layer, double x, double y, double z, Matrix4f view, Matrix4f projection) {}

    public void method_3259(class_4587 matrices, Matrix4f view, Matrix4f projection, float tickDelta, double x, double y, double z) {}

    /** Whether the terrain around the camera has been drawn at least once. */
    public boolean method_3281() { return framesDrawn > 0; }
}
