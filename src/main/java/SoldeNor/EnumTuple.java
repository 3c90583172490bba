/*
 * Pairs a name with an index and an optional integer value; the name comes either from a plain
 * string or from a wrapped enum constant.
 */
package SoldeNor;

public class EnumTuple {
    Enum enumInst = null;
    private String name;
    private int index;
    private int value;

    public EnumTuple(String newEnum, int index) {
        name = newEnum;
        this.index = index;
    }

    public EnumTuple(String newEnum, int index, int newValue) {
        name = newEnum;
        this.index = index;
        value = newValue;
    }

    public EnumTuple(Enum newEnum, int index) {
        enumInst = newEnum;
        name = null;
        this.index = index;
    }

    /**
     * A wrapped enum constant takes precedence, so the string name is used only for tuples built
     * from strings.
     */
    public String getName() {
        if (enumInst == null) {
            return name;
        }
        return enumInst.name();
    }

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        this.value = newValue;
    }

}
