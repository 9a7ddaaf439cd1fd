/*
 * Probes the device network and reports it as plain strings for callers to log or send on. It
 * classifies the active connection through ConnectivityManager. It tests whether the configured
 * transfer addresses are reachable over IPv4 and IPv6 and records the local IPv6 address on the
 * TransceiverManager singleton. It resolves host names and times UDP and TCP round trips to a
 * given endpoint. Network errors are logged through LogUtil and end in "NONE", an empty list or
 * the partial list gathered so far rather than being thrown.
 */
package com.tencent.kgvmp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class NetUtil {

    private static String tag = Config.logTag;

    /*
     *  get current network type
     *  @param: context
     *  @return: android network type
     */
    public static String getNetworkType(Context context) {
        // Returns "NONE" unless an active network exists and is available. A connected or
        // connecting Wi-Fi network is then checked before mobile, so a device with both reports
        // "WIFI".
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "NONE";
        }
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return "NONE";
        }

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return "WIFI";
                }
            }
        }

        // A mobile connection is classified from the active network's subtype, not from this
        // mobile NetworkInfo. The mobile info only supplies the connection state and the subtype
        // name used by the default case.
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            String strSubTypeName = networkInfo.getSubtypeName();
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    switch (activeNetInfo.getSubtype()) {
                        //2G
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "2G";

                        //3G
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "3G";

                        //4G
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "4G";

                        // Subtypes not listed above fall back to the subtype name. For example, a
                        // subtype named "wcdma" in any case yields "3G", and any unrecognized name
                        // yields "MOBILE".
                        default:
                            if (strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                    || strSubTypeName.equalsIgnoreCase("WCDMA")
                                    || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                                return "3G";
                            } else {
                                return "MOBILE";
                            }
                    }
                }
            }
        }
        // Reached when an active network is available but neither Wi-Fi nor mobile is connected or
        // connecting.
        return "NONE";
    }

    /*
     *  get current network IP protocol by trying to connect to the IPv4 and IPv6 transfer addresses
     *  @return: IP protocol
     */
    public static String getNetworkProtocol() {
        // Connecting a DatagramSocket sends no packet; it only picks a local address and fixes the
        // destination. Each probe therefore succeeds only when the local stack can route to that
        // address family.
        DatagramSocket socket = null;
        // Outcomes are encoded in decimal digits: the IPv4 probe adds 1 and the IPv6 probe adds
        // 10. Both succeeding gives 11, which maps to "INET46" below.
        int result = 0;
        try {
            socket = new DatagramSocket();
            socket.connect(new InetSocketAddress(Config.transferIp, Config.transferBackupPort));
            if (socket.isConnected()) {
                result += 1;
            }
        } catch (Exception e) {
            LogUtil.error(Config.logTag, "[NetUtil.getNetworkProtocol]ERROR\n" + e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
            // Left null so that, if creating the IPv6 socket fails, the second finally block does
            // not close the IPv4 socket again.
            socket = null;
        }

        try {
            socket = new DatagramSocket();
            socket.connect(new InetSocketAddress(Config.transferIpv6, Config.transferBackupPort));
            if (socket.isConnected()) {
                result += 10;
                // The local socket address prints as a slash, the address, a colon and the port.
                // Removing slashes and cutting at the last colon drops the port, and the last
                // colon is used because IPv6 addresses contain colons themselves.
                String localIP = socket.getLocalSocketAddress().toString().replace("/", "");
                int delimIndex = localIP.lastIndexOf(":");
                if (delimIndex > 0) {
                    localIP = localIP.substring(0, localIP.lastIndexOf(":"));
                }
                // Shared state: clientIpv6 is overwritten only when the IPv6 probe connects, so a
                // failed probe leaves the earlier value in place.
                TransceiverManager.getInstance().clientIpv6 = localIP;
            }
        } catch (Exception e) {
            LogUtil.error(Config.logTag, "[NetUtil.getNetworkProtocol]ERROR\n" + e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        // Any other total, such as 0 when both probes failed, yields "NONE".
        switch (result) {
            case 1:
                return "INET4";
            case 10:
                return "INET6";
            case 11:
                return "INET46";
            default:
                return "NONE";
        }
    }

    /*
     *  get server ip list by host address
     *  @param: host address
     *  @return: ArrayList<String> ip array
     */
    public static ArrayList<String> getHostAddresses(final String addr) {
        // Each resolved address is added in text form, in the order getAllByName returns them. A
        // failed resolution, such as an unknown host, is logged and gives an empty list rather
        // than null.
        ArrayList<String> resultList = new ArrayList<String>();
        try {
            InetAddress[] address = InetAddress.getAllByName(addr);

            for (int i = 0; i < address.length; i++) {
                resultList.add(address[i].getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.error(Config.logTag, "[NetUtil.getLocalIP6]ERROR\n" + e.toString());
        }
        return resultList;
    }

    /*
     *  send udp packet and count cost of the round
     *  @param: ip; port; ping count; ping content
     *  @return: connect cost, then "send cost;receive cost" for each ping
     */
    public static ArrayList<String> pingUdp(final String ip, final String port, final int count, final String content) {
        // Times are wall-clock milliseconds from System.currentTimeMillis. The list starts with
        // the setup cost, followed by one "send;wait" entry per reply: how long send took, then
        // how long receive waited. A ping sent in 1 ms whose reply came 25 ms later adds "1;25".
        ArrayList<String> resultList = new ArrayList<String>();
        DatagramSocket socket = null;
        try {
            long sendTime, recvTime, endTime;
            long timeDiffSend2Recv, timeDiffRecv2End;
            sendTime = System.currentTimeMillis();
            socket = new DatagramSocket();
            socket.setSoTimeout(Config.socketTimeoutMillis);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, Integer.valueOf(port));
            final byte[] data = content.getBytes();
            DatagramPacket outPacket = new DatagramPacket(data, data.length);

            //send start time
            if (!socket.isConnected()) {
                socket.connect(inetSocketAddress);
            }
            // A UDP connect exchanges nothing with the peer, so this first entry measures only
            // local socket creation and setup, not network latency.
            endTime = System.currentTimeMillis();
            timeDiffRecv2End = endTime - sendTime;
            resultList.add(String.format("%d", timeDiffRecv2End));

            // A count of zero or less skips the loop and returns only the setup entry.
            for (int i = 0; i < count; i++) {
                sendTime = System.currentTimeMillis();
                socket.send(outPacket);

                recvTime = System.currentTimeMillis();
                // Blocks up to Config.socketTimeoutMillis. A timeout throws, ends the loop and
                // returns the entries gathered so far. For example, count 3 with a lost second
                // reply gives 2 entries.
                socket.receive(outPacket);
                endTime = System.currentTimeMillis();

                timeDiffSend2Recv = recvTime - sendTime;
                timeDiffRecv2End = endTime - recvTime;
                resultList.add(String.format("%d;%d", timeDiffSend2Recv, timeDiffRecv2End));
            }

        } catch (IOException e) {
            LogUtil.error(Config.logTag, "[NetUtil.getLocalIP6]ERROR\n" + e.toString());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return resultList;
    }

    /*
     *  connect tcp & ping tcp packet and count cost of the round
     *  @param: ip, port, ping count, ping content
     *  @return: connect cost, then "send cost;receive cost" for each ping
     */
    public static ArrayList<String> pingTcp(final String ip, final String port, final int count, final String content) {
        // Unlike pingUdp, the first entry is a real TCP handshake time, including socket creation.
        // A connect that fails or times out throws before anything is added, so the list comes
        // back empty.
        ArrayList<String> resultList = new ArrayList<String>();
        long sendTime, recvTime, endTime, connectTime;
        long timeDiffSend2Recv, timeDiffRecv2End, timeDiffConnectTime;
        OutputStream out = null;
        InputStream in = null;
        Socket client = null;

        try {
            sendTime = System.currentTimeMillis();
            client = new Socket();
            client.setSoTimeout(Config.socketTimeoutMillis);
            InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, Integer.valueOf(port));
            if (!client.isConnected()) {
                // The same Config.socketTimeoutMillis bounds both the connect and each read.
                client.connect(inetSocketAddress, Config.socketTimeoutMillis);
            }
            connectTime = System.currentTimeMillis();
            timeDiffConnectTime = connectTime - sendTime;
            resultList.add(String.format("%d", timeDiffConnectTime));

            for (int i = 0; i < count; i++) {
                sendTime = System.currentTimeMillis();
                final byte[] data = content.getBytes();
                out = client.getOutputStream();
                out.write(data);
                recvTime = System.currentTimeMillis();
                byte[] recvBuf = new byte[1024];
                in = client.getInputStream();
                // read returns as soon as any bytes arrive, up to 1024 of them. The second number
                // therefore times the first bytes of the reply, not a complete reply. A peer that
                // answers nothing hits the read timeout, and the catch ends the loop.
                in.read(recvBuf);
                endTime = System.currentTimeMillis();

                timeDiffSend2Recv = recvTime - sendTime;
                timeDiffRecv2End = endTime - recvTime;
                resultList.add(String.format("%d;%d", timeDiffSend2Recv, timeDiffRecv2End));
            }

        } catch (Exception e) {
            LogUtil.error(Config.logTag, "[NetUtil.sendTCPClient]ERROR\n" + e.toString());
        } finally {
            // Close failures are ignored so the timings gathered so far are still returned.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (client != null) {
                    client.close();
                }
            } catch (IOException e) {
            }
        }

        return resultList;
    }

}
