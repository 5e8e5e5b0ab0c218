// Stand-in for the Simple Voice Chat API's Position, written for Hindsight's stand-in game.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
