// Stand-in for Minecraft's ParentElement (class_4069): an element that passes clicks to the child under
// the mouse and keys to its focused child.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();

    class_364 method_25399();

    void method_25395(class_364 focused);

    default Optional<class_364> method_19355(double mouseX, double mouseY) {
        for (class_364 e : method_25396()) if (e.method_25405(mouseX, mouseY)) return Optional.of(e);
        return Optional.empty();
    }

    @Override
    default boolean method_25402(double mouseX, double mouseY, int button) {
        // Children are tried in order and no drag is started, unlike Minecraft, which offers the
        // click only to the child under the mouse and then starts a drag.
        for (class_364 e : List.copyOf(method_25396())) {
            if (e.method_25402(mouseX, mouseY, button)) {
                // A click that made the widgets again leaves the focus where the new ones put it.
                if (method_25396().contains(e)) method_25395(e);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean method_25400(char chr, int modifiers) {
        class_364 f = method_25399();
        return f != null && f.method_25400(chr, modifiers);
    }

    @Override default void method_25365(boolean focused) {}
    @Override default boolean method_25370() { return method_25399() != null; }
}
