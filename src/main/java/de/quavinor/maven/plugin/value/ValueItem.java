package de.quavinor.maven.plugin.value;

import de.quavinor.maven.plugin.item.Item;

/**
 * An attribute's name and value, with the {@link javax.naming.directory.DirContext} modification
 * mode to apply it with.
 * 
 * @param <T>
 *            type of the value
 */
public class ValueItem<T extends Item> {

    private final int mode;

    private final String key;

    private final T value;

    /**
     * 
     * @param mode
     *            modification mode, e.g. DirContext.ADD_ATTRIBUTE
     * @param key
     *            attribute name
     * @param value
     *            attribute value
     */
    public ValueItem(final int mode, final String key, final T value) {
        this.mode = mode;
        this.key = key;
        this.value = value;
    }

    /**
     * Get the mode.
     * 
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Get the key.
     * 
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the value.
     * 
     * @return value
     */
    public T getValue() {
        return value;
    }

}
