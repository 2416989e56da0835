/*
 * Holds the recorded results of one drag race as strings: a matching set of fields for the left
 * and right lanes, covering reaction time, elapsed times at 60, 330, 660, 1000 and 1320 feet,
 * speeds at 660 and 1320 feet, car number, tree setup, dial-in and difference, plus the race date,
 * winner and density altitude.
 */
package com.dalribex.dragbsl;

public class SingleCarRace {
    String raceDate;

    //Left
    String reactionLeft;
    String feet60Left;
    String feet330Left;
    String feet660Left;
    String mph660Left;
    String feet1000Left;
    String feet1320Left;
    String mph1320Left;
    String carNumberLeft;
    String treeSetupLeft;
    String dialInLeft;
    String diffLeft;

    //Right
    String reactionRight;
    String feet60Right;
    String feet330Right;
    String feet660Right;
    String mph660Right;
    String feet1000Right;
    String feet1320Right;
    String mph1320Right;
    String carNumberRight;
    String treeSetupRight;
    String dialInRight;
    String diffRight;

    //General
    String winner;
    String densityAltitude;

}
