/*
 * Decodes base64 PNG text into Swing icons, optionally scaled to a square size.
 */
package br.com.pellario.swing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Ícones gravados no código como PNG em base64.
 */
public class Image {

    public static ImageIcon parse(String base64) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            return new ImageIcon(img);
        } catch (IOException ex) {
            // An unreadable image yields an empty icon whose image is null.
            return new ImageIcon();
        }
    }

    public static ImageIcon parse(String base64, int size) {
        ImageIcon icon = parse(base64);
        // Empty icons are returned as they are; otherwise the image is scaled to size by size, so
        // a non-square source is distorted.
        return icon.getImage() == null ? icon : new ImageIcon(icon.getImage().getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH));
    }
}
