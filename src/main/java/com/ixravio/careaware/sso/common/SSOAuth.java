package com.ixravio.careaware.sso.common;

import java.util.Objects;

/**
 * Container class that holds SSO authentication details.
 */
public class SSOAuth {

    /**
     * All fields are final and set only here or by Gson when the file is read back.
     */
    private final String contactId;

    private final String tenantId;

    private final String userName;

    private final String millenniumUsername;

    private final String appVersion;

    /**
     * Constructor which lets a caller construct a SSOAuth object
     * @param contactId contact id for the user.
     * @param tenantId tenant id for the user.
     * @param userName user name for the user.
     * @param appVersion version of the application, used to differentiate different versions of the application
     * @param millenniumUsername millennium username used to map the user to the correct PM, can differ from the userName.
     */
    public SSOAuth(String contactId, String tenantId, String userName, String appVersion, String millenniumUsername) {
        this.contactId = contactId;
        this.tenantId = tenantId;
        this.userName = userName;
        this.millenniumUsername = millenniumUsername;
        this.appVersion = appVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SSOAuth ssoAuth = (SSOAuth) o;

        // Equality uses only contactId, tenantId and userName. A change only in appVersion or
        // millenniumUsername compares equal, so SSOAuthManager.rescan does not report it.
        if (!contactId.equals(ssoAuth.contactId))
            return false;
        if (!tenantId.equals(ssoAuth.tenantId))
            return false;
        return userName.equals(ssoAuth.userName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects keep equal hashes.
        return Objects.hash(contactId, tenantId, userName);
    }

    /**
     * @return version of the application, used to differentiate different versions of the application
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * @return contact id for the user.
     */
    public String getContactId() {
        return contactId;
    }

    /**
     * @return millennium username used to map the user to the correct PM, can differ from the userName.
     */
    public String getMillenniumUsername() {
        return millenniumUsername;
    }

    /**
     * @return tenant id for the user.
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * @return user name for the user.
     */
    public String getUserName() {
        return userName;
    }
}
