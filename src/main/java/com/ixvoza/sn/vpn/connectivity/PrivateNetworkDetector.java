package com.ixvoza.sn.vpn.connectivity;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Uses DNS resolution to check if the backbone network is used.
 */
public class PrivateNetworkDetector {
    private static final String[] privateRanges = {
            "192.168.0.0/16",
            "10.0.0.0/8",
            "172.16.0.0/12"
    };

    private DnsResolver resolver = new DnsResolver();

    /**
     * Resolve the backbone host in a separate thread and check if
     * the resolved IP address is in a private range.
     *
     * @return `true` if the backbone network is used
     */
    public boolean isPrivateNetwork() {
        // A one-element array lets the lambda hand back its result; it stays null if resolution
        // fails.
        InetAddress[] address = new InetAddress[1];
        Thread resolverThread = new Thread(() -> {
            try {
                address[0] = resolver.resolve("backbone.example");
            } catch (UnknownHostException e) {
                // keep null for address
            }
        });
        resolverThread.start();
        try {
            // join blocks the caller until the lookup ends, so this is synchronous. An interrupt
            // yields false.
            resolverThread.join();
            return address[0] != null && isPrivateAddress(address[0]);
        } catch (InterruptedException e) {
            resolverThread.interrupt();
        }
        return false;
    }

    private boolean isPrivateAddress(InetAddress address) {
        for (String range : privateRanges) {
            SubnetUtils privateAddressMatcher = new SubnetUtils(range);
            // Returns on the first range that contains the host's address string.
            if (privateAddressMatcher.getInfo().isInRange(address.getHostAddress())) {
                return true;
            }
        }
        return false;
    }

    static class DnsResolver {
        InetAddress resolve(String host) throws UnknownHostException {
            return InetAddress.getByName(host);
        }
    }
}
