/*
 * Holds the client version and app name plus the query-parameter names for a channel ARN and
 * client id.
 */
package kr.co.ralnodor.devil.webrtc.utils;

public class Constants {
    public static final String VERSION = "1.0.0";
    public static final String APP_NAME = "aws-kvs-webrtc-android-client";
    public static final String CHANNEL_ARN_QUERY_PARAM = "X-Amz-ChannelARN";
    public static final String CLIENT_ID_QUERY_PARAM = "X-Amz-ClientId";

}
