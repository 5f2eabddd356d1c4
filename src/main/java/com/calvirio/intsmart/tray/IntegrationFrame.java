/*
 * Creates a hidden 300 by 200 window whose only visible effect is a system tray icon, showing the
 * logo image with a tooltip taken from Version.
 */
package com.calvirio.intsmart.tray;

import com.calvirio.intsmart.util.Version;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegrationFrame extends JFrame {
    private static final Logger log = LogManager.getLogger(IntegrationFrame.class);

    public IntegrationFrame() {
        init();
    }

    private void init() {
        setSize(300, 200);
        setLocationRelativeTo(null);
        setTray();
        setVisible(false);
    }

    /**
     * 设置系统托盘
     */
    public void setTray() {
        // The icon is added only on Windows with tray support. Anywhere else only a warning is
        // logged, and the frame stays hidden with no tray entry.
        if (System.getProperty("os.name").toLowerCase().startsWith("windows") && SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            Image image = Toolkit.getDefaultToolkit().getImage(IntegrationFrame.class.getResource("/tray/calvirio-logo.gif"));
            String text = new Version().getVersionByCore();
            TrayIcon trayIcon = new TrayIcon(image, text);
            trayIcon.setImageAutoSize(true);
            try {
                // If adding the icon fails, the AWTException is logged and construction still
                // completes.
                tray.add(trayIcon);
            } catch (AWTException e) {
                log.error(e.getMessage(), e);
            }
        } else {
            log.warn("the system tray isn't supported on the current platform.");
        }
    }

}
