/*
 * Builds a message with two fields set and then changes the builder, so a passing test shows
 * build() gives a message unaffected by later setter calls. toJson must still write all four keys,
 * with the two unset ones as empty strings.
 */
package push;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void toJsonWritesAllFourKeys() throws Exception {
        PushMessage.PushMessageBuilder builder = PushMessage.builder().setTaskId("t1").setSeqId("s1");
        PushMessage message = builder.build();
        builder.setTaskId("changed");
        JSONObject json = new JSONObject(message.toJson());
        assertEquals(4, json.length());
        assertEquals("t1", json.getString("task_id"));
        assertEquals("s1", json.getString("seq_id"));
        assertEquals("", json.getString("push_timestamp"));
        assertEquals("", json.getString("device_id"));
    }
}
