package com.quasalor.vpnkit;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** IPv4 address ranges as CIDR blocks, for the routes that LocalVpnService sends through the tunnel. */
public final class IPUtil {
    private IPUtil() {
    }

    /** One block: an address and its prefix length. */
    public static final class CIDR {
        public final InetAddress address;
        public final int prefix;

        public CIDR(InetAddress address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        /** [address] is a literal IPv4 address, so no name is looked up. */
        public CIDR(String address, int prefix) {
            this(literal(address), prefix);
        }

        private long mask() {
            return prefix == 0 ? 0L : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        }

        /** The block's first address. */
        public InetAddress getStart() {
            return fromLong(toLong(address) & mask());
        }

        /** The block's last address. */
        public InetAddress getEnd() {
            return fromLong((toLong(address) & mask()) | (~mask() & 0xffffffffL));
        }
    }

    public static List<CIDR> toCIDR(String start, String end) throws UnknownHostException {
        return toCIDR(InetAddress.getByName(start), InetAddress.getByName(end));
    }

    /** The fewest blocks that cover start..end, both included (none when end lies before start). */
    public static List<CIDR> toCIDR(InetAddress start, InetAddress end) {
        List<CIDR> blocks = new ArrayList<>();
        long from = toLong(start);
        long to = toLong(end);
        while (from <= to) {
            // The largest block that starts at `from` (aligned) and does not pass `to`.
            int size = from == 0 ? 32 : Long.numberOfTrailingZeros(from);
            while (size > 0 && from + (1L << size) - 1 > to) size--;
            blocks.add(new CIDR(fromLong(from), 32 - size));
            from += 1L << size;
        }
        return blocks;
    }

    public static InetAddress minus1(InetAddress address) {
        return fromLong((toLong(address) - 1) & 0xffffffffL);
    }

    public static InetAddress plus1(InetAddress address) {
        return fromLong((toLong(address) + 1) & 0xffffffffL);
    }

    private static InetAddress literal(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    private static long toLong(InetAddress address) {
        long value = 0;
        for (byte b : address.getAddress()) value = (value << 8) | (b & 0xff);
        return value;
    }

    private static InetAddress fromLong(long value) {
        byte[] bytes = {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
