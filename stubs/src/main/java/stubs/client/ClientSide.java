/*
 * The stand-in client's game as StandInClient sees it (stand-in host code, not a Minecraft class).
 * It lives in the parent class loader and speaks only JDK types, so the game behind it can live in
 * the client's own transforming class loader.
 */
package stubs.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface ClientSide {
    /** The mouse console lines and all console lines a client takes (without the player's name). */
    String MOUSE_LINES = "click X Y [BUTTON], release X Y, drag X1 Y1 X2 Y2, scroll X Y AMOUNT, button LABEL",
            LINES = "press KEY, release KEY, screen, hud, screenshot FILE.png, " + MOUSE_LINES + ", armor, reload";

    void receive(String channel, byte[] bytes);
    void tick();
    void disconnect();
    void reconnect();
    String command(String[] words);
    void playerList(Set<UUID> players);
    void equipment(Map<String, String[]> pieces);
}
