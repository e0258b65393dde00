/*
 * Bridges an MQTT chat room to the screen's scripts. initialize configures the client from
 * marketJson, resume opens a connection whose listener subscribes to the room topic once
 * connected, and update switches the room, subscribing at once if already connected. Each incoming
 * publish is handed to the main thread, where onMessage runs the configured read or message script
 * for senders other than this user. pause and destory close the connection, and created separately
 * resizes the chat_list view while the soft keyboard is shown.
 */
package kr.co.ralnodor.devil.market.chat;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.RepeatRuleRecyclerViewAdapter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilChat extends MarketComponent {

    final int QOS = 0;
    /**
     * Topic that is subscribed to; only update sets it, and only when a new non-empty id arrives.
     */
    String chat_room_id;
    /**
     * Own sender id; messages whose sender part equals it run no script. Every update overwrites
     * it, with null too.
     */
    String chat_room_me;
    /**
     * Current connection, or null when there is none; disconnect and onDisconnected clear it so
     * connectMqtt builds a new one.
     */
    CallbackConnection connection;
    MQTT mqtt = new MQTT();
    /**
     * State for the keyboard layout listener: keyboardUp is the previous shown state, oheight and
     * originalMatchParent hold chat_list's height and flag to restore, and footerDown and footerUp
     * are visible-frame bottoms, where -1 means not seen yet.
     */
    boolean keyboardUp = false;
    int oheight = -1;
    boolean originalMatchParent = false;
    int footerDown = -1;
    int footerUp = -1;

    public DevilChat(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);

    }

    @Override
    public void initialize() {
        super.initialize();

        String mqtt_uri = marketJson.optString("mqtt_uri");
        try {
            Uri.parse(mqtt_uri);
            if(mqtt_uri.startsWith("mqtt+ssl://")) {
                mqtt_uri = mqtt_uri.replace("mqtt+ssl://", "ssl://");
            }
            mqtt.setHost(mqtt_uri);
            // Credentials are set only when a non-empty username is given; the password then comes
            // from optString, which gives an empty string if the key is absent.
            if(marketJson.has("username") && !"".equals(marketJson.optString("username"))) {
                mqtt.setUserName(marketJson.optString("username"));
                mqtt.setPassword(marketJson.optString("password"));
            }

        }catch(Exception error) {
            DevilExceptionHandler.handle(error);
        }
    }
    /**
     * Returns at once without a connection, so repeated calls from pause, destory or a failed
     * subscribe have no effect.
     */
    public void disconnect() {
        if(connection == null) {
            return;
        }
        // Disconnect is issued from the connection's own dispatch queue. The field is cleared at
        // once, so a resume before that runs builds a new connection.
        final CallbackConnection closing = connection;
        connection = null;
        closing.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {

                closing.disconnect(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        long endTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        long endTime = System.currentTimeMillis();
                    }
                });
            }
        });
    }

    @Override
    public void created() {
        super.created();
        // Shrinks the chat list while the soft keyboard is shown and restores it when hidden
         JevilInstance.getCurrentInstance().getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                View footer = ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).findViewById(R.id.footer);
                Rect r = new Rect();
                footer.getWindowVisibleDisplayFrame(r);
                // The first visible-frame bottom seen is taken as the keyboard-hidden position.
                // Any different bottom after it is taken as the keyboard-shown position, so a
                // keyboard of another height counts as shown too.
                if(footerDown == -1) {
                    footerDown = r.bottom;
                }else if(footerDown != r.bottom) {
                    footerUp = r.bottom;
                }

                WildCardFrameLayout view = ((WildCardFrameLayout)meta.getView("chat_list"));
                final RecyclerView listView = meta.getListView("chat_list");
                final RepeatRuleRecyclerViewAdapter adapter = (RepeatRuleRecyclerViewAdapter)listView.getAdapter();

                // The keyboard counts as shown whenever the bottom differs from the hidden one.
                boolean isShow = (footerDown != r.bottom);

                // On the hidden-to-shown edge the current height and flag are saved and the height
                // is cut by the keyboard's height; for example footerDown 1920 and footerUp 1200
                // shrink a 1500 px list to 780. The list then scrolls to its last item so the
                // newest message stays in view.
                if(!keyboardUp && isShow) {
                    oheight = view.getHeight();
                    originalMatchParent = view.match_parent;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    params.height = view.getHeight() - (footerDown - footerUp);
                    view.match_parent = false;
                    view.requestLayout();
                    listView.scrollToPosition(adapter.getItemCount() - 1);
                }else if(keyboardUp && !isShow) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    params.height = oheight;
                    view.match_parent = originalMatchParent;
                    oheight = -1;
                    view.requestLayout();
                }

                keyboardUp = isShow;
            }
        });
    }

    @Override
    public void pause() {
        super.pause();
        // Leaving the screen drops the connection; resume opens a new one.
        this.disconnect();
    }
    /**
     * Needs connection to be set; a null connection throws here and is only printed. A failed
     * subscription disconnects, which leaves reconnecting to the next resume.
     */
    public void subscribe() {
        try {
            Topic[] topics = {new Topic(chat_room_id, QoS.AT_LEAST_ONCE)};
            connection.subscribe(topics,new Callback<byte[]>() {
                @Override
                public void onSuccess(byte[] qos) {
                    long endTime = System.currentTimeMillis();
                }

                @Override
                public void onFailure(Throwable value) {
                    disconnect();
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a connection exists and its transport reports connected, so a connection
     * still being opened counts as not connected.
     */
    public boolean isConnected() {
        return connection != null && connection.transport() != null && connection.transport().isConnected();
    }
    @Override
    public void update(Context context, NativeObject correspondData) {
        super.update(context, correspondData);
        String newChatRoomId = JevilUtil.getString(correspondData, "chat_room_id");
        this.chat_room_me = JevilUtil.getString(correspondData, "chat_room_me");

        // A null, empty or unchanged id leaves the room as it is. When not yet connected,
        // onConnected subscribes to the new id after the next connect.
        if(newChatRoomId != null && !newChatRoomId.isEmpty() && !newChatRoomId.equals(this.chat_room_id)) {
            this.chat_room_id = newChatRoomId;
            if(isConnected()) {
                subscribe();
            }
        }
    }

    @Override
    public void resume() {
        super.resume();
        try {
            // Exceptions from building the connection are printed rather than passed to the
            // lifecycle caller.
            connectMqtt();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void connectMqtt() throws Exception{


        // A connection that is already connected is kept; otherwise a new one replaces the field.
        if(connection != null && isConnected()) {
            return;
        }

        connection = mqtt.callbackConnection();
        // Captured so the listener callbacks can tell whether they still belong to the current
        // connection.
        final CallbackConnection opened = connection;
        connection.listener(new Listener() {
            @Override
            public void onConnected() {
                // Subscribing on every connect also restores the room after a reconnect.
                if(chat_room_id != null && !chat_room_id.isEmpty()) {
                   subscribe();
                }
            }

            @Override
            public void onDisconnected() {
                // Clearing the field lets the next connectMqtt build a fresh connection; a newer
                // connection is kept.
                if (connection == opened) connection = null;
            }

            @Override
            public void onPublish(UTF8Buffer topic, Buffer payload, Runnable onComplete) {
                try {
                    // The listener runs off the main thread, so the payload is read here and the
                    // scripts are posted to the main looper, where UI work must happen.
                    String message = payload.toString();

                    // A leading ascii: marker is removed, so "ascii: /chat/u1" becomes "/chat/u1".
                    if(message.startsWith("ascii: ")) {
                        message = message.replace("ascii: ", "");
                    }

                    String ftopic = topic.toString();
                    String fmessage = message;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onMessage(ftopic, fmessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even when reading the payload failed, so the client is told the message was
                // handled.
                onComplete.run();
            }

            @Override
            public void onFailure(Throwable value) {
                Jevil.toast("채팅 서버 접속에 실패하였습니다");
            }
        });
        connection.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                long endTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure(Throwable value) {

            }
        });
    }


    @Override
    public void destory() {
        super.destory();
        try {
            // Only a connected transport is disconnected; any exception from the check is printed.
            if(connection != null && connection.transport().isConnected()) {
                disconnect();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void onMessage(String topic, String message) throws Exception{
        // The /chat/read prefix is tested first because it also starts with /chat. Splitting on
        // slash leaves an empty first part, so "/chat/read/u7" gives u7 at index 3 and "/chat/u7"
        // gives u7 at index 2; a shorter message throws, and the posting runnable prints it.
        if(message.startsWith("/chat/read")) {
            String script = marketJson.optString("read");
            String senderId = message.split("/")[3];
            if(!senderId.equals(chat_room_me)) {
                // Runs marketJson's read script against the component's current data; its
                // completion result is ignored.
                meta.jevil.code(JevilInstance.getCurrentInstance().getActivity(), script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean error, String errorMessage) {}
                });
            }
        }else if(message.startsWith("/chat")) {

            String script = marketJson.optString("message");
            String senderId = message.split("/")[2];

            if(!senderId.equals(chat_room_me)) {

                // Runs the message script the same way, ignoring the result.
                meta.jevil.code(JevilInstance.getCurrentInstance().getActivity(), script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean error, String errorMessage) {

                    }
                });
            }
        }

    }

}
