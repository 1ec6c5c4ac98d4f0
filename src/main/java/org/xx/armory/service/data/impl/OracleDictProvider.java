/*
 * Stores dictionary items as rows of the MY_DICT table, opening one session per call from the
 * inherited session factory and closing it with try-with-resources. Rows carry an ENABLED flag:
 * put inserts with 1, delete sets it to 0 instead of removing the row, and get and getAll return
 * only rows still at 1. Keys are lower-cased before they are bound, so lookups match regardless of
 * the caller's letter case. Every failure inside a call, checked or not, reaches the caller as a
 * ServiceException.
 */
package org.xx.armory.service.data.impl;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Session;
import org.xx.armory.service.AbstractService;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.data.DictItem;
import org.xx.armory.service.data.DictProvider;

/**
 * Service implementation of data dictionary for Oracle database.
 *
 */
public class OracleDictProvider extends AbstractService implements DictProvider {

    /**
     * Sizes bound with the key and parent key parameters (200) and the value parameter (2000).
     */
    private static final int MAX_KEY_SIZE = 200;
    private static final int MAX_VALUE_SIZE = 2000;

    private Logger logger = LoggerFactory.getLogger(OracleDictProvider.class);

    @Override
    public final void put(int categoryId, DictItem dictItem) {
        try (Session session = getSessionFactory().newSession()) {

            // Always inserts a new enabled row; an existing key is not updated here, so a
            // duplicate relies on the table's own constraints. The key is lower-cased and
            // trimmed, as get and delete look it up.
            session.newParameter("category_id").setValue(categoryId).then()
                    .newParameter("key").setSize(MAX_KEY_SIZE).setValue(dictItem.getKey().toLowerCase().trim()).then()
                    .newParameter("value").setSize(MAX_VALUE_SIZE).setValue(dictItem.getValue()).then()
                    .newParameter("parent_key").setSize(MAX_KEY_SIZE).setValue(dictItem.getParentKey()).then()
                    .newParameter("last_write_time").setValue(new Date()).then()
                    .update("INSERT INTO MY_DICT (\"CATEGORY_ID\", \"KEY\", \"VALUE\",\n" +
                            "\"ENABLED\", PARENT_KEY, LAST_WRITE_TIME)\n" +
                            "VALUES(#category_id#, #key#, #value#, 1, #parent_key#, #last_write_time#)");
        } catch (Exception ex) {
            // The session is already closed when this catch runs, since try-with-resources closes
            // it first.
            throw new ServiceException(ex);
        }
    }

    /**
     * A null key is bound as an empty string; the key is lower-cased but, unlike put and delete,
     * not trimmed, so surrounding spaces stop a match. The Optional from querySingle is returned
     * as is, each row mapped by toDictItem.
     */
    @Override
    public final Optional<DictItem> get(int categoryId, String key) {
        try (Session session = getSessionFactory().newSession()) {

            return session.newParameter("category_id").setValue(categoryId).then()
                    .newParameter("key").setSize(MAX_KEY_SIZE).setValue(key == null ? "" : key.toLowerCase()).then()
                    .querySingle("SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n" +
                            "WHERE CATEGORY_ID = #category_id#\n" +
                            "  AND \"ENABLED\" = 1\n" +
                            "AND \"KEY\" = #key#", OracleDictProvider::toDictItem);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Reads the row by position 0, 1 and 2, so the SELECT lists in get and getAll must keep the
     * order KEY, VALUE, PARENT_KEY.
     */
    private static DictItem toDictItem(DbRow row) {
        Validators.notNull(row, "row");
        return new DictItem(row.getString(0), row.getString(1), row.getString(2));
    }

    /**
     * Returns only enabled rows of the category, sorted by KEY in the database, so deleted items
     * drop out of the list.
     */
    @Override
    public final Collection<DictItem> getAll(int categoryId) {
        try (Session session = getSessionFactory().newSession()) {

            return session.newParameter("category_id").setValue(categoryId).then()
                    .query("SELECT  \"KEY\", \"VALUE\", \"PARENT_KEY\" FROM MY_DICT\n" +
                            "WHERE CATEGORY_ID = #category_id#\n" +
                            "  AND \"ENABLED\" = 1\n" +
                            "ORDER BY \"KEY\"", OracleDictProvider::toDictItem);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * A soft delete: the row stays in the table with ENABLED = 0, and LAST_WRITE_TIME is left as
     * it was. A null key is bound as an empty string, and the key is lower-cased and trimmed the
     * same way put stores it.
     */
    @Override
    public final void delete(int categoryId, String key) {
        try (Session session = getSessionFactory().newSession()) {
            session.newParameter("category_id").setValue(categoryId).then()
                    .newParameter("key").setSize(MAX_KEY_SIZE).setValue(key == null ? "" : key.toLowerCase().trim()).then()
                    .update("UPDATE MY_DICT SET \"ENABLED\" = 0\n" +
                            "WHERE CATEGORY_ID = #category_id#\n" +
                            "AND \"KEY\" = #key#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Takes the maximum over every row of the category, disabled ones included. When querySingle
     * gives no date, DateTimeUtils.minValue() is returned instead of null.
     */
    @Override
    public final Date getLastWriteTime(int categoryId) {
        try (Session session = getSessionFactory().newSession()) {

            return session.newParameter("category_id").setValue(categoryId).then()
                    .querySingle("SELECT MAX(LAST_WRITE_TIME) FROM MY_DICT\n" +
                            "WHERE CATEGORY_ID = #category_id#\n", Mapper::toDate)
                    .orElse(DateTimeUtils.minValue());
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }
}
