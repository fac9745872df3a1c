/*
 * Keeps one presentation space's graphics state: a visual component, a copied color array and a
 * listener list. A mouse press goes to the space's input processor as a graphic mouse aid, then to
 * listeners; fireGraphicsEvent sends other event types. An exception from one listener is
 * swallowed so the rest still run.
 */
package haus.nightmare.lib3270j.ecl;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default implementation of ECL graphics services.
 */
public class DefaultPSGraphicsServices implements ECLPSGraphicsServices {
	
	
	private final ECLPS ps;
	private Component visualComponent = null;
	private Color[] colors;
	
	/**
	 * A copy-on-write list lets listeners be added or removed while an event loop iterates; each
	 * loop walks a snapshot.
	 */
	private final List<ECLPSGraphicsListener> listeners = new CopyOnWriteArrayList<ECLPSGraphicsListener>();

	public DefaultPSGraphicsServices(ECLPS parent) {
		super();
		this.ps = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see haus.nightmare.lib3270j.ecl.ECLPSGraphicsServices#setVisualComponent(java.awt.Component)
	 */
	@Override
	public void setVisualComponent(Component c) {
		this.visualComponent = c;
	}
	
	/**
	 * Gets the visual component
	 * @return The visual component
	 */
	public Component getVisualComponent() {
		return this.visualComponent;
	}


	

    /*
     * (non-Javadoc)
     * @see haus.nightmare.lib3270j.ecl.ECLPSGraphicsServices#setGraphicColor(java.awt.Color[], boolean)
     */
    @Override
    public void setGraphicColor(Color graphicColor[], boolean changeScreen) {
        // Stores a clone so later writes to the caller's array do not change the stored colors;
        // null clears them.
        this.colors = graphicColor != null ? graphicColor.clone() : null;
        
    }
    

    /**
     * @return Copy of the current graphic colors
     */
    public Color[] getGraphicColors() {
        return colors != null ? colors.clone() : null;
    }
    
    /*
     * (non-Javadoc)
     * @see haus.nightmare.lib3270j.ecl.ECLPSGraphicsServices#mousePressed(int, int, int)
     */
    @Override
    public void mousePressed(int xPos, int yPos, int button) {
    
        if(this.ps != null && this.ps.getInputProcessor() != null) {
            // A button value of 1 is passed as true and any other button as false; the fourth
            // argument is always false.
            this.ps.getInputProcessor().sendGraphicMouseAid(xPos,yPos,button == 1,false);
        }
        
        // Type 5 goes to graphicsUpdated, not graphicsEvent, and is sent even when no input
        // processor exists.
        ECLPSGraphicsEvent evt = new ECLPSGraphicsEvent(this.ps, 5);
		for(ECLPSGraphicsListener l : this.listeners) {
			try {
				l.graphicsUpdated(evt);
			} catch(Exception e) {
			}
		}
    }
    
    @Override
	public void addGraphicsListener(ECLPSGraphicsListener l) {
		// Null and equal duplicates are skipped, so each listener gets an event once.
		if(l != null && !this.listeners.contains(l)) {
			this.listeners.add(l);
		}
	}

	@Override
	public void removeGraphicsListener(ECLPSGraphicsListener l) {
		this.listeners.remove(l);
	}
	
	public void fireGraphicsEvent(int type) {
		ECLPSGraphicsEvent evt = new ECLPSGraphicsEvent(this.ps, type);
		for(ECLPSGraphicsListener l : this.listeners) {
			try {
				l.graphicsEvent(evt);
			} catch(Exception e) {
			}
		}
	}

}
