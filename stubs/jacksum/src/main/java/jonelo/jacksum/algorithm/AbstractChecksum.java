/*
 * Stand-in for the jacksum library's jonelo.jacksum.algorithm.AbstractChecksum, which no package
 * registry serves. Written for this project from its callers: only the members they use.
 */
package jonelo.jacksum.algorithm;

/**
 * A running checksum fed with bytes, read back as lowercase hexadecimal (as md5sum prints it).
 */
public abstract class AbstractChecksum {

    public abstract void update(byte[] bytes, int offset, int length);

    public abstract void reset();

    /** The checksum of the bytes fed since the creation or the last reset. */
    public abstract String getFormattedValue();
}
