/*
 * Holds two separate tables, each indexed by Mode ordinal, that both give Trail case 1 and Gem
 * case 2.
 */
package net.daldetra.android.controller.profile;

// Ordinal lookup tables for switches over RatingController.Mode.
public final class RatingControllerMap {
    public static final int[] $SwitchMap$net$daldetra$android$controller$profile$RatingController$Mode = new int[RatingController.Mode.values().length];
    /**
     * Declared final with no initializer, so the static block below must assign it exactly once.
     */
    public static final int[] $SwitchMap$net$daldetra$android$controller$profile$RatingController$Mode$;

    static {
        $SwitchMap$net$daldetra$android$controller$profile$RatingController$Mode[RatingController.Mode.Trail.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$controller$profile$RatingController$Mode[RatingController.Mode.Gem.ordinal()] = 2;
        // This is a separate array rather than a reference to the first, so the two tables are
        // distinct objects.
        $SwitchMap$net$daldetra$android$controller$profile$RatingController$Mode$ = new int[RatingController.Mode.values().length];
        $SwitchMap$net$daldetra$android$controller$profile$RatingController$Mode$[RatingController.Mode.Trail.ordinal()] = 1;
        $SwitchMap$net$daldetra$android$controller$profile$RatingController$Mode$[RatingController.Mode.Gem.ordinal()] = 2;
    }
}
