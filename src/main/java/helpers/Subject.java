/*
 * Pairs a subject id with its name; toString returns the name for display.
 */
package helpers;

public class Subject {

    private int id;
    private String name;

    public Subject(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    @Override
    public String toString() { return name; }
}
