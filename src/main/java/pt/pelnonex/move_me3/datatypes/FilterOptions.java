/*
 * Bundles twelve Boolean flags as one value. Being boxed, each flag may be null as well as true or
 * false.
 */
package pt.pelnonex.move_me3.datatypes;

public final record FilterOptions(
        Boolean favLines,
        Boolean fastestPath,
        Boolean walkingPath,
        Boolean transhipment,
        Boolean bus,
        Boolean train,
        Boolean subway,
        Boolean ferry,
        Boolean eletricRailway,
        Boolean sharedCar,
        Boolean bicycle,
        Boolean eletricScooters
) { }
