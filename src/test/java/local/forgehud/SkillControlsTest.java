/*
 * Checks the server's rules for the forgehud:cast channel by sending raw bytes as p1 and reading
 * the casts counter from /class stats. It then turns the client feature off in config.yml and
 * checks that a new player's handshake is refused.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Issue 2's SkillControls: the rules of the forgehud:cast channel and /skills without a class. */
class SkillControlsTest {
    /**
     * Pulls the number after casts= out of the stats output; (?s) lets the pattern span line
     * breaks.
     */
    static String casts(Console c) { return c.run("/class stats p1").replaceAll("(?s).* casts=(\\d+) .*", "$1"); }

    @Test
    void castChannelNeedsTheHandshakeAndExactlyVersion1AndASlot() throws Exception {
        Console c = new Console("controls-rules", "--with", "classes");
        assertTrue(c.run("join p1 op", "p1 /skills", "p1 show").contains("chat: Pick a class first: /class"));
        c.run("p1 /class nightblade", "spawn zombie", "p1 look zombie", "p1 send forgehud:cast hex:0102");
        assertEquals("0", casts(c), "no cast before the handshake");
        // hex:0100 is the handshake. After it, only two-byte payloads whose first byte is 01 cast,
        // with the second byte as the slot.
        c.run("p1 send forgehud:cast hex:0100");
        for (String data : new String[]{"0202", "010200", "01"}) c.run("p1 send forgehud:cast hex:" + data);
        assertEquals("0", casts(c), "another version or length is ignored");
        c.run("p1 send forgehud:cast hex:0102");
        assertEquals("1", casts(c), "slot 2 casts backstab");
        var config = c.data("config.yml").toPath();
        Files.writeString(config, Files.readString(config).replace("client-enabled: true", "client-enabled: false"));
        c.run("/hud reload", "join p2", "p2 /class nightblade", "p2 send forgehud:cast hex:0100");
        // With the handshake refused, p2's status shows companion=false.
        assertTrue(c.run("/hud classstatus").contains("p2 class=nightblade skills=8 nodes=43 companion=false"), "controls.client-enabled off refuses the handshake");
    }
}
