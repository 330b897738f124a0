package de.quavinor.maven.plugin.item;

/**
 * For arrays of items.
 * 
 */
public class StringArrayItem implements Item {

    private final String[] item;

    /**
     * 
     * @param item
     *            item
     */
    public StringArrayItem(final String... item) {
        // The varargs array is kept as passed; this class makes no copy.
        this.item = item;
    }

    /**
     * Get the item.
     * 
     * @return item
     */
    public String[] getItem() {
        return item;
    }

}
