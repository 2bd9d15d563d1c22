package com.ixravio.careaware.sso.receive;

import com.ixravio.careaware.sso.common.SSOAuth;

/**
 * Told by {@link SSOAuthManager} when a sibling app's sign-in is obtained, changed or removed.
 */
public interface SSOUpdate {

    /**
     * @param ssoAuth the sibling's sign-in, or null when it has none.
     */
    void onUserUpdate(SSOAuth ssoAuth);
}
