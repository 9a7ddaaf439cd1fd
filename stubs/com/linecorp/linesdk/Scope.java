/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.Scope (the LINE SDK is not on Maven Central):
 * a LINE Login permission, named by its code.
 */
package com.linecorp.linesdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");
    public static final Scope OPENID_CONNECT = new Scope("openid");
    public static final Scope OC_EMAIL = new Scope("email");
    private static final List<Scope> ALL = Arrays.asList(PROFILE, OPENID_CONNECT, OC_EMAIL);

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    /** The scopes of the codes, in order; an unknown code throws IllegalArgumentException. */
    public static List<Scope> convertToScopeList(List<String> codes) {
        List<Scope> scopes = new ArrayList<>();
        for (String code : codes) {
            Scope found = null;
            for (Scope scope : ALL) {
                if (scope.code.equals(code)) {
                    found = scope;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("unknown LINE scope : '" + code + "'");
            }
            scopes.add(found);
        }
        return scopes;
    }

    @Override
    public String toString() {
        return code;
    }
}
