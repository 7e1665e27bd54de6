import java.util.Properties;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Starts an ORB with IIOP and the ws engine (port from the command line, host "localhost" unless
 * given second), connects one echo servant, prints its IOR and the ws root URI, and serves until
 * stopped.
 */
public class Server {
    static class Echo extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new String[] {"IDL:example/Echo:1.0"};
        }

        // operation "echo": returns the string it is given
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            if (!op.equals("echo"))
                throw new BAD_OPERATION(op);
            String text = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string(text);
            return out;
        }
    }

    public static void main(String[] args) {
        Properties props = new Properties();
        props.setProperty("vbroker.ws.enable", "true");
        props.setProperty("vbroker.ws.listener.port", args.length > 0 ? args[0] : "8080");
        props.setProperty("vbroker.ws.listener.host", args.length > 1 ? args[1] : "localhost");
        ORB orb = ORB.init(new String[0], props);
        Echo echo = new Echo();
        orb.connect(echo);
        System.out.println("IOR: " + orb.object_to_string(echo));
        System.out.println("ws root: " + com.borland.ws.CORBA.WSUtil._wsRoot);
        orb.run();
    }
}
