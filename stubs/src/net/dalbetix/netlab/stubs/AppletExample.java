/*
 * Example for trying the client as an applet (not part of the client): it plays the web
 * browser's part, showing NetlabApplet in a window and calling init and start.
 */
package net.dalbetix.netlab.stubs;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.dalbetix.netlab.client.NetlabApplet;

public class AppletExample
{
    public static void main(String args [])
    {
	final NetlabApplet applet = new NetlabApplet();
	final Frame frame = new Frame("Netlab applet");
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    applet.stop();
		    applet.destroy();
		    frame.dispose();
		    System.exit(0);
		}
	    });
	frame.add(applet);
	applet.init();
	frame.setSize(1000, 700);
	frame.setVisible(true);
	applet.start();
    }
}
