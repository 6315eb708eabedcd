/*
 * Picks the network for HTTP connections to private IPv4 hosts and normalises owner-PC base URLs.
 * `open` resolves the host and, for a site-local address, binds the connection to a Wi-Fi network
 * whose own IPv4 address shares the host's subnet, as tested by `sameSubnet`. In every other case
 * it uses the default route. `privateBase` accepts only a bare scheme, a dotted IPv4 host and one
 * fixed port.
 */
package pe.dorratia.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;

/** Opens owner-PC connections on private addresses over the Wi-Fi network that shares their subnet. */
final class LocalConnection {
    static HttpURLConnection open(Context context, URL url) throws Exception {
        InetAddress address = InetAddress.getByName(url.getHost());
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or a non-site-local host skips the search and falls to the default
        // connection below; networks without Wi-Fi transport or link properties are skipped.
        if (address.isSiteLocalAddress() && manager != null) for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            LinkProperties props = manager.getLinkProperties(network);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || props == null) continue;
            // The first matching Wi-Fi network wins; IPv6 link addresses never match because
            // sameSubnet requires two 4-byte addresses.
            for (LinkAddress link : props.getLinkAddresses()) if (sameSubnet(link, address)) return (HttpURLConnection) network.openConnection(url);
        }
        return (HttpURLConnection) url.openConnection();
    }
    static boolean sameSubnet(LinkAddress local, InetAddress remote) {
        byte[] left = local.getAddress().getAddress(), right = remote.getAddress();
        if (left.length != 4 || right.length != 4) return false;
        int prefix = local.getPrefixLength();
        for (int index = 0; index < 4; index++) {
            int bits = Math.min(8, Math.max(0, prefix - (index * 8))), mask = bits == 0 ? 0 : (0xFF << (8 - bits)) & 0xFF;
            if ((left[index] & mask) != (right[index] & mask)) return false;
        }
        return true;
    }
    static String privateBase(String raw, String expectedScheme, int expectedPort) throws Exception {
        URI uri = new URI(raw); String host = uri.getHost();
        if (!expectedScheme.equals(uri.getScheme()) || host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") || uri.getPort() != expectedPort || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/"))) throw new IOException("Escanea un QR local válido de Print Studio.");
        if (!InetAddress.getByName(host).isSiteLocalAddress()) throw new IOException("Este acceso debe pertenecer a una red privada.");
        // The result has no trailing slash, so callers append a path that begins with "/".
        return expectedScheme + "://" + host + ":" + expectedPort;
    }
}
