/*
 * Holds a root navigation node and a buildTree method that takes a manifest.
 */
package de.evlalia.ostarena;

import de.priratra.json.JSObject;

public class NavigationTree {

    private NavigationNode rootNode;

    public NavigationTree() {

    }

    public void buildTree( JSObject manifest ) {

    }
}
