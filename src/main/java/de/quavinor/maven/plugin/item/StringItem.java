package de.quavinor.maven.plugin.item;

/**
 * single string-items.
 * 
 */
public class StringItem implements Item {

    private final String item;

    /**
     * 
     * @param item
     *            item
     */
    public StringItem(final String item) {
        // Value of a single-valued attribute, used unchanged when building it.
        this.item = item;
    }

    /**
     * Get the item.
     * 
     * @return item
     */
    public String getItem() {
        return item;
    }

}
