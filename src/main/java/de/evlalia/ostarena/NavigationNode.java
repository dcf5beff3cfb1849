/*
 * Tree node that holds an ordered list of children, to which addChild appends.
 */
package de.evlalia.ostarena;

import java.util.ArrayList;

public class NavigationNode {

    private ArrayList<NavigationNode> children;

    public NavigationNode()
    {
        this.children = new ArrayList<NavigationNode>();
    }

    public void addChild( NavigationNode node )
    {
        this.children.add( node );
    }
}
