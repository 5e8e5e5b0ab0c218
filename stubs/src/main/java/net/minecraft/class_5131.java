// Stand-in for Minecraft's AttributeContainer (class_5131), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class class_5131 {
    private final List<class_1324> tracked = new ArrayList<>();

    public void add(class_1324 instance) { tracked.add(instance); }

    /** The attributes a client is sent. */
    public Collection<class_1324> method_26851() { return Collections.unmodifiableList(tracked); }
}
