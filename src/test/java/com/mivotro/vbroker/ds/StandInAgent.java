/*
 * Starts the agent script with port 0 in a child JVM and merges its stdout and stderr. It then
 * waits for the line that reports where the agent listens. Tests type console commands and wait
 * for answers that start with a given prefix.
 */
package com.mivotro.vbroker.ds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the stand-in agent stubs/SmartAgent.java as a child process on a free port and talks to its console.
 */
class StandInAgent {
  final Process _process;
  final BufferedReader _out;
  final PrintWriter _in;
  final int port;
  final List<String> _lines = new ArrayList<String>();

  StandInAgent() throws IOException {
    _process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmartAgent.java", "0")
        .redirectErrorStream(true).start();
    _out = new BufferedReader(new InputStreamReader(_process.getInputStream()));
    _in = new PrintWriter(_process.getOutputStream(), true);
    String first = await("SmartAgent listening on ");
    // The port is whatever follows the last colon of that line.
    port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
  }

  String command(String line, String answer) throws IOException {
    _in.println(line);
    return await(answer);
  }

  /** the first console line not yet awaited that starts with prefix */
  String await(String prefix) throws IOException {
    // Lines read while waiting for another prefix are kept in _lines, so a line that arrived early
    // is still found by a later await. A matched line is removed so it is consumed only once.
    for (Iterator<String> i = _lines.iterator(); i.hasNext();) {
      String line = i.next();
      if (line.startsWith(prefix)) {
        i.remove();
        return line;
      }
    }
    // Unmatched new lines are saved by the loop's update step; a match returns before that step
    // runs.
    for (String line; (line = _out.readLine()) != null; _lines.add(line)) {
      if (line.startsWith(prefix))
        return line;
    }
    throw new AssertionError("agent ended before " + prefix);
  }

  void stop() throws InterruptedException {
    _process.destroy();
    _process.waitFor();
  }
}
