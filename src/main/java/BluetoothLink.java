/*
 * Runs a two-player packet link either over Bluetooth L2CAP or over a TCP socket to a relay
 * server, with the same static send, receive and disconnect calls for both. A constructor first
 * tears down any earlier link, records the mode and starts a thread on run(). The static
 * bluetoothStat picks what that thread does: search for a server, wait for a client, open the
 * socket, or send one keep-alive. Every packet carries a two-byte little-endian length, where
 * 0xFFFF marks a keep-alive and, on the socket, 0xFFFE a disconnect. In socket mode one background
 * thread owns the stream and moves frames through four-slot send and reception rings that send()
 * and receive() fill and drain from other threads. All state is static, so only one link exists at
 * a time and disconnect() resets it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Acts both as the Runnable for every worker thread and as the discovery listener; the listener
 * callbacks only store a service URL or wake the search loop in run through instanceLock.
 */
final class BluetoothLink implements Runnable, DiscoveryListener
{

    /**
     * Always selects mode 1 (Bluetooth), whatever _pmode holds; _pinquiring 1 makes this device
     * wait for a client, and any other value makes it search for a server.
     */
    public BluetoothLink(int _pmode, int _pinquiring)
    {
        this(1, _pinquiring, null);
    }

    /**
     * Always selects mode 2 (socket); the device name is sent to the relay server in the first
     * packet.
     */
    public BluetoothLink(int _pmode, String _pdeviceName)
    {
        this(2, 0, _pdeviceName);
    }

