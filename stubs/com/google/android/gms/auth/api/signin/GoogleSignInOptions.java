// Plain stand-in for Google Play services' GoogleSignInOptions (a sign-in service, not rebuilt).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    private final Set<Scope> scopes;
    private final String idTokenClientId;
    private final String serverClientId;

    private GoogleSignInOptions(Builder builder) {
        this.scopes = new LinkedHashSet<>(builder.scopes);
        this.idTokenClientId = builder.idTokenClientId;
        this.serverClientId = builder.serverClientId;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    String getIdTokenClientId() {
        return idTokenClientId;
    }

    String getServerClientId() {
        return serverClientId;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();
        private String idTokenClientId;
        private String serverClientId;

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverClientId = options.serverClientId;
        }

        private Builder requestProfile() {
            scopes.add(new Scope("profile"));
            return this;
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            scopes.add(new Scope("openid"));
            this.idTokenClientId = serverClientId;
            return this;
        }

        /**
         * forceCodeForRefreshToken is ignored here, unlike the real builder; only the server
         * client id is kept.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
