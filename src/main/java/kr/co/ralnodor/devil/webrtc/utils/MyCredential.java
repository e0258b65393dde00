/*
 * Wraps an access-key id and secret key into AWS BasicAWSCredentials, building a new object on
 * each call.
 */
package kr.co.ralnodor.devil.webrtc.utils;

import com.amazonaws.auth.BasicAWSCredentials;

public class MyCredential {
    public static BasicAWSCredentials getCredentials(String id, String key) {
        return new BasicAWSCredentials(id, key);
    }

}
