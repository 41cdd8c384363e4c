package org.apache.kafka.clients.rdma;

/**
 * One exchanged endpoint. The native library fills in the endpoint id and the client's address;
 * the server's address is set by the acceptor.
 */
public class RdmaEpConnection {

    private int epId = -1;
    private String clientIP;
    private int clientPort;
    private String serverIP;
    private int serverPort;

    public RdmaEpConnection() {
    }

    public int getEpId() {
        return epId;
    }

    public String getClientIP() {
        return clientIP;
    }

    public int getClientPort() {
        return clientPort;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public String toString() {
        return "ep " + epId + " " + clientIP + ":" + clientPort + " -> " + serverIP + ":" + serverPort;
    }
}
