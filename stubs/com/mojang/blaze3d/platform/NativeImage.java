// Stand-in of the host (Minecraft 1.21.1): an RGBA image in memory, read from and written to PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Pixels are kept as the game keeps them: one int per pixel, ABGR (alpha in the top byte, red in the lowest). */
public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG; anything else is refused as the game refuses it. */
    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length < PNG_SIGNATURE.length) {
            throw new IOException("Bad PNG Signature");
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                throw new IOException("Bad PNG Signature");
            }
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        if (source == null) {
            throw new IOException("Could not load image: unreadable PNG");
        }
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.pixels[y * image.width + x] = argbToAbgr(source.getRGB(x, y));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ABGR (the game's name notwithstanding). */
    public int getPixelRGBA(int x, int y) {
        checkInside(x, y);
        return allocated()[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        checkInside(x, y);
        allocated()[y * width + x] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int row = y; row < y + h; row++) {
            for (int column = x; column < x + w; column++) {
                setPixelRGBA(column, row, abgr);
            }
        }
    }

    /** Copies a w x h block from this image at (srcX, srcY) into dest at (destX, destY), optionally mirrored. */
    public void copyRect(NativeImage dest, int srcX, int srcY, int destX, int destY, int w, int h, boolean flipX,
            boolean flipY) {
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                int fromX = flipX ? w - 1 - column : column;
                int fromY = flipY ? h - 1 - row : row;
                dest.setPixelRGBA(destX + column, destY + row, getPixelRGBA(srcX + fromX, srcY + fromY));
            }
        }
    }

    public void writeToFile(Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            if (!ImageIO.write(toBufferedImage(), "png", out)) {
                throw new IOException("No PNG writer available");
            }
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private BufferedImage toBufferedImage() {
        int[] data = allocated();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argbToAbgr(data[y * width + x]));
            }
        }
        return image;
    }

    /** Swaps red and blue; the same swap turns ABGR back into ARGB. */
    private static int argbToAbgr(int color) {
        return (color & 0xFF00FF00) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16);
    }

    private int[] allocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private void checkInside(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(
                    "(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }
}
