// Stand-in for the Facebook SDK's AccessToken: the signed-in account's token, as LoginManager issues it.
package com.facebook;

public final class AccessToken {
    final String token;
    final String userId;
    final String userName;

    public AccessToken(String token, String userId, String userName) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }
}
