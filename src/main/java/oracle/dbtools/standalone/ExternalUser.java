/*
 * A Principal for a name supplied from outside, with no password or role data held here. validate
 * always returns false, so this user cannot log in by password. isInRole always returns false, so
 * no role-protected pattern admits it.
 */
package oracle.dbtools.standalone;

/**
 * A user that the front web server has authenticated (named over AJP) and the realm does not
 * know: no password of it is known here, and it holds no role.
 */
class ExternalUser implements User {

    ExternalUser(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean validate(char[] password) {
        return false;
    }

    @Override
    public boolean isInRole(String role) {
        return false;
    }

    private final String name;
}
