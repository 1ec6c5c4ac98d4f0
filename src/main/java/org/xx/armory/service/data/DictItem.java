/*
 * Immutable data dictionary entry holding a key, a value and a parent key exactly as given,
 * without checks or links to other items.
 */
package org.xx.armory.service.data;

/**
 * An item of the data dictionary.
 *
 */
public final class DictItem {

    private final String key;
    private final String value;
    private final String parentKey;

    public DictItem(final String key, final String value, final String parentKey) {
        this.key = key;
        this.value = value;
        this.parentKey = parentKey;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public String getParentKey() {
        return this.parentKey;
    }

}
