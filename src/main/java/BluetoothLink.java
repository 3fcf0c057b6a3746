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

final class BluetoothLink implements Runnable, DiscoveryListener
{

    public BluetoothLink(int _pmode, int _pinquiring)
    {
        // The mode argument is ignored; this constructor always selects Bluetooth mode 1. With
        // _pinquiring 1 this side acts as server, otherwise as client.
        this(1, _pinquiring, null);
    }

    public BluetoothLink(int _pmode, String _pdeviceName)
    {
        // The mode argument is ignored; this constructor always selects socket mode 2, relayed
        // through a server.
        this(2, 0, _pdeviceName);
    }

    private BluetoothLink(int _pmode, int _pinquiring, String _pdeviceName)
    {
        try
        {
            // Resets all static state from any earlier link before this one starts.
            disconnect();
            iinstance = this;
            String s;
            // Nokia6600 gets every L2CAP packet padded to the full 288-byte MTU.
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
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    ireceptionBuffer = new byte[288];
                    // 3 = wait for a client as server, 2 = search for a server
                    bluetoothStat = _pinquiring == 1 ? 3 : 2;
                    (new Thread(iinstance)).start();
                }
                catch(Exception _ex)
                {
                    Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(null, "Please switch Bluetooth on.", null, AlertType.WARNING), Display.getDisplay(GameMidlet.instance).getCurrent());
                }
                break;

