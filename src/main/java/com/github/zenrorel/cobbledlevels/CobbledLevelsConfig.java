/*
 * Gathers the mod's settings into one object tree whose public fields carry their defaults. It has
 * five nested groups, for the general rules and for party, distance, difficulty and depth scaling,
 * then string lists that tie dimensions, biomes, structures and species to level bounds. Every
 * group is built inline, so a new instance is complete before any file is read. The distance group
 * holds one settings object per formula, and each of those fields is named exactly as a value
 * ScalingType takes. The fields are public and mutable, so other code can swap a whole group at
 * run time, as the tests do between cases.
 */
package com.github.zenrorel.cobbledlevels;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of config/cobbledlevels.json. Gson writes and reads the public fields under their own
 * names; fields missing from the file keep the values set here.
 */
public class CobbledLevelsConfig {

    public General General = new General();
    public PartyScaling PartyScaling = new PartyScaling();
    public DistanceScaling DistanceScaling = new DistanceScaling();
    public DifficultyScaling DifficultyScaling = new DifficultyScaling();
    public DepthScaling DepthScaling = new DepthScaling();

    // Entries read "namespace:path:level"
    public List<String> DimensionMinLevel = new ArrayList<>();
    /**
     * Kept apart from the minimum list, so a key may carry only one of its two bounds.
     */
    public List<String> DimensionMaxLevel = new ArrayList<>();
    public List<String> BiomeMinLevel = new ArrayList<>();
    public List<String> BiomeMaxLevel = new ArrayList<>();
    public List<String> StructureMinLevel = new ArrayList<>();
    public List<String> StructureMaxLevel = new ArrayList<>();
    // Entries read "namespace:path:min-max"
    public List<String> SpeciesLevelRanges = new ArrayList<>();

    public static class General {
        /**
         * With the exclusive stop below, the default window covers levels 1 through 100.
         */
        public int StartScalingOnLvl = 1;
        // Exclusive
        public int StopScalingOnLvl = 101;
        public List<String> DimensionBlacklist = new ArrayList<>();
        public List<String> ExcludedPokemon = new ArrayList<>();
        public boolean OnlyScaleUpwards = false;
        public boolean RespectEvolutionStages = true;
        // 1 or less scales every spawn
        public int ExclusionInterval = 0;
        public boolean PreferLatestMoves = true;
    }

    public static class PartyScaling {
        public boolean Enabled = true;
        public int MinVariance = 5;
        // ONLY_LOWER, ONLY_HIGHER, or any other value for the full band
        public String Bias = "BOTH";
    }

    public static class DistanceScaling {
        public boolean Enabled = false;
        // LINEAR_SCALING, POWER_SCALING or LOG_SCALING
        public String ScalingType = "LINEAR_SCALING";
        public int LevelNearSpawn = 5;
        public int MaxLevel = 100;
        public int ScalingArea = 5000;
        public float Influence = 0.5f;
        public boolean LockLevelAtMax = true;
        public PowerScaling POWER_SCALING = new PowerScaling();
        public LogScaling LOG_SCALING = new LogScaling();
        public LinearScaling LINEAR_SCALING = new LinearScaling();
    }

    public static class PowerScaling {
        public int DistanceForMaxLevel = 5000;
        public double Exponent = 2.0;
    }

    public static class LogScaling {
        public int BaseDistance = 500;
    }

    public static class LinearScaling {
        public int DistancePerIncrease = 100;
        public double PercentagePerDistance = 0.1;
        public double LevelPerDistance = 1.0;
    }

    public static class DifficultyScaling {
        public boolean Enabled = false;
        public double DifficultyMultiplier = 1.0;
    }

    public static class DepthScaling {
        public boolean Enabled = false;
        public int StartHeight = 0;
        /**
         * Both are fractions of the level: at 0.005 per block, the 0.5 cap is reached 100 blocks
         * below StartHeight.
         */
        public double PercentagePerBlock = 0.005;
        public double MaxIncrease = 0.5;
    }
}
