/*
 * Renders the launcher's square icon into an ARGB image of any requested size. It paints a rounded
 * panel with a vertical gradient, then fills three polygons drawn in a 152 by 130 design box that
 * is scaled and moved onto the panel. AppWindow uses it at 32 pixels for the tray icon.
 */
package gg.solnetia.launcher;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

/** The Lumen mark on a rounded gradient panel, drawn in code. */
public final class AppIcon {

    private AppIcon() {}

    public static BufferedImage draw(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g.setPaint(new GradientPaint(0, 0, new Color(0x2A9BE6), 0, size, new Color(0x0F2A45)));
        // The corner arc spans 22% of the side, about 7 pixels at size 32.
        double radius = size * 0.22;
        g.fill(new RoundRectangle2D.Double(0, 0, size, size, radius, radius));

        // The mark is 152 units wide and is scaled to 66% of the side. It is centred horizontally
        // and its top starts 20% down. At size 32 this gives a scale of about 0.139 and an offset
        // of 5.44, 6.4.
        double diamond = size * 0.66;
        double scale = diamond / 152.0;
        g.translate((size - diamond) / 2.0, size * 0.20);
        g.scale(scale, scale);
        g.setColor(Color.WHITE);
        g.fill(poly(76, 0, 152, 130, 0, 130));
        g.setColor(new Color(0x1F8FD6));
        g.fill(poly(76, 0, 100, 44, 76, 62, 52, 44));
        g.setColor(new Color(0xD6ECFB));
        g.fill(poly(100, 44, 152, 130, 76, 130, 76, 62));
        g.dispose();
        return image;
    }

    /**
     * Takes the coordinates as x,y pairs, moves to the first pair, draws lines through the rest
     * and closes back to the start.
     */
    private static Path2D poly(double... p) {
        Path2D path = new Path2D.Double();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        path.closePath();
        return path;
    }
}