    private BluetoothLink(int _pmode, int _pinquiring, String _pdeviceName)
    {
        try
        {
            // Closes and clears any previous link first, because disconnect also sets iinstance to
            // null; that is why iinstance is assigned only afterwards.
            disconnect();
            iinstance = this;
            String s;
            // True only when the platform property contains one specific device string; on that
            // platform every outgoing L2CAP packet is padded to the full 288 bytes.
            inokia = (s = System.getProperty("microedition.platform")) != null ? s.indexOf("Nokia6600") >= 0 : false;
            mode = _pmode;
            inquiring = _pinquiring;
            switch(mode)
            {
            default:
                break;

            case 1:
                try
                {
                    // Throws when the radio is off, which lands in the catch below and shows the
                    // warning instead of starting a thread.
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    // 288 bytes matches the ReceiveMTU and TransmitMTU set on both ends of the
                    // L2CAP connection, so one buffer always holds one whole packet.
                    ireceptionBuffer = new byte[288];
                    // 3 = wait for a client as server, 2 = search for a server
                    bluetoothStat = _pinquiring == 1 ? 3 : 2;
                    (new Thread(iinstance)).start();
                }
                catch(Exception e)
                {
                    // The alert returns to the screen that was current before it was shown.
                    Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(null, "Please switch Bluetooth on.", null, AlertType.WARNING), Display.getDisplay(GameMidlet.instance).getCurrent());
                }
                break;

            case 2:
                ideviceName = _pdeviceName;
                // State 4 makes the new thread open the relay socket in run.
                bluetoothStat = 4;
                (new Thread(iinstance)).start();
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called once connected, it confirms that the peer still answers. In mode 1 a thread sends a
     * keep-alive packet and the caller polls every 10 ms for up to 5 seconds. In mode 2 the socket
     * thread writes the keep-alive on its next pass and the wait lasts up to 7 seconds. On timeout
     * disconnect ends either loop, so the result is false; if the state is not 1 on entry, nothing
     * is sent and false is returned.
     */
    public static boolean waitConnected()
    {
        if(bluetoothStat == 1)
            try
            {
                switch(mode)
                {
                default:
                    break;

                case 1:
                    keepAliveDone = false;
                    (new Thread(iinstance)).start();
                    final long deadline = System.currentTimeMillis() + 5000;
                    while(!keepAliveDone) 
                    {
                        Thread.sleep(10);
                        if(deadline < System.currentTimeMillis())
                        {
                            // Set here as well, since disconnect is not reached again inside this
                            // loop and the flag must end it.
                            keepAliveDone = true;
                            disconnect();
                        }
                    }
                    break;

                case 2:
                    keepAlivePending = true;
                    final long tleft = System.currentTimeMillis() + 7000;
                    while(keepAlivePending) 
                    {
                        Thread.sleep(100);
                        // Polls every 100 ms; disconnect clears keepAlivePending, which ends the
                        // loop on the next check.
                        if(tleft < System.currentTimeMillis())
                            disconnect();
                    }
                    break;
                }
            }
            catch(Exception e)
            {
                disconnect();
                return false;
            }
        return bluetoothStat == 1;
    }

    public static boolean isServerMode()
    {
        // In mode 1 this is the role chosen at construction; in mode 2 it is the first byte of the
        // relay server's first reply.
        return inquiring == 1;
    }

    /**
     * Can be called from any thread and also runs at the start of every constructor. Stopping a
     * search first sets the state to 0 and then waits up to 10 seconds for the search thread to
     * set inquiring to 0. Setting the state to 0 also ends the socket thread's pump loop, which
     * writes its disconnect marker and notifies instanceLock. The wait on instanceLock, at most 5
     * seconds, lets that happen before the streams are closed.
     */
    public static void disconnect()
    {
        if(bluetoothStat == 2)
        {
            bluetoothStat = 0;
            try
            {
                // The search thread checks bluetoothStat after each pass and sets inquiring to 0
                // when it leaves, which ends this wait.
                LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(iinstance);
                long deadline = System.currentTimeMillis() + 10000;
                while(inquiring != 0 && deadline > System.currentTimeMillis())
                    Thread.sleep(50);
            }
            catch(Exception e) { }
        }
        bluetoothStat = 0;
        try
        {
            if(iserverNotifier != null)
                iserverNotifier.close();
        }
        catch(Exception e) { }
        try
        {
            if(il2capConnection != null)
                il2capConnection.close();
        }
        catch(Exception e) { }
        iserverNotifier = null;
        il2capConnection = null;
        ireceptionBuffer = null;
        iurl = null;
        // Set again after the closes so that state 0 holds before the socket thread is waited on
        // below.
        bluetoothStat = 0;
        if(socket != null)
            try
            {
                synchronized(instanceLock)
                {
                    instanceLock.wait(5000);
                }
            }
            catch(Exception e) { }
        if(iinputStream != null)
            try
            {
                iinputStream.close();
            }
            catch(Exception e) { }
        if(ioutputStream != null)
            try
            {
                ioutputStream.close();
            }
            catch(Exception e) { }
        if(socket != null)
            try
            {
                socket.close();
            }
            catch(Exception e) { }
        iinputStream = null;
        ioutputStream = null;
        socket = null;
        ireceptionRing = null;
        isendRing = null;
        headerBuffer = null;
        // sockurl is not cleared, so a later socket link reuses the address that was already
        // fetched.
        iinstance = null;
        ideviceName = null;
        keepAliveDone = true;
        // ends a mode 2 keep-alive wait, as keepAliveDone ends mode 1's
        keepAlivePending = false;
        connStatus = 0;
        System.gc();
    }

    /**
     * Each thread started by this class runs here once, taking the branch for the bluetoothStat
     * value at that moment. If a connection step fails in state 2, 3 or 4, the catch builds a new
     * link in the same role, which retries the search, the server wait or the socket open. Other
     * failures, including a disconnect marker from the relay while in state 1, end in disconnect.
     */
    public final void run()
    {
        try
        {
            switch(bluetoothStat)
            {
            default:
                break;

            case 1:
                // Sends a 0xFFFF length header, which the receiver skips as a keep-alive.
                // Nokia6600 gets the packet padded to 288 bytes like every other send, and the
                // finishing thread then sets keepAliveDone so waitConnected stops waiting.
                byte keepAlive[] = new byte[inokia ? 288 : 2];
                // Bytes -1,-1 form the length 0xFFFF, which receive skips.
                keepAlive[0] = -1;
                keepAlive[1] = -1;
                il2capConnection.send(keepAlive);
                keepAliveDone = true;
                break;

            case 2:
                UUID SERVERSERVICE_UUID[] = {
                    new UUID("1020304050D0708093A1B121D1E1F100", false)
                };
                DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                do
                {
                    // Each pass runs a full inquiry, then a service search on every cached device,
                    // and repeats until servicesDiscovered has set iurl.
                    agent.startInquiry(DiscoveryAgent.GIAC, iinstance);
                    synchronized(instanceLock)
                    {
                        // Woken by inquiryCompleted. The wait in the device loop below is woken by
                        // serviceSearchCompleted, so only one search runs at a time.
                        instanceLock.wait();
                    }
                    Thread.yield();
                    // The listener callbacks only wake this thread; found devices are taken from
                    // the cached list below, not from deviceDiscovered.
                    agent.cancelInquiry(iinstance);
                    RemoteDevice devices[];
                    if((devices = agent.retrieveDevices(DiscoveryAgent.CACHED)) != null)
                    {
                        int i = devices.length;
                        // Devices are searched from the last one to the first, one at a time, each
                        // waiting for its serviceSearchCompleted.
                        while(--i >= 0) 
                        {
                            Thread.yield();
                            int transId = agent.searchServices(null, SERVERSERVICE_UUID, devices[i], iinstance);
                            synchronized(instanceLock)
                            {
                                instanceLock.wait();
                            }
                            Thread.yield();
                            agent.cancelServiceSearch(transId);
                        }
                    }
                    // A disconnect during the search changes the state; setting inquiring to 0
                    // tells disconnect that this loop has ended.
                    if(bluetoothStat != 2)
                    {
                        inquiring = 0;
                        return;
                    }
                } while(iurl == null);
                // The connection opens to the URL from the last servicesDiscovered call in the
                // pass.
                Thread.sleep(50);
                il2capConnection = (L2CAPConnection)Connector.open(iurl);
                bluetoothStat = 1;
                break;

            case 3:
                // Uses the same service UUID that clients search for, with MTUs of 288 to match
                // the packet size used by send and receive.
                iserverNotifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:1020304050D0708093A1B121D1E1F100;name=blue;authenticate=false;encrypt=false;ReceiveMTU=288;TransmitMTU=288");
                // Describe the advertised service before waiting for a client
                ServiceRecord record = LocalDevice.getLocalDevice().getRecord(iserverNotifier);
                // In the Bluetooth service discovery standard, attribute 8 is service
                // availability, and 255 means fully available.
                record.setAttributeValue(8, new DataElement(DataElement.U_INT_1, 255L));
                record.setDeviceServiceClasses(0x400000);
                DataElement browseGroups = new DataElement(DataElement.DATSEQ);
                browseGroups.addElement(new DataElement(DataElement.UUID, new UUID(0x1002L)));
                // Attribute 5 is the browse group list; UUID 0x1002 is the public browse root, so
                // clients that browse services can list this one.
                record.setAttributeValue(5, browseGroups);
                // Blocks until a client connects; the notifier is then closed so no second client
                // is accepted.
                il2capConnection = iserverNotifier.acceptAndOpen();
                iserverNotifier.close();
                iserverNotifier = null;
                bluetoothStat = 1;
                break;

            case 4:
                if(sockurl == null)
                    sockurl = fetchSocketUrl();
                System.out.println("url=" + sockurl);
                Displayable d = Display.getDisplay(GameMidlet.instance).getCurrent();
                // The current screen is cleared while the socket opens and then put back.
                Display.getDisplay(GameMidlet.instance).setCurrent(null);
                socket = (SocketConnection)Connector.open(sockurl);
                Display.getDisplay(GameMidlet.instance).setCurrent(d);
                socket.setSocketOption(SocketConnection.DELAY, 1);
                socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                socket.setSocketOption(SocketConnection.LINGER, 5);
                iinputStream = socket.openInputStream();
                ioutputStream = socket.openOutputStream();
                ireceptionRing = new byte[4][];
                isendRing = new byte[4][];
                headerBuffer = new byte[2];
                // Reception read offset 3 with append offset 0 means an empty ring, since the next
                // slot to read is (3+1)&3 = 0.
                receptionBuffReadOff = 3;
                receptionBuffAppOff = 0;
                sendBuffReadOff = 0;
                sendBuffAppOff = 0;
                keepAlivePending = false;
                byte nameBytes[] = ideviceName.getBytes();
                int nameLength;
                // Hello packet: type byte 1, one byte of name length, then the name bytes; the
                // length is cut to its low eight bits.
                byte hello[] = new byte[(nameLength = nameBytes.length) + 2];
                hello[0] = 1;
                hello[1] = (byte)nameLength;
                System.arraycopy(nameBytes, 0, hello, 2, nameLength);
                send(hello);
                connStatus = 1;
                // Pumps the socket until the first reply packet is in the ring.
                while(((receptionBuffReadOff + 1) & 3) == receptionBuffAppOff) 
                    fetchSocketData();
                inquiring = receive()[0];
                // Sends back as a packet the two bytes left in headerBuffer, which now hold the
                // length prefix of the reply just read.
                send(headerBuffer);
                while(((receptionBuffReadOff + 1) & 3) == receptionBuffAppOff) 
                    fetchSocketData();
                // The second reply packet is read only to complete the handshake, and its content
                // is dropped.
                receive();
                bluetoothStat = 1;
                // This thread now does all socket I/O, every 30 ms, until disconnect sets the
                // state away from 1.
                while(bluetoothStat == 1) 
                {
                    Thread.sleep(30);
                    fetchSocketData();
                }
                // Bytes -2,-1 form the length 0xFFFE, which the far end reads as a disconnect, as
                // fetchSocketData does here.
                ioutputStream.write(new byte[] {
                    -2, -1
                });
                ioutputStream.flush();
                synchronized(instanceLock)
                {
                    // Releases disconnect, which waits on instanceLock before it closes the
                    // streams.
                    instanceLock.notifyAll();
                }
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            switch(bluetoothStat)
            {
            case 2:
                // A new link in the same role calls disconnect first and then searches again.
                new BluetoothLink(1, 2, null);
                return;

            case 3:
                new BluetoothLink(1, 1, null);
                return;

            case 4:
                // ideviceName is read before the new constructor's disconnect clears it, so the
                // retry keeps the same name.
                new BluetoothLink(2, 0, ideviceName);
                return;

            default:
                disconnect();
                return;
            }
        }
    }

    /**
     * Only the first record is used. Its connection URL asks for authentication without encryption
     * and gets the 288-byte MTUs appended. Setting iurl also ends the search loop in run after the
     * current pass.
     */
    public final void servicesDiscovered(int transID, ServiceRecord records[])
    {
        if((iurl = records[0].getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false)) != null)
            iurl = new StringBuffer(iurl).append(";ReceiveMTU=288;TransmitMTU=288").toString();
        if(iurl == null)
        {
            // Build the URL from the protocol descriptor list instead
            ServiceRecord record = records[0];
            // Attribute 4 is the protocol descriptor list; its first entry is L2CAP, whose second
            // element is the channel, written in hex into the URL.
            DataElement protocolList = record.getAttributeValue(4);
            Enumeration protocols = (Enumeration)protocolList.getValue();
            Enumeration protocol = (Enumeration)((DataElement)protocols.nextElement()).getValue();
            protocol.nextElement();
            DataElement channel = (DataElement)protocol.nextElement();
            iurl = "btl2cap://" + record.getHostDevice().getBluetoothAddress() + ":" + Long.toString(channel.getLong(), 16) + ";master=false;encrypt=false;authenticate=true" + ";ReceiveMTU=288;TransmitMTU=288";
        }
    }

    /**
     * Wakes the device loop in run so the next device can be searched.
     */
    public final void serviceSearchCompleted(int transID, int respCode)
    {
        try
        {
            synchronized(instanceLock)
            {
                instanceLock.notifyAll();
            }
        }
        catch(Exception e) { }
    }

    /**
     * Wakes run after an inquiry so the cached devices can be searched.
     */
    public final void inquiryCompleted(int discType)
    {
        try
        {
            synchronized(instanceLock)
            {
                instanceLock.notifyAll();
            }
        }
        catch(Exception e) { }
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) { }

    /**
     * Each frame is the payload with a two-byte little-endian length in front, so payloads above
     * 65535 bytes would wrap the length. In mode 1 the frame goes out at once, split into pieces
     * of at most 288 bytes. In mode 2 it is only queued, and the socket thread writes it later.
     * Failures are rethrown unchecked.
     */
    public static void send(byte buff[])
    {
        try
        {
            int length;
            byte frame[] = new byte[(length = buff.length) + 2];
            System.arraycopy(buff, 0, frame, 2, length);
            // Two-byte little-endian length prefix. For example, a 300-byte payload gives
            // frame[0]=0x2C and frame[1]=0x01, so 302 bytes go out in total.
            frame[0] = (byte)length;
            // A payload of 65534 or 65535 bytes gives a length that receivers read as a disconnect
            // or a keep-alive marker.
            frame[1] = (byte)(length >> 8);
            switch(mode)
            {
            case 1:
                // A frame shorter than 288 bytes goes out whole. For example, a 600-byte payload
                // gives a 602-byte frame, sent as 288, 288 and then a 26-byte tail.
                if((length = frame.length) < 288)
                {
                    if(inokia)
                    {
                        byte padded[] = new byte[288];
                        System.arraycopy(frame, 0, padded, 0, frame.length);
                        frame = padded;
                    }
                    il2capConnection.send(frame);
                    return;
                }
                int off = 0;
                while(length - off > 288) 
                {
                    byte piece[] = new byte[288];
                    System.arraycopy(frame, off, piece, 0, 288);
                    il2capConnection.send(piece);
                    off += 288;
                    Thread.yield();
                }
                int tail = length - off;
                // On the padded platform the tail is also sent as 288 bytes; the receiver ignores
                // the padding because it copies only up to the stated length.
                byte piece[] = new byte[inokia ? 288 : tail];
                System.arraycopy(frame, off, piece, 0, tail);
                il2capConnection.send(piece);
                return;

            case 2:
                int next;
                // The ring is full when the next append slot equals the read slot, so at most
                // three frames wait. Full rings wait in 100 ms steps until the socket thread frees
                // a slot, or throw once disconnect has cleared the socket.
                for(next = sendBuffAppOff + 1 & 3; next == sendBuffReadOff;)
                {
                    if(socket == null)
                        throw new Exception();
                    Thread.sleep(100);
                }

                isendRing[sendBuffAppOff] = frame;
                sendBuffAppOff = next;
                return;
            }
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Returns one whole payload, or null when nothing is waiting. In mode 1 it rebuilds a payload
     * from L2CAP packets. In mode 2 it takes the next packet from the reception ring that the
     * socket thread fills. After a disconnect it throws rather than returning null.
     */
    public static byte[] receive()
    {
        try
        {
            switch(mode)
            {
            case 1:
                int offset = 0;
                int dataLen = 0;
                byte recData[] = null;
                final long tleft = System.currentTimeMillis() + 5000;
                do
                {
                    Thread.yield();
                    while(!il2capConnection.ready() || il2capConnection.receive(ireceptionBuffer) <= 0)
                    {
                        Thread.yield();
                        // Returns null at once if no packet has started. Once one has, later
                        // pieces are awaited until 5 seconds after the call began, and on timeout
                        // the partial payload is dropped and null is returned.
                        if(offset == 0 || tleft < System.currentTimeMillis())
                            return null;
                    }
                    int l = 0;
                    if(offset == 0)
                    {
                        dataLen = (ireceptionBuffer[0] & 0xff) + ((ireceptionBuffer[1] & 0xff) << 8);
                        // 0xFFFF marks a keep-alive packet
                        if(dataLen == 65535)
                            continue;
                        l = 2;
                        recData = new byte[dataLen];
                    }
                    int chunk;
                    // The first packet holds up to 286 payload bytes after its header, and later
                    // packets up to 288. For 600 bytes that is 286, 288 and 26, matching the
                    // sender's pieces.
                    if((chunk = dataLen - offset) + l > 288)
                        chunk = 288 - l;
                    System.arraycopy(ireceptionBuffer, l, recData, offset, chunk);
                    offset += chunk;
                } while(offset < dataLen);
                return recData;

            case 2:
                int i;
                if((i = receptionBuffReadOff + 1 & 3) == receptionBuffAppOff)
                {
                    // An empty ring while not connected throws, so a poller such as
                    // receiveWithTimeout learns of the disconnect.
                    if(bluetoothStat != 1)
                        throw new Exception();
                    Thread.yield();
                    return null;
                } else
                {
                    // The read offset moves to the slot it returns; that slot counts as consumed,
                    // which frees the previous slot for fetchSocketData.
                    return ireceptionRing[receptionBuffReadOff = i];
                }
            }
            return null;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Polls receive every 30 ms until a payload arrives or the timeout in milliseconds passes, and
     * then returns null. Errors from receive pass through unchecked.
     */
    public static byte[] receiveWithTimeout(long timeout)
    {
        try
        {
            long tleft = timeout + System.currentTimeMillis();
            byte response[] = null;
            while((response = receive()) == null && tleft > System.currentTimeMillis()) 
                Thread.sleep(30);
            return response;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static String fetchSocketUrl()
    {
        String socketurl;
        try
        {
            Displayable d = Display.getDisplay(GameMidlet.instance).getCurrent();
            Display.getDisplay(GameMidlet.instance).setCurrent(null);
            InputConnection connection = (StreamConnection)Connector.open("http://www.server.example/aaip.php");
            Display.getDisplay(GameMidlet.instance).setCurrent(d);
            iinputStream = connection.openInputStream();
            final long tleft = System.currentTimeMillis() + 10000;
            int l;
            // The loop waits until all 21 bytes are reported available before any read starts.
            while((l = iinputStream.available()) < 21) 
            {
                if(System.currentTimeMillis() > tleft)
                    return null;
                Thread.sleep(30);
            }
            int i = 0;
            byte conBytes[] = new byte[21];
            for(; i < conBytes.length; i += l)
            {
                if ((l = iinputStream.read(conBytes, i, conBytes.length - i)) <= 0)
                {
                    if (System.currentTimeMillis() > tleft)
                        return null;
                    Thread.sleep(100);
                    l = 0;
                }
            }

            socketurl = "socket://" + new String(conBytes).trim();
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
        return socketurl;
    }

    /**
     * Runs only on the socket thread. Each call queues at most one incoming packet and writes
     * pending output while it waits. It returns early when the link drops to state 0 or when the
     * packet is a keep-alive, and throws on a disconnect marker.
     */
    private static void fetchSocketData()
    {
        try
        {
            writePendingData();
            int totRead = 0;
            int nbytes = 0;
            // Pending output keeps going out while nothing comes in, and the wait ends once
            // disconnect has changed the state.
            for(; iinputStream.available() < 2; writePendingData())
            {
                Thread.sleep(30);
                if(bluetoothStat == 0)
                    return;
            }
            for(; totRead < 2; totRead += nbytes)
                if((nbytes = iinputStream.read(headerBuffer, totRead, 2 - totRead)) <= 0)
                {
                    Thread.sleep(30);
                    nbytes = 0;
                }

            int len;
            if((len = (headerBuffer[0] & 0xff) + ((headerBuffer[1] & 0xff) << 8)) == 65534)
                throw new Exception("Server disconect");
            if(len == 65535)
                return;
            // Waits for the whole body before reading; this wait does not check the link state.
            for(; iinputStream.available() < len; Thread.sleep(30));
            totRead = 0;
            byte data[] = new byte[len];
            for(; totRead < data.length; totRead += nbytes)
                if((nbytes = iinputStream.read(data, totRead, data.length - totRead)) <= 0)
                {
                    Thread.sleep(30);
                    nbytes = 0;
                }

            // The ring is full when the append offset reaches the read offset, since that slot is
            // the one receive last returned. Output keeps flowing while this waits.
            for(; iinputStream != null && receptionBuffAppOff == receptionBuffReadOff; writePendingData())
                Thread.sleep(30);

            ireceptionRing[receptionBuffAppOff] = data;
            receptionBuffAppOff = receptionBuffAppOff + 1 & 3;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * The keep-alive goes out first as a raw 0xFFFF header. After that, at most one queued frame
     * is written per call, so a backlog drains over several passes of the socket thread.
     */
    private static void writePendingData()
        throws IOException
    {
        if(keepAlivePending)
        {
            ioutputStream.write(new byte[] {
                -1, -1
            });
            ioutputStream.flush();
            keepAlivePending = false;
        }
        if(sendBuffReadOff != sendBuffAppOff)
        {
            ioutputStream.write(isendRing[sendBuffReadOff]);
            ioutputStream.flush();
            sendBuffReadOff = sendBuffReadOff + 1 & 3;
        }
    }

    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // At each call site T is inferred as RuntimeException, and the erased cast lets checked
        // exceptions pass through unchanged.
        throw (T)thrown;
    }

    /**
     * The current link, used as the Runnable for new threads and as the discovery listener;
     * disconnect sets it to null.
     */
    private static BluetoothLink iinstance;
    /**
     * Set to 1 once the hello packet is queued on a socket link, and to 0 by disconnect.
     */
    public static int connStatus;
    /**
     * 1 for Bluetooth L2CAP, 2 for the relay socket; it picks the branch in send, receive and
     * waitConnected.
     */
    private static int mode;
    /**
     * The role: 1 for server and 2 for client in mode 1, or the value sent by the relay in mode 2.
     * It is set to 0 when the search loop exits.
     */
    private static int inquiring;
    /**
     * 0 idle, 1 connected, 2 searching for a server, 3 waiting for a client, 4 opening the socket.
     */
    private static int bluetoothStat;
    private static boolean keepAliveDone;
    private static String iurl;
    private static L2CAPConnection il2capConnection;
    private static L2CAPConnectionNotifier iserverNotifier;
    /**
     * One monitor shared by three handshakes: the search callbacks, and the socket thread's final
     * notify to disconnect.
     */
    private static Object instanceLock = new Object();
    /**
     * Holds one incoming L2CAP packet of at most the 288-byte MTU.
     */
    private static byte ireceptionBuffer[];
    private static String sockurl;
    private static SocketConnection socket;
    private static InputStream iinputStream;
    private static OutputStream ioutputStream;
    private static String ideviceName;
    /**
     * Holds the last two-byte length header read from the socket.
     */
    private static byte headerBuffer[];
    /**
     * Set by waitConnected and cleared once writePendingData has written the keep-alive, or by
     * disconnect.
     */
    private static boolean keepAlivePending;
    // Ring buffers of four packets each, offsets wrap with "& 3"
    private static int receptionBuffReadOff;
    /**
     * For reception, the ring is empty when (read+1)&3 equals append and full when append equals
     * read, so it holds three packets at most.
     */
    private static int receptionBuffAppOff;
    /**
     * For sending, the ring is empty when read equals append and full when (append+1)&3 equals
     * read.
     */
    private static int sendBuffAppOff;
    private static int sendBuffReadOff;
    private static byte ireceptionRing[][];
    private static byte isendRing[][];
    /**
     * When true, every L2CAP send is padded to whole 288-byte packets.
     */
    private static boolean inokia;

}
