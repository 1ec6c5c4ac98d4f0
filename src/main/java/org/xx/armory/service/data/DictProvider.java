package org.xx.armory.service.data;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * Defines data dictionary provider.
 *
 */
public interface DictProvider {

    /**
     * Syncs dict item with repository.
     *
     * @param categoryId category identify.
     * @param dictItem dict item.
     */
    void put(int categoryId, DictItem dictItem);

    /**
     * Returns dict item with specified key.
     *
     * @param categoryId category identify.
     * @param key key.
     *
     * @return dict item.
     */
    Optional<DictItem> get(int categoryId, String key);

    /**
     * Returns all dict items of specified category.
     *
     * @param categoryId category identify.
     * @return collection of dict item.
     */
    Collection<DictItem> getAll(int categoryId);

    /**
     * Removes a dict item with specified key.
     *
     * @param categoryId category identify.
     * @param key key.
     */
    void delete(int categoryId, String key);

    /**
     * Returns the last write time of category.
     *
     * @param categoryId category identify.
     * @return last write time.
     */
    Date getLastWriteTime(int categoryId);
}
