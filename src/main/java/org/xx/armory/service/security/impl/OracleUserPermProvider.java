/*
 * Stores and queries users, user properties, roles, user-role links and role permissions in the
 * tables MY_USER, MY_USER_PROP, MY_ROLE, MY_USER_ROLE and MY_ROLE_PERM through the DbContext
 * session API. Most public methods open their own session from getSessionFactory(), bind named
 * parameters that the SQL refers to as #name#, run one or more statements, and wrap any exception
 * in ServiceException. Joined user and property rows are folded into User objects by the nested
 * UserMapper, and role rows go through mapToRole. Passwords are written and compared only as
 * hashString output, while addUser and resetPassword hand the generated plain password back to the
 * caller. Methods that replace a set of child rows (updateUser, assignRoles, assignPerms) delete
 * the old rows first and then insert the new ones in the same session.
 */
package org.xx.armory.service.security.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.Param;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.ManyToOneMapper;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.service.ServiceException;

/**
 * Oracle专用用户权限信息提供者实现.
 */
public final class OracleUserPermProvider extends AbstractUserPermProvider implements
    DbContext {

    /**
     * Used only by insertUserProps, to warn about property entries with an empty key.
     */
    private final Logger logger = LoggerFactory.getLogger(OracleUserPermProvider.class);

    /**
     * Returns true only when one user row matches the name, the hash of the given password and the
     * enabled flag at once. The EXISTS wrapped in a select from DUAL yields a single 1 or 0, and
     * orElse(0) treats an absent row as no match.
     */
    @Override
    public final boolean validateUser(@Param("userName") final String userName,
        @Param("password") final String password) {
        try (Session session = getSessionFactory().newSession()) {
            int n =
                session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .newParameter("u_password").setSize(100).setValue(hashString(password)).then()
                    .newParameter("u_enabled").setValue(true)
                    .then()
                    .querySingle("SELECT CASE WHEN EXISTS(SELECT * FROM MY_USER "
                        + "WHERE U_NAME = #u_name# AND U_PWD = #u_password# AND U_ENABLED = #u_enabled#) THEN 1 ELSE 0 END FROM DUAL",
                        Mapper::toInt).orElse(0);
            return n != 0;
        } catch (Exception ex) {
            // Every failure, including connection or SQL errors, reaches the caller as
            // ServiceException rather than as a false result.
            throw new ServiceException(ex);
        }
    }

    /**
     * The LEFT JOIN yields one row per property of the user, or one row with NVL fallbacks when it
     * has none. UserMapper merges those rows into User objects, and the ORDER BY keeps one user's
     * rows together and sorted by property key.
     */
    @Override
    public final Optional<User> loadUserByName(@Param("userName") final String userName) {
        try (Session session = getSessionFactory().newSession()) {
            List<User> users =
                session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .query("SELECT U.U_NAME, U.U_ENABLED,\n"
                        + "NVL(P_KEY, ''), NVL(P_VALUE, ''), NVL(P_TYPE, 0) FROM MY_USER U \n"
                        + "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n"
                        + "WHERE U.U_NAME = #u_name#\n"
                        + "ORDER BY U.U_NAME, UP.P_KEY", new UserMapper());
            // An empty list, meaning no user has this name, becomes an empty Optional.
            return users.stream().findFirst();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Reads columns by position as name, title, description and enabled, so every query passed to
     * it must select R_NAME, R_TITLE, R_DESCRIPTION and R_ENABLED in that order.
     */
    private Role mapToRole(final DbRow row) {
        Validators.notNull(row, "row");
        return new Role(row.getString(0), row.getString(1), row.getString(2), row.getBoolean(3));
    }

    /**
     * The Optional produced by querySingle is returned unchanged, with mapToRole building the
     * Role.
     */
    @Override
    public Optional<Role> loadRoleByName(@Param("roleName") final String roleName) {
        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setSize(100).setValue(roleName).then()
                .querySingle(
                    "SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED FROM MY_ROLE WHERE R_NAME = #r_name#",
                    this::mapToRole);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Builds the WHERE clause from the optional filters. For example, keyword "ad" with enabled
     * true gives "WHERE U.U_NAME LIKE #keyword# AND U.U_ENABLED = #u_enabled#", and a null or
     * empty keyword with a null enabled gives no WHERE at all. Both parameters are bound in every
     * case, and the session applies startRowIndex and maximumRows to the query.
     */
    @Override
    public List<User> findUsers(@Param("keyword") final String keyword,
        @Param("enabled") final Boolean enabled, @Param("startRowIndex") final int startRowIndex,
        @Param("maximumRows") final int maximumRows) {
        try (Session session = getSessionFactory().newSession()) {
            StringBuilder sql =
                new StringBuilder(
                    "SELECT U.U_NAME, U.U_ENABLED, UP.P_KEY, UP.P_VALUE, UP.P_TYPE\n FROM MY_USER U\n");
            sql.append("  LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n");

            // 拼凑查询条件
            StringBuilder sqlCriteria = new StringBuilder();
            // An empty keyword is treated like null, so it adds no name filter.
            if (keyword != null && keyword.length() != 0) {
                sqlCriteria.append("U.U_NAME LIKE #keyword#\n");
            }
            if (enabled != null) {
                // The AND separator is needed only when the keyword clause was already appended.
                if (sqlCriteria.length() != 0) {
                    sqlCriteria.append(" AND ");
                }
                sqlCriteria.append("U.U_ENABLED = #u_enabled#\n");
            }

            // 如果有查询条件才加上WHERE
            if (sqlCriteria.length() != 0) {
                // WHERE is added only when there is a criterion, so an unfiltered query stays
                // valid SQL.
                sql.append(" WHERE ");
            }
            sql.append(sqlCriteria.toString());
            sql.append("  ORDER BY U.U_NAME");
            // The keyword is bound with MatchType.CONTAINS for the LIKE comparison, and the mapped
            // result is copied into a new ArrayList.
            return new ArrayList<>(session.newParameter("keyword").setSize(100)
                .setMatch(MatchType.CONTAINS).setValue(keyword).then()
                .newParameter("u_enabled").setValue(enabled).then().setStartRowIndex(startRowIndex)
                .setMaximumRows(maximumRows).query(sql.toString(), new UserMapper()));
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Applies the same criteria as findUsers but counts MY_USER rows without joining properties,
     * and without paging. Keep its filters in step with findUsers so that totals shown next to a
     * page agree with it.
     */
    @Override
    public int findUsersCount(final String keyword, final Boolean enabled) {
        try (Session session = getSessionFactory().newSession()) {
            StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM MY_USER U\n");

            // 拼凑查询条件
            StringBuilder sqlCriteria = new StringBuilder();
            if (keyword != null && keyword.length() != 0) {
                sqlCriteria.append("U.U_NAME LIKE #keyword#\n");
            }
            if (enabled != null) {
                if (sqlCriteria.length() != 0) {
                    sqlCriteria.append(" AND ");
                }
                sqlCriteria.append("U.U_ENABLED = #u_enabled#\n");
            }

            // 如果有查询条件才加上WHERE
            if (sqlCriteria.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCriteria.toString());

            // A missing result row counts as zero.
            return session.newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS)
                .setValue(keyword).then().newParameter("u_enabled").setValue(enabled).then()
                .querySingle(sql.toString(), Mapper::toInt).orElse(0);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Has no filters and no paging. Each user's property rows are folded into one User by
     * UserMapper.
     */
    @Override
    public List<User> findAllUsers() {
        try (Session session = getSessionFactory().newSession()) {
            return session
                .query(
                    "SELECT U.U_NAME, U.U_ENABLED, UP.P_KEY, UP.P_VALUE, UP.P_TYPE FROM MY_USER U\n"
                        + "LEFT JOIN MY_USER_PROP UP ON UP.U_NAME = U.U_NAME\n" + "ORDER BY U.U_NAME",
                    new UserMapper());
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * The keyword is searched in the role name, title and description, and enabled filters on
     * R_ENABLED. For example, both filters together give "WHERE (R_NAME LIKE … OR R_DESCRIPTION
     * LIKE …) AND R_ENABLED = #r_enabled#". The rows are paged and mapped through mapToRole.
     */
    @Override
    public List<Role> findRoles(@Param("keyword") final String keyword,
        @Param("enabled") final Boolean enabled, @Param("startRowIndex") final int startRowIndex,
        @Param("maximumRows") final int maximumRows) {
        try (Session session = getSessionFactory().newSession()) {
            StringBuilder sql =
                new StringBuilder(
                    "SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED FROM MY_ROLE\n");

            // 拼凑查询条件
            StringBuilder sqlCriteria = new StringBuilder();
            if (keyword != null && keyword.length() != 0) {
                // The parentheses are required because AND binds tighter than OR. Without them, an
                // added enabled filter would apply only to the description match.
                sqlCriteria
                    .append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCriteria.length() != 0) {
                    sqlCriteria.append(" AND ");
                }
                sqlCriteria.append("R_ENABLED = #r_enabled#\n");
            }

            // 如果有查询条件才加上WHERE
            if (sqlCriteria.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCriteria.toString());
            sql.append("  ORDER BY R_NAME");

            return session.newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS)
                .setValue(keyword).then().newParameter("r_enabled").setValue(enabled).then()
                .setStartRowIndex(startRowIndex).setMaximumRows(maximumRows)
                .query(sql.toString(), this::mapToRole);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Mirrors the criteria of findRoles, without paging, so its count matches the full unpaged
     * result of that query.
     */
    @Override
    public int findRolesCount(final String keyword, final Boolean enabled) {
        try (Session session = getSessionFactory().newSession()) {
            StringBuilder sql =
                new StringBuilder("SELECT COUNT(R_NAME) FROM MY_ROLE\n");

            // 拼凑查询条件
            StringBuilder sqlCriteria = new StringBuilder();
            if (keyword != null && keyword.length() != 0) {
                sqlCriteria
                    .append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCriteria.length() != 0) {
                    sqlCriteria.append(" AND ");
                }
                sqlCriteria.append("R_ENABLED = #r_enabled#\n");
            }

            // 如果有查询条件才加上WHERE
            if (sqlCriteria.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCriteria.toString());

            return session.newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS)
                .setValue(keyword).then().newParameter("r_enabled").setValue(enabled).then()
                .querySingle(sql.toString(), Mapper::toInt).orElse(0);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Reads only the link table. It does not check whether the named roles exist or are enabled,
     * and the names come back sorted.
     */
    @Override
    public List<String> findRolesByUser(@Param("userName") final String userName) {
        try (Session session = getSessionFactory().newSession()) {
            return session
                .newParameter("u_name").setSize(100).setValue(userName).then()
                .query("SELECT R_NAME FROM MY_USER_ROLE WHERE U_NAME = #u_name# ORDER BY R_NAME",
                    Mapper::toStr);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Reads only the link table and returns the user names sorted. Users that are disabled are
     * included.
     */
    @Override
    public List<String> findUsersByRole(@Param("roleName") final String roleName) {
        try (Session session = getSessionFactory().newSession()) {
            return session
                .newParameter("r_name").setSize(100).setValue(roleName).then()
                .query("SELECT U_NAME FROM MY_USER_ROLE WHERE R_NAME = #r_name# ORDER BY U_NAME",
                    Mapper::toStr);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * The query has no ORDER BY, so callers must not rely on the order of the permission ids.
     */
    @Override
    public List<Long> findPermsByRole(@Param("roleName") final String roleName) {
        try (Session session = getSessionFactory().newSession()) {
            return session
                .newParameter("r_name").setSize(100).setValue(roleName).then()
                .query("SELECT PERM_ID FROM MY_ROLE_PERM WHERE R_NAME = #r_name#", Mapper::toLong);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Checks only for a link row. It ignores whether the user or the role is enabled, unlike
     * isPermitted.
     */
    @Override
    public boolean isUserInRole(@Param("userName") final String userName,
        @Param("roleName") final String roleName) {
        try (Session session = getSessionFactory().newSession()) {
            int n = session
                .newParameter("u_name")
                .setSize(100)
                .setValue(userName)
                .then()
                .newParameter("r_name")
                .setSize(100)
                .setValue(roleName)
                .then()
                .querySingle(
                    "SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER_ROLE "
                        + "WHERE U_NAME = #u_name# AND R_NAME = #r_name#) THEN 1 ELSE 0 END FROM DUAL",
                    Mapper::toInt).orElse(0);
            return n != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns true when the user reaches at least one of the listed permissions through any
     * enabled role linked to it; one match is enough, not all of them. The ids are joined into a
     * comma list, so {3, 7} becomes "3,7" and fills the IN list.
     */
    @Override
    public boolean isPermitted(@Param("userName") final String userName,
        @Param("permissions") final int[] permissions) {
        // A null or empty permission array grants access without touching the database.
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        try (Session session = getSessionFactory().newSession()) {
            int result =
                session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .newParameter("perms").setValue(StringUtils.join(permissions, ',')).then()
                    .newParameter("r_enabled")
                    .setValue(true)
                    .then()
                    .querySingle("SELECT CASE WHEN EXISTS\n"
                        + "(SELECT U_NAME FROM MY_USER_ROLE UR\n"
                        + "  INNER JOIN MY_ROLE R ON R.R_NAME = UR.R_NAME"
                        + "  INNER JOIN MY_ROLE_PERM RP ON RP.R_NAME = UR.R_NAME\n"
                        + "WHERE UR.U_NAME = #u_name# AND R.R_ENABLED = #r_enabled#\n"
                        + "AND RP.PERM_ID IN ($perms$)) \nTHEN 1 ELSE 0 END FROM DUAL",
                        Mapper::toInt).orElse(0);
            return result != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Reports existence whether or not the user is enabled.
     */
    @Override
    public boolean isUserExists(@Param("userName") final String userName) {
        try (Session session = getSessionFactory().newSession()) {
            int n =
                session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .querySingle(
                        "SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER WHERE U_NAME = #u_name#) THEN 1 ELSE 0 END FROM DUAL",
                        Mapper::toInt).orElse(0);
            return n != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Reports existence whether or not the role is enabled.
     */
    @Override
    public boolean isRoleExists(@Param("roleName") final String roleName) {
        try (Session session = getSessionFactory().newSession()) {
            int n =
                session.newParameter("r_name").setSize(100).setValue(roleName).then()
                    .querySingle(
                        "SELECT CASE WHEN EXISTS(SELECT R_NAME FROM MY_ROLE WHERE R_NAME = #r_name#) THEN 1 ELSE 0 END FROM DUAL",
                        Mapper::toInt).orElse(0);
            return n != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Generates a password with newPassword(), stores only its hash together with the enabled
     * flag, then inserts the user's properties in the same session. The plain password is returned
     * so the caller can pass it on.
     */
    @Override
    public String addUser(final User user) {
        Validators.notNull(user, "user");
        String password = newPassword();
        try (Session session = getSessionFactory().newSession()) {
            int n =
                session
                    .newParameter("u_name")
                    .setSize(100)
                    .setValue(user.getName())
                    .then()
                    .newParameter("u_password")
                    .setSize(100)
                    .setValue(hashString(password))
                    .then()
                    .newParameter("u_enabled")
                    .setValue(user.isEnabled())
                    .then()
                    .update(
                        "INSERT INTO MY_USER (U_NAME, U_PWD, U_ENABLED) VALUES(#u_name#, #u_password#, #u_enabled#)");
            // Zero affected rows means the user was not added. The empty string signals that to
            // the caller, and no properties are written.
            if (n == 0) {
                return StringUtils.EMPTY;
            }
            insertUserProps(session, user);

            return password;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns the number of MY_USER rows deleted, which is 0 when no user has that name.
     */
    @Override
    public int removeUser(final String userName) {
        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("u_name").setValue(userName).setSize(100).then()
                .update("DELETE FROM MY_USER WHERE U_NAME = #u_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Writes one MY_USER_PROP row per map entry, and the caller must first clear any old rows for
     * the user. Entries with an empty key are logged and skipped. A null value is stored as an
     * empty string of string type. A Number is stored as its toString text with number type, so
     * Integer 42 becomes "42". Any other value is stored as its toString text with string type.
     */
    private void insertUserProps(final Session session, final User user) {
        Validators.notNull(session, "session");
        Validators.notNull(user, "user");

        for (Map.Entry<String, Object> entry : user.entrySet()) {
            if (StringUtils.isEmpty(entry.getKey())) {
                // The level check avoids building the message string when warnings are off.
                if (this.logger.isWarnEnabled()) {
                    this.logger.warn("empty key of " + user);
                }
                continue;
            }
            String pKey = entry.getKey();
            String pValue;
            // 0: 字符串, 1: 数字
            int pType;
            // A null value cannot be told apart from an empty string once it has been stored.
            if (entry.getValue() == null) {
                pValue = StringUtils.EMPTY;
                pType = PROP_STRING_TYPE;
            } else if (entry.getValue() instanceof Number) {
                pValue = entry.getValue().toString();
                pType = PROP_NUMBER_TYPE;
            } else {
                pValue = entry.getValue().toString();
                pType = PROP_STRING_TYPE;
            }
            session
                .newParameter("u_name")
                .setSize(100)
                .setValue(user.getName())
                .then()
                .newParameter("p_key")
                .setSize(100)
                .setValue(pKey)
                .then()
                .newParameter("p_value")
                .setSize(100)
                .setValue(pValue)
                .then()
                .newParameter("p_type")
                .setType(ParameterType.INTEGER)
                .setValue(pType)
                .then()
                .update(
                    "INSERT INTO MY_USER_PROP (U_NAME, P_KEY, P_VALUE, P_TYPE) VALUES(#u_name#, #p_key#, #p_value#, #p_type#)");
        }
    }

    /**
     * Changes only the enabled flag on MY_USER, then replaces every property row of the user. It
     * returns the count from the MY_USER update, and the property rows are deleted and reinserted
     * regardless of that count.
     */
    @Override
    public int updateUser(final User user) {
        Validators.notNull(user, "user");

        try (Session session = getSessionFactory().newSession()) {
            int n =
                session.newParameter("u_name").setValue(user.getName()).setSize(100).then()
                    .newParameter("u_enabled").setValue(user.isEnabled())
                    .then()
                    .update("UPDATE MY_USER SET U_ENABLED = #u_enabled# WHERE U_NAME = #u_name#");
            // The old rows must be deleted first, or insertUserProps would add a second row for
            // each existing key.
            session.newParameter("u_name").setValue(user.getName()).setSize(100).then()
                .update("DELETE FROM MY_USER_PROP WHERE U_NAME = #u_name#");
            insertUserProps(session, user);

            return n;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Both arguments are trimmed and null becomes an empty string, so " abc " is hashed as "abc".
     * Returns the number of user rows updated.
     */
    @Override
    public int updatePassword(final String userName, final String newPassword) {
        String _userName = StringUtils.trimToEmpty(userName);
        String _newPassword = StringUtils.trimToEmpty(newPassword);

        try (Session session = getSessionFactory().newSession()) {
            return session
                .newParameter("u_name")
                .setSize(100)
                .setValue(_userName)
                .then()
                .newParameter("u_password")
                .setSize(100)
                .setValue(hashString(_newPassword))
                .then()
                .update("UPDATE MY_USER SET U_PWD = #u_password# WHERE U_NAME = #u_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Binds name, title and description with sizes 100, 200 and 2000. Returns the number of rows
     * inserted.
     */
    @Override
    public int addRole(final Role role) {
        Validators.notNull(role, "role");

        try (Session session = getSessionFactory().newSession()) {
            return session
                .newParameter("r_name")
                .setValue(role.getName())
                .setSize(100)
                .then()
                .newParameter("r_title")
                .setValue(role.getTitle())
                .setSize(200)
                .then()
                .newParameter("r_description")
                .setValue(role.getDescription())
                .setSize(2000)
                .then()
                .newParameter("r_enabled")
                .setValue(role.isEnabled())
                .then()
                .update(
                    "INSERT INTO MY_ROLE (R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED)\nVALUES(#r_name#, #r_title#, #r_description#, #r_enabled#)");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * The name is trimmed, with null becoming an empty string, before the delete. Returns the
     * number of rows removed.
     */
    @Override
    public int removeRole(final String roleName) {
        String _roleName = StringUtils.trimToEmpty(roleName);

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setValue(_roleName).setSize(100).then()
                .update("DELETE FROM MY_ROLE WHERE R_NAME = #r_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * The role name is the key, so it cannot be changed here. Only the title, description and
     * enabled flag are overwritten, and the count of updated rows is returned.
     */
    @Override
    public int updateRole(final Role role) {
        Validators.notNull(role, "role");

        try (Session session = getSessionFactory().newSession()) {
            return session
                .newParameter("r_name")
                .setValue(role.getName())
                .setSize(100)
                .then()
                .newParameter("r_title")
                .setValue(role.getTitle())
                .setSize(200)
                .then()
                .newParameter("r_description")
                .setValue(role.getDescription())
                .setSize(2000)
                .then()
                .newParameter("r_enabled")
                .setValue(role.isEnabled())
                .then()
                .update(
                    "UPDATE MY_ROLE SET R_TITLE = #r_title#, R_DESCRIPTION = #r_description#, R_ENABLED = #r_enabled# WHERE R_NAME = #r_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Hands the new password to updatePassword, which trims and hashes it. The plain value is
     * returned only if a row was updated, and an empty string otherwise.
     */
    @Override
    public String resetPassword(final String userName) {
        String newPassword = newPassword();
        int n = updatePassword(userName, newPassword);

        return n != 0 ? newPassword : StringUtils.EMPTY;
    }

    /**
     * The user name must not be blank and is trimmed, but role names are used as given. Every
     * existing role link of the user is deleted, then each non-blank role name is inserted. For
     * example, ("bob", "admin", " ", null, "ops") deletes bob's links and returns 2.
     */
    @Override
    public int assignRoles(final String userName, final String... roleNames) {
        String _userName = Validators.notBlank(userName, "userName").trim();

        try (Session session = getSessionFactory().newSession()) {
            // 先删除以前的每户角色设置
            session.newParameter("u_name").setValue(_userName).setSize(100).then()
                .update("DELETE FROM MY_USER_ROLE WHERE U_NAME = #u_name#");
            // Counts only inserted links, never the deleted ones.
            int n = 0;

            // 如果roleNames为空则直接返回
            if (roleNames == null || roleNames.length == 0) {
                // The delete has already run, so passing no role names removes every role from the
                // user.
                return n;
            }
            for (String roleName : roleNames) {
                if (roleName == null || StringUtils.isWhitespace(roleName)) {
                    continue;
                }
                n +=
                    session
                        .newParameter("u_name")
                        .setValue(_userName)
                        .setSize(100)
                        .then()
                        .newParameter("r_name")
                        .setSize(100)
                        .setValue(roleName)
                        .then()
                        .update("INSERT INTO MY_USER_ROLE (U_NAME, R_NAME) VALUES (#u_name#, #r_name#)");
            }

            return n;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Replaces every permission of the role: the old MY_ROLE_PERM rows are deleted, then one row
     * is inserted per id. Returns the number of inserted rows, which is 0 when permissions is null
     * or empty, leaving the role with none.
     */
    @Override
    public int assignPerms(final String roleName, final long... permissions) {
        String _roleName = Validators.notBlank(roleName, "roleName").trim();

        try (Session session = getSessionFactory().newSession()) {
            // 先删除以前该角色的权限分配
            session
                .newParameter("r_name")
                .setSize(100)
                .setValue(_roleName)
                .then()
                .update(
                    "DELETE FROM MY_ROLE_PERM WHERE R_NAME = #r_name#");
            int n = 0;

            // 如果permissions为空则直接返回
            if (permissions == null || permissions.length == 0) {
                return n;
            }
            for (final long perm : permissions) {
                n +=
                    session.newParameter("r_name").setValue(_roleName).setSize(100).then()
                        .newParameter("perm").setValue(perm).then()
                        .update("INSERT INTO MY_ROLE_PERM (R_NAME, PERM_ID) VALUES (#r_name#, #perm#)");
            }

            return n;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Folds joined user and property rows into User objects. isSame decides which rows belong to
     * one user, executeOne builds the User from the name and enabled columns, and executeMany adds
     * one property per row from the key, value and type columns at positions 2 to 4.
     */
    private static class UserMapper extends ManyToOneMapper<User> {

        /*
         * (non-Javadoc)
         * 
         * @see org.xx.armory.db.ManyToOneMapper#executeOne(org.xx.armory.db.DbRow)
         */
        @Override
        public User executeOne(final DbRow row) {
            // A null property map is passed, and properties are added afterwards through put in
            // executeMany.
            return new User(row.getString(0), row.getBoolean(1), null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xx.armory.db.ManyToOneMapper#executeMany(org.xx.armory.db.DbRow, java.lang.Object)
         */
        @Override
        protected void executeMany(final DbRow row, final User user) {
            String key = row.getString(2);
            String value = row.getString(3);
            int type = row.getInteger(4);
            // Any type other than PROP_STRING_TYPE is parsed as BigDecimal. An Integer 42 stored
            // by insertUserProps as "42" therefore comes back as BigDecimal 42, not as an Integer.
            user.put(key, type == PROP_STRING_TYPE ? value : new BigDecimal(value));
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.xx.armory.db.ManyToOneMapper#isSame(java.lang.Object, java.lang.Object)
         */
        @Override
        protected boolean isSame(final User o1, final User o2) {
            // Rows whose names differ only in letter case are treated as the same user.
            return StringUtils.equalsIgnoreCase(o1.getName(), o2.getName());
        }
    }
}
