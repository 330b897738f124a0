package de.quavinor.maven.plugin.item;

/**
 * Parent interface for all kind of items.
 * 
 */
public interface Item {

}
