package au.galrevan.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** The league stand-in (stubs/league-server.js), started for one test on the port of pokeone.api. */
final class League implements AutoCloseable {

  private final Process process;
  /** The stand-in's log: one "usage <player> <device> <week> <seconds>" line per recorded post. */
  final List<String> log = new CopyOnWriteArrayList<>();

  League() throws Exception {
    process = new ProcessBuilder("node", "stubs/league-server.js",
        String.valueOf(new URL(PokeStore.API).getPort())).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(
        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    String first = out.readLine();
    if (first == null || !first.startsWith("league stand-in on")) {
      throw new IllegalStateException("stand-in did not start: " + first);
    }
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null; ) log.add(line);
      } catch (Exception ignored) {
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  JSONObject state() throws Exception {
    return PokeStore.http("GET", PokeStore.API + "?state=1", null, 5000);
  }

  /** Another device of the player reports its seconds for this week. */
  JSONObject otherDevice(String who, String pin, long seconds) throws Exception {
    return PokeStore.http("POST", PokeStore.API, new JSONObject().put("action", "usage")
        .put("who", who).put("pin", pin).put("device_id", "other-device")
        .put("week_id", state().getJSONObject("week").getString("id"))
        .put("seconds", seconds), 5000);
  }

  @Override
  public void close() throws Exception {
    process.destroy();
    process.waitFor();
  }
}
