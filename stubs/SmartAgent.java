/*
 * STAND-IN for the smart agent, the outside directory daemon that ORBs find over UDP and keep a TCP link
 * to. It is not that daemon: it speaks only the messages of com.mivotro.vbroker.ds (Util's requests 6 and
 * 12, DSUser's triggers) in the framing of ds.OStream, written here on its own so it runs standalone:
 *
 *   java stubs/SmartAgent.java <port> [<repId> <name> <host> <port>]...
 *
 * (port 0 picks a free one; the first line printed names it). UDP and TCP share the port. Implementations
 * register through the arguments or the console, as servers would register with a real agent:
 *   register <repId> <name> <host> <port>
 *   unregister <repId> <name>
 * Each implementation that comes or goes is reported to the links with a matching trigger name
 * (repId, repId_name, host_repId or host_repId_name, as VISTriggerHandler._makeName forms them).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmartAgent {
  static final int ADD_TRIGGER = 30, REMOVE_TRIGGER = 31, PROVIDER_UP = 32, PROVIDER_DOWN = 33;

  final String _host;
  final int _port;
  final ServerSocket _server;
  final DatagramSocket _udp;
  /* "repId name" -> {repId, name, host as registered, host address, port} */
  final Map<String, String[]> _impls = new LinkedHashMap<>();
  final List<Link> _links = new ArrayList<>();
  int _messageNumber = 0;

  public static void main(String[] args) throws Exception {
    SmartAgent agent = new SmartAgent(args.length > 0 ? Integer.parseInt(args[0]) : 14000);

    for (int i = 1; i + 3 < args.length; i += 4)
      agent.command("register " + args[i] + " " + args[i + 1] + " " + args[i + 2] + " " + args[i + 3]);
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    String line;

    while ((line = console.readLine()) != null)
      agent.command(line.trim());
    Thread.currentThread().join(); // no console: serve until killed
  }

  SmartAgent(int port) throws IOException {
    String host;

    try {
      host = InetAddress.getLocalHost().getHostAddress();
    }
    catch (IOException e) {
      host = InetAddress.getLoopbackAddress().getHostAddress();
    }
    _host = host;
    _server = new ServerSocket(port);
    _port = _server.getLocalPort();
    _udp = new DatagramSocket(_port);
    say("SmartAgent listening on " + _host + ":" + _port);
    start(this::serveUdp);
    start(this::accept);
  }

  static void start(Runnable r) {
    Thread t = new Thread(r);

    t.setDaemon(true);
    t.start();
  }

  static synchronized void say(String text) {
    System.out.println(text);
    System.out.flush();
  }

  synchronized void command(String line) {
    String[] w = line.split("\\s+");

    try {
      if (w[0].equals("register") && w.length == 5) {
        String[] impl = { w[1], w[2], w[3], InetAddress.getByName(w[3]).getHostAddress(), "" + Integer.parseInt(w[4]) };

        _impls.put(w[1] + " " + w[2], impl);
        say("registered " + w[1] + " " + w[2] + ", told " + report(PROVIDER_UP, impl));
      }
      else if (w[0].equals("unregister") && w.length >= 3 && _impls.containsKey(w[1] + " " + w[2]))
        say("unregistered " + w[1] + " " + w[2] + ", told " + report(PROVIDER_DOWN, _impls.remove(w[1] + " " + w[2])));
      else if (!line.isEmpty())
        say("? register <repId> <name> <host> <port> | unregister <repId> <name>");
    }
    catch (Exception e) {
      say("? " + e);
    }
  }

  /* the profile text: this agent's address and what is registered with it */
  synchronized String profile() {
    StringBuilder b = new StringBuilder("SmartAgent " + _host + ":" + _port + ", " + _impls.size() + " implementation(s)");

    for (String[] impl : _impls.values())
      b.append("; ").append(impl[0]).append(' ').append(impl[1]).append(' ').append(impl[2]).append(':').append(impl[4]);
    return b.toString();
  }

  static boolean matches(String trigger, String[] impl) {
    for (String h : new String[] { "", impl[2] + "_", impl[3] + "_" }) {
      if (trigger.equals(h + impl[0]) || trigger.equals(h + impl[0] + "_" + impl[1]))
        return true;
    }
    return false;
  }

  /* tells every matching trigger of every link; returns how many messages went out */
  int report(int type, String[] impl) {
    int told = 0;

    for (Link link : new ArrayList<>(_links)) {
      for (String trigger : link.triggers()) {
        if (!matches(trigger, impl))
          continue;
        Out o = new Out();

        o.resource("DSAMessage");
        o.write_int(type);
        o.write_int(++_messageNumber);
        o.write_int(1);
        o.resource("DSProvider");
        writeName(o, impl[0], impl[1], impl[3], Integer.parseInt(impl[4]));
        o.write_int(0); // not activable
        writeName(o, trigger, "", null, 0);
        if (link.send(o.done()))
          told++;
      }
    }
    return told;
  }

  static void writeName(Out o, String text, String instance, String host, int port) {
    o.resource("DSName");
    o.write_String(text);
    o.write_String(instance);
    if (host == null)
      o.resource(null);
    else {
      o.resource("DSAddr");
      o.write_String(host);
      o.write_int(port);
    }
    o.write_int(0); // agent id
  }

  void serveUdp() {
    while (true) {
      try {
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);

        _udp.receive(packet);
        In in = new In(Arrays.copyOfRange(packet.getData(), 4, packet.getLength()));

        if (!"DSAMessage".equals(in.resource()))
          continue;
        int type = in.read_int(), number = in.read_int();
        Out o = new Out();

        o.resource("DSAReply");
        o.write_int(number);
        if (type == 6) {
          o.write_int(5);
          o.write_int(1);
          o.resource("DSAddr");
          o.write_String(_host);
          o.write_int(_port);
        }
        else if (type == 12) {
          o.write_int(10);
          o.write_int(1);
          writeName(o, profile(), "", null, 0);
        }
        else
          continue;
        byte[] data = o.done();

        _udp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
      }
      catch (Exception e) {
        say("udp: " + e);
      }
    }
  }

  void accept() {
    while (true) {
      try {
        Link link = new Link(_server.accept());

        synchronized (this) {
          _links.add(link);
        }
        start(link);
      }
      catch (IOException e) {
        say("tcp: " + e);
      }
    }
  }

  /* one DSUser's link: the trigger names it watches */
  class Link implements Runnable {
    final Socket _socket;
    final Set<String> _triggers = new HashSet<>();

    Link(Socket socket) {
      _socket = socket;
    }

    synchronized List<String> triggers() {
      return new ArrayList<>(_triggers);
    }

    synchronized boolean send(byte[] data) {
      try {
        _socket.getOutputStream().write(data);
        return true;
      }
      catch (IOException e) {
        return false;
      }
    }

    public void run() {
      try {
        DataInputStream din = new DataInputStream(_socket.getInputStream());

        while (true) {
          byte[] data = new byte[din.readInt() - 4];

          din.readFully(data);
          In in = new In(data);

          if (!"DSAMessage".equals(in.resource()))
            continue;
          int type = in.read_int();

          in.read_int();
          in.read_int();
          if (!"DSName".equals(in.resource()))
            continue;
          String name = in.read_String();

          synchronized (this) {
            if (type == ADD_TRIGGER)
              _triggers.add(name);
            else if (type == REMOVE_TRIGGER)
              _triggers.remove(name);
            else
              continue;
          }
          say((type == ADD_TRIGGER ? "trigger " : "untrigger ") + name);
        }
      }
      catch (IOException e) {
        // link closed
      }
      synchronized (SmartAgent.this) {
        _links.remove(this);
      }
    }
  }

  /* ds.OStream's framing: length header, 4-byte ints and chars, strings padded to 4 with at least one zero */
  static class Out {
    final ByteArrayOutputStream _b = new ByteArrayOutputStream();

    Out() {
      write_int(0);
    }

    void write_int(int v) {
      _b.write(v >> 24);
      _b.write(v >> 16);
      _b.write(v >> 8);
      _b.write(v);
    }

    void write_String(String text) {
      int aligned = text.length() + 4 - (text.length() & 3);

      write_int(aligned);
      _b.write(Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), aligned), 0, aligned);
    }

    void resource(String className) {
      write_int(':' << 24);
      write_String(className == null ? "::" : className);
    }

    byte[] done() {
      byte[] data = _b.toByteArray();

      for (int k = 0; k < 4; k++)
        data[k] = (byte) (data.length >> (24 - 8 * k));
      return data;
    }
  }

  /* reads a message body, after its length header */
  static class In {
    final byte[] _d;
    int _p;

    In(byte[] d) {
      _d = d;
    }

    int read_int() {
      int v = ((_d[_p] & 0xFF) << 24) | ((_d[_p + 1] & 0xFF) << 16) | ((_d[_p + 2] & 0xFF) << 8) | (_d[_p + 3] & 0xFF);

      _p += 4;
      return v;
    }

    String read_String() {
      int n = read_int(), end = _p;

      while (end < _p + n && _d[end] != 0)
        end++;
      String text = new String(_d, _p, end - _p, StandardCharsets.ISO_8859_1);

      _p += n;
      return text;
    }

    String resource() {
      if ((read_int() >>> 24) != ':')
        return null;
      String name = read_String();

      return name.equals("::") ? null : name;
    }
  }
}
