package io.lorlato.analysis.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The unit of analysis: the decoded text of a Java source.
 *
 * <p>{@code encoding} is the name of the charset the bytes were decoded with, and {@code bomStripped} records whether a leading BOM was removed before the
 * text was built. {@link #lossy} records that the bytes did not decode cleanly and malformed or unmappable input was replaced.
 *
 * <p>{@code contentHash} is the SHA-256 of the raw bytes, or of the UTF-8 encoding of the text when there are no raw bytes.
 * {@code revision} is an SVN revision or {@code null} for a working-copy read.
 *
 * <p>The text need not be on the heap: when {@code text} is {@code null} it is read from {@code snapshotFile} by {@link #text()}, and
 * {@link #materialized()} pins it in memory.
 */
public record SourceText(
        String path,
        /** {@code null} for a source whose text is read back from {@code snapshotFile} via {@link #text()}. */
        String text,
        String contentHash,
        String encoding,
        Origin origin,
        boolean bomStripped,
        boolean lossy,
        String revision,
        /** The snapshot the text is read from when it is not held in memory, or {@code null}. */
        Path snapshotFile) {

    /**
     * Builds a source whose text is held in memory, with no snapshot file.
     */
    public SourceText(String path, String text, String contentHash, String encoding, Origin origin, boolean bomStripped, boolean lossy, String revision) {
        this(path, text, contentHash, encoding, origin, bomStripped, lossy, revision, null);
    }

    public SourceText {
        Objects.requireNonNull(path, "path");
        if (text == null && snapshotFile == null) {
            // A source needs either its text or a snapshot to read it from.
            throw new NullPointerException("text or snapshotFile required");
        }
        Objects.requireNonNull(contentHash, "contentHash");
        Objects.requireNonNull(origin, "origin");
    }

    /**
     * The source text, from memory when it is held there and else read from the snapshot file as UTF-8.
     */
    public String text() {
        if (text != null) {
            return text;
        }
        try {
            return Files.readString(snapshotFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A copy whose text is held in memory, so it no longer depends on the snapshot file.
     */
    public SourceText materialized() {
        // Uses the eight-argument constructor, so the copy has no snapshot file. A source already
        // in memory is returned as is.
        return text != null ? this : new SourceText(path, text(), contentHash, encoding, origin, bomStripped, lossy, revision);
    }

    public static SourceText decode(String path, byte[] bytes, Charset charset, Origin origin, String revision) {
        // A `.xml` file may declare its charset in `<?xml encoding="..."?>`; the declared charset
        // replaces the requested one when it decodes cleanly or the requested one does not.
        if (path.toLowerCase(Locale.ROOT).endsWith(".xml")) {
            Charset xml = xmlCharset(bytes);
            // The declared charset wins unless it fails to decode while the requested one
            // succeeds. A declaration naming an unsupported charset yields null and leaves the
            // requested charset in place.
            if (xml != null && !xml.equals(charset) && (decodesCleanly(bytes, xml) || !decodesCleanly(bytes, charset))) {
                charset = xml;
            }
        }
        // A UTF-8 BOM must not survive into the analysis text: it is sliced off before a UTF-8
        // decode, and a U+FEFF left at offset 0 by any other decode is removed afterwards.
        // bomStripped records that the strip happened.
        boolean bom = false;
        int offset = 0;
        // The byte-level strip applies only to a UTF-8 decode. For any other charset the three
        // bytes go through the decoder and are handled by the U+FEFF check below.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF
                && (charset.equals(StandardCharsets.UTF_8) || charset.name().equalsIgnoreCase("UTF-8"))) {
            bom = true;
            offset = 3;
        }
        // The UTF-16 decoder drops a leading mark by itself, so it is recorded here.
        if (bytes.length >= 2 && charset.name().equalsIgnoreCase("UTF-16") && ((bytes[0] & 0xFF) == 0xFE
                && (bytes[1] & 0xFF) == 0xFF || (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)) {
            bom = true;
        }
        boolean lossy = false;
        // REPORT makes bad input throw CharacterCodingException, so lossy is set only when the
        // bytes really fail to decode.
        CharsetDecoder strict = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        String text;
        try {
            // A strict decode first; on malformed or unmappable input fall back to a replacing
            // decode and mark the source lossy.
            CharBuffer cb = strict.decode(ByteBuffer.wrap(bytes, offset, bytes.length - offset));
            text = cb.toString();
        } catch (CharacterCodingException e) {
            lossy = true;
            // The String constructor replaces malformed and unmappable input with the charset's
            // replacement instead of throwing.
            text = new String(bytes, offset, bytes.length - offset, charset);
        }
        if (!bom && !text.isEmpty() && text.charAt(0) == '\ufeff') {
            text = text.substring(1);
            bom = true;
        }
        // The hash covers every raw byte, including a stripped BOM, so it fingerprints the file
        // rather than the text.
        return new SourceText(path, text, sha256(bytes), charset.name(), origin, bom, lossy, revision);
    }

    private static final Pattern XML_DECLARATION = Pattern
            .compile("<\\?xml\\s[^>]*?encoding\\s*=\\s*([\"'])([A-Za-z][A-Za-z0-9._:-]*)\\1");

    /** The charset a {@code .xml} file declares, UTF-8 when it declares none, or {@code null} when the declared one is not supported. */
    static Charset xmlCharset(byte[] bytes) {
        // A UTF-8 BOM decides the charset before any declaration is looked at.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return StandardCharsets.UTF_8;
        }
        if (bytes.length >= 2 && (((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) || ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE))) {
            return StandardCharsets.UTF_16;
        }
        // With no BOM, a "<?" encoded in UTF-16 gives away the byte order: a zero after each ASCII
        // byte means little-endian, a zero before it means big-endian.
        if (bytes.length >= 4 && bytes[0] == '<' && bytes[1] == 0 && bytes[2] == '?' && bytes[3] == 0) {
            return StandardCharsets.UTF_16LE;
        }
        if (bytes.length >= 4 && bytes[0] == 0 && bytes[1] == '<' && bytes[2] == 0 && bytes[3] == '?') {
            return StandardCharsets.UTF_16BE;
        }
        // Only the first 512 bytes are scanned. ISO-8859-1 maps every byte to one char, so an
        // ASCII declaration matches whatever the real charset is. lookingAt requires the
        // declaration to start at byte 0.
        Matcher m = XML_DECLARATION.matcher(new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.ISO_8859_1));
        if (!m.lookingAt()) {
            return StandardCharsets.UTF_8;
        }
        try {
            // UnsupportedCharsetException and IllegalCharsetNameException both extend
            // IllegalArgumentException, so either one gives null.
            return Charset.forName(m.group(2));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean decodesCleanly(byte[] bytes, Charset charset) {
        try {
            charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    public static SourceText read(String path, Path file, Charset charset) throws IOException {
        return decode(path, Files.readAllBytes(file), charset, Origin.DISK, null);
    }

    /**
     * A source obtained from an editor buffer, not from disk. There are no raw bytes to hash, so the fingerprint is hashed over the UTF-8 encoding of the
     * text. A leading U+FEFF is stripped.
     */
    public static SourceText buffer(String path, String content) {
        boolean bom = content.startsWith("\ufeff");
        String text = bom ? content.substring(1) : content;
        // The encoding is recorded as "UTF-16" because the content arrived as a Java string, not
        // as bytes.
        return new SourceText(path, text, sha256(text.getBytes(StandardCharsets.UTF_8)), "UTF-16", Origin.BUFFER, bom, false, null);
    }

    public static SourceText of(String path, String content) {
        // Unlike buffer, a leading U+FEFF is kept here.
        return new SourceText(path, content, sha256(content.getBytes(StandardCharsets.UTF_8)), "UTF-8", Origin.FIXTURE, false, false, null);
    }

    public static String sha256(byte[] bytes) {
        try {
            // The result is 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public enum Origin {DISK, BUFFER, SVN_BASE, SVN_REVISION, FIXTURE}
}
