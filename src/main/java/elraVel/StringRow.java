/*
 * Pairs a string value with the PkkbString key it belongs to.
 */
package elraVel;

import PKKB.PkkbString;

public class StringRow 
{ 
	public PkkbString index;
	public String str ="";  
	
	public StringRow(PkkbString pkkbString, String initVal)
	{
		index = pkkbString;
		str = initVal;
	}
}
