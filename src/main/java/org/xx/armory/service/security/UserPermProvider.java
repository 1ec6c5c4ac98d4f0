package org.xx.armory.service.security;

import java.util.List;
import java.util.Optional;

import org.xx.armory.security.Role;
import org.xx.armory.security.User;

/**
 * Defines a provider to access users and roles.
 *
 */
public interface UserPermProvider {

    /**
     * Validates user name and password.
     *
     * @param userName user name.
     * @param password password.
     *
     * @return true - user is valid, false - user is invalid.
     */
    boolean validateUser(String userName, String password);

    /**
     * Loads user with specified user name.
     *
     * @param userName user name.
     *
     * @return {@link User} instance or empty if user not found.
     */
    Optional<User> loadUserByName(String userName);

    /**
     * Loads role specified role name.
     *
     * @param roleName role name.
     * @return {@link Role} instance or empty if role not found.
     */
    Optional<Role> loadRoleByName(String roleName);

    /**
     * Finds matched users.
     *
     * @param filter user name or property filter.
     * @param startIndex start index of feedback data.
     * @param fetchSize fetch size of feedback data.
     *
     * @return list of user instance.
     */
    List<User> findUsers(String filter, Boolean enabled, int startIndex, int fetchSize);

    /**
     * Finds matched users count.
     *
     * @param filter user name or property filter.
     *
     * @return count of matched users.
     */
    int findUsersCount(String filter, Boolean enabled);

    /**
     * Finds all users.
     *
     * @return list of user instance.
     */
    List<User> findAllUsers();

    /**
     * Finds matched roles.
     *
     * @param filter role name or property filter.
     * @param startIndex start index of feedback data.
     * @param fetchSize fetch size of feedback data.
     *
     * @return list of role instance.
     */
    List<Role> findRoles(String filter, Boolean enabled, int startIndex, int fetchSize);

    /**
     * Finds matched roles count.
     *
     * @param filter role name or property filter.
     *
     * @return count of matched roles.
     */
    int findRolesCount(String filter, Boolean enabled);

    /**
     * Returns all roles of specified user.
     *
     * @param userName user name.
     *
     * @return list of role names.
     */
    List<String> findRolesByUser(String userName);

    /**
     * Returns all users of specified role.
     *
     * @param roleName role name.
     *
     * @return list of user names.
     */
    List<String> findUsersByRole(String roleName);

    /**
     * Returns all permissions of specified role.
     *
     * @param roleName role name.
     *
     * @return list of permissions.
     */
    List<Long> findPermsByRole(String roleName);

    /**
     * Returns true if specified user in.
     *
     * @param userName user name.
     * @param roleName role name.
     *
     * @return true indicates user was added into the role.
     */
    boolean isUserInRole(String userName, String roleName);

    /**
     * Valides if user was granted all specified permission ids.
     *
     * @param userName user name.
     * @param permIds permission identifies.
     *
     * @return true if user has permission.
     */
    boolean isPermitted(String userName, int[] permIds);

    /**
     * Checks if specified user exists.
     *
     * @param userName user name.
     *
     * @return true if user exists.
     */
    boolean isUserExists(String userName);

    /**
     * Checks if specified role exists.
     *
     * @param roleName role name.
     *
     * @return true if role exists.
     */
    boolean isRoleExists(String roleName);

    /**
     * Adds a new user.
     *
     * @param user new user instance.
     *
     * @return password.
     */
    String addUser(User user);

    /**
     * Removes a user with specified user name.
     *
     * @param userName user name.
     * @return number of deletion,  0 - remove failed, 1 - remove succeed.
     */
    int removeUser(String userName);

    /**
     * Updates a user with specified user name.
     *
     * @param user new user instance.
     * @return number of updates, 0 - failed, 1 - succeed.
     */
    int updateUser(User user);

    /**
     * Updates password of a user.
     *
     * @param userName user name.
     * @param newPassword new password.
     *
     * @return number of update, 0 - update failed, 1 - update succeed.
     */
    int updatePassword(String userName, String newPassword);

    /**
     * Adds a new role.
     *
     * @param newRole new role.
     *
     * @return number of update, 0 - update failed, 1 - update succeed.
     */
    int addRole(Role newRole);

    /**
     * Removes a role with specified role name.
     *
     * @param roleName role name
     *
     * @return number of deletion, 0 - delete failed, 1 - delete succeed.
     */
    int removeRole(String roleName);

    /**
     * Updates role with specified new role instance.
     *
     * @param newRole new role instance.
     *
     * @return number of update, 0 - update failed, 1 - update succeed.
     */
    int updateRole(Role newRole);

    /**
     * Resets password of existed user with specified user name.
     *
     * @param userName user name.
     *
     * @return new password or an empty string indicates updating failed.
     */
    String resetPassword(String userName);

    /**
     * Assigns roles to user.
     *
     * @param userName user name.
     * @param roleNames array of role name.
     *
     * @return the number of assignments.
     */
    int assignRoles(String userName, String... roleNames);

    /**
     * Grants permissions to role.
     *
     * @param roleName role name.
     * @param permIds array of permission identifies.
     *
     * @return the number of assignments.
     */
    int assignPerms(String roleName, long... permIds);
}
