package cz.solnenex.amoscore.expansion;

/**
 * Interface used to get notification after choice storage cycle.
 *
 */

public interface ExpansionChoice {

    void onChoice();
}
