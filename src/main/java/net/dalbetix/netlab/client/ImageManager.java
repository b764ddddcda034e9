/*
 * Caches element images by name: getObjectImage looks in the Hashtable first and otherwise asks
 * the client for images/<name>.png, storing only a non-null result, so a missing image is
 * requested again on every call.
 */
package net.dalbetix.netlab.client;

import java.awt.Image;
import java.util.Hashtable;

/**
 * Loads the element images, images/&lt;name&gt;.png beside the client's classes, once each.
 */
public class ImageManager {

    protected final NetlabClient netlab;

    protected final Hashtable images = new Hashtable();

    public ImageManager(NetlabClient netlab) {
        this.netlab = netlab;
    }

    public Image getObjectImage(String name) {
        Image image = (Image)images.get(name);
        if (image == null) {
            image = netlab.getIcon("images/" + name + ".png");
            if (image != null) {
                images.put(name, image);
            }
        }
        return image;
    }

}
