/*
 * Forwards AWT events from any number of components to a single AbstractSwingView handler.
 * register and unregister first unwrap a JScrollPane to the view in its viewport. They then add or
 * remove this object as component, key and focus listener, as mouse and motion listener only where
 * acceptsMouse allows, and as text listener on AWT text components. Each callback calls the
 * handler's matching on-method, so setHandler must be called before any event arrives. register
 * never adds this object as an adjustment listener, so adjustmentValueChanged fires only if a
 * caller adds it to an Adjustable directly.
 */
package com.selnotia;

import com.selnotia.view.TextComponent2;

import java.awt.Component;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.JScrollPane;

public class EventForwarder implements AdjustmentListener, ComponentListener, FocusListener, KeyListener, MouseListener, MouseMotionListener, TextListener {
    AbstractSwingView handler;

    public void setHandler(AbstractSwingView value) {
        this.handler = value;
    }

    /**
     * Anything other than a scroll pane is cast to Component, so other objects throw
     * ClassCastException. A scroll pane with an empty viewport yields null.
     */
    private Component unwrap(Object view) {
        return view instanceof JScrollPane ? ((JScrollPane) view).getViewport().getView() : (Component) view;
    }

    public void unregister(Component viewport) {
        Component comp = unwrap(viewport);
        comp.removeComponentListener(this);
        comp.removeKeyListener(this);
        comp.removeFocusListener(this);
        if (acceptsMouse(comp)) {
            comp.removeMouseListener(this);
            comp.removeMouseMotionListener(this);
        }
        if (comp instanceof TextComponent) {
            ((TextComponent) comp).removeTextListener(this);
        }
    }

    /**
     * The answer is false only for a TextComponent2 that is not editable. unregister repeats the
     * same test, so the mouse listeners it removes match the ones register added only if
     * editability has not changed between the two calls.
     */
    protected boolean acceptsMouse(Object component) {
        Component comp = unwrap(component);
        return !(comp instanceof TextComponent2) || ((TextComponent2) comp).isEditable();
    }

    public void register(Component comp) {
        Component view = unwrap(comp);
        view.addComponentListener(this);
        view.addKeyListener(this);
        view.addFocusListener(this);
        if (acceptsMouse(view)) {
            view.addMouseListener(this);
            view.addMouseMotionListener(this);
        }
        if (view instanceof TextComponent) {
            ((TextComponent) view).addTextListener(this);
        }
    }

    public void keyPressed(KeyEvent e) {
        this.handler.onKeyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        this.handler.onKeyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        this.handler.onKeyTyped(e);
    }

    public void mousePressed(MouseEvent e) {
        this.handler.onMousePressed(e);
    }

    public void mouseDragged(MouseEvent e) {
        this.handler.onMouseDragged(e);
    }

    public void mouseMoved(MouseEvent e) {
        this.handler.onMouseMoved(e);
    }

    public void mouseReleased(MouseEvent e) {
        this.handler.onMouseReleased(e);
    }

    public void mouseClicked(MouseEvent e) {
        this.handler.onMouseClicked(e);
    }

    public void mouseEntered(MouseEvent e) {
        this.handler.onMouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        this.handler.onMouseExited(e);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        this.handler.onAdjustmentValueChanged(e);
    }

    public void focusGained(FocusEvent e) {
        this.handler.onFocusGained(e);
    }

    public void focusLost(FocusEvent e) {
        this.handler.onFocusLost(e);
    }

    public void textValueChanged(TextEvent e) {
        this.handler.onTextChanged(e);
    }

    public void componentResized(ComponentEvent e) {
        this.handler.onComponentResized(e);
    }

    public void componentMoved(ComponentEvent e) {
        this.handler.onComponentMoved(e);
    }

    public void componentShown(ComponentEvent e) {
        this.handler.onComponentShown(e);
    }

    public void componentHidden(ComponentEvent e) {
        this.handler.onComponentHidden(e);
    }
}
