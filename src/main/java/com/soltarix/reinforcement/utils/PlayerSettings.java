/*
 * An immutable record of one player's display preferences. Each with method copies every field and
 * changes one. hologramFormat packs three of the flags into a bit mask.
 */
package com.soltarix.reinforcement.utils;

public record PlayerSettings(boolean showGroup,
                             boolean showPercentage,
                             boolean showMaximumHp,
                             boolean showReinforcementMaterial,
                             boolean filterByHeldTier,
                             long groupFilterId) {

    /**
     * Distinct powers of two, so they can be OR-ed together; group label plus percentage gives 3.
     */
    public static final int GROUP_LABEL = 1;
    public static final int PERCENTAGE = 2;
    public static final int MAXIMUM_HP = 4;

    public PlayerSettings {
        // Negative ids from any constructor call, including withGroupFilterId, become 0, the value
        // defaults() uses.
        if (groupFilterId < 0) groupFilterId = 0;
    }

    public static PlayerSettings defaults() {
        // Only the reinforcement material is shown by default, with no tier or group filtering.
        return new PlayerSettings(false, false, false, true, false, 0);
    }

    /**
     * privateMode forces the percentage and maximum HP bits whatever the settings say, while the
     * group label follows showGroup alone. With every flag false and privateMode true the result
     * is 6; with only showGroup set and privateMode false it is 1.
     */
    public int hologramFormat(boolean privateMode) {
        int format = 0;
        if (showGroup) format |= GROUP_LABEL;
        if (showPercentage || privateMode) format |= PERCENTAGE;
        if (showMaximumHp || privateMode) format |= MAXIMUM_HP;
        return format;
    }

    public PlayerSettings withShowGroup(boolean value) {
        return new PlayerSettings(value, showPercentage, showMaximumHp, showReinforcementMaterial,
                filterByHeldTier, groupFilterId);
    }

    public PlayerSettings withShowPercentage(boolean value) {
        return new PlayerSettings(showGroup, value, showMaximumHp, showReinforcementMaterial,
                filterByHeldTier, groupFilterId);
    }

    public PlayerSettings withShowMaximumHp(boolean value) {
        return new PlayerSettings(showGroup, showPercentage, value, showReinforcementMaterial,
                filterByHeldTier, groupFilterId);
    }

    public PlayerSettings withShowReinforcementMaterial(boolean value) {
        return new PlayerSettings(showGroup, showPercentage, showMaximumHp, value,
                filterByHeldTier, groupFilterId);
    }

    public PlayerSettings withFilterByHeldTier(boolean value) {
        return new PlayerSettings(showGroup, showPercentage, showMaximumHp, showReinforcementMaterial,
                value, groupFilterId);
    }

    public PlayerSettings withGroupFilterId(long value) {
        return new PlayerSettings(showGroup, showPercentage, showMaximumHp, showReinforcementMaterial,
                filterByHeldTier, value);
    }
}
