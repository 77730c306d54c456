/*
 * Exposes an item's ID, its name and the ID of its parent document.
 */
package driven.management.rest;

public interface PuttableItem {
    String getID();

    String getName();

    String getDocumentParentID();
}
