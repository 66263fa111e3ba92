package com.solvoria.android.sdk.common;

import java.util.Arrays;
import java.util.List;

/**
 * The sign-in servers, their cookie domains and pages. The URLs and domains come from
 * solvoria.properties.
 */
public final class Constants {

    private Constants() {
    }

    /** The sign-in (authorize) server, ending "/". */
    public static final String DAUTH_SERVER_URL = Config.get("DAUTH_SERVER_URL");
    public static final String DAUTH_SERVER_DOMAIN = Config.get("DAUTH_SERVER_DOMAIN");
    /** The sign-in server's web front end, ending "/". */
    public static final String FRONTEND_SERVER_URL = Config.get("FRONTEND_SERVER_URL");
    /** The single-sign-on server, ending "/". */
    public static final String DSSO_SERVER_URL = Config.get("DSSO_SERVER_URL");
    public static final String DSSO_DOMAIN = Config.get("DSSO_DOMAIN");
    public static final String DSSO_CLIENT_ID = Config.get("DSSO_CLIENT_ID");
    public static final String OAUTH_SERVER_URL = Config.get("OAUTH_SERVER_URL");
    /** The graph API (graph/me), ending "/". */
    public static final String GRAPH_SERVER_URL = Config.get("GRAPH_SERVER_URL");
    public static final String MELVOZA_REGISTER_URL = Config.get("MELVOZA_REGISTER_URL");
    public static final String MELVOZA_REGISTER_COMPLETE_URL = Config.get("MELVOZA_REGISTER_COMPLETE_URL");
    public static final String MELVOZA_ACCOUNTS_REGISTER_URL = Config.get("MELVOZA_ACCOUNTS_REGISTER_URL");
    public static final String MELVOZA_ACCOUNTS_REGISTER_COMPLETE_URL = Config.get("MELVOZA_ACCOUNTS_REGISTER_COMPLETE_URL");
    /** The host that the accounts registration returns to the app on. */
    public static final String MELVOZA_ACCOUNTS_DOMAIN = Config.get("MELVOZA_ACCOUNTS_DOMAIN");
    public static final String MELVOZA_DOMAIN = Config.get("MELVOZA_DOMAIN");
    public static final String USER_MELVOZA_DOMAIN = Config.get("USER_MELVOZA_DOMAIN");
    public static final String PASSWORD_RESET_LINK_SENDER_URL = Config.get("PASSWORD_RESET_LINK_SENDER_URL");
    /** Domains whose "P" cookie survives a logout. */
    public static final List<String> P_COOKIE_DOMAIN_LIST = Arrays.asList(Config.get("P_COOKIE_DOMAINS").split("\\s*,\\s*"));

    /** The sign-in server's session cookie, kept as the SSO ticket. */
    public static final String TICKET_COOKIE_NAME = "ticket";
}
