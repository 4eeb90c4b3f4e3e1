/*
 * Record that wraps a list of Line objects.
 */
package pt.pelnonex.move_me3.datatypes;

import java.util.List;

public final record LinesDTO(List<Line> lines) {
}
