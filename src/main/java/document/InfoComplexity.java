/*
 * Detail levels passed to device descriptions when building report text.
 */
package document;

public enum InfoComplexity 
{
	BRIEF,
	NORMAL,
	DETAILS;
}
