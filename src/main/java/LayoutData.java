/**
 * Declares one shared constant table of twenty int values.
 */
interface LayoutData {

    int[] positionTable = {19, 150, 9, 100, 35, 50, 18, 150, 13, 70, 80, 70, 81, 70, 61, 70, 51, 70, 49, 70};
}
