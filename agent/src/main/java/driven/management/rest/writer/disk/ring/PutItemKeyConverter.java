/*
 * Gives each PutItem's map key as its key when the file queue peeks items into a map.
 */
package driven.management.rest.writer.disk.ring;

import driven.management.rest.PutItem;

public class PutItemKeyConverter implements FileObjectQueue.KeyConverter<String, PutItem> {

    @Override
    public String getKey(PutItem putItem) {
        return putItem.getMapKey();
    }
}
