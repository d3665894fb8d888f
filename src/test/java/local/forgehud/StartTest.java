/*
 * Starts the plugin on its own and checks that it wrote its config, logged no SEVERE entry or
 * stack trace line, and answers /hud and /class.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void pluginEnablesAndAnswersCommands() {
        Console c = new Console("start");
        assertTrue(c.data("config.yml").isFile(), "config.yml written to the data folder");
        // Matches either a SEVERE tag or a tab followed by "at", which begins a stack trace frame
        // line.
        assertFalse(String.join("\n", c.server.log).matches("(?s).*(\\[SEVERE\\]|\tat ).*"), "onEnable logs no exception");
        assertTrue(c.run("join p1 op", "p1 /hud", "tick 20", "p1 show").contains("chat: HUD hidden."));
        assertTrue(c.run("p1 /class", "p1 show").contains("inventory: Choose your class"));
    }
}
