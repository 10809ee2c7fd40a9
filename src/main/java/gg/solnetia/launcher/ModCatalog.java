package gg.solnetia.launcher;

import java.util.List;

/** The game versions and the mods that the launcher offers. */
public final class ModCatalog {

    /** A game version and the Fabric loader version installed with it. */
    public record Version(String id, String loader) {}

    /** A mod; its id is its Modrinth project slug. */
    public record Mod(String id, String name, String text, boolean defaultOn) {}

    /** The first is the default. */
    public static final List<Version> VERSIONS = List.of(
            new Version("1.21.4", "0.16.10"),
            new Version("1.21.1", "0.16.10"));

    public static final List<Mod> MODS = List.of(
            new Mod("sodium", "Sodium", "Much faster rendering and higher FPS.", true),
            new Mod("lithium", "Lithium", "Faster game logic, no gameplay changes.", true),
            new Mod("ferrite-core", "FerriteCore", "Uses less memory.", true),
            new Mod("entityculling", "Entity Culling", "Skips drawing what you cannot see.", false));

    private ModCatalog() {}

    /** The version with this id; an unknown or null id gives the first. */
    public static Version version(String id) {
        return VERSIONS.stream().filter(v -> v.id().equals(id)).findFirst().orElse(VERSIONS.get(0));
    }
}
