/*
 * Stand-in portal endpoint for the users' head pictures (showNormalHeader.mo, a plain
 * picture per user: a head in white on a colour of the user's own); picture() also makes the
 * seeded album photos' pictures (GroupApi).
 */
package com.minonix.portalstub;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class PictureApi implements Api {

    @Override
    public void register(PortalServer server, Store store) {
        server.route("/mobile/showNormalHeader.mo", req -> {
            JSONObject user = store.get("users", req.param("userId", "").trim());
            if (user == null) {
                return Reply.json(404, PortalServer.fail("用户不存在"));
            }
            return Reply.bytes("image/png", picture(user.getLongValue("id"), "png"));
        });
    }

    /** A 96x96 picture: a white head and shoulders on a colour told by n. */
    static byte[] picture(long n, String format) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n * 0.618034f) % 1, 0.5f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(30, 16, 36, 36);
        g.fillOval(14, 58, 68, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
