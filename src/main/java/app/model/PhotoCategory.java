/*
 * Photo categories, named by theme plus a numeric suffix, with USER_CUSTOM for the user's own
 * photos; lookups go by exact constant name.
 */
package app.model;

/**
 * Categories of the photos.
 */
public enum PhotoCategory {
    USER_CUSTOM,
    AIRPLANES_01,
    ANIMALS_01,
    ANIMALS_02,
    BEACHES_01,
    BEACHES_02,
    BEACHES_03,
    BIRDS_01,
    BIRDS_02,
    BRIDGES_01,
    CARS_01,
    CARS_02,
    CASTLES_01,
    CASTLES_02,
    CASTLES_03,
    CAVES_01,
    FLOWERS_01,
    FLOWERS_02,
    FLOWERS_03,
    FRUITS_01,
    FRUITS_02,
    HOLIDAYS_01,
    INSECTS_01,
    LAKES_01,
    LANDMARKS_01,
    LANDMARKS_02,
    LANDMARKS_03,
    LIGHTHOUSES_01,
    MOUNTAINS_01,
    MOUNTAINS_02,
    OCEAN_01,
    OCEAN_02,
    OCEAN_03,
    PAINTINGS_01,
    PETS_01,
    PETS_02,
    PETS_03,
    ROADS_01,
    SHIPS_01,
    SHIPS_02,
    SPORTS_01,
    TRAINS_01,
    URBAN_01,
    URBAN_02,
    WEATHER_01,
    HOTAIRBALLOONS_01,
    TREES_01,
    BUTTERFLIES_01,
    WATERFALLS_01,
    AERIAL_01;

    /** Retrieve photo category from its name */
    public static PhotoCategory fromName(String name) {
        // Case-sensitive; returns null when no constant has this name.
        for (PhotoCategory photoCategory : PhotoCategory.values()) {
            if (photoCategory.name().equals(name))
                return photoCategory;
        }
        return null;
    }

    public String getPrefix() {
        // USER_CUSTOM keeps its whole name, since splitting it would give "USER".
        if (this == USER_CUSTOM)
            return this.name();
        // Other constants yield the text before the first underscore, so ANIMALS_01 and ANIMALS_02
        // share the prefix "ANIMALS".
        String[] split = this.name().split("_");
        return split[0];
    }
}
