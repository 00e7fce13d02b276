package au.galrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void mainActivityServesThePokeOnePluginThroughItsBridge() throws Exception {
    BridgeHost host = BridgeHost.launch();
    assertNotNull(host.activity.getBridge().getPlugin("PokeOne"));

    JSONObject reply = host.call("status", null);

    JSONObject status = reply.getJSONObject("data");
    assertEquals("android", status.getString("platform"));
    assertEquals(PokeStore.deviceId(host.activity), status.getString("device_id"));
  }
}
