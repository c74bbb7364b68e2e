/*
 * Immutable description of one connection path: target address, proxy and concrete socket address.
 * equals and hashCode cover all three fields, so routes can serve as set or map keys, while
 * toString shows only the socket address.
 */
package app.http;

import java.net.InetSocketAddress;
import java.net.Proxy;

import javax.annotation.Nullable;

import okhttp3.Address;

public final class Route {
    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        if (address == null) {
            throw new NullPointerException("address == null");
        }
        if (socketAddress == null) {
            throw new NullPointerException("inetSocketAddress == null");
        }
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    /** True when the address has an SSL socket factory and the proxy is an HTTP proxy. */
    public boolean usesHttpProxy() {
        // Only an HTTPS address, marked by its SSL socket factory, sent through an HTTP proxy
        // counts. A plain HTTP address returns false for any proxy.
        if (address.sslSocketFactory() != null) {
            return (proxy.type() == Proxy.Type.HTTP);
        } else {
            return false;
        }
    }

    @Override public boolean equals(@Nullable Object obj) {
        if (obj instanceof Route) {
            Route other = (Route) obj;
            return other.address.equals(address) && other.proxy.equals(proxy) && other.socketAddress.equals(socketAddress);
        }
        return false;
    }

    @Override public int hashCode() {
        // Standard 17/31 combining, so equal routes, which hold equal fields, get equal hashes.
        int result = 17;
        result = 31 * result + address.hashCode();
        result = 31 * result + proxy.hashCode();
        result = 31 * result + socketAddress.hashCode();
        return result;
    }

    @Override public String toString() {
        return new StringBuilder("Route{").append(socketAddress).append("}").toString();
    }
}
