/*
 * A stand-in for the game's online relay server, which BluetoothLink mode 2 (the online game)
 * talks to. It is for trying two games against each other on one machine, not a rebuild.
 *
 *     java stubs/RelayServer.java [httpPort] [socketPort]      (defaults 8080 and 8081, 0 = any)
 *
 * Start each game JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<httpPort> (for Maven:
 * mvn -q compile exec:exec -Drelay.host=127.0.0.1 -Drelay.port=<httpPort>). Both ports are on
 * 127.0.0.1 only.
 *
 * HTTP: GET http://www.server.example/aaip.php (absolute URL, as a proxy gets it, or a plain
 * path) is answered with "127.0.0.1:<socketPort>" padded with spaces to 21 bytes.
 *
 * Socket: every frame is a two-byte little-endian length and that many bytes; the lengths 0xFFFF
 * (keep-alive) and 0xFFFE (close) have no body. A client sends a hello [1, n, room name]; two
 * clients with the same room name are paired, the first gets the role frame [1] (host), the
 * second [0]; each answers with one frame; then both get an empty start frame and every frame of
 * one is passed on to the other as it is. When one side closes or goes away the other gets
 * 0xFFFE; so does every client when this server stops.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer
{
    static final int KEEP_ALIVE = 0xFFFF;
    static final int CLOSE = 0xFFFE;
    static final byte[] EMPTY = new byte[0];

    static String socketAddress;
    static final Map<String, Client> waiting = new HashMap<>();
    static final Set<Client> clients = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception
    {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket http = new ServerSocket(httpPort, 50, local);
        ServerSocket relay = new ServerSocket(socketPort, 50, local);
        socketAddress = "127.0.0.1:" + relay.getLocalPort();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            close(http);
            close(relay);
            for(Client c : clients)
            {
                c.write(CLOSE, EMPTY);
                try
                {
                    c.socket.shutdownOutput();
                }
                catch(IOException e) { }
            }
            System.out.println("relay: stopped");
        }));
        System.out.println("relay: http on 127.0.0.1:" + http.getLocalPort()
            + " (game JVM: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + http.getLocalPort() + ")");
        System.out.println("relay: socket on " + socketAddress);
        start(() -> {
            while(true)
            {
                Socket s = http.accept();
                start(() -> answerHttp(s));
            }
        });
        // Runs until the shutdown hook closes the server socket.
        while(!relay.isClosed())
        {
            try
            {
                Client c = new Client(relay.accept());
                clients.add(c);
                start(c::serve);
            }
            catch(IOException e) { }
        }
    }

    // Reads the request head and answers GET .../aaip.php with the padded socket address.
    static void answerHttp(Socket s)
    {
        try(s)
        {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            String request = readLine(in);
            while(!readLine(in).isEmpty()) { }
            String[] parts = request.split(" ");
            String body = String.format("%-21s", socketAddress);
            String status = "200 OK";
            if(parts.length < 2 || !parts[0].equals("GET") || !parts[1].split("\\?")[0].endsWith("/aaip.php"))
            {
                status = "404 Not Found";
                body = "";
            }
            System.out.println("relay: http " + request + " -> " + status);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        catch(IOException e)
        {
            System.out.println("relay: http " + e);
        }
    }

    static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while((c = in.read()) != '\n')
        {
            if(c < 0)
                throw new IOException("request cut short");
            if(c != '\r')
                sb.append((char)c);
        }
        return sb.toString();
    }

    static final class Client
    {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        String room;
        Client partner;
        boolean replied;
        boolean closed;

        Client(Socket s) throws IOException
        {
            socket = s;
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        void serve()
        {
            try
            {
                // Hello: [1, name length, name]. The name is every byte after the first two,
                // since the client lets the length byte wrap past 255.
                byte[] hello = read();
                if(hello == null || hello.length < 2 || hello[0] != 1)
                    throw new IOException("no hello");
                room = new String(hello, 2, hello.length - 2, StandardCharsets.ISO_8859_1);
                System.out.println("relay: " + this + " hello, room \"" + room + "\"");
                Client first;
                synchronized(waiting)
                {
                    if((first = waiting.remove(room)) == null)
                        waiting.put(room, this);
                    else
                    {
                        first.partner = this;
                        partner = first;
                    }
                }
                if(first != null)
                {
                    System.out.println("relay: paired " + first + " (host) with " + this + " in \"" + room + "\"");
                    first.write(1, new byte[] { 1 });
                    write(1, new byte[] { 0 });
                }
                // The reply to the role frame. A client still waiting for a partner sends
                // nothing, so this read also sees it leave.
                if(read() == null)
                    throw new IOException("closed before its reply");
                Client p;
                boolean both;
                synchronized(waiting)
                {
                    p = partner;
                    replied = true;
                    both = p != null && p.replied;
                }
                if(p == null)
                    throw new IOException("sent a frame before it was paired");
                if(both)
                {
                    p.write(0, EMPTY);
                    write(0, EMPTY);
                    System.out.println("relay: started \"" + room + "\"");
                }
                // Relay everything, keep-alives and the close marker included.
                while(true)
                {
                    int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] body = len >= CLOSE ? EMPTY : new byte[len];
                    in.readFully(body);
                    if(len == CLOSE)
                    {
                        System.out.println("relay: " + this + " sent the close marker");
                        synchronized(this)
                        {
                            closed = true;
                        }
                    }
                    p.write(len, body);
                    if(len == CLOSE)
                        break;
                }
            }
            catch(IOException e)
            {
                System.out.println("relay: " + this + " " + e);
            }
            Client p;
            synchronized(waiting)
            {
                waiting.remove(room, this);
                p = partner;
            }
            if(p != null)
                p.write(CLOSE, EMPTY);
            write(CLOSE, EMPTY);
            // The client closes its socket once it has read the close marker.
            try
            {
                socket.setSoTimeout(10000);
                while(in.read() >= 0) { }
            }
            catch(IOException e) { }
            close(socket);
            clients.remove(this);
            System.out.println("relay: " + this + " gone");
        }

        // Reads one frame and returns its body, skipping keep-alives; null for the close marker.
        byte[] read() throws IOException
        {
            while(true)
            {
                int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                if(len == CLOSE)
                    return null;
                if(len == KEEP_ALIVE)
                    continue;
                byte[] body = new byte[len];
                in.readFully(body);
                return body;
            }
        }

        // Writes one frame. After a close marker has gone either way nothing more is written.
        synchronized void write(int len, byte[] body)
        {
            if(closed)
                return;
            closed = len == CLOSE;
            try
            {
                byte[] frame = new byte[2 + body.length];
                frame[0] = (byte)len;
                frame[1] = (byte)(len >> 8);
                System.arraycopy(body, 0, frame, 2, body.length);
                out.write(frame);
                out.flush();
            }
            catch(IOException e) { }
        }

        public String toString()
        {
            return "client " + socket.getPort();
        }
    }

    interface Task
    {
        void run() throws Exception;
    }

    static void start(Task task)
    {
        Thread t = new Thread(() -> {
            try
            {
                task.run();
            }
            catch(Exception e)
            {
                if(!(e instanceof IOException))
                    e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void close(java.io.Closeable c)
    {
        try
        {
            c.close();
        }
        catch(IOException e) { }
    }
}
