/*
 * Small wrapper whose string form tags its payload as Removed[...].
 */
package unnamed;

public final class RemovedNotice {
    public final Payload payload;

    public RemovedNotice(Payload payload) {
        this.payload = payload;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.payload + "]";
    }
}
