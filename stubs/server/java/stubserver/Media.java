// Stand-in replacement server for the shop backend, not the real backend: it makes the audio files,
// chapter zips and the placeholder jacket that the stand-in serves, all in code.
package stubserver;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Audio is silent MPEG-1 Layer III (32 kbit/s, 44.1 kHz, mono, 104-byte frames) behind an ID3v2
 * tag whose padding brings the file to the exact size the catalogue gives for the chapter.
 */
final class Media {

    static final String ZIP_PASSWORD_FALLBACK = "DRM_ZIP_PASSWORD_PLACEHOLDER";
    private static final int FRAME = 104;
    private static final int MAX_FRAMES = 80;

    private Media() {
    }

    /** An MP3 of exactly size bytes (at least 10 + 104). */
    static byte[] mp3(int size) {
        int frames = Math.max(1, Math.min(MAX_FRAMES, (size - 10) / FRAME));
        int padding = Math.max(0, size - 10 - frames * FRAME);
        byte[] out = new byte[10 + padding + frames * FRAME];
        out[0] = 'I';
        out[1] = 'D';
        out[2] = '3';
        out[3] = 3;
        for (int i = 0; i < 4; i++) {
            out[6 + i] = (byte) ((padding >> (7 * (3 - i))) & 0x7f); // synchsafe tag size
        }
        for (int f = 0, at = 10 + padding; f < frames; f++, at += FRAME) {
            out[at] = (byte) 0xff;
            out[at + 1] = (byte) 0xfb;
            out[at + 2] = 0x10;
            out[at + 3] = (byte) 0xc0;
            // Side info and main data stay zero: every granule decodes to silence.
        }
        return out;
    }

    /** An AES-encrypted zip holding one entry. */
    static byte[] zip(String entryName, byte[] content, String password) {
        File file = null;
        try {
            file = File.createTempFile("stubserver", ".zip");
            file.delete();
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
            parameters.setFileNameInZip(entryName);
            parameters.setSourceExternalStream(true);
            new ZipFile(file).addStream(new ByteArrayInputStream(content), parameters);
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException("cannot build chapter zip", e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** The app's configured zip password when its Config class is on the class path. */
    static String zipPassword() {
        try {
            Object value = Class.forName("com.lorderel.app.Config").getField("DRM_ZIP_PASSWORD").get(null);
            return value != null ? value.toString() : ZIP_PASSWORD_FALLBACK;
        } catch (Throwable t) {
            return ZIP_PASSWORD_FALLBACK;
        }
    }

    /** The one placeholder jacket: a plain slate-blue rectangle in book proportions. */
    static byte[] jacket() {
        BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(0x3f, 0x5a, 0x7a).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("cannot draw jacket", e);
        }
    }
}
