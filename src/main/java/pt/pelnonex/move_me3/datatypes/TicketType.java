package pt.pelnonex.move_me3.datatypes;

/**
 * A class of products on sale, with the name shown for it.
 */
public class TicketType {
    private final int classId;
    private final String name;

    public TicketType(int classId, String name) {
        this.classId = classId;
        this.name = name;
    }

    public int getClassId() {
        return classId;
    }

    public String getName() {
        return name;
    }
}
