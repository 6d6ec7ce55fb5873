/*
 * Sends and receives UDP datagrams through one static socket that is created on first use and
 * recreated whenever it is closed. Every method catches its own exceptions and returns null, or
 * nothing, on failure. Because the socket is shared, replies to earlier sends arrive on the same
 * local port, and a timeout set by one call stays in force for later calls.
 */
package com.jaltatix.engine;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpEngine {
    private static UdpEngine self;
    private static DatagramSocket socket;
    private static final String TAG = "UdpEngine";
    /**
     * Milliseconds; applied to the socket only in sendAndRecvUdpData.
     */
    private static int TIME_OUT = 5000;
    public static UdpEngine getInstance(){
        if(null == self){
            self = new UdpEngine();
        }
        return self;
    }

    public void sendUdpData(String host, int port, byte[] buffer){
        Log.i(TAG,"sendUdpData");
        try{
            if(null == socket || socket.isClosed()){
                socket = new DatagramSocket();
            }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port);
            socket.send(packet);
        }catch(Exception e){
            Log.e(TAG,"sendUdpData failed", e);
        }
    }

    /**
     * Waits for any datagram on the shared socket's port. Until sendAndRecvUdpData has set a
     * timeout it can block indefinitely; after that it returns null once 5 s pass with nothing
     * received.
     */
    public String recvUdpData(){
        String recvData = null;
        Log.i(TAG," start recvUdpData");
        try{
            if(null == socket || socket.isClosed()){
                socket = new DatagramSocket();
            }
            // A datagram longer than 1024 bytes is cut to 1024 bytes, and the rest is lost.
            byte[] recvBuf = new byte[1024];
            DatagramPacket ds = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(ds);
            recvData = new String(ds.getData(), 0, ds.getLength(), "utf-8");
            Log.i(TAG,"recvUdpData:" + recvData);
        }catch(Exception e){
            Log.e(TAG,"recvUdpData failed", e);
        }
        return recvData;
    }

    public String sendAndRecvUdpData(String host, int port, byte[] buffer){
        Log.i(TAG,"sendAndRecvUdpData");
        String recvData = null;
        try{
            if(null == socket || socket.isClosed()){
                socket = new DatagramSocket();
            }
            DatagramPacket pushPacket = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port);
            socket.send(pushPacket);
            // Set after sending but before receive, so a reply that never comes ends the wait
            // after 5 s with null instead of blocking.
            socket.setSoTimeout(TIME_OUT);
            byte[] recvBuf = new byte[1024];
            DatagramPacket ds = new DatagramPacket(recvBuf, recvBuf.length);
            socket.receive(ds);
            recvData = new String(ds.getData(), 0, ds.getLength(), "utf-8");
            Log.i(TAG,"sendAndRecvUdpData:" + recvData);
        }catch(Exception e){
            Log.e(TAG,"sendAndRecvUdpData failed", e);
        }
        return recvData;
    }
}
