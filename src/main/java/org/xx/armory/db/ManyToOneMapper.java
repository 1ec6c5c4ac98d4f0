package org.xx.armory.db;

/**
 * Maps adjacent rows of the same object, such as a user with one row per property, to one object.
 *
 * @param <T> type of the object.
 */
public abstract class ManyToOneMapper<T> implements Mapper<T> {

    /**
     * @param row a row.
     * @return the object that the row belongs to.
     */
    @Override
    public abstract T executeOne(final DbRow row);

    /**
     * Adds what a row holds to its object; called for every row, the first one included.
     *
     * @param row a row.
     * @param obj the object of the row.
     */
    protected abstract void executeMany(final DbRow row, final T obj);

    /**
     * @return whether both stand for the same object.
     */
    protected abstract boolean isSame(final T o1, final T o2);

}
