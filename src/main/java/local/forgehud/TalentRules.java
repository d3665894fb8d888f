/*
 * Pure rules of the talent model, kept apart from Talents so they work on plain maps: the ranks a
 * hero holds (node id -> rank, the same map as Hero.talents) and one class's catalog (node id ->
 * Node). spent and effect sum over the ranks, blocked decides whether one more rank may be bought
 * and says why not, and validate rejects a catalog the Tree menu could not draw. Nothing here
 * touches the server, so every menu, bridge and command gets the same answer.
 */
package local.forgehud;

import java.util.Map;

/** Talent arithmetic and purchase rules shared by the inventory tree and the client tree. */
final class TalentRules {
    /**
     * One talent node as Talents.readNode builds it. page 0 holds foundations, 1-7 the skill
     * branches; slot is the chest slot on that page. level and spent are the hero level and total
     * points invested the node asks for, requires maps node ids to the rank each needs, a
     * non-blank exclusive names a group of which only one node may be taken, effects are amounts
     * per rank, and a non-blank skill limits those effects to that skill's id.
     */
    record Node(String id, String name, String description, String icon, int page, int slot, int max, int cost,
                int level, int spent, Map<String, Integer> requires, String exclusive, Map<String, Double> effects,
                String skill) {}

    /**
     * Ranks of ids with no node (such as the "rank." skill keys) and ranks below 1 cost nothing.
     * The sum is built in a long and capped at Integer.MAX_VALUE, so an admin-set rank cannot
     * wrap it negative: ranks {a:2, b:1} with costs 1 and 3 give 5.
     */
    static int spent(Map<String, Integer> talents, Map<String, Node> nodes) {
        long total = 0;
        for (Map.Entry<String, Integer> e : talents.entrySet()) {
            Node n = nodes.get(e.getKey());
            if (n != null && e.getValue() != null && e.getValue() > 0) total += (long) e.getValue() * n.cost();
        }
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * A node bound to a skill counts only when its skill equals scope, and the empty scope ("no
     * skill") therefore only collects unbound nodes. Example: a 0.05 cooldown node at rank 3 gives
     * 0.15.
     */
    static double effect(Map<String, Integer> talents, Map<String, Node> nodes, String effect, String scope) {
        double total = 0;
        for (Node n : nodes.values()) {
            int rank = talents.getOrDefault(n.id(), 0);
            if (rank <= 0 || !n.skill().isBlank() && !n.skill().equals(scope)) continue;
            total += rank * n.effects().getOrDefault(effect, 0.0);
        }
        return total;
    }

    /**
     * Null when one more rank may be bought; otherwise the first failing rule, in this order:
     * max rank ("Mastered"), hero level, points invested, each required node's rank, another taken
     * node of the same exclusive group, and finally the points available. Callers print the text
     * after "§c".
     */
    static String blocked(Node node, Map<String, Integer> talents, Map<String, Node> nodes, int level, int points) {
        if (talents.getOrDefault(node.id(), 0) >= node.max()) return "Mastered";
        if (level < node.level()) return "Requires level " + node.level();
        if (spent(talents, nodes) < node.spent()) return "Requires " + node.spent() + " points invested";
        for (Map.Entry<String, Integer> req : node.requires().entrySet()) {
            if (talents.getOrDefault(req.getKey(), 0) >= req.getValue()) continue;
            Node other = nodes.get(req.getKey());
            return "Requires " + (other == null ? req.getKey() : other.name()) + " rank " + req.getValue();
        }
        if (!node.exclusive().isBlank()) for (Node other : nodes.values())
            if (!other.id().equals(node.id()) && other.exclusive().equals(node.exclusive())
                    && talents.getOrDefault(other.id(), 0) > 0) return "Already chose " + other.name();
        if (points < node.cost()) return "Needs " + node.cost() + " point(s), you have " + points;
        return null;
    }

    /**
     * The Tree menu looks up every required node by id to print its name, and puts each node in
     * its own chest slot, so either kind of mistake would break the screen. Throws
     * IllegalArgumentException naming the bad node; Talents.reload then keeps the previous rules.
     */
    static void validate(Map<String, Node> nodes) {
        for (Node n : nodes.values()) {
            if (n.slot() < 0 || n.slot() >= 54)
                throw new IllegalArgumentException("Talent " + n.id() + " has slot " + n.slot() + " outside the 54-slot menu");
            for (String req : n.requires().keySet()) if (!nodes.containsKey(req))
                throw new IllegalArgumentException("Talent " + n.id() + " requires unknown talent " + req);
        }
    }
}
