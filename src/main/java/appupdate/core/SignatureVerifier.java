/*
 * Checks an APK file against fixed expectations in two independent passes, each of which throws
 * SecurityException on any mismatch and returns normally otherwise. verify reads the file as a zip
 * and demands exactly two META-INF signature files. It then checks an RSA-signed seal asset
 * against a key from an embedded certificate, and hashes every entry the seal lists. verifySigner
 * locates the end-of-central-directory record and the APK Signing Block, and computes the chunked
 * content digest. It then requires exactly one v2 and one v3 scheme block, each of which must pass
 * signer against that digest. Neither method keeps state between calls.
 */
package appupdate.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Publisher attestation */
public final class SignatureVerifier {
    private static ByteBuffer littleEndian(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads a little-endian int length and then that many bytes, advancing the buffer. Negative or
     * oversized lengths throw instead of reading past the field, so each nested parse below stays
     * inside its parent. Example: 03 00 00 00 61 62 63 yields the 3-byte field "abc" and leaves
     * the position at 7.
     */
    private static byte[] readField(ByteBuffer source) {
        if (source.remaining() < 4) throw new SecurityException("Truncated field");
        int size = source.getInt();
        if (size < 0 || size > source.remaining()) throw new SecurityException("Field length");
        byte[] field = new byte[size];
        source.get(field);
        return field;
    }

    /**
     * Each byte becomes two lowercase hex digits. Masking with 255 turns a byte such as -1 into ff
     * rather than a sign-extended value, so the output is always twice the input length.
     */
    public static String hex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte current : value) {
            hex.append(String.format(Locale.ROOT, "%02x", current & 255));
        }
        return hex.toString();
    }

    /**
     * These names must all be covered by the seal: dex files with any digit suffix (classes.dex,
     * classes2.dex), the manifest, the resource table, and one named native library under any
     * single ABI directory.
     */
    private static boolean protectedEntry(String name) {
        return name.matches("classes[0-9]*\\.dex")
                || name.equals("AndroidManifest.xml")
                || name.equals("resources.arsc")
                || name.matches("lib/[^/]+/libAPKVISION\\.so");
    }

    /**
     * Parses one scheme block, which must hold exactly one signer. Its signed data must carry a
     * 0x0103 digest equal to contentDigest and exactly one certificate with a fixed SHA-256. Its
     * signature records must include a 0x0103 RSA signature that verifies over the raw signed-data
     * bytes, and its trailing public key must equal the certificate's key. versioned selects the
     * v3 layout, where min and max SDK ints appear in both the signer block and the signed data.
     */
    private static void signer(ByteBuffer block, boolean versioned, byte[] contentDigest) throws Exception {
        ByteBuffer signers = littleEndian(readField(block));
        ByteBuffer signerBlock = littleEndian(readField(signers));
        // Both the signer list and the outer block must be exhausted after one signer, so a second
        // signer or any trailing bytes fail.
        if (signers.hasRemaining() || block.hasRemaining()) throw new SecurityException("Multiple signers");
        byte[] signedData = readField(signerBlock);
        ByteBuffer signed = littleEndian(signedData);
        // digests: the 0x0103 record must equal the digest of the archive's contents
        ByteBuffer digests = littleEndian(readField(signed));
        boolean digested = false;
        while (digests.hasRemaining()) {
            ByteBuffer digest = littleEndian(readField(digests));
            // Digest records with other algorithm ids are skipped unchecked. Any 259 record that
            // differs throws at once, and at least one must be present.
            if (digest.getInt() == 259) {
                if (!Arrays.equals(readField(digest), contentDigest)) throw new SecurityException("Archive digest");
                digested = true;
            }
        }
        if (!digested) throw new SecurityException("Archive digest");
        byte[] certificateList = readField(signed);
        byte[] certificate;
        ByteBuffer certificates = littleEndian(certificateList);
        certificate = readField(certificates);
        // The certificate list must hold exactly one certificate.
        if (certificates.hasRemaining() || !hex(MessageDigest.getInstance("SHA-256").digest(certificate))
                .equals("a54b28d5675941c1d39d6937b4f8e4c69966dede417aca2785bd8dc840c8d1d8")) throw new SecurityException("Archive signer");
        PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
        if (versioned) {
            if (signerBlock.remaining() < 8 || signed.remaining() < 8) throw new SecurityException("SDK range");
            // The paired reads compare min SDK with min SDK and max with max, in that order.
            if (signerBlock.getInt() != signed.getInt() || signerBlock.getInt() != signed.getInt()) throw new SecurityException("SDK range mismatch");
        }
        // The additional-attributes field is skipped without being inspected.
        readField(signed);
        // For v2, a 4-byte tail is accepted only if it is zero. For v3, or a tail of any other
        // length, no bytes may remain.
        if (versioned || signed.remaining() != 4) {
            if (signed.hasRemaining()) throw new SecurityException("Signed data tail");
        } else if (signed.getInt() != 0) throw new SecurityException("Signed data padding");
        ByteBuffer records = littleEndian(readField(signerBlock));
        boolean accepted = false;
        while (records.hasRemaining()) {
            ByteBuffer record = littleEndian(readField(records));
            int algorithm = record.getInt();
            byte[] signature = readField(record);
            if (record.hasRemaining()) throw new SecurityException("Signature record");
            // 0x0103: RSASSA-PKCS1-v1_5 with SHA2-256
            if (algorithm == 259) {
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(key);
                verifier.update(signedData);
                if (!verifier.verify(signature)) throw new SecurityException("Archive signature");
                accepted = true;
            }
        }
        if (!accepted || !Arrays.equals(readField(signerBlock), key.getEncoded()) || signerBlock.hasRemaining()) throw new SecurityException("Archive signing key");
    }

    /**
     * The chunked SHA-256 that v2 and v3 signers sign: 1 MiB chunks of the entries before the signing
     * block, of the central directory and of the EOCD record, whose central directory offset then
     * names the signing block's start.
     */
    private static byte[] contentDigest(RandomAccessFile file, long blockStart, long centralOffset,
            long centralLength, byte[] eocd) throws Exception {
        ByteArrayOutputStream chunkDigests = new ByteArrayOutputStream();
        int chunks = 0;
        // Each section is {offset, length}. The -1 offset marks the in-memory EOCD copy, which is
        // read from the array rather than the file.
        long[][] sections = {{0, blockStart}, {centralOffset, centralLength}, {-1, eocd.length}};
        for (long[] section : sections) {
            // A section is cut into 1 MiB chunks with a shorter last chunk. Example: 2.5 MiB gives
            // chunks of 1, 1 and 0.5 MiB and adds 3 to chunks, while a zero-length section adds
            // nothing.
            for (long done = 0; done < section[1]; done += 1 << 20) {
                byte[] chunk = new byte[(int) Math.min(1 << 20, section[1] - done)];
                if (section[0] < 0) {
                    System.arraycopy(eocd, (int) done, chunk, 0, chunk.length);
                } else {
                    file.seek(section[0] + done);
                    file.readFully(chunk);
                }
                // Each chunk's digest covers marker 0xa5, the chunk length and the bytes. The
                // 32-byte results are concatenated in order for the top-level hash, which uses
                // marker 0x5a and the chunk count.
                chunkDigests.write(prefixedDigest(0xa5, chunk.length, chunk));
                chunks++;
            }
        }
        return prefixedDigest(0x5a, chunks, chunkDigests.toByteArray());
    }

    /**
     * SHA-256 of a marker byte, a little-endian count and the data: how each level of the chunked
     * digest hashes its input.
     */
    private static byte[] prefixedDigest(int marker, int count, byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((byte) marker);
        // putInt at index 0 of a little-endian buffer writes the low byte first. Example: a count
        // of 3 becomes 03 00 00 00.
        digest.update(littleEndian(new byte[4]).putInt(0, count).array());
        return digest.digest(data);
    }

    public static void verify(String apk) throws Exception {
        try (ZipFile archive = new ZipFile(apk)) {
            // Rejecting repeated names means two entries sharing one name, which getEntry can
            // resolve to only one of, fail the check.
            Set<String> names = new HashSet<>();
            Set<String> enclosures = new HashSet<>();
            Set<String> signatures = new HashSet<>();
            Enumeration<? extends ZipEntry> items = archive.entries();
            while (items.hasMoreElements()) {
                String name = items.nextElement().getName();
                if (!names.add(name) || name.matches("lib/[^/]+/libRMS\\.so")) throw new SecurityException("Archive layout");
                if (protectedEntry(name)) enclosures.add(name);
                // The pattern is matched case-insensitively, but names are stored as written. The
                // set must then equal exactly CERT.RSA and CERT.SF in that case, so an extra .EC
                // or SIG- file, or a lowercase cert.rsa, fails.
                if (name.toUpperCase(Locale.ROOT).matches("META-INF/([^/]+\\.(RSA|DSA|EC|SF)|SIG-[^/]+)")) signatures.add(name);
            }
            if (!signatures.equals(new HashSet<>(Arrays.asList("META-INF/CERT.RSA", "META-INF/CERT.SF")))) {
                throw new SecurityException("Signature layout");
            }
            ZipEntry joinerEntry = archive.getEntry("assets/aca2225b2ecb36d/a6d2653e67381eb.bin");
            if (joinerEntry == null || joinerEntry.getSize() > 70000) throw new SecurityException("Missing seal");
            byte[] seal;
            byte[] signature;
            // The seal is a big-endian int length, that many bytes, a second length, the signature
            // bytes, and nothing after them.
            try (DataInputStream data = new DataInputStream(archive.getInputStream(joinerEntry))) {
                int size = data.readInt();
                if (size < 1 || size > 65536) throw new SecurityException("Seal length");
                seal = new byte[size];
                data.readFully(seal);
                size = data.readInt();
                if (size < 128 || size > 1024) throw new SecurityException("Signature length");
                signature = new byte[size];
                data.readFully(signature);
                if (data.read() != -1) throw new SecurityException("Seal tail");
            }
            // The certificate is held in the code as hex text and parsed two characters per byte
            // into 1012 bytes. Only its public key is used.
            byte[] certificate = new byte[506 * 2];
            String encoded = "308203f0308202d8a0030201020204080c9c62300d06092a864886f70d01010b0500308190311630140603550406130d41504b564953494f4e2e4f5247311630140603550408130d41504b564953494f4e2e4f5247311630140603550407130d41504b564953494f4e2e4f524731163014060355040a130d41504b564953494f4e2e4f524731163014060355040b130d41504b564953494f4e2e4f5247311630140603550403130d41504b564953494f4e2e4f52473020170d3234303731363135323534345a180f33303233313131373135323534345a308190311630140603550406130d41504b564953494f4e2e4f5247311630140603550408130d41504b564953494f4e2e4f5247311630140603550407130d41504b564953494f4e2e4f524731163014060355040a130d41504b564953494f4e2e4f524731163014060355040b130d41504b564953494f4e2e4f5247311630140603550403130d41504b564953494f4e2e4f524730820122300d06092a864886f70d01010105000382010f003082010a0282010100abbdb5726b81d7ead754cf700145d99a34ee6c6898f2aac2d3d4041fddcfa246a93342cbeb5b74b38e33b90eed28fe546e8f9726f266062a639bcaa1e56a6c4acaa137716953c7d09eb213dde653075500c92e42130504e8aba61f436baf5e29fe875fabdc1396faa1cd0e317d5a4454bf53d6e8b8c2e2f89d166951e1143d63d44e3de626d6b25cd76f06f0b5f3dae90fe30b87cc51c8bcabb8ffcb4b09b53b537d65ff837ee823e5819035775231d74beb6625a303c7972bca24eba0861bbedc65662b171bfeb790b51cd7ba6bb80b50deb7b910a86d16354a7018a695dcea3208ad4b99a217c6bc60a65c86918dbd3be3650c57b38e28b0ded62fdb2c82970203010001a34e304c302b0603551d1004243022800f32303234303731363135323534345a810f33303233313131373135323534345a301d0603551d0e04160414ba7f52c6a495f5cb66f46829fdc2d88f549126d6300d06092a864886f70d01010b05000382010100779511186739a59fa371aeff45e60ea3daa883698684d56d206ee12a5d701bd856b6d5133fe116c8c3808e1baedfb31042839b753ee6606030fe7c3da3d2cfb622f22465e2b394020bd1d1359b930578d177d15ec6be64f33a313572234e6f540a8c61b10d08089accd4092bbe933ba31443535269710546770a8759236aab377c11b0ed18776b328ca9765cec5f0101fe4b382f3ef25b5d90e0b22cf5cf7cf83914c2cf3236ae418b283d40f7bb8291f32a3a33aa90ba9b73143e95a8a6d1e7d1ba6c7ff83d97b04c5c57bbf3d10523204f8d8320894325fe8d150039147d7d172562a90644bb549e070a11a74f3a765d9bf01b7d0f7cb11737c7c8de3f4f00";
            for (int index = 0; index < certificate.length; index++) {
                certificate[index] = (byte) Integer.parseInt(encoded.substring(index * 2, index * 2 + 2), 16);
            }
            PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(seal);
            if (!verifier.verify(signature)) throw new SecurityException("Seal signature");
            // The seal is UTF-8 text split on newlines, which drops trailing empty strings. The
            // first line must equal a fixed identity string, and at least three entry lines must
            // follow it.
            String[] lines = new String(seal, StandardCharsets.UTF_8).split("\n");
            if (lines.length < 4 || !lines[0].equals("AV1:7d97d1743573aa381b89f9be9bc0b3e3:com.example.app")) {
                throw new SecurityException("Seal identity");
            }
            Set<String> members = new HashSet<>();
            byte[] buffer = new byte[65536];
            // Each line: "<sha256 hex> <size> <entry name>"
            for (int index = 1; index < lines.length; index++) {
                String[] parts = lines[index].split(" ", 3);
                // A limit of 3 keeps any spaces in the entry name inside parts[2]. The hash must
                // be 64 lowercase hex digits, and a name listed twice fails at members.add.
                if (parts.length != 3 || !parts[0].matches("[0-9a-f]{64}") || !members.add(parts[2])) throw new SecurityException("Seal entry");
                long declared = Long.parseLong(parts[1]);
                ZipEntry item = archive.getEntry(parts[2]);
                // The declared size is capped at 1 GiB and must match the entry's recorded size
                // before any bytes are read.
                if (declared < 0 || declared > (1L << 30) || item == null || item.getSize() != declared) {
                    throw new SecurityException("Entry size");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long observed = 0;
                try (InputStream input = archive.getInputStream(item)) {
                    int count;
                    // Counting while reading stops as soon as more bytes than declared arrive. The
                    // hash is therefore compared only for a stream of exactly the declared length.
                    while ((count = input.read(buffer)) != -1) {
                        observed += count;
                        if (observed > declared) throw new SecurityException("Entry length");
                        digest.update(buffer, 0, count);
                    }
                }
                if (observed != declared || !hex(digest.digest()).equals(parts[0])) {
                    throw new SecurityException("Entry digest");
                }
            }
            // Coverage runs both ways: every protected entry must be sealed, and every sealed
            // entry must be protected.
            if (!members.equals(enclosures)) throw new SecurityException("Inventory coverage");
        }
    }

    public static void verifySigner(String apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            if (length < 54) throw new SecurityException("APK length");
            // 65557 is 22 + 65535: the EOCD record is 22 bytes and its comment is at most 65535
            // bytes, so the record must start inside this tail.
            int tailLength = (int) Math.min(length, 65557);
            byte[] tailBytes = new byte[tailLength];
            long tailStart = length - tailLength;
            file.seek(tailStart);
            file.readFully(tailBytes);
            ByteBuffer tail = littleEndian(tailBytes);
            int position = -1;
            // The scan runs backwards from the last possible start. A candidate counts only if its
            // comment length ends exactly at the file end, which rejects the signature bytes
            // appearing inside a comment. Example: a 10-byte comment puts the record at tailLength
            // - 32.
            for (int candidate = tailLength - 22; candidate >= 0; candidate--) {
                // End of central directory record signature 0x06054b50
                if (tail.getInt(candidate) == 101010256) {
                    int commentLength = tail.getShort(candidate + 20) & 65535;
                    if (candidate + 22 + commentLength == tailLength) {
                        position = candidate;
                        break;
                    }
                }
            }
            if (position < 0) throw new SecurityException("Missing EOCD");
            // Both values are read as unsigned 32-bit, and the central directory must end exactly
            // where the EOCD record begins.
            long centralOffset = tail.getInt(position + 16) & 0xFFFFFFFFL;
            long centralLength = tail.getInt(position + 12) & 0xFFFFFFFFL;
            if (centralOffset < 32 || centralLength + centralOffset != tailStart + position) {
                throw new SecurityException("Central directory");
            }
            byte[] footerBytes = new byte[24];
            // The 24 bytes before the central directory are the block's trailing size and its
            // 16-byte magic. blockSize excludes only the leading 8-byte size field, so the block
            // starts at centralOffset - (blockSize + 8), and it must fit in 1 MiB before the
            // directory.
            file.seek(centralOffset - 24);
            file.readFully(footerBytes);
            ByteBuffer footer = littleEndian(footerBytes);
            long blockSize = footer.getLong();
            if (!Arrays.equals(Arrays.copyOfRange(footerBytes, 8, 24),
                    "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII))
                    || blockSize < 24 || blockSize > (1 << 20) || blockSize + 8 > centralOffset) {
                throw new SecurityException("Signing block");
            }
            int totalSize = (int) blockSize + 8;
            byte[] blockBytes = new byte[totalSize];
            file.seek(centralOffset - totalSize);
            file.readFully(blockBytes);
            ByteBuffer block = littleEndian(blockBytes);
            // The leading copy of the size must equal the trailing one.
            if (block.getLong() != blockSize) throw new SecurityException("Signing block size");
            byte[] eocd = Arrays.copyOfRange(tailBytes, position, tailLength);
            // Only the in-memory copy changes; the file is left as it is.
            littleEndian(eocd).putInt(16, (int) (centralOffset - totalSize));
            byte[] digest = contentDigest(file, centralOffset - totalSize, centralOffset, centralLength, eocd);
            // The limit cuts off the trailing size and magic. The position is already past the
            // leading size, so the loop sees only length-id-value pairs.
            ByteBuffer entries = (ByteBuffer) ((Buffer) block).limit(totalSize - 24);
            boolean v2 = false;
            boolean v3 = false;
            while (block.hasRemaining()) {
                if (block.remaining() < 12) throw new SecurityException("Signing entry");
                long entrySize = block.getLong();
                // entrySize counts the 4-byte id plus the payload, so it must be at least 4.
                if (entrySize < 4 || entrySize > block.remaining()) throw new SecurityException("Signing entry length");
                int identifier = block.getInt();
                byte[] payload = new byte[(int) entrySize - 4];
                block.get(payload);
                // 0x7109871a: APK signature scheme v2 block
                if (identifier == 1896449818) {
                    if (v2) throw new SecurityException("Duplicate V2");
                    signer(littleEndian(payload), false, digest);
                    v2 = true;
                // 0xf05368c0: APK signature scheme v3 block
                } else if (identifier == -262969152) {
                    if (v3) throw new SecurityException("Duplicate V3");
                    signer(littleEndian(payload), true, digest);
                    v3 = true;
                }
            }
            if (!v2 || !v3) throw new SecurityException("Missing V2/V3");
        }
    }
}