            case 2:
                ideviceName = _pdeviceName;
                bluetoothStat = 4;
                (new Thread(iinstance)).start();
                break;
            }
        }
        catch(Exception iexception1)
        {
            iexception1.printStackTrace();
        }
    }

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
                    inqTimeUp = false;
                    (new Thread(iinstance)).start();
                    // Mode 1 gets a five-second window for the keep-alive send to finish;
                    // otherwise the link is dropped.
                    final long tleftBt = System.currentTimeMillis() + 5000;
                    while(!inqTimeUp) 
                    {
                        Thread.sleep(10);
                        if(tleftBt < System.currentTimeMillis())
                        {
                            inqTimeUp = true;
                            disconnect();
                        }
                    }
                    break;

                case 2:
                    // Mode 2 asks the socket thread to send a keep-alive. The loop ends when
                    // writePendingData clears the flag, and it disconnects if seven seconds pass
                    // first.
                    ireceptionBuffSpace = true;
                    final long tleft = System.currentTimeMillis() + 7000;
                    while(ireceptionBuffSpace) 
                    {
                        Thread.sleep(100);
                        if(tleft < System.currentTimeMillis())
                            disconnect();
                    }
                    break;
                }
            }
            catch(Exception _ex)
            {
                disconnect();
                return false;
            }
        // True only if the link is still connected after the check.
        return bluetoothStat != 1 ? false : true;
    }

    public static boolean isServerMode()
    {
        return inquiring == 1;
    }

    public static void disconnect()
    {
        if(bluetoothStat == 2)
        {
            bluetoothStat = 0;
            try
            {
                LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(iinstance);
                long err = System.currentTimeMillis() + 10000;
                // The search thread sets inquiring to 0 when it sees the cancelled state. This
                // waits up to ten seconds for that, so the discovery agent is idle before
                // teardown.
                while(inquiring != 0 && err > System.currentTimeMillis())
                    Thread.sleep(50);
            }
            catch(Exception _ex) { }
        }
        bluetoothStat = 0;
        try
        {
            if(iserverNotifier != null)
                iserverNotifier.close();
        }
        catch(Exception _ex) { }
        try
        {
            if(il2capConnection != null)
                il2capConnection.close();
        }
        catch(Exception _ex) { }
        iserverNotifier = null;
        il2capConnection = null;
        ireceptionBuffer = null;
        iurl = null;
        bluetoothStat = 0;
        if(socket != null)
            try
            {
                synchronized(instanceLock)
                {
                    // Waits for the socket thread to leave its loop, since bluetoothStat is
                    // already 0. That thread writes the 0xFFFE close marker and notifies before
                    // the streams below are closed. If it never notifies, the wait gives up after
                    // five seconds.
                    instanceLock.wait(5000);
                }
            }
            catch(Exception _ex) { }
        if(iresponseBuff != null)
            try
            {
                iresponseBuff.close();
            }
            catch(Exception _ex) { }
        if(irequestBuff != null)
            try
            {
                irequestBuff.close();
            }
            catch(Exception _ex) { }
        if(socket != null)
            try
            {
                socket.close();
            }
            catch(Exception _ex) { }
        iresponseBuff = null;
        irequestBuff = null;
        socket = null;
        ireceptionBuff = null;
        isendBuffer = null;
        sendFlagForceOnWrite = null;
        // Clears the shared instance. The constructor therefore calls disconnect before assigning
        // iinstance, not after.
        iinstance = null;
        ideviceName = null;
        inqTimeUp = true;
        // ends a mode 2 keep-alive wait, as inqTimeUp ends mode 1's
        ireceptionBuffSpace = false;
        connStatus = 0;
        System.gc();
    }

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
                // finishing thread then sets inqTimeUp so waitConnected stops waiting.
                byte dummy[] = new byte[inokia ? 288 : 2];
                dummy[0] = -1;
                dummy[1] = -1;
                il2capConnection.send(dummy);
                inqTimeUp = true;
                break;

            case 2:
                UUID SERVERSERVICE_UUID[] = {
                    new UUID("1020304050D0708093A1B121D1E1F100", false)
                };
                DiscoveryAgent _agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                do
                {
                    _agent.startInquiry(DiscoveryAgent.GIAC, iinstance);
                    synchronized(instanceLock)
                    {
                        // Woken by inquiryCompleted. The wait at line 245 is woken by
                        // serviceSearchCompleted, so only one search runs at a time.
                        instanceLock.wait();
                    }
                    Thread.currentThread().yield();
                    _agent.cancelInquiry(iinstance);
                    RemoteDevice ad[];
                    // Every cached device is searched, not just the ones found by this inquiry.
                    if((ad = _agent.retrieveDevices(DiscoveryAgent.CACHED)) != null)
                    {
                        int i = ad.length;
                        while(--i >= 0) 
                        {
                            Thread.currentThread().yield();
                            int _trans = _agent.searchServices(null, SERVERSERVICE_UUID, ad[i], iinstance);
                            synchronized(instanceLock)
                            {
                                instanceLock.wait();
                            }
                            Thread.currentThread().yield();
                            _agent.cancelServiceSearch(_trans);
                        }
                    }
                    // disconnect sets the state to 0 while this loop runs. Setting inquiring to 0
                    // here releases the wait in disconnect.
                    if(bluetoothStat != 2)
                    {
                        inquiring = 0;
                        return;
                    }
                } while(iurl == null);
                Thread.sleep(50);
                il2capConnection = (L2CAPConnection)Connector.open(iurl);
                bluetoothStat = 1;
                break;

            case 3:
                iserverNotifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:1020304050D0708093A1B121D1E1F100;name=blue;authenticate=false;encrypt=false;ReceiveMTU=288;TransmitMTU=288");
                // Describe the advertised service before waiting for a client
                ServiceRecord erecord = LocalDevice.getLocalDevice().getRecord(iserverNotifier);
                // The DataElement types used are U_INT_1, DATSEQ and UUID from the JSR-82
                // constants.
                erecord.setAttributeValue(8, new DataElement(8, 255L));
                erecord.setDeviceServiceClasses(0x400000);
                DataElement _serverServicesDe = new DataElement(48);
                _serverServicesDe.addElement(new DataElement(24, new UUID(0x1002L)));
                erecord.setAttributeValue(5, _serverServicesDe);
                // Blocks until one client connects. The notifier is then closed, so no second
                // client is accepted.
                il2capConnection = iserverNotifier.acceptAndOpen();
                iserverNotifier.close();
                iserverNotifier = null;
                bluetoothStat = 1;
                break;

            case 4:
                if(sockurl == null)
                    sockurl = fetchSocketUrl();
                String url;
                System.out.println("url=" + (url = sockurl));
                Displayable d = Display.getDisplay(GameMidlet.instance).getCurrent();
                // The previous screen is put back once the connection has opened.
                Display.getDisplay(GameMidlet.instance).setCurrent(null);
                socket = (SocketConnection)Connector.open(url);
                Display.getDisplay(GameMidlet.instance).setCurrent(d);
                // SocketConnection options: DELAY set to 1, KEEPALIVE set to 1, LINGER set to 5.
                socket.setSocketOption((byte)0, 1);
                socket.setSocketOption((byte)2, 1);
                socket.setSocketOption((byte)1, 5);
                iresponseBuff = socket.openInputStream();
                irequestBuff = socket.openOutputStream();
                ireceptionBuff = new byte[4][];
                isendBuffer = new byte[4][];
                sendFlagForceOnWrite = new byte[2];
                receptionBuffReadOff = 3;
                receptionBuffAppOff = 0;
                sendBuffReadOff = 0;
                sendBuffAppOff = 0;
                ireceptionBuffSpace = false;
                // The handshake packet is type byte 1, then a one-byte name length, then the name.
                // Lengths above 255 wrap in that byte.
                byte eb[] = ideviceName.getBytes();
                int _nm;
                byte nbuff[] = new byte[(_nm = eb.length) + 2];
                nbuff[0] = 1;
                nbuff[1] = (byte)_nm;
                System.arraycopy(eb, 0, nbuff, 2, _nm);
                send(nbuff);
                connStatus = 1;
                // Waits until the ring holds a packet.
                while(((receptionBuffReadOff + 1) & 3) == receptionBuffAppOff) 
                    fetchSocketData();
                // The first byte of the server's reply sets this side's role, which isServerMode
                // reads.
                inquiring = receive()[0];
                send(sendFlagForceOnWrite);
                while(((receptionBuffReadOff + 1) & 3) == receptionBuffAppOff) 
                    fetchSocketData();
                receive();
                bluetoothStat = 1;
                // Pumps the socket every 30 ms until disconnect changes the state.
                while(bluetoothStat == 1) 
                {
                    Thread.sleep(30);
                    fetchSocketData();
                }
                // Sends the 0xFFFE close marker that the peer's fetchSocketData treats as a
                // disconnect.
                irequestBuff.write(new byte[] {
                    -2, -1
                });
                irequestBuff.flush();
                synchronized(instanceLock)
                {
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
                // On failure, the same role is started again with a fresh link. Unknown states
                // fall through to a full disconnect.
                new BluetoothLink(1, 2, null);
                return;

            case 3:
                new BluetoothLink(1, 1, null);
                return;

            case 4:
                new BluetoothLink(2, 0, ideviceName);
                return;

            default:
                disconnect();
                return;
            }
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord aservices[])
    {
        // Only the first matching record is used.
        if((iurl = aservices[0].getConnectionURL(1, false)) != null)
            iurl = new StringBuffer(iurl).append(";ReceiveMTU=288;TransmitMTU=288").toString();
        if(iurl == null)
        {
            // Build the URL from the protocol descriptor list instead
            ServiceRecord srec = aservices[0];
            // The fallback takes the second element of the first protocol descriptor entry and
            // uses it as the channel number, written in hex.
            DataElement announcedurl = srec.getAttributeValue(4);
            Enumeration annpr = (Enumeration)announcedurl.getValue();
            Enumeration elem = (Enumeration)((DataElement)annpr.nextElement()).getValue();
            elem.nextElement();
            DataElement xde = (DataElement)elem.nextElement();
            iurl = "btl2cap://" + srec.getHostDevice().getBluetoothAddress() + ":" + Long.toString(xde.getLong(), 16) + ";master=false;encrypt=false;authenticate=true" + ";ReceiveMTU=288;TransmitMTU=288";
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode)
    {
        try
        {
            synchronized(instanceLock)
            {
                instanceLock.notifyAll();
            }
        }
        catch(Exception _ex) { }
    }

    public final void inquiryCompleted(int discType)
    {
        try
        {
            synchronized(instanceLock)
            {
                instanceLock.notifyAll();
            }
        }
        catch(Exception _ex) { }
    }

    public final void deviceDiscovered(RemoteDevice arg0, DeviceClass arg1) { }

    public static void send(byte buff[])
    {
        try
        {
            int _sndBffSt;
            byte nbuff[] = new byte[(_sndBffSt = buff.length) + 2];
            System.arraycopy(buff, 0, nbuff, 2, _sndBffSt);
            // Two-byte little-endian length prefix. For example, a 300-byte payload gives
            // nbuff[0]=0x2C and nbuff[1]=0x01, so 302 bytes go out in total.
            nbuff[0] = (byte)_sndBffSt;
            nbuff[1] = (byte)(_sndBffSt >> 8);
            switch(mode)
            {
            case 1:
                if((_sndBffSt = nbuff.length) < 288)
                {
                    if(inokia)
                    {
                        byte lbuff[] = new byte[288];
                        System.arraycopy(nbuff, 0, lbuff, 0, nbuff.length);
                        nbuff = lbuff;
                    }
                    il2capConnection.send(nbuff);
                    return;
                }
                int off = 0;
                // Frames longer than one MTU go out in 288-byte pieces. The 302-byte example sends
                // one full 288-byte piece here and a 14-byte tail below, padded to 288 on
                // Nokia6600.
                while(_sndBffSt - off > 288) 
                {
                    byte mbuff[] = new byte[288];
                    System.arraycopy(nbuff, off, mbuff, 0, 288);
                    il2capConnection.send(mbuff);
                    off += 288;
                    Thread.currentThread().yield();
                }
                int _sbff = _sndBffSt - off;
                byte mbuff[] = new byte[inokia ? 288 : _sbff];
                System.arraycopy(nbuff, off, mbuff, 0, _sbff);
                il2capConnection.send(mbuff);
                return;

            case 2:
                int f;
                // The send ring is full when advancing the append offset would reach the read
                // offset. This blocks until the socket thread drains a slot, and fails once
                // disconnect has cleared the socket.
                for(f = sendBuffAppOff + 1 & 3; f == sendBuffReadOff;)
                {
                    if(socket == null)
                        throw new Exception();
                    Thread.sleep(100);
                }

                isendBuffer[sendBuffAppOff] = nbuff;
                sendBuffAppOff = f;
                return;
            }
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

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
                    Thread.currentThread().yield();
                    while(!il2capConnection.ready() || il2capConnection.receive(ireceptionBuffer) <= 0)
                    {
                        Thread.currentThread().yield();
                        // Returns null at once when no message has started. Once part of a message
                        // has arrived, it keeps waiting for the rest until five seconds after the
                        // call began.
                        if(offset == 0 || tleft < System.currentTimeMillis())
                            return null;
                    }
                    int l = 0;
                    if(offset == 0)
                    {
                        // Only the first packet of a message carries the two-byte header, so its
                        // payload starts at offset 2 and holds at most 286 bytes. Later packets
                        // hold a full 288.
                        dataLen = (ireceptionBuffer[0] & 0xff) + ((ireceptionBuffer[1] & 0xff) << 8);
                        // 0xFFFF marks a keep-alive packet
                        if(dataLen == 65535)
                            continue;
                        l = 2;
                        recData = new byte[dataLen];
                    }
                    int chunk;
                    if((chunk = dataLen - offset) + l > 288)
                        chunk = 288 - l;
                    System.arraycopy(ireceptionBuffer, l, recData, offset, chunk);
                    offset += chunk;
                } while(offset < dataLen);
                return recData;

            case 2:
                int i;
                // The ring keeps one slot empty. Read offset pointing just before append offset
                // means empty, which is why the read offset starts at 3 with append at 0.
                if((i = receptionBuffReadOff + 1 & 3) == receptionBuffAppOff)
                {
                    if(bluetoothStat != 1)
                        throw new Exception();
                    Thread.currentThread().yield();
                    return null;
                } else
                {
                    // The read offset moves first and then its slot is returned, so it always
                    // names the last slot consumed.
                    return ireceptionBuff[receptionBuffReadOff = i];
                }
            }
            return null;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    public static byte[] receiveWithTimeout(long timeout)
    {
        try
        {
            long tleft = timeout + System.currentTimeMillis();
            byte response[] = null;
            // Polls every 30 ms. It returns null if nothing arrives before the timeout, and it can
            // run past the timeout by up to one poll interval.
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
            iresponseBuff = connection.openInputStream();
            final long tleft = System.currentTimeMillis() + 10000;
            int l;
            // The reply is expected to be exactly 21 bytes: the host and port padded with spaces,
            // which trim removes. It returns null if these bytes do not arrive within ten seconds.
            while((l = iresponseBuff.available()) < 21) 
            {
                if(System.currentTimeMillis() > tleft)
                    return null;
                Thread.sleep(30);
            }
            int i = 0;
            byte conBytes[] = new byte[21];
            for(; i < conBytes.length; i += l)
            {
                if ((l = iresponseBuff.read(conBytes, i, conBytes.length - i)) <= 0)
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

    private static void fetchSocketData()
    {
        try
        {
            writePendingData();
            int totRead = 0;
            int nbytes = 0;
            // Pending output keeps going out while nothing comes in, and the wait ends once
            // disconnect has changed the state.
            for(; iresponseBuff.available() < 2; writePendingData())
            {
                Thread.sleep(30);
                if(bluetoothStat == 0)
                    return;
            }
            for(; totRead < 2; totRead += nbytes)
                if((nbytes = iresponseBuff.read(sendFlagForceOnWrite, totRead, 2 - totRead)) <= 0)
                {
                    Thread.sleep(30);
                    nbytes = 0;
                }

            int len;
            // The socket protocol reserves two lengths: 0xFFFE means the server closed, and 0xFFFF
            // is a keep-alive with no body. The two-byte array is reused here as header scratch
            // space.
            if((len = (sendFlagForceOnWrite[0] & 0xff) + ((sendFlagForceOnWrite[1] & 0xff) << 8)) == 65534)
                throw new Exception("Server disconect");
            if(len == 65535)
                return;
            for(; iresponseBuff.available() < len; Thread.sleep(30));
            totRead = 0;
            byte data[] = new byte[len];
            for(; totRead < data.length; totRead += nbytes)
                if((nbytes = iresponseBuff.read(data, totRead, data.length - totRead)) <= 0)
                {
                    Thread.sleep(30);
                    nbytes = 0;
                }

            // The reception ring is full here. Pending output keeps being written while waiting,
            // so the peer is not stalled while this side waits for space.
            for(; iresponseBuff != null && receptionBuffAppOff == receptionBuffReadOff; writePendingData())
                Thread.sleep(30);

            ireceptionBuff[receptionBuffAppOff] = data;
            receptionBuffAppOff = receptionBuffAppOff + 1 & 3;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static void writePendingData()
        throws IOException
    {
        // A pending keep-alive request is written once as 0xFFFF, and the flag is cleared so
        // waitConnected can see the round trip.
        if(ireceptionBuffSpace)
        {
            irequestBuff.write(new byte[] {
                -1, -1
            });
            irequestBuff.flush();
            ireceptionBuffSpace = false;
        }
        // At most one queued packet is written per call, so reads and writes interleave on the
        // single socket thread.
        if(sendBuffReadOff != sendBuffAppOff)
        {
            irequestBuff.write(isendBuffer[sendBuffReadOff]);
            irequestBuff.flush();
            sendBuffReadOff = sendBuffReadOff + 1 & 3;
        }
    }

    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast lets checked exceptions pass through methods that do not declare
        // them. The return type lets callers write "throw rethrow(t)".
        throw (T)thrown;
    }

    private static BluetoothLink iinstance;
    public static int connStatus;
    private static int mode;
    private static int inquiring;
    private static int bluetoothStat;
    private static boolean inqTimeUp;
    private static String iurl;
    private static L2CAPConnection il2capConnection;
    private static L2CAPConnectionNotifier iserverNotifier;
    private static Object instanceLock = new Object();
    private static byte ireceptionBuffer[];
    private static String sockurl;
    private static SocketConnection socket;
    private static InputStream iresponseBuff;
    private static OutputStream irequestBuff;
    private static String ideviceName;
    private static byte sendFlagForceOnWrite[];
    private static boolean ireceptionBuffSpace;
    // Ring buffers of four packets each, offsets wrap with "& 3"
    private static int receptionBuffReadOff;
    private static int receptionBuffAppOff;
    private static int sendBuffAppOff;
    private static int sendBuffReadOff;
    private static byte ireceptionBuff[][];
    private static byte isendBuffer[][];
    private static boolean inokia;

}
