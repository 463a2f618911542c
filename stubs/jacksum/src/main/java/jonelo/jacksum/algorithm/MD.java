/*
 * Stand-in for the jacksum library's jonelo.jacksum.algorithm.MD, which no package registry
 * serves. Written for this project from its callers: a message digest ("MD5", "SHA1") over
 * java.security.MessageDigest.
 */
package jonelo.jacksum.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD extends AbstractChecksum {

    private final MessageDigest digest;

    public MD(String algorithm) throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance(algorithm);
    }

    @Override
    public void update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
    }

    @Override
    public void reset() {
        digest.reset();
    }

    @Override
    public String getFormattedValue() {
        byte[] value;
        try {
            // digesting a copy leaves the running value as it is
            value = ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
