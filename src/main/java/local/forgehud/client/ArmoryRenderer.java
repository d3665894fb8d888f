/*
 * Draws extra 3D armor geometry for equipment assets under forgehud:armory/ by attaching cubes
 * described in JSON to the pose's limbs. render checks the setting and the stack's equipment data,
 * then gets the suit through CACHE, which calls load at most once per asset until a resource
 * reload clears it. load reads the JSON, checks every number and limit, and bakes each cube into
 * its own part. render then draws the pieces for the current slot, each under its limb's
 * transform.
 */
package local.forgehud.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_10192;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_9334;

public final class ArmoryRenderer {
    /**
     * slot is matched against head, chest, legs or feet, and bone against the pose part names in
     * render; model holds a single baked cube.
     */
    record Piece(String slot, String bone, class_630 model, boolean emissive) {}
    record Suit(class_2960 texture, List<Piece> pieces) {}

    // Loaded suits per equipment asset; an empty entry marks an asset that failed to load.
    private static final Map<class_2960, Optional<Suit>> CACHE = new HashMap<>();

    /**
     * Clearing CACHE on every reload makes the next render load each asset again, so edited JSON
     * or textures take effect and earlier rejections are retried.
     */
    public static void init() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public class_2960 getFabricId() { return class_2960.method_60655("forgehud", "armor3d"); }
            @Override public void method_14491(class_3300 manager) { CACHE.clear(); }
        });
    }

    /**
     * Rejects NaN, infinities and anything beyond ±1024; a short array or a non-numeric entry
     * throws from Gson instead, and load's catch turns either case into a rejected asset.
     */
    private static float number(JsonArray array, int index) {
        float value = array.get(index).getAsFloat();
        if (!Float.isFinite(value) || Math.abs(value) > 1024) throw new IllegalArgumentException("Invalid model coordinate");
        return value;
    }

    /**
     * Maps asset forgehud:armory/knight to forgehud:armor3d/armory/knight.json, keeping the
     * namespace. A missing file returns empty without a log line. Any other failure, including a
     * missing key that surfaces as a null or cast exception, is logged and also returns empty, and
     * CACHE keeps that empty until the next reload.
     */
    private static Optional<Suit> load(class_2960 asset) {
        Optional<class_3298> resource = class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655(asset.method_12836(), "armor3d/" + asset.method_12832() + ".json"));
        if (resource.isEmpty()) return Optional.empty();
        try (BufferedReader reader = resource.get().method_43039()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.get("format").getAsInt() != 1) throw new IllegalArgumentException("Unsupported armor format");
            JsonArray size = json.getAsJsonArray("texture_size"), cubes = json.getAsJsonArray("cubes");
            // Texture size is truncated to int before the range check, so 64.9 becomes 64; each
            // side must be 1–1024, with at most 256 cubes.
            int w = (int) number(size, 0), h = (int) number(size, 1);
            if (w < 1 || h < 1 || w > 1024 || h > 1024 || cubes.size() > 256) {
                throw new IllegalArgumentException("Armor asset exceeds limits");
            }
            class_2960 texture = class_2960.method_60654(json.get("texture").getAsString());
            // Checking the texture here rejects the whole suit at load time when the file is
            // absent.
            if (class_310.method_1551().method_1478().method_14486(texture).isEmpty()) {
                throw new IllegalArgumentException("Missing armor texture");
            }
            List<Piece> pieces = new ArrayList<>();
            int i = 0;
            for (JsonElement element : cubes) {
                JsonObject cube = element.getAsJsonObject();
                JsonArray origin = cube.getAsJsonArray("origin"), dimensions = cube.getAsJsonArray("size");
                JsonArray rotation = cube.getAsJsonArray("rotation"), uv = cube.getAsJsonArray("uv");
                // Each dimension must lie in (0, 64], so a zero or negative size rejects the
                // asset.
                for (int j = 0; j < 3; j++) if (number(dimensions, j) <= 0 || number(dimensions, j) > 64) {
                    throw new IllegalArgumentException("Invalid cube dimensions");
                }
                // Every cube gets its own model data with one child named piece0, piece1 and so
                // on, baked against the shared texture size and then looked up by that name, so
                // each Piece stands alone.
                class_5609 data = new class_5609();
                String name = "piece" + i++;
                // uv is truncated to whole texels, and rotation is given in degrees in the JSON
                // and converted to radians here.
                data.method_32111().method_32117(name, class_5606.method_32108()
                        .method_32101((int) number(uv, 0), (int) number(uv, 1))
                        .method_32097(0, 0, 0, number(dimensions, 0), number(dimensions, 1), number(dimensions, 2)),
                        class_5603.method_32091(number(origin, 0), number(origin, 1), number(origin, 2),
                                (float) Math.toRadians(number(rotation, 0)),
                                (float) Math.toRadians(number(rotation, 1)),
                                (float) Math.toRadians(number(rotation, 2))));
                // emissive is optional and defaults to false.
                pieces.add(new Piece(cube.get("slot").getAsString(), cube.get("bone").getAsString(),
                        class_5607.method_32110(data, w, h).method_32109().method_32086(name),
                        cube.has("emissive") && cube.get("emissive").getAsBoolean()));
            }
            // List.copyOf puts an unmodifiable list into the cached suit.
            return Optional.of(new Suit(texture, List.copyOf(pieces)));
        } catch (Exception e) {
            System.err.println("ForgeHUD armor asset rejected: " + asset + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    public static boolean render(class_4587 matrices, class_11659 queue, class_1799 stack, class_1304 slot,
                                 int light, class_572<?> pose) {
        // Returns false and draws nothing unless the setting is on, the stack's equipment data
        // names this exact slot, and its asset id is in the forgehud namespace under armory/. Once
        // a suit has loaded it returns true even when no piece matches the slot.
        if (!ForgeControls.settings.detailedArmor) return false;
        class_10192 equipment = stack.method_58694(class_9334.field_54196);
        if (equipment == null || equipment.comp_3174() != slot || equipment.comp_3176().isEmpty()) return false;
        class_2960 asset = equipment.comp_3176().get().method_29177();
        if (!asset.method_12836().equals("forgehud") || !asset.method_12832().startsWith("armory/")) return false;
        Optional<Suit> found = CACHE.computeIfAbsent(asset, ArmoryRenderer::load);
        if (found.isEmpty()) return false;
        Suit suit = found.get();
        // Any other slot maps to an empty name, which no piece matches.
        String slotName = switch (slot) {
            case field_6169 -> "head"; case field_6174 -> "chest";
            case field_6172 -> "legs"; case field_6166 -> "feet";
            default -> ""; };
        // The material is built once per call from the suit texture and shared by all pieces.
        class_1921 material = class_12249.method_75966(suit.texture());
        for (Piece piece : suit.pieces()) {
            if (!piece.slot().equals(slotName)) continue;
            // An unknown bone name gives null, and that piece is skipped.
            class_630 bone = switch (piece.bone()) {
                case "head" -> pose.field_3398; case "body" -> pose.field_3391;
                case "left_arm" -> pose.field_27433; case "right_arm" -> pose.field_3401;
                case "left_leg" -> pose.field_3397; case "right_leg" -> pose.field_3392;
                default -> null; };
            if (bone == null) continue;
            // Each piece is drawn between a save and a restore of the matrix stack after the
            // bone's transform is applied, so the cube follows that limb and the next piece starts
            // from the same stack.
            matrices.method_22903();
            bone.method_22703(matrices);
            // Emissive pieces render at full brightness.
            queue.method_73493(piece.model(), matrices, material, piece.emissive() ? 0xF000F0 : light,
                    class_4608.field_21444, null, false, stack.method_7958());
            matrices.method_22909();
        }
        return true;
    }
}
