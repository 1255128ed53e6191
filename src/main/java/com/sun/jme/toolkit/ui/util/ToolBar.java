package com.sun.jme.toolkit.ui.util;

import javax.swing.JToolBar;

/**
 * The tool bar of a window, with its buttons attached as children.
 */
public class ToolBar extends JToolBar {
}
