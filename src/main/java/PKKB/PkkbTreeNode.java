/*
 * Tree node holding a PkkbDevice as its user object and casting it back on request.
 */
package PKKB;

import javax.swing.tree.DefaultMutableTreeNode;

public class PkkbTreeNode extends DefaultMutableTreeNode
{
    public PkkbTreeNode(PkkbDevice dev)
    {
    	super(dev);
    }
    
    public PkkbDevice getPkkbDevice()
    {
    	return (PkkbDevice)getUserObject();
    }
}
