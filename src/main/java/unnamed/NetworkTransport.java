package unnamed;

/**
 * The transport a physical network is counted under.
 */
public enum NetworkTransport {
    ETHERNET,
    WIFI,
    CELLULAR,
    OTHER
}
