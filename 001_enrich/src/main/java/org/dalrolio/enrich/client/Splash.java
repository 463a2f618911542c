/*
 * Shows a centred splash image, starts the application on the same thread, then hides the splash
 * and asks the Starter instance to finish its display. main runs both steps in turn: first
 * Displayer builds and shows the window, then StarterProcess calls Starter.main, waits a second
 * and disposes the splash.
 */
package org.dalrolio.enrich.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

import org.dalrolio.enrich.Starter;

public class Splash extends JWindow {
    
	private static final long serialVersionUID = 3257570598480654904L;
	private static final int MAX_PROGRESS = 46;

    
    
    /** Singleton  */
    public static Splash instance = null;
    
    private JProgressBar progress;
    
    private int requiredProgress = 0;
    
    /** Creates a new instance of Splash */
    public Splash() {
        initialize();
        instance = this;
        
    }

    
    /** Build splash screen width all containments */
    protected void initialize() {
        // This setting is static and applies to every JFrame created afterwards, not only to this
        // window.
        JFrame.setDefaultLookAndFeelDecorated(true);
        
        // Icon
        ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("org/dalrolio/enrich/client/common/splash2.png"));
        
     // Main panel
        
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(new JLabel(icon), BorderLayout.CENTER);
        
        // Add pane
        this.getContentPane().add(pane);
        this.pack();
        
        // Postion
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window: on a screen 1920 pixels wide, a splash 600 wide gets x = (1920 -
        // 600) / 2 = 660.
        setLocation((int)(screen.getWidth() - getWidth())/2,
                (int)(screen.getHeight() - getHeight())/2);
        // The splash is brought to the front both when it gains focus and when it loses it.
        this.addFocusListener(new FocusListener() {
        	public void focusGained(FocusEvent e) {
        		Splash.this.toFront();
        	}
        	public void focusLost(FocusEvent e) {
        		Splash.this.toFront();        		
        	}
        });
    }

	
	public static void main(String[] args) {
		
		Splash splash = null;
		
		Displayer displayer = new Displayer();
		// run() is called directly, so the splash is built and shown on the main thread before
		// getSplash is read.
		displayer.run();
		splash = displayer.getSplash();
		StarterProcess starter = new StarterProcess(args, splash);
		starter.run();
	}

	
	private static final class StarterProcess implements Runnable {
		Splash splash;
		String [] args = null;
		
		public StarterProcess(String[] args, Splash splash) {
			this.args = args;
			this.splash = splash;
		}
		
		public void run() {
			
			try {
				Thread.sleep(100);
			} catch (Throwable t) {}
			Thread runner = new Thread() {
				public void run() {
					try {
						Starter.main(args);
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			};
			// run() is called directly, so Starter.main runs on this thread and the steps below
			// wait for it to return; if it throws, the wrapped exception skips the hide and
			// dispose steps.
			runner.run();
			try {
				Thread.sleep(1000);
			} catch (Throwable t) {}
			if (splash != null) {
				splash.setVisible(false);
				splash.dispose();
			}
			// Called only after the splash has been disposed.
			Starter.getInstance().finishDisplay();
		}
	}
	
	private static final class Displayer extends Thread {
		
		private Splash splash = null;
		
		public void run() {
			splash = new Splash();
			splash.setVisible(true);
		}
		
		public Splash getSplash() {
			return splash;
		}
	}
	
}
