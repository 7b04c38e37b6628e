package com.zenvevia.amp.lib.sn.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.android.Facebook;

/**
 * Gives the legacy Facebook object the access token that the Session API keeps in its shared
 * preferences cache, so a user who logged in on the profile screen stays logged in.
 */
public class SessionStore {

	/**
	 * Returns whether the restored token is valid. With nothing cached the object is left as it is.
	 */
	public static boolean restore(Facebook session, Context context) {
		Bundle cached = new SharedPreferencesTokenCachingStrategy(context).load();
		if (TokenCachingStrategy.hasTokenInformation(cached)) {
			session.setTokenFromCache(TokenCachingStrategy.getToken(cached),
					TokenCachingStrategy.getExpirationMilliseconds(cached),
					TokenCachingStrategy.getLastRefreshMilliseconds(cached));
		}
		return session.isSessionValid();
	}
}
