/*
 * Tests the chat component against a live MQTT broker. A second client, other, publishes to room
 * topics through the fusesource blocking API, while the k3_chat screen's status text shows which
 * of its scripts ran. The test enters room1, waits until a message is heard, then sends a self
 * message and a read notice. It then leaves for another screen, checks that the chat disconnects
 * and that a message sent meanwhile is not counted, and finally comes back and hears a message
 * again.
 */
package kr.co.ralnodor.devil.market.chat;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.market.MarketInstance;
import kr.co.ralnodor.start.Host;

/** Needs the MQTT broker on 127.0.0.1:1883 (Debian's mosquitto, started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class DevilChatTest {

    static String status(Host host) {
        return ((TextView) ((ViewGroup) host.layer("status")).getChildAt(0)).getText().toString().replace("\u200B", "");
    }

    /** Sends a message of another to the room until the screen runs its message script (it may not be in the room yet). */
    static void sendUntilHeard(Host host, BlockingConnection other, String room) throws Exception {
        // Ten seconds of wall time bound all rounds; the failure message carries the status
        // reached.
        long end = System.currentTimeMillis() + 10_000;
        while (!status(host).startsWith("messages")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not heard: " + status(host));
            // Each round publishes again, then pumps the host up to 100 times 10 ms apart, about a
            // second, before the next try.
            other.publish(room, "/chat/other".getBytes(), QoS.AT_LEAST_ONCE, false);
            for (int i = 0; i < 100 && !status(host).startsWith("messages"); i++) {
                Thread.sleep(10);
                host.pump();
            }
        }
    }

    @Test
    public void messagesOfOthersInTheRoomRunTheScriptsUntilTheScreenPauses() throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost("tcp://127.0.0.1:1883");
        BlockingConnection other = mqtt.blockingConnection();
        other.connect();

        Host host = new Host();
        DevilActivity screen = (DevilActivity) host.launch(new File("src/test/resources/projects"), "k3_chat");
        WildCardFrameLayout chatLayer = (WildCardFrameLayout) host.layer("chat");
        // The component object is found through the market instance from the screen's meta and the
        // chat layer, so the test can later ask whether it is connected.
        DevilChat chat = (DevilChat) MarketInstance.getInstance().findMarketComponent((WildCardMeta) screen.mainWc.getTag(R.id.wcMeta), chatLayer);
        host.layer("enter").performClick();
        host.pump();
        assertEquals("in room1", status(host));

        sendUntilHeard(host, other, "room1");
        assertEquals("messages 1", status(host));
        // A self message and then a read notice from other lead the screen to show read after 1,
        // the message count seen so far.
        other.publish("room1", "/chat/me".getBytes(), QoS.AT_LEAST_ONCE, false);
        other.publish("room1", "/chat/read/other".getBytes(), QoS.AT_LEAST_ONCE, false);
        host.idleUntil(() -> status(host).startsWith("read"));
        assertEquals("read after 1", status(host));

        host.layer("away").performClick();
        // Waits until the screen has changed and the component has dropped its connection; the
        // message published right after is sent while this screen is away.
        host.idleUntil(() -> host.current() != screen && !chat.isConnected());
        other.publish("room1", "/chat/other".getBytes(), QoS.AT_LEAST_ONCE, false);
        // another screen, its broker out of reach: entering a room there still shows
        host.layer("enter").performClick();
        host.pump();
        assertEquals("in room2", status(host));

        host.layer("back").performClick();
        host.idleUntil(() -> host.current() == screen);
        // Back on the first screen, the status is unchanged, so the message sent while away was
        // not counted; the next one heard raises the count to 2.
        assertEquals("read after 1", status(host));
        sendUntilHeard(host, other, "room1");
        assertEquals("messages 2", status(host));
        other.disconnect();
    }
}
