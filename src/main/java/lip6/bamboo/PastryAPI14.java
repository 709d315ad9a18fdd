/*
 * Implements the access layer with the socket protocol. Nodes are shut down by resigning, storage
 * combines a backend and a cache in a StorageManagerImpl, and network emulation stores and returns
 * the local address through VirtualAddress.
 */
package lip6.bamboo;

import java.net.InetAddress;

import rice.p2p.commonapi.IdFactory;
import rice.pastry.dist.DistPastryNode;
import rice.pastry.dist.DistPastryNodeFactory;
import rice.pastry.socket.VirtualAddress;
import rice.persistence.Cache;
import rice.persistence.Storage;
import rice.persistence.StorageManager;
import rice.persistence.StorageManagerImpl;

public class PastryAPI14 extends PastryAPI {

    public int getProtocol() { return DistPastryNodeFactory.PROTOCOL_SOCKET; }

    public void killNode(DistPastryNode pn) { pn.resign(); }

    public StorageManager getStorage(IdFactory factory, Storage backend, Cache backup) {
	return new StorageManagerImpl(factory, backend, backup);
    }

    public void initializeNetworkEmulation(String local_ip) {
	VirtualAddress.set(local_ip);
    }

    public InetAddress getBoundAddress() {
	return VirtualAddress.getAddress();
    }
}
